/*
 * Pairs a table name with one id of any type, for a listener's single-save callback.
 */
package com.norrozo.easy.cache.core.event;

public class SaveEvent<T> {

    private final String tableName;

    private final T id;

    public SaveEvent(String tableName,T id){
        this.id = id;
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public T getId() {
        return id;
    }
}
