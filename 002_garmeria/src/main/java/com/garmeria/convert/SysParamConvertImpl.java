/*
 * Maps nine system-parameter fields between SysParam and SysParamVO in both directions: status,
 * timestamps, param id, key, value, type, the isSystem flag and description. No tenant id is set
 * in either direction. toDTOList builds the VO list by calling toDTO for each element, despite the
 * method names saying DTO.
 */
package com.garmeria.convert;

import com.garmeria.dto.SysParamVO;
import com.garmeria.entity.SysParam;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * 系统参数对象转换器实现
 */
@Component
public class SysParamConvertImpl implements SysParamConvert {

    @Override
    public SysParam toEntity(SysParamVO vo) {
        // A null VO returns null instead of an empty SysParam.
        if (vo == null) {
            return null;
        }
        SysParam entity = new SysParam();
        entity.setStatus(vo.getStatus());
        entity.setCreatedAt(vo.getCreatedAt());
        entity.setUpdatedAt(vo.getUpdatedAt());
        entity.setParamId(vo.getParamId());
        entity.setParamKey(vo.getParamKey());
        // paramValue is copied as is, whatever paramType says. No parsing or type conversion
        // happens here.
        entity.setParamValue(vo.getParamValue());
        entity.setParamType(vo.getParamType());
        // isSystem is passed through unchanged, so a null flag stays null rather than defaulting
        // to false.
        entity.setIsSystem(vo.getIsSystem());
        entity.setDescription(vo.getDescription());
        return entity;
    }

    @Override
    public SysParamVO toDTO(SysParam entity) {
        if (entity == null) {
            return null;
        }
        SysParamVO vo = new SysParamVO();
        vo.setParamId(entity.getParamId());
        vo.setParamKey(entity.getParamKey());
        vo.setParamValue(entity.getParamValue());
        vo.setParamType(entity.getParamType());
        vo.setIsSystem(entity.getIsSystem());
        vo.setDescription(entity.getDescription());
        vo.setStatus(entity.getStatus());
        vo.setCreatedAt(entity.getCreatedAt());
        vo.setUpdatedAt(entity.getUpdatedAt());
        return vo;
    }

    @Override
    public List<SysParamVO> toDTOList(List<SysParam> list) {
        if (list == null) {
            return null;
        }
        // Sized to the input, in the same order. Null elements become null VOs, and an empty input
        // gives an empty list.
        List<SysParamVO> voList = new ArrayList<>(list.size());
        for (SysParam entity : list) {
            voList.add(toDTO(entity));
        }
        return voList;
    }
}
