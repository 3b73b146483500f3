package com.teldelor.khaled;

/** Rebroadcasts each state change of the service's cache entries. */
final class ServiceCacheListener implements CacheListener {
    private final AudioCacheService service;

    ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String resource, CacheItemState status) {
        service.broadcastStatusChange(resource, status);
    }
}
