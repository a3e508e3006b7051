/*
 * Maps script arguments onto silhouette aura requests and DMZ stats, resolving the target by name
 * first and then by UUID across online players and every level. Each public operation that touches
 * game state wraps its work in onServer. Each step that succeeds or fails writes the shared
 * lastError through ok or fail, so the message reflects the most recent call from any thread.
 * Palette and format names are normalized before any request is built. Form edits go through
 * editForm, which reads the form group document, swaps its silhouetteAura block and publishes the
 * result with the registry's current revision.
 */
package com.dragonminez.champions.api.visual;

import com.dragonminez.champions.aura.silhueta.AuraSilhuetaPaletaIds;
import com.dragonminez.champions.aura.silhueta.AuraSilhuetaPedido;
import com.dragonminez.champions.aura.silhueta.AuraSilhuetaServidor;
import com.dragonminez.champions.forms.ChampionsFormsRegistry;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.events.players.StatsEvents;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Script surface of the Champions silhouette aura, forcible on any player
 * by username or UUID.
 *
 * It also edits authored forms: setFormAura writes the silhouetteAura block
 * of a form and publishes the form group through the forms registry.
 * formAura reads the block back; resetFormAura removes it.
 *
 * Failures are soft: methods return false (or "" / 0) and record a reason in
 * lastError() rather than throwing. Work runs on the server thread, waiting
 * at most two seconds when called from another thread.
 */
public final class ChampionsAuraApi {
    private ChampionsAuraApi() {}

    //--- listPalettes ---//

    /** Ids accepted by force and setFormPalette. */
    public static String[] listPalettes() { return AuraSilhuetaPaletaIds.ids(); }

    /**
     * Returns the same ids as listPalettes, joined with ", " into one string.
     */
    public static String palettes() { return String.join(", ", AuraSilhuetaPaletaIds.ids()); }

    /** Format ids accepted by force and setFormAura. */
    public static String[] listFormats() { return AuraSilhuetaPaletaIds.FORMATOS.clone(); }

    /** Canonical palette id, or "" when the palette is unknown. */
    public static String canonicalPalette(String palette) {
        // normalizePalette also sets lastError, so a call here clears or records the error message
        // as a side effect.
        String p = normalizePalette(palette);
        return p == null ? "" : p;
    }
    public static boolean isPalette(String palette) { return normalizePalette(palette) != null; }

    //--- lastError ---//

    private static volatile String lastError = "";
    /**
     * lastError is volatile and shared by every caller. A later call, even a successful palette
     * lookup, overwrites the reason left by an earlier failure, so read it right after the call
     * that failed.
     */
    public static String lastError() { return lastError; }

    //--- force ---//

    /** Full intensity, no time limit, default format. */
    public static boolean force(String player, String palette) {
        // Delegates with intensity 1.0, duration -1 and an empty format, which forceRequest passes
        // on as a null format.
        return force(player, palette, 1.0, -1, "");
    }

    /** intensity at or below 0.001 releases the aura; durationTicks <= 0 sets no time limit. */
    public static boolean force(String player, String palette, double intensity, int durationTicks) {
        return force(player, palette, intensity, durationTicks, "");
    }

    /**
     * An unknown palette returns false with the reason already stored by normalizePalette, and
     * nothing is sent to the server.
     */
    public static boolean force(String player, String palette, double intensity, int durationTicks, String format) {
        String p = normalizePalette(palette);
        if (p == null) return false;
        return forceRequest(player, AuraSilhuetaPedido.de(p), intensity, durationTicks, format);
    }

    /** Forces a direct #rrggbb colour. */
    public static boolean forceColor(String player, String hex, String format) {
        return forceColor(player, hex, format, 1.0, -1);
    }

    public static boolean forceColor(String player, String hex, String format,
                                     double intensity, int durationTicks) {
        // parseHex reports an invalid colour with a negative value, which is why rgb < 0 is the
        // failure test.
        int rgb = parseHex(hex);
        if (rgb < 0) return fail("invalid colour '" + hex + "' (use #rrggbb)");
        // The colour rides on a "divina" palette request via comCor; activePalette later reports
        // it as that palette id with the colour appended.
        return forceRequest(player, AuraSilhuetaPedido.de("divina").comCor(rgb), intensity, durationTicks, format);
    }

    /** Drop whatever force left on the player. */
    public static boolean release(String player) {
        // Release works on any entity that entity() finds, not only on players, since no
        // ServerPlayer check is made here.
        return onServer(() -> {
            Entity e = entity(player);
            if (e == null) return fail("player not found: " + player);
            AuraSilhuetaServidor.soltar(e);
            return ok();
        }, false);
    }

    public static boolean active(String player) {
        return onServer(() -> {
            Entity e = entity(player);
            if (e == null) return fail("player not found: " + player);
            // ok runs before the return, so a successful query clears lastError even when no aura
            // is active.
            boolean on = AuraSilhuetaServidor.ativo(e) != null;
            ok();
            return on;
        }, false);
    }

    /** The forced palette id, with "#rrggbb" appended for a direct colour.
     *  "" while nothing is forced. */
    public static String activePalette(String player) {
        return onServer(() -> {
            Entity e = entity(player);
            if (e == null) { fail("player not found: " + player); return ""; }
            AuraSilhuetaPedido p = AuraSilhuetaServidor.ativo(e);
            ok();
            if (p == null) return "";
            // Appends the colour only when one is set and the palette id does not already hold a
            // '#'. Example: paleta "divina" with cor 0xFF8800 gives "divina#ff8800"; the &
            // 0xFFFFFF mask keeps any upper byte out of the six digits.
            return p.cor >= 0 && p.paleta.indexOf('#') < 0
                    ? p.paleta + String.format(Locale.ROOT, "#%06x", p.cor & 0xFFFFFF) : p.paleta;
        }, "");
    }

    public static int remainingTicks(String player) {
        return onServer(() -> {
            Entity e = entity(player);
            if (e == null) { fail("player not found: " + player); return 0; }
            AuraSilhuetaPedido p = AuraSilhuetaServidor.ativo(e);
            ok();
            // Returns the request's duracaoTicks field as stored, or 0 when nothing is forced.
            return p == null ? 0 : p.duracaoTicks;
        }, 0);
    }

    //--- presence ---//

    /** Whether the player's aura presence setting is on. */
    public static boolean isPresenceEnabled(String player) {
        return onServer(() -> {
            Entity e = entity(player);
            // entity() can return a non-player entity found by UUID in a level, so the pattern
            // match rejects that case here as not found.
            if (!(e instanceof ServerPlayer sp)) return fail("player not found: " + player);
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, sp).orElse(null);
            if (data == null) return fail("no DMZ data: " + player);
            boolean on = data.getStatus().isAuraPresence();
            ok();
            return on;
        }, false);
    }

    /** Sets the player's aura presence setting, publishing the state when it changes. */
    public static boolean setPresenceEnabled(String player, boolean enabled) {
        return onServer(() -> {
            Entity e = entity(player);
            if (!(e instanceof ServerPlayer sp)) return fail("player not found: " + player);
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, sp).orElse(null);
            if (data == null) return fail("no DMZ data: " + player);
            // Stats are published only when the flag actually changes. Setting the same value
            // again still returns true without publishing.
            if (data.getStatus().isAuraPresence() != enabled) {
                data.getStatus().setAuraPresence(enabled);
                StatsEvents.publishCurrentState(sp, data);
            }
            return ok();
        }, false);
    }

    //--- authored forms ---//

    /** Authors the silhouette aura onto one form with no colour and the default shape. */
    public static boolean setFormPalette(String race, String group, String form, String palette) {
        // Passes an empty colour and an empty shape to setFormAura, which keeps the palette's own
        // colour. alwaysOn is written as false, overwriting an earlier true.
        return setFormAura(race, group, form, palette, "", "", false);
    }

    /**
     * Full form block: palette, colour and shape plus alwaysOn. colour "" keeps
     * the palette, #rrggbb sets a direct colour. replaceClassicAura is set on
     * when the block does not have it yet.
     */
    public static boolean setFormAura(String race, String group, String form, String palette,
                                      String color, String shape, boolean alwaysOn) {
        String p = normalizePalette(palette);
        if (p == null) return false;
        // A null colour is treated as "", so it keeps the palette colour rather than failing.
        String c = color == null ? "" : color.trim();
        if (!c.isEmpty()) {
            int rgb = parseHex(c);
            if (rgb < 0) return fail("invalid colour '" + color + "' (use #rrggbb or \"\")");
            // Rewrites the colour as '#' plus six lowercase hex digits, so "#FFAA00" is stored as
            // "#ffaa00".
            c = String.format(Locale.ROOT, "#%06x", rgb);
        }
        // Palette, colour and shape are all checked before editForm runs, so a bad argument never
        // reaches the stored document.
        String s = normalizeFormat(shape);
        if (s == null) return false;
        final String colorF = c;
        final String shapeF = s;
        return editForm(race, group, form, block -> {
            block.addProperty("enabled", true);
            block.addProperty("palette", p);
            block.addProperty("color", colorF);
            block.addProperty("shape", shapeF);
            block.addProperty("alwaysOn", alwaysOn);
            // An existing replaceClassicAura value, including false, is left as it is; only a
            // block without the key gets true.
            if (!block.has("replaceClassicAura")) block.addProperty("replaceClassicAura", true);
            return block;
        });
    }

    /** Turn the silhouette off on one form while keeping the rest of its block. */
    public static boolean disableFormAura(String race, String group, String form) {
        // Only enabled changes; palette, colour, shape and the other keys of the block stay. A
        // form with no block gains one that holds just enabled false.
        return editForm(race, group, form, block -> {
            block.addProperty("enabled", false);
            return block;
        });
    }

    /** Removes the form's whole silhouetteAura block. */
    public static boolean resetFormAura(String race, String group, String form) {
        // Returning null from the edit makes editForm delete the key. The group is still
        // republished even when the form had no block.
        return editForm(race, group, form, block -> null);
    }

    /** The form silhouette block as json, "" when the form has none. */
    public static String formAura(String race, String group, String form) {
        return onServer(() -> {
            String path = formPath(race, group);
            if (path == null) { fail("invalid race/group"); return ""; }
            String doc = ChampionsFormsRegistry.document(path);
            if (doc == null) { fail("no form group at " + path); return ""; }
            JsonObject f = findForm(JsonParser.parseString(doc).getAsJsonObject(), form);
            if (f == null) { fail("form not found: " + form); return ""; }
            ok();
            JsonElement b = f.get("silhouetteAura");
            // A silhouetteAura that is JSON null counts as absent; any other value, object or not,
            // is returned pretty-printed.
            return b == null || b.isJsonNull() ? "" : GSON.toJson(b);
        }, "");
    }

    /**
     * Pretty printing applies both to formAura output and to the whole document that editForm
     * publishes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Receives a copy of the current block, or an empty object, and returns the block to store, or
     * null to remove the key.
     */
    private interface BlockEdit { JsonObject apply(JsonObject block); }

    /** Reads the form group, transforms its silhouetteAura block and
     *  publishes the whole document back through the registry. */
    private static boolean editForm(String race, String group, String form, BlockEdit edit) {
        return onServer(() -> {
            String path = formPath(race, group);
            if (path == null) return fail("invalid race/group (race \"\" or \"stack\" for stack forms)");
            String doc = ChampionsFormsRegistry.document(path);
            if (doc == null) return fail("no form group at " + path);
            JsonObject root;
            try {
                // getAsJsonObject throws on valid JSON that is not an object, so both a syntax
                // error and a non-object root end in this catch.
                root = JsonParser.parseString(doc).getAsJsonObject();
            } catch (RuntimeException e) {
                return fail("form group JSON unreadable: " + e.getMessage());
            }
            JsonObject f = findForm(root, form);
            if (f == null) return fail("form not found: " + form + " in " + path);

            JsonElement old = f.get("silhouetteAura");
            // The edit works on a deep copy rather than the parsed element. A block that is
            // missing or is not an object starts as an empty object, so its old value is
            // discarded.
            JsonObject block = old != null && old.isJsonObject() ? old.getAsJsonObject().deepCopy() : new JsonObject();
            JsonObject next = edit.apply(block);
            if (next == null) f.remove("silhouetteAura");
            else f.add("silhouetteAura", next);

            ChampionsFormsRegistry.PublishResult r =
                    ChampionsFormsRegistry.publish(path, GSON.toJson(root), ChampionsFormsRegistry.revision(path));
            return r != null && r.success() ? ok() : fail("publish failed: " + (r == null ? "null" : r.error()));
        }, false);
    }

    private static String formPath(String race, String group) {
        String g = group == null ? "" : group.trim().toLowerCase(Locale.ROOT);
        String r = race == null ? "" : race.trim().toLowerCase(Locale.ROOT);
        // The group is checked first, so an invalid group returns null even for stack forms.
        // Example: race " Saiyan " with group "SSJ" gives "races/saiyan/forms/ssj", while race ""
        // or "stack" with the same group gives "forms/ssj".
        if (!g.matches("[a-z0-9_.-]{1,96}")) return null;
        if (r.isEmpty() || r.equals("stack")) return "forms/" + g;
        if (!r.matches("[a-z0-9_.-]{1,96}")) return null;
        return "races/" + r + "/forms/" + g;
    }

    /** Case-insensitive lookup of a form id. */
    private static JsonObject findForm(JsonObject root, String form) {
        if (form == null || !root.has("forms") || !root.get("forms").isJsonObject()) return null;
        JsonObject forms = root.getAsJsonObject("forms");
        String wanted = form.trim();
        for (Map.Entry<String, JsonElement> e : forms.entrySet()) {
            // Keys are compared ignoring case, and entries that are not objects are skipped. When
            // keys differ only in case, the first in the object's iteration order wins.
            if (e.getKey().equalsIgnoreCase(wanted) && e.getValue().isJsonObject()) {
                return e.getValue().getAsJsonObject();
            }
        }
        return null;
    }

    //--- internals ---//

    static String normalizePalette(String palette) {
        String p = AuraSilhuetaPaletaIds.paleta(palette);
        // Success calls ok, so every normalization clears lastError, even when a later step of the
        // same call fails and sets it again.
        if (p == null) fail(AuraSilhuetaPaletaIds.motivo(palette)); else ok();
        return p;
    }

    static String normalizeFormat(String format) {
        String f = AuraSilhuetaPaletaIds.formato(format);
        // Failure records the reason, but unlike normalizePalette, a success leaves lastError
        // untouched.
        if (f == null) fail("unknown format '" + format + "' (envelope, ponta, coluna or \"\")");
        return f;
    }

    static int parseHex(String hex) { return AuraSilhuetaPaletaIds.hex(hex); }

    private static boolean forceRequest(String player, AuraSilhuetaPedido base,
                                        double intensity, int durationTicks, String format) {
        // NaN and infinities are rejected before clamping, since Math.max and Math.min would let
        // NaN through.
        if (!Double.isFinite(intensity)) return fail("intensity must be a number");
        String f = normalizeFormat(format);
        if (f == null) return false;
        // The request is built on the caller's thread before onServer runs. Intensity is clamped
        // to 0..2 and cast to float, any duration of 0 or below becomes -1, and an empty
        // normalized format becomes null.
        AuraSilhuetaPedido pedido = base
                .comIntensidade((float) Math.max(0, Math.min(2, intensity)))
                .comDuracao(durationTicks <= 0 ? -1 : durationTicks)
                .comFormato(f.isEmpty() ? null : f);
        // The release decision uses the raw intensity, so -3 or 0.0005 both release instead of
        // forcing. 1.5 forces at 1.5, and 7 forces at the clamp limit of 2.
        boolean release = intensity <= 0.001;
        return onServer(() -> {
            Entity e = entity(player);
            if (e == null) return fail("player not found: " + player);
            if (release) AuraSilhuetaServidor.soltar(e);
            else AuraSilhuetaServidor.forcar(e, pedido);
            return ok();
        }, false);
    }

    private static Entity entity(String who) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || who == null || who.isBlank()) return null;
        String w = who.trim();
        // The trimmed text is tried as a name first. Only when that finds nobody and the text
        // parses as a UUID are the UUID player lookup and then each level tried.
        ServerPlayer byName = server.m_6846_().m_11255_(w);
        if (byName != null) return byName;
        UUID id;
        try { id = UUID.fromString(w); } catch (IllegalArgumentException notUuid) { return null; }
        ServerPlayer byId = server.m_6846_().m_11259_(id);
        if (byId != null) return byId;
        // Levels are searched in the order the server returns them and the first match wins, so a
        // UUID can resolve to a non-player entity.
        for (ServerLevel level : server.m_129785_()) {
            Entity e = level.m_8791_(id);
            if (e != null) return e;
        }
        return null;
    }

    private static <T> T onServer(Supplier<T> task, T fallback) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) { fail("the server is not running"); return fallback; }
        // On the server thread the task runs inline, since blocking that thread on a task queued
        // to itself could not finish. Otherwise the future from m_18691_ is awaited for two
        // seconds.
        if (server.m_18695_()) return task.get();
        try {
            return server.m_18691_(task).get(2, TimeUnit.SECONDS);
        } catch (Exception e) {
            fail("server thread busy: " + e);
            return fallback;
        }
    }

    /**
     * Always returns false, so callers can write return fail(...). A null reason is stored as
     * "failed".
     */
    private static boolean fail(String reason) {
        lastError = reason == null ? "failed" : reason;
        return false;
    }

    /**
     * Clears lastError and returns true, so return ok() ends a success path.
     */
    private static boolean ok() {
        lastError = "";
        return true;
    }
}
