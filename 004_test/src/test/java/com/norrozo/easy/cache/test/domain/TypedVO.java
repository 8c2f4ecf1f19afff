/*
 * Holds one field per value type that init must restore from the entry typed:<id>: a local
 * date-time, a Date, a decimal, a long and an int.
 */
package com.norrozo.easy.cache.test.domain;

import com.norrozo.easy.cache.core.annotation.RedisCacheInput;
import com.norrozo.easy.cache.core.annotation.RedisCacheObject;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Date;

import lombok.Data;

/**
 * One field of each type that EasyCacheUtilImpl.setFieldValue converts, filled from table typed.
 */
@Data
@RedisCacheObject
public class TypedVO {

    private Long id;

    @RedisCacheInput(table = "typed", inputKey = "id", outPutKey = "created")
    private LocalDateTime created;

    /**
     * Filled from a timestamp column; the test compares it with a Timestamp, a subclass of Date.
     */
    @RedisCacheInput(table = "typed", inputKey = "id", outPutKey = "stamp")
    private Date stamp;

    @RedisCacheInput(table = "typed", inputKey = "id", outPutKey = "amount")
    private BigDecimal amount;

    @RedisCacheInput(table = "typed", inputKey = "id", outPutKey = "total")
    private Long total;

    @RedisCacheInput(table = "typed", inputKey = "id", outPutKey = "num")
    private Integer num;
}
