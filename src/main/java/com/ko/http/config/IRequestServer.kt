/*
 * Combines host, client and cache settings, defaulting to CacheMode.DEFAULT_GET and a
 * Long.MAX_VALUE cache time.
 */
package com.ko.http.config

import com.ko.http.model.CacheMode

/**
 * 一般额外配置，几乎所有请求需要实现的
 */
interface IRequestServer : IRequestHost, IRequestClient,IRequestCache {
    override val cacheMode: CacheMode
        get() = CacheMode.DEFAULT_GET

    override val cacheTimeMs: Long
        get() = Long.MAX_VALUE
}
