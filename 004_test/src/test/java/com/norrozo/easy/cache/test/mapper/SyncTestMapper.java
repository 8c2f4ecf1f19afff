package com.norrozo.easy.cache.test.mapper;

import com.norrozo.easy.cache.test.domain.Test;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Update;

/**
 * Statements a user of the starter would write: list parameters, SQL that JSqlParser can't read, a
 * table that is not configured, and a statement without a parameter.
 */
@Mapper
public interface SyncTestMapper {

    @Delete("<script>delete from test where id in"
            + "<foreach collection='list' item='t' open='(' separator=',' close=')'>#{t.id}</foreach></script>")
    void deleteTests(@Param("list") List<Test> list);

    @Delete("delete from test where id <=> #{id}")
    void deleteByNullSafeId(Long id);

    @Update("<script>update test set test = name where id in"
            + "<foreach collection='list' item='t' open='(' separator=',' close=')'>#{t.id}</foreach></script>")
    void copyNameToTest(@Param("list") List<Test> list);

    @Insert("insert into untracked (name) values (#{name})")
    void insertUntracked(@Param("name") String name);

    @Update("update test set test = name")
    void copyNameToTestForAll();
}
