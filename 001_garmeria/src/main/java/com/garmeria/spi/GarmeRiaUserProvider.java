package com.garmeria.spi;

/**
 * Supplies the user of the current request.
 */
public interface GarmeRiaUserProvider {

    Long getCurrentUserId();

    String getCurrentUsername();

    boolean isPlatformAdmin();
}
