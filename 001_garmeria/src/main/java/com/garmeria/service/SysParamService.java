/*
 * Adds query-object paging and lookups by key to the CRUD contract, plus separate methods for
 * reading a cached value and syncing or deleting cache entries.
 */
package com.garmeria.service;

import com.garmeria.dto.PageResult;
import com.garmeria.dto.SysParamQueryDTO;
import com.garmeria.dto.SysParamVO;

import java.util.List;

public interface SysParamService extends BaseService<SysParamVO> {

    PageResult<List<SysParamVO>> page(SysParamQueryDTO queryDto);

    /**
     * Both value getters take a String defaultValue alongside the key.
     */
    String getParamValue(String paramKey, String defaultValue);

    String getCachedParamValue(String paramKey, String defaultValue);

    void syncParamToCache(SysParamVO param);

    void deleteParamCache(String paramKey);

    void syncAllToCache();
}
