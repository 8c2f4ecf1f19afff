/*
 * Builds the Spring beans the cache starter needs: a Lettuce connection factory, a RedisTemplate
 * on top of it, a Redis helper wrapping that template, the annotation-scanning type bean and the
 * cache utility. The factory, template and helper form a chain resolved by bean name through the
 * qualifiers "easyCacheRedisSyncConnectionFactory" and "easyCacheRedisTemplate". Host, port,
 * password and cluster settings come from Spring Boot's RedisProperties. The database index comes
 * from EasyCacheProperties instead. The same injected EasyCacheProperties instance feeds both the
 * connection factory and EasyCacheUtilImpl.
 */
package com.norrozo.easy.cache.starter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.norrozo.easy.cache.core.util.EasyCacheSpringUtil;
import com.norrozo.easy.cache.core.util.EasyCacheUtil;
import com.norrozo.easy.cache.starter.config.EasyCacheProperties;
import com.norrozo.easy.cache.starter.config.EasyCacheTypeBean;
import com.norrozo.easy.cache.starter.config.RedisSyncConfig;
import com.norrozo.easy.cache.starter.util.EasyCacheRedisUtil;
import com.norrozo.easy.cache.starter.util.EasyCacheUtilImpl;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisPassword;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceClientConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.GenericToStringSerializer;
import org.springframework.data.redis.serializer.Jackson2JsonRedisSerializer;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.util.StringUtils;

/**
 * Active unless jsq.easy.cache.enabled is set to a value other than "true". A missing property
 * counts as enabled. It turns @Async on with class proxies, so the listeners' @EventListener
 * methods, which are not on their interfaces, stay reachable through the proxy.
 */
@Configuration
@EnableAsync(proxyTargetClass = true)
@EnableConfigurationProperties(EasyCacheProperties.class)
@ConditionalOnProperty(value = "jsq.easy.cache.enabled", havingValue = "true", matchIfMissing = true)
public class EasyCacheAutoConfiguration {
    /**
     * Bound from the jsq.easy.cache.* properties through EnableConfigurationProperties and handed
     * in by the constructor.
     */
    private final EasyCacheProperties easyCacheProperties;

    public EasyCacheAutoConfiguration(EasyCacheProperties easyCacheProperties) {
        this.easyCacheProperties = easyCacheProperties;
    }

    @Bean("easyCacheSpringUtil")
    public EasyCacheSpringUtil springUtil() {
        return new EasyCacheSpringUtil();
    }

    @Bean
    public EasyCacheRedisUtil easyCacheRedisUtil(@Qualifier("easyCacheRedisTemplate") RedisTemplate<String, Object> redisTemplate) {
        return new EasyCacheRedisUtil(redisTemplate);
    }

    /**
     * Keys become strings and values become JSON. The explicit name lets the qualifier on
     * easyCacheRedisUtil pick this template over any other RedisTemplate in the context.
     */
    @Bean(name = "easyCacheRedisTemplate")
    public RedisTemplate<String, Object> redisSyncTemplate(@Qualifier("easyCacheRedisSyncConnectionFactory") LettuceConnectionFactory lettuceConnectionFactory) {
        RedisTemplate<String, Object> template = RedisSyncConfig.createTemplate(lettuceConnectionFactory);
        // A new ObjectMapper that is not shared with any other bean, so these settings apply only
        // to values written through this template.
        ObjectMapper om = new ObjectMapper();
        RedisSyncConfig.registerTimeModule(om);
        // Other java.time values are written as ISO-style strings rather than numeric timestamps.
        // This JavaTimeModule is a duplicate of the one registerTimeModule added, so it is skipped.
        om.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
                .registerModule(new JavaTimeModule());

        Jackson2JsonRedisSerializer<Object> jackson2JsonRedisSerializer = new Jackson2JsonRedisSerializer<>(Object.class);
        jackson2JsonRedisSerializer.setObjectMapper(om);
        // Keys and hash keys are converted with the string conversion serializer. Hash values are
        // not set here, so they keep the template's default serializer.
        template.setKeySerializer(new GenericToStringSerializer<>(Object.class));
        template.setHashKeySerializer(new GenericToStringSerializer<>(Object.class));
        template.setValueSerializer(jackson2JsonRedisSerializer);
        // Must run after the serializer setters so the template initialises with them in place.
        template.afterPropertiesSet();
        return template;
    }


    @Bean("easyCacheRedisSyncConnectionFactory")
    public LettuceConnectionFactory redisSyncConnectionFactory(RedisProperties redisSyncProperties) {
        // Any cluster settings send the whole setup to RedisSyncConfig, and the standalone
        // settings below are then ignored.
        if (null != redisSyncProperties.getCluster()) {
            return RedisSyncConfig.clusterLettuceConnectionFactory(redisSyncProperties);
        }
        RedisStandaloneConfiguration redisStandaloneConfiguration = new RedisStandaloneConfiguration();
        // The index comes from jsq.easy.cache.database, which defaults to 7, and not from Spring
        // Boot's Redis database setting.
        redisStandaloneConfiguration.setDatabase(easyCacheProperties.getDatabase());
        redisStandaloneConfiguration.setHostName(redisSyncProperties.getHost());
        redisStandaloneConfiguration.setPort(redisSyncProperties.getPort());
        // A password is set only when it is non-null and non-empty, so a blank password connects
        // without AUTH.
        if (StringUtils.hasLength(redisSyncProperties.getPassword())) {
            redisStandaloneConfiguration.setPassword(RedisPassword.of(redisSyncProperties.getPassword()));
        }
        // The client uses Lettuce builder defaults. Spring initialises the returned factory as a
        // bean.
        return new LettuceConnectionFactory(redisStandaloneConfiguration, LettuceClientConfiguration.builder().build());
    }

    /**
     * Registering it as a bean makes Spring call setEnvironment, and that call runs the package
     * scan at startup.
     */
    @Bean
    public EasyCacheTypeBean easyCacheTypeBean() {
        return new EasyCacheTypeBean();
    }

    @Bean
    public EasyCacheUtil easyCacheUtil() {
        // Shares the same properties instance the connection factory reads.
        return new EasyCacheUtilImpl(easyCacheProperties);
    }
}
