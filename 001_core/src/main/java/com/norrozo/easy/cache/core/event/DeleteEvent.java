/*
 * Immutable holder for a single delete notification: a table name paired with one value of type T.
 */
package com.norrozo.easy.cache.core.event;

public class DeleteEvent<T> {
    private final String tableName;
    private final T id;

    public DeleteEvent(String tableName,T id) {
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
