/*
 * Example start of the plug-in: a driver user's program that logs in and reads system.local.
 */
package com.datastax.db.driver.example;

import com.datastax.db.driver.api.plugin.auth.OIDCAuthProvider;
import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.CqlSessionBuilder;
import com.datastax.oss.driver.api.core.config.DriverConfigLoader;

import java.io.File;

/**
 * Connects with the driver config file given first; with an access token given second, logs in
 * with that fixed token instead of the config's auth provider.
 */
public final class Example {

    private Example() {
    }

    /**
     * Runs {@code SELECT release_version FROM system.local} and prints the value.
     */
    public static void main(String[] args) {
        // args[0] is required: with no arguments this line throws ArrayIndexOutOfBoundsException.
        CqlSessionBuilder builder = CqlSession.builder()
                .withConfigLoader(DriverConfigLoader.fromFile(new File(args[0])));
        if (args.length > 1) {
            // The fixed token replaces whatever auth provider the config file names.
            builder.withAuthProvider(new OIDCAuthProvider(args[1]));
        }
        try (CqlSession session = builder.build()) {
            // one() is taken without a null check, since system.local holds a single row.
            System.out.println(session.execute("SELECT release_version FROM system.local").one().getString(0));
        }
    }
}
