/*
 * Declares the MapStruct mapping between SysPlatformConfig and SysPlatformConfigDTO, with one
 * conversion in each direction and a list conversion from entities. The mapper is exposed as a
 * Spring bean, and target properties without a source are ignored rather than reported.
 */
package com.garmeria.convert;

import com.garmeria.dto.SysPlatformConfigDTO;
import com.garmeria.entity.SysPlatformConfig;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.ReportingPolicy;
import org.mapstruct.factory.Mappers;

/**
 * 平台配置对象转换器
 */
@Mapper(componentModel = "spring", unmappedTargetPolicy = ReportingPolicy.IGNORE)
public interface SysPlatformConfigConvert {

    /**
     * Mappers.getMapper loads and instantiates the class named SysPlatformConfigConvertImpl in
     * this package, giving an instance that can be used without Spring.
     */
    SysPlatformConfigConvert INSTANCE = Mappers.getMapper(SysPlatformConfigConvert.class);

    /**
     * DTO -> Entity
     */
    SysPlatformConfig toEntity(SysPlatformConfigDTO dto);

    /**
     * Entity -> DTO
     */
    SysPlatformConfigDTO toDTO(SysPlatformConfig entity);

    /**
     * Entity 列表 -> DTO 列表
     */
    List<SysPlatformConfigDTO> toDTOList(List<SysPlatformConfig> list);
}
