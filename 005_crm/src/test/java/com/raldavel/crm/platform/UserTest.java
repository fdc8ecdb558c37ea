/*
 * Exercises user administration inside a freshly created tenant: creation, editing with membership
 * replacement, role assignment, self-service profile and password changes, sign-in blocking,
 * deletion, and the way a role's data scope limits the user list. Each test gets a tenant
 * administrator token from tenantAdminToken and builds its own orgs, users and roles through the
 * API, finding generated ids by listing and matching on the unique code or username. Private
 * helpers wrap that create-then-find pattern, and userOf also serves as the existence check after
 * deletion. Direct JDBC updates flip membership flags where the test needs them, and are undone
 * before the test continues.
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

class UserTest extends ApiTestSupport {

    /**
     * A base-36 millisecond stamp, taken once per test instance, suffixes every code and username
     * so repeated runs do not collide; the two tests further separate themselves with distinct
     * prefixes.
     */
    private final String suffix = Long.toString(System.currentTimeMillis(), 36);

    @Test
    void userCrudRolesProfileAndPassword() throws Exception {
        String tenantAdmin = tenantAdminToken("useru" + suffix);
        String username = "user_" + suffix;
        assertOk(call(HttpMethod.POST, "/sys/api/users", tenantAdmin,
                Map.of("username", username, "password", "pw123456", "displayName", "甲")));
        JsonNode listed = userOf(tenantAdmin, username);
        assertThat(listed.path("displayName").asText()).isEqualTo("甲");
        // Later calls address the user by this id, taken from the listed entry.
        long userId = listed.path("userId").asLong();

        // the edit form sends the memberships back: a PUT replaces them (none sent = none kept)
        assertOk(call(HttpMethod.PUT, "/sys/api/users/" + userId, tenantAdmin,
                Map.of("displayName", "乙", "memberships", listed.path("memberships"))));
        JsonNode read = assertOk(call(HttpMethod.GET, "/sys/api/users/" + userId, tenantAdmin, null));
        assertThat(read.path("username").asText()).isEqualTo(username);
        assertThat(read.path("displayName").asText()).isEqualTo("乙");
        // Sending back the listed memberships keeps the single membership the new user was given.
        assertThat(read.path("memberships")).hasSize(1);

        Long roleId = createRole(tenantAdmin, "USERR" + suffix);
        assertOk(call(HttpMethod.POST, "/sys/api/users/" + userId + "/roles", tenantAdmin, Map.of("roleIds", List.of(roleId))));
        // Assigning one role makes it the first entry the roles endpoint is expected to return.
        assertThat(assertOk(call(HttpMethod.GET, "/sys/api/users/" + userId + "/roles", tenantAdmin, null)).get(0).asLong())
                .isEqualTo(roleId);

        // The user's own token drives the profile and password calls, which act on the caller
        // rather than on a path id.
        String own = login(username, "pw123456").path("accessToken").asText();
        assertOk(call(HttpMethod.PUT, "/sys/api/users/profile", own, Map.of("displayName", "丙", "email", "c@x.cn")));
        JsonNode me = assertOk(call(HttpMethod.GET, "/sys/api/users/me", own, null));
        assertThat(me.path("displayName").asText()).isEqualTo("丙");
        assertThat(me.path("email").asText()).isEqualTo("c@x.cn");
        JsonNode wrong = call(HttpMethod.PUT, "/sys/api/users/password", own, Map.of("oldPassword", "nope", "newPassword", "x"));
        assertThat(wrong.path("code").asText()).isNotIn("0", "500");
        assertOk(call(HttpMethod.PUT, "/sys/api/users/password", own, Map.of("oldPassword", "pw123456", "newPassword", "pw654321")));
        assertThat(login(username, "pw654321").path("accessToken").asText()).isNotEmpty();
        // The old password must now yield no token at all, so the field is missing rather than
        // empty.
        assertThat(login(username, "pw123456").path("accessToken").isMissingNode()).isTrue();

        // a membership marked deleted offers its tenant no more; a disabled user's old token gets no new tokens
        jdbcTemplate.update("update sys_tenant_user set is_deleted = 1 where user_id = ?", userId);
        assertThat(login(username, "pw654321").path("accessToken").isMissingNode()).isTrue();
        // The flag is restored so the following update and deletion act on a user who still
        // belongs to the tenant.
        jdbcTemplate.update("update sys_tenant_user set is_deleted = 0 where user_id = ?", userId);
        assertOk(call(HttpMethod.PUT, "/sys/api/users/" + userId, tenantAdmin,
                Map.of("status", 0, "memberships", read.path("memberships"))));
        // The token own was issued before the password change and the disabling, and switching
        // into the user's tenant with it must be refused.
        assertThat(call(HttpMethod.POST, "/sys/auth/switch-tenant?tenantId=" + read.path("memberships").get(0).path("tenantId").asText(),
                own, null).path("code").asText()).isNotEqualTo("0");

        assertOk(call(HttpMethod.DELETE, "/sys/api/users/" + userId, tenantAdmin, null));
        // A deleted user drops out of the list, so the lookup falls through to the missing node.
        assertThat(userOf(tenantAdmin, username).isMissingNode()).isTrue();
    }

    @Test
    void userListFollowsRoleDataScope() throws Exception {
        String code = "userd" + suffix;
        String tenantAdmin = tenantAdminToken(code);
        Long orgA = createOrg(tenantAdmin, code + "A");
        Long orgB = createOrg(tenantAdmin, code + "B");
        String deptUser = createUser(tenantAdmin, "usera1_" + suffix, orgA);
        String selfUser = createUser(tenantAdmin, "usera2_" + suffix, orgA);
        String otherUser = createUser(tenantAdmin, "userb1_" + suffix, orgB);
        // The DEPT role goes to one user of org A and the SELF role to another, while org B's user
        // gets no scoped role.
        bindScopedRole(tenantAdmin, "USERDEPT" + suffix, "DEPT", userOf(tenantAdmin, deptUser).path("userId").asLong());
        bindScopedRole(tenantAdmin, "USERSELF" + suffix, "SELF", userOf(tenantAdmin, selfUser).path("userId").asLong());

        // DEPT scope shows both users of org A but not org B's; SELF scope shows only the caller;
        // the tenant administrator sees everyone, its own account included.
        assertThat(visibleUsernames(login(deptUser, "pw123456").path("accessToken").asText()))
                .containsExactlyInAnyOrder(deptUser, selfUser);
        assertThat(visibleUsernames(login(selfUser, "pw123456").path("accessToken").asText()))
                .containsExactly(selfUser);
        assertThat(visibleUsernames(tenantAdmin)).contains("admin_" + code, deptUser, selfUser, otherUser);
    }

    private Long createOrg(String token, String orgCode) throws Exception {
        assertOk(call(HttpMethod.POST, "/sys/api/orgs", token, Map.of("orgName", orgCode, "orgCode", orgCode)));
        // The org endpoint returns a tree, so it is flattened before searching by code, and the id
        // is read from the id field.
        for (JsonNode org : flatten(assertOk(call(HttpMethod.GET, "/sys/api/orgs", token, null)), new ArrayList<>())) {
            if (orgCode.equals(org.path("orgCode").asText())) {
                return org.path("id").asLong();
            }
        }
        // Failing here keeps a missing org from surfacing later as a confusing null id.
        throw new AssertionError("org not found: " + orgCode);
    }

    /**
     * Appends nodes depth first, each parent before its children; a node without a children field
     * yields a missing node, which iterates as empty and ends the recursion.
     */
    private List<JsonNode> flatten(JsonNode nodes, List<JsonNode> into) {
        for (JsonNode node : nodes) {
            into.add(node);
            flatten(node.path("children"), into);
        }
        return into;
    }

    private String createUser(String token, String username, Long orgId) throws Exception {
        assertOk(call(HttpMethod.POST, "/sys/api/users", token, Map.of("username", username, "password", "pw123456",
                "memberships", List.of(Map.of("orgId", orgId)))));
        return username;
    }

    private Long createRole(String token, String roleCode) throws Exception {
        assertOk(call(HttpMethod.POST, "/sys/api/roles", token, Map.of("roleCode", roleCode, "roleName", roleCode)));
        // The keyword search may also match codes that merely contain this one, so the exact code
        // is matched within the first page of up to 100 records.
        JsonNode roles = assertOk(call(HttpMethod.GET, "/sys/api/roles?size=100&keyword=" + roleCode, token, null));
        for (JsonNode role : roles.path("records")) {
            if (roleCode.equals(role.path("roleCode").asText())) {
                return role.path("roleId").asLong();
            }
        }
        throw new AssertionError("role not found: " + roleCode);
    }

    private void bindScopedRole(String token, String roleCode, String scopeType, long userId) throws Exception {
        Long roleId = createRole(token, roleCode);
        // The scope type is read back before the role is bound so a rejected scope fails here, not
        // in the visibility assertions.
        assertOk(call(HttpMethod.POST, "/sys/api/roles/" + roleId + "/data-scope", token, Map.of("scopeType", scopeType)));
        assertThat(assertOk(call(HttpMethod.GET, "/sys/api/roles/" + roleId + "/data-scope", token, null))
                .path("scopeType").asText()).isEqualTo(scopeType);
        assertOk(call(HttpMethod.POST, "/sys/api/users/" + userId + "/roles", token, Map.of("roleIds", List.of(roleId))));
    }

    private List<String> visibleUsernames(String token) throws Exception {
        List<String> names = new ArrayList<>();
        // The list endpoint answers for the caller, so the names returned reflect that token's
        // data scope.
        assertOk(call(HttpMethod.GET, "/sys/api/users", token, null)).forEach(u -> names.add(u.path("username").asText()));
        return names;
    }

    /** The user as the user list shows it, or a missing node. */
    private JsonNode userOf(String token, String username) throws Exception {
        for (JsonNode user : assertOk(call(HttpMethod.GET, "/sys/api/users", token, null))) {
            if (username.equals(user.path("username").asText())) {
                return user;
            }
        }
        return objectMapper.missingNode();
    }
}
