/*
 * Bundles a test reminder request: the receiving user, a message type, an optional app config and
 * the reminder config to test. Bean Validation rejects a null receiver, message type or config,
 * and @Valid cascades validation into appConfig and config when they are present. appConfig may be
 * null because it has no @NotNull.
 */
package com.raldavel.crm.dto.reminder;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

/**
 * 日报提醒测试请求DTO
 */
public class ReportReminderTestRequest {

    /**
     * tenantId carries no constraint, so validation does not reject a request where it is null.
     */
    private Long tenantId;

    /**
     * 测试接收人ID
     */
    @NotNull(message = "测试接收人不能为空")
    private Long receiverUserId;

    /**
     * 测试消息类型
     */
    @NotNull(message = "测试消息类型不能为空")
    private String messageType;

    /**
     * 企微应用配置
     */
    @Valid
    private WecomAppConfigDTO appConfig;

    /**
     * 待测试的提醒配置
     */
    @Valid
    @NotNull(message = "提醒配置不能为空")
    private ReportReminderConfigDTO config;

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public Long getReceiverUserId() {
        return receiverUserId;
    }

    public void setReceiverUserId(Long receiverUserId) {
        this.receiverUserId = receiverUserId;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public WecomAppConfigDTO getAppConfig() {
        return appConfig;
    }

    public void setAppConfig(WecomAppConfigDTO appConfig) {
        this.appConfig = appConfig;
    }

    public ReportReminderConfigDTO getConfig() {
        return config;
    }

    public void setConfig(ReportReminderConfigDTO config) {
        this.config = config;
    }
}
