/*
 * Runs one of nine fixed CRM statistics reports for the current tenant and returns the rows along
 * with the effective query parameters. handle first requires reportType and the permission for
 * that type. It then builds a QueryContext that resolves dates, owner, grouping, paging and
 * tenant, and dispatches on reportType to a method that calls the matching LlmMcpMapper query.
 * Every report method passes its rows through sanitizeRows. Because the permission check runs
 * before argument parsing, a caller without permission gets that error even when the dates are
 * invalid.
 */
package com.raldavel.crm.llm.tools;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.raldavel.crm.common.BusinessException;
import com.raldavel.crm.llm.mapper.LlmMcpMapper;
import com.raldavel.crm.llm.tools.support.PermissionedMcpToolProvider;
import com.garmeria.security.PermissionService;
import com.garmeria.security.SpringSecurityTenantProvider;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class CrmReportQueryToolProvider extends PermissionedMcpToolProvider {

    /**
     * This is an inclusive day count, where equal start and end dates count as 1, so the two dates
     * may be at most 365 days apart.
     */
    private static final int MAX_DATE_RANGE_DAYS = 366;
    private static final String STATS_PERMISSION = "dashboard_stats_card:view";
    private static final String ANALYTICS_PERMISSION = "dashboard_analytics_card:view";

    private final LlmMcpMapper llmMcpMapper;
    private final SpringSecurityTenantProvider tenantProvider;
    private final PermissionService permissionService;

    public CrmReportQueryToolProvider(
            ObjectMapper objectMapper,
            LlmMcpMapper llmMcpMapper,
            SpringSecurityTenantProvider tenantProvider,
            PermissionService permissionService) {
        super(objectMapper);
        this.llmMcpMapper = llmMcpMapper;
        this.tenantProvider = tenantProvider;
        this.permissionService = permissionService;
    }

    @Override
    protected String getToolName() {
        return "crm_report_query";
    }

    @Override
    protected String getToolDescription() {
        return "查询 CRM 固定白名单报表，覆盖首页、业绩、商机漏斗、趋势、日报完成率、打卡、拓客、客户和待办统计。";
    }

    @Override
    protected Map<String, Object> buildInputSchema() {
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("reportType", enumStringProperty("报表类型。", List.of(
                "dashboard_summary", "sales_performance", "opportunity_funnel", "opportunity_trend",
                "daily_report_completion", "checkin_summary", "expansion_summary", "customer_summary", "todo_summary")));
        properties.put("startDate", stringProperty("开始日期 YYYY-MM-DD；不传默认本月。"));
        properties.put("endDate", stringProperty("结束日期 YYYY-MM-DD；不传默认今天，最大跨度 366 天。"));
        properties.put("ownerUserId", integerProperty("目标用户 ID，实际可见范围仍按系统数据权限裁剪。"));
        properties.put("groupBy", enumStringProperty("分组维度。", List.of(
                "none", "day", "month", "owner", "stage", "status", "source")));
        properties.put("page", integerProperty("页码，默认 1。"));
        properties.put("pageSize", integerProperty("每页条数，默认 20，最大 50。"));
        properties.put("limit", integerProperty("返回条数，默认 20，最大 50。"));
        return objectSchema(properties);
    }

    @Override
    protected Object handle(Map<String, Object> arguments) {
        String reportType = getString(arguments, "reportType");
        if (!StringUtils.hasText(reportType)) {
            throw new BusinessException("reportType 不能为空");
        }
        requireReportPermission(reportType);
        QueryContext context = buildContext(arguments);
        // An unknown reportType reaches this default only after requireReportPermission. That
        // check maps every type other than dashboard_summary to the analytics permission, so a
        // caller lacking it sees the permission error instead of the unsupported-type error.
        List<Map<String, Object>> rows = switch (reportType) {
            case "dashboard_summary" -> dashboardSummary(context);
            case "sales_performance" -> salesPerformance(context);
            case "opportunity_funnel" -> opportunityFunnel(context);
            case "opportunity_trend" -> opportunityTrend(context);
            case "daily_report_completion" -> dailyReportCompletion(context);
            case "checkin_summary" -> checkinSummary(context);
            case "expansion_summary" -> expansionSummary(context);
            case "customer_summary" -> customerSummary(context);
            case "todo_summary" -> todoSummary(context);
            default -> throw new BusinessException("不支持的 reportType：" + reportType);
        };
        // The result echoes the resolved context, so the caller sees the defaults that were filled
        // in, such as the first of the month for a missing startDate or none for a missing
        // groupBy. tenantId comes from the security context, not from the arguments.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("reportType", reportType);
        result.put("startDate", context.startDate().toString());
        result.put("endDate", context.endDate().toString());
        result.put("ownerUserId", context.ownerUserId());
        result.put("tenantId", context.tenantId());
        result.put("groupBy", context.groupBy());
        result.put("page", context.page());
        result.put("pageSize", context.pageSize());
        result.put("rows", rows);
        return result;
    }

    private void requireReportPermission(String reportType) {
        String permission = "dashboard_summary".equals(reportType) ? STATS_PERMISSION : ANALYTICS_PERMISSION;
        if (!permissionService.hasPermi(permission)) {
            throw new BusinessException("无权查询该 CRM 报表");
        }
    }

    /**
     * Builds the summary from five separate metric queries rather than one paged query, so page,
     * pageSize and groupBy have no effect here. A metric that comes back null is dropped by
     * addRow, so the list can hold fewer than five rows.
     */
    private List<Map<String, Object>> dashboardSummary(QueryContext context) {
        List<Map<String, Object>> rows = new ArrayList<>();
        addRow(rows, llmMcpMapper.dashboardCustomerMetric(context.startDate(), context.endDate(),
                context.ownerUserId(), context.tenantId()));
        addRow(rows, llmMcpMapper.dashboardNewOpportunityMetric(context.startDate(), context.endDate(),
                context.ownerUserId(), context.tenantId()));
        addRow(rows, llmMcpMapper.dashboardWonOpportunityMetric(context.startDate(), context.endDate(),
                context.ownerUserId(), context.tenantId()));
        addRow(rows, llmMcpMapper.dashboardDailyReportMetric(context.startDate(), context.endDate(),
                context.ownerUserId(), context.tenantId()));
        addRow(rows, llmMcpMapper.dashboardCheckinMetric(context.startDate(), context.endDate(),
                context.ownerUserId(), context.tenantId()));
        return sanitizeRows(rows);
    }

    private List<Map<String, Object>> salesPerformance(QueryContext context) {
        return sanitizeRows(llmMcpMapper.salesPerformance(context.startDate(), context.endDate(), context.ownerUserId(),
                context.tenantId(), context.pageSize(), context.offset()));
    }

    private List<Map<String, Object>> opportunityFunnel(QueryContext context) {
        return sanitizeRows(llmMcpMapper.opportunityFunnel(context.startDate(), context.endDate(), context.ownerUserId(),
                context.tenantId(), context.pageSize(), context.offset()));
    }

    private List<Map<String, Object>> opportunityTrend(QueryContext context) {
        // The mapper only ever gets a day or month bucket. groupBy month gives month, and any
        // other value, including none or owner, falls back to day.
        String bucket = "month".equals(context.groupBy()) ? "month" : "day";
        return sanitizeRows(llmMcpMapper.opportunityTrend(context.startDate(), context.endDate(), context.ownerUserId(),
                context.tenantId(), bucket, context.pageSize(), context.offset()));
    }

    private List<Map<String, Object>> dailyReportCompletion(QueryContext context) {
        return sanitizeRows(llmMcpMapper.dailyReportCompletion(context.startDate(), context.endDate(), context.ownerUserId(),
                context.tenantId(), context.groupBy(), context.pageSize(), context.offset()));
    }

    private List<Map<String, Object>> checkinSummary(QueryContext context) {
        return sanitizeRows(llmMcpMapper.checkinSummary(context.startDate(), context.endDate(), context.ownerUserId(),
                context.tenantId(), context.groupBy(), context.pageSize(), context.offset()));
    }

    /**
     * Returns at most two rows, sales then channel, each skipped when its query returns null; like
     * the dashboard summary, it ignores paging.
     */
    private List<Map<String, Object>> expansionSummary(QueryContext context) {
        List<Map<String, Object>> rows = new ArrayList<>();
        addRow(rows, llmMcpMapper.salesExpansionSummary(context.startDate(), context.endDate(), context.ownerUserId(),
                context.tenantId()));
        addRow(rows, llmMcpMapper.channelExpansionSummary(context.startDate(), context.endDate(), context.ownerUserId(),
                context.tenantId()));
        return sanitizeRows(rows);
    }

    private List<Map<String, Object>> customerSummary(QueryContext context) {
        return sanitizeRows(llmMcpMapper.customerSummary(context.startDate(), context.endDate(), context.ownerUserId(),
                context.tenantId(), context.groupBy(), context.pageSize(), context.offset()));
    }

    private List<Map<String, Object>> todoSummary(QueryContext context) {
        return sanitizeRows(llmMcpMapper.todoSummary(context.startDate(), context.endDate(), context.ownerUserId(),
                context.tenantId(), context.groupBy(), context.pageSize(), context.offset()));
    }

    private QueryContext buildContext(Map<String, Object> arguments) {
        // endDate is resolved before startDate because the default startDate is derived from it.
        LocalDate endDate = getDate(arguments, "endDate");
        LocalDate startDate = getDate(arguments, "startDate");
        if (endDate == null) {
            endDate = LocalDate.now();
        }
        if (startDate == null) {
            // The default start is the first day of endDate's month; for example, an endDate on
            // the 15th with no startDate gives a 15-day range.
            startDate = endDate.withDayOfMonth(1);
        }
        if (startDate.isAfter(endDate)) {
            throw new BusinessException("startDate 不能晚于 endDate");
        }
        // ChronoUnit.DAYS.between excludes the end date, so adding 1 gives the inclusive count.
        // Dates 365 days apart give 366 and pass, while dates 366 days apart give 367 and fail.
        if (ChronoUnit.DAYS.between(startDate, endDate) + 1 > MAX_DATE_RANGE_DAYS) {
            throw new BusinessException("报表查询最大日期跨度为 366 天");
        }
        // ownerUserId is null when absent and is passed unchanged to the mapper queries.
        Long ownerUserId = getLong(arguments, "ownerUserId");
        String groupBy = getString(arguments, "groupBy");
        if (!StringUtils.hasText(groupBy)) {
            groupBy = "none";
        }
        // The inner call's result is the default for the outer one, so pageSize is used when
        // given, otherwise limit, otherwise 20. The schema states 50 as the maximum for both.
        int pageSize = getInt(arguments, "pageSize", getInt(arguments, "limit", 20, 50), 50);
        int page = getPage(arguments);
        // The offset is computed once from page and pageSize and stored in the record, so the
        // paged report methods all read the same value.
        return new QueryContext(startDate, endDate, ownerUserId, tenantProvider.getCurrentTenantId(), groupBy,
                page, pageSize, getOffset(page, pageSize));
    }

    /**
     * Guards the single-row metric queries, whose result may be null, so that no null entry
     * reaches sanitizeRows.
     */
    private void addRow(List<Map<String, Object>> rows, Map<String, Object> row) {
        if (row != null) {
            rows.add(row);
        }
    }

    /**
     * Holds the resolved query inputs, built once per call by buildContext and read by every
     * report method. startDate and endDate are never null here, but ownerUserId can be.
     */
    private record QueryContext(
            LocalDate startDate,
            LocalDate endDate,
            Long ownerUserId,
            Long tenantId,
            String groupBy,
            int page,
            int pageSize,
            int offset) {
    }
}
