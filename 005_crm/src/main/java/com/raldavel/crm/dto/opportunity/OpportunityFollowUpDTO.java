/*
 * Describes one follow-up record: the opportunity it belongs to, its type and content, the next
 * action, when it took place, who recorded it, and when the record was created. Every field is an
 * object type, so each reads null until set, and nothing here checks that the values agree with
 * each other.
 */
package com.raldavel.crm.dto.opportunity;

import java.time.OffsetDateTime;

/**
 * 商机跟进记录。
 */
public class OpportunityFollowUpDTO {

    private Long id;

    private Long opportunityId;

    private String followUpType;

    private String content;

    private String nextAction;

    /**
     * followUpTime and createdAt are both OffsetDateTime, so each keeps the offset it was given
     * rather than being normalised to one zone.
     */
    private OffsetDateTime followUpTime;

    /**
     * userId and userName are stored independently; nothing here ties the name to the id, so
     * whoever fills one should fill the other.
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

    public Long getOpportunityId() {
        return opportunityId;
    }

    public void setOpportunityId(Long opportunityId) {
        this.opportunityId = opportunityId;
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
