/*
 * Exposes one search tool that runs a permission-scoped query for each selected CRM module and
 * merges the results into one page. search reads and checks the arguments and takes the tenant
 * from the security context. It then calls mergedRows, which queries every selected module with a
 * shared fetch limit, sorts the combined rows newest-first by sortTime, and cuts out the requested
 * page. Paging therefore happens in memory after merging, not inside the individual queries.
 */
package com.raldavel.crm.llm.tools;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.raldavel.crm.common.BusinessException;
import com.raldavel.crm.llm.mapper.LlmMcpMapper;
import com.raldavel.crm.llm.tools.support.PermissionedMcpToolProvider;
import com.garmeria.security.SpringSecurityTenantProvider;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * CRM 通用检索工具：按业务日期跨客户、商机、工作日报、外勤打卡、待办和动态检索。
 */
@Component
public class CrmUniversalSearchToolProvider extends PermissionedMcpToolProvider {
    /**
     * Inclusive day count allowed between startDate and endDate, so a same-day range counts as 1
     * day and an end 365 days after the start is exactly 366 and still passes.
     */
    private static final int MAX_DATE_RANGE_DAYS = 366;

    /**
     * 注入 CRM 查询 Mapper。
     *
     * @param objectMapper JSON 工具
     * @param llmMcpMapper CRM 查询 Mapper
     * @param tenantProvider 租户上下文
     */
    public CrmUniversalSearchToolProvider(ObjectMapper objectMapper,
                                          LlmMcpMapper llmMcpMapper,
                                          SpringSecurityTenantProvider tenantProvider) {
        super(objectMapper);
        this.llmMcpMapper = llmMcpMapper;
        this.tenantProvider = tenantProvider;
    }

    @Override
    protected String getToolName() {
        return "crm_universal_search";
    }

    @Override
    protected String getToolDescription() {
        return "跨 CRM 模块搜索客户、商机、拓客、日报、打卡、跟进、待办和动态，查询结果遵循系统数据权限。";
    }

    @Override
    protected Map<String, Object> buildInputSchema() {
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("keyword", stringProperty("搜索关键词。可匹配客户、商机、拓客、日报、打卡、跟进内容。"));
        // These values must stay in step with the cases in normalizeModule and the checks in
        // mergedRows; a value listed here but missing there is silently turned into all.
        properties.put("module", enumStringProperty("模块范围，不传表示全部。", List.of(
                "all",
                "customer",
                "opportunity",
                "sales_expansion",
                "channel_expansion",
                "daily_report",
                "checkin",
                "followup",
                "todo",
                "activity"
        )));
        properties.put("startDate", stringProperty("开始日期 YYYY-MM-DD，按记录创建/业务日期过滤。"));
        properties.put("endDate", stringProperty("结束日期 YYYY-MM-DD，最大跨度 366 天。"));
        properties.put("ownerUserId", integerProperty("目标用户 ID。实际可见范围仍按系统数据权限裁剪。"));
        properties.put("page", integerProperty("页码，默认 1。"));
        properties.put("pageSize", integerProperty("每页条数，默认 10，最大 50。"));
        // limit is read only as the fallback for pageSize, so pageSize wins when both are sent.
        properties.put("limit", integerProperty("返回条数，默认 10，最大 50。"));
        return objectSchema(properties);
    }

    @Override
    protected Object handle(Map<String, Object> arguments) {
        return search(arguments);
    }

    private Map<String, Object> search(Map<String, Object> arguments) {
        Long ownerUserId = getLong(arguments, "ownerUserId");
        Long tenantId = tenantProvider.getCurrentTenantId();
        DateRange dateRange = resolveDateRange(arguments);
        String keyword = getString(arguments, "keyword");
        String module = normalizeModule(getString(arguments, "module"));
        // pageSize takes precedence; when it is absent, the limit value (itself read with default
        // 10) becomes its default, and 50 is passed as the ceiling to both reads.
        int pageSize = getInt(arguments, "pageSize", getInt(arguments, "limit", 10, 50), 50);
        int page = getPage(arguments);
        int offset = getOffset(page, pageSize);
        // Each module must return every row up to the end of the requested page, because the page
        // is cut only after merging and sorting; if offset is 20 and pageSize 10, each module
        // fetches up to 30 rows and merged rows 20 to 29 are returned.
        int fetchLimit = offset + pageSize;

        List<Map<String, Object>> rows = mergedRows(module, keyword, ownerUserId, tenantId, dateRange.startDate(), dateRange.endDate(), fetchLimit, offset, pageSize);
        Map<String, Object> result = new LinkedHashMap<>();
        // This is the normalized value, so an unknown module argument shows up here as all.
        result.put("module", module);
        result.put("keyword", keyword);
        result.put("ownerUserId", ownerUserId);
        result.put("tenantId", tenantId);
        result.put("startDate", dateRange.startDate() == null ? null : dateRange.startDate().toString());
        result.put("endDate", dateRange.endDate() == null ? null : dateRange.endDate().toString());
        result.put("page", page);
        result.put("pageSize", pageSize);
        result.put("rows", rows);
        return result;
    }

    private DateRange resolveDateRange(Map<String, Object> arguments) {
        LocalDate startDate = getDate(arguments, "startDate");
        LocalDate endDate = getDate(arguments, "endDate");
        // Both bounds are optional, and order and span are checked only when both are given, so a
        // one-sided range has no length limit.
        if (startDate != null && endDate != null && startDate.isAfter(endDate)) {
            throw new BusinessException("startDate 不能晚于 endDate");
        }
        if (startDate != null
                && endDate != null
                && ChronoUnit.DAYS.between(startDate, endDate) + 1 > MAX_DATE_RANGE_DAYS) {
            throw new BusinessException("通用搜索最大日期跨度为 " + MAX_DATE_RANGE_DAYS + " 天");
        }
        return new DateRange(startDate, endDate);
    }

    private String normalizeModule(String module) {
        // A blank or missing module means all, and any unrecognized value also falls back to all
        // instead of failing.
        if (!StringUtils.hasText(module)) {
            return "all";
        }
        return switch (module) {
            case "customer", "opportunity", "sales_expansion", "channel_expansion", "daily_report", "checkin", "followup", "todo", "activity" -> module;
            default -> "all";
        };
    }

    private List<Map<String, Object>> mergedRows(String module,
                                                 String keyword,
                                                 Long ownerUserId,
                                                 Long tenantId,
                                                 LocalDate startDate,
                                                 LocalDate endDate,
                                                 int fetchLimit,
                                                 int offset,
                                                 int pageSize) {
        // Each selected module adds up to fetchLimit rows, so with all the list can hold nine
        // times fetchLimit entries before slicing.
        List<Map<String, Object>> rows = new ArrayList<>();
        if (matches(module, "customer")) {
            rows.addAll(sanitizeRows(llmMcpMapper.universalSearchCustomers(keyword, ownerUserId, tenantId, startDate, endDate, fetchLimit)));
        }
        if (matches(module, "opportunity")) {
            rows.addAll(sanitizeRows(llmMcpMapper.universalSearchOpportunities(keyword, ownerUserId, tenantId, startDate, endDate, fetchLimit)));
        }
        if (matches(module, "sales_expansion")) {
            rows.addAll(sanitizeRows(llmMcpMapper.universalSearchSalesExpansions(keyword, ownerUserId, tenantId, startDate, endDate, fetchLimit)));
        }
        if (matches(module, "channel_expansion")) {
            rows.addAll(sanitizeRows(llmMcpMapper.universalSearchChannelExpansions(keyword, ownerUserId, tenantId, startDate, endDate, fetchLimit)));
        }
        if (matches(module, "daily_report")) {
            rows.addAll(sanitizeRows(llmMcpMapper.universalSearchWorkReports(keyword, ownerUserId, tenantId, startDate, endDate, fetchLimit)));
        }
        if (matches(module, "checkin")) {
            rows.addAll(sanitizeRows(llmMcpMapper.universalSearchCheckins(keyword, ownerUserId, tenantId, startDate, endDate, fetchLimit)));
        }
        if (matches(module, "followup")) {
            rows.addAll(sanitizeRows(llmMcpMapper.universalSearchFollowups(keyword, ownerUserId, tenantId, startDate, endDate, fetchLimit)));
        }
        if (matches(module, "todo")) {
            rows.addAll(sanitizeRows(llmMcpMapper.universalSearchTodos(keyword, ownerUserId, tenantId, startDate, endDate, fetchLimit)));
        }
        if (matches(module, "activity")) {
            rows.addAll(sanitizeRows(llmMcpMapper.universalSearchActivities(keyword, ownerUserId, tenantId, startDate, endDate, fetchLimit)));
        }

        // Orders by sortTime text descending, then by id text descending to break ties; a missing
        // sortTime becomes an empty string and sorts after every other value, and ids compare as
        // text, so 9 comes before 10.
        rows.sort(Comparator
                .comparing((Map<String, Object> row) -> sortText(row.get("sortTime")), Comparator.nullsLast(String::compareTo))
                .reversed()
                .thenComparing(row -> String.valueOf(row.get("id")), Comparator.reverseOrder()));
        // Both indexes are clamped to the list size, so a page past the end yields an empty list
        // instead of an exception.
        int fromIndex = Math.min(offset, rows.size());
        int toIndex = Math.min(fromIndex + pageSize, rows.size());
        // Copies the slice so the result is not a view on the full merged list; sortTime is
        // removed only after sorting because it serves ordering alone.
        List<Map<String, Object>> pageRows = new ArrayList<>(rows.subList(fromIndex, toIndex));
        pageRows.forEach(row -> row.remove("sortTime"));
        return pageRows;
    }

    private boolean matches(String requestedModule, String module) {
        return "all".equals(requestedModule) || module.equals(requestedModule);
    }

    private String sortText(Object value) {
        // Never returns null, so missing sortTime values are ordered by the empty string rather
        // than by nullsLast.
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Holds the checked bounds; either may be null when that argument was not given.
     */
    private record DateRange(LocalDate startDate, LocalDate endDate) {
    }

    private final LlmMcpMapper llmMcpMapper;
    private final SpringSecurityTenantProvider tenantProvider;
}
