/*
 * Lombok-generated data class with three fields, marked with RedisCacheObject.
 */
package com.norrozo.easy.cache.test.domain;

import com.norrozo.easy.cache.core.annotation.RedisCacheObject;

import lombok.Data;

@Data
@RedisCacheObject
public class TestVO {

    private Long id;

    private Long testBId;

    private String n;

}
