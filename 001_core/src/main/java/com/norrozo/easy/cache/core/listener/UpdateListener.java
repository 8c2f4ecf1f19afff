/*
 * Contract for handling update notifications, with one method for a single event and one for a
 * batch.
 */
package com.norrozo.easy.cache.core.listener;

import com.norrozo.easy.cache.core.event.UpdateBatchEvent;
import com.norrozo.easy.cache.core.event.UpdateEvent;

public interface UpdateListener {

    <T> void handleUpdateEvent(UpdateEvent<T> event);

    <T> void handleBatchUpdateEvent(UpdateBatchEvent<T> event);
}
