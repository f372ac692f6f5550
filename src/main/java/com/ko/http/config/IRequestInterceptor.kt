/*
 * Hooks that run while a request executes, called in the order execute, arguments, request,
 * response; each defaults to doing nothing or returning its input, so implementers override only
 * what they need.
 */
package com.ko.http.config

import com.ko.http.model.HttpHeaders
import com.ko.http.model.HttpParams
import com.ko.http.request.HttpRequest
import okhttp3.Request
import okhttp3.Response

/**
 * 请求拦截器，由使用方实现
 */
interface IRequestInterceptor {
    fun interceptExecute(request: HttpRequest) {}

    fun interceptArguments(request: HttpRequest, params: HttpParams, headers: HttpHeaders) {}

    fun interceptRequest(httpRequest: HttpRequest, request: Request): Request = request

    fun interceptResponse(httpRequest: HttpRequest, response: Response): Response = response
}
