/*
 * OkHttp request body that carries a JSON string. Every constructor ends in the String one, which
 * encodes the text to UTF-8 bytes once. contentType, contentLength and writeTo then all read those
 * same fixed bytes.
 */
package com.ko.http.config.body

import com.ko.http.KoHttpUtils
import com.ko.http.model.ContentType
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import org.json.JSONObject
import java.io.IOException

/**
 * set okhttp json request body
 */
class JsonRequestBody : RequestBody {

    private val mBytes: ByteArray
    private val json: String

    constructor(map: Map<*, *>) : this(JSONObject(map))

    /**
     * The JSONObject text goes through KoHttpUtils.unescapeJson before it is encoded.
     */
    constructor(jsonObject: JSONObject) : this(KoHttpUtils.unescapeJson(jsonObject.toString()))

    constructor(json: String) {
        this.json = json
        mBytes = this.json.toByteArray(Charsets.UTF_8)
    }

    /**
     * get content type
     */
    override fun contentType(): MediaType? {
        return ContentType.JSON
    }

    /**
     * get content length
     */
    override fun contentLength(): Long {
        // This counts UTF-8 bytes rather than characters, so non-ASCII text reports a larger
        // length.
        return mBytes.size.toLong()
    }

    /**
     * write to sink
     *
     * @param sink
     * @throws IOException
     */
    @Throws(IOException::class)
    override fun writeTo(sink: BufferedSink) {
        sink.write(mBytes, 0, mBytes.size)
    }

    override fun toString(): String {
        return json
    }
}
