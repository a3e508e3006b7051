/*
 * Runs the server side of mental training: it keeps each live TmSessao in two indexes (by player
 * UUID and by session id), plus a per-player time of the last UI request and a countdown of
 * scheduled anchor recoveries. Forge and Champions event handlers look up the session of the
 * player or entity involved and either cancel the event, as the session phase requires, or forward
 * it to the session, its director or its focus tracker. Each server tick ticks every session from
 * a snapshot copy, counts down recoveries, runs the dimension guard every 20 ticks and copies the
 * owner's form onto rehearsal bodies every 5 ticks. Entries are added to the session maps only in
 * iniciar, which fills both maps before calling comecar; remover takes a session out of both.
 * Rehearsal bodies are kept in a separate per-owner list that is pruned lazily of removed
 * entities.
 */
package com.dragonminez.champions.treinamentomental.servidor;

import com.dragonminez.champions.api.event.ChampionsCombatStartEvent;
import com.dragonminez.champions.api.event.ChampionsDamageCommittedEvent;
import com.dragonminez.champions.api.event.ChampionsExactDamageEvent;
import com.dragonminez.champions.api.event.ChampionsPostureBreakEvent;
import com.dragonminez.champions.api.region.ChampionsRegionApi;
import com.dragonminez.champions.combat.ChampionsCombatClock;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.treinamentomental.api.TreinoMentalEvento;
import com.dragonminez.champions.treinamentomental.comum.TmEntidades;
import com.dragonminez.champions.treinamentomental.comum.TmFase;
import com.dragonminez.champions.treinamentomental.comum.TmIds;
import com.dragonminez.champions.treinamentomental.comum.TmLinhaDoTempo;
import com.dragonminez.champions.treinamentomental.comum.TmResultado;
import com.dragonminez.champions.treinamentomental.comum.entidade.AlvoMentalEntity;
import com.dragonminez.champions.treinamentomental.comum.entidade.CorpoMentalEntity;
import com.dragonminez.champions.treinamentomental.comum.entidade.MenteGiganteEntity;
import com.dragonminez.champions.treinamentomental.comum.entidade.MenteVilaoEntity;
import com.dragonminez.champions.treinamentomental.rede.TmCatalogoS2C;
import com.dragonminez.champions.treinamentomental.rede.TmEstadoS2C;
import com.dragonminez.champions.treinamentomental.rede.TmRede;
import com.dragonminez.champions.treinamentomental.servidor.dados.TmConfigGeral;
import com.dragonminez.champions.treinamentomental.servidor.dados.TmDados;
import com.dragonminez.champions.treinamentomental.servidor.dados.VilaoDef;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.numeric.ExactNumericPolicy;
import com.mojang.logging.LogUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Ponto único do Treinamento Mental no servidor: liga os eventos do Forge
 * às sessões, atende os pedidos da UI, faz a guarda da dimensão, a
 * recuperação pela âncora, as proteções e os ensaios contra o corpo-bot.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class TmServico {

    /**
     * No instances: all state and handlers are static.
     */
    private TmServico() {}

    /**
     * Active session per player UUID; LinkedHashMap keeps insertion order, so sessoes() and the
     * tick loop visit sessions in the order they started. Each session stored here is also stored
     * in POR_ID under its own id.
     */
    private static final Map<UUID, TmSessao> POR_JOGADOR = new LinkedHashMap<>();
    /**
     * Same sessions keyed by session id, for hooks that only carry a session id (villains,
     * targets, projectiles).
     */
    private static final Map<UUID, TmSessao> POR_ID = new HashMap<>();
    /**
     * Tick value of each player's last accepted UI request, used by pedido for rate limiting and
     * dropped on logout.
     */
    private static final Map<UUID, Long> ULTIMO_PEDIDO = new HashMap<>();
    /** Recuperações pela âncora agendadas: ticks restantes por jogador. */
    private static final Map<UUID, Integer> RECUPERAR = new HashMap<>();

    /**
     * Returns null both for a null UUID and for a player with no session.
     */
    public static TmSessao sessaoDe(UUID jogador) {
        return jogador == null ? null : POR_JOGADOR.get(jogador);
    }

    /**
     * Returns null for a null id or for a session that remover has already dropped.
     */
    public static TmSessao sessao(UUID id) {
        return id == null ? null : POR_ID.get(id);
    }

    /**
     * Returns a copy, so callers may finish or remove sessions while iterating without a
     * ConcurrentModificationException.
     */
    public static List<TmSessao> sessoes() {
        return new ArrayList<>(POR_JOGADOR.values());
    }

    /**
     * The two-argument remove deletes the player entry only while it still maps to this exact
     * session, so removing a stale session cannot drop a newer one for the same player.
     */
    static void remover(TmSessao s) {
        POR_JOGADOR.remove(s.jogadorId, s);
        POR_ID.remove(s.id);
    }

    // === Início ===

    /**
     * Tenta iniciar uma sessão. Devolve "" em sucesso, ou a chave do motivo
     * da recusa ("treinamento_mental.motivo.*"). Com {@code forcar}, os
     * requisitos são ignorados e só o nível é validado.
     */
    public static String iniciar(ServerPlayer p, String vilaoId, String nivel, boolean forcar) {
        // Checks run in this order, and the order decides which refusal key is returned: for
        // example, a player already in a session who asks for an unknown villain gets
        // vilao_invalido, not ja_ativo.
        if (p == null || p.m_20194_() == null || !p.m_20194_().m_18695_())
            return "treinamento_mental.motivo.indisponivel";
        TmDados.Retrato r = TmDados.retrato();
        if (!r.geral().ativo) return "treinamento_mental.motivo.desligado";
        // Null or blank level falls back to "normal"; other values are lower-cased with
        // Locale.ROOT so the result does not depend on the server locale.
        String nv = nivel == null || nivel.isBlank() ? "normal" : nivel.toLowerCase(Locale.ROOT);
        VilaoDef v = r.vilao(vilaoId);
        if (v == null) return "treinamento_mental.motivo.vilao_invalido";
        if (sessaoDe(p.m_20148_()) != null) return "treinamento_mental.motivo.ja_ativo";
        // Without forcar, TmRequisitos checks the current state and then the villain and level;
        // each returns an empty string when satisfied and a refusal key otherwise.
        if (!forcar) {
            String m = TmRequisitos.agora(p, r);
            if (!m.isEmpty()) return m;
            m = TmRequisitos.disponivel(p, r, v.id, nv);
            if (!m.isEmpty()) return m;
        } else if (TmIds.indiceNivel(nv) < 0) {
            return "treinamento_mental.motivo.nivel_invalido";
        }
        // The training dimension's level must resolve, or no session can be placed.
        if (p.m_20194_().m_129880_(TmIds.DIMENSAO) == null)
            return "treinamento_mental.motivo.sem_dimensao";
        // The cancellable event is posted before any slot is reserved, so a listener veto leaves
        // no state behind; the refusal key comes from the event, and its reward multiplier is
        // handed to the session.
        TreinoMentalEvento.Iniciando ev = new TreinoMentalEvento.Iniciando(p, v.id, nv);
        if (MinecraftForge.EVENT_BUS.post(ev)) return ev.motivo();
        // Reserved after every refusal check, so no refused start holds a slot; a negative result
        // means all maxVagas slots are taken.
        int vaga = TmArena.reservar(r.geral().maxVagas);
        if (vaga < 0) return "treinamento_mental.motivo.lotado";

        TmRegistros reg = TmRegistros.de(p.m_20194_());
        TmRegistros.Ficha f = reg.ficha(p.m_20148_());
        // primeiraVez is true only when the stored entry count was zero before this increment;
        // m_77762_ is then called on the registry.
        boolean primeiraVez = f.entradas == 0;
        f.entradas++;
        reg.m_77762_();
        BigInteger orc = TmCatalogo.orcamento(p);
        BigInteger teto = TmCatalogo.teto(p);
        long hoje = reg.ticksHoje(p.m_20148_(), r.economia().diario.fusoHorario);
        TmSessao s = new TmSessao(p, r, v, nv, vaga, orc, teto, ev.multiplicadorRecompensa(), primeiraVez,
                hoje);
        // The session is put in both maps before comecar runs, so anything comecar triggers that
        // calls sessaoDe or sessao already finds it.
        POR_JOGADOR.put(p.m_20148_(), s);
        POR_ID.put(s.id, s);
        s.comecar(p);
        return "";
    }

    /** Pedidos da UI com rate-limit por jogador (intervalo em ticks de config); desistir nunca é limitado. */
    public static void pedido(ServerPlayer p, byte acao, String vilao, String nivel, int seq) {
        // The rate-limit clock is m_46467_ of the m_129783_ level; the interval is re-read from
        // config on each request.
        long agora = p.m_20194_().m_129783_().m_46467_();
        Long ultimo = ULTIMO_PEDIDO.get(p.m_20148_());
        int intervalo = TmDados.retrato().geral().pedidoIntervaloTicks;
        // Example: interval 10 and last accepted at 100; a request at 105 with action 0 or 1 is
        // dropped without updating the time, while action 2 passes and does reset the time.
        if (ultimo != null && agora - ultimo < intervalo && acao != 2) return;
        ULTIMO_PEDIDO.put(p.m_20148_(), agora);
        // Action 0 refreshes the catalog without opening the screen, 1 tries to start, and 2 gives
        // up; any other value does nothing but still consumes the rate-limit window.
        switch (acao) {
            case 0 ->
                    TmRede.paraJogador(new TmCatalogoS2C(false, TmCatalogo.json(p)), p);
            case 1 -> {
                String motivo = iniciar(p, vilao, nivel, false);
                // On refusal the key is shown to the player as a translatable message, and the
                // catalog is resent so the client sees current availability.
                if (!motivo.isEmpty()) {
                    p.m_5661_(Component.m_237115_(motivo), true);
                    TmRede.paraJogador(new TmCatalogoS2C(false, TmCatalogo.json(p)), p);
                }
            }
            case 2 -> {
                TmSessao s = sessaoDe(p.m_20148_());
                if (s != null) s.finalizar(TmResultado.DESISTENCIA);
            }
            default -> {}
        }
    }

    /** Abre a UI do catálogo no cliente. */
    public static void abrirTela(ServerPlayer p) {
        // The true flag, unlike the false flag used in pedido, asks the client to open the screen
        // instead of just refreshing it.
        TmRede.paraJogador(new TmCatalogoS2C(true, TmCatalogo.json(p)), p);
    }

    /**
     * Encerra a sessão ativa do jogador. {@code null}/NENHUM vira
     * {@link TmResultado#DESISTENCIA}. Devolve {@code false} se o jogador
     * não estava em treino.
     */
    public static boolean parar(ServerPlayer p, TmResultado r) {
        TmSessao s = p == null ? null : sessaoDe(p.m_20148_());
        if (s == null) return false;
        // NENHUM is mapped to DESISTENCIA, so a session can never be finished with "no result".
        s.finalizar(r != null && r != TmResultado.NENHUM ? r : TmResultado.DESISTENCIA);
        return true;
    }

    // === Tick do servidor ===

    /** Média móvel dos passos de combate por tick, limitada a [1, 5]. */
    private static double passosPorTick = 1.0;

    /**
     * Read-only access to the smoothed combat step rate kept by tique.
     */
    public static double passosPorTick() {
        return passosPorTick;
    }

    @SubscribeEvent
    public static void tique(TickEvent.ServerTickEvent e) {
        // Handles only the END phase, so the work runs once per server tick.
        if (e.phase != TickEvent.Phase.END) return;
        int n = ChampionsCombatClock.steps();
        // Exponential average with weight 0.05: the step count is clamped to [0, 5], then the
        // average to [1, 5]. Example: average 1.0 and n = 5 gives 1.0 + 4 × 0.05 = 1.2; n = 0
        // gives 0.95, raised to 1.0.
        passosPorTick = Math.max(1.0, Math.min(5.0, passosPorTick + (Math.max(0, Math.min(5, n))
                - passosPorTick) * 0.05));
        boolean desligado = !TmDados.retrato().geral().ativo;
        // Snapshot: finalizar/encerrar remove da coleção viva.
        for (TmSessao s : sessoes()) {
            // When the feature is switched off in config, each session still at NENHUM is finished
            // as DESISTENCIA this tick; failures are swallowed so its tick below still runs.
            if (desligado && s.resultado() == TmResultado.NENHUM) {
                try {
                    s.finalizar(TmResultado.DESISTENCIA);
                } catch (RuntimeException ignorado) {
                }
            }
            // A session whose tick throws is logged and closed as QUEDA; if closing also throws,
            // it is dropped from both maps so it cannot fail again every tick.
            try {
                s.tick();
            } catch (RuntimeException falha) {
                LogUtils.getLogger().error("[TreinoMental] sess\u00e3o {} falhou; encerrando", s.id, falha);
                try {
                    s.encerrarAgora(TmResultado.QUEDA, s.jogador());
                } catch (RuntimeException ignorado) {
                    remover(s);
                }
            }
        }
        MinecraftServer server = e.getServer();
        // Recuperações agendadas no login: de volta à âncora quando o contador zera.
        if (!RECUPERAR.isEmpty()) {
            for (UUID id : new ArrayList<>(RECUPERAR.keySet())) {
                // Keys are copied so entries can be removed mid-loop. A value of 2 set at login
                // becomes 1 on the first tick and 0 on the second, when it is removed; recovery
                // runs only if the player is still online.
                int falta = RECUPERAR.merge(id, -1, Integer::sum);
                if (falta > 0) continue;
                RECUPERAR.remove(id);
                ServerPlayer p = server.m_6846_().m_11259_(id);
                if (p != null) recuperar(p);
            }
        }
        // Guarda a cada segundo: quem está na dimensão sem sessão na mente é expulso.
        if (server.m_129921_() % 20 == 0) guarda(server);
        // A cada 5 ticks: forma atual do dono nos ensaios.
        if (!ENSAIOS.isEmpty() && server.m_129921_() % 5 == 0) espelharEnsaios(server);
    }

    /**
     * Nothing happens when the training dimension is not loaded.
     */
    private static void guarda(MinecraftServer server) {
        ServerLevel mente = server.m_129880_(TmIds.DIMENSAO);
        if (mente == null) return;
        // The player list is copied because expulsar moves players out of this level during the
        // loop.
        for (ServerPlayer p : new ArrayList<>(mente.m_6907_())) {
            TmSessao s = sessaoDe(p.m_20148_());
            // Admin view is either the instance service's administrative flag or m_5833_ together
            // with m_20310_(2).
            boolean admin = ChampionsInstanceService.hasAdministrativeView(p)
                    || (p.m_5833_() && p.m_20310_(2));
            TmLinhaDoTempo.Acao a = TmLinhaDoTempo.guarda(true, s != null && s.naMente(), admin);
            // Players with a pending scheduled recovery are skipped, so the guard does not
            // teleport them before recuperar gets its turn.
            if (a == TmLinhaDoTempo.Acao.EXPULSAR && !RECUPERAR.containsKey(p.m_20148_())) expulsar(p);
        }
    }

    /** Tira da dimensão: âncora válida → volta; senão → spawn do jogador ou do mundo normal. */
    private static void expulsar(ServerPlayer p) {
        // With an anchor, expulsion is delegated to recuperar, which also restores state and may
        // pay.
        TmJogador.Ancora a = TmJogador.lerAncora(p);
        if (a != null) {
            recuperar(p);
            return;
        }
        ServerLevel mundo = p.m_20194_().m_129783_();
        BlockPos spawn = p.m_8961_();
        // Uses the m_8961_ position in the level from m_8963_ only when both resolve; otherwise it
        // falls back to m_220360_ of the main level. The +0.5 offsets center the player on the
        // block, and pitch is reset to 0.
        ServerLevel destino = p.m_8961_() != null ? p.m_20194_().m_129880_(p.m_8963_()) : null;
        if (destino == null || spawn == null) {
            destino = mundo;
            spawn = mundo.m_220360_();
        }
        TmJogador.teleportar(p, destino,
                new Vec3(spawn.m_123341_() + 0.5, spawn.m_123342_() + 0.1, spawn.m_123343_() + 0.5),
                p.m_146908_(), 0f);
        p.m_5661_(Component.m_237115_("treinamento_mental.aviso.expulso"), false);
    }

    /**
     * Devolve o jogador à âncora guardada, restaura o estado e, se configurado,
     * paga a fração de queda do TP pendente.
     */
    private static void recuperar(ServerPlayer p) {
        TmJogador.Ancora a = TmJogador.lerAncora(p);
        // No anchor means no-op; the anchor is cleared at the end, so a second call does nothing.
        if (a == null) return;
        ServerLevel destino = p.m_20194_().m_129880_(a.dimensao());
        Vec3 pos = a.pos();
        // If the anchor's dimension no longer resolves, the player goes to the m_220360_ position
        // of the main level instead.
        if (destino == null) {
            destino = p.m_20194_().m_129783_();
            BlockPos s = destino.m_220360_();
            pos = new Vec3(s.m_123341_() + 0.5, s.m_123342_(), s.m_123343_() + 0.5);
        }
        // Teleports only when still in the training dimension, in a level other than the
        // destination, or farther than the threshold from the target position; otherwise only
        // state is restored.
        if (p.m_9236_().m_46472_() == TmIds.DIMENSAO || p.m_9236_() != destino
                || p.m_20182_().m_82557_(pos) > 4.0) {
            TmJogador.teleportar(p, destino, pos, a.yaw(), a.pitch());
        }
        TmJogador.restaurar(p, a.inst());
        TmJogador.pararPose(p);
        // Pays only if the anchor is not marked paid and config enables it: pending TP is stored
        // as a decimal string (null or blank counts as 0) and multiplied by the QUEDA fraction,
        // truncated by toBigInteger. Example: 1000 × 0.25 = 250; 1000 × 0.0005 = 0.5 → 0, so
        // nothing is credited.
        if (!a.pago() && TmDados.retrato().economia().pagarPendenteNaRecuperacao) {
            try {
                BigInteger pend = new BigInteger(
                        a.tpPendente() != null && !a.tpPendente().isBlank() ? a.tpPendente() : "0");
                BigInteger valor = new BigDecimal(pend)
                        .multiply(BigDecimal.valueOf(
                                TmDados.retrato().economia().fracao(TmResultado.QUEDA)))
                        .toBigInteger();
                if (valor.signum() > 0) {
                    TmPagamento.creditar(p, valor, valor, "treinomental_" + a.sessao(),
                            a.vilao(), a.nivel(), "queda", true);
                }
            } catch (RuntimeException ignorado) {
            }
        }
        // The anchor is cleared whether or not the credit succeeded, so a failed payment is not
        // attempted again on a later recovery.
        TmJogador.limparAncora(p);
        p.m_5661_(Component.m_237115_("treinamento_mental.aviso.despertou"), false);
    }

    // === Eventos do Forge ===

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        // The decision depends only on whether an anchor is stored and whether the player still
        // has a session.
        TmLinhaDoTempo.Acao a = TmLinhaDoTempo.aoEntrarNoJogo(
                TmJogador.lerAncora(p) != null, sessaoDe(p.m_20148_()) != null);
        if (a == TmLinhaDoTempo.Acao.VOLTAR_ANCORA) {
            // Recupera alguns ticks depois, não no próprio tick do login.
            RECUPERAR.put(p.m_20148_(), 2);
        } else if (p.m_9236_().m_46472_() == TmIds.DIMENSAO && sessaoDe(p.m_20148_()) == null) {
            // Ficou na dimensão sem sessão.
            RECUPERAR.put(p.m_20148_(), 2);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        TmSessao s = sessaoDe(p.m_20148_());
        // Logout closes the session as QUEDA and drops the rate-limit time and any pending
        // recovery, so neither carries over to a later login.
        if (s != null) s.encerrarAgora(TmResultado.QUEDA, p);
        ULTIMO_PEDIDO.remove(p.m_20148_());
        RECUPERAR.remove(p.m_20148_());
    }

    @SubscribeEvent
    public static void trocouDimensao(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        TmSessao s = sessaoDe(p.m_20148_());
        // saiu is true only when going from the training dimension to a different one;
        // teleporteNosso marks moves made by TmJogador itself.
        boolean saiu = e.getFrom() == TmIds.DIMENSAO && e.getTo() != TmIds.DIMENSAO;
        TmLinhaDoTempo.Acao a = TmLinhaDoTempo.aoMudarDeDimensao(s != null && s.naMente(), saiu,
                TmJogador.teleporteNosso());
        if (a == TmLinhaDoTempo.Acao.DESISTIR) {
            // Saiu da dimensão por outro caminho: desiste.
            s.encerrarAgora(TmResultado.DESISTENCIA, p);
            // The anchor is cleared after giving up, so the next login does not send the player
            // back to it.
            TmJogador.limparAncora(p);
        }
    }

    /**
     * Entrar na dimensão por fora é negado, salvo os nossos teleportes
     * ({@link TmJogador#teleporteNosso}). Operador em criativo é isento.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void viajar(EntityTravelToDimensionEvent e) {
        // Runs at HIGHEST priority; only travel into the training dimension is considered.
        if (e.getDimension() != TmIds.DIMENSAO) return;
        if (TmJogador.teleporteNosso()) return;
        // The exemption needs a ServerPlayer passing both m_20310_(2) and m_7500_; every other
        // entity is cancelled.
        if (e.getEntity() instanceof ServerPlayer p && p.m_20310_(2) && p.m_7500_()) return;
        e.setCanceled(true);
    }

    @SubscribeEvent
    public static void iniciou(ServerStartedEvent e) {
        // A non-empty result is a config-wide error; otherwise ultimoErro may list villains that
        // were skipped while loading.
        String erro = TmDados.carregar();
        if (!erro.isEmpty()) LogUtils.getLogger().warn("[TreinoMental] config: {}", erro);
        else if (!TmDados.ultimoErro().isEmpty())
            LogUtils.getLogger().warn("[TreinoMental] vil\u00f5es ignorados: {}",
                    TmDados.ultimoErro());
        // Arena slots are reset before warm-up; min(2, maxVagas) warms nothing when maxVagas is 0
        // and only slot 0 when it is 1.
        TmArena.limpar();
        // Aquece até duas vagas da arena.
        ServerLevel mente = e.getServer().m_129880_(TmIds.DIMENSAO);
        if (mente != null && TmDados.retrato().geral().ativo) {
            for (int v = 0; v < Math.min(2, TmDados.retrato().geral().maxVagas); v++)
                TmArena.aquecer(mente, v);
        }
    }

    @SubscribeEvent
    public static void parando(ServerStoppingEvent e) {
        // Each session is closed as QUEDA, or dropped by force if closing throws; then all maps
        // and the arena are cleared regardless.
        for (TmSessao s : sessoes()) {
            try {
                s.encerrarAgora(TmResultado.QUEDA, s.jogador());
            } catch (RuntimeException ignorado) {
                remover(s);
            }
        }
        POR_JOGADOR.clear();
        POR_ID.clear();
        RECUPERAR.clear();
        ENSAIOS.clear();
        TmArena.limpar();
    }

    // === Ensaios (treino livre contra corpo-bot) ===

    private static final Map<UUID, List<CorpoMentalEntity>> ENSAIOS = new HashMap<>();

    /** Spawna um corpo-bot à frente do jogador, no mesmo mundo, com a forma atual. */
    public static CorpoMentalEntity criarEnsaio(ServerPlayer p, double distancia) {
        // The body is placed distancia along the vector from m_82498_(0f, m_146908_()), and its
        // rotation is that value plus 180 degrees.
        ServerLevel nivel = p.m_284548_();
        Vec3 frente = Vec3.m_82498_(0f, p.m_146908_());
        Vec3 pos = p.m_20182_().m_82549_(frente.m_82490_(distancia));
        CorpoMentalEntity c = new CorpoMentalEntity(TmEntidades.CORPO, nivel);
        c.configurar(p.m_20148_(), p.m_36316_().getName(), TmJogador.aparencia(p),
                TmJogador.corAura(p), pos, p.m_146908_() + 180f);
        // State 1, the owner's current form and the rehearsal mark are set before the entity is
        // added to the level.
        c.definirEstado((byte) 1);
        c.definirForma(TmJogador.formaAtual(p));
        c.marcarEnsaio();
        // Em mundo instanciado, o ensaio entra na mesma instância do dono.
        if (ChampionsInstanceService.isInstanced(p)) {
            // Instance binding happens before m_7967_ adds the entity to the level.
            ChampionsInstanceService.bind(c, ChampionsInstanceService.instanceId(p), true);
        }
        nivel.m_7967_(c);
        // The body is listed under its owner only after it has been added to the level.
        ENSAIOS.computeIfAbsent(p.m_20148_(), k -> new ArrayList<>()).add(c);
        return c;
    }

    /** Descarta todos os corpos-bot do jogador; devolve quantos eram. */
    public static int removerEnsaios(UUID dono) {
        // The entry is removed first and then each body gets m_146870_; the count includes bodies
        // that were already removed.
        List<CorpoMentalEntity> l = ENSAIOS.remove(dono);
        if (l == null) return 0;
        for (CorpoMentalEntity c : l) c.m_146870_();
        return l.size();
    }

    /** Itera os corpos-bot ainda presentes deste jogador, limpando os removidos. */
    public static void ensaiosDe(UUID dono, Consumer<CorpoMentalEntity> f) {
        // Removed bodies are pruned before the consumer runs, so it only sees bodies still
        // present.
        if (ENSAIOS.isEmpty() || dono == null) return;
        List<CorpoMentalEntity> l = ENSAIOS.get(dono);
        if (l == null) return;
        l.removeIf(Entity::m_213877_);
        for (CorpoMentalEntity c : l) f.accept(c);
    }

    /** Copia a forma atual do dono para os seus corpos-bot. */
    private static void espelharEnsaios(MinecraftServer server) {
        // An explicit iterator lets owners whose lists became empty be removed during the loop.
        Iterator<Map.Entry<UUID, List<CorpoMentalEntity>>> it = ENSAIOS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, List<CorpoMentalEntity>> e = it.next();
            e.getValue().removeIf(Entity::m_213877_);
            if (e.getValue().isEmpty()) {
                it.remove();
                continue;
            }
            // Dono em sessão na mente: não espelha.
            TmSessao s = sessaoDe(e.getKey());
            // Owners in an active mental session or offline keep their entry but get no form
            // update this round.
            if (s != null && s.naMente()) continue;
            ServerPlayer p = server.m_6846_().m_11259_(e.getKey());
            if (p == null) continue;
            String forma = TmJogador.formaAtual(p);
            for (CorpoMentalEntity c : e.getValue()) c.definirForma(forma);
        }
    }

    // === Comandos ===

    @SubscribeEvent
    public static void comandos(RegisterCommandsEvent e) {
        // Command registration is delegated to TmComandos.
        TmComandos.registrar(e.getDispatcher());
    }

    // === Proteções ===

    /** Morte dentro da mente vira derrota na sessão. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void morte(LivingDeathEvent e) {
        // HIGHEST priority so the death is handled before other listeners; players without a
        // session are untouched.
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        TmSessao s = sessaoDe(p.m_20148_());
        if (s == null) return;
        if (!s.naMente()) {
            // Morreu fora da mente: encerra a sessão.
            s.encerrarAgora(TmResultado.INTERROMPIDA, p);
            return;
        }
        // Dano de void contra operador fora da luta segue normal.
        if (e.getSource().m_276093_(DamageTypes.f_286979_) && p.m_20310_(2)
                && s.fase() != TmFase.LUTA) {
            return;
        }
        e.setCanceled(true); // derrota não mata
        // Health is lifted to 1 only if it is at or below 0, then the session records the defeat.
        if (p.m_21223_() <= 0f) p.m_21153_(1f);
        s.jogadorDerrotado();
    }

    /** Caminho do dano exato: guardas de cenário, escudo, cauda e reflexo. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void danoExato(ChampionsExactDamageEvent e) {
        LivingEntity alvo = e.target();
        // Client-side levels are ignored. Order matters: bodies, then players, then villains and
        // targets.
        if (alvo == null || alvo.m_9236_().m_5776_()) return;

        // Corpo mental: o dano nunca é aplicado; só conta como golpe no corpo.
        if (alvo instanceof CorpoMentalEntity corpo) {
            e.setCanceled(true);
            corpoAtingido(corpo, e.source(), e.amount().floatValue());
            return;
        }
        // Jogador na mente fora da luta não toma dano.
        if (alvo instanceof ServerPlayer p) {
            TmSessao s = sessaoDe(p.m_20148_());
            if (s != null && s.naMente() && s.fase() != TmFase.LUTA)
                e.setCanceled(true);
            return;
        }
        // The main villain's shield (papel 0, LUTA) is tried before the invulnerability flags;
        // absorbed damage is cancelled.
        if (alvo instanceof MenteVilaoEntity v) {
            TmSessao s = sessao(v.sessao());
            if (s != null && s.fase() == TmFase.LUTA
                    && v.papel() == 0
                    && s.diretor.absorverNoEscudo(e.amount())) {
                e.setCanceled(true);
                return;
            }
            if (v.invulneravelNaTransicao() || v.escondido() || v.zerou()) {
                e.setCanceled(true);
                return;
            }
            // A villain with no session and no flags takes damage unchanged; with a session
            // outside LUTA it is cancelled.
            if (s == null) return;
            if (s.fase() != TmFase.LUTA) {
                e.setCanceled(true);
                return;
            }
            long agora = v.m_9236_().m_46467_();
            // Tail and reflex factors multiply in sequence: 100 damage, tail ×1.5 → 150, reflex
            // 0.5 on a direct hit → 75.
            if (v instanceof MenteGiganteEntity g && g.golpeNaCauda(agora)) {
                e.setAmount(e.amount().multiply(BigDecimal.valueOf(s.diretor.multCauda())));
            }
            // Reflexo reduz só o dano direto (fonte direta igual ao causador).
            double reflexo = v.fatorReflexo(agora);
            if (reflexo < 1.0 && e.source() != null && e.source().m_7640_() == e.source().m_7639_()) {
                e.setAmount(e.amount().multiply(BigDecimal.valueOf(reflexo)));
            }
        }
        // Targets take damage only during their session's LUTA; without a session every hit is
        // cancelled.
        if (alvo instanceof AlvoMentalEntity a) {
            TmSessao s = sessao(a.sessao());
            if (s == null || s.fase() != TmFase.LUTA) e.setCanceled(true);
        }
    }

    /** Modo legado (não exato): o escudo do vilão principal absorve pelo {@link LivingHurtEvent}. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void escudoLegado(LivingHurtEvent e) {
        // In EXACT mode danoExato handles the shield, so this path is skipped; negative amounts
        // are clamped to 0 before absorbing.
        if (ExactNumericPolicy.mode() == ExactNumericPolicy.Mode.EXACT) return;
        if (!(e.getEntity() instanceof MenteVilaoEntity v) || v.papel() != 0
                || v.m_9236_().m_5776_()) return;
        TmSessao s = sessao(v.sessao());
        if (s == null || s.fase() != TmFase.LUTA) return;
        if (s.diretor.absorverNoEscudo(BigDecimal.valueOf(Math.max(0.0F, e.getAmount())))) {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void danoConfirmado(ChampionsDamageCommittedEvent e) {
        // The exact path hands the committed amount to the same accounting as the legacy path.
        contabilizar(e.getAttacker(), e.getTarget(), e.getAmount(), e.getSource());
    }

    /** Modo legado (não exato): contabilidade pelo {@link LivingDamageEvent}. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void danoLegado(LivingDamageEvent e) {
        // LOWEST priority so the final amount after other listeners is counted; cancelled and
        // non-positive hits are skipped.
        if (ExactNumericPolicy.mode() == ExactNumericPolicy.Mode.EXACT || e.isCanceled()
                || e.getAmount() <= 0f) return;
        // The attacker is kept only when the causing entity is a LivingEntity.
        LivingEntity atacante = e.getSource().m_7639_() instanceof LivingEntity le ? le : null;
        contabilizar(atacante, e.getEntity(), BigDecimal.valueOf(e.getAmount()), e.getSource());
    }

    private static void contabilizar(LivingEntity atacante, LivingEntity alvo,
                                     BigDecimal valor, DamageSource fonte) {
        // Ignores client-side levels, null or non-positive amounts.
        if (alvo == null || alvo.m_9236_().m_5776_()
                || valor == null || valor.signum() <= 0) return;
        if (alvo instanceof ServerPlayer p) {
            TmSessao s = sessaoDe(p.m_20148_());
            if (s != null && s.naMente())
                s.jogadorTomouDano(valor, atacante);
            // A player target returns here even when the attacker is also a player, so such hits
            // never reach the villain accounting.
            return;
        }
        if (atacante instanceof ServerPlayer p) {
            TmSessao s = sessaoDe(p.m_20148_());
            if (s == null || !s.naMente()) return;
            // Ki: projétil de ki ou qualquer fonte direta que não seja o próprio jogador.
            boolean ki = fonte != null && fonte.m_7640_() instanceof AbstractKiProjectile
                    || (fonte != null && fonte.m_7640_() != null && fonte.m_7640_() != p);
            // Only villains and targets are credited; other entities hit by a session player are
            // ignored.
            if (alvo instanceof MenteVilaoEntity || alvo instanceof AlvoMentalEntity) {
                s.vilaoTomouDano(alvo, valor, ki);
            }
        }
    }

    /** Na mente fora da luta não há ataques; fora da mente, ao entrar, um golpe interrompe. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void ataque(LivingAttackEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        TmSessao s = sessaoDe(p.m_20148_());
        if (s == null) return;
        // Outside LUTA in the mind every attack on the player is cancelled.
        if (s.naMente() && s.fase() != TmFase.LUTA) {
            e.setCanceled(true);
        } else if (!s.naMente() && s.fase() == TmFase.ENTRANDO && e.getSource().m_7639_() != null
                && e.getSource().m_7639_() != p) {
            s.finalizar(TmResultado.INTERROMPIDA);
        }
    }

    @SubscribeEvent
    public static void guardaDmz(DMZEvent.PlayerBlockEvent e) {
        ServerPlayer p = e.getVictim();
        TmSessao s = p == null ? null : sessaoDe(p.m_20148_());
        // Blocks count only during LUTA and are timed with the session's rt clock; parry and guard
        // both mark an action.
        if (s == null || s.fase() != TmFase.LUTA) return;
        long agora = s.rt();
        if (e.isParry()) s.foco.parry(agora);
        else s.foco.guarda(agora);
        s.acao();
    }

    @SubscribeEvent
    public static void choque(ChampionsCombatStartEvent e) {
        // A null ability is treated as empty. Names containing clash, flow or grab register a
        // clash; any ability still marks an action for fighting participants.
        String hab = e.ability() == null ? "" : e.ability();
        for (UUID id : e.participants().keySet()) {
            TmSessao s = sessaoDe(id);
            if (s != null && s.fase() == TmFase.LUTA) {
                if (hab.contains("clash")) {
                    s.foco.clash(s.rt());
                } else if (hab.contains("flow") || hab.contains("grab")) {
                    s.foco.clash(s.rt());
                }
                s.acao();
            }
        }
    }

    @SubscribeEvent
    public static void posturaQuebrada(ChampionsPostureBreakEvent e) {
        if (!(e.target() instanceof MenteVilaoEntity v) || !(e.attacker() instanceof ServerPlayer p)) return;
        TmSessao s = sessaoDe(p.m_20148_());
        // The villain must belong to the attacker's own session, so breaking another player's
        // villain does not count.
        if (s != null && s.fase() == TmFase.LUTA && v.sessao() != null && v.sessao().equals(s.id)) {
            s.foco.posturaQuebrada(s.rt());
        }
    }

    /** Na mente, TP só vem pelo pagamento da sessão. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void tp(DMZEvent.TPGainEvent e) {
        // The PAGANDO flag from TmPagamento lets the session's own payment through; any other TP
        // gain in the mind is cancelled.
        if (TmPagamento.PAGANDO.get().booleanValue() || !(e.getPlayer() instanceof ServerPlayer p)) return;
        TmSessao s = sessaoDe(p.m_20148_());
        if (s != null && s.naMente()) e.setCanceled(true);
    }

    /** Itens jogados na dimensão voltam ao inventário quando possível. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void jogarItem(ItemTossEvent e) {
        Player p = e.getPlayer();
        if (p == null || p.m_9236_().m_5776_() || p.m_9236_().m_46472_() != TmIds.DIMENSAO) return;
        if (!TmDados.retrato().geral().bloquearItens) return;
        // A copy of the thrown stack is offered to the inventory; if it ends empty the toss is
        // cancelled, otherwise the thrown entity keeps the rest.
        ItemStack st = e.getEntity().m_32055_().m_41777_();
        p.m_150109_().m_36054_(st);
        if (st.m_41619_()) {
            e.setCanceled(true);
        } else {
            e.getEntity().m_32045_(st);
        }
        // m_38946_ is called on the player's container after either outcome.
        p.f_36096_.m_38946_();
    }

    /** Na dimensão não se come, bebe nem usa itens comestíveis. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void usarItem(LivingEntityUseItemEvent.Start e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || p.m_9236_().m_46472_() != TmIds.DIMENSAO) return;
        if (!TmDados.retrato().geral().bloquearItens) return;
        UseAnim anim = e.getItem().m_41780_();
        // Blocks EAT and DRINK animations and any item passing m_41614_, and tells the player why.
        if (anim == UseAnim.EAT || anim == UseAnim.DRINK || e.getItem().m_41614_()) {
            e.setCanceled(true);
            p.m_5661_(Component.m_237115_("treinamento_mental.aviso.sem_itens"), true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void perola(EntityTeleportEvent.EnderPearl e) {
        // Applies to any entity in the training dimension.
        if (e.getEntity().m_9236_().m_46472_() == TmIds.DIMENSAO) e.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void chorus(EntityTeleportEvent.ChorusFruit e) {
        // Applies to any entity in the training dimension, like ender pearls.
        if (e.getEntity().m_9236_().m_46472_() == TmIds.DIMENSAO) e.setCanceled(true);
    }

    /** Projéteis de ki de vilões levam o dano exato e o id da sessão. */
    @SubscribeEvent
    public static void entrou(EntityJoinLevelEvent e) {
        // Only server-side ki projectiles whose m_19749_ is a villain are handled.
        if (e.getLevel().m_5776_() || !(e.getEntity() instanceof AbstractKiProjectile proj)) return;
        if (!(proj.m_19749_() instanceof MenteVilaoEntity v)) return;
        BigDecimal dano = v.danoProjetil();
        // The exact damage is stored as a plain decimal string, and only when positive.
        if (dano != null && dano.signum() > 0) {
            proj.getPersistentData().m_128359_("ChampionsExactRangedProjectileDamage", dano.toPlainString());
        }
        TmSessao s = sessao(v.sessao());
        // The session tag and the director's notice are applied only while the villain's session
        // still exists.
        if (s != null) {
            proj.getPersistentData().m_128362_("DmzTreinoMentalSessao", s.id);
            s.diretor.projetilNasceu(proj);
        }
    }

    // === Ganchos das entidades ===

    /** Golpe no corpo deixado fora da mente: devolve {@code true} se quebrou o treino. */
    public static boolean corpoAtingido(CorpoMentalEntity corpo, DamageSource fonte, float quanto) {
        // Each check returns false without breaking: ignored source, rehearsal body, owner not in
        // the mind, always-invulnerable config, or a hit by the owner.
        if (corpo == null || corpo.m_9236_().m_5776_() || CorpoMentalEntity.ignora(fonte)) return false;
        if (corpo.ensaio()) return false;
        TmSessao s = sessaoDe(corpo.dono());
        if (s == null || !s.naMente()) return false;
        TmConfigGeral.Corpo corpoCfg = s.dados.geral().corpo;
        if (corpoCfg.invulneravelSempre) return false;
        Entity atacante = fonte.m_7639_();
        if (atacante != null && atacante.m_20148_().equals(corpo.dono())) return false;
        if (corpoCfg.invulneravelEmRegiaoSegura) {
            // Region API failures are swallowed, so the hit still breaks the training.
            try {
                if (atacante != null && !ChampionsRegionApi.isCombatAllowed(atacante, corpo)) return false;
                if (atacante == null && !ChampionsRegionApi.isCombatAllowed(corpo)) return false;
            } catch (RuntimeException | LinkageError ignorado) {
            }
        }
        s.quebrar(atacante);
        return true;
    }

    /**
     * A rehearsal body is valid only while listed under its owner and the owner is online.
     */
    public static boolean corpoValido(CorpoMentalEntity corpo) {
        if (corpo.ensaio()) {
            List<CorpoMentalEntity> l = ENSAIOS.get(corpo.dono());
            return l != null && l.contains(corpo) && corpo.m_20194_() != null
                    && corpo.m_20194_().m_6846_().m_11259_(corpo.dono()) != null;
        }
        // A session body is valid only while its owner is in the mind and its UUID matches
        // corpoUuid, so bodies left from older sessions fail.
        TmSessao s = sessaoDe(corpo.dono());
        return s != null && s.naMente() && corpo.m_20148_().equals(s.corpoUuid);
    }

    /**
     * Helpers (papel other than 0) notify the director on each call; the main villain sets its
     * flag first, so zerou() reaches the director once.
     */
    public static boolean vilaoZerou(MenteVilaoEntity v, DamageSource fonte) {
        TmSessao s = sessao(v.sessao());
        if (s == null) return false;
        if (v.papel() != 0) {
            s.diretor.auxiliarZerou(v);
            return true;
        }
        if (!v.zerou()) {
            v.zerou(true);
            s.diretor.zerou();
        }
        return true;
    }

    /**
     * Valid while its session exists and is not concluded.
     */
    public static boolean vilaoValido(MenteVilaoEntity v) {
        TmSessao s = sessao(v.sessao());
        return s != null && !s.concluida;
    }

    public static void caudaAtingida(MenteGiganteEntity g, DamageSource fonte) {
        TmSessao s = sessao(g.sessao());
        // A null source does nothing; otherwise the director gets the source's m_7639_, which may
        // be null.
        if (s != null && fonte != null) s.diretor.caudaAtingida(g, fonte.m_7639_());
    }

    /**
     * Same rule as villains: valid while the session exists and is not concluded.
     */
    public static boolean alvoValido(AlvoMentalEntity a) {
        TmSessao s = sessao(a.sessao());
        return s != null && !s.concluida;
    }

    public static void alvoDestruido(AlvoMentalEntity a, DamageSource fonte) {
        TmSessao s = sessao(a.sessao());
        // The source is not used; only the director is told.
        if (s != null) s.diretor.alvoDestruido(a);
    }

    static void enviarVazio(ServerPlayer p) {
        // Sends the empty state packet to this player.
        TmRede.paraJogador(TmEstadoS2C.vazio(), p);
    }
}
