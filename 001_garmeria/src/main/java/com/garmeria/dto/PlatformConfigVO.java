/*
 * Holds platform branding and footer text as plain strings, with Lombok-generated accessors.
 */
package com.garmeria.dto;

import lombok.Data;

@Data
public class PlatformConfigVO {
    private String projectName;
    private String logoUrl;
    private String iconUrl;
    private String loginBgUrl;
    private String icpInfo;
    private String copyrightInfo;
    private String systemDescription;
}
