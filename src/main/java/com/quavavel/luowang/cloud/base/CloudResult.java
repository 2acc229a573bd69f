/*
 * Wraps an HttpResponse for status checks and a payload that subclasses decode from its data
 * string through convert.
 */
package com.quavavel.luowang.cloud.base;

import app.http.HttpResponse;

/**
 * <p>描述:网络请求结果封装</p>
 */
public abstract class CloudResult<Result> {

    public HttpResponse response;

    /**
     * response stays null.
     */
    public CloudResult() {
    }

    public CloudResult(HttpResponse response) {
        this.response = response;
    }

    public boolean httpOk() {
        // Every accessor reads response, so it must be set first when the no-argument constructor
        // was used.
        return response.code == 200;
    }

    public boolean isSuccess() {
        // Success needs both HTTP 200 and errorCode 0; a 200 carrying errorCode 3 is still a
        // failure.
        return httpOk() && response.errorCode == 0;
    }

    public Result getResult() {
        return convert(response.data);
    }

    public abstract Result convert(String data);

    public String getErrorMessage() {
        return response.message;
    }

    public int getErrorCode() {
        return response.errorCode;
    }

    public int getCode() {
        return response.code;
    }
}
