/*
 * Starts the connector from the command line: exposes the arguments to Log4j lookups, starts a
 * watchdog that ends the process after ten minutes, runs JDBCConnector through picocli and exits
 * with its code.
 */
package com.dynatrace.jdbc.connector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.lookup.MainMapLookup;

import picocli.CommandLine;

public class Main {
    // 10 minutes
    private static final int MAX_PROCESS_AGE = 10 * 60 * 1000;

    private static final Logger log = LogManager.getLogger("dynatrace-jdbc-connector");

    public static void main(String[] args) {
        MainMapLookup.setMainArguments(args);
        // This makes sure that the process exits after 10 minutes
        new Thread(() -> {
            try {
                Thread.sleep(MAX_PROCESS_AGE);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            log.warn("Exiting after 10 minutes");
            System.exit(0);
        }).start();

        int exitCode = new CommandLine(new JDBCConnector()).execute(args);
        // Needed because the watchdog thread is not a daemon and would otherwise keep the JVM
        // alive until it fires.
        System.exit(exitCode);
    }
}
