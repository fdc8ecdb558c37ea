/*
 * Tests the opportunity API through MockMvc across two flows. The first runs the lifecycle: create
 * and update with label-to-value mapping, follow-ups, and tenant isolation. It then covers
 * visibility through a user-data-scope grant limited by area, the push that replaces the
 * opportunity code with a project code, and the write-back that archives the opportunity. The
 * second seeds rows with a legacy project-code column and runs the schema initializer to check how
 * it moves that code.
 */
package com.raldavel.crm.opportunity;

import com.fasterxml.jackson.databind.JsonNode;
import com.raldavel.crm.ApiTestSupport;
import com.raldavel.crm.common.OpportunitySchemaInitializer;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

class OpportunityTest extends ApiTestSupport {

    /**
     * Base-36 nanosecond suffix keeps tenant, user and opportunity names unique per run, so
     * keyword searches find only this test's rows.
     */
    private final String suffix = Long.toString(System.nanoTime(), 36);

    /**
     * Run directly by the legacy test after it has added the old column and seeded rows.
     */
    @Autowired
    private OpportunitySchemaInitializer opportunitySchemaInitializer;

    @Test
    void opportunityLifecycleVisibilityOmsPushAndIntegration() throws Exception {
        String tenantCode = "opp" + suffix;
        String tenantAdmin = tenantAdminToken(tenantCode);
        String owner = userToken(tenantAdmin, "oppo_" + suffix);
        String viewer = userToken(tenantAdmin, "oppv_" + suffix);

        // The metadata lists stage options and area options; the area option 310000 is the code
        // the 上海 label below maps to.
        JsonNode meta = assertOk(call(HttpMethod.GET, "/api/opportunities/meta", owner, null));
        assertThat(meta.path("stageOptions").findValuesAsText("value")).contains("bidding", "won");
        assertThat(meta.path("projectOwnershipLocationOptions").findValuesAsText("value")).contains("310000");

        // labels and province names are stored as dictionary values and area codes; the customer is created
        String name = "商机" + suffix;
        String customer = "客户" + suffix;
        // Stage and location are sent as display labels. The confidence percentage 85 is stored as
        // a grade, returned as A in the detail below.
        long id = assertOk(call(HttpMethod.POST, "/api/opportunities", owner, Map.of("opportunityName", name,
                "customerName", customer, "stage", "招投标", "projectOwnershipLocation", "上海", "confidencePct", "85",
                "amount", 1000))).asLong();
        JsonNode listed = assertOk(call(HttpMethod.GET, "/api/opportunities/overview?keyword=" + suffix, owner, null)).path("items");
        assertThat(listed).hasSize(1);
        assertThat(listed.get(0).path("id").asLong()).isEqualTo(id);
        JsonNode detail = detail(owner, id);
        assertThat(detail.path("customerName").asText()).isEqualTo(customer);
        assertThat(detail.path("stage").asText()).isEqualTo("bidding");
        assertThat(detail.path("projectOwnershipLocation").asText()).isEqualTo("310000");
        assertThat(detail.path("confidencePct").asText()).isEqualTo("A");
        // Exactly one customer row with this name belongs to the owner, created as a side effect
        // of the opportunity.
        assertThat(jdbcTemplate.queryForObject("select count(1) from crm_customer where customer_name = ? and owner_user_id = ?",
                Integer.class, customer, detail.path("ownerUserId").asLong())).isEqualTo(1);

        // The update passes the area code directly; because the customer name is unchanged, the
        // opportunity keeps the customer id the overview listed.
        assertOk(call(HttpMethod.PUT, "/api/opportunities/" + id, owner, Map.of("opportunityName", name + "改",
                "customerName", customer, "stage", "business_negotiation", "projectOwnershipLocation", "310000")));
        assertOk(call(HttpMethod.POST, "/api/opportunities/" + id + "/followups", owner, Map.of("followUpType", "拜访",
                "content", "现场交流", "followUpTime", "2025-03-01T10:00:00+08:00")));
        detail = detail(owner, id);
        assertThat(detail.path("opportunityName").asText()).isEqualTo(name + "改");
        assertThat(detail.path("stage").asText()).isEqualTo("business_negotiation");
        assertThat(detail.path("customerId").asLong()).isEqualTo(listed.get(0).path("customerId").asLong());
        assertThat(detail.path("followUps").findValuesAsText("content")).containsExactly("现场交流");

        // another tenant: the same customer name gives its own customer row, and its administrator cannot touch this one
        String otherAdmin = tenantAdminToken("oppx" + suffix);
        long otherId = assertOk(call(HttpMethod.POST, "/api/opportunities", otherAdmin, Map.of("opportunityName", "外租户",
                "customerName", customer))).asLong();
        assertThat(detail(otherAdmin, otherId).path("customerId").asLong()).isNotEqualTo(detail.path("customerId").asLong());
        assertThat(call(HttpMethod.POST, "/api/opportunities/" + id + "/followups", otherAdmin, Map.of("followUpType", "拜访",
                "content", "越权", "followUpTime", "2025-03-02T10:00:00+08:00")).path("message").asText()).contains("无权");
        assertThat(call(HttpMethod.PUT, "/api/opportunities/" + id, otherAdmin, Map.of("opportunityName", "越权",
                "customerName", customer)).path("message").asText()).contains("无权");

        // another user of the tenant sees it only through a saved user-data-scope grant, limited by area when CUSTOM
        assertThat(assertOk(call(HttpMethod.GET, "/api/opportunities/overview?keyword=" + suffix, viewer, null)).path("items")).isEmpty();
        assertThat(call(HttpMethod.GET, "/api/opportunities/" + id, viewer, null).path("code").asText()).isNotEqualTo("0");
        long ownerId = detail.path("ownerUserId").asLong();
        long viewerId = userId(viewer);
        // A grant limited to area 110000 does not match the opportunity's area 310000, so the list
        // stays empty.
        saveGrant(tenantAdmin, viewerId, ownerId, "110000");
        assertThat(assertOk(call(HttpMethod.GET, "/api/opportunities/overview?keyword=" + suffix, viewer, null)).path("items")).isEmpty();
        saveGrant(tenantAdmin, viewerId, ownerId, "310000");
        assertThat(assertOk(call(HttpMethod.GET, "/api/opportunities/overview?keyword=" + suffix, viewer, null)).path("items")).hasSize(1);
        // The grant covers reading, including follow-ups, but adding a follow-up is still refused.
        assertThat(detail(viewer, id).path("followUps")).hasSize(1);
        assertThat(call(HttpMethod.POST, "/api/opportunities/" + id + "/followups", viewer, Map.of("followUpType", "拜访",
                "content", "越权", "followUpTime", "2025-03-02T10:00:00+08:00")).path("message").asText()).contains("无权");

        // pre-sales options and the push through the OMS stand-in: the OMS project code replaces the opportunity code
        JsonNode preSales = assertOk(call(HttpMethod.GET, "/api/opportunities/oms/pre-sales", owner, null));
        assertThat(preSales.findValuesAsText("name")).contains("王售前");
        String oldCode = detail.path("opportunityCode").asText();
        assertOk(call(HttpMethod.POST, "/api/opportunities/" + id + "/push-oms", owner,
                Map.of("preSalesId", preSales.get(0).path("id").asLong(), "preSalesName", preSales.get(0).path("name").asText())));
        // Builds the expected project code from the old one: OPP-12345678-7 becomes
        // XM12345678-0007, the digit group kept after XM and the sequence zero-padded to four
        // digits.
        String projectCode = oldCode.replaceFirst("^OPP-(\\d{8})-(\\d+)$", "XM$1-")
                + String.format("%04d", Long.parseLong(oldCode.substring(oldCode.lastIndexOf('-') + 1)));
        detail = detail(owner, id);
        assertThat(detail.path("opportunityCode").asText()).isEqualTo(projectCode);
        assertThat(detail.path("pushedToOms").asBoolean()).isTrue();
        assertThat(detail.path("preSalesName").asText()).isEqualTo("王售前");
        // The recorded push carries the renamed opportunity and the stage's display label, not its
        // value.
        JsonNode pushed = lastOmsRequest();
        assertThat(pushed.path("body").path("opportunityName").asText()).isEqualTo(name + "改");
        assertThat(pushed.path("body").path("stageLabel").asText()).isEqualTo("商务谈判");
        // A second push of the same opportunity is rejected.
        assertThat(call(HttpMethod.POST, "/api/opportunities/" + id + "/push-oms", owner, null).path("message").asText())
                .contains("不能重复推送");

        // the OMS writes back by project code with its shared secret, without a token
        Map<String, Object> signed = Map.of("opportunityCode", projectCode, "stage", "won", "archived", true,
                "actual_signed_amount", 888);
        // A wrong secret leaves the stage untouched; the right one returns the opportunity id and
        // applies every field, stamping archivedAt.
        assertThat(integrationUpdate("wrong", signed).path("code").asText()).isNotEqualTo("0");
        assertThat(detail(owner, id).path("stage").asText()).isEqualTo("business_negotiation");
        assertThat(integrationUpdate("stub-oms-secret", signed).path("data").asLong()).isEqualTo(id);
        detail = detail(owner, id);
        assertThat(detail.path("stage").asText()).isEqualTo("won");
        assertThat(detail.path("archived").asBoolean()).isTrue();
        assertThat(detail.path("archivedAt").isNull()).isFalse();
        assertThat(detail.path("actualSignedAmount").decimalValue()).isEqualByComparingTo("888");
        // Once archived, the owner's edit is refused.
        assertThat(call(HttpMethod.PUT, "/api/opportunities/" + id, owner, Map.of("opportunityName", name,
                "customerName", customer)).path("message").asText()).contains("已归档");
    }

    @Test
    void legacyProjectCodeMovesToOneOpportunityAndIsKeptForTheOther() throws Exception {
        // Recreates the old column and gives two rows the same legacy code with a leading space.
        // After the initializer runs, only the first row by id takes the trimmed code; the second
        // keeps its OPP code, and the column itself remains.
        jdbcTemplate.execute("alter table crm_opportunity add column if not exists oms_project_code varchar(50)");
        String legacy = "LEG-" + suffix;
        for (String name : List.of("旧A", "旧B")) {
            jdbcTemplate.update("insert into crm_opportunity (opportunity_code, opportunity_name, oms_project_code) values (?, ?, ?)",
                    "OPP-" + name + suffix, name + suffix, " " + legacy);
        }
        // The finally block deletes both rows and drops the column whether or not the assertions
        // pass.
        try {
            opportunitySchemaInitializer.run(null);
            assertThat(jdbcTemplate.queryForList("select opportunity_code from crm_opportunity where opportunity_name in (?, ?) order by id",
                    String.class, "旧A" + suffix, "旧B" + suffix)).containsExactly(legacy, "OPP-旧B" + suffix);
            assertThat(jdbcTemplate.queryForObject("select count(1) from information_schema.columns where table_name = 'crm_opportunity'"
                    + " and column_name = 'oms_project_code'", Integer.class)).isEqualTo(1);
        } finally {
            jdbcTemplate.update("delete from crm_opportunity where opportunity_name in (?, ?)", "旧A" + suffix, "旧B" + suffix);
            jdbcTemplate.execute("alter table crm_opportunity drop column if exists oms_project_code");
        }
    }

    /** Saves the viewer's opportunity grant for one owner, limited to one area, through the user-data-scope admin page. */
    private void saveGrant(String tenantAdmin, long viewerId, long ownerId, String areaCode) throws Exception {
        // Each call sends one CUSTOM owner rule for OPPORTUNITY with a single area code.
        assertOk(call(HttpMethod.PUT, "/sys/api/admin/user-data-scope/assignment", tenantAdmin, Map.of("viewerUserId", viewerId,
                "resourceType", "OPPORTUNITY", "ownerRules", List.of(Map.of("ownerUserId", ownerId, "areaScopeType", "CUSTOM",
                        "areaCodes", List.of(areaCode))))));
    }

    private JsonNode integrationUpdate(String secret, Map<String, Object> body) throws Exception {
        // Calls the write-back with only the X-Internal-Secret header and no token. It returns the
        // parsed body for any status, so callers check the code or data field.
        String content = mvc.perform(put("/api/opportunities/integration/update").header("X-Internal-Secret", secret)
                        .contentType(MediaType.APPLICATION_JSON).content(objectMapper.writeValueAsString(body)))
                .andReturn().getResponse().getContentAsString();
        return objectMapper.readTree(content);
    }

    private JsonNode lastOmsRequest() throws Exception {
        // Reads the request log kept by the local HTTP server on port 18083, and the last entry is
        // the most recent push.
        JsonNode requests = getJson("http://127.0.0.1:18083/__requests");
        return requests.get(requests.size() - 1);
    }

    private JsonNode detail(String token, long id) throws Exception {
        // Fails the test unless the detail request succeeds for this token.
        return assertOk(call(HttpMethod.GET, "/api/opportunities/" + id, token, null));
    }
}
