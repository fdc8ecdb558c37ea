/*
 * Manages dictionary items and serves the active items of one type code from a Redis string keyed
 * by that code. A lookup fills the cache from the database on a miss. It stores an empty marker
 * when the type has no active items. Create, update and delete evict the keys of the affected type
 * codes so the next lookup reloads them.
 */
package com.garmeria.service.impl;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garmeria.common.RedisKeys;
import com.garmeria.convert.SysDictItemConvert;
import com.garmeria.dto.SysDictItemDTO;
import com.garmeria.entity.SysDictItem;
import com.garmeria.mapper.SysDictItemMapper;
import com.garmeria.service.SysDictItemService;

import java.io.Serializable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

/**
 * 字典项(SysDictItem)表服务实现类，按类型编码缓存到 Redis
 */
@Service
public class SysDictItemServiceImpl extends ServiceImpl<SysDictItemMapper, SysDictItem> implements SysDictItemService {

    private static final Logger log = LoggerFactory.getLogger(SysDictItemServiceImpl.class);

    private final SysDictItemConvert sysDictItemConvert;
    private final StringRedisTemplate stringRedisTemplate;
    private final ObjectMapper objectMapper;

    public SysDictItemServiceImpl(SysDictItemConvert sysDictItemConvert,
                                  StringRedisTemplate stringRedisTemplate,
                                  ObjectMapper objectMapper) {
        this.sysDictItemConvert = sysDictItemConvert;
        this.stringRedisTemplate = stringRedisTemplate;
        this.objectMapper = objectMapper;
    }

    /** 按ID查找 */
    @Override
    public SysDictItemDTO findById(Serializable id) {
        return sysDictItemConvert.toDTO(super.getById(id));
    }

    /** 查找全部 */
    @Override
    public List<SysDictItemDTO> findAll() {
        return sysDictItemConvert.toDTOList(super.list());
    }

    /** 创建 */
    @Override
    public boolean create(SysDictItemDTO dto) {
        // Eviction happens only after a successful insert, and only for the type code in the DTO.
        boolean saved = super.save(sysDictItemConvert.toEntity(dto));
        if (saved) {
            evictCache(dto.getTypeCode());
        }
        return saved;
    }

    /** 修改（类型编码变化时新旧缓存都清除） */
    @Override
    public boolean update(SysDictItemDTO dto) {
        // The existing row is read before the write so its type code is still known. Moving an
        // item from type "color" to "size" therefore evicts both keys. A DTO without an id skips
        // the read.
        SysDictItem old = dto.getDictItemId() == null ? null : super.getById(dto.getDictItemId());
        boolean updated = super.updateById(sysDictItemConvert.toEntity(dto));
        if (updated) {
            evictCache(dto.getTypeCode());
            if (old != null) {
                evictCache(old.getTypeCode());
            }
        }
        return updated;
    }

    /** 按ID删除 */
    @Override
    public boolean deleteById(Serializable id) {
        // The row is fetched first because its type code is needed for eviction once it is
        // removed; an unknown id evicts nothing.
        SysDictItem old = super.getById(id);
        boolean removed = super.removeById(id);
        if (removed && old != null) {
            evictCache(old.getTypeCode());
        }
        return removed;
    }

    /** 统计 */
    @Override
    @SuppressWarnings("unchecked")
    public long countAll(Object queryWrapper) {
        return super.count((Wrapper<SysDictItem>) queryWrapper);
    }

    @Override
    public List<SysDictItemDTO> getItemsByTypeCode(String typeCode) {
        String key = RedisKeys.sysDictKey(typeCode);
        String cached = stringRedisTemplate.opsForValue().get(key);
        // A cached empty marker answers with an empty list without querying the database.
        if (RedisKeys.CACHE_EMPTY_MARKER.equals(cached)) {
            return List.of();
        }
        // Invalid JSON is logged and treated as a miss, falling through to the query below.
        if (cached != null) {
            try {
                return objectMapper.readValue(cached, new TypeReference<List<SysDictItemDTO>>() { });
            } catch (Exception e) {
                log.warn("字典缓存解析失败, key={}: {}", key, e.getMessage());
            }
        }
        // Only items with status 1 that are not deleted are cached, ordered by sortOrder and then
        // id.
        List<SysDictItemDTO> items = sysDictItemConvert.toDTOList(super.list(new LambdaQueryWrapper<SysDictItem>()
                .eq(SysDictItem::getTypeCode, typeCode)
                .eq(SysDictItem::getStatus, 1)
                .eq(SysDictItem::getIsDeleted, 0)
                .orderByAsc(SysDictItem::getSortOrder)
                .orderByAsc(SysDictItem::getDictItemId)));
        // The value is stored without expiry, so it stays until a write method evicts it. A write
        // failure is logged, and the loaded items are still returned.
        try {
            stringRedisTemplate.opsForValue().set(key,
                    items.isEmpty() ? RedisKeys.CACHE_EMPTY_MARKER : objectMapper.writeValueAsString(items));
        } catch (Exception e) {
            log.warn("字典缓存写入失败, key={}: {}", key, e.getMessage());
        }
        return items;
    }

    private void evictCache(String typeCode) {
        // A null type code maps to no key, so nothing is deleted.
        if (typeCode != null) {
            stringRedisTemplate.delete(RedisKeys.sysDictKey(typeCode));
        }
    }
}
