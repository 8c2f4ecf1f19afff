package com.norrozo.easy.cache.core.publisher;

import java.util.Collection;

/**
 * Contract for publishing data changes, with one method per operation in single and batch form. T
 * is chosen per call and the table name is passed apart from the records. Nothing ties the records
 * to that table, so callers must pass the name that matches them.
 */
public interface DatabasePublisher {

    /**
     * Publishes an event indicating that data has been inserted into the database.
     *
     * @param entity The inserted record.
     * @param tableName The name of the database table.
     */
    <T> void  insertEvent(T entity, String tableName);
    /**
     * Publishes an event indicating that data has been inserted into the database.
     *
     * @param entity The inserted records.
     * @param tableName The name of the database table.
     */
    <T> void insertBatchEvent(Collection<T> entity,String tableName);

    /**
     * Publishes an event indicating that data has been updated in the database.
     *
     * @param entity The updated record.
     * @param tableName The name of the database table.
     */
    <T> void  updateEvent(T entity, String tableName);

    /**
     * Publishes an event indicating that data has been updated in the database.
     *
     * @param collection The updated records.
     * @param tableName The name of the database table.
     */
    <T> void updateBatchEvent(Collection<T> collection,String tableName);

    /**
     * Publishes an event indicating that data has been deleted from the database.
     *
     * @param entity The deleted record.
     * @param tableName The name of the database table.
     */
    <T> void  deleteEvent(T entity, String tableName);

    /**
     * Publishes an event indicating that data has been deleted from the database.
     *
     * @param collection The deleted records.
     * @param tableName The name of the database table.
     */
    <T> void deleteBatchEvent(Collection<T> collection,String tableName);
}
