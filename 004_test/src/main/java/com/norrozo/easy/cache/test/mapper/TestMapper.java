/*
 * MyBatis mapper for Test that adds three custom statements to the inherited BaseMapper methods;
 * each Param name is the key the statement uses for that argument.
 */
package com.norrozo.easy.cache.test.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.norrozo.easy.cache.test.domain.Test;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface TestMapper extends BaseMapper<Test> {
    Test test(@Param("name") String name,
              @Param("test") String test);

    void inT(@Param("name") String name,
              @Param("test") String test);

    void testBatch(@Param("list") List<Test> list);
}
