/*
 * Read view of one daily report: its content, the submitter and department, review status and
 * score, attachments and the users it reports to. It reuses the content and item types of the save
 * request, adds identity and review fields, and stores the date and submit time as formatted
 * strings instead of LocalDate. WorkHistoryItemDTO nests this type when a history entry is a
 * report.
 */
package com.raldavel.crm.dto.work;

import java.util.List;

/**
 * 日报DTO
 */
public class WorkDailyReportDTO {

    /**
     * 日报日期（yyyy-MM-dd）
     */
    private String date;

    /**
     * 提交时间
     */
    private String submitTime;

    /**
     * 今日工作内容
     */
    private String workContent;

    /**
     * 明日计划
     */
    private String tomorrowPlan;

    /**
     * 工作明细
     */
    private List<WorkReportLineItemDTO> lineItems;

    /**
     * 明日计划明细
     */
    private List<WorkTomorrowPlanItemDTO> planItems;

    /**
     * 日报 ID
     */
    private Long id;

    /**
     * 提交人 ID
     */
    private Long userId;

    /**
     * 提交人
     */
    private String userName;

    /**
     * 部门名称
     */
    private String deptName;

    /**
     * 状态：submitted/read/reviewed
     */
    private String status;

    /**
     * 评分
     */
    private Integer score;

    /**
     * 附件
     */
    private List<WorkReportAttachmentDTO> attachments;

    /**
     * 汇报对象用户 ID
     */
    private List<Long> reportToUserIds;

    /**
     * Stored as a string, so the producer has to format it; nothing here parses it or checks the
     * pattern.
     */
    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getSubmitTime() {
        return submitTime;
    }

    public void setSubmitTime(String submitTime) {
        this.submitTime = submitTime;
    }

    public String getWorkContent() {
        return workContent;
    }

    public void setWorkContent(String workContent) {
        this.workContent = workContent;
    }

    public String getTomorrowPlan() {
        return tomorrowPlan;
    }

    public void setTomorrowPlan(String tomorrowPlan) {
        this.tomorrowPlan = tomorrowPlan;
    }

    /**
     * Uses the same item types as CreateWorkDailyReportRequest, so line items, plan items and
     * attachments need no conversion between the save and read forms.
     */
    public List<WorkReportLineItemDTO> getLineItems() {
        return lineItems;
    }

    public void setLineItems(List<WorkReportLineItemDTO> lineItems) {
        this.lineItems = lineItems;
    }

    public List<WorkTomorrowPlanItemDTO> getPlanItems() {
        return planItems;
    }

    public void setPlanItems(List<WorkTomorrowPlanItemDTO> planItems) {
        this.planItems = planItems;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getDeptName() {
        return deptName;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }

    /**
     * Plain string; this class does not limit it to the values the field note lists.
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * A boxed Integer, so a report with no score holds null rather than 0.
     */
    public Integer getScore() {
        return score;
    }

    public void setScore(Integer score) {
        this.score = score;
    }

    public List<WorkReportAttachmentDTO> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<WorkReportAttachmentDTO> attachments) {
        this.attachments = attachments;
    }

    /**
     * Returns the list as held, not a copy.
     */
    public List<Long> getReportToUserIds() {
        return reportToUserIds;
    }

    public void setReportToUserIds(List<Long> reportToUserIds) {
        this.reportToUserIds = reportToUserIds;
    }
}
