/*
 * Holds one tenant's Wecom app settings: an on/off switch plus the corpId, agentId and secret
 * strings. enabled is a primitive boolean, so it defaults to false and cannot be null, while
 * tenantId and the three strings start null.
 */
package com.raldavel.crm.dto.reminder;

/**
 * 企业微信应用配置DTO
 */
public class WecomAppConfigDTO {

    private Long tenantId;

    /**
     * 企微应用开关
     */
    private boolean enabled;

    /**
     * 企业ID
     */
    private String corpId;

    /**
     * 应用AgentId
     */
    private String agentId;

    /**
     * 应用Secret
     */
    private String secret;

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getCorpId() {
        return corpId;
    }

    public void setCorpId(String corpId) {
        this.corpId = corpId;
    }

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    /**
     * Returns the stored secret as plain text; nothing in this class masks or transforms it.
     */
    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }
}
