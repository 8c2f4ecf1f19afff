/*
 * Copies whole tables from the database into Redis on demand, page by page. For each table it runs
 * a count query and then paged select queries. Both come from format strings in
 * MybatisEasyCacheProperties. Each page is turned into a map from Redis key to value using the
 * table's configured properties and primary key, and every entry is written with a plain set.
 */
package com.norrozo.easy.cache.mybatis.manager;

import com.norrozo.easy.cache.core.manager.EasyCacheManualManager;
import com.norrozo.easy.cache.mybatis.config.MybatisEasyCacheProperties;
import com.norrozo.easy.cache.starter.config.EasyCacheProperties;
import com.norrozo.easy.cache.starter.util.EasyCacheBeanUtil;
import com.norrozo.easy.cache.starter.util.EasyCacheRedisUtil;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.util.CollectionUtils;

/**
 * 初始化好数据后手动同步
 */
public class MybatisManualManager implements EasyCacheManualManager {

    private static final Logger log = LoggerFactory.getLogger(MybatisManualManager.class);

    private final JdbcTemplate jdbcTemplate;

    private final MybatisEasyCacheProperties mybatisEasyCacheProperties;

    private final EasyCacheProperties easyCacheProperties;

    public MybatisManualManager(JdbcTemplate jdbcTemplate, MybatisEasyCacheProperties mybatisEasyCacheProperties, EasyCacheProperties easyCacheProperties) {
        this.jdbcTemplate = jdbcTemplate;
        this.mybatisEasyCacheProperties = mybatisEasyCacheProperties;
        this.easyCacheProperties = easyCacheProperties;
    }

    /**
     * Only an explicit false stops the sync; a null enabled flag lets it run. A null or empty
     * table set ends at once.
     */
    public void manualAll(Set<String> tableSet) {
        log.info("【easy-cache】 syn start,table:{}", tableSet);
        if (Boolean.FALSE.equals(easyCacheProperties.getEnabled()) || CollectionUtils.isEmpty(tableSet)) {
            log.info("【easy-cache】 syn end...");
            return;
        }
        if (tableSet.contains("*")) {
            // The new set holds the keys of the table config map, so "*" also replaces any other
            // names passed with it.
            tableSet = easyCacheProperties.getTableConfig().entrySet().stream().map(Map.Entry::getKey).collect(Collectors.toSet());
        }
        tableSet.forEach(table -> {
            log.info("【easy-cache】  syn table:【{}】", table);
            // The count SQL is formatted with the table name alone; the first column of the first
            // row is the count, or 0 when no row comes back.
            SqlRowSet sqlRowSet = jdbcTemplate.queryForRowSet(String.format(mybatisEasyCacheProperties.getCount(),table));
            int rowCount = 0;
            if (sqlRowSet.next()){
                rowCount = sqlRowSet.getInt(1);
            }
            int index = 0;
            // The offset starts at 0 and grows by the page size each round. With a count of 250
            // and a size of 100, pages are read at offsets 0, 100 and 200, and the loop then stops
            // at 300.
            while (rowCount >= index) {
                // Format arguments go in the order table, page size, offset, so the configured SQL
                // must use them in that order.
                SqlRowSet insertList = jdbcTemplate.queryForRowSet(String.format(mybatisEasyCacheProperties.getQuerySql(),table, mybatisEasyCacheProperties.getSize(), index));
                Map<String, Map<String, Object>> map = EasyCacheBeanUtil.convertRedisMap(insertList, table,
                        easyCacheProperties.getTableProps(table), easyCacheProperties.getPrimaryKey(table));
                // Each page is written through one connection. The stored value goes through the
                // template's value serializer, as the listeners write it.
                RedisSerializer<Object> valueSerializer = (RedisSerializer<Object>) EasyCacheRedisUtil.getInstance().getRedisTemplate().getValueSerializer();
                EasyCacheRedisUtil.getInstance().getRedisTemplate().execute((RedisCallback<Object>) redisConnection -> {
                     // Keys are stored as String.getBytes() bytes, outside the template's key
                     // serializer, and set overwrites any value already there.
                     map.forEach((key, value) -> redisConnection.set(key.getBytes(), valueSerializer.serialize(value)));
                     return null;
                });
                index += mybatisEasyCacheProperties.getSize();
            }
        });
        log.info("【easy-cache】  syn end...");
    }
}
