/*
 * Serves the crm_entity_detail tool. It validates an entity type and id, loads one row for the
 * current tenant through the mapper, and can attach lists of related rows. The detail method
 * dispatches on the type string, and related repeats that dispatch for child records. Both
 * switches and the enum in buildInputSchema must list the same type codes. The tenant id is read
 * once per call and passed to every query.
 */
package com.raldavel.crm.llm.tools;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.raldavel.crm.common.BusinessException;
import com.raldavel.crm.llm.mapper.LlmMcpMapper;
import com.raldavel.crm.llm.tools.support.PermissionedMcpToolProvider;
import com.garmeria.security.SpringSecurityTenantProvider;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class CrmEntityDetailToolProvider extends PermissionedMcpToolProvider {
    private final LlmMcpMapper llmMcpMapper;
    private final SpringSecurityTenantProvider tenantProvider;

    public CrmEntityDetailToolProvider(
            ObjectMapper objectMapper,
            LlmMcpMapper llmMcpMapper,
            SpringSecurityTenantProvider tenantProvider) {
        super(objectMapper);
        this.llmMcpMapper = llmMcpMapper;
        this.tenantProvider = tenantProvider;
    }

    @Override
    protected String getToolName() {
        return "crm_entity_detail";
    }

    @Override
    protected String getToolDescription() {
        return "根据实体类型和 ID 查询完整详情。结果遵循系统数据权限。";
    }

    @Override
    protected Map<String, Object> buildInputSchema() {
        Map<String, Object> properties = new LinkedHashMap<>();
        // Every value listed here needs a case in detail's switch. A value without one reaches the
        // default branch and is rejected with an error.
        properties.put("entityType", enumStringProperty("实体类型。", List.of(
                "customer", "opportunity", "daily_report", "checkin",
                "sales_expansion", "channel_expansion", "todo")));
        properties.put("id", integerProperty("实体 ID。"));
        properties.put("includeRelated", booleanProperty("是否返回关联明细，默认 true。"));
        properties.put("relatedLimit", integerProperty("每类关联明细返回条数，默认 10，最大 50。"));
        return objectSchema(properties);
    }

    @Override
    protected Object handle(Map<String, Object> arguments) {
        return detail(arguments);
    }

    private Map<String, Object> detail(Map<String, Object> arguments) {
        String entityType = getString(arguments, "entityType");
        Long id = getLong(arguments, "id");
        if (!StringUtils.hasText(entityType)) {
            throw new BusinessException("entityType 不能为空");
        }
        // A null, zero or negative id is rejected before the tenant lookup or any query runs.
        if (id == null || id <= 0) {
            throw new BusinessException("id 必须是有效数字");
        }
        // Resolving the tenant once means the detail row and its related lists are all filtered by
        // the same tenant.
        Long tenantId = tenantProvider.getCurrentTenantId();
        Map<String, Object> row = switch (entityType) {
            case "customer" -> llmMcpMapper.selectCustomerDetail(id, tenantId);
            case "opportunity" -> llmMcpMapper.selectOpportunityDetail(id, tenantId);
            case "daily_report" -> llmMcpMapper.selectWorkReportDetail(id, tenantId);
            case "checkin" -> llmMcpMapper.selectCheckinDetail(id, tenantId);
            case "sales_expansion" -> llmMcpMapper.selectSalesExpansionDetail(id, tenantId);
            case "channel_expansion" -> llmMcpMapper.selectChannelExpansionDetail(id, tenantId);
            case "todo" -> llmMcpMapper.selectTodoDetail(id, tenantId);
            // An unknown type throws rather than returning a result with found set to false. Only
            // a recognised type with no matching row produces found=false.
            default -> throw new BusinessException("不支持的 entityType：" + entityType);
        };
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("entityType", entityType);
        result.put("id", id);
        result.put("tenantId", tenantId);
        // A null row and an empty map both count as not found. In the empty case detail still
        // holds the sanitized empty map.
        result.put("found", row != null && !row.isEmpty());
        // The single row is wrapped in a list so sanitizeRows can process it, and the one result
        // is taken back out.
        result.put("detail", row == null ? null : sanitizeRows(List.of(row)).get(0));
        // The related key is added only for a found row and when includeRelated is not false. When
        // the row is missing, the key is absent rather than empty.
        if (row != null && !row.isEmpty() && getBoolean(arguments, "includeRelated", true)) {
            result.put("related", related(entityType, id, tenantId, getInt(arguments, "relatedLimit", 10, 50)));
        }
        return result;
    }

    /**
     * Each related list is capped at limit rows. For example, with the default relatedLimit of 10,
     * a sales expansion returns at most 10 followups and at most 10 opportunities.
     */
    private Map<String, Object> related(String entityType, Long id, Long tenantId, int limit) {
        Map<String, Object> related = new LinkedHashMap<>();
        switch (entityType) {
            case "customer" -> related.put("opportunities", sanitizeRows(llmMcpMapper.selectCustomerOpportunities(id, tenantId, limit)));
            case "opportunity" -> related.put("followups", sanitizeRows(llmMcpMapper.selectOpportunityFollowups(id, tenantId, limit)));
            case "daily_report" -> related.put("comments", sanitizeRows(llmMcpMapper.selectWorkReportComments(id, tenantId, limit)));
            case "sales_expansion" -> {
                related.put("followups", sanitizeRows(llmMcpMapper.selectSalesExpansionFollowups(id, tenantId, limit)));
                related.put("opportunities", sanitizeRows(llmMcpMapper.selectSalesExpansionOpportunities(id, tenantId, limit)));
            }
            // A channel expansion runs three queries, so it can return up to three times limit
            // related rows in total.
            case "channel_expansion" -> {
                related.put("contacts", sanitizeRows(llmMcpMapper.selectChannelExpansionContacts(id, tenantId, limit)));
                related.put("followups", sanitizeRows(llmMcpMapper.selectChannelExpansionFollowups(id, tenantId, limit)));
                related.put("opportunities", sanitizeRows(llmMcpMapper.selectChannelExpansionOpportunities(id, tenantId, limit)));
            }
            default -> {
                // checkin and todo have no related rows
            }
        }
        return related;
    }
}
