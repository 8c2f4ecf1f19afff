/*
 * JSON conversion helpers built on one shared Jackson ObjectMapper that is configured once when
 * the class loads. Any processing failure is logged and then rethrown unchecked, so callers never
 * deal with checked exceptions.
 */
package com.norrozo.easy.cache.core.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EasyCacheJsonUtil {
    
    private static final Logger log = LoggerFactory.getLogger(EasyCacheJsonUtil.class);

    /**
     * One mapper is shared by every call, so changing its configuration affects all serialization
     * that goes through this class.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    private static final String TIME_ZONE = "Asia/Shanghai";

    static {
        // 设置全局的时区为北京时间
        objectMapper.setTimeZone(TimeZone.getTimeZone(TIME_ZONE));
        // 反序列化时遇到不认识的字段不要抛错
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public static String toJsonStr(Object o) {
        // A null input gives null rather than the JSON text "null".
        if (null == o) {
            return null;
        }
        try {
            return objectMapper.writeValueAsString(o);
        } catch (JsonProcessingException e) {
            log.error("jsonUtil 序列化异常", e);
            throw new RuntimeException("转换json异常");
        }
    }

    public static <T> T readJson(String json, Class<T> type) {
        try {
            // Extra properties in the JSON are ignored because of the static configuration, so
            // only fields known to type are filled.
            return objectMapper.readValue(json, type);
        } catch (JsonProcessingException e) {
            log.error("jsonUtil 序列化异常", e);
            throw new RuntimeException("转换对象异常");
        }
    }
}
