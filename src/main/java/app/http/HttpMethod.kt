/*
 * Four HTTP request methods; callers pick one constant per request.
 */
package app.http

enum class HttpMethod {
    GET,
    POST,
    PUT,
    DELETE
}
