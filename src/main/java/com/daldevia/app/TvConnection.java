/*
 * Common contract for TV drivers: pairing and connecting, button commands, connection state,
 * closing and forgetting pairing.
 */
package com.daldevia.app;

import java.io.Closeable;

public interface TvConnection extends Closeable {
    boolean connected();
    void connect() throws Exception;
    void command(String button) throws Exception;
    default boolean supports(String command) { return true; }
    void forget();
    @Override void close();
}
