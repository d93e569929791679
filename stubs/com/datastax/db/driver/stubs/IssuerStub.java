/*
 * Stand-in for an OpenID Connect issuer, for the tests and the example: it serves the discovery
 * document and a client-credentials token endpoint on 127.0.0.1, over HTTP and over HTTPS with the
 * key pair of stubs/keystore.jks (password changeit), and records each access token it
 * issues with its expiry so that the database stand-in can check them.
 */
package com.datastax.db.driver.stubs;

import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.ClientCredentialsGrant;
import com.nimbusds.oauth2.sdk.OAuth2Error;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.token.Tokens;
import com.nimbusds.openid.connect.sdk.SubjectType;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * OpenID Connect issuer stand-in.
 */
public class IssuerStub implements AutoCloseable {

    /**
     * The access tokens issued so far, with the instant each one expires.
     */
    public final Map<String, Instant> issued = new ConcurrentHashMap<>();

    private final String clientId;
    private final String clientSecret;
    private final long lifetimeSeconds;
    private final HttpServer http;
    private final HttpsServer https;

    /**
     * Starts the issuer on the given HTTP and HTTPS ports (0 for free ones), issuing tokens that
     * last {@code lifetimeSeconds} to the one client it knows.
     */
    public IssuerStub(int port, int httpsPort, String clientId, String clientSecret, long lifetimeSeconds)
            throws Exception {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.lifetimeSeconds = lifetimeSeconds;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        serve(http, url(false));
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream("stubs/keystore.jks")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        serve(https, url(true));
    }

    /**
     * The issuer URL over HTTPS or HTTP, as the discovery document names it.
     */
    public String url(boolean tls) {
        return String.format("%s://127.0.0.1:%d", tls ? "https" : "http",
                (tls ? https : http).getAddress().getPort());
    }

    /**
     * Whether this issuer issued the token and it has not expired yet.
     */
    public boolean accepts(String token) {
        Instant expiry = issued.get(token);
        return expiry != null && Instant.now().isBefore(expiry);
    }

    /**
     * Registers the discovery document and the token endpoint of the issuer at {@code base}.
     */
    private void serve(HttpServer server, String base) {
        server.createContext("/.well-known/openid-configuration", exchange -> {
            // The discovery document names a /jwks URI, but no /jwks context is served, unlike a
            // real issuer, which publishes its signing keys there.
            OIDCProviderMetadata metadata = new OIDCProviderMetadata(
                    new Issuer(base), List.of(SubjectType.PUBLIC), URI.create(base + "/jwks"));
            metadata.setTokenEndpointURI(URI.create(base + "/token"));
            send(exchange, 200, metadata.toJSONObject().toJSONString());
        });
        server.createContext("/token", exchange -> {
            TokenResponse response;
            try {
                HTTPRequest request = new HTTPRequest(
                        HTTPRequest.Method.valueOf(exchange.getRequestMethod()), URI.create(base + "/token"));
                exchange.getRequestHeaders().forEach(
                        (name, values) -> request.setHeader(name, values.toArray(new String[0])));
                request.setBody(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                response = issue(TokenRequest.parse(request));
            } catch (ParseException e) {
                response = new TokenErrorResponse(e.getErrorObject());
            }
            HTTPResponse httpResponse = response.toHTTPResponse();
            send(exchange, httpResponse.getStatusCode(), httpResponse.getBody());
        });
        server.start();
    }

    /**
     * Issues a new access token to the known client for the client-credentials grant.
     */
    private TokenResponse issue(TokenRequest request) {
        ClientAuthentication auth = request.getClientAuthentication();
        // Only client_secret_basic authentication is accepted. A secret sent in the request body
        // is refused as invalid_client.
        if (!(auth instanceof ClientSecretBasic)
                || !clientId.equals(auth.getClientID().getValue())
                || !clientSecret.equals(((ClientSecretBasic) auth).getClientSecret().getValue())) {
            return new TokenErrorResponse(OAuth2Error.INVALID_CLIENT);
        }
        if (!(request.getAuthorizationGrant() instanceof ClientCredentialsGrant)) {
            return new TokenErrorResponse(OAuth2Error.UNSUPPORTED_GRANT_TYPE);
        }
        BearerAccessToken token = new BearerAccessToken(lifetimeSeconds, null);
        issued.put(token.getValue(), Instant.now().plusSeconds(lifetimeSeconds));
        return new AccessTokenResponse(new Tokens(token, null));
    }

    /**
     * Sends a JSON body with the given status.
     */
    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Stops the issuer.
     */
    @Override
    public void close() {
        http.stop(0);
        https.stop(0);
    }
}
