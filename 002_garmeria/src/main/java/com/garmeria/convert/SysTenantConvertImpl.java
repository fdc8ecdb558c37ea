/*
 * Converts tenants between SysTenantDTO and the SysTenant entity by copying eleven properties,
 * among them tenantCode, expireTime and the contact name and phone. Both directions set the same
 * properties, only in a different order, so the order of setter calls carries no meaning, and a
 * new property must be added to both methods to survive a round trip. toDTOList reuses toDTO per
 * element and keeps list order.
 */
package com.garmeria.convert;

import com.garmeria.dto.SysTenantDTO;
import com.garmeria.entity.SysTenant;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class SysTenantConvertImpl implements SysTenantConvert {

    @Override
    public SysTenant toEntity(SysTenantDTO dto) {
        // A null DTO returns null instead of an empty tenant.
        if ( dto == null ) {
            return null;
        }

        SysTenant sysTenant = new SysTenant();

        sysTenant.setStatus( dto.getStatus() );
        sysTenant.setCreatedAt( dto.getCreatedAt() );
        sysTenant.setUpdatedAt( dto.getUpdatedAt() );
        // The entity receives both id and tenantId, each taken from its own DTO getter, so the two
        // can hold different values.
        sysTenant.setId( dto.getId() );
        sysTenant.setTenantCode( dto.getTenantCode() );
        sysTenant.setTenantName( dto.getTenantName() );
        sysTenant.setExpireTime( dto.getExpireTime() );
        sysTenant.setContactName( dto.getContactName() );
        sysTenant.setContactPhone( dto.getContactPhone() );
        sysTenant.setRemark( dto.getRemark() );
        sysTenant.setTenantId( dto.getTenantId() );

        return sysTenant;
    }

    @Override
    public SysTenantDTO toDTO(SysTenant entity) {
        if ( entity == null ) {
            return null;
        }

        SysTenantDTO sysTenantDTO = new SysTenantDTO();

        sysTenantDTO.setTenantId( entity.getTenantId() );
        sysTenantDTO.setStatus( entity.getStatus() );
        sysTenantDTO.setCreatedAt( entity.getCreatedAt() );
        sysTenantDTO.setUpdatedAt( entity.getUpdatedAt() );
        sysTenantDTO.setId( entity.getId() );
        sysTenantDTO.setTenantCode( entity.getTenantCode() );
        sysTenantDTO.setTenantName( entity.getTenantName() );
        sysTenantDTO.setExpireTime( entity.getExpireTime() );
        sysTenantDTO.setContactName( entity.getContactName() );
        sysTenantDTO.setContactPhone( entity.getContactPhone() );
        sysTenantDTO.setRemark( entity.getRemark() );

        return sysTenantDTO;
    }

    @Override
    public List<SysTenantDTO> toDTOList(List<SysTenant> list) {
        if ( list == null ) {
            return null;
        }

        // A null list gives null, and an empty list gives an empty list with capacity zero.
        List<SysTenantDTO> list1 = new ArrayList<SysTenantDTO>( list.size() );
        for ( SysTenant sysTenant : list ) {
            list1.add( toDTO( sysTenant ) );
        }

        return list1;
    }
}
