/*
 * Transfers sixteen log fields between SysLog and SysLogDTO, the same set in both directions: id,
 * tenant id and name, user id and username, source system, log type, module, action, operation,
 * method, params, status, ip, duration and creation time. No updated-at value is mapped. toDTOList
 * reuses toDTO for each element.
 */
package com.garmeria.convert;

import com.garmeria.dto.SysLogDTO;
import com.garmeria.entity.SysLog;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * 系统日志对象转换器实现
 */
@Component
public class SysLogConvertImpl implements SysLogConvert {

    @Override
    public SysLog toEntity(SysLogDTO dto) {
        // A null DTO gives null, so nothing is built from missing log data.
        if (dto == null) {
            return null;
        }
        SysLog entity = new SysLog();
        entity.setId(dto.getId());
        entity.setTenantId(dto.getTenantId());
        entity.setUserId(dto.getUserId());
        entity.setUsername(dto.getUsername());
        entity.setSourceSystem(dto.getSourceSystem());
        entity.setLogType(dto.getLogType());
        entity.setModuleName(dto.getModuleName());
        entity.setActionName(dto.getActionName());
        entity.setOperation(dto.getOperation());
        entity.setMethod(dto.getMethod());
        // params is passed through as the source holds it. Its content is neither trimmed nor
        // reformatted here.
        entity.setParams(dto.getParams());
        entity.setStatus(dto.getStatus());
        entity.setIp(dto.getIp());
        // duration is copied as is, with no unit conversion, so entity and DTO must use the same
        // unit.
        entity.setDuration(dto.getDuration());
        entity.setCreatedAt(dto.getCreatedAt());
        // tenantName is carried in both directions alongside tenantId, so whatever name the source
        // holds reaches the target unchanged.
        entity.setTenantName(dto.getTenantName());
        return entity;
    }

    @Override
    public SysLogDTO toDTO(SysLog entity) {
        if (entity == null) {
            return null;
        }
        SysLogDTO dto = new SysLogDTO();
        dto.setId(entity.getId());
        dto.setTenantId(entity.getTenantId());
        dto.setUserId(entity.getUserId());
        dto.setUsername(entity.getUsername());
        dto.setSourceSystem(entity.getSourceSystem());
        dto.setLogType(entity.getLogType());
        dto.setModuleName(entity.getModuleName());
        dto.setActionName(entity.getActionName());
        dto.setOperation(entity.getOperation());
        dto.setMethod(entity.getMethod());
        dto.setParams(entity.getParams());
        dto.setStatus(entity.getStatus());
        dto.setIp(entity.getIp());
        dto.setDuration(entity.getDuration());
        dto.setCreatedAt(entity.getCreatedAt());
        dto.setTenantName(entity.getTenantName());
        return dto;
    }

    @Override
    public List<SysLogDTO> toDTOList(List<SysLog> list) {
        if (list == null) {
            return null;
        }
        // Output order and length match the input. An empty input gives an empty list, and a null
        // element gives a null entry.
        List<SysLogDTO> dtoList = new ArrayList<>(list.size());
        for (SysLog entity : list) {
            dtoList.add(toDTO(entity));
        }
        return dtoList;
    }
}
