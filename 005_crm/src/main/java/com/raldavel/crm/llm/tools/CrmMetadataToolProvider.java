/*
 * Exposes a fixed catalog of CRM modules and their field names as an MCP tool, so an LLM can
 * choose the right query tool and its parameters. The tool takes no input. On each call, handle
 * ignores its arguments and builds a new ordered map. That map lists seven modules, the names of
 * four companion tools, and a note on how data permissions apply.
 */
package com.raldavel.crm.llm.tools;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.raldavel.crm.llm.tools.support.PermissionedMcpToolProvider;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class CrmMetadataToolProvider extends PermissionedMcpToolProvider {

    public CrmMetadataToolProvider(ObjectMapper objectMapper) {
        super(objectMapper);
    }

    @Override
    protected String getToolName() {
        return "crm_metadata_catalog";
    }

    @Override
    protected String getToolDescription() {
        return "查看 CRM MCP 支持的模块、字段、报表和字典入口，帮助 LLM 正确选择查询工具和参数。";
    }

    @Override
    protected Map<String, Object> buildInputSchema() {
        // An empty property map gives an object schema with no parameters, so the tool is called
        // without arguments.
        return objectSchema(new LinkedHashMap<>());
    }

    @Override
    protected Object handle(Map<String, Object> arguments) {
        return metadataCatalog();
    }

    /**
     * LinkedHashMap keeps insertion order, so the serialized catalog lists modules first, then the
     * tool names, then the data-scope note.
     */
    private Map<String, Object> metadataCatalog() {
        Map<String, Object> result = new LinkedHashMap<>();
        // Each entry pairs a module code with a display name and the field names the LLM may refer
        // to when building queries for that module.
        result.put("modules", List.of(
                module("customer", "客户", List.of("id", "customerName", "industry", "province", "city", "source", "status", "ownerUserId")),
                module("opportunity", "商机", List.of("id", "opportunityName", "customerName", "amount", "stage", "status", "expectedCloseDate", "ownerUserId")),
                module("daily_report", "工作日报", List.of("id", "reportDate", "userName", "workContent", "tomorrowPlan", "status", "score")),
                module("checkin", "外勤打卡", List.of("id", "checkinDate", "userName", "bizType", "bizName", "locationText", "status")),
                module("sales_expansion", "销售拓客", List.of("id", "candidateName", "mobile", "industry", "stage", "intentLevel", "ownerUserId")),
                module("channel_expansion", "渠道拓客", List.of("id", "channelName", "province", "city", "channelIndustry", "stage", "intentLevel", "ownerUserId")),
                module("followup", "跟进记录", List.of("id", "bizType", "bizId", "bizName", "followupType", "content", "nextAction", "userId"))
        ));
        // These are plain strings; nothing in this method checks that tools with these names are
        // registered.
        result.put("detailTool", "crm_entity_detail");
        result.put("dictTool", "crm_dict_options");
        result.put("searchTool", "crm_universal_search");
        result.put("reportTool", "crm_report_query");
        // This note states that results follow the system's @DataScope permissions and that MCP
        // does not add an extra own-records-only limit for ordinary users.
        result.put("dataScope", "查询结果遵循系统 @DataScope 数据权限；普通用户不再由 MCP 额外强制只能看本人，具体范围由角色/部门/租户权限决定。");
        return result;
    }

    /**
     * Builds one ordered three-key map (code, name, fields) so every module entry has the same
     * shape and key order.
     */
    private Map<String, Object> module(String code, String name, List<String> fields) {
        Map<String, Object> module = new LinkedHashMap<>();
        module.put("code", code);
        module.put("name", name);
        module.put("fields", fields);
        return module;
    }
}
