/*
 * Hooks MyBatis Executor.update, which carries inserts, updates and deletes, lets the statement
 * run, then reports the change to MybatisEachCacheComponent with the parameter object and table
 * name. Inserts and updates name one table, taken by a regex from the bound SQL. Deletes are
 * parsed with JSqlParser and may report several tables. A null parameter, a statement with no
 * recognisable table, or any other command type passes straight through. The cache component is
 * called only after proceed() returns, so a statement that throws never reaches it.
 */
package com.norrozo.easy.cache.mybatis.interceptor;

import com.norrozo.easy.cache.mybatis.manager.MybatisEachCacheComponent;

import java.io.StringReader;
import java.util.Collections;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.util.TablesNamesFinder;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Signature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Intercepts(@Signature(type = Executor.class, method = "update", args = {MappedStatement.class, Object.class}))
public class MybatisEasyCacheInterceptor implements Interceptor {
    private static final Logger log = LoggerFactory.getLogger(MybatisEasyCacheInterceptor.class);

    // One static parser manager serves every call.
    private static final CCJSqlParserManager PARSER_MANAGER = new CCJSqlParserManager();
    private final MybatisEachCacheComponent mybatisEachCacheComponent;
    // The lookbehind takes the first token after "from", "into" or "update" plus one whitespace
    // character, up to the next whitespace or comma; "insert into user (id) values (?)" yields
    // "user", and "UPDATE `t` SET a=?" yields "`t`" with the backticks kept.
    private static final Pattern TABLE_NAME_PATTERN = Pattern.compile("(?<=from\\s|into\\s|update\\s)[^\\s,]+", Pattern.CASE_INSENSITIVE);

    public MybatisEasyCacheInterceptor(MybatisEachCacheComponent mybatisEachCacheComponent) {
        this.mybatisEachCacheComponent = mybatisEachCacheComponent;
    }

    /**
     * 数据缓存
     */
    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        MappedStatement mappedStatement = (MappedStatement) invocation.getArgs()[0];
        SqlCommandType sqlCommandType = mappedStatement.getSqlCommandType();
        Object parameter = invocation.getArgs()[1];
        // Without a parameter object there is nothing to hand to the component, so the statement
        // runs with no cache update.
        if (parameter == null) {
            return invocation.proceed();
        }
        // The regex runs before execution for every command type; for deletes its result is only
        // the fallback used when parsing fails.
        String tableName = getTableName(mappedStatement.getBoundSql(parameter));
        // hasLength is false for both null and "", so a statement without a matching keyword lands
        // here.
        if (!StringUtils.hasLength(tableName)) {
            log.warn("【easy-cache】 获取表名失败，请求id:【{}】", mappedStatement.getId());
            return invocation.proceed();
        }
        // The statement runs first so the row exists before the component acts, and MyBatis's own
        // result, the affected row count, is returned unchanged.
        if (SqlCommandType.INSERT == sqlCommandType) {
            Object result = invocation.proceed();
            mybatisEachCacheComponent.insertRedis(parameter, tableName);
            return result;
        }
        if (SqlCommandType.UPDATE == sqlCommandType) {
            Object result = invocation.proceed();
            mybatisEachCacheComponent.updateRedis(parameter, tableName);
            return result;
        }
        // Deletes collect every table with JSqlParser instead of the regex. Parsing happens after
        // the delete has already run, so SQL the parser can't read falls back to the regex's table.
        // TablesNamesFinder keeps state while it walks, so each delete gets its own.
        if (SqlCommandType.DELETE == sqlCommandType) {
            Object result = invocation.proceed();
            String sql = mappedStatement.getBoundSql(parameter).getSql();
            Set<String> tableNameList;
            try {
                Statement statement = PARSER_MANAGER.parse(new StringReader(sql));
                // The finder also collects tables inside subqueries, so "delete from a where id in
                // (select aid from b)" yields {a, b}.
                tableNameList = new TablesNamesFinder().getTables(statement);
            } catch (JSQLParserException e) {
                log.warn("【easy-cache】 解析删除语句失败，请求id:【{}】", mappedStatement.getId(), e);
                tableNameList = Collections.singleton(tableName);
            }
            // An empty set means nothing to invalidate; the delete's result is still returned.
            if (CollectionUtils.isEmpty(tableNameList)) {
                return result;
            }
            mybatisEachCacheComponent.deleteRedis(parameter, tableNameList);
            return result;
        }
        return invocation.proceed();
    }

    // Only the first match counts; no match gives null.
    private String getTableName(BoundSql boundSql) {
        Matcher matcher = TABLE_NAME_PATTERN.matcher(boundSql.getSql());
        if (matcher.find()) {
            return matcher.group();
        }
        return null;
    }
}
