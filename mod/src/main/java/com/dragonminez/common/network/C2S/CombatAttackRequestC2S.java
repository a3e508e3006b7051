package com.dragonminez.common.network.C2S;

import com.dragonminez.champions.combat.ChampionsCombatClock;
import com.dragonminez.champions.combat.ChampionsMeleeAuthority;
import com.dragonminez.champions.combat.MeleeCadence;
import com.dragonminez.champions.combat.PveCleave;
import com.dragonminez.champions.fight.cadeia.CadeiaServico;
import com.dragonminez.champions.fight.heavy.HeavyAttack;
import com.dragonminez.champions.fusion.FusionControls;
import com.dragonminez.champions.linhagem.corpo.LinhagemCorpoEntity;
import com.dragonminez.common.combat.logic.player.PlayerAttackHelper;
import com.dragonminez.common.combat.player.AttackHand;
import com.dragonminez.common.combat.util.Player_DMZ;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.MeleeAnimationS2C;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.network.NetworkEvent;

/**
 * A melee press of the client: the combo step the client shows, whether the player sneaks, the
 * hotbar slot it was made with, the entities the client saw in reach (hints only, the server
 * resolves the real targets), the finisher direction, the client's input sequence and, for a
 * counter step, the counter window it answers.
 *
 * <p>The server hands it to {@link ChampionsMeleeAuthority}, which paces it on the cadence of the
 * hand in use and calls {@link #executeAuthorized} once the strike may land.
 */
public class CombatAttackRequestC2S {
    /** Most entity hints a request carries. */
    private static final int MAX_HINTS = 16;

    /** Where a combo finisher sends the target. */
    public enum FinisherIntent {
        NONE,
        LAUNCH_UP,
        SMASH_DOWN
    }

    private static final AtomicInteger CLIENT_SEQUENCE = new AtomicInteger();

    private final int comboCount;
    private final boolean sneaking;
    private final int selectedSlot;
    private final int[] entityIds;
    private final FinisherIntent finisherIntent;
    private final int inputSequence;
    private final UUID counterSessionId;
    /** System.nanoTime() when the request arrived on the server; 0 for one made on the server. */
    private long arrivalNs;
    /** When a held strike is due (ms); Long.MIN_VALUE while it is not held. */
    private long holdUntilMs = Long.MIN_VALUE;

    public CombatAttackRequestC2S(int comboCount, boolean sneaking, int selectedSlot, int[] entityIds) {
        this(comboCount, sneaking, selectedSlot, entityIds, FinisherIntent.NONE, nextClientSequence(), null);
    }

    public CombatAttackRequestC2S(int comboCount, boolean sneaking, int selectedSlot, int[] entityIds,
            FinisherIntent finisherIntent, int inputSequence, UUID counterSessionId) {
        this.comboCount = comboCount;
        this.sneaking = sneaking;
        this.selectedSlot = selectedSlot;
        this.entityIds = entityIds == null ? new int[0] : entityIds.clone();
        this.finisherIntent = finisherIntent == null ? FinisherIntent.NONE : finisherIntent;
        this.inputSequence = inputSequence;
        this.counterSessionId = counterSessionId;
    }

    /** The next input sequence of this client: positive, rising, back to 1 after Integer.MAX_VALUE. */
    public static int nextClientSequence() {
        return CLIENT_SEQUENCE.updateAndGet(last -> last == Integer.MAX_VALUE ? 1 : last + 1);
    }

    public int getComboCount() {
        return comboCount;
    }

    public int getSelectedSlot() {
        return selectedSlot;
    }

    public int[] getEntityIds() {
        return entityIds.clone();
    }

    public int getInputSequence() {
        return inputSequence;
    }

    public UUID getCounterSessionId() {
        return counterSessionId;
    }

    /** Holds the strike until {@code dueMs} (ms, on the combat clock). */
    public void holdUntil(long dueMs) {
        this.holdUntilMs = dueMs;
    }

    /** When the request arrived (ms, on the combat clock); now for a request made on the server. */
    public static long arrivalMs(CombatAttackRequestC2S request) {
        return request == null ? ChampionsCombatClock.nowMs() : ChampionsCombatClock.msOf(request.arrivalNs);
    }

    /**
     * The hand a strike comes from: the selected hotbar slot and the items in both hands. A change
     * of any of them is another hand, with its own cadence.
     */
    public static int handKey(ServerPlayer player) {
        if (player == null) return 0;
        int key = player.m_150109_().f_35977_;
        key = 31 * key + System.identityHashCode(player.m_21205_().m_41720_());
        key = 31 * key + System.identityHashCode(player.m_21206_().m_41720_());
        return key;
    }

    /** Whether the hand's cadence lets the strike land at its arrival. */
    public static boolean cadenceReady(ServerPlayer player, CombatAttackRequestC2S request) {
        return MeleeCadence.schedule(player.m_20148_()).ready(arrivalMs(request), intervalMs(player), handKey(player));
    }

    /**
     * The instant a strike that came too early may be held to, while the weapon lock is about to
     * end; Long.MIN_VALUE when it cannot be held (the press is then dropped).
     */
    public static long holdSlotMs(ServerPlayer player, CombatAttackRequestC2S request) {
        return MeleeCadence.schedule(player.m_20148_()).holdMs(arrivalMs(request), intervalMs(player), handKey(player));
    }

    private static long intervalMs(ServerPlayer player) {
        return MeleeCadence.intervalMs(MeleeCadence.ticks(PlayerAttackHelper.getAttackCooldownTicksCapped(player)));
    }

    /**
     * Lands an authorised strike: books it on the hand's cadence, moves the combo on, opens the
     * heavy strike a released charge waits for, hits every target (and the attackable bodies in the
     * swing) as the player's current attack, applies the heavy's push or finisher, the finisher
     * direction and the cleave splash, and shows the swing.
     *
     * @param combo           the combo index the strike runs
     * @param targets         the targets resolved on the server
     * @param attack          the attack of that index; null resolves it from the player's hands
     * @param comeco          the chain start the request bound, or null
     * @param caminho         the server tick of a single resolution, or -1
     * @param nominalReceiver when a deferred strike was due (ms), 0 for an immediate one
     */
    public static void executeAuthorized(ServerPlayer player, CombatAttackRequestC2S request, int combo,
            List<LivingEntity> targets, AttackHand attack, CadeiaServico.Comeco comeco, int caminho,
            long nominalReceiver) {
        if (player == null || request == null || !player.m_6084_()) return;
        AttackHand hand = attack != null ? attack : PlayerAttackHelper.getCurrentAttack(player, combo);
        if (hand == null || hand.attack() == null) {
            CadeiaServico.cortar(player, comeco);
            return;
        }
        long nowMs = nominalReceiver > 0L ? nominalReceiver
                : request.holdUntilMs != Long.MIN_VALUE ? request.holdUntilMs : arrivalMs(request);
        MeleeCadence.schedule(player.m_20148_()).accept(nowMs, intervalMs(player), handKey(player));
        ChampionsMeleeAuthority.commit(player, combo, hand.combo().total());

        boolean finisher = hand.combo().current() == hand.combo().total();
        FinisherIntent intent = finisher ? request.finisherIntent : FinisherIntent.NONE;
        List<LivingEntity> list = targets == null ? List.of() : targets;
        if (!list.isEmpty()) CadeiaServico.declarar(player, list.get(0), comeco, hand, intent);

        HeavyAttack.begin(player, nowMs);
        ((Player_DMZ) player).setCurrentAttack(hand);
        List<LivingEntity> landed = new ArrayList<>();
        for (LivingEntity target : list) {
            if (target == null || !target.m_6084_() || target == player) continue;
            FusionControls.authorizedMelee(player, () -> player.m_5706_(target));
            landed.add(target);
            HeavyAttack.afterHit(player, target);
            ChampionsMeleeAuthority.applyDirectionalFinisher(player, target, intent, finisher);
        }
        for (LinhagemCorpoEntity body : ChampionsMeleeAuthority.resolverCorpos(player, hand)) {
            FusionControls.authorizedMelee(player, () -> player.m_5706_(body));
        }
        ((Player_DMZ) player).setCurrentAttack(null);
        HeavyAttack.end(player);
        if (!landed.isEmpty()) PveCleave.punch(player, hand, landed, false, finisher);
        CadeiaServico.reagirAgora(landed, comeco);
        CadeiaServico.golpeExecutado(player, request, comeco);

        // A chain start already showed its own swing; any other strike shows it here.
        if (comeco == null) {
            float ticks = PlayerAttackHelper.getAttackCooldownTicksCapped(player);
            float speed = Math.max(0.55F, 12.0F / Math.max(ticks, 0.001F));
            String animation = hand.attack().animation() != null ? hand.attack().animation() : "";
            NetworkHandler.sendToTrackingEntityAndSelf(new MeleeAnimationS2C(player.m_19879_(), animation, hand.isOffHand(), speed), player);
        }
    }

    /**
     * The write order must match the read order in decode. At most {@link #MAX_HINTS} hints are
     * read; a longer list fails decoding.
     */
    public static void encode(CombatAttackRequestC2S msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.comboCount);
        buf.writeBoolean(msg.sneaking);
        buf.m_130130_(msg.selectedSlot);
        int[] hints = msg.entityIds.length > MAX_HINTS ? java.util.Arrays.copyOf(msg.entityIds, MAX_HINTS) : msg.entityIds;
        buf.m_130089_(hints);
        buf.m_130068_(msg.finisherIntent);
        buf.m_130130_(msg.inputSequence);
        buf.writeBoolean(msg.counterSessionId != null);
        if (msg.counterSessionId != null) buf.m_130077_(msg.counterSessionId);
    }

    public static CombatAttackRequestC2S decode(FriendlyByteBuf buf) {
        int comboCount = buf.m_130242_();
        boolean sneaking = buf.readBoolean();
        int selectedSlot = buf.m_130242_();
        int[] hints = buf.m_130116_(MAX_HINTS);
        FinisherIntent intent = buf.m_130066_(FinisherIntent.class);
        int sequence = buf.m_130242_();
        UUID session = buf.readBoolean() ? buf.m_130259_() : null;
        CombatAttackRequestC2S msg = new CombatAttackRequestC2S(comboCount, sneaking, selectedSlot, hints, intent,
                sequence, session);
        // The arrival is taken off the network thread, before the request waits for the tick.
        msg.arrivalNs = System.nanoTime();
        return msg;
    }

    public static void handle(CombatAttackRequestC2S msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            ChampionsMeleeAuthority.submit(player, msg);
        });
        ctx.get().setPacketHandled(true);
    }
}
