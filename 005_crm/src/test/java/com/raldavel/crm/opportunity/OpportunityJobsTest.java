package com.raldavel.crm.opportunity;

import com.fasterxml.jackson.databind.JsonNode;
import com.raldavel.crm.ApiTestSupport;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

class OpportunityJobsTest extends ApiTestSupport {

    private final String suffix = Long.toString(System.nanoTime(), 36);

    @Test
    void opportunityLifecycleVisibilityOmsPushAndIntegration() throws Exception {
        String tenantCode = "h11" + suffix;
        assertOk(call(HttpMethod.POST, "/sys/api/tenants", adminToken(), Map.of("tenantCode", tenantCode, "tenantName", "租户" + tenantCode)));
        String tenantAdmin = login("admin_" + tenantCode, "123456").path("accessToken").asText();
        String owner = userToken(tenantAdmin, "h11o_" + suffix);
        String viewer = userToken(tenantAdmin, "h11v_" + suffix);

        JsonNode meta = assertOk(call(HttpMethod.GET, "/api/opportunities/meta", owner, null));
        assertThat(meta.path("stageOptions").findValuesAsText("value")).contains("bidding", "won");
        assertThat(meta.path("projectOwnershipLocationOptions").findValuesAsText("value")).contains("310000");

        // labels and province names are stored as dictionary values and area codes; the customer is created
        String name = "商机" + suffix;
        String customer = "客户" + suffix;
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
        assertThat(jdbcTemplate.queryForObject("select count(1) from crm_customer where customer_name = ? and owner_user_id = ?",
                Integer.class, customer, detail.path("ownerUserId").asLong())).isEqualTo(1);

        assertOk(call(HttpMethod.PUT, "/api/opportunities/" + id, owner, Map.of("opportunityName", name + "改",
                "customerName", customer, "stage", "business_negotiation", "projectOwnershipLocation", "310000")));
        assertOk(call(HttpMethod.POST, "/api/opportunities/" + id + "/followups", owner, Map.of("followUpType", "拜访",
                "content", "现场交流", "followUpTime", "2025-03-01T10:00:00+08:00")));
        detail = detail(owner, id);
        assertThat(detail.path("opportunityName").asText()).isEqualTo(name + "改");
        assertThat(detail.path("stage").asText()).isEqualTo("business_negotiation");
        assertThat(detail.path("customerId").asLong()).isEqualTo(listed.get(0).path("customerId").asLong());
        assertThat(detail.path("followUps").findValuesAsText("content")).containsExactly("现场交流");

        // another user of the tenant sees it only through a saved user-data-scope grant, limited by area when CUSTOM
        assertThat(assertOk(call(HttpMethod.GET, "/api/opportunities/overview?keyword=" + suffix, viewer, null)).path("items")).isEmpty();
        assertThat(call(HttpMethod.GET, "/api/opportunities/" + id, viewer, null).path("code").asText()).isNotEqualTo("0");
        long tenantId = detailTenant(tenantCode);
        long ownerId = detail.path("ownerUserId").asLong();
        long viewerId = userId(viewer);
        saveGrant(tenantId, viewerId, ownerId, "110000");
        assertThat(assertOk(call(HttpMethod.GET, "/api/opportunities/overview?keyword=" + suffix, viewer, null)).path("items")).isEmpty();
        saveGrant(tenantId, viewerId, ownerId, "310000");
        assertThat(assertOk(call(HttpMethod.GET, "/api/opportunities/overview?keyword=" + suffix, viewer, null)).path("items")).hasSize(1);
        assertThat(detail(viewer, id).path("followUps")).hasSize(1);
        assertThat(call(HttpMethod.POST, "/api/opportunities/" + id + "/followups", viewer, Map.of("followUpType", "拜访",
                "content", "越权", "followUpTime", "2025-03-02T10:00:00+08:00")).path("message").asText()).contains("无权");

        // pre-sales options and the push through the OMS stand-in: the OMS project code replaces the opportunity code
        JsonNode preSales = assertOk(call(HttpMethod.GET, "/api/opportunities/oms/pre-sales", owner, null));
        assertThat(preSales.findValuesAsText("name")).contains("王售前");
        String oldCode = detail.path("opportunityCode").asText();
        assertOk(call(HttpMethod.POST, "/api/opportunities/" + id + "/push-oms", owner,
                Map.of("preSalesId", preSales.get(0).path("id").asLong(), "preSalesName", preSales.get(0).path("name").asText())));
        String projectCode = oldCode.replaceFirst("^OPP-(\\d{8})-(\\d+)$", "XM$1-")
                + String.format("%04d", Long.parseLong(oldCode.substring(oldCode.lastIndexOf('-') + 1)));
        detail = detail(owner, id);
        assertThat(detail.path("opportunityCode").asText()).isEqualTo(projectCode);
        assertThat(detail.path("pushedToOms").asBoolean()).isTrue();
        assertThat(detail.path("preSalesName").asText()).isEqualTo("王售前");
        JsonNode pushed = lastOmsRequest();
        assertThat(pushed.path("body").path("opportunityName").asText()).isEqualTo(name + "改");
        assertThat(pushed.path("body").path("stageLabel").asText()).isEqualTo("商务谈判");
        assertThat(call(HttpMethod.POST, "/api/opportunities/" + id + "/push-oms", owner, null).path("message").asText())
                .contains("不能重复推送");

        // the OMS writes back by project code with its shared secret, without a token
        Map<String, Object> signed = Map.of("opportunityCode", projectCode, "stage", "won", "archived", true,
                "actual_signed_amount", 888);
        assertThat(integrationUpdate("wrong", signed).path("code").asText()).isNotEqualTo("0");
        assertThat(detail(owner, id).path("stage").asText()).isEqualTo("business_negotiation");
        assertThat(integrationUpdate("stub-oms-secret", signed).path("data").asLong()).isEqualTo(id);
        detail = detail(owner, id);
        assertThat(detail.path("stage").asText()).isEqualTo("won");
        assertThat(detail.path("archived").asBoolean()).isTrue();
        assertThat(detail.path("archivedAt").isNull()).isFalse();
        assertThat(detail.path("actualSignedAmount").decimalValue()).isEqualByComparingTo("888");
        assertThat(call(HttpMethod.PUT, "/api/opportunities/" + id, owner, Map.of("opportunityName", name,
                "customerName", customer)).path("message").asText()).contains("已归档");
    }

    /** Stores a CUSTOM-area opportunity grant the way UserDataScopeAdminService.saveAssignment does. */
    private void saveGrant(long tenantId, long viewerId, long ownerId, String areaCode) {
        jdbcTemplate.update("""
                update sys_user_data_scope_user set enabled = false, is_deleted = 1, updated_at = now()
                where tenant_id = ? and viewer_user_id = ? and resource_type = 'OPPORTUNITY' and coalesce(is_deleted, 0) = 0
                """, tenantId, viewerId);
        jdbcTemplate.update("""
                insert into sys_user_data_scope_user (tenant_id, viewer_user_id, owner_user_id, resource_type, area_scope_type,
                  area_codes, enabled, expire_at, remark, created_by, created_at, updated_at, is_deleted)
                values (?, ?, ?, 'OPPORTUNITY', 'CUSTOM', ?::varchar[], true, null, null, null, now(), now(), 0)
                """, tenantId, viewerId, ownerId, new String[]{areaCode});
    }

    private JsonNode integrationUpdate(String secret, Map<String, Object> body) throws Exception {
        String content = mvc.perform(put("/api/opportunities/integration/update").header("X-Internal-Secret", secret)
                        .contentType(MediaType.APPLICATION_JSON).content(objectMapper.writeValueAsString(body)))
                .andReturn().getResponse().getContentAsString();
        return objectMapper.readTree(content);
    }

    private JsonNode lastOmsRequest() throws Exception {
        HttpResponse<String> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://127.0.0.1:18083/__requests")).build(),
                HttpResponse.BodyHandlers.ofString());
        JsonNode requests = objectMapper.readTree(response.body());
        return requests.get(requests.size() - 1);
    }

    private JsonNode detail(String token, long id) throws Exception {
        return assertOk(call(HttpMethod.GET, "/api/opportunities/" + id, token, null));
    }

    private long detailTenant(String tenantCode) {
        return jdbcTemplate.queryForObject("select id from sys_tenant where tenant_code = ? and is_deleted = 0", Long.class, tenantCode);
    }

    private long userId(String token) throws Exception {
        return assertOk(call(HttpMethod.GET, "/sys/api/users/me", token, null)).path("userId").asLong();
    }

    private String userToken(String tenantAdmin, String username) throws Exception {
        assertOk(call(HttpMethod.POST, "/sys/api/users", tenantAdmin, Map.of("username", username, "password", "pw123456",
                "displayName", username)));
        return login(username, "pw123456").path("accessToken").asText();
    }

    private JsonNode assertOk(JsonNode response) {
        assertThat(response.path("code").asText()).as(response.toString()).isEqualTo("0");
        return response.path("data");
    }
}
