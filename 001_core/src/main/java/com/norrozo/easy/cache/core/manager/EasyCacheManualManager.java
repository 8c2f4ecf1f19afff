package com.norrozo.easy.cache.core.manager;

import java.util.Set;

/**
 * Starts a sync on demand for the given set of table names.
 */
public interface EasyCacheManualManager {

    /**
     * 手动触发同步
     * @param tableNames 表
     */
    void manualAll(Set<String> tableNames);
}
