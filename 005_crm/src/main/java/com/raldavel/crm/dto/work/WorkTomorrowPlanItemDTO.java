/*
 * One free-text entry in tomorrow's plan; a report holds a list of these.
 */
package com.raldavel.crm.dto.work;

/**
 * 明日计划明细DTO
 */
public class WorkTomorrowPlanItemDTO {

    /**
     * 计划内容
     */
    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
