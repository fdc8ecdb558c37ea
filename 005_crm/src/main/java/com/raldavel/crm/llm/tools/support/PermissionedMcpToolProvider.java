/*
 * Wraps the tool built by the parent provider so that each invocation first checks the Spring
 * Security context for a LoginUser with positive user and tenant IDs, then passes the same
 * arguments to the original handler. Subclasses can run query result rows through sanitizeRows,
 * which drops byte-array columns and turns ID longs, SQL date and time values and SQL arrays into
 * values suitable for JSON output.
 */
package com.raldavel.crm.llm.tools.support;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garmeria.llm.McpTool;
import com.garmeria.llm.tools.support.AbstractMcpToolProvider;
import com.garmeria.security.LoginUser;
import com.raldavel.crm.common.BusinessException;
import com.raldavel.crm.common.CrmIdJacksonConfig;

import java.sql.Array;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * CRM MCP 工具基类：每次调用前要求已认证的用户和有效租户，并把查询结果转换为可直接输出 JSON 的行。
 */
public abstract class PermissionedMcpToolProvider extends AbstractMcpToolProvider {

    protected final ObjectMapper objectMapper;

    protected PermissionedMcpToolProvider(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public McpTool buildTool() {
        McpTool tool = super.buildTool();
        // The check runs inside the new handler rather than in buildTool, so it uses whatever
        // authentication is current when the tool is called; name, description and schema are
        // copied unchanged.
        return new McpTool(tool.getName(), tool.getDescription(), tool.getInputSchema(), arguments -> {
            requireLoginUser();
            return tool.getHandler().apply(arguments);
        });
    }

    /**
     * Rejects a missing authentication, a principal that is not a LoginUser, and a null or
     * non-positive user or tenant ID, all with the same BusinessException; for example, a tenant
     * ID of 0 fails.
     */
    private void requireLoginUser() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null || !(authentication.getPrincipal() instanceof LoginUser loginUser)
                || loginUser.getUserId() == null || loginUser.getUserId() <= 0
                || loginUser.getTenantId() == null || loginUser.getTenantId() <= 0) {
            throw new BusinessException("MCP 工具需要有效的认证用户和租户");
        }
    }

    /**
     * Builds a new list with one LinkedHashMap per input row, keeping row order and key order. A
     * null input gives an empty list, and a null row becomes an empty map instead of being
     * skipped, so the row count is kept.
     */
    protected List<Map<String, Object>> sanitizeRows(List<Map<String, Object>> rows) {
        List<Map<String, Object>> result = new ArrayList<>();
        if (rows == null) {
            return result;
        }
        for (Map<String, Object> row : rows) {
            Map<String, Object> sanitized = new LinkedHashMap<>();
            if (row != null) {
                row.forEach((key, value) -> {
                    // A byte[] value is left out entirely, so its key is absent from the output
                    // row rather than mapped to null.
                    if (!(value instanceof byte[])) {
                        sanitized.put(key, sanitizeValue(key, value));
                    }
                });
            }
            result.add(sanitized);
        }
        return result;
    }

    /**
     * The checks run in order and the first match wins; values of any other type, and null, are
     * returned unchanged.
     */
    private Object sanitizeValue(String key, Object value) {
        // Only a Long under the key "id" (any case) or a key ending in exactly "Id" gets the ID
        // conversion; "ownerUserId" qualifies, "owner_user_id" does not, and an Integer id is left
        // as is.
        if (value instanceof Long id && key != null && ("id".equalsIgnoreCase(key) || key.endsWith("Id"))) {
            return CrmIdJacksonConfig.toJsonCompatibleValue(id);
        }
        // A Timestamp goes through LocalDateTime, so the text is ISO-8601 local date-time with no
        // zone.
        if (value instanceof Timestamp timestamp) {
            return timestamp.toLocalDateTime().toString();
        }
        if (value instanceof LocalDateTime || value instanceof OffsetDateTime) {
            return value.toString();
        }
        if (value instanceof java.sql.Date date) {
            return date.toLocalDate().toString();
        }
        if (value instanceof Time time) {
            return time.toLocalTime().toString();
        }
        if (value instanceof Array array) {
            try {
                // The cast expects the driver to return an object array; a SQLException while
                // reading it becomes a BusinessException.
                return Arrays.asList((Object[]) array.getArray());
            } catch (SQLException e) {
                throw new BusinessException("MCP 查询结果解析失败");
            }
        }
        return value;
    }
}
