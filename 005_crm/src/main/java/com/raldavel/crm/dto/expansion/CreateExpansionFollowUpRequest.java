/*
 * Carries the input for adding a follow-up record to an expansion. Bean-validation constraints
 * cover type, content and time, and an id slot is left out of JSON.
 */
package com.raldavel.crm.dto.expansion;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.time.OffsetDateTime;

/**
 * 新增拓展跟进记录的请求。
 */
public class CreateExpansionFollowUpRequest {

    /** 服务端生成的跟进记录ID（新增后回填） */
    @JsonIgnore
    private Long id;

    @NotBlank(message = "跟进类型不能为空")
    private String followUpType;

    @NotBlank(message = "跟进内容不能为空")
    private String content;

    /**
     * nextAction has no constraint, so it may be null or blank.
     */
    private String nextAction;

    /**
     * Only presence is checked, so a time in the past or the future is accepted.
     */
    @NotNull(message = "跟进时间不能为空")
    private OffsetDateTime followUpTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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
}
