/*
 * Calls each demo endpoint through the random-port rest client, then checks the database with
 * JdbcTemplate and waits on Redis, since an entry may appear only after the request returns.
 */
package com.norrozo.easy.cache.test;

import com.norrozo.easy.cache.starter.util.EasyCacheRedisUtil;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

/**
 * Each endpoint of the demo app, called over HTTP.
 */
class ApplicationTest extends CacheTestSupport {

    @Test
    void testInsertsARowAndCachesIt() {
        rest.getForObject("/test", Void.class);
        Map<String, Object> row = jdbcTemplate.queryForMap("select * from test");
        Map<String, Object> entry = awaitCached("test:" + row.get("id"));
        // The table is truncated before each test, so the single inserted row gets id 1.
        assertThat(entry).containsEntry("id", 1).containsEntry("name", row.get("name"))
                .containsEntry("test", row.get("test"));
    }

    @Test
    void testBatchCachesEveryRow() {
        rest.getForObject("/testBatch", Void.class);
        List<String> keys = jdbcTemplate.queryForList("select id from test", Long.class).stream()
                .map(id -> "test:" + id).collect(Collectors.toList());
        // /testBatch inserts 2000 rows; multiGet gives null for each key not yet written, so the
        // wait ends only once every entry exists.
        assertThat(keys).hasSize(2000);
        await().until(() -> EasyCacheRedisUtil.getInstance().multiGet(keys).stream().allMatch(Objects::nonNull));
    }

    @Test
    void updateChangesTheRowAndItsEntry() {
        rest.getForObject("/test", Void.class);
        awaitCached("test:1");
        rest.getForObject("/update", Void.class);
        assertThat(jdbcTemplate.queryForObject("select test from test where id = 1", String.class)).isEqualTo("2222");
        // /update sets column test of row 1 to 2222, and the entry catches up later.
        await().until(() -> "2222".equals(cached("test:1").get("test")));
    }

    @Test
    void test3InsertsThroughTheXml() {
        rest.getForObject("/test3", Void.class);
        assertThat(jdbcTemplate.queryForObject("select name from test", String.class)).hasSize(20);
        // during makes the condition hold for the whole 500 ms: an entry under test:null would
        // mean a row was cached before its id was known.
        await().during(Duration.ofMillis(500)).until(() -> !EasyCacheRedisUtil.getInstance().getRedisTemplate().hasKey("test:null"));
    }

    @Test
    void test2ReturnsTheRowWithThatNameAndTest() {
        // Before any row exists the endpoint returns no body, which is read as null.
        assertThat(rest.getForObject("/test2", Map.class)).isNull();
        jdbcTemplate.update("insert into test (name, test) values (?, ?)", "riEwHMnrbkOLuNvJLvHJ",
                "6743b0e6-2875-4b2d-86a9-802d9ab1f798");
        assertThat(rest.getForObject("/test2", Map.class)).containsEntry("id", 1)
                .containsEntry("test", "6743b0e6-2875-4b2d-86a9-802d9ab1f798");
    }

    @Test
    void listFillsTheRowsThatExist() {
        rest.getForObject("/test", Void.class);
        Map<String, Object> entry = awaitCached("test:1");
        List<Map<String, Object>> list = rest.getForObject("/list", List.class);
        // /list returns 4000 objects, the first with id 1 and the last with id 4000; only id 1 has
        // a row, so id 4000 keeps a null name.
        assertThat(list).hasSize(4000);
        assertThat(list.get(0)).containsEntry("id", 1).containsEntry("name", entry.get("name"))
                .containsEntry("test", entry.get("test"));
        assertThat(list.get(3999)).containsEntry("id", 4000).containsEntry("name", null);
    }
}
