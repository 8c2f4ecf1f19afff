/*
 * Boots a Spring Boot application whose nested REST controller exposes GET endpoints for
 * exercising TestMapper and the cache utility by hand. Each request either writes random Test
 * rows, calls the mapper's custom statements, builds a list for EasyCacheUtilImpl, or edits one
 * existing row. The controller's injected testMapper is the only state the endpoints share.
 */
package com.norrozo.easy.cache.test;

import cn.hutool.core.util.RandomUtil;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.norrozo.easy.cache.starter.util.EasyCacheUtilImpl;
import com.norrozo.easy.cache.test.domain.Test;
import com.norrozo.easy.cache.test.mapper.TestMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Resource;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@SpringBootApplication
@MapperScan
public class Application {

    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }

    @RestController
    public static class TestController extends ServiceImpl<TestMapper, Test> {
        @Resource
        private TestMapper testMapper;

        @GetMapping("test")
        public void test() {
            testMapper.insert(Test.random());
        }

        @GetMapping("test2")
        public Test test2() {
            // Both arguments are fixed, so every call to this endpoint runs the query with the
            // same parameters.
            return testMapper.test("riEwHMnrbkOLuNvJLvHJ", "6743b0e6-2875-4b2d-86a9-802d9ab1f798");
        }

        @GetMapping("test3")
        public void test3() {
            // Each call passes a fresh 20-character random string and a new random UUID, so
            // repeated requests never reuse the same values.
            testMapper.inT(RandomUtil.randomString(20), UUID.randomUUID().toString());
        }

        @GetMapping("testBatch")
        public void testBatch() {
            List<Test> tests = new ArrayList<>();
            // Builds 2000 random entities and hands them to testBatch in a single call rather than
            // inserting them one by one.
            for (int i = 0; i < 2000; i++) {
                tests.add(Test.random());
            }

            testMapper.testBatch(tests);
            System.out.println("===========");
        }

        @GetMapping("list")
        public List<Test> list() {
            List<Test> list = new ArrayList<>();

            // Creates ids 1 through 4000 inclusive; every other field of each Test is left unset.
            for (long i = 1; i < 4000 + 1; i++) {
                Test test = new Test();
                test.setId(i);
                list.add(test);
            }

            EasyCacheUtilImpl.getInstance().init(list, Test.class);

            // The response is the same list object that was passed to init.
            return list;
        }

        @GetMapping("update")
        public void testUpdate() {
            // Appending limit 1 keeps selectOne from failing when several rows exist; on an empty
            // table it returns null and nothing is updated.
            Test test = testMapper.selectOne(new QueryWrapper<Test>().last("limit 1"));
            if (test == null) {
                return;
            }
            test.setTest("2222");
            testMapper.updateById(test);
        }
    }
}
