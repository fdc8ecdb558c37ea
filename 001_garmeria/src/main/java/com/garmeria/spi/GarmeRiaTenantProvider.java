package com.garmeria.spi;

/**
 * Supplies the tenant of the current request.
 */
public interface GarmeRiaTenantProvider {

    Long getCurrentTenantId();
}
