package com.garmeria.convert;

import com.garmeria.dto.SysRoleDTO;
import com.garmeria.entity.SysRole;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.ReportingPolicy;
import org.mapstruct.factory.Mappers;

/**
 * ════════════════════════════════════════════════════════════════════════════
 * SysRoleConvert —— 角色 Entity ↔ DTO 互转（MapStruct 编译期代码生成）
 * ════════════════════════════════════════════════════════════════════════════
 *
 * 【设计说明】
 *   字段同名直拷，无需 @Mapping。
 *
 * 【使用方式】
 *   直接注入使用：@Autowired private SysRoleConvert sysRoleConvert;
 *   或使用静态实例：SysRoleConvert.INSTANCE
 */
@Mapper(
    componentModel = "spring",
    // unmappedTargetPolicy：对"目标字段无源头"的字段的策略
    // 默认 WARN（编译警告），IGNORE 表示静默忽略
    unmappedTargetPolicy = ReportingPolicy.IGNORE
)
public interface SysRoleConvert {

    /**
     * 静态实例：提供无需依赖注入的直接调用入口。
     * Mappers.getMapper() 加载 MapStruct 在编译期生成的实现类，
     * 不依赖 Spring 容器，可在测试代码或工具类中直接使用。
     */
    SysRoleConvert INSTANCE = Mappers.getMapper(SysRoleConvert.class);

    /**
     * DTO → Entity
     * @param dto 前端传入的 SysRoleDTO
     * @return    可持久化的 SysRole 实体
     */
    SysRole toEntity(SysRoleDTO dto);

    /**
     * Entity → DTO
     * @param entity 查询数据库得到的 SysRole 实体
     * @return       返回给前端的 SysRoleDTO
     */
    SysRoleDTO toDTO(SysRole entity);

    /**
     * Entity 列表 → DTO 列表
     * MapStruct 识别到是 List<Entity> → List<DTO> 的转换，自动遍历调用 toDTO。
     */
    List<SysRoleDTO> toDTOList(List<SysRole> list);
}
