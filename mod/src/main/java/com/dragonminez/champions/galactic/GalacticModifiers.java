/*
 * Keeps one global, timed training multiplier with an end time in wall-clock milliseconds, stores
 * it in world saved data and restores it when the server starts. For each player it is multiplied
 * by the boss bonus from RastroServico and the fury bonus from EsferasFuria; the product feeds
 * trainingFactor, and statePara turns it into HUD JSON. sendTo sends that JSON as a GalacticS2C
 * packet and skips the send when the signature saved in SENT has not really changed. set and clear
 * save the state and push it to everyone, the 20-tick handler expires the multiplier and resyncs
 * players, and login and logout reset each player's entry in SENT.
 */
package com.dragonminez.champions.galactic;

import com.dragonminez.common.network.NetworkHandler;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Modificador global das invasões, combinado por jogador com os bônus de bosses e da fúria.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class GalacticModifiers {
    /**
     * Inclusive bounds that set accepts for the factor.
     */
    public static final double MIN = 0.05D, MAX = 10.0D;
    /**
     * A factor of 1.0 means neutral. A neutral factor never counts as active, whatever the value
     * of until.
     */
    private static volatile double factor = 1.0D;
    /**
     * End time as epoch milliseconds; 0 means none.
     */
    private static volatile long until;
    private static volatile String label = "";
    private static MinecraftServer server;

    private GalacticModifiers() {
    }

    public static boolean active() {
        // Both conditions must hold. An expired factor is already ignored here before tick resets
        // it, which can take up to 20 ticks.
        return factor != 1.0D && until > System.currentTimeMillis();
    }

    public static double factor() {
        return active() ? factor : 1.0D;
    }

    public static long remainingSeconds() {
        // Whole seconds, rounded down: 5999 ms left gives 5.
        return active() ? Math.max(0L, (until - System.currentTimeMillis()) / 1000L) : 0L;
    }

    /**
     * Fator de treino para este jogador: o bônus de bosses do jogador multiplicado pelo modificador global.
     * O estado composto enviado ao HUD vem de {@link #statePara}.
     */
    public static double trainingFactor(net.minecraft.world.entity.player.Player player) {
        // A null player, or a level for which m_5776_ returns true, gets the neutral 1.0.
        if (player == null || player.m_9236_().m_5776_())
            return 1.0D;
        // Only index 0, the multiplier, of the boss array is used; an entity that is not a
        // ServerPlayer gets 1.0.
        double champions = player instanceof ServerPlayer sp
                ? com.dragonminez.champions.bosses.luta.RastroServico.bonusDoJogador(sp)[0] : 1.0D;
        // For example, a global 1.5 and a boss bonus of 2.0 give 3.0.
        return factor() * champions;
    }

    /** Estado para um jogador: modificador global composto com os bônus de bosses e da fúria. */
    public static com.google.gson.JsonObject statePara(ServerPlayer player) {
        long now = System.currentTimeMillis();
        double[] bosses = com.dragonminez.champions.bosses.luta.RastroServico.bonusDoJogador(player);
        double[] furia = estadoFuria(player);
        boolean global = active();
        // A boss bonus counts when it differs from 1.0 and has an end time, compared in
        // milliseconds against agoraMs. A fury bonus counts only above 1.0, and its index 1 is
        // used directly as seconds left.
        boolean hasBosses = bosses[0] != 1.0D && bosses[1] > 0L;
        boolean hasFuria = furia[0] > 1.0D && furia[1] > 0L;
        if (!global && !hasBosses && !hasFuria) return new com.google.gson.JsonObject();
        // With only the global factor, the global state is returned, including its label.
        if (!hasBosses && !hasFuria) return state();
        // With no global factor, a boss bonus of 1.2 and fury of 1.5 give 1.8, which is 80
        // percent.
        double fator = factor() * (hasBosses ? bosses[0] : 1.0D) * (hasFuria ? furia[0] : 1.0D);
        long percentual = Math.round((fator - 1.0D) * 100.0D);
        // A product that rounds to 0 percent, such as 1.004, is sent as empty, the same as
        // neutral.
        if (percentual == 0L)
            return new com.google.gson.JsonObject();
        // Starting at Long.MAX_VALUE lets the shortest active bonus set the seconds left when
        // there is no global factor.
        long remaining = global ? remainingSeconds() : Long.MAX_VALUE;
        if (hasBosses)
            remaining = Math.min(remaining,
                    Math.max(0L, ((long) bosses[1] - com.dragonminez.champions.bosses.servidor.BossesServico.agoraMs()) / 1000L));
        if (hasFuria)
            remaining = Math.min(remaining, (long) furia[1]);
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("factor", fator);
        o.addProperty("percent", percentual);
        o.addProperty("kind", fator > 1.0D ? "buff" : "debuff");
        o.addProperty("remaining", remaining);
        if (hasBosses) o.addProperty("boss", true);
        if (hasFuria) o.addProperty("furia", true);
        return o;
    }

    private static double[] estadoFuria(ServerPlayer player) {
        // If selo is off, or the call fails, fury counts as neutral.
        if (!com.dragonminez.champions.esferas.EsferasFuria.selo)
            return new double[]{1.0D, 0.0D};
        try {
            return com.dragonminez.champions.esferas.EsferasFuria.estado(player);
        } catch (RuntimeException | LinkageError erro) {
            return new double[]{1.0D, 0.0D};
        }
    }

    // Última assinatura enviada a cada jogador.
    private static final java.util.Map<java.util.UUID, String> SENT = new java.util.HashMap<>();

    private static void sendTo(ServerPlayer player, boolean force) {
        com.google.gson.JsonObject full = statePara(player);
        // Assinatura: percentual e instante de término, em segundos.
        String signature = full.size() == 0 ? ""
                : full.get("percent").getAsLong() + "|"
                + (System.currentTimeMillis() / 1000L + full.get("remaining").getAsLong());
        String prior = SENT.get(player.m_20148_());
        // A neutral player whose entry is missing compares equal to "", so nothing is sent; this
        // includes a neutral player who has just logged in.
        if (!force && signature.equals(prior == null ? "" : prior))
            return;
        // Com o mesmo percentual, variações de até 2 s no término não geram novo envio.
        if (!force && prior != null && !signature.isEmpty() && !prior.isEmpty()) {
            String[] now = signature.split("\\|");
            String[] before = prior.split("\\|");
            if (now[0].equals(before[0])
                    && Math.abs(Long.parseLong(now[1]) - Long.parseLong(before[1])) <= 2L)
                return;
        }
        SENT.put(player.m_20148_(), signature);
        // An empty payload tells the client there is no modifier.
        NetworkHandler.sendToPlayer(new GalacticS2C(
                1, signature.isEmpty() ? "" : full.toString()), player);
    }

    /** Estado público/sincronizado: vazio se neutro ou vencido; servidor desliga ao vencer. */
    public static com.google.gson.JsonObject state() {
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        if (!active())
            return o;
        o.addProperty("factor", factor);
        o.addProperty("percent", Math.round((factor - 1.0D) * 100.0D));
        o.addProperty("kind", factor > 1.0D ? "buff" : "debuff");
        o.addProperty("remaining", remainingSeconds());
        // The label is sent as parsed JSON when it parses; otherwise it falls through to plain
        // text.
        if (!label.isBlank())
            try {
                o.add("label", com.google.gson.JsonParser.parseString(label));
            } catch (RuntimeException inválido) {
                o.addProperty("label", label); // rótulo que não é JSON vai como texto simples
            }
        return o;
    }

    public static String set(double factor, long seconds, String label) {
        // NaN and infinite factors are rejected. The duration is limited to 604800 s, which is 7
        // days.
        if (!Double.isFinite(factor) || factor < MIN || factor > MAX)
            return "INVALID_FACTOR";
        if (seconds <= 0 || seconds > 604800L)
            return "INVALID_DURATION";
        // A factor of exactly 1.0 is treated as clear, so no neutral timed state is ever stored.
        if (factor == 1.0D) {
            clear();
            return "OK";
        }
        GalacticModifiers.factor = factor;
        until = System.currentTimeMillis() + seconds * 1000L;
        // A null label becomes empty, and a longer one is cut to 1024 characters.
        GalacticModifiers.label = label == null ? "" : label.length() > 1024 ? label.substring(0, 1024) : label;
        save();
        broadcast();
        return "OK";
    }

    public static void clear() {
        // Saves and broadcasts only if something was set, so repeated clears cost nothing.
        boolean changed = factor != 1.0D || until != 0L;
        factor = 1.0D;
        until = 0L;
        label = "";
        if (changed) {
            save();
            broadcast();
        }
    }

    private static void broadcast() {
        // Before the server starts or after it stops there is nobody to send to.
        if (server == null)
            return;
        for (ServerPlayer player : server.m_6846_().m_11314_())
            sendTo(player, true);
    }

    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        server = event.getServer();
        Data data = Data.get(server);
        factor = data.factor;
        until = data.until;
        label = data.label;
        // A stored state that has already expired is reset in memory only; the saved data is
        // overwritten at the next save.
        if (!active()) {
            factor = 1.0D;
            until = 0L;
            label = "";
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // All static state is reset, so a later server in the same JVM starts only from its own
        // saved data.
        server = null;
        factor = 1.0D;
        until = 0L;
        label = "";
        SENT.clear();
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Removing the entry first means the state is compared against "" rather than a stale
            // signature.
            SENT.remove(player.m_20148_());
            sendTo(player, false);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        SENT.remove(event.getEntity().m_20148_());
    }

    // A cada 20 ticks: desliga o modificador vencido e reenvia os estados alterados.
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Runs only in the END phase, and only when the server tick counter from m_129921_ is a
        // multiple of 20.
        if (event.phase != TickEvent.Phase.END || server == null
                || server.m_129921_() % 20 != 0)
            return;
        // Clearing an expired factor also saves it and pushes the neutral state to every player.
        if (factor != 1.0D && until <= System.currentTimeMillis())
            clear();
        for (ServerPlayer player : server.m_6846_().m_11314_())
            try {
                sendTo(player, false);
            } catch (RuntimeException protegido) {
                // Uma falha de envio não derruba o tick do servidor.
            }
    }

    private static void save() {
        if (server == null)
            return;
        // Copies the current fields into the shared saved data instance after calling m_77762_ on
        // it.
        Data data = Data.get(server);
        data.factor = factor;
        data.until = until;
        data.label = label;
        data.m_77762_();
    }

    static final class Data extends SavedData {
        double factor = 1.0D;
        long until;
        String label = "";

        static Data get(MinecraftServer server) {
            // Stored under the name "dmz_galactic_modifier" in the data storage of the level
            // returned by m_129783_.
            return server.m_129783_().m_8895_().m_164861_(Data::load, Data::new, "dmz_galactic_modifier");
        }

        static Data load(CompoundTag tag) {
            Data data = new Data();
            // A missing factor key defaults to 1.0; until and label take the tag's own defaults.
            data.factor = tag.m_128441_("factor") ? tag.m_128459_("factor") : 1.0D;
            data.until = tag.m_128454_("until");
            data.label = tag.m_128461_("label");
            return data;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            // Uses the same three keys that load reads.
            tag.m_128347_("factor", factor);
            tag.m_128356_("until", until);
            tag.m_128359_("label", label);
            return tag;
        }
    }
}
