/*
 * Represents one channel expansion row in a list; when details are loaded, it also carries the
 * channel's contacts, follow-up records and related opportunities. The three collection fields
 * start as empty ArrayLists, so an item whose lists were never filled still returns empty lists
 * rather than null. The setters replace those lists with whatever reference they are given, null
 * included. The getters hand out the live list, so callers may add to it directly.
 */
package com.raldavel.crm.dto.expansion;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * 渠道拓展列表条目（含明细时带联系人、跟进记录与关联商机）。
 */
public class ChannelExpansionItemDTO {

    private Long id;

    private String channelCode;

    private String channelName;

    private String province;

    private String city;

    private String channelIndustry;

    /**
     * stage and intentLevel are plain strings. This class enforces no set of allowed values for
     * either.
     */
    private String stage;

    /** 意向等级 high/medium/low */
    private String intentLevel;

    private String remark;

    /**
     * ownerUserId and ownerName are set separately, and nothing keeps the name in step with the
     * id.
     */
    private Long ownerUserId;

    private String ownerName;

    private OffsetDateTime createdAt;

    private OffsetDateTime updatedAt;

    /**
     * Created empty at construction, so serialising an item with no contacts gives an empty JSON
     * array rather than null, unless a caller sets null.
     */
    private List<ChannelExpansionContactDTO> contacts = new ArrayList<>();

    private List<ExpansionFollowUpDTO> followUps = new ArrayList<>();

    /**
     * Each element carries its own channelExpansionId. Nothing here checks that it matches this
     * item's id.
     */
    private List<ChannelRelatedProjectSummaryDTO> relatedProjects = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getChannelCode() {
        return channelCode;
    }

    public void setChannelCode(String channelCode) {
        this.channelCode = channelCode;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getChannelIndustry() {
        return channelIndustry;
    }

    public void setChannelIndustry(String channelIndustry) {
        this.channelIndustry = channelIndustry;
    }

    public String getStage() {
        return stage;
    }

    public void setStage(String stage) {
        this.stage = stage;
    }

    public String getIntentLevel() {
        return intentLevel;
    }

    public void setIntentLevel(String intentLevel) {
        this.intentLevel = intentLevel;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Long getOwnerUserId() {
        return ownerUserId;
    }

    public void setOwnerUserId(Long ownerUserId) {
        this.ownerUserId = ownerUserId;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public OffsetDateTime getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(OffsetDateTime createdAt) {
        this.createdAt = createdAt;
    }

    public OffsetDateTime getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(OffsetDateTime updatedAt) {
        this.updatedAt = updatedAt;
    }

    public List<ChannelExpansionContactDTO> getContacts() {
        return contacts;
    }

    public void setContacts(List<ChannelExpansionContactDTO> contacts) {
        this.contacts = contacts;
    }

    public List<ExpansionFollowUpDTO> getFollowUps() {
        return followUps;
    }

    public void setFollowUps(List<ExpansionFollowUpDTO> followUps) {
        this.followUps = followUps;
    }

    public List<ChannelRelatedProjectSummaryDTO> getRelatedProjects() {
        return relatedProjects;
    }

    public void setRelatedProjects(List<ChannelRelatedProjectSummaryDTO> relatedProjects) {
        this.relatedProjects = relatedProjects;
    }
}
