/*
 * Holds one table's settings, stored by table name in EasyCacheProperties.tableConfig: a primary
 * key defaulting to "id", a comma-separated field list, and a logic-delete field and value.
 */
package com.norrozo.easy.cache.starter.config;

public class TableConfig {
    private String primaryKey = "id";
    /**
     * When null or empty, EasyCacheProperties leaves the table out of its lookup maps.
     */
    private String fields;
    private String logicDeleteField;
    private String logicDeleteValue;

    public String getPrimaryKey() {
        return primaryKey;
    }

    public String getFields() {
        return fields;
    }

    public String getLogicDeleteField() {
        return logicDeleteField;
    }

    public String getLogicDeleteValue() {
        return logicDeleteValue;
    }

    public void setPrimaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
    }

    public void setFields(String fields) {
        this.fields = fields;
    }

    public void setLogicDeleteField(String logicDeleteField) {
        this.logicDeleteField = logicDeleteField;
    }

    public void setLogicDeleteValue(String logicDeleteValue) {
        this.logicDeleteValue = logicDeleteValue;
    }
}
