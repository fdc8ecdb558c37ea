/*
 * Provides create, read, update, delete and paged search over dictionary types by delegating to
 * the MyBatis-Plus base service. Entities are mapped to DTOs through the injected converter. The
 * paged search returns the total and one page of converted records.
 */
package com.garmeria.service.impl;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.garmeria.convert.SysDictTypeConvert;
import com.garmeria.dto.PageResult;
import com.garmeria.dto.SysDictTypeDTO;
import com.garmeria.entity.SysDictType;
import com.garmeria.mapper.SysDictTypeMapper;
import com.garmeria.service.SysDictTypeService;

import java.io.Serializable;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * 字典类型(SysDictType)表服务实现类
 */
@Service
public class SysDictTypeServiceImpl extends ServiceImpl<SysDictTypeMapper, SysDictType> implements SysDictTypeService {

    private final SysDictTypeConvert sysDictTypeConvert;

    public SysDictTypeServiceImpl(SysDictTypeConvert sysDictTypeConvert) {
        this.sysDictTypeConvert = sysDictTypeConvert;
    }

    /** 按ID查找 */
    @Override
    public SysDictTypeDTO findById(Serializable id) {
        return sysDictTypeConvert.toDTO(super.getById(id));
    }

    /** 查找全部 */
    @Override
    public List<SysDictTypeDTO> findAll() {
        return sysDictTypeConvert.toDTOList(super.list());
    }

    /** 创建 */
    @Override
    public boolean create(SysDictTypeDTO dto) {
        return super.save(sysDictTypeConvert.toEntity(dto));
    }

    /** 修改 */
    @Override
    public boolean update(SysDictTypeDTO dto) {
        return super.updateById(sysDictTypeConvert.toEntity(dto));
    }

    /** 按ID删除 */
    @Override
    public boolean deleteById(Serializable id) {
        return super.removeById(id);
    }

    /** 统计 */
    @Override
    @SuppressWarnings("unchecked")
    public long countAll(Object queryWrapper) {
        // Unchecked cast: anything that is not a Wrapper fails with ClassCastException, while null
        // passes the cast unchanged.
        return super.count((Wrapper<SysDictType>) queryWrapper);
    }

    /** 分页查询 */
    @Override
    public PageResult<List<SysDictTypeDTO>> page(Integer pageNum, Integer pageSize, String typeCode, String typeName) {
        // Missing or non-positive paging values fall back to page 1 and size 10. For example,
        // pageNum 0 with pageSize null reads page 1 with 10 rows.
        int current = pageNum == null || pageNum < 1 ? 1 : pageNum;
        int size = pageSize == null || pageSize < 1 ? 10 : pageSize;
        // Each filter is a substring match added only when its text is non-blank, so blank or null
        // filters list every type. Ordering by id keeps page boundaries stable.
        LambdaQueryWrapper<SysDictType> query = new LambdaQueryWrapper<SysDictType>()
                .like(StringUtils.hasText(typeCode), SysDictType::getTypeCode, typeCode)
                .like(StringUtils.hasText(typeName), SysDictType::getTypeName, typeName)
                .orderByAsc(SysDictType::getDictTypeId);
        Page<SysDictType> page = super.page(new Page<>(current, size), query);
        PageResult<List<SysDictTypeDTO>> result = new PageResult<>();
        // The total covers all matching rows, not just this page.
        result.setTotal(page.getTotal());
        result.setRecords(sysDictTypeConvert.toDTOList(page.getRecords()));
        return result;
    }
}
