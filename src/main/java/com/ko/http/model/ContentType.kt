/*
 * Shared media type for request bodies sent as UTF-8 JSON.
 */
package com.ko.http.model

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType

object ContentType {
    val JSON: MediaType = "application/json; charset=utf-8".toMediaType()
}
