// Stand-in for the host platform: puts the whole stand-in back to empty (records, metadata, SQL tables, caches); tests call it between cases.
package kd.bos.standin;

import kd.bos.cache.ThreadCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;

public final class Host {

    private Host() {
    }

    public static void reset() {
        Store.reset();
        EntityMetadataCache.reset();
        HostDb.reset();
        ThreadCache.clear();
        AppCache.clear();
    }
}
