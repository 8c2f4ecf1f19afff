/*
 * Drives cache sync through the mappers, published events and the manual manager, then waits on
 * Redis for the result. events records what each statement published, so a test clears it after
 * its setup inserts. It then reads the class of each event's data to learn which kind of event
 * fired. Tests that change the shared EasyCacheProperties bean set it back in finally, because
 * later tests reuse the same context.
 */
package com.norrozo.easy.cache.test;

import com.norrozo.easy.cache.core.event.BaseEvent;
import com.norrozo.easy.cache.core.event.DeleteEvent;
import com.norrozo.easy.cache.core.event.SaveBatchEvent;
import com.norrozo.easy.cache.core.event.SaveEvent;
import com.norrozo.easy.cache.core.event.UpdateEvent;
import com.norrozo.easy.cache.core.manager.EasyCacheManualManager;
import com.norrozo.easy.cache.starter.config.EasyCacheProperties;
import com.norrozo.easy.cache.starter.util.EasyCacheRedisUtil;
import com.norrozo.easy.cache.test.domain.Test;
import com.norrozo.easy.cache.test.mapper.SyncTestMapper;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.test.context.event.ApplicationEvents;
import org.springframework.test.context.event.RecordApplicationEvents;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

/**
 * The insert, update, delete, save and manual-sync jobs, and the interceptor's branches.
 */
@RecordApplicationEvents
class CacheSyncTest extends CacheTestSupport {

    @Autowired
    private SyncTestMapper syncTestMapper;

    @Autowired
    private ApplicationEvents events;

    @Autowired
    private EasyCacheProperties easyCacheProperties;

    /**
     * Inserts with plain JDBC, bypassing the mapper, so no event fires and no entry is written;
     * max(id) is the new row because auto-increment ids only grow.
     */
    private Long insertUnseen() {
        jdbcTemplate.update("insert into test (name, test) values (?, ?)", "unseen", "row");
        return jdbcTemplate.queryForObject("select max(id) from test", Long.class);
    }

    /**
     * Each element is the class of an event's data, such as UpdateEvent, since BaseEvent wraps the
     * insert, update or delete event itself.
     */
    private List<Class<?>> publishedEvents() {
        return events.stream(BaseEvent.class).map(event -> event.getData().getClass()).collect(Collectors.toList());
    }

    @org.junit.jupiter.api.Test
    void deleteOfAnEntityAndOfAListRemovesTheirEntries() {
        Test one = insert();
        Test two = insert();
        Test three = insert();
        // Passes the entity itself; the list variant below passes entities through a foreach.
        testMapper.deleteById(one);
        await().until(() -> cached("test:" + one.getId()) == null);
        syncTestMapper.deleteTests(Arrays.asList(two, three));
        await().until(() -> cached("test:" + two.getId()) == null && cached("test:" + three.getId()) == null);
    }

    @org.junit.jupiter.api.Test
    void deleteByIdAndByAnIdListRemovesTheirEntries() {
        Test one = insert();
        Test two = insert();
        Test three = insert();
        testMapper.deleteById(one.getId());
        await().until(() -> cached("test:" + one.getId()) == null);
        testMapper.deleteBatchIds(Arrays.asList(two.getId(), three.getId()));
        await().until(() -> cached("test:" + two.getId()) == null && cached("test:" + three.getId()) == null);
        Test four = insert();
        // Deletes with the null-safe <=> comparison, and the entry of row four must still be
        // removed.
        syncTestMapper.deleteByNullSafeId(four.getId());
        await().until(() -> cached("test:" + four.getId()) == null);
    }

    @org.junit.jupiter.api.Test
    void updateOfAListRefreshesEachEntry() {
        List<Test> rows = Arrays.asList(insert(), insert());
        syncTestMapper.copyNameToTest(rows);
        for (Test row : rows) {
            // The statement copies name into test, so each entry's test value must turn into that
            // row's name.
            await().until(() -> row.getName().equals(cached("test:" + row.getId()).get("test")));
            assertThat(cached("test:" + row.getId())).containsOnlyKeys("id", "name", "test");
        }
    }

    @org.junit.jupiter.api.Test
    void handlersRunOnTheEasyCacheExecutor(@Autowired @Qualifier("easyCacheAsyncTaskExecutor") ThreadPoolTaskExecutor executor) {
        // Takes the pool's completed count before the insert; any rise after it shows a handler
        // ran on this executor.
        long before = executor.getThreadPoolExecutor().getCompletedTaskCount();
        insert();
        await().until(() -> executor.getThreadPoolExecutor().getCompletedTaskCount() > before);
        assertThat(executor.getThreadNamePrefix()).isEqualTo("easy-cache-async-");
    }

    @org.junit.jupiter.api.Test
    void saveEventsWriteRowsWithAndWithoutTtl(@Autowired ApplicationEventPublisher publisher) {
        EasyCacheRedisUtil redisUtil = EasyCacheRedisUtil.getInstance();
        Long single = insertUnseen();
        List<Long> batch = Arrays.asList(insertUnseen(), insertUnseen());
        // These rows were never seen by the mapper, so only the events published here can cache
        // them, with ttl still -1.
        publisher.publishEvent(new SaveEvent<>("test", single));
        publisher.publishEvent(new SaveBatchEvent<>("test", batch));
        assertThat(awaitCached("test:" + single)).containsEntry("name", "unseen");
        awaitCached("test:" + batch.get(1));
        // Redis reports -1 for a key that exists without an expiry.
        assertThat(redisUtil.getRedisTemplate().getExpire("test:" + single)).isEqualTo(-1L);
        assertThat(redisUtil.getRedisTemplate().getExpire("test:" + batch.get(0))).isEqualTo(-1L);

        // This changes the shared properties bean, so the finally resets ttl to -1 for later
        // tests.
        easyCacheProperties.setTtl(60L);
        try {
            Long ttlSingle = insertUnseen();
            List<Long> ttlBatch = Arrays.asList(insertUnseen(), insertUnseen());
            publisher.publishEvent(new SaveEvent<>("test", ttlSingle));
            publisher.publishEvent(new SaveBatchEvent<>("test", ttlBatch));
            awaitCached("test:" + ttlSingle);
            // The batch has no direct wait on its entries, so waiting for the last key's expiry
            // also waits for the write.
            await().until(() -> redisUtil.getRedisTemplate().getExpire("test:" + ttlBatch.get(1)) > 0);
            // The range is 1 to 60 rather than exactly 60, since seconds can pass between the
            // write and the read.
            assertThat(redisUtil.getRedisTemplate().getExpire("test:" + ttlSingle)).isBetween(1L, 60L);
            assertThat(redisUtil.getRedisTemplate().getExpire("test:" + ttlBatch.get(0))).isBetween(1L, 60L);
        } finally {
            easyCacheProperties.setTtl(-1L);
        }
    }

    @org.junit.jupiter.api.Test
    void manualAllFillsEveryRowOfOneTableOrOfAll(@Autowired EasyCacheManualManager manualManager) {
        Long first = insertUnseen();
        Long second = insertUnseen();
        // No await follows: the test expects manualAll to have written the entries by the time it
        // returns.
        manualManager.manualAll(Collections.singleton("test"));
        assertThat(cached("test:" + first)).containsEntry("name", "unseen").containsEntry("test", "row");
        List<Map<String, Object>> list = rest.getForObject("/list", List.class);
        // /list reads names from the cache, so an element covering an inserted row now shows
        // unseen.
        assertThat(list.get(1)).containsEntry("name", "unseen");

        // With the second entry removed, the * selector must refill it along with every other
        // configured table.
        EasyCacheRedisUtil.getInstance().del("test:" + second);
        manualManager.manualAll(Collections.singleton("*"));
        assertThat(cached("test:" + second)).containsEntry("name", "unseen");
    }

    @org.junit.jupiter.api.Test
    void manualAllDoesNothingWhenDisabled(@Autowired EasyCacheManualManager manualManager) {
        Long id = insertUnseen();
        // The try re-enables the shared bean even if manualAll throws; the check runs afterwards
        // because it needs no flag.
        easyCacheProperties.setEnabled(false);
        try {
            manualManager.manualAll(Collections.singleton("*"));
        } finally {
            easyCacheProperties.setEnabled(true);
        }
        assertThat(cached("test:" + id)).isNull();
    }

    @org.junit.jupiter.api.Test
    void updateThatCarriesTheLogicDeleteValuePublishesOnlyTheDelete() {
        Test row = insert();
        // Drops the events left by insert so only the update's events are counted.
        events.clear();
        row.setTest("kept");
        testMapper.updateById(row);
        assertThat(publishedEvents()).containsExactly(UpdateEvent.class);
        await().until(() -> "kept".equals(cached("test:" + row.getId()).get("test")));

        events.clear();
        // DELETED is the logic-delete value, so this update must publish a DeleteEvent and no
        // UpdateEvent.
        row.setTest("DELETED");
        testMapper.updateById(row);
        assertThat(publishedEvents()).containsExactly(DeleteEvent.class);
        await().pollDelay(Duration.ofMillis(500)).until(() -> cached("test:" + row.getId()) == null);
    }

    @org.junit.jupiter.api.Test
    void statementOnATableThatIsNotConfiguredRunsWithoutTouchingTheCache() {
        // Creates and empties a table outside the easy-cache configuration, so the name query
        // below finds exactly one row.
        jdbcTemplate.execute("create table if not exists untracked (id bigint auto_increment primary key, name varchar(64))");
        jdbcTemplate.execute("truncate table untracked");
        syncTestMapper.insertUntracked("plain");
        assertThat(jdbcTemplate.queryForObject("select name from untracked", String.class)).isEqualTo("plain");
        // No event is published and no untracked:* key exists, so the statement ran without
        // touching the cache.
        assertThat(publishedEvents()).isEmpty();
        assertThat(EasyCacheRedisUtil.getInstance().scan("untracked:*")).isEmpty();
    }

    @org.junit.jupiter.api.Test
    void statementWithoutAParameterGoesThroughUntouched() {
        Test row = insert();
        events.clear();
        // Runs an update with no parameter: the row changes but no event fires, so the entry keeps
        // the old test value.
        syncTestMapper.copyNameToTestForAll();
        assertThat(jdbcTemplate.queryForObject("select test from test", String.class)).isEqualTo(row.getName());
        assertThat(publishedEvents()).isEmpty();
        assertThat(cached("test:" + row.getId())).containsEntry("test", row.getTest());
    }
}
