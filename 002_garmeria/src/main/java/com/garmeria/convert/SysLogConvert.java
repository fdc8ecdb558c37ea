/*
 * Declares the MapStruct mapping between SysLog and SysLogDTO, with one conversion per direction
 * and a list conversion from entities. The mapper is published as a Spring bean, and unmatched
 * target properties are ignored without being reported.
 */
package com.garmeria.convert;

import com.garmeria.dto.SysLogDTO;
import com.garmeria.entity.SysLog;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.ReportingPolicy;
import org.mapstruct.factory.Mappers;

/**
 * 系统日志对象转换器
 */
@Mapper(componentModel = "spring", unmappedTargetPolicy = ReportingPolicy.IGNORE)
public interface SysLogConvert {

    SysLogConvert INSTANCE = Mappers.getMapper(SysLogConvert.class);

    /**
     * DTO -> Entity
     */
    SysLog toEntity(SysLogDTO dto);

    /**
     * Entity -> DTO
     */
    SysLogDTO toDTO(SysLog entity);

    /**
     * Entity 列表 -> DTO 列表
     */
    List<SysLogDTO> toDTOList(List<SysLog> list);
}
