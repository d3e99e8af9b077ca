/*
 * Caches one object store per backend behind a lock, building it on first request and closing it
 * on removal. Only Mock can be built; any other backend throws.
 */
package kafka.tier.tools;

import java.util.EnumMap;
import java.util.Map;

import kafka.tier.store.MockTierObjectStore;
import kafka.tier.store.TierObjectStore;
import kafka.tier.store.TierObjectStoreConfig;

import org.apache.kafka.common.utils.Time;

/** Builds the object store of a backend once and hands out that instance until it is closed. */
public final class TierObjectStoreFactory {
    /**
     * Guarded by the class lock that both synchronized methods hold.
     */
    private static final Map<TierObjectStore.Backend, TierObjectStore> INSTANCES = new EnumMap<>(TierObjectStore.Backend.class);

    private TierObjectStoreFactory() {
    }

    public static synchronized TierObjectStore getObjectStoreInstance(Time time, TierObjectStore.Backend backend, TierObjectStoreConfig config) {
        // The config is used only when the store is first built; later calls get the cached store
        // whatever config they pass.
        return INSTANCES.computeIfAbsent(backend, b -> {
            if (b != TierObjectStore.Backend.Mock) {
                // Thrown inside computeIfAbsent, so nothing is cached and a later call throws
                // again.
                throw new UnsupportedOperationException("The " + b.getName()
                    + " object store has no client here: only the Mock backend can be built");
            }
            return new MockTierObjectStore(config);
        });
    }

    public static synchronized void closeBackendInstance(TierObjectStore.Backend backend) {
        // Removed before closing, so the next request builds a new store; a backend never built is
        // a no-op.
        TierObjectStore store = INSTANCES.remove(backend);
        if (store != null) {
            store.close();
        }
    }
}
