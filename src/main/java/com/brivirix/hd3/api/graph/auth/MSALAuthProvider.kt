/*
 * Adds an Authorization header with the stored Graph access token to outgoing requests. It serves
 * both the OkHttp-based core client and the Graph SDK request pipeline. Both overloads read
 * hostAuth.graphToken on every call rather than at construction. A missing token raises
 * ClientException. A provider keeps the HostAuthEntity it was built with, so a replacement record
 * needs a new provider.
 */
package com.brivirix.hd3.api.graph.auth

import com.microsoft.graph.authentication.IAuthenticationProvider
import com.microsoft.graph.core.ClientException
import com.microsoft.graph.http.IHttpRequest
import com.microsoft.graph.httpcore.ICoreAuthenticationProvider
import com.brivirix.hd3.domain.entity.HostAuthEntity
import okhttp3.Request

class MSALAuthProvider(
    private val hostAuth: HostAuthEntity
) : ICoreAuthenticationProvider, IAuthenticationProvider {

    override fun authenticateRequest(request: Request?): Request {
        // A null OkHttp request is rejected, unlike the SDK overload, which ignores null.
        request ?: throw ClientException("error - null", null)
        val graphToken = hostAuth.graphToken ?: throw ClientException("Graph Token error", null)

        // newBuilder copies the request and addHeader appends, so this path does not check for an
        // existing Authorization header.
        return request.newBuilder()
            .addHeader(AUTHORIZATION_HEADER_NAME, "$OAUTH_BEARER_PREFIX${graphToken.accessToken.toInsecureString()}").build()
    }

    override fun authenticateRequest(request: IHttpRequest?) {
        request ?: return

        for(option in request.headers) {
            // Ignore if request already had an Authorization header
            if (option.name.equals(AUTHORIZATION_HEADER_NAME)) {
                return
            }
        }

        // The missing-token error is rethrown with a no-active-account message, with the original
        // kept as cause.
        try {
            val graphToken = hostAuth.graphToken ?: throw ClientException("Graph Token error", null)

            request.addHeader(AUTHORIZATION_HEADER_NAME, "$OAUTH_BEARER_PREFIX${graphToken.accessToken.toInsecureString()}")
        } catch (clientException: ClientException) {
            throw ClientException(
                "Unable to authenticate request, No active account found", clientException)
        }
    }

    companion object {
        const val AUTHORIZATION_HEADER_NAME = "Authorization"
        const val OAUTH_BEARER_PREFIX = "bearer "
    }
}
