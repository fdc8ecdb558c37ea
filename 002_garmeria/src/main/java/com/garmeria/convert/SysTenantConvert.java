package com.garmeria.convert;

import com.garmeria.dto.SysTenantDTO;
import com.garmeria.entity.SysTenant;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.ReportingPolicy;
import org.mapstruct.factory.Mappers;

/**
 * ════════════════════════════════════════════════════════════════════════════
 * SysTenantConvert —— 租户 Entity ↔ DTO 互转（MapStruct 编译期代码生成）
 * ════════════════════════════════════════════════════════════════════════════
 *
 * 【设计说明】
 *   DTO 与 Entity 字段同名，直接映射无需 @Mapping。
 *
 * 【使用方式】
 *   直接注入使用：@Autowired private SysTenantConvert sysTenantConvert;
 */
@Mapper(
    componentModel = "spring",
    unmappedTargetPolicy = ReportingPolicy.IGNORE
)
public interface SysTenantConvert {

    SysTenantConvert INSTANCE = Mappers.getMapper(SysTenantConvert.class);

    /**
     * DTO → Entity
     * @param dto 前端传入的 SysTenantDTO
     * @return    可持久化的 SysTenant 实体
     */
    SysTenant toEntity(SysTenantDTO dto);

    /**
     * Entity → DTO
     * @param entity 查询数据库得到的 SysTenant 实体
     * @return       返回给前端的 SysTenantDTO
     */
    SysTenantDTO toDTO(SysTenant entity);

    /**
     * Entity 列表 → DTO 列表
     */
    List<SysTenantDTO> toDTOList(List<SysTenant> list);
}
