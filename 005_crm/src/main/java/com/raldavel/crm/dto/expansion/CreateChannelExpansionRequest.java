package com.raldavel.crm.dto.expansion;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * 新增渠道拓展的请求。
 */
public class CreateChannelExpansionRequest extends UpdateChannelExpansionRequest {

    /** 服务端生成的拓展ID（新增后回填） */
    @JsonIgnore
    private Long id;

    /** 服务端生成的渠道编号 */
    @JsonIgnore
    private String channelCode;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getChannelCode() {
        return channelCode;
    }

    public void setChannelCode(String channelCode) {
        this.channelCode = channelCode;
    }
}
