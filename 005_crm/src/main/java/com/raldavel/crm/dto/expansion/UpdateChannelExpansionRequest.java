/*
 * Carries an edit of a channel expansion. Bean-validation limits apply to each text field, and the
 * contacts list has each of its elements validated in turn.
 */
package com.raldavel.crm.dto.expansion;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import java.util.ArrayList;
import java.util.List;

/**
 * 编辑渠道拓展的请求（联系人整体替换）。
 */
public class UpdateChannelExpansionRequest {

    @NotBlank(message = "渠道名称不能为空")
    @Size(max = 200, message = "渠道名称不能超过200字符")
    private String channelName;

    @Size(max = 100, message = "省份不能超过100字符")
    private String province;

    @Size(max = 100, message = "城市不能超过100字符")
    private String city;

    @Size(max = 100, message = "渠道行业不能超过100字符")
    private String channelIndustry;

    @Size(max = 50, message = "拓展阶段不能超过50字符")
    private String stage;

    @Size(max = 20, message = "意向等级不能超过20字符")
    private String intentLevel;

    /**
     * remark has no constraint, so any length is accepted at this layer.
     */
    private String remark;

    @Valid
    private List<ChannelExpansionContactRequest> contacts = new ArrayList<>();

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getChannelIndustry() {
        return channelIndustry;
    }

    public void setChannelIndustry(String channelIndustry) {
        this.channelIndustry = channelIndustry;
    }

    public String getStage() {
        return stage;
    }

    public void setStage(String stage) {
        this.stage = stage;
    }

    public String getIntentLevel() {
        return intentLevel;
    }

    public void setIntentLevel(String intentLevel) {
        this.intentLevel = intentLevel;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public List<ChannelExpansionContactRequest> getContacts() {
        return contacts;
    }

    public void setContacts(List<ChannelExpansionContactRequest> contacts) {
        this.contacts = contacts;
    }
}
