/*
 * Immutable holder for a batch delete notification: a table name plus a collection of values.
 */
package com.norrozo.easy.cache.core.event;

import java.util.Collection;

public class DeleteBatchEvent<T>  {
    private final String tableName;
    private final Collection<T> id;

    public DeleteBatchEvent(String tableName,Collection<T> id) {
        // The collection reference is stored as given and is not copied.
        this.id = id;
        this.tableName = tableName;
    }

    /**
     * @return the tableName
     */
    public String getTableName() {
        return tableName;
    }

    /**
     * @return the id
     */
    public Collection<T> getId() {
        return id;
    }
}
