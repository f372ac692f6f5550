/*
 * Lets a request's scope show its loading dialog and later dismiss it.
 */
package com.ko.http.config

interface IScopeDialog {
    fun showDialog()
    fun dismissDialog()
}
