/*
 * Checks OIDC login end to end through a real CqlSession against an IssuerStub and a DatabaseStub
 * that are started once for the class and shared by every test. Each test opens its session
 * through session(), which applies a config transformer to a programmatic loader. A test passes
 * the provider either directly, as a fixed-token OIDCAuthProvider, or as null so that the config
 * names OIDCClientCredentialsAuthProvider. Passing tests read release_version. Failing tests take
 * the first error of the single node out of AllNodesFailedException. The database checks tokens
 * with issuer::accepts, so only tokens this issuer issued and that have not yet expired log in.
 */
package com.datastax.db.driver.api.plugin.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.datastax.db.driver.api.plugin.config.OIDCDriverOption;
import com.datastax.db.driver.stubs.DatabaseStub;
import com.datastax.db.driver.stubs.IssuerStub;
import com.datastax.oss.driver.api.core.AllNodesFailedException;
import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.auth.AuthProvider;
import com.datastax.oss.driver.api.core.auth.AuthenticationException;
import com.datastax.oss.driver.api.core.config.DefaultDriverOption;
import com.datastax.oss.driver.api.core.config.DriverConfigLoader;
import com.datastax.oss.driver.api.core.config.ProgrammaticDriverConfigLoaderBuilder;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.function.UnaryOperator;

import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Login jobs through a real driver session against the issuer and database stand-ins.
 */
class LoginTest {

    private static IssuerStub issuer;
    private static DatabaseStub database;

    @BeforeAll
    static void start() throws Exception {
        // Ports of 0 pick free ports, and a lifetime of 3600 seconds keeps every issued token
        // valid for the whole run.
        issuer = new IssuerStub(0, 0, "client", "secret", 3600);
        // The database accepts a token only when issuer.accepts finds it among the tokens issued
        // and before its expiry.
        database = new DatabaseStub(0, DatabaseStub.OIDC_AUTHENTICATOR, issuer::accepts);
    }

    @AfterAll
    static void stop() {
        database.close();
        issuer.close();
    }

    @Test
    void fixedTokenLogsIn() {
        // The token is fetched from the issuer over plain HTTP. The issuer records it, so the
        // database accepts it when it comes back as a fixed token.
        String token = new OIDCClientCredentialsAuthProvider(URI.create(issuer.url(false)), "client", "secret")
                .getAccessToken();
        assertEquals(DatabaseStub.RELEASE_VERSION, releaseVersion(database, new OIDCAuthProvider(token), config -> config));
    }

    @Test
    void tokenNeverIssuedIsRefused() {
        // This token is absent from issuer.issued, so accepts returns false and the database
        // answers AUTH_ERROR, which the driver reports as an AuthenticationException.
        assertInstanceOf(AuthenticationException.class, loginError(database, new OIDCAuthProvider("never-issued")));
    }

    @Test
    void clientCredentialsFromDriverConfigLogIn() {
        // A null provider leaves the choice to the config, which names the client-credentials
        // provider by class.
        assertEquals(DatabaseStub.RELEASE_VERSION, releaseVersion(database, null, clientCredentials("secret")));
    }

    @Test
    void wrongClientSecretFailsWithTokenError() {
        // The node's error wraps the provider's failure. Its cause carries the issuer's
        // invalid_client error, which IssuerStub returns when the secret does not match.
        Throwable error = loginError(database, null, clientCredentials("wrong")).getCause();
        assertEquals("Failed to obtain access token", error.getMessage());
        assertTrue(error.getCause().getMessage().contains("invalid_client"), error.getCause().getMessage());
    }

    @Test
    void missingRequiredOptionIsNamed() {
        // The missing option makes build itself throw IllegalArgumentException, before any node is
        // tried, so no AllNodesFailedException is involved.
        IllegalArgumentException error = assertThrows(IllegalArgumentException.class, () -> session(database, null,
                config -> clientCredentials("secret").apply(config)
                        .without(OIDCDriverOption.AUTH_PROVIDER_OIDC_CLIENT_SECRET)));
        assertTrue(error.getMessage().contains(
                "Missing required configuration option advanced.auth-provider.oidc.client-secret"), error.getMessage());
    }

    @Test
    void clientCredentialsOverTlsWithTruststoreLogIn() {
        // The truststore path is relative, like the keystore path IssuerStub reads, so these tests
        // depend on the working directory.
        assertEquals(DatabaseStub.RELEASE_VERSION, releaseVersion(database, null, config -> overTls(config)
                .withString(OIDCDriverOption.AUTH_PROVIDER_OIDC_TRUSTSTORE_PATH, "stubs/truststore.jks")
                .withString(OIDCDriverOption.AUTH_PROVIDER_OIDC_TRUSTSTORE_PASSWORD, "changeit")));
    }

    @Test
    void tlsWithoutTruststoreRefusesIssuerCertificate() {
        // With no truststore, the issuer's HTTPS certificate is refused during the token request,
        // and that failure appears two causes down.
        Throwable error = loginError(database, null, LoginTest::overTls).getCause();
        assertEquals("Failed to obtain access token", error.getMessage());
        assertInstanceOf(SSLHandshakeException.class, error.getCause());
    }

    @Test
    void otherServerAuthenticatorIsRefused() throws Exception {
        // This server accepts any token, so the refusal can only come from the provider rejecting
        // the authenticator class the server names.
        try (DatabaseStub other = new DatabaseStub(0, "org.apache.cassandra.auth.PasswordAuthenticator", token -> true)) {
            Throwable error = loginError(other, new OIDCAuthProvider("any"));
            assertTrue(error.getMessage().contains(
                    "OIDC-supported authenticator required. Got 'org.apache.cassandra.auth.PasswordAuthenticator' instead."),
                    error.getMessage());
        }
    }

    @Test
    void serverWithoutLoginIsRefused() throws Exception {
        // With NO_LOGIN, the server answers STARTUP with Ready. No challenge ever arrives, and the
        // provider reports it as missing.
        try (DatabaseStub open = new DatabaseStub(0, DatabaseStub.NO_LOGIN, token -> true)) {
            Throwable error = loginError(open, new OIDCAuthProvider("any"));
            assertTrue(error.getMessage().contains("Missing OIDC mechanism challenge from server"), error.getMessage());
        }
    }

    /**
     * Returns a transformer rather than a builder, so callers can apply it and then override or
     * remove options. overTls replaces the issuer, and missingRequiredOptionIsNamed drops the
     * secret.
     */
    private static UnaryOperator<ProgrammaticDriverConfigLoaderBuilder> clientCredentials(String secret) {
        return config -> config
                .withString(DefaultDriverOption.AUTH_PROVIDER_CLASS, OIDCClientCredentialsAuthProvider.class.getName())
                .withString(OIDCDriverOption.AUTH_PROVIDER_OIDC_ISSUER, issuer.url(false))
                .withString(OIDCDriverOption.AUTH_PROVIDER_OIDC_CLIENT_ID, "client")
                .withString(OIDCDriverOption.AUTH_PROVIDER_OIDC_CLIENT_SECRET, secret);
    }

    /**
     * The second write of the issuer option replaces the HTTP URL set by clientCredentials with
     * the HTTPS one.
     */
    private static ProgrammaticDriverConfigLoaderBuilder overTls(ProgrammaticDriverConfigLoaderBuilder config) {
        return clientCredentials("secret").apply(config)
                .withString(OIDCDriverOption.AUTH_PROVIDER_OIDC_ISSUER, issuer.url(true))
                .withBoolean(OIDCDriverOption.AUTH_PROVIDER_OIDC_USE_TLS, true);
    }

    private static String releaseVersion(DatabaseStub server, AuthProvider auth,
                                         UnaryOperator<ProgrammaticDriverConfigLoaderBuilder> config) {
        // The session is closed on return so that its connections and event loops do not outlive
        // the test.
        try (CqlSession session = session(server, auth, config)) {
            return session.execute("SELECT release_version FROM system.local").one().getString(0);
        }
    }

    /**
     * Uses the identity transformer, for tests that pass the provider directly.
     */
    private static Throwable loginError(DatabaseStub server, AuthProvider auth) {
        return loginError(server, auth, config -> config);
    }

    private static Throwable loginError(DatabaseStub server, AuthProvider auth,
                                        UnaryOperator<ProgrammaticDriverConfigLoaderBuilder> config) {
        AllNodesFailedException e = assertThrows(AllNodesFailedException.class, () -> session(server, auth, config));
        // There is one contact point, so the map holds one node, and its first error is the one
        // the login produced.
        return e.getAllErrors().values().iterator().next().get(0);
    }

    private static CqlSession session(DatabaseStub server, AuthProvider auth,
                                      UnaryOperator<ProgrammaticDriverConfigLoaderBuilder> config) {
        // Zero quiet periods let each session close without waiting out Netty's default shutdown
        // delay.
        DriverConfigLoader loader = config.apply(DriverConfigLoader.programmaticBuilder()
                .withInt(DefaultDriverOption.NETTY_IO_SHUTDOWN_QUIET_PERIOD, 0)
                .withInt(DefaultDriverOption.NETTY_ADMIN_SHUTDOWN_QUIET_PERIOD, 0)).build();
        // dc1 matches the data_center value in the stub's system.local row.
        return CqlSession.builder()
                .addContactPoint(new InetSocketAddress("127.0.0.1", server.port()))
                .withLocalDatacenter("dc1")
                .withConfigLoader(loader)
                .withAuthProvider(auth)
                .build();
    }
}
