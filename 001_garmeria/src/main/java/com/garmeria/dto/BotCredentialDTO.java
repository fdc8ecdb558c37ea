/*
 * Carries a bot's credential and last-access details; Lombok @Data generates accessors, equals,
 * hashCode and toString.
 */
package com.garmeria.dto;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 机器人凭证配置DTO
 * 用于前端展示和传输机器人凭证信息
 */
@Data
public class BotCredentialDTO {
    /**
     * Primitive flag, so it is false unless set.
     */
    private boolean bound;
    private String botId;
    private String botSecret;
    private String status;
    private LocalDateTime expireTime;
    private LocalDateTime lastAccessTime;
    private String lastAccessIp;
}
