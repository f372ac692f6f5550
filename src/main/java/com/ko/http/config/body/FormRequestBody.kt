/*
 * Builds an OkHttp form body from request parameters in key order, sending each value as its
 * toString text.
 */
package com.ko.http.config.body

import com.ko.http.model.HttpParams
import okhttp3.FormBody
import okhttp3.RequestBody

/**
 * set okhttp form request body
 */
object FormRequestBody {
    fun createRequestBody(params: HttpParams): RequestBody {
        val builder = FormBody.Builder()
        params.keys.forEach { builder.add(it, "${params[it]}") }
        return builder.build()
    }
}
