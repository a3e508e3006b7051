/*
 * Keeps a server-side target lock per player and uses it in two ways. addEngaged moves the
 * client's chosen target to the front of a candidate list, and extraReach grants that target a
 * tolerance-based reach bonus. Lock requests come through FightInputs channel 6, which Setup wires
 * to onLock. onLock validates the request, rate-limits it, stores it in LOCKS and broadcasts a
 * FightSceneS2C scene 6 packet. Event handlers release the lock or resend it on death, dimension
 * change, start of tracking, logout and server stop. All state lives in static HashMaps shared by
 * these methods.
 */
package com.dragonminez.champions.fight.engage;

import com.dragonminez.champions.combat.ChampionsCombatClock;
import com.dragonminez.champions.combat.it.CombatITService;
import com.dragonminez.champions.cosmos.CosmosEntityGeometry;
import com.dragonminez.champions.fight.FightInputs;
import com.dragonminez.champions.fight.FightSceneS2C;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.linhagem.LinhagemServico;
import com.dragonminez.common.combat.logic.player.TargetHelper;
import com.dragonminez.common.combat.util.CombatGeometry;
import com.dragonminez.common.config.LutaConfig;
import com.dragonminez.common.config.LutaDefenseConfig;
import com.dragonminez.common.network.NetworkHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

/** Trava de alvo no servidor e alcance extra do alvo travado. */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class EngageService {

    /**
     * Upper bound for the latency passed to EngageMath; ping() clamps the raw value into 0..250,
     * so 900 becomes 250 and -5 becomes 0.
     */
    private static final int PING_MAX = 250;

    private EngageService() {}

    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void onCommonSetup(FMLCommonSetupEvent event) {
            // The same id 6 is used as the scene id in pacote.
            event.enqueueWork(() -> FightInputs.listen(6, EngageService::onLock));
        }
    }

    /** Põe à frente da lista o alvo que o cliente indicou, se estiver visível, alcançável e sem parede no caminho. */
    public static void addEngaged(ServerPlayer sp, double reach, Vec3 eye, Set<Integer> visible,
                                  List<LivingEntity> alvos) {
        if (sp == null || alvos == null || visible == null) return;
        // The id comes from FightInputs rather than from LOCKS, with -1 as the fallback when
        // nothing is there.
        int id = FightInputs.peek(sp, 5, 8, -1);
        if (id < 0 || !visible.contains(id)) return; // injeção de pacote jamais concede acesso
        if (!(sp.m_284548_().m_6815_(id) instanceof LivingEntity target)) return;
        if (target == sp || !target.m_6084_() || target.m_5833_()) return;
        // Later checks run only for targets the player may interact with across Champions
        // instances.
        if (!ChampionsInstanceService.canInteract(sp, target)) return;

        Vec3 epx = sp.m_20191_().m_82399_();
        Vec3 c = CosmosEntityGeometry.nearestBox(sp, target).m_82399_();
        // d runs from the centre of the player's box to the centre of the target box that
        // CosmosEntityGeometry.nearestBox picks, and its length is the distance EngageMath judges.
        Vec3 d = c.m_82546_(epx);
        // deslocamento do alvo desde o tick anterior
        double passo = CombatGeometry.point(target,
                new Vec3(target.f_19854_, target.f_19855_, target.f_19856_), target.m_20182_())
                .m_82492_(target.f_19854_, target.f_19855_, target.f_19856_).m_82553_();
        double ping = ping(sp);
        // The tolerance is computed once so the same value feeds both the EngageMath check and the
        // widened canAttack range.
        double tolerancia = EngageMath.tolerance(passo, ping);
        if (!EngageMath.accepts(d.m_82553_(), reach, EngageMath.angle(sp.m_20252_(1.0F), d), passo, ping)) return;
        // canAttack gets the reach widened by the tolerance plus 0.5, so reach 3 with tolerance
        // 0.8 is checked at 4.3.
        if (!TargetHelper.canAttack(sp, target, reach + tolerancia + 0.5)) return;
        // Trava não atravessa parede.
        HitResult hit = sp.m_284548_().m_45547_(new ClipContext(
                eye, c, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, sp));
        if (hit.m_6662_() != HitResult.Type.MISS) return;
        // O alvo travado vai à frente dos demais candidatos; se já estava na lista, só muda de
        // lugar.
        alvos.remove(target);
        // Removing first keeps the target in the list only once; if it was absent, the list grows
        // by one.
        alvos.add(0, target);
    }

    /**
     * The total is the lock tolerance plus the LinhagemServico bonus, so a target that is not
     * locked still gets the lineage part.
     */
    public static double extraReach(ServerPlayer sp, Entity target, double alcanceBase) {
        double extra = extraReachBase(sp, target, alcanceBase) + LinhagemServico.alcanceExtra(sp, target, alcanceBase);
        return extra;
    }

    private static double extraReachBase(ServerPlayer sp, Entity target, double alcanceBase) {
        if (sp == null || !(target instanceof LivingEntity t)) return 0;
        // The target is compared against the id peeked from FightInputs, not against the stored
        // LOCKS entry.
        if (FightInputs.peek(sp, 5, 8, -1) != t.m_19879_()) return 0;
        Vec3 d = CosmosEntityGeometry.nearestBox(sp, t).m_82399_().m_82546_(sp.m_20191_().m_82399_());
        // deslocamento do alvo desde o tick anterior
        double passo = CombatGeometry.point(t,
                new Vec3(t.f_19854_, t.f_19855_, t.f_19856_), t.m_20182_())
                .m_82492_(t.f_19854_, t.f_19855_, t.f_19856_).m_82553_();
        double ping = ping(sp);
        if (!EngageMath.accepts(d.m_82553_(), alcanceBase, EngageMath.angle(sp.m_20252_(1.0F), d), passo, ping)) return 0;
        // The bonus equals the tolerance that widened acceptance in EngageMath.accepts, and it is
        // 0 whenever any check fails.
        return EngageMath.tolerance(passo, ping);
    }

    private static double ping(ServerPlayer sp) {
        return Math.min(PING_MAX, Math.max(0, sp.f_8943_));
    }

    /**
     * RODADA is random per class load, so pacote gives the same player a different scene id after
     * each server start.
     */
    private static final UUID RODADA = UUID.randomUUID();
    /**
     * LOCKS maps player UUID to locked entity id, SERIAIS counts packets sent per player, and
     * ULTIMO holds the clock value of the last accepted lock change.
     */
    private static final Map<UUID, Integer> LOCKS = new HashMap<>();
    private static final Map<UUID, Integer> SERIAIS = new HashMap<>();
    private static final Map<UUID, Long> ULTIMO = new HashMap<>();

    /** Intervalo mínimo entre mudanças de trava, em milissegundos do relógio de combate. */
    private static final long LOCK_TROCA_MIN_MS = 60L;
    /**
     * Compared against m_20280_ as its square, 5184.
     */
    private static final double LOCK_MAX = 72.0;

    /**
     * Returns -1 for a null player or for a player with no stored lock.
     */
    public static int lockDe(ServerPlayer player) {
        Integer id = player == null ? null : LOCKS.get(player.m_20148_());
        return id == null ? -1 : id;
    }

    public static void onLock(ServerPlayer sp, int targetId) {
        if (sp == null) return;
        int id = targetId;
        if (id >= 0) {
            // Alvo inválido, longe demais ou imune à trava vira pedido de soltar.
            Entity t = sp.m_284548_().m_6815_(id);
            if (!(t instanceof LivingEntity lt) || lt == sp || !lt.m_6084_() || lt.m_5833_()
                    || lt.m_20280_(sp) > LOCK_MAX * LOCK_MAX || LinhagemServico.naoTrava(lt)) {
                id = -1;
            }
        }
        Integer atual = LOCKS.get(sp.m_20148_());
        // With no stored lock a release request changes nothing, and with a stored lock only a
        // different id passes.
        if (atual == null ? id < 0 : atual == id) return; // redundância: nada muda

        LutaDefenseConfig cfg = LutaConfig.defense();
        boolean tickPlacar = cfg != null && cfg.targetSwitch();
        // The clock source follows the targetSwitch setting: combat-clock milliseconds of the
        // packet arrival, or m_46467_ of the player's level.
        long agora = tickPlacar ? ChampionsCombatClock.msOf(FightInputs.arrivalNs())
                : sp.m_9236_().m_46467_();
        Long ultimo = ULTIMO.get(sp.m_20148_());
        // The gap is 60 with the combat clock and 2 otherwise. With ultimo 1000, agora 1030 is
        // dropped and 1060 passes; a negative gap is never dropped.
        if (ultimo != null && agora - ultimo >= 0
                && agora - ultimo < (tickPlacar ? LOCK_TROCA_MIN_MS : 2)) return; // antispam
        // Only accepted changes refresh ULTIMO, so dropped requests do not extend the window.
        ULTIMO.put(sp.m_20148_(), agora);
        if (id < 0) LOCKS.remove(sp.m_20148_()); else LOCKS.put(sp.m_20148_(), id);
        // CombatITService hears only new locks, while LinhagemServico also hears releases as id
        // -1.
        if (id >= 0) CombatITService.aoTravar(sp, id);
        LinhagemServico.aoTravar(sp, id);

        NetworkHandler.sendToTrackingEntity(pacote(sp, id), sp); // inclui rastreadores e o próprio jogador
    }

    /** Cena 6 (trava): o id da cena mistura o UUID do jogador com a rodada do servidor. */
    private static FightSceneS2C pacote(ServerPlayer sp, int targetId) {
        // XOR-ing both UUID halves with RODADA gives each player one fixed scene id for the whole
        // run.
        UUID who = sp.m_20148_();
        UUID id = new UUID(RODADA.getMostSignificantBits() ^ who.getMostSignificantBits(),
                RODADA.getLeastSignificantBits() ^ who.getLeastSignificantBits());
        // The first packet for a player carries 1, then 2, 3 and so on, until onStopping clears
        // the counters.
        int seq = SERIAIS.merge(who, 1, Integer::sum);
        return new FightSceneS2C(6, id, 1, sp.m_19879_(), targetId,
                0, 0, seq, Vec3.f_82478_, 0.0F);
    }

    private static void solta(ServerPlayer sp) {
        // Nothing is sent when no lock was stored, and ULTIMO is left untouched, so a release here
        // does not start the antispam window.
        if (sp == null || LOCKS.remove(sp.m_20148_()) == null) return;
        NetworkHandler.sendToTrackingEntity(pacote(sp, -1), sp);
    }

    /** Quem passa a rastrear um jogador recebe a trava atual dele. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getTarget() instanceof ServerPlayer owner)
                || !(event.getEntity() instanceof ServerPlayer observer)) return;
        Integer id = LOCKS.get(owner.m_20148_());
        // Only the new observer gets the packet, carrying the owner's current target id.
        if (id != null) NetworkHandler.sendToPlayer(pacote(owner, id), observer);
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) solta(sp); // jogador morto solta a trava
    }

    @SubscribeEvent
    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) solta(sp);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // SERIAIS is kept on logout, so a player who returns in the same run continues the
        // sequence.
        LOCKS.remove(event.getEntity().m_20148_());
        ULTIMO.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        LOCKS.clear();
        SERIAIS.clear();
    }
}
