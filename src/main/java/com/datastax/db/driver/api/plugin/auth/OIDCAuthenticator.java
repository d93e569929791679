package com.datastax.db.driver.api.plugin.auth;

import com.datastax.oss.driver.api.core.auth.AuthenticationException;
import com.datastax.oss.driver.api.core.auth.Authenticator;
import com.datastax.oss.driver.api.core.metadata.EndPoint;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import javax.annotation.Nonnull;

/**
 * OIDC (OpenID Connect) implementation of an authenticator using SASL OAUTHBEARER mechanism.
 *
 * <p>This authenticator implements the SASL OAUTHBEARER mechanism with a simplified flow:
 * 1. Client sends "OAUTHBEARER" as the SASL mechanism
 * 2. Server responds with a challenge ("OAUTHBEARER-START")
 * 3. Client responds with the token
 */
public class OIDCAuthenticator implements Authenticator {

    /**
     * Pre-allocated readonly buffer for the OAUTHBEARER SASL mechanism name.
     * Used in the initial response to signal support for OIDC authentication.
     */
    private static final ByteBuffer SASL_MECHANISM =
            ByteBuffer.wrap("OAUTHBEARER".getBytes(StandardCharsets.UTF_8)).asReadOnlyBuffer();

    /**
     * Pre-allocated readonly buffer for the expected server response during handshake.
     * When this value matches the server challenge, client responds with the token.
     */
    private static final ByteBuffer SASL_CHALLENGE =
            ByteBuffer.wrap("OAUTHBEARER-START".getBytes(StandardCharsets.UTF_8)).asReadOnlyBuffer();

    /**
     * The OIDC access token used for authentication.
     */
    @Nonnull private final String accessToken;

    /**
     * The endpoint this authenticator is connecting to.
     * Used for error reporting and context.
     */
    @Nonnull private final EndPoint endPoint;

    /**
     * Creates a new OIDC authenticator.
     */
    public OIDCAuthenticator(@Nonnull String accessToken, @Nonnull EndPoint endPoint) {
        // The token is captured once; this authenticator never fetches a fresh one even if it
        // expires during the exchange.
        this.accessToken = accessToken;
        this.endPoint = endPoint;
    }

    /**
     * Builds the Initial Response to send to the server at the beginning of the handshake.
     * Sends the OAUTHBEARER mechanism name as part of the SASL authentication exchange.
     */
    @Nonnull
    @Override
    public CompletionStage<ByteBuffer> initialResponse() {
        // The buffer is shared across all authenticators; it is read-only so a consumer cannot
        // change it, but its position is shared, so a reader that advances it changes what the
        // next handshake sees.
        return CompletableFuture.completedFuture(SASL_MECHANISM);
    }

    /**
     * Evaluate a challenge received during the authentication exchange.
     */
    @Nonnull
    @Override
    public CompletionStage<ByteBuffer> evaluateChallenge(ByteBuffer challenge) {
        // ByteBuffer.equals compares only the remaining bytes, so a challenge with extra bytes or
        // a partly consumed buffer does not match. A null challenge returns false and falls
        // through to the exception.
        if (SASL_CHALLENGE.equals(challenge)) {
            // If the challenge matches what we expect, respond with the actual OIDC token
            return CompletableFuture.supplyAsync(
                    () -> ByteBuffer.wrap(accessToken.getBytes(StandardCharsets.UTF_8))
                            .asReadOnlyBuffer());
        } else {
            // If the challenge does not match the expected value, this is an error
            throw new AuthenticationException(endPoint,
                                              "Unexpected OIDC challenge from server");
        }
    }

    /**
     * Called when the authentication exchange ends successfully.
     */
    @Nonnull
    @Override
    public CompletionStage<Void> onAuthenticationSuccess(ByteBuffer token) {
        // The server's final token is ignored; success needs no further client step.
        return CompletableFuture.completedFuture(null);
    }
}
