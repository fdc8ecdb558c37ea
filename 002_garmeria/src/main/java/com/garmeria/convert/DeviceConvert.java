/*
 * Declares the MapStruct mapping between Device and DeviceDTO, with a single-item mapping in each
 * direction and an entity-list mapping. The Spring component model lets the mapper be injected as
 * a bean. Target properties that have no matching source are left unset instead of being reported.
 */
package com.garmeria.convert;

import com.garmeria.dto.DeviceDTO;
import com.garmeria.entity.Device;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.ReportingPolicy;
import org.mapstruct.factory.Mappers;

/**
 * 设备对象转换器
 */
@Mapper(componentModel = "spring", unmappedTargetPolicy = ReportingPolicy.IGNORE)
public interface DeviceConvert {

    DeviceConvert INSTANCE = Mappers.getMapper(DeviceConvert.class);

    /**
     * DTO -> Entity
     */
    Device toEntity(DeviceDTO dto);

    /**
     * Entity -> DTO
     */
    DeviceDTO toDTO(Device entity);

    /**
     * Entity 列表 -> DTO 列表
     */
    List<DeviceDTO> toDTOList(List<Device> list);
}
