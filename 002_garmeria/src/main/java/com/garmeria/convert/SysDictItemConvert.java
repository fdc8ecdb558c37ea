/*
 * Declares the MapStruct mapping between SysDictItem and SysDictItemDTO, covering a single item in
 * each direction and a list of entities to DTOs. Spring wiring is enabled, and unmatched target
 * properties are silently ignored rather than reported.
 */
package com.garmeria.convert;

import com.garmeria.dto.SysDictItemDTO;
import com.garmeria.entity.SysDictItem;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.ReportingPolicy;
import org.mapstruct.factory.Mappers;

/**
 * 字典项目对象转换器
 */
@Mapper(componentModel = "spring", unmappedTargetPolicy = ReportingPolicy.IGNORE)
public interface SysDictItemConvert {

    SysDictItemConvert INSTANCE = Mappers.getMapper(SysDictItemConvert.class);

    /**
     * DTO -> Entity
     */
    SysDictItem toEntity(SysDictItemDTO dto);

    /**
     * Entity -> DTO
     */
    SysDictItemDTO toDTO(SysDictItem entity);

    /**
     * Entity 列表 -> DTO 列表
     */
    List<SysDictItemDTO> toDTOList(List<SysDictItem> list);
}
