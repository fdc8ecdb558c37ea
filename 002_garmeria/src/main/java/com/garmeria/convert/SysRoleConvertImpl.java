/*
 * Maps roles between SysRoleDTO and the SysRole entity, copying nine properties in each direction,
 * including tenantId, status, the two timestamps and dataScopeType. SysUserConvertImpl calls
 * toEntity per role and toDTOList for a user's role list, so a property added here also reaches
 * the roles nested in user conversions. The bean holds no fields.
 */
package com.garmeria.convert;

import com.garmeria.dto.SysRoleDTO;
import com.garmeria.entity.SysRole;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class SysRoleConvertImpl implements SysRoleConvert {

    @Override
    public SysRole toEntity(SysRoleDTO dto) {
        // Null in gives null out rather than an empty role.
        if ( dto == null ) {
            return null;
        }

        SysRole sysRole = new SysRole();

        sysRole.setTenantId( dto.getTenantId() );
        sysRole.setStatus( dto.getStatus() );
        sysRole.setCreatedAt( dto.getCreatedAt() );
        sysRole.setUpdatedAt( dto.getUpdatedAt() );
        sysRole.setRoleId( dto.getRoleId() );
        sysRole.setRoleCode( dto.getRoleCode() );
        sysRole.setRoleName( dto.getRoleName() );
        sysRole.setRemark( dto.getRemark() );
        sysRole.setDataScopeType( dto.getDataScopeType() );

        return sysRole;
    }

    @Override
    public SysRoleDTO toDTO(SysRole entity) {
        if ( entity == null ) {
            return null;
        }

        SysRoleDTO sysRoleDTO = new SysRoleDTO();

        sysRoleDTO.setTenantId( entity.getTenantId() );
        sysRoleDTO.setStatus( entity.getStatus() );
        sysRoleDTO.setCreatedAt( entity.getCreatedAt() );
        sysRoleDTO.setUpdatedAt( entity.getUpdatedAt() );
        sysRoleDTO.setRoleId( entity.getRoleId() );
        sysRoleDTO.setRoleCode( entity.getRoleCode() );
        sysRoleDTO.setRoleName( entity.getRoleName() );
        sysRoleDTO.setRemark( entity.getRemark() );
        sysRoleDTO.setDataScopeType( entity.getDataScopeType() );

        return sysRoleDTO;
    }

    @Override
    public List<SysRoleDTO> toDTOList(List<SysRole> list) {
        if ( list == null ) {
            return null;
        }

        // An empty input gives an empty list and a null list gives null; for example, three roles
        // with one null entry give a three-element list whose matching slot is null.
        List<SysRoleDTO> list1 = new ArrayList<SysRoleDTO>( list.size() );
        for ( SysRole sysRole : list ) {
            list1.add( toDTO( sysRole ) );
        }

        return list1;
    }
}
