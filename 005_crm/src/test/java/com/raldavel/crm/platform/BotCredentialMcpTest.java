/*
 * Checks that a bot credential generated for the platform administrator authenticates JSON-RPC
 * calls to /mcp, through initialize, tools/list and the echo tool. It also checks that a wrong
 * secret, or missing headers, get 401 with a distinct error message. The mcp helper builds each
 * request with the tenant header, plus both credential headers when a bot id is given. It asserts
 * the HTTP status before parsing the body.
 */
package com.raldavel.crm.platform;

import com.fasterxml.jackson.databind.JsonNode;
import com.raldavel.crm.ApiTestSupport;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

class BotCredentialMcpTest extends ApiTestSupport {

    @Test
    void generatedBotCredentialOpensMcp() throws Exception {
        String token = adminToken();
        // Only the generate response yields the secret. The credential read below is checked for
        // the bound flag and the id alone.
        JsonNode generated = call(HttpMethod.POST, "/sys/api/users/bot-credential/generate", token, null);
        assertThat(generated.path("code").asText()).isEqualTo("0");
        String botId = generated.path("data").path("botId").asText();
        String secret = generated.path("data").path("botSecret").asText();
        assertThat(botId).startsWith("bot_");
        assertThat(secret).isNotEmpty();
        JsonNode current = call(HttpMethod.GET, "/sys/api/users/bot-credential", token, null).path("data");
        assertThat(current.path("bound").asBoolean()).isTrue();
        assertThat(current.path("botId").asText()).isEqualTo(botId);

        // The initialize result must echo the protocol version the client asked for.
        JsonNode init = mcp(botId, secret, 200, "initialize", Map.of("protocolVersion", "2025-03-26"));
        assertThat(init.path("result").path("protocolVersion").asText()).isEqualTo("2025-03-26");
        JsonNode tools = mcp(botId, secret, 200, "tools/list", Map.of()).path("result").path("tools");
        assertThat(tools.findValuesAsText("name")).contains("echo");
        JsonNode echo = mcp(botId, secret, 200, "tools/call", Map.of("name", "echo", "arguments", Map.of("text", "你好")));
        // The echo tool's result is JSON text inside the first content item, so it is parsed a
        // second time to reach its data object.
        JsonNode data = objectMapper.readTree(echo.path("result").path("content").path(0).path("text").asText()).path("data");
        assertThat(data.path("echo").asText()).isEqualTo("你好");
        // The user field is expected to name the administrator the credential was generated for.
        assertThat(data.path("user").asText()).contains("UserName:" + ADMIN);
    }

    @Test
    void wrongSecretOrMissingHeadersAreRefused() throws Exception {
        // A freshly generated bot id is valid, so the 401 below comes from the secret alone.
        String botId = call(HttpMethod.POST, "/sys/api/users/bot-credential/generate", adminToken(), null)
                .path("data").path("botId").asText();
        assertThat(mcp(botId, "wrong-secret", 401, "tools/list", Map.of()).path("error").path("message").asText())
                .isEqualTo("Invalid bot credentials");
        // With no bot id both credential headers are omitted, which produces the missing-headers
        // message instead.
        assertThat(mcp(null, null, 401, "tools/list", Map.of()).path("error").path("message").asText())
                .isEqualTo("X-Bot-Id and X-Bot-Secret are required");
    }

    /** Posts one JSON-RPC request to /mcp as the given bot in the platform tenant 0 and checks the HTTP status. */
    private JsonNode mcp(String botId, String secret, int status, String method, Map<String, Object> params)
            throws Exception {
        MockHttpServletRequestBuilder builder = post("/mcp").contentType(MediaType.APPLICATION_JSON).header("X-Tenant-Id", "0")
                .content(objectMapper.writeValueAsString(Map.of("jsonrpc", "2.0", "id", 1, "method", method, "params", params)));
        if (botId != null) {
            // Both headers are added together, so a known bot id with a wrong secret still reaches
            // the credential check.
            builder.header("X-Bot-Id", botId).header("X-Bot-Secret", secret);
        }
        MockHttpServletResponse response = mvc.perform(builder).andReturn().getResponse();
        // The status is asserted before parsing, so error bodies are still returned for message
        // checks.
        assertThat(response.getStatus()).isEqualTo(status);
        return objectMapper.readTree(response.getContentAsString());
    }
}
