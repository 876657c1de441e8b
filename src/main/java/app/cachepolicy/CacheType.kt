/*
 * Lists the cache strategies and names HASH_MAP as the DEFAULT.
 */
package app.cachepolicy

enum class CacheType {
    SPARSE_ARRAY,
    HASH_MAP,
    NO_CACHE;

    companion object {
        val DEFAULT = HASH_MAP
    }

}
