/*
 * Exposes create, read, update, delete and count for device rows by delegating to the MyBatis-Plus
 * base service. Reads convert the entity result to DTOs through the injected converter. Writes
 * convert the DTO to an entity first, and each returns the base service's boolean outcome.
 */
package com.garmeria.service.impl;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.garmeria.convert.DeviceConvert;
import com.garmeria.dto.DeviceDTO;
import com.garmeria.entity.Device;
import com.garmeria.mapper.DeviceMapper;
import com.garmeria.service.DeviceService;

import java.io.Serializable;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * 设备(device_info)表服务实现类
 */
@Service
public class DeviceServiceImpl extends ServiceImpl<DeviceMapper, Device> implements DeviceService {

    private final DeviceConvert deviceConvert;

    public DeviceServiceImpl(DeviceConvert deviceConvert) {
        this.deviceConvert = deviceConvert;
    }

    /** 按ID查找 */
    @Override
    public DeviceDTO findById(Serializable id) {
        return deviceConvert.toDTO(super.getById(id));
    }

    /** 查找全部 */
    @Override
    public List<DeviceDTO> findAll() {
        return deviceConvert.toDTOList(super.list());
    }

    /** 创建 */
    @Override
    public boolean create(DeviceDTO dto) {
        return super.save(deviceConvert.toEntity(dto));
    }

    /** 修改 */
    @Override
    public boolean update(DeviceDTO dto) {
        // The converted entity must carry the row id, because updateById finds the row by it.
        return super.updateById(deviceConvert.toEntity(dto));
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
        // Unchecked cast: an argument that is not a Wrapper fails here with ClassCastException,
        // while null passes the cast unchanged.
        return super.count((Wrapper<Device>) queryWrapper);
    }
}
