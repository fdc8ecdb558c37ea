/*
 * Bundles the opportunity fields sent in a push to OMS, together with the account name and display
 * name of the user pushing it. Four values come with a label partner: operatorName with
 * operatorLabel, confidencePct with confidenceLabel, stage with stageLabel, and opportunityType
 * with opportunityTypeLabel. Compared with OpportunityItemDTO, it carries customerName but no
 * customerId, and has no follow-ups, audit timestamps or archive fields. Every field is a nullable
 * object type; nothing here fills the labels or checks that a value matches its label.
 */
package com.raldavel.crm.dto.opportunity;

import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * 推送到 OMS 的商机数据。
 */
public class OpportunityOmsPushDataDTO {

    /** CRM 商机ID */
    private Long id;

    /**
     * opportunityCode is carried alongside the numeric id; the two are set separately and are not
     * checked against each other.
     */
    private String opportunityCode;

    private String opportunityName;

    private String customerName;

    /**
     * ownerUserId and ownerName must be filled together, since neither is derived from the other.
     */
    private Long ownerUserId;

    private String ownerName;

    private String projectLocation;

    /**
     * projectOwnershipLocation and projectOwnershipLocationName form a pair that the builder sets
     * separately; this class does not look one up from the other.
     */
    private String projectOwnershipLocation;

    private String projectOwnershipLocationName;

    private String operatorName;

    /**
     * operatorLabel is not computed from operatorName here; whoever builds the push data must set
     * both.
     */
    private String operatorLabel;

    /**
     * amount is the only money field sent; actualSignedAmount from the list item has no
     * counterpart here.
     */
    private BigDecimal amount;

    private LocalDate expectedCloseDate;

    /**
     * confidencePct is a String, so no numeric range is enforced, and confidenceLabel is its
     * readable partner, set separately.
     */
    private String confidencePct;

    private String confidenceLabel;

    /**
     * stage and stageLabel are independent strings that the builder must keep consistent.
     */
    private String stage;

    private String stageLabel;

    private String opportunityType;

    private String opportunityTypeLabel;

    private String productType;

    private String source;

    private String competitorName;

    /**
     * preSalesId and preSalesName have the same names and types as the pair in
     * PushOpportunityToOmsRequest.
     */
    private Long preSalesId;

    private String preSalesName;

    /**
     * isPoc is a nullable Boolean, so an unset value is null rather than false.
     */
    private Boolean isPoc;

    private String description;

    /**
     * pushedToOms is a nullable Boolean set by the builder; nothing in this class changes it after
     * a push.
     */
    private Boolean pushedToOms;

    /** 推送人账号 */
    private String pushUsername;

    /** 推送人姓名 */
    private String pushUserDisplayName;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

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

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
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

    public String getProjectOwnershipLocationName() {
        return projectOwnershipLocationName;
    }

    public void setProjectOwnershipLocationName(String projectOwnershipLocationName) {
        this.projectOwnershipLocationName = projectOwnershipLocationName;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }

    public String getOperatorLabel() {
        return operatorLabel;
    }

    public void setOperatorLabel(String operatorLabel) {
        this.operatorLabel = operatorLabel;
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

    public String getConfidenceLabel() {
        return confidenceLabel;
    }

    public void setConfidenceLabel(String confidenceLabel) {
        this.confidenceLabel = confidenceLabel;
    }

    public String getStage() {
        return stage;
    }

    public void setStage(String stage) {
        this.stage = stage;
    }

    public String getStageLabel() {
        return stageLabel;
    }

    public void setStageLabel(String stageLabel) {
        this.stageLabel = stageLabel;
    }

    public String getOpportunityType() {
        return opportunityType;
    }

    public void setOpportunityType(String opportunityType) {
        this.opportunityType = opportunityType;
    }

    public String getOpportunityTypeLabel() {
        return opportunityTypeLabel;
    }

    public void setOpportunityTypeLabel(String opportunityTypeLabel) {
        this.opportunityTypeLabel = opportunityTypeLabel;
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

    public String getCompetitorName() {
        return competitorName;
    }

    public void setCompetitorName(String competitorName) {
        this.competitorName = competitorName;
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

    public Boolean getPushedToOms() {
        return pushedToOms;
    }

    public void setPushedToOms(Boolean pushedToOms) {
        this.pushedToOms = pushedToOms;
    }

    /**
     * pushUsername and pushUserDisplayName have the same types as username and displayName in
     * CurrentUserAccountDTO, but the pushing user's numeric id is not carried here.
     */
    public String getPushUsername() {
        return pushUsername;
    }

    public void setPushUsername(String pushUsername) {
        this.pushUsername = pushUsername;
    }

    public String getPushUserDisplayName() {
        return pushUserDisplayName;
    }

    public void setPushUserDisplayName(String pushUserDisplayName) {
        this.pushUserDisplayName = pushUserDisplayName;
    }
}
