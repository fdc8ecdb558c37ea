/*
 * Declares the MapStruct mapping between SysPermission and SysPermissionDTO, with one conversion
 * per direction and a list conversion from entities. The mapper is a Spring bean, and unmatched
 * target properties are silently ignored.
 */
package com.garmeria.convert;

import com.garmeria.dto.SysPermissionDTO;
import com.garmeria.entity.SysPermission;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.ReportingPolicy;
import org.mapstruct.factory.Mappers;

/**
 * 权限对象转换器
 */
@Mapper(componentModel = "spring", unmappedTargetPolicy = ReportingPolicy.IGNORE)
public interface SysPermissionConvert {

    SysPermissionConvert INSTANCE = Mappers.getMapper(SysPermissionConvert.class);

    /**
     * DTO -> Entity
     */
    SysPermission toEntity(SysPermissionDTO dto);

    /**
     * Entity -> DTO
     */
    SysPermissionDTO toDTO(SysPermission entity);

    /**
     * Entity 列表 -> DTO 列表
     */
    List<SysPermissionDTO> toDTOList(List<SysPermission> list);
}
