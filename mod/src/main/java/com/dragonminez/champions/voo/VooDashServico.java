package com.dragonminez.champions.voo;

import com.dragonminez.champions.api.flight.FlightDashEvent;
import com.dragonminez.champions.armas.servidor.ArmasServico;
import com.dragonminez.champions.combat.SuperDashService;
import com.dragonminez.champions.cosmos.CosmosNavigationService;
import com.dragonminez.champions.duel.DuelCinematicService;
import com.dragonminez.champions.fight.engage.EngageMath;
import com.dragonminez.champions.fight.engage.EngageService;
import com.dragonminez.champions.fight.finish.FinisherService;
import com.dragonminez.champions.fight.heavy.HeavyCine;
import com.dragonminez.champions.fight.pursuit.PursuitIntercept;
import com.dragonminez.champions.fight.zanzoken.ZanzokenDefense;
import com.dragonminez.champions.fusion.FusionCinematicService;
import com.dragonminez.champions.galactic.cinematic.GalacticCinematicService;
import com.dragonminez.champions.linhagem.LinhagemDash;
import com.dragonminez.champions.prestige.PrestigeCinematicService;
import com.dragonminez.champions.voo.client.VooFisica;
import com.dragonminez.champions.voo.network.VooS2C;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsData;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Dono do dash do voo no servidor.
 *
 * O cliente preve o impulso; aqui mora a decisao final: cooldown, ki, fome, cena travada,
 * config e desligado pelo jogador. O servidor responde ou nega via {@link VooS2C#dashResposta},
 * cobra o ki, aplica o cooldown (DASH_CD) e espalha o dash pra quem acompanha o jogador.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VooDashServico {

    private VooDashServico() {}

    /** NBT persistente: presente = dash do voo desligado pelo jogador. */
    public static final String TAG_DESLIGADO = "dmz_flight_dash_off";

    /**
     * Maps player UUID to the game time of their last accepted flight dash. Entries are removed on
     * logout, on a ground dash and when the server stops.
     */
    private static final Map<UUID, Long> ULTIMO_DASH = new ConcurrentHashMap<>();

    /** Quantos ticks o {@code DashActive} fica vivo depois de um dash aceito. */
    public static final int DASH_ATIVO_TICKS = 15;

    // ==== PLAYER: o pacote da tecla ==========================================

    /** Dash de busca; sem strafe cru, o strafe sai do lado indicado nas flags. */
    public static void busca(ServerPlayer player, StatsData data, float forca, int flags,
                             VooDash.Rota rota, int seq) {
        // Lado 1 gives a raw strafe of -1; any other side gives +1.
        busca(player, data, forca, VooDash.lado(flags) == 1 ? -1f : 1f, flags, rota, seq);
    }

    /** Busca com o strafe cru do input. */
    public static void busca(ServerPlayer player, StatsData data, float forca, float strafe, int flags,
                             VooDash.Rota rota, int seq) {
        // Packets that are not flight dashes are dropped here without any reply.
        if (!VooDash.doVoo(flags)) return;
        double[] olhar = olhar(player);
        VooFisica.DashDir dir = VooDash.direcaoDoPacote(forca, flags, olhar);
        // Se o cliente ja previu o lado, o servidor usa o lado dele.
        int lado = VooDash.previsto(flags) ? VooDash.lado(flags) : dir.lado();
        // A rejected dash returns before espalhar, so the other players never see it.
        if (!validar(player, data, rota, forca, strafe, FlightDashEvent.Mode.SEARCH, lado)) return;
        // Search dashes go out as mode 0 carrying the client seq; combat dashes use mode 1 with
        // seq 0.
        espalhar(player, lado, seq, (byte) 0, dir.dir());
    }

    /** Dash de combate; sem strafe cru, o strafe sai do lado indicado nas flags. */
    public static void combate(ServerPlayer player, StatsData data, float forca, int flags,
                               VooDash.Rota rota) {
        combate(player, data, forca, VooDash.lado(flags) == 1 ? -1f : 1f, flags, rota);
    }

    /** Combate com o strafe cru do input. */
    public static void combate(ServerPlayer player, StatsData data, float forca, float strafe, int flags,
                               VooDash.Rota rota) {
        if (!VooDash.doVoo(flags)) return;
        double[] frente = frenteDoCombate(player);
        double[] direita = VooFisica.V.cross(frente, new double[]{0, 1, 0});
        // Frente vertical: a direita sai do yaw.
        direita = VooFisica.V.len(direita) < 1.0e-6
                ? new double[]{-StrictMath.cos(Math.toRadians(player.m_146908_())), 0,
                -StrictMath.sin(Math.toRadians(player.m_146908_()))}
                : VooFisica.V.norm(direita);
        int vert = VooDash.vert(flags);
        VooDash.Direcao dir = VooDash.direcaoCombate(VooDash.lado(flags) == 1, VooDash.ladoK(forca),
                vert, frente, direita);
        // Mesmo contrato da busca: lado previsto pelo cliente vale.
        int lado = VooDash.previsto(flags) ? VooDash.lado(flags) : dir.lado();
        if (!validar(player, data, rota, forca, strafe, FlightDashEvent.Mode.COMBAT, lado)) return;
        espalhar(player, lado, 0, (byte) 1, dir.dir());
    }

    /** Nega a rota que ainda espera resposta. */
    public static void fechar(ServerPlayer player, VooDash.Rota rota) {
        if (player == null || rota == null || !rota.precisaNegar()) return;
        // Only a route still waiting for an answer gets this denial, with result 0 and reason 7.
        NetworkHandler.sendToPlayer(VooS2C.dashResposta(player.m_19879_(), (byte) 0, (byte) 7), player);
    }

    // ==== A decisao ==========================================================

    private static boolean validar(ServerPlayer player, StatsData data, VooDash.Rota rota, float forca,
                                   float strafe, FlightDashEvent.Mode modo, int lado) {
        boolean previsto = rota.previsto();
        boolean desligado = !ligadoPara(player);
        // The scene check is skipped when the dash is switched off, so being switched off takes
        // precedence.
        boolean cena = !desligado && emCena(player);
        boolean recarga = data.getCooldowns().hasCooldown("DashCooldown");
        // Strafe efetivo: o lado resolvido manda; sem lado, vale o strafe cru.
        float zl = lado == 1 ? -1f : lado == 0 ? 1f : strafe;
        // A linhagem pode liberar um dash extra mesmo em recarga.
        boolean extraLinhagem = recarga && !desligado && !cena && LinhagemDash.extraNoVoo(player, forca, zl);
        if (extraLinhagem) recarga = false;
        int kiCost = VooDash.custoKi(ConfigManager.getCombatConfig().getBaselineFormDrain(),
                VooDashConfig.get().dashKiCostPct);
        boolean cancelado = false;
        LinhagemDash.Voo linhagem = null;
        // The event and the lineage are only consulted when nothing already blocks the dash.
        // Otherwise linhagem stays null.
        if (!desligado && !cena && !recarga) {
            // Distance scales with the attribute, 4 blocks per 0.1. A value of 0.1 gives 4.0, and
            // 0.13 gives 5.2.
            double distance = 4.0 * (player.m_21133_(Attributes.f_22279_) / 0.1);
            FlightDashEvent ev = new FlightDashEvent(player, distance, kiCost, modo, lado, previsto);
            MinecraftForge.EVENT_BUS.post(ev);
            cancelado = ev.isCanceled();
            // Listeners may change the ki cost, so it is read back after posting, even when the
            // event was cancelled.
            kiCost = ev.getKiCost();
            if (!cancelado) {
                // A linhagem pode ajustar o custo de ki ou recusar o dash.
                linhagem = LinhagemDash.aoDashVoo(player, forca, zl, distance, kiCost);
                kiCost = linhagem.ki();
                cancelado = linhagem.recusado();
            }
        }
        // Cost is zeroed after the event and the lineage have run, so neither can charge ki in
        // these two player states.
        if (player.m_7500_() || player.m_5833_()) kiCost = 0;
        boolean kiOk = data.getResources().getCurrentEnergy() >= kiCost;
        // Food level must be above 3; a level of exactly 3 fails.
        boolean comidaOk = player.m_36324_().m_38702_() > 3;
        VooDash.Decisao decisao = VooDash.decidir(previsto, desligado, cena, recarga, cancelado, kiOk, comidaOk);
        // The route is marked answered on any reply and also on silent acceptance, so fechar will
        // not deny it later.
        if (decisao.responder()) {
            rota.respondeu();
            NetworkHandler.sendToPlayer(VooS2C.dashResposta(player.m_19879_(), decisao.resultado(),
                    decisao.motivo()), player);
        } else if (decisao.aceito()) {
            rota.respondeu();
        }
        if (!decisao.aceito()) {
            // The lineage hears about the cancel only if it was consulted or granted the extra
            // dash.
            if (linhagem != null || extraLinhagem) LinhagemDash.dashVooCancelado(player);
            return false;
        }
        // Energy is only removed once the dash is accepted.
        if (kiCost > 0) data.getResources().removeEnergy(kiCost);
        // So aplica o cooldown oficial quando a linhagem nao cuidou dele.
        if (!LinhagemDash.dashVooFeito(player)) {
            // The cooldown config is in seconds and is converted to ticks: 3 s gives 60 ticks.
            int dashCdTicks = ConfigManager.getCombatConfig().getDashCooldownSeconds() * 20;
            data.getCooldowns().setCooldown("DashCooldown", dashCdTicks);
            player.m_7292_(new MobEffectInstance(MainEffects.DASH_CD.get(), dashCdTicks, 0, false, false, true));
        }
        // DashActive is set on every accepted dash, even when the lineage handled the cooldown.
        data.getCooldowns().setCooldown("DashActive", DASH_ATIVO_TICKS);
        // Records the game time that dashDoVooRecente measures against.
        ULTIMO_DASH.put(player.m_20148_(), player.m_9236_().m_46467_());
        player.f_19789_ = 0.0f;
        // Syncs the new energy and cooldowns to the player and to everyone tracking them.
        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
        return true;
    }

    /** Alguma cena ou servico que trava o dash do voo. */
    public static boolean emCena(ServerPlayer p) {
        if (p == null) return false;
        // Any single active lock is enough to block the dash.
        return VooServico.emCena(p)
                || CosmosNavigationService.active(p)
                || SuperDashService.cortaVoo(p)
                || ArmasServico.emCena(p)
                || FinisherService.active(p)
                || HeavyCine.active(p)
                || PursuitIntercept.active(p)
                || ZanzokenDefense.active(p)
                || GalacticCinematicService.locked(p)
                || PrestigeCinematicService.locked(p)
                || FusionCinematicService.locked(p)
                || DuelCinematicService.locked(p.m_20148_());
    }

    /** Dash ligado na config e nao desligado pelo proprio jogador. */
    public static boolean ligadoPara(ServerPlayer p) {
        // With a null player, only the config decides.
        return VooDashConfig.get().dashEnabled
                && (p == null || !p.getPersistentData().m_128471_(TAG_DESLIGADO));
    }

    /** Liga/desliga o dash so pra esse jogador e manda o novo estado pra ele. */
    public static void ligarPara(ServerPlayer p, boolean ligado) {
        if (p == null) return;
        if (ligado) p.getPersistentData().m_128473_(TAG_DESLIGADO);
        else p.getPersistentData().m_128379_(TAG_DESLIGADO, true);
        sincronizar(p);
    }

    /** Manda pro jogador se o dash esta ligado pra ele e os valores da config. */
    public static void sincronizar(ServerPlayer p) {
        if (p == null || p.f_8906_ == null) return;
        VooDashConfig.Valores c = VooDashConfig.get();
        NetworkHandler.sendToPlayer(VooS2C.dashConfig(p.m_19879_(), ligadoPara(p),
                (float) c.dashKiCostPct, (float) c.combatDashForce,
                (float) c.searchDashDistanceScale), p);
    }

    /** Sincroniza a config com todos os jogadores online. */
    public static void sincronizarTodos() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        for (ServerPlayer p : server.m_6846_().m_11314_()) sincronizar(p);
    }

    /** Ticks restantes do cooldown do dash (0 = livre). */
    public static int recargaRestante(StatsData data) {
        if (data == null) return 0;
        // Negative cooldown values are reported as 0.
        return Math.max(0, data.getCooldowns().getCooldown("DashCooldown"));
    }

    /** Tira o cooldown e o efeito DASH_CD e ja sincroniza os stats. */
    public static void zerarRecarga(ServerPlayer p, StatsData data) {
        if (p == null || data == null) return;
        data.getCooldowns().removeCooldown("DashCooldown");
        p.m_21195_(MainEffects.DASH_CD.get());
        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(p), p);
    }

    /** Se o jogador deu um dash do voo nos ultimos {@link #DASH_ATIVO_TICKS} ticks. */
    public static boolean dashDoVooRecente(ServerPlayer p) {
        Long t = p == null ? null : ULTIMO_DASH.get(p.m_20148_());
        if (t == null) return false;
        // A negative gap, meaning the clock is behind the stored time, counts as not recent. The
        // window is 0 to 14 ticks.
        long passou = p.m_9236_().m_46467_() - t;
        return passou >= 0 && passou < DASH_ATIVO_TICKS;
    }

    /** Esquece o ultimo dash do voo (o dash seguinte foi do chao). */
    public static void dashDoChao(ServerPlayer p) {
        if (p != null) ULTIMO_DASH.remove(p.m_20148_());
    }

    @SubscribeEvent
    public static void aoEntrar(PlayerEvent.PlayerLoggedInEvent event) {
        // Login, respawn and dimension change all resend the enabled state and config values.
        if (event.getEntity() instanceof ServerPlayer p) sincronizar(p);
    }

    @SubscribeEvent
    public static void aoRenascer(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) sincronizar(p);
    }

    @SubscribeEvent
    public static void aoMudarDeDimensao(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) sincronizar(p);
    }

    @SubscribeEvent
    public static void aoSair(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropped on logout so the map does not keep one entry per player ever seen.
        ULTIMO_DASH.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void aoComecar(ServerAboutToStartEvent event) {
        // Config is loaded before the server starts, ahead of any dash or sync.
        VooDashConfig.carregar();
    }

    @SubscribeEvent
    public static void aoParar(ServerStoppingEvent event) {
        ULTIMO_DASH.clear();
    }

    private static void espalhar(ServerPlayer player, int lado, int seq, byte modo, double[] dir) {
        // Goes only to trackers of the player. The dasher's own client learns the outcome through
        // dashResposta.
        NetworkHandler.sendToTrackingEntity(VooS2C.dash(player.m_19879_(), lado, seq, modo,
                (float) dir[0], (float) dir[1], (float) dir[2],
                player.m_20185_(), player.m_20186_(), player.m_20189_()), player);
    }

    private static double[] olhar(ServerPlayer player) {
        return VooFisica.olharVetor(player.m_146908_(), player.m_146909_());
    }

    /** Frente do combate: para o alvo travado vivo, senao a frente horizontal do yaw. */
    private static double[] frenteDoCombate(ServerPlayer player) {
        // A negative lock id means no target is locked.
        int alvo = EngageService.lockDe(player);
        Entity e = alvo >= 0 ? player.m_284548_().m_6815_(alvo) : null;
        if (e instanceof LivingEntity vivo && vivo.m_6084_()) {
            // lockedForward may return null; in that case the horizontal yaw direction is used
            // instead.
            Vec3 f = EngageMath.lockedForward(centro(player), centro(vivo));
            if (f != null) return new double[]{f.f_82479_, f.f_82480_, f.f_82481_};
        }
        // Pitch is fixed at 0, so this forward vector is always horizontal.
        Vec3 h = Vec3.m_82498_(0f, player.m_146908_()).m_82541_();
        return new double[]{h.f_82479_, h.f_82480_, h.f_82481_};
    }

    private static Vec3 centro(Entity e) {
        // The target point is the entity position raised by half its height.
        return e.m_20182_().m_82520_(0, e.m_20206_() / 2.0, 0);
    }
}
