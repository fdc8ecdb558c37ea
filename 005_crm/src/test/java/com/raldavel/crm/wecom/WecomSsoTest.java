/*
 * Tests the WeCom single sign-on round trip and the JS-SDK config signatures, using MockMvc for
 * the CRM side and the WeCom server on the local port for the OAuth side. The sign-in test seeds a
 * CRM user whose phone equals the member's mobile and follows the chain of redirects: entry,
 * authorize, callback and exchange. It then checks that the tokens open that user and that the
 * ticket and state work only once. The helper redirectOf reads each hop's Location header, and
 * query turns the next hop's URL into decoded parameters.
 */
package com.raldavel.crm.wecom;

import com.fasterxml.jackson.databind.JsonNode;
import com.raldavel.crm.ApiTestSupport;

import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.web.util.UriComponentsBuilder;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

class WecomSsoTest extends ApiTestSupport {

    /**
     * WeCom user id that the local server signs in as; the mapping table is keyed by it, so the
     * count check further down expects exactly one SUCCESS row.
     */
    private static final String MEMBER = "ChenJing";
    private static final String MEMBER_MOBILE = "13800000005";

    @Test
    void entryAuthorizeCallbackExchangeOpensTheMappedUser() throws Exception {
        // Base-36 nanoTime makes the tenant code and username unique per run, so repeated runs
        // never collide on the user they create.
        String code = "sso" + Long.toString(System.nanoTime(), 36);
        String tenantAdmin = tenantAdminToken(code);
        // the member's mobile picks the CRM user: earlier runs' users and mappings of this member step aside
        jdbcTemplate.update("delete from wecom_user_mapping where wecom_user_id = ?", MEMBER);
        jdbcTemplate.update("update sys_user set phone = null where phone = ?", MEMBER_MOBILE);
        String username = "ssou_" + code;
        assertThat(call(HttpMethod.POST, "/sys/api/users", tenantAdmin,
                Map.of("username", username, "password", "pw123456", "phone", MEMBER_MOBILE)).path("code").asText()).isEqualTo("0");

        // The redirect path given to entry must reappear on the front-end URL after the callback,
        // which is asserted a few steps later.
        String authorize = redirectOf("/api/wecom/sso/entry?redirect=/work/daily");
        assertThat(authorize).startsWith("http://127.0.0.1:18081/connect/oauth2/authorize?appid=wwstubcorp0001&");
        // A plain HttpClient is used because the authorize URL belongs to another server. Its
        // default policy does not follow redirects, so the Location header stays readable. The
        // member parameter is spliced in before the #wechat_redirect fragment so it lands in the
        // query string.
        HttpResponse<Void> signedIn = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(authorize.replace("#wechat_redirect", "&member=" + MEMBER + "#wechat_redirect"))).build(),
                HttpResponse.BodyHandlers.discarding());
        // back holds the code and state the server appended when redirecting to the callback.
        Map<String, String> back = query(signedIn.headers().firstValue("Location").orElseThrow());
        // The callback answers with a front-end redirect whose query carries the one-time ticket
        // and the original redirect path.
        Map<String, String> front = query(redirectOf("/api/wecom/sso/callback?code=" + back.get("code") + "&state=" + back.get("state")));
        assertThat(front.get("redirect")).isEqualTo("/work/daily");

        // No bearer token is sent: the ticket alone must yield the access and refresh data.
        JsonNode tokens = call(HttpMethod.POST, "/api/wecom/sso/exchange", null, Map.of("ticket", front.get("ticket")));
        assertThat(tokens.path("code").asText()).as(tokens.toString()).isEqualTo("0");
        JsonNode me = call(HttpMethod.GET, "/sys/api/users/me", tokens.path("data").path("accessToken").asText(), null).path("data");
        assertThat(me.path("username").asText()).isEqualTo(username);
        // The earlier delete is what lets this be exactly 1 rather than growing with every run.
        assertThat(jdbcTemplate.queryForObject("select count(*) from wecom_user_mapping where wecom_user_id = ? and sync_status = 'SUCCESS'",
                Integer.class, MEMBER)).isEqualTo(1);

        // a ticket opens once; a state that was never issued (or already used) sends the browser back with an error
        assertThat(call(HttpMethod.POST, "/api/wecom/sso/exchange", null, Map.of("ticket", front.get("ticket"))).path("code").asText())
                .isNotEqualTo("0");
        // Replaying the same code and state must not mint a second ticket.
        Map<String, String> refused = query(redirectOf("/api/wecom/sso/callback?code=" + back.get("code") + "&state=" + back.get("state")));
        assertThat(refused).containsKey("error").doesNotContainKey("ticket");
    }

    @Test
    void jsSdkConfigIsSignedWithTheTicketsWecomIssued() throws Exception {
        // The fragment is sent but the expected signature uses pageUrl without it, so the service
        // must drop "#frag" and keep "?x=1".
        String pageUrl = "http://crm.example.test/m/work?x=1";
        JsonNode config = objectMapper.readTree(mvc.perform(get("/api/wecom/sso/js-sdk-config").param("url", pageUrl + "#frag"))
                .andReturn().getResponse().getContentAsString()).path("data");
        assertThat(config.path("corpId").asText()).isEqualTo("wwstubcorp0001");
        assertThat(config.path("agentId").asText()).isEqualTo("1000002");
        JsonNode received = getJson("http://127.0.0.1:18081/__requests");
        Map<String, String> issued = new HashMap<>();
        // Maps each request path to the ticket it was answered with; a later request to the same
        // path overwrites an earlier one.
        received.forEach(item -> issued.put(item.path("path").asText(), item.path("answer").path("ticket").asText()));
        for (String kind : new String[] {"jsapi", "agent"}) {
            String ticket = issued.get("jsapi".equals(kind) ? "/cgi-bin/get_jsapi_ticket" : "/cgi-bin/ticket/get");
            // Both signatures share one nonceStr and timestamp and differ only in the ticket. The
            // key stays "jsapi_ticket" for the agent ticket too.
            String plain = "jsapi_ticket=" + ticket + "&noncestr=" + config.path("nonceStr").asText()
                    + "&timestamp=" + config.path("timestamp").asLong() + "&url=" + pageUrl;
            assertThat(config.path("jsapi".equals(kind) ? "signature" : "agentSignature").asText()).isEqualTo(
                    HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(plain.getBytes(StandardCharsets.UTF_8))));
        }
    }

    private String redirectOf(String url) throws Exception {
        return mvc.perform(get(url)).andReturn().getResponse().getHeader("Location");
    }

    /**
     * Keeps only the first value of each key. URLDecoder turns percent escapes back into text and
     * "+" into a space.
     */
    private Map<String, String> query(String url) {
        Map<String, String> values = new HashMap<>();
        UriComponentsBuilder.fromUriString(url).build().getQueryParams()
                .forEach((key, list) -> values.put(key, URLDecoder.decode(list.get(0), StandardCharsets.UTF_8)));
        return values;
    }
}
