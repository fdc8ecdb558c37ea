/*
 * Declares the MapStruct mapping between SysParam and SysParamVO. The toDTO methods here return
 * the VO type. Spring wiring is enabled, and unmatched target properties are ignored.
 */
package com.garmeria.convert;

import com.garmeria.dto.SysParamVO;
import com.garmeria.entity.SysParam;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.ReportingPolicy;
import org.mapstruct.factory.Mappers;

/**
 * 系统参数对象转换器
 */
@Mapper(componentModel = "spring", unmappedTargetPolicy = ReportingPolicy.IGNORE)
public interface SysParamConvert {

    SysParamConvert INSTANCE = Mappers.getMapper(SysParamConvert.class);

    /**
     * VO -> Entity
     */
    SysParam toEntity(SysParamVO vo);

    /**
     * Entity -> VO
     */
    SysParamVO toDTO(SysParam entity);

    /**
     * Entity 列表 -> VO 列表
     */
    List<SysParamVO> toDTOList(List<SysParam> list);
}
