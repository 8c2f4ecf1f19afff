/*
 * Keeps Redis in step with newly saved rows. On a single or batch save event, it asks the subclass
 * to query the saved ids, builds each cache key with the subclass's getEventKey, and writes the
 * row maps to Redis, with an expiry only when the configured ttl is positive. Both handlers are
 * Spring event listeners run on the named async executor, so the cache is written after the
 * publisher has moved on. Subclasses supply the key format and the queries, and this class
 * supplies the write path.
 */
package com.norrozo.easy.cache.starter.listener;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.norrozo.easy.cache.core.event.SaveBatchEvent;
import com.norrozo.easy.cache.core.event.SaveEvent;
import com.norrozo.easy.cache.core.listener.SaveListener;
import com.norrozo.easy.cache.starter.config.EasyCacheProperties;
import com.norrozo.easy.cache.starter.util.EasyCacheRedisUtil;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.scheduling.annotation.Async;
import org.springframework.util.CollectionUtils;

/**
 * 基础事件处理类，SaveEvent和SaveBatchEvent都需要监听，因此把这两个监听方法放在一个类里面
 */
public abstract class SaveDataChangeListener extends BaseDataChangeListener implements SaveListener {

    private static final Logger log = LoggerFactory.getLogger(SaveDataChangeListener.class);

    /**
     * Read on every event for the table's property list, its primary key column and the ttl.
     */
    private final EasyCacheProperties easyCacheProperties;

    protected SaveDataChangeListener(EasyCacheProperties easyCacheProperties) {
        this.easyCacheProperties = easyCacheProperties;
    }

    @EventListener
    @Async("easyCacheAsyncTaskExecutor")
    @Override
    public <T> void handleSaveEvent(SaveEvent<T> eventData) {
        if (log.isDebugEnabled()) {
            log.debug("【easy cache】 insert table:{} key:{}", eventData.getTableName(), eventData.getId());
        }
        T id = eventData.getId();
        String tableName = eventData.getTableName();
        String redisKey = this.getEventKey(tableName, id);
        Set<String> props = this.easyCacheProperties.getTableProps(tableName);
        // The configured props are passed to the query, and the returned map is cached exactly as
        // returned.
        Map<String, Object> result = this.queryData(tableName, id, props);
        // 缓存没有过期时间
        if (this.easyCacheProperties.getTtl() <= 0) {
            EasyCacheRedisUtil.getInstance().set(redisKey, result);
        } else {
            // The ttl is in seconds and counts from this write. For example, a ttl of 600 keeps
            // the row for ten minutes.
            EasyCacheRedisUtil.getInstance().set(redisKey, result, this.easyCacheProperties.getTtl());
        }
    }

    @EventListener
    @Async("easyCacheAsyncTaskExecutor")
    @Override
    @SuppressWarnings("unchecked")
    public <T> void handleBatchSaveEvent(SaveBatchEvent<T> saveBatchEvent) {
        if (log.isDebugEnabled()) {
            log.debug("【easy cache】 insert batch table:{} key:{}", saveBatchEvent.getTableName(),
                    Joiner.on(", ").join(saveBatchEvent.getId()));
        }
        String tableName = saveBatchEvent.getTableName();
        List<String> cacheKeyList = Lists.newArrayList();
        Set<String> props = this.easyCacheProperties.getTableProps(tableName);
        // All ids go to one batch query. Each returned row is later keyed by its own primary key
        // value rather than by its position, so a row missing from the result cannot shift the
        // keys of the others.
        List<Map<String, Object>> dataList = this.queryBatchData(tableName, saveBatchEvent.getId(), props);
        for (Map<String, Object> data : dataList) {
            // The key check runs before the row is trimmed to the configured props below, so it
            // sees the full row. cacheKeyList is only used for the emptiness test after the loop.
            if (data.containsKey(this.easyCacheProperties.getPrimaryKey(tableName))) {
                cacheKeyList.add(this.getEventKey(tableName, data.get(this.easyCacheProperties.getPrimaryKey(tableName))));
            }
            // 移除不需要的字段
            data.entrySet()
                    .removeIf(entry -> !props.contains(entry.getKey()));
        }
        // Returns when the query found nothing or no row held its primary key, so no pipeline is
        // opened for an empty batch.
        if (CollectionUtils.isEmpty(cacheKeyList) || CollectionUtils.isEmpty(dataList)) {
            return;
        }
        // 缓存没有过期时间
        if (this.easyCacheProperties.getTtl() <= 0) {
            // One pipelined connection sends every command in a single round trip. The callback
            // returns null because executePipelined gathers the replies itself. Values use the
            // template's value serializer, and keys are the raw bytes of the built string.
            EasyCacheRedisUtil.getInstance().getRedisTemplate().executePipelined((RedisCallback<Object>) connection -> {
                RedisSerializer<Object> valueSerializer = (RedisSerializer<Object>) EasyCacheRedisUtil.getInstance()
                        .getRedisTemplate().getValueSerializer();
                for (Map<String, Object> data : dataList) {
                    String key = getEventKey(tableName, data.get(this.easyCacheProperties.getPrimaryKey(tableName)));
                    // del and set are queued in order on the same connection, so each key ends up
                    // holding only the new row.
                    connection.del(key.getBytes());
                    connection.set(key.getBytes(), Objects.requireNonNull(valueSerializer.serialize(data)));
                }
                return null;
            });
        } else {
            EasyCacheRedisUtil.getInstance().getRedisTemplate().executePipelined((RedisCallback<Object>) connection -> {
                RedisSerializer<Object> valueSerializer = (RedisSerializer<Object>) EasyCacheRedisUtil.getInstance()
                        .getRedisTemplate().getValueSerializer();
                for (Map<String, Object> data : dataList) {
                    String key = getEventKey(tableName, data.get(this.easyCacheProperties.getPrimaryKey(tableName)));
                    connection.del(key.getBytes());
                    // expire is queued after set for each key, so every row gets the same ttl, in
                    // seconds, counted from this batch.
                    connection
                            .set(key.getBytes(), Objects.requireNonNull(valueSerializer.serialize(data)));
                    // 设置key的过期时间
                    connection.expire(key.getBytes(),
                            this.easyCacheProperties.getTtl());
                }
                return null;
            });
        }
    }

}
