package com.datastax.db.driver.api.plugin.auth;

import com.datastax.db.driver.api.plugin.config.OIDCDriverOption;
import com.datastax.oss.driver.api.core.config.DriverExecutionProfile;
import com.datastax.oss.driver.api.core.context.DriverContext;
import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.ClientCredentialsGrant;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPRequestConfigurator;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Implementation of an OAuth2 Client Credentials flow for the Java driver.
 * This provider handles automatic token refresh and supports both standard and custom truststores.
 */
public class OIDCClientCredentialsAuthProvider extends AbstractOIDCAuthProvider {
    /**
     * Used both to decide when to schedule a background refresh and in isExpiringSoon; for a 3600
     * s token the refresh runs after about 2880 s.
     */
    private static final double TOKEN_REFRESH_THRESHOLD = 0.8; // Refresh when 80% of token lifetime has elapsed
    /**
     * Used when the token response gives no positive lifetime, so a token of unknown lifetime is
     * treated as lasting one hour.
     */
    private static final int DEFAULT_TOKEN_EXPIRY_SECONDS = 3600; // Default token expiry if not specified in response

    private final URI issuer;
    private final String clientId;
    private final String clientSecret;
    private final boolean useTLS;
    private final Path truststorePath;
    private final String truststorePassword;

    /**
     * Only the write lock is used; it serializes fetches so concurrent callers that find no usable
     * token make one request, not one each.
     */
    private final ReentrantReadWriteLock tokenLock = new ReentrantReadWriteLock();
    private final AtomicReference<TokenState> currentToken = new AtomicReference<>();
    /**
     * Daemon thread so a pending refresh does not keep the JVM alive; a single thread means
     * refreshes never run concurrently with each other.
     */
    private final ScheduledExecutorService refreshScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "oidc-token-refresh");
        t.setDaemon(true);
        return t;
    });
    /**
     * Volatile because it is written from the refresh thread and read by callers of getAccessToken
     * and close.
     */
    private volatile CompletableFuture<Void> refreshFuture;

    /**
     * Creates a new OIDCClientCredentialsAuthProvider without a custom SSL configuration.
     */
    public OIDCClientCredentialsAuthProvider(@Nonnull URI issuer, @Nonnull String clientId,
                                             @Nonnull String clientSecret) {
        // Without TLS getSSLSocketFactory returns null, so no socket factory is set on the
        // metadata or token requests.
        this(issuer, clientId, clientSecret, false, null, null);
    }

    /**
     * Creates a new OIDCClientCredentialsAuthProvider with custom truststore.
     */
    public OIDCClientCredentialsAuthProvider(@Nonnull URI issuer,
                                             @Nonnull String clientId,
                                             @Nonnull String clientSecret,
                                             boolean useTLS,
                                             @Nullable Path truststorePath,
                                             @Nullable String truststorePassword) {
        this.issuer = issuer;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.useTLS = useTLS;
        this.truststorePath = truststorePath;
        this.truststorePassword = truststorePassword;
    }

    /**
     * Constructor that initializes the auth provider from a DriverContext.
     */
    public OIDCClientCredentialsAuthProvider(DriverContext context) {
        DriverExecutionProfile config = context.getConfig().getDefaultProfile();

        // All three are checked before anything is read, so a missing one fails with its option
        // path instead of a later config error.
        Set<OIDCDriverOption> requiredOptions = Set.of(
                OIDCDriverOption.AUTH_PROVIDER_OIDC_ISSUER,
                OIDCDriverOption.AUTH_PROVIDER_OIDC_CLIENT_ID,
                OIDCDriverOption.AUTH_PROVIDER_OIDC_CLIENT_SECRET
        );

        requiredOptions.forEach(option -> {
            if (!config.isDefined(option)) {
                throw new IllegalArgumentException(
                        String.format("Missing required configuration option %s", option.getPath()));
            }
        });

        // Parse issuer
        String issuer = config.getString(OIDCDriverOption.AUTH_PROVIDER_OIDC_ISSUER);
        try {
            this.issuer = new URI(issuer);
        } catch (URISyntaxException e) {
            String msg = String.format("Invalid %s value: '%s'",
                    OIDCDriverOption.AUTH_PROVIDER_OIDC_ISSUER.getPath(), issuer);
            throw new IllegalArgumentException(msg, e);
        }

        // Set other required fields
        this.clientId = config.getString(OIDCDriverOption.AUTH_PROVIDER_OIDC_CLIENT_ID);
        this.clientSecret = config.getString(OIDCDriverOption.AUTH_PROVIDER_OIDC_CLIENT_SECRET);

        // Optional parameters
        this.useTLS = config.getBoolean(OIDCDriverOption.AUTH_PROVIDER_OIDC_USE_TLS, true);
        // useTLS defaults to true here but to false in the three-argument constructor.
        String truststorePath = config.getString(OIDCDriverOption.AUTH_PROVIDER_OIDC_TRUSTSTORE_PATH, null);
        // A relative path is resolved against the process working directory when the truststore is
        // opened.
        this.truststorePath = truststorePath != null ? new File(truststorePath).toPath() : null;
        this.truststorePassword = config.getString(
                OIDCDriverOption.AUTH_PROVIDER_OIDC_TRUSTSTORE_PASSWORD, null);
    }

    /**
     * Gets a valid access token for the client credentials grant.
     * This method implements automatic token refresh based on token expiration time.
     */
    @Nonnull
    @Override
    protected String getAccessToken() {
        // Try to get the current token
        TokenState token = currentToken.get();

        // If we have a valid, non-expiring token, return it
        if (token != null && token.isValid() && !token.isExpiringSoon()) {
            // Fast path without locking; currentToken is atomic, so a reader always sees a whole
            // TokenState.
            return token.accessToken;
        }

        // Otherwise, obtain a new token
        tokenLock.writeLock().lock();
        try {
            // Double-check in case another thread updated while we were waiting
            token = currentToken.get();
            // Another thread may have fetched a token while this one waited for the lock;
            // rechecking avoids a second request.
            if (token != null && token.isValid() && !token.isExpiringSoon()) {
                return token.accessToken;
            }

            // Obtain a fresh token
            TokenState newToken = performTokenRequest();
            currentToken.set(newToken);

            // Schedule refresh
            scheduleTokenRefresh(newToken);

            return newToken.accessToken;
        } finally {
            tokenLock.writeLock().unlock();
        }
    }

    /**
     * Creates the appropriate SSLSocketFactory based on configuration.
     */
    private SSLSocketFactory getSSLSocketFactory() throws Exception {
        // Returning null leaves the SDK's own connection defaults in place.
        if (!useTLS) {
            return null;
        }

        SSLContext sslContext;
        if (truststorePath == null) {
            // The JVM default context uses the default trust store.
            sslContext = SSLContext.getDefault();
        } else {
            sslContext = createCustomSSLContext();
        }

        return sslContext.getSocketFactory();
    }

    /**
     * Performs the token request to obtain a new access token.
     */
    private TokenState performTokenRequest() {
        try {
            // Get SSL configuration for HTTP requests
            SSLSocketFactory sslSocketFactory = getSSLSocketFactory();

            // Create HTTP configurator for all OIDC SDK requests
            HTTPRequestConfigurator requestConfigurator = new HTTPRequestConfigurator() {
                @Override
                public void configure(HTTPRequest httpRequest) {
                    // Applied to the provider metadata discovery request; the token request is
                    // built separately and set below.
                    httpRequest.setSSLSocketFactory(sslSocketFactory);
                }
            };

            // Resolve OIDC provider metadata
            OIDCProviderMetadata providerMetadata = OIDCProviderMetadata.resolve(new Issuer(issuer), requestConfigurator);
            // Discovery happens on every token request, so each refresh makes two HTTP calls:
            // metadata, then token.
            URI tokenEndpoint = providerMetadata.getTokenEndpointURI();

            // Create client authentication
            ClientAuthentication clientAuth = new ClientSecretBasic(
                    new ClientID(clientId),
                    new Secret(clientSecret)
            );

            // Create and execute the token request
            TokenRequest tokenRequest = new TokenRequest(tokenEndpoint, clientAuth, new ClientCredentialsGrant(), null);

            // Execute the request using the same SSL configuration
            HTTPRequest httpRequest = tokenRequest.toHTTPRequest();
            // Without this the token request would not use the custom truststore applied to
            // discovery.
            httpRequest.setSSLSocketFactory(sslSocketFactory);
            HTTPResponse httpResponse = httpRequest.send();

            // Parse the response
            TokenResponse tokenResponse = TokenResponse.parse(httpResponse);

            // An error response such as invalid client becomes a RuntimeException, which the catch
            // below wraps again.
            if (!tokenResponse.indicatesSuccess()) {
                throw new RuntimeException("Token request failed: " +
                                                   tokenResponse.toErrorResponse().getErrorObject());
            }

            AccessTokenResponse accessTokenResponse = tokenResponse.toSuccessResponse();
            AccessToken accessToken = accessTokenResponse.getTokens().getAccessToken();

            // Calculate expiry time
            long expiresIn = accessToken.getLifetime() > 0 ?
                    accessToken.getLifetime() : DEFAULT_TOKEN_EXPIRY_SECONDS;
            // Expiry is taken from the local clock at receipt, so network delay makes the stored
            // expiry a little later than the server's.
            Instant receivedTime = Instant.now();
            Instant expiryTime = receivedTime.plusSeconds(expiresIn);

            return new TokenState(accessToken.getValue(), receivedTime, expiryTime);
        } catch (Exception e) {
            // Checked and unchecked failures alike, including truststore and discovery errors,
            // arrive as one RuntimeException with the cause attached.
            throw new RuntimeException("Failed to obtain access token", e);
        }
    }

    /**
     * Schedules a background task to refresh the token before it expires.
     */
    private void scheduleTokenRefresh(TokenState token) {
        // Cancel any existing refresh task
        if (refreshFuture != null && !refreshFuture.isDone()) {
            // cancel(false) does not interrupt a running refresh, so one already executing still
            // completes.
            refreshFuture.cancel(false);
        }

        // Calculate when to refresh (e.g., at 80% of remaining lifetime)
        long totalLifetimeSeconds = token.expiryTime.getEpochSecond() - Instant.now().getEpochSecond();
        // Example: a token valid for 3600 s gives a delay of 2880 s; a lifetime of 1 s gives 0 and
        // no refresh is scheduled.
        long refreshDelaySeconds = (long) (totalLifetimeSeconds * TOKEN_REFRESH_THRESHOLD);

        // With no positive delay nothing is scheduled, and the next getAccessToken call fetches
        // synchronously once the token is no longer usable.
        if (refreshDelaySeconds > 0) {
            // Schedule the refresh task
            refreshFuture = CompletableFuture.runAsync(() -> {
                try {
                    refreshTokenInBackground();
                } catch (Exception e) {
                    // Schedule a retry after a short delay
                    scheduleRetryRefresh();
                }
            }, CompletableFuture.delayedExecutor(refreshDelaySeconds, TimeUnit.SECONDS, refreshScheduler));
        }
    }

    /**
     * Background task to refresh the token.
     */
    private void refreshTokenInBackground() {
        try {
            // The request runs outside the lock, so callers keep using the current token during
            // the fetch.
            TokenState newToken = performTokenRequest();
            tokenLock.writeLock().lock();
            try {
                // Replacing the token under the write lock keeps it from interleaving with a
                // synchronous fetch in getAccessToken.
                currentToken.set(newToken);
                // Schedule the next refresh
                scheduleTokenRefresh(newToken);
            } finally {
                tokenLock.writeLock().unlock();
            }
        } catch (Exception e) {
            // A failed refresh leaves the old token in place; past 80% of its lifetime,
            // getAccessToken fetches a new one itself.
            scheduleRetryRefresh();
        }
    }

    /**
     * Schedules a retry after a failed refresh attempt.
     */
    private void scheduleRetryRefresh() {
        // Retry after 30 seconds
        refreshFuture = CompletableFuture.runAsync(() -> {
            // Retries repeat every 30 s with no limit until one succeeds or close cancels them.
            try {
                refreshTokenInBackground();
            } catch (Exception e) {
                // If retry fails, schedule another retry
                scheduleRetryRefresh();
            }
        }, CompletableFuture.delayedExecutor(30, TimeUnit.SECONDS, refreshScheduler));
    }

    /**
     * Creates a custom SSLContext using the configured truststore.
     */
    private SSLContext createCustomSSLContext() throws Exception {
        // Only JKS-format truststores are read.
        KeyStore truststore = KeyStore.getInstance("JKS");
        char[] truststorePasswordChars = truststorePassword != null ?
                truststorePassword.toCharArray() : null;

        // Reached only through getSSLSocketFactory, which checks the path first.
        if (truststorePath == null) {
            throw new IllegalArgumentException("Truststore path cannot be null");
        }

        try (FileInputStream fis = new FileInputStream(truststorePath.toFile())) {
            // A null password loads the store without an integrity check.
            truststore.load(fis, truststorePasswordChars);
        }

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(truststore);

        // Create SSL context with default configuration
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is presented; null randomness uses the
        // default source.
        sslContext.init(null, tmf.getTrustManagers(), null);

        return sslContext;
    }

    /**
     * Cleanup method to be called when the driver is closed.
     */
    @Override
    public void close() {
        // Cancel any scheduled refresh
        if (refreshFuture != null) {
            // Only the latest task is cancelled; shutdown below stops further delayed tasks from
            // starting.
            refreshFuture.cancel(true);
        }

        // Shutdown the scheduler
        refreshScheduler.shutdown();

        // Call the parent close method for any additional cleanup
        super.close();
    }

    /**
     * Helper class to store token state information.
     */
    private static class TokenState {
        final String accessToken;
        final Instant receivedTime;
        final Instant expiryTime;

        TokenState(String accessToken, Instant receivedTime, Instant expiryTime) {
            this.accessToken = accessToken;
            this.receivedTime = receivedTime;
            this.expiryTime = expiryTime;
        }

        boolean isValid() {
            // A token is unusable at and after its expiry instant.
            return Instant.now().isBefore(expiryTime);
        }

        boolean isExpiringSoon() {
            Instant now = Instant.now();
            // The whole lifetime counts from receipt, so this is true once 80% of it has elapsed.
            long totalLifetimeMillis = expiryTime.toEpochMilli() - receivedTime.toEpochMilli();
            long refreshThresholdMillis = (long) (totalLifetimeMillis * TOKEN_REFRESH_THRESHOLD);
            return now.toEpochMilli() - receivedTime.toEpochMilli() >= refreshThresholdMillis;
        }
    }
}
