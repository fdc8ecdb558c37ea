package com.garmeria.service;

import com.garmeria.dto.SysDictItemDTO;

import java.util.List;

/**
 * System dictionary item service contract.
 */
public interface SysDictItemService extends BaseService<SysDictItemDTO> {

    /**
     * Loads dictionary items by dictionary type code.
     *
     * @param typeCode dictionary type code
     * @return dictionary items
     */
    List<SysDictItemDTO> getItemsByTypeCode(String typeCode);
}
