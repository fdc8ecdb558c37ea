/*
 * Reports a Wecom setup state as two primitive flags, which default to false, plus a mapping-mode
 * text and a message text. enabled and configured are separate here: the switch can be on while
 * configured is false, and this class does not derive one from the other.
 */
package com.raldavel.crm.dto.reminder;

/**
 * 企业微信配置状态DTO
 */
public class WecomConfigStatusDTO {

    /**
     * 企微应用开关
     */
    private boolean enabled;

    /**
     * CorpId、AgentId、Secret 是否已配置完整
     */
    private boolean configured;

    /**
     * 成员匹配方式说明
     */
    private String mappingMode;

    /**
     * 状态说明
     */
    private String message;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * configured is whatever the builder sets; this class does not inspect corpId, agentId or
     * secret itself.
     */
    public boolean isConfigured() {
        return configured;
    }

    public void setConfigured(boolean configured) {
        this.configured = configured;
    }

    public String getMappingMode() {
        return mappingMode;
    }

    public void setMappingMode(String mappingMode) {
        this.mappingMode = mappingMode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
