package com.garmeria.service;

import com.garmeria.dto.PlatformConfigVO;
import com.garmeria.dto.SysPlatformConfigDTO;

public interface SysPlatformConfigService extends BaseService<SysPlatformConfigDTO> {

    PlatformConfigVO getConfig();

    boolean updateConfig(Object config);

    String uploadAsset(Object file);
}
