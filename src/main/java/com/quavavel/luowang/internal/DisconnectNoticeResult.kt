/*
 * Built without any response, and its convert ignores the data and returns null.
 */
package com.quavavel.luowang.internal

import com.quavavel.luowang.cloud.base.CloudResult

class DisconnectNoticeResult : CloudResult<Any?>() {
    override fun convert(data: String): Any? {
        return null
    }
}
