/*
 * Answers the crm_report_catalog tool call with a fixed description of the CRM query capabilities.
 * The description covers one cross-module search tool, the detail and metadata tools, the report
 * types accepted by the report query tool, and a note on data-scope filtering. It takes no input,
 * and each call builds and returns the same nested map of names and descriptions.
 */
package com.raldavel.crm.llm.tools;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.raldavel.crm.llm.tools.support.PermissionedMcpToolProvider;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class CrmReportCatalogToolProvider extends PermissionedMcpToolProvider {

    public CrmReportCatalogToolProvider(ObjectMapper objectMapper) {
        super(objectMapper);
    }

    @Override
    protected String getToolName() {
        return "crm_report_catalog";
    }

    @Override
    protected String getToolDescription() {
        return "列出当前 MCP 支持的 CRM 查询/报表能力。";
    }

    @Override
    protected Map<String, Object> buildInputSchema() {
        // An empty property map gives a schema with no parameters, which matches handle never
        // reading its arguments.
        return objectSchema(new LinkedHashMap<>());
    }

    @Override
    protected Object handle(Map<String, Object> arguments) {
        // LinkedHashMap keeps the sections in insertion order (searchTool, detailTools,
        // metadataTools, reportTypes, security) when serialized. Map.of and List.of reject null
        // keys or values, so every entry here must stay a non-null literal.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("searchTool", Map.of(
                "name", "crm_universal_search",
                "description", "跨模块搜索客户、商机、拓客、日报、打卡、跟进、待办。"));
        result.put("detailTools", List.of(
                Map.of("name", "crm_user_profile", "description", "当前用户画像"),
                Map.of("name", "crm_entity_detail", "description", "按实体类型和 ID 查询详情"),
                Map.of("name", "crm_work_report_search", "description", "日报明细检索"),
                Map.of("name", "crm_opportunity_search", "description", "商机明细检索"),
                Map.of("name", "crm_customer_search", "description", "客户明细检索"),
                Map.of("name", "crm_checkin_search", "description", "外勤打卡明细检索"),
                Map.of("name", "crm_expansion_search", "description", "销售/渠道拓客明细检索"),
                Map.of("name", "crm_followup_search", "description", "商机/拓客跟进明细检索")));
        result.put("metadataTools", List.of(
                Map.of("name", "crm_metadata_catalog", "description", "模块、字段、工具能力目录"),
                Map.of("name", "crm_dict_options", "description", "系统字典类型和选项")));
        // These nine reportType values mirror the enum and switch in the report query tool, so a
        // report type added there must also be added here for this catalog to list it.
        result.put("reportTypes", List.of(
                Map.of("reportType", "dashboard_summary", "description", "首页经营概览"),
                Map.of("reportType", "sales_performance", "description", "人员业绩"),
                Map.of("reportType", "opportunity_funnel", "description", "商机阶段漏斗"),
                Map.of("reportType", "opportunity_trend", "description", "商机新增/赢单/输单趋势"),
                Map.of("reportType", "daily_report_completion", "description", "日报应交、已交、未交、完成率"),
                Map.of("reportType", "checkin_summary", "description", "外勤打卡统计"),
                Map.of("reportType", "expansion_summary", "description", "销售拓客与渠道拓客统计"),
                Map.of("reportType", "customer_summary", "description", "客户状态、来源、行业统计"),
                Map.of("reportType", "todo_summary", "description", "待办状态与优先级统计")));
        result.put("security", "查询结果遵循系统 @DataScope 数据权限。");
        return result;
    }
}
