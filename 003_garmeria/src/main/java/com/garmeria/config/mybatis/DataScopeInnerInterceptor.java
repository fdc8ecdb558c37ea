/*
 * Adds row visibility filtering to SELECT statements issued by mapper methods that carry an
 * enabled DataScope annotation. beforePrepare unwraps the statement handler and passes the mapped
 * statement and bound SQL to rewriteIfNecessary. That method runs a series of early exits before
 * asking DataScopeService for the current user's rule. rewriteSql then parses the SQL with
 * jsqlparser, builds an owner-column condition, and applyCondition ANDs it into every plain SELECT
 * reachable through set operations and parentheses. The bound SQL is replaced only when the text
 * actually changed.
 */
package com.garmeria.config.mybatis;

import com.baomidou.mybatisplus.core.toolkit.PluginUtils;
import com.baomidou.mybatisplus.extension.plugins.inner.InnerInterceptor;
import com.garmeria.annotation.DataScope;
import com.garmeria.config.properties.GarmeRiaProperties;
import com.garmeria.dto.DataScopeRuleDTO;
import com.garmeria.service.AuthScopeService;
import com.garmeria.service.DataScopeService;
import com.garmeria.spi.GarmeRiaTenantProvider;
import com.garmeria.spi.GarmeRiaUserProvider;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SetOperationList;

import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;

/**
 * 角色数据权限 MyBatis Plus 拦截器（{@link DataScope} 注解驱动）。
 *
 * <h3>工作机制（WHERE 条件剪枝）</h3>
 * <p>当 Mapper 方法被 {@link DataScope} 注解标记且当前用户非平台管理员时，
 * 拦截器根据用户的数据范围规则，通过 jsqlparser 向 SELECT 追加如下形式的 AND 条件：</p>
 * <pre>
 * AND tbl.{ownerColumn} IN (1,2,3)
 * AND 1 = 0                          -- 无任何可见用户时
 * </pre>
 * <p>规则为全部可见时不改写。</p>
 *
 * <h3>失败回退</h3>
 * <p>SQL 解析失败、Mapper 方法找不到注解、Mapper 在配置里被排除等情况，一律保持 SQL 不变。</p>
 */
public class DataScopeInnerInterceptor implements InnerInterceptor {

    private static final Logger log = LoggerFactory.getLogger(DataScopeInnerInterceptor.class);

    /**
     * Both services are resolved through getIfAvailable on each statement, so when either bean is
     * missing the statement simply runs unfiltered.
     */
    private final ObjectProvider<DataScopeService> dataScopeServiceProvider;
    private final ObjectProvider<AuthScopeService> authScopeServiceProvider;
    private final GarmeRiaUserProvider userProvider;
    private final GarmeRiaTenantProvider tenantProvider;
    private final GarmeRiaProperties properties;

    public DataScopeInnerInterceptor(ObjectProvider<DataScopeService> dataScopeServiceProvider,
                                     ObjectProvider<AuthScopeService> authScopeServiceProvider,
                                     GarmeRiaUserProvider userProvider,
                                     GarmeRiaTenantProvider tenantProvider,
                                     GarmeRiaProperties properties) {
        this.dataScopeServiceProvider = dataScopeServiceProvider;
        this.authScopeServiceProvider = authScopeServiceProvider;
        this.userProvider = userProvider;
        this.tenantProvider = tenantProvider;
        this.properties = properties;
    }

    /**
     * Runs after the handler holds its BoundSql but before JDBC prepares it, so SQL written back
     * through mpBoundSql is what actually executes. realTarget unwraps plugin proxies so the real
     * handler's fields can be read. This hook sees every statement type, and rewriteSql is what
     * narrows the change to SELECTs.
     */
    @Override
    public void beforePrepare(StatementHandler sh, Connection connection, Integer transactionTimeout) {
        StatementHandler statementHandler = PluginUtils.realTarget(sh);
        PluginUtils.MPStatementHandler mpSh = PluginUtils.mpStatementHandler(statementHandler);
        MappedStatement mappedStatement = mpSh.mappedStatement();
        BoundSql boundSql = mpSh.boundSql();
        rewriteIfNecessary(mappedStatement, boundSql);
    }

    private void rewriteIfNecessary(MappedStatement mappedStatement, BoundSql boundSql) {
        if (mappedStatement == null || boundSql == null) {
            return;
        }
        // The cheap checks come first: the exclusion prefix and the annotation lookup decide most
        // statements without calling any service.
        String id = mappedStatement.getId();
        if (isExcluded(id)) {
            return;
        }
        DataScope annotation = resolveAnnotation(id);
        if (annotation == null || !annotation.enabled()) {
            return;
        }
        AuthScopeService authScopeService = authScopeServiceProvider.getIfAvailable();
        DataScopeService dataScopeService = dataScopeServiceProvider.getIfAvailable();
        if (authScopeService == null || dataScopeService == null) {
            return;
        }
        // Platform administrators see every row, so their queries are never rewritten.
        if (authScopeService.isCurrentPlatformAdmin()) {
            return;
        }
        Long userId = userProvider.getCurrentUserId();
        Long tenantId = tenantProvider.getCurrentTenantId();
        // With no user or tenant bound to the current thread, no scope rule can be looked up, and
        // the SQL is kept as it is.
        if (userId == null || tenantId == null) {
            return;
        }
        DataScopeRuleDTO rule = dataScopeService.resolveUserScope(userId, tenantId);
        // A null rule is handled like an all-access rule.
        if (rule == null || rule.isAllAccess()) {
            return;
        }

        String originalSql = boundSql.getSql();
        String rewrittenSql = rewriteSql(originalSql, annotation, rule);
        // Every skip path in rewriteSql returns the original String itself, so equal text means no
        // condition was applied and the BoundSql is left untouched.
        if (!Objects.equals(originalSql, rewrittenSql)) {
            PluginUtils.mpBoundSql(boundSql).sql(rewrittenSql);
        }
    }

    /**
     * 核心改写：使用 jsqlparser 在 SELECT 的 WHERE 子句追加 AND 条件。
     * 非 SELECT、无法追加或解析失败时返回原 SQL。
     */
    String rewriteSql(String originalSql, DataScope annotation, DataScopeRuleDTO rule) {
        if (originalSql == null || originalSql.isBlank()) {
            return originalSql;
        }
        if (rule == null || rule.isAllAccess()) {
            return originalSql;
        }
        try {
            // Non-SELECT statements such as UPDATE or DELETE parse fine but are returned
            // unchanged.
            Statement statement = CCJSqlParserUtil.parse(originalSql);
            if (!(statement instanceof Select select)) {
                return originalSql;
            }
            String ownerColumn = buildOwnerColumn(annotation);
            // Worked case: ownerColumn created_by, alias t and ids [3, null, 3, 5] give
            // "t.created_by IN (3, 5)". An empty id list gives "1 = 0", so the query returns no
            // rows.
            String conditionSql = buildConditionSql(ownerColumn, rule.getCreatorUserIds());
            Expression condition = CCJSqlParserUtil.parseCondExpression(conditionSql);
            // False means no plain SELECT was reached, so the original text is kept rather than
            // jsqlparser's rendering.
            if (!applyCondition(select, condition)) {
                return originalSql;
            }
            // The result is jsqlparser's re-rendering of the whole statement, so its whitespace
            // and formatting can differ from the mapper's SQL.
            return statement.toString();
        } catch (Exception e) {
            // Parse errors and any other exception during the rewrite end here, and the query then
            // runs with its original SQL.
            log.warn("Skip data scope rewrite for SQL, reason={}", e.getMessage());
            return originalSql;
        }
    }

    /**
     * 对 Select 对象递归下钻：普通 SELECT 直接追加 WHERE，
     * UNION 等集合操作的每个分支及括号包裹的查询也追加。
     */
    private boolean applyCondition(Select select, Expression condition) throws Exception {
        if (select == null) {
            return false;
        }
        if (select instanceof PlainSelect plain) {
            Expression where = plain.getWhere();
            if (where == null) {
                // With no existing WHERE, the condition becomes the whole WHERE clause.
                plain.setWhere(condition);
            } else {
                // 用括号包住原条件 + 新条件，保证 OR 优先级
                String combined = "(" + where + ") AND (" + condition + ")";
                plain.setWhere(CCJSqlParserUtil.parseCondExpression(combined));
            }
            return true;
        }
        if (select instanceof SetOperationList setOperationList && setOperationList.getSelects() != null) {
            boolean any = false;
            for (Select branch : setOperationList.getSelects()) {
                // The recursive call sits left of ||, so every branch is visited. Written as any
                // || applyCondition, the loop would stop rewriting after the first successful
                // branch.
                any = applyCondition(branch, condition) || any;
            }
            return any;
        }
        if (select instanceof ParenthesedSelect parenthesed) {
            // Unwraps a parenthesized query and applies the condition to the SELECT inside it.
            return applyCondition(parenthesed.getSelect(), condition);
        }
        // Any other Select form counts as not filtered, which makes rewriteSql keep the original
        // text.
        return false;
    }

    /**
     * 构造注入条件：
     * <pre>
     * tbl.ownerColumn IN (1,2,3)
     * 1 = 0  (ownerUserIds 为空，无任何可见)
     * </pre>
     */
    private String buildConditionSql(String ownerColumn, List<Long> ownerUserIds) {
        if (ownerUserIds == null || ownerUserIds.isEmpty()) {
            return "1 = 0";
        }
        StringBuilder sb = new StringBuilder();
        // Nulls are dropped and duplicates removed before joining. If every id was null the joined
        // text is blank, and the impossible condition is used, as for an empty list. The values
        // are Long, so only numbers are joined into the SQL text.
        String userIdList = ownerUserIds.stream()
                .filter(Objects::nonNull)
                .distinct()
                .map(String::valueOf)
                .collect(Collectors.joining(", "));
        if (userIdList.isBlank()) {
            return "1 = 0";
        }
        sb.append(ownerColumn).append(" IN (").append(userIdList).append(")");
        return sb.toString();
    }

    private String buildOwnerColumn(DataScope annotation) {
        // A blank ownerColumn on the annotation falls back to the configured default. A non-blank
        // alias is joined with a dot, so alias t and column created_by give t.created_by, and a
        // blank alias leaves the bare column.
        String column = annotation.ownerColumn();
        if (column == null || column.isBlank()) {
            column = properties.getDataScope().getDefaultOwnerColumn();
        }
        String alias = annotation.tableAlias();
        if (alias != null && !alias.isBlank()) {
            return alias + "." + column;
        }
        return column;
    }

    private boolean isExcluded(String mappedStatementId) {
        if (mappedStatementId == null || properties.getDataScope() == null) {
            return false;
        }
        List<String> excluded = properties.getDataScope().getExcludedMappers();
        if (excluded == null || excluded.isEmpty()) {
            return false;
        }
        // Entries are matched as prefixes of the mapped statement id, which is the mapper
        // interface name plus the method name. So one entry can cover a single method, every
        // method of a mapper, or every mapper under a package.
        return excluded.stream().filter(Objects::nonNull).anyMatch(mappedStatementId::startsWith);
    }

    private DataScope resolveAnnotation(String mappedStatementId) {
        // The id is split at its last dot. For example, x.y.UserMapper.selectPage_mpCount gives
        // class x.y.UserMapper and method selectPage, so the pagination count query is scoped like
        // its page query.
        int lastDot = mappedStatementId.lastIndexOf('.');
        if (lastDot < 0) {
            return null;
        }
        String className = mappedStatementId.substring(0, lastDot);
        // 分页插件的 count 语句 id 为原方法名加 _mpCount 后缀
        String methodName = mappedStatementId.substring(lastDot + 1).replaceFirst("_mpCount$", "");
        try {
            Class<?> mapperClass = Class.forName(className);
            // getMethods includes inherited public methods, and the first method with a matching
            // name that carries DataScope wins, so overloads are matched by name alone.
            for (Method method : mapperClass.getMethods()) {
                if (method.getName().equals(methodName) && method.isAnnotationPresent(DataScope.class)) {
                    return method.getAnnotation(DataScope.class);
                }
            }
            return null;
        } catch (ClassNotFoundException e) {
            // A mapper class that cannot be loaded is logged with its stack trace and treated as
            // having no annotation, so its SQL runs unchanged.
            log.warn("Failed to resolve data scope annotation for mapper={}", mappedStatementId, e);
            return null;
        }
    }
}
