package com.norrozo.easy.cache.core.domain;

/**
 * Mutable holder for one mapping: field name, output key, cache key and table.
 */
public class RedisPropertyDTO {

    /** 字段名称 */
    private String fieldName;

    /** 输出key */
    private String outPutKey;

    /** 缓存key */
    private String redisKey;

    /** 表名 */
    private String table;

    /**
     * @return the fieldName
     */
    public String getFieldName() {
        return fieldName;
    }

    /**
     * @return the outPutKey
     */
    public String getOutPutKey() {
        return outPutKey;
    }

    /**
     * @return the redisKey
     */
    public String getRedisKey() {
        return redisKey;
    }

    /**
     * @return the table
     */
    public String getTable() {
        return table;
    }

    /**
     * @param fieldName the fieldName to set
     */
    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /**
     * @param outPutKey the outPutKey to set
     */
    public void setOutPutKey(String outPutKey) {
        this.outPutKey = outPutKey;
    }

    /**
     * @param redisKey the redisKey to set
     */
    public void setRedisKey(String redisKey) {
        this.redisKey = redisKey;
    }

    /**
     * @param table the table to set
     */
    public void setTable(String table) {
        this.table = table;
    }

    /**
     * @param fieldName
     * @param outPutKey
     * @param redisKey
     * @param table
     */
    public RedisPropertyDTO(String fieldName, String outPutKey, String redisKey, String table) {
        this.fieldName = fieldName;
        this.outPutKey = outPutKey;
        this.redisKey = redisKey;
        this.table = table;
    }

    /**
     * No-arg form leaves every value null until the setters run.
     */
    public RedisPropertyDTO() {
    }
    
}
