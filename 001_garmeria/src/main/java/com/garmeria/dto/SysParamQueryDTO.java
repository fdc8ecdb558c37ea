package com.garmeria.dto;

import lombok.Data;

/**
 * Query of the system parameter page.
 */
@Data
public class SysParamQueryDTO {
    private Integer current = 1;
    private Integer size = 10;
    private String paramKey;
    private String description;
}
