/*
 * Server configuration that always reports the fixed host it was built with.
 */
package com.ko.http.config.impl

import com.ko.http.config.IRequestServer

class EasyRequestServer(private val host: String) : IRequestServer {
    override fun getHost(): String = host
}
