/*
 * Fills empty fields of objects from rows cached in Redis. A field marked with RedisCacheInput
 * names a table, an input field whose value is the row id, and an output column. From these it
 * builds a key "table:id", fetches all keys of a batch with one multiGet, converts the output
 * column's value to the field's type and writes it in. The annotated fields of each class and
 * superclass are stored by class name in EasyCacheTypeBean's map, so reflection runs once per
 * class. Lists are cut into batches of the configured size and, when async loading is on, run on a
 * fixed pool while the caller waits for all of them.
 */
package com.norrozo.easy.cache.starter.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.norrozo.easy.cache.core.annotation.RedisCacheInput;
import com.norrozo.easy.cache.core.annotation.RedisCacheObject;
import com.norrozo.easy.cache.core.domain.RedisPropertyDTO;
import com.norrozo.easy.cache.core.util.EasyCacheReflectUtil;
import com.norrozo.easy.cache.core.util.EasyCacheSpringUtil;
import com.norrozo.easy.cache.core.util.EasyCacheUtil;
import com.norrozo.easy.cache.starter.config.EasyCacheProperties;
import com.norrozo.easy.cache.starter.config.EasyCacheTypeBean;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;

/**
 *  easy cache 实现类
 *
 */
public class EasyCacheUtilImpl implements EasyCacheUtil {

    private static final Logger log = LoggerFactory
            .getLogger(EasyCacheUtilImpl.class);

    /**
     * Example: table "user" with id 42 gives the key "user:42". A null id gives "user:null".
     */
    private static final String REDIS_KEY_FORMAT = "%s:%s";

    private static volatile EasyCacheUtilImpl instance = null;

    private final EasyCacheProperties easyCacheProperties;

    /**
     * Null when async loading is off. init(List, Class) tests this to choose between the pool and
     * the caller's thread.
     */
    private final ExecutorService executorService;

    public EasyCacheUtilImpl(EasyCacheProperties easyCacheProperties) {
        this.easyCacheProperties = easyCacheProperties;
        if (Boolean.TRUE.equals(easyCacheProperties.getLoadCacheAsync())) {
            this.executorService = Executors
                    .newFixedThreadPool(easyCacheProperties.getCacheThreadSize(),
                            new CustomizableThreadFactory("easy-cache-init-thread"));
        } else {
            // 异步线程关闭
            this.executorService = null;
        }
    }

    @PreDestroy
    public void destroy() {
        if (this.executorService != null) {
            // shutdown lets queued batches finish but takes no new ones.
            this.executorService.shutdown();
        }
    }

    public static EasyCacheUtil getInstance() {
        if (instance == null) {
            synchronized (EasyCacheUtilImpl.class) {
                if (instance == null) {
                    instance = EasyCacheSpringUtil.getBean(EasyCacheUtilImpl.class);
                }
            }
        }
        return instance;
    }

    // 自动把list 注入的方法

    @Override
    public <T> void init(List<?> objectList, Class<T> objectClass) {
        // With a null or empty list, or a class without RedisCacheObject, nothing is looked up or
        // changed.
        if (CollectionUtils.isEmpty(objectList)) {
            return;
        }
        if (!objectClass.isAnnotationPresent(RedisCacheObject.class)) {
            // 没有这个注解无法获取输入字段
            return;
        }
        boolean async = null != this.executorService;
        // 分批次写入缓存
        List<? extends List<?>> partitionList = Lists
                .partition(objectList, this.easyCacheProperties.getBatchSize());
        // 等待所有的线程加入, 这一块也会阻塞主线程
        List<Future<?>> submitList = Lists.newArrayList();
        // Example: 2500 objects with a batch size of 1000 give three partitions of 1000, 1000 and
        // 500. Lists.partition returns views of objectList, so the list must stay unchanged until
        // every batch is done, and the batch size must be positive.
        for (List<?> subPartition : partitionList) {
            if (async) {
                submitList.add(this.executorService
                        .submit(() -> initBatch(subPartition, objectClass)));
            } else {
                this.initBatch(subPartition, objectClass);
            }
        }
        // Futures are awaited in submission order. After an interrupt the flag is restored, so any
        // later get that would have to wait throws at once and is logged, and the loop ends
        // without blocking further.
        for (Future<?> next : submitList) {
            try {
                next.get();
            } catch (ExecutionException e) {
                // One failed batch is logged; the others are still awaited.
                log.warn("异步同步写入异常", e);
            } catch (InterruptedException e) {
                log.warn("异步同步写入异常", e);
                // 重新设置当前线程的中断状态
                Thread.currentThread().interrupt();
            }
        }
        log.debug("批量同步结束，数据量：{}", objectList.size());
    }

    /**
     * The field and key sets are local to each batch, so concurrent batches share only the
     * class-name field map in EasyCacheTypeBean.
     */
    private <T> void initBatch(List<?> objectList, Class<T> objectClass) {
        Set<RedisPropertyDTO> propertyList = Sets.newHashSet();
        Set<Field> objectClassFields = Sets.newHashSet();
        Set<String> redisKeys = this.addRedisKeys(objectList, propertyList, objectClass, objectClassFields);
        // Grouping by key links each key to the property entries of every field that needs it.
        Map<String, List<RedisPropertyDTO>> redisMap = propertyList.stream()
                .collect(Collectors.groupingBy(RedisPropertyDTO::getRedisKey));
        this.loadObjectCache(objectList, redisMap, objectClassFields, redisKeys);
    }

    private void loadObjectCache(List<?> objectList, Map<String, List<RedisPropertyDTO>> redisMap,
            Set<Field> objectClassFields, Set<String> redisKeys) {
        // One multiGet per batch. Objects whose key has no cached row keep their fields unset.
        Map<String, Map<String, Object>> redisCache = this.getRedisCache(redisKeys);
        objectList.forEach(
                object -> this.setObjectCache(object, objectClassFields, redisMap, redisCache));

    }

    /**
     * For each annotated field, the key is rebuilt from the inputKey value and table. The
     * outPutKey entry of the cached row is copied in. The field is left alone when it already has
     * a value or when that key has no cached row.
     */
    @SuppressWarnings("unchecked")
    private void setObjectCache(Object object, Set<Field> objectClassFields,
            Map<String, List<RedisPropertyDTO>> redisMap, Map<String, Map<String, Object>> redisCache) {
        for (Field field : objectClassFields) {
            RedisCacheInput annotation = field.getAnnotation(RedisCacheInput.class);
            Object value = EasyCacheReflectUtil.getFieldValue(object, annotation.inputKey());
            String key = String.format(REDIS_KEY_FORMAT, annotation.table(), value);
            if (redisCache.get(key) != null && EasyCacheReflectUtil.getFieldValue(object, field) == null) {
                Map<String, Object> obj = redisCache.get(key);
                List<RedisPropertyDTO> redisPropertyList = redisMap.get(key);
                // redisMap can list several entries for one key. Each pass writes the same output
                // value into the same field, so the result is one write.
                redisPropertyList.forEach(redisProperty -> {
                    Object cacheValue = obj.get(annotation.outPutKey());
                    this.setFieldValue(object, field, cacheValue);
                });
            }
        }
    }

    private Set<String> addRedisKeys(List<?> objectList, Set<RedisPropertyDTO> propertyList,
            Class<?> objectClass,
            Set<Field> objectClassFields) {
        Set<String> redisKeys = Sets.newHashSet();
        // The first call for a class finds nothing stored. It scans the class for RedisCacheInput
        // fields, makes them accessible and stores them, and later calls reuse that set. A class
        // with no such fields yields no keys.
        Set<Field> fields = EasyCacheTypeBean.getObjectFieldMap().get(objectClass.getName());
        if (CollectionUtils.isEmpty(fields)) {
            if (!objectClass.isAnnotationPresent(RedisCacheObject.class)) {
                return redisKeys;
            }
            Set<Field> objFields = EasyCacheReflectUtil.getFields(objectClass).stream()
                    .filter(e -> e.isAnnotationPresent(RedisCacheInput.class))
                    .collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(objFields)) {
                return redisKeys;
            }
            objFields.forEach(ReflectionUtils::makeAccessible);
            objectClassFields.addAll(objFields);
            // 剔除不需要的字段
            EasyCacheTypeBean.getObjectFieldMap().put(objectClass.getName(), objFields);
            objectList.forEach(object -> this.getRedisKey(object, objFields, propertyList, redisKeys));
        } else {
            objectClassFields.addAll(fields);
            objectList.forEach(object -> this.getRedisKey(object, fields, propertyList, redisKeys));
        }
        return redisKeys;
    }

    private void getRedisKey(Object object, Set<Field> fields, Set<RedisPropertyDTO> propertyList,
            Set<String> redisKeys) {
        // A subclass's own fields are handled first, then getParentField climbs its superclasses,
        // so inherited annotated fields are filled too.
        this.addFieldProperties(object, fields, propertyList, redisKeys);
        this.getParentField(object, object.getClass(), propertyList, redisKeys);
    }

    @Override
    public void init(Object object) {
        if (Objects.isNull(object)) {
            // 传进来的是 null 不做处理
            return;
        }
        if (!object.getClass().isAnnotationPresent(RedisCacheObject.class)) {
            // 没有这个注解无法获取输入字段
            return;
        }
        // Same steps as the batch path: collect the keys, group the property entries by key, then
        // run one multiGet.
        Set<RedisPropertyDTO> propertyList = Sets.newHashSet();
        Set<String> redisKeys = this.addRedisKeys(object, propertyList);
        Map<String, List<RedisPropertyDTO>> redisMap = propertyList.stream()
                .collect(Collectors.groupingBy(RedisPropertyDTO::getRedisKey));
        this.loadObjectCache(object, redisMap, redisKeys);
    }

    @SuppressWarnings("unchecked")
    private void loadObjectCache(Object object, Map<String, List<RedisPropertyDTO>> redisMap,
            Set<String> redisKeys) {
        // Uses the field set stored for this class when it was first scanned.
        Set<Field> fields = EasyCacheTypeBean.getObjectFieldMap().get(object.getClass().getName());
        Map<String, Map<String, Object>> redisCache = this.getRedisCache(redisKeys);
        this.setObjectCache(object, fields, redisMap, redisCache);
    }

    /**
     * An empty key set returns an empty map without calling Redis.
     */
    private Map<String, Map<String, Object>> getRedisCache(Set<String> redisKeys) {
        if (CollectionUtils.isEmpty(redisKeys)) {
            return new HashMap<>();
        }
        List<Map<String, Object>> redisEntity = EasyCacheRedisUtil.getInstance().multiGet(redisKeys);
        Map<String, Map<String, Object>> redisCache = new HashMap<>(redisKeys.size());
        // This walks the same Set instance that was passed to multiGet, unchanged in between, so
        // the i-th key pairs with the i-th value. Example: keys user:1 and user:2 with results
        // [rowA, null] give user:1 → rowA and user:2 → null, and the null makes setObjectCache
        // skip that field.
        Iterator<String> redisIterator = redisKeys.iterator();
        int i = 0;
        while (redisIterator.hasNext()) {
            String key = redisIterator.next();
            redisCache.put(key, redisEntity.get(i++));
        }
        return redisCache;
    }

    @SuppressWarnings("unchecked")
    private void setFieldValue(Object obj, Field field, Object value) {
        try {
            if (null == field) {
                return;
            }
            // 需要处理数据库的类型到前端类型的映射
            final Class<?> type = field.getType();
            // Date expects a numeric string of epoch milliseconds, e.g. "1000" is one second after
            // the epoch. LocalDate and LocalDateTime expect a Long of epoch milliseconds, read in
            // the system default zone.
            if (type == Date.class) {
                EasyCacheReflectUtil.setFieldValue(obj, field, new Date(Long.parseLong((String) value)));
            } else if (type == LocalDate.class) {
                LocalDate localDate = LocalDateTime.ofInstant(Instant.ofEpochMilli((Long) value),
                                ZoneId.systemDefault())
                        .toLocalDate();
                EasyCacheReflectUtil.setFieldValue(obj, field, localDate);
            } else if (type == LocalDateTime.class) {
                LocalDateTime localDateTime = LocalDateTime
                        .ofInstant(Instant.ofEpochMilli((Long) value), ZoneId.systemDefault());
                EasyCacheReflectUtil.setFieldValue(obj, field, localDateTime);
            } else if (type == BigDecimal.class) {
                // BigDecimal, Long and Integer go through String.valueOf, so a number or a numeric
                // string both work, e.g. Integer 7 or "7" becomes Long 7.
                EasyCacheReflectUtil.setFieldValue(obj, field, new BigDecimal(String.valueOf(value)));
            } else if (type == Long.class) {
                EasyCacheReflectUtil.setFieldValue(obj, field, Long.valueOf(String.valueOf(value)));
            } else if (type == Integer.class) {
                EasyCacheReflectUtil.setFieldValue(obj, field, Integer.valueOf(String.valueOf(value)));
            } else {
                EasyCacheReflectUtil.setFieldValue(obj, field, value);
            }
        } catch (Exception e) {
            // Any cast or parse failure, including a null value, is only logged and the field
            // keeps its old value.
            log.warn("set value failed ,msg:{}", e.getMessage());
        }
    }

    private Set<String> addRedisKeys(Object object, Set<RedisPropertyDTO> propertyList) {
        Set<String> redisKeys = new HashSet<>();
        // A List argument is expanded so every element adds its keys to one set, and the whole
        // list shares one multiGet.
        if (object instanceof List) {
            ((List<?>) object).forEach(o -> this.getField(o, propertyList, redisKeys));
        } else {
            this.getField(object, propertyList, redisKeys);
        }
        return redisKeys;
    }

    private void getField(Object object, Set<RedisPropertyDTO> propertyList, Set<String> redisKeys) {
        Class<?> clazz = object.getClass();
        Set<Field> fields = EasyCacheTypeBean.getObjectFieldMap().get(clazz.getName());
        this.addFieldProperties(object, fields, propertyList, redisKeys);
        this.getParentField(object, clazz, propertyList, redisKeys);
    }

    private void addFieldProperties(Object object, Set<Field> fields,
            Set<RedisPropertyDTO> propertyList, Set<String> redisKeys) {
        fields.forEach(field -> {
            Object obj = EasyCacheReflectUtil.getFieldValue(object, field);
            // Only fields that are still null get a key, so a value that is already set is never
            // looked up or overwritten.
            if (obj == null) {
                String redisKey = this.getRedisKey(object, field);
                if (StringUtils.hasLength(redisKey)) {
                    RedisCacheInput redisCacheInput = field
                            .getAnnotation(RedisCacheInput.class);
                    propertyList.add(new RedisPropertyDTO(field.getName(),
                            redisCacheInput.outPutKey(), redisKey, redisCacheInput.table()));
                    redisKeys.add(redisKey);
                }
            }
        });
    }

    /**
     * 获取父类的字段
     */
    private void getParentField(Object object, Class<?> clazz, Set<RedisPropertyDTO> propertyList,
            Set<String> redisKeys) {
        // Recursion ends when the superclass is Object. Each superclass level is scanned once and
        // stored under its class name, and later objects reuse the stored set.
        Class<?> superClazz = clazz.getSuperclass();
        if (superClazz == Object.class) {
            // 都是 Object的子类
            return;
        }
        Set<Field> fields;
        boolean existSuperClazz = EasyCacheTypeBean.getObjectFieldMap().containsKey(superClazz.getName());
        if (existSuperClazz) {
            fields = EasyCacheTypeBean.getObjectFieldMap().get(superClazz.getName());
        } else {
            fields = Sets.newHashSet(EasyCacheReflectUtil.getFields(superClazz));
        }
        for (Iterator<Field> iterator = fields.iterator(); iterator.hasNext(); ) {
            Field field = iterator.next();
            if (!field.isAnnotationPresent(RedisCacheInput.class)) {
                // Removing through the iterator also trims a set taken from the map, so the stored
                // set ends up holding only annotated fields.
                iterator.remove();
                continue;
            }
            ReflectionUtils.makeAccessible(field);
            String redisKey = this.getRedisKey(object, field);
            // An empty key means the key could not be built, so that field gets no lookup.
            if (StringUtils.hasLength(redisKey)) {
                RedisCacheInput redisCacheInput = field.getAnnotation(RedisCacheInput.class);
                propertyList.add(new RedisPropertyDTO(field.getName(), redisCacheInput.outPutKey(), redisKey,
                        redisCacheInput.table()));
                redisKeys.add(redisKey);
            }
        }
        if (!existSuperClazz) {
            EasyCacheTypeBean.getObjectFieldMap().put(superClazz.getName(), fields);
        }
        this.getParentField(object, superClazz, propertyList, redisKeys);
    }

    private String getRedisKey(Object object, Field field) {
        // The inputKey field is read by name. Any failure, such as a missing field, is logged and
        // yields an empty key, which callers skip.
        try {
            RedisCacheInput redisCacheInput = field.getAnnotation(RedisCacheInput.class);
            Object id = EasyCacheReflectUtil.getFieldValue(object, redisCacheInput.inputKey());
            return String.format(REDIS_KEY_FORMAT, redisCacheInput.table(), id);
        } catch (Exception e) {
            log.warn("redisKey convert error,msg:{}", e.getMessage());
        }
        return "";
    }

}
