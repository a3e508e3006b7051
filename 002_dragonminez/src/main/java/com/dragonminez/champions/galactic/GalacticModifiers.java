/*
 * Keeps one server-wide training multiplier that expires at a wall-clock deadline and carries an
 * optional label. set checks its inputs, stores factor, deadline and label, writes them into the
 * saved Data and sends the state to all players. clear resets the multiplier to neutral, and it
 * only saves and sends when something actually changed. Server start loads the saved values, and
 * stop resets everything. Logins receive the current state, and a periodic tick clears a modifier
 * whose deadline has passed. Every read goes through active(), so a lapsed factor already reads as
 * 1.0 before the tick clears it.
 */
package com.dragonminez.champions.galactic;

import com.dragonminez.common.network.NetworkHandler;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The global training modifier: one factor with a timer that clears it
 * automatically, persisted across restarts and synced to clients via
 * {@link GalacticS2C#MODIFIER}.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class GalacticModifiers {

    public static final double MIN = 0.05;
    public static final double MAX = 10.0;

    /**
     * 1.0 is the neutral value, and together with until (epoch milliseconds) it forms the state
     * that active() tests.
     */
    private static volatile double factor = 1.0;
    private static volatile long until;
    private static volatile String label = "";
    /**
     * Non-null only between server start and stop, and save() and broadcast() do nothing while it
     * is null.
     */
    private static MinecraftServer server;

    private GalacticModifiers() {}

    /**
     * Both conditions are needed, so a non-neutral factor with a past deadline counts as inactive.
     */
    public static boolean active() { return factor != 1.0 && until > System.currentTimeMillis(); }

    /** The live factor, or 1.0 once the timer ran out. */
    public static double factor() { return active() ? factor : 1.0; }

    public static long remainingSeconds() {
        // Integer division truncates, so 2500 ms left reports 2 seconds.
        return active() ? Math.max(0, (until - System.currentTimeMillis()) / 1000L) : 0;
    }

    /** The factor to fold into training grants; server side only, 1.0 on the client. */
    public static double trainingFactor(Player player) {
        return player == null || player.m_9236_().m_5776_() ? 1.0 : factor();
    }

    /** The state payload ({@link GalacticS2C#MODIFIER}); empty object = inactive. */
    public static JsonObject state() {
        JsonObject j = new JsonObject();
        if (!active()) return j;
        j.addProperty("factor", factor);
        // Signed percentage change, for example factor 1.5 gives 50 and 0.8 gives -20 after
        // rounding.
        j.addProperty("percent", Math.round((factor - 1.0) * 100));
        j.addProperty("kind", factor > 1.0 ? "buff" : "debuff");
        j.addProperty("remaining", remainingSeconds());
        if (!label.isBlank()) {
            // The label is first tried as JSON text and embedded as an element, and if parsing
            // throws it is added as a plain string.
            try { j.add("label", JsonParser.parseString(label)); }
            catch (RuntimeException e) { j.addProperty("label", label); }
        }
        return j;
    }

    /** Set the modifier (command or script). {@code factor == 1} clears it.
     *  Returns the result code ({@code OK}/{@code INVALID_*}). */
    public static String set(double newFactor, long seconds, String newLabel) {
        // NaN and infinities fail the finiteness test, so only finite values within MIN..MAX get
        // through.
        if (!Double.isFinite(newFactor) || newFactor < MIN || newFactor > MAX) return "INVALID_FACTOR";
        // Duration must be between 1 second and 7 days (604800 s), so seconds * 1000 stays far
        // below long overflow.
        if (seconds <= 0 || seconds > 7L * 24 * 3600) return "INVALID_DURATION";
        // This is checked after the range test, so setting exactly 1.0 with a valid duration
        // clears the modifier.
        if (newFactor == 1.0) {
            clear();
            return "OK";
        }
        factor = newFactor;
        until = System.currentTimeMillis() + seconds * 1000L;
        // A null label becomes empty, and a longer label is cut to its first 1024 characters.
        label = newLabel == null ? "" : newLabel.length() > 1024 ? newLabel.substring(0, 1024) : newLabel;
        save();
        broadcast();
        return "OK";
    }

    public static void clear() {
        // Repeated clears on an already neutral state skip the save and broadcast.
        boolean was = factor != 1.0 || until != 0;
        factor = 1.0;
        until = 0;
        label = "";
        if (was) {
            save();
            broadcast();
        }
    }

    private static void broadcast() {
        if (server == null) return;
        // Clients receive an empty string when the modifier is not active.
        String json = active() ? state().toString() : "";
        NetworkHandler.sendToAllPlayers(new GalacticS2C(GalacticS2C.MODIFIER, json));
    }

    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        // The server must be stored before Data.get and before any save or broadcast can take
        // effect.
        server = event.getServer();
        Data data = Data.get(server);
        factor = data.factor;
        until = data.until;
        label = data.label;
        // Saved state whose deadline has already passed is reset in memory only, and the saved
        // file keeps the old values until the next save().
        if (!active()) {
            factor = 1.0;
            until = 0;
            label = "";
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        server = null;
        // The reset means a later server start in the same process begins neutral until the saved
        // data is loaded.
        factor = 1.0;
        until = 0;
        label = "";
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // Players joining while no modifier is active receive no packet.
        if (event.getEntity() instanceof ServerPlayer player && active())
            NetworkHandler.sendToPlayer(new GalacticS2C(GalacticS2C.MODIFIER, state().toString()), player);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || server == null) return;
        // The expiry check only runs when this server counter is a multiple of 20.
        if (server.m_129921_() % 20 != 0) return;
        // clear() saves and broadcasts, so clients learn of the expiry from this call.
        if (factor != 1.0 && until <= System.currentTimeMillis()) clear();
    }

    private static void save() {
        if (server == null) return;
        // Copies the in-memory state into the shared Data instance that the server keeps under the
        // modifier key.
        Data data = Data.get(server);
        data.factor = factor;
        data.until = until;
        data.label = label;
        data.m_77762_();
    }

    /** The server-side save file: the active modifier with its expiry. */
    static final class Data extends SavedData {
        /**
         * These defaults describe a neutral state for a server without a saved file.
         */
        double factor = 1.0;
        long until;
        String label = "";

        static Data get(MinecraftServer server) {
            // Data::load reads an existing file under this key, and Data::new supplies an empty
            // one.
            return server.m_129783_().m_8895_().m_164861_(Data::load, Data::new, "dmz_galactic_modifier");
        }

        static Data load(CompoundTag tag) {
            Data data = new Data();
            // A missing factor entry falls back to 1.0 rather than 0, so an old or empty file
            // stays neutral.
            data.factor = tag.m_128441_("factor") ? tag.m_128459_("factor") : 1.0;
            data.until = tag.m_128454_("until");
            data.label = tag.m_128461_("label");
            return data;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128347_("factor", factor);
            tag.m_128356_("until", until);
            tag.m_128359_("label", label);
            return tag;
        }
    }
}
