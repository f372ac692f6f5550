/*
 * Holds two stateless string helpers: one undoes the slash escaping in JSON text, the other
 * URL-encodes text as UTF-8.
 */
package com.ko.http

import java.net.URLEncoder

object KoHttpUtils {
    /**
     * JSONObject.toString writes "/" as "\/"; this turns it back.
     */
    fun unescapeJson(json: String): String = json.replace("\\/", "/")

    /**
     * URL-encodes text in UTF-8, for a header name or value that OkHttp rejects.
     */
    fun encodeString(text: String): String = URLEncoder.encode(text, "UTF-8")
}
