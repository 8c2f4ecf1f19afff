/*
 * Wraps one RedisTemplate with String keys and Object values for the starter. It offers value get
 * and set with an optional ttl in seconds, a bulk get, a pattern scan and a delete. Static callers
 * reach it through getInstance, which fetches the Spring bean once and keeps it in a volatile
 * field. The template's serializers decide how keys and objects are stored.
 */
package com.norrozo.easy.cache.starter.util;

import com.norrozo.easy.cache.core.util.EasyCacheSpringUtil;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.Cursor;
import org.springframework.data.redis.core.ListOperations;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ScanOptions;
import org.springframework.data.redis.core.SetOperations;
import org.springframework.data.redis.core.ValueOperations;

/**
 *  redis 工具类
 * 全局单例模式
 */
public class EasyCacheRedisUtil {

    private static final Logger log = LoggerFactory.getLogger(EasyCacheRedisUtil.class);

    private final RedisTemplate<String, Object> redisTemplate;

    private final ValueOperations<String, Object> strVal;

    private final ListOperations<String, Object> strList;

    private final SetOperations<String, Object> strSet;

    public EasyCacheRedisUtil(RedisTemplate<String, Object> redisTemplate) {
        this.redisTemplate = redisTemplate;
        // The operation views are taken once here and reused by every call.
        this.strVal = redisTemplate.opsForValue();
        this.strList = redisTemplate.opsForList();
        this.strSet = redisTemplate.opsForSet();
    }

    /**
     * 单例模式
     */
    private static volatile EasyCacheRedisUtil instance = null;

    /**
     * Double-checked locking: the volatile field and the second null check inside the lock mean
     * the bean lookup runs once, even when several threads make their first call at the same time.
     */
    public static EasyCacheRedisUtil getInstance() {
        if (instance == null) {
            synchronized (EasyCacheRedisUtil.class) {
                if (instance == null) {
                    instance = EasyCacheSpringUtil.getBean(EasyCacheRedisUtil.class);
                }
            }
        }
        return instance;
    }

    public RedisTemplate<String, Object> getRedisTemplate() {
        return redisTemplate;
    }

    // 字符串操作类

    public <T> T getObj(String key) {
        // The cast is unchecked, so a wrong T only fails when the caller uses the result.
        return (T) strVal.get(key);
    }

    /**
     * 设置key
     */
    public void set(String key, Object val) {
        strVal.set(key, val);
    }

    /**
     * ttl 为秒
     */
    public void set(String key, Object val, Long ttl) {
        strVal.set(key, val, ttl, TimeUnit.SECONDS);
    }

    /**
     * 批量获取对象
     */
    public <T> List<T> multiGet(Collection<String> keys) {
        // The values come back in the collection's iteration order, with null for a missing key.
        // EasyCacheUtilImpl.getRedisCache pairs keys to values by this position.
        return (List<T>) strVal.multiGet(keys);
    }

    /**
     * 查询所有的 key
     *
     * @param pattern 匹配规则
     * @return key列表
     */
    public Set<String> scan(final String pattern) {
        // SCAN walks the keyspace step by step with a cursor. The count of 10000 is a per-step
        // hint, not a limit, and the HashSet drops keys that SCAN may return more than once. Key
        // bytes are decoded as UTF-8.
        return redisTemplate.execute((RedisCallback<Set<String>>) connection -> {
            Set<String> keysTmp = new HashSet<>();
            try (Cursor<byte[]> cursor = connection.scan(
                    ScanOptions.scanOptions().match(pattern).count(10000).build())
            ) {
                while (cursor.hasNext()) {
                    keysTmp.add(new String(cursor.next(), StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                // A failure while scanning or closing the cursor is logged and rethrown unchecked,
                // so the caller never gets a partial set.
                log.error(e.getMessage(), e);
                throw new RuntimeException(e);
            }
            return keysTmp;
        });
    }

    public void del(String key) {
        redisTemplate.delete(key);
    }

}
