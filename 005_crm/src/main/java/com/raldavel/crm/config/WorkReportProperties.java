/*
 * Binds the work-management settings under garmeria.app.work-report. These are an upload directory
 * and the daily-report rules held in the nested DailyReport and FeatureVisibility types. Each
 * setter for a list or nested object replaces null with a fresh empty default. Because the fields
 * also start non-null, every getter of those types returns a non-null value. Boolean flags default
 * to true, and lists are stored as passed, not copied.
 */
package com.raldavel.crm.config;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Spring Boot's relaxed binding maps nested keys such as
 * garmeria.app.work-report.daily-report.required-by-default onto these fields.
 */
@ConfigurationProperties(prefix = "garmeria.app.work-report")
/**
 * 工作管理配置属性。
 */
public class WorkReportProperties {

    /**
     * Starts as an instance with every default, so reading the daily-report settings works even
     * when no key is configured.
     */
    private DailyReport dailyReport = new DailyReport();

    /**
     * 打卡照片与日报附件的本地存储目录（其下分 checkin-photos、report-attachments 两个子目录）。
     */
    private String uploadDir = "./uploads/work";

    public String getUploadDir() {
        return uploadDir;
    }

    public void setUploadDir(String uploadDir) {
        this.uploadDir = uploadDir;
    }

    public DailyReport getDailyReport() {
        return dailyReport;
    }

    public void setDailyReport(DailyReport dailyReport) {
        // A null from binding or from a caller falls back to all defaults instead of leaving a
        // null field.
        this.dailyReport = dailyReport == null ? new DailyReport() : dailyReport;
    }

    /**
     * Groups the daily-report requirement flag, two role-code lists, and the visibility settings
     * for notify users and attachments.
     */
    public static class DailyReport {

        private boolean requiredByDefault = true;
        /**
         * These start empty, and how the role-code lists combine with requiredByDefault is decided
         * by their callers.
         */
        private List<String> requiredRoleCodes = new ArrayList<>();
        private List<String> optionalRoleCodes = new ArrayList<>();
        private FeatureVisibility notifyUsers = new FeatureVisibility();
        private FeatureVisibility attachments = new FeatureVisibility();

        public boolean isRequiredByDefault() {
            return requiredByDefault;
        }

        public void setRequiredByDefault(boolean requiredByDefault) {
            this.requiredByDefault = requiredByDefault;
        }

        public List<String> getRequiredRoleCodes() {
            return requiredRoleCodes;
        }

        public void setRequiredRoleCodes(List<String> requiredRoleCodes) {
            // A non-null list is kept by reference, so later changes by the caller are visible
            // through the getter.
            this.requiredRoleCodes = requiredRoleCodes == null ? new ArrayList<>() : requiredRoleCodes;
        }

        public List<String> getOptionalRoleCodes() {
            return optionalRoleCodes;
        }

        public void setOptionalRoleCodes(List<String> optionalRoleCodes) {
            this.optionalRoleCodes = optionalRoleCodes == null ? new ArrayList<>() : optionalRoleCodes;
        }

        public FeatureVisibility getNotifyUsers() {
            return notifyUsers;
        }

        public void setNotifyUsers(FeatureVisibility notifyUsers) {
            this.notifyUsers = notifyUsers == null ? new FeatureVisibility() : notifyUsers;
        }

        public FeatureVisibility getAttachments() {
            return attachments;
        }

        public void setAttachments(FeatureVisibility attachments) {
            this.attachments = attachments == null ? new FeatureVisibility() : attachments;
        }
    }

    /**
     * One visibility shape is shared by notifyUsers and attachments: a default flag plus visible
     * and hidden role-code lists, each defaulting to true or empty.
     */
    public static class FeatureVisibility {

        private boolean visibleByDefault = true;
        private List<String> visibleRoleCodes = new ArrayList<>();
        private List<String> hiddenRoleCodes = new ArrayList<>();

        public boolean isVisibleByDefault() {
            return visibleByDefault;
        }

        public void setVisibleByDefault(boolean visibleByDefault) {
            this.visibleByDefault = visibleByDefault;
        }

        public List<String> getVisibleRoleCodes() {
            return visibleRoleCodes;
        }

        public void setVisibleRoleCodes(List<String> visibleRoleCodes) {
            // Null becomes an empty list here, as in the other list setters.
            this.visibleRoleCodes = visibleRoleCodes == null ? new ArrayList<>() : visibleRoleCodes;
        }

        public List<String> getHiddenRoleCodes() {
            return hiddenRoleCodes;
        }

        public void setHiddenRoleCodes(List<String> hiddenRoleCodes) {
            this.hiddenRoleCodes = hiddenRoleCodes == null ? new ArrayList<>() : hiddenRoleCodes;
        }
    }
}
