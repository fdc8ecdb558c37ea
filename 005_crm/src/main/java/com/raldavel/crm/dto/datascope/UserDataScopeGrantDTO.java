/*
 * Describes one grant that lets a viewer see one owner's data for a single resource type, with
 * names kept next to the user ids and area codes. It has no logic: each field is set and read
 * through plain accessors. The lists are stored by reference, not copied.
 */
package com.raldavel.crm.dto.datascope;

import java.time.OffsetDateTime;
import java.util.List;

/**
 * 一条查看人到数据归属人的授权记录。
 */
public class UserDataScopeGrantDTO {
    /**
     * This is a wrapper type, so an absent id reads as null rather than zero. The same holds for
     * tenantId and the user ids.
     */
    private Long id;
    private Long tenantId;
    private Long viewerUserId;
    private String viewerName;
    private Long ownerUserId;
    private String ownerName;
    private String resourceType;
    private String areaScopeType;
    /**
     * areaCodes and areaNames are separate lists. Nothing here checks that they have the same
     * length or that the same index refers to the same area.
     */
    private List<String> areaCodes;
    private List<String> areaNames;
    /**
     * This is a Boolean wrapper, so null is possible as well as true and false.
     */
    private Boolean enabled;
    private OffsetDateTime expireAt;
    private String remark;
    /**
     * createdAt and updatedAt are only stored here. Nothing in this class sets them, so they stay
     * null unless a caller fills them.
     */
    private OffsetDateTime createdAt;
    private OffsetDateTime updatedAt;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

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

    public String getViewerName() {
        return viewerName;
    }

    public void setViewerName(String viewerName) {
        this.viewerName = viewerName;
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

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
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

    public List<String> getAreaNames() {
        return areaNames;
    }

    public void setAreaNames(List<String> areaNames) {
        this.areaNames = areaNames;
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
}
