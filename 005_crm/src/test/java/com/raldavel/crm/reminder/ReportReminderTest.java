/*
 * Verifies the per-tenant WeCom reminder features: saving and reading the WeCom app settings and
 * the report-reminder configuration, a test send, calendar sync from a holiday source, and a
 * scheduled run. Sends go to the server behind the WecomProperties API base URL, and sentTo reads
 * back the requests it recorded through a /__requests endpoint at the same origin, filtering by
 * the per-instance suffix embedded in each message template. Outcomes are also read from the
 * wecom_message_log table and other tables through JDBC. The scheduler bean is invoked directly,
 * so the scheduled test first fixes the reminder window to the current minute.
 */
package com.raldavel.crm.reminder;

import com.fasterxml.jackson.databind.JsonNode;
import com.raldavel.crm.ApiTestSupport;
import com.raldavel.crm.config.BusinessCalendarProperties;
import com.raldavel.crm.config.WecomProperties;
import com.raldavel.crm.service.ReportReminderScheduler;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.Year;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

import static org.assertj.core.api.Assertions.assertThat;

class ReportReminderTest extends ApiTestSupport {

    /**
     * These app settings are saved by saveAppConfig and expected back verbatim when read.
     */
    private static final String CORP_ID = "wwstubcorp0001";
    private static final String AGENT_ID = "1000002";
    private static final String SECRET = "stub-app-secret-0001";
    /**
     * The current date and minute in these tests are taken in this zone.
     */
    private static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");

    /**
     * Embedded in tenant codes, usernames and message templates, this suffix lets sentTo single
     * out this run's messages from everything the server has recorded.
     */
    private final String suffix = Long.toString(System.nanoTime(), 36);

    @Autowired
    private WecomProperties wecomProperties;
    @Autowired
    private BusinessCalendarProperties calendarProperties;
    @Autowired
    private ReportReminderScheduler scheduler;

    @Test
    void configsStatusTestSendAndWrongSecret() throws Exception {
        String admin = tenantAdminToken("remindc" + suffix);
        long receiverId = createUser(admin, "remindr_" + suffix, "13800000002");
        // Before any app config is saved the status reports the tenant as not configured.
        assertThat(call(HttpMethod.GET, "/sys/api/admin/wecom-config-status", admin, null).path("data").path("configured").asBoolean()).isFalse();

        saveAppConfig(admin, SECRET);
        JsonNode app = assertOk(call(HttpMethod.GET, "/sys/api/admin/wecom-app-config", admin, null));
        // An administrator reads back every field, the secret included.
        assertThat(List.of(app.path("enabled").asBoolean(), app.path("corpId").asText(), app.path("agentId").asText(), app.path("secret").asText()))
                .containsExactly(true, CORP_ID, AGENT_ID, SECRET);
        JsonNode status = assertOk(call(HttpMethod.GET, "/sys/api/admin/wecom-config-status", admin, null));
        assertThat(status.path("enabled").asBoolean()).isTrue();
        assertThat(status.path("configured").asBoolean()).isTrue();

        // Several inputs are deliberately off: a lowercase target type, an unknown user id of -1,
        // no end time and an interval of 0, to check how the save normalizes them.
        assertOk(call(HttpMethod.PUT, "/sys/api/admin/report-reminder-config", admin, Map.of(
                "wecomPushEnabled", true, "missingReportEnabled", false, "missingReportTargetType", "users",
                "missingReportUserIds", List.of(receiverId, -1), "remindStartTime", "17:30", "remindIntervalMinutes", 0,
                "submitNotifyRules", List.of(Map.of("orgIds", List.of(), "userIds", List.of(receiverId))))));
        JsonNode config = assertOk(call(HttpMethod.GET, "/sys/api/admin/report-reminder-config", admin, null));
        assertThat(config.path("wecomPushEnabled").asBoolean()).isTrue();
        assertThat(config.path("missingReportEnabled").asBoolean()).isFalse();
        // The reads show the normalization: the type becomes USERS, -1 is dropped, the end time is
        // derived as 18:30, one hour after the 17:30 start, and the interval is raised from 0 to
        // 1.
        assertThat(config.path("missingReportTargetType").asText()).isEqualTo("USERS");
        assertThat(ids(config.path("missingReportUserIds"))).containsExactly(receiverId);
        assertThat(config.path("remindStartTime").asText()).isEqualTo("17:30");
        assertThat(config.path("remindEndTime").asText()).isEqualTo("18:30");
        assertThat(config.path("remindIntervalMinutes").asInt()).isEqualTo(1);
        assertThat(ids(config.path("submitNotifyRules").get(0).path("userIds"))).containsExactly(receiverId);

        // the test send reaches the stand-in as the member with the receiver's mobile
        Map<String, Object> testSend = Map.of("receiverUserId", receiverId, "messageType", "MISSING_REPORT",
                "config", Map.of("missingReportTemplate", "测试 {{userName}} " + suffix));
        assertThat(assertOk(call(HttpMethod.POST, "/sys/api/admin/report-reminder-config/test", admin, testSend)).asBoolean()).isTrue();
        assertThat(sentTo(suffix)).containsExactly("LiNa");
        assertThat(lastLog(receiverId)).containsEntry("send_status", "SUCCESS").containsEntry("receiver_wecom_user_id", "LiNa");

        // a wrong secret: the send is recorded as failed with WeCom's message
        saveAppConfig(admin, "wrong-" + suffix);
        assertOk(call(HttpMethod.POST, "/sys/api/admin/report-reminder-config/test", admin, testSend));
        Map<String, Object> failed = lastLog(receiverId);
        assertThat(failed).containsEntry("send_status", "FAILED").containsEntry("error_code", "SEND_FAILED");
        assertThat((String) failed.get("error_message")).contains("invalid credential");

        // The receiver has no roles yet, so its token must be refused the app config.
        String plain = login("remindr_" + suffix, "pw123456").path("accessToken").asText();
        assertThat(call(HttpMethod.GET, "/sys/api/admin/wecom-app-config", plain, null).path("code").asText()).isNotEqualTo("0");

        // a user who may only view sees no secret; another tenant's administrator reaches neither config
        assertOk(call(HttpMethod.POST, "/sys/api/roles", admin, Map.of("roleCode", "REMINDV" + suffix, "roleName", "查看")));
        // The role id and the view permission id are read straight from the database by their
        // codes.
        long roleId = jdbcTemplate.queryForObject("select role_id from sys_role where role_code = ?", Long.class, "REMINDV" + suffix);
        assertOk(call(HttpMethod.POST, "/sys/api/roles/" + roleId + "/permissions", admin, Map.of("permIds", List.of(jdbcTemplate
                .queryForObject("select perm_id from sys_permission where code = 'report_reminder_config:view'", Long.class)))));
        assertOk(call(HttpMethod.POST, "/sys/api/users/" + receiverId + "/roles", admin, Map.of("roleIds", List.of(roleId))));
        JsonNode viewed = assertOk(call(HttpMethod.GET, "/sys/api/admin/wecom-app-config", login("remindr_" + suffix, "pw123456")
                .path("accessToken").asText(), null));
        // Holding only the view permission, the receiver sees the corp id but an empty secret.
        assertThat(List.of(viewed.path("corpId").asText(), viewed.path("secret").asText())).containsExactly(CORP_ID, "");
        long tenantId = jdbcTemplate.queryForObject("select id from sys_tenant where tenant_code = ?", Long.class, "remindc" + suffix);
        String otherAdmin = tenantAdminToken("remindo" + suffix);
        // Passing another tenant's id as a parameter must not let a second tenant's administrator
        // read or write that tenant's config.
        assertThat(call(HttpMethod.GET, "/sys/api/admin/wecom-app-config?tenantId=" + tenantId, otherAdmin, null).path("code").asText())
                .isNotEqualTo("0");
        assertThat(call(HttpMethod.PUT, "/sys/api/admin/report-reminder-config", otherAdmin, Map.of("tenantId", tenantId,
                "wecomPushEnabled", false)).path("code").asText()).isNotEqualTo("0");
        // The refused write left the first tenant's push switch as it was.
        assertThat(assertOk(call(HttpMethod.GET, "/sys/api/admin/report-reminder-config", admin, null))
                .path("wecomPushEnabled").asBoolean()).isTrue();
    }

    @Test
    void calendarSyncedFromTheHolidaySource() throws Exception {
        String admin = tenantAdminToken("remindk" + suffix);
        int year = LocalDate.now(ZONE).getYear();
        // The same holiday source the server syncs from is read first to compute the expected
        // counts.
        JsonNode source = getJson(calendarProperties.getHolidayApiBaseUrl() + "/api/holiday/year/" + year).path("holiday");
        int holidays = 0;
        int makeups = 0;
        // Each entry counts as a holiday when its holiday flag is true and otherwise as a make-up
        // workday, so the two counts together equal the entries in the source.
        for (JsonNode day : source) {
            holidays += day.path("holiday").asBoolean() ? 1 : 0;
            makeups += day.path("holiday").asBoolean() ? 0 : 1;
        }

        JsonNode synced = assertOk(call(HttpMethod.POST, "/sys/api/admin/report-reminder-calendar/sync-current-year", admin, null));
        assertThat(synced.path("year").asInt()).isEqualTo(year);
        // Totals use Year.length, so 365 days in a common year and 366 in a leap year.
        assertThat(synced.path("totalDays").asInt()).isEqualTo(Year.of(year).length());
        // isPositive guards against an empty source making the equality pass trivially.
        assertThat(synced.path("holidayDays").asInt()).isEqualTo(holidays).isPositive();
        assertThat(synced.path("makeupWorkdayDays").asInt()).isEqualTo(makeups);
        // Each day of the year must be classified as either a rest day or a workday.
        assertThat(synced.path("restDays").asInt() + synced.path("workdayDays").asInt()).isEqualTo(Year.of(year).length());

        JsonNode status = assertOk(call(HttpMethod.GET, "/sys/api/admin/report-reminder-calendar-status", admin, null));
        assertThat(status.path("synced").asBoolean()).isTrue();
        assertThat(status.path("complete").asBoolean()).isTrue();
        assertThat(status.path("expectedDays").asInt()).isEqualTo(Year.of(year).length());
        assertThat(status.path("holidayDays").asInt()).isEqualTo(holidays);
        assertThat(status.path("workdayDays").asInt()).isEqualTo(synced.path("workdayDays").asInt());
        assertThat(status.path("lastSyncedAt").isNull()).isFalse();
        Map<String, Object> newYear = jdbcTemplate.queryForMap(
                "select day_type, is_holiday, is_workday from business_calendar_day where calendar_date = ?", LocalDate.of(year, 1, 1));
        // New Year's Day must be stored as a holiday that is not a workday.
        assertThat(newYear).containsEntry("day_type", "HOLIDAY").containsEntry("is_holiday", true).containsEntry("is_workday", false);
    }

    @Test
    void scheduledRunRemindsOnlyUsersWithoutTodaysReport() throws Exception {
        String admin = tenantAdminToken("reminds" + suffix);
        saveAppConfig(admin, SECRET);
        long missing = createUser(admin, "remindm_" + suffix, "13800000003");
        long reported = createUser(admin, "remindd_" + suffix, "13800000004");
        // The second user files today's daily report with its own token, so only the first should
        // count as missing.
        assertOk(call(HttpMethod.POST, "/api/work/daily-reports", login("remindd_" + suffix, "pw123456").path("accessToken").asText(),
                Map.of("workContent", "拜访客户")));
        // Waiting out the last five seconds of a minute keeps the config save and both scheduler
        // runs inside the same minute.
        while (LocalTime.now(ZONE).getSecond() >= 55) {
            Thread.sleep(500);
        }
        // the reminder window is the current minute only, so the run now is its single slot
        String minute = LocalTime.now(ZONE).format(DateTimeFormatter.ofPattern("HH:mm"));
        // Both users are targets, the workday and holiday filters are off so the kind of day
        // cannot suppress the run, and at most one reminder a day is allowed.
        assertOk(call(HttpMethod.PUT, "/sys/api/admin/report-reminder-config", admin, Map.of(
                "wecomPushEnabled", true, "missingReportTargetType", "USERS",
                "missingReportUserIds", List.of(missing, reported), "remindStartTime", minute, "remindEndTime", minute,
                "remindIntervalMinutes", 1, "maxRemindCountPerDay", 1, "workdayOnly", false, "skipHoliday", false,
                "missingReportTemplate", "{{userName}} 请提交 {{reportDate}} 日报 " + suffix)));

        // Two runs in the same slot test the daily cap of one: the second must send nothing.
        scheduler.remindMissingReports();
        scheduler.remindMissingReports();

        // Only the member resolved for the missing user receives a message.
        assertThat(sentTo(suffix)).containsExactly("WangFang");
        List<Map<String, Object>> logs = jdbcTemplate.queryForList(
                "select receiver_user_id, send_status, biz_type from wecom_message_log where receiver_user_id in (?, ?) and message_type = 'MISSING_REPORT'",
                missing, reported);
        // Exactly one log row exists for the pair, the successful reminder to the missing user.
        assertThat(logs).hasSize(1);
        assertThat(logs.get(0)).containsEntry("receiver_user_id", missing).containsEntry("send_status", "SUCCESS")
                .containsEntry("biz_type", "report_missing_reminder");
    }

    private void saveAppConfig(String token, String secret) throws Exception {
        assertOk(call(HttpMethod.PUT, "/sys/api/admin/wecom-app-config", token,
                Map.of("enabled", true, "corpId", CORP_ID, "agentId", AGENT_ID, "secret", secret)));
    }

    /** The WeCom members that the stand-in received a text message for whose content holds the marker. */
    private List<String> sentTo(String marker) throws Exception {
        String base = wecomProperties.getApiBaseUrl();
        List<String> users = new ArrayList<>();
        for (JsonNode request : getJson(base.substring(0, base.indexOf("/cgi-bin")) + "/__requests")) {
            JsonNode body = request.path("body");
            // Only message-send requests whose text content contains the marker are counted, and
            // their touser values are collected in the order the server lists them.
            if (request.path("path").asText().endsWith("/message/send") && body.path("text").path("content").asText().contains(marker)) {
                users.add(body.path("touser").asText());
            }
        }
        return users;
    }

    /**
     * Converts a JSON array of ids to Longs so they compare against the long user ids.
     */
    private List<Long> ids(JsonNode array) {
        List<Long> ids = new ArrayList<>();
        array.forEach(id -> ids.add(id.asLong()));
        return ids;
    }

    private Map<String, Object> lastLog(long receiverId) {
        // Takes the newest row by id for the receiver; queryForMap throws if there is none.
        return jdbcTemplate.queryForMap("select * from wecom_message_log where receiver_user_id = ? order by id desc limit 1", receiverId);
    }

    private long createUser(String token, String username, String phone) throws Exception {
        // Creates a user with the given phone and password pw123456, then finds its id by matching
        // the username in the tenant's user list.
        assertOk(call(HttpMethod.POST, "/sys/api/users", token, Map.of("username", username, "password", "pw123456", "phone", phone)));
        for (JsonNode user : assertOk(call(HttpMethod.GET, "/sys/api/users", token, null))) {
            if (username.equals(user.path("username").asText())) {
                return user.path("userId").asLong();
            }
        }
        throw new AssertionError("user not found: " + username);
    }
}
