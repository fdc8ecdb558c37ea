/*
 * Exercises the per-user data-scope admin API for one new tenant. Its admin creates a viewer and
 * two owners, then saves one assignment that lets the viewer see both owners' records for two
 * resource types. The result is read back as an assignment and as individual grants. Bad rules, a
 * foreign tenant id and an unknown resource type are refused without changing the saved grants. A
 * grant is deleted once and refused the second time, and a user without the admin permissions is
 * turned away. Two helpers pick entries out of listed JSON, by suffixed username or by owner id.
 */
package com.raldavel.crm.admin;

import com.fasterxml.jackson.databind.JsonNode;
import com.raldavel.crm.ApiTestSupport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import static org.assertj.core.api.Assertions.assertThat;

class UserDataScopeAdminTest extends ApiTestSupport {

    private static final String BASE = "/sys/api/admin/user-data-scope";

    private final String suffix = Long.toString(System.nanoTime(), 36);

    @Test
    void assignmentSavedReadBackListedAndGrantDeleted() throws Exception {
        String tenantCode = "scopeu" + suffix;
        // Tenant creation answers the new tenant's id as data; it is used below to check the
        // listed users and to build an id of another tenant.
        long tenantId = assertOk(call(HttpMethod.POST, "/sys/api/tenants", adminToken(),
                Map.of("tenantCode", tenantCode, "tenantName", "租户" + tenantCode))).asLong();
        String tenantAdmin = login("admin_" + tenantCode, "123456").path("accessToken").asText();
        for (String name : List.of("viewer", "ownera", "ownerb")) {
            assertOk(call(HttpMethod.POST, "/sys/api/users", tenantAdmin, Map.of("username", name + suffix,
                    "password", "pw123456", "displayName", name + "名")));
        }

        JsonNode users = assertOk(call(HttpMethod.GET, BASE + "/users", tenantAdmin, null));
        assertThat(users.findValuesAsText("username")).contains("viewer" + suffix, "ownera" + suffix, "ownerb" + suffix);
        // Every listed user carries this tenant's id.
        assertThat(users.findValuesAsText("tenantId")).containsOnly(String.valueOf(tenantId));
        long viewer = userId(users, "viewer");
        long ownerA = userId(users, "ownera");
        long ownerB = userId(users, "ownerb");

        JsonNode locations = assertOk(call(HttpMethod.GET, BASE + "/project-ownership-locations", tenantAdmin, null));
        assertThat(locations.findValuesAsText("value")).contains("110000", "310000");
        assertThat(locations.findValuesAsText("label")).contains("北京", "上海");

        // one save for two resource types: only the opportunity grant keeps the CUSTOM areas
        Map<String, Object> payload = new HashMap<>(Map.of("viewerUserId", viewer, "resourceTypes", List.of("opportunity", "EXPANSION"),
                "remark", "跨组协作", "ownerRules", List.of(
                        Map.of("ownerUserId", ownerA, "areaScopeType", "CUSTOM", "areaCodes", List.of("310000", " 110000 ")),
                        Map.of("ownerUserId", ownerB), Map.of("ownerUserId", viewer))));
        // The payload names one type in lower case, gives ownerB no area fields and lists the
        // viewer as an owner of itself; the reads below show how each of these is stored.
        assertThat(assertOk(call(HttpMethod.PUT, BASE + "/assignment", tenantAdmin, payload)).asBoolean()).isTrue();

        JsonNode assignment = assertOk(call(HttpMethod.GET, BASE + "/assignment?viewerUserId=" + viewer + "&resourceType=OPPORTUNITY",
                tenantAdmin, null));
        // The viewer's rule on itself is not kept, so only ownerA and ownerB come back, and the
        // lower-case "opportunity" is read back under OPPORTUNITY.
        assertThat(assignment.path("ownerUserIds")).extracting(JsonNode::asLong).containsExactlyInAnyOrder(ownerA, ownerB);
        assertThat(assignment.path("remark").asText()).isEqualTo("跨组协作");
        assertThat(assignment.path("enabled").asBoolean()).isTrue();
        JsonNode ruleA = rule(assignment.path("ownerRules"), ownerA);
        assertThat(ruleA.path("ownerName").asText()).isEqualTo("ownera名");
        assertThat(ruleA.path("areaScopeType").asText()).isEqualTo("CUSTOM");
        // Area codes are stored trimmed (" 110000 " becomes 110000) and in the order they were
        // sent, while the names are expected as 北京, 上海.
        assertThat(ruleA.path("areaCodes")).extracting(JsonNode::asText).containsExactly("310000", "110000");
        assertThat(ruleA.path("areaNames")).extracting(JsonNode::asText).containsExactly("北京", "上海");
        // ownerB's rule, sent without areaScopeType, reads back as ALL.
        assertThat(rule(assignment.path("ownerRules"), ownerB).path("areaScopeType").asText()).isEqualTo("ALL");

        JsonNode grants = assertOk(call(HttpMethod.GET, BASE + "/grants?viewerUserId=" + viewer, tenantAdmin, null));
        // Four grants: two owners times two resource types, each carrying the viewer's display
        // name.
        assertThat(grants).hasSize(4);
        assertThat(grants.findValuesAsText("viewerName")).containsOnly("viewer名");
        JsonNode expansionA = null;
        // Picks ownerA's EXPANSION grant; its id is deleted further down.
        for (JsonNode grant : grants) {
            if (grant.path("ownerUserId").asLong() == ownerA && "EXPANSION".equals(grant.path("resourceType").asText())) {
                expansionA = grant;
            }
        }
        assertThat(expansionA.path("areaScopeType").asText()).isEqualTo("ALL");
        assertThat(expansionA.path("areaCodes")).isEmpty();
        // Filtering by resource type alone, across the tenant, gives the two OPPORTUNITY grants.
        assertThat(assertOk(call(HttpMethod.GET, BASE + "/grants?resourceType=OPPORTUNITY", tenantAdmin, null))).hasSize(2);

        // refused: CUSTOM without areas, another tenant, an unknown resource type
        payload.put("ownerRules", List.of(Map.of("ownerUserId", ownerA, "areaScopeType", "CUSTOM")));
        assertThat(call(HttpMethod.PUT, BASE + "/assignment", tenantAdmin, payload).path("message").asText())
                .isEqualTo("指定业绩归属地时请选择至少一个归属地");
        // Any tenant id other than the caller's is refused; tenantId + 1 is used as one such id.
        assertThat(call(HttpMethod.GET, BASE + "/users?tenantId=" + (tenantId + 1), tenantAdmin, null).path("message").asText())
                .isEqualTo("只能配置当前租户的数据授权");
        assertThat(call(HttpMethod.GET, BASE + "/grants?resourceType=FOO", tenantAdmin, null).path("message").asText())
                .isEqualTo("不支持的授权资源范围");
        // After the three refusals the viewer still has its four grants.
        assertThat(assertOk(call(HttpMethod.GET, BASE + "/grants?viewerUserId=" + viewer, tenantAdmin, null))).hasSize(4);

        long grantId = expansionA.path("id").asLong();
        assertThat(assertOk(call(HttpMethod.DELETE, BASE + "/grants/" + grantId, tenantAdmin, null)).asBoolean()).isTrue();
        // With ownerA's EXPANSION grant deleted, ownerB is the viewer's only EXPANSION owner.
        assertThat(assertOk(call(HttpMethod.GET, BASE + "/grants?viewerUserId=" + viewer + "&resourceType=EXPANSION", tenantAdmin, null))
                .findValuesAsText("ownerUserId")).containsExactly(String.valueOf(ownerB));
        // A second delete of the same id reports that the record is missing or already deleted.
        assertThat(call(HttpMethod.DELETE, BASE + "/grants/" + grantId, tenantAdmin, null).path("message").asText())
                .isEqualTo("数据授权记录不存在或已删除");

        // a user without the permissions
        String plain = login("ownera" + suffix, "pw123456").path("accessToken").asText();
        assertThat(call(HttpMethod.GET, BASE + "/users", plain, null).path("message").asText()).isEqualTo("无权查看数据授权配置");
        assertThat(call(HttpMethod.PUT, BASE + "/assignment", plain, payload).path("message").asText()).isEqualTo("无权修改数据授权配置");
    }

    /**
     * Matches name plus suffix against each listed username and answers its userId. This overloads
     * the inherited userId(String), and an AssertionError naming the user fails the test when the
     * user is absent.
     */
    private long userId(JsonNode users, String name) {
        for (JsonNode user : users) {
            if ((name + suffix).equals(user.path("username").asText())) {
                return user.path("userId").asLong();
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /**
     * Answers the first rule whose ownerUserId matches, or fails the test with an AssertionError.
     */
    private JsonNode rule(JsonNode rules, long ownerUserId) {
        for (JsonNode rule : rules) {
            if (rule.path("ownerUserId").asLong() == ownerUserId) {
                return rule;
            }
        }
        throw new AssertionError("no rule for " + ownerUserId);
    }
}
