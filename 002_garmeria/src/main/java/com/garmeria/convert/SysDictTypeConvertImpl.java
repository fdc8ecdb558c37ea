/*
 * Copies the eight dictionary-type fields across by direct getter and setter calls in both
 * directions: status, timestamps, type id, type code, type name, remark and tenant id. toDTOList
 * applies toDTO to each element in order. typeCode is carried through unchanged, so it keeps
 * whatever value the caller supplied.
 */
package com.garmeria.convert;

import com.garmeria.dto.SysDictTypeDTO;
import com.garmeria.entity.SysDictType;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * 字典类型对象转换器实现
 */
@Component
public class SysDictTypeConvertImpl implements SysDictTypeConvert {

    @Override
    public SysDictType toEntity(SysDictTypeDTO dto) {
        // Returns null for a null DTO instead of creating an empty entity.
        if (dto == null) {
            return null;
        }
        SysDictType entity = new SysDictType();
        entity.setStatus(dto.getStatus());
        entity.setCreatedAt(dto.getCreatedAt());
        entity.setUpdatedAt(dto.getUpdatedAt());
        entity.setDictTypeId(dto.getDictTypeId());
        entity.setTypeCode(dto.getTypeCode());
        entity.setTypeName(dto.getTypeName());
        entity.setRemark(dto.getRemark());
        entity.setTenantId(dto.getTenantId());
        return entity;
    }

    @Override
    public SysDictTypeDTO toDTO(SysDictType entity) {
        if (entity == null) {
            return null;
        }
        SysDictTypeDTO dto = new SysDictTypeDTO();
        dto.setTenantId(entity.getTenantId());
        dto.setStatus(entity.getStatus());
        dto.setCreatedAt(entity.getCreatedAt());
        dto.setUpdatedAt(entity.getUpdatedAt());
        dto.setDictTypeId(entity.getDictTypeId());
        dto.setTypeCode(entity.getTypeCode());
        dto.setTypeName(entity.getTypeName());
        dto.setRemark(entity.getRemark());
        return dto;
    }

    @Override
    public List<SysDictTypeDTO> toDTOList(List<SysDictType> list) {
        if (list == null) {
            return null;
        }
        // Presized to the source list. A three-element input gives a three-element output in the
        // same order, and a null element stays null in the output.
        List<SysDictTypeDTO> dtoList = new ArrayList<>(list.size());
        for (SysDictType entity : list) {
            dtoList.add(toDTO(entity));
        }
        return dtoList;
    }
}
