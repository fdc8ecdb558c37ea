/*
 * Carries the input for creating or editing an opportunity. Jakarta bean validation requires the
 * opportunity name and customer name and caps the length of most text fields. Amount, date,
 * confidence, the linked ids, the POC flag and the long text fields have no constraints here. The
 * id is marked @JsonIgnore, so a client cannot supply it in JSON; code can only set it through
 * setId.
 */
package com.raldavel.crm.dto.opportunity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * 新增或编辑商机的请求。
 */
public class CreateOpportunityRequest {

    /** 服务端生成的商机ID（新增后回填） */
    @JsonIgnore
    private Long id;

    @NotBlank(message = "商机名称不能为空")
    @Size(max = 200, message = "商机名称不能超过200字符")
    private String opportunityName;

    @NotBlank(message = "客户名称不能为空")
    @Size(max = 200, message = "客户名称不能超过200字符")
    private String customerName;

    /**
     * projectLocation and projectOwnershipLocation are separate fields with the same 100-character
     * limit. Nothing here requires them or compares them.
     */
    @Size(max = 100, message = "项目地不能超过100字符")
    private String projectLocation;

    @Size(max = 100, message = "业绩归属地不能超过100字符")
    private String projectOwnershipLocation;

    @Size(max = 100, message = "运作方不能超过100字符")
    private String operatorName;

    /**
     * No sign or scale constraint applies, so zero, negative or null amounts pass validation here.
     */
    private BigDecimal amount;

    /**
     * LocalDate carries no time or offset, and no past-or-future check is applied.
     */
    private LocalDate expectedCloseDate;

    /**
     * This is held as a String rather than a number, so no range or format check applies; a value
     * such as "abc" passes validation in this class.
     */
    private String confidencePct;

    @Size(max = 50, message = "项目阶段不能超过50字符")
    private String stage;

    @Size(max = 50, message = "建设类型不能超过50字符")
    private String opportunityType;

    @Size(max = 100, message = "产品类型不能超过100字符")
    private String productType;

    @Size(max = 50, message = "商机来源不能超过50字符")
    private String source;

    /**
     * salesExpansionId and channelExpansionId are independent nullable links. This class neither
     * requires one nor forbids both.
     */
    private Long salesExpansionId;

    private Long channelExpansionId;

    /**
     * preSalesId and preSalesName are stored separately, and nothing here checks that the name
     * matches the id.
     */
    private Long preSalesId;

    @Size(max = 100, message = "售前姓名不能超过100字符")
    private String preSalesName;

    @Size(max = 200, message = "竞品名称不能超过200字符")
    private String competitorName;

    /**
     * This is a Boolean wrapper, so null is possible. Jackson derives the property name isPoc from
     * the getIsPoc and setIsPoc accessors.
     */
    private Boolean isPoc;

    /**
     * description, latestProgress and nextPlan have no size limit here, so any length passes
     * validation.
     */
    private String description;

    private String latestProgress;

    private String nextPlan;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getOpportunityName() {
        return opportunityName;
    }

    public void setOpportunityName(String opportunityName) {
        this.opportunityName = opportunityName;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getProjectLocation() {
        return projectLocation;
    }

    public void setProjectLocation(String projectLocation) {
        this.projectLocation = projectLocation;
    }

    public String getProjectOwnershipLocation() {
        return projectOwnershipLocation;
    }

    public void setProjectOwnershipLocation(String projectOwnershipLocation) {
        this.projectOwnershipLocation = projectOwnershipLocation;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public LocalDate getExpectedCloseDate() {
        return expectedCloseDate;
    }

    public void setExpectedCloseDate(LocalDate expectedCloseDate) {
        this.expectedCloseDate = expectedCloseDate;
    }

    public String getConfidencePct() {
        return confidencePct;
    }

    public void setConfidencePct(String confidencePct) {
        this.confidencePct = confidencePct;
    }

    public String getStage() {
        return stage;
    }

    public void setStage(String stage) {
        this.stage = stage;
    }

    public String getOpportunityType() {
        return opportunityType;
    }

    public void setOpportunityType(String opportunityType) {
        this.opportunityType = opportunityType;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Long getSalesExpansionId() {
        return salesExpansionId;
    }

    public void setSalesExpansionId(Long salesExpansionId) {
        this.salesExpansionId = salesExpansionId;
    }

    public Long getChannelExpansionId() {
        return channelExpansionId;
    }

    public void setChannelExpansionId(Long channelExpansionId) {
        this.channelExpansionId = channelExpansionId;
    }

    public Long getPreSalesId() {
        return preSalesId;
    }

    public void setPreSalesId(Long preSalesId) {
        this.preSalesId = preSalesId;
    }

    public String getPreSalesName() {
        return preSalesName;
    }

    public void setPreSalesName(String preSalesName) {
        this.preSalesName = preSalesName;
    }

    public String getCompetitorName() {
        return competitorName;
    }

    public void setCompetitorName(String competitorName) {
        this.competitorName = competitorName;
    }

    public Boolean getIsPoc() {
        return isPoc;
    }

    public void setIsPoc(Boolean isPoc) {
        this.isPoc = isPoc;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLatestProgress() {
        return latestProgress;
    }

    public void setLatestProgress(String latestProgress) {
        this.latestProgress = latestProgress;
    }

    public String getNextPlan() {
        return nextPlan;
    }

    public void setNextPlan(String nextPlan) {
        this.nextPlan = nextPlan;
    }
}
