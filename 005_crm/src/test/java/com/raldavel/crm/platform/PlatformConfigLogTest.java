/*
 * Exercises platform configuration and the log endpoints as the platform administrator. The
 * configuration test writes a unique project name and reads it back anonymously through the open
 * endpoint and through the admin endpoint. It then uploads a logo and fetches the bytes back from
 * the returned static path. The log tests find today's successful administrator login, ingest and
 * list a business log, and clear all logs, checking that only the clear operation's own record
 * remains. A business log without sourceSystem is rejected with code 400.
 */
package com.raldavel.crm.platform;

import com.fasterxml.jackson.databind.JsonNode;
import com.raldavel.crm.ApiTestSupport;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.mock.web.MockMultipartFile;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;

class PlatformConfigLogTest extends ApiTestSupport {

    @Test
    void platformConfigReadUpdateAndAssetUpload() throws Exception {
        String token = adminToken();
        // nanoTime makes the name unique, so reading it back proves this update took effect.
        String name = "平台-" + System.nanoTime();
        JsonNode updated = call(HttpMethod.PUT, "/sys/api/admin/platform/config", token,
                Map.of("projectName", name, "icpInfo", "ICP-" + name));
        assertThat(updated.path("code").asText()).isEqualTo("0");

        // No token is sent: the open config endpoint answers anonymous callers.
        JsonNode open = call(HttpMethod.GET, "/sys/api/open/platform/config", null, null);
        assertThat(open.path("code").asText()).isEqualTo("0");
        assertThat(open.path("data").path("projectName").asText()).isEqualTo(name);
        JsonNode admin = call(HttpMethod.GET, "/sys/api/admin/platform/config", token, null).path("data");
        assertThat(admin.path("icpInfo").asText()).isEqualTo("ICP-" + name);

        // The body is plain text, not a real image. The check needs only the served bytes to equal
        // these.
        byte[] content = ("logo " + name).getBytes(StandardCharsets.UTF_8);
        String body = mvc.perform(multipart("/sys/api/admin/platform/config/upload")
                        .file(new MockMultipartFile("file", "logo.png", "image/png", content))
                        .header("Authorization", "Bearer " + token))
                .andReturn().getResponse().getContentAsString();
        JsonNode uploaded = objectMapper.readTree(body);
        assertThat(uploaded.path("code").asText()).isEqualTo("0");
        String url = uploaded.path("data").asText();
        // The returned URL is a path under the static prefix that keeps the .png extension of the
        // uploaded file name.
        assertThat(url).startsWith("/sys/api/static/").endsWith(".png");
        // Fetched without an Authorization header, so the static path is served to anonymous
        // callers.
        byte[] served = mvc.perform(get(url)).andReturn().getResponse().getContentAsByteArray();
        assertThat(served).isEqualTo(content);
    }

    @Test
    void operationLoginAndBizLogsPageModulesClean() throws Exception {
        String token = adminToken();
        String today = LocalDate.now().toString();
        // Both date bounds are today, so this relies on a successful administrator login recorded
        // today.
        JsonNode logins = call(HttpMethod.GET, "/sys/api/logs?logType=LOGIN&status=1&username=" + ADMIN
                + "&startDate=" + today + "&endDate=" + today, token, null);
        assertThat(logins.path("code").asText()).isEqualTo("0");
        assertThat(logins.path("data").path("total").asLong()).isPositive();
        assertThat(logins.path("data").path("records").get(0).path("username").asText()).isEqualTo(ADMIN);

        // A unique source system lets the sourceSystem filter return exactly the one log ingested
        // here.
        String source = "sys-" + System.nanoTime();
        JsonNode ingested = call(HttpMethod.POST, "/sys/api/logs/biz", token,
                Map.of("sourceSystem", source, "operation", "同步订单", "moduleName", "订单"));
        assertThat(ingested.path("code").asText()).isEqualTo("0");
        assertThat(ingested.path("data").path("id").asLong()).isPositive();
        JsonNode biz = call(HttpMethod.GET, "/sys/api/logs?sourceSystem=" + source, token, null).path("data");
        assertThat(biz.path("total").asLong()).isEqualTo(1);
        // Ingested entries are listed with log type BIZ.
        assertThat(biz.path("records").get(0).path("logType").asText()).isEqualTo("BIZ");
        assertThat(biz.path("records").get(0).path("operation").asText()).isEqualTo("同步订单");

        // clean is itself marked @Log: after it only its own operation row remains
        JsonNode cleaned = call(HttpMethod.DELETE, "/sys/api/logs/clean", token, null);
        assertThat(cleaned.path("data").asBoolean()).isTrue();
        // A total of zero for the source shows clean removed the business log.
        assertThat(call(HttpMethod.GET, "/sys/api/logs?sourceSystem=" + source, token, null)
                .path("data").path("total").asLong()).isZero();
        // The clean operation is logged under the module and operation filtered here. A total of 1
        // shows it is the only such row left after the purge.
        JsonNode ops = call(HttpMethod.GET, "/sys/api/logs?logType=OPERATION&moduleName=日志管理&operation=清空",
                token, null).path("data");
        assertThat(ops.path("total").asLong()).isEqualTo(1);
        JsonNode op = ops.path("records").get(0);
        assertThat(op.path("operation").asText()).isEqualTo("日志管理 / 清空日志");
        // The method field records the HTTP verb and the path of the logged call.
        assertThat(op.path("method").asText()).isEqualTo("DELETE /sys/api/logs/clean");
        assertThat(op.path("username").asText()).isEqualTo(ADMIN);
        assertThat(op.path("status").asInt()).isEqualTo(1);
        JsonNode modules = call(HttpMethod.GET, "/sys/api/logs/modules", token, null);
        assertThat(modules.path("data").toString()).contains("日志管理");
    }

    @Test
    void bizLogWithoutSourceSystemIsRejected() throws Exception {
        // sourceSystem is required: without it the response code is 400 and the message names the
        // field.
        JsonNode answer = call(HttpMethod.POST, "/sys/api/logs/biz", adminToken(), Map.of("operation", "同步订单"));
        assertThat(answer.path("code").asText()).isEqualTo("400");
        assertThat(answer.path("message").asText()).contains("sourceSystem");
    }
}
