/*
 * Holds the relay base address as a constant in a class that cannot be instantiated.
 */
package com.quadanex.camery;

final class RelayEndpoint {
    static final String URL = "https://relay.example";

    private RelayEndpoint() {}
}
