package com.dragonminez.champions.fight.engage;

import com.dragonminez.champions.combat.it.CombatITService;
import com.dragonminez.champions.cosmos.CosmosEntityGeometry;
import com.dragonminez.champions.fight.FightInputs;
import com.dragonminez.champions.fight.FightSceneS2C;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.linhagem.LinhagemServico;
import com.dragonminez.common.combat.logic.player.TargetHelper;
import com.dragonminez.common.combat.util.CombatGeometry;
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

/**
 * Trava de alvo do jogador: admissão no servidor, aviso a quem vê e alcance extra de contato
 * no alvo travado.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class EngageService {

    private static final int PING_MAX = 250;

    private EngageService() {}

    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void onCommonSetup(FMLCommonSetupEvent event) {
            // Registration is deferred to enqueueWork so it runs on the main thread after setup.
            // The channel literal 6 is the same value as EngageTimelines.CENA_LOCK and the kind
            // that pacote sends.
            event.enqueueWork(() -> FightInputs.listen(6, EngageService::onLock));
        }
    }

    // ===================== abertura: o alvo do combo =====================

    /** Põe no TOPO de out o alvo indicado pela entrada do jogador, se ele está em liveIds, vivo,
     *  dentro do alcance e do cone com folga de ping, atacável e sem bloco entre center e ele. */
    public static void addEngaged(ServerPlayer player, double reach, Vec3 center,
                                  Set<Integer> liveIds, List<LivingEntity> out) {
        if (player == null || out == null || liveIds == null) return;
        int id = FightInputs.peek(player, 5, 8, -1);
        // A negative id, or an id not in liveIds, means there is no candidate to put on top.
        if (id < 0 || !liveIds.contains(id)) return;
        Entity entity = player.m_284548_().m_6815_(id);
        if (!(entity instanceof LivingEntity alvo) || alvo == player || !alvo.m_6084_()
                || alvo.m_5833_()) return;
        // Sem escolher um alvo de outra instância.
        if (!ChampionsInstanceService.canInteract(player, alvo)) return;

        Vec3 origem = player.m_20191_().m_82399_();
        Vec3 ponto = CosmosEntityGeometry.nearestBox(player, alvo).m_82399_();
        Vec3 gap = ponto.m_82546_(origem);
        // speed is the length of the displacement from the stored f_19854_/f_19855_/f_19856_ point
        // to what CombatGeometry.point returns. It widens the tolerance for a moving target.
        double speed = CombatGeometry.point(alvo, new Vec3(alvo.f_19854_, alvo.f_19855_, alvo.f_19856_), alvo.m_20182_())
                .m_82492_(alvo.f_19854_, alvo.f_19855_, alvo.f_19856_).m_82553_();
        double ping = ping(player);
        double tol = EngageMath.tolerance(speed, ping);

        // This is the same acceptance test extraReachBase applies, so a target admitted here also
        // earns the contact bonus.
        if (!EngageMath.accepts(gap.m_82553_(), reach, EngageMath.angle(player.m_20252_(1.0F), gap), speed, ping)) return;
        // canAttack gets a radius wider than reach by the tolerance plus 0.5 blocks, so it does
        // not reject a target that accepts just admitted.
        if (!TargetHelper.canAttack(player, alvo, reach + tol + 0.5)) return;
        // The ray runs from center, not from the player's box, to the target's nearest box center.
        // Any block collider hit rejects the target, and fluids never do.
        HitResult cover = player.m_284548_().m_45547_(new ClipContext(center, ponto,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (cover.m_6662_() != HitResult.Type.MISS) return;

        // Inserting at index 0 makes the engaged target the first entry and shifts the existing
        // ones back; one already listed is moved there, not added twice.
        out.remove(alvo);
        out.add(0, alvo);
    }

    // ===================== bônus de contato =====================

    /** Alcance extra de contato: folga de ping no alvo travado mais o extra da linhagem. */
    public static double extraReach(ServerPlayer player, Entity entity, double reach) {
        return extraReachBase(player, entity, reach)
                + LinhagemServico.alcanceExtra(player, entity, reach);
    }

    private static double extraReachBase(ServerPlayer player, Entity entity, double reach) {
        if (player == null || !(entity instanceof LivingEntity target)) return 0.0;
        // Só vale no alvo indicado pela entrada do jogador.
        if (FightInputs.peek(player, 5, 8, -1) != target.m_19879_()) return 0.0;

        Vec3 origem = player.m_20191_().m_82399_();
        Vec3 gap = CosmosEntityGeometry.nearestBox(player, target).m_82399_().m_82546_(origem);
        double speed = CombatGeometry.point(target, new Vec3(target.f_19854_, target.f_19855_, target.f_19856_), target.m_20182_())
                .m_82492_(target.f_19854_, target.f_19855_, target.f_19856_).m_82553_();
        double ping = ping(player);
        if (!EngageMath.accepts(gap.m_82553_(), reach, EngageMath.angle(player.m_20252_(1.0F), gap), speed, ping)) return 0.0;
        // Only the tolerance is returned, not reach plus tolerance, because callers add it to
        // their own reach.
        return EngageMath.tolerance(speed, ping);
    }

    private static double ping(ServerPlayer player) {
        // The ping is clamped to 0..PING_MAX. For example, 400 becomes 250 and -5 becomes 0.
        return Math.min(PING_MAX, Math.max(0, player.f_8943_));
    }

    // ===================== a trava =====================

    private static final UUID RODADA = UUID.randomUUID();

    private static final Map<UUID, Integer> LOCKS = new HashMap<>();   // portador -> alvo travado
    private static final Map<UUID, Integer> SERIAIS = new HashMap<>();   // portador -> serial dele
    private static final Map<UUID, Long> ULTIMO = new HashMap<>();   // portador -> último pincel (anti-burst)

    /** Distância máxima, em blocos, pra travar num alvo. */
    private static final double LOCK_MAX = 72.0;

    /** Id do alvo travado pelo jogador, ou -1. */
    public static int lockDe(ServerPlayer player) {
        Integer id = player == null ? null : LOCKS.get(player.m_20148_());
        return id == null ? -1 : id;
    }

    /**
     * A admissão. O servidor decide: só trava alvo vivo, fora de spectator, dentro de LOCK_MAX e
     * que a linhagem não proíba; qualquer outro pedido vira destravar (-1).
     */
    public static void onLock(ServerPlayer player, int targetId) {
        if (player == null) return;
        int id = targetId;
        if (id >= 0) {
            Entity entity = player.m_284548_().m_6815_(id);
            if (!(entity instanceof LivingEntity target) || target == player || !target.m_6084_()
                    || target.m_5833_()
                    || target.m_20280_(player) > LOCK_MAX * LOCK_MAX
                    || LinhagemServico.naoTrava(target)) {
                id = -1;
            }
        }
        Integer antes = LOCKS.get(player.m_20148_());
        // Re-picking the current target, or unlocking with nothing locked, returns before the
        // anti-burst check, so it never uses up the 2-tick window.
        if (antes == null ? id < 0 : antes == id) return; // re-pincel no MESMO alvo não faz nada
        // Anti-burst por portador: ignora mudança a menos de 2 ticks da anterior.
        final long PASSO = 2L;
        long agora = player.m_9236_().m_46467_();
        Long ultimo = ULTIMO.get(player.m_20148_());
        // A negative difference lets the change through instead of blocking it. The window is
        // recorded even though the change still has to be applied.
        if (ultimo != null && agora - ultimo >= 0 && agora - ultimo < PASSO) return;
        ULTIMO.put(player.m_20148_(), agora);
        // LOCKS is updated before the listeners run, so lockDe already returns the new value
        // inside them.
        if (id < 0) LOCKS.remove(player.m_20148_());
        else LOCKS.put(player.m_20148_(), id);
        // CombatITService is only told about real targets. LinhagemServico also hears about
        // unlocks (-1).
        if (id >= 0) CombatITService.aoTravar(player, id);
        LinhagemServico.aoTravar(player, id);
        NetworkHandler.sendToTrackingEntity(pacote(player, id), player);
    }

    private static FightSceneS2C pacote(ServerPlayer player, int id) {
        UUID u = player.m_20148_();
        // Sessão estável por portador nesta rodada do servidor; o serial cresce a cada pacote.
        UUID sessao = new UUID(RODADA.getMostSignificantBits() ^ u.getMostSignificantBits(),
                RODADA.getLeastSignificantBits() ^ u.getLeastSignificantBits());
        // merge returns the incremented count, so the first packet for a holder carries serial 1.
        return new FightSceneS2C(6, sessao, 1, player.m_19879_(), id, 0, 0,
                SERIAIS.merge(u, 1, Integer::sum), Vec3.f_82478_, 0F);
    }

    private static void solta(ServerPlayer player) {
        // Nothing is sent when there was no lock. This path skips the anti-burst check and the
        // listeners.
        if (player == null || LOCKS.remove(player.m_20148_()) == null) return;
        NetworkHandler.sendToTrackingEntity(pacote(player, -1), player);
    }

    /** Quem passa a ver um jogador travado recebe a trava dele. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getTarget() instanceof ServerPlayer visto)
                || !(event.getEntity() instanceof ServerPlayer quem)) return;
        Integer id = LOCKS.get(visto.m_20148_());
        // Only the new watcher gets the packet. Other watchers already received it when the lock
        // changed.
        if (id != null) NetworkHandler.sendToPlayer(pacote(visto, id), quem);
    }

    /** Morreu: solta a trava. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) solta(p);
    }

    /** Mudou de dimensão: solta a trava. */
    @SubscribeEvent
    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) solta(p);
    }

    /** Deslogou: tira a trava sem avisar ninguém. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Keeping SERIAIS means that if the player rejoins during the same run, the serial keeps
        // rising instead of restarting at 1.
        LOCKS.remove(event.getEntity().m_20148_());   // a SERIAIS fica
        ULTIMO.remove(event.getEntity().m_20148_());
    }

    /** Servidor parando: limpa travas e seriais. */
    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        LOCKS.clear();
        SERIAIS.clear();
    }
}
