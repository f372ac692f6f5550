/*
 * Cache settings for a request; cache time defaults to Long.MAX_VALUE.
 */
package com.ko.http.config

import com.ko.http.model.CacheMode

interface IRequestCache {
    val cacheMode: CacheMode
    val cacheTimeMs: Long
        get() = Long.MAX_VALUE
}
