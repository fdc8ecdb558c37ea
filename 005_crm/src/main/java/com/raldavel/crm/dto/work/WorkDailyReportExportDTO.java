/*
 * One flat export row for a daily report. It keeps the scalar fields of WorkDailyReportDTO,
 * replaces the work-item and plan-item lists with one summary string each, and leaves out
 * attachments, the user ID and the report-to users, so each column holds a single value. No
 * summarising happens here; whoever fills the row builds the text.
 */
package com.raldavel.crm.dto.work;

/**
 * 日报导出行
 */
public class WorkDailyReportExportDTO {

    /**
     * 记录 ID
     */
    private Long id;

    /**
     * 日报日期
     */
    private String reportDate;

    /**
     * 提交时间
     */
    private String submitTime;

    /**
     * 提交人
     */
    private String userName;

    /**
     * 部门名称
     */
    private String deptName;

    /**
     * 状态
     */
    private String status;

    /**
     * 评分
     */
    private Integer score;

    /**
     * 今日工作内容
     */
    private String workContent;

    /**
     * 明日计划
     */
    private String tomorrowPlan;

    /**
     * 工作明细汇总
     */
    private String lineItemSummary;

    /**
     * 明日计划明细汇总
     */
    private String planSummary;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * The field is named reportDate here but date in WorkDailyReportDTO; both are strings set by
     * the producer.
     */
    public String getReportDate() {
        return reportDate;
    }

    public void setReportDate(String reportDate) {
        this.reportDate = reportDate;
    }

    public String getSubmitTime() {
        return submitTime;
    }

    public void setSubmitTime(String submitTime) {
        this.submitTime = submitTime;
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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Boxed, so a report with no score exports as null rather than 0.
     */
    public Integer getScore() {
        return score;
    }

    public void setScore(Integer score) {
        this.score = score;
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
     * Holds the list of WorkReportLineItemDTO entries as a single text cell; the layout of that
     * text is set by whoever calls the setter.
     */
    public String getLineItemSummary() {
        return lineItemSummary;
    }

    public void setLineItemSummary(String lineItemSummary) {
        this.lineItemSummary = lineItemSummary;
    }

    /**
     * Does the same for the WorkTomorrowPlanItemDTO entries.
     */
    public String getPlanSummary() {
        return planSummary;
    }

    public void setPlanSummary(String planSummary) {
        this.planSummary = planSummary;
    }
}
