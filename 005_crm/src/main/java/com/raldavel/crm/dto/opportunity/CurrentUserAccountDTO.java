/*
 * Carries the current user's numeric id, login name and display name as a plain mutable bean. All
 * three fields start null, and the setters store whatever is passed without any checks.
 */
package com.raldavel.crm.dto.opportunity;

/**
 * 当前用户账号（售前匹配与推送人）。
 */
public class CurrentUserAccountDTO {

    private Long userId;

    private String username;

    private String displayName;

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
}
