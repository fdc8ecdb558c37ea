/*
 * Describes one update to an existing opportunity, arriving through an integration. The target is
 * picked by opportunityCode, which must be non-blank. Every other property has no constraint that
 * rejects null; where @Size appears it only caps length once a value is present. Jackson aliases
 * let two fields and the POC flag also be read under snake_case names. The Bean Validation
 * annotations only take effect where a caller runs validation on the object.
 */
package com.raldavel.crm.dto.opportunity;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.OffsetDateTime;

public class UpdateOpportunityIntegrationRequest {

    /**
     * The 50-character cap counts the raw string, untrimmed; a code of " ABC " passes here with
     * length 5, and the check below sees it as non-blank.
     */
    @Size(max = 50, message = "opportunityCode 不能超过50字符")
    private String opportunityCode;

    @JsonIgnore
    @AssertTrue(message = "opportunityCode 不能为空")
    public boolean isTargetSpecified() {
        // Trimming before the empty check is what rejects a whitespace-only code; trim() runs only
        // after the null test, so a missing code yields false instead of throwing.
        return opportunityCode != null && !opportunityCode.trim().isEmpty();
    }

    @Size(max = 200, message = "商机名称不能超过200字符")
    private String opportunityName;

    @Size(max = 100, message = "项目地不能超过100字符")
    private String projectLocation;

    @Size(max = 100, message = "业绩归属地不能超过100字符")
    private String projectOwnershipLocation;

    @Size(max = 100, message = "运作方不能超过100字符")
    private String operatorName;

    private BigDecimal amount;

    @JsonAlias("actual_signed_amount")
    private BigDecimal actualSignedAmount;

    private LocalDate expectedCloseDate;

    /**
     * Held as free text with no length or format constraint, unlike the neighbouring string
     * fields, so any string or null passes validation.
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

    private Long salesExpansionId;

    private Long channelExpansionId;

    private Long preSalesId;

    @Size(max = 100, message = "售前姓名不能超过100字符")
    private String preSalesName;

    @Size(max = 200, message = "竞品名称不能超过200字符")
    private String competitorName;

    /**
     * Boxed Boolean, so the property can be absent (null) as well as true or false; no check ties
     * it to archivedAt.
     */
    private Boolean archived;

    private OffsetDateTime archivedAt;

    /**
     * Boxed like archived, so null stays distinct from false; no check ties it to omsPushTime.
     */
    private Boolean pushedToOms;

    private OffsetDateTime omsPushTime;

    /**
     * The getter is named getIsPoc, so Jackson exposes the property as "isPoc", and the alias also
     * accepts "is_poc" on input.
     */
    @JsonAlias("is_poc")
    private Boolean isPoc;

    @Size(max = 30, message = "状态不能超过30字符")
    private String status;

    /**
     * The only string field other than confidencePct with no length limit.
     */
    private String description;

    public String getOpportunityCode() {
        return opportunityCode;
    }

    public void setOpportunityCode(String opportunityCode) {
        this.opportunityCode = opportunityCode;
    }

    public String getOpportunityName() {
        return opportunityName;
    }

    public void setOpportunityName(String opportunityName) {
        this.opportunityName = opportunityName;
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

    public BigDecimal getActualSignedAmount() {
        return actualSignedAmount;
    }

    public void setActualSignedAmount(BigDecimal actualSignedAmount) {
        this.actualSignedAmount = actualSignedAmount;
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

    public Boolean getArchived() {
        return archived;
    }

    public void setArchived(Boolean archived) {
        this.archived = archived;
    }

    public OffsetDateTime getArchivedAt() {
        return archivedAt;
    }

    public void setArchivedAt(OffsetDateTime archivedAt) {
        this.archivedAt = archivedAt;
    }

    public Boolean getPushedToOms() {
        return pushedToOms;
    }

    public void setPushedToOms(Boolean pushedToOms) {
        this.pushedToOms = pushedToOms;
    }

    public OffsetDateTime getOmsPushTime() {
        return omsPushTime;
    }

    public void setOmsPushTime(OffsetDateTime omsPushTime) {
        this.omsPushTime = omsPushTime;
    }

    public Boolean getIsPoc() {
        return isPoc;
    }

    public void setIsPoc(Boolean isPoc) {
        this.isPoc = isPoc;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
