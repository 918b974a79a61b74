// Stand-in for the engine library (kd.bos.olapServer), which is not available here.
package kd.bos.olapServer.dataSources

/** A CSV import; its rows are written with [saveCommand]. */
class ImportCommandInfo(val saveCommand: SaveCommandInfoV2) : CommandInfo()
