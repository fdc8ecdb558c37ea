/*
 * Drives the MCP endpoint over JSON-RPC as a bot and checks that each CRM tool returns only the
 * rows the bot's user may see. Each test creates a tenant with two users, seeds their data through
 * the REST API or plain SQL, and generates bot credentials for one of them. It then calls tools
 * through tool(), which wraps mcp(). mcp() takes its headers from the botId, botSecret and
 * tenantId fields, so these must be set before the first call and are reassigned when a test
 * switches bots. Visibility is compared before and after a data-scope grant or a role permission,
 * and argument errors and report permissions are checked too.
 */
package com.raldavel.crm.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.raldavel.crm.ApiTestSupport;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

class CrmMcpToolsTest extends ApiTestSupport {

    /**
     * The nanosecond clock in base 36 makes names unique to this run, so a keyword search on the
     * suffix matches only rows this test created.
     */
    private final String suffix = Long.toString(System.nanoTime(), 36);

    /**
     * Read by mcp() on every request as the X-Bot-Id header, together with the secret and tenant
     * below. A test assigns these before its first tool call.
     */
    private String botId;
    private String botSecret;
    /**
     * Sent as X-Tenant-Id and used by grant() as the tenant of the inserted row; set to 0 near the
     * end to act in the platform tenant.
     */
    private long tenantId;

    @Test
    void crmToolsAnswerTheRowsTheBotUserMaySee() throws Exception {
        String tenantCode = "mcp" + suffix;
        String tenantAdmin = tenantAdminToken(tenantCode);
        // The tenant row is looked up by its code so later SQL inserts and the MCP header use the
        // same tenant the admin token belongs to.
        tenantId = jdbcTemplate.queryForObject("select id from sys_tenant where tenant_code = ? and is_deleted = 0", Long.class, tenantCode);
        String me = "mcpa_" + suffix;
        String other = "mcpb_" + suffix;
        String meToken = userToken(tenantAdmin, me);
        String otherToken = userToken(tenantAdmin, other);
        long meId = userId(meToken);
        long otherId = userId(otherToken);
        // The credentials belong to the first user, so every tool call below runs as that user
        // until the bot is replaced at the end.
        JsonNode bot = assertOk(call(HttpMethod.POST, "/sys/api/users/bot-credential/generate", meToken, null));
        botId = bot.path("botId").asText();
        botSecret = bot.path("botSecret").asText();

        // each user's data: opportunities, check-ins, daily reports and expansions through the product,
        // to-dos (no endpoint writes them) by SQL
        assertOk(call(HttpMethod.POST, "/api/expansion/sales", meToken, Map.of("employeeNo", "E" + suffix,
                "candidateName", "候选人" + suffix, "stage", "initial_contact", "intentLevel", "high")));
        assertOk(call(HttpMethod.POST, "/api/expansion/channel", otherToken, Map.of("channelName", "渠道" + suffix, "intentLevel", "low")));
        for (String token : List.of(meToken, otherToken)) {
            // Reference comparison is enough here because the loop iterates over the same two
            // string objects held in meToken and otherToken. The 我/他 tag marks which user owns
            // each seeded row in later assertions.
            String whose = token == meToken ? "我" : "他";
            assertOk(call(HttpMethod.POST, "/api/opportunities", token, Map.of("opportunityName", "商机" + suffix + whose,
                    "customerName", "客户" + suffix, "stage", "招投标", "projectOwnershipLocation", "上海", "amount", 1000)));
            assertOk(call(HttpMethod.POST, "/api/work/checkins", token, Map.of("latitude", 31.23, "longitude", 121.47,
                    "locationText", "地点" + suffix + whose, "bizType", "sales", "bizName", "拓展" + whose)));
            assertOk(call(HttpMethod.POST, "/api/work/daily-reports", token, Map.of("workContent", "拜访" + suffix + whose,
                    "tomorrowPlan", "整理方案")));
        }
        // Today in the Asia/Shanghai zone is the date the report, status and check-in queries
        // filter on, so the day boundary matches the server's business day.
        String today = LocalDate.now(ZoneId.of("Asia/Shanghai")).toString();
        // One open to-do per user, with different priorities and biz types; their fixed due dates
        // are what the later date-range and overdue assertions rely on.
        jdbcTemplate.update("""
                insert into crm_todo (tenant_id, user_id, title, status, priority, biz_type, due_date)
                values (?, ?, ?, 'todo', 'high', 'opportunity', date '2025-05-01'), (?, ?, ?, 'todo', 'low', 'other', date '2025-05-02')
                """, tenantId, meId, "待办" + suffix + "我", tenantId, otherId, "待办" + suffix + "他");

        // contains, not containsExactly, so the list may hold more tools than these eleven.
        JsonNode tools = mcp("tools/list", Map.of()).path("result").path("tools");
        assertThat(tools.findValuesAsText("name")).contains("echo", "crm_user_profile", "crm_metadata_catalog", "crm_dict_options",
                "crm_org_user_search", "crm_todo_search", "crm_opportunity_search", "crm_checkin_search", "crm_work_report_search",
                "crm_work_today_status", "crm_expansion_search");

        JsonNode profile = tool("crm_user_profile", Map.of());
        assertThat(profile.path("username").asText()).isEqualTo(me);
        assertThat(profile.path("currentTenantId").asLong()).isEqualTo(tenantId);
        assertThat(tool("crm_metadata_catalog", Map.of()).path("modules").findValuesAsText("code")).contains("opportunity", "checkin");
        // The dictionary rows come back in this fixed order, so containsExactly checks the sort as
        // well as the set of values.
        assertThat(tool("crm_dict_options", Map.of("typeCode", "opportunity_stage")).path("rows").findValuesAsText("value"))
                .containsExactly("initial_contact", "solution_discussion", "bidding", "business_negotiation", "won", "lost");
        // A partial keyword matches on the type code, and exactly one type code contains it.
        assertThat(tool("crm_dict_options", Map.of("keyword", "opportunity_st")).path("rows").findValuesAsText("typeCode"))
                .containsExactly("opportunity_stage");

        // before a grant only the bot user's own rows come back
        Map<String, Object> search = Map.of("keyword", suffix);
        // With no grant, each search below returns exactly one row: the one tagged for the bot
        // user.
        assertThat(tool("crm_org_user_search", Map.of("scope", "user", "keyword", suffix)).path("users").findValuesAsText("username"))
                .containsExactly(me);
        assertThat(tool("crm_todo_search", search).path("rows").findValuesAsText("title")).containsExactly("待办" + suffix + "我");
        assertThat(tool("crm_opportunity_search", search).path("rows").findValuesAsText("opportunityName")).containsExactly("商机" + suffix + "我");
        assertThat(tool("crm_checkin_search", search).path("rows").findValuesAsText("locationText")).containsExactly("地点" + suffix + "我");
        Map<String, Object> reports = Map.of("keyword", suffix, "startDate", today, "endDate", today);
        assertThat(tool("crm_work_report_search", reports).path("rows").findValuesAsText("workContent")).containsExactly("拜访" + suffix + "我");
        // The bot user's own status counts the one check-in and the one daily report seeded above.
        // It also counts its single open to-do, which the assertions report as overdue.
        JsonNode status = tool("crm_work_today_status", Map.of("queryDate", today)).path("status");
        assertThat(status.path("userName").asText()).isEqualTo(me);
        assertThat(status.path("reportSubmitted").asBoolean()).isTrue();
        assertThat(status.path("checkinCount").asInt()).isEqualTo(1);
        assertThat(status.path("todoOpenCount").asInt()).isEqualTo(1);
        assertThat(status.path("todoOverdueCount").asInt()).isEqualTo(1);
        assertThat(tool("crm_expansion_search", search).path("rows").findValuesAsText("expansionType")).containsExactly("sales");
        Map<String, Object> otherStatus = Map.of("targetUserId", otherId, "queryDate", today);
        // The other user's status is not an error before the grant; the tool answers with found
        // set to false.
        assertThat(tool("crm_work_today_status", otherStatus).path("found").asBoolean()).isFalse();

        // After this grant the same searches return both users' rows.
        grant(meId, otherId);
        assertThat(tool("crm_org_user_search", Map.of("scope", "user", "keyword", suffix)).path("users").findValuesAsText("username"))
                .containsExactlyInAnyOrder(me, other);
        // The date range filters on due date. The two rows come back with the bot user's first,
        // and the second one carries the other user's name and due date.
        JsonNode todos = tool("crm_todo_search", Map.of("keyword", suffix, "startDate", "2025-05-01", "endDate", "2025-05-31")).path("rows");
        assertThat(todos.findValuesAsText("title")).containsExactly("待办" + suffix + "我", "待办" + suffix + "他");
        assertThat(todos.get(1).path("userName").asText()).isEqualTo(other);
        assertThat(todos.get(1).path("dueDate").asText()).isEqualTo("2025-05-02");
        // The priority filter narrows the search to the other user's low-priority to-do.
        assertThat(tool("crm_todo_search", Map.of("keyword", suffix, "priority", "low")).path("rows").findValuesAsText("title"))
                .containsExactly("待办" + suffix + "他");
        // Filtering by owner after the grant returns the other user's opportunity. Its stage
        // label, given on create, comes back as the dictionary value bidding.
        JsonNode opportunities = tool("crm_opportunity_search", Map.of("keyword", suffix, "ownerUserId", otherId)).path("rows");
        assertThat(opportunities.findValuesAsText("opportunityName")).containsExactly("商机" + suffix + "他");
        assertThat(opportunities.get(0).path("stage").asText()).isEqualTo("bidding");
        assertThat(opportunities.get(0).path("customerName").asText()).isEqualTo("客户" + suffix);
        // Both seeded check-ins have biz type sales and were made today, so the startDate and
        // bizType filters keep one row per user.
        JsonNode checkins = tool("crm_checkin_search", Map.of("keyword", suffix, "bizType", "sales", "startDate", today)).path("rows");
        assertThat(checkins.findValuesAsText("locationText")).containsExactlyInAnyOrder("地点" + suffix + "我", "地点" + suffix + "他");
        assertThat(checkins.findValuesAsText("userName")).containsExactlyInAnyOrder(me, other);
        assertThat(tool("crm_work_report_search", Map.of("keyword", suffix, "startDate", today, "userId", otherId))
                .path("rows").findValuesAsText("workContent")).containsExactly("拜访" + suffix + "他");
        // Both expansion kinds are visible now; only the channel row has a channel name, and no
        // row exposes a sortTime field.
        JsonNode expansions = tool("crm_expansion_search", search).path("rows");
        assertThat(expansions.findValuesAsText("expansionType")).containsExactlyInAnyOrder("channel", "sales");
        assertThat(expansions.findValuesAsText("channelName")).containsExactly("渠道" + suffix);
        assertThat(expansions.findValues("sortTime")).isEmpty();
        // The intent filter leaves only the high-intent sales expansion.
        assertThat(tool("crm_expansion_search", Map.of("keyword", suffix, "intentLevel", "high")).path("rows")
                .findValuesAsText("candidateName")).containsExactly("候选人" + suffix);
        // The same request that answered found=false before the grant now finds the other user's
        // status, with its one check-in and its submitted report.
        JsonNode seen = tool("crm_work_today_status", otherStatus);
        assertThat(seen.path("found").asBoolean()).isTrue();
        assertThat(seen.path("status").path("checkinCount").asInt()).isEqualTo(1);
        assertThat(seen.path("status").path("reportStatus").asText()).isEqualTo("submitted");

        // bad arguments are JSON-RPC errors
        JsonNode badDate = mcp("tools/call", Map.of("name", "crm_todo_search", "arguments", Map.of("startDate", "2025-13-01")));
        assertThat(badDate.path("error").path("code").asInt()).isEqualTo(-32602);
        assertThat(badDate.path("error").path("message").asText()).isEqualTo("invalid date: startDate");
        // Any scope outside all/user/org/role is rejected with the listed choices.
        JsonNode badScope = mcp("tools/call", Map.of("name", "crm_org_user_search", "arguments", Map.of("scope", "everything")));
        assertThat(badScope.path("error").path("message").asText()).isEqualTo("scope 只支持 all/user/org/role");

        // a bot signed into the platform tenant 0 has no CRM tenant to query
        JsonNode adminBot = assertOk(call(HttpMethod.POST, "/sys/api/users/bot-credential/generate", adminToken(), null));
        botId = adminBot.path("botId").asText();
        botSecret = adminBot.path("botSecret").asText();
        tenantId = 0;
        assertThat(mcp("tools/call", Map.of("name", "crm_metadata_catalog")).path("error").path("message").asText())
                .isEqualTo("MCP 工具需要有效的认证用户和租户");
    }

    /**
     * Covers customer, detail, follow-up, universal and report tools for the bot user. The report
     * tools are denied until a role with permission 12 is assigned.
     */
    @Test
    void detailFollowupSearchAndReportToolsOverTheRowsTheBotUserMaySee() throws Exception {
        String tenantCode = "mcpx" + suffix;
        String tenantAdmin = tenantAdminToken(tenantCode);
        tenantId = jdbcTemplate.queryForObject("select id from sys_tenant where tenant_code = ? and is_deleted = 0", Long.class, tenantCode);
        String meToken = userToken(tenantAdmin, "mcpxa_" + suffix);
        String otherToken = userToken(tenantAdmin, "mcpxb_" + suffix);
        long meId = userId(meToken);
        long otherId = userId(otherToken);
        JsonNode bot = assertOk(call(HttpMethod.POST, "/sys/api/users/bot-credential/generate", meToken, null));
        botId = bot.path("botId").asText();
        botSecret = bot.path("botSecret").asText();

        // an opportunity (with its customer) and a follow-up for each user; a sales expansion with a follow-up for the bot user;
        // activity log rows (no endpoint writes them) by SQL
        String now = OffsetDateTime.now().toString();
        long[] opportunityIds = new long[2];
        for (int i = 0; i < 2; i++) {
            String token = i == 0 ? meToken : otherToken;
            String whose = i == 0 ? "我" : "他";
            opportunityIds[i] = assertOk(call(HttpMethod.POST, "/api/opportunities", token, Map.of("opportunityName", "商机" + suffix + whose,
                    "customerName", "客户" + suffix + whose, "stage", "招投标", "projectOwnershipLocation", "上海", "amount", 1000 * (i + 1)))).asLong();
            assertOk(call(HttpMethod.POST, "/api/opportunities/" + opportunityIds[i] + "/followups", token, Map.of("followUpType", "拜访",
                    "content", "商机跟进" + suffix + whose, "followUpTime", now)));
        }
        long salesId = assertOk(call(HttpMethod.POST, "/api/expansion/sales", meToken, Map.of("employeeNo", "E" + suffix,
                "candidateName", "候选人" + suffix))).asLong();
        assertOk(call(HttpMethod.POST, "/api/expansion/sales/" + salesId + "/followups", meToken, Map.of("followUpType", "电话",
                "content", "拓展跟进" + suffix, "followUpTime", now)));
        // Two activity rows on the two opportunities, one per operator; only the bot user's row
        // may surface in the universal search.
        jdbcTemplate.update("""
                insert into crm_activity_log (biz_type, biz_id, biz_name, action, content, operator_user_id, operator_name)
                values ('opportunity', ?, ?, 'update', ?, ?, ?), ('opportunity', ?, ?, 'update', ?, ?, ?)
                """, opportunityIds[0], "商机" + suffix + "我", "动态" + suffix + "我", meId, "我",
                opportunityIds[1], "商机" + suffix + "他", "动态" + suffix + "他", otherId, "他");

        Map<String, Object> search = Map.of("keyword", suffix);
        // Creating each opportunity also created its customer, and only the bot user's customer is
        // returned.
        assertThat(tool("crm_customer_search", search).path("rows").findValuesAsText("customerName")).containsExactly("客户" + suffix + "我");
        // Detail returns the record plus related rows, here the one follow-up on the bot user's
        // opportunity. For the other user's opportunity the tool answers found=false instead of an
        // error.
        JsonNode detail = tool("crm_entity_detail", Map.of("entityType", "opportunity", "id", opportunityIds[0]));
        assertThat(detail.path("detail").path("customerName").asText()).isEqualTo("客户" + suffix + "我");
        assertThat(detail.path("detail").path("stage").asText()).isEqualTo("bidding");
        assertThat(detail.path("related").path("followups").findValuesAsText("content")).containsExactly("商机跟进" + suffix + "我");
        assertThat(tool("crm_entity_detail", Map.of("entityType", "opportunity", "id", opportunityIds[1])).path("found").asBoolean()).isFalse();
        // The follow-up search spans both opportunity and sales-expansion follow-ups, and no row
        // exposes a scopeOwnerUserId field.
        JsonNode followups = tool("crm_followup_search", search).path("rows");
        assertThat(followups.findValuesAsText("content")).containsExactlyInAnyOrder("商机跟进" + suffix + "我", "拓展跟进" + suffix);
        assertThat(followups.findValuesAsText("bizType")).containsExactlyInAnyOrder("opportunity", "sales");
        assertThat(followups.findValues("scopeOwnerUserId")).isEmpty();
        // One hit per module, all owned by the bot user, with no sortTime field in the output.
        JsonNode found = tool("crm_universal_search", search).path("rows");
        assertThat(found.findValuesAsText("module")).containsExactlyInAnyOrder("customer", "opportunity", "sales_expansion", "followup", "activity");
        assertThat(found.findValuesAsText("ownerUserId")).containsOnly(String.valueOf(meId));
        assertThat(found.findValues("sortTime")).isEmpty();
        assertThat(tool("crm_report_catalog", Map.of()).path("reportTypes").findValuesAsText("reportType")).contains("sales_performance");

        // reports need the card permission: the analytics card permits every report but the dashboard summary
        Map<String, Object> performance = Map.of("name", "crm_report_query", "arguments", Map.of("reportType", "sales_performance"));
        // Before any role is assigned, the report query is refused with a tool error rather than
        // an empty result.
        assertThat(mcp("tools/call", performance).path("error").path("message").asText()).isEqualTo("无权查询该 CRM 报表");
        assertOk(call(HttpMethod.POST, "/sys/api/roles", tenantAdmin, Map.of("roleCode", "MCP_" + suffix, "roleName", "报表")));
        // The role was just created with a unique code, so the keyword lookup has exactly one
        // record, and its id is taken from the first entry.
        long roleId = assertOk(call(HttpMethod.GET, "/sys/api/roles?keyword=MCP_" + suffix, tenantAdmin, null))
                .path("records").get(0).path("roleId").asLong();
        assertOk(call(HttpMethod.POST, "/sys/api/roles/" + roleId + "/users", tenantAdmin, Map.of("userIds", List.of(meId))));
        assertOk(call(HttpMethod.POST, "/sys/api/roles/" + roleId + "/permissions", tenantAdmin, Map.of("permIds", List.of(12L))));
        // Sales performance holds one row, for the bot user: one new customer, one new opportunity
        // worth 1000 and one follow-up. The other user's 2000 opportunity is left out.
        JsonNode rows = tool("crm_report_query", Map.of("reportType", "sales_performance")).path("rows");
        assertThat(rows.findValuesAsText("userId")).containsExactly(String.valueOf(meId));
        assertThat(rows.get(0).path("newCustomers").asInt()).isEqualTo(1);
        assertThat(rows.get(0).path("newOpportunities").asInt()).isEqualTo(1);
        assertThat(rows.get(0).path("opportunityAmount").decimalValue()).isEqualByComparingTo("1000");
        assertThat(rows.get(0).path("followups").asInt()).isEqualTo(1);
        // The funnel groups visible opportunities by stage; the single bidding opportunity gives a
        // count of 1 and an amount of 1000.
        JsonNode funnel = tool("crm_report_query", Map.of("reportType", "opportunity_funnel")).path("rows");
        assertThat(funnel.findValuesAsText("stage")).containsExactly("bidding");
        assertThat(funnel.get(0).path("count").asInt()).isEqualTo(1);
        assertThat(funnel.get(0).path("amount").decimalValue()).isEqualByComparingTo("1000");
        assertThat(mcp("tools/call", Map.of("name", "crm_report_query", "arguments", Map.of("reportType", "dashboard_summary")))
                .path("error").path("message").asText()).isEqualTo("无权查询该 CRM 报表");
    }

    /** Stores an all-resources user-data-scope grant the way UserDataScopeAdminService.saveAssignment does. */
    private void grant(long viewerId, long ownerId) {
        jdbcTemplate.update("""
                insert into sys_user_data_scope_user (tenant_id, viewer_user_id, owner_user_id, resource_type, area_scope_type,
                  area_codes, enabled, expire_at, remark, created_by, created_at, updated_at, is_deleted)
                values (?, ?, ?, 'ALL', 'ALL', '{}'::varchar[], true, null, null, null, now(), now(), 0)
                """, tenantId, viewerId, ownerId);
    }

    /** Calls one tool as the bot and answers the JSON its text content holds. */
    private JsonNode tool(String name, Map<String, Object> arguments) throws Exception {
        JsonNode response = mcp("tools/call", Map.of("name", name, "arguments", arguments));
        assertThat(response.has("error")).as(response.toString()).isFalse();
        return objectMapper.readTree(response.path("result").path("content").path(0).path("text").asText());
    }

    /**
     * Posts a JSON-RPC 2.0 envelope with id 1 and the bot headers, and expects HTTP 200 even when
     * the body holds an error, so callers inspect the error or result field.
     */
    private JsonNode mcp(String method, Map<String, Object> params) throws Exception {
        MockHttpServletResponse response = mvc.perform(post("/mcp").contentType(MediaType.APPLICATION_JSON)
                        .header("X-Bot-Id", botId).header("X-Bot-Secret", botSecret).header("X-Tenant-Id", String.valueOf(tenantId))
                        .content(objectMapper.writeValueAsString(Map.of("jsonrpc", "2.0", "id", 1, "method", method, "params", params))))
                .andReturn().getResponse();
        assertThat(response.getStatus()).isEqualTo(200);
        return objectMapper.readTree(response.getContentAsString());
    }
}
