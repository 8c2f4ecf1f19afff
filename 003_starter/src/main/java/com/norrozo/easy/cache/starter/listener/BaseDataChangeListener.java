package com.norrozo.easy.cache.starter.listener;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 基础事件处理器 主要提供SaveDataChangeListener等事件监听器的共同方法
 */
public abstract class BaseDataChangeListener {

    /**
     * 获取事件对应的缓存的key
     *
     * @param table   表名
     * @param keyVal  主键的值
     * @param <T>     主键类型
     * @return key
     */
    protected abstract <T> String getEventKey(String table, T keyVal);

    /**
     * 查询单个key的值
     *
     * @param table   表名
     * @param id      主键值
     * @param props   表的属性列表 {@link com.norrozo.easy.cache.starter.config.EasyCacheProperties#getTableProps(String)}
     * @param <T>     泛型
     * @return 表字段的值
     */
    protected abstract <T> Map<String, Object> queryData(String table, T id, Set<String> props);

    /**
     * 查询多个key的值
     *
     * @param table 表名
     * @param idSet 主键的值
     * @param props 表的属性列表 {@link com.norrozo.easy.cache.starter.config.EasyCacheProperties#getTableProps(String)}
     * @param <T>   泛型
     * @return 表字段的值
     */
    protected abstract <T> List<Map<String, Object>> queryBatchData(String table, Collection<T> idSet,
            Set<String> props);

}
