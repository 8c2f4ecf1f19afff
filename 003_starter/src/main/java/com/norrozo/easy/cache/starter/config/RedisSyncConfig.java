/*
 * Gives the starter static helpers for Redis: a template bound to a Lettuce factory, a cluster
 * factory built from Spring Boot's Redis properties, and a Jackson module that writes dates as
 * epoch milliseconds. The helpers share no state. The caller builds the factory first and passes
 * it to createTemplate. The module is registered on whichever ObjectMapper the caller passes in.
 */
package com.norrozo.easy.cache.starter.config;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.data.redis.connection.RedisClusterConfiguration;
import org.springframework.data.redis.connection.RedisPassword;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.util.StringUtils;

/**
 * Builds the easy-cache Redis template and connections, and writes dates in the forms that
 * EasyCacheUtilImpl.setFieldValue reads back.
 */
public class RedisSyncConfig {

    public static RedisTemplate<String, Object> createTemplate(LettuceConnectionFactory lettuceConnectionFactory) {
        RedisTemplate<String, Object> template = new RedisTemplate<>();
        template.setConnectionFactory(lettuceConnectionFactory);
        return template;
    }

    /**
     * Date (so Timestamp too) becomes epoch milliseconds in a String; LocalDateTime and LocalDate
     * become epoch milliseconds in the system zone. The module is a JavaTimeModule, so a
     * JavaTimeModule registered later is taken as a duplicate and these serializers stay.
     */
    public static void registerTimeModule(ObjectMapper objectMapper) {
        JavaTimeModule timeModule = new JavaTimeModule();
        timeModule.addSerializer(Date.class, new JsonSerializer<Date>() {
            @Override
            public void serialize(Date value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
                // Written as a quoted string, while the two java.time types below are bare
                // numbers: a Date one second after the epoch becomes the string "1000".
                gen.writeString(String.valueOf(value.getTime()));
            }
        });
        timeModule.addSerializer(LocalDateTime.class, new JsonSerializer<LocalDateTime>() {
            @Override
            public void serialize(LocalDateTime value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
                // The local time is placed in the JVM's default zone, so the same value gives
                // different numbers on machines in other zones; 1970-01-01T00:00:01 in UTC gives
                // 1000.
                gen.writeNumber(value.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
            }
        });
        timeModule.addSerializer(LocalDate.class, new JsonSerializer<LocalDate>() {
            @Override
            public void serialize(LocalDate value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
                // Takes midnight at the start of the day in the default zone: 1970-01-02 in UTC
                // gives 86400000.
                gen.writeNumber(value.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
            }
        });
        objectMapper.registerModule(timeModule);
    }

    /**
     * Reads only the cluster node list, max redirects and password; host, port and database in the
     * same properties play no part.
     */
    public static LettuceConnectionFactory clusterLettuceConnectionFactory(RedisProperties redisProperties) {
        RedisProperties.Cluster cluster = redisProperties.getCluster();
        RedisClusterConfiguration clusterConfiguration = new RedisClusterConfiguration(cluster.getNodes());
        // When no value is configured, the configuration keeps its own redirect default.
        if (cluster.getMaxRedirects() != null) {
            clusterConfiguration.setMaxRedirects(cluster.getMaxRedirects());
        }
        // hasLength skips both null and the empty string, so no password is sent when none is
        // configured.
        if (StringUtils.hasLength(redisProperties.getPassword())) {
            clusterConfiguration.setPassword(RedisPassword.of(redisProperties.getPassword()));
        }
        return new LettuceConnectionFactory(clusterConfiguration);
    }
}
