package com.datastax.db.driver.api.plugin.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.datastax.db.driver.stubs.IssuerStub;

import java.net.URI;

import org.junit.jupiter.api.Test;

/**
 * Token refresh of {@link OIDCClientCredentialsAuthProvider} against the issuer stand-in with
 * short-lived tokens.
 */
class OIDCClientCredentialsAuthProviderTest {

    @Test
    void backgroundRefreshReplacesTokenBeforeExpiryAndStopsOnClose() throws Exception {
        // Tokens live 3 s, so a refresh at 80% is due at about 2.4 s, before the first token
        // expires.
        try (IssuerStub issuer = new IssuerStub(0, 0, "client", "secret", 3)) {
            OIDCClientCredentialsAuthProvider provider =
                    new OIDCClientCredentialsAuthProvider(URI.create(issuer.url(false)), "client", "secret");
            String first = provider.getAccessToken();
            // A 2.9 s deadline leaves the expected 2.4 s refresh room to arrive and still ends
            // before the 3 s expiry.
            long deadline = System.currentTimeMillis() + 2900;
            // Two issued tokens means the first one plus exactly one background refresh.
            while (issuer.issued.size() < 2 && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            assertEquals(2, issuer.issued.size(), "no background refresh before the first token expired");
            // Lets the provider store the token the issuer has just sent; still before 80% of 3 s.
            Thread.sleep(100);
            assertNotEquals(first, provider.getAccessToken());

            provider.close();
            // Past the time of the next refresh.
            Thread.sleep(2500);
            assertEquals(2, issuer.issued.size());
        }
    }

    @Test
    void tokenPastEightyPercentOfItsLifetimeIsReplaced() throws Exception {
        // With 6 s tokens, 80% of the lifetime is 4.8 s.
        try (IssuerStub issuer = new IssuerStub(0, 0, "client", "secret", 6)) {
            OIDCClientCredentialsAuthProvider provider =
                    new OIDCClientCredentialsAuthProvider(URI.create(issuer.url(false)), "client", "secret");
            String first = provider.getAccessToken();
            // Stops the background refresh, so only getAccessToken itself can replace the token.
            provider.close();
            // 4.9 s of 6: past 80%, and still more than a second before expiry.
            Thread.sleep(4900);
            assertNotEquals(first, provider.getAccessToken());
        }
    }
}
