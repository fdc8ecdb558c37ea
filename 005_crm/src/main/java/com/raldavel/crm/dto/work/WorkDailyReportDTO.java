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
}
