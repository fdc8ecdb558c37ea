/*
 * Bundles the dropdown option lists that the opportunity management page needs into a single
 * response object. There are seven lists, one per field, and every one has the same element type.
 * Callers fill it either through the all-arguments constructor or with the no-argument constructor
 * followed by setters. The object only holds the lists. It does no filtering, sorting or copying
 * of its own.
 */
package com.raldavel.crm.dto.opportunity;

import java.util.List;

/**
 * 商机管理页面元数据（各下拉选项）。
 */
public class OpportunityMetaDTO {

    /** 项目阶段 */
    private List<OpportunityDictOptionDTO> stageOptions;
    /** 运作方 */
    private List<OpportunityDictOptionDTO> operatorOptions;
    /** 项目地 */
    private List<OpportunityDictOptionDTO> projectLocationOptions;
    /** 业绩归属地 */
    private List<OpportunityDictOptionDTO> projectOwnershipLocationOptions;
    /** 商机类型 */
    private List<OpportunityDictOptionDTO> opportunityTypeOptions;
    /** 赢单率 */
    private List<OpportunityDictOptionDTO> confidenceOptions;
    /** 是/否 */
    private List<OpportunityDictOptionDTO> sysIsOptions;

    /**
     * Leaves every list null until a setter runs, so a reader that skips a setter gets null for
     * that list rather than an empty one.
     */
    public OpportunityMetaDTO() {
    }

    /**
     * All seven parameters share one type, so passing two lists in swapped positions still
     * compiles and silently puts, for example, operator options under the stage key. The order
     * must match the field order: stage, operator, project location, ownership location, type,
     * confidence, yes/no.
     */
    public OpportunityMetaDTO(List<OpportunityDictOptionDTO> stageOptions,
                              List<OpportunityDictOptionDTO> operatorOptions,
                              List<OpportunityDictOptionDTO> projectLocationOptions,
                              List<OpportunityDictOptionDTO> projectOwnershipLocationOptions,
                              List<OpportunityDictOptionDTO> opportunityTypeOptions,
                              List<OpportunityDictOptionDTO> confidenceOptions,
                              List<OpportunityDictOptionDTO> sysIsOptions) {
        // Each list is stored by reference, not copied, so later changes the caller makes to a
        // passed list show up in this object.
        this.stageOptions = stageOptions;
        this.operatorOptions = operatorOptions;
        this.projectLocationOptions = projectLocationOptions;
        this.projectOwnershipLocationOptions = projectOwnershipLocationOptions;
        this.opportunityTypeOptions = opportunityTypeOptions;
        this.confidenceOptions = confidenceOptions;
        this.sysIsOptions = sysIsOptions;
    }

    /**
     * Returns the stored list itself, so a caller that edits it also changes what this object
     * holds; the same holds for every getter below.
     */
    public List<OpportunityDictOptionDTO> getStageOptions() {
        return stageOptions;
    }

    public void setStageOptions(List<OpportunityDictOptionDTO> stageOptions) {
        this.stageOptions = stageOptions;
    }

    public List<OpportunityDictOptionDTO> getOperatorOptions() {
        return operatorOptions;
    }

    public void setOperatorOptions(List<OpportunityDictOptionDTO> operatorOptions) {
        this.operatorOptions = operatorOptions;
    }

    public List<OpportunityDictOptionDTO> getProjectLocationOptions() {
        return projectLocationOptions;
    }

    public void setProjectLocationOptions(List<OpportunityDictOptionDTO> projectLocationOptions) {
        this.projectLocationOptions = projectLocationOptions;
    }

    public List<OpportunityDictOptionDTO> getProjectOwnershipLocationOptions() {
        return projectOwnershipLocationOptions;
    }

    public void setProjectOwnershipLocationOptions(List<OpportunityDictOptionDTO> projectOwnershipLocationOptions) {
        this.projectOwnershipLocationOptions = projectOwnershipLocationOptions;
    }

    public List<OpportunityDictOptionDTO> getOpportunityTypeOptions() {
        return opportunityTypeOptions;
    }

    public void setOpportunityTypeOptions(List<OpportunityDictOptionDTO> opportunityTypeOptions) {
        this.opportunityTypeOptions = opportunityTypeOptions;
    }

    public List<OpportunityDictOptionDTO> getConfidenceOptions() {
        return confidenceOptions;
    }

    public void setConfidenceOptions(List<OpportunityDictOptionDTO> confidenceOptions) {
        this.confidenceOptions = confidenceOptions;
    }

    public List<OpportunityDictOptionDTO> getSysIsOptions() {
        return sysIsOptions;
    }

    public void setSysIsOptions(List<OpportunityDictOptionDTO> sysIsOptions) {
        this.sysIsOptions = sysIsOptions;
    }
}
