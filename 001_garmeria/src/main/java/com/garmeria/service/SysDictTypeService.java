package com.garmeria.service;

import com.garmeria.dto.PageResult;
import com.garmeria.dto.SysDictTypeDTO;

import java.util.List;

/**
 * System dictionary type service contract.
 */
public interface SysDictTypeService extends BaseService<SysDictTypeDTO> {

    /**
     * Pages dictionary types by name and code.
     *
     * @param pageNum page number
     * @param pageSize page size
     * @param name dictionary name keyword
     * @param code dictionary code keyword
     * @return paged dictionary type result
     */
    PageResult<List<SysDictTypeDTO>> page(Integer pageNum, Integer pageSize, String name, String code);
}
