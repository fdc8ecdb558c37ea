package com.raldavel.crm.dto.expansion;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * 新增售前拓展的请求。
 */
public class CreateSalesExpansionRequest extends UpdateSalesExpansionRequest {

    /** 服务端生成的拓展ID（新增后回填） */
    @JsonIgnore
    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
