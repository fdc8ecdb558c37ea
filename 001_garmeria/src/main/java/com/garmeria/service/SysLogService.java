/*
 * Adds log-specific operations to the generic CRUD contract: recording a log, ingesting open logs
 * with a response, listing module names, filtered paging and cleaning.
 */
package com.garmeria.service;

import com.garmeria.dto.OpenLogIngestRequest;
import com.garmeria.dto.OpenLogIngestResponse;
import com.garmeria.dto.PageResult;
import com.garmeria.dto.SysLogDTO;

import java.time.LocalDate;
import java.util.List;

public interface SysLogService extends BaseService<SysLogDTO> {

    void recordLog(SysLogDTO logDto);

    OpenLogIngestResponse ingestOpenLog(OpenLogIngestRequest request);

    List<String> listModules();

    /**
     * Each filter is a boxed or reference type, so each can be null; startDate and endDate are
     * LocalDate values with no time part.
     */
    PageResult<List<SysLogDTO>> page(
            Integer pageNum,
            Integer pageSize,
            String username,
            String operation,
            Integer status,
            String logType,
            String moduleName,
            String sourceSystem,
            LocalDate startDate,
            LocalDate endDate);

    boolean clean();
}
