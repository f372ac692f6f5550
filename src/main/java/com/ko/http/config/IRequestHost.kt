package com.ko.http.config

/**
 * 网络请求的host必须实现此接口
 */
interface IRequestHost {
    /**
     * 请求的host
     */
    fun getHost(): String
}
