/*
 * Checks the tenant's home-page analytics config through the HTTP API. A fresh tenant starts with
 * a disabled default; its admin then saves cards whose SQL is checked on save. The preview runs
 * each card's SQL over opportunities that two tenant users created, filtered by the admin role's
 * data scope. A second test syncs the current year's business calendar and checks both the stored
 * days and the request the local holiday service received.
 */
package com.raldavel.crm.admin;

import com.fasterxml.jackson.databind.JsonNode;
import com.raldavel.crm.ApiTestSupport;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import static org.assertj.core.api.Assertions.assertThat;

class DashboardAnalyticsAdminTest extends ApiTestSupport {

    private static final String CONFIG = "/sys/api/admin/dashboard-analytics-config";

    /**
     * A base-36 nanoTime suffix keeps tenant codes, usernames and titles distinct between runs on
     * the same database; each test method gets its own instance and so its own suffix.
     */
    private final String suffix = Long.toString(System.nanoTime(), 36);

    @Test
    void configSavedReadBackAndPreviewedOverTheTenantsOpportunities() throws Exception {
        String tenantCode = "dashd" + suffix;
        String tenantAdmin = tenantAdminToken(tenantCode);
        JsonNode initial = assertOk(call(HttpMethod.GET, CONFIG, tenantAdmin, null));
        assertThat(initial.path("enabled").asBoolean()).isFalse();
        assertThat(initial.path("title").asText()).isEqualTo("经营分析");
        assertThat(initial.path("cards")).isEmpty();

        String seller = userToken(tenantAdmin, "dashs_" + suffix);
        String other = userToken(tenantAdmin, "dasho_" + suffix);
        // Known totals for the preview: bidding has two rows (100 and 250.5), business_negotiation
        // has one (50), giving three rows with amounts summing to 400.50.
        createOpportunity(seller, "bidding", 100);
        createOpportunity(seller, "bidding", 250.5);
        createOpportunity(other, "business_negotiation", 50);

        // The placeholder is given the owner column; the preview below shows that the rows it
        // keeps depend on the calling admin's data scope.
        String scoped = "from crm_opportunity o where {{DATA_SCOPE:o.owner_user_id}}";
        Map<String, Object> total = card("opp_total", "metric", "select count(*) as value, 'amount ' || sum(o.amount) as description "
                + scoped, 2);
        total.put("unit", "个");
        total.put("descriptionField", "description");
        Map<String, Object> byStage = card("opp_stage", "bar", "select o.stage as label, count(*) as value " + scoped
                + " group by o.stage", 1);
        byStage.put("sortDirection", "desc");
        byStage.put("displayLimit", 1);
        // This query names a column that does not exist, yet the PUT below still accepts it; at
        // preview time only this card fails, and the others still return values.
        Map<String, Object> broken = card("broken", "metric", "select o.no_such_column as value " + scoped, 3);
        Map<String, Object> config = new HashMap<>(Map.of("enabled", true, "title", "经营看板" + suffix, "subtitle", "本租户",
                "cards", List.of(total, byStage, broken)));
        assertThat(assertOk(call(HttpMethod.PUT, CONFIG, tenantAdmin, config)).asBoolean()).isTrue();

        JsonNode saved = assertOk(call(HttpMethod.GET, CONFIG, tenantAdmin, null));
        assertThat(saved.path("enabled").asBoolean()).isTrue();
        assertThat(saved.path("title").asText()).isEqualTo("经营看板" + suffix);
        // Cards come back ordered by sortOrder (opp_stage 1, opp_total 2, broken 3), not in the
        // order they were sent.
        assertThat(saved.path("cards").findValuesAsText("cardKey")).containsExactly("opp_stage", "opp_total", "broken");
        assertThat(saved.path("cards").get(0).path("displayLimit").asInt()).isEqualTo(1);
        // categoryField was never sent but reads back as "label", so a default is filled in when
        // the config is saved.
        assertThat(saved.path("cards").get(0).path("categoryField").asText()).isEqualTo("label");

        // the SQL rules refuse a semicolon and a named parameter outside the allowed list; the stored config stays
        Map<String, Object> writing = card("bad", "metric", "select 1 as value; delete from crm_opportunity", 1);
        // Only the one bad card is sent. Each refusal is matched on its message text, because call
        // ignores the HTTP status.
        config.put("cards", List.of(writing));
        assertThat(call(HttpMethod.PUT, CONFIG, tenantAdmin, config).path("message").asText()).contains("分号");
        writing.put("sqlTemplate", "select count(*) as value from crm_opportunity where :secret is null");
        assertThat(call(HttpMethod.PUT, CONFIG, tenantAdmin, config).path("message").asText()).contains("不支持的参数：secret");
        writing.put("sqlTemplate", "select count(*) as value into dash_copy from crm_opportunity");
        assertThat(call(HttpMethod.PUT, CONFIG, tenantAdmin, config).path("message").asText()).contains("into");
        assertThat(assertOk(call(HttpMethod.GET, CONFIG, tenantAdmin, null)).path("cards")).hasSize(3);

        // {{DATA_SCOPE}} follows the admin role's data scope: SELF (the default) sees none of the sellers'
        // opportunities, ALL (signed in again: the change revokes the token) sees the tenant's
        String preview = CONFIG + "/preview";
        // Index 1 is opp_total. Under SELF scope the admin, who created no opportunities, counts
        // 0.
        assertThat(assertOk(call(HttpMethod.GET, preview, tenantAdmin, null)).path("cards").get(1).path("value").asText()).isEqualTo("0");
        // The TENANT_ADMIN keyword search is expected to list the admin role first; its id is the
        // target of the data-scope change.
        long roleId = assertOk(call(HttpMethod.GET, "/sys/api/roles?keyword=TENANT_ADMIN", tenantAdmin, null))
                .path("records").get(0).path("roleId").asLong();
        assertOk(call(HttpMethod.POST, "/sys/api/roles/" + roleId + "/data-scope", tenantAdmin, Map.of("scopeType", "ALL")));
        tenantAdmin = login("admin_" + tenantCode, "123456").path("accessToken").asText();

        // the preview runs every card over the tenant's opportunities: the chart cut to its display limit, a failing card shown
        JsonNode cards = assertOk(call(HttpMethod.GET, preview, tenantAdmin, null)).path("cards");
        assertThat(cards.findValuesAsText("cardKey")).containsExactly("opp_stage", "opp_total", "broken");
        JsonNode stage = cards.get(0);
        // Stage groups are sorted by value, descending: bidding 2, then business_negotiation 1.
        // displayLimit 1 keeps only bidding, so hasMore is true and totalCount still counts both
        // groups, 2.
        assertThat(stage.path("chartData")).hasSize(1);
        assertThat(stage.path("chartData").get(0).path("label").asText()).isEqualTo("bidding");
        assertThat(stage.path("chartData").get(0).path("value").asText()).isEqualTo("2");
        assertThat(stage.path("hasMore").asBoolean()).isTrue();
        assertThat(stage.path("totalCount").asInt()).isEqualTo(2);
        assertThat(cards.get(1).path("value").asText()).isEqualTo("3");
        // valueText joins the value and the unit with a space ("3" and the unit). The description
        // column is 'amount ' plus the sum 100 + 250.5 + 50, printed here as 400.50.
        assertThat(cards.get(1).path("valueText").asText()).isEqualTo("3 个");
        assertThat(cards.get(1).path("description").asText()).isEqualTo("amount 400.50");
        assertThat(cards.get(2).path("valueText").asText()).isEqualTo("查询失败");
        assertThat(cards.get(2).path("errorMessage").asText()).contains("no_such_column");

        // card-detail reruns a single card without the display limit, so both groups come back in
        // descending order and hasMore is false.
        JsonNode detail = assertOk(call(HttpMethod.GET, CONFIG + "/preview/card-detail?cardKey=opp_stage", tenantAdmin, null));
        assertThat(detail.path("chartData").findValuesAsText("label")).containsExactly("bidding", "business_negotiation");
        assertThat(detail.path("chartData").findValuesAsText("value")).containsExactly("2", "1");
        assertThat(detail.path("hasMore").asBoolean()).isFalse();
        // An unknown cardKey is answered with a message that names the key.
        assertThat(call(HttpMethod.GET, CONFIG + "/preview/card-detail?cardKey=none", tenantAdmin, null).path("message").asText())
                .isEqualTo("未找到经营分析卡片：none");

        // A plain tenant user is refused both reading the config and previewing it.
        assertThat(call(HttpMethod.GET, CONFIG, seller, null).path("message").asText()).isEqualTo("无权查看首页经营分析配置");
        assertThat(call(HttpMethod.GET, preview, seller, null).path("message").asText()).isEqualTo("无权预览首页经营分析配置");
        long tenantId = jdbcTemplate.queryForObject("select id from sys_tenant where tenant_code = ?", Long.class, tenantCode);
        // The admin of a second tenant, asking for this tenant's id through the query parameter,
        // gets a non-zero code.
        assertThat(call(HttpMethod.GET, CONFIG + "?tenantId=" + tenantId, tenantAdminToken("dashx" + suffix), null)
                .path("code").asText()).isNotEqualTo("0");
    }

    @Test
    void calendarOfTheCurrentYearSyncedThroughTheHolidayStandIn() throws Exception {
        String tenantAdmin = tenantAdminToken("dashc" + suffix);
        // The year is read in Asia/Shanghai, the year the test expects the sync to report, even
        // when the JVM's own zone has already reached another year around New Year.
        int year = LocalDate.now(ZoneId.of("Asia/Shanghai")).getYear();
        JsonNode synced = assertOk(call(HttpMethod.POST, CONFIG + "/calendar/sync-current-year", tenantAdmin, null));
        assertThat(synced.path("year").asInt()).isEqualTo(year);
        // totalDays must equal the length of that year, 365 or 366.
        assertThat(synced.path("totalDays").asInt()).isEqualTo(LocalDate.of(year, 1, 1).lengthOfYear());
        assertThat(synced.path("holidayDays").asInt()).isPositive();
        // The calendar table must hold exactly as many rows between 1 January and 31 December as
        // the sync reported.
        assertThat(jdbcTemplate.queryForObject("select count(1) from business_calendar_day where calendar_date between ? and ?",
                Integer.class, LocalDate.of(year, 1, 1), LocalDate.of(year, 12, 31))).isEqualTo(synced.path("totalDays").asInt());
        // __requests lists the paths the holiday service on port 18082 received; the sync must
        // have asked for /api/holiday/year/{year}.
        assertThat(getJson("http://127.0.0.1:18082/__requests").findValuesAsText("path")).contains("/api/holiday/year/" + year);
    }

    /**
     * Answers a mutable map so a test can add fields such as unit or displayLimit. Every card is
     * enabled, has a number type and reads its value from the "value" column.
     */
    private Map<String, Object> card(String key, String renderType, String sql, int sortOrder) {
        return new HashMap<>(Map.of("cardKey", key, "title", key, "renderType", renderType, "sqlTemplate", sql,
                "valueField", "value", "valueType", "number", "sortOrder", sortOrder, "enabled", true));
    }

    /**
     * The amount is part of the name, so the three opportunities get distinct names; all use
     * location 310000 and must be accepted.
     */
    private void createOpportunity(String token, String stage, double amount) throws Exception {
        assertOk(call(HttpMethod.POST, "/api/opportunities", token, Map.of("opportunityName", "商机" + suffix + amount,
                "customerName", "客户" + suffix, "stage", stage, "projectOwnershipLocation", "310000", "amount", amount)));
    }
}
