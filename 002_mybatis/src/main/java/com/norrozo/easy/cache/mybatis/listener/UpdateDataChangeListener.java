/*
 * Refreshes cache entries for updated rows by reading their current state back from the database,
 * keyed "<table>:<id>" as the insert and delete listeners are. A single update queries one id,
 * keeps the table's configured properties and sets one entry. A batch queries all ids with one IN
 * query and writes every entry in a single MSET. The Spring handlers unwrap BaseEvent and call the
 * interface methods on the easyCacheAsyncTaskExecutor pool.
 */
package com.norrozo.easy.cache.mybatis.listener;

import com.google.common.base.Joiner;
import com.norrozo.easy.cache.core.event.BaseEvent;
import com.norrozo.easy.cache.core.event.UpdateBatchEvent;
import com.norrozo.easy.cache.core.event.UpdateEvent;
import com.norrozo.easy.cache.core.listener.UpdateListener;
import com.norrozo.easy.cache.mybatis.config.MybatisEasyCacheProperties;
import com.norrozo.easy.cache.starter.config.EasyCacheProperties;
import com.norrozo.easy.cache.starter.util.EasyCacheBeanUtil;
import com.norrozo.easy.cache.starter.util.EasyCacheRedisUtil;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.scheduling.annotation.Async;

public class UpdateDataChangeListener implements UpdateListener {
    private static final Logger log = LoggerFactory.getLogger(UpdateDataChangeListener.class);
    private final EasyCacheProperties easyCacheProperties;
    private final MybatisEasyCacheProperties mybatisEasyCacheProperties;
    private final JdbcTemplate jdbcTemplate;
    private static final String KEY_FORMAT = "%s:%s";

    public UpdateDataChangeListener(EasyCacheProperties easyCacheProperties, MybatisEasyCacheProperties mybatisEasyCacheProperties, JdbcTemplate jdbcTemplate) {
        this.easyCacheProperties= easyCacheProperties;
        this.mybatisEasyCacheProperties = mybatisEasyCacheProperties;
        this.jdbcTemplate = jdbcTemplate;
    }

    @EventListener
    @Async("easyCacheAsyncTaskExecutor")
    public <T> void handleUpdateEvent(BaseEvent<UpdateEvent<T>> updateEvent) {
        UpdateEvent<T> eventData = updateEvent.getData();
        handleUpdateEvent(eventData);
    }
    @EventListener
    @Async("easyCacheAsyncTaskExecutor")
    public <T> void handleUpdateBatchEvent(BaseEvent<UpdateBatchEvent<T>> updateBatchEvent) {
        UpdateBatchEvent<T> eventData = updateBatchEvent.getData();
        handleBatchUpdateEvent(eventData);
    }

    @Override
    public <T> void handleUpdateEvent(UpdateEvent<T> eventData) {
        log.debug("[easy cache] update table:{} key:{}", eventData.getTableName(), eventData.getId());
        String sql = createUpdateSql(eventData);
        // The id is the single bind value for the one "?" that createUpdateSql puts in the IN
        // list.
        SqlRowSet sqlRowSet = jdbcTemplate.queryForRowSet(sql, eventData.getId());
        Set<String> props = easyCacheProperties.getTableProps(eventData.getTableName());
        Map<String, Object> jsonObject = EasyCacheBeanUtil.convertRedisObject(sqlRowSet,props);
        // The key is built from the event's id, not from the returned row, so table "user" with id
        // 5 always writes "user:5".
        EasyCacheRedisUtil.getInstance().set(String.format(KEY_FORMAT, eventData.getTableName(), eventData.getId()), jsonObject);
    }

    /**
     * Same query shape as the insert listener's single-row select: the table, its primary-key
     * column and one "?".
     */
    protected <T> String createUpdateSql(UpdateEvent<T> eventData) {
        return String.format(mybatisEasyCacheProperties.getEventQuerySql(), eventData.getTableName(), easyCacheProperties.getPrimaryKey(eventData.getTableName()), "?");
    }

    @Override
    public <T> void handleBatchUpdateEvent(UpdateBatchEvent<T> eventData) {
        log.debug("[easy cache] update batch table:{} key:{}", eventData.getTableName(), Joiner.on(", ").join(eventData.getId()));

        // The array order and length match the "?" markers from createBatchUpdateSql.
        Object[] ids = eventData.getId().toArray();
        String sql = createBatchUpdateSql(eventData);
        // Ids with no row in the table return nothing here, so they produce no entry.
        SqlRowSet sqlRowSet = jdbcTemplate.queryForRowSet(sql, ids);
        Set<String> props = easyCacheProperties.getTableProps(eventData.getTableName());
        String primaryKey = easyCacheProperties.getPrimaryKey(eventData.getTableName());
        // Each row replaces its whole entry, trimmed to the table's props, as a single update does.
        // All entries are written with one MSET.
        EasyCacheRedisUtil.getInstance().getRedisTemplate().opsForValue()
                .multiSet(EasyCacheBeanUtil.convertRedisMap(sqlRowSet, eventData.getTableName(), props, primaryKey));
    }

    /**
     * Two ids give "?, ?" in the IN list; the marker count always follows the size of the id
     * collection.
     */
    private <T> String createBatchUpdateSql(UpdateBatchEvent<T> eventData) {
        return String.format(mybatisEasyCacheProperties.getEventQuerySql(), eventData.getTableName(), easyCacheProperties.getPrimaryKey(eventData.getTableName()), Joiner.on(", ").join(Collections.nCopies(eventData.getId().size(), "?")));
    }
}
