/*
 * Pages through CRM to-do items for the current tenant using a single LlmMcpMapper query. Items
 * can be filtered by keyword, status, priority, business type, due-date range and owner. handle
 * validates the optional date range, resolves paging, reads the tenant from the security context
 * and runs the search. It returns the rows after sanitizeRows, together with the effective filters
 * and paging.
 */
package com.raldavel.crm.llm.tools;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.raldavel.crm.common.BusinessException;
import com.raldavel.crm.llm.mapper.LlmMcpMapper;
import com.raldavel.crm.llm.tools.support.PermissionedMcpToolProvider;
import com.garmeria.security.SpringSecurityTenantProvider;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class CrmTodoSearchToolProvider extends PermissionedMcpToolProvider {

    private static final int MAX_DATE_RANGE_DAYS = 366;

    private final LlmMcpMapper llmMcpMapper;
    private final SpringSecurityTenantProvider tenantProvider;

    public CrmTodoSearchToolProvider(
            ObjectMapper objectMapper,
            LlmMcpMapper llmMcpMapper,
            SpringSecurityTenantProvider tenantProvider) {
        super(objectMapper);
        this.llmMcpMapper = llmMcpMapper;
        this.tenantProvider = tenantProvider;
    }

    @Override
    protected String getToolName() {
        return "crm_todo_search";
    }

    @Override
    protected String getToolDescription() {
        return "分页检索 CRM 待办事项，可按人员、状态、优先级、业务类型、截止日期和关键词过滤。结果遵循系统数据权限。";
    }

    @Override
    protected Map<String, Object> buildInputSchema() {
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("keyword", stringProperty("关键词，匹配待办标题、业务类型、人员名称。"));
        properties.put("status", enumStringProperty("待办状态。", List.of("todo", "done", "canceled")));
        properties.put("priority", enumStringProperty("优先级。", List.of("high", "medium", "low")));
        properties.put("bizType", enumStringProperty("业务类型。", List.of("opportunity", "expansion", "report", "other")));
        properties.put("startDate", stringProperty("截止日期开始 YYYY-MM-DD。"));
        properties.put("endDate", stringProperty("截止日期结束 YYYY-MM-DD，最大跨度 366 天。"));
        properties.put("ownerUserId", integerProperty("待办所属用户 ID，实际可见范围仍按系统数据权限裁剪。"));
        properties.put("page", integerProperty("页码，默认 1。"));
        properties.put("pageSize", integerProperty("每页条数，默认 10，最大 50。"));
        properties.put("limit", integerProperty("返回条数，默认 10，最大 50。"));
        return objectSchema(properties);
    }

    @Override
    protected Object handle(Map<String, Object> arguments) {
        LocalDate startDate = getDate(arguments, "startDate");
        LocalDate endDate = getDate(arguments, "endDate");
        // Unlike the report query tool, this one gives the dates no defaults: either bound may be
        // missing and is passed on as null. The order and span checks apply only when both dates
        // are given.
        if (startDate != null && endDate != null && startDate.isAfter(endDate)) {
            throw new BusinessException("startDate 不能晚于 endDate");
        }
        // Uses the same inclusive count as the report tool: bounds 365 days apart give 366 and
        // pass, and bounds 366 days apart give 367 and fail.
        if (startDate != null && endDate != null
                && ChronoUnit.DAYS.between(startDate, endDate) + 1 > MAX_DATE_RANGE_DAYS) {
            throw new BusinessException("待办查询最大日期跨度为 366 天");
        }
        // pageSize falls back to limit, and limit falls back to 10 here rather than the report
        // tool's 20.
        int pageSize = getInt(arguments, "pageSize", getInt(arguments, "limit", 10, 50), 50);
        int page = getPage(arguments);
        // The tenant comes from the security context, because the schema offers no tenant
        // argument.
        Long tenantId = tenantProvider.getCurrentTenantId();
        Long ownerUserId = getLong(arguments, "ownerUserId");
        // Arguments must follow the mapper's parameter order. keyword, status, priority and
        // bizType are passed as read, possibly null, with no check here against the schema enums.
        List<Map<String, Object>> rows = llmMcpMapper.searchTodos(
                getString(arguments, "keyword"),
                getString(arguments, "status"),
                getString(arguments, "priority"),
                getString(arguments, "bizType"),
                startDate,
                endDate,
                ownerUserId,
                tenantId,
                pageSize,
                getOffset(page, pageSize));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("ownerUserId", ownerUserId);
        result.put("tenantId", tenantId);
        // The null checks let an open-ended range show as null in the result instead of failing on
        // toString.
        result.put("startDate", startDate == null ? null : startDate.toString());
        result.put("endDate", endDate == null ? null : endDate.toString());
        result.put("page", page);
        result.put("pageSize", pageSize);
        result.put("rows", sanitizeRows(rows));
        return result;
    }
}
