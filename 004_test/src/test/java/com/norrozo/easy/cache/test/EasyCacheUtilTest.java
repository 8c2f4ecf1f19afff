/*
 * Checks how init fills @RedisCacheInput fields from entries, for single objects, lists, large
 * lists, inherited classes, typed columns and classes it must skip. It then checks the field map
 * the scan builds and the basic EasyCacheRedisUtil calls. The property lists the columns of table
 * typed that get cached. Each test waits for its entries before calling init.
 */
package com.norrozo.easy.cache.test;

import com.google.common.collect.Lists;
import com.norrozo.easy.cache.core.annotation.RedisCacheInput;
import com.norrozo.easy.cache.core.annotation.RedisCacheObject;
import com.norrozo.easy.cache.core.publisher.DatabasePublisher;
import com.norrozo.easy.cache.core.util.EasyCacheUtil;
import com.norrozo.easy.cache.starter.config.EasyCacheTypeBean;
import com.norrozo.easy.cache.starter.util.EasyCacheRedisUtil;
import com.norrozo.easy.cache.starter.util.EasyCacheUtilImpl;
import com.norrozo.easy.cache.test.domain.PlainVO;
import com.norrozo.easy.cache.test.domain.Test;
import com.norrozo.easy.cache.test.domain.TestVO;
import com.norrozo.easy.cache.test.domain.TypedVO;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.TestPropertySource;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * EasyCacheUtil (with the default load-cache-async true), the scan, and EasyCacheRedisUtil.
 */
@TestPropertySource(properties = "jsq.easy.cache.table-config.typed.fields=created,stamp,amount,total,num")
class EasyCacheUtilTest extends CacheTestSupport {

    @Data
    @RedisCacheObject
    public static class BaseRow {
        private Long id;

        @RedisCacheInput(table = "test", inputKey = "id", outPutKey = "name")
        private String name;
    }

    @RedisCacheObject
    public static class ChildRow extends BaseRow {
    }

    @Autowired
    private DatabasePublisher databasePublisher;

    @org.junit.jupiter.api.Test
    void initFillsOneObjectAndAList() {
        Test first = insert();
        Test second = insert();
        Test one = new Test();
        one.setId(first.getId());
        EasyCacheUtilImpl.getInstance().init(one);
        assertThat(one).isEqualTo(first);

        List<Test> list = Arrays.asList(new Test(), new Test(), new Test());
        list.get(0).setId(first.getId());
        list.get(1).setId(second.getId());
        // No row has id 99, so no entry exists and the object keeps a null name.
        list.get(2).setId(99L);
        EasyCacheUtilImpl.getInstance().init(list, Test.class);
        assertThat(list.subList(0, 2)).containsExactly(first, second);
        assertThat(list.get(2).getName()).isNull();

        // The first batch of 3000 fails on its nulls; the second is still awaited.
        List<Test> batches = new ArrayList<>(Collections.nCopies(3000, null));
        batches.add(one);
        // Cleared so the check below shows that init wrote it again from the cache.
        one.setName(null);
        EasyCacheUtilImpl.getInstance().init(batches, Test.class);
        // interrupted also clears the flag, so a flag left by the failing batch can't reach later
        // tests.
        assertThat(Thread.interrupted()).isFalse();
        assertThat(one.getName()).isEqualTo(first.getName());

        // Classes outside the scan: a subclass's init records its parent, whose init follows.
        ChildRow child = new ChildRow();
        child.setId(first.getId());
        EasyCacheUtilImpl.getInstance().init(Collections.singletonList(child), ChildRow.class);
        BaseRow base = new BaseRow();
        base.setId(first.getId());
        EasyCacheUtilImpl.getInstance().init(Collections.singletonList(base), BaseRow.class);
        assertThat(Arrays.asList(child.getName(), base.getName())).containsOnly(first.getName());
    }

    @org.junit.jupiter.api.Test
    void initKeepsAFieldThatHasAValue() {
        Test row = insert();
        Test one = new Test();
        one.setId(row.getId());
        one.setName("mine");
        EasyCacheUtilImpl.getInstance().init(one);
        // A field that already has a value is kept, while the empty test field is filled.
        assertThat(one.getName()).isEqualTo("mine");
        assertThat(one.getTest()).isEqualTo(row.getTest());
    }

    @org.junit.jupiter.api.Test
    void initLeavesAClassWithoutRedisCacheObjectAlone() {
        Test row = insert();
        PlainVO plain = new PlainVO();
        plain.setId(row.getId());
        EasyCacheUtil easyCacheUtil = EasyCacheUtilImpl.getInstance();
        easyCacheUtil.init(plain);
        // Both the single and the list form of init must skip the class.
        easyCacheUtil.init(Collections.singletonList(plain), PlainVO.class);
        assertThat(plain.getName()).isNull();
    }

    @org.junit.jupiter.api.Test
    void columnValuesComeBackAsEachFieldType() {
        jdbcTemplate.execute("create table if not exists typed (id bigint auto_increment primary key,"
                + " created datetime, stamp timestamp null, amount decimal(10, 2), total bigint, num int)");
        LocalDateTime time = LocalDateTime.of(2024, 5, 6, 7, 8, 9);
        // 9000000000 is beyond int's range, so total needs bigint and a Long field; the same time
        // is stored both as datetime and as timestamp.
        jdbcTemplate.update("insert into typed (created, stamp, amount, total, num) values (?, ?, ?, ?, ?)",
                time, Timestamp.valueOf(time), new BigDecimal("12.34"), 9000000000L, 42);
        Long id = jdbcTemplate.queryForObject("select max(id) from typed", Long.class);
        // Publishes the insert event by hand, since this row was written through JDBC.
        databasePublisher.insertEvent(id, "typed");
        awaitCached("typed:" + id);

        TypedVO typed = new TypedVO();
        typed.setId(id);
        EasyCacheUtilImpl.getInstance().init(typed);
        // Each value must come back as the field's own type after the round trip through Redis.
        assertThat(typed.getCreated()).isEqualTo(time);
        assertThat(typed.getStamp()).isEqualTo(Timestamp.valueOf(time));
        assertThat(typed.getAmount()).isEqualTo(new BigDecimal("12.34"));
        assertThat(typed.getTotal()).isEqualTo(9000000000L);
        assertThat(typed.getNum()).isEqualTo(42);
    }

    @org.junit.jupiter.api.Test
    void scanFindsTheCacheFieldsOfRedisCacheObjects() {
        Map<String, Set<Field>> fieldMap = EasyCacheTypeBean.getObjectFieldMap();
        assertThat(fieldMap.get(Test.class.getName()).stream().map(Field::getName).collect(Collectors.toSet()))
                .containsExactlyInAnyOrder("name", "test");
        // TestVO is scanned but has no cache fields, so it maps to an empty set; PlainVO lacks
        // @RedisCacheObject and gets no key.
        assertThat(fieldMap.get(TestVO.class.getName())).isEmpty();
        assertThat(fieldMap).doesNotContainKey(PlainVO.class.getName());
    }

    @org.junit.jupiter.api.Test
    void redisUtilSetsReadsScansAndDeletes() {
        EasyCacheRedisUtil redisUtil = EasyCacheRedisUtil.getInstance();
        // One key with a 60-second expiry and one without.
        redisUtil.set("util:a", Collections.singletonMap("v", 1), 60L);
        redisUtil.set("util:b", "two");
        assertThat(redisUtil.getRedisTemplate().getExpire("util:a")).isBetween(1L, 60L);
        assertThat(redisUtil.<Map<String, Object>>getObj("util:a")).containsEntry("v", 1);
        // multiGet keeps the order of the keys and gives null for the missing one.
        assertThat(redisUtil.multiGet(Lists.newArrayList("util:a", "util:none", "util:b")))
                .containsExactly(Collections.singletonMap("v", 1), null, "two");
        // The pattern matches only the two util keys, since cleanUp flushed the database.
        assertThat(redisUtil.scan("util:*")).containsExactlyInAnyOrder("util:a", "util:b");
        redisUtil.del("util:a");
        assertThat(redisUtil.<Object>getObj("util:a")).isNull();
    }
}
