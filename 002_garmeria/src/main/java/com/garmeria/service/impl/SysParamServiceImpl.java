/*
 * Manages system parameters and mirrors each one into a Redis hash per key, holding the value and,
 * when set, the type. getParamValue reads the database directly. getCachedParamValue reads the
 * hash first, and on a miss loads the row and writes the hash back. It stores an empty marker for
 * absent or null values so later misses skip the database. The plain create, update and delete
 * methods leave the cache alone; it is refreshed through syncParamToCache, deleteParamCache or
 * syncAllToCache.
 */
package com.garmeria.service.impl;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.garmeria.common.RedisKeys;
import com.garmeria.convert.SysParamConvert;
import com.garmeria.dto.PageResult;
import com.garmeria.dto.SysParamQueryDTO;
import com.garmeria.dto.SysParamVO;
import com.garmeria.entity.SysParam;
import com.garmeria.mapper.SysParamMapper;
import com.garmeria.service.SysParamService;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * 系统参数(SysParam)表服务实现类；缓存为 Redis 哈希 sys:param:{key} (value/type)。
 */
@Service
public class SysParamServiceImpl extends ServiceImpl<SysParamMapper, SysParam> implements SysParamService {

    private static final Logger log = LoggerFactory.getLogger(SysParamServiceImpl.class);

    private final SysParamConvert sysParamConvert;
    private final StringRedisTemplate stringRedisTemplate;

    public SysParamServiceImpl(SysParamConvert sysParamConvert, StringRedisTemplate stringRedisTemplate) {
        this.sysParamConvert = sysParamConvert;
        this.stringRedisTemplate = stringRedisTemplate;
    }

    /** 按ID查找 */
    @Override
    public SysParamVO findById(Serializable id) {
        return sysParamConvert.toDTO(super.getById(id));
    }

    /** 查找全部 */
    @Override
    public List<SysParamVO> findAll() {
        return sysParamConvert.toDTOList(super.list());
    }

    /** 创建 */
    @Override
    public boolean create(SysParamVO vo) {
        return super.save(sysParamConvert.toEntity(vo));
    }

    /** 修改 */
    @Override
    public boolean update(SysParamVO vo) {
        return super.updateById(sysParamConvert.toEntity(vo));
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
        return super.count((Wrapper<SysParam>) queryWrapper);
    }

    @Override
    public PageResult<List<SysParamVO>> page(SysParamQueryDTO queryDto) {
        // Missing or non-positive paging values fall back to page 1 and size 10. Key and
        // description are substring filters applied only when non-blank, and results are sorted by
        // key.
        int current = queryDto.getCurrent() == null || queryDto.getCurrent() < 1 ? 1 : queryDto.getCurrent();
        int size = queryDto.getSize() == null || queryDto.getSize() < 1 ? 10 : queryDto.getSize();
        LambdaQueryWrapper<SysParam> query = new LambdaQueryWrapper<SysParam>()
                .like(StringUtils.hasText(queryDto.getParamKey()), SysParam::getParamKey, queryDto.getParamKey())
                .like(StringUtils.hasText(queryDto.getDescription()), SysParam::getDescription, queryDto.getDescription())
                .orderByAsc(SysParam::getParamKey);
        Page<SysParam> page = super.page(new Page<>(current, size), query);
        PageResult<List<SysParamVO>> result = new PageResult<>();
        result.setTotal(page.getTotal());
        result.setRecords(sysParamConvert.toDTOList(page.getRecords()));
        return result;
    }

    /** 直接读库 */
    @Override
    public String getParamValue(String paramKey, String defaultValue) {
        SysParam param = findByKey(paramKey);
        // Both a missing row and a null value yield the default.
        return param == null || param.getParamValue() == null ? defaultValue : param.getParamValue();
    }

    /** 先读缓存，未命中读库并回写缓存（不存在时写空标记） */
    @Override
    public String getCachedParamValue(String paramKey, String defaultValue) {
        // Only the value field is read; null means the hash or that field is absent.
        Object cached = stringRedisTemplate.opsForHash()
                .get(RedisKeys.sysParamKey(paramKey), RedisKeys.SYS_PARAM_FIELD_VALUE);
        String value;
        if (cached != null) {
            value = cached.toString();
        } else {
            SysParam param = findByKey(paramKey);
            // The hash is written on the miss, so the next call is a hit. For example, a key
            // absent from the table stores the marker, and this call and later ones return the
            // default without a query.
            writeCache(paramKey, param);
            value = param == null || param.getParamValue() == null ? RedisKeys.CACHE_EMPTY_MARKER : param.getParamValue();
        }
        // A value equal to the marker, whether cached or just loaded, is turned into the default.
        return RedisKeys.CACHE_EMPTY_MARKER.equals(value) ? defaultValue : value;
    }

    /** 以库中记录为准刷新该参数的缓存 */
    @Override
    public void syncParamToCache(SysParamVO param) {
        if (param == null) {
            return;
        }
        // The lookup prefers the id and falls back to the key, so the cache is rewritten from the
        // stored row rather than from the argument.
        SysParam stored = param.getParamId() != null ? super.getById(param.getParamId()) : findByKey(param.getParamKey());
        // If the row is gone, the argument's key is used and the marker is written, so later
        // cached reads return the default.
        String paramKey = stored != null ? stored.getParamKey() : param.getParamKey();
        if (paramKey != null) {
            writeCache(paramKey, stored);
        }
    }

    @Override
    public void deleteParamCache(String paramKey) {
        if (paramKey != null) {
            stringRedisTemplate.delete(RedisKeys.sysParamKey(paramKey));
        }
    }

    @Override
    public void syncAllToCache() {
        // Writes each row that has a key; the logged count also includes rows skipped for a null
        // key.
        List<SysParam> params = super.list();
        for (SysParam param : params) {
            if (param.getParamKey() != null) {
                writeCache(param.getParamKey(), param);
            }
        }
        log.info("系统参数已同步到缓存: {} 条", params.size());
    }

    private SysParam findByKey(String paramKey) {
        if (paramKey == null) {
            return null;
        }
        // Passing false makes getOne return one match instead of throwing when several rows share
        // the key.
        return super.getOne(new LambdaQueryWrapper<SysParam>().eq(SysParam::getParamKey, paramKey), false);
    }

    private void writeCache(String paramKey, SysParam param) {
        String cacheKey = RedisKeys.sysParamKey(paramKey);
        Map<String, String> fields = new HashMap<>();
        fields.put(RedisKeys.SYS_PARAM_FIELD_VALUE,
                param == null || param.getParamValue() == null ? RedisKeys.CACHE_EMPTY_MARKER : param.getParamValue());
        if (param != null && param.getParamType() != null) {
            fields.put(RedisKeys.SYS_PARAM_FIELD_TYPE, param.getParamType());
        }
        // The old hash is deleted before putAll so a type field from an earlier write does not
        // survive when the row now has no type. The hash is stored without expiry.
        stringRedisTemplate.delete(cacheKey);
        stringRedisTemplate.opsForHash().putAll(cacheKey, fields);
    }
}
