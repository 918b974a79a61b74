// Stand-in for the engine library (kd.bos.olapServer), which is not available here.
package kd.bos.olapServer.dataSources;

import java.util.ArrayList;
import java.util.List;

import kd.bos.olapServer.common.CommandTypes;
import kd.bos.olapServer.metadata.MetadataTypes;

/** Creates cube {@code name} with the given dimensions and measures, or drops it with its folder. */
public class MetadataCommandInfo extends CommandInfo {
    private MetadataTypes metadataType = MetadataTypes.Cube;
    private CommandTypes action;
    private String name;
    private List<String> dimensions = new ArrayList<>();
    private List<String> measures = new ArrayList<>();

    public MetadataTypes getMetadataType() { return metadataType; }

    public void setMetadataType(MetadataTypes metadataType) { this.metadataType = metadataType; }

    public CommandTypes getAction() { return action; }

    public void setAction(CommandTypes action) { this.action = action; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public List<String> getDimensions() { return dimensions; }

    public void setDimensions(List<String> dimensions) { this.dimensions = dimensions; }

    public List<String> getMeasures() { return measures; }

    public void setMeasures(List<String> measures) { this.measures = measures; }
}
