/*
 * Converts platform configuration records between the SysPlatformConfigDTO form and the
 * SysPlatformConfig entity form, field by field, as a Spring component used through the
 * SysPlatformConfigConvert interface. toEntity and toDTO each copy the same eight properties, id
 * included, so a round trip keeps all of them, and toDTOList applies toDTO to each element. Null
 * input gives null output at every level rather than an empty object or list, and the class holds
 * no fields, so one shared instance can serve concurrent calls.
 */
package com.garmeria.convert;

import com.garmeria.dto.SysPlatformConfigDTO;
import com.garmeria.entity.SysPlatformConfig;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class SysPlatformConfigConvertImpl implements SysPlatformConfigConvert {

    @Override
    public SysPlatformConfig toEntity(SysPlatformConfigDTO dto) {
        // A null DTO yields null, so callers must check the result before using it.
        if ( dto == null ) {
            return null;
        }

        SysPlatformConfig sysPlatformConfig = new SysPlatformConfig();

        sysPlatformConfig.setId( dto.getId() );
        sysPlatformConfig.setProjectName( dto.getProjectName() );
        sysPlatformConfig.setLogoUrl( dto.getLogoUrl() );
        sysPlatformConfig.setIconUrl( dto.getIconUrl() );
        sysPlatformConfig.setLoginBgUrl( dto.getLoginBgUrl() );
        sysPlatformConfig.setIcpInfo( dto.getIcpInfo() );
        sysPlatformConfig.setCopyrightInfo( dto.getCopyrightInfo() );
        sysPlatformConfig.setSystemDescription( dto.getSystemDescription() );

        return sysPlatformConfig;
    }

    @Override
    public SysPlatformConfigDTO toDTO(SysPlatformConfig entity) {
        if ( entity == null ) {
            return null;
        }

        SysPlatformConfigDTO sysPlatformConfigDTO = new SysPlatformConfigDTO();

        sysPlatformConfigDTO.setId( entity.getId() );
        sysPlatformConfigDTO.setProjectName( entity.getProjectName() );
        sysPlatformConfigDTO.setLogoUrl( entity.getLogoUrl() );
        sysPlatformConfigDTO.setIconUrl( entity.getIconUrl() );
        sysPlatformConfigDTO.setLoginBgUrl( entity.getLoginBgUrl() );
        sysPlatformConfigDTO.setIcpInfo( entity.getIcpInfo() );
        sysPlatformConfigDTO.setCopyrightInfo( entity.getCopyrightInfo() );
        sysPlatformConfigDTO.setSystemDescription( entity.getSystemDescription() );

        return sysPlatformConfigDTO;
    }

    @Override
    public List<SysPlatformConfigDTO> toDTOList(List<SysPlatformConfig> list) {
        if ( list == null ) {
            return null;
        }

        // Capacity is preset to the input size and order is kept, so element i of the result maps
        // element i of the input; a null element becomes a null entry because toDTO returns null
        // for it.
        List<SysPlatformConfigDTO> list1 = new ArrayList<SysPlatformConfigDTO>( list.size() );
        for ( SysPlatformConfig sysPlatformConfig : list ) {
            list1.add( toDTO( sysPlatformConfig ) );
        }

        return list1;
    }
}
