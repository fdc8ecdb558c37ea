package com.garmeria.convert;

import com.garmeria.dto.SysUserDTO;
import com.garmeria.entity.SysUser;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.ReportingPolicy;
import org.mapstruct.factory.Mappers;

/**
 * ════════════════════════════════════════════════════════════════════════════
 * SysUserConvert —— 用户 Entity ↔ DTO 互转（MapStruct 编译期代码生成）
 * ════════════════════════════════════════════════════════════════════════════
 *
 * 【设计说明】
 *   SysUser 是本模块最复杂的转换：
 *   1. password ↔ passwordHash 字段名不同，需 @Mapping 显式映射
 *   2. memberships 和 roles 是嵌套对象列表，复用已有的 SysTenantUser/SysRole Convert
 *
 * 【使用方式】
 *   直接注入使用：@Autowired private SysUserConvert sysUserConvert;
 */
@Mapper(
    componentModel = "spring",
    // 复用已有的 SysTenantUserConvert 和 SysRoleConvert
    // 当 SysUser 实体包含 SysTenantUser 或 SysRole 对象时，自动调用对应的转换方法
    uses = {SysTenantUserConvert.class, SysRoleConvert.class},
    // password 不进入响应 DTO（在 toDTO 方法上单独 ignore）
    unmappedTargetPolicy = ReportingPolicy.IGNORE
)
public interface SysUserConvert {

    SysUserConvert INSTANCE = Mappers.getMapper(SysUserConvert.class);

    /**
     * DTO → Entity
     *
     * 注意：password 字段通过 @Mapping 映射到 passwordHash 字段。
     * @Mapping 优先级高于同名直拷规则，会明确指定源字段和目标字段的映射关系。
     *
     * @param dto 前端传入的 SysUserDTO
     * @return    可持久化的 SysUser 实体
     */
    @Mapping(target = "passwordHash", source = "password")  // DTO.password → Entity.passwordHash
    SysUser toEntity(SysUserDTO dto);

    /**
     * Entity → DTO
     *
     * 注意：password 字段不应该返回给前端。
     * @Mapping(target = "password", ignore = true) 使生成的 toDTO 方法跳过 password 字段，
     * 保持 null，不序列化到 JSON。
     *
     * @param entity 查询数据库得到的 SysUser 实体
     * @return       返回给前端的 SysUserDTO（不含密码）
     */
    @Mapping(target = "password", ignore = true)    // 密码不返回给前端
    SysUserDTO toDTO(SysUser entity);

    /**
     * Entity 列表 → DTO 列表
     */
    List<SysUserDTO> toDTOList(List<SysUser> list);
}
