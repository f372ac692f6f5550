/*
 * Builds a GET request for subclasses of HttpRequest. With no params the request URL is used as it
 * is; otherwise every param is appended to that URL as a query parameter. In both cases the method
 * is set with no body.
 */
package com.ko.http.request

import com.ko.http.model.HttpParams
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/**
 *    Get请求
 */
abstract class GetKoHttpRequest : HttpRequest() {
    /**
     * 添加请求相关参数
     * @param builder Request.Builder
     * @param params HttpParams 请求参数
     */
    override fun addRequestParams(builder: Request.Builder, params: HttpParams) {
        //Get请求将参数拼接到请求地址后面
        if (params.isEmpty()) {
            builder.url(getRequestUrl()).method("GET", null)
        } else {
            // toHttpUrl throws IllegalArgumentException when the request URL is not a valid http
            // or https address.
            val urlBuilder = getRequestUrl().toHttpUrl().newBuilder()
            params.keys.forEach { key ->
                when (val value = params[key]) {
                    is List<*> -> value.forEach {
                        if (null == it) return@forEach
                        urlBuilder.addQueryParameter(key, it.toString())
                    }
                    is HashMap<*, *> -> value.keys.forEach {
                        if (null == it) return@forEach
                        value[it]?.also { v -> urlBuilder.addQueryParameter(key, v.toString()) }
                    }
                    else -> urlBuilder.addQueryParameter(key, "$value")
                }
            }
            builder.url(urlBuilder.build()).method("GET", null)
        }
    }
}
