/*
 * Builds and runs one blocking OkHttp call per request from a DataMap of parameters. It uses the
 * mutable appId, appVersion, secret and apiUrl held here, and every call reads their current
 * values, so they must be set before execute runs. The parameters go either as one Base64 data
 * field produced by CloudClient.ParamEncoder or as plain form fields. The keys in sensitiveHeaders
 * are copied into request headers, and the raw Response is returned for ResponseParser to read.
 */
package request

import api.CloudClient
import app.http.DataMap
import app.http.HttpMethod
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit

object HttpRequester {
    @JvmField
    var appId = ""
    @JvmField
    var appVersion = ""
    @JvmField
    var secret = ""
    @JvmField
    var apiUrl = "https://cloud.example/DiffServer/"
    @JvmField
    val sensitiveHeaders = listOf("token", "access-key", "access-secret")

    fun execute(apiMethod: String, parameterBody: DataMap, requestMethod: HttpMethod,
                queryParams: Map<String, String>?, encode: Boolean) : Response {
        val bodyValues = parameterBody.values
        val paramEncoder = CloudClient.ParamEncoder(bodyValues)
        // The encoder runs only when encode is true; otherwise encoded stays null and the raw
        // params are sent.
        if (encode && paramEncoder.encode().failed) {
            throw IllegalArgumentException("Encode param error!")
        }
        // A new client is built for each call, with 60-second connect and read timeouts.
        val client: OkHttpClient = OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build()

        val urlParams: StringBuilder? = queryParams?.let {
            val params = StringBuilder()
            // Joins the pairs in key order with "&", for example {a=1, b=2} gives "a=1&b=2". Values
            // are URL-encoded, so {q=a b&c} gives "q=a+b%26c".
            for ((index, element) in it.keys.withIndex()) {
                params.append("$element=${URLEncoder.encode(it[element], "UTF-8")}")
                if (index != it.size - 1) {
                    params.append("&")
                }
            }
            params
        }
        // Drops one slash when both sides have it, so a base ending in / plus /login yields a
        // single slash; without this the path would contain //.
        val url = if (apiUrl.endsWith("/") && apiMethod.startsWith("/")) {
            apiUrl.removeSuffix("/") + apiMethod
        } else {
            apiUrl + apiMethod
        }.let {
            if (urlParams != null) "${it}?${urlParams}"
            else it
        }

        val builder = FormBody.Builder()
        if (encode) {
            paramEncoder.encoded?.let { builder.add("data", it) }
        } else {
            paramEncoder.params?.let { params ->
                for (key in params.keys) {
                    builder.add(key, params[key].toString())
                }
            }
        }
        // appid goes both into the form body and into a header.
        builder.add("appid", appId)
        val formBody = builder.build()

        val requestBuilder = Request.Builder()
        // Each sensitive key present in the parameters becomes a header, including token, even
        // though the encoder strips token from data.
        sensitiveHeaders.forEach { key ->
            bodyValues?.get(key)?.let { value ->
                requestBuilder.addHeader(key, value.toString())
            }
        }
        val locale = Locale.getDefault()
        requestBuilder.addHeader("locale", locale.language)
                .addHeader("locale_language", locale.language)
                .addHeader("locale_country", locale.country)
        requestBuilder.addHeader("appid", appId)
                .addHeader("version", appVersion)
                .addHeader("commit", System.currentTimeMillis().toString())
        requestBuilder.url(url)
        when (requestMethod) {
            // GET sends no body, so the built form is discarded for it.
            HttpMethod.GET -> requestBuilder.get()
            HttpMethod.POST -> requestBuilder.post(formBody)
            HttpMethod.PUT -> requestBuilder.put(formBody)
            HttpMethod.DELETE -> requestBuilder.delete(formBody)
        }
        return client.newCall(requestBuilder.build()).execute()
    }
}
