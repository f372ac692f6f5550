/*
 * Supplies global parameters and headers; either map may be null.
 */
package com.ko.http.config

interface IRequestGlobalInfoCreator {
    fun createGlobalParams(): MutableMap<String,String>?
    fun createGlobalHeader(): MutableMap<String,String>?
}
