/*
 * Binds the jsq.easy.cache.* settings and gives defaults for them, such as batch size 3000, Redis
 * database 7 and primary key "id". Per-table settings arrive as a map of TableConfig keyed by
 * table name. tableProps turns that map, on first use, into two lookup maps: the field-name sets
 * and the primary keys of each table. getTableProps and containTable go through tableProps, so
 * either one triggers that build. getPrimaryKey(String) reads the primary-key map directly and
 * returns null until the build has run. All the maps are plain HashMaps changed without locking.
 */
package com.norrozo.easy.cache.starter.config;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@ConfigurationProperties(prefix = EasyCacheProperties.PREFIX)
public class EasyCacheProperties {
    private static final Logger log = LoggerFactory.getLogger(EasyCacheProperties.class);
    public static final String PREFIX = "jsq.easy.cache";
    private Integer coreSize = 3;
    private Integer maxSize = 4;
    private Integer cacheThreadSize = 5;
    private Long ttl = -1L;
    private Integer batchSize = 3000;
    private Boolean enabled = true;
    private String type = "mybatis";
    private String primaryKey = "id";
    /**
     * Read by the auto-configuration as the standalone Redis database index.
     */
    private Integer database = 7;
    private Boolean loadCacheAsync = true;
    /**
     * No default, so it stays null unless configured.
     */
    private Boolean logicDelete;
    private Map<String, TableConfig> tableConfig = new HashMap<>();
    /**
     * Filled by tableProps. Because it also has a setter, a non-empty value set from outside stops
     * tableProps from ever building it.
     */
    private Map<String, Set<String>> propMap = new HashMap<>();
    /**
     * Filled next to propMap, and only for tables whose fields are non-empty.
     */
    private Map<String, String> tablePrimaryKey = new HashMap<>();
    private String scan;

    /**
     * Builds lazily and returns the live propMap, not a copy.
     */
    public Map<String, Set<String>> tableProps() {
        // A null or empty tableConfig returns a new empty map on each call and leaves propMap
        // untouched.
        if (CollectionUtils.isEmpty(tableConfig)) {
            return new HashMap<>();
        }
        // The build runs only while propMap is empty. Once any table is added, later changes to
        // tableConfig are not picked up. If no table has fields, the loop repeats on every call.
        if (CollectionUtils.isEmpty(propMap)) {
            for (Map.Entry<String, TableConfig> table : tableConfig.entrySet()) {
                String tableName = table.getKey();
                TableConfig config = table.getValue();
                // Tables with null or empty fields are skipped, so containTable and getTableProps
                // treat them as unknown and no primary key is recorded.
                if (StringUtils.hasLength(config.getFields())) {
                    // The split does not trim: fields "name, id" give the names "name" and " id".
                    propMap.put(tableName, Sets.newHashSet(config.getFields().split(",")));
                    tablePrimaryKey.put(tableName, config.getPrimaryKey());
                }
            }
        }
        return propMap;
    }

    /**
     * Returns null for an unknown table, or for any table before tableProps has first run.
     */
    public String getPrimaryKey(String tableName) {
        return tablePrimaryKey.get(tableName);
    }

    /**
     * Returns the table's primary key plus its configured fields, with duplicates collapsed. For
     * example, key "id" with fields "name,id" gives {id, name}. An unknown table gives an empty
     * set.
     */
    public Set<String> getTableProps(String table) {
        if (!tableProps().containsKey(table)) {
            return Sets.newHashSet();
        }
        // A one-element list holding the primary key, so the key is included even when it is not
        // listed in fields.
        List<String> tableProps = Lists.newArrayList(tablePrimaryKey.get(table));
        tableProps.addAll(tableProps().get(table));
        return Sets.newHashSet(tableProps);
    }

    public Boolean containTable(String table) {
        return tableProps().containsKey(table);
    }

    /**
     * Returns the raw entry, including tables left out of propMap because they have no fields.
     */
    public TableConfig getTableConfig(String table) {
        return tableConfig.get(table);
    }

    public Integer getCoreSize() {
        return coreSize;
    }

    public Integer getMaxSize() {
        return maxSize;
    }

    public Integer getCacheThreadSize() {
        return cacheThreadSize;
    }

    public Long getTtl() {
        return ttl;
    }

    public Integer getBatchSize() {
        return batchSize;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public String getType() {
        return type;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    public Integer getDatabase() {
        return database;
    }

    public Boolean getLoadCacheAsync() {
        return loadCacheAsync;
    }

    public Boolean getLogicDelete() {
        return logicDelete;
    }

    public Map<String, TableConfig> getTableConfig() {
        return tableConfig;
    }

    public Map<String, Set<String>> getPropMap() {
        return propMap;
    }

    public Map<String, String> getTablePrimaryKey() {
        return tablePrimaryKey;
    }

    public String getScan() {
        return scan;
    }

    public void setCoreSize(Integer coreSize) {
        this.coreSize = coreSize;
    }

    public void setMaxSize(Integer maxSize) {
        this.maxSize = maxSize;
    }

    public void setCacheThreadSize(Integer cacheThreadSize) {
        this.cacheThreadSize = cacheThreadSize;
    }

    public void setTtl(Long ttl) {
        this.ttl = ttl;
    }

    public void setBatchSize(Integer batchSize) {
        this.batchSize = batchSize;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setPrimaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
    }

    public void setDatabase(Integer database) {
        this.database = database;
    }

    public void setLoadCacheAsync(Boolean loadCacheAsync) {
        this.loadCacheAsync = loadCacheAsync;
    }

    public void setLogicDelete(Boolean logicDelete) {
        this.logicDelete = logicDelete;
    }

    public void setTableConfig(Map<String, TableConfig> tableConfig) {
        this.tableConfig = tableConfig;
    }

    public void setPropMap(Map<String, Set<String>> propMap) {
        this.propMap = propMap;
    }

    public void setTablePrimaryKey(Map<String, String> tablePrimaryKey) {
        this.tablePrimaryKey = tablePrimaryKey;
    }

    public void setScan(String scan) {
        this.scan = scan;
    }
}
