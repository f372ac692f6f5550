/*
 * Named choices for whether a request reads, writes or skips its cache.
 */
package com.ko.http.model

/**
 * 缓存模式
 */
enum class CacheMode {
    DEFAULT_GET,
    NO_CACHE,
    USE_CACHE_ONLY,
    USE_CACHE_FIRST,
    USE_CACHE_AFTER_FAILURE
}
