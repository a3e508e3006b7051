/*
 * Holds an editable forms document next to its last confirmed copy and server revision. Every
 * change bumps generation, which never resets. A caller can save generation when publishing and
 * pass it to acknowledgePublished to tell whether edits happened meanwhile. dirty tracks
 * differences from the confirmed copy or is forced by touch(), and null text becomes an empty
 * string.
 */
package com.dragonminez.champions.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Local editor copy of a forms document alongside its last server-confirmed version. */
public final class ChampionsFormsDraft {
    private String confirmedDocument = "";
    private String document = "";
    private long serverRevision;
    private long generation;
    private boolean dirty;
    private boolean loaded;

    public void load(String source, long serverRevision) {
        confirmedDocument = safe(source);
        document = confirmedDocument;
        // Negative revisions are clamped to 0, as in markPublished and acknowledgePublished.
        this.serverRevision = Math.max(0L, serverRevision);
        generation++;
        dirty = false;
        loaded = true;
    }

    public String document() { return document; }
    public String confirmedDocument() { return confirmedDocument; }
    public long serverRevision() { return serverRevision; }
    public long generation() { return generation; }
    public boolean dirty() { return dirty; }
    public boolean loaded() { return loaded; }

    public void document(String source) {
        String next = safe(source);
        // Setting identical text changes nothing, not even generation.
        if (document.equals(next)) return;
        document = next;
        // Editing back to the confirmed text clears dirty again.
        dirty = !document.equals(confirmedDocument);
        generation++;
    }

    /**
     * Marks dirty even when the text equals the confirmed copy.
     */
    public void touch() { dirty = true; generation++; }

    /**
     * Sets the published document as both the confirmed baseline and the
     * current document.
     */
    public void markPublished(String published, long newRevision) {
        confirmedDocument = safe(published);
        document = confirmedDocument;
        serverRevision = Math.max(0L, newRevision);
        generation++;
        dirty = false;
        loaded = true;
    }

    /**
     * Reconciles a server acknowledgement without overwriting edits made while a
     * publication was in flight.
     */
    public void acknowledgePublished(String published, long newRevision, long expectedGeneration) {
        boolean currentDirty = dirty;
        confirmedDocument = safe(published);
        serverRevision = Math.max(0L, newRevision);
        // Example: publish sent at generation 5 and acknowledged with expectedGeneration 5 means
        // no edits since, so the document becomes the published text; if an edit moved generation
        // to 6, the edit is kept.
        if (generation == expectedGeneration) {
            document = confirmedDocument;
            dirty = false;
        } else {
            // A draft already dirty stays dirty even if its text now equals the published copy.
            dirty = currentDirty || !document.equals(confirmedDocument);
        }
        generation++;
        loaded = true;
    }

    public void discard() {
        document = confirmedDocument;
        generation++;
        dirty = false;
        loaded = true;
    }

    public JsonObject parsedObject() {
        try {
            JsonElement element = JsonParser.parseString(document);
            // Parsed again on each call; non-object JSON and unparsable text both return null.
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static String safe(String source) { return source == null ? "" : source; }
}
