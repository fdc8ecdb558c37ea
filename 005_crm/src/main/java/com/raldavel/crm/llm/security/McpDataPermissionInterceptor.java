/*
 * Restricts which rows the MyBatis mapper statements under the LLM MCP prefix can return. It runs
 * as a plugin on statement preparation. It requires an authenticated LoginUser, checks that the
 * query's user and tenant parameters match that user, then rewrites the bound SQL with JSqlParser,
 * ANDing a visibility condition into the WHERE clause. Visibility comes from
 * CrmDataVisibilityService per resource type, and a static policy table maps mapper method names
 * to owner and area columns. Follow-up search and the sales performance report build their own
 * conditions. Any failure surfaces as a BusinessException, so an unfiltered query is never run
 * silently.
 */
package com.raldavel.crm.llm.security;

import com.baomidou.mybatisplus.core.toolkit.PluginUtils;
import com.raldavel.crm.common.BusinessException;
import com.raldavel.crm.service.CrmDataVisibilityService;
import com.garmeria.security.LoginUser;

import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.WithItem;

import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.reflection.SystemMetaObject;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * Hooks StatementHandler.prepare, so the SQL is rewritten after MyBatis has built the BoundSql but
 * before the JDBC statement is created from it.
 */
@Component
@Intercepts(@Signature(type = StatementHandler.class, method = "prepare", args = {Connection.class, Integer.class}))
public class McpDataPermissionInterceptor implements Interceptor {

    // Mapped statement ids are namespace plus method name; the text after this prefix is the key
    // into the policy table, and statements from any other mapper pass through untouched.
    private static final String MAPPER_PREFIX = "com.raldavel.crm.llm.mapper.LlmMcpMapper.";
    // Built once when the class loads and made immutable by Map.copyOf.
    private static final Map<String, QueryPolicy> POLICIES = buildPolicies();

    // Resolved lazily through the provider; if no bean exists, every branch that needs visibility
    // throws instead of running the query unfiltered.
    private final ObjectProvider<CrmDataVisibilityService> visibilityServiceProvider;

    public McpDataPermissionInterceptor(ObjectProvider<CrmDataVisibilityService> visibilityServiceProvider) {
        this.visibilityServiceProvider = visibilityServiceProvider;
    }

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        // The mapped statement is read reflectively through the handler's delegate property,
        // because the StatementHandler interface does not expose it.
        StatementHandler statementHandler = (StatementHandler) invocation.getTarget();
        MetaObject metaObject = SystemMetaObject.forObject(statementHandler);
        MappedStatement mappedStatement = (MappedStatement) metaObject.getValue("delegate.mappedStatement");
        if (mappedStatement == null || !mappedStatement.getId().startsWith(MAPPER_PREFIX)) {
            return invocation.proceed();
        }
        // Authentication is required before the method name is even examined, so every MCP
        // statement needs a valid LoginUser, including dictionary and unpoliced ones.
        LoginUser loginUser = requireLoginUser();
        String methodName = mappedStatement.getId().substring(MAPPER_PREFIX.length());
        BoundSql boundSql = statementHandler.getBoundSql();
        // Parameter validation also runs for methods that have no policy, so they still get the
        // tenant or user check.
        validateParameters(methodName, boundSql.getParameterObject(), loginUser);
        CrmDataVisibilityService visibilityService = visibilityServiceProvider.getIfAvailable();
        // Follow-up search spans two resource types and is not in the policy table, so it is
        // handled before the table lookup.
        if ("searchFollowups".equals(methodName)) {
            if (visibilityService == null) {
                throw new BusinessException("MCP 数据权限服务不可用");
            }
            CrmDataVisibilityService.DataVisibility opportunityVisibility = visibilityService.resolveVisibility(
                    loginUser.getUserId(), loginUser.getTenantId(), "OPPORTUNITY");
            CrmDataVisibilityService.DataVisibility expansionVisibility = visibilityService.resolveVisibility(
                    loginUser.getUserId(), loginUser.getTenantId(), "EXPANSION");
            String condition = buildFollowupVisibilityCondition(opportunityVisibility, expansionVisibility, loginUser);
            // The SQL text is replaced in place while the parameter mappings stay unchanged, so
            // the added condition carries only inlined literals (numeric ids, quoted names) and
            // never new placeholders.
            PluginUtils.mpBoundSql(boundSql).sql(rewriteSql(boundSql.getSql(), condition));
            return invocation.proceed();
        }
        if ("salesPerformance".equals(methodName)) {
            if (visibilityService == null) {
                throw new BusinessException("MCP 数据权限服务不可用");
            }
            Map<String, CrmDataVisibilityService.DataVisibility> visibilityByResource = new LinkedHashMap<>();
            // These four keys are exactly the ones rewriteSalesPerformanceSql reads; a missing key
            // becomes null there and means no access for that part.
            for (String resourceType : List.of("CUSTOMER", "OPPORTUNITY", "DAILY_REPORT", "CHECKIN")) {
                visibilityByResource.put(resourceType, visibilityService.resolveVisibility(
                        loginUser.getUserId(), loginUser.getTenantId(), resourceType));
            }
            PluginUtils.mpBoundSql(boundSql).sql(rewriteSalesPerformanceSql(
                    boundSql.getSql(), visibilityByResource));
            return invocation.proceed();
        }
        QueryPolicy policy = POLICIES.get(methodName);
        // Mapper methods without a policy run with their SQL unchanged.
        if (policy == null) {
            return invocation.proceed();
        }
        if (visibilityService == null) {
            throw new BusinessException("MCP 数据权限服务不可用");
        }
        CrmDataVisibilityService.DataVisibility visibility = visibilityService.resolveVisibility(
                loginUser.getUserId(), loginUser.getTenantId(), policy.resourceType());
        String condition = buildVisibilityCondition(methodName, visibility, loginUser);
        PluginUtils.mpBoundSql(boundSql).sql(rewriteSql(boundSql.getSql(), condition));
        return invocation.proceed();
    }

    // Works on quoted projected column names rather than table aliases, so the condition filters
    // the outer select by scope type. Example: opportunity all-access, expansion owners [5,7],
    // user 42 gives ((scopeResourceType = 'OPPORTUNITY' and ((1 = 1 or "scopePreSalesId" = 42
    // ...))) or (scopeResourceType = 'EXPANSION' and ("scopeOwnerUserId" in (5,7)))).
    String buildFollowupVisibilityCondition(
            CrmDataVisibilityService.DataVisibility opportunityVisibility,
            CrmDataVisibilityService.DataVisibility expansionVisibility,
            LoginUser loginUser
    ) {
        // Only ownerColumn and areaColumn of this ad-hoc policy are used here; the pre-sales part
        // is added separately with fixed column names.
        QueryPolicy opportunityPolicy = new QueryPolicy(
                "OPPORTUNITY", "\"scopeOwnerUserId\"", "\"scopeAreaCode\"", false, "");
        // A null visibility is treated as having no rules, which yields "1 = 0".
        String opportunityOwner = opportunityVisibility != null && opportunityVisibility.allDataAccess()
                ? "1 = 1" : buildOwnerAreaCondition(opportunityPolicy, opportunityVisibility == null
                ? List.of() : opportunityVisibility.visibleOwnerAreaRules());
        String opportunityCondition = addProjectedPreSalesCondition(opportunityOwner, loginUser);
        String expansionCondition = expansionVisibility != null && expansionVisibility.allDataAccess()
                ? "1 = 1" : buildOwnerCondition("\"scopeOwnerUserId\"", expansionVisibility == null
                ? List.of() : expansionVisibility.visibleOwnerUserIds());
        return "((\"scopeResourceType\" = 'OPPORTUNITY' and (" + opportunityCondition + ")) "
                + "or (\"scopeResourceType\" = 'EXPANSION' and (" + expansionCondition + ")))";
    }

    private String addProjectedPreSalesCondition(String ownerCondition, LoginUser loginUser) {
        // Pre-sales matches are ORed onto the owner condition, so a user with no owner visibility
        // still sees opportunities where they are the pre-sales person, by id or by trimmed name.
        StringBuilder condition = new StringBuilder("(").append(ownerCondition)
                .append(" or \"scopePreSalesId\" = ").append(loginUser.getUserId());
        List<String> names = currentUserNames(loginUser);
        if (!names.isEmpty()) {
            // nullif turns blank stored names into null, so an empty name never matches; the names
            // are inlined as quoted literals.
            condition.append(" or nullif(btrim(\"scopePreSalesName\"), '') in (")
                    .append(names.stream().map(this::quote).collect(Collectors.joining(",")))
                    .append(")");
        }
        return condition.append(")").toString();
    }

    // Every permission CTE of the report must be present and constrained, otherwise the query is rejected.
    String rewriteSalesPerformanceSql(
            String sql,
            Map<String, CrmDataVisibilityService.DataVisibility> visibilityByResource
    ) {
        // A visibility missing from the map is handled as no access, which makes that CTE's
        // condition "1 = 0".
        CrmDataVisibilityService.DataVisibility customer = visibilityByResource.get("CUSTOMER");
        CrmDataVisibilityService.DataVisibility opportunity = visibilityByResource.get("OPPORTUNITY");
        CrmDataVisibilityService.DataVisibility dailyReport = visibilityByResource.get("DAILY_REPORT");
        CrmDataVisibilityService.DataVisibility checkin = visibilityByResource.get("CHECKIN");
        Map<String, String> cteConditions = new LinkedHashMap<>();
        // Users in scope are the union of the owners visible across all four resources. Example:
        // customer owners [3,4] and checkin owners [4,9] give u.user_id in (3,4,9); all-access on
        // any one resource gives "1 = 1".
        cteConditions.put("users_scope", buildUnionOwnerCondition(
                "u.user_id", List.of(customer, opportunity, dailyReport, checkin)));
        cteConditions.put("customer_stats", scopedOwnerCondition("c.owner_user_id", customer));
        // Opportunity and follow-up statistics share the opportunity rules on alias o, so both CTE
        // bodies must refer to opportunities as o.
        cteConditions.put("opportunity_stats", scopedOpportunityOwnerCondition(opportunity));
        cteConditions.put("followup_stats", scopedOpportunityOwnerCondition(opportunity));
        cteConditions.put("report_stats", scopedOwnerCondition("r.user_id", dailyReport));
        cteConditions.put("checkin_stats", scopedOwnerCondition("ck.user_id", checkin));
        try {
            Statement statement = CCJSqlParserUtil.parse(sql);
            // A non-select statement, or one without a WITH clause, has no permission CTEs to
            // constrain and is rejected.
            if (!(statement instanceof Select select) || select.getWithItemsList() == null) {
                throw new BusinessException("MCP 经营业绩报表缺少权限分段");
            }
            LinkedHashSet<String> applied = new LinkedHashSet<>();
            for (WithItem withItem : select.getWithItemsList()) {
                // A CTE without an alias gets a null lookup key, which the map answers with null,
                // so it is skipped like any other unlisted CTE.
                String name = withItem.getAlias() == null ? null : withItem.getAlias().getName();
                String conditionSql = cteConditions.get(name);
                if (conditionSql == null) {
                    continue;
                }
                // Each condition is parsed anew, so every CTE receives its own expression tree
                // even when two share the same text.
                if (!applyCondition(withItem.getSelect(),
                        CCJSqlParserUtil.parseCondExpression(conditionSql))) {
                    throw new BusinessException("MCP 无法应用经营业绩分段权限");
                }
                applied.add(name);
            }
            // Set equality ignores order; it fails whenever any expected CTE name was absent from
            // the statement.
            if (!applied.equals(cteConditions.keySet())) {
                throw new BusinessException("MCP 经营业绩权限分段不完整");
            }
            return statement.toString();
        } catch (BusinessException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new BusinessException("MCP 经营业绩权限 SQL 处理失败");
        }
    }

    // Plain owner-id filter: all-access gives "1 = 1", and null or no visible ids gives "1 = 0".
    private String scopedOwnerCondition(
            String ownerColumn,
            CrmDataVisibilityService.DataVisibility visibility
    ) {
        return visibility != null && visibility.allDataAccess()
                ? "1 = 1"
                : buildOwnerCondition(ownerColumn, visibility == null
                ? List.of() : visibility.visibleOwnerUserIds());
    }

    // Applies owner-and-area rules to opportunities on alias o, without the pre-sales extension
    // that policy-based opportunity queries get.
    private String scopedOpportunityOwnerCondition(
            CrmDataVisibilityService.DataVisibility visibility
    ) {
        QueryPolicy policy = new QueryPolicy(
                "OPPORTUNITY", "o.owner_user_id", "o.project_ownership_location", false, "o");
        return visibility != null && visibility.allDataAccess()
                ? "1 = 1"
                : buildOwnerAreaCondition(policy, visibility == null
                ? List.of() : visibility.visibleOwnerAreaRules());
    }

    private String buildUnionOwnerCondition(
            String ownerColumn,
            List<CrmDataVisibilityService.DataVisibility> visibilities
    ) {
        // One all-access visibility opens the whole union; null entries are ignored when ids are
        // collected.
        if (visibilities.stream().anyMatch(value -> value != null && value.allDataAccess())) {
            return "1 = 1";
        }
        List<Long> ownerUserIds = visibilities.stream()
                .filter(Objects::nonNull)
                .flatMap(value -> value.visibleOwnerUserIds().stream())
                .distinct()
                .toList();
        return buildOwnerCondition(ownerColumn, ownerUserIds);
    }

    @Override
    public Object plugin(Object target) {
        // Plugin.wrap proxies only targets whose type matches the @Intercepts signature, so other
        // MyBatis objects come back unwrapped.
        return Plugin.wrap(target, this);
    }

    private LoginUser requireLoginUser() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // The principal must be a LoginUser; any other principal type, or no authentication, is
        // rejected.
        if (authentication == null || !(authentication.getPrincipal() instanceof LoginUser loginUser)) {
            throw new BusinessException("MCP 数据查询缺少认证上下文");
        }
        // Ids must be positive, because they are compared with request parameters and inlined into
        // SQL as owner and pre-sales values.
        if (loginUser.getUserId() == null || loginUser.getUserId() <= 0
                || loginUser.getTenantId() == null || loginUser.getTenantId() <= 0) {
            throw new BusinessException("MCP 数据查询缺少有效用户或租户");
        }
        return loginUser;
    }

    // Profile queries are bound to the current user; dictionary queries are global; all others to the current tenant.
    private void validateParameters(String methodName, Object parameterObject, LoginUser loginUser) {
        // A parameter object that is not a Map is treated as empty, so userId and tenantId resolve
        // to null and the user and tenant checks below reject the query.
        Map<?, ?> parameters = parameterObject instanceof Map<?, ?> map ? map : Map.of();
        if (methodName.equals("selectUserProfile")
                || methodName.equals("selectUserRoles")
                || methodName.equals("selectUserOrgs")) {
            // userId is mandatory and must equal the login user; asLong accepts numeric strings,
            // so "42" matches 42L.
            Long requestedUserId = asLong(parameters.get("userId"));
            if (!Objects.equals(requestedUserId, loginUser.getUserId())) {
                throw new BusinessException("MCP 禁止查询其他用户的账号画像");
            }
            // For profile queries tenantId is optional and is only compared when the key is
            // present.
            if (parameters.containsKey("tenantId")
                    && !Objects.equals(asLong(parameters.get("tenantId")), loginUser.getTenantId())) {
                throw new BusinessException("MCP 用户画像租户与认证租户不一致");
            }
            return;
        }
        if (methodName.equals("selectDictTypes") || methodName.equals("selectDictOptions")) {
            return;
        }
        // A missing or unparseable tenantId becomes null, which never equals the positive login
        // tenant, so the query is rejected.
        Long requestedTenantId = asLong(parameters.get("tenantId"));
        if (!Objects.equals(requestedTenantId, loginUser.getTenantId())) {
            throw new BusinessException("MCP 查询租户与认证租户不一致");
        }
    }

    String buildVisibilityCondition(
            String methodName,
            CrmDataVisibilityService.DataVisibility visibility,
            LoginUser loginUser
    ) {
        // Callers reach this only for methods with a policy; the check guards direct calls.
        QueryPolicy policy = POLICIES.get(methodName);
        if (policy == null) {
            throw new BusinessException("MCP 查询未配置数据权限策略");
        }
        if (visibility != null && visibility.allDataAccess()) {
            return "1 = 1";
        }
        // Policies without an area column filter by owner id only; opportunity policies filter by
        // owner-and-area rules. Example: rules [owner 5 all areas, owner 6 areas [SH]] give
        // (o.owner_user_id = 5 or (o.owner_user_id = 6 and o.project_ownership_location in
        // ('SH'))).
        String ownerCondition = policy.areaColumn() == null
                ? buildOwnerCondition(policy.ownerColumn(), visibility == null
                ? List.of() : visibility.visibleOwnerUserIds())
                : buildOwnerAreaCondition(policy, visibility == null
                ? List.of() : visibility.visibleOwnerAreaRules());
        if (!policy.preSalesVisible()) {
            return ownerCondition;
        }
        // The pre-sales columns are qualified with the alias derived from the owner column, for
        // example o.pre_sales_id for "o.owner_user_id".
        StringBuilder condition = new StringBuilder("(").append(ownerCondition)
                .append(" or ").append(policy.opportunityAlias()).append(".pre_sales_id = ")
                .append(loginUser.getUserId());
        List<String> names = currentUserNames(loginUser);
        if (!names.isEmpty()) {
            condition.append(" or nullif(btrim(").append(policy.opportunityAlias())
                    .append(".pre_sales_name), '') in (")
                    .append(names.stream().map(this::quote).collect(Collectors.joining(",")))
                    .append(")");
        }
        return condition.append(")").toString();
    }

    private List<String> currentUserNames(LoginUser loginUser) {
        // Display name comes first, then username; blank values are dropped and duplicates
        // collapse, so the list may be empty, and then the name clause is omitted.
        return Stream.of(loginUser.getDisplayName(), loginUser.getUsername())
                .filter(value -> value != null && !value.isBlank())
                .distinct()
                .toList();
    }

    // The full set of method names this interceptor constrains, including the two handled before
    // the policy table; the returned set is immutable.
    static Set<String> policyMethodNames() {
        LinkedHashSet<String> methodNames = new LinkedHashSet<>(POLICIES.keySet());
        methodNames.add("searchFollowups");
        methodNames.add("salesPerformance");
        return Set.copyOf(methodNames);
    }

    private String buildOwnerCondition(String ownerColumn, List<Long> ownerUserIds) {
        String ids = normalizeIds(ownerUserIds);
        // An empty id list produces "1 = 0", so no visible owners means no rows rather than an
        // unrestricted query.
        return ids.isEmpty() ? "1 = 0" : ownerColumn + " in (" + ids + ")";
    }

    private String buildOwnerAreaCondition(
            QueryPolicy policy,
            List<CrmDataVisibilityService.OwnerAreaRule> rules
    ) {
        // Null or empty rules deny everything.
        if (rules == null || rules.isEmpty()) {
            return "1 = 0";
        }
        List<String> conditions = rules.stream()
                .filter(rule -> rule != null && rule.ownerUserId() != null && rule.ownerUserId() > 0)
                .map(rule -> {
                    if (rule.allAreas()) {
                        return policy.ownerColumn() + " = " + rule.ownerUserId();
                    }
                    String areas = rule.areaCodes() == null ? "" : rule.areaCodes().stream()
                            .filter(value -> value != null && !value.isBlank())
                            .distinct()
                            .map(this::quote)
                            .collect(Collectors.joining(","));
                    // A rule that is not all-areas and has no usable area codes grants nothing and
                    // is removed; if every rule is removed, the result is "1 = 0".
                    if (areas.isEmpty()) {
                        return null;
                    }
                    return "(" + policy.ownerColumn() + " = " + rule.ownerUserId()
                            + " and " + policy.areaColumn() + " in (" + areas + "))";
                })
                .filter(Objects::nonNull)
                .toList();
        return conditions.isEmpty() ? "1 = 0" : "(" + String.join(" or ", conditions) + ")";
    }

    String rewriteSql(String sql, String conditionSql) {
        try {
            Statement statement = CCJSqlParserUtil.parse(sql);
            // Only SELECT statements are accepted; the condition is applied to the top-level
            // select and its set-operation branches.
            if (!(statement instanceof Select select)) {
                throw new BusinessException("MCP 数据权限仅允许查询语句");
            }
            Expression condition = CCJSqlParserUtil.parseCondExpression(conditionSql);
            if (!applyCondition(select, condition)) {
                throw new BusinessException("MCP 无法对当前查询应用数据权限");
            }
            return statement.toString();
        } catch (BusinessException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new BusinessException("MCP 数据权限 SQL 处理失败");
        }
    }

    private boolean applyCondition(Select select, Expression condition) throws Exception {
        if (select instanceof PlainSelect plainSelect) {
            // The existing WHERE is wrapped in parentheses before ANDing, so an OR inside it
            // cannot escape the visibility condition; the combined text is reparsed into a single
            // expression.
            Expression current = plainSelect.getWhere();
            plainSelect.setWhere(current == null ? condition : CCJSqlParserUtil.parseCondExpression(
                    "(" + current + ") and (" + condition + ")"));
            return true;
        }
        if (select instanceof SetOperationList setOperationList && setOperationList.getSelects() != null) {
            boolean applied = false;
            for (Select child : setOperationList.getSelects()) {
                // The recursive call comes first so every branch of a UNION is constrained even
                // after one has already succeeded; the result is true if any branch took the
                // condition.
                applied = applyCondition(child, condition) || applied;
            }
            return applied;
        }
        if (select instanceof ParenthesedSelect parenthesedSelect) {
            return applyCondition(parenthesedSelect.getSelect(), condition);
        }
        // Other select kinds cannot take a WHERE here, and returning false makes the callers
        // reject the query.
        return false;
    }

    private String normalizeIds(List<Long> ids) {
        if (ids == null) {
            return "";
        }
        // Null and non-positive ids are dropped and duplicates removed, keeping first-seen order:
        // [3, null, 0, 3, 7] gives "3,7".
        return ids.stream()
                .filter(value -> value != null && value > 0)
                .distinct()
                .map(String::valueOf)
                .collect(Collectors.joining(","));
    }

    private Long asLong(Object value) {
        if (value instanceof Number number) {
            // Numbers are narrowed with longValue, so 5.9 becomes 5; other values are parsed from
            // their string form, and anything unparseable yields null.
            return number.longValue();
        }
        if (value == null) {
            return null;
        }
        try {
            return Long.valueOf(String.valueOf(value));
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    private String quote(String value) {
        // Produces a SQL string literal with embedded single quotes doubled: a'b becomes 'a''b'.
        return "'" + value.replace("'", "''") + "'";
    }

    private static Map<String, QueryPolicy> buildPolicies() {
        Map<String, QueryPolicy> policies = new LinkedHashMap<>();
        // Each call maps a group of method names to one resource type and owner column; the column
        // prefix must match the alias that method's SQL uses, which is why EXPANSION appears with
        // both s and c.
        add(policies, "DAILY_REPORT", "r.user_id", null, false, "searchWorkReports", "universalSearchWorkReports",
                "dashboardDailyReportMetric", "selectWorkReportDetail", "selectWorkReportComments");
        add(policies, "CHECKIN", "c.user_id", null, false, "universalSearchCheckins",
                "dashboardCheckinMetric", "checkinSummary", "searchCheckins", "selectCheckinDetail");
        add(policies, "CUSTOMER", "c.owner_user_id", null, false, "universalSearchCustomers",
                "dashboardCustomerMetric", "customerSummary", "searchCustomers", "selectCustomerDetail");
        add(policies, "EXPANSION", "s.owner_user_id", null, false, "universalSearchSalesExpansions",
                "salesExpansionSummary", "searchSalesExpansions", "selectSalesExpansionDetail",
                "selectSalesExpansionFollowups");
        add(policies, "EXPANSION", "c.owner_user_id", null, false, "universalSearchChannelExpansions",
                "channelExpansionSummary", "searchChannelExpansions", "selectChannelExpansionDetail",
                "selectChannelExpansionContacts", "selectChannelExpansionFollowups");
        add(policies, "WORK", "t.user_id", null, false, "universalSearchTodos",
                "searchTodos", "todoSummary", "selectTodoDetail");
        add(policies, "WORK", "l.operator_user_id", null, false, "universalSearchActivities");
        // Only opportunity policies carry an area column and pre-sales visibility.
        add(policies, "OPPORTUNITY", "o.owner_user_id", "o.project_ownership_location", true,
                "universalSearchFollowups");
        add(policies, "WORK", "u.user_id", null, false, "selectWorkTodayStatus");
        // The resource type is passed unchanged to resolveVisibility, which decides what "ALL"
        // grants.
        add(policies, "ALL", "u.user_id", null, false, "searchOrgUsers");
        add(policies, "OPPORTUNITY", "o.owner_user_id", "o.project_ownership_location", true,
                "searchOpportunities", "universalSearchOpportunities",
                "dashboardNewOpportunityMetric", "dashboardWonOpportunityMetric", "opportunityFunnel", "opportunityTrend",
                "selectOpportunityDetail", "selectCustomerOpportunities", "selectOpportunityFollowups",
                "selectSalesExpansionOpportunities", "selectChannelExpansionOpportunities");
        add(policies, "DAILY_REPORT", "e.user_id", null, false, "dailyReportCompletion");
        return Map.copyOf(policies);
    }

    private static void add(Map<String, QueryPolicy> target, String resourceType, String ownerColumn,
                            String areaColumn, boolean preSalesVisible, String... methodNames) {
        // The alias is the text before the first dot, so "o.owner_user_id" gives "o" and a column
        // without a dot gives "".
        int separator = ownerColumn.indexOf('.');
        String alias = separator > 0 ? ownerColumn.substring(0, separator) : "";
        QueryPolicy policy = new QueryPolicy(
                resourceType, ownerColumn, areaColumn, preSalesVisible, alias);
        // One policy instance is shared by every method name in the group, and a later put for the
        // same name would replace an earlier one.
        for (String methodName : methodNames) {
            target.put(methodName, policy);
        }
    }

    // A null areaColumn selects owner-only filtering; opportunityAlias matters only when
    // preSalesVisible is set.
    private record QueryPolicy(
            String resourceType,
            String ownerColumn,
            String areaColumn,
            boolean preSalesVisible,
            String opportunityAlias
    ) {}
}
