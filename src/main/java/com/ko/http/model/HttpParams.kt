/*
 * Insertion-ordered parameter map; get returns null for a missing key, and putAll ignores a null
 * map.
 */
package com.ko.http.model

/**
 * 请求参数
 */
class HttpParams {

    val params = LinkedHashMap<String, Any>()

    val keys: Set<String>
        get() = params.keys

    fun isEmpty(): Boolean = params.isEmpty()

    operator fun get(key: String): Any? = params[key]

    fun putAll(map: Map<String, Any>?) {
        map?.also { params.putAll(it) }
    }
}
