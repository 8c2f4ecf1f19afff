/*
 * Maps a row of table test; random fills name and test and leaves id null for the database to
 * assign on insert.
 */
package com.norrozo.easy.cache.test.domain;

import cn.hutool.core.util.RandomUtil;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.norrozo.easy.cache.core.annotation.RedisCacheInput;
import com.norrozo.easy.cache.core.annotation.RedisCacheObject;

import java.util.UUID;

import lombok.Data;

/**
 * A row of table test; name and test are filled from the cache entry test:id.
 */
@Data
@RedisCacheObject
@TableName("test")
public class Test {

    @TableId(type = IdType.AUTO)
    private Long id;

    /**
     * Both cache fields use the row's own id as the key, so they are read from the entry test:<id>
     * under the keys name and test.
     */
    @RedisCacheInput(table = "test", inputKey = "id", outPutKey = "name")
    private String name;

    @RedisCacheInput(table = "test", inputKey = "id", outPutKey = "test")
    private String test;

    public static Test random() {
        Test test = new Test();
        test.setName(RandomUtil.randomString(20));
        test.setTest(UUID.randomUUID().toString());
        return test;
    }
}
