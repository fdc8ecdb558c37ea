/*
 * Drives the tenant and device HTTP endpoints end to end through the helpers inherited from
 * ApiTestSupport, asserting on the JSON envelope whose code "0" marks success and whose data holds
 * the payload. The lifecycle test creates a uniquely coded tenant as the platform administrator,
 * then signs in as the tenant administrator that creation produced, switches into the tenant,
 * obtains a device code and logs in with it, and finally deletes the tenant. The other tests cover
 * device read, update and delete, and the refusal of an unknown device code. The lifecycle test
 * briefly blanks a shared system parameter and restores it in a finally block.
 */
package com.raldavel.crm.platform;

import com.fasterxml.jackson.databind.JsonNode;
import com.raldavel.crm.ApiTestSupport;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import static org.assertj.core.api.Assertions.assertThat;

class TenantTest extends ApiTestSupport {

    @Test
    void tenantLifecycleWithAdminSignInSwitchAndDeviceCode() throws Exception {
        String admin = adminToken();
        // A base-36 form of the nanosecond clock keeps the tenant code unique across runs; for
        // instance a clock value of 71 would give the suffix "1z" (1 × 36 + 35).
        String code = "tenant" + Long.toString(System.nanoTime(), 36);

        JsonNode created = call(HttpMethod.POST, "/sys/api/tenants", admin,
                Map.of("tenantCode", code, "tenantName", "租户" + code, "contactName", "张三"));
        assertThat(created.path("code").asText()).isEqualTo("0");
        // Creation answers with the new tenant id as data, and the later tenant requests address
        // the tenant by it.
        long tenantId = created.path("data").asLong();

        // Filtering by the unique code must yield exactly one record, the tenant just created.
        JsonNode page = call(HttpMethod.GET, "/sys/api/tenants?current=1&size=10&code=" + code, admin, null).path("data");
        assertThat(page.path("total").asLong()).isEqualTo(1);
        assertThat(page.path("records").get(0).path("tenantName").asText()).isEqualTo("租户" + code);

        JsonNode updated = call(HttpMethod.PUT, "/sys/api/tenants/" + tenantId, admin,
                Map.of("tenantCode", code, "tenantName", "改名" + code, "contactPhone", "13800000000"));
        assertThat(updated.path("data").asBoolean()).isTrue();
        JsonNode read = call(HttpMethod.GET, "/sys/api/tenants/" + tenantId, admin, null).path("data");
        assertThat(read.path("tenantName").asText()).isEqualTo("改名" + code);
        assertThat(read.path("contactPhone").asText()).isEqualTo("13800000000");

        // The tenant administrator's account is named from the tenant code, and its password is
        // whatever the tenant.init.default.password parameter holds, read straight from the
        // database.
        String username = "admin_" + code;
        String password = jdbcTemplate.queryForObject(
                "select param_value from sys_param where param_key = 'tenant.init.default.password'", String.class);
        JsonNode tokens = login(username, password);
        // The login answer lists the tenants the user may enter, and the new one must be among
        // them before switching.
        assertThat(tokens.path("availableTenants").findValuesAsText("tenantId")).contains(String.valueOf(tenantId));

        JsonNode switched = call(HttpMethod.POST, "/sys/auth/switch-tenant?tenantId=" + tenantId,
                tokens.path("accessToken").asText(), null);
        assertThat(switched.path("code").asText()).isEqualTo("0");
        // The token returned by the switch, not the login token, is used so the profile reflects
        // the switched tenant.
        JsonNode me = call(HttpMethod.GET, "/sys/api/users/me", switched.path("data").path("accessToken").asText(), null);
        assertThat(me.path("data").path("username").asText()).isEqualTo(username);
        assertThat(me.path("data").path("tenantId").asLong()).isEqualTo(tenantId);
        assertThat(me.path("data").path("isTenantAdmin").asBoolean()).isTrue();

        // The device code is requested without a bearer token; the credentials in the body
        // authenticate the request.
        JsonNode deviceCode = call(HttpMethod.POST, "/sys/auth/device-code", null,
                Map.of("username", username, "password", password, "deviceName", "pad"));
        assertThat(deviceCode.path("code").asText()).isEqualTo("0");
        JsonNode deviceLogin = call(HttpMethod.POST, "/sys/auth/login", null, Map.of("username", username,
                "password", password, "deviceCode", deviceCode.path("data").asText()));
        assertThat(deviceLogin.path("code").asText()).isEqualTo("0");
        assertThat(deviceLogin.path("data").path("accessToken").asText()).isNotEmpty();

        // After deletion the tenant reads back as null data and its administrator can no longer
        // log in.
        assertThat(call(HttpMethod.DELETE, "/sys/api/tenants/" + tenantId, admin, null).path("data").asBoolean()).isTrue();
        assertThat(call(HttpMethod.GET, "/sys/api/tenants/" + tenantId, admin, null).path("data").isNull()).isTrue();
        assertThat(call(HttpMethod.POST, "/sys/auth/login", null, Map.of("username", username, "password", password))
                .path("code").asText()).isNotEqualTo("0");

        // without a configured initial password no tenant administrator is made
        jdbcTemplate.update("update sys_param set param_value = '' where param_key = 'tenant.init.default.password'");
        try {
            assertThat(call(HttpMethod.POST, "/sys/api/tenants", admin, Map.of("tenantCode", code + "p", "tenantName", "租户" + code))
                    .path("code").asText()).isNotEqualTo("0");
        } finally {
            // Restoring the parameter in finally keeps it intact for later tests even when the
            // assertion above fails.
            jdbcTemplate.update("update sys_param set param_value = ? where param_key = 'tenant.init.default.password'", password);
        }
    }

    @Test
    void devicesListReadUpdateDelete() throws Exception {
        String admin = adminToken();
        String deviceName = "tenantdev" + Long.toString(System.nanoTime(), 36);
        // The device is registered through the sign-in endpoint, and its code is then looked for
        // in the admin device list.
        String deviceCode = call(HttpMethod.POST, "/sys/auth/device-code", null,
                Map.of("username", ADMIN, "password", ADMIN_PASSWORD, "deviceName", deviceName)).path("data").asText();

        JsonNode list = call(HttpMethod.GET, "/sys/api/devices", admin, null);
        assertThat(list.path("code").asText()).isEqualTo("0");
        JsonNode device = null;
        // The list is scanned for the freshly issued code; if it appeared twice the last match
        // would be kept.
        for (JsonNode item : list.path("data")) {
            if (deviceCode.equals(item.path("deviceCode").asText())) {
                device = item;
            }
        }
        assertThat(device).isNotNull();
        long deviceId = device.path("deviceId").asLong();
        assertThat(call(HttpMethod.GET, "/sys/api/devices/" + deviceId, admin, null).path("data").path("deviceName").asText())
                .isEqualTo(deviceName);

        JsonNode updated = call(HttpMethod.PUT, "/sys/api/devices/" + deviceId, admin, Map.of("deviceName", deviceName + "x"));
        assertThat(updated.path("data").asBoolean()).isTrue();
        JsonNode read = call(HttpMethod.GET, "/sys/api/devices/" + deviceId, admin, null).path("data");
        assertThat(read.path("deviceName").asText()).isEqualTo(deviceName + "x");
        // Renaming must leave the device code unchanged.
        assertThat(read.path("deviceCode").asText()).isEqualTo(deviceCode);

        assertThat(call(HttpMethod.DELETE, "/sys/api/devices/" + deviceId, admin, null).path("data").asBoolean()).isTrue();
        assertThat(call(HttpMethod.GET, "/sys/api/devices/" + deviceId, admin, null).path("data").isNull()).isTrue();
    }

    @Test
    void loginWithUnknownDeviceCodeIsRefused() throws Exception {
        disableCaptcha();
        JsonNode answer = call(HttpMethod.POST, "/sys/auth/login", null,
                Map.of("username", ADMIN, "password", ADMIN_PASSWORD, "deviceCode", "no-such-device"));
        // Excluding both "0" and "500" requires a deliberate refusal rather than success or an
        // unhandled server error, and no data may come back.
        assertThat(answer.path("code").asText()).isNotIn("0", "500");
        assertThat(answer.path("data").isNull()).isTrue();
    }
}
