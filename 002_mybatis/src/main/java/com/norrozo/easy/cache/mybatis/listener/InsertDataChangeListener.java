/*
 * Reloads inserted rows from the database and writes them into Redis under "<table>:<id>". A
 * single event runs one parameterised select and stores the row reduced to the table's configured
 * properties. A batch event selects all ids with one IN query, trims each row to those properties,
 * and writes the rows through a Redis pipeline. SQL comes from eventQuerySql; column set and
 * primary key come from EasyCacheProperties. The Spring handlers run on
 * easyCacheAsyncTaskExecutor, so the cache fills after the publishing thread has moved on.
 */
package com.norrozo.easy.cache.mybatis.listener;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.norrozo.easy.cache.core.event.BaseEvent;
import com.norrozo.easy.cache.core.event.InsertBatchEvent;
import com.norrozo.easy.cache.core.event.InsertEvent;
import com.norrozo.easy.cache.core.listener.InsertListener;
import com.norrozo.easy.cache.mybatis.config.MybatisEasyCacheProperties;
import com.norrozo.easy.cache.starter.config.EasyCacheProperties;
import com.norrozo.easy.cache.starter.util.EasyCacheBeanUtil;
import com.norrozo.easy.cache.starter.util.EasyCacheRedisUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.dao.DataAccessException;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.lang.NonNull;
import org.springframework.scheduling.annotation.Async;
import org.springframework.util.CollectionUtils;

/**
 * 新增数据监听器，将新增的id查询然后写入redis
 *
 */
public class InsertDataChangeListener implements InsertListener {
    private static final Logger log = LoggerFactory.getLogger(InsertDataChangeListener.class);
    private final EasyCacheProperties easyCacheProperties;
    private final MybatisEasyCacheProperties mybatisEasyCacheProperties;
    private final JdbcTemplate jdbcTemplate;
    private static final String KEY_FORMAT = "%s:%s";

    public InsertDataChangeListener(EasyCacheProperties easyCacheProperties, MybatisEasyCacheProperties mybatisEasyCacheProperties, JdbcTemplate jdbcTemplate) {
        this.easyCacheProperties = easyCacheProperties;
        this.mybatisEasyCacheProperties = mybatisEasyCacheProperties;
        this.jdbcTemplate = jdbcTemplate;
    }

    @EventListener
    @Async("easyCacheAsyncTaskExecutor")
    public <T> void handleEvent(BaseEvent<InsertEvent<T>> insertEvent) {
        InsertEvent<T> eventData = insertEvent.getData();
        handleInsertEvent(eventData);
    }

    @EventListener
    @Async("easyCacheAsyncTaskExecutor")
    public <T> void handleBatchEvent(BaseEvent<InsertBatchEvent<T>> insertBatchEvent) {
        InsertBatchEvent<T> eventData = insertBatchEvent.getData();
        handleBatchInsertEvent(eventData);
    }

    /**
     * 将新增的数据放入缓存
     */
    @Override
    public <T> void handleInsertEvent(InsertEvent<T> eventData) {
        log.debug("【easy cache】 insert table:{} key:{}", eventData.getTableName(), eventData.getId());
        //将新增数据存入redis中
        T id = eventData.getId();
        String tableName = eventData.getTableName();
        // The id is formatted with %s, so table "order" and id 42 give "order:42".
        String redisKey = String.format(KEY_FORMAT, tableName, id);
        Set<String> props = easyCacheProperties.getTableProps(tableName);
        // With the default template, table "order" and key "id" give select * from `order` where
        // `id` in ( ? ), and the id is bound as the only argument.
        String sql = createInsertSql(eventData);
        SqlRowSet sqlRowSet = jdbcTemplate.queryForRowSet(sql, id);
        EasyCacheRedisUtil.getInstance().set(redisKey, EasyCacheBeanUtil.convertRedisObject(sqlRowSet,props));
    }

    /**
     * Subclasses may override this, but the query must still take the id as its single bind
     * parameter.
     */
    protected <T> String createInsertSql(InsertEvent<T> eventData) {
        return String.format(mybatisEasyCacheProperties.getEventQuerySql(), eventData.getTableName(), easyCacheProperties.getPrimaryKey(eventData.getTableName()), "?");
    }

    @Override
    public <T> void handleBatchInsertEvent(InsertBatchEvent<T> eventData) {
        // The guard skips joining the ids when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("[easy cache] insert batch table:{} key:{}", eventData.getTableName(), Joiner.on(", ").join(eventData.getId()));
        }
        String tableName = eventData.getTableName();
        // The array length must equal the number of "?" markers that createBatchInsertSql puts
        // into the IN list.
        Object[] ids = eventData.getId().toArray();
        List<String> cacheKeyList = Lists.newArrayList();
        Set<String> props = easyCacheProperties.getTableProps(tableName);
        String sql = createBatchInsertSql(eventData);
        // Ids with no matching row simply return no row, so dataList can be shorter than the id
        // list.
        final List<Map<String, Object>> dataList = jdbcTemplate.queryForList(sql, ids);
        for (Map<String, Object> data : dataList) {
            String primaryKey = easyCacheProperties.getPrimaryKey(tableName);
            // A row lacking the primary-key column adds no key.
            if (data.containsKey(primaryKey)) {
                cacheKeyList.add(String.format(KEY_FORMAT, tableName, data.get(primaryKey)));
            }
            // Trims each row in place, so after the loop dataList holds only the configured
            // properties that are later serialised.
            data.entrySet().removeIf(k -> !props.contains(k.getKey()));
        }
        // Returns without touching Redis when no row came back or no row carried the key column.
        if (CollectionUtils.isEmpty(cacheKeyList) || CollectionUtils.isEmpty(dataList)) {
            return;
        }
        // Pipelining sends every DEL and SET without waiting on each reply, and the replies are
        // not read.
        EasyCacheRedisUtil.getInstance().getRedisTemplate().executePipelined(new RedisCallback<Object>() {
            @Override
            public Object doInRedis(@NonNull RedisConnection connection) throws DataAccessException {
                // Values are serialised with the template's value serializer, while keys are raw
                // String.getBytes() in the platform charset, not the template's key serializer.
                RedisSerializer<Object> valueSerializer = (RedisSerializer<Object>) EasyCacheRedisUtil.getInstance().getRedisTemplate().getValueSerializer();
                for (Map<String, Object> data : dataList) {
                    String key = String.format(KEY_FORMAT, tableName, data.get(easyCacheProperties.getPrimaryKey(tableName)));
                    connection.del(key.getBytes());
                    connection.set(key.getBytes(), valueSerializer.serialize(data));
                }
                return null;
            }
        });
    }

    /**
     * Three ids give "?, ?, ?" inside the IN list; the count follows the size of the id
     * collection.
     */
    protected <T> String createBatchInsertSql(InsertBatchEvent<T> eventData) {
        return String.format(mybatisEasyCacheProperties.getEventQuerySql(), eventData.getTableName(), easyCacheProperties.getPrimaryKey(eventData.getTableName()), Joiner.on(", ").join(Collections.nCopies(eventData.getId().size(), "?")));
    }

}
