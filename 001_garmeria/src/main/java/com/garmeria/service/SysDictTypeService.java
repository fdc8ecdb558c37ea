package com.garmeria.service;

import com.garmeria.dto.PageResult;
import com.garmeria.dto.SysDictTypeDTO;

import java.util.List;

/**
 * System dictionary type service contract.
 */
public interface SysDictTypeService extends BaseService<SysDictTypeDTO> {

    /**
     * Pages dictionary types by code and name.
     *
     * @param pageNum page number
     * @param pageSize page size
     * @param typeCode dictionary code keyword
     * @param typeName dictionary name keyword
     * @return paged dictionary type result
     */
    PageResult<List<SysDictTypeDTO>> page(Integer pageNum, Integer pageSize, String typeCode, String typeName);
}
