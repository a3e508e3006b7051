package com.dragonminez.champions.bosses.multidao;

import com.dragonminez.champions.armas.integracao.ArmasCompat;
import com.dragonminez.champions.bosses.BossesChave;
import com.dragonminez.champions.bosses.comum.BossFxVisao;
import com.dragonminez.champions.bosses.config.BossesConfig;
import com.dragonminez.champions.bosses.rede.BossesRede;
import com.dragonminez.champions.bosses.servidor.BossesGancho;
import com.dragonminez.champions.combat.ChampionsCombatClock;
import com.dragonminez.champions.fusion.FusionControls;
import com.dragonminez.common.combat.util.SoundHelper;
import com.dragonminez.common.combat.weapon.WeaponAttributes;
import com.dragonminez.common.init.MainParticles;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.numeric.ChampionsExactHealthData;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLongArray;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * O corte da multidao do boss.
 *
 * Limita vida, sync do golpe, observadores, sons e particulas de impacto nos
 * corpos de boss. O estado fica em {@link CortesEstado}; aqui mora a ligacao
 * com os pontos do jogo e a leitura da config.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class BossCortes {

    private BossCortes() {}

    /** Desliga os cortes pela propriedade de JVM. A config do boss decide o resto. */
    private static final boolean JVM_DESLIGADA =
            "false".equalsIgnoreCase(System.getProperty("dragonminez.champions.bosses.cortes", ""));

    /** Modos devolvidos por displayObservadores. */
    public static final int DISPLAY_NORMAL = 0;
    public static final int DISPLAY_SO_DONO = 1;
    public static final int DISPLAY_DEVIDO = 2;

    private static final CortesEstado E = new CortesEstado();
    /**
     * Weak references keep this map from holding dead bodies alive. The tick sweep removes cleared
     * entries.
     */
    private static final Map<UUID, WeakReference<LivingEntity>> REFS = new HashMap<>();
    private static int tickCfg;
    private static String arenaJson;
    private static int arenaVersao;

    /** Contadores do resumo: enviados e segurados. */
    private static final AtomicLongArray CONTA = new AtomicLongArray(8);
    private static final int VIDA_ENVIADA = 0, VIDA_SEGURADA = 1;
    private static final int SYNC_ENVIADO = 2, SYNC_SEGURADO = 3;
    private static final int OBS_ENVIADO = 4, OBS_SEGURADO = 5;
    /** Impactos cujo som foi so ao atacante. */
    private static final int SOM_SO_ATACANTE = 6;
    /** Particulas de impacto dadas so ao atacante. */
    private static final int PARTICULA_SO_ATACANTE = 7;

    /** Relogio do combate. */
    private static long agora() {
        return ChampionsCombatClock.nowMs();
    }

    /** O corte vale: corpo de boss, cortes ligados na config e sem veto da JVM. */
    private static boolean vale(Entity alvo) {
        return alvo instanceof LivingEntity vivo
                && BossesGancho.corpo(vivo)
                && E.a.cortes && !JVM_DESLIGADA;
    }

    private static boolean jogadorVale() {
        return BossesChave.ligada() && E.a.cortes && !JVM_DESLIGADA;
    }

    /**
     * Registra o golpe de um jogador no corpo; quando o estado pede, manda a
     * config da arena ao atacante.
     */
    static void aoGolpe(LivingEntity atacante, LivingEntity alvo) {
        if (!(atacante instanceof ServerPlayer p)) return;
        // The first reference for a UUID is kept; later hits do not replace it.
        REFS.computeIfAbsent(alvo.m_20148_(), k -> new WeakReference<>(alvo));
        boolean mandaArena = E.aoGolpe(p.m_20148_(), alvo.m_20148_(), agora(), arenaVersao);
        // E is given the current arenaVersao and decides whether to send. With no arena JSON,
        // nothing goes out even when E asks for it.
        if (mandaArena && arenaJson != null) {
            BossFxVisao f = new BossFxVisao();
            f.eventoId = ArenaRegras.FX_ID;
            f.fx = ArenaRegras.FX_ID;
            f.inicioMs = System.currentTimeMillis();
            f.duracaoMs = 1L;
            f.extra = arenaJson;
            BossesRede.enviar(p, 3, BossesRede.json(f));
        }
    }

    /** Se o sync do golpe deste atacante neste alvo fica segurado. */
    public static boolean seguraSyncDoGolpe(ServerPlayer atacante, LivingEntity alvo) {
        if (!vale(alvo)) return false;
        boolean segura = E.seguraSyncDoGolpe(atacante.m_20148_(), alvo.m_20148_(), agora());
        // Both outcomes are counted so that resumo can show sent against held.
        CONTA.incrementAndGet(segura ? SYNC_SEGURADO : SYNC_ENVIADO);
        return segura;
    }

    /**
     * Segura o envio da vida do corpo. Devolve se o chamador deve cancelar o envio.
     * Com o corte desligado passa tudo.
     */
    public static boolean seguraVida(LivingEntity alvo) {
        if (!vale(alvo)) return false;
        REFS.computeIfAbsent(alvo.m_20148_(), k -> new WeakReference<>(alvo));
        if (E.seguraVida(alvo.m_20148_(), agora())) {
            CONTA.incrementAndGet(VIDA_SEGURADA);
            return true;
        }
        // Envio liberado: registra a revisao publicada.
        ChampionsExactHealthData d = ChampionsExactHealthService.data(alvo);
        if (d != null) E.publicouVida(alvo.m_20148_(), d.revision());
        CONTA.incrementAndGet(VIDA_ENVIADA);
        return false;
    }

    /** Revisao de vida a usar no impacto. */
    public static long revisaoDoImpacto(LivingEntity alvo, long revisao) {
        return vale(alvo) ? E.revisaoDoImpacto(alvo.m_20148_(), revisao) : revisao;
    }

    /**
     * Com o corte, o pacote vai so ao atacante; sem ele, a quem acompanha o
     * alvo e ao proprio alvo.
     */
    public static <M> void paraQuemBateu(M pacote, LivingEntity alvo, Entity atacante) {
        // With the cut on and an attacker that is not a server player, the packet goes to nobody.
        if (!vale(alvo)) {
            NetworkHandler.sendToTrackingEntityAndSelf(pacote, alvo);
            return;
        }
        if (atacante instanceof ServerPlayer p) {
            NetworkHandler.sendToPlayer(pacote, p);
        }
    }

    /** Se o numero de dano vai so a quem bateu. */
    public static boolean numeroSoDeQuemBateu(LivingEntity alvo, LivingEntity atacante) {
        return atacante instanceof ServerPlayer && vale(alvo);
    }

    /** Corpos com corte nao tomam hitstun. */
    public static boolean semHitstun(LivingEntity alvo) {
        return vale(alvo);
    }

    /** Intervalo de reacao, com o piso da config quando o corte vale. */
    public static int intervaloReacao(LivingEntity alvo, int padrao) {
        // The config value works only as a floor. A default of 5 with reacaoTicks 10 gives 10; a
        // default of 20 stays 20.
        return vale(alvo) ? Math.max(padrao, E.a.reacaoTicks) : padrao;
    }

    /** Com o corte, o atacante nao e repassado. */
    public static LivingEntity alemDoCorpo(LivingEntity alvo, LivingEntity atacante) {
        return vale(alvo) ? null : atacante;
    }

    /**
     * Com o corte, toca o som do impacto so para o atacante. Devolve se o som
     * geral fica segurado.
     */
    public static boolean seguraSomImpacto(ServerLevel nivel, LivingEntity alvo,
            Player atacante, WeaponAttributes.Sound som) {
        if (!vale(alvo)) return false;
        // Returning false lets the general sound play. From here on the general sound is held and
        // counted, even when the attacker gets no copy because the sound did not resolve or the
        // attacker has no connection.
        if (E.somParaTodos(alvo.m_20148_(), agora())) return false;
        CONTA.incrementAndGet(SOM_SO_ATACANTE);
        SoundEvent ev = SoundHelper.resolveSoundEvent(som);
        if (ev != null && atacante instanceof ServerPlayer p && p.f_8906_ != null) {
            p.f_8906_.m_9829_((Packet) new ClientboundSoundPacket(
                    BuiltInRegistries.f_256894_.m_263177_(ev), SoundSource.PLAYERS,
                    alvo.m_20185_(), alvo.m_20186_(), alvo.m_20189_(),
                    som.volume(), SoundHelper.computePitch(som), nivel.f_46441_.m_188505_()));
        }
        return true;
    }

    /** Se o swing do jogador fica segurado; corpos de fusao passam. */
    public static boolean seguraSwing(ServerPlayer p) {
        if (jogadorVale() && !FusionControls.body(p)) {
            return E.seguraSwing(p.m_20148_(), agora());
        }
        return false;
    }

    /**
     * Com o corte, a particula do impacto vai so ao atacante. Devolve se a
     * particula geral fica segurada.
     */
    public static boolean seguraParticula(ServerLevel nivel, Player atacante, Entity alvo,
            double x, double y, double z) {
        if (!vale(alvo)) return false;
        if (E.particulaParaTodos(alvo.m_20148_(), agora())) return false;
        CONTA.incrementAndGet(PARTICULA_SO_ATACANTE);
        if (atacante instanceof ServerPlayer p) {
            // 0 and 1 pick the punch or spark particle. Any other value sends none, yet the
            // general particle is still held.
            switch (ArmasCompat.particulaDoGolpe(atacante)) {
                case 0 -> nivel.m_8624_(p,
                        MainParticles.PUNCH_PARTICLE.get(),
                        false, x, y, z, 0, 1, 1, 1, 1.0);
                case 1 -> nivel.m_8624_(p,
                        MainParticles.SPARKS.get(),
                        false, x, y, z, 0, 1, 1, 1, 1.0);
                default -> { }
            }
        }
        return true;
    }

    /** Se o dano vanilla neste corpo fica segurado. */
    public static boolean seguraDanoVanilla(LivingEntity alvo) {
        return vale(alvo) && E.seguraDanoVanilla(alvo.m_20148_(), agora());
    }

    /** Intervalo do sync completo de observadores. */
    public static int fullObservadores(ServerPlayer jogador, int padrao) {
        return jogadorVale() ? E.fullObservadores(jogador.m_20148_(), padrao, agora()) : padrao;
    }

    /** Se o sync de observadores fica segurado. */
    public static boolean seguraObservadores(ServerPlayer jogador) {
        if (!jogadorVale()) return false;
        boolean segura = E.seguraObservadores(jogador.m_20148_(), agora());
        CONTA.incrementAndGet(segura ? OBS_SEGURADO : OBS_ENVIADO);
        return segura;
    }

    /** Modo de exibicao para observadores. */
    public static int displayObservadores(LivingEntity entidade, boolean mudou) {
        if (jogadorVale() && entidade instanceof ServerPlayer visto) {
            return E.displayObservadores(visto.m_20148_(), mudou, agora());
        }
        return DISPLAY_NORMAL;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        // Only the END phase counts, so the debts and the 100-tick counter advance once per server
        // tick.
        if (!BossesChave.ligada() || e.phase != TickEvent.Phase.END) return;
        long agora = agora();
        // Paga os envios de vida devidos.
        for (UUID id : E.vidasDevidas(agora)) {
            WeakReference<LivingEntity> ref = REFS.get(id);
            LivingEntity vivo = ref == null ? null : ref.get();
            if (vivo != null && !vivo.m_213877_()) {
                ChampionsExactHealthService.syncToTracking(vivo);
            }
            // The debt is settled even when the body is gone or removed, so it is not handed out
            // again on the next tick.
            E.pagouVida(id);
        }
        // The config is reread and the map swept every 100 end-phase ticks, about five seconds at
        // 20 ticks per second.
        if (++tickCfg < 100) return;
        tickCfg = 0;
        lerConfig();
        // This sweep must run before the prune below, which keeps state only for UUIDs still in
        // REFS. A body that died or was removed since the last pass loses both its reference and
        // its state here.
        REFS.values().removeIf(r -> {
            LivingEntity vivo = r.get();
            return vivo == null || vivo.m_213877_();
        });
        // Poda o estado dos corpos que ja nao tem referencia.
        E.podar(agora, REFS::containsKey);
    }

    private static void lerConfig() {
        lerConfig(E.a);
        String arena = arenaParaCliente(E.a.limiarReduzido);
        // The version moves only when the text changes, so rereading the same config leaves the
        // arenaVersao passed to E unchanged.
        if (!Objects.equals(arena, arenaJson)) {
            arenaJson = arena;
            arenaVersao++;
        }
    }

    /** Leitura da secao {@code multidao} com pisos e tetos. */
    static void lerConfig(CortesEstado.Ajustes a) {
        a.cortes = BossesConfig.logico("multidao", "cortes", true);
        // Every read is clamped. A vidaMs of 10 becomes 50, fullObservadoresTicks stays within 100
        // to 6000, and each rajada value stays at 1 or more.
        a.vidaMs = Math.max(50, BossesConfig.inteiro("multidao", "vidaMs", 250));
        a.syncGolpeMs = Math.max(0, BossesConfig.inteiro("multidao", "syncGolpeMs", 500));
        a.observadoresMs = Math.max(0, BossesConfig.inteiro("multidao", "observadoresMs", 1000));
        a.lutadorMs = Math.max(1000, BossesConfig.inteiro("multidao", "lutadorMs", 10000));
        a.fullObservadoresTicks =
                (int) Math.max(100, Math.min(6000, BossesConfig.inteiro("multidao", "fullObservadoresTicks", 300)));
        a.reacaoTicks =
                (int) Math.max(0, Math.min(200, BossesConfig.inteiro("multidao", "reacaoTicks", 10)));
        a.limiarReduzido =
                (int) Math.max(1, BossesConfig.inteiro("multidao", "limiarReduzido", 60));
        a.somPorSeg = Math.max(0, BossesConfig.numero("multidao", "somPorSeg", 8));
        a.somRajada = Math.max(1, BossesConfig.numero("multidao", "somRajada", 8));
        a.particulaPorSeg = Math.max(0, BossesConfig.numero("multidao", "particulaPorSeg", 15));
        a.particulaRajada = Math.max(1, BossesConfig.numero("multidao", "particulaRajada", 15));
        a.swingPorSeg = Math.max(0, BossesConfig.numero("multidao", "swingPorSeg", 10));
        a.swingRajada = Math.max(1, BossesConfig.numero("multidao", "swingRajada", 10));
    }

    /** JSON da arena para os clientes, com o limiar quando difere do padrao. */
    static String arenaParaCliente(int limiar) {
        JsonElement arenaEl = BossesConfig.secao("multidao").get("arena");
        JsonObject arenaObj = arenaEl != null && arenaEl.isJsonObject()
                ? arenaEl.getAsJsonObject().deepCopy() : null;
        // 60 matches the default in lerConfig, so the threshold is sent only when it has changed.
        // The section is deep-copied so that addProperty never writes into the loaded config.
        if (limiar != 60) {
            if (arenaObj == null) arenaObj = new JsonObject();
            arenaObj.addProperty("limiarReduzido", limiar);
        }
        // This is null when there is no arena object and the threshold is the default. aoGolpe
        // then sends nothing.
        return arenaObj == null ? null : arenaObj.toString();
    }

    @SubscribeEvent
    public static void saiu(EntityLeaveLevelEvent e) {
        if (!BossesChave.ligada() || e.getLevel().m_5776_()) return;
        if (e.getEntity() instanceof LivingEntity vivo && !(vivo instanceof Player)) {
            // E.saiu runs only for bodies that were in REFS. Players are skipped.
            if (REFS.remove(vivo.m_20148_()) != null) E.saiu(vivo.m_20148_());
        }
    }

    @SubscribeEvent
    public static void parou(ServerStoppedEvent e) {
        // CONTA and arenaVersao survive a stop. The counters keep adding up, and the version only
        // grows within the same JVM.
        E.limpar();
        REFS.clear();
        tickCfg = 0;
        arenaJson = null;
    }

    /** Diagnostico: contadores de corte. */
    public static String resumo() {
        return "vida " + CONTA.get(VIDA_ENVIADA) + "/" + CONTA.get(VIDA_SEGURADA)
                + " syncGolpe " + CONTA.get(SYNC_ENVIADO) + "/" + CONTA.get(SYNC_SEGURADO)
                + " observadores " + CONTA.get(OBS_ENVIADO) + "/" + CONTA.get(OBS_SEGURADO)
                + " somSoAtacante " + CONTA.get(SOM_SO_ATACANTE)
                + " particulaSoAtacante " + CONTA.get(PARTICULA_SO_ATACANTE)
                + " lutadores " + E.quantosLutadores()
                + " corpos " + E.quantosCorpos();
    }
}
