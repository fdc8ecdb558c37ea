/*
 * Implements WeCom sign-in without a password, in three steps that pass data between requests
 * through Redis. buildAuthorizeRedirect stores a random state that points to an in-site path and
 * returns the OAuth authorize URL. handleCallback consumes that state once, turns the code into a
 * member id, maps the member to a CRM user and tenant, and stores a short-lived ticket.
 * exchangeTicket consumes the ticket once and obtains tokens from AuthService. buildJsSdkConfig
 * signs a page URL separately. The app parameters are resolved again on each call, access tokens
 * and JS tickets are kept in an in-memory map, and every WeCom call goes through sendWecomRequest,
 * which turns HTTP, I/O and errcode failures into BusinessException.
 */
package com.raldavel.crm.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.raldavel.crm.common.BusinessException;
import com.raldavel.crm.config.WecomProperties;
import com.raldavel.crm.dto.wecom.WecomJsSdkConfigDTO;
import com.garmeria.dto.TokenResponse;
import com.garmeria.service.AuthService;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * 企业微信免登录：网页授权 state、回调换取成员并映射 CRM 用户、一次性票据换取令牌、JS-SDK 签名。
 */
@Service
public class WecomSsoService {

    private static final Logger log = LoggerFactory.getLogger(WecomSsoService.class);
    /**
     * Redis key prefix for one-time authorization states; each value is the normalized redirect
     * path and expires after the configured state TTL.
     */
    private static final String STATE_KEY_PREFIX = "wecom:sso:state:";
    /**
     * Redis key prefix for one-time login tickets; each value has the form "userId:tenantId",
     * which exchangeTicket parses back.
     */
    private static final String TICKET_KEY_PREFIX = "wecom:sso:ticket:";
    /**
     * Alphabet of 62 letters and digits used by randomText, so states and tickets can be put into
     * URLs without encoding.
     */
    private static final String RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final WecomProperties wecomProperties;
    private final StringRedisTemplate stringRedisTemplate;
    private final JdbcTemplate jdbcTemplate;
    private final AuthService authService;
    private final ReportReminderService reportReminderService;
    private final ObjectMapper objectMapper;
    private final HttpClient httpClient;
    /**
     * One SecureRandom serves every state, ticket and nonce this service generates.
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * In-process cache of access tokens and JS tickets, keyed by kind, corp id and agent id; the
     * concurrent map lets parallel requests read and replace entries without locking, and the
     * shown code never removes an entry.
     */
    private final Map<String, CachedValue> cache = new ConcurrentHashMap<>();

    public WecomSsoService(
            WecomProperties wecomProperties,
            StringRedisTemplate stringRedisTemplate,
            JdbcTemplate jdbcTemplate,
            AuthService authService,
            ReportReminderService reportReminderService,
            ObjectMapper objectMapper
    ) {
        this.wecomProperties = wecomProperties;
        this.stringRedisTemplate = stringRedisTemplate;
        this.jdbcTemplate = jdbcTemplate;
        this.authService = authService;
        this.reportReminderService = reportReminderService;
        this.objectMapper = objectMapper;
        // One client is reused for every WeCom call; its 8-second connect timeout works together
        // with the 10-second per-request timeout set in sendWecomRequest.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(8))
                .build();
    }

    /**
     * Builds the silent OAuth URL (snsapi_base scope), to which the browser is redirected; WeCom
     * later calls back with a code and the same state.
     */
    public String buildAuthorizeRedirect(String redirectPath) {
        WecomApp app = resolveApp();
        // The path is normalized before it is stored, so the callback only ever reads back an
        // in-site path or the configured default.
        String path = normalizeRedirectPath(redirectPath);
        String state = randomText(32);
        // The state must be stored before the URL is handed out; the callback has to find and
        // delete this key, so each state works once and only within the TTL.
        stringRedisTemplate.opsForValue().set(STATE_KEY_PREFIX + state, path, Duration.ofSeconds(wecomProperties.getStateTtlSeconds()));
        // State is appended raw because randomText emits only letters and digits, while corp id,
        // callback URL and agent id are encoded; a null agent id is encoded as an empty value.
        return wecomProperties.getAuthorizeUrl()
                + "?appid=" + urlEncode(app.corpId())
                + "&redirect_uri=" + urlEncode(wecomProperties.getCallbackUrl())
                + "&response_type=code&scope=snsapi_base"
                + "&state=" + state
                + "&agentid=" + urlEncode(app.agentId())
                + "#wechat_redirect";
    }

    /**
     * 浏览器跟随该地址跳转，因此不抛异常：失败时带 error 参数回到前端页面。
     */
    public String handleCallback(String code, String state) {
        // getAndDelete makes the state single-use: a blank, unknown, expired or replayed state
        // yields null and goes to the error redirect.
        String path = StringUtils.hasText(state) ? stringRedisTemplate.opsForValue().getAndDelete(STATE_KEY_PREFIX + state) : null;
        if (path == null) {
            // Runs before the try block, so a bad state never triggers a WeCom call.
            return withQuery(wecomProperties.getFrontendUrl(), "error=" + urlEncode("登录状态已失效，请重新进入"));
        }
        try {
            WecomApp app = resolveApp();
            // Exchanges the one-time OAuth code for the member identity; the access token comes
            // from the cache, and the code is encoded because it arrives from the query string.
            JsonNode userInfo = sendWecomRequest(URI.create(wecomProperties.getApiBaseUrl() + "/auth/getuserinfo?access_token="
                    + urlEncode(getAccessToken(app)) + "&code=" + urlEncode(code)));
            // Reads userid first and falls back to UserId, so either spelling of the field is
            // accepted; blank values count as absent.
            String wecomUserId = trimToNull(userInfo.path("userid").asText(null));
            if (wecomUserId == null) {
                wecomUserId = trimToNull(userInfo.path("UserId").asText(null));
            }
            if (wecomUserId == null) {
                // A response without a member id is treated as a non-member and ends up in the
                // catch below as an error redirect.
                throw new BusinessException("当前微信用户不是企业成员，无法免登录");
            }
            // account[0] is the CRM user id and account[1] is the tenant id.
            long[] account = resolveAccount(app, wecomUserId);
            // Only an opaque 48-character ticket reaches the browser; tokens are issued later,
            // when exchangeTicket redeems it within the ticket TTL.
            String ticket = randomText(48);
            stringRedisTemplate.opsForValue().set(TICKET_KEY_PREFIX + ticket, account[0] + ":" + account[1],
                    Duration.ofSeconds(wecomProperties.getTicketTtlSeconds()));
            // Example: a frontend URL of /sso and path /work give /sso?ticket=<48
            // chars>&redirect=%2Fwork.
            return withQuery(wecomProperties.getFrontendUrl(), "ticket=" + ticket + "&redirect=" + urlEncode(path));
        } catch (RuntimeException exception) {
            // Any runtime failure, including a WeCom errmsg or a failed account match, is turned
            // into an error query parameter, because the browser follows whatever string is
            // returned here.
            log.warn("企业微信免登录失败: {}", exception.getMessage());
            // A blank exception message is replaced with a generic one, so the error parameter
            // always carries some text.
            String message = StringUtils.hasText(exception.getMessage()) ? exception.getMessage() : "企业微信免登录失败";
            return withQuery(wecomProperties.getFrontendUrl(), "error=" + urlEncode(message));
        }
    }

    public TokenResponse exchangeTicket(String ticket) {
        // The ticket is trimmed before the lookup and deleted while it is read, so a second
        // exchange of the same ticket fails.
        String value = StringUtils.hasText(ticket) ? stringRedisTemplate.opsForValue().getAndDelete(TICKET_KEY_PREFIX + ticket.trim()) : null;
        if (value == null) {
            throw new BusinessException("免登录票据无效或已过期");
        }
        // Splits the value written by handleCallback; for example "42:7" means user 42 in tenant
        // 7.
        String[] parts = value.split(":");
        return authService.switchTenant(Long.valueOf(parts[0]), Long.valueOf(parts[1]));
    }

    /**
     * Returns one nonce and timestamp together with two signatures, one over the corp jsapi ticket
     * and one over the agent_config ticket, both for the same page URL.
     */
    public WecomJsSdkConfigDTO buildJsSdkConfig(String url) {
        if (!StringUtils.hasText(url)) {
            throw new BusinessException("页面地址不能为空");
        }
        String pageUrl = url.trim();
        // The fragment is cut off before signing, so /page?a=1#tab is signed as /page?a=1.
        int hashIndex = pageUrl.indexOf('#');
        if (hashIndex >= 0) {
            pageUrl = pageUrl.substring(0, hashIndex);
        }
        WecomApp app = resolveApp();
        // The token is encoded once and reused in both ticket requests; each ticket is cached
        // separately under the kind jsapi or agent.
        String accessToken = urlEncode(getAccessToken(app));
        String jsapiTicket = getCached(app, "jsapi", "/get_jsapi_ticket?access_token=" + accessToken, "ticket");
        String agentTicket = getCached(app, "agent", "/ticket/get?type=agent_config&access_token=" + accessToken, "ticket");
        // Timestamp in epoch seconds; it is signed together with the nonce.
        long timestamp = Instant.now().getEpochSecond();
        String nonceStr = randomText(16);
        WecomJsSdkConfigDTO dto = new WecomJsSdkConfigDTO();
        dto.setCorpId(app.corpId());
        dto.setAgentId(app.agentId());
        dto.setTimestamp(timestamp);
        dto.setNonceStr(nonceStr);
        dto.setSignature(sign(jsapiTicket, nonceStr, timestamp, pageUrl));
        dto.setAgentSignature(sign(agentTicket, nonceStr, timestamp, pageUrl));
        return dto;
    }

    /** 成员对应的 CRM 账户：{userId, tenantId}。先查 wecom_user_mapping，再按成员手机号匹配并保存映射。 */
    private long[] resolveAccount(WecomApp app, String wecomUserId) {
        // Looks only at SUCCESS mappings whose user is active and not deleted and whose tenant
        // membership still exists; the rows are ordered by mapping id.
        List<Map<String, Object>> mapped = jdbcTemplate.queryForList(
                """
                select m.tenant_id, m.user_id
                from wecom_user_mapping m
                join sys_user u on u.user_id = m.user_id and u.status = 1 and u.is_deleted = 0
                join sys_tenant_user tu on tu.user_id = m.user_id and tu.tenant_id = m.tenant_id and tu.is_deleted = 0
                where m.wecom_user_id = ?
                  and m.sync_status = 'SUCCESS'
                order by m.id
                """,
                wecomUserId
        );
        if (!mapped.isEmpty()) {
            // Among several mappings, the one in the app's tenant wins; otherwise the lowest
            // mapping id is used, and a null app tenant always takes that fallback.
            Map<String, Object> row = mapped.stream()
                    .filter(item -> app.tenantId() != null && app.tenantId().equals(((Number) item.get("tenant_id")).longValue()))
                    .findFirst()
                    .orElse(mapped.get(0));
            return new long[] {((Number) row.get("user_id")).longValue(), ((Number) row.get("tenant_id")).longValue()};
        }
        // With no usable mapping, the member's mobile number is read from the contacts API and
        // matched against CRM phone or username.
        JsonNode member = sendWecomRequest(URI.create(wecomProperties.getApiBaseUrl() + "/user/get?access_token="
                + urlEncode(getAccessToken(app)) + "&userid=" + urlEncode(wecomUserId)));
        String mobile = normalizeMobile(member.path("mobile").asText(null));
        // A missing mobile number, or one that does not normalize to 11 digits, stops the match
        // here.
        if (mobile == null) {
            throw new BusinessException("未匹配到 CRM 账户，请联系管理员维护企业微信成员映射");
        }
        // Candidates are ordered by user_id, so the lowest active user who has at least one tenant
        // membership is picked.
        List<Long> userIds = jdbcTemplate.queryForList(
                """
                select user_id
                from sys_user
                where status = 1
                  and is_deleted = 0
                  and (phone = ? or username = ?)
                order by user_id
                """,
                Long.class,
                mobile,
                mobile
        );
        for (Long userId : userIds) {
            List<Long> tenantIds = jdbcTemplate.queryForList(
                    "select tenant_id from sys_tenant_user where user_id = ? and is_deleted = 0 order by id",
                    Long.class,
                    userId
            );
            // Users without any live tenant membership are skipped rather than failing the whole
            // match.
            if (tenantIds.isEmpty()) {
                continue;
            }
            // The app's tenant is used when the user belongs to it, otherwise the earliest
            // membership by id; memberships [3, 5] with app tenant 5 give 5, and with app tenant 9
            // give 3.
            Long tenantId = app.tenantId() != null && tenantIds.contains(app.tenantId()) ? app.tenantId() : tenantIds.get(0);
            // Saving the mapping as SUCCESS lets the next login for this member take the mapping
            // query above instead of calling the contacts API again.
            reportReminderService.saveUserMapping(tenantId, userId, mobile, wecomUserId,
                    trimToNull(member.path("name").asText(null)), "SUCCESS", "企业微信免登录通过手机号匹配成员成功");
            return new long[] {userId, tenantId};
        }
        // Reached when no user matches the mobile number or every matching user lacks a tenant.
        throw new BusinessException("未匹配到 CRM 账户，请确认 CRM 手机号与企业微信通讯录手机号一致");
    }

    /** 应用参数：配置文件优先，否则取租户的 wecom_app_config。 */
    private WecomApp resolveApp() {
        // Properties win only when both corp id and secret have text; agent id may be missing and
        // becomes null.
        if (StringUtils.hasText(wecomProperties.getCorpId()) && StringUtils.hasText(wecomProperties.getSecret())) {
            return new WecomApp(wecomProperties.getTenantId(), wecomProperties.getCorpId().trim(),
                    trimToNull(wecomProperties.getAgentId()), wecomProperties.getSecret().trim());
        }
        // Otherwise the enabled row with the lowest tenant_id that has both corp id and secret is
        // used, limited to the configured tenant when one is set; the tenant id is bound twice
        // because the SQL tests it for null and compares it.
        List<WecomApp> rows = jdbcTemplate.query(
                """
                select tenant_id, corp_id, agent_id, secret
                from wecom_app_config
                where enabled = true
                  and coalesce(corp_id, '') <> ''
                  and coalesce(secret, '') <> ''
                  and (cast(? as bigint) is null or tenant_id = ?)
                order by tenant_id
                limit 1
                """,
                (resultSet, rowNum) -> new WecomApp(resultSet.getLong("tenant_id"), resultSet.getString("corp_id").trim(),
                        trimToNull(resultSet.getString("agent_id")), resultSet.getString("secret").trim()),
                wecomProperties.getTenantId(),
                wecomProperties.getTenantId()
        );
        if (rows.isEmpty()) {
            throw new BusinessException("企业微信应用参数未配置完整");
        }
        return rows.get(0);
    }

    private String getAccessToken(WecomApp app) {
        // The token is cached under kind "token"; corp id and secret travel encoded in the query
        // string of the token request.
        return getCached(app, "token", "/gettoken?corpid=" + urlEncode(app.corpId()) + "&corpsecret=" + urlEncode(app.secret()), "access_token");
    }

    /** 访问令牌与票据按 expires_in 缓存，提前 120 秒刷新。 */
    private String getCached(WecomApp app, String kind, String pathAndQuery, String field) {
        // The key separates apps by corp and agent, for example token:ww1:5; an app without an
        // agent id puts "null" in that segment.
        String key = kind + ":" + app.corpId() + ":" + app.agentId();
        CachedValue cached = cache.get(key);
        // An entry is served only while its stored expiry lies in the future; concurrent misses
        // may each fetch, and the last put wins.
        if (cached != null && cached.expiresAtMillis() > System.currentTimeMillis()) {
            return cached.value();
        }
        JsonNode response = sendWecomRequest(URI.create(wecomProperties.getApiBaseUrl() + pathAndQuery));
        String value = response.path(field).asText("");
        if (!StringUtils.hasText(value)) {
            // A missing or blank field is an error and is not cached, so the next call tries
            // again.
            throw new BusinessException("企业微信返回的 " + field + " 为空");
        }
        // Keeps the value for expires_in minus 120 seconds, with a floor of 60: 7200 gives 7080
        // seconds, 150 gives 60, and a missing expires_in is read as 7200.
        long expiresIn = Math.max(60L, response.path("expires_in").asLong(7200L) - 120L);
        cache.put(key, new CachedValue(value, System.currentTimeMillis() + expiresIn * 1000L));
        return value;
    }

    private JsonNode sendWecomRequest(URI uri) {
        try {
            HttpRequest request = HttpRequest.newBuilder(uri)
                    .timeout(Duration.ofSeconds(10))
                    .GET()
                    .build();
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // Any non-2xx status fails before the body is parsed.
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                throw new BusinessException("企业微信接口请求失败，HTTP " + response.statusCode());
            }
            JsonNode root = objectMapper.readTree(response.body());
            // A missing errcode reads as -1 and counts as a failure, so only bodies with errcode 0
            // are returned; errmsg becomes the exception text.
            int errCode = root.path("errcode").asInt(-1);
            if (errCode != 0) {
                throw new BusinessException(root.path("errmsg").asText("企业微信接口调用失败"));
            }
            return root;
        } catch (IOException exception) {
            throw new BusinessException("企业微信接口请求失败");
        } catch (InterruptedException exception) {
            // Sets the interrupt flag again before converting to BusinessException, so code
            // further up can still see the interruption.
            Thread.currentThread().interrupt();
            throw new BusinessException("企业微信调用被中断");
        }
    }

    private String sign(String ticket, String nonceStr, long timestamp, String url) {
        // Field order is fixed as jsapi_ticket, noncestr, timestamp, url; the same layout is used
        // for both the jsapi and the agent ticket.
        String plain = "jsapi_ticket=" + ticket + "&noncestr=" + nonceStr + "&timestamp=" + timestamp + "&url=" + url;
        try {
            // HexFormat.of() gives lowercase hex of the 20-byte SHA-1 digest, so the result is 40
            // characters.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform must provide SHA-1, so this branch only wraps the checked
            // exception.
            throw new IllegalStateException(exception);
        }
    }

    /** 只接受以 / 开头的站内相对路径。 */
    private String normalizeRedirectPath(String redirectPath) {
        String path = trimToNull(redirectPath);
        // Also rejects paths starting with //; for example "/work" is kept, while "work", "//x"
        // and null fall back to the configured default path.
        if (path == null || !path.startsWith("/") || path.startsWith("//")) {
            return wecomProperties.getDefaultRedirectPath();
        }
        return path;
    }

    private String withQuery(String url, String query) {
        String base = url == null ? "" : url;
        // Uses & when the base already has a query and ? otherwise; a null base yields just
        // "?query".
        return base + (base.contains("?") ? "&" : "?") + query;
    }

    private String randomText(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is drawn independently from the 62-character alphabet.
            builder.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
        }
        return builder.toString();
    }

    private String normalizeMobile(String mobile) {
        if (!StringUtils.hasText(mobile)) {
            return null;
        }
        // Removes every non-digit, then drops a leading 86 only when 13 digits remain; the result
        // must be exactly 11 digits, otherwise null is returned.
        String digits = mobile.replaceAll("[^0-9]", "");
        if (digits.startsWith("86") && digits.length() == 13) {
            digits = digits.substring(2);
        }
        return digits.length() == 11 ? digits : null;
    }

    private String urlEncode(String value) {
        // Null is encoded as an empty string, so a missing value becomes an empty parameter
        // instead of an error.
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    private String trimToNull(String value) {
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    /**
     * App parameters from either source; tenantId may be null when they come from properties that
     * have no tenant set.
     */
    private record WecomApp(Long tenantId, String corpId, String agentId, String secret) {
    }

    /**
     * A cached value with its absolute expiry in epoch milliseconds.
     */
    private record CachedValue(String value, long expiresAtMillis) {
    }
}
