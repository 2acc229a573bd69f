/*
 * Plain holder for an HTTP status code, a separate error code, a message and a data string, all
 * printed by toString.
 */
package app.http;

/**
 * 网络请求的响应的封装
 */
public final class HttpResponse {

    public int code;
    public int errorCode;
    public String message;
    public String data;

    public HttpResponse(int code) {
        this.code = code;
    }

    /**
     * The second argument is stored as errorCode, not as the HTTP code.
     */
    public HttpResponse(int code, int response, String message, String data) {
        this.code = code;
        this.errorCode = response;
        this.message = message;
        this.data = data;
    }

    @Override
    public final String toString() {
        return "Response{" +
                "code=" + code +
                ", errorCode=" + errorCode +
                ", message='" + message + '\'' +
                ", data='" + data + '\'' +
                '}';
    }

}
