/*
 * Serves the crm_followup_search tool: it publishes an input schema, validates dates and paging
 * into a QueryContext, and runs one LlmMcpMapper.searchFollowups query whose sanitized rows are
 * returned in a map echoing the effective query. Paging happens in the mapper call, and the tenant
 * is taken from the security context rather than from the arguments.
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
import org.springframework.util.StringUtils;

@Component
public class CrmFollowupSearchToolProvider extends PermissionedMcpToolProvider {

    /**
     * Inclusive day limit, repeated in the schema text and in the error message of buildContext.
     */
    private static final int MAX_DATE_RANGE_DAYS = 366;

    private final LlmMcpMapper llmMcpMapper;
    private final SpringSecurityTenantProvider tenantProvider;

    public CrmFollowupSearchToolProvider(ObjectMapper objectMapper,
                                         LlmMcpMapper llmMcpMapper,
                                         SpringSecurityTenantProvider tenantProvider) {
        super(objectMapper);
        this.llmMcpMapper = llmMcpMapper;
        this.tenantProvider = tenantProvider;
    }

    @Override
    protected String getToolName() {
        return "crm_followup_search";
    }

    @Override
    protected String getToolDescription() {
        return "检索商机/拓客跟进记录。结果遵循系统数据权限。";
    }

    @Override
    protected Map<String, Object> buildInputSchema() {
        Map<String, Object> properties = commonProperties();
        properties.put("bizType", enumStringProperty("跟进业务类型。", List.of("all", "opportunity", "sales", "channel")));
        return objectSchema(properties);
    }

    @Override
    protected Object handle(Map<String, Object> arguments) {
        // Validation runs first so a bad date range throws before the query.
        QueryContext context = buildContext(arguments);
        String bizType = getString(arguments, "bizType");
        // A missing or blank bizType becomes "all"; the value, including any outside the schema's
        // enum, reaches the mapper unchanged.
        if (!StringUtils.hasText(bizType)) {
            bizType = "all";
        }
        Map<String, Object> result = wrap(context);
        // Only sanitizeRows is applied; unlike the expansion tool, no sortTime key is stripped
        // here.
        result.put("rows", sanitizeRows(llmMcpMapper.searchFollowups(
                bizType, getString(arguments, "keyword"), context.startDate(), context.endDate(), context.ownerUserId(),
                context.tenantId(), context.pageSize(), context.offset())));
        return result;
    }

    private QueryContext buildContext(Map<String, Object> arguments) {
        LocalDate startDate = getDate(arguments, "startDate");
        LocalDate endDate = getDate(arguments, "endDate");
        if (startDate != null && endDate != null && startDate.isAfter(endDate)) {
            throw new BusinessException("startDate 不能晚于 endDate");
        }
        // Counted inclusively: DAYS.between of 365 covers 366 days and passes, 366 covers 367 and
        // is rejected; with either date absent no check runs.
        if (startDate != null && endDate != null && ChronoUnit.DAYS.between(startDate, endDate) + 1 > MAX_DATE_RANGE_DAYS) {
            throw new BusinessException("明细查询最大日期跨度为 366 天");
        }
        // pageSize takes precedence; otherwise limit, defaulting to 10, is used, with 50 passed as
        // the bound to both.
        int pageSize = getInt(arguments, "pageSize", getInt(arguments, "limit", 10, 50), 50);
        int page = getPage(arguments);
        return new QueryContext(
                startDate,
                endDate,
                getLong(arguments, "ownerUserId"),
                tenantProvider.getCurrentTenantId(),
                page,
                pageSize,
                getOffset(page, pageSize));
    }

    /**
     * Same echo as the expansion tool but tagged "followup"; absent dates stay null and rows is
     * appended last by handle.
     */
    private Map<String, Object> wrap(QueryContext context) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("type", "followup");
        result.put("ownerUserId", context.ownerUserId());
        result.put("tenantId", context.tenantId());
        result.put("startDate", context.startDate() == null ? null : context.startDate().toString());
        result.put("endDate", context.endDate() == null ? null : context.endDate().toString());
        result.put("page", context.page());
        result.put("pageSize", context.pageSize());
        return result;
    }

    /**
     * Both pageSize and limit are offered because buildContext accepts either.
     */
    private Map<String, Object> commonProperties() {
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("keyword", stringProperty("关键词。"));
        properties.put("startDate", stringProperty("开始日期 YYYY-MM-DD。"));
        properties.put("endDate", stringProperty("结束日期 YYYY-MM-DD，最大跨度 366 天。"));
        properties.put("ownerUserId", integerProperty("目标用户 ID，实际可见范围仍按系统数据权限裁剪。"));
        properties.put("page", integerProperty("页码，默认 1。"));
        properties.put("pageSize", integerProperty("每页条数，默认 10，最大 50。"));
        properties.put("limit", integerProperty("返回条数，默认 10，最大 50。"));
        return properties;
    }

    /**
     * Validated filters and paging, built once per call and read by handle and wrap.
     */
    private record QueryContext(
            LocalDate startDate,
            LocalDate endDate,
            Long ownerUserId,
            Long tenantId,
            int page,
            int pageSize,
            int offset
    ) {
    }
}
