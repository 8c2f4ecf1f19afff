/*
 * Wires the MyBatis side of the cache: an interceptor that sees each executor update, a per-table
 * component it hands changes to, a publisher built on Spring's ApplicationEventPublisher, and
 * listeners that reload or remove Redis entries. Changes flow from MybatisEasyCacheInterceptor
 * into MybatisEachCacheComponent, which is given the DatabasePublisher. The insert, update and
 * delete listener beans defined here carry handlers marked to run on the
 * "easyCacheAsyncTaskExecutor" pool, which is also defined here. Both property objects are bound
 * once and passed to the manager, the component and the listeners. Most beans back off when the
 * application already defines one of the same type.
 */
package com.norrozo.easy.cache.mybatis;

import com.norrozo.easy.cache.core.listener.InsertListener;
import com.norrozo.easy.cache.core.listener.SaveListener;
import com.norrozo.easy.cache.core.listener.UpdateListener;
import com.norrozo.easy.cache.core.manager.EasyCacheManualManager;
import com.norrozo.easy.cache.core.publisher.DatabasePublisher;
import com.norrozo.easy.cache.mybatis.config.MybatisEasyCacheProperties;
import com.norrozo.easy.cache.mybatis.interceptor.MybatisEasyCacheInterceptor;
import com.norrozo.easy.cache.mybatis.listener.DeleteDataChangeListener;
import com.norrozo.easy.cache.mybatis.listener.InsertDataChangeListener;
import com.norrozo.easy.cache.mybatis.listener.MySqlSaveDataChangeListener;
import com.norrozo.easy.cache.mybatis.listener.UpdateDataChangeListener;
import com.norrozo.easy.cache.mybatis.manager.MybatisEachCacheComponent;
import com.norrozo.easy.cache.mybatis.manager.MybatisManualManager;
import com.norrozo.easy.cache.mybatis.publisher.EasyCachePublisher;
import com.norrozo.easy.cache.starter.EasyCacheAutoConfiguration;
import com.norrozo.easy.cache.starter.config.EasyCacheProperties;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * Active when jsq.easy.cache.type is "mybatis" or not set at all, and ordered after
 * EasyCacheAutoConfiguration so the missing-bean checks below run after that configuration's beans
 * are registered.
 */
@Configuration
@ConditionalOnProperty(value = "jsq.easy.cache.type", havingValue = "mybatis", matchIfMissing = true)
@AutoConfigureAfter({EasyCacheAutoConfiguration.class})
@EnableConfigurationProperties({EasyCacheProperties.class, MybatisEasyCacheProperties.class})
public class MybatisEasyCacheAutoConfiguration {
    private final EasyCacheProperties easyCacheProperties;
    private final MybatisEasyCacheProperties mybatisEasyCacheProperties;

    public MybatisEasyCacheAutoConfiguration(EasyCacheProperties easyCacheProperties, MybatisEasyCacheProperties mybatisEasyCacheProperties) {
        this.easyCacheProperties = easyCacheProperties;
        this.mybatisEasyCacheProperties = mybatisEasyCacheProperties;
    }

    // Only a default: any EasyCacheManualManager the application defines replaces it, and building
    // it needs a JdbcTemplate bean.
    @Bean
    @ConditionalOnMissingBean
    public EasyCacheManualManager easyCacheManualManager(JdbcTemplate jdbcTemplate) {
        return new MybatisManualManager(jdbcTemplate, mybatisEasyCacheProperties, easyCacheProperties);
    }

    /**
     * 易缓存每表管理
     */
    @Bean
    @ConditionalOnMissingBean
    public MybatisEachCacheComponent mybatisEachCacheComponent(DatabasePublisher databasePublisher) {
        return new MybatisEachCacheComponent(databasePublisher, easyCacheProperties);
    }

    @Bean
    @ConditionalOnMissingBean
    public MybatisEasyCacheInterceptor mybatisEasyCacheInterceptor(MybatisEachCacheComponent mybatisEachCacheComponent) {
        return new MybatisEasyCacheInterceptor(mybatisEachCacheComponent);
    }

    // The publisher is built on Spring's ApplicationEventPublisher, the same event bus that the
    // @EventListener methods in the listener classes are attached to.
    @Bean
    @ConditionalOnMissingBean
    public DatabasePublisher databasePublisher(ApplicationEventPublisher applicationEventPublisher) {
        return new EasyCachePublisher(applicationEventPublisher);
    }

    // The bean name, not the method name, is what the @Async("easyCacheAsyncTaskExecutor")
    // qualifiers on the listeners look up, so renaming it breaks their dispatch.
    @Bean("easyCacheAsyncTaskExecutor")
    public ThreadPoolTaskExecutor redisAsyncTaskExecutor() {
        ThreadPoolTaskExecutor executor =
                new ThreadPoolTaskExecutor();
        executor.setThreadNamePrefix("easy-cache-async-");
        // Sizes come from EasyCacheProperties; with ThreadPoolTaskExecutor's default unbounded
        // queue, tasks queue once core threads are busy, so threads beyond the core size are not
        // started.
        executor.setCorePoolSize(easyCacheProperties.getCoreSize());
        executor.setMaxPoolSize(easyCacheProperties.getMaxSize());
        executor.initialize();
        return executor;
    }

    // Unlike the insert, update and save listeners, this one has no @ConditionalOnMissingBean, so
    // it is registered even if the application defines its own.
    @Bean
    public DeleteDataChangeListener deleteDataChangeListener() {
        return new DeleteDataChangeListener();
    }

    // Declared as the InsertListener interface, so any application bean of that interface type
    // replaces this default.
    @Bean
    @ConditionalOnMissingBean
    public InsertListener insertListener(JdbcTemplate jdbcTemplate) {
        return new InsertDataChangeListener(easyCacheProperties, mybatisEasyCacheProperties, jdbcTemplate);
    }

    @Bean
    @ConditionalOnMissingBean
    public UpdateListener updateListener(JdbcTemplate jdbcTemplate) {
        return new UpdateDataChangeListener(easyCacheProperties, mybatisEasyCacheProperties, jdbcTemplate);
    }

    @Bean
    @ConditionalOnMissingBean
    public SaveListener saveListener(JdbcTemplate jdbcTemplate) {
        return new MySqlSaveDataChangeListener(easyCacheProperties, mybatisEasyCacheProperties, jdbcTemplate);
    }
}
