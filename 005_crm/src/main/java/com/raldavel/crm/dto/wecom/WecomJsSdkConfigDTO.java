/*
 * Holds the values a page needs to start the WeCom JS-SDK: corp and agent identifiers, a
 * timestamp, a nonce string and two signatures. It is a mutable bean with one getter and setter
 * per field, and it has no logic or checks of its own.
 */
package com.raldavel.crm.dto.wecom;

/**
 * 企业微信 JS-SDK 配置：wx.config 用 signature，wx.agentConfig 用 agentSignature。
 */
public class WecomJsSdkConfigDTO {

    private String corpId;
    private String agentId;
    private Long timestamp;
    private String nonceStr;
    private String signature;
    private String agentSignature;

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
     * The timestamp is a boxed Long, so it reads null rather than 0 until it is set.
     */
    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public String getNonceStr() {
        return nonceStr;
    }

    public void setNonceStr(String nonceStr) {
        this.nonceStr = nonceStr;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getAgentSignature() {
        return agentSignature;
    }

    public void setAgentSignature(String agentSignature) {
        this.agentSignature = agentSignature;
    }
}
