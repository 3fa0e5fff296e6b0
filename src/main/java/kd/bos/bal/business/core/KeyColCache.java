package kd.bos.bal.business.core;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

/**
 * Remembers, per account and balance, the keys whose balance records are known to exist, so the
 * engine does not look them up again. A null cache key (BalConfig.isUseCache4Keycol is false)
 * turns every call into a no-op.
 */
class KeyColCache {

	private static final Map<String, Set<String>> CACHE = new ConcurrentHashMap<>();

	static String buildCacheKey(String balName) {
		return RequestContext.getOrCreate().getAccountId() + "_" + balName;
	}

	static void filterByCache(String cacheKey, Map<String, Key> keyMap, Set<String> oldKeys) {
		Set<String> keys = cacheKey == null ? null : CACHE.get(cacheKey);
		if (keys != null) {
			keyMap.keySet().removeAll(keys);
			oldKeys.removeAll(keys);
		}
	}

	static void addCache(String cacheKey, Map<String, Key> keyMap, Set<String> oldKeys) {
		if (cacheKey != null) {
			Set<String> keys = CACHE.computeIfAbsent(cacheKey, k -> ConcurrentHashMap.newKeySet());
			keys.addAll(keyMap.keySet());
			keys.addAll(oldKeys);
		}
	}
}
