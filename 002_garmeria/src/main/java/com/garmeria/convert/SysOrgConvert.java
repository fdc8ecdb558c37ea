/*
 * Declares the MapStruct mapping between SysOrg and SysOrgDTO, covering a single object in each
 * direction and an entity list to a DTO list. Spring injection is enabled, and unmatched target
 * properties are ignored.
 */
package com.garmeria.convert;

import com.garmeria.dto.SysOrgDTO;
import com.garmeria.entity.SysOrg;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.ReportingPolicy;
import org.mapstruct.factory.Mappers;

/**
 * 组织对象转换器
 */
@Mapper(componentModel = "spring", unmappedTargetPolicy = ReportingPolicy.IGNORE)
public interface SysOrgConvert {

    SysOrgConvert INSTANCE = Mappers.getMapper(SysOrgConvert.class);

    /**
     * DTO -> Entity
     */
    SysOrg toEntity(SysOrgDTO dto);

    /**
     * Entity -> DTO
     */
    SysOrgDTO toDTO(SysOrg entity);

    /**
     * Entity 列表 -> DTO 列表
     */
    List<SysOrgDTO> toDTOList(List<SysOrg> list);
}
