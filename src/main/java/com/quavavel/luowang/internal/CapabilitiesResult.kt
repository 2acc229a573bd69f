/*
 * Wraps an optional HTTP response and turns its string payload into an AuthResult object through
 * fastjson.
 */
package com.quavavel.luowang.internal

import com.alibaba.fastjson.JSONObject
import com.quavavel.luowang.cloud.base.CloudResult
import app.http.HttpResponse
import parse.AuthResultTypeRef

class CapabilitiesResult(response: HttpResponse?) : CloudResult<Any?>(response) {
    override fun convert(data: String): Any {
        // The type-reference subclass carries the AuthResult target type to fastjson at runtime.
        return JSONObject.parseObject(data, AuthResultTypeRef())
    }
}
