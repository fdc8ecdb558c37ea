/*
 * Describes one user that can be picked in an owner transfer, by numeric id, login name, display
 * name and organisation name. All four fields start null and are stored without checks.
 */
package com.raldavel.crm.dto.ownertransfer;

/**
 * 归属转移可选用户DTO
 */
public class OwnerTransferUserDTO {

    /** 用户ID */
    private Long userId;

    /** 登录账号 */
    private String username;

    /** 显示名称 */
    private String displayName;

    /** 所属组织 */
    private String orgName;

    // ===== Getters & Setters =====

    public Long getUserId() { return userId; }
    public void setUserId(Long userId) { this.userId = userId; }

    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }

    /**
     * orgName is a name only; no organisation id travels with it.
     */
    public String getOrgName() { return orgName; }
    public void setOrgName(String orgName) { this.orgName = orgName; }
}
