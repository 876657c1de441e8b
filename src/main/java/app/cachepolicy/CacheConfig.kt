package app.cachepolicy

/**
 * A type annotated without a cache argument gets HASH_MAP, the same as CacheType.DEFAULT.
 */
@Retention // Kotlin's default retention is RUNTIME, so the annotation can be read at runtime
annotation class CacheConfig(val cache: CacheType = CacheType.HASH_MAP)
