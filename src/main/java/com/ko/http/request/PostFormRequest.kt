/*
 * Builds a POST request to getRequestUrl whose body is the form body
 * FormRequestBody.createRequestBody makes from the params.
 */
package com.ko.http.request

import com.ko.http.config.body.FormRequestBody
import com.ko.http.model.HttpParams
import okhttp3.Request

/**
 *    POST请求Form表单
 */
abstract class PostFormRequest : HttpRequest() {

    /**
     * POST请求Form表单
     * @param builder Request.Builder
     * @param params HttpParams
     */
    override fun addRequestParams(builder: Request.Builder, params: HttpParams) {
        builder.url(getRequestUrl())
            .method("POST", FormRequestBody.createRequestBody(params))
    }
}
