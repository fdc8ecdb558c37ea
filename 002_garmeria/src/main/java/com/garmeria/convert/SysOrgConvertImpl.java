/*
 * Copies ten organisation fields between SysOrg and SysOrgDTO by getter and setter pairs: status,
 * timestamps, id, tenant id, parent id, name, code, path and sort order. toDTOList calls toDTO for
 * each element. The hierarchy fields parentId and orgPath are copied as plain values; no tree is
 * built or checked here.
 */
package com.garmeria.convert;

import com.garmeria.dto.SysOrgDTO;
import com.garmeria.entity.SysOrg;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * 组织对象转换器实现
 */
@Component
public class SysOrgConvertImpl implements SysOrgConvert {

    @Override
    public SysOrg toEntity(SysOrgDTO dto) {
        // Null in, null out: callers get no empty organisation from a missing DTO.
        if (dto == null) {
            return null;
        }
        SysOrg entity = new SysOrg();
        entity.setStatus(dto.getStatus());
        entity.setCreatedAt(dto.getCreatedAt());
        entity.setUpdatedAt(dto.getUpdatedAt());
        entity.setId(dto.getId());
        entity.setTenantId(dto.getTenantId());
        entity.setParentId(dto.getParentId());
        entity.setOrgName(dto.getOrgName());
        entity.setOrgCode(dto.getOrgCode());
        // orgPath is taken verbatim. Keeping it consistent with parentId is left to the code that
        // sets these values.
        entity.setOrgPath(dto.getOrgPath());
        entity.setSortOrder(dto.getSortOrder());
        return entity;
    }

    @Override
    public SysOrgDTO toDTO(SysOrg entity) {
        if (entity == null) {
            return null;
        }
        SysOrgDTO dto = new SysOrgDTO();
        dto.setTenantId(entity.getTenantId());
        dto.setStatus(entity.getStatus());
        dto.setCreatedAt(entity.getCreatedAt());
        dto.setUpdatedAt(entity.getUpdatedAt());
        dto.setId(entity.getId());
        dto.setParentId(entity.getParentId());
        dto.setOrgName(entity.getOrgName());
        dto.setOrgCode(entity.getOrgCode());
        dto.setOrgPath(entity.getOrgPath());
        dto.setSortOrder(entity.getSortOrder());
        return dto;
    }

    @Override
    public List<SysOrgDTO> toDTOList(List<SysOrg> list) {
        if (list == null) {
            return null;
        }
        // Keeps input order and size. Null entries are preserved as null, and an empty list yields
        // an empty list.
        List<SysOrgDTO> dtoList = new ArrayList<>(list.size());
        for (SysOrg entity : list) {
            dtoList.add(toDTO(entity));
        }
        return dtoList;
    }
}
