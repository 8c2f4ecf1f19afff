/*
 * Callbacks for a single save and for a batch save, each receiving the table name and the id or
 * ids.
 */
package com.norrozo.easy.cache.core.listener;

import com.norrozo.easy.cache.core.event.SaveBatchEvent;
import com.norrozo.easy.cache.core.event.SaveEvent;

public interface SaveListener {

    /**
     * 保存数据回调
     */
    <T> void handleSaveEvent(SaveEvent<T> event);

    /**
     * 批量保存数据回调
     */
    <T> void handleBatchSaveEvent(SaveBatchEvent<T> event);

}
