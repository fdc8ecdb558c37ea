/*
 * Fires once a minute and hands all reminder work to the injected service, keeping no state beyond
 * that one reference.
 */
package com.raldavel.crm.service;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 日报漏交提醒定时任务：每分钟第 0 秒检查一次各租户的提醒时间窗口。
 */
@Component
public class ReportReminderScheduler {

    private final ReportReminderService reportReminderService;

    public ReportReminderScheduler(ReportReminderService reportReminderService) {
        this.reportReminderService = reportReminderService;
    }

    /**
     * The zone setting makes the cron run on Shanghai time, whatever the server's default time
     * zone is.
     */
    @Scheduled(cron = "0 * * * * *", zone = "Asia/Shanghai")
    public void remindMissingReports() {
        reportReminderService.processScheduledMissingReportReminders();
    }
}
