/*
 * Holds one follow-up record for either a sales or a channel expansion, identified by bizType plus
 * bizId, together with who recorded it and when. It is a plain bean, and item DTOs of both kinds
 * hold lists of it.
 */
package com.raldavel.crm.dto.expansion;

import java.time.OffsetDateTime;

/**
 * 拓展跟进记录。
 */
public class ExpansionFollowUpDTO {

    private Long id;

    /** sales 或 channel */
    private String bizType;

    /**
     * bizId only has meaning together with bizType, since the same number may point to a sales
     * record or to a channel record.
     */
    private Long bizId;

    private String followUpType;

    private String content;

    private String nextAction;

    /**
     * followUpTime is the time given for the follow-up itself, while createdAt is kept separately;
     * the two may differ.
     */
    private OffsetDateTime followUpTime;

    /**
     * userId and userName are separate fields, and nothing keeps them in step.
     */
    private Long userId;

    private String userName;

    private OffsetDateTime createdAt;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public Long getBizId() {
        return bizId;
    }

    public void setBizId(Long bizId) {
        this.bizId = bizId;
    }

    public String getFollowUpType() {
        return followUpType;
    }

    public void setFollowUpType(String followUpType) {
        this.followUpType = followUpType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getNextAction() {
        return nextAction;
    }

    public void setNextAction(String nextAction) {
        this.nextAction = nextAction;
    }

    public OffsetDateTime getFollowUpTime() {
        return followUpTime;
    }

    public void setFollowUpTime(OffsetDateTime followUpTime) {
        this.followUpTime = followUpTime;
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

    public OffsetDateTime getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(OffsetDateTime createdAt) {
        this.createdAt = createdAt;
    }
}
