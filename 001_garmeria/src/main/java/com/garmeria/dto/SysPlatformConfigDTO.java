/*
 * Same branding fields as the view object, plus an id and BaseDTO's fields.
 */
package com.garmeria.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * equals and hashCode also compare inherited BaseDTO fields, not just those declared here.
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class SysPlatformConfigDTO extends BaseDTO {
    private Long id;
    private String projectName;
    private String logoUrl;
    private String iconUrl;
    private String loginBgUrl;
    private String icpInfo;
    private String copyrightInfo;
    private String systemDescription;
}
