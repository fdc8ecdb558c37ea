/*
 * Searches the current tenant's users, organizations and roles for an LLM tool call. handle first
 * validates scope and status and derives page, pageSize and offset through base-class helpers. It
 * then reads the tenant id from the security context. Depending on scope, it runs one to three
 * mapper queries with the same keyword, tenant, page size and offset, and passes each result
 * through sanitizeRows. The result echoes the effective parameters and contains only the keys of
 * the categories that were queried.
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

/**
 * 组织 + 用户 + 角色查询 —— 独立工具入口.
 *
 * 可通过 scope={all|user|org|role} 限定查询范围, 默认 all.
 */
@Component
public class CrmOrgUserSearchToolProvider extends PermissionedMcpToolProvider {

    private final LlmMcpMapper llmMcpMapper;
    private final SpringSecurityTenantProvider tenantProvider;

    public CrmOrgUserSearchToolProvider(ObjectMapper objectMapper,
                                         LlmMcpMapper llmMcpMapper,
                                         SpringSecurityTenantProvider tenantProvider) {
        super(objectMapper);
        this.llmMcpMapper = llmMcpMapper;
        this.tenantProvider = tenantProvider;
    }

    @Override
    protected String getToolName() {
        return "crm_org_user_search";
    }

    @Override
    protected String getToolDescription() {
        return "查询 CRM 组织、角色、用户通讯录信息。用户结果遵循系统数据权限，组织和角色按当前租户裁剪。";
    }

    @Override
    protected Map<String, Object> buildInputSchema() {
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("scope", enumStringProperty("查询范围。", List.of("all", "user", "org", "role")));
        properties.put("keyword", stringProperty("关键词，匹配用户账号/姓名/手机号/邮箱、组织名称、角色名称或编码。"));
        // Only the user query receives status; organization and role searches ignore it.
        properties.put("status", integerProperty("用户状态，1 正常，0 停用。不传则不过滤。"));
        properties.put("page", integerProperty("页码，默认 1。"));
        properties.put("pageSize", integerProperty("每类返回条数，默认 10，最大 50。"));
        // limit is an alias for pageSize; handle gives pageSize precedence when both are sent.
        properties.put("limit", integerProperty("每类返回条数，默认 10，最大 50。"));
        return objectSchema(properties);
    }

    @Override
    protected Object handle(Map<String, Object> arguments) {
        String scope = getString(arguments, "scope");
        // A missing scope defaults to all. Any other unknown value is rejected before any query
        // runs.
        if (scope == null) {
            scope = "all";
        }
        if (!List.of("all", "user", "org", "role").contains(scope)) {
            throw new BusinessException("scope 只支持 all/user/org/role");
        }

        // The limit value, read with a fallback of 10, becomes the fallback for pageSize, and the
        // trailing 50 matches the documented maximum. For example, only limit=20 gives pageSize
        // 20, while pageSize=5 with limit=30 gives 5.
        int pageSize = getInt(arguments, "pageSize", getInt(arguments, "limit", 10, 50), 50);
        int page = getPage(arguments);
        // The same offset is used for every category, so page 2 skips the first pageSize rows of
        // each list separately.
        int offset = getOffset(page, pageSize);
        String keyword = getString(arguments, "keyword");
        Long statusValue = getLong(arguments, "status");
        Integer status = null;
        if (statusValue != null) {
            // Only 0 or 1 are accepted. For example, status=2 throws before any query runs. A
            // valid value is narrowed to Integer for the mapper.
            if (statusValue != 0 && statusValue != 1) {
                throw new BusinessException("status 只支持 0 或 1");
            }
            status = statusValue.intValue();
        }

        // 从 Spring Security context 拿当前租户, 作为 mapper 的 tenantId 条件.
        Long tenantId = tenantProvider.getCurrentTenantId();

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("scope", scope);
        result.put("keyword", keyword);
        // The tenant id used for filtering is returned, so the caller can see which tenant the
        // rows came from.
        result.put("tenantId", tenantId);
        result.put("page", page);
        result.put("pageSize", pageSize);

        // The three blocks are independent. With all, three queries run and the result gains
        // users, orgs and roles. A single scope adds only its own key.
        if ("all".equals(scope) || "user".equals(scope)) {
            result.put("users", sanitizeRows(llmMcpMapper.searchOrgUsers(keyword, status, tenantId, pageSize, offset)));
        }
        if ("all".equals(scope) || "org".equals(scope)) {
            result.put("orgs", sanitizeRows(llmMcpMapper.searchOrganizations(keyword, tenantId, pageSize, offset)));
        }
        if ("all".equals(scope) || "role".equals(scope)) {
            result.put("roles", sanitizeRows(llmMcpMapper.searchRoles(keyword, tenantId, pageSize, offset)));
        }
        return result;
    }
}
