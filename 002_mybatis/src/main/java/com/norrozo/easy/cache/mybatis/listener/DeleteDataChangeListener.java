/*
 * Removes Redis entries keyed "<table>:<id>" when delete events arrive, one key per single event
 * or all keys of a batch in one call. Each Spring handler unwraps BaseEvent and delegates to a
 * public method that can also be called directly, and then runs on the caller's thread.
 */
package com.norrozo.easy.cache.mybatis.listener;

import com.google.common.base.Joiner;
import com.norrozo.easy.cache.core.event.BaseEvent;
import com.norrozo.easy.cache.core.event.DeleteBatchEvent;
import com.norrozo.easy.cache.core.event.DeleteEvent;
import com.norrozo.easy.cache.core.listener.DeleteListener;
import com.norrozo.easy.cache.starter.util.EasyCacheRedisUtil;

import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;

/**
 * Removes the "<table>:<id>" entries of deleted rows. Both handlers run on the
 * easyCacheAsyncTaskExecutor pool, so the thread that published the event is not held up.
 */
public class DeleteDataChangeListener implements DeleteListener {
    private static final Logger log = LoggerFactory.getLogger(DeleteDataChangeListener.class);
    /**
     * Must stay the same format the insert and update listeners write with, or deletes miss their
     * entries; table "user" with id 7 gives "user:7".
     */
    private static final String KEY_FORMAT = "%s:%s";

    @EventListener
    @Async("easyCacheAsyncTaskExecutor")
    public <T> void handleEvent(BaseEvent<DeleteEvent<T>> deleteEvent) {
        DeleteEvent<T> eventData = deleteEvent.getData();
        handleDeleteEvent(eventData);
    }

    @EventListener
    @Async("easyCacheAsyncTaskExecutor")
    public <T> void handleBatchEvent(BaseEvent<DeleteBatchEvent<T>> deleteBatchEvent) {
        DeleteBatchEvent<T> eventData = deleteBatchEvent.getData();
        handleBatchDeleteEvent(eventData);
    }

    public <T> void handleDeleteEvent(DeleteEvent<T> eventData) {
        log.debug("[easy cache] delete table:{} key:{}", eventData.getTableName(), eventData.getId());
        EasyCacheRedisUtil.getInstance().del(String.format(KEY_FORMAT, eventData.getTableName(), eventData.getId()));
    }

    public <T> void handleBatchDeleteEvent(DeleteBatchEvent<T> eventData) {
        // Guava's Joiner throws a NullPointerException on a null id, before any key is removed.
        log.debug("[easy cache] delete batch table:{} key:{}", eventData.getTableName(), Joiner.on(", ").join(eventData.getId()));
        // All keys go to RedisTemplate.delete in one collection; ids [1, 2] in table "user" become
        // "user:1" and "user:2".
        EasyCacheRedisUtil.getInstance().getRedisTemplate().delete(eventData.getId().stream()
                .map(id -> String.format(KEY_FORMAT, eventData.getTableName(), id)).collect(Collectors.toList()));
    }
}
