/*
 * Implements DatabasePublisher by turning each insert, update or delete notice into a Spring
 * application event for listeners to act on. Every method logs at debug level and then publishes
 * exactly one event, and a batch method puts its whole collection into that one event. No state is
 * kept beyond the Spring publisher.
 */
package com.norrozo.easy.cache.mybatis.publisher;

import com.norrozo.easy.cache.core.event.BaseEvent;
import com.norrozo.easy.cache.core.event.DeleteBatchEvent;
import com.norrozo.easy.cache.core.event.DeleteEvent;
import com.norrozo.easy.cache.core.event.InsertBatchEvent;
import com.norrozo.easy.cache.core.event.InsertEvent;
import com.norrozo.easy.cache.core.event.UpdateBatchEvent;
import com.norrozo.easy.cache.core.event.UpdateEvent;
import com.norrozo.easy.cache.core.publisher.DatabasePublisher;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;

/**
 * 发布数据库事件
 * <p>
 * Every event is wrapped in a BaseEvent whose string tag equals the simple name of the wrapped
 * event class, for example "UpdateEvent" around an UpdateEvent. Both carry the table name and
 * the id or ids passed in.
 */
public class EasyCachePublisher implements DatabasePublisher {

    private static final Logger log = LoggerFactory.getLogger(EasyCachePublisher.class);

    /**
     * With Spring's default multicaster, listeners that are not async run inside publishEvent on
     * the caller's thread. An exception they throw then reaches the caller, where
     * MybatisEachCacheComponent catches and logs it.
     */
    private final ApplicationEventPublisher applicationEventPublisher;

    public EasyCachePublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }

    @Override
    public <T> void insertEvent(T id,String tableName) {
        log.debug("cache insert event id={},tableName={}", id, tableName);
        applicationEventPublisher.publishEvent(new BaseEvent("InsertEvent",new InsertEvent(tableName, id)));
    }

    @Override
    public <T> void insertBatchEvent(Collection<T> id,String tableName) {
        log.debug("cache insert batch event id={},tableName={}", id, tableName);
        // The whole collection goes into one event, so listeners get all ids together and not one
        // event per id.
        applicationEventPublisher.publishEvent(new BaseEvent("InsertBatchEvent", new InsertBatchEvent(tableName,id)));
    }

    @Override
    public <T> void updateEvent(T id,String tableName) {
        log.debug("cache update event id={},tableName={}", id, tableName);
        applicationEventPublisher.publishEvent(new BaseEvent("UpdateEvent",new UpdateEvent(tableName, id)));
    }

    public <T> void updateBatchEvent(Collection<T> id,String tableName) {
        log.debug("cache update batch event id={},tableName={}", id, tableName);
        applicationEventPublisher.publishEvent(new BaseEvent("UpdateBatchEvent", new UpdateBatchEvent(tableName, id)));
    }

    public <T> void deleteEvent(T id,String tableName) {
        log.debug("cache delete event id={},tableName={}", id, tableName);
        // The id may be of any type T; MybatisEachCacheComponent passes Strings read from the key
        // field or from the value itself.
        applicationEventPublisher.publishEvent(new BaseEvent("DeleteEvent", new DeleteEvent(tableName, id)));
    }

    public <T> void deleteBatchEvent(Collection<T> id,String tableName) {
        log.debug("cache delete batch event id={},tableName={}", id, tableName);
        applicationEventPublisher.publishEvent(new BaseEvent("DeleteBatchEvent", new DeleteBatchEvent(tableName, id)));
    }
}
