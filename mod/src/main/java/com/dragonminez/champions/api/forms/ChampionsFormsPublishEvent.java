/*
 * A cancelable event that carries a publish request's actor, path, JSON text and expected
 * revision. A null path or JSON is stored as an empty string, so those getters never return null.
 * The actor is kept as given and may still be null.
 */
package com.dragonminez.champions.api.forms;

@net.minecraftforge.eventbus.api.Cancelable
public final class ChampionsFormsPublishEvent extends net.minecraftforge.eventbus.api.Event {
    private final net.minecraft.server.level.ServerPlayer actor;
    private final String path;
    private final String json;
    private final long expectedRevision;

    public ChampionsFormsPublishEvent(net.minecraft.server.level.ServerPlayer actor, String path,
                                      String json, long expectedRevision) {
        this.actor = actor; this.path = path == null ? "" : path;
        this.json = json == null ? "" : json; this.expectedRevision = expectedRevision;
    }
    public net.minecraft.server.level.ServerPlayer actor() { return actor; }
    public String path() { return path; }
    public String json() { return json; }
    public long expectedRevision() { return expectedRevision; }
}
