package com.dragonminez.champions.metas.client;

import com.dragonminez.champions.metas.SagaGoalsLedger;
import com.dragonminez.champions.metas.net.SagaGoalsActionC2S;
import com.dragonminez.champions.metas.net.SagaGoalsStateS2C;
import com.dragonminez.client.util.LocalizationUtil;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.Saga;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Caché cliente del estado de recompensas. Recibe el snapshot del servidor, traduce las filas
 * + progreso nativo a un {@link SagaGoalsModel.Saga modelo} (recalculado con debounce al
 * cambiar el estado), emite toasts al recibir objetivos listos y respalda "↺ Sync".
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class SagaGoalsClientState {

    /** Ventana de debounce del modelo vivo (~4 Hz). */
    private static final long MODEL_TTL = 250_000_000L;
    /** Cooldown del botón "↺ Sync". */
    private static final long SYNC_MIN = 1_000_000_000L;
    /** Timeout tras el cual una reclamación sin respuesta deja de bloquear más clicks. */
    private static final long CLAIM_TIMEOUT = 6_000_000_000L;

    /**
     * 0 means no data: accept clears everything and enabled() is false. Only 1 replaces the paid,
     * archived and pending sets and opens claims.
     */
    private static byte status = 0;
    private static List<SagaGoalsModel.Row> rows = List.of();
    private static Set<String> paid = Set.of();
    private static Set<String> archived = Set.of();
    private static Set<String> pending = Set.of();
    /**
     * Bumped on every applied state and on logout. sagas() rebuilds whenever this differs from
     * modelChanges.
     */
    private static int changes;

    private static List<SagaGoalsModel.Saga> model = List.of();
    private static long modelAt;
    /**
     * Starts at -1 so the first sagas() call builds the model even before any snapshot.
     */
    private static int modelChanges = -1;

    /**
     * MIN_VALUE means never synced. requestSync tests for it before subtracting, because now minus
     * MIN_VALUE would overflow.
     */
    private static long lastSync = Long.MIN_VALUE;
    private static int nonce;
    /**
     * -1 means no claim is outstanding. Nonces are masked to 30 bits, so they are never negative
     * and cannot equal it.
     */
    private static int inFlight = -1;
    private static long inFlightAt;
    /** Objetivos listos ya vistos. */
    private static final Set<String> seen = new HashSet<>();

    private static Consumer<SagaGoalsStateS2C> claimListener;

    private SagaGoalsClientState() {}

    /** Aplica un snapshot: el estado, si lo trae, y después su evento. */
    public static void accept(SagaGoalsStateS2C p) {
        if (p == null) return;
        if (p.hasState()) {
            status = p.status();
            if (p.status() == 0) {
                // Status 0 wipes the data, so a disabled ledger shows nothing.
                rows = List.of(); paid = Set.of(); archived = Set.of(); pending = Set.of();
            } else {
                List<SagaGoalsModel.Row> next = new ArrayList<>();
                // Amounts stay decimal strings here and are parsed only by SagaGoalsModel.amount.
                for (SagaGoalsStateS2C.Row r : p.rows()) {
                    next.add(new SagaGoalsModel.Row(r.key(), r.sagaKey(), r.nativeSagaId(), r.mission(), r.amount()));
                }
                // Un snapshot sin filas conserva las previas.
                if (!next.isEmpty()) rows = List.copyOf(next);
                // Only status 1 replaces the claim sets. Any other non-zero status keeps the
                // previous ones.
                if (p.status() == 1) {
                    paid = Set.copyOf(p.paid());
                    archived = Set.copyOf(p.archived());
                    pending = Set.copyOf(p.pending());
                }
                // Con otro estado, paid/archived/pending se conservan.
            }
            changes++;
        }
        // The event runs after the state is applied, so toast amounts read the rows that just
        // arrived.
        switch (p.event()) {
            case 1 -> SagaGoalsToastHud.ready(p.eventKeys(), amountOf(p.eventKeys()), false);
            case 2 -> {
                // Only the reply to the latest claim releases the lock, so a late reply to an
                // older nonce cannot unblock a newer click. The listener still receives every
                // result.
                if (p.nonce() == inFlight) inFlight = -1;
                if (claimListener != null) claimListener.accept(p);
            }
            case 3 -> SagaGoalsToastHud.ready(p.eventKeys(), amountOf(p.eventKeys()), true);
            default -> {}
        }
    }

    public static boolean enabled() {
        // Needs rows as well as a non-zero status, so an enabled ledger with no rows stays hidden.
        return status != 0 && !rows.isEmpty();
    }

    /** Solo se puede reclamar con el ledger vivo. */
    public static boolean claimsOpen() {
        return status == 1;
    }

    /** Versión incremental: cambia con cada snapshot aplicado (invalida cachés de layout). */
    public static int changes() {
        return changes;
    }

    /** Modelo vivo (debounce ~250 ms). */
    public static List<SagaGoalsModel.Saga> sagas() {
        long now = System.nanoTime();
        // Also rebuilds every 250 ms without a snapshot, because native quest progress changes
        // locally and the model reads it.
        if (modelChanges != changes || now - modelAt > MODEL_TTL) {
            modelChanges = changes;
            modelAt = now;
            model = enabled() ? SagaGoalsModel.build(rows, paid, archived, pending, new NativeSource()) : List.of();
        }
        return model;
    }

    /** Listos (badge del botón / punto rojo global). */
    public static int readyCount() {
        return enabled() ? SagaGoalsModel.totalsOf(sagas()).ready() : 0;
    }

    /** ¿Hay algún objetivo listo que aún no se ha visto? */
    public static boolean hasUnseenReady() {
        if (!enabled()) return false;
        for (String k : SagaGoalsModel.readyKeys(sagas())) {
            if (!seen.contains(k)) return true;
        }
        return false;
    }

    /** Marca todos los listos actuales como vistos. */
    public static void markSeen() {
        // Seen keys only grow; they are cleared only on logout.
        seen.addAll(SagaGoalsModel.readyKeys(sagas()));
    }

    /** TP total de las filas con esas llaves (para el toast). */
    static BigInteger amountOf(List<String> keys) {
        BigInteger total = BigInteger.ZERO;
        // Each matching row counts once, and unparsable amounts add 0. Rows "100" and "250" with
        // both keys given give 350.
        for (SagaGoalsModel.Row r : rows) if (keys.contains(r.key())) total = total.add(SagaGoalsModel.amount(r.amount()));
        return total;
    }

    /** "↺ Sync": pide un snapshot fresco (con cooldown). */
    public static void requestSync() {
        long now = System.nanoTime();
        // Allows at most one sync request per second. The first press always passes.
        if (lastSync != Long.MIN_VALUE && now - lastSync < SYNC_MIN) return;
        lastSync = now;
        NetworkHandler.sendToServer(SagaGoalsActionC2S.sync());
    }

    /**
     * Reclama las llaves dadas (o todas las listas si {@code all}). Devuelve la nonce
     * de la intención, o -1 si hay una previa sin resolver (click ignorado).
     */
    public static int claim(List<String> keys, boolean all) {
        long now = System.nanoTime();
        // An outstanding claim blocks new ones for up to 6 s. After that a new claim takes over,
        // and the old reply no longer matches inFlight.
        if (inFlight >= 0 && now - inFlightAt < CLAIM_TIMEOUT) return -1;
        // The mask wraps the nonce back to 0 after 0x3FFFFFFF, so a counter value of 0x40000000
        // sends nonce 0.
        int n = ++nonce & 0x3FFFFFFF;
        inFlight = n;
        inFlightAt = now;
        // Action 2 means claim all and sends no keys. Action 1 sends the given keys.
        NetworkHandler.sendToServer(new SagaGoalsActionC2S(all ? (byte) 2 : (byte) 1,
                n, all ? List.of() : keys));
        return n;
    }

    public static boolean claimInFlight() {
        return inFlight >= 0 && System.nanoTime() - inFlightAt < CLAIM_TIMEOUT;
    }

    /** El panel abierto registra su consumidor del resultado de una reclamación. */
    public static void listen(Consumer<SagaGoalsStateS2C> listener) {
        // Only one listener is kept; a later listen replaces it.
        claimListener = listener;
    }

    public static void unlisten(Consumer<SagaGoalsStateS2C> listener) {
        // Clears only if it is still the same listener, so a closing panel cannot drop a newer
        // panel's listener.
        if (claimListener == listener) claimListener = null;
    }

    /** Reset al salir del mundo (no se arrastra estado entre sesiones). */
    @SubscribeEvent
    public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        status = 0;
        rows = List.of(); paid = Set.of(); archived = Set.of(); pending = Set.of();
        // changes is bumped so layout caches keyed on changes() are invalidated too.
        model = List.of(); modelChanges = -1; changes++;
        seen.clear();
        inFlight = -1; lastSync = Long.MIN_VALUE;
        claimListener = null;
        SagaGoalsToastHud.clear();
    }

    /** Aplica un snapshot directamente. */
    public static void inject(SagaGoalsStateS2C p) {
        accept(p);
    }

    /**
     * Fuente nativa: lee el {@code PlayerQuestData} del jugador local y las sagas del cliente.
     * Nada aquí escribe estado nativo.
     */
    private static final class NativeSource implements SagaGoalsModel.Source {

        private final PlayerQuestData quests;

        /**
         * quests stays null without a local player or stats. Every method then reports NONE, zero
         * progress or a locked saga.
         */
        NativeSource() {
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            this.quests = player == null ? null : StatsProvider.get(StatsCapability.INSTANCE, player)
                    .map(stats -> stats.getPlayerQuestData())
                    .orElse(null);
        }

        private static Saga saga(String sagaId) {
            return QuestRegistry.getClientSagas().get(sagaId);
        }

        @Override
        public SagaGoalsModel.Native status(String sagaId, int mission) {
            if (quests == null) return SagaGoalsModel.Native.NONE;
            String key = PlayerQuestData.sagaQuestKey(sagaId, mission);
            PlayerQuestData.QuestStatus s = quests.getQuestStatus(key);
            if (s == PlayerQuestData.QuestStatus.SUCCESS) return SagaGoalsModel.Native.SUCCESS;
            if (s == PlayerQuestData.QuestStatus.ACCEPTED) return SagaGoalsModel.Native.ACCEPTED;
            if (s == PlayerQuestData.QuestStatus.FAILED) return SagaGoalsModel.Native.FAILED;
            // Sin estado: disponible si es la primera misión de la saga o la anterior está completada.
            Saga saga = saga(sagaId);
            if (saga == null) return SagaGoalsModel.Native.NONE;
            List<Quest> list = saga.getQuests();
            // Matches the mission by quest id. Its position in the list decides which quest comes
            // before it.
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getId() != mission) continue;
                if (i == 0) return SagaGoalsModel.Native.AVAILABLE;
                return quests.isQuestCompleted(PlayerQuestData.sagaQuestKey(sagaId, list.get(i - 1).getId()))
                        ? SagaGoalsModel.Native.AVAILABLE : SagaGoalsModel.Native.NONE;
            }
            // A mission that is not in the saga is NONE.
            return SagaGoalsModel.Native.NONE;
        }

        @Override
        public int[] progress(String sagaId, int mission) {
            Saga saga = saga(sagaId);
            Quest quest = saga == null ? null : saga.getQuestById(mission);
            if (quest == null || quests == null || quest.getObjectives().isEmpty()) return new int[]{0, 0};
            String key = PlayerQuestData.sagaQuestKey(sagaId, mission);
            int done = 0;
            int total = quest.getObjectives().size();
            for (int i = 0; i < total; i++) {
                // An objective counts as done once progress reaches its requirement. Three
                // objectives with two met give {2, 3}.
                if (quests.getObjectiveProgress(key, i) >= quest.getObjectiveRequired(quests, key, i)) done++;
            }
            return new int[]{done, total};
        }

        @Override
        public String missionTitle(String sagaId, int mission) {
            Saga saga = saga(sagaId);
            Quest quest = saga == null ? null : saga.getQuestById(mission);
            String t = quest == null ? null : LocalizationUtil.localizedOrReadableText(quest.getTitle());
            // A missing or blank title falls back to a numbered placeholder.
            return t == null || t.isBlank() ? Component.m_237110_("gui.dragonminez.saga_goals.mission_n", mission).getString() : t;
        }

        @Override
        public String sagaName(String sagaId, String sagaKey) {
            String key = "gui.dragonminez.saga_goals.saga." + sagaKey;
            String own = Component.m_237115_(key).getString();
            // A lookup that returns the key unchanged has no own name. The saga's native name is
            // used instead, or sagaKey if the saga is unknown.
            if (!own.equals(key)) return own;
            Saga saga = saga(sagaId);
            return saga == null ? sagaKey : LocalizationUtil.localizedOrReadableText(saga.getName());
        }

        @Override
        public boolean sagaUnlocked(String sagaId) {
            Saga saga = saga(sagaId);
            if (saga == null || quests == null) return false;
            if (quests.isSagaLocked(sagaId)) return true;
            // Any completed mission of this saga marks it unlocked.
            for (Quest q : saga.getQuests()) {
                if (quests.isQuestCompleted(PlayerQuestData.sagaQuestKey(sagaId, q.getId()))) return true;
            }
            String previous = saga.getRequirements() == null ? null : saga.getRequirements().previousSagaId();
            // With no previous saga, or an unknown or empty one, nothing gates this saga.
            if (previous == null || previous.isBlank()) return true;
            Saga prev = saga(previous);
            if (prev == null || prev.getQuests().isEmpty()) return true;
            // Otherwise every mission of the previous saga must be completed.
            for (Quest q : prev.getQuests()) {
                if (!quests.isQuestCompleted(PlayerQuestData.sagaQuestKey(previous, q.getId()))) return false;
            }
            return true;
        }
    }

    /** Las llaves dadas que ahora mismo están listas, en orden del modelo. */
    public static List<String> readyOf(List<String> keys) {
        // The LinkedHashSet keeps model order, and retainAll drops keys that are not ready.
        // Duplicate input keys collapse to one.
        Set<String> ready = new LinkedHashSet<>(SagaGoalsModel.readyKeys(sagas()));
        ready.retainAll(keys);
        return List.copyOf(ready);
    }

    /** Estado compacto para depuración. */
    public static String debug() {
        SagaGoalsModel.Totals t = SagaGoalsModel.totalsOf(sagas());
        return "status=" + status + " rows=" + rows.size() + " paid=" + paid.size()
                + " archived=" + archived.size() + " pending=" + pending.size()
                + " ready=" + t.ready() + " readyTp=" + t.readyTp()
                + " claimed=" + t.claimed();
    }

    /** Código del resultado de esa llave en el snapshot (o null). */
    static SagaGoalsLedger.Code codeOf(SagaGoalsStateS2C p, String key) {
        // Returns the first outcome for the key, or null when the snapshot has none.
        for (SagaGoalsLedger.Outcome o : p.outcomes()) if (o.key().equals(key)) return o.code();
        return null;
    }
}
