/*
 * Exposes a tool that searches CRM work daily reports for the caller's tenant. A call flows from
 * handle into searchReports, which resolves an inclusive date range, works out paging, reads the
 * tenant id from the security provider and passes all filters to the mapper query. The mapper rows
 * pass through sanitizeRows, and the reply echoes the effective dates, user and paging beside the
 * rows.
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
public class WorkReportSearchToolProvider extends PermissionedMcpToolProvider {

    /**
     * Counted inclusively, so 2024-01-01 to 2024-01-31 is 31 days and allowed, while ending on
     * 02-01 gives 32 and is rejected.
     */
    private static final int MAX_DATE_RANGE_DAYS = 31;

    private final LlmMcpMapper llmMcpMapper;
    private final SpringSecurityTenantProvider tenantProvider;

    public WorkReportSearchToolProvider(ObjectMapper objectMapper,
                                        LlmMcpMapper llmMcpMapper,
                                        SpringSecurityTenantProvider tenantProvider) {
        super(objectMapper);
        this.llmMcpMapper = llmMcpMapper;
        this.tenantProvider = tenantProvider;
    }

    @Override
    protected String getToolName() {
        return "crm_work_report_search";
    }

    @Override
    protected String getToolDescription() {
        return "检索 CRM 工作日报。结果遵循系统数据权限。";
    }

    @Override
    protected Map<String, Object> buildInputSchema() {
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("startDate", stringProperty("开始日期，格式 YYYY-MM-DD；不传默认最近 7 天。"));
        properties.put("endDate", stringProperty("结束日期，格式 YYYY-MM-DD；最大跨度 31 天。"));
        properties.put("userId", integerProperty("查询指定用户日报，实际可见范围仍按系统数据权限裁剪。"));
        properties.put("keyword", stringProperty("关键词，匹配用户姓名、账号、今日工作、明日计划。"));
        properties.put("status", stringProperty("日报状态，例如 submitted/read/reviewed。"));
        properties.put("page", integerProperty("页码，默认 1。"));
        properties.put("pageSize", integerProperty("每页条数，默认 10，最大 50。"));
        properties.put("limit", integerProperty("返回条数，默认 10，最大 50。"));
        return objectSchema(properties);
    }

    @Override
    protected Object handle(Map<String, Object> arguments) {
        return searchReports(arguments);
    }

    private Map<String, Object> searchReports(Map<String, Object> arguments) {
        Long targetUserId = getLong(arguments, "userId");
        DateRange dateRange = resolveDateRange(arguments);
        // pageSize wins when given; the limit argument, defaulting to 10, is only its fallback,
        // and 50 is passed as the cap to both lookups.
        int pageSize = getInt(arguments, "pageSize", getInt(arguments, "limit", 10, 50), 50);
        int page = getPage(arguments);
        String keyword = getString(arguments, "keyword");
        String status = getString(arguments, "status");
        // The tenant comes from the security context, not from the arguments, so a caller cannot
        // pick another tenant's reports.
        Long tenantId = tenantProvider.getCurrentTenantId();
        // The offset is derived from page and pageSize, so page numbering and the page size must
        // agree with what is echoed back below.
        List<Map<String, Object>> rows = sanitizeRows(llmMcpMapper.searchWorkReports(
                dateRange.startDate(),
                dateRange.endDate(),
                targetUserId,
                tenantId,
                keyword,
                status,
                pageSize,
                getOffset(page, pageSize)
        ));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("startDate", dateRange.startDate().toString());
        result.put("endDate", dateRange.endDate().toString());
        // May be null when no userId was supplied; it is echoed as given, not as narrowed by data
        // permissions.
        result.put("userId", targetUserId);
        result.put("page", page);
        result.put("pageSize", pageSize);
        result.put("rows", rows);
        return result;
    }

    private DateRange resolveDateRange(Map<String, Object> arguments) {
        LocalDate startDate = getDate(arguments, "startDate");
        LocalDate endDate = getDate(arguments, "endDate");
        // With no dates, the default is seven inclusive days ending today: today minus 6 through
        // today.
        if (startDate == null && endDate == null) {
            endDate = LocalDate.now();
            startDate = endDate.minusDays(6);
        } else if (startDate == null) {
            // A single bound is widened to seven inclusive days in the other direction.
            startDate = endDate.minusDays(6);
        } else if (endDate == null) {
            endDate = startDate.plusDays(6);
        }
        // Checked after defaults are filled, so an inverted explicit pair fails before the span
        // check.
        if (startDate.isAfter(endDate)) {
            throw new BusinessException("startDate 不能晚于 endDate");
        }
        // Adding 1 makes equal start and end count as one day.
        long days = ChronoUnit.DAYS.between(startDate, endDate) + 1;
        if (days > MAX_DATE_RANGE_DAYS) {
            throw new BusinessException("日报查询最大日期跨度为 31 天");
        }
        return new DateRange(startDate, endDate);
    }

    private record DateRange(LocalDate startDate, LocalDate endDate) {
    }
}
