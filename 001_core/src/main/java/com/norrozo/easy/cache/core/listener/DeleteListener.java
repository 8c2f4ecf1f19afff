/*
 * Contract for handling delete notifications, with one method for a single event and one for a
 * batch.
 */
package com.norrozo.easy.cache.core.listener;

import com.norrozo.easy.cache.core.event.DeleteBatchEvent;
import com.norrozo.easy.cache.core.event.DeleteEvent;

public interface DeleteListener {

    <T> void handleDeleteEvent(DeleteEvent<T> event);

    <T> void handleBatchDeleteEvent(DeleteBatchEvent<T> event);
}
