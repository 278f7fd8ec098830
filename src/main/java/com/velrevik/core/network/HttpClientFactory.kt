package com.velrevik.core.network

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.URLBuilder
import io.ktor.http.Url
import io.ktor.http.content.OutgoingContent
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * Builds the HTTP clients of the backend APIs: JSON bodies, the bearer token read from
 * the provider at each call, the device user agent, and [ApiException] for a non-2xx answer.
 *
 * The system property `velrevik.api` (for example `http://127.0.0.1:8080`) replaces the
 * scheme, host and port of every base URL; without it the given URLs stand.
 */
object HttpClientFactory {
    @Volatile private var userAgent: String = "VelrevikMail"

    fun setDeviceUserAgent(userAgent: String) {
        this.userAgent = userAgent
    }

    fun create(baseUrl: String, tokenProvider: () -> String?): HttpClient = HttpClient(OkHttp) {
        install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
        defaultRequest { url(resolve(baseUrl).trimEnd('/') + "/") }
        install(createClientPlugin("VelrevikHeaders") {
            onRequest { request, body ->
                request.headers[HttpHeaders.UserAgent] = userAgent
                tokenProvider()?.let { request.headers[HttpHeaders.Authorization] = "Bearer $it" }
                if (body !is OutgoingContent) request.contentType(ContentType.Application.Json)
            }
        })
        HttpResponseValidator {
            validateResponse { response ->
                if (!response.status.isSuccess()) {
                    throw ApiException(response.status.value, response.bodyAsText())
                }
            }
        }
    }

    private fun resolve(baseUrl: String): String {
        val override = System.getProperty("velrevik.api")?.takeIf { it.isNotBlank() } ?: return baseUrl
        val target = Url(override)
        return URLBuilder(baseUrl).apply {
            protocol = target.protocol
            host = target.host
            port = target.port
        }.buildString()
    }
}

/** A non-2xx answer of the backend. */
class ApiException(val status: Int, message: String) : Exception("HTTP $status: $message") {
    val isUnauthorized: Boolean get() = status == 401
}
