package com.raldavel.crm.dto.expansion;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

/**
 * 渠道拓展联系人（新增、编辑渠道拓展时整体提交）。
 */
public class ChannelExpansionContactRequest {

    @NotBlank(message = "联系人姓名不能为空")
    @Size(max = 100, message = "联系人姓名不能超过100字符")
    private String name;

    @Size(max = 30, message = "联系电话不能超过30字符")
    private String mobile;

    @Size(max = 100, message = "职务不能超过100字符")
    private String position;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }
}
