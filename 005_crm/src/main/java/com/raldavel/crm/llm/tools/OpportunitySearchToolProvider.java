/*
 * Searches opportunities for the current tenant by keyword, stage, owner and archive flag, one
 * page at a time. searchOpportunities reads the arguments and takes the tenant from the security
 * context. It passes the page size and computed offset straight to a single mapper query, so
 * paging happens in the query rather than in memory. The rows are run through sanitizeRows and
 * returned with the effective paging values.
 */
package com.raldavel.crm.llm.tools;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.raldavel.crm.llm.mapper.LlmMcpMapper;
import com.raldavel.crm.llm.tools.support.PermissionedMcpToolProvider;
import com.garmeria.security.SpringSecurityTenantProvider;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * CRM 商机检索工具：按关键词、阶段和负责人搜索当前可见商机。
 */
@Component
public class OpportunitySearchToolProvider extends PermissionedMcpToolProvider {
    /**
     * 注入 CRM 查询 Mapper。
     *
     * @param objectMapper JSON 工具
     * @param llmMcpMapper CRM 查询 Mapper
     * @param tenantProvider 租户上下文
     */
    public OpportunitySearchToolProvider(ObjectMapper objectMapper,
                                         LlmMcpMapper llmMcpMapper,
                                         SpringSecurityTenantProvider tenantProvider) {
        super(objectMapper);
        this.llmMcpMapper = llmMcpMapper;
        this.tenantProvider = tenantProvider;
    }

    @Override
    protected String getToolName() {
        return "crm_opportunity_search";
    }

    @Override
    protected String getToolDescription() {
        return "检索 CRM 商机。结果遵循系统数据权限。";
    }

    @Override
    protected Map<String, Object> buildInputSchema() {
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("keyword", stringProperty("关键词，匹配商机名称、编号、客户名称、项目地、业绩归属地、产品类型。"));
        // The listed stage codes are only examples; searchOpportunities passes stage through as
        // given, without checking it against them.
        properties.put("stage", stringProperty("商机阶段编码，例如 initial_contact/solution_discussion/bidding/business_negotiation/won/lost。"));
        properties.put("ownerUserId", integerProperty("商机负责人用户 ID，实际可见范围仍按系统数据权限裁剪。"));
        properties.put("includeArchived", booleanProperty("是否包含已签单商机，默认 false。"));
        properties.put("page", integerProperty("页码，默认 1。"));
        properties.put("pageSize", integerProperty("每页条数，默认 10，最大 50。"));
        properties.put("limit", integerProperty("返回条数，默认 10，最大 50。"));
        return objectSchema(properties);
    }

    @Override
    protected Object handle(Map<String, Object> arguments) {
        return searchOpportunities(arguments);
    }

    private Map<String, Object> searchOpportunities(Map<String, Object> arguments) {
        Long ownerUserId = getLong(arguments, "ownerUserId");
        // pageSize takes precedence over limit, which supplies the default of 10 when pageSize is
        // missing; 50 is passed as the ceiling to both reads.
        int pageSize = getInt(arguments, "pageSize", getInt(arguments, "limit", 10, 50), 50);
        int page = getPage(arguments);
        String keyword = getString(arguments, "keyword");
        String stage = getString(arguments, "stage");
        // Defaults to false when absent, matching the schema description.
        boolean includeArchived = getBoolean(arguments, "includeArchived", false);
        Long tenantId = tenantProvider.getCurrentTenantId();
        // The argument order must match the mapper signature: owner, tenant, keyword, stage,
        // archive flag, page size, then offset.
        List<Map<String, Object>> rows = sanitizeRows(llmMcpMapper.searchOpportunities(ownerUserId, tenantId, keyword, stage, includeArchived, pageSize, getOffset(page, pageSize)));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("ownerUserId", ownerUserId);
        result.put("tenantId", tenantId);
        result.put("page", page);
        result.put("pageSize", pageSize);
        result.put("rows", rows);
        return result;
    }

    private final LlmMcpMapper llmMcpMapper;
    private final SpringSecurityTenantProvider tenantProvider;
}
