/*
 * Tracks one entry attempt; retry keeps this record, and so its original expiry, while body, cell
 * and generation all match, and expiry is inclusive.
 */
package com.dragonminez.champions.cosmos;

import java.util.UUID;

record CosmosEntryAttempt(String id, String key, UUID generation, long expires) {
    CosmosEntryAttempt retry(String body, String cell, UUID version, long deadline) {
        return id.equals(body) && key.equals(cell) && generation.equals(version) ? this
                : new CosmosEntryAttempt(body, cell, version, deadline);
    }

    boolean expired(long now) {
        return now >= expires;
    }
}
