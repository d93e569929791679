/*
 * Starts the issuer and database stand-ins for the example. Settings are system properties:
 * issuer.port (8080), issuer.https-port (8443), client.id (example-client), client.secret
 * (example-secret), token.lifetime in seconds (3600), db.port (9042) and db.authenticator (the
 * OIDC one).
 */
package com.datastax.db.driver.stubs;

/**
 * Main of the stand-ins.
 */
public final class Stubs {

    private Stubs() {
    }

    /**
     * Starts both stand-ins and prints where they listen; they run until the process is stopped.
     */
    public static void main(String[] args) throws Exception {
        IssuerStub issuer = new IssuerStub(Integer.getInteger("issuer.port", 8080),
                Integer.getInteger("issuer.https-port", 8443),
                System.getProperty("client.id", "example-client"),
                System.getProperty("client.secret", "example-secret"),
                Long.getLong("token.lifetime", 3600));
        DatabaseStub database = new DatabaseStub(Integer.getInteger("db.port", 9042),
                System.getProperty("db.authenticator", DatabaseStub.OIDC_AUTHENTICATOR), issuer::accepts);
        System.out.printf("Issuer at %s and %s, database at 127.0.0.1:%d%n",
                issuer.url(false), issuer.url(true), database.port());
    }
}
