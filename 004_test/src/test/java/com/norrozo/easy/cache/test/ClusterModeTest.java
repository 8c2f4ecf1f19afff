/*
 * Runs the shared setup against a one-node cluster. It checks that the template's connections are
 * cluster connections, and that an inserted row is cached and read back into an object by id.
 */
package com.norrozo.easy.cache.test;

import com.norrozo.easy.cache.starter.util.EasyCacheRedisUtil;
import com.norrozo.easy.cache.starter.util.EasyCacheUtilImpl;
import com.norrozo.easy.cache.test.domain.Test;

import java.util.Collections;
import java.util.List;

import org.springframework.data.redis.connection.RedisClusterConnection;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.test.context.TestPropertySource;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The app against the one-node Redis cluster on 7000, with load-cache-async off.
 */
@TestPropertySource(properties = {"spring.redis.cluster.nodes=127.0.0.1:7000", "jsq.easy.cache.load-cache-async=false"})
class ClusterModeTest extends CacheTestSupport {

    @org.junit.jupiter.api.Test
    void insertIsCachedInTheClusterAndReadBackWithoutTheLoaderPool() {
        // try-with-resources closes the connection once the type check is done.
        try (RedisConnection connection = EasyCacheRedisUtil.getInstance().getRedisTemplate()
                .getRequiredConnectionFactory().getConnection()) {
            assertThat(connection).isInstanceOf(RedisClusterConnection.class);
        }
        Test row = insert();

        Test read = new Test();
        read.setId(row.getId());
        List<Test> list = Collections.singletonList(read);
        EasyCacheUtilImpl.getInstance().init(list, Test.class);
        // Lombok's equals compares id, name and test, so both cache fields must have been filled.
        assertThat(read).isEqualTo(row);
    }
}
