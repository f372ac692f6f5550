package com.ko.http.config

import com.ko.http.request.HttpRequest
import okhttp3.Call
import okhttp3.Response
import java.lang.reflect.Type

/**
 * 请求结果处理，由使用方实现
 */
interface IRequestHandler {
    /**
     * 将响应转换为结果
     */
    fun <T> requestSuccess(request: HttpRequest, call: Call, response: Response, type: Type): T

    /**
     * 返回抛给调用方的异常
     */
    fun requestFail(request: HttpRequest, call: Call?, e: Throwable): Throwable

    /**
     * 读取缓存结果，没有时返回 null
     */
    fun readCache(request: HttpRequest, type: Type, cacheTime: Long): Any?

    /**
     * 写入缓存结果
     */
    fun <T> writeCache(request: HttpRequest, response: Response, result: T): Boolean
}
