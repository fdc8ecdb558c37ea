package com.garmeria.convert;

import com.garmeria.dto.SysTenantUserDTO;
import com.garmeria.entity.SysTenantUser;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.ReportingPolicy;
import org.mapstruct.factory.Mappers;

/**
 * ════════════════════════════════════════════════════════════════════════════
 * SysTenantUserConvert —— 租户用户归属 Entity ↔ DTO 互转（MapStruct 编译期代码生成）
 * ════════════════════════════════════════════════════════════════════════════
 *
 * 【设计说明】
 *   同名直拷，无需 @Mapping。
 *
 * 【使用方式】
 *   直接注入使用：@Autowired private SysTenantUserConvert sysTenantUserConvert;
 */
@Mapper(
    componentModel = "spring",
    unmappedTargetPolicy = ReportingPolicy.IGNORE
)
public interface SysTenantUserConvert {

    SysTenantUserConvert INSTANCE = Mappers.getMapper(SysTenantUserConvert.class);

    /**
     * DTO → Entity
     * @param dto 前端传入的 SysTenantUserDTO
     * @return    可持久化的 SysTenantUser 实体
     */
    SysTenantUser toEntity(SysTenantUserDTO dto);

    /**
     * Entity → DTO
     * @param entity 查询数据库得到的 SysTenantUser 实体
     * @return       返回给前端的 SysTenantUserDTO
     */
    SysTenantUserDTO toDTO(SysTenantUser entity);

    /**
     * Entity 列表 → DTO 列表
     */
    List<SysTenantUserDTO> toDTOList(List<SysTenantUser> list);
}
