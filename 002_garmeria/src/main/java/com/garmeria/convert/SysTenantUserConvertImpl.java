/*
 * Converts tenant-user links between SysTenantUserDTO and the SysTenantUser entity, copying eight
 * properties: id, userId, tenantId, orgId, orgName, status and the two timestamps.
 * SysUserConvertImpl uses this bean for a user's memberships, calling toEntity per element when
 * building a SysUser and toDTOList when building a SysUserDTO, so changes here alter how
 * memberships travel inside user conversions.
 */
package com.garmeria.convert;

import com.garmeria.dto.SysTenantUserDTO;
import com.garmeria.entity.SysTenantUser;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class SysTenantUserConvertImpl implements SysTenantUserConvert {

    @Override
    public SysTenantUser toEntity(SysTenantUserDTO dto) {
        // A null DTO gives null; inside a membership list that leaves a null slot rather than
        // dropping the entry.
        if ( dto == null ) {
            return null;
        }

        SysTenantUser sysTenantUser = new SysTenantUser();

        sysTenantUser.setStatus( dto.getStatus() );
        sysTenantUser.setCreatedAt( dto.getCreatedAt() );
        sysTenantUser.setUpdatedAt( dto.getUpdatedAt() );
        sysTenantUser.setId( dto.getId() );
        sysTenantUser.setUserId( dto.getUserId() );
        sysTenantUser.setTenantId( dto.getTenantId() );
        sysTenantUser.setOrgId( dto.getOrgId() );
        sysTenantUser.setOrgName( dto.getOrgName() );

        return sysTenantUser;
    }

    @Override
    public SysTenantUserDTO toDTO(SysTenantUser entity) {
        if ( entity == null ) {
            return null;
        }

        SysTenantUserDTO sysTenantUserDTO = new SysTenantUserDTO();

        sysTenantUserDTO.setTenantId( entity.getTenantId() );
        sysTenantUserDTO.setStatus( entity.getStatus() );
        sysTenantUserDTO.setCreatedAt( entity.getCreatedAt() );
        sysTenantUserDTO.setUpdatedAt( entity.getUpdatedAt() );
        sysTenantUserDTO.setId( entity.getId() );
        sysTenantUserDTO.setUserId( entity.getUserId() );
        sysTenantUserDTO.setOrgId( entity.getOrgId() );
        sysTenantUserDTO.setOrgName( entity.getOrgName() );

        return sysTenantUserDTO;
    }

    @Override
    public List<SysTenantUserDTO> toDTOList(List<SysTenantUser> list) {
        if ( list == null ) {
            return null;
        }

        // The result keeps the input order and size; a two-element list gives a two-element list
        // whose entries are toDTO of each element in turn.
        List<SysTenantUserDTO> list1 = new ArrayList<SysTenantUserDTO>( list.size() );
        for ( SysTenantUser sysTenantUser : list ) {
            list1.add( toDTO( sysTenantUser ) );
        }

        return list1;
    }
}
