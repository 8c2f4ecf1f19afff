/*
 * Contract for handling insert notifications, with one method for a single event and one for a
 * batch.
 */
package com.norrozo.easy.cache.core.listener;

import com.norrozo.easy.cache.core.event.InsertBatchEvent;
import com.norrozo.easy.cache.core.event.InsertEvent;

public interface InsertListener {

    <T> void handleInsertEvent(InsertEvent<T> event);

    <T> void handleBatchInsertEvent(InsertBatchEvent<T> event);
}
