/*
 * Runs the server side of mental training sessions. It starts sessions after requirement checks
 * and keeps each one in two static maps, one keyed by player and one by session id. Each session
 * is ticked every server tick and ended on logout, dimension change, server stop or a failing
 * tick. Forge handlers send damage, death, blocks, clashes, TP gain, item use and teleports to the
 * matching session, cancelling or scaling them by session phase. Players found in the training
 * dimension without a session are expelled or restored from a saved anchor, and rehearsal bodies
 * have their form mirrored from their owner every five ticks.
 */
package com.dragonminez.champions.treinamentomental.servidor;

import com.dragonminez.champions.almas.prova.AlmaProvaServico;
import com.dragonminez.champions.api.event.ChampionsCombatStartEvent;
import com.dragonminez.champions.api.event.ChampionsDamageCommittedEvent;
import com.dragonminez.champions.api.event.ChampionsExactDamageEvent;
import com.dragonminez.champions.api.event.ChampionsPostureBreakEvent;
import com.dragonminez.champions.api.region.ChampionsRegionApi;
import com.dragonminez.champions.caminho.provacao.ProvacaoServico;
import com.dragonminez.champions.combat.ChampionsCombatClock;
import com.dragonminez.champions.cosmos.TerraDosJogadores;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.salas.SalasApi;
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

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class TmServico {

    /**
     * Holds only static state and handlers, so it is never instantiated.
     */
    private TmServico() {
    }

    /**
     * At most one session per player UUID. The LinkedHashMap keeps start order, so sessoes() and
     * the tick loop visit sessions in the order they began.
     */
    private static final Map<UUID, TmSessao> POR_JOGADOR = new LinkedHashMap<>();
    /**
     * The same sessions keyed by session id, used by villain, target and projectile code that
     * stores only the session id.
     */
    private static final Map<UUID, TmSessao> POR_ID = new HashMap<>();
    /**
     * Game time of each player's last accepted request, used by pedido to throttle requests; it is
     * dropped on logout.
     */
    private static final Map<UUID, Long> ULTIMO_PEDIDO = new HashMap<>();
    /**
     * Per-player countdown, in server ticks, before recuperar runs; login sets it to 2. While a
     * player has an entry, guarda will not expel them, so the scheduled recovery runs first.
     */
    private static final Map<UUID, Integer> RECUPERAR = new HashMap<>();

    public static TmSessao sessaoDe(UUID jogador) {
        return jogador == null ? null : POR_JOGADOR.get(jogador);
    }

    public static TmSessao sessao(UUID id) {
        return id == null ? null : POR_ID.get(id);
    }

    /**
     * Returns a copy, so the loops in tique and parando can call remover and end sessions while
     * iterating.
     */
    public static List<TmSessao> sessoes() {
        return new ArrayList<>(POR_JOGADOR.values());
    }

    /**
     * The two-argument remove drops the player entry only if it still maps to this exact session,
     * so a newer session for the same player survives.
     */
    static void remover(TmSessao sessao) {
        POR_JOGADOR.remove(sessao.jogadorId, sessao);
        POR_ID.remove(sessao.id);
    }

    /**
     * Returns "" on success or a translation key naming the refusal. Checks run in a fixed order:
     * server state, global switch, villain, existing session, requirements (or only level validity
     * when contornarRequisitos is set), and finally the training dimension. The first failing
     * check wins.
     */
    public static String iniciar(ServerPlayer jogador, String vilaoId, String nivel, boolean contornarRequisitos) {
        if (jogador == null || jogador.m_20194_() == null || !jogador.m_20194_().m_18695_()) {
            return "treinamento_mental.motivo.indisponivel";
        }
        TmDados.Retrato retrato = TmDados.retrato();
        if (!retrato.geral().ativo) {
            return "treinamento_mental.motivo.desligado";
        }
        // A null or blank level becomes "normal"; other values are lower-cased with Locale.ROOT,
        // so "HARD" becomes "hard".
        String nivelFinal = nivel == null || nivel.isBlank() ? "normal" : nivel.toLowerCase(Locale.ROOT);
        VilaoDef vilao = retrato.vilao(vilaoId);
        if (vilao == null) {
            return "treinamento_mental.motivo.vilao_invalido";
        }
        if (sessaoDe(jogador.m_20148_()) != null) {
            return "treinamento_mental.motivo.ja_ativo";
        }

        // The general requirement check runs before the per-villain, per-level availability check,
        // and any non-empty result is returned as the refusal key.
        if (!contornarRequisitos) {
            String base = TmRequisitos.agora(jogador, retrato);
            if (!base.isEmpty()) {
                return base;
            }
            String sala = TmRequisitos.disponivel(jogador, retrato, vilao.id, nivelFinal);
            if (!sala.isEmpty()) {
                return sala;
            }
        } else if (TmIds.indiceNivel(nivelFinal) < 0) {
            return "treinamento_mental.motivo.nivel_invalido";
        }
        // The session needs the training dimension loaded on this server; without it nothing else
        // is reserved or counted.
        if (jogador.m_20194_().m_129880_(TmIds.DIMENSAO) == null) {
            return "treinamento_mental.motivo.sem_dimensao";
        }

        return abrir(jogador, retrato, vilao, nivelFinal, null);
    }

    /**
     * Starts a proof session. Unlike iniciar, the level is neither defaulted nor lower-cased and
     * must already be valid. Both the global switch and the proof switch must be on whatever
     * ignorarDesligado says, and that flag only skips the TmRequisitos.agora check.
     */
    public static String iniciarProva(ServerPlayer jogador, VilaoDef vilao, String nivel,
                                      AlmaProvaServico.Dados prova, boolean ignorarDesligado) {
        if (jogador == null || jogador.m_20194_() == null || !jogador.m_20194_().m_18695_()) {
            return "treinamento_mental.motivo.indisponivel";
        }
        TmDados.Retrato retrato = TmDados.retrato();
        if (!retrato.geral().ativo || !retrato.geral().prova.ativa) {
            return "almas.prova.motivo.fechada";
        }
        if (vilao == null || prova == null || TmIds.indiceNivel(nivel) < 0) {
            return "almas.prova.motivo.sem_vilao";
        }
        if (sessaoDe(jogador.m_20148_()) != null) {
            return "treinamento_mental.motivo.ja_ativo";
        }
        if (!ignorarDesligado) {
            String base = TmRequisitos.agora(jogador, retrato, true);
            if (!base.isEmpty()) {
                return base;
            }
        }
        if (jogador.m_20194_().m_129880_(TmIds.DIMENSAO) == null) {
            return "treinamento_mental.motivo.sem_dimensao";
        }
        return abrir(jogador, retrato, vilao, nivel, prova);
    }

    /**
     * Shared tail of iniciar and iniciarProva. It posts the Iniciando event first, so a cancelled
     * start never holds an arena slot or counts an entry. It then reserves a slot, records the
     * entry, builds the session and registers it in both maps before comecar runs, so any lookup
     * from then on finds it.
     */
    private static String abrir(ServerPlayer jogador, TmDados.Retrato retrato, VilaoDef vilao, String nivelFinal,
                                AlmaProvaServico.Dados prova) {
        TreinoMentalEvento.Iniciando aviso = new TreinoMentalEvento.Iniciando(jogador, vilao.id, nivelFinal);
        // A cancelled event returns the event's own motivo as the refusal key.
        if (MinecraftForge.EVENT_BUS.post(aviso)) {
            return aviso.motivo();
        }

        // The arena hands out a slot index bounded by maxVagas; a negative index means every slot
        // is taken.
        int indice = TmArena.reservar(retrato.geral().maxVagas);
        if (indice < 0) {
            return "treinamento_mental.motivo.lotado";
        }
        TmRegistros registros = TmRegistros.de(jogador.m_20194_());
        TmRegistros.Ficha ficha = registros.ficha(jogador.m_20148_());
        // primeira is read before the increment, so it is true only on the player's very first
        // entry.
        boolean primeira = ficha.entradas == 0;
        ficha.entradas++;
        registros.m_77762_();

        // Proof sessions get zero budget and zero cap; normal sessions take both from the player's
        // catalog.
        BigInteger orcamento = prova != null ? BigInteger.ZERO : TmCatalogo.orcamento(jogador);
        BigInteger teto = prova != null ? BigInteger.ZERO : TmCatalogo.teto(jogador);
        // Ticks the player has already trained today, counted in the configured time zone, are
        // handed to the session as its starting base.
        long base = registros.ticksHoje(jogador.m_20148_(), retrato.economia().diario.fusoHorario);
        TmSessao sessao = new TmSessao(jogador, retrato, vilao, nivelFinal, indice, orcamento, teto,
                aviso.multiplicadorRecompensa(), primeira, base, prova);
        POR_JOGADOR.put(jogador.m_20148_(), sessao);
        POR_ID.put(sessao.id, sessao);
        sessao.comecar(jogador);
        return "";
    }

    /**
     * Handles client requests: action 0 sends the catalog, 1 tries to start, 2 gives up, and any
     * other value does nothing but still updates the timestamp. A request arriving within
     * pedidoIntervaloTicks of the last accepted one is dropped, unless it is action 2. For
     * example, with an interval of 10 and the last request at 100, an action 1 at 105 is ignored,
     * while an action 2 at 105 is accepted and moves the timestamp to 105.
     */
    public static void pedido(ServerPlayer jogador, byte acao, String vilaoId, String nivel, int pagina) {
        long agora = jogador.m_20194_().m_129783_().m_46467_();
        Long ultimo = ULTIMO_PEDIDO.get(jogador.m_20148_());
        int intervalo = TmDados.retrato().geral().pedidoIntervaloTicks;
        if (ultimo != null && agora - ultimo < intervalo && acao != 2) {
            return;
        }
        ULTIMO_PEDIDO.put(jogador.m_20148_(), agora);
        switch (acao) {
            case 0 -> TmRede.paraJogador(new TmCatalogoS2C(false, TmCatalogo.json(jogador)), jogador);
            case 1 -> {
                // A failed start shows the reason to the player and resends the catalog, so the
                // client sees fresh state.
                String motivo = iniciar(jogador, vilaoId, nivel, false);
                if (!motivo.isEmpty()) {
                    jogador.m_5661_(Component.m_237115_(motivo), true);
                    TmRede.paraJogador(new TmCatalogoS2C(false, TmCatalogo.json(jogador)), jogador);
                }
            }
            case 2 -> {
                TmSessao sessao = sessaoDe(jogador.m_20148_());
                if (sessao != null) {
                    sessao.finalizar(TmResultado.DESISTENCIA);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Sends the same catalog packet as pedido action 0, but with its flag set to true.
     */
    public static void abrirTela(ServerPlayer jogador) {
        TmRede.paraJogador(new TmCatalogoS2C(true, TmCatalogo.json(jogador)), jogador);
    }

    /**
     * Returns false when the player has no session. A proof session can never be ended here as a
     * victory: VITORIA is turned into DESISTENCIA, and so are null and NENHUM.
     */
    public static boolean parar(ServerPlayer jogador, TmResultado resultado) {
        TmSessao sessao = jogador == null ? null : sessaoDe(jogador.m_20148_());
        if (sessao == null) {
            return false;
        }
        if (sessao.prova != null && resultado == TmResultado.VITORIA) {
            resultado = TmResultado.DESISTENCIA;
        }
        sessao.finalizar(resultado == null || resultado == TmResultado.NENHUM ? TmResultado.DESISTENCIA : resultado);
        return true;
    }

    /**
     * Smoothed combat steps per tick, kept between 1.0 and 5.0 and starting at 1.0.
     */
    private static double passosPorTick = 1.0;

    public static double passosPorTick() {
        return passosPorTick;
    }

    @SubscribeEvent
    public static void tique(TickEvent.ServerTickEvent evento) {
        // Work runs only once per server tick, in the END phase.
        if (evento.phase != TickEvent.Phase.END) {
            return;
        }

        // Média suavizada dos passos de combate por tique, limitada entre 1 e 5
        int multiplicadorGlobal = ChampionsCombatClock.steps();
        double alvo = Math.max(0, Math.min(5, multiplicadorGlobal));
        // Each tick moves 5% of the way toward the target. For example, with the value at 1.0 and
        // 5 steps, it becomes 1.0 + 4 × 0.05 = 1.2, then 1.2 + 3.8 × 0.05 = 1.39. With 0 steps the
        // target is 0, but the clamp holds the value at 1.0.
        passosPorTick = Math.max(1.0, Math.min(5.0, passosPorTick + (alvo - passosPorTick) * 0.05));
        // When the feature is switched off globally, each unfinished session is ended as a
        // withdrawal before its tick. An exception there is ignored so the tick below still runs.
        boolean desligou = !TmDados.retrato().geral().ativo;
        for (TmSessao s : sessoes()) {
            if (desligou && s.resultado() == TmResultado.NENHUM) {
                try {
                    s.finalizar(TmResultado.DESISTENCIA);
                } catch (RuntimeException ignorada) {
                }
            }
            try {
                s.tick();
            } catch (RuntimeException erro) {
                LogUtils.getLogger().error("[TreinoMental] sessão {} falhou; encerrando", s.id, erro);
                try {
                    s.encerrarAgora(TmResultado.QUEDA, s.jogador());
                } catch (RuntimeException segundo) {
                    remover(s);
                }
            }
        }
        MinecraftServer servidor = evento.getServer();

        if (!RECUPERAR.isEmpty()) {
            // The loop walks a copy of the keys because entries are removed inside it. An entry
            // set to 2 at login drops to 1 on the first tick and is skipped, then reaches 0 on the
            // second tick and is removed. recuperar runs only if the player is still online.
            for (UUID id : new ArrayList<>(RECUPERAR.keySet())) {
                if (RECUPERAR.merge(id, -1, Integer::sum) > 0) {
                    continue;
                }
                RECUPERAR.remove(id);
                ServerPlayer jogador = servidor.m_6846_().m_11259_(id);
                if (jogador != null) {
                    recuperar(jogador);
                }
            }
        }

        // The dimension guard runs on every 20th server tick count.
        if (servidor.m_129921_() % 20 == 0) {
            guarda(servidor);
        }

        // Rehearsal forms are mirrored every 5th tick, and only while any rehearsal exists.
        if (!ENSAIOS.isEmpty() && servidor.m_129921_() % 5 == 0) {
            espelharEnsaios(servidor);
        }
    }

    /**
     * Expels players in the training dimension whom TmLinhaDoTempo says should not be there.
     * Players held by the provação or the salas mind are skipped. admin is true for an
     * administrative view, or for a player who passes both m_5833_ and the level-2 m_20310_ check.
     */
    private static void guarda(MinecraftServer servidor) {
        ServerLevel nivel = servidor.m_129880_(TmIds.DIMENSAO);
        if (nivel == null) {
            return;
        }
        // Walks a copy of the level's player list, so expelling players does not disturb the
        // iteration.
        for (ServerPlayer jogador : new ArrayList<>(nivel.m_6907_())) {

            if (ProvacaoServico.ativo(jogador.m_20148_()) || SalasApi.seguraNaMente(jogador)) {
                continue;
            }
            TmSessao sessao = sessaoDe(jogador.m_20148_());
            boolean admin = ChampionsInstanceService.hasAdministrativeView(jogador)
                    || (jogador.m_5833_() && jogador.m_20310_(2));

            TmLinhaDoTempo.Acao acao = TmLinhaDoTempo.guarda(true, sessao != null && sessao.naMente(), admin);
            // Players already waiting in RECUPERAR are left for the scheduled recovery.
            if (acao == TmLinhaDoTempo.Acao.EXPULSAR && !RECUPERAR.containsKey(jogador.m_20148_())) {
                expulsar(jogador);
            }
        }
    }

    /**
     * A player with a saved anchor takes the full recovery path instead. Otherwise the player is
     * sent to the position from m_8961_ in the level from m_8963_. If either is missing, the
     * fallback is TerraDosJogadores' level and its m_220360_ position. The target is the block
     * centre (+0.5 on x and z, +0.1 on y), keeping yaw with pitch 0.
     */
    private static void expulsar(ServerPlayer jogador) {
        if (TmJogador.lerAncora(jogador) != null) {
            recuperar(jogador);
            return;
        }
        ServerLevel destino = TerraDosJogadores.nivel(jogador.m_20194_());
        BlockPos ultimo = jogador.m_8961_();
        ServerLevel nivel = jogador.m_8961_() != null ? jogador.m_20194_().m_129880_(jogador.m_8963_()) : null;
        if (nivel == null || ultimo == null) {
            nivel = destino;
            ultimo = destino.m_220360_();
        }
        TmJogador.teleportar(jogador, nivel,
                new Vec3(ultimo.m_123341_() + 0.5, ultimo.m_123342_() + 0.1, ultimo.m_123343_() + 0.5),
                jogador.m_146908_(), 0f);
        jogador.m_5661_(Component.m_237115_("treinamento_mental.aviso.expulso"), false);
    }

    /**
     * Does nothing without an anchor. If the anchor's dimension is gone, it falls back to
     * TerraDosJogadores' level at its m_220360_ block centre. It then teleports if needed,
     * restores the saved state, stops the pose, may pay pending TP, and clears the anchor last.
     */
    private static void recuperar(ServerPlayer jogador) {
        TmJogador.Ancora ancora = TmJogador.lerAncora(jogador);
        if (ancora == null) {
            return;
        }
        ServerLevel alvo = jogador.m_20194_().m_129880_(ancora.dimensao());
        Vec3 pos = ancora.pos();
        if (alvo == null) {
            alvo = TerraDosJogadores.nivel(jogador.m_20194_());
            BlockPos seguro = alvo.m_220360_();
            pos = new Vec3(seguro.m_123341_() + 0.5, seguro.m_123342_(), seguro.m_123343_() + 0.5);
        }
        // Teleports only when the player is still in the training dimension, is in a different
        // level from the target, or is farther than 4.0 by m_82557_ from the target position.
        if (jogador.m_9236_().m_46472_() == TmIds.DIMENSAO || jogador.m_9236_() != alvo
                || jogador.m_20182_().m_82557_(pos) > 4.0) {
            TmJogador.teleportar(jogador, alvo, pos, ancora.yaw(), ancora.pitch());
        }
        TmJogador.restaurar(jogador, ancora.inst());

        TmJogador.pararPose(jogador);

        // Pays out pending TP only for an unpaid anchor when the config allows it. The amount is
        // tpPendente (null or blank counts as "0") times the economy fraction for QUEDA,
        // truncated; for example, "1000" with a fraction of 0.5 credits 500. A malformed number
        // throws inside the try and is ignored, so recovery still completes.
        if (!ancora.pago() && TmDados.retrato().economia().pagarPendenteNaRecuperacao) {
            try {
                BigInteger tp = new BigInteger(ancora.tpPendente() != null && !ancora.tpPendente().isBlank()
                        ? ancora.tpPendente() : "0");
                BigInteger metade = new BigDecimal(tp)
                        .multiply(BigDecimal.valueOf(TmDados.retrato().economia().fracao(TmResultado.QUEDA)))
                        .toBigInteger();
                if (metade.signum() > 0) {
                    TmPagamento.creditar(jogador, metade, metade, "treinomental_" + ancora.sessao(),
                            ancora.vilao(), ancora.nivel(), "queda", true);
                }
            } catch (RuntimeException ignorada) {
            }
        }
        TmJogador.limparAncora(jogador);
        jogador.m_5661_(Component.m_237115_("treinamento_mental.aviso.despertou"), false);
    }

    /**
     * Schedules recovery two ticks after login in two cases: when the timeline answers
     * VOLTAR_ANCORA for an anchor or session, or when the player logs into the training dimension
     * with no session.
     */
    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent evento) {
        if (!(evento.getEntity() instanceof ServerPlayer jogador)) {
            return;
        }

        TmLinhaDoTempo.Acao acao = TmLinhaDoTempo.aoEntrarNoJogo(
                TmJogador.lerAncora(jogador) != null, sessaoDe(jogador.m_20148_()) != null);
        if (acao == TmLinhaDoTempo.Acao.VOLTAR_ANCORA) {
            RECUPERAR.put(jogador.m_20148_(), 2);
        } else if (jogador.m_9236_().m_46472_() == TmIds.DIMENSAO && sessaoDe(jogador.m_20148_()) == null) {
            RECUPERAR.put(jogador.m_20148_(), 2);
        }
    }

    /**
     * An active session is ended as QUEDA with the leaving player passed in explicitly. The
     * throttle entry and any pending recovery are then dropped.
     */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent evento) {
        if (!(evento.getEntity() instanceof ServerPlayer jogador)) {
            return;
        }
        TmSessao sessao = sessaoDe(jogador.m_20148_());
        if (sessao != null) {

            sessao.encerrarAgora(TmResultado.QUEDA, jogador);
        }
        ULTIMO_PEDIDO.remove(jogador.m_20148_());
        RECUPERAR.remove(jogador.m_20148_());
    }

    @SubscribeEvent
    public static void trocouDimensao(PlayerEvent.PlayerChangedDimensionEvent evento) {
        if (!(evento.getEntity() instanceof ServerPlayer jogador)) {
            return;
        }
        TmSessao sessao = sessaoDe(jogador.m_20148_());
        // saiuDoMundo is true only when the move goes from the training dimension to a different
        // one.
        boolean saiuDoMundo = evento.getFrom() == TmIds.DIMENSAO
                && evento.getTo() != TmIds.DIMENSAO;

        TmLinhaDoTempo.Acao acao = TmLinhaDoTempo.aoMudarDeDimensao(
                sessao != null && sessao.naMente(), saiuDoMundo, TmJogador.teleporteNosso());
        // On DESISTIR the session is ended as a withdrawal and the anchor is cleared, since the
        // player has already left the dimension.
        if (acao == TmLinhaDoTempo.Acao.DESISTIR) {
            sessao.encerrarAgora(TmResultado.DESISTENCIA, jogador);
            TmJogador.limparAncora(jogador);
        }
    }

    /**
     * Runs at HIGHEST priority and cancels any travel into the training dimension. Exceptions are
     * teleports the service itself is performing, and a ServerPlayer that passes both the level-2
     * m_20310_ check and m_7500_.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void viajar(EntityTravelToDimensionEvent evento) {
        if (evento.getDimension() != TmIds.DIMENSAO || TmJogador.teleporteNosso()) {
            return;
        }
        if (evento.getEntity() instanceof ServerPlayer p && p.m_20310_(2) && p.m_7500_()) {
            return;
        }
        evento.setCanceled(true);
    }

    /**
     * Loads the data, logging either the config warning or, failing that, the villains that were
     * skipped. It then clears the arena and prewarms at most two slots, fewer when maxVagas is
     * smaller; with maxVagas 1, only slot 0 is warmed.
     */
    @SubscribeEvent
    public static void iniciou(ServerStartedEvent evento) {
        String aviso = TmDados.carregar();
        if (!aviso.isEmpty()) {
            LogUtils.getLogger().warn("[TreinoMental] config: {}", aviso);
        } else if (!TmDados.ultimoErro().isEmpty()) {
            LogUtils.getLogger().warn("[TreinoMental] vilões ignorados: {}", TmDados.ultimoErro());
        }
        TmArena.limpar();
        ServerLevel nivel = evento.getServer().m_129880_(TmIds.DIMENSAO);
        if (nivel != null && TmDados.retrato().geral().ativo) {
            for (int i = 0; i < Math.min(2, TmDados.retrato().geral().maxVagas); i++) {
                TmArena.aquecer(nivel, i);
            }
        }
    }

    /**
     * Ends every session as QUEDA, falling back to removal from the maps if ending throws. It then
     * clears the session maps, pending recoveries, rehearsals and the arena.
     */
    @SubscribeEvent
    public static void parando(ServerStoppingEvent evento) {
        for (TmSessao s : sessoes()) {
            try {
                s.encerrarAgora(TmResultado.QUEDA, s.jogador());
            } catch (RuntimeException ignorada) {
                remover(s);
            }
        }
        POR_JOGADOR.clear();
        POR_ID.clear();
        RECUPERAR.clear();
        ENSAIOS.clear();
        TmArena.limpar();
    }

    /**
     * Rehearsal bodies per player. Entries whose entities report m_213877_ are pruned in ensaiosDe
     * and espelharEnsaios.
     */
    private static final Map<UUID, List<CorpoMentalEntity>> ENSAIOS = new HashMap<>();

    /**
     * Spawns a rehearsal body distancia blocks ahead of the player, along a direction built from
     * pitch 0 and the player's yaw, and turned 180 degrees to face the player. It is set to state
     * 1 and the player's current form and marked as a rehearsal. It is bound to the player's
     * instance when the player is instanced, and recorded only after being added to the level.
     */
    public static CorpoMentalEntity criarEnsaio(ServerPlayer jogador, double distancia) {
        ServerLevel nivel = jogador.m_284548_();
        Vec3 frente = Vec3.m_82498_(0f, jogador.m_146908_());
        Vec3 posicao = jogador.m_20182_().m_82549_(frente.m_82490_(distancia));
        CorpoMentalEntity corpo = new CorpoMentalEntity(TmEntidades.CORPO, nivel);
        corpo.configurar(jogador.m_20148_(), jogador.m_36316_().getName(), TmJogador.aparencia(jogador),
                TmJogador.corAura(jogador), posicao, jogador.m_146908_() + 180f);
        corpo.definirEstado((byte) 1);
        corpo.definirForma(TmJogador.formaAtual(jogador));
        corpo.marcarEnsaio();
        if (ChampionsInstanceService.isInstanced(jogador)) {
            ChampionsInstanceService.bind(corpo, ChampionsInstanceService.instanceId(jogador), true);
        }
        nivel.m_7967_(corpo);
        ENSAIOS.computeIfAbsent(jogador.m_20148_(), k -> new ArrayList<>()).add(corpo);
        return corpo;
    }

    /**
     * Calls m_146870_ on every listed body and returns how many there were, or 0 when the player
     * had none.
     */
    public static int removerEnsaios(UUID jogador) {
        List<CorpoMentalEntity> corpos = ENSAIOS.remove(jogador);
        if (corpos == null) {
            return 0;
        }
        for (CorpoMentalEntity corpo : corpos) {
            corpo.m_146870_();
        }
        return corpos.size();
    }

    /**
     * Prunes bodies reporting m_213877_ before handing each remaining body to the action.
     */
    public static void ensaiosDe(UUID jogador, Consumer<CorpoMentalEntity> acao) {
        if (ENSAIOS.isEmpty() || jogador == null) {
            return;
        }
        List<CorpoMentalEntity> corpos = ENSAIOS.get(jogador);
        if (corpos == null) {
            return;
        }
        corpos.removeIf(Entity::m_213877_);
        for (CorpoMentalEntity corpo : corpos) {
            acao.accept(corpo);
        }
    }

    /**
     * Uses the explicit iterator so empty lists can be removed during the walk. Players whose
     * session is in the mind are skipped, and offline owners keep their list untouched until
     * bodies disappear.
     */
    private static void espelharEnsaios(MinecraftServer servidor) {
        Iterator<Map.Entry<UUID, List<CorpoMentalEntity>>> i = ENSAIOS.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<UUID, List<CorpoMentalEntity>> entrada = i.next();
            entrada.getValue().removeIf(Entity::m_213877_);
            if (entrada.getValue().isEmpty()) {
                i.remove();
                continue;
            }

            TmSessao sessao = sessaoDe(entrada.getKey());
            if (sessao != null && sessao.naMente()) {
                continue;
            }
            ServerPlayer jogador = servidor.m_6846_().m_11259_(entrada.getKey());
            if (jogador == null) {
                continue;
            }
            String forma = TmJogador.formaAtual(jogador);
            for (CorpoMentalEntity corpo : entrada.getValue()) {
                corpo.definirForma(forma);
            }
        }
    }

    @SubscribeEvent
    public static void comandos(RegisterCommandsEvent evento) {
        TmComandos.registrar(evento.getDispatcher());
    }

    /**
     * Runs at HIGHEST priority. A session not yet in the mind is ended as INTERROMPIDA and the
     * death goes ahead. In the mind, a f_286979_ death of a level-2 player outside LUTA also goes
     * ahead. Any other death is cancelled, health is raised to 1 if it is at or below 0, and the
     * session records the defeat.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void morte(LivingDeathEvent evento) {
        if (!(evento.getEntity() instanceof ServerPlayer jogador)) {
            return;
        }
        TmSessao sessao = sessaoDe(jogador.m_20148_());
        if (sessao == null) {
            return;
        }
        if (!sessao.naMente()) {
            sessao.encerrarAgora(TmResultado.INTERROMPIDA, jogador);
            return;
        }

        if (evento.getSource().m_276093_(DamageTypes.f_286979_) && jogador.m_20310_(2)
                && sessao.fase() != TmFase.LUTA) {
            return;
        }

        evento.setCanceled(true);
        if (jogador.m_21223_() <= 0f) {
            jogador.m_21153_(1f);
        }
        sessao.jogadorDerrotado();
    }

    /**
     * Filters exact damage on the server. Hits on bodies are cancelled and routed to
     * corpoAtingido. Players in the mind are immune outside LUTA. Mental targets take damage only
     * during LUTA of a live session. The villain steps are ordered, and the first one that applies
     * decides the outcome.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void danoExato(ChampionsExactDamageEvent evento) {
        LivingEntity recebedor = evento.target();
        if (recebedor == null || recebedor.m_9236_().m_5776_()) {
            return;
        }
        if (recebedor instanceof CorpoMentalEntity corpo) {
            evento.setCanceled(true);
            corpoAtingido(corpo, evento.source(), evento.amount().floatValue());
            return;
        }

        if (recebedor instanceof ServerPlayer jogador) {
            TmSessao sessao = sessaoDe(jogador.m_20148_());
            if (sessao != null && sessao.naMente() && sessao.fase() != TmFase.LUTA) {
                evento.setCanceled(true);
            }
            return;
        }
        if (recebedor instanceof MenteVilaoEntity vilao) {
            TmSessao sessao = sessao(vilao.sessao());

            // The main villain (papel 0) during LUTA lets the session shield absorb the hit before
            // any invulnerability check.
            if (sessao != null && sessao.fase() == TmFase.LUTA && vilao.papel() == 0
                    && sessao.diretor.absorverNoEscudo(evento.amount())) {
                evento.setCanceled(true);
                return;
            }
            if (vilao.invulneravelNaTransicao() || vilao.escondido() || vilao.zerou()) {
                evento.setCanceled(true);
                return;
            }
            // A villain with no known session is left to normal damage.
            if (sessao == null) {

                return;
            }
            if (sessao.fase() != TmFase.LUTA) {
                evento.setCanceled(true);
                return;
            }

            long tick = vilao.m_9236_().m_46467_();
            // A tail hit is multiplied first, then the reflect factor applies when the source's
            // m_7640_ and m_7639_ are the same entity. For example, 100 with a tail multiplier of
            // 2 and a factor of 0.4 gives 100 × 2 × 0.4 = 80.
            if (vilao instanceof MenteGiganteEntity gigante && gigante.golpeNaCauda(tick)) {
                evento.setAmount(evento.amount().multiply(BigDecimal.valueOf(sessao.diretor.multCauda())));
            }
            double refletido = vilao.fatorReflexo(tick);
            if (refletido < 1.0 && evento.source() != null
                    && evento.source().m_7640_() == evento.source().m_7639_()) {
                evento.setAmount(evento.amount().multiply(BigDecimal.valueOf(refletido)));
            }
        }

        if (recebedor instanceof AlvoMentalEntity) {
            TmSessao sessao = sessao(((AlvoMentalEntity) recebedor).sessao());
            if (sessao == null || sessao.fase() != TmFase.LUTA) {
                evento.setCanceled(true);
            }
        }
    }

    /**
     * Shield path for non-exact numeric mode, where ChampionsExactDamageEvent does not carry the
     * hit. A negative amount is offered to the shield as 0.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void escudoLegado(LivingHurtEvent evento) {
        if (ExactNumericPolicy.mode() == ExactNumericPolicy.Mode.EXACT) {
            return;
        }
        if (!(evento.getEntity() instanceof MenteVilaoEntity vilao) || vilao.papel() != 0
                || vilao.m_9236_().m_5776_()) {
            return;
        }
        TmSessao sessao = sessao(vilao.sessao());
        if (sessao != null && sessao.fase() == TmFase.LUTA
                && sessao.diretor.absorverNoEscudo(BigDecimal.valueOf(Math.max(0f, evento.getAmount())))) {
            evento.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void danoConfirmado(ChampionsDamageCommittedEvent evento) {
        contabilizar(evento.getAttacker(), evento.getTarget(), evento.getAmount(), evento.getSource());
    }

    /**
     * Runs at LOWEST priority so it counts the final amount. It is active only outside exact mode,
     * and skips cancelled events and amounts at or below 0.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void danoLegado(LivingDamageEvent evento) {
        if (ExactNumericPolicy.mode() != ExactNumericPolicy.Mode.EXACT
                && !evento.isCanceled() && !(evento.getAmount() <= 0f)) {
            contabilizar(evento.getSource().m_7639_() instanceof LivingEntity atacante ? atacante : null,
                    evento.getEntity(), BigDecimal.valueOf(evento.getAmount()), evento.getSource());
        }
    }

    /**
     * Damage to a player in the mind is reported to their session. Otherwise the attacker must be
     * a ServerPlayer in the mind. Only villains and targets are counted, with projetil true when
     * the direct entity is a ki projectile or any entity other than the player.
     */
    private static void contabilizar(LivingEntity atacante, LivingEntity recebedor, BigDecimal amount,
                                     DamageSource source) {
        if (recebedor == null || recebedor.m_9236_().m_5776_() || amount == null || amount.signum() <= 0) {
            return;
        }
        if (recebedor instanceof ServerPlayer jogador) {
            TmSessao sessao = sessaoDe(jogador.m_20148_());
            if (sessao != null && sessao.naMente()) {
                sessao.jogadorTomouDano(amount, atacante);
            }
            return;
        }
        if (!(atacante instanceof ServerPlayer direto)) {
            return;
        }
        TmSessao sessao = sessaoDe(direto.m_20148_());
        if (sessao == null || !sessao.naMente()) {
            return;
        }
        boolean projetil = source != null && source.m_7640_() instanceof AbstractKiProjectile
                || (source != null && source.m_7640_() != null && source.m_7640_() != direto);
        if (recebedor instanceof MenteVilaoEntity || recebedor instanceof AlvoMentalEntity) {
            sessao.vilaoTomouDano(recebedor, amount, projetil);
        }
    }

    /**
     * Before the mind, any attack from another entity during ENTRANDO interrupts the session. In
     * the mind, attacks on the player are cancelled outside LUTA.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void ataque(LivingAttackEvent evento) {
        if (!(evento.getEntity() instanceof ServerPlayer jogador)) {
            return;
        }
        TmSessao sessao = sessaoDe(jogador.m_20148_());
        if (sessao == null) {
            return;
        }
        if (!sessao.naMente()) {
            if (sessao.fase() == TmFase.ENTRANDO && evento.getSource().m_7639_() != null
                    && evento.getSource().m_7639_() != jogador) {
                sessao.finalizar(TmResultado.INTERROMPIDA);
            }
            return;
        }
        if (sessao.fase() != TmFase.LUTA) {
            evento.setCanceled(true);
        }
    }

    /**
     * During LUTA, a parry or guard is recorded at the session's rt time, and acao then marks
     * player activity.
     */
    @SubscribeEvent
    public static void guardaDmz(DMZEvent.PlayerBlockEvent evento) {
        ServerPlayer jogador = evento.getVictim();
        TmSessao sessao = jogador == null ? null : sessaoDe(jogador.m_20148_());
        if (sessao == null || sessao.fase() != TmFase.LUTA) {
            return;
        }
        long agora = sessao.rt();
        if (evento.isParry()) {
            sessao.foco.parry(agora);
        } else {
            sessao.foco.guarda(agora);
        }
        sessao.acao();
    }

    /**
     * A null ability counts as "". Abilities containing "clash", "flow" or "grab" all record a
     * clash, and every participant in LUTA gets acao either way.
     */
    @SubscribeEvent
    public static void choque(ChampionsCombatStartEvent evento) {
        String habilidade = evento.ability() == null ? "" : evento.ability();
        for (UUID participante : evento.participants().keySet()) {
            TmSessao sessao = sessaoDe(participante);
            if (sessao == null || sessao.fase() != TmFase.LUTA) {
                continue;
            }
            if (habilidade.contains("clash")) {
                sessao.foco.clash(sessao.rt());
            } else if (habilidade.contains("flow") || habilidade.contains("grab")) {
                sessao.foco.clash(sessao.rt());
            }
            sessao.acao();
        }
    }

    @SubscribeEvent
    public static void posturaQuebrada(ChampionsPostureBreakEvent evento) {
        // The focus credit applies only when the broken villain belongs to the attacker's own
        // session.
        if (!(evento.target() instanceof MenteVilaoEntity vilao) || !(evento.attacker() instanceof ServerPlayer jogador)) {
            return;
        }
        TmSessao sessao = sessaoDe(jogador.m_20148_());
        if (sessao != null && sessao.fase() == TmFase.LUTA && vilao.sessao() != null && vilao.sessao().equals(sessao.id)) {
            sessao.foco.posturaQuebrada(sessao.rt());
        }
    }

    /**
     * Cancels TP gains for players in the mind, unless TmPagamento.PAGANDO reports true, which
     * lets TmPagamento's own credits through.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void tp(DMZEvent.TPGainEvent evento) {

        if (TmPagamento.PAGANDO.get()) {
            return;
        }
        if (!(evento.getPlayer() instanceof ServerPlayer jogador)) {
            return;
        }
        TmSessao sessao = sessaoDe(jogador.m_20148_());
        if (sessao != null && sessao.naMente()) {
            evento.setCanceled(true);
        }
    }

    /**
     * When items are blocked in the training dimension, a copy of the tossed stack goes back into
     * the inventory through m_36054_. If the copy ends up m_41619_, the toss is cancelled;
     * otherwise the dropped entity keeps the leftover. The container is synced afterward either
     * way.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void jogarItem(ItemTossEvent evento) {
        Player jogador = evento.getPlayer();
        if (jogador == null || jogador.m_9236_().m_5776_()) {
            return;
        }
        if (jogador.m_9236_().m_46472_() != TmIds.DIMENSAO) {
            return;
        }
        if (!TmDados.retrato().geral().bloquearItens) {
            return;
        }
        ItemStack recuperada = evento.getEntity().m_32055_().m_41777_();
        jogador.m_150109_().m_36054_(recuperada);
        if (recuperada.m_41619_()) {
            evento.setCanceled(true);
        } else {
            evento.getEntity().m_32045_(recuperada);
        }
        jogador.f_36096_.m_38946_();
    }

    /**
     * In the training dimension with items blocked, the start of using an item is cancelled for
     * EAT or DRINK animations, or when m_41614_ is true.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void usarItem(LivingEntityUseItemEvent.Start evento) {
        if (!(evento.getEntity() instanceof ServerPlayer jogador)) {
            return;
        }
        if (jogador.m_9236_().m_46472_() != TmIds.DIMENSAO) {
            return;
        }
        if (!TmDados.retrato().geral().bloquearItens) {
            return;
        }
        UseAnim animacao = evento.getItem().m_41780_();
        if (animacao == UseAnim.EAT
                || animacao == UseAnim.DRINK
                || evento.getItem().m_41614_()) {
            evento.setCanceled(true);
            jogador.m_5661_(Component.m_237115_("treinamento_mental.aviso.sem_itens"), true);
        }
    }

    /**
     * Any entity in the training dimension is kept from ender pearl teleports.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void perola(EntityTeleportEvent.EnderPearl evento) {
        if (evento.getEntity().m_9236_().m_46472_() == TmIds.DIMENSAO) {
            evento.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void chorus(EntityTeleportEvent.ChorusFruit evento) {
        if (evento.getEntity().m_9236_().m_46472_() == TmIds.DIMENSAO) {
            evento.setCanceled(true);
        }
    }

    /**
     * Projectiles fired by mental villains store the villain's exact ranged damage when it is
     * positive. When the villain's session is found, they are also tagged with the session id and
     * handed to the session director.
     */
    @SubscribeEvent
    public static void entrou(EntityJoinLevelEvent evento) {
        if (evento.getLevel().m_5776_()
                || !(evento.getEntity() instanceof AbstractKiProjectile projetil)) {
            return;
        }
        if (projetil.m_19749_() instanceof MenteVilaoEntity vilao) {
            BigDecimal dano = vilao.danoProjetil();
            if (dano != null && dano.signum() > 0) {
                projetil.getPersistentData().m_128359_(
                        "ChampionsExactRangedProjectileDamage", dano.toPlainString());
            }
            TmSessao sessao = sessao(vilao.sessao());
            if (sessao != null) {
                projetil.getPersistentData().m_128362_("DmzTreinoMentalSessao", sessao.id);
                sessao.diretor.projetilNasceu(projetil);
            }
            return;
        }
    }

    /**
     * Returns true only when the hit counts and the session is broken with the attacker. It
     * refuses client-side bodies, ignored sources, rehearsals, owners not in the mind, bodies
     * configured as always invulnerable, and hits by the owner. When combat is forbidden by the
     * region, the hit is also refused.
     */
    public static boolean corpoAtingido(CorpoMentalEntity corpo, DamageSource origem, float dano) {
        if (corpo == null || corpo.m_9236_().m_5776_() || CorpoMentalEntity.ignora(origem)) {
            return false;
        }

        if (corpo.ensaio()) {
            return false;
        }
        TmSessao sessao = sessaoDe(corpo.dono());
        if (sessao == null || !sessao.naMente()) {
            return false;
        }
        TmConfigGeral.Corpo cfg = sessao.dados.geral().corpo;
        if (cfg.invulneravelSempre) {
            return false;
        }

        Entity atacante = origem.m_7639_();
        if (atacante != null && atacante.m_20148_().equals(corpo.dono())) {
            return false;
        }
        if (cfg.invulneravelEmRegiaoSegura) {
            try {
                if (atacante != null && !ChampionsRegionApi.isCombatAllowed(atacante, corpo)) {
                    return false;
                }
                if (atacante == null && !ChampionsRegionApi.isCombatAllowed(corpo)) {
                    return false;
                }
            } catch (RuntimeException | LinkageError ignorada) {
            }
        }
        sessao.quebrar(atacante);
        return true;
    }

    /**
     * A rehearsal body stays valid while it is listed and its owner is online. A session body is
     * valid only while its owner is in the mind and its UUID matches the session's corpoUuid.
     */
    public static boolean corpoValido(CorpoMentalEntity corpo) {

        if (corpo.ensaio()) {
            List<CorpoMentalEntity> lista = ENSAIOS.get(corpo.dono());
            return lista != null && lista.contains(corpo) && corpo.m_20194_() != null
                    && corpo.m_20194_().m_6846_().m_11259_(corpo.dono()) != null;
        }
        TmSessao sessao = sessaoDe(corpo.dono());
        return sessao != null && sessao.naMente() && corpo.m_20148_().equals(sessao.corpoUuid);
    }

    /**
     * Returns false only when the villain has no session. A helper (papel not 0) is reported on
     * every call, while the main villain reports zerou to the director just once, guarded by its
     * own flag.
     */
    public static boolean vilaoZerou(MenteVilaoEntity vilao, DamageSource origem) {
        TmSessao sessao = sessao(vilao.sessao());

        if (sessao == null) {
            return false;
        }
        if (vilao.papel() != 0) {
            sessao.diretor.auxiliarZerou(vilao);
            return true;
        }
        if (!vilao.zerou()) {
            vilao.zerou(true);
            sessao.diretor.zerou();
        }

        return true;
    }

    /**
     * A villain stays valid until its session is concluded or gone.
     */
    public static boolean vilaoValido(MenteVilaoEntity vilao) {
        TmSessao sessao = sessao(vilao.sessao());
        return sessao != null && !sessao.concluida;
    }

    public static void caudaAtingida(MenteGiganteEntity vilao, DamageSource origem) {
        TmSessao sessao = sessao(vilao.sessao());
        if (sessao != null && origem != null) {
            sessao.diretor.caudaAtingida(vilao, origem.m_7639_());
        }
    }

    public static boolean alvoValido(AlvoMentalEntity alvo) {
        TmSessao sessao = sessao(alvo.sessao());
        return sessao != null && !sessao.concluida;
    }

    public static void alvoDestruido(AlvoMentalEntity alvo, DamageSource origem) {
        TmSessao sessao = sessao(alvo.sessao());
        if (sessao != null) {
            sessao.diretor.alvoDestruido(alvo);
        }
    }

    /**
     * Sends the empty state packet to clear the player's training display.
     */
    static void enviarVazio(ServerPlayer jogador) {
        TmRede.paraJogador(TmEstadoS2C.vazio(), jogador);
    }
}
