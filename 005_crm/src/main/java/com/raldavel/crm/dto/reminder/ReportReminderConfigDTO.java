/*
 * Holds one tenant's daily report reminder settings in two groups, reminders to people who have
 * not submitted and notices sent when someone submits, plus the wecomPushEnabled switch. Field
 * initializers give a new instance its defaults: both groups on, push off, an 18:00 to 18:30
 * window, a 10-minute interval, at most 3 reminders a day, and one message template per group.
 * Nothing here validates or parses the values, since times, target types and templates are plain
 * strings and the accessors only read or replace fields.
 */
package com.raldavel.crm.dto.reminder;

import java.util.ArrayList;
import java.util.List;

/**
 * 日报提醒配置DTO
 */
public class ReportReminderConfigDTO {

    /**
     * tenantId has no initializer, so it is null until set, unlike most fields here, which start
     * with defaults.
     */
    private Long tenantId;

    // ===== 企微推送开关 =====

    /**
     * 企微推送开关
     */
    private boolean wecomPushEnabled;

    // ===== 漏交提醒配置 =====

    /**
     * 漏交提醒开关
     */
    private boolean missingReportEnabled = true;

    /**
     * 目标对象类型
     */
    private String missingReportTargetType = "ALL";

    /**
     * 指定提醒人员ID列表
     */
    private List<Long> missingReportUserIds = new ArrayList<>();

    /**
     * 指定角色ID列表
     */
    private List<Long> missingReportRoleIds = new ArrayList<>();

    /**
     * 指定组织ID列表
     */
    private List<Long> missingReportOrgIds = new ArrayList<>();

    /**
     * 排除人员ID列表
     */
    private List<Long> missingReportExcludeUserIds = new ArrayList<>();

    /**
     * 提醒开始时间
     */
    private String remindStartTime = "18:00";

    /**
     * 提醒结束时间
     */
    private String remindEndTime = "18:30";

    /**
     * 漏交提醒消息模板
     */
    private String missingReportTemplate = "【日报提醒】{{userName}}，你 {{reportDate}} 的日报还未提交，请在 {{deadlineTime}} 前完成。";

    /**
     * 提醒间隔（分钟）
     */
    private Integer remindIntervalMinutes = 10;

    /**
     * 每日最大提醒次数
     */
    private Integer maxRemindCountPerDay = 3;

    /**
     * 仅工作日提醒
     */
    private boolean workdayOnly = true;

    /**
     * 跳过节假日提醒
     */
    private boolean skipHoliday = true;

    // ===== 提交通知配置 =====

    /**
     * 提交通知开关
     */
    private boolean submitNotifyEnabled = true;

    /**
     * 目标对象类型
     */
    private String submitNotifyTargetType = "USERS";

    /**
     * 通知人员ID列表
     */
    private List<Long> submitNotifyUserIds = new ArrayList<>();

    /**
     * 通知角色ID列表
     */
    private List<Long> submitNotifyRoleIds = new ArrayList<>();

    /**
     * 某人提交时指定通知谁的规则
     */
    private List<ReportSubmitNotifyRuleDTO> submitNotifyRules = new ArrayList<>();

    /**
     * 提交通知消息模板
     */
    private String submitNotifyTemplate = "【日报提交】{{submitterName}}已于{{submitTime}}提交{{reportDate}}日报，请及时查看。";

    /**
     * 是否排除提交人自己
     */
    private boolean excludeSubmitter = true;

    // ===== Getters & Setters =====

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    /**
     * wecomPushEnabled is the only boolean here that defaults to false; every other switch starts
     * true.
     */
    public boolean isWecomPushEnabled() {
        return wecomPushEnabled;
    }

    public void setWecomPushEnabled(boolean wecomPushEnabled) {
        this.wecomPushEnabled = wecomPushEnabled;
    }

    public boolean isMissingReportEnabled() {
        return missingReportEnabled;
    }

    public void setMissingReportEnabled(boolean missingReportEnabled) {
        this.missingReportEnabled = missingReportEnabled;
    }

    /**
     * A free string defaulting to "ALL"; no check ties it to the user, role, org or exclusion
     * lists.
     */
    public String getMissingReportTargetType() {
        return missingReportTargetType;
    }

    public void setMissingReportTargetType(String missingReportTargetType) {
        this.missingReportTargetType = missingReportTargetType;
    }

    public List<Long> getMissingReportUserIds() {
        return missingReportUserIds;
    }

    /**
     * Like every list setter here, this stores the caller's reference, so passing null replaces
     * the empty default and the getter then returns null.
     */
    public void setMissingReportUserIds(List<Long> missingReportUserIds) {
        this.missingReportUserIds = missingReportUserIds;
    }

    public List<Long> getMissingReportRoleIds() {
        return missingReportRoleIds;
    }

    public void setMissingReportRoleIds(List<Long> missingReportRoleIds) {
        this.missingReportRoleIds = missingReportRoleIds;
    }

    public List<Long> getMissingReportOrgIds() {
        return missingReportOrgIds;
    }

    public void setMissingReportOrgIds(List<Long> missingReportOrgIds) {
        this.missingReportOrgIds = missingReportOrgIds;
    }

    public List<Long> getMissingReportExcludeUserIds() {
        return missingReportExcludeUserIds;
    }

    public void setMissingReportExcludeUserIds(List<Long> missingReportExcludeUserIds) {
        this.missingReportExcludeUserIds = missingReportExcludeUserIds;
    }

    /**
     * Start and end times are kept as text in the HH:mm form of the defaults, "18:00" and "18:30";
     * no parsing or ordering check happens, so any string is accepted.
     */
    public String getRemindStartTime() {
        return remindStartTime;
    }

    public void setRemindStartTime(String remindStartTime) {
        this.remindStartTime = remindStartTime;
    }

    public String getRemindEndTime() {
        return remindEndTime;
    }

    public void setRemindEndTime(String remindEndTime) {
        this.remindEndTime = remindEndTime;
    }

    /**
     * An Integer rather than int, so it can be set to null and a reader must handle that as well
     * as the default of 10. As plain arithmetic, three reminders spaced 10 minutes from 18:00
     * would fall at 18:00, 18:10 and 18:20, inside 18:30.
     */
    public Integer getRemindIntervalMinutes() {
        return remindIntervalMinutes;
    }

    public void setRemindIntervalMinutes(Integer remindIntervalMinutes) {
        this.remindIntervalMinutes = remindIntervalMinutes;
    }

    /**
     * The default text holds {{userName}}, {{reportDate}} and {{deadlineTime}} placeholders; this
     * class only stores it and fills in none of them.
     */
    public String getMissingReportTemplate() {
        return missingReportTemplate;
    }

    public void setMissingReportTemplate(String missingReportTemplate) {
        this.missingReportTemplate = missingReportTemplate;
    }

    public Integer getMaxRemindCountPerDay() {
        return maxRemindCountPerDay;
    }

    public void setMaxRemindCountPerDay(Integer maxRemindCountPerDay) {
        this.maxRemindCountPerDay = maxRemindCountPerDay;
    }

    /**
     * workdayOnly and skipHoliday are separate flags, both true by default; this class does not
     * define how they combine.
     */
    public boolean isWorkdayOnly() {
        return workdayOnly;
    }

    public void setWorkdayOnly(boolean workdayOnly) {
        this.workdayOnly = workdayOnly;
    }

    public boolean isSkipHoliday() {
        return skipHoliday;
    }

    public void setSkipHoliday(boolean skipHoliday) {
        this.skipHoliday = skipHoliday;
    }

    public boolean isSubmitNotifyEnabled() {
        return submitNotifyEnabled;
    }

    public void setSubmitNotifyEnabled(boolean submitNotifyEnabled) {
        this.submitNotifyEnabled = submitNotifyEnabled;
    }

    /**
     * Defaults to "USERS", whereas the missing-report target type defaults to "ALL".
     */
    public String getSubmitNotifyTargetType() {
        return submitNotifyTargetType;
    }

    public void setSubmitNotifyTargetType(String submitNotifyTargetType) {
        this.submitNotifyTargetType = submitNotifyTargetType;
    }

    public List<Long> getSubmitNotifyUserIds() {
        return submitNotifyUserIds;
    }

    public void setSubmitNotifyUserIds(List<Long> submitNotifyUserIds) {
        this.submitNotifyUserIds = submitNotifyUserIds;
    }

    public List<Long> getSubmitNotifyRoleIds() {
        return submitNotifyRoleIds;
    }

    public void setSubmitNotifyRoleIds(List<Long> submitNotifyRoleIds) {
        this.submitNotifyRoleIds = submitNotifyRoleIds;
    }

    /**
     * The list starts empty and the getter hands back the live list, so adding rules through it
     * changes this config.
     */
    public List<ReportSubmitNotifyRuleDTO> getSubmitNotifyRules() {
        return submitNotifyRules;
    }

    public void setSubmitNotifyRules(List<ReportSubmitNotifyRuleDTO> submitNotifyRules) {
        this.submitNotifyRules = submitNotifyRules;
    }

    /**
     * The default text uses {{submitterName}}, {{submitTime}} and {{reportDate}}; like the
     * missing-report template, it is stored but not rendered here.
     */
    public String getSubmitNotifyTemplate() {
        return submitNotifyTemplate;
    }

    public void setSubmitNotifyTemplate(String submitNotifyTemplate) {
        this.submitNotifyTemplate = submitNotifyTemplate;
    }

    /**
     * A primitive boolean, so an instance built without setting it reads true.
     */
    public boolean isExcludeSubmitter() {
        return excludeSubmitter;
    }

    public void setExcludeSubmitter(boolean excludeSubmitter) {
        this.excludeSubmitter = excludeSubmitter;
    }
}
