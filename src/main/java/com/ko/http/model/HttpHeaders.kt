/*
 * Insertion-ordered header map; get throws NoSuchElementException for a missing key, and putAll
 * ignores a null map.
 */
package com.ko.http.model

/**
 * 请求头
 */
class HttpHeaders {

    private val headers = LinkedHashMap<String, String>()

    fun isEmpty(): Boolean = headers.isEmpty()

    fun getKeys(): Set<String> = headers.keys

    fun get(key: String): String = headers.getValue(key)

    fun putAll(map: Map<String, String>?) {
        map?.also { headers.putAll(it) }
    }
}
