package com.datastax.db.driver.api.plugin.config;

import com.datastax.oss.driver.api.core.config.DriverOption;

import javax.annotation.Nonnull;

/**
 * Type-safe options for the OpenID Connect authentication provider.
 * <p>
 * You'll find below a brief description of each option.
 */
public enum OIDCDriverOption implements DriverOption {

    /**
     * The URL to the OIDC compliant Authorization Server.
     */
    AUTH_PROVIDER_OIDC_ISSUER("advanced.auth-provider.oidc.issuer"),
    /**
     * The client id for the driver.
     */
    AUTH_PROVIDER_OIDC_CLIENT_ID("advanced.auth-provider.oidc.client-id"),

    /**
     * The client secret, if the client is private.
     */
    AUTH_PROVIDER_OIDC_CLIENT_SECRET("advanced.auth-provider.oidc.client-secret"),

    /**
     * Truststore path and password for TLS.
     */
    AUTH_PROVIDER_OIDC_TRUSTSTORE_PATH("advanced.auth-provider.oidc.truststore-path"),
    AUTH_PROVIDER_OIDC_TRUSTSTORE_PASSWORD("advanced.auth-provider.oidc.truststore-password"),

    /**
     * Whether to use TLS.
     */
    AUTH_PROVIDER_OIDC_USE_TLS("advanced.auth-provider.oidc.use-tls"),

    /**
     * The lone semicolon ends the constant list, so a new option can be added above it without
     * touching the trailing comma of the last one.
     */
    ;

    private final String path;

    OIDCDriverOption(String path) {
        this.path = path;
    }

    /**
     * Never null, because every constant passes a string literal as its configuration key.
     */
    @Nonnull
    public String getPath() {
        return path;
    }
}
