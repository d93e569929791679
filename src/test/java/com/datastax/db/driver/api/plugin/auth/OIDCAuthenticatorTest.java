/*
 * Checks, without any server, that OIDCAuthenticator first sends the mechanism name and then
 * answers the server's start challenge with the raw token bytes.
 */
package com.datastax.db.driver.api.plugin.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.datastax.oss.driver.api.core.auth.AuthenticationException;
import com.datastax.oss.driver.internal.core.metadata.DefaultEndPoint;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The SASL OAUTHBEARER exchange of {@link OIDCAuthenticator}.
 */
class OIDCAuthenticatorTest {

    private final OIDCAuthenticator authenticator = new OIDCAuthenticator(
            "the-token", new DefaultEndPoint(new InetSocketAddress("localhost", 9042)));

    @Test
    void sendsMechanismThenAnswersStartChallengeWithToken() throws Exception {
        // The order matters: the mechanism goes first, and only the start challenge gets the token
        // in reply.
        assertEquals(bytes("OAUTHBEARER"), authenticator.initialResponse().toCompletableFuture().get());
        assertEquals(bytes("the-token"),
                authenticator.evaluateChallenge(bytes("OAUTHBEARER-START")).toCompletableFuture().get());
    }

    @Test
    void refusesAnyOtherChallenge() {
        // The refusal is thrown by evaluateChallenge itself rather than returned as a failed
        // future.
        AuthenticationException e = assertThrows(AuthenticationException.class,
                () -> authenticator.evaluateChallenge(bytes("OTHER")));
        assertTrue(e.getMessage().contains("Unexpected OIDC challenge from server"), e.getMessage());
    }

    /**
     * ByteBuffer.equals compares the remaining bytes, so the buffers the authenticator returns
     * compare equal by content.
     */
    private static ByteBuffer bytes(String value) {
        return ByteBuffer.wrap(value.getBytes(StandardCharsets.UTF_8));
    }
}
