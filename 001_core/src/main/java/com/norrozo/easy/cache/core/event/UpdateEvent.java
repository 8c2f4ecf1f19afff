/*
 * Immutable holder for a single update notification: a table name and one value of type T, with a
 * Lombok-generated toString over both.
 */
package com.norrozo.easy.cache.core.event;

import lombok.ToString;

@ToString
public class UpdateEvent<T>  {
    private final String tableName;
    private final T id;

    public UpdateEvent(String tableName,T id) {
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
    public T getId() {
        return id;
    }
}
