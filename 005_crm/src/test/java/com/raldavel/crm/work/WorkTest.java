/*
 * Tests the field-work API end to end: reverse geocoding, check-ins with photo uploads, and daily
 * reports with attachments that trigger a WeCom submit notice. It also covers overview and paged
 * history, who may view a report, filtered export data, and speech transcription through a
 * configured service. The steps depend on order. The tenant admin creates users and saves the
 * WeCom app and reminder configs before the report is submitted, and the recipient opens the
 * report before the status=read export is queried. The suffix tags usernames, business names and
 * report text so keyword filters and sentTo only see this run's records. Helpers upload, sentTo
 * and createUser wrap multipart posts, the recorded WeCom requests and user creation.
 */
package com.raldavel.crm.work;

import com.fasterxml.jackson.databind.JsonNode;
import com.raldavel.crm.ApiTestSupport;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;

class WorkTest extends ApiTestSupport {

    /**
     * Base-36 nanoTime string used as the marker in names, keyword filters and message searches.
     */
    private final String suffix = Long.toString(System.nanoTime(), 36);

    @Test
    void checkInAndDailyReportWithUploadsNoticeHistoryAndExports() throws Exception {
        String admin = tenantAdminToken("workw" + suffix);
        String authorName = "worka_" + suffix;
        createUser(admin, authorName, "13800000001");
        long receiverId = createUser(admin, "workr_" + suffix, "13800000002");
        createUser(admin, "worko_" + suffix, "13800000005");
        String author = login(authorName, "pw123456").path("accessToken").asText();
        String receiver = login("workr_" + suffix, "pw123456").path("accessToken").asText();
        String outsider = login("worko_" + suffix, "pw123456").path("accessToken").asText();
        // Without an enabled app config matching the local WeCom server, the submit notice
        // asserted later has nowhere to go.
        assertOk(call(HttpMethod.PUT, "/sys/api/admin/wecom-app-config", admin,
                Map.of("enabled", true, "corpId", "wwstubcorp0001", "agentId", "1000002", "secret", "stub-app-secret-0001")));
        // Missing-report reminders are off, so the only message carrying the suffix is the submit
        // notice to the receiver.
        assertOk(call(HttpMethod.PUT, "/sys/api/admin/report-reminder-config", admin, Map.of("wecomPushEnabled", true,
                "missingReportEnabled", false, "submitNotifyEnabled", true,
                "submitNotifyRules", List.of(Map.of("userIds", List.of(receiverId))),
                "submitNotifyTemplate", "{{submitterName}} {{reportDate}}：{{workContent}}")));

        // the location name is the coordinates themselves; a coordinate out of range is refused
        String location = assertOk(call(HttpMethod.GET, "/api/work/reverse-geocode?lat=31.2304164&lon=121.47", author, null)).asText();
        // The latitude 31.2304164 comes back rounded to six places, 31.230416, while 121.47 is not
        // padded with zeros.
        assertThat(location).isEqualTo("31.230416, 121.47");
        // 91 exceeds the ±90 latitude range, so the call returns an error message instead of data.
        assertThat(call(HttpMethod.GET, "/api/work/reverse-geocode?lat=91&lon=121", author, null).path("message").asText())
                .isEqualTo("纬度超出有效范围");

        // check-in with an uploaded photo, served back by its flat name without a token
        byte[] photo = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        String photoUrl = assertOk(upload("/api/work/checkin-photos", author, "site.png", "image/png", photo)).asText();
        // The stored name is 32 lowercase hex characters plus the original extension, and the URL
        // has no token in it.
        assertThat(photoUrl).matches("/api/work/checkin-photos/[0-9a-f]{32}\\.png");
        // Fetched with no Authorization header: stored photos are public by URL and keep their
        // image/png type.
        MockHttpServletResponse served = mvc.perform(get(photoUrl)).andReturn().getResponse();
        assertThat(served.getContentAsByteArray()).isEqualTo(photo);
        assertThat(served.getContentType()).isEqualTo("image/png");
        // The same bytes with a .txt name and text/plain type are refused, so acceptance does not
        // rest on the bytes alone.
        assertThat(upload("/api/work/checkin-photos", author, "a.txt", "text/plain", photo).path("message").asText())
                .isEqualTo("打卡照片必须是图片");
        // An X-User-Id header is not a credential; both upload endpoints answer 401 without a
        // bearer token.
        for (String uploadUrl : List.of("/api/work/checkin-photos", "/api/work/report-attachments")) {
            assertThat(mvc.perform(multipart(uploadUrl).file(new MockMultipartFile("file", "site.png", "image/png", photo))
                    .header("X-User-Id", "1")).andReturn().getResponse().getStatus()).isEqualTo(401);
        }
        Map<String, Object> checkIn = Map.of("latitude", 31.2304164, "longitude", 121.47, "locationText", location,
                "photoUrls", List.of(photoUrl), "bizType", "sales", "bizId", 7, "bizName", "拓展" + suffix, "remark", "现场");
        long checkInId = assertOk(call(HttpMethod.POST, "/api/work/checkins", author, checkIn)).asLong();
        // A bizType of visit is rejected; sales is accepted above, and opportunity is accepted on
        // report line items.
        assertThat(call(HttpMethod.POST, "/api/work/checkins", author, Map.of("bizType", "visit")).path("message").asText())
                .isEqualTo("关联业务类型不正确");

        // daily report with an attachment; its submission sends the submit notice to the WeCom stand-in
        JsonNode attachment = assertOk(upload("/api/work/report-attachments", author, "纪要.txt", "text/plain",
                "会议纪要".getBytes(StandardCharsets.UTF_8)));
        // originalName keeps the uploaded name, while fileName (checked on the report later) is
        // the stored name.
        assertThat(attachment.path("originalName").asText()).isEqualTo("纪要.txt");
        assertThat(mvc.perform(get(attachment.path("url").asText())).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8))
                .isEqualTo("会议纪要");
        long reportId = assertOk(call(HttpMethod.POST, "/api/work/daily-reports", author, Map.of(
                "workContent", "拜访客户" + suffix, "tomorrowPlan", "整理方案",
                "lineItems", List.of(Map.of("bizType", "opportunity", "bizId", 9, "bizName", "商机" + suffix, "content", "报价")),
                "planItems", List.of(Map.of("content", "发送报价单")),
                "attachments", List.of(attachment), "reportToUserIds", List.of(receiverId)))).asLong();
        // The expected date is taken in Asia/Shanghai; it must equal the report date the service
        // puts into the notice.
        String today = LocalDate.now(ZoneId.of("Asia/Shanghai")).toString();
        // The template "{{submitterName}} {{reportDate}}：{{workContent}}" becomes authorName, a
        // space, today, a full-width colon and "拜访客户" plus the suffix. containsExactly also proves
        // a single notice was sent.
        assertThat(sentTo(suffix)).containsExactly("LiNa: " + authorName + " " + today + "：拜访客户" + suffix);

        // overview and history show both; history pages by type
        JsonNode overview = assertOk(call(HttpMethod.GET, "/api/work/overview", author, null));
        assertThat(overview.path("todayReportSubmitted").asBoolean()).isTrue();
        assertThat(overview.path("todayReportId").asLong()).isEqualTo(reportId);
        assertThat(overview.path("todayCheckInCount").asInt()).isEqualTo(1);
        // The report was created after the check-in and is listed first, so history runs newest
        // first.
        assertThat(overview.path("history").path("items").findValuesAsText("type")).containsExactly("report", "checkin");
        JsonNode checkIns = assertOk(call(HttpMethod.GET, "/api/work/history?type=checkin&size=5", author, null));
        assertThat(checkIns.path("total").asLong()).isEqualTo(1);
        JsonNode item = checkIns.path("items").get(0);
        assertThat(item.path("id").asLong()).isEqualTo(checkInId);
        assertThat(item.path("photoUrls").get(0).asText()).isEqualTo(photoUrl);
        assertThat(item.path("userName").asText()).isEqualTo(authorName);
        // With one report and size 1, page 2 holds no items while total still counts every match.
        JsonNode reports = assertOk(call(HttpMethod.GET, "/api/work/history?type=report&page=2&size=1", author, null));
        assertThat(reports.path("total").asLong()).isEqualTo(1);
        assertThat(reports.path("items")).isEmpty();

        // one report: the author, a recipient (who marks it read) and the tenant admin see it; another user does not
        String reportUrl = "/api/work/history/reports/" + reportId;
        // Only the recipient's read changes the status; the author's own view leaves it
        // "submitted".
        assertThat(assertOk(call(HttpMethod.GET, reportUrl, author, null)).path("status").asText()).isEqualTo("submitted");
        JsonNode received = assertOk(call(HttpMethod.GET, reportUrl, receiver, null));
        assertThat(received.path("status").asText()).isEqualTo("read");
        assertThat(received.path("report").path("attachments").get(0).path("fileName").asText()).isEqualTo(attachment.path("fileName").asText());
        assertThat(assertOk(call(HttpMethod.GET, reportUrl, admin, null)).path("report").path("workContent").asText()).isEqualTo("拜访客户" + suffix);
        assertThat(call(HttpMethod.GET, reportUrl, outsider, null).path("message").asText()).isEqualTo("无权查看该日报");

        // exports with filters, limited to what the caller may see
        String checkInExport = "/api/work/checkins/export-data?startDate=" + today + "&keyword=" + suffix + "&bizType=";
        // The keyword is the suffix, so only this run's check-in matches; an empty bizType after
        // "=" is filled per call.
        assertThat(assertOk(call(HttpMethod.GET, checkInExport + "sales", admin, null)).findValuesAsText("locationText")).containsExactly(location);
        assertThat(assertOk(call(HttpMethod.GET, checkInExport + "channel", admin, null))).isEmpty();
        // status=read matches only because the receiver opened the report earlier in this test.
        String reportExport = "/api/work/daily-reports/export-data?endDate=" + today + "&keyword=" + suffix + "&status=read&bizType=";
        JsonNode rows = assertOk(call(HttpMethod.GET, reportExport + "opportunity", admin, null));
        assertThat(rows.findValuesAsText("lineItemSummary")).containsExactly("商机" + suffix + "：报价");
        assertThat(rows.findValuesAsText("planSummary")).containsExactly("发送报价单");
        assertThat(assertOk(call(HttpMethod.GET, reportExport + "sales", admin, null))).isEmpty();
        // The receiver may open the report but gets no export rows, while the author and admin do,
        // so export is narrower than viewing.
        assertThat(assertOk(call(HttpMethod.GET, reportExport + "opportunity", receiver, null))).isEmpty();
        assertThat(assertOk(call(HttpMethod.GET, reportExport + "opportunity", author, null)).findValuesAsText("id"))
                .containsExactly(String.valueOf(reportId));
    }

    @Test
    void spokenRecordingTranscribedThroughTheConfiguredSpeechService() throws Exception {
        String admin = tenantAdminToken("works" + suffix);
        createUser(admin, "workt_" + suffix, "13800000003");
        String user = login("workt_" + suffix, "pw123456").path("accessToken").asText();
        assertOk(call(HttpMethod.PUT, "/sys/api/admin/speech-recognition-config", admin, Map.of("enabled", true,
                "baseUrl", "http://127.0.0.1:18084", "apiKey", "speech-stub-key", "language", "en")));
        Path wav = Files.createDirectories(Path.of("target", "test-uploads")).resolve("hello-" + suffix + ".wav");
        // Needs espeak-ng on the PATH to write a real WAV of "hello world"; inheritIO shows its
        // output and a nonzero exit fails the test.
        Process espeak = new ProcessBuilder("espeak-ng", "-v", "en-us", "-w", wav.toString(), "hello world").inheritIO().start();
        assertThat(espeak.waitFor()).isZero();

        JsonNode result = assertOk(upload("/api/work/report-speech/transcribe", user, "speech.wav", "audio/wav", Files.readAllBytes(wav)));
        // Case is not compared, only the words.
        assertThat(result.path("text").asText()).isEqualToIgnoringCase("hello world");
        JsonNode requests = getJson("http://127.0.0.1:18084/__requests");
        // Takes the newest recorded request as this transcription, which holds only if nothing
        // else called the speech server since.
        JsonNode last = requests.get(requests.size() - 1);
        assertThat(last.path("headers").path("X-API-Key").asText()).isEqualTo("speech-stub-key");
        assertThat(last.path("body").path("fields").path("language").asText()).isEqualTo("en");
        assertThat(last.path("body").path("files").path("file").path("filename").asText()).isEqualTo("speech.wav");
    }

    /**
     * Posts a multipart part named "file" with a bearer token and returns the whole parsed body,
     * so callers can read message on failure or hand it to assertOk.
     */
    private JsonNode upload(String url, String token, String name, String contentType, byte[] content) throws Exception {
        String body = mvc.perform(multipart(url).file(new MockMultipartFile("file", name, contentType, content))
                .header("Authorization", "Bearer " + token)).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        return objectMapper.readTree(body);
    }

    /** "member: content" of the text messages that the WeCom stand-in received whose content holds the marker. */
    private List<String> sentTo(String marker) throws Exception {
        List<String> sent = new ArrayList<>();
        for (JsonNode request : getJson("http://127.0.0.1:18081/__requests")) {
            String content = request.path("body").path("text").path("content").asText();
            // Only /message/send requests count; touser is the WeCom id the notice was addressed
            // to.
            if (request.path("path").asText().endsWith("/message/send") && content.contains(marker)) {
                sent.add(request.path("body").path("touser").asText() + ": " + content);
            }
        }
        return sent;
    }

    /**
     * Every user gets the password pw123456, which login relies on. The new id is found by
     * scanning the tenant's user list for the username, and an AssertionError is thrown if it is
     * absent.
     */
    private long createUser(String token, String username, String phone) throws Exception {
        assertOk(call(HttpMethod.POST, "/sys/api/users", token, Map.of("username", username, "password", "pw123456",
                "displayName", username, "phone", phone)));
        for (JsonNode user : assertOk(call(HttpMethod.GET, "/sys/api/users", token, null))) {
            if (username.equals(user.path("username").asText())) {
                return user.path("userId").asLong();
            }
        }
        throw new AssertionError("user not found: " + username);
    }
}
