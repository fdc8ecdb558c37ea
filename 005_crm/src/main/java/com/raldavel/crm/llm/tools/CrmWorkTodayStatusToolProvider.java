/*
 * Reports one user's work status for one day, defaulting the user to the current login and the
 * date to today. handle fills in both values, reads the tenant from the security context, and
 * fetches one status row through the mapper. It then wraps that row with the effective inputs and
 * a found flag.
 */
package com.raldavel.crm.llm.tools;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.raldavel.crm.common.BusinessException;
import com.raldavel.crm.llm.mapper.LlmMcpMapper;
import com.raldavel.crm.llm.tools.support.PermissionedMcpToolProvider;
import com.garmeria.security.SpringSecurityTenantProvider;
import com.garmeria.security.SpringSecurityUserProvider;

import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * CRM 今日工作状态工具：查询指定用户在指定日期的日报、打卡和待办情况。
 */
@Component
public class CrmWorkTodayStatusToolProvider extends PermissionedMcpToolProvider {
    /**
     * 注入 CRM 查询 Mapper。
     *
     * @param objectMapper JSON 工具
     * @param llmMcpMapper CRM 查询 Mapper
     * @param userProvider 用户上下文
     * @param tenantProvider 租户上下文
     */
    public CrmWorkTodayStatusToolProvider(ObjectMapper objectMapper,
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
        return "crm_work_today_status";
    }

    @Override
    protected String getToolDescription() {
        return "查询指定用户或当前用户某天的工作状态，包括日报提交、外勤打卡、待办数量。结果遵循系统数据权限。";
    }

    @Override
    protected Map<String, Object> buildInputSchema() {
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("targetUserId", integerProperty("目标用户 ID，不传默认当前登录用户。实际可见范围仍按系统数据权限裁剪。"));
        properties.put("queryDate", stringProperty("查询日期 YYYY-MM-DD，不传默认今天。"));
        return objectSchema(properties);
    }

    @Override
    protected Object handle(Map<String, Object> arguments) {
        Long targetUserId = getLong(arguments, "targetUserId");
        if (targetUserId == null) {
            targetUserId = userProvider.getCurrentUserId();
        }
        // Rejects a missing current user as well as an explicit zero or negative targetUserId.
        if (targetUserId == null || targetUserId <= 0) {
            throw new BusinessException("未获取到目标用户");
        }
        LocalDate queryDate = getDate(arguments, "queryDate");
        if (queryDate == null) {
            // LocalDate.now() uses the JVM default time zone, so near midnight "today" depends on
            // the server's zone.
            queryDate = LocalDate.now();
        }
        // The tenant is never read from the arguments, only from the security context.
        Long tenantId = tenantProvider.getCurrentTenantId();
        Map<String, Object> row = llmMcpMapper.selectWorkTodayStatus(targetUserId, tenantId, queryDate);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("targetUserId", targetUserId);
        result.put("tenantId", tenantId);
        result.put("queryDate", queryDate.toString());
        // found is false both for a null row and for an empty one.
        result.put("found", row != null && !row.isEmpty());
        // The null check must come first because List.of rejects null elements; an empty row still
        // goes through sanitizeRows, so status can be set while found is false.
        result.put("status", row == null ? null : sanitizeRows(List.of(row)).get(0));
        return result;
    }

    private final LlmMcpMapper llmMcpMapper;
    private final SpringSecurityUserProvider userProvider;
    private final SpringSecurityTenantProvider tenantProvider;
}
