/*
 * Adds nothing to BaseService beyond fixing its type to DeviceDTO.
 */
package com.garmeria.service;

import com.garmeria.dto.DeviceDTO;

public interface DeviceService extends BaseService<DeviceDTO> {
}
