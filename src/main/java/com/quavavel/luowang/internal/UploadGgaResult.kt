/*
 * Hands an optional HTTP response to the base result, and convert ignores the payload and returns
 * null.
 */
package com.quavavel.luowang.internal

import com.quavavel.luowang.cloud.base.CloudResult
import app.http.HttpResponse

class UploadGgaResult(response: HttpResponse?) : CloudResult<Any?>(response) {
    override fun convert(data: String): Any? {
        return null
    }
}
