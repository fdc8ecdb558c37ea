/*
 * Declares the MapStruct mapping between SysDictType and SysDictTypeDTO, with a conversion in each
 * direction and a list of entities to DTOs. The mapper is wired as a Spring bean, and target
 * properties without a source are ignored without warnings.
 */
package com.garmeria.convert;

import com.garmeria.dto.SysDictTypeDTO;
import com.garmeria.entity.SysDictType;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.ReportingPolicy;
import org.mapstruct.factory.Mappers;

/**
 * 字典类型对象转换器
 */
@Mapper(componentModel = "spring", unmappedTargetPolicy = ReportingPolicy.IGNORE)
public interface SysDictTypeConvert {

    SysDictTypeConvert INSTANCE = Mappers.getMapper(SysDictTypeConvert.class);

    /**
     * DTO -> Entity
     */
    SysDictType toEntity(SysDictTypeDTO dto);

    /**
     * Entity -> DTO
     */
    SysDictTypeDTO toDTO(SysDictType entity);

    /**
     * Entity 列表 -> DTO 列表
     */
    List<SysDictTypeDTO> toDTOList(List<SysDictType> list);
}
