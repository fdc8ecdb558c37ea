/*
 * Copies eight fields one to one between Device and DeviceDTO in both directions: tenant id,
 * status, both timestamps, device id, user id, device code and device name. The list method reuses
 * toDTO for each element. The class holds no state, so the Spring bean and DeviceConvert.INSTANCE
 * (which MapStruct resolves by the Impl class name) give the same results.
 */
package com.garmeria.convert;

import com.garmeria.dto.DeviceDTO;
import com.garmeria.entity.Device;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * 设备对象转换器实现
 */
@Component
public class DeviceConvertImpl implements DeviceConvert {

    @Override
    public Device toEntity(DeviceDTO dto) {
        // A null DTO yields null rather than an empty Device, so callers must check the result
        // before use.
        if (dto == null) {
            return null;
        }
        Device entity = new Device();
        entity.setTenantId(dto.getTenantId());
        entity.setStatus(dto.getStatus());
        entity.setCreatedAt(dto.getCreatedAt());
        entity.setUpdatedAt(dto.getUpdatedAt());
        entity.setDeviceId(dto.getDeviceId());
        entity.setUserId(dto.getUserId());
        entity.setDeviceCode(dto.getDeviceCode());
        entity.setDeviceName(dto.getDeviceName());
        return entity;
    }

    @Override
    public DeviceDTO toDTO(Device entity) {
        if (entity == null) {
            return null;
        }
        DeviceDTO dto = new DeviceDTO();
        dto.setTenantId(entity.getTenantId());
        dto.setStatus(entity.getStatus());
        dto.setCreatedAt(entity.getCreatedAt());
        dto.setUpdatedAt(entity.getUpdatedAt());
        dto.setDeviceId(entity.getDeviceId());
        dto.setUserId(entity.getUserId());
        dto.setDeviceCode(entity.getDeviceCode());
        dto.setDeviceName(entity.getDeviceName());
        return dto;
    }

    @Override
    public List<DeviceDTO> toDTOList(List<Device> list) {
        if (list == null) {
            return null;
        }
        // The new list is sized to the source, so it never needs to regrow. An empty input gives
        // an empty list. A null element becomes a null entry, because toDTO returns null: for
        // example, [d1, null] maps to [dto1, null].
        List<DeviceDTO> dtoList = new ArrayList<>(list.size());
        for (Device entity : list) {
            dtoList.add(toDTO(entity));
        }
        return dtoList;
    }
}
