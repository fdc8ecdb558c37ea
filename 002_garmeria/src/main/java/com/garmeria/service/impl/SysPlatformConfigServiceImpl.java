/*
 * Keeps the platform configuration as a single database row with a JSON copy in Redis, and stores
 * uploaded assets on local disk. getConfig serves the cached JSON when it parses. Otherwise it
 * copies the lowest-id row into a PlatformConfigVO and writes that back to Redis. create, update
 * and deleteById each delete the cache key after their write returns, so the next getConfig
 * reloads from the database. update and updateConfig treat the table as one row: they insert when
 * it is empty and otherwise overwrite the row with the smallest id. uploadAsset writes a file
 * under a random name and returns its URL under STATIC_URL_PREFIX.
 */
package com.garmeria.service.impl;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garmeria.common.RedisKeys;
import com.garmeria.config.properties.GarmeRiaProperties;
import com.garmeria.convert.SysPlatformConfigConvert;
import com.garmeria.dto.PlatformConfigVO;
import com.garmeria.dto.SysPlatformConfigDTO;
import com.garmeria.entity.SysPlatformConfig;
import com.garmeria.mapper.SysPlatformConfigMapper;
import com.garmeria.service.SysPlatformConfigService;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * 平台配置(SysPlatformConfig)服务实现类：单行配置，Redis 缓存；上传的资源存本地目录，
 * 由 StaticAssetWebConfig 以 /sys/api/static/** 提供访问。
 */
@Service
public class SysPlatformConfigServiceImpl extends ServiceImpl<SysPlatformConfigMapper, SysPlatformConfig>
        implements SysPlatformConfigService {

    private static final Logger log = LoggerFactory.getLogger(SysPlatformConfigServiceImpl.class);

    private static final String STATIC_URL_PREFIX = "/sys/api/static/";

    private final SysPlatformConfigConvert sysPlatformConfigConvert;
    private final StringRedisTemplate stringRedisTemplate;
    private final ObjectMapper objectMapper;
    /**
     * Read once at construction from the same property StaticAssetWebConfig reads, so the files
     * written here are the ones served there.
     */
    private final String uploadDir;

    public SysPlatformConfigServiceImpl(SysPlatformConfigConvert sysPlatformConfigConvert,
                                        StringRedisTemplate stringRedisTemplate,
                                        ObjectMapper objectMapper,
                                        GarmeRiaProperties properties) {
        this.sysPlatformConfigConvert = sysPlatformConfigConvert;
        this.stringRedisTemplate = stringRedisTemplate;
        this.objectMapper = objectMapper;
        this.uploadDir = properties.getApp().getUploadDir();
    }

    /** 按ID查找 */
    @Override
    public SysPlatformConfigDTO findById(Serializable id) {
        return sysPlatformConfigConvert.toDTO(super.getById(id));
    }

    /** 查找全部 */
    @Override
    public List<SysPlatformConfigDTO> findAll() {
        return sysPlatformConfigConvert.toDTOList(super.list());
    }

    /** 创建 */
    @Override
    public boolean create(SysPlatformConfigDTO dto) {
        boolean saved = super.save(sysPlatformConfigConvert.toEntity(dto));
        // The cache is evicted once save returns, whether it returned true or false; if save
        // throws, this line is not reached.
        evictCache();
        return saved;
    }

    /** 修改：没有配置行时新增，有则更新唯一的那一行 */
    @Override
    public boolean update(SysPlatformConfigDTO dto) {
        SysPlatformConfig entity = sysPlatformConfigConvert.toEntity(dto);
        // The DTO's own id is ignored. The entity is pointed at the lowest-id row, so when several
        // rows exist, only that one is changed.
        SysPlatformConfig existing = firstRow();
        boolean result;
        if (existing == null) {
            result = super.save(entity);
        } else {
            entity.setId(existing.getId());
            result = super.updateById(entity);
        }
        evictCache();
        return result;
    }

    /** 按ID删除 */
    @Override
    public boolean deleteById(Serializable id) {
        boolean removed = super.removeById(id);
        evictCache();
        return removed;
    }

    /** 统计 */
    @Override
    @SuppressWarnings("unchecked")
    public long countAll(Object queryWrapper) {
        return super.count((Wrapper<SysPlatformConfig>) queryWrapper);
    }

    /** 读取平台配置（缓存优先）；没有配置行时返回空对象 */
    @Override
    public PlatformConfigVO getConfig() {
        String key = RedisKeys.platformConfigKey();
        // A cache hit that parses returns without touching the database. A value that fails to
        // parse is logged, treated as a miss, and overwritten below.
        String cached = stringRedisTemplate.opsForValue().get(key);
        if (cached != null) {
            try {
                return objectMapper.readValue(cached, PlatformConfigVO.class);
            } catch (Exception e) {
                log.warn("平台配置缓存解析失败: {}", e.getMessage());
            }
        }
        // When the table is empty, an empty VO is built and cached anyway, so later calls return
        // it from Redis until a write evicts it.
        PlatformConfigVO vo = new PlatformConfigVO();
        SysPlatformConfig entity = firstRow();
        if (entity != null) {
            // BeanUtils copies properties that match by name and have compatible types; VO fields
            // with no counterpart on the entity stay unset.
            BeanUtils.copyProperties(entity, vo);
        }
        try {
            // No expiry is given, so the entry lasts until evictCache runs. A failed write is only
            // logged, and the freshly built VO is still returned.
            stringRedisTemplate.opsForValue().set(key, objectMapper.writeValueAsString(vo));
        } catch (Exception e) {
            log.warn("平台配置缓存写入失败: {}", e.getMessage());
        }
        return vo;
    }

    @Override
    public boolean updateConfig(SysPlatformConfigDTO config) {
        // Runs the same upsert as update, including the cache eviction.
        return update(config);
    }

    /** 保存上传文件到 garmeria.app.upload-dir，返回 /sys/api/static/{生成的文件名} */
    @Override
    public String uploadAsset(MultipartFile file) {
        // The extension comes from the client's file name and is kept, lowercased, only if it is
        // purely ASCII letters and digits. For example, "Logo.PNG" gives ".png", "a.tar.gz" gives
        // ".gz", and a name with no dot gets no extension at all.
        String extension = StringUtils.getFilenameExtension(file.getOriginalFilename());
        // A UUID without hyphens is 32 hex characters, so the client's file name never becomes
        // part of the path on disk.
        String fileName = UUID.randomUUID().toString().replace("-", "")
                + (extension != null && extension.matches("[A-Za-z0-9]+") ? "." + extension.toLowerCase() : "");
        try {
            Path dir = Paths.get(uploadDir).toAbsolutePath().normalize();
            // createDirectories also succeeds when the directory already exists, so every upload
            // can call it.
            Files.createDirectories(dir);
            file.transferTo(dir.resolve(fileName));
        } catch (IOException e) {
            // IOException is rethrown unchecked, keeping the original as the cause and its message
            // in the text.
            throw new IllegalStateException("文件上传失败: " + e.getMessage(), e);
        }
        return STATIC_URL_PREFIX + fileName;
    }

    /**
     * Orders by id and appends LIMIT 1. Passing false to getOne means it returns null instead of
     * throwing when nothing matches.
     */
    private SysPlatformConfig firstRow() {
        return super.getOne(new LambdaQueryWrapper<SysPlatformConfig>()
                .orderByAsc(SysPlatformConfig::getId)
                .last("LIMIT 1"), false);
    }

    /**
     * Removing the key forces the next getConfig to rebuild the value from the database.
     */
    private void evictCache() {
        stringRedisTemplate.delete(RedisKeys.platformConfigKey());
    }
}
