/*
 * Shared base for the integration tests: the full app on a random port with JDBC, HTTP and mapper
 * access, plus helpers that read entries and poll for them. cleanUp runs before each test, so ids
 * restart and no entry from an earlier test is seen.
 */
package com.norrozo.easy.cache.test;

import com.norrozo.easy.cache.starter.util.EasyCacheRedisUtil;
import com.norrozo.easy.cache.test.domain.Test;
import com.norrozo.easy.cache.test.mapper.TestMapper;

import java.util.Map;
import java.util.Objects;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.awaitility.Awaitility.await;

/**
 * The demo app on the test database; each test starts from an empty table test and Redis db.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class CacheTestSupport {

    @Autowired
    protected JdbcTemplate jdbcTemplate;

    @Autowired
    protected TestRestTemplate rest;

    @Autowired
    protected TestMapper testMapper;

    @BeforeEach
    void cleanUp() {
        jdbcTemplate.execute("truncate table test");
        EasyCacheRedisUtil.getInstance().getRedisTemplate().execute((RedisCallback<Object>) connection -> {
            // flushDb empties only the database selected by the template's connection, not other
            // databases on the server.
            connection.flushDb();
            return null;
        });
    }

    /** Inserts a random row through the mapper and waits for its cache entry. */
    protected Test insert() {
        Test row = Test.random();
        testMapper.insert(row);
        // insert has put the generated id into row, so the key is known; this waits until the sync
        // writes the entry.
        awaitCached("test:" + row.getId());
        return row;
    }

    protected static Map<String, Object> cached(String key) {
        return EasyCacheRedisUtil.getInstance().getObj(key);
    }

    protected static Map<String, Object> awaitCached(String key) {
        // Polls with Awaitility's default timeout and returns the first non-null map; a missing
        // entry ends in a timeout.
        return await().until(() -> cached(key), Objects::nonNull);
    }
}
