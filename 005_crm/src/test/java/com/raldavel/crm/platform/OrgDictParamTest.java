/*
 * Exercises the administrator endpoints for organizations, dictionary types and items, and system
 * parameters, each through a create, read, update and delete round trip. The organization test
 * uses a newly created tenant, whose tree is expected to start with one root. Every code and key
 * carries a per-instance suffix so filtered lists match exactly one row. Deletions are confirmed
 * by reads that succeed with null or empty data. Parameter values are also read without a token,
 * including the default returned once the key is gone.
 */
package com.raldavel.crm.platform;

import com.fasterxml.jackson.databind.JsonNode;
import com.raldavel.crm.ApiTestSupport;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import static org.assertj.core.api.Assertions.assertThat;

class OrgDictParamTest extends ApiTestSupport {

    /**
     * Base-36 nanoTime keeps tenant codes, org codes, type codes and parameter keys distinct from
     * rows left by other runs.
     */
    private final String suffix = Long.toString(System.nanoTime(), 36);

    @Test
    void orgTreeReadCreateUpdateDelete() throws Exception {
        String admin = adminToken();
        JsonNode tenant = call(HttpMethod.POST, "/sys/api/tenants", admin,
                Map.of("tenantCode", "org_t_" + suffix, "tenantName", "组织租户" + suffix));
        assertThat(tenant.path("code").asText()).isEqualTo("0");
        long tenantId = tenant.path("data").asLong();

        JsonNode roots = assertOk(call(HttpMethod.GET, "/sys/api/orgs?tenantId=" + tenantId, admin, null));
        // The new tenant's tree must hold exactly one root, under which the new org is placed.
        assertThat(roots).hasSize(1);
        long rootId = roots.get(0).path("id").asLong();

        assertOk(call(HttpMethod.POST, "/sys/api/orgs", admin, Map.of("tenantId", tenantId, "parentId", rootId,
                "orgName", "销售部", "orgCode", "SALES_" + suffix, "sortOrder", 1)));
        // Roots are the top level of the tree, so the new org sits in the first root's children.
        JsonNode children = assertOk(call(HttpMethod.GET, "/sys/api/orgs?tenantId=" + tenantId, admin, null))
                .get(0).path("children");
        assertThat(children).hasSize(1);
        long orgId = children.get(0).path("id").asLong();
        // orgPath lists the ancestor ids and then the org's own id, each led by a slash. For root
        // 5 and org 9 it is /5/9.
        assertThat(children.get(0).path("orgPath").asText()).isEqualTo("/" + rootId + "/" + orgId);

        // The update sends only orgName. The read below shows tenantId and parentId kept their
        // values, so omitted fields are left unchanged.
        assertThat(assertOk(call(HttpMethod.PUT, "/sys/api/orgs/" + orgId, admin, Map.of("orgName", "销售一部"))).asBoolean()).isTrue();
        JsonNode org = assertOk(call(HttpMethod.GET, "/sys/api/orgs/" + orgId, admin, null));
        assertThat(org.path("orgName").asText()).isEqualTo("销售一部");
        assertThat(org.path("tenantId").asLong()).isEqualTo(tenantId);
        assertThat(org.path("parentId").asLong()).isEqualTo(rootId);

        assertThat(assertOk(call(HttpMethod.DELETE, "/sys/api/orgs/" + orgId, admin, null)).asBoolean()).isTrue();
        // After deletion the read still passes assertOk but its data is null.
        assertThat(assertOk(call(HttpMethod.GET, "/sys/api/orgs/" + orgId, admin, null)).isNull()).isTrue();
    }

    @Test
    void dictTypesAndItems() throws Exception {
        String admin = adminToken();
        String typeCode = "t_" + suffix;
        assertOk(call(HttpMethod.POST, "/sys/api/dict-types", admin, Map.of("typeCode", typeCode, "typeName", "测试类型")));
        // Filtering by the unique type code makes total exactly 1, and the first record this type.
        JsonNode page = assertOk(call(HttpMethod.GET, "/sys/api/dict-types?current=1&size=10&typeCode=" + typeCode, admin, null));
        assertThat(page.path("total").asLong()).isEqualTo(1);
        long typeId = page.path("records").get(0).path("dictTypeId").asLong();
        assertOk(call(HttpMethod.PUT, "/sys/api/dict-types/" + typeId, admin, Map.of("typeName", "测试类型改")));
        assertThat(assertOk(call(HttpMethod.GET, "/sys/api/dict-types/" + typeId, admin, null)).path("typeName").asText())
                .isEqualTo("测试类型改");

        assertOk(call(HttpMethod.POST, "/sys/api/dict-items", admin, Map.of("typeCode", typeCode,
                "itemLabel", "甲", "itemValue", "A", "sortOrder", 1)));
        JsonNode items = assertOk(call(HttpMethod.GET, "/sys/api/dict-items?typeCode=" + typeCode, admin, null));
        assertThat(items).hasSize(1);
        long itemId = items.get(0).path("dictItemId").asLong();
        // Only the label is updated. The read below checks that itemValue is still A.
        assertOk(call(HttpMethod.PUT, "/sys/api/dict-items/" + itemId, admin, Map.of("itemLabel", "乙")));
        assertThat(assertOk(call(HttpMethod.GET, "/sys/api/dict-items/" + itemId, admin, null)).path("itemValue").asText())
                .isEqualTo("A");
        // The by-type lookup returns the single item with its new label.
        JsonNode byType = assertOk(call(HttpMethod.GET, "/sys/api/dict-items/type/" + typeCode, admin, null));
        assertThat(byType).hasSize(1);
        assertThat(byType.get(0).path("itemLabel").asText()).isEqualTo("乙");
        // The unfiltered list is checked only for being non-empty, since rows from elsewhere may
        // also be present.
        assertThat(assertOk(call(HttpMethod.GET, "/sys/api/dict-items", admin, null)).size()).isGreaterThanOrEqualTo(1);

        assertThat(assertOk(call(HttpMethod.DELETE, "/sys/api/dict-items/" + itemId, admin, null)).asBoolean()).isTrue();
        // The by-type list is empty once the item is gone, before the type itself is deleted.
        assertThat(assertOk(call(HttpMethod.GET, "/sys/api/dict-items/type/" + typeCode, admin, null))).isEmpty();
        assertThat(assertOk(call(HttpMethod.DELETE, "/sys/api/dict-types/" + typeId, admin, null)).asBoolean()).isTrue();
        assertThat(assertOk(call(HttpMethod.GET, "/sys/api/dict-types/" + typeId, admin, null)).isNull()).isTrue();
    }

    @Test
    void systemParamsAndPublicValue() throws Exception {
        String admin = adminToken();
        String key = "test.param." + suffix;
        assertOk(call(HttpMethod.POST, "/sys/api/params", admin, Map.of("paramKey", key, "paramValue", "v1",
                "paramType", "string", "description", "测试参数")));
        // Called with no token, so a parameter's value is readable without signing in.
        assertThat(assertOk(call(HttpMethod.GET, "/sys/api/params/value?key=" + key, null, null)).asText()).isEqualTo("v1");

        JsonNode page = assertOk(call(HttpMethod.GET, "/sys/api/params/page?current=1&size=10&paramKey=" + key, admin, null));
        assertThat(page.path("total").asLong()).isEqualTo(1);
        long paramId = page.path("records").get(0).path("paramId").asLong();

        // Only paramValue is sent. The read below shows paramKey unchanged and the value endpoint
        // returning the new value.
        assertOk(call(HttpMethod.PUT, "/sys/api/params/" + paramId, admin, Map.of("paramValue", "v2")));
        JsonNode param = assertOk(call(HttpMethod.GET, "/sys/api/params/" + paramId, admin, null));
        assertThat(param.path("paramKey").asText()).isEqualTo(key);
        assertThat(param.path("paramValue").asText()).isEqualTo("v2");
        assertThat(assertOk(call(HttpMethod.GET, "/sys/api/params/value?key=" + key, null, null)).asText()).isEqualTo("v2");

        assertThat(assertOk(call(HttpMethod.DELETE, "/sys/api/params/" + paramId, admin, null)).asBoolean()).isTrue();
        assertThat(assertOk(call(HttpMethod.GET, "/sys/api/params/" + paramId, admin, null)).isNull()).isTrue();
        // Once the key is deleted, the value endpoint falls back to the defaultValue query
        // parameter.
        assertThat(assertOk(call(HttpMethod.GET, "/sys/api/params/value?key=" + key + "&defaultValue=dflt", null, null)).asText())
                .isEqualTo("dflt");
    }
}
