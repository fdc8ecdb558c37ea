/*
 * Extends the CRUD contract with reading and updating the platform config and with uploading a
 * multipart asset, which returns a String.
 */
package com.garmeria.service;

import com.garmeria.dto.PlatformConfigVO;
import com.garmeria.dto.SysPlatformConfigDTO;

import org.springframework.web.multipart.MultipartFile;

public interface SysPlatformConfigService extends BaseService<SysPlatformConfigDTO> {

    PlatformConfigVO getConfig();

    boolean updateConfig(SysPlatformConfigDTO config);

    String uploadAsset(MultipartFile file);
}
