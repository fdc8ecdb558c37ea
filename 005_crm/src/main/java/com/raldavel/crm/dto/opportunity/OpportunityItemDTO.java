/*
 * Carries one opportunity with its identity and code, customer and owner, locations, money and
 * dates, classification strings, pre-sales and expansion links, archive and OMS push flags,
 * progress text, audit timestamps and its follow-up records. Every field is a nullable object type
 * except followUps, which starts as an empty ArrayList, so a fresh item can be iterated without a
 * null check until setFollowUps replaces the list. Several values travel as id and name pairs that
 * are set separately, and nothing here keeps them in step or validates any value.
 */
package com.raldavel.crm.dto.opportunity;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * 商机列表与详情条目。
 */
public class OpportunityItemDTO {

    private Long id;

    /** 商机编号，推送 OMS 后为 OMS 项目编号 */
    private String opportunityCode;

    private String opportunityName;

    /**
     * customerId and customerName are set independently, so changing the customer means updating
     * both, or the item keeps a stale name.
     */
    private Long customerId;

    private String customerName;

    /**
     * ownerUserId and ownerName form the same kind of pair and must be changed together.
     */
    private Long ownerUserId;

    private String ownerName;

    /** 项目地 */
    private String projectLocation;

    /** 业绩归属地编码（cnarea.area_code） */
    private String projectOwnershipLocation;

    /** 业绩归属地名称 */
    private String projectOwnershipLocationName;

    /** 运作方 */
    private String operatorName;

    /**
     * amount and actualSignedAmount are separate BigDecimals, and either may be null. Compare them
     * with compareTo, because BigDecimal.equals also compares scale: 100.0 and 100.00 are not
     * equal under equals, but compareTo returns 0.
     */
    private BigDecimal amount;

    private BigDecimal actualSignedAmount;

    /**
     * expectedCloseDate is a LocalDate with no time or zone, unlike the OffsetDateTime fields
     * further down.
     */
    private LocalDate expectedCloseDate;

    /** 把握度等级 A/B/C */
    private String confidencePct;

    /**
     * stage, opportunityType, productType and source are plain strings with no enum behind them
     * here, so any value set is kept as is.
     */
    private String stage;

    private String opportunityType;

    private String productType;

    private String source;

    /**
     * salesExpansionId and channelExpansionId hold ids only; no names for them travel in this
     * item.
     */
    private Long salesExpansionId;

    private Long channelExpansionId;

    /**
     * preSalesId and preSalesName are another pair that is set separately and is not
     * cross-checked.
     */
    private Long preSalesId;

    private String preSalesName;

    private String competitorName;

    /**
     * archived is a Boolean, so it can be true, false or null. Test it with Boolean.TRUE.equals
     * rather than by unboxing, which throws NullPointerException on null; the same holds for
     * pushedToOms and isPoc.
     */
    private Boolean archived;

    /**
     * archivedAt is independent of archived; setting one does not set or clear the other.
     */
    private OffsetDateTime archivedAt;

    /**
     * pushedToOms and omsPushTime are likewise independent, and neither setter touches the other
     * field.
     */
    private Boolean pushedToOms;

    private OffsetDateTime omsPushTime;

    /**
     * JavaBeans introspection derives the property name isPoc from getIsPoc and setIsPoc.
     */
    private Boolean isPoc;

    private String status;

    private String description;

    /**
     * latestProgress and nextPlan are free text stored apart from followUps; nothing here derives
     * them from the follow-up list.
     */
    private String latestProgress;

    private String nextPlan;

    private OffsetDateTime createdAt;

    private OffsetDateTime updatedAt;

    /**
     * Starts as an empty list so an unset item reads as having no follow-ups rather than null.
     */
    private List<OpportunityFollowUpDTO> followUps = new ArrayList<>();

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

    public Long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Long customerId) {
        this.customerId = customerId;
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

    /**
     * Returns the live list, so a caller that adds or removes entries changes this item.
     */
    public List<OpportunityFollowUpDTO> getFollowUps() {
        return followUps;
    }

    /**
     * Stores the given reference as is; passing null makes getFollowUps return null.
     */
    public void setFollowUps(List<OpportunityFollowUpDTO> followUps) {
        this.followUps = followUps;
    }
}
