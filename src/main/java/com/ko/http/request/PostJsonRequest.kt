/*
 * Builds a POST request to getRequestUrl, passing the raw map inside HttpParams to JsonRequestBody
 * as the body.
 */
package com.ko.http.request

import com.ko.http.config.body.JsonRequestBody
import com.ko.http.model.HttpParams
import okhttp3.Request

/**
 *    POST请求Json
 */
abstract class PostJsonRequest : HttpRequest() {
    /**
     * 添加请求相关参数
     * @param builder Request.Builder
     * @param params HttpParams 请求参数
     */
    override fun addRequestParams(builder: Request.Builder, params: HttpParams) {
        builder.url(getRequestUrl())
            .method("POST", JsonRequestBody(params.params))
    }
}
