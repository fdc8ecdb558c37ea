/*
 * Checks speech-recognition settings at two levels, a global record addressed as tenant 0 by the
 * platform administrator and a per-tenant record saved by a tenant administrator, plus custom
 * recognition services that a config can select. Each save is read back to show which fields are
 * stored as given, which are filled with defaults and which are clamped, and refused saves are
 * checked by their exact message. Tenant codes and service types carry a per-instance base-36
 * suffix so reruns do not collide.
 */
package com.raldavel.crm.speech;

import com.fasterxml.jackson.databind.JsonNode;
import com.raldavel.crm.ApiTestSupport;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import static org.assertj.core.api.Assertions.assertThat;

class SpeechRecognitionConfigTest extends ApiTestSupport {

    private static final String CONFIG = "/sys/api/admin/speech-recognition-config";
    private static final String SERVICES = "/sys/api/admin/speech-recognition-services";
    /**
     * Saved as the recognition base URL and expected back verbatim.
     */
    private static final String STUB = "http://127.0.0.1:18084";

    private final String suffix = Long.toString(System.nanoTime(), 36);

    @Test
    void globalAndTenantConfigSavedAndReadBackMissingAddressRefused() throws Exception {
        String admin = adminToken();
        // A tenantId of 0 addresses the global config.
        assertOk(call(HttpMethod.PUT, CONFIG, admin, Map.of("tenantId", 0, "enabled", true, "baseUrl", STUB,
                "apiKey", "speech-stub-key", "language", "en", "readTimeoutSeconds", 60, "temperature", 0.2)));
        JsonNode global = assertOk(call(HttpMethod.GET, CONFIG + "?tenantId=0", admin, null));
        assertThat(global.path("baseUrl").asText()).isEqualTo(STUB);
        assertThat(global.path("apiKey").asText()).isEqualTo("speech-stub-key");
        assertThat(global.path("readTimeoutSeconds").asLong()).isEqualTo(60);
        assertThat(global.path("temperature").asDouble()).isEqualTo(0.2);
        // Fields not sent come back with defaults: a connect timeout of 10 seconds, the
        // transcription path, the API key header and the CUSTOM service type.
        assertThat(global.path("connectTimeoutSeconds").asLong()).isEqualTo(10);
        assertThat(global.path("transcribePath").asText()).isEqualTo("/v1/audio/transcriptions");
        assertThat(global.path("apiKeyHeader").asText()).isEqualTo("X-API-Key");
        assertThat(global.path("serviceType").asText()).isEqualTo("CUSTOM");

        String code = "speechs" + suffix;
        long tenantId = assertOk(call(HttpMethod.POST, "/sys/api/tenants", admin,
                Map.of("tenantCode", code, "tenantName", "语音测试" + suffix))).asLong();
        // The new tenant's administrator is named admin_ plus the tenant code and signs in with
        // 123456, so this relies on the tenant.init.default.password parameter holding that value.
        String tenantAdmin = login("admin_" + code, "123456").path("accessToken").asText();
        // No tenantId is sent, so the save applies to the caller's own tenant.
        assertOk(call(HttpMethod.PUT, CONFIG, tenantAdmin, Map.of("enabled", true, "baseUrl", STUB + "/tenant",
                "apiKeyHeader", "Authorization", "connectTimeoutSeconds", 500, "enableTextCleanup", true)));
        JsonNode tenant = assertOk(call(HttpMethod.GET, CONFIG, tenantAdmin, null));
        assertThat(tenant.path("tenantId").asLong()).isEqualTo(tenantId);
        assertThat(tenant.path("baseUrl").asText()).isEqualTo(STUB + "/tenant");
        assertThat(tenant.path("apiKeyHeader").asText()).isEqualTo("Authorization");
        // The connect timeout of 500 is stored as 120, and an option never sent reads back as null
        // rather than false.
        assertThat(tenant.path("connectTimeoutSeconds").asLong()).isEqualTo(120);
        assertThat(tenant.path("enableTextCleanup").asBoolean()).isTrue();
        assertThat(tenant.path("enableSpeakerDiarization").isNull()).isTrue();
        // The tenant save left the global base URL untouched.
        assertThat(assertOk(call(HttpMethod.GET, CONFIG + "?tenantId=0", admin, null)).path("baseUrl").asText()).isEqualTo(STUB);

        // An enabled config without a base URL is refused with the missing-address message, and
        // one with a non-HTTP scheme such as ftp with the format message.
        JsonNode refused = call(HttpMethod.PUT, CONFIG, tenantAdmin, Map.of("enabled", true, "apiKey", "k"));
        assertThat(refused.path("code").asText()).isNotEqualTo("0");
        assertThat(refused.path("message").asText()).isEqualTo("语音识别服务地址不能为空");
        assertThat(call(HttpMethod.PUT, CONFIG, tenantAdmin, Map.of("enabled", true, "baseUrl", "ftp://host"))
                .path("message").asText()).isEqualTo("语音识别服务地址格式不正确");
        // Neither refused save changed the stored tenant config.
        assertThat(assertOk(call(HttpMethod.GET, CONFIG, tenantAdmin, null)).path("baseUrl").asText()).isEqualTo(STUB + "/tenant");
    }

    @Test
    void customServiceSavedListedPickedByAConfigAndDeleted() throws Exception {
        String admin = adminToken();
        // Copied into a HashMap because Map.of is immutable and a field is removed further down.
        Map<String, Object> service = new HashMap<>(Map.of("serviceType", "s" + suffix, "serviceName", "识别" + suffix,
                "baseUrl", STUB, "apiKey", "speech-stub-key", "model", "pocketsphinx", "taskPollIntervalMillis", 100));
        JsonNode saved = assertOk(call(HttpMethod.POST, SERVICES, admin, service));
        // The saved type is the sent one upper-cased behind CUSTOM_; for example s1z becomes
        // CUSTOM_S1Z.
        String serviceType = "CUSTOM_S" + suffix.toUpperCase();
        assertThat(saved.path("serviceType").asText()).isEqualTo(serviceType);
        assertThat(saved.path("builtIn").asBoolean()).isFalse();
        // A poll interval of 100 is raised to 300, and a sort order of 100 appears although none
        // was sent.
        assertThat(saved.path("taskPollIntervalMillis").asLong()).isEqualTo(300);
        assertThat(saved.path("sortOrder").asInt()).isEqualTo(100);
        assertThat(assertOk(call(HttpMethod.GET, SERVICES, admin, null)).findValuesAsText("serviceType")).contains(serviceType);

        service.remove("serviceName");
        // Without a name the same payload is refused.
        assertThat(call(HttpMethod.POST, SERVICES, admin, service).path("message").asText()).isEqualTo("请输入语音服务名称");

        long tenantId = assertOk(call(HttpMethod.POST, "/sys/api/tenants", admin,
                Map.of("tenantCode", "speechv" + suffix, "tenantName", "语音服务" + suffix))).asLong();
        // Selecting the custom service by type is enough for its base URL and model to appear in
        // the tenant config.
        assertOk(call(HttpMethod.PUT, CONFIG, admin, Map.of("tenantId", tenantId, "serviceType", serviceType, "enabled", true)));
        JsonNode picked = assertOk(call(HttpMethod.GET, CONFIG + "?tenantId=" + tenantId, admin, null));
        assertThat(picked.path("baseUrl").asText()).isEqualTo(STUB);
        assertThat(picked.path("model").asText()).isEqualTo("pocketsphinx");

        assertThat(assertOk(call(HttpMethod.DELETE, SERVICES + "/" + serviceType, admin, null)).asBoolean()).isTrue();
        assertThat(assertOk(call(HttpMethod.GET, SERVICES, admin, null)).findValuesAsText("serviceType")).doesNotContain(serviceType);
        // Once the service is deleted, the config that selected it falls back to the CUSTOM type.
        assertThat(assertOk(call(HttpMethod.GET, CONFIG + "?tenantId=" + tenantId, admin, null)).path("serviceType").asText())
                .isEqualTo("CUSTOM");
    }
}
