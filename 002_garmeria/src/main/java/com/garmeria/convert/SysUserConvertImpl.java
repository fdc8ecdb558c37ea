/*
 * Converts users between SysUserDTO and SysUser, including their nested membership and role lists,
 * by delegating those lists to the injected tenant-user and role converters. toEntity builds the
 * nested lists through the two protected helpers, which call each converter's toEntity per
 * element, while toDTO hands whole lists to each converter's toDTOList. Null at the user, list or
 * element level carries through as null. The entity's passwordHash is filled from the DTO's
 * password in toEntity, and toDTO has no step that writes a password back to the DTO.
 */
package com.garmeria.convert;

import com.garmeria.dto.SysRoleDTO;
import com.garmeria.dto.SysTenantUserDTO;
import com.garmeria.dto.SysUserDTO;
import com.garmeria.entity.SysRole;
import com.garmeria.entity.SysTenantUser;
import com.garmeria.entity.SysUser;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SysUserConvertImpl implements SysUserConvert {

    /**
     * Both converters are set by Spring field injection after construction, so the instance must
     * come from the Spring context; one built with new leaves them null, and then toDTO fails on
     * every call while toEntity fails once either list has an element.
     */
    @Autowired
    private SysTenantUserConvert sysTenantUserConvert;
    @Autowired
    private SysRoleConvert sysRoleConvert;

    @Override
    public SysUser toEntity(SysUserDTO dto) {
        if ( dto == null ) {
            return null;
        }

        SysUser sysUser = new SysUser();

        sysUser.setPasswordHash( dto.getPassword() );
        sysUser.setStatus( dto.getStatus() );
        sysUser.setCreatedAt( dto.getCreatedAt() );
        sysUser.setUpdatedAt( dto.getUpdatedAt() );
        sysUser.setUserId( dto.getUserId() );
        sysUser.setUsername( dto.getUsername() );
        sysUser.setDisplayName( dto.getDisplayName() );
        sysUser.setEmail( dto.getEmail() );
        sysUser.setPhone( dto.getPhone() );
        sysUser.setAvatarUrl( dto.getAvatarUrl() );
        sysUser.setPwdResetRequired( dto.getPwdResetRequired() );
        sysUser.setIsPlatformAdmin( dto.getIsPlatformAdmin() );
        sysUser.setTenantId( dto.getTenantId() );
        sysUser.setOrgId( dto.getOrgId() );
        sysUser.setMemberships( sysTenantUserDTOListToSysTenantUserList( dto.getMemberships() ) );
        sysUser.setRoles( sysRoleDTOListToSysRoleList( dto.getRoles() ) );

        return sysUser;
    }

    @Override
    public SysUserDTO toDTO(SysUser entity) {
        if ( entity == null ) {
            return null;
        }

        SysUserDTO sysUserDTO = new SysUserDTO();

        sysUserDTO.setTenantId( entity.getTenantId() );
        sysUserDTO.setStatus( entity.getStatus() );
        sysUserDTO.setCreatedAt( entity.getCreatedAt() );
        sysUserDTO.setUpdatedAt( entity.getUpdatedAt() );
        sysUserDTO.setUserId( entity.getUserId() );
        sysUserDTO.setUsername( entity.getUsername() );
        sysUserDTO.setDisplayName( entity.getDisplayName() );
        sysUserDTO.setEmail( entity.getEmail() );
        sysUserDTO.setPhone( entity.getPhone() );
        sysUserDTO.setAvatarUrl( entity.getAvatarUrl() );
        sysUserDTO.setPwdResetRequired( entity.getPwdResetRequired() );
        sysUserDTO.setIsPlatformAdmin( entity.getIsPlatformAdmin() );
        sysUserDTO.setOrgId( entity.getOrgId() );
        // Unlike toEntity, the lists here are mapped by the other converters' toDTOList, which
        // return null for a null list, so a user whose memberships or roles are null gets null,
        // not an empty list.
        sysUserDTO.setMemberships( sysTenantUserConvert.toDTOList( entity.getMemberships() ) );
        sysUserDTO.setRoles( sysRoleConvert.toDTOList( entity.getRoles() ) );

        return sysUserDTO;
    }

    @Override
    public List<SysUserDTO> toDTOList(List<SysUser> list) {
        if ( list == null ) {
            return null;
        }

        List<SysUserDTO> list1 = new ArrayList<SysUserDTO>( list.size() );
        for ( SysUser sysUser : list ) {
            list1.add( toDTO( sysUser ) );
        }

        return list1;
    }

    /**
     * Builds entities one by one through sysTenantUserConvert.toEntity, keeping order and size; a
     * null list gives null and a null element gives a null entry.
     */
    protected List<SysTenantUser> sysTenantUserDTOListToSysTenantUserList(List<SysTenantUserDTO> list) {
        if ( list == null ) {
            return null;
        }

        List<SysTenantUser> list1 = new ArrayList<SysTenantUser>( list.size() );
        for ( SysTenantUserDTO sysTenantUserDTO : list ) {
            list1.add( sysTenantUserConvert.toEntity( sysTenantUserDTO ) );
        }

        return list1;
    }

    protected List<SysRole> sysRoleDTOListToSysRoleList(List<SysRoleDTO> list) {
        if ( list == null ) {
            return null;
        }

        List<SysRole> list1 = new ArrayList<SysRole>( list.size() );
        for ( SysRoleDTO sysRoleDTO : list ) {
            list1.add( sysRoleConvert.toEntity( sysRoleDTO ) );
        }

        return list1;
    }
}
