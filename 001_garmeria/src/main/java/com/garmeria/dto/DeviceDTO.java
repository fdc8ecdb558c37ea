package com.garmeria.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Device bound by a device-code sign-in.
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class DeviceDTO extends BaseDTO {
    private Long deviceId;
    private Long userId;
    private String deviceCode;
    private String deviceName;
}
