/*
 * Moves the ten dictionary-item fields between entity and DTO by plain getter and setter calls:
 * status, timestamps, item id, type code, label, value, sort order, remark and tenant id. Nothing
 * is converted or checked along the way. toDTOList builds on toDTO, so any field added to one
 * direction has to be added to the other by hand.
 */
package com.garmeria.convert;

import com.garmeria.dto.SysDictItemDTO;
import com.garmeria.entity.SysDictItem;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * 字典项目对象转换器实现
 */
@Component
public class SysDictItemConvertImpl implements SysDictItemConvert {

    @Override
    public SysDictItem toEntity(SysDictItemDTO dto) {
        // Null input short-circuits to null, so a missing DTO never produces a blank entity that
        // could be persisted by mistake.
        if (dto == null) {
            return null;
        }
        SysDictItem entity = new SysDictItem();
        entity.setStatus(dto.getStatus());
        entity.setCreatedAt(dto.getCreatedAt());
        entity.setUpdatedAt(dto.getUpdatedAt());
        entity.setDictItemId(dto.getDictItemId());
        entity.setTypeCode(dto.getTypeCode());
        entity.setItemLabel(dto.getItemLabel());
        entity.setItemValue(dto.getItemValue());
        // The sort order is passed through as given. Any ordering of items within a type is
        // applied by whichever code sorts on this field, not here.
        entity.setSortOrder(dto.getSortOrder());
        entity.setRemark(dto.getRemark());
        entity.setTenantId(dto.getTenantId());
        return entity;
    }

    @Override
    public SysDictItemDTO toDTO(SysDictItem entity) {
        if (entity == null) {
            return null;
        }
        SysDictItemDTO dto = new SysDictItemDTO();
        dto.setTenantId(entity.getTenantId());
        dto.setStatus(entity.getStatus());
        dto.setCreatedAt(entity.getCreatedAt());
        dto.setUpdatedAt(entity.getUpdatedAt());
        dto.setDictItemId(entity.getDictItemId());
        dto.setTypeCode(entity.getTypeCode());
        dto.setItemLabel(entity.getItemLabel());
        dto.setItemValue(entity.getItemValue());
        dto.setSortOrder(entity.getSortOrder());
        dto.setRemark(entity.getRemark());
        return dto;
    }

    @Override
    public List<SysDictItemDTO> toDTOList(List<SysDictItem> list) {
        if (list == null) {
            return null;
        }
        // The output keeps the input order and size. Null elements map to null entries, and an
        // empty list maps to an empty list.
        List<SysDictItemDTO> dtoList = new ArrayList<>(list.size());
        for (SysDictItem entity : list) {
            dtoList.add(toDTO(entity));
        }
        return dtoList;
    }
}
