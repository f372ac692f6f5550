/*
 * Supplies a request's OkHttpClient, defaulting to the shared KoHttpConfig.kClient.
 */
package com.ko.http.config

import com.ko.http.KoHttpConfig
import okhttp3.OkHttpClient

/**
 * 需要单独的网络请求OkHttpClient时才实现
 */
interface IRequestClient {
    fun getOkHttpClient(): OkHttpClient {
        return KoHttpConfig.kClient
    }
}
