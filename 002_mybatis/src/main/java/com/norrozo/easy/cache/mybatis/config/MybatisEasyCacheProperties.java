/*
 * Binds settings under "jsq.easy.cache.mybatis": the SQL templates the listeners fill in with
 * String.format, and a size limit. Each template's placeholders are filled positionally, so custom
 * values must keep the same number, order and kind of placeholders.
 */
package com.norrozo.easy.cache.mybatis.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = MybatisEasyCacheProperties.PREFIX)
public class MybatisEasyCacheProperties {
    public static final String PREFIX = "jsq.easy.cache.mybatis";

    /**
     * 查询sql
     */
    private String querySql = "select * from %s limit %d offset %d";
    /**
     * 总count查询sql
     */
    private String count = "select count(*) from %s";
    /**
     * 事件查询sql
     */
    private String eventQuerySql = "select * from `%s` where `%s` in ( %s )";
    /**
     * 每次对缓存新增数据的最大值
     */
    private Integer size = 2000;

    public String getQuerySql() {
        return querySql;
    }

    public String getCount() {
        return count;
    }

    /**
     * Placeholders are table, key column, then the "?" list built by the listeners; for table
     * "user", key "id" and two ids the default yields select * from `user` where `id` in ( ?, ? ),
     * with backtick quoting as MySQL uses it.
     */
    public String getEventQuerySql() {
        return eventQuerySql;
    }

    public Integer getSize() {
        return size;
    }


    public void setQuerySql(String querySql) {
        this.querySql = querySql;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public void setEventQuerySql(String eventQuerySql) {
        this.eventQuerySql = eventQuerySql;
    }

    public void setSize(Integer size) {
        this.size = size;
    }
}
