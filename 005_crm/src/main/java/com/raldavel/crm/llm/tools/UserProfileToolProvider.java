/*
 * Returns the logged-in user's profile with the current tenant, roles and organizations added.
 * getProfile gets the user id from the security context and loads the base profile. It then copies
 * that profile and adds tenant-scoped role and org lists. The tool takes no arguments.
 */
package com.raldavel.crm.llm.tools;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.raldavel.crm.common.BusinessException;
import com.raldavel.crm.llm.mapper.LlmMcpMapper;
import com.raldavel.crm.llm.tools.support.PermissionedMcpToolProvider;
import com.garmeria.security.SpringSecurityTenantProvider;
import com.garmeria.security.SpringSecurityUserProvider;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * CRM 用户画像工具：返回当前登录用户的账号、姓名、手机号、角色和部门。
 */
@Component
public class UserProfileToolProvider extends PermissionedMcpToolProvider {
    /**
     * 注入 CRM 查询 Mapper。
     *
     * @param objectMapper JSON 工具
     * @param llmMcpMapper CRM 查询 Mapper
     * @param userProvider 用户上下文
     * @param tenantProvider 租户上下文
     */
    public UserProfileToolProvider(ObjectMapper objectMapper,
                                   LlmMcpMapper llmMcpMapper,
                                   SpringSecurityUserProvider userProvider,
                                   SpringSecurityTenantProvider tenantProvider) {
        super(objectMapper);
        this.llmMcpMapper = llmMcpMapper;
        this.userProvider = userProvider;
        this.tenantProvider = tenantProvider;
    }

    @Override
    protected String getToolName() {
        return "crm_user_profile";
    }

    @Override
    protected String getToolDescription() {
        return "读取当前登录用户的 CRM 画像，包括账号、姓名、手机号、角色、部门和当前租户。";
    }

    @Override
    protected Map<String, Object> buildInputSchema() {
        // The empty property map means the tool ignores any arguments it is given.
        return objectSchema(new LinkedHashMap<>());
    }

    @Override
    protected Object handle(Map<String, Object> arguments) {
        return getProfile(arguments);
    }

    private Map<String, Object> getProfile(Map<String, Object> arguments) {
        Long userId = userProvider.getCurrentUserId();
        // Fails fast, before any query runs, when there is no usable user id.
        if (userId == null || userId <= 0) {
            throw new BusinessException("未获取到当前用户");
        }
        Map<String, Object> profile = llmMcpMapper.selectUserProfile(userId);
        // An empty profile map is treated the same as a missing user.
        if (profile == null || profile.isEmpty()) {
            throw new BusinessException("未找到当前用户信息");
        }
        // Copies into a LinkedHashMap so the added keys do not change the mapper's map and the
        // profile columns keep their order; put replaces any profile column named currentTenantId,
        // roles or orgs.
        Map<String, Object> result = new LinkedHashMap<>(profile);
        Long tenantId = tenantProvider.getCurrentTenantId();
        result.put("currentTenantId", tenantId);
        // The profile lookup uses only userId, while roles and orgs are also filtered by the
        // current tenant.
        result.put("roles", llmMcpMapper.selectUserRoles(userId, tenantId));
        result.put("orgs", llmMcpMapper.selectUserOrgs(userId, tenantId));
        return result;
    }

    private final LlmMcpMapper llmMcpMapper;
    private final SpringSecurityUserProvider userProvider;
    private final SpringSecurityTenantProvider tenantProvider;
}
