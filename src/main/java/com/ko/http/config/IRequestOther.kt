/*
 * Retry count and delay in milliseconds, both defaulting to zero.
 */
package com.ko.http.config

interface IRequestOther{
    fun getNeedRetryCount(): Int= 0
    fun getDelayMills(): Long = 0
}
