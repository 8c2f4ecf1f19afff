package com.norrozo.easy.cache.test.domain;

import com.norrozo.easy.cache.core.annotation.RedisCacheInput;

import lombok.Data;

/**
 * Has a cache field but not @RedisCacheObject, so EasyCacheUtil leaves it alone.
 */
@Data
public class PlainVO {

    private Long id;

    @RedisCacheInput(table = "test", inputKey = "id", outPutKey = "name")
    private String name;
}
