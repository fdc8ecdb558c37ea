/*
 * Stores and queries system log rows. Internal logs go through recordLog, which catches every
 * exception. Logs reported by other systems go through ingestOpenLog, which fills missing tenant,
 * user and type details from the current context and returns the new row id. Module listing and
 * log cleanup are limited to the caller's tenant unless the caller is a platform administrator.
 * The paged search runs through a dedicated mapper query with optional filters on the log columns.
 */
package com.garmeria.service.impl;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.garmeria.convert.SysLogConvert;
import com.garmeria.dto.OpenLogIngestRequest;
import com.garmeria.dto.OpenLogIngestResponse;
import com.garmeria.dto.PageResult;
import com.garmeria.dto.SysLogDTO;
import com.garmeria.entity.SysLog;
import com.garmeria.mapper.SysLogMapper;
import com.garmeria.service.AuthScopeService;
import com.garmeria.service.SysLogService;
import com.garmeria.spi.GarmeRiaTenantProvider;
import com.garmeria.spi.GarmeRiaUserProvider;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * 系统日志(SysLog)表服务实现类
 */
@Service
public class SysLogServiceImpl extends ServiceImpl<SysLogMapper, SysLog> implements SysLogService {

    private static final Logger log = LoggerFactory.getLogger(SysLogServiceImpl.class);

    private final SysLogConvert sysLogConvert;
    private final AuthScopeService authScopeService;
    private final GarmeRiaTenantProvider tenantProvider;
    private final GarmeRiaUserProvider userProvider;

    public SysLogServiceImpl(SysLogConvert sysLogConvert,
                             AuthScopeService authScopeService,
                             GarmeRiaTenantProvider tenantProvider,
                             GarmeRiaUserProvider userProvider) {
        this.sysLogConvert = sysLogConvert;
        this.authScopeService = authScopeService;
        this.tenantProvider = tenantProvider;
        this.userProvider = userProvider;
    }

    /** 按ID查找 */
    @Override
    public SysLogDTO findById(Serializable id) {
        return sysLogConvert.toDTO(super.getById(id));
    }

    /** 查找全部 */
    @Override
    public List<SysLogDTO> findAll() {
        return sysLogConvert.toDTOList(super.list());
    }

    /** 创建 */
    @Override
    public boolean create(SysLogDTO dto) {
        return super.save(sysLogConvert.toEntity(dto));
    }

    /** 修改 */
    @Override
    public boolean update(SysLogDTO dto) {
        return super.updateById(sysLogConvert.toEntity(dto));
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
        // Unchecked cast: a non-Wrapper argument fails with ClassCastException.
        return super.count((Wrapper<SysLog>) queryWrapper);
    }

    /** 记录日志（忽略租户行），失败只告警，不影响业务调用 */
    @Override
    public void recordLog(SysLogDTO logDto) {
        try {
            // Conversion and insert share one try block, so a failure in either is logged by
            // message only and the caller carries on.
            SysLog entity = sysLogConvert.toEntity(logDto);
            // A timestamp supplied by the caller is kept; the current time is filled in only when
            // none was given.
            if (entity.getCreatedAt() == null) {
                entity.setCreatedAt(LocalDateTime.now());
            }
            baseMapper.insert(entity);
        } catch (Exception e) {
            log.warn("记录日志失败: {}", e.getMessage());
        }
    }

    /** 外部系统上报的业务日志，log_type 缺省为 BIZ */
    @Override
    public OpenLogIngestResponse ingestOpenLog(OpenLogIngestRequest request) {
        SysLog entity = new SysLog();
        entity.setSourceSystem(request.getSourceSystem());
        // Values present in the request win. A missing tenant, user id or username falls back to
        // the current context, which may itself return null.
        entity.setTenantId(request.getTenantId() != null ? request.getTenantId() : tenantProvider.getCurrentTenantId());
        entity.setUserId(request.getUserId() != null ? request.getUserId() : userProvider.getCurrentUserId());
        entity.setUsername(request.getUsername() != null ? request.getUsername() : userProvider.getCurrentUsername());
        // A blank type such as "  " counts as missing and becomes BIZ.
        entity.setLogType(StringUtils.hasText(request.getLogType()) ? request.getLogType() : "BIZ");
        entity.setModuleName(request.getModuleName());
        entity.setActionName(request.getActionName());
        entity.setOperation(request.getOperation());
        entity.setMethod(request.getMethod());
        entity.setParams(request.getParams());
        // A missing status defaults to 1.
        entity.setStatus(request.getStatus() != null ? request.getStatus() : 1);
        entity.setIp(request.getIp());
        entity.setDuration(request.getDuration());
        // The creation time is always the server's current time, whatever the request holds.
        entity.setCreatedAt(LocalDateTime.now());
        baseMapper.insert(entity);
        OpenLogIngestResponse response = new OpenLogIngestResponse();
        // The response carries the id found on the entity after the insert.
        response.setId(entity.getId());
        return response;
    }

    @Override
    public List<String> listModules() {
        // Platform administrators pass null as the tenant argument; everyone else passes the
        // current tenant id.
        return baseMapper.selectDistinctModuleNames(
                authScopeService.isCurrentPlatformAdmin() ? null : tenantProvider.getCurrentTenantId());
    }

    /**
     * 分页查询。关联了 sys_tenant t，故列名均加 l. 前缀。
     */
    @Override
    public PageResult<List<SysLogDTO>> page(Integer pageNum,
                                            Integer pageSize,
                                            String username,
                                            String operation,
                                            Integer status,
                                            String logType,
                                            String moduleName,
                                            String sourceSystem,
                                            LocalDate startDate,
                                            LocalDate endDate) {
        // Missing or non-positive paging values fall back to page 1 and size 10.
        int current = pageNum == null || pageNum < 1 ? 1 : pageNum;
        int size = pageSize == null || pageSize < 1 ? 10 : pageSize;
        // Username and operation are substring matches, and the other filters are exact. Each
        // filter is added only when its value is present. The date range includes both end days: a
        // start and end on the same day give created_at at or after that day's midnight and before
        // the next midnight. Newest rows come first.
        QueryWrapper<SysLog> query = new QueryWrapper<SysLog>()
                .like(StringUtils.hasText(username), "l.username", username)
                .like(StringUtils.hasText(operation), "l.operation", operation)
                .eq(status != null, "l.status", status)
                .eq(StringUtils.hasText(logType), "l.log_type", logType)
                .eq(StringUtils.hasText(moduleName), "l.module_name", moduleName)
                .eq(StringUtils.hasText(sourceSystem), "l.source_system", sourceSystem)
                .ge(startDate != null, "l.created_at", startDate == null ? null : startDate.atStartOfDay())
                .lt(endDate != null, "l.created_at", endDate == null ? null : endDate.plusDays(1).atStartOfDay())
                .orderByDesc("l.created_at");
        IPage<SysLog> page = baseMapper.selectPageWithTenant(new Page<>(current, size), query);
        PageResult<List<SysLogDTO>> result = new PageResult<>();
        result.setTotal(page.getTotal());
        result.setRecords(sysLogConvert.toDTOList(page.getRecords()));
        return result;
    }

    /** 清空日志：平台管理员清空全部，其他用户只清当前租户 */
    @Override
    public boolean clean() {
        QueryWrapper<SysLog> query = new QueryWrapper<>();
        // Non-administrators get a tenant_id condition; administrators delete with an empty
        // wrapper.
        if (!authScopeService.isCurrentPlatformAdmin()) {
            query.eq("tenant_id", tenantProvider.getCurrentTenantId());
        }
        baseMapper.delete(query);
        // Returns true whatever number of rows was deleted.
        return true;
    }
}
