/*
 * Carries one viewer's data-scope grant on resources and serves both as a save request and as a
 * query result. It only stores values and does no validation or defaulting.
 */
package com.raldavel.crm.dto.datascope;

import java.time.OffsetDateTime;
import java.util.List;

/**
 * 查看人在某类资源上的数据授权（保存请求与查询结果）。
 */
public class UserDataScopeAssignmentDTO {
    private Long tenantId;
    private Long viewerUserId;
    /**
     * The single resourceType and the resourceTypes list travel side by side. Nothing in this
     * class keeps them consistent or decides which one wins.
     */
    private String resourceType;
    private List<String> resourceTypes;
    /**
     * Both ownerUserIds and ownerRules may be set. ownerRules pairs each owner with its own area
     * scope, while the plain id list carries no area information.
     */
    private List<Long> ownerUserIds;
    private List<UserDataScopeOwnerRuleDTO> ownerRules;
    private Boolean enabled;
    /**
     * Null when unset. OffsetDateTime keeps the offset the value was given with.
     */
    private OffsetDateTime expireAt;
    private String remark;
    private String areaScopeType;
    /**
     * Starts as null, not empty, so readers must tell a missing list apart from an empty one.
     */
    private List<String> areaCodes;

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public Long getViewerUserId() {
        return viewerUserId;
    }

    public void setViewerUserId(Long viewerUserId) {
        this.viewerUserId = viewerUserId;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public List<String> getResourceTypes() {
        return resourceTypes;
    }

    public void setResourceTypes(List<String> resourceTypes) {
        this.resourceTypes = resourceTypes;
    }

    public List<Long> getOwnerUserIds() {
        return ownerUserIds;
    }

    public void setOwnerUserIds(List<Long> ownerUserIds) {
        this.ownerUserIds = ownerUserIds;
    }

    public List<UserDataScopeOwnerRuleDTO> getOwnerRules() {
        return ownerRules;
    }

    public void setOwnerRules(List<UserDataScopeOwnerRuleDTO> ownerRules) {
        this.ownerRules = ownerRules;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public OffsetDateTime getExpireAt() {
        return expireAt;
    }

    public void setExpireAt(OffsetDateTime expireAt) {
        this.expireAt = expireAt;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getAreaScopeType() {
        return areaScopeType;
    }

    public void setAreaScopeType(String areaScopeType) {
        this.areaScopeType = areaScopeType;
    }

    public List<String> getAreaCodes() {
        return areaCodes;
    }

    public void setAreaCodes(List<String> areaCodes) {
        this.areaCodes = areaCodes;
    }
}
