package com.datastax.db.driver.api.plugin.auth;

import javax.annotation.Nonnull;

/**
 * Implementation of OpenID Connect (OIDC/OAuth) authentication provider using a static access token.
 *
 * <p>This provider uses a fixed, pre-obtained OIDC access token
 * for all authentications. It does not handle token refresh logic.
 */
public class OIDCAuthProvider extends AbstractOIDCAuthProvider {

	/**
	 * The fixed OIDC access token to be used for authentication.
	 */
	@Nonnull private final String accessToken;

	/**
	 * Creates a new OIDCAuthProvider with the specified access token.
	 */
	public OIDCAuthProvider(@Nonnull String accessToken) {
		// The token is stored as given and never checked or refreshed, so once it expires every
		// new connection fails until a new provider is built.
		this.accessToken = accessToken;
	}

	/**
	 * Returns the fixed access token.
	 */
	@Nonnull
	@Override
	protected String getAccessToken() {
		// The same value is returned on every call, so all authenticators from this provider send
		// the same token.
		return accessToken;
	}

}
