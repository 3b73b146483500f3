package com.teldelor.khaled;

/** Marks a deleted file's entry as not cached and READY and broadcasts DELETED, or an error. */
final class DeleteCallback {
    private final AudioCacheService service;
    private final String resource;
    private final String path;

    DeleteCallback(AudioCacheService service, String resource, String path) {
        this.service = service;
        this.resource = resource;
        this.path = path;
    }

    void onDeleted(boolean deleted) {
        if (!deleted) {
            service.broadcastErrorMessage(resource, "Unable to delete " + path);
            return;
        }
        CacheStore cache = service.cache;
        if (cache != null) {
            cache.setInCache(resource, false);
            cache.setStatus(resource, CacheItemState.READY);
        }
        service.broadcastDeleted(resource, path);
    }
}
