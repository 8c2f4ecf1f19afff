/*
 * Loads changed rows from MySQL by primary key, either a single row or a batch. Both paths fill
 * the configured query template with the table name, that table's primary-key column and JDBC
 * placeholders, then bind the ids as parameters. Single-row results are converted through
 * EasyCacheBeanUtil with the requested props. Batch results come back as raw column maps.
 */
package com.norrozo.easy.cache.mybatis.listener;

import com.google.common.base.Joiner;
import com.norrozo.easy.cache.mybatis.config.MybatisEasyCacheProperties;
import com.norrozo.easy.cache.starter.config.EasyCacheProperties;
import com.norrozo.easy.cache.starter.listener.SaveDataChangeListener;
import com.norrozo.easy.cache.starter.util.EasyCacheBeanUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.rowset.SqlRowSet;

/**
 * Save-data change listener that reads changed rows from MySQL through a JdbcTemplate.
 */
@Slf4j
public class MySqlSaveDataChangeListener extends SaveDataChangeListener {

  private final EasyCacheProperties easyCacheProperties;
  private final MybatisEasyCacheProperties mybatisEasyCacheProperties;
  private final JdbcTemplate jdbcTemplate;

  /**
   * Event keys join table and id with a colon; table "user" and id 5 give "user:5".
   */
  private static final String KEY_FORMAT = "%s:%s";

  public MySqlSaveDataChangeListener(
      EasyCacheProperties easyCacheProperties,
      MybatisEasyCacheProperties mybatisEasyCacheProperties,
      JdbcTemplate jdbcTemplate) {
    super(easyCacheProperties);
    this.easyCacheProperties = easyCacheProperties;
    this.mybatisEasyCacheProperties = mybatisEasyCacheProperties;
    this.jdbcTemplate = jdbcTemplate;
  }

  @Override
  protected <T> Map<String, Object> queryData(String tableName, T id, Set<String> props) {
    final String sql = createInsertSql(tableName, id);
    // The id is bound to the single "?" as a parameter rather than spliced into the SQL text.
    final SqlRowSet sqlRowSet = jdbcTemplate.queryForRowSet(sql, id);
    return EasyCacheBeanUtil.convertRedisObject(sqlRowSet, props);
  }

  @Override
  protected <T> String getEventKey(String tableName, T id) {
    return String.format(KEY_FORMAT, tableName, id);
  }

  private <T> String createInsertSql(String tableName, T id) {
    // The template must hold three %s slots in this order: table, key column, placeholder list.
    return String.format(mybatisEasyCacheProperties.getEventQuerySql(), tableName,
        easyCacheProperties.getPrimaryKey(tableName), "?");
  }

  @Override
  protected <T> List<Map<String, Object>> queryBatchData(String tableName, Collection<T> id, Set<String> props) {
    final String sql = createBatchInsertSql(tableName, id);
    // The placeholder count equals id.size(), so toArray binds the ids to the "?" marks in
    // iteration order.
    return jdbcTemplate.queryForList(sql, id.toArray());
  }

  private <T> String createBatchInsertSql(String tableName, Collection<T> id) {
    return String.format(mybatisEasyCacheProperties.getEventQuerySql(), tableName,
        easyCacheProperties.getPrimaryKey(tableName),
        Joiner.on(", ").join(Collections.nCopies(id.size(), "?")));
  }
}
