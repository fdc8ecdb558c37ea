/*
 * One work entry in a daily report, which may be linked to a sales, channel or opportunity record.
 * Besides the general content, it splits the entry into progress, evaluation, communication and
 * next-plan text, and keeps the raw editor text next to them. The class stores each part
 * separately and does not derive any one from another.
 */
package com.raldavel.crm.dto.work;

/**
 * 日报工作明细DTO
 */
public class WorkReportLineItemDTO {

    /**
     * 关联业务名称
     */
    private String bizName;

    /**
     * 编辑器文本
     */
    private String editorText;

    /**
     * 工作内容
     */
    private String content;

    /**
     * 最新进展
     */
    private String latestProgress;

    /**
     * 评估内容
     */
    private String evaluationContent;

    /**
     * 沟通内容
     */
    private String communicationContent;

    /**
     * 下一步计划
     */
    private String nextPlan;

    /**
     * 关联业务类型：sales/channel/opportunity
     */
    private String bizType;

    /**
     * 关联业务 ID
     */
    private Long bizId;

    public String getBizName() {
        return bizName;
    }

    public void setBizName(String bizName) {
        this.bizName = bizName;
    }

    /**
     * Nothing here keeps the editor text in step with content or the split fields, so changing one
     * does not update the others.
     */
    public String getEditorText() {
        return editorText;
    }

    public void setEditorText(String editorText) {
        this.editorText = editorText;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getLatestProgress() {
        return latestProgress;
    }

    public void setLatestProgress(String latestProgress) {
        this.latestProgress = latestProgress;
    }

    public String getEvaluationContent() {
        return evaluationContent;
    }

    public void setEvaluationContent(String evaluationContent) {
        this.evaluationContent = evaluationContent;
    }

    public String getCommunicationContent() {
        return communicationContent;
    }

    public void setCommunicationContent(String communicationContent) {
        this.communicationContent = communicationContent;
    }

    public String getNextPlan() {
        return nextPlan;
    }

    public void setNextPlan(String nextPlan) {
        this.nextPlan = nextPlan;
    }

    /**
     * Type, ID and name together identify the linked record, using the same three type values as
     * the check-in request.
     */
    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    /**
     * Boxed, so an entry with no link holds null.
     */
    public Long getBizId() {
        return bizId;
    }

    public void setBizId(Long bizId) {
        this.bizId = bizId;
    }
}
