package com.norrozo.easy.cache.starter.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.jdbc.support.rowset.SqlRowSetMetaData;

/**
 * Turns query rows into the maps that are cached under "table:id".
 */
public class EasyCacheBeanUtil {

    /**
     * A snake_case column label to its camelCase property name: test_b_id gives testBId.
     */
    public static String convertName(String columnLabel) {
        return JdbcUtils.convertUnderscoreNameToPropertyName(columnLabel);
    }

    /**
     * Moves to the next row and returns its columns whose converted name is in props; empty when
     * there is no next row.
     */
    public static Map<String, Object> convertRedisObject(SqlRowSet sqlRowSet, Set<String> props) {
        return sqlRowSet.next() ? readRow(sqlRowSet, props) : new HashMap<>();
    }

    /**
     * Every remaining row under its key: table test and id 42 give test:42. A repeated key replaces
     * the earlier row.
     */
    public static Map<String, Map<String, Object>> convertRedisMap(SqlRowSet sqlRowSet, String table,
            Set<String> props, String primaryKey) {
        Map<String, Map<String, Object>> map = new HashMap<>();
        while (sqlRowSet.next()) {
            Map<String, Object> redisObject = readRow(sqlRowSet, props);
            map.put(table + ":" + redisObject.get(primaryKey), redisObject);
        }
        return map;
    }

    // The current row's columns whose converted name is in props.
    private static Map<String, Object> readRow(SqlRowSet sqlRowSet, Set<String> props) {
        Map<String, Object> redisObject = new HashMap<>();
        SqlRowSetMetaData rsMeta = sqlRowSet.getMetaData();
        for (int i = 1; i <= rsMeta.getColumnCount(); i++) {
            String key = convertName(rsMeta.getColumnLabel(i));
            if (props.contains(key)) {
                redisObject.put(key, sqlRowSet.getObject(i));
            }
        }
        return redisObject;
    }
}
