/*
 * Turns the parameter of an insert, update or delete into cache sync events, one event per row or
 * one per list of rows. Each public method unwraps the parameter the same way: a Map gives its
 * first value, a List is a batch, and anything else is one row. The row ids are then handed to
 * DatabasePublisher. An update whose row carries the configured logic-delete value is sent through
 * deleteRedis instead. The class also supplies Spring's async executor from a named bean.
 */
package com.norrozo.easy.cache.mybatis.manager;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.norrozo.easy.cache.core.publisher.DatabasePublisher;
import com.norrozo.easy.cache.core.util.EasyCacheReflectUtil;
import com.norrozo.easy.cache.core.util.EasyCacheSpringUtil;
import com.norrozo.easy.cache.starter.config.EasyCacheProperties;
import com.norrozo.easy.cache.starter.config.TableConfig;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.AsyncConfigurer;
import org.springframework.util.StringUtils;

/**
 * 监听数据库事件，并同步至缓存中
 * <p>
 * Bridges MyBatis write parameters to cache sync events. Rows are matched by the primary key
 * configured for each table, and tables without configuration are skipped with a warning.
 */
public class MybatisEachCacheComponent implements AsyncConfigurer {

    private static final Logger log = LoggerFactory.getLogger(MybatisEachCacheComponent.class);

    /**
     * Receives every event this class makes; nothing here writes the cache directly.
     */
    private final DatabasePublisher databasePublisher;

    /**
     * Source of the table list, each table's primary-key field name and the logic-delete settings.
     */
    private final EasyCacheProperties easyCacheProperties;

    public MybatisEachCacheComponent(DatabasePublisher databasePublisher, EasyCacheProperties easyCacheProperties) {
        this.databasePublisher = databasePublisher;
        this.easyCacheProperties = easyCacheProperties;
    }

    /**
     * 重新插入缓存
     *
     * @param parameter 参数
     */
    public void insertRedis(Object parameter, String tableName) {
        // An unknown table returns before the parameter is inspected, so nothing is published for
        // it.
        if (tableNotExist(tableName)) {
            return;
        }
        // Only the first key in the map's iteration order is used and other entries are ignored;
        // for example {"list": [a, b]} becomes one batch with two ids. An empty Map falls through
        // to the last line and is read as a single row.
        if (parameter instanceof Map) {
            Map<?,?> paramMap = (Map<?,?>) parameter;
            Iterator<?> iterator = paramMap.keySet().iterator();
            if (iterator.hasNext()) {
                Object key = iterator.next();
                Object value = paramMap.get(key);
                if(value instanceof List){
                    insertCacheBatch((List<?>)value,tableName);
                }else{
                    insertCacheSingle(value,tableName);
                }
                return;
            }
        }
        insertCacheSingle(parameter,tableName);
    }

    /**
     * Returns true, after logging a warning, when the table has no configuration, so callers can
     * stop or skip it.
     */
    private boolean tableNotExist(String tableName){
         if(!easyCacheProperties.containTable(tableName)){
             log.warn("【easy-cache】当前表信息不存在{}",tableName);
             return true;
         }
         return false;
    }

    private void insertCacheSingle(Object parameter,String tableName){
        try {
            // The id is the primary-key field read by reflection. A missing id reads as empty and
            // publishes nothing. Exceptions from reflection or publishing are logged and not
            // rethrown, so the caller's write goes on.
            String id = getId(parameter, tableName);
            if(StringUtils.hasLength(id)){
                databasePublisher.insertEvent(id, tableName);
            }
        }catch (Exception e){
            log.warn("sync failed message:{}",e.getMessage());
        }
    }

    private void insertCacheBatch(List<?> parameter,String tableName){
        // The id list is built before publishing, so an exception while reading any element's id
        // means no batch event is sent for the whole list.
        try {
            databasePublisher.insertBatchEvent(getIdList(parameter, object -> getId(object, tableName)), tableName);
        }catch (Exception e){
            log.warn("sync failed message:{}",e.getMessage());
        }
    }

    /**
     * Ids come back in list order, one per element; the reader chooses how each is read: getId for
     * inserts and updates, getDeleteId for deletes.
     */
    private List<String> getIdList(List<?> parameter,Function<Object,String> idReader){
        List<String> idList = Lists.newArrayList();
        for(Object object : parameter){
            idList.add(idReader.apply(object));
        }
        return idList;
    }

    private String getId(Object object,String tableName){
        // The field named by the table's primary key is read by reflection; a null value becomes
        // "" through the default of Objects.toString, and a row whose key field holds 42 gives
        // "42".
        return Objects.toString(EasyCacheReflectUtil.getFieldValue(object, easyCacheProperties.getPrimaryKey(tableName)), "");
    }

    // A value with no primary-key field, such as a Long or String id, is the id itself.
    private String getDeleteId(Object object,String tableName){
        // The field is looked up on the value's own class, so a bare 7L has no such field and
        // becomes "7".
        if (EasyCacheReflectUtil.getField(object.getClass(), easyCacheProperties.getPrimaryKey(tableName)) == null) {
            return String.valueOf(object);
        }
        return getId(object, tableName);
    }

    public void updateRedis(Object parameter, String tableName) {
        if (tableNotExist(tableName)) {
            return;
        }
        // Unwraps the parameter exactly as insertRedis does, but routes to the update methods.
        if (parameter instanceof Map) {
            Map<?,?> paramMap = (Map<?,?>) parameter;
            Iterator<?> iterator = paramMap.keySet().iterator();
            if (iterator.hasNext()) {
                Object key = iterator.next();
                Object value = paramMap.get(key);
                if(value instanceof List){
                    updateCacheBatch((List<?>)value,tableName);
                }else{
                    updateCacheSingle(value,tableName);
                }
                return;
            }
        }
        updateCacheSingle(parameter,tableName);
    }

    private void updateCacheSingle(Object parameter,String tableName){
        TableConfig config = easyCacheProperties.getTableConfig(tableName);
        // When the row carries the logic-delete marker, only deleteRedis runs and no update event
        // is published.
        if(isLogicDelete(parameter,config)){
            deleteRedis(parameter, Sets.newHashSet(tableName));
            return;
        }
        try {
            String id = getId(parameter, tableName);
            if(StringUtils.hasLength(id)){
                databasePublisher.updateEvent(id, tableName);
            }
        }catch (Exception e){
            log.warn("【easy-cache】 update failed message:{}",e.getMessage());
        }
    }

    private boolean isLogicDelete(Object parameter,TableConfig config){
        // A null or false global flag turns the check off, so every update is published as an
        // update.
        if(null==easyCacheProperties.getLogicDelete() || !easyCacheProperties.getLogicDelete()){
            return false;
        }
        // The field value's String.valueOf text is compared with the configured value, so an
        // Integer 1 matches "1". An entity without the field is never treated as deleted.
        Field field = EasyCacheReflectUtil.getField(parameter.getClass(),config.getLogicDeleteField());
        return field!=null && String.valueOf(EasyCacheReflectUtil.getFieldValue(parameter,field)).equals(config.getLogicDeleteValue());
    }

    private void updateCacheBatch(List<?> value,String tableName){
        try {
            // Ids are read as for insert batches and published together in one update batch event.
            databasePublisher.updateBatchEvent(getIdList(value, object -> getId(object, tableName)), tableName);
        }catch (Exception e){
            log.warn("【easy-cache】 update failed message:{}",e.getMessage());
        }
    }

    // The ids are read from the parameter as insertRedis reads them: a Map's first value, a List
    // as a batch, else one value. An entity gives its key field, any other value is the id.
    public void deleteRedis(Object parameter, Set<String> tableNameList) {
        Object value = parameter;
        // The Map is unwrapped once, before the table loop, so every listed table gets the same
        // ids; an empty Map is not unwrapped.
        if (parameter instanceof Map && !((Map<?,?>) parameter).isEmpty()) {
            value = ((Map<?,?>) parameter).values().iterator().next();
        }
        // Each table is handled on its own: an unknown table is skipped, and a failure for one
        // table is logged without stopping the rest.
        for (String tableName : tableNameList) {
            if (tableNotExist(tableName)) {
                continue;
            }
            try {
                if (value instanceof List) {
                    databasePublisher.deleteBatchEvent(getIdList((List<?>) value, object -> getDeleteId(object, tableName)), tableName);
                } else {
                    databasePublisher.deleteEvent(getDeleteId(value, tableName), tableName);
                }
            }catch (Exception e){
                log.warn("【easy-cache】 delete failed message:{}",e.getMessage());
            }
        }
    }

    @Override
    public Executor getAsyncExecutor() {
        // The bean is looked up by name on each call, so it must exist and be an Executor or the
        // cast fails.
        return (Executor) EasyCacheSpringUtil.getBean("easyCacheAsyncTaskExecutor");
    }
}
