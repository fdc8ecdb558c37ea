/*
 * Represents one sales expansion row in a list, identified by employee number and candidate name;
 * when details are loaded, it also carries follow-up records and related opportunities. Both
 * collections start as empty ArrayLists, so they serialise as empty arrays unless filled. Setters
 * swap in whatever reference they get, null included, and getters return the live list.
 */
package com.raldavel.crm.dto.expansion;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * 售前拓展列表条目（含明细时带跟进记录与关联商机）。
 */
public class SalesExpansionItemDTO {

    private Long id;

    /**
     * The employee number is what the duplicate check covers for sales expansion. This class
     * itself does not check uniqueness.
     */
    private String employeeNo;

    private String candidateName;

    /**
     * mobile is free text here, and no format is checked in this class.
     */
    private String mobile;

    private String industry;

    private String stage;

    /** 意向等级 high/medium/low */
    private String intentLevel;

    private String remark;

    /**
     * ownerUserId and ownerName are set independently, and nothing keeps them matching.
     */
    private Long ownerUserId;

    private String ownerName;

    private OffsetDateTime createdAt;

    private OffsetDateTime updatedAt;

    private List<ExpansionFollowUpDTO> followUps = new ArrayList<>();

    /**
     * Its element type differs from the channel item's related project type, so the two lists
     * cannot be moved between item kinds.
     */
    private List<RelatedProjectSummaryDTO> relatedProjects = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEmployeeNo() {
        return employeeNo;
    }

    public void setEmployeeNo(String employeeNo) {
        this.employeeNo = employeeNo;
    }

    public String getCandidateName() {
        return candidateName;
    }

    public void setCandidateName(String candidateName) {
        this.candidateName = candidateName;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getIndustry() {
        return industry;
    }

    public void setIndustry(String industry) {
        this.industry = industry;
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

    public List<ExpansionFollowUpDTO> getFollowUps() {
        return followUps;
    }

    public void setFollowUps(List<ExpansionFollowUpDTO> followUps) {
        this.followUps = followUps;
    }

    public List<RelatedProjectSummaryDTO> getRelatedProjects() {
        return relatedProjects;
    }

    public void setRelatedProjects(List<RelatedProjectSummaryDTO> relatedProjects) {
        this.relatedProjects = relatedProjects;
    }
}
