/*
 * Copies sixteen permission fields in both directions: ids, parent id, name, code, type, level,
 * route path, component, icon, sort order, visibility, description, meta, status and timestamps.
 * No tenant id is mapped. toDTOList maps each element through toDTO. The tree-related fields
 * parentId and level are copied as plain values, so no child list is built and no nesting is
 * checked here.
 */
package com.garmeria.convert;

import com.garmeria.dto.SysPermissionDTO;
import com.garmeria.entity.SysPermission;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * 权限对象转换器实现
 */
@Component
public class SysPermissionConvertImpl implements SysPermissionConvert {

    @Override
    public SysPermission toEntity(SysPermissionDTO dto) {
        // Returns null for a null DTO, so no blank permission is produced.
        if (dto == null) {
            return null;
        }
        SysPermission entity = new SysPermission();
        entity.setPermId(dto.getPermId());
        entity.setParentId(dto.getParentId());
        entity.setName(dto.getName());
        entity.setCode(dto.getCode());
        entity.setPermType(dto.getPermType());
        // level is taken as given. It is not recomputed from parentId, so the two can disagree if
        // the source sets them inconsistently.
        entity.setLevel(dto.getLevel());
        entity.setPath(dto.getPath());
        entity.setComponent(dto.getComponent());
        entity.setIcon(dto.getIcon());
        entity.setSortOrder(dto.getSortOrder());
        // isVisible is copied unchanged, so a null stays null rather than being read as visible or
        // hidden.
        entity.setIsVisible(dto.getIsVisible());
        entity.setDescription(dto.getDescription());
        // meta is passed through in the form the source holds, without being parsed or validated.
        entity.setMeta(dto.getMeta());
        entity.setStatus(dto.getStatus());
        entity.setCreatedAt(dto.getCreatedAt());
        entity.setUpdatedAt(dto.getUpdatedAt());
        return entity;
    }

    @Override
    public SysPermissionDTO toDTO(SysPermission entity) {
        if (entity == null) {
            return null;
        }
        SysPermissionDTO dto = new SysPermissionDTO();
        dto.setPermId(entity.getPermId());
        dto.setParentId(entity.getParentId());
        dto.setName(entity.getName());
        dto.setCode(entity.getCode());
        dto.setPermType(entity.getPermType());
        dto.setLevel(entity.getLevel());
        dto.setPath(entity.getPath());
        dto.setComponent(entity.getComponent());
        dto.setIcon(entity.getIcon());
        dto.setSortOrder(entity.getSortOrder());
        dto.setIsVisible(entity.getIsVisible());
        dto.setDescription(entity.getDescription());
        dto.setMeta(entity.getMeta());
        dto.setStatus(entity.getStatus());
        dto.setCreatedAt(entity.getCreatedAt());
        dto.setUpdatedAt(entity.getUpdatedAt());
        return dto;
    }

    @Override
    public List<SysPermissionDTO> toDTOList(List<SysPermission> list) {
        if (list == null) {
            return null;
        }
        // Same length and order as the input. Null elements become null entries, and an empty list
        // stays empty.
        List<SysPermissionDTO> dtoList = new ArrayList<>(list.size());
        for (SysPermission entity : list) {
            dtoList.add(toDTO(entity));
        }
        return dtoList;
    }
}
