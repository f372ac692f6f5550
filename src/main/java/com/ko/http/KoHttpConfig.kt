/*
 * Holds process-wide HTTP settings in one singleton, assigned through the receiver lambda given to
 * initialize.
 */
package com.ko.http

import com.ko.http.config.IRequestDialogFactory
import com.ko.http.config.IRequestGlobalInfoCreator
import com.ko.http.config.IRequestHandler
import com.ko.http.config.IRequestInterceptor
import com.ko.http.config.IRequestServer
import okhttp3.OkHttpClient

object KoHttpConfig {

    /**
     * Reading any lateinit property before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var kClient: OkHttpClient

    var kGlobalInfoCreator: IRequestGlobalInfoCreator? = null

    lateinit var kServer: IRequestServer

    lateinit var kHandler: IRequestHandler

    lateinit var kInterceptor: IRequestInterceptor

    var kDialogFactory: IRequestDialogFactory? = null

    var kLogEnabled: Boolean = false

    var kLogTag: String = "KoHttp"


    /**
     * Fields the block leaves unassigned keep their defaults, and calling this again overwrites
     * only what the block sets.
     */
    fun initialize(block: KoHttpConfig.() -> Unit) {
        this.block()
    }
}
