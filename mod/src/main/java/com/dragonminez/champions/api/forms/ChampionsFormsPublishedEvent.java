/*
 * Carries a path and a revision number. A null path is stored as an empty string, and the revision
 * is kept exactly as given.
 */
package com.dragonminez.champions.api.forms;

public final class ChampionsFormsPublishedEvent extends net.minecraftforge.eventbus.api.Event {
    private final String path;
    private final long revision;

    public ChampionsFormsPublishedEvent(String path, long revision) {
        this.path = path == null ? "" : path;
        this.revision = revision;
    }

    public String path() { return path; }
    public long revision() { return revision; }
}
