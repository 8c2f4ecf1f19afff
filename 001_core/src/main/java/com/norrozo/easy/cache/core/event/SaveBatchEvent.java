/*
 * Pairs a table name with a collection of ids, handed to a listener's batch-save callback.
 */
package com.norrozo.easy.cache.core.event;

import java.util.Collection;

public class SaveBatchEvent<T> {

    private final String tableName;

    /**
     * Holds the caller's collection itself, not a copy.
     */
    private final Collection<T> id;

    public SaveBatchEvent(String tableName,Collection<T> id){
        this.id = id;
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public Collection<T> getId() {
        return id;
    }
}
