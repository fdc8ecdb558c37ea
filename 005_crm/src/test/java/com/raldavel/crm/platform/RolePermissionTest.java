/*
 * Exercises role and permission administration as a platform administrator and as a tenant
 * administrator. The role test creates a tenant and a role, sets and resets its data scope, and
 * binds a user. It shows that granting the role a permission, or unbinding the user, refuses his
 * existing tokens until he signs in again. The permission test builds a menu with one button under
 * it and finds both in the flat list and in both trees. A third test checks that certain requests
 * are refused with a handled error. Private helpers pull codes, ids and nodes out of JSON
 * responses.
 */
package com.raldavel.crm.platform;

import com.fasterxml.jackson.databind.JsonNode;
import com.raldavel.crm.ApiTestSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import static org.assertj.core.api.Assertions.assertThat;

class RolePermissionTest extends ApiTestSupport {

    /**
     * Base-36 nanoTime makes tenant, role, user and permission codes unique to this instance.
     */
    private final String suffix = Long.toString(System.nanoTime(), 36);

    @Test
    void rolesCrudScopeBindingAndAuthVersion() throws Exception {
        String code = "roler" + suffix;
        String admin = adminToken();
        long tenantId = assertOk(call(HttpMethod.POST, "/sys/api/tenants", admin,
                Map.of("tenantCode", code, "tenantName", "角色测试" + suffix))).asLong();
        // Creating the tenant is expected to provide an administrator named admin_ plus the tenant
        // code, with this password.
        String tenantAdmin = login("admin_" + code, "123456").path("accessToken").asText();

        assertThat(call(HttpMethod.POST, "/sys/api/roles", tenantAdmin,
                Map.of("roleCode", "SALES_" + suffix, "roleName", "销售")).path("code").asText()).isEqualTo("0");
        JsonNode page = assertOk(call(HttpMethod.GET, "/sys/api/roles?keyword=SALES_" + suffix, tenantAdmin, null));
        assertThat(page.path("total").asLong()).isEqualTo(1);
        long roleId = page.path("records").get(0).path("roleId").asLong();
        String roleUrl = "/sys/api/roles/" + roleId;
        // A new role starts with the SELF data scope.
        assertThat(assertOk(call(HttpMethod.GET, roleUrl, tenantAdmin, null)).path("dataScopeType").asText()).isEqualTo("SELF");
        assertOk(call(HttpMethod.PUT, roleUrl, tenantAdmin, Map.of("roleName", "销售主管")));
        JsonNode role = assertOk(call(HttpMethod.GET, roleUrl, tenantAdmin, null));
        assertThat(role.path("roleName").asText()).isEqualTo("销售主管");
        assertThat(role.path("tenantId").asLong()).isEqualTo(tenantId);
        // Listed by the platform admin for this tenant, the roles are exactly the built-in
        // TENANT_ADMIN and the new role.
        assertThat(assertOk(call(HttpMethod.GET, "/sys/api/roles?size=50&tenantId=" + tenantId, admin, null))
                .path("records").findValuesAsText("roleCode")).containsExactlyInAnyOrder("TENANT_ADMIN", "SALES_" + suffix);

        // queryForObject needs exactly one row, so this relies on the new tenant having a single
        // org.
        Long orgId = jdbcTemplate.queryForObject("select id from sys_org where tenant_id = ?", Long.class, tenantId);
        assertOk(call(HttpMethod.POST, roleUrl + "/data-scope", tenantAdmin, Map.of("scopeType", "CUSTOM", "orgIds", List.of(orgId))));
        JsonNode scope = assertOk(call(HttpMethod.GET, roleUrl + "/data-scope", tenantAdmin, null));
        assertThat(scope.path("scopeType").asText()).isEqualTo("CUSTOM");
        assertThat(longs(scope.path("orgIds"))).containsExactly(orgId);
        // A non-CUSTOM scope, given here in lower case, is accepted and clears the stored org ids,
        // as the next read shows.
        assertOk(call(HttpMethod.POST, roleUrl + "/data-scope", tenantAdmin, Map.of("scopeType", "dept_and_child")));
        assertThat(assertOk(call(HttpMethod.GET, roleUrl + "/data-scope", tenantAdmin, null)).path("orgIds")).isEmpty();

        String username = "roleu" + suffix;
        assertOk(call(HttpMethod.POST, "/sys/api/users", tenantAdmin,
                Map.of("username", username, "password", "pw123456", "displayName", "角色用户")));
        // The user id is read from the database, since the create response is not used for it.
        Long userId = jdbcTemplate.queryForObject("select user_id from sys_user where username = ?", Long.class, username);
        assertOk(call(HttpMethod.POST, roleUrl + "/users", tenantAdmin, Map.of("userIds", List.of(userId))));
        assertThat(assertOk(call(HttpMethod.GET, roleUrl + "/users", tenantAdmin, null)).findValuesAsText("username")).contains(username);

        JsonNode tokens = login(username, "pw123456");
        String userToken = tokens.path("accessToken").asText();
        // Before any permission is bound, the user lacks the code the role is about to gain.
        assertThat(codes(call(HttpMethod.GET, "/sys/api/permissions/me", userToken, null)))
                .doesNotContain("dashboard_stats_card:view");

        // the role gains a permission: the bound user's auth version moves, his token and refresh token are refused
        assertOk(call(HttpMethod.POST, roleUrl + "/permissions", tenantAdmin, Map.of("permIds", List.of(11L))));
        // After the bind, the role's permission list holds exactly this id.
        assertThat(longs(assertOk(call(HttpMethod.GET, roleUrl + "/permissions", tenantAdmin, null)))).containsExactly(11L);
        // The old access token now gets 401 Token revoked, and the old refresh token cannot obtain
        // new tokens.
        JsonNode stale = call(HttpMethod.GET, "/sys/api/permissions/me", userToken, null);
        assertThat(stale.path("code").asText()).isEqualTo("401");
        assertThat(stale.path("message").asText()).isEqualTo("Token revoked");
        assertThat(call(HttpMethod.POST, "/sys/auth/refresh", null,
                Map.of("refreshToken", tokens.path("refreshToken").asText())).path("code").asText()).isNotEqualTo("0");
        // A fresh login sees exactly the one code the bound permission provides.
        userToken = login(username, "pw123456").path("accessToken").asText();
        assertThat(codes(call(HttpMethod.GET, "/sys/api/permissions/me", userToken, null)))
                .containsExactly("dashboard_stats_card:view");

        assertOk(call(HttpMethod.DELETE, roleUrl + "/users/" + userId, tenantAdmin, null));
        assertThat(assertOk(call(HttpMethod.GET, roleUrl + "/users", tenantAdmin, null)).findValuesAsText("username")).doesNotContain(username);
        // Unbinding also invalidates the token from the previous login.
        assertThat(call(HttpMethod.GET, "/sys/api/permissions/me", userToken, null).path("code").asText()).isEqualTo("401");
        userToken = login(username, "pw123456").path("accessToken").asText();
        // With the role unbound the user has no permission codes.
        assertThat(codes(call(HttpMethod.GET, "/sys/api/permissions/me", userToken, null))).isEmpty();

        assertThat(assertOk(call(HttpMethod.DELETE, roleUrl, tenantAdmin, null)).asBoolean()).isTrue();
        // A deleted role can no longer be read. Only a non-zero code is required, not a specific
        // one.
        assertThat(call(HttpMethod.GET, roleUrl, tenantAdmin, null).path("code").asText()).isNotEqualTo("0");
        assertThat(assertOk(call(HttpMethod.GET, "/sys/api/roles?keyword=SALES_" + suffix, tenantAdmin, null)).path("total").asLong()).isZero();
    }

    @Test
    void permissionsCrudListsAndTrees() throws Exception {
        String admin = adminToken();
        String code = "rolep" + suffix;
        // The level 1 menu becomes the parent of the level 2 button created next.
        assertOk(call(HttpMethod.POST, "/sys/api/permissions", admin,
                Map.of("name", "测试菜单", "code", code, "permType", "MENU", "level", 1, "sortOrder", 99)));
        // The create response is not used for the id; permIdByCode finds it in the full list.
        long parentId = permIdByCode(admin, code);
        assertOk(call(HttpMethod.POST, "/sys/api/permissions", admin,
                Map.of("parentId", parentId, "name", "测试按钮", "code", code + ":view", "permType", "BUTTON", "level", 2)));
        long childId = permIdByCode(admin, code + ":view");

        assertOk(call(HttpMethod.PUT, "/sys/api/permissions/" + parentId, admin, Map.of("name", "测试菜单改")));
        JsonNode read = assertOk(call(HttpMethod.GET, "/sys/api/permissions/" + parentId, admin, null));
        assertThat(read.path("name").asText()).isEqualTo("测试菜单改");
        assertThat(read.path("code").asText()).isEqualTo(code);

        // The platform admin's own codes include the new permissions right away.
        assertThat(codes(call(HttpMethod.GET, "/sys/api/permissions/me", admin, null))).contains(code, code + ":view");
        // Both the full tree and the caller's own tree must nest exactly the button under the
        // menu.
        for (String tree : List.of("/sys/api/permissions/tree", "/sys/api/permissions/tree/me")) {
            JsonNode node = findNode(assertOk(call(HttpMethod.GET, tree, admin, null)), code);
            assertThat(node).as(tree).isNotNull();
            assertThat(node.path("children").findValuesAsText("code")).containsExactly(code + ":view");
        }

        assertOk(call(HttpMethod.DELETE, "/sys/api/permissions/" + childId, admin, null));
        assertOk(call(HttpMethod.DELETE, "/sys/api/permissions/" + parentId, admin, null));
        assertThat(codes(call(HttpMethod.GET, "/sys/api/permissions", admin, null))).doesNotContain(code, code + ":view");
        // Reading a deleted permission returns null data.
        assertThat(call(HttpMethod.GET, "/sys/api/permissions/" + parentId, admin, null).path("data").isNull()).isTrue();
    }

    @Test
    void refusedRoleAndPermissionRequests() throws Exception {
        String admin = adminToken();
        // A role create by the platform admin that names no tenant must be refused with a handled
        // code: neither success nor 500.
        JsonNode noTenant = call(HttpMethod.POST, "/sys/api/roles", admin, Map.of("roleCode", "X_" + suffix, "roleName", "无租户"));
        assertThat(noTenant.path("code").asText()).isNotIn("0", "500");

        String code = "rolee" + suffix;
        String tenantAdmin = tenantAdminToken(code);
        // A tenant admin may not create permissions.
        assertThat(call(HttpMethod.POST, "/sys/api/permissions", tenantAdmin, Map.of("name", "越权", "code", code))
                .path("code").asText()).isNotIn("0", "500");
        assertOk(call(HttpMethod.POST, "/sys/api/roles", tenantAdmin, Map.of("roleCode", "C_" + suffix, "roleName", "自定义")));
        long roleId = assertOk(call(HttpMethod.GET, "/sys/api/roles?keyword=C_" + suffix, tenantAdmin, null)).path("records").get(0).path("roleId").asLong();
        // A CUSTOM scope sent without orgIds is refused.
        assertThat(call(HttpMethod.POST, "/sys/api/roles/" + roleId + "/data-scope", tenantAdmin, Map.of("scopeType", "CUSTOM"))
                .path("code").asText()).isNotIn("0", "500");
    }

    /**
     * findValuesAsText gathers every code field at any depth, so for a tree it also includes the
     * children's codes.
     */
    private List<String> codes(JsonNode response) {
        return assertOk(response).findValuesAsText("code");
    }

    /**
     * Reads each element of a JSON array as a long, keeping their order.
     */
    private List<Long> longs(JsonNode array) {
        List<Long> values = new ArrayList<>();
        array.forEach(item -> values.add(item.asLong()));
        return values;
    }

    /**
     * Scans the flat permission list for an exact code match and fails the test if none is listed.
     */
    private long permIdByCode(String token, String code) throws Exception {
        for (JsonNode permission : assertOk(call(HttpMethod.GET, "/sys/api/permissions", token, null))) {
            if (code.equals(permission.path("code").asText())) {
                return permission.path("permId").asLong();
            }
        }
        throw new AssertionError("permission not listed: " + code);
    }

    /**
     * Searches only the top level of the given nodes and returns null when no root has the code,
     * which the caller's isNotNull assertion then reports.
     */
    private JsonNode findNode(JsonNode nodes, String code) {
        for (JsonNode node : nodes) {
            if (code.equals(node.path("code").asText())) {
                return node;
            }
        }
        return null;
    }
}
