package kafka.tier.store.encryption;

import io.confluent.kafka.multitenant.ByokMetadata;
import io.confluent.kafka.multitenant.KafkaLogicalClusterMetadata;
import io.confluent.kafka.storage.tier.TopicIdPartition;
import io.confluent.kafka.storage.tier.store.DataTypePathPrefix;
import io.confluent.kafka.storage.tier.store.OpaqueData;

import java.io.Closeable;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import kafka.tier.exceptions.TierObjectStoreFatalException;
import kafka.tier.exceptions.TierObjectStoreRetriableException;
import kafka.tier.store.TierObjectStore;

import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.server.multitenant.LogicalClusterMetadata;
import org.apache.kafka.server.multitenant.MultiTenantMetadata;
import org.apache.kafka.server.util.KafkaScheduler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles encryption, decryption, and caching of keys for tenants, with metrics and eviction logic.
 */
public abstract class TenantAwareEncryptionKeyManager implements Closeable {

  private static final Logger log = LoggerFactory.getLogger(TenantAwareEncryptionKeyManager.class);

  // Separates the logical cluster ID prefix from the rest of a tenant-prefixed topic name.
  private static final String TOPIC_LOGICAL_CLUSTER_ID_DELIMITER = "_";
  /**
   * Five minutes, that is 300000 ms. Both proactive paths and the per-tenant forceRotate retry
   * wait this long before trying again.
   */
  private static final Integer PROACTIVE_KEY_GENERATION_RETRY_DELAY_MS =
      (int) TimeUnit.MINUTES.toMillis(5);

  /**
   * Each field has a current name and two legacy names. keyToObjectMetadata only ever writes the
   * current name, while reads accept any of the three in the order current, LEGACY1, LEGACY2.
   */
  public static final String METADATA_SHA_KEY = "ioconfluentkeysha256";
  public static final String METADATA_SHA_KEY_LEGACY1 = "ioConfluentKeySha256";
  public static final String METADATA_SHA_KEY_LEGACY2 = "io.confluent/key-sha-256";

  public static final String METADATA_DATA_KEY = "ioconfluentbase64encrypteddatakey";
  public static final String METADATA_DATA_KEY_LEGACY1 = "ioConfluentBase64EncryptedDataKey";
  public static final String METADATA_DATA_KEY_LEGACY2 = "io.confluent/base64-encrypted-data-key";

  public static final String METADATA_KEY_CREATION_TIME = "ioconfluentkeycreationtime";
  public static final String METADATA_KEY_CREATION_TIME_LEGACY1 = "ioConfluentKeyCreationTime";
  public static final String METADATA_KEY_CREATION_TIME_LEGACY2 = "io.confluent/key-creation-time";

  /**
   * maybeGetLogicalClusterId rejects a tenant prefix that does not start with this.
   */
  public static final String LKC_PREFIX = "lkc-";

  private final Boolean proactiveKeyGenerationEnable;
  private final KafkaScheduler scheduler;

  private final MultiTenantMetadata multiTenantMetadata;
  private final Duration keyRefreshInterval;
  private final int maxTenantKeyCacheSize;
  final Time time;
  final TenantAwareEncryptionKeyManagerMetrics metrics;
  /**
   * Keyed by logical cluster ID. The scheduled eviction task and request threads use it
   * concurrently, so inserts go through putIfAbsent in getOrCreateTenantKeyCache, and each new
   * entry counts as one BYOK tenant in metrics.
   */
  private final Map<String, TenantKeyCache> keyCache = new ConcurrentHashMap<>();

  public TenantAwareEncryptionKeyManager(
          MultiTenantMetadata multiTenantMetadata,
          Duration maxKeyAge,
          int maxTenantKeyCacheSize, long tenantKeyCacheEvictionTimeSeconds,
          Time time, Metrics metrics, KafkaScheduler scheduler, boolean proactiveKeyGenerationEnable) {
    this.multiTenantMetadata = multiTenantMetadata;
    this.keyRefreshInterval = maxKeyAge;
    this.maxTenantKeyCacheSize = maxTenantKeyCacheSize;
    this.time = time;

    if (metrics != null) {
      this.metrics = new TenantAwareEncryptionKeyManagerMetrics(metrics);
      this.metrics.updateMaxKeyAge(maxKeyAge);
    } else {
      this.metrics = null;
    }

    this.scheduler = scheduler;

    // Eviction runs every tenantKeyCacheEvictionTimeSeconds, and its first run also waits one full
    // period. For example, 3600 s gives a delay and period of 3600000 ms. The same value is handed
    // to each tenant cache as the eviction age.
    scheduler.schedule("tenant-key-cache-time-based-eviction",
        () -> keyCache.values().forEach(tenantKeyCacheMap ->
            tenantKeyCacheMap.maybeEvictEntriesTimeBased(tenantKeyCacheEvictionTimeSeconds)),
            TimeUnit.SECONDS.toMillis(tenantKeyCacheEvictionTimeSeconds),
            TimeUnit.SECONDS.toMillis(tenantKeyCacheEvictionTimeSeconds));

    this.proactiveKeyGenerationEnable = proactiveKeyGenerationEnable;
  }

  @Override
  public void close() {
    if (metrics != null) {
      metrics.close();
    }
    if (scheduler != null) {
      try {
        // close() declares no checked exception, so an interruption while stopping the scheduler
        // is rethrown unchecked. Shutting down also stops eviction and any pending proactive key
        // tasks.
        scheduler.shutdown();
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
  }

  public void clear() {
    keyCache.keySet().forEach(this::clear);
  }

  public void clear(String logicalClusterId) {
    // Removing first means the tenant metric is decremented only for an entry that was actually
    // present, and clearing an unknown or already-cleared ID does nothing.
    TenantKeyCache tenantKeyCache = keyCache.remove(logicalClusterId);
    if (tenantKeyCache == null) {
      return;
    }
    if (metrics != null) {
      metrics.decrementNumberOfByokTenants();
    }
    tenantKeyCache.clear();
  }

  protected Time getTime() {
    return this.time;
  }

  public Duration getKeyRefreshInterval() {
    return keyRefreshInterval;
  }

  public int getMaxTenantKeyCacheSize() {
    return maxTenantKeyCacheSize;
  }

  private ByokMetadata getByokMetadata(String logicalClusterId) {
    // Metadata that is not yet up is reported as retriable, so callers retry instead of treating
    // the tenant as having no BYOK. A null return below means only that no metadata exists for
    // this cluster ID.
    if (!multiTenantMetadata.isUp()) {
      throw new TierObjectStoreRetriableException("Cannot access BYOK metadata because " +
          "MultiTenant Metadata is not up yet.");
    }
    LogicalClusterMetadata logicalClusterMetadata = multiTenantMetadata.metadata(logicalClusterId);
    if (logicalClusterMetadata == null) {
      return null;
    }
    // BYOK metadata is read only from KafkaLogicalClusterMetadata, so any other implementation is
    // treated as a broken state rather than as a non-BYOK tenant.
    if (!(logicalClusterMetadata instanceof KafkaLogicalClusterMetadata)) {
      throw new IllegalStateException(String.format("[%s] Unexpected instance of type: %s, we "
          + "always expect %s", logicalClusterId, logicalClusterMetadata.getClass(),
          KafkaLogicalClusterMetadata.class));
    }
    return ((KafkaLogicalClusterMetadata) logicalClusterMetadata).byokMetadata();
  }

  private TenantKeyCache getOrCreateTenantKeyCache(String logicalClusterId) {
    // A candidate cache is built on every call. putIfAbsent keeps whichever arrived first, so
    // concurrent callers share one instance and the tenant is counted once.
    TenantKeyCache newCache = new TenantKeyCache(time, logicalClusterId,
        getMaxTenantKeyCacheSize());
    TenantKeyCache existingCache = keyCache.putIfAbsent(logicalClusterId, newCache);
    if (existingCache == null && metrics != null) {
      metrics.incrementNumberOfByokTenants();
    }
    return (existingCache == null) ? newCache : existingCache;
  }

  /**
   * Without BYOK metadata this never creates a cache or rotates, and only reuses what is already
   * cached. With BYOK metadata it may rotate, and it can throw the fatal or retriable exceptions
   * of forceRotate.
   */
  private final KeySha activeKeySha(String logicalClusterId) {
    log.debug("[{}] Trying to get active key", logicalClusterId);

    // Try to find ByokMetadata first. The ByokMetadata could potentially be empty if the tenant
    // is not using BYOK. If for some reason the BYOK metadata is missing but we have previously
    // cached active key and tenant key cache, we use the existing active key if there was one.
    ByokMetadata byokMetadata = getByokMetadata(logicalClusterId);
    TenantKeyCache tenantKeyCache = keyCache.get(logicalClusterId);
    // Returned whenever no BYOK key can be named for the tenant; getActiveKey maps it to the
    // default key holder.
    KeySha emptyActiveKey = KeySha.fromRawBytes(OpaqueData.ZEROED.intoByteArray());

    if (byokMetadata == null) {
      if (tenantKeyCache == null) {
        log.debug("[{}] No ByokMetadata found, and no active key found in cache, returning "
            + "empty active key.", logicalClusterId);
        return emptyActiveKey;
      }

      KeySha existingActiveKey = tenantKeyCache.activeKeySha();
      if (existingActiveKey == null) {
        log.warn("[{}] No ByokMetadata found, but tenant present in cache, so tenant may be "
            + "deactivated. Active key is missing, so returning empty active key.",
            logicalClusterId);
        return emptyActiveKey;
      }

      log.warn("[{}] No ByokMetadata found, but tenant present in cache, so tenant may be "
          + "deactivated. Trying to reuse existing active key: {}.", logicalClusterId,
          existingActiveKey);
      return existingActiveKey;
    }

    // A cache is created here only when BYOK metadata exists.
    if (tenantKeyCache == null) {
      tenantKeyCache = getOrCreateTenantKeyCache(logicalClusterId);
    }
    maybeRotateActiveKey(logicalClusterId, tenantKeyCache, byokMetadata);
    return tenantKeyCache.activeKeySha();
  }

  /**
   * Pure cache lookup with no store access. It returns null when the tenant has no cache or the
   * SHA is not cached.
   */
  public DataEncryptionKeyHolder key(String logicalClusterId, KeySha keySha) {
    TenantKeyCache tenantKeyCache = tenantKeyCache(logicalClusterId);
    if (tenantKeyCache == null) {
      return null;
    }
    return tenantKeyCache.get(keySha);
  }

  TenantKeyCache tenantKeyCache(String logicalClusterId) {
    return keyCache.get(logicalClusterId);
  }

  /**
   * Missing creation time is tolerated here, so such a key can be registered for decryption but is
   * never checked for expiry as an active key. BYOK metadata is required because decryptKey
   * receives it.
   */
  public final DataEncryptionKeyHolder registerKeyFromObjectMetadata(
      String logicalClusterId,
      Map<String, String> objectMetadata
  ) {
    ByokMetadata byokMetadata = getByokMetadata(logicalClusterId);
    if (byokMetadata == null) {
      throw new TierObjectStoreFatalException(String.format("[%s] Found BYOK metadata "
          + "inconsistency, object metadata can't be registered when BYOK metadata is absent.",
          logicalClusterId));
    }

    TenantKeyCache tenantKeyCache = getOrCreateTenantKeyCache(logicalClusterId);
    DataEncryptionKeyHolder holder =
        parseKeyFromObjectMetadata(logicalClusterId, byokMetadata, objectMetadata, true);
    log.info("[{}] Registering key {} decoded from object metadata", logicalClusterId, holder.keySha);
    tenantKeyCache.add(holder);
    return holder;
  }

  private void maybeRotateActiveKey(String logicalClusterId, TenantKeyCache tenantKeyCache,
                                    ByokMetadata byokMetadata) {
    KeySha active = tenantKeyCache.activeKeySha();
    // forceRotate either installs an active key or throws, so active is non-null after this.
    if (active == null) {
      // no active key, or no tenant found, so rotate key
      log.info("[{}] No active key found, seeding key cache", logicalClusterId);
      forceRotate(logicalClusterId, tenantKeyCache, byokMetadata);
      active = tenantKeyCache.activeKeySha();
    }

    // The active SHA is expected to have a holder in the same cache.
    DataEncryptionKeyHolder holder = tenantKeyCache.get(active);

    // check time to live
    if (holder.keyCreationTimeOpt.isPresent()) {
      Instant creationTime = holder.keyCreationTimeOpt.get();
      Instant timeNow = Instant.ofEpochMilli(time.milliseconds());
      Instant deadline = creationTime.plus(keyRefreshInterval);
      Optional<Instant> expiredKeyToleranceTimeOpt = holder.expiredKeyToleranceTimeOpt;
      // Example: a key created at 10:00 with a 24 h refresh interval has a deadline of 10:00 the
      // next day. At 10:01 the next day it counts as expired, and at exactly 10:00 it does not.
      if (timeNow.isAfter(deadline)) {
        // A tolerance time is only ever set by maybeFallbackToExpiredActiveKey. While it lasts,
        // rotation is skipped, so a failing backend is not retried on every call.
        if (expiredKeyToleranceTimeOpt.isPresent()) {
          if (timeNow.isBefore(expiredKeyToleranceTimeOpt.get())) {
            log.info("[{}] Key corresponding to {} created at {} has expired, but is still "
                    + "within the expired key tolerance time {}.",
                logicalClusterId, active, creationTime, expiredKeyToleranceTimeOpt.get());
            return;
          } else {
            log.info("[{}] Key corresponding to {} created at {} has expired and is no longer "
                    + "within the expired key tolerance time {}, seeding key cache",
                logicalClusterId, active, creationTime, expiredKeyToleranceTimeOpt.get());
          }
        } else {
          log.info("[{}] Key corresponding to {} created at {} has expired determined by the "
                  + "refresh interval {} and there is no provided expired key tolerance time, "
                  + "seeding key cache",
              logicalClusterId, active, creationTime, keyRefreshInterval);
        }
        // The result is not checked. On failure forceRotate has either reinstalled the old key
        // with a new tolerance window or thrown.
        forceRotate(logicalClusterId, tenantKeyCache, byokMetadata);
      }
    } else {
      // An active key without a creation time can't be checked for rotation, so fail hard to
      // trigger manual intervention
      throw new TierObjectStoreFatalException(String.format("[%s] Key corresponding to %s has "
          + "not been checked for rotation since no corresponding creation time has been found.",
          logicalClusterId, active));
    }
  }

  /**
   * Forces key rotation independent of if existing active key has expired. This attempts to
   * restore the active key by retrieving and decrypting the last active key from the object
   * store. If that fails, we will encrypt a new active key and write that to the object store.
   * Returns true if the key rotation was successful, false if it fell back to an expired active
   * key, and throws an exception otherwise.
   */
  private boolean forceRotate(String logicalClusterId, TenantKeyCache tenantKeyCache,
                              ByokMetadata byokMetadata) {
    // Remember the current active key so it can serve as a fallback
    DataEncryptionKeyHolder fallbackActiveKey = null;
    // Captured before reading the store, so later failures can still reinstate the key that was
    // active on entry.
    if (tenantKeyCache.activeKeySha() != null) {
      if (tenantKeyCache.get(tenantKeyCache.activeKeySha()) != null) {
        fallbackActiveKey = tenantKeyCache.get(tenantKeyCache.activeKeySha());
      }
    }

    // check object store for last active key
    Map<String, String> metadata = fetchWellKnownPathMetadata(logicalClusterId);
    // A null or empty map means nothing is stored for the tenant yet, and control falls through to
    // generating a new key.
    if (metadata != null && !metadata.isEmpty()) {
      try {
        DataEncryptionKeyHolder newKeyHolder =
            parseActiveKeyFromObjectMetadata(logicalClusterId, byokMetadata, metadata);

        // use recovered key if it is active and set it as the active key
        if (!newKeyHolder.keyCreationTimeOpt.isPresent()) {
          // parseActiveKeyFromObjectMetadata already rejects a missing creation time, so this is
          // only a guard before calling get().
          throw new TierObjectStoreFatalException(String.format("[%s] Key %s could not be "
                  + "rotated since creation time was not found. This should never happen because "
                  + "an active key is always supposed to have a creation time associated with it.",
                  logicalClusterId, newKeyHolder.keySha));
        }

        Instant creationTime = newKeyHolder.keyCreationTimeOpt.get();
        Instant timeNow = Instant.ofEpochMilli(time.milliseconds());
        Instant deadline = creationTime.plus(keyRefreshInterval);
        log.info("[{}] Recovered previously written active key {} created at {} from the "
                + "well-known keypath", logicalClusterId, newKeyHolder.keySha, creationTime);

        // A recovered key is used only strictly before its deadline; otherwise a new key is
        // generated.
        if (timeNow.isBefore(deadline)) {
          log.info("[{}] Using key {} as the active key", logicalClusterId, newKeyHolder.keySha);

          if (metrics != null) {
            metrics.updateActiveKeyCreationTime(newKeyHolder.keyCreationTimeOpt.get());
          }
          tenantKeyCache.replaceActiveKey(newKeyHolder);
          return true;
        }

        log.info("[{}] Key {} recovered from the well-known key path is old to use as the "
                + "active key, but we could still consider it as a fallback key",
            logicalClusterId, newKeyHolder.keySha);

        // Kept in the cache so data written under it can still be decrypted. It replaces the
        // fallback only when a key was active on entry.
        tenantKeyCache.add(newKeyHolder);
        if (fallbackActiveKey != null) {
          // update the fallback key to the latest recovered active key
          fallbackActiveKey = newKeyHolder;
        }
      } catch (TierObjectStoreRetriableException ex) {
        log.error("[{}] Failed to decrypt active key from the well-known key path.",
            logicalClusterId, ex);
        maybeFallbackToExpiredActiveKey(logicalClusterId, tenantKeyCache, fallbackActiveKey);
        return false;
      }
    }

    // at this point we were unable to find an existing active key from the object store, so we
    // will encrypt a new key and mark this one as the active key
    log.info("[{}] Unable to restore a valid active key from the well-known key path, "
            + "trying to generate a new one", logicalClusterId);

    DataEncryptionKeyHolder newKey;
    try {
      byte[] encodedDataKeyBytes = getEncodedDataKeyBytes(logicalClusterId);
      Optional<CleartextDataKey> cleartextDataKeyOpt = Optional.empty();
      // Null or empty generated bytes are passed on to encryptKey as Optional.empty().
      if (encodedDataKeyBytes != null && encodedDataKeyBytes.length > 0) {
        cleartextDataKeyOpt = Optional.of(new CleartextDataKey(encodedDataKeyBytes));
      }

      newKey = encryptKey(logicalClusterId, cleartextDataKeyOpt, byokMetadata);

      log.info("[{}] Using key {} as the active key", logicalClusterId, newKey.keySha);
      if (metrics != null) {
        // This assumes encryptKey always sets a creation time; get() would throw otherwise.
        metrics.updateActiveKeyCreationTime(newKey.keyCreationTimeOpt.get());
      }
      // The key becomes active in the cache before it is written to the well-known path.
      tenantKeyCache.replaceActiveKey(newKey);
    } catch (TierObjectStoreFatalException e) {
      log.error("[{}] Failed to generate a new key due to a permanent failure.", logicalClusterId, e);
      throw e;
    } catch (TierObjectStoreRetriableException e) {
      log.error("[{}] Failed to generate a new key due to a retriable failure.", logicalClusterId, e);
      maybeFallbackToExpiredActiveKey(logicalClusterId, tenantKeyCache, fallbackActiveKey);
      return false;
    }

    log.info("[{}] Writing out newly generated key {} to the well-known key path",
        logicalClusterId, newKey.keySha);
    // Later forceRotate calls, here or on another broker, recover this key from the well-known
    // path for as long as it is within the refresh interval.
    writeWellKnownPathMetadata(logicalClusterId, keyToObjectMetadata(newKey));

    return true;
  }

  /**
   * Reinstates the fallback key with a tolerance window that ends 2 hours from now. For example, a
   * fallback at 12:00 means maybeRotateActiveKey skips rotation until 14:00. With no fallback key
   * it throws a retriable exception and leaves the cache unchanged.
   */
  private void maybeFallbackToExpiredActiveKey(String logicalClusterId,
                                               TenantKeyCache tenantKeyCache,
                                               DataEncryptionKeyHolder fallbackExpiredActiveKey) {
    if (fallbackExpiredActiveKey != null) {
      log.error("[{}] Failed to rotate key, falling back to expired active key {}...",
          logicalClusterId, fallbackExpiredActiveKey.keySha);
      // Tolerate the expired key for 2 hours from the present time.
      Instant expiredKeyToleranceTime = Instant.ofEpochMilli(time.milliseconds())
          .plus(Duration.of(2, ChronoUnit.HOURS));
      // A new holder with the same key material and creation time; only the tolerance time
      // differs.
      fallbackExpiredActiveKey = new DataEncryptionKeyHolder(
          fallbackExpiredActiveKey.encryptedDataKey,
          fallbackExpiredActiveKey.cleartextDataKey,
          fallbackExpiredActiveKey.keyCreationTimeOpt,
          Optional.of(expiredKeyToleranceTime)
      );
      tenantKeyCache.replaceActiveKey(fallbackExpiredActiveKey);
    } else {
      // no fallback active key is available, so leave the cache untouched and signal a
      // retriable failure
      throw new TierObjectStoreRetriableException(String.format("[%s] Failed to rotate key and "
          + "could not find an existing active key to fallback to... Retrying", logicalClusterId));
    }
  }

  /**
   * Attempts to proactively create active keys for tenants so they don't have to be fetched
   * from the object store when needed. Each tenant is checked for an active key in the cache on
   * a scheduled task. If multi-tenant metadata is not up yet, this is retried after a fixed delay.
   */
  public synchronized void maybeCreateActiveKeysForAllAssignedTenants(Set<String> logicalClusterIds) {
    if (!proactiveKeyGenerationEnable) return;
    if (multiTenantMetadata.isUp()) {
      logicalClusterIds.forEach(logicalClusterId ->
          scheduler.scheduleOnce(String.format("proactive-key-generation-%s", logicalClusterId),
              () -> maybeCreateActiveKeyForTenant(logicalClusterId)));
    } else {
      log.error("MultiTenantMetadata is not up, unable to create active key for assigned"
          + " tenants. Retrying after 5 minutes...");
      scheduler.scheduleOnce("proactive-key-generation-retry-all-tenants",
          () -> maybeCreateActiveKeysForAllAssignedTenants(logicalClusterIds),
          PROACTIVE_KEY_GENERATION_RETRY_DELAY_MS);
    }
  }

  /**
   * Attempts to proactively generate an active key for the tenant owning the given partition.
   * If multi-tenant metadata is not up yet, this is retried after a fixed delay.
   * <p>
   * This is for use with a single {@link TopicIdPartition}. In cases we know the logical cluster
   * IDs, use {@link #maybeCreateActiveKeysForAllAssignedTenants} to check all logical cluster IDs
   * at once instead.
   * </p>
   */
  public void scheduleProactiveKeyGenerationForTopicIdPartition(TopicIdPartition topicIdPartition,
                                                                String suffix) {
    if (!proactiveKeyGenerationEnable) return;
    String logicalClusterId = maybeGetLogicalClusterId(topicIdPartition);
    // Topics that are not tenant-prefixed are skipped. A tenant-prefixed topic without the lkc-
    // prefix makes maybeGetLogicalClusterId throw to the caller.
    if (logicalClusterId == null) return;
    if (multiTenantMetadata.isUp()) {
      // suffix keeps task names distinct when several partitions of the same tenant are scheduled.
      scheduler.scheduleOnce(String.format("proactive-key-generation-%s-%s", suffix, logicalClusterId),
          () -> maybeCreateActiveKeyForTenant(logicalClusterId));
    } else {
      log.error("MultiTenantMetadata is not up, unable to create active key for tenant. Retrying after "
          + "5 minutes...");
      scheduler.scheduleOnce(String.format("proactive-key-generation-retry-%s-%s", suffix, logicalClusterId),
          () -> scheduleProactiveKeyGenerationForTopicIdPartition(topicIdPartition, suffix),
          PROACTIVE_KEY_GENERATION_RETRY_DELAY_MS);
    }
  }

  /**
   * This should only be called on a single logical cluster ID at a time by either the
   * {@link #maybeCreateActiveKeysForAllAssignedTenants} or the
   * {@link #scheduleProactiveKeyGenerationForTopicIdPartition} methods, which each schedule
   * a task on the scheduler in order to ensure this is the case.
   */
  private synchronized void maybeCreateActiveKeyForTenant(String logicalClusterId) {
    // synchronized makes tasks for the same tenant run one at a time, so two of them cannot both
    // see no active key and rotate twice.
    if (!proactiveKeyGenerationEnable) return;
    ByokMetadata byokMetadata = getByokMetadata(logicalClusterId);
    // null is returned if tenant is not using byok. Tenants that are not using byok should just
    // use the default client encryption strategy and not create an active key here.
    if (byokMetadata == null) return;

    TenantKeyCache tenantKeyCache = getOrCreateTenantKeyCache(logicalClusterId);
    if (tenantKeyCache.activeKeySha() == null) {
      log.info("[{}] Tenant key cache does not contain active key, "
          + "generating one proactively.", logicalClusterId);
      // false means forceRotate fell back to an expired key. The retry calls forceRotate directly
      // with the BYOK metadata captured now. Exceptions thrown by forceRotate are not caught and
      // end this task.
      if (!forceRotate(logicalClusterId, tenantKeyCache, byokMetadata)) {
        log.error("[{}] Failed to create active key, retrying after 5 minutes...",
            logicalClusterId);
        scheduler.scheduleOnce(String.format("proactive-key-generation-retry-%s", logicalClusterId),
            () -> forceRotate(logicalClusterId, tenantKeyCache, byokMetadata),
            PROACTIVE_KEY_GENERATION_RETRY_DELAY_MS);
      }
    } else {
      log.debug("[{}] Tenant key cache contains active key, "
          + "skipping proactive key generation.", logicalClusterId);
    }
  }

  /**
   * Get key from metadata map with fallback to legacy key names.
   *
   * @param metadata the metadata map
   * @param key the primary key to look for
   * @param legacyKeys list of legacy keys to fallback to in order
   * @return the first non-empty value found, otherwise the last value looked up (null or empty)
   */
  public static String getKeyWithFallbackToLegacy(Map<String, String> metadata,
                                                  String key, List<String> legacyKeys) {
    // Example: {ioconfluentkeysha256: "", ioConfluentKeySha256: "abc"} returns "abc". If every
    // name is missing or empty, the value of the last lookup is returned, which is null or "".
    String value = metadata.get(key);
    if (value == null || value.isEmpty()) {
      for (String legacyKey : legacyKeys) {
        value = metadata.get(legacyKey);
        if (value != null && !value.isEmpty()) {
          break;
        }
      }
    }
    return value;
  }

  /**
   * Converts an object metadata map to a DataEncryptionKeyHolder instance. If the metadata does
   * not contain the creation time field and a missing creation time is tolerated, the returned
   * instance has no creation time.
   *
   * @param logicalClusterId the logical cluster ID of the tenant the key is associated with
   * @param byokMetadata the BYOK metadata associated with the tenant if it exists
   * @param metadata the object metadata map which contains the data from which to parse the object
   *                 key from
   * @param tolerateMissingCreationTime whether a missing creation time is accepted
   * @return the DataEncryptionKeyHolder instance
   */
  private DataEncryptionKeyHolder parseKeyFromObjectMetadata(
      String logicalClusterId,
      ByokMetadata byokMetadata,
      Map<String, String> metadata,
      boolean tolerateMissingCreationTime
  ) {
    String keySha = getKeyWithFallbackToLegacy(
        metadata,
        METADATA_SHA_KEY,
        List.of(METADATA_SHA_KEY_LEGACY1, METADATA_SHA_KEY_LEGACY2)
    );
    if (keySha == null || keySha.isEmpty()) {
      throw new TierObjectStoreFatalException(String.format(
          "[%s] Neither %s, %s, or %s metadata fields are present",
          logicalClusterId, METADATA_SHA_KEY, METADATA_SHA_KEY_LEGACY1, METADATA_SHA_KEY_LEGACY2));
    }

    String encryptedDataKey = getKeyWithFallbackToLegacy(
        metadata,
        METADATA_DATA_KEY,
        List.of(METADATA_DATA_KEY_LEGACY1, METADATA_DATA_KEY_LEGACY2)
    );
    if (encryptedDataKey == null || encryptedDataKey.isEmpty()) {
      throw new TierObjectStoreFatalException(String.format(
          "[%s] Neither %s, %s, or %s metadata fields are present",
          logicalClusterId, METADATA_DATA_KEY, METADATA_DATA_KEY_LEGACY1,
          METADATA_DATA_KEY_LEGACY2));
    }

    String keyCreationTime = getKeyWithFallbackToLegacy(
        metadata,
        METADATA_KEY_CREATION_TIME,
        List.of(METADATA_KEY_CREATION_TIME_LEGACY1, METADATA_KEY_CREATION_TIME_LEGACY2)
    );
    // Creation time is mandatory only for active keys, because expiry checks depend on it.
    if (!tolerateMissingCreationTime && (keyCreationTime == null || keyCreationTime.isEmpty())) {
      throw new TierObjectStoreFatalException(String.format(
          "[%s] Neither %s, %s, or %s metadata fields are present",
          logicalClusterId, METADATA_KEY_CREATION_TIME, METADATA_KEY_CREATION_TIME_LEGACY1,
          METADATA_KEY_CREATION_TIME_LEGACY2));
    }

    KeySha parsedKeySha = KeySha.fromBase64Encoded(keySha);
    EncryptedDataKey parsedEncryptedDataKey = EncryptedDataKey.fromBase64Encoded(encryptedDataKey);
    Optional<Instant> parsedKeyCreationTime;
    if (keyCreationTime != null && !keyCreationTime.isEmpty()) {
      // Stored as decimal epoch milliseconds. A non-numeric value throws NumberFormatException,
      // which is not wrapped.
      parsedKeyCreationTime =
          Optional.of(Instant.ofEpochMilli(Long.parseLong(keyCreationTime)));
    } else {
      parsedKeyCreationTime = Optional.empty();
    }

    // Decryption happens before the SHA check, so a decrypt failure surfaces instead of a
    // mismatch.
    CleartextDataKey cleartextDataKey =
        decryptKey(logicalClusterId, parsedEncryptedDataKey, byokMetadata);

    DataEncryptionKeyHolder decoded = new DataEncryptionKeyHolder(
        parsedEncryptedDataKey,
        cleartextDataKey,
        parsedKeyCreationTime);

    // decrypted key sha should match the one in the metadata for integrity purposes
    if (!decoded.keySha.equals(parsedKeySha)) {
      throw new TierObjectStoreFatalException(String.format(
          "[%s] KeySha parsed from object metadata '%s' does not match decoded KeySha '%s'",
          logicalClusterId, parsedKeySha, decoded.keySha));
    }
    return decoded;
  }

  /**
   * Converts an object metadata map to DataEncryptionKeyHolder instance of the Active key.
   *
   * @param logicalClusterId the logical cluster ID of the tenant the key is associated with
   * @param byokMetadata the BYOK metadata associated with the tenant if it exists
   * @param metadata the object metadata map which contains the data from which to parse the object
   *                 key from
   * @return the DataEncryptionKeyHolder instance
   */
  private DataEncryptionKeyHolder parseActiveKeyFromObjectMetadata(
      String logicalClusterId,
      ByokMetadata byokMetadata,
      Map<String, String> metadata
  ) {
    return parseKeyFromObjectMetadata(logicalClusterId, byokMetadata, metadata, false);
  }

  public HashMap<String, String> keyToObjectMetadata(
      DataEncryptionKeyHolder holder
  ) {
    return keyToObjectMetadata(holder.keySha, holder.encryptedDataKey, holder.keyCreationTimeOpt);
  }

  public HashMap<String, String> keyToObjectMetadata(
      KeySha keySha,
      EncryptedDataKey encryptedDataKey,
      Optional<Instant> keyCreationTimeOpt
  ) {
    HashMap<String, String> metadata = new HashMap<>();
    // Only current field names are written; legacy names are read only.
    metadata.put(METADATA_SHA_KEY,
        keySha.base64Encoded());
    // Without a creation time the entry is omitted, and such metadata cannot later be read back as
    // an active key.
    keyCreationTimeOpt.ifPresent(instant ->
        metadata.put(METADATA_KEY_CREATION_TIME, Long.toString(instant.toEpochMilli())));
    metadata.put(METADATA_DATA_KEY,
        encryptedDataKey.base64Encoded());
    return metadata;
  }

  public TierObjectStore.ByokKeyHolder getActiveKey(String logicalClusterId) {
    KeySha active = activeKeySha(logicalClusterId);
    OpaqueData opaqueData = OpaqueData.fromByteArray(active.toRawBytes());
    // An empty value means the tenant has no BYOK key, so the default holder is returned.
    if (opaqueData.isEmpty()) {
      return TierObjectStore.ByokKeyHolder.defaultByokKeyHolder();
    }
    TenantKeyCache tenantKeyCache = keyCache.get(logicalClusterId);
    // A non-empty active SHA is expected to have both a tenant cache and a holder.
    DataEncryptionKeyHolder holder = tenantKeyCache.get(active);
    return new TierObjectStore.ByokKeyHolder(
        opaqueData,
        ByteBuffer.wrap(holder.encryptedDataKey.keyMaterial()));
  }

  /**
   * Use the logical cluster ID prefix to determine the tenant a topic belongs to. A name is
   * tenant-prefixed if it contains "_" but does not start with it.
   *
   * @param name Topic raw name, with 'lkc-' prefix
   */
  public static boolean isTenantPrefixed(String name) {
    // Example: "lkc-abc_orders" is prefixed, while "_orders" and "orders" are not.
    return name != null
        && !name.startsWith(TOPIC_LOGICAL_CLUSTER_ID_DELIMITER)
        && name.contains(TOPIC_LOGICAL_CLUSTER_ID_DELIMITER);
  }

  private static String extractTenant(String name) {
    if (!isTenantPrefixed(name)) {
      throw new IllegalArgumentException("Name is not tenant-prefixed: " + name);
    }
    // Only the first delimiter is used, so "lkc-abc_x_y" yields "lkc-abc".
    int tenantEnd = name.indexOf(TOPIC_LOGICAL_CLUSTER_ID_DELIMITER);
    return name.substring(0, tenantEnd);
  }

  public String getLogicalClusterIdOrThrow(TopicIdPartition partition) {
    String logicalClusterId = maybeGetLogicalClusterId(partition);
    if (logicalClusterId == null) {
      throw new IllegalArgumentException(
          "Can't find logical cluster ID in the partition: " + partition
      );
    }
    return logicalClusterId;
  }

  /**
   * @return logical cluster ID from a partition, or null, if topic is not a Logical Cluster's one.
   */
  public String maybeGetLogicalClusterId(TopicIdPartition partition) {
    String logicalClusterId;
    try {
      logicalClusterId = extractTenant(partition.topic());
    } catch (IllegalArgumentException e) {
      return null;
    }
    // A tenant-prefixed topic whose prefix lacks "lkc-", for example "foo_bar", throws here
    // instead of returning null.
    if (!logicalClusterId.startsWith(LKC_PREFIX)) {
      throw new IllegalArgumentException(String.format(
          "Found a logical cluster ID: %s that does not start with the prefix: %s",
          logicalClusterId, LKC_PREFIX));
    }
    return logicalClusterId;
  }

  protected abstract Map<String, String> fetchWellKnownPathMetadata(String logicalClusterId);

  protected abstract void writeWellKnownPathMetadata(String logicalClusterId,
                                                     Map<String, String> metadata);

  protected abstract CleartextDataKey decryptKey(String logicalClusterId,
                                                 EncryptedDataKey encryptedDataKey,
                                                 ByokMetadata byokMetadata);

  protected abstract DataEncryptionKeyHolder encryptKey(String logicalClusterId,
                                                        Optional<CleartextDataKey> cleartextDataKeyOpt,
                                                        ByokMetadata byokMetadata);

  protected byte[] getEncodedDataKeyBytes(String logicalClusterId) {
    final KeyGenerator keyGenerator;
    try {
      // An unknown algorithm is fatal because retrying cannot change the outcome.
      keyGenerator = KeyGenerator.getInstance(getDataEncryptionKeyAlgorithm());
    } catch (GeneralSecurityException e) {
      throw new TierObjectStoreFatalException(
          String
              .format("[%s] Failed to generate data key due to a non-retryable failure.",
                  logicalClusterId),
          e);
    }

    keyGenerator.init(getDataEncryptionKeySizeBytes() * Byte.SIZE, new SecureRandom());
    // A fresh random key is generated on every call.
    SecretKey dataKey = keyGenerator.generateKey();

    return dataKey.getEncoded();
  }

  /**
   * Algorithm used to generate data keys with {@link KeyGenerator}.
   */
  protected abstract String getDataEncryptionKeyAlgorithm();

  protected abstract int getDataEncryptionKeySizeBytes();

  /**
   * The string which should be used to name the algorithm used by the KMS vendor to encrypt the
   * key. This value might overlap with {@link #getDataEncryptionKeyAlgorithm()}.
   * @return The string name denoting the encryption type for a key.
   */
  public abstract String getKeyManagementClientEncryptionAlgorithm();

  protected static String getLastActiveKeyPath(String prefix, String logicalClusterId) {
    // Example: prefix "p/" and logical cluster "lkc-abc" give "p/" + the data-type prefix +
    // "/last-active-key/lkc-abc".
    return String.format("%s%s/last-active-key/%s",
        prefix, DataTypePathPrefix.LAST_ACTIVE_ENCRYPTION_KEY.prefix(), logicalClusterId);
  }
}
