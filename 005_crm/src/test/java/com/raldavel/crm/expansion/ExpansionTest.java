/*
 * Drives the expansion module, sales candidates and channels, through its API for a fresh tenant
 * with two users. It covers option metadata and province-to-city lookup, creation with duplicate
 * checks, updates, follow-ups, channel-code allocation around a code already taken, the overview
 * with its details, and visibility to a second user and to another tenant's admin. A second test
 * drops the unique channel-code index, adds two channels with blank codes and runs the schema
 * initializer directly to see the index built again.
 */
package com.raldavel.crm.expansion;

import com.fasterxml.jackson.databind.JsonNode;
import com.raldavel.crm.ApiTestSupport;
import com.raldavel.crm.common.ExpansionSchemaInitializer;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

import static org.assertj.core.api.Assertions.assertThat;

class ExpansionTest extends ApiTestSupport {

    /**
     * Besides keeping names unique, the suffix is the overview keyword, so the overview finds only
     * this test's records.
     */
    private final String suffix = Long.toString(System.nanoTime(), 36);

    /**
     * Injected so the second test can call the initializer's run method itself.
     */
    @Autowired
    private ExpansionSchemaInitializer expansionSchemaInitializer;

    @Test
    void metaCitiesLifecycleOverviewAndVisibility() throws Exception {
        List<String> tokens = tenantUsers("exp");
        String owner = tokens.get(0);
        String viewer = tokens.get(1);

        // meta and the cities of a province: every seeded province has its cities
        JsonNode meta = assertOk(call(HttpMethod.GET, "/api/expansion/meta", owner, null));
        assertThat(meta.path("intentLevelOptions").findValuesAsText("value")).containsExactly("high", "medium", "low");
        assertThat(meta.path("industryOptions").findValuesAsText("value")).contains("finance");
        assertThat(meta.path("stageOptions").findValuesAsText("value")).contains("initial_contact");
        assertThat(meta.path("provinceOptions").findValuesAsText("value")).contains("广东省", "北京市");

        // The short name 广东 still matches 广东省's cities; 北京市 answers only itself as its city.
        assertThat(assertOk(call(HttpMethod.GET, "/api/expansion/areas/cities?provinceName=广东", owner, null))
                .findValuesAsText("value")).contains("广州市", "深圳市").doesNotContain("杭州市");
        assertThat(assertOk(call(HttpMethod.GET, "/api/expansion/areas/cities?provinceName=北京市", owner, null))
                .findValuesAsText("value")).containsExactly("北京市");
        // Counts level-1 areas in cnarea that have no level-2 child; zero means every province has
        // at least one city row.
        assertThat(jdbcTemplate.queryForObject("""
                select count(1) from cnarea p
                where p.level = 1 and not exists (select 1 from cnarea c where c.level = 2 and c.parent_code = p.area_code)
                """, Integer.class)).isZero();

        String employeeNo = "E" + suffix;
        // Creation answers the new record's id as data; the id is used for the update, follow-up
        // and duplicate-check calls.
        long salesId = assertOk(call(HttpMethod.POST, "/api/expansion/sales", owner, Map.of("employeeNo", employeeNo,
                "candidateName", "候选人" + suffix, "industry", "finance", "stage", "initial_contact", "intentLevel", "high")))
                .asLong();
        String channelName = "渠道" + suffix;
        // The second contact has a position but no mobile, and must still be accepted.
        long channelId = assertOk(call(HttpMethod.POST, "/api/expansion/channel", owner, Map.of("channelName", channelName,
                "province", "广东省", "city", "深圳市", "contacts", List.of(Map.of("name", "张一", "mobile", "13800000001"),
                        Map.of("name", "李二", "position", "经理"))))).asLong();

        // duplicates are found, except the record itself on edit; a second record with the same key is refused
        assertThat(duplicate("/api/expansion/sales/duplicate-check?employeeNo=" + employeeNo, owner)).isTrue();
        // Passing the record's own id as excludeId makes the check false, as when that record is
        // edited.
        assertThat(duplicate("/api/expansion/sales/duplicate-check?employeeNo=" + employeeNo + "&excludeId=" + salesId, owner)).isFalse();
        assertThat(duplicate("/api/expansion/channel/duplicate-check?channelName=" + channelName, owner)).isTrue();
        assertThat(duplicate("/api/expansion/channel/duplicate-check?channelName=" + channelName + "&excludeId=" + channelId, owner)).isFalse();
        // A second candidate with the same employeeNo is refused with a message about the existing
        // number.
        assertThat(call(HttpMethod.POST, "/api/expansion/sales", owner, Map.of("employeeNo", employeeNo,
                "candidateName", "另一人")).path("message").asText()).contains("工号已存在");

        // update both (contacts replaced), a follow-up on each, an unknown biz type refused
        assertOk(call(HttpMethod.PUT, "/api/expansion/sales/" + salesId, owner, Map.of("employeeNo", employeeNo,
                "candidateName", "候选人" + suffix, "stage", "cooperating", "intentLevel", "medium")));
        // The contact list is replaced rather than added to; the overview later shows only 王三,
        // with city 广州市.
        assertOk(call(HttpMethod.PUT, "/api/expansion/channel/" + channelId, owner, Map.of("channelName", channelName,
                "province", "广东省", "city", "广州市", "contacts", List.of(Map.of("name", "王三")))));
        Map<String, Object> followUp = Map.of("followUpType", "拜访", "content", "面谈", "followUpTime", "2025-03-01T10:00:00+08:00");
        // The follow-up time is an ISO date-time with offset, and the answer is the new
        // follow-up's positive id.
        assertThat(assertOk(call(HttpMethod.POST, "/api/expansion/sales/" + salesId + "/followups", owner, followUp)).asLong()).isPositive();
        assertOk(call(HttpMethod.POST, "/api/expansion/channel/" + channelId + "/followups", owner, followUp));
        // The path segment must be one of the known expansion types; "customer" is refused.
        assertThat(call(HttpMethod.POST, "/api/expansion/customer/" + salesId + "/followups", owner, followUp)
                .path("message").asText()).contains("不支持的拓展类型");

        // a channel code already taken at the sequence's next value is skipped
        jdbcTemplate.update("""
                insert into crm_channel_expansion (channel_code, channel_name)
                values ('CHN-' || to_char(now(), 'YYYYMMDD') || '-' ||
                        (select last_value + case when is_called then 1 else 0 end from crm_channel_expansion_code_seq), ?)
                """, "占号" + suffix);
        // The row above takes CHN-, today's date and the sequence's next value (last_value plus
        // one once is_called, else last_value itself). This create must still succeed, and the
        // codes listed below must have no duplicates.
        assertOk(call(HttpMethod.POST, "/api/expansion/channel", owner, Map.of("channelName", "渠道B" + suffix)));

        // overview with details: contacts, follow-ups and the opportunity that refers to each expansion
        assertOk(call(HttpMethod.POST, "/api/opportunities", owner, Map.of("opportunityName", "商机" + suffix,
                "customerName", "客户" + suffix, "salesExpansionId", salesId, "channelExpansionId", channelId)));
        JsonNode overview = assertOk(call(HttpMethod.GET, "/api/expansion/overview?keyword=" + suffix, owner, null));
        JsonNode sales = overview.path("salesItems");
        assertThat(sales).hasSize(1);
        assertThat(sales.get(0).path("stage").asText()).isEqualTo("cooperating");
        assertThat(sales.get(0).path("followUps").findValuesAsText("content")).containsExactly("面谈");
        assertThat(sales.get(0).path("relatedProjects").findValuesAsText("opportunityName")).containsExactly("商机" + suffix);
        JsonNode channels = overview.path("channelItems");
        // Only the two channels created through the API are listed, even though the directly
        // inserted row also has the suffix in its name.
        assertThat(channels.findValuesAsText("channelName")).containsExactlyInAnyOrder(channelName, "渠道B" + suffix);
        assertThat(channels.findValuesAsText("channelCode")).doesNotHaveDuplicates().allMatch(code -> code.startsWith("CHN-"));
        // The order of the two channels is not fixed, so the edited one is picked by its id.
        JsonNode channel = channels.get(channels.get(0).path("id").asLong() == channelId ? 0 : 1);
        assertThat(channel.path("city").asText()).isEqualTo("广州市");
        assertThat(channel.path("contacts").findValuesAsText("name")).containsExactly("王三");
        assertThat(channel.path("followUps")).hasSize(1);
        assertThat(channel.path("relatedProjects")).hasSize(1);
        JsonNode options = assertOk(call(HttpMethod.GET, "/api/expansion/opportunity-form-options?keyword=" + suffix, owner, null));
        // The form options find exactly this sales record and both channels by keyword.
        assertThat(options.path("salesItems").findValuesAsText("id")).containsExactly(String.valueOf(salesId));
        assertThat(options.path("channelItems")).hasSize(2);

        // another user of the tenant without a data scope neither sees nor follows them up
        JsonNode hidden = assertOk(call(HttpMethod.GET, "/api/expansion/overview?keyword=" + suffix, viewer, null));
        // The second user has no data scope over the owner's records, so both lists are empty and
        // writes are refused.
        assertThat(hidden.path("salesItems")).isEmpty();
        assertThat(hidden.path("channelItems")).isEmpty();
        assertThat(call(HttpMethod.POST, "/api/expansion/sales/" + salesId + "/followups", viewer, followUp)
                .path("message").asText()).contains("无权");
        assertThat(call(HttpMethod.PUT, "/api/expansion/channel/" + channelId, viewer, Map.of("channelName", channelName))
                .path("message").asText()).contains("无权");

        // nor does another tenant's administrator
        String otherAdmin = tenantAdminToken("expx" + suffix);
        // The other tenant's admin is refused as well, both for follow-ups and for updates.
        assertThat(call(HttpMethod.POST, "/api/expansion/channel/" + channelId + "/followups", otherAdmin, followUp)
                .path("message").asText()).contains("无权");
        assertThat(call(HttpMethod.PUT, "/api/expansion/sales/" + salesId, otherAdmin, Map.of("employeeNo", employeeNo,
                "candidateName", "越权")).path("message").asText()).contains("无权");
    }

    @Test
    void channelCodeIndexIsMadeBesideBlankCodes() throws Exception {
        // Dropping the index makes the initializer create it again.
        jdbcTemplate.execute("drop index if exists uk_crm_channel_expansion_code");
        // Two rows share the blank code, which a unique index over every channel_code value could
        // not accept; the initializer must still end with the index present.
        jdbcTemplate.update("insert into crm_channel_expansion (channel_code, channel_name) values ('', ?), ('', ?)",
                "空编号A" + suffix, "空编号B" + suffix);
        try {
            // run is called directly with a null argument, outside application start-up.
            expansionSchemaInitializer.run(null);
            assertThat(jdbcTemplate.queryForObject("select count(1) from pg_indexes where indexname = 'uk_crm_channel_expansion_code'",
                    Integer.class)).isEqualTo(1);
        } finally {
            // Removes the two blank-code rows whether or not the assertion passed.
            jdbcTemplate.update("delete from crm_channel_expansion where channel_name in (?, ?)", "空编号A" + suffix, "空编号B" + suffix);
        }
    }

    /**
     * Answers the duplicate flag from a duplicate-check endpoint, failing the test if the call's
     * code is not "0".
     */
    private boolean duplicate(String url, String token) throws Exception {
        return assertOk(call(HttpMethod.GET, url, token, null)).path("duplicate").asBoolean();
    }

    /** A new tenant with two signed-in users: the tenant admin makes them through the platform's endpoints. */
    private List<String> tenantUsers(String prefix) throws Exception {
        // Index 0 is the owner and index 1 the viewer in the test above.
        String tenantAdmin = tenantAdminToken(prefix + suffix);
        return List.of(userToken(tenantAdmin, prefix + "o_" + suffix), userToken(tenantAdmin, prefix + "v_" + suffix));
    }
}
