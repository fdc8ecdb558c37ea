/*
 * Carries the body of a new follow-up entry on an opportunity. Type, content and time must pass
 * the Bean Validation checks below, while the next action is optional and may be null or blank.
 */
package com.raldavel.crm.dto.opportunity;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.time.OffsetDateTime;

public class CreateOpportunityFollowUpRequest {

    @NotBlank(message = "跟进类型不能为空")
    private String followUpType;

    @NotBlank(message = "跟进内容不能为空")
    private String content;

    private String nextAction;

    @NotNull(message = "跟进时间不能为空")
    private OffsetDateTime followUpTime;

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
}
