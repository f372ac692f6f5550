package com.ko.http.exception

import java.io.IOException

/**
 * 网络请求的 IOException
 */
class KoCallIOException(message: String, cause: Throwable) : IOException(message, cause)
