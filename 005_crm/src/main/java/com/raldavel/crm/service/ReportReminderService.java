/*
 * Manages per-tenant daily-report reminder settings and sends text messages through the WeCom API
 * in two cases: reminders to users who have not submitted a report for today, and notices to
 * chosen receivers when someone submits one. Permission-checked public methods read and upsert the
 * wecom_app_config and report_reminder_config rows, and reminder configs pass through
 * normalizeReminderConfig on both read and save so defaults, upper-cased target types and
 * positive, de-duplicated id lists hold. Both sending paths resolve receiver ids with SQL, fill a
 * {{key}} template, map each CRM user to a WeCom user id (cached in wecom_user_mapping), post the
 * message and record the outcome in wecom_message_log. Access tokens are cached in memory per
 * tenant, and the cache entry is dropped whenever that tenant's app config is saved.
 */
package com.raldavel.crm.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.raldavel.crm.common.BusinessException;
import com.raldavel.crm.common.UnauthorizedException;
import com.raldavel.crm.config.WecomProperties;
import com.raldavel.crm.dto.dashboardanalytics.BusinessCalendarStatusDTO;
import com.raldavel.crm.dto.dashboardanalytics.BusinessCalendarSyncResultDTO;
import com.raldavel.crm.dto.reminder.ReportReminderConfigDTO;
import com.raldavel.crm.dto.reminder.ReportReminderTestRequest;
import com.raldavel.crm.dto.reminder.ReportSubmitNotifyRuleDTO;
import com.raldavel.crm.dto.reminder.WecomAppConfigDTO;
import com.raldavel.crm.dto.reminder.WecomConfigStatusDTO;
import com.raldavel.crm.dto.work.WorkDailyReportDTO;
import com.raldavel.crm.dto.work.WorkReportLineItemDTO;
import com.raldavel.crm.dto.work.WorkTomorrowPlanItemDTO;
import com.garmeria.security.PermissionService;
import com.garmeria.security.SpringSecurityTenantProvider;
import com.garmeria.security.SpringSecurityUserProvider;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
public class ReportReminderService {

    private static final Logger log = LoggerFactory.getLogger(ReportReminderService.class);
    /**
     * Permission codes checked through permissionService.hasPermi; update also controls whether
     * the stored secret is returned by getWecomAppConfig.
     */
    private static final String VIEW_PERM = "report_reminder_config:view";
    private static final String UPDATE_PERM = "report_reminder_config:update";
    private static final String TEST_PERM = "report_reminder_config:test";
    private static final String DASHBOARD_UPDATE_PERM = "dashboard_analytics_config:update";
    /**
     * Every "today", every "now" and the per-day reminder count are computed in this zone, so
     * reminder windows and daily limits do not depend on the server's default zone.
     */
    private static final ZoneId DEFAULT_ZONE_ID = ZoneId.of("Asia/Shanghai");

    private final JdbcTemplate jdbcTemplate;
    private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    private final ObjectMapper objectMapper;
    private final PermissionService permissionService;
    private final SpringSecurityTenantProvider tenantProvider;
    private final SpringSecurityUserProvider userProvider;
    private final BusinessCalendarService businessCalendarService;
    /**
     * Built once with an 8-second connect timeout; sendWecomRequest adds a 10-second timeout to
     * each request on top of this.
     */
    private final HttpClient httpClient;
    /**
     * Endpoint paths are appended to this prefix as plain strings, e.g. base +
     * "/gettoken?corpid=...".
     */
    private final String wecomBaseUrl;
    /**
     * Keyed by tenant id. The concurrent map lets parallel callers read and replace entries
     * without locking; if two callers find a stale entry at once, both fetch a token and the later
     * put wins.
     */
    private final Map<Long, CachedToken> tokenCache = new ConcurrentHashMap<>();

    public ReportReminderService(
            JdbcTemplate jdbcTemplate,
            NamedParameterJdbcTemplate namedParameterJdbcTemplate,
            ObjectMapper objectMapper,
            PermissionService permissionService,
            SpringSecurityTenantProvider tenantProvider,
            SpringSecurityUserProvider userProvider,
            BusinessCalendarService businessCalendarService,
            WecomProperties wecomProperties
    ) {
        this.jdbcTemplate = jdbcTemplate;
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
        this.objectMapper = objectMapper;
        this.permissionService = permissionService;
        this.tenantProvider = tenantProvider;
        this.userProvider = userProvider;
        this.businessCalendarService = businessCalendarService;
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(8))
                .build();
        this.wecomBaseUrl = wecomProperties.getApiBaseUrl();
    }

    /**
     * A missing row yields a disabled config with empty fields rather than null. The secret is
     * blanked for callers who may view but not update, so only editors ever receive it.
     */
    public WecomAppConfigDTO getWecomAppConfig(Long tenantId) {
        requirePermission(VIEW_PERM, "无权查看日报提醒配置");
        WecomAppConfigDTO config = findWecomAppConfig(resolveTenantId(tenantId));
        if (!permissionService.hasPermi(UPDATE_PERM)) {
            config.setSecret("");
        }
        return config;
    }

    /**
     * Upserts one row per tenant_id; created_at is set only on first insert because the update
     * branch does not list it. The enabled flag is stored as given, while the text fields are
     * trimmed by normalizeWecomAppConfig first.
     */
    @Transactional
    public boolean saveWecomAppConfig(WecomAppConfigDTO payload) {
        requirePermission(UPDATE_PERM, "无权修改日报提醒配置");
        Long tenantId = resolveTenantId(payload == null ? null : payload.getTenantId());
        WecomAppConfigDTO normalized = normalizeWecomAppConfig(payload, tenantId);
        jdbcTemplate.update(
                """
                insert into wecom_app_config (tenant_id, enabled, corp_id, agent_id, secret, created_at, updated_at)
                values (?, ?, ?, ?, ?, now(), now())
                on conflict (tenant_id) do update
                set enabled = excluded.enabled,
                    corp_id = excluded.corp_id,
                    agent_id = excluded.agent_id,
                    secret = excluded.secret,
                    updated_at = now()
                """,
                tenantId,
                normalized.isEnabled(),
                normalized.getCorpId(),
                normalized.getAgentId(),
                normalized.getSecret()
        );
        // Drops the cached token so the next send fetches one with the new corp id and secret
        // instead of reusing a token issued for the old ones.
        tokenCache.remove(tenantId);
        return true;
    }

    /**
     * Returns the normalized stored config, or a DTO carrying only the tenant id when the tenant
     * has no row yet.
     */
    public ReportReminderConfigDTO getReportReminderConfig(Long tenantId) {
        requirePermission(VIEW_PERM, "无权查看日报提醒配置");
        return findReminderConfig(resolveTenantId(tenantId));
    }

    public BusinessCalendarStatusDTO getBusinessCalendarStatus(Long tenantId) {
        requirePermission(VIEW_PERM, "无权查看业务日历状态");
        // Called only for its checks: it throws when no tenant is known or the given one differs
        // from the current one. The snapshot itself takes no tenant argument.
        resolveTenantId(tenantId);
        return businessCalendarService.getCurrentYearStatusSnapshot();
    }

    @Transactional
    public BusinessCalendarSyncResultDTO syncCurrentYearBusinessCalendar(Long tenantId) {
        // Either the reminder update permission or the dashboard update permission is enough.
        requireAnyPermission(new String[]{UPDATE_PERM, DASHBOARD_UPDATE_PERM}, "无权同步业务日历");
        resolveTenantId(tenantId);
        return businessCalendarService.syncCurrentYearFromReminderModule();
    }

    @Transactional
    public boolean saveReportReminderConfig(ReportReminderConfigDTO payload) {
        requirePermission(UPDATE_PERM, "无权修改日报提醒配置");
        Long tenantId = resolveTenantId(payload == null ? null : payload.getTenantId());
        // Normalization fills defaults and cleans id lists before storage, so the stored row never
        // holds blank times, a zero interval or non-positive ids.
        ReportReminderConfigDTO normalized = normalizeReminderConfig(payload, tenantId);
        // The 22 values below must stay in the same order as the column list; id lists are stored
        // as JSON arrays and the rules as a JSON array of rule objects.
        jdbcTemplate.update(
                """
                insert into report_reminder_config (
                  tenant_id,
                  wecom_push_enabled,
                  missing_report_enabled,
                  missing_report_target_type,
                  missing_report_user_ids,
                  missing_report_role_ids,
                  missing_report_org_ids,
                  missing_report_exclude_user_ids,
                  remind_start_time,
                  remind_end_time,
                  missing_report_template,
                  remind_interval_minutes,
                  max_remind_count_per_day,
                  workday_only,
                  skip_holiday,
                  submit_notify_enabled,
                  submit_notify_target_type,
                  submit_notify_user_ids,
                  submit_notify_role_ids,
                  submit_notify_rules,
                  submit_notify_template,
                  exclude_submitter,
                  created_at,
                  updated_at
                )
                values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, now(), now())
                on conflict (tenant_id) do update
                set wecom_push_enabled = excluded.wecom_push_enabled,
                    missing_report_enabled = excluded.missing_report_enabled,
                    missing_report_target_type = excluded.missing_report_target_type,
                    missing_report_user_ids = excluded.missing_report_user_ids,
                    missing_report_role_ids = excluded.missing_report_role_ids,
                    missing_report_org_ids = excluded.missing_report_org_ids,
                    missing_report_exclude_user_ids = excluded.missing_report_exclude_user_ids,
                    remind_start_time = excluded.remind_start_time,
                    remind_end_time = excluded.remind_end_time,
                    missing_report_template = excluded.missing_report_template,
                    remind_interval_minutes = excluded.remind_interval_minutes,
                    max_remind_count_per_day = excluded.max_remind_count_per_day,
                    workday_only = excluded.workday_only,
                    skip_holiday = excluded.skip_holiday,
                    submit_notify_enabled = excluded.submit_notify_enabled,
                    submit_notify_target_type = excluded.submit_notify_target_type,
                    submit_notify_user_ids = excluded.submit_notify_user_ids,
                    submit_notify_role_ids = excluded.submit_notify_role_ids,
                    submit_notify_rules = excluded.submit_notify_rules,
                    submit_notify_template = excluded.submit_notify_template,
                    exclude_submitter = excluded.exclude_submitter,
                    updated_at = now()
                """,
                tenantId,
                normalized.isWecomPushEnabled(),
                normalized.isMissingReportEnabled(),
                normalized.getMissingReportTargetType(),
                writeJsonArray(normalized.getMissingReportUserIds()),
                writeJsonArray(normalized.getMissingReportRoleIds()),
                writeJsonArray(normalized.getMissingReportOrgIds()),
                writeJsonArray(normalized.getMissingReportExcludeUserIds()),
                normalized.getRemindStartTime(),
                normalized.getRemindEndTime(),
                normalized.getMissingReportTemplate(),
                normalized.getRemindIntervalMinutes(),
                normalized.getMaxRemindCountPerDay(),
                normalized.isWorkdayOnly(),
                normalized.isSkipHoliday(),
                normalized.isSubmitNotifyEnabled(),
                normalized.getSubmitNotifyTargetType(),
                writeJsonArray(normalized.getSubmitNotifyUserIds()),
                writeJsonArray(normalized.getSubmitNotifyRoleIds()),
                writeJson(normalized.getSubmitNotifyRules()),
                normalized.getSubmitNotifyTemplate(),
                normalized.isExcludeSubmitter()
        );
        return true;
    }

    /**
     * Reports readiness without calling the remote API. The message checks the enabled switch
     * first, so a disabled app reads as disabled even when its fields are also incomplete.
     */
    public WecomConfigStatusDTO getWecomConfigStatus(Long tenantId) {
        requirePermission(VIEW_PERM, "无权查看日报提醒配置");
        Long resolvedTenantId = resolveTenantId(tenantId);
        WecomAppConfigDTO config = findWecomAppConfig(resolvedTenantId);
        WecomConfigStatusDTO dto = new WecomConfigStatusDTO();
        dto.setEnabled(config.isEnabled());
        dto.setConfigured(isWecomAppConfigured(config));
        dto.setMappingMode("优先按 CRM 账户匹配企业微信成员手机号，未匹配到时再按 CRM 用户手机号匹配");
        if (!config.isEnabled()) {
            dto.setMessage("企业微信应用开关未开启");
        } else if (!dto.isConfigured()) {
            dto.setMessage("请补全 CorpId、AgentId、Secret");
        } else {
            dto.setMessage("企业微信参数已配置，可执行测试发送");
        }
        return dto;
    }

    /**
     * Sends one real message to a chosen user using the settings in the request, which lets
     * unsaved settings be tried; when the request has no app config, the stored one is used. The
     * reminder config is normalized, so a null config falls back to the default templates and
     * times.
     */
    public boolean testSend(ReportReminderTestRequest request) {
        requirePermission(TEST_PERM, "无权测试日报提醒发送");
        if (request == null) {
            throw new BusinessException("测试请求不能为空");
        }
        Long tenantId = resolveTenantId(request.getTenantId());
        WecomAppConfigDTO appConfig = normalizeWecomAppConfig(request.getAppConfig() != null ? request.getAppConfig() : findWecomAppConfig(tenantId), tenantId);
        ReportReminderConfigDTO config = normalizeReminderConfig(request.getConfig(), tenantId);
        // The receiver must be a live member of the tenant, otherwise BusinessException stops the
        // test before anything is sent.
        UserTarget receiver = requireUserInTenant(tenantId, request.getReceiverUserId());
        String messageType = normalizeMessageType(request.getMessageType());
        // For a submit-notify test the receiver also plays the submitter, and the report is null,
        // so report placeholders such as {{workContent}} render as empty text.
        UserTarget submitter = "SUBMIT_NOTIFY".equals(messageType) ? receiver : null;
        // remindIndex is fixed at 1 for tests; the outcome is logged with biz type
        // report_reminder_test under the chosen message type.
        String content = buildMessageContent(messageType, config, findTenantName(tenantId), receiver, submitter, null, 1, LocalDate.now(DEFAULT_ZONE_ID));
        sendWecomMessage(tenantId, appConfig, receiver, messageType, "report_reminder_test", null, content);
        return true;
    }

    /**
     * Runs one pass over every tenant whose stored config has both push and missing-report
     * reminders switched on. Each tenant is processed independently: an exception is logged and
     * the loop moves on, so one broken tenant does not block the rest.
     */
    public void processScheduledMissingReportReminders() {
        List<ReportReminderConfigDTO> configs = listActiveReminderConfigs();
        if (configs.isEmpty()) {
            return;
        }
        LocalDate today = LocalDate.now(DEFAULT_ZONE_ID);
        // Seconds are cleared so a pass at 18:20:37 counts as 18:20; this makes the interval check
        // exact and keeps 18:30:45 inside an 18:30 end, because 18:30 is not after 18:30.
        LocalTime now = LocalTime.now(DEFAULT_ZONE_ID).withSecond(0).withNano(0);
        for (ReportReminderConfigDTO config : configs) {
            try {
                processSingleMissingReminder(config, today, now);
            } catch (Exception exception) {
                log.warn("Failed to process missing report reminders for tenant {}", config.getTenantId(), exception);
            }
        }
    }

    /**
     * Entry point for the report-submitted event, with no permission check. It finds the tenant
     * from the submitting user, checks that push, submit notify and the app config are all on,
     * picks receivers from the rules, then sends one message to each receiver and logs it against
     * reportId.
     */
    public void notifyReportSubmitted(Long userId, Long reportId, WorkDailyReportDTO report) {
        Long tenantId = resolveSubmitNotifyTenantId(userId);
        // A null or non-positive tenant means none of the resolution steps in
        // resolveSubmitNotifyTenantId succeeded, so nothing is sent.
        if (tenantId == null || tenantId <= 0) {
            log.warn("Skip report submit notify because tenant could not be resolved for user {}", userId);
            return;
        }
        ReportReminderConfigDTO config = findReminderConfig(tenantId);
        WecomAppConfigDTO appConfig = findWecomAppConfig(tenantId);
        if (!config.isWecomPushEnabled() || !config.isSubmitNotifyEnabled() || !isWecomAppConfigured(appConfig)) {
            return;
        }
        UserTarget submitter = findUserTarget(tenantId, userId);
        if (submitter == null) {
            return;
        }
        // The submitter's org and role ids are fetched once here and reused when each rule is
        // matched.
        Set<Long> submitterOrgIds = queryUserOrgIds(tenantId, userId);
        Set<Long> submitterRoleIds = queryUserRoleIds(tenantId, userId);
        Set<Long> receiverIds = resolveSubmitNotifyUserIds(tenantId, config, userId, submitterOrgIds, submitterRoleIds);
        // Applied after all rules are merged, so the submitter is removed even when a rule names
        // them directly.
        if (config.isExcludeSubmitter()) {
            receiverIds.remove(userId);
        }
        if (receiverIds.isEmpty()) {
            return;
        }
        // report.getDate() is used when it has text, else today; a value that does not parse as an
        // ISO date also becomes today in parseDate.
        LocalDate reportDate = parseDate(coalesce(report == null ? null : report.getDate(), LocalDate.now(DEFAULT_ZONE_ID).toString()));
        String tenantName = findTenantName(tenantId);
        for (Long receiverId : receiverIds) {
            UserTarget receiver = findUserTarget(tenantId, receiverId);
            // Receivers who are no longer live members of the tenant are skipped without a log
            // row.
            if (receiver == null) {
                continue;
            }
            String content = buildMessageContent("SUBMIT_NOTIFY", config, tenantName, receiver, submitter, report, null, reportDate);
            sendWecomMessage(tenantId, appConfig, receiver, "SUBMIT_NOTIFY", "report_submit_notify", reportId, content);
        }
    }

    /**
     * Sends missing-report reminders for one tenant if every gate passes: both switches on, app
     * configured, calendar rules satisfied, current minute inside the window and on the interval
     * grid. With the defaults 18:00 to 18:30 and interval 10, sends happen at 18:00, 18:10, 18:20
     * and 18:30; with a maximum of 3, a user with three logged attempts gets nothing at 18:30.
     */
    private void processSingleMissingReminder(ReportReminderConfigDTO config, LocalDate today, LocalTime now) {
        if (!config.isMissingReportEnabled() || !config.isWecomPushEnabled()) {
            return;
        }
        WecomAppConfigDTO appConfig = findWecomAppConfig(config.getTenantId());
        if (!isWecomAppConfigured(appConfig)) {
            return;
        }
        // Workday and holiday checks are separate switches; with both on, a day is skipped if it
        // is not a workday or if it is a holiday.
        if (config.isWorkdayOnly() && !businessCalendarService.isWorkday(today)) {
            return;
        }
        if (config.isSkipHoliday() && businessCalendarService.isHoliday(today)) {
            return;
        }
        LocalTime startTime = parseTime(config.getRemindStartTime(), LocalTime.of(18, 0));
        LocalTime endTime = parseTime(config.getRemindEndTime(), LocalTime.of(18, 30));
        // Both ends of the window are inclusive. A window whose start is after its end admits no
        // minute at all, because every time is then before the start or after the end.
        if (now.isBefore(startTime) || now.isAfter(endTime)) {
            return;
        }
        // Clamped to at least 1 so the modulo below can never divide by zero, even for a stored
        // zero or negative value.
        int interval = Math.max(1, defaultInteger(config.getRemindIntervalMinutes(), 10));
        long minuteOffset = Duration.between(startTime, now).toMinutes();
        // Only minutes that fall on the grid counted from the start time send anything; a pass at
        // 18:25 with start 18:00 and interval 10 gives offset 25, which is not a multiple of 10,
        // so it returns.
        if (minuteOffset < 0 || minuteOffset % interval != 0) {
            return;
        }
        Set<Long> reminderUserIds = resolveMissingReminderUserIds(config.getTenantId(), config);
        if (reminderUserIds.isEmpty()) {
            return;
        }
        // Submitted users are matched by user id and today's date only; matching ids are removed
        // from the mutable set returned by the resolver.
        Set<Long> submittedIds = querySubmittedUserIds(today, reminderUserIds);
        reminderUserIds.removeAll(submittedIds);
        if (reminderUserIds.isEmpty()) {
            return;
        }
        String tenantName = findTenantName(config.getTenantId());
        int maxCount = Math.max(1, defaultInteger(config.getMaxRemindCountPerDay(), 3));
        for (Long receiverId : reminderUserIds) {
            // The count covers every wecom_message_log row of type MISSING_REPORT for this user
            // today, whatever its send status; test sends of that type are logged the same way and
            // count too. The next attempt number is count + 1 and is shown as {{remindIndex}}.
            int remindIndex = countReminderAttemptsToday(config.getTenantId(), receiverId, "MISSING_REPORT", today) + 1;
            if (remindIndex > maxCount) {
                continue;
            }
            UserTarget receiver = findUserTarget(config.getTenantId(), receiverId);
            if (receiver == null) {
                continue;
            }
            String content = buildMessageContent("MISSING_REPORT", config, tenantName, receiver, null, null, remindIndex, today);
            sendWecomMessage(config.getTenantId(), appConfig, receiver, "MISSING_REPORT", "report_missing_reminder", null, content);
        }
    }

    /**
     * Sends one text message and records the outcome in wecom_message_log: CONFIG_MISSING when the
     * app is incomplete, USER_MAPPING_FAILED when no WeCom member is found, SEND_FAILED with the
     * request body when the API call fails, and SUCCESS with both request and response bodies.
     * Only BusinessException is turned into a log row.
     */
    private void sendWecomMessage(
            Long tenantId,
            WecomAppConfigDTO appConfig,
            UserTarget receiver,
            String messageType,
            String bizType,
            Long bizId,
            String content
    ) {
        String username = trimToNull(receiver.username());
        // Normalized to 11 digits or null; this value is both the receiver_mobile in the log and
        // the key compared against the stored mapping.
        String mobile = normalizeMobileNullable(receiver.mobile());
        if (!isWecomAppConfigured(appConfig)) {
            insertMessageLog(tenantId, bizType, bizId, messageType, receiver.userId(), mobile, null, "FAILED", "CONFIG_MISSING", "企业微信应用参数未配置完整", null, null);
            return;
        }
        String wecomUserId;
        try {
            wecomUserId = resolveWecomUserId(tenantId, appConfig, receiver.userId(), username, mobile);
        } catch (BusinessException exception) {
            insertMessageLog(tenantId, bizType, bizId, messageType, receiver.userId(), mobile, null, "FAILED", "USER_MAPPING_FAILED", exception.getMessage(), null, null);
            return;
        }
        // A LinkedHashMap keeps the keys in this order in the JSON body; text is nested as
        // {"content": ...} and safe is 0.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("touser", wecomUserId);
        payload.put("msgtype", "text");
        // toNumber runs before the try block, so a non-numeric AgentId raises BusinessException to
        // the caller instead of producing a log row.
        payload.put("agentid", toNumber(appConfig.getAgentId()));
        payload.put("text", Map.of("content", content));
        payload.put("safe", 0);
        String requestBody = writeJson(payload);
        try {
            // The token is fetched inside the try, so a failure to obtain it is logged as
            // SEND_FAILED like any other send error.
            JsonNode response = sendWecomRequest(
                    URI.create(wecomBaseUrl + "/message/send?access_token=" + urlEncode(getAccessToken(tenantId, appConfig))),
                    "POST",
                    requestBody
            );
            String responseBody = response == null ? null : response.toString();
            insertMessageLog(tenantId, bizType, bizId, messageType, receiver.userId(), mobile, wecomUserId, "SUCCESS", null, null, requestBody, responseBody);
        } catch (BusinessException exception) {
            insertMessageLog(tenantId, bizType, bizId, messageType, receiver.userId(), mobile, wecomUserId, "FAILED", "SEND_FAILED", exception.getMessage(), requestBody, null);
        }
    }

    /**
     * Returns the tenant's cached token or fetches a new one with the corp id and secret.
     * sendWecomRequest has already rejected any response whose errcode is not 0, so only the token
     * text itself needs checking here.
     */
    private String getAccessToken(Long tenantId, WecomAppConfigDTO appConfig) {
        // Reuse the cached token while it stays valid for at least another minute
        CachedToken cached = tokenCache.get(tenantId);
        if (cached != null && cached.expiresAtMillis() > System.currentTimeMillis() + 60_000L) {
            return cached.token();
        }
        // Both query values are URL-encoded; a null corp id or secret is sent as an empty value.
        URI uri = URI.create(wecomBaseUrl + "/gettoken?corpid=" + urlEncode(appConfig.getCorpId()) + "&corpsecret=" + urlEncode(appConfig.getSecret()));
        JsonNode response = sendWecomRequest(uri, "GET", null);
        String token = response.path("access_token").asText("");
        if (!StringUtils.hasText(token)) {
            throw new BusinessException("企业微信访问令牌为空");
        }
        // The stored lifetime is two minutes shorter than reported but at least five minutes:
        // expires_in 7200 gives 7080 seconds, 200 gives 80 which is raised to 300, and a missing
        // value counts as 7200.
        long expiresIn = Math.max(300L, response.path("expires_in").asLong(7200L) - 120L);
        // Expiry is stored as absolute epoch milliseconds so the cache check is a single
        // comparison with the current time.
        tokenCache.put(tenantId, new CachedToken(token, System.currentTimeMillis() + expiresIn * 1000L));
        return token;
    }

    /**
     * Finds the WeCom user id for a CRM user in three steps: a stored mapping, then the CRM
     * username read as a phone number, then the CRM phone. Each successful lookup stores a SUCCESS
     * mapping; when all fail a FAILED mapping with no WeCom id is stored and BusinessException is
     * thrown.
     */
    private String resolveWecomUserId(Long tenantId, WecomAppConfigDTO appConfig, Long userId, String username, String mobile) {
        Map<String, Object> mapping = findUserMapping(tenantId, userId);
        if (mapping != null) {
            // The row map holds raw column values; the mobile is normalized again so stored and
            // current values compare in the same 11-digit form.
            String cachedMobile = normalizeMobileNullable((String) mapping.get("mobile"));
            String cachedWecomUserId = trimToNull((String) mapping.get("wecom_user_id"));
            // The stored mapping is reused unless the CRM mobile has changed since it was saved
            if (StringUtils.hasText(cachedWecomUserId) && (!StringUtils.hasText(mobile) || mobile.equals(cachedMobile))) {
                return cachedWecomUserId;
            }
        }
        // A username that does not reduce to 11 digits (or 13 starting with 86) becomes null, and
        // the account lookup then returns null without any API call.
        String accountMobile = normalizeMobileNullable(username);
        String matchedByAccount = resolveWecomUserIdByMobile(tenantId, appConfig, userId, accountMobile, mobile, "通过 CRM 账户匹配成员成功");
        if (StringUtils.hasText(matchedByAccount)) {
            return matchedByAccount;
        }
        if (!StringUtils.hasText(mobile)) {
            // The upsert replaces any earlier row for this user, so a previous successful mapping
            // is overwritten with a null WeCom id.
            saveUserMapping(tenantId, userId, null, null, null, "FAILED", "CRM 账户未匹配到企业微信成员手机号，且未维护 CRM 手机号");
            throw new BusinessException("未匹配到企业微信成员，请先确认 CRM 账户或 CRM 手机号与企业微信通讯录手机号一致");
        }
        // The CRM phone is both the number looked up and the number stored with the mapping.
        String matchedByMobile = resolveWecomUserIdByMobile(tenantId, appConfig, userId, mobile, mobile, "通过 CRM 手机号匹配成员成功");
        if (StringUtils.hasText(matchedByMobile)) {
            return matchedByMobile;
        }
        saveUserMapping(tenantId, userId, mobile, null, null, "FAILED", "未匹配到企业微信成员手机号");
        throw new BusinessException("未匹配到企业微信成员，请检查 CRM 账户、CRM 手机号和企业微信通讯录手机号");
    }

    /**
     * Looks up a WeCom user by phone number and stores the match. Returns null for a blank
     * candidate, a response without userid, or any BusinessException, including token failures and
     * non-zero errcodes, so the caller can try the next source. storedMobile, not the candidate,
     * is saved: in the account step it is the CRM phone, which is the value later compared in
     * resolveWecomUserId.
     */
    private String resolveWecomUserIdByMobile(
            Long tenantId,
            WecomAppConfigDTO appConfig,
            Long userId,
            String candidateMobile,
            String storedMobile,
            String successMessage
    ) {
        if (!StringUtils.hasText(candidateMobile)) {
            return null;
        }
        try {
            String requestBody = writeJson(Map.of("mobile", candidateMobile));
            JsonNode response = sendWecomRequest(
                    URI.create(wecomBaseUrl + "/user/getuserid?access_token=" + urlEncode(getAccessToken(tenantId, appConfig))),
                    "POST",
                    requestBody
            );
            String wecomUserId = trimToNull(response.path("userid").asText(null));
            if (!StringUtils.hasText(wecomUserId)) {
                return null;
            }
            saveUserMapping(tenantId, userId, storedMobile, wecomUserId, trimToNull(response.path("name").asText(null)), "SUCCESS", successMessage);
            return wecomUserId;
        } catch (BusinessException exception) {
            return null;
        }
    }

    /**
     * Performs one JSON request and returns the parsed body only when the HTTP status is 2xx and
     * errcode is 0. A body without errcode reads as -1 and so counts as failure, with errmsg or a
     * default text as the exception message.
     */
    private JsonNode sendWecomRequest(URI uri, String method, String body) {
        try {
            HttpRequest.Builder builder = HttpRequest.newBuilder(uri)
                    .timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json;charset=UTF-8");
            if ("POST".equalsIgnoreCase(method)) {
                // A POST without a body sends an empty string; the same JSON content type header
                // is sent on GET too.
                builder.POST(HttpRequest.BodyPublishers.ofString(body == null ? "" : body, StandardCharsets.UTF_8));
            } else {
                builder.GET();
            }
            HttpResponse<String> response = httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                throw new BusinessException("企业微信接口请求失败，HTTP " + response.statusCode());
            }
            JsonNode root = objectMapper.readTree(response.body());
            int errCode = root.path("errcode").asInt(-1);
            if (errCode != 0) {
                throw new BusinessException(root.path("errmsg").asText("企业微信接口调用失败"));
            }
            return root;
        } catch (IOException exception) {
            throw new BusinessException("解析企业微信响应失败");
        } catch (InterruptedException exception) {
            // Restores the interrupt flag before converting the exception, so code further up the
            // thread can still see the interruption.
            Thread.currentThread().interrupt();
            throw new BusinessException("企业微信调用被中断");
        }
    }

    /**
     * Chooses reminder targets by type: USERS takes the listed ids as they are, ROLES and ORGS
     * query live, status-1 members of the tenant, and any other value, or blank, falls to all such
     * members. Excluded ids are removed afterwards. The result is a fresh mutable set because the
     * caller removes submitted users from it.
     */
    private Set<Long> resolveMissingReminderUserIds(Long tenantId, ReportReminderConfigDTO config) {
        String type = upper(trimToNull(config.getMissingReportTargetType()), "ALL");
        Set<Long> targetIds = switch (type) {
            case "USERS" -> new LinkedHashSet<>(filterPositiveIds(config.getMissingReportUserIds()));
            case "ROLES" -> queryUserIdsByRoleIds(tenantId, filterPositiveIds(config.getMissingReportRoleIds()));
            case "ORGS" -> queryUserIdsByOrgIds(tenantId, filterPositiveIds(config.getMissingReportOrgIds()));
            default -> queryAllUserIdsByTenant(tenantId);
        };
        targetIds.removeAll(filterPositiveIds(config.getMissingReportExcludeUserIds()));
        return targetIds;
    }

    /**
     * With rules present, receivers are the union, over every rule that matches the submitter, of
     * its listed user ids plus members of its listed roles. Without rules the legacy target type
     * decides. For configs that came through normalizeReminderConfig, an empty rule list means the
     * legacy list for the chosen type was empty as well, so that branch then yields an empty set.
     */
    private Set<Long> resolveSubmitNotifyUserIds(
            Long tenantId,
            ReportReminderConfigDTO config,
            Long submitterUserId,
            Set<Long> submitterOrgIds,
            Set<Long> submitterRoleIds
    ) {
        if (config.getSubmitNotifyRules() != null && !config.getSubmitNotifyRules().isEmpty()) {
            Set<Long> receiverIds = new LinkedHashSet<>();
            for (ReportSubmitNotifyRuleDTO rule : config.getSubmitNotifyRules()) {
                if (rule == null || !matchesSubmitNotifyRule(rule, submitterUserId, submitterOrgIds, submitterRoleIds)) {
                    continue;
                }
                receiverIds.addAll(filterPositiveIds(rule.getUserIds()));
                receiverIds.addAll(queryUserIdsByRoleIds(tenantId, filterPositiveIds(rule.getRoleIds())));
            }
            return receiverIds;
        }
        String targetType = upper(trimToNull(config.getSubmitNotifyTargetType()), "USERS");
        if ("ROLES".equals(targetType)) {
            return queryUserIdsByRoleIds(tenantId, filterPositiveIds(config.getSubmitNotifyRoleIds()));
        }
        return new LinkedHashSet<>(filterPositiveIds(config.getSubmitNotifyUserIds()));
    }

    /**
     * A rule without any submitter criteria matches every submitter. Otherwise the criteria are
     * alternatives: a rule with orgIds [5] and submitterRoleIds [9] matches a submitter in org 7
     * who holds role 9.
     */
    private boolean matchesSubmitNotifyRule(
            ReportSubmitNotifyRuleDTO rule,
            Long submitterUserId,
            Set<Long> submitterOrgIds,
            Set<Long> submitterRoleIds
    ) {
        List<Long> ruleOrgIds = filterPositiveIds(rule.getOrgIds());
        List<Long> ruleUserIds = filterPositiveIds(rule.getSubmitterUserIds());
        List<Long> ruleRoleIds = filterPositiveIds(rule.getSubmitterRoleIds());
        if (ruleOrgIds.isEmpty() && ruleUserIds.isEmpty() && ruleRoleIds.isEmpty()) {
            return true;
        }
        if (!ruleUserIds.isEmpty() && submitterUserId != null && ruleUserIds.contains(submitterUserId)) {
            return true;
        }
        if (!ruleOrgIds.isEmpty() && submitterOrgIds != null && ruleOrgIds.stream().anyMatch(submitterOrgIds::contains)) {
            return true;
        }
        return !ruleRoleIds.isEmpty() && submitterRoleIds != null && ruleRoleIds.stream().anyMatch(submitterRoleIds::contains);
    }

    /**
     * Non-positive or null ids return an empty set without querying; otherwise the distinct org
     * ids from the user's non-deleted membership rows in the tenant, in ascending order.
     */
    private Set<Long> queryUserOrgIds(Long tenantId, Long userId) {
        if (tenantId == null || tenantId <= 0 || userId == null || userId <= 0) {
            return new LinkedHashSet<>();
        }
        return new LinkedHashSet<>(jdbcTemplate.queryForList(
                """
                select distinct org_id
                from sys_tenant_user
                where tenant_id = ?
                  and user_id = ?
                  and org_id is not null
                  and coalesce(is_deleted, 0) = 0
                order by org_id asc
                """,
                Long.class,
                tenantId,
                userId
        ));
    }

    /**
     * Returns the user's non-deleted roles that belong to the tenant. Because of the left join and
     * coalesce, a role also counts when the user has no membership row in that tenant; it is
     * dropped only when a matching membership row is marked deleted.
     */
    private Set<Long> queryUserRoleIds(Long tenantId, Long userId) {
        if (tenantId == null || tenantId <= 0 || userId == null || userId <= 0) {
            return new LinkedHashSet<>();
        }
        return new LinkedHashSet<>(jdbcTemplate.queryForList(
                """
                select distinct ur.role_id
                from sys_user_role ur
                join sys_role r on r.role_id = ur.role_id
                left join sys_tenant_user tu on tu.user_id = ur.user_id and tu.tenant_id = r.tenant_id
                where ur.user_id = ?
                  and r.tenant_id = ?
                  and coalesce(ur.is_deleted, 0) = 0
                  and coalesce(r.is_deleted, 0) = 0
                  and coalesce(tu.is_deleted, 0) = 0
                order by ur.role_id asc
                """,
                Long.class,
                userId,
                tenantId
        ));
    }

    /**
     * Every non-deleted user with a non-deleted membership in the tenant; a null status counts as
     * 1, so users without a status are included.
     */
    private Set<Long> queryAllUserIdsByTenant(Long tenantId) {
        return new LinkedHashSet<>(namedParameterJdbcTemplate.queryForList(
                """
                select distinct u.user_id
                from sys_user u
                join sys_tenant_user tu on tu.user_id = u.user_id
                where tu.tenant_id = :tenantId
                  and coalesce(tu.is_deleted, 0) = 0
                  and coalesce(u.is_deleted, 0) = 0
                  and coalesce(u.status, 1) = 1
                order by u.user_id asc
                """,
                new MapSqlParameterSource("tenantId", tenantId),
                Long.class
        ));
    }

    /**
     * The empty check avoids running the query with an empty collection, which would expand to an
     * empty in () list.
     */
    private Set<Long> queryUserIdsByRoleIds(Long tenantId, Collection<Long> roleIds) {
        if (roleIds == null || roleIds.isEmpty()) {
            return new LinkedHashSet<>();
        }
        return new LinkedHashSet<>(namedParameterJdbcTemplate.queryForList(
                """
                select distinct u.user_id
                from sys_user u
                join sys_tenant_user tu on tu.user_id = u.user_id
                join sys_user_role ur on ur.user_id = u.user_id
                where tu.tenant_id = :tenantId
                  and ur.role_id in (:roleIds)
                  and coalesce(tu.is_deleted, 0) = 0
                  and coalesce(ur.is_deleted, 0) = 0
                  and coalesce(u.is_deleted, 0) = 0
                  and coalesce(u.status, 1) = 1
                order by u.user_id asc
                """,
                new MapSqlParameterSource()
                        .addValue("tenantId", tenantId)
                        .addValue("roleIds", roleIds),
                Long.class
        ));
    }

    private Set<Long> queryUserIdsByOrgIds(Long tenantId, Collection<Long> orgIds) {
        if (orgIds == null || orgIds.isEmpty()) {
            return new LinkedHashSet<>();
        }
        return new LinkedHashSet<>(namedParameterJdbcTemplate.queryForList(
                """
                select distinct u.user_id
                from sys_user u
                join sys_tenant_user tu on tu.user_id = u.user_id
                where tu.tenant_id = :tenantId
                  and tu.org_id in (:orgIds)
                  and coalesce(tu.is_deleted, 0) = 0
                  and coalesce(u.is_deleted, 0) = 0
                  and coalesce(u.status, 1) = 1
                order by u.user_id asc
                """,
                new MapSqlParameterSource()
                        .addValue("tenantId", tenantId)
                        .addValue("orgIds", orgIds),
                Long.class
        ));
    }

    /**
     * A null report status counts as submitted, so rows without a status stop reminders; any
     * status outside submitted, read and reviewed does not. An empty input returns an immutable
     * empty set, which the caller only passes to removeAll.
     */
    private Set<Long> querySubmittedUserIds(LocalDate reportDate, Set<Long> userIds) {
        if (userIds == null || userIds.isEmpty()) {
            return Collections.emptySet();
        }
        return new LinkedHashSet<>(namedParameterJdbcTemplate.queryForList(
                """
                select distinct user_id
                from work_daily_report
                where report_date = :reportDate
                  and user_id in (:userIds)
                  and coalesce(status, 'submitted') in ('submitted', 'read', 'reviewed')
                """,
                new MapSqlParameterSource()
                        .addValue("reportDate", reportDate)
                        .addValue("userIds", userIds),
                Long.class
        ));
    }

    /**
     * Counts rows for this receiver and message type whose sent_at, converted with at time zone to
     * the zone id, falls on businessDate, so the day boundary is local midnight in that zone. A
     * null count is read as 0.
     */
    private int countReminderAttemptsToday(Long tenantId, Long userId, String messageType, LocalDate businessDate) {
        Integer count = jdbcTemplate.queryForObject(
                """
                select count(1)
                from wecom_message_log
                where tenant_id = ?
                  and receiver_user_id = ?
                  and message_type = ?
                  and (sent_at at time zone ?)::date = ?
                """,
                Integer.class,
                tenantId,
                userId,
                messageType,
                DEFAULT_ZONE_ID.getId(),
                businessDate
        );
        return count == null ? 0 : count;
    }

    private UserTarget requireUserInTenant(Long tenantId, Long userId) {
        UserTarget target = findUserTarget(tenantId, userId);
        if (target == null) {
            throw new BusinessException("未找到测试接收人");
        }
        return target;
    }

    /**
     * Loads one tenant member with display fields: display name falls back to username, and org
     * and role names are each joined with 、 in name order. Returns null when the user has no
     * non-deleted membership in the tenant or is deleted; user status is not checked here.
     */
    private UserTarget findUserTarget(Long tenantId, Long userId) {
        List<UserTarget> results = jdbcTemplate.query(
                """
                select distinct
                    u.user_id,
                    coalesce(nullif(btrim(u.display_name), ''), nullif(btrim(u.username), ''), '') as display_name,
                    coalesce(nullif(btrim(u.username), ''), '') as username,
                    coalesce(nullif(btrim(u.phone), ''), '') as mobile,
                    coalesce(nullif(btrim(org_info.org_names), ''), '') as org_name,
                    coalesce(nullif(btrim(role_info.role_names), ''), '') as role_names
                from sys_user u
                join sys_tenant_user tu on tu.user_id = u.user_id
                left join (
                    select
                        tu2.user_id,
                        tu2.tenant_id,
                        string_agg(distinct o.org_name, '、' order by o.org_name) as org_names
                    from sys_tenant_user tu2
                    join sys_org o on o.id = tu2.org_id
                    where coalesce(tu2.is_deleted, 0) = 0
                      and coalesce(o.is_deleted, 0) = 0
                    group by tu2.user_id, tu2.tenant_id
                ) org_info on org_info.user_id = u.user_id and org_info.tenant_id = tu.tenant_id
                left join (
                    select
                        ur.user_id,
                        r.tenant_id,
                        string_agg(distinct r.role_name, '、' order by r.role_name) as role_names
                    from sys_user_role ur
                    join sys_role r on r.role_id = ur.role_id
                    where coalesce(ur.is_deleted, 0) = 0
                      and coalesce(r.is_deleted, 0) = 0
                    group by ur.user_id, r.tenant_id
                ) role_info on role_info.user_id = u.user_id and role_info.tenant_id = tu.tenant_id
                where tu.tenant_id = ?
                  and u.user_id = ?
                  and coalesce(tu.is_deleted, 0) = 0
                  and coalesce(u.is_deleted, 0) = 0
                limit 1
                """,
                userTargetRowMapper(),
                tenantId,
                userId
        );
        return results.isEmpty() ? null : results.get(0);
    }

    /**
     * Columns come back as empty strings for missing values; trimToNull turns them into null so
     * the fallbacks in buildMessageContent and coalesce apply.
     */
    private RowMapper<UserTarget> userTargetRowMapper() {
        return (resultSet, rowNum) -> new UserTarget(
                resultSet.getLong("user_id"),
                trimToNull(resultSet.getString("display_name")),
                trimToNull(resultSet.getString("username")),
                trimToNull(resultSet.getString("mobile")),
                trimToNull(resultSet.getString("org_name")),
                trimToNull(resultSet.getString("role_names"))
        );
    }

    /**
     * Returns the stored column map for this tenant and user, or null when there is none; at most
     * one row can exist because saveUserMapping upserts on (tenant_id, user_id).
     */
    private Map<String, Object> findUserMapping(Long tenantId, Long userId) {
        List<Map<String, Object>> rows = jdbcTemplate.queryForList(
                """
                select mobile, wecom_user_id, wecom_name, sync_status, sync_message
                from wecom_user_mapping
                where tenant_id = ?
                  and user_id = ?
                limit 1
                """,
                tenantId,
                userId
        );
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Upserts the mapping for (tenant_id, user_id); every field is replaced, including with nulls,
     * so the latest attempt always wins.
     */
    void saveUserMapping(
            Long tenantId,
            Long userId,
            String mobile,
            String wecomUserId,
            String wecomName,
            String syncStatus,
            String syncMessage
    ) {
        jdbcTemplate.update(
                """
                insert into wecom_user_mapping (tenant_id, user_id, mobile, wecom_user_id, wecom_name, sync_status, sync_message, created_at, updated_at)
                values (?, ?, ?, ?, ?, ?, ?, now(), now())
                on conflict (tenant_id, user_id) do update
                set mobile = excluded.mobile,
                    wecom_user_id = excluded.wecom_user_id,
                    wecom_name = excluded.wecom_name,
                    sync_status = excluded.sync_status,
                    sync_message = excluded.sync_message,
                    updated_at = now()
                """,
                tenantId,
                userId,
                mobile,
                wecomUserId,
                wecomName,
                syncStatus,
                syncMessage
        );
    }

    /**
     * Appends one row per call with sent_at and created_at both set to now();
     * countReminderAttemptsToday reads sent_at, so every row counts, whatever its send_status.
     */
    private void insertMessageLog(
            Long tenantId,
            String bizType,
            Long bizId,
            String messageType,
            Long receiverUserId,
            String receiverMobile,
            String receiverWecomUserId,
            String sendStatus,
            String errorCode,
            String errorMessage,
            String requestBody,
            String responseBody
    ) {
        jdbcTemplate.update(
                """
                insert into wecom_message_log (
                  tenant_id, biz_type, biz_id, message_type, receiver_user_id, receiver_mobile, receiver_wecom_user_id,
                  send_status, error_code, error_message, request_body, response_body, sent_at, created_at
                ) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, now(), now())
                """,
                tenantId,
                bizType,
                bizId,
                messageType,
                receiverUserId,
                receiverMobile,
                receiverWecomUserId,
                sendStatus,
                errorCode,
                errorMessage,
                requestBody,
                responseBody
        );
    }

    /**
     * Only tenants with both switches on are loaded, ordered by tenant id; each row is mapped and
     * normalized like a single-tenant read.
     */
    private List<ReportReminderConfigDTO> listActiveReminderConfigs() {
        return jdbcTemplate.query(
                """
                select *
                from report_reminder_config
                where wecom_push_enabled = true
                  and missing_report_enabled = true
                order by tenant_id asc
                """,
                (resultSet, rowNum) -> mapReminderConfig(resultSet.getLong("tenant_id"), resultSet)
        );
    }

    /**
     * When no row exists a disabled config with empty strings is returned, so callers never see
     * null and isWecomAppConfigured reports false.
     */
    private WecomAppConfigDTO findWecomAppConfig(Long tenantId) {
        List<WecomAppConfigDTO> rows = jdbcTemplate.query(
                """
                select tenant_id, enabled, corp_id, agent_id, secret
                from wecom_app_config
                where tenant_id = ?
                limit 1
                """,
                (resultSet, rowNum) -> {
                    WecomAppConfigDTO appConfig = new WecomAppConfigDTO();
                    appConfig.setTenantId(resultSet.getLong("tenant_id"));
                    appConfig.setEnabled(resultSet.getBoolean("enabled"));
                    appConfig.setCorpId(trimToEmpty(resultSet.getString("corp_id")));
                    appConfig.setAgentId(trimToEmpty(resultSet.getString("agent_id")));
                    appConfig.setSecret(trimToEmpty(resultSet.getString("secret")));
                    return appConfig;
                },
                tenantId
        );
        if (!rows.isEmpty()) {
            return rows.get(0);
        }
        WecomAppConfigDTO dto = new WecomAppConfigDTO();
        dto.setTenantId(tenantId);
        dto.setEnabled(false);
        dto.setCorpId("");
        dto.setAgentId("");
        dto.setSecret("");
        return dto;
    }

    /**
     * When no row exists the DTO is returned with just the tenant id set and is not passed through
     * normalizeReminderConfig.
     */
    private ReportReminderConfigDTO findReminderConfig(Long tenantId) {
        List<ReportReminderConfigDTO> rows = jdbcTemplate.query(
                """
                select *
                from report_reminder_config
                where tenant_id = ?
                limit 1
                """,
                (resultSet, rowNum) -> mapReminderConfig(tenantId, resultSet),
                tenantId
        );
        if (!rows.isEmpty()) {
            return rows.get(0);
        }
        ReportReminderConfigDTO dto = new ReportReminderConfigDTO();
        dto.setTenantId(tenantId);
        return dto;
    }

    /**
     * Reads every column into a DTO and then normalizes it, so scheduled and on-demand reads apply
     * the same defaults. Malformed JSON in id columns yields empty lists rather than an error.
     */
    private ReportReminderConfigDTO mapReminderConfig(Long tenantId, ResultSet resultSet) throws SQLException {
        ReportReminderConfigDTO dto = new ReportReminderConfigDTO();
        dto.setTenantId(tenantId);
        dto.setWecomPushEnabled(resultSet.getBoolean("wecom_push_enabled"));
        dto.setMissingReportEnabled(resultSet.getBoolean("missing_report_enabled"));
        dto.setMissingReportTargetType(trimToNull(resultSet.getString("missing_report_target_type")));
        dto.setMissingReportUserIds(readLongList(resultSet.getString("missing_report_user_ids")));
        dto.setMissingReportRoleIds(readLongList(resultSet.getString("missing_report_role_ids")));
        dto.setMissingReportOrgIds(readLongList(resultSet.getString("missing_report_org_ids")));
        dto.setMissingReportExcludeUserIds(readLongList(resultSet.getString("missing_report_exclude_user_ids")));
        dto.setRemindStartTime(trimToNull(resultSet.getString("remind_start_time")));
        dto.setRemindEndTime(trimToNull(resultSet.getString("remind_end_time")));
        dto.setMissingReportTemplate(trimToNull(resultSet.getString("missing_report_template")));
        // A null interval or count in the database becomes 10 or 3 before normalization clamps
        // both to at least 1.
        dto.setRemindIntervalMinutes(defaultInteger((Integer) resultSet.getObject("remind_interval_minutes"), 10));
        dto.setMaxRemindCountPerDay(defaultInteger((Integer) resultSet.getObject("max_remind_count_per_day"), 3));
        dto.setWorkdayOnly(resultSet.getBoolean("workday_only"));
        dto.setSkipHoliday(resultSet.getBoolean("skip_holiday"));
        dto.setSubmitNotifyEnabled(resultSet.getBoolean("submit_notify_enabled"));
        dto.setSubmitNotifyTargetType(trimToNull(resultSet.getString("submit_notify_target_type")));
        dto.setSubmitNotifyUserIds(readLongList(resultSet.getString("submit_notify_user_ids")));
        dto.setSubmitNotifyRoleIds(readLongList(resultSet.getString("submit_notify_role_ids")));
        // Read through safeGetString, so a column that cannot be read yields null and then an
        // empty rule list instead of failing the whole row.
        dto.setSubmitNotifyRules(readSubmitNotifyRules(safeGetString(resultSet, "submit_notify_rules")));
        dto.setSubmitNotifyTemplate(trimToNull(resultSet.getString("submit_notify_template")));
        dto.setExcludeSubmitter(resultSet.getBoolean("exclude_submitter"));
        return normalizeReminderConfig(dto, tenantId);
    }

    /**
     * Changes and returns the same object it is given; only a null payload gets a new DTO. The
     * tenant id is overwritten with the resolved one, and the enabled flag is left as it is.
     */
    private WecomAppConfigDTO normalizeWecomAppConfig(WecomAppConfigDTO payload, Long tenantId) {
        WecomAppConfigDTO dto = payload == null ? new WecomAppConfigDTO() : payload;
        dto.setTenantId(tenantId);
        dto.setCorpId(trimToEmpty(dto.getCorpId()));
        dto.setAgentId(trimToEmpty(dto.getAgentId()));
        dto.setSecret(trimToEmpty(dto.getSecret()));
        return dto;
    }

    /**
     * Changes the given DTO in place and returns it. Target types default to ALL and USERS and are
     * upper-cased, times default to 18:00 and 18:30, interval and daily count are clamped to at
     * least 1, and the legacy submit-notify lists are cleaned before the rules are rebuilt from
     * them.
     */
    private ReportReminderConfigDTO normalizeReminderConfig(ReportReminderConfigDTO payload, Long tenantId) {
        ReportReminderConfigDTO dto = payload == null ? new ReportReminderConfigDTO() : payload;
        dto.setTenantId(tenantId);
        dto.setMissingReportTargetType(upper(trimToNull(dto.getMissingReportTargetType()), "ALL"));
        dto.setMissingReportUserIds(filterPositiveIds(dto.getMissingReportUserIds()));
        dto.setMissingReportRoleIds(filterPositiveIds(dto.getMissingReportRoleIds()));
        dto.setMissingReportOrgIds(filterPositiveIds(dto.getMissingReportOrgIds()));
        dto.setMissingReportExcludeUserIds(filterPositiveIds(dto.getMissingReportExcludeUserIds()));
        dto.setRemindStartTime(defaultText(trimToNull(dto.getRemindStartTime()), "18:00"));
        dto.setRemindEndTime(defaultText(trimToNull(dto.getRemindEndTime()), "18:30"));
        dto.setMissingReportTemplate(defaultText(trimToNull(dto.getMissingReportTemplate()), "【日报提醒】{{userName}}，你 {{reportDate}} 的日报还未提交，请在 {{deadlineTime}} 前完成。"));
        dto.setRemindIntervalMinutes(Math.max(1, defaultInteger(dto.getRemindIntervalMinutes(), 10)));
        dto.setMaxRemindCountPerDay(Math.max(1, defaultInteger(dto.getMaxRemindCountPerDay(), 3)));
        dto.setSubmitNotifyTargetType(upper(trimToNull(dto.getSubmitNotifyTargetType()), "USERS"));
        dto.setSubmitNotifyUserIds(filterPositiveIds(dto.getSubmitNotifyUserIds()));
        dto.setSubmitNotifyRoleIds(filterPositiveIds(dto.getSubmitNotifyRoleIds()));
        dto.setSubmitNotifyRules(normalizeSubmitNotifyRules(dto));
        dto.setSubmitNotifyTemplate(defaultText(trimToNull(dto.getSubmitNotifyTemplate()), "【日报提交】{{submitterName}}已于{{submitTime}}提交{{reportDate}}日报，请及时查看。"));
        return dto;
    }

    /**
     * Copies each rule with cleaned id lists, dropping null rules and rules left with no ids at
     * all. When nothing remains, one legacy rule is built from the submit-notify target type: with
     * type ROLES and role ids [3, 3, -1] it holds role ids [3] and no user ids. That rule has no
     * submitter criteria, so it matches every submitter.
     */
    private List<ReportSubmitNotifyRuleDTO> normalizeSubmitNotifyRules(ReportReminderConfigDTO dto) {
        List<ReportSubmitNotifyRuleDTO> normalized = new ArrayList<>();
        if (dto.getSubmitNotifyRules() != null) {
            for (ReportSubmitNotifyRuleDTO rule : dto.getSubmitNotifyRules()) {
                if (rule == null) {
                    continue;
                }
                ReportSubmitNotifyRuleDTO next = new ReportSubmitNotifyRuleDTO();
                next.setOrgIds(filterPositiveIds(rule.getOrgIds()));
                next.setSubmitterUserIds(filterPositiveIds(rule.getSubmitterUserIds()));
                next.setSubmitterRoleIds(filterPositiveIds(rule.getSubmitterRoleIds()));
                next.setUserIds(filterPositiveIds(rule.getUserIds()));
                next.setRoleIds(filterPositiveIds(rule.getRoleIds()));
                if (next.getOrgIds().isEmpty()
                        && next.getSubmitterUserIds().isEmpty()
                        && next.getSubmitterRoleIds().isEmpty()
                        && next.getUserIds().isEmpty()
                        && next.getRoleIds().isEmpty()) {
                    continue;
                }
                normalized.add(next);
            }
        }
        if (normalized.isEmpty()) {
            ReportSubmitNotifyRuleDTO legacyRule = new ReportSubmitNotifyRuleDTO();
            boolean byRoles = "ROLES".equals(upper(trimToNull(dto.getSubmitNotifyTargetType()), "USERS"));
            legacyRule.setUserIds(byRoles ? new ArrayList<>() : filterPositiveIds(dto.getSubmitNotifyUserIds()));
            legacyRule.setRoleIds(byRoles ? filterPositiveIds(dto.getSubmitNotifyRoleIds()) : new ArrayList<>());
            if (!legacyRule.getUserIds().isEmpty() || !legacyRule.getRoleIds().isEmpty()) {
                normalized.add(legacyRule);
            }
        }
        return normalized;
    }

    /**
     * Fills one placeholder map and applies the submit-notify template when messageType is
     * SUBMIT_NOTIFY in any case, otherwise the missing-report template. Several keys share a
     * value, such as date and reportDate, or userName and receiverName, so templates can use
     * either name.
     */
    private String buildMessageContent(
            String messageType,
            ReportReminderConfigDTO config,
            String tenantName,
            UserTarget receiver,
            UserTarget submitter,
            WorkDailyReportDTO report,
            Integer remindIndex,
            LocalDate reportDate
    ) {
        Map<String, String> values = new LinkedHashMap<>();
        String reportDateText = String.valueOf(reportDate);
        String startTime = defaultText(config.getRemindStartTime(), "18:00");
        String endTime = defaultText(config.getRemindEndTime(), "18:30");
        // Display name first, then username, then 同事; the submitter falls back to 员工 the same way.
        String receiverName = coalesce(receiver == null ? null : receiver.displayName(), receiver == null ? null : receiver.username(), "同事");
        String submitterName = coalesce(submitter == null ? null : submitter.displayName(), submitter == null ? null : submitter.username(), "员工");
        values.put("date", reportDateText);
        values.put("reportDate", reportDateText);
        values.put("tenantName", defaultText(tenantName, ""));
        values.put("startTime", startTime);
        values.put("endTime", endTime);
        values.put("deadlineTime", endTime);
        values.put("remindWindow", startTime + "-" + endTime);
        // A null index, as in submit notices, renders as 1.
        values.put("remindIndex", String.valueOf(defaultInteger(remindIndex, 1)));
        values.put("receiverName", receiverName);
        values.put("receiverAccount", defaultText(receiver == null ? null : receiver.username(), ""));
        values.put("receiverPhone", defaultText(receiver == null ? null : receiver.mobile(), ""));
        values.put("receiverOrgName", defaultText(receiver == null ? null : receiver.orgName(), ""));
        values.put("userName", receiverName);
        values.put("userAccount", defaultText(receiver == null ? null : receiver.username(), ""));
        values.put("userPhone", defaultText(receiver == null ? null : receiver.mobile(), ""));
        values.put("userOrgName", defaultText(receiver == null ? null : receiver.orgName(), ""));
        values.put("submitterName", submitterName);
        values.put("submitterAccount", defaultText(submitter == null ? null : submitter.username(), ""));
        values.put("submitterPhone", defaultText(submitter == null ? null : submitter.mobile(), ""));
        values.put("submitterOrgName", defaultText(submitter == null ? null : submitter.orgName(), ""));
        values.put("submitterRoleNames", defaultText(submitter == null ? null : submitter.roleNames(), ""));
        values.put("submitTime", defaultText(report == null ? null : report.getSubmitTime(), ""));
        values.put("workContent", defaultText(report == null ? null : report.getWorkContent(), ""));
        values.put("tomorrowPlan", defaultText(report == null ? null : report.getTomorrowPlan(), ""));
        values.put("reportSummary", buildReportSummary(report));
        values.put("planSummary", buildPlanSummary(report));
        values.put("reportLineSummary", buildReportLineSummary(report));
        values.put("planItemSummary", buildPlanItemSummary(report));
        if ("SUBMIT_NOTIFY".equalsIgnoreCase(messageType)) {
            return applyTemplate(config.getSubmitNotifyTemplate(), "【日报提交】{{submitterName}}已于{{submitTime}}提交{{reportDate}}日报，请及时查看。", values);
        }
        return applyTemplate(config.getMissingReportTemplate(), "【日报提醒】{{userName}}，你 {{reportDate}} 的日报还未提交，请在 {{deadlineTime}} 前完成。", values);
    }

    /**
     * Replaces each {{key}} in map order with its value, or with empty text when the value is
     * blank. Placeholders with no matching key stay in the text unchanged; a blank template uses
     * the fallback.
     */
    private String applyTemplate(String template, String fallback, Map<String, String> values) {
        String resolved = defaultText(trimToNull(template), fallback);
        for (Map.Entry<String, String> entry : values.entrySet()) {
            resolved = resolved.replace("{{" + entry.getKey() + "}}", defaultText(entry.getValue(), ""));
        }
        return resolved;
    }

    /**
     * Empty text for a non-positive id, a missing tenant or a blank name, so {{tenantName}} never
     * renders as null.
     */
    private String findTenantName(Long tenantId) {
        if (tenantId == null || tenantId <= 0) {
            return "";
        }
        List<String> rows = jdbcTemplate.queryForList(
                """
                select tenant_name
                from sys_tenant
                where id = ?
                limit 1
                """,
                String.class,
                tenantId
        );
        return rows.isEmpty() ? "" : defaultText(trimToNull(rows.get(0)), "");
    }

    /**
     * Joins the free-text content and the line summary with ；, then caps the result at 120
     * characters; the line summary was already capped on its own.
     */
    private String buildReportSummary(WorkDailyReportDTO report) {
        if (report == null) {
            return "";
        }
        return truncateText(joinNonBlank("；", trimToNull(report.getWorkContent()), buildReportLineSummary(report)), 120);
    }

    private String buildPlanSummary(WorkDailyReportDTO report) {
        if (report == null) {
            return "";
        }
        return truncateText(joinNonBlank("；", trimToNull(report.getTomorrowPlan()), buildPlanItemSummary(report)), 120);
    }

    /**
     * Takes up to three items that produce text, each as bizName：summary, where summary is the
     * first non-blank of six fields in the order listed. Items yielding no text are skipped and do
     * not count toward the three.
     */
    private String buildReportLineSummary(WorkDailyReportDTO report) {
        if (report == null || report.getLineItems() == null || report.getLineItems().isEmpty()) {
            return "";
        }
        List<String> lines = new ArrayList<>();
        for (WorkReportLineItemDTO item : report.getLineItems()) {
            if (item == null) {
                continue;
            }
            String summary = firstNonBlank(trimToNull(item.getEditorText()), trimToNull(item.getContent()), trimToNull(item.getLatestProgress()),
                    trimToNull(item.getEvaluationContent()), trimToNull(item.getCommunicationContent()), trimToNull(item.getNextPlan()));
            String line = joinNonBlank("：", trimToNull(item.getBizName()), summary);
            if (StringUtils.hasText(line)) {
                lines.add(line);
            }
            if (lines.size() >= 3) {
                break;
            }
        }
        return truncateText(String.join("；", lines), 120);
    }

    /**
     * Collects the content of up to three plan items with text, joined with ； and capped at 120
     * characters.
     */
    private String buildPlanItemSummary(WorkDailyReportDTO report) {
        if (report == null || report.getPlanItems() == null || report.getPlanItems().isEmpty()) {
            return "";
        }
        List<String> plans = new ArrayList<>();
        for (WorkTomorrowPlanItemDTO item : report.getPlanItems()) {
            if (item == null) {
                continue;
            }
            String content = trimToNull(item.getContent());
            if (StringUtils.hasText(content)) {
                plans.add(content);
            }
            if (plans.size() >= 3) {
                break;
            }
        }
        return truncateText(String.join("；", plans), 120);
    }

    /**
     * Trims each value and joins only those with text; with none left the result is the empty
     * string.
     */
    private String joinNonBlank(String delimiter, String... values) {
        if (values == null || values.length == 0) {
            return "";
        }
        List<String> parts = new ArrayList<>();
        for (String value : values) {
            String normalized = trimToNull(value);
            if (StringUtils.hasText(normalized)) {
                parts.add(normalized);
            }
        }
        return String.join(delimiter, parts);
    }

    /**
     * Returns the first value with text, trimmed, or the empty string, never null, when none has
     * text.
     */
    private String firstNonBlank(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (StringUtils.hasText(trimToNull(value))) {
                return trimToNull(value);
            }
        }
        return "";
    }

    /**
     * Trims first; text longer than the limit keeps maxLength - 1 characters plus …, so a
     * 150-character text with limit 120 becomes 119 characters and the ellipsis.
     */
    private String truncateText(String value, int maxLength) {
        String normalized = trimToNull(value);
        if (!StringUtils.hasText(normalized)) {
            return "";
        }
        if (normalized.length() <= maxLength) {
            return normalized;
        }
        return normalized.substring(0, Math.max(0, maxLength - 1)) + "…";
    }

    /**
     * An explicit positive id wins but must match the current tenant when one is set: current 7
     * with requested 9 throws, requested null or 0 gives 7, and neither known throws as well.
     */
    private Long resolveTenantId(Long tenantId) {
        Long currentTenantId = tenantProvider.getCurrentTenantId();
        if (tenantId != null && tenantId > 0) {
            if (currentTenantId != null && currentTenantId > 0 && !currentTenantId.equals(tenantId)) {
                throw new BusinessException("只能配置当前租户的日报提醒");
            }
            return tenantId;
        }
        if (currentTenantId != null && currentTenantId > 0) {
            return currentTenantId;
        }
        throw new BusinessException("请先选择具体租户");
    }

    /**
     * Tries in order: the current tenant when the user belongs to it; a tenant where the user is a
     * member with push, submit notify and the app all enabled, preferring the current tenant, then
     * the earliest membership row; the user's earliest membership; and finally the only tenant
     * with both reminder switches on.
     */
    private Long resolveSubmitNotifyTenantId(Long userId) {
        Long currentTenantId = tenantProvider.getCurrentTenantId();
        if (currentTenantId != null && currentTenantId > 0 && isUserInTenant(currentTenantId, userId)) {
            return currentTenantId;
        }
        List<Long> configuredTenants = jdbcTemplate.queryForList(
                """
                select rc.tenant_id
                from report_reminder_config rc
                join sys_tenant_user tu on tu.tenant_id = rc.tenant_id
                left join wecom_app_config wc on wc.tenant_id = rc.tenant_id
                where tu.user_id = ?
                  and coalesce(tu.is_deleted, 0) = 0
                  and rc.wecom_push_enabled = true
                  and rc.submit_notify_enabled = true
                  and coalesce(wc.enabled, false) = true
                order by
                  case when rc.tenant_id = ? then 0 else 1 end,
                  tu.id asc,
                  rc.tenant_id asc
                """,
                Long.class,
                userId,
                currentTenantId == null ? -1L : currentTenantId
        );
        if (!configuredTenants.isEmpty()) {
            return configuredTenants.get(0);
        }
        Long primaryTenantId = findPrimaryTenantId(userId);
        if (primaryTenantId != null && primaryTenantId > 0) {
            return primaryTenantId;
        }
        return findSingleEnabledReminderTenantId();
    }

    /**
     * False for non-positive or null ids without querying; otherwise true when at least one
     * non-deleted membership row exists.
     */
    private boolean isUserInTenant(Long tenantId, Long userId) {
        if (tenantId == null || tenantId <= 0 || userId == null || userId <= 0) {
            return false;
        }
        Integer count = jdbcTemplate.queryForObject(
                """
                select count(1)
                from sys_tenant_user
                where tenant_id = ?
                  and user_id = ?
                  and coalesce(is_deleted, 0) = 0
                """,
                Integer.class,
                tenantId,
                userId
        );
        return count != null && count > 0;
    }

    /**
     * The tenant of the user's oldest non-deleted membership row by id, or null when there is
     * none.
     */
    Long findPrimaryTenantId(Long userId) {
        if (userId == null || userId <= 0) {
            return null;
        }
        List<Long> rows = jdbcTemplate.queryForList(
                """
                select tenant_id
                from sys_tenant_user
                where user_id = ?
                  and coalesce(is_deleted, 0) = 0
                order by id asc
                limit 1
                """,
                Long.class,
                userId
        );
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Returns a tenant id only when exactly one tenant has both push and submit notify switched
     * on; zero or several such tenants give null. User membership is not checked.
     */
    private Long findSingleEnabledReminderTenantId() {
        List<Long> rows = jdbcTemplate.queryForList(
                """
                select tenant_id
                from report_reminder_config
                where wecom_push_enabled = true
                  and submit_notify_enabled = true
                order by tenant_id asc
                """,
                Long.class
        );
        return rows.size() == 1 ? rows.get(0) : null;
    }

    /**
     * All of the enabled flag, corp id, agent id and secret must be present; text made only of
     * whitespace counts as missing.
     */
    private boolean isWecomAppConfigured(WecomAppConfigDTO config) {
        return config != null
                && config.isEnabled()
                && StringUtils.hasText(config.getCorpId())
                && StringUtils.hasText(config.getAgentId())
                && StringUtils.hasText(config.getSecret());
    }

    /**
     * The login check runs first, so a caller without a user id gets the expired-login message
     * rather than the permission message.
     */
    private void requirePermission(String perm, String message) {
        Long currentUserId = userProvider.getCurrentUserId();
        if (currentUserId == null || currentUserId <= 0) {
            throw new UnauthorizedException("登录已失效，请重新登录");
        }
        if (!permissionService.hasPermi(perm)) {
            throw new UnauthorizedException(message);
        }
    }

    /**
     * Passes on the first listed permission the caller holds; blank entries are skipped, and a
     * null array is denied.
     */
    private void requireAnyPermission(String[] perms, String message) {
        Long currentUserId = userProvider.getCurrentUserId();
        if (currentUserId == null || currentUserId <= 0) {
            throw new UnauthorizedException("登录已失效，请重新登录");
        }
        if (perms == null) {
            throw new UnauthorizedException(message);
        }
        for (String perm : perms) {
            if (StringUtils.hasText(perm) && permissionService.hasPermi(perm)) {
                return;
            }
        }
        throw new UnauthorizedException(message);
    }

    /**
     * Blank text or malformed JSON yields an empty list; parsed values are filtered, so [3, 0, 3]
     * becomes [3].
     */
    private List<Long> readLongList(String json) {
        if (!StringUtils.hasText(json)) {
            return new ArrayList<>();
        }
        try {
            List<Long> values = objectMapper.readValue(json, new TypeReference<List<Long>>() {
            });
            return filterPositiveIds(values);
        } catch (IOException ignored) {
            return new ArrayList<>();
        }
    }

    /**
     * Rule contents are not filtered here; normalizeSubmitNotifyRules cleans them later in
     * mapReminderConfig.
     */
    private List<ReportSubmitNotifyRuleDTO> readSubmitNotifyRules(String json) {
        if (!StringUtils.hasText(json)) {
            return new ArrayList<>();
        }
        try {
            List<ReportSubmitNotifyRuleDTO> values = objectMapper.readValue(json, new TypeReference<List<ReportSubmitNotifyRuleDTO>>() {
            });
            return values == null ? new ArrayList<>() : values;
        } catch (IOException ignored) {
            return new ArrayList<>();
        }
    }

    private String safeGetString(ResultSet resultSet, String column) {
        try {
            return resultSet.getString(column);
        } catch (SQLException ignored) {
            return null;
        }
    }

    /**
     * Filters before writing, so a null list is stored as [] and never as null.
     */
    private String writeJsonArray(List<Long> values) {
        return writeJson(filterPositiveIds(values));
    }

    /**
     * Returns null when serialization fails, which stores a null column or sends a null body,
     * which sendWecomRequest turns into an empty string.
     */
    private String writeJson(Object value) {
        try {
            return objectMapper.writeValueAsString(value);
        } catch (IOException exception) {
            return null;
        }
    }

    /**
     * Always returns a new mutable list without nulls, non-positive values or repeats, keeping
     * first-seen order: [3, null, 0, 3, 5] gives [3, 5].
     */
    private List<Long> filterPositiveIds(List<Long> values) {
        if (values == null || values.isEmpty()) {
            return new ArrayList<>();
        }
        return values.stream()
                .filter(id -> id != null && id > 0)
                .distinct()
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Blank input means MISSING_REPORT and case is ignored, so submit_notify is accepted; any
     * other value is rejected.
     */
    private String normalizeMessageType(String value) {
        String normalized = upper(trimToNull(value), "MISSING_REPORT");
        if (!Set.of("MISSING_REPORT", "SUBMIT_NOTIFY").contains(normalized)) {
            throw new BusinessException("不支持的测试消息类型");
        }
        return normalized;
    }

    /**
     * Blank text becomes 0; text that is not an integer, such as 12a, raises BusinessException.
     */
    private Integer toNumber(String value) {
        try {
            return Integer.parseInt(defaultText(trimToNull(value), "0"));
        } catch (NumberFormatException exception) {
            throw new BusinessException("AgentId 必须为数字");
        }
    }

    /**
     * Null becomes an empty string before encoding, so the query parameter is still present but
     * empty.
     */
    private String urlEncode(String value) {
        return URLEncoder.encode(defaultText(value, ""), StandardCharsets.UTF_8);
    }

    /**
     * Accepts ISO local times such as 18:00 or 18:00:30; blank or unparseable text, such as 6pm,
     * yields the fallback.
     */
    private LocalTime parseTime(String value, LocalTime fallback) {
        try {
            return LocalTime.parse(defaultText(trimToNull(value), fallback.toString()));
        } catch (DateTimeParseException exception) {
            return fallback;
        }
    }

    /**
     * Expects ISO yyyy-MM-dd; anything else falls back to today in the default zone.
     */
    private LocalDate parseDate(String value) {
        try {
            return LocalDate.parse(value);
        } catch (DateTimeParseException exception) {
            return LocalDate.now(DEFAULT_ZONE_ID);
        }
    }

    private Integer defaultInteger(Integer value, int fallback) {
        return value == null ? fallback : value;
    }

    /**
     * Keeps digits only and accepts exactly 11 of them, after stripping 86 from a 13-digit value;
     * any other length, such as a 10-digit number, gives null.
     */
    private String normalizeMobileNullable(String mobile) {
        if (!StringUtils.hasText(mobile)) {
            return null;
        }
        String digits = mobile.replaceAll("[^0-9]", "");
        // Strip the mainland China country code from 13-digit numbers
        if (digits.startsWith("86") && digits.length() == 13) {
            digits = digits.substring(2);
        }
        return digits.length() == 11 ? digits : null;
    }

    private String trimToNull(String value) {
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    private String trimToEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Whitespace-only text counts as blank, but a non-blank value is returned untrimmed.
     */
    private String defaultText(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * Locale.ROOT keeps upper-casing the same whatever the default locale is, so ALL and ROLES
     * compare reliably.
     */
    private String upper(String value, String fallback) {
        return defaultText(value, fallback).toUpperCase(Locale.ROOT);
    }

    /**
     * Returns the first value with text, untrimmed, or null when none has text, unlike
     * firstNonBlank, which returns an empty string.
     */
    private String coalesce(String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            if (StringUtils.hasText(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * An access token and the epoch milliseconds at which getAccessToken stops reusing it.
     */
    private record CachedToken(String token, long expiresAtMillis) {
    }

    /**
     * One tenant member as loaded by findUserTarget; the text fields are trimmed or null, never
     * blank.
     */
    private record UserTarget(
            Long userId,
            String displayName,
            String username,
            String mobile,
            String orgName,
            String roleNames
    ) {
    }
}
