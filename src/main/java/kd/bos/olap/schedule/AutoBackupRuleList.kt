package kd.bos.olap.schedule

/**
 * 自动备份信息保存对象的集合，其实就一个属性：list
 */
class AutoBackupRuleList(val list:MutableList<AutoBackupRule> = ArrayList<AutoBackupRule>())
