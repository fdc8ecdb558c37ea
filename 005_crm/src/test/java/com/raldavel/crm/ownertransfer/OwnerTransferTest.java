/*
 * Exercises ownership transfer of opportunities, sales expansions and channel expansions between
 * two users of one tenant, through both the administrator endpoints and the self-service user
 * endpoints. Each test creates records over the API as the source user, previews the transfer,
 * checks the refused cases, then executes the transfer. It then confirms which records moved by
 * running each user's own keyword search. Names, usernames and employee numbers carry a
 * per-instance suffix so those searches match only this instance's data. tenantUser creates the
 * tenant administrator token on first use and shares it with later calls.
 */
package com.raldavel.crm.ownertransfer;

import com.fasterxml.jackson.databind.JsonNode;
import com.raldavel.crm.ApiTestSupport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import static org.assertj.core.api.Assertions.assertThat;

class OwnerTransferTest extends ApiTestSupport {

    private static final String ADMIN_BASE = "/sys/api/admin/owner-transfer";
    private static final String USER_BASE = "/api/owner-transfer";

    /**
     * Base-36 rendering of nanoTime. It is appended to usernames, record names and employee
     * numbers so the keyword filters below return only records made by this instance.
     */
    private final String suffix = Long.toString(System.nanoTime(), 36);

    /**
     * Null until the first tenantUser call, which creates the tenant and its admin. Every user
     * made afterwards in the same instance therefore joins that tenant.
     */
    private String tenantAdmin;

    @Test
    void adminPreviewsAndTransfersOneUsersRecords() throws Exception {
        String from = tenantUser("transfera_");
        String to = tenantUser("transferb_");
        long fromId = userId(from);
        long toId = userId(to);
        long opportunityId = assertOk(call(HttpMethod.POST, "/api/opportunities", from, Map.of("opportunityName", "商机" + suffix,
                "customerName", "客户" + suffix))).asLong();
        // keptSales collides with the legacy row inserted below and stays with its owner.
        // movedSales is the one the narrowed request later moves.
        long keptSales = createSales(from, "E1" + suffix);
        long movedSales = createSales(from, "E2" + suffix);
        long channelId = assertOk(call(HttpMethod.POST, "/api/expansion/channel", from, Map.of("channelName", "渠道" + suffix)))
                .asLong();
        // a legacy record of the new owner with the same employee no is a conflict
        jdbcTemplate.update("insert into crm_sales_expansion (employee_no, candidate_name, owner_user_id) values (?, '旧档', ?)",
                "E1" + suffix, toId);

        // The same query string serves the admin preview and the non-admin refusal check below.
        String url = ADMIN_BASE + "/preview?fromUserId=" + fromId + "&toUserId=" + toId;
        JsonNode preview = assertOk(call(HttpMethod.GET, url, tenantAdmin, null));
        assertThat(preview.path("fromUserName").asText()).isEqualTo("transfera_" + suffix);
        assertThat(preview.path("toUserName").asText()).isEqualTo("transferb_" + suffix);
        assertThat(preview.path("opportunityCount").asInt()).isEqualTo(1);
        // Both sales records are counted even though one conflicts. The conflict is reported
        // separately in salesConflicts, keyed by employee number.
        assertThat(preview.path("salesExpansionCount").asInt()).isEqualTo(2);
        assertThat(preview.path("channelExpansionCount").asInt()).isEqualTo(1);
        assertThat(preview.path("opportunities").findValuesAsText("name")).containsExactly("商机" + suffix);
        assertThat(preview.path("channelExpansions").get(0).path("code").asText()).startsWith("CHN-");
        assertThat(preview.path("salesConflicts").findValuesAsText("employeeNo")).containsExactly("E1" + suffix);

        // refused: not a tenant administrator, a user outside the tenant, the conflicting record
        assertThat(call(HttpMethod.GET, url, from, null).path("message").asText()).isEqualTo("无权查看归属人调整");
        // Target id 1 fails the tenant check, so the preview is refused before any counts are
        // returned.
        assertThat(call(HttpMethod.GET, ADMIN_BASE + "/preview?fromUserId=" + fromId + "&toUserId=1", tenantAdmin, null)
                .path("message").asText()).isEqualTo("新归属人不存在或不属于当前租户");
        // A mutable HashMap wraps Map.of because selection is added after the first, refused
        // execute.
        Map<String, Object> request = new HashMap<>(Map.of("fromUserId", fromId, "toUserId", toId, "transferOpportunities", true,
                "transferSalesExpansions", true, "transferChannelExpansions", true));
        // With all three categories on and no selection, execute is refused with a message naming
        // the conflicting employee number, and nothing moves yet.
        assertThat(call(HttpMethod.POST, ADMIN_BASE + "/execute", tenantAdmin, request).path("message").asText())
                .contains("已有相同工号", "E1" + suffix);

        // Limiting salesExpansionIds to movedSales leaves out the conflicting record.
        // Opportunities and channels have no ids given and still move in full, as the three counts
        // of 1 show.
        request.put("selection", Map.of("salesExpansionIds", List.of(movedSales)));
        JsonNode result = assertOk(call(HttpMethod.POST, ADMIN_BASE + "/execute", tenantAdmin, request));
        assertThat(result.path("transferredOpportunityCount").asInt()).isEqualTo(1);
        assertThat(result.path("transferredSalesExpansionCount").asInt()).isEqualTo(1);
        assertThat(result.path("transferredChannelExpansionCount").asInt()).isEqualTo(1);

        assertThat(opportunityIds(to)).containsExactly(String.valueOf(opportunityId));
        assertThat(opportunityIds(from)).isEmpty();
        // Visibility is checked through each user's own overview search, so the assertions also
        // cover that the new owner sees what he now owns.
        JsonNode toSees = assertOk(call(HttpMethod.GET, "/api/expansion/overview?keyword=" + suffix, to, null));
        // contains rather than containsExactly leaves room for the legacy row, which also belongs
        // to the new owner and carries the suffix in its employee number.
        assertThat(toSees.path("salesItems").findValuesAsText("id")).contains(String.valueOf(movedSales))
                .doesNotContain(String.valueOf(keptSales));
        assertThat(toSees.path("channelItems").findValuesAsText("id")).containsExactly(String.valueOf(channelId));
        JsonNode fromSees = assertOk(call(HttpMethod.GET, "/api/expansion/overview?keyword=" + suffix, from, null));
        assertThat(fromSees.path("salesItems").findValuesAsText("id")).containsExactly(String.valueOf(keptSales));
        assertThat(fromSees.path("channelItems")).isEmpty();
    }

    /**
     * In the self-service flow the signed-in owner may move only his own records, and only to a
     * user listed by target-users other than himself.
     */
    @Test
    void userHandsOwnRecordsOnlyToAListedTarget() throws Exception {
        String owner = tenantUser("transfero_");
        String colleague = tenantUser("transferc_");
        long ownerId = userId(owner);
        long colleagueId = userId(colleague);
        long opportunityId = assertOk(call(HttpMethod.POST, "/api/opportunities", owner, Map.of("opportunityName", "商机" + suffix,
                "customerName", "客户" + suffix))).asLong();

        JsonNode targets = assertOk(call(HttpMethod.GET, USER_BASE + "/target-users", owner, null));
        // The listed targets include the colleague but not the caller.
        assertThat(targets.findValuesAsText("username")).contains("transferc_" + suffix).doesNotContain("transfero_" + suffix);
        JsonNode preview = assertOk(call(HttpMethod.GET, USER_BASE + "/preview?fromUserId=" + ownerId + "&toUserId=" + colleagueId,
                owner, null));
        assertThat(preview.path("opportunityCount").asInt()).isEqualTo(1);

        // refused: to himself, to a user outside the tenant, someone else's records
        Map<String, Object> request = new HashMap<>(Map.of("fromUserId", ownerId, "toUserId", ownerId, "transferOpportunities", true));
        // Only transferOpportunities is set. The same request is reused with toUserId changed
        // first to the caller, then to id 1, then to the colleague.
        assertThat(call(HttpMethod.POST, USER_BASE + "/execute", owner, request).path("message").asText())
                .isEqualTo("原归属人和新归属人不能相同");
        // The user endpoint refuses id 1 with its own out-of-range message, distinct from the
        // tenant message the admin preview gives.
        request.put("toUserId", 1L);
        assertThat(call(HttpMethod.POST, USER_BASE + "/execute", owner, request).path("message").asText())
                .isEqualTo("新归属人不在可选范围内");
        // The colleague previewing the owner's records is refused, because a user may transfer
        // only records he owns.
        assertThat(call(HttpMethod.GET, USER_BASE + "/preview?fromUserId=" + ownerId + "&toUserId=" + colleagueId, colleague, null)
                .path("message").asText()).isEqualTo("只能转移本人名下的数据");
        // Confirms the refused calls left the opportunity with its owner before the real transfer.
        assertThat(opportunityIds(owner)).containsExactly(String.valueOf(opportunityId));

        request.put("toUserId", colleagueId);
        assertThat(assertOk(call(HttpMethod.POST, USER_BASE + "/execute", owner, request))
                .path("transferredOpportunityCount").asInt()).isEqualTo(1);
        assertThat(opportunityIds(colleague)).containsExactly(String.valueOf(opportunityId));
        assertThat(opportunityIds(owner)).isEmpty();
    }

    /**
     * Creates one sales expansion as the token's user and returns its id, read from the value
     * assertOk returns.
     */
    private long createSales(String token, String employeeNo) throws Exception {
        return assertOk(call(HttpMethod.POST, "/api/expansion/sales", token, Map.of("employeeNo", employeeNo,
                "candidateName", "候选人" + employeeNo))).asLong();
    }

    /**
     * Returns ids of the opportunities the token's user sees that match this instance's suffix. An
     * empty list means none are visible to him.
     */
    private List<String> opportunityIds(String token) throws Exception {
        return assertOk(call(HttpMethod.GET, "/api/opportunities/overview?keyword=" + suffix, token, null))
                .path("items").findValuesAsText("id");
    }

    /** A user of this test's tenant (created with its admin on first use), signed in. */
    private String tenantUser(String prefix) throws Exception {
        if (tenantAdmin == null) {
            tenantAdmin = tenantAdminToken("transfer" + suffix);
        }
        // The username becomes prefix plus suffix, which the preview's user-name assertions depend
        // on.
        return userToken(tenantAdmin, prefix + suffix);
    }
}
