/*
 * Input for saving a daily report: the date, free text for today's work and tomorrow's plan,
 * structured work and plan items, uploaded attachments and the users to report to. No field
 * carries a validation constraint, so any of them may be null when it reaches the service.
 */
package com.raldavel.crm.dto.work;

import java.time.LocalDate;
import java.util.List;

/**
 * 日报保存请求
 */
public class CreateWorkDailyReportRequest {

    /**
     * 日报日期，为空时取当天
     */
    private LocalDate reportDate;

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
     * 附件（上传接口返回）
     */
    private List<WorkReportAttachmentDTO> attachments;

    /**
     * 汇报对象用户 ID
     */
    private List<Long> reportToUserIds;

    /**
     * LocalDate has no time or zone, so a report is tied to a calendar day only.
     */
    public LocalDate getReportDate() {
        return reportDate;
    }

    public void setReportDate(LocalDate reportDate) {
        this.reportDate = reportDate;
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
     * Free text and structured items are held side by side; nothing here keeps workContent in step
     * with lineItems or tomorrowPlan in step with planItems.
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

    public List<WorkReportAttachmentDTO> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<WorkReportAttachmentDTO> attachments) {
        this.attachments = attachments;
    }

    /**
     * Holds IDs only, and duplicates are not removed here.
     */
    public List<Long> getReportToUserIds() {
        return reportToUserIds;
    }

    public void setReportToUserIds(List<Long> reportToUserIds) {
        this.reportToUserIds = reportToUserIds;
    }
}
