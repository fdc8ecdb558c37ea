/*
 * Describes one tenant user offered as a choice when granting data scope, with login name, display
 * name, status and organization name. It is a plain bean without logic.
 */
package com.raldavel.crm.dto.datascope;

/**
 * 数据授权可选的租户用户。
 */
public class UserDataScopeUserDTO {
    private Long userId;
    /**
     * username and displayName are both kept. Nothing here falls back from one to the other when
     * one is missing.
     */
    private String username;
    private String displayName;
    /**
     * Status is an Integer, so it can be null. This class does not define what each number means.
     */
    private Integer status;
    private Long tenantId;
    private String orgName;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }
}
