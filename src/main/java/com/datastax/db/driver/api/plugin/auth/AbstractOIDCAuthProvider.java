package com.datastax.db.driver.api.plugin.auth;

import com.datastax.oss.driver.api.core.auth.AuthProvider;
import com.datastax.oss.driver.api.core.auth.AuthenticationException;
import com.datastax.oss.driver.api.core.auth.Authenticator;
import com.datastax.oss.driver.api.core.metadata.EndPoint;

import javax.annotation.Nonnull;

/**
 * Abstract base implementation for OpenID Connect (OIDC/OAuth) authentication providers.
 *
 * <p>This abstract class implements the common logic for validating server requirements and
 * creating authenticators, while allowing subclasses to provide access tokens through different
 * mechanisms (static token, client credentials, etc.).
 *
 * <p>It ensures OIDC authentication is only used with compatible server-side authenticators
 * (specifically {@code com.datastax.bdp.cassandra.auth.DseAuthenticator}).
 */
public abstract class AbstractOIDCAuthProvider implements AuthProvider {

    /**
     * The fully qualified class name of the server authenticator that supports OIDC authentication.
     */
    private static final String SERVER_AUTHENTICATOR = "com.datastax.bdp.cassandra.auth.DseAuthenticator";

    /**
     * Creates a new OIDC authenticator for the given endpoint.
     */
    @Nonnull
    @Override
    public Authenticator newAuthenticator(@Nonnull EndPoint endPoint, @Nonnull String serverAuthenticator)
            throws AuthenticationException {
        // Validate that the server uses a compatible authenticator
        if (!SERVER_AUTHENTICATOR.equals(serverAuthenticator)) {
            // The name must match exactly, including package; a null serverAuthenticator also
            // fails here, and its message shows 'null'.
            String message = String.format(
                    "OIDC-supported authenticator required. Got '%s' instead.",
                    serverAuthenticator);
            // Failing here stops the handshake before any token is fetched, so no token request is
            // made against a server that cannot accept it.
            throw new AuthenticationException(endPoint, message);
        }

        // Retrieve token using abstract method - this allows subclasses to implement
        // different token retrieval strategies (static, client credentials, etc.)
        String accessToken = getAccessToken();

        // Each authenticator keeps the token it was built with; a token refreshed later is only
        // used by authenticators created after that.
        return new OIDCAuthenticator(accessToken, endPoint);
    }

    /**
     * Called when the server doesn't send an authentication challenge.
     * <p>
     * This indicates an error condition as OIDC authentication requires a challenge from the server.
     */
    public void onMissingChallenge(@Nonnull EndPoint endPoint) throws AuthenticationException {
        // Reaching this means the server accepted the connection without a challenge; this
        // provider treats that as a failure rather than proceeding without authentication.
        throw new AuthenticationException(endPoint, "Missing OIDC mechanism challenge from server");
    }

    /**
     * No cleanup needed by default.
     */
    public void close() {
        // Default implementation - no cleanup required
    }

    /**
     * Gets the access token for authentication.
     * <p>
     * This method is responsible for retrieving a valid OIDC access token.
     *
     * @return A valid OIDC access token
     */
    @Nonnull
    protected abstract String getAccessToken();
}
