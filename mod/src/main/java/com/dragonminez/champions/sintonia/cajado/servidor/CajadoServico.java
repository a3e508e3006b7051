/*
 * Runs the server side of per-player staff training sessions. iniciar checks config, character,
 * race, form, gates, cooldowns and checkpoints, builds a MaquinaCajado and posts a cancellable
 * CajadoEvent.Iniciando. It then either restarts a session waiting on its report or registers a
 * new one and sends the player to a room through SalasApi. Repeated calls to passo with the
 * current time move a session through VIAGEM, AQUECE, LUTA, RELATORIO and SAIDA, and saidas turns
 * the machine's outputs into rounds, a failure report or a win. Every teardown goes through
 * terminar, which acts only while SESSOES still maps the player to that exact session object, so
 * late room callbacks for a replaced session do nothing.
 */
package com.dragonminez.champions.sintonia.cajado.servidor;

import com.dragonminez.champions.api.cajado.CajadoEvent;
import com.dragonminez.champions.api.combat.ChampionsBattleGaugeApi;
import com.dragonminez.champions.avisos.Avisos;
import com.dragonminez.champions.corposdivinos.AjusteSessao;
import com.dragonminez.champions.corposdivinos.CorpoDivinoEntity;
import com.dragonminez.champions.divino.DivinoFormas;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.patamar2.servidor.Patamar2Servico;
import com.dragonminez.champions.divino.patamar2.servidor.Recibos2;
import com.dragonminez.champions.divino.servidor.DivinoServico;
import com.dragonminez.champions.sagarof.SagaPortas;
import com.dragonminez.champions.salas.Sala;
import com.dragonminez.champions.salas.SalaOuvinte;
import com.dragonminez.champions.salas.SalasApi;
import com.dragonminez.champions.sintonia.cajado.CajadoIds;
import com.dragonminez.champions.sintonia.cajado.Capricho;
import com.dragonminez.champions.sintonia.cajado.medida.CaprichoEfeitos;
import com.dragonminez.champions.sintonia.cajado.medida.MaquinaCajado;
import com.dragonminez.champions.sintonia.logica.SintoniaEstado;
import com.dragonminez.champions.sintonia.rede.SintoniaRede;
import com.dragonminez.champions.sintonia.servidor.SintoniaServico;
import com.dragonminez.common.init.entities.ShadowDummyEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ResourceSyncS2C;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class CajadoServico {
    private CajadoServico() {
    }

    /**
     * Live sessions keyed by player UUID. Removals use remove(key, value), so an older session
     * object can never evict a newer one. An entry stays present through every phase, including
     * the report and exit screens.
     */
    static final Map<UUID, SessaoCajado> SESSOES = new ConcurrentHashMap<>();

    /**
     * Last failure report per player. falhou writes it and a win clears it, while terminar leaves
     * it alone. deNovo reads its "deNovoEm" field to enforce the retry wait.
     */
    static final Map<UUID, JsonObject> RELATORIO = new ConcurrentHashMap<>();

    /**
     * Result and end-reason codes. The methods below return one of these, a "salas.recusa." code
     * or the empty string, and the empty string always means success.
     */
    public static final String DEMO = "demo_";
    public static final String DESLIGADO = "cajado_desligado";
    public static final String SEM_PERSONAGEM = "sem_personagem";
    public static final String SEM_RACA = "sem_raca";
    public static final String SEM_FORMA = "sem_forma_ii";
    public static final String MISSAO = "missao";
    public static final String FECHADO = "fechado";
    public static final String MAESTRIA = "maestria";
    public static final String EXERCICIOS = "exercicios";
    public static final String DESCONHECIDO = "exercicio_desconhecido";
    public static final String ESPERA = "espera";
    public static final String EM_SESSAO = "em_sessao";
    public static final String CANCELADO = "cancelado";
    public static final String SEM_SALA = "sem_sala";
    public static final String SEM_CAPRICHO = "sem_capricho";
    public static final String SEM_CHECKPOINT = "sem_checkpoint";
    public static final String CONFIG = "config_invalida";
    public static final String SEM_RELATORIO = "sem_relatorio";
    public static final String SEM_CORPO = "sem_corpo";

    /**
     * Wall-clock milliseconds. Phase start times, activity stamps and cooldown deadlines are all
     * compared against this value.
     */
    public static long agora() {
        return System.currentTimeMillis();
    }

    /**
     * Null-safe. It is true for any registered session, even one sitting on the failure report or
     * the exit screen.
     */
    public static boolean emSessao(UUID jogador) {
        return jogador != null && SESSOES.containsKey(jogador);
    }

    /**
     * Returns null for a null player or when the stats capability is absent.
     */
    static StatsData dados(ServerPlayer player) {
        return player == null ? null
                : StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
    }

    /**
     * Applies the same config, character and form checks as iniciar without touching any session.
     * seloJson uses it to decide whether to show anything at all.
     */
    static boolean temAcesso(ServerPlayer player) {
        if (!CajadoConfig.ligado()) {
            return false;
        }
        StatsData dados = dados(player);
        return dados != null && dados.getStatus().isHasCreatedCharacter()
                && temForma(dados, DivinoFormas.racaDe(dados));
    }

    /**
     * A null race always fails. Otherwise the tier-2 reward for that race must be among the quest
     * reward choices, as judged by Recibos2.
     */
    static boolean temForma(StatsData dados, RacaDivina raca) {
        return raca != null && Recibos2.temPatamar2(dados.getPlayerQuestData().getRewardChoices(), raca);
    }


    /**
     * Checks run in a fixed order and the first failure's code is returned, so a player missing
     * several requirements sees only the earliest one. rodadaPedida matters only for RODADA,
     * capricho asks for this week's capricho, and checkpoint resumes a failed exam. An empty
     * result means the session was started or restarted.
     */
    static String iniciar(ServerPlayer player, MaquinaCajado.Tipo tipo, String exercicio,
            int nivel, int rodadaPedida, boolean capricho, boolean checkpoint) {
        if (player == null) {
            return SEM_PERSONAGEM;
        }
        if (!CajadoConfig.ligado()) {
            return DESLIGADO;
        }
        CajadoConfig cfg = CajadoConfig.servidor();
        StatsData dados = dados(player);
        SintoniaEstado estado = SintoniaServico.estado(dados);
        if (estado == null || !dados.getStatus().isHasCreatedCharacter()) {
            return SEM_PERSONAGEM;
        }
        RacaDivina raca = DivinoFormas.racaDe(dados);
        if (raca == null) {
            return SEM_RACA;
        }
        // The demo flag is computed here but used only later, for help mode and the shadow factor.
        // Demos still need the tier-2 form.
        boolean demo = tipo == MaquinaCajado.Tipo.DEMONSTRACAO;
        if (!temForma(dados, raca)) {
            return SEM_FORMA;
        }
        // porta returns the empty string when every gate for this kind of attempt is open.
        String porta = porta(player, cfg, estado, raca, tipo, exercicio, nivel, rodadaPedida);
        if (!porta.isEmpty()) {
            return porta;
        }
        long agora = agora();
        SessaoCajado sessao = SESSOES.get(player.m_20148_());
        // An existing session blocks a new start unless it is showing the failure report for the
        // same race. In that case it is reused and restarted in place inside the room it already
        // holds.
        if (sessao != null && (sessao.fase != SessaoCajado.Fase.RELATORIO || sessao.raca != raca)) {
            return EM_SESSAO;
        }
        // Only a fresh start asks the other systems whether the player is busy. A restart from the
        // report skips this because the player already belongs to this session.
        if (sessao == null) {
            String ocupado = ocupado(player);
            if (!ocupado.isEmpty()) {
                return ocupado;
            }
        }
        Capricho cap = null;
        if (capricho) {
            // A null capricho for the week refuses the request rather than quietly running a
            // normal exam.
            cap = CaprichoSemana.daSemana(player.f_8924_);
            if (cap == null) {
                return SEM_CAPRICHO;
            }
        }
        // The cooldown key is empty for RODADA and DEMONSTRACAO, so those kinds never wait, never
        // count attempts and never record failures.
        String chave = chave(raca, tipo, exercicio, nivel, cap);
        if (!chave.isEmpty() && CajadoProgresso.esperaAte(estado, chave) > agora) {
            return ESPERA;
        }
        int cai = 0;
        // A checkpoint needs the previous session to be an EXAME at the same level and with the
        // same capricho, which failed at round 2 or later. Failing at round 3 sets rodadaCaida to
        // 3, which gives cai 2, and that value is passed to the machine as its starting round.
        if (checkpoint) {
            if (sessao == null || tipo != MaquinaCajado.Tipo.EXAME || sessao.tipo != tipo
                    || sessao.nivel != nivel || sessao.rodadaCaida < 2 || sessao.capricho != cap) {
                return SEM_CHECKPOINT;
            }
            cai = sessao.rodadaCaida - 1;
        }
        // Help mode applies only to EXERCICIO and EXAME without a capricho. It turns on once the
        // recorded consecutive failures for the key reach cfg.ajudaFalhas. For example, with
        // ajudaFalhas 3, three failures in a row switch it on for the next attempt.
        boolean ajuda = !demo && tipo != MaquinaCajado.Tipo.RODADA && cap == null && !chave.isEmpty()
                && CajadoProgresso.seguidas(CajadoProgresso.ler(estado, chave)) >= cfg.ajudaFalhas;
        MaquinaCajado maquina;
        // Unknown exercise ids surface as an IllegalArgumentException with message
        // "exercicio_desconhecido", and that message is returned as is. Any other illegal argument
        // from the config is reported as CONFIG.
        try {
            maquina = maquina(cfg, raca, tipo, exercicio, nivel, rodadaPedida, cap, ajuda, cai);
        } catch (IllegalArgumentException erro) {
            return "exercicio_desconhecido".equals(erro.getMessage()) ? ("exercicio_desconhecido")
                    : CONFIG;
        }
        // The post returns true when a listener cancels the start. Nothing in the session has been
        // changed at that point, so a cancelled restart leaves the report-phase session exactly as
        // it was.
        if (MinecraftForge.EVENT_BUS.post(new CajadoEvent.Iniciando(
                player, raca.id, tipo.id(), maquina.id(), cap != null))) {
            return CANCELADO;
        }
        // A reused session keeps its room, viajou flag, bodies and the resource snapshot taken
        // before travel. The fields below are reset for every attempt.
        boolean nova = sessao == null;
        if (nova) {
            sessao = new SessaoCajado(player.m_20148_(), raca, agora);
        }
        sessao.tipo = tipo;
        sessao.id = maquina.id();
        sessao.chave = chave;
        sessao.nivel = nivel;
        sessao.rodadaPedida = rodadaPedida;
        sessao.capricho = cap;
        sessao.ajuda = ajuda;
        sessao.checkpoint = cai > 0;
        sessao.maquina = maquina;
        sessao.contouTentativa = false;
        sessao.atividadeMs = agora;
        // Exercises and demos read "sombraFator" from the exercise config, default 1, clamped to
        // the range 0.1 to 5. A configured 8 becomes 5 and 0.02 becomes 0.1. Exams always use 1.
        sessao.sombraFator = tipo == MaquinaCajado.Tipo.EXERCICIO || demo
                ? Math.max(0.1, Math.min(5, CajadoConfig.num(cfg.exercicio(raca.id, exercicio),
                        "sombraFator", 1))) : 1;
        // A restart skips travel and goes straight back to warm-up in the same room.
        if (!nova) {
            aquecer(player, sessao, agora);
            return "";
        }
        // The session must be registered before viajar runs. The aoEntrar callback and the
        // keep-alive supplier both test SESSOES.get(...) == sessao, and without the entry they
        // would treat the request as stale.
        SESSOES.put(player.m_20148_(), sessao);
        String viagem = viajar(player, sessao);
        if (!viagem.isEmpty()) {
            // The conditional remove avoids a second end notice when a room callback already ended
            // the session through terminar. The notice always names SEM_SALA, while the returned
            // code may be a room refusal instead.
            if (SESSOES.remove(player.m_20148_(), sessao)) {
                Avisos.emitir("cajado.sessao.terminou", player.m_20149_(),
                        player.m_36316_().getName(), "motivo", SEM_SALA);
            }
            return viagem;
        }
        return "";
    }

    /**
     * Exercises and demos must name a configured exercise for the race that is not flagged
     * "parte". Demos stop there and bypass the mission, level and mastery gates. Exams and rounds
     * need nivel from 1 to 3 and rodadaPedida from 0 to 3, and RODADA also needs rodadaPedida of
     * at least 1.
     */
    static String porta(ServerPlayer player, CajadoConfig cfg, SintoniaEstado estado,
            RacaDivina raca, MaquinaCajado.Tipo tipo, String exercicio, int nivel, int rodadaPedida) {
        boolean especifico = tipo == MaquinaCajado.Tipo.EXERCICIO;
        if (especifico || tipo == MaquinaCajado.Tipo.DEMONSTRACAO) {
            JsonObject ex = cfg.exercicio(raca.id, exercicio);
            if (ex == null || CajadoConfig.bool(ex, "parte", false)) {
                return "exercicio_desconhecido";
            }
            if (!especifico) {
                return "";
            }
        } else if (nivel < 1 || nivel > 3 || rodadaPedida < 0 || rodadaPedida > 3
                || tipo == MaquinaCajado.Tipo.RODADA && rodadaPedida < 1) {
            return "exercicio_desconhecido";
        }
        if (!missaoFeita(player, cfg)) {
            return MISSAO;
        }
        // Exercises take their level from the exercise id and skip the exam gates with maestria 0.
        // Exams use the requested level and the player's tier-2 mastery.
        return portaPura(estado, raca, especifico ? CajadoIds.nivelDe(exercicio) : nivel,
                !especifico, especifico ? 0 : Patamar2Servico.maestriaII(player), cfg);
    }

    /**
     * Depends only on stored progress and config. Reaching level 1 opens level 2 but not level 3,
     * since the check is nivel - 1. Exercises stop after this check. Exams also need every
     * exercise of that level done and maestria of at least cfg.maestriaDoExame(nivel).
     */
    static String portaPura(SintoniaEstado estado, RacaDivina raca, int nivel, boolean exames,
            int maestria, CajadoConfig cfg) {
        if (CajadoProgresso.nivel(estado, raca) < nivel - 1) {
            return FECHADO;
        }
        if (!exames) {
            return "";
        }
        if (!CajadoProgresso.exerciciosDoNivel(estado, raca, nivel)) {
            return EXERCICIOS;
        }
        return maestria < cfg.maestriaDoExame(nivel) ? MAESTRIA : "";
    }

    /**
     * The mission id comes from the "missao" field of exam 1, and an empty value means there is no
     * requirement. The quest id is the text before the last ':', so "a:b:c" looks up quest "a:b".
     * A quest with no stored state, or any runtime or linkage error during the lookup, counts as
     * done, so the lookup itself never blocks training.
     */
    static boolean missaoFeita(ServerPlayer player, CajadoConfig cfg) {
        String missao = CajadoConfig.texto(cfg.exame(1), "missao");
        if (missao.isEmpty()) {
            return true;
        }
        try {
            int ultimoDoisPontos = missao.lastIndexOf(':');
            String quest = ultimoDoisPontos < 0 ? missao : missao.substring(0, ultimoDoisPontos);
            if (SagaPortas.missoes().estadoJson(player, quest).isEmpty()) {
                return true;
            }
            return SagaPortas.missoes().concluida(player, missao);
        } catch (RuntimeException | LinkageError erro) {
            return true;
        }
    }

    /**
     * The sintonia service's own reason is checked first. A room refusal is prefixed with
     * "salas.recusa.". An empty string means the player is free.
     */
    private static String ocupado(ServerPlayer player) {
        String motivo = SintoniaServico.ocupadoPara(player);
        if (motivo != null) {
            return motivo;
        }
        motivo = SalasApi.recusa(player);
        return motivo == null ? "" : "salas.recusa." + motivo;
    }

    /**
     * A capricho exam gets its own key, for example "cajado.<raca>.capricho.<id>.2", so its
     * cooldowns, attempts and failure streaks are tracked apart from the plain exam at the same
     * level.
     */
    static String chave(RacaDivina raca, MaquinaCajado.Tipo tipo, String exercicio, int nivel,
            Capricho capricho) {
        return switch (tipo) {
            case EXERCICIO -> CajadoProgresso.chaveExercicio(raca, exercicio);
            case EXAME -> capricho == null ? CajadoIds.chaveExame(raca, nivel)
                    : "cajado." + raca.id + ".capricho." + capricho.id() + "." + nivel;
            default -> "";
        };
    }

    /**
     * Builds the round list and options. Exercises and demos get a single round from the exercise
     * config. Exams get all of the level's rounds. RODADA keeps only the round at index
     * rodadaPedida - 1, so rodadaPedida 2 at level 3 plays the second round under the id
     * "exame3_2".
     */
    static MaquinaCajado maquina(CajadoConfig cfg, RacaDivina raca, MaquinaCajado.Tipo tipo,
            String exercicio, int nivel, int rodadaPedida, Capricho capricho, boolean ajuda,
            int comecoRodada) {
        List<MaquinaCajado.Rodada> rodadas;
        String id;
        if (tipo == MaquinaCajado.Tipo.EXERCICIO || tipo == MaquinaCajado.Tipo.DEMONSTRACAO) {
            rodadas = List.of(cfg.rodadaDoExercicio(raca.id, exercicio));
            id = exercicio;
        } else {
            rodadas = cfg.rodadasDoExame(nivel, raca.id);
            if (tipo == MaquinaCajado.Tipo.RODADA) {
                rodadas = List.of(rodadas.get(rodadaPedida - 1));
            }
            id = tipo == MaquinaCajado.Tipo.RODADA ? "exame" + nivel + "_" + rodadaPedida
                    : "exame" + nivel;
        }
        // A capricho rewrites each round's rule and forbidden list through CaprichoEfeitos. Time,
        // bills and shadow counts are copied unchanged. The list is rebuilt instead of edited so
        // the config's lists are left untouched.
        if (capricho != null) {
            List<MaquinaCajado.Rodada> mexidas = new ArrayList<>(rodadas.size());
            for (MaquinaCajado.Rodada r : rodadas) {
                mexidas.add(new MaquinaCajado.Rodada(CaprichoEfeitos.regra(capricho, r.regra()),
                        r.tempoS(), CaprichoEfeitos.proibidos(capricho, r.proibidos()), r.bills(),
                        r.sombras()));
            }
            rodadas = mexidas;
        }
        // The options carry help mode, the starting round from a checkpoint, the capricho time
        // factor and two fixed millisecond values.
        return new MaquinaCajado(tipo, id, nivel, rodadas, cfg.partes(raca.id),
                new MaquinaCajado.Opcoes(ajuda, comecoRodada, CaprichoEfeitos.fatorTempo(capricho),
                        3_000, 4_000));
    }

    /**
     * The preferred room is "rof_cajado", with "sintonia_branca" used when it is not defined.
     * Health, ki, stamina and battle gauge are recorded before leaving so that devolverRecursos
     * can restore them when the session ends.
     */
    private static String viajar(ServerPlayer player, SessaoCajado sessao) {
        if (!SalasApi.ativo()) {
            return SEM_SALA;
        }
        String destino = SalasApi.sala("rof_cajado").isPresent() ? "rof_cajado" : "sintonia_branca";
        sessao.vidaAntes = CajadoCorpos.vidaAgora(player);
        StatsData dados = dados(player);
        sessao.kiAntes = dados.getResources().getCurrentEnergyExact();
        sessao.vigorAntes = dados.getResources().getCurrentStaminaExact();
        sessao.barrasAntes = ChampionsBattleGaugeApi.points(player.m_20149_());
        SalasApi.Pedido pedido = SalasApi.levar(player, destino, "cajado:" + sessao.id,
                new SalaOuvinte() {
                    // The room and viajou flag are recorded even for a replaced session, but
                    // warm-up begins only if this session is still current and still in VIAGEM.
                    // That also prevents a second entry after the DENTRO branch below has already
                    // started it.
                    @Override
                    public void aoEntrar(Sala sala, ServerPlayer p) {
                        sessao.sala = sala;
                        sessao.viajou = true;
                        if (SESSOES.get(p.m_20148_()) == sessao && sessao.fase == SessaoCajado.Fase.VIAGEM) {
                            entrou(p, sessao);
                        }
                    }

                    @Override
                    public void aoSair(Sala sala, UUID jogador, String motivo) {
                        // Leaving ends the session only after arrival. A disconnect is renamed
                        // "saiu", which terminar treats like quitting for progress. volta is false
                        // because the player is already out of the room.
                        if (SESSOES.get(jogador) == sessao && sessao.viajou) {
                            terminar(jogador(jogador), sessao,
                                    "desconectou".equals(motivo) ? "saiu" : motivo, false);
                        }
                    }

                    @Override
                    public void aoMundo(Sala sala, String motivo) {
                        // Losing the room's world ends the session with SEM_SALA and no return
                        // trip.
                        if (SESSOES.get(sessao.jogador) == sessao) {
                            terminar(jogador(sessao.jogador), sessao, SEM_SALA, false);
                        }
                    }
                },
                () -> SESSOES.get(sessao.jogador) == sessao);
        // RECUSADO and MUNDO return codes, and iniciar then unregisters the session. PREPARANDO
        // shows an action-bar notice and waits for aoEntrar. DENTRO means the player is already
        // placed, so warm-up starts at once.
        switch (pedido.resultado()) {
            case RECUSADO:
                return "salas.recusa." + pedido.motivo();
            case MUNDO:
                return SEM_SALA;
            case PREPARANDO:
                player.m_5661_(Component.m_237115_("cajado.viagem"), true);
                break;
            case DENTRO:
                sessao.sala = pedido.sala();
                sessao.viajou = true;
                if (sessao.fase == SessaoCajado.Fase.VIAGEM) {
                    entrou(player, sessao);
                }
                break;
        }
        return "";
    }

    /**
     * Returns null when no server is running or the player is offline. terminar accepts a null
     * player and then only cleans up the session.
     */
    static ServerPlayer jogador(UUID id) {
        MinecraftServer servidor = ServerLifecycleHooks.getCurrentServer();
        return servidor == null ? null : servidor.m_6846_().m_11259_(id);
    }

    /**
     * Plays the entry sound once, on first arrival. A restart calls aquecer directly without the
     * sound.
     */
    private static void entrou(ServerPlayer player, SessaoCajado sessao) {
        som(player, "rof.cajado.entrar");
        aquecer(player, sessao, agora());
    }

    /**
     * Resets the warm-up state, refills the player, stops the demo and pauses every body, then
     * sends the opening screen. passo starts the fight from here once the tier-2 form is active.
     */
    private static void aquecer(ServerPlayer player, SessaoCajado sessao, long agora) {
        sessao.fase(SessaoCajado.Fase.AQUECE, agora);
        sessao.atividadeMs = agora;
        sessao.golpesLevados = 0;
        sessao.fala = "";
        refazer(player);
        pausar(sessao, true);
        CajadoTela.abertura(player, sessao);
        CajadoTela.vivo(player, sessao, agora, true);
    }

    /**
     * Bodies are spawned first, and a failure ends the session with SEM_CORPO. The attempt is
     * counted once per iniciar, because iniciar resets contouTentativa. Bodies stay paused until
     * the machine's "rodada" output unpauses them.
     */
    private static void comecarLuta(ServerPlayer player, SessaoCajado sessao, long agora) {
        if (!corpos(player, sessao)) {
            terminar(player, sessao, SEM_CORPO, true);
            return;
        }
        SintoniaEstado estado = SintoniaServico.estado(dados(player));
        if (!sessao.contouTentativa && !sessao.chave.isEmpty() && estado != null) {
            CajadoProgresso.tentou(estado, sessao.chave);
            sessao.contouTentativa = true;
        }
        sessao.fase(SessaoCajado.Fase.LUTA, agora);
        refazer(player);
        // A demo starts with a full battle gauge.
        if (sessao.tipo == MaquinaCajado.Tipo.DEMONSTRACAO) {
            ChampionsBattleGaugeApi.setPoints(player.m_20149_(),
                    ChampionsBattleGaugeApi.maximum());
        }
        pausar(sessao, true);
        saidas(player, sessao, sessao.maquina.comecar(agora), agora);
    }

    /**
     * Refills health through CajadoCorpos and sets ki and stamina to their maximums, then syncs
     * them to the client. Errors from the stats layer are swallowed so a failed refill never
     * interrupts a phase change.
     */
    private static void refazer(ServerPlayer player) {
        CajadoCorpos.encher(player);
        StatsData dados = dados(player);
        if (dados == null) {
            return;
        }
        try {
            dados.getResources().setCurrentEnergyExact(dados.getMaxEnergyExact());
            dados.getResources().setCurrentStaminaExact(dados.getMaxStaminaExact());
            NetworkHandler.sendToTrackingEntityAndSelf(new ResourceSyncS2C(player), player);
        } catch (RuntimeException | LinkageError ignorado) {
        }
    }

    /**
     * Does nothing without a snapshot or if the player never arrived. A negative gauge snapshot is
     * skipped. Health is capped by CajadoCorpos.vida(player) and never set below 1, so a snapshot
     * of 500 with a cap of 300 gives 300, and 0.5 gives 1. Ki and stamina are capped at the
     * current maximums.
     */
    private static void devolverRecursos(ServerPlayer player, SessaoCajado sessao) {
        if (player == null || sessao.vidaAntes == null || !sessao.viajou) {
            return;
        }
        if (sessao.barrasAntes >= 0) {
            ChampionsBattleGaugeApi.setPoints(player.m_20149_(), sessao.barrasAntes);
        }
        StatsData dados = dados(player);
        try {
            ChampionsExactHealthService.setCurrentSilently(player,
                    sessao.vidaAntes.min(CajadoCorpos.vida(player)).max(BigDecimal.ONE));
            if (dados != null) {
                dados.getResources().setCurrentEnergyExact(
                        sessao.kiAntes.min(dados.getMaxEnergyExact()));
                dados.getResources().setCurrentStaminaExact(
                        sessao.vigorAntes.min(dados.getMaxStaminaExact()));
                NetworkHandler.sendToTrackingEntityAndSelf(new ResourceSyncS2C(player), player);
            }
        } catch (RuntimeException | LinkageError ignorado) {
        }
        // Clearing the snapshot makes any later call a no-op.
        sessao.vidaAntes = null;
    }

    /**
     * Exams and rounds face "bills_" followed by the current round's bills value. Exercises read
     * "oponente" from the exercise config and fall back to "whis".
     */
    private static String oponente(CajadoConfig cfg, SessaoCajado sessao) {
        if (sessao.tipo == MaquinaCajado.Tipo.EXAME || sessao.tipo == MaquinaCajado.Tipo.RODADA) {
            return "bills_" + sessao.maquina.rodadaAtual().bills();
        }
        String oponente = CajadoConfig.texto(cfg.exercicio(sessao.raca.id, sessao.id), "oponente");
        return oponente.isEmpty() ? "whis" : oponente;
    }

    /**
     * Replaces the body when it is missing, dead or no longer matches the opponent. The opponent
     * "nenhum" spawns no body but still refreshes the shadows. Returns false only when a needed
     * body fails to spawn.
     */
    private static boolean corpos(ServerPlayer player, SessaoCajado sessao) {
        CajadoConfig cfg = CajadoConfig.servidor();
        StatsData dados = dados(player);
        String oponente = oponente(cfg, sessao);
        boolean bills = CajadoCorpos.ehBills(oponente);
        if (sessao.corpo == null || !sessao.corpo.m_6084_() || !oponente.equals(sessao.oponente)) {
            CajadoCorpos.sumir(sessao.corpo);
            sessao.corpo = null;
            sessao.oponente = oponente;
        }
        if (!"nenhum".equals(oponente)) {
            AjusteSessao ajuste = CajadoCorpos.ajuste(cfg, oponente);
            // Help mode slows the opponent by a fraction, so billsMaisLento 0.2 gives a speed of
            // 0.8 times normal. It also lengthens the strong-hit warning by "avisoForteExtraMs",
            // clamped to 0 to 2000 with a default of 300.
            if (sessao.ajuda) {
                ajuste.velocidade *= 1.0 - (bills ? cfg.billsMaisLento : cfg.whisMaisLento);
                ajuste.avisoForteMs += Math.round(Math.max(0,
                        Math.min(2_000, CajadoConfig.num(CajadoConfig.obj(cfg.raiz, "ajuda"),
                                "avisoForteExtraMs", 300))));
            }
            ajuste.fortesExtra += CaprichoEfeitos.fortesExtra(sessao.capricho);
            ajuste.ouvinte = ouvinte(sessao);
            ajuste.aluno = player.m_20148_();
            // velocidadeBase is stored before the capricho multiplier, which depends on how many
            // hits the player has taken.
            sessao.velocidadeBase = ajuste.velocidade;
            ajuste.velocidade *= CaprichoEfeitos.velocidadeBills(sessao.capricho, sessao.golpesLevados);
            if (sessao.corpo == null) {
                sessao.corpo = bills
                        ? CajadoCorpos.bills(player, dados, sessao.sala, cfg, oponente, ajuste)
                        : CajadoCorpos.whis(player, sessao.sala, ajuste);
            } else {
                sessao.corpo.usarAjuste(ajuste);
            }
            if (sessao.corpo == null) {
                return false;
            }
        }
        sombras(player, sessao);
        return true;
    }

    /**
     * The shadow count comes from DemoCorpos. Extra shadows are removed from the end, and missing
     * or dead slots are respawned with 1-based numbers. A failed spawn stops the loop, leaving
     * fewer shadows until the next refresh.
     */
    private static void sombras(ServerPlayer player, SessaoCajado sessao) {
        int quantas = DemoCorpos.sombras(CajadoConfig.servidor(), sessao.tipo,
                sessao.maquina.rodadaAtual().sombras());
        while (sessao.sombras.size() > quantas) {
            CajadoCorpos.sumir(sessao.sombras.remove(sessao.sombras.size() - 1));
        }
        for (int i = 0; i < quantas; i++) {
            if (i >= sessao.sombras.size() || !sessao.sombras.get(i).m_6084_()) {
                ShadowDummyEntity sombra = CajadoCorpos.sombra(player, dados(player), sessao.sala,
                        CajadoConfig.servidor(), i + 1, sessao.sombraFator);
                if (sombra == null) {
                    return;
                }
                if (i < sessao.sombras.size()) {
                    sessao.sombras.set(i, sombra);
                } else {
                    sessao.sombras.add(sombra);
                }
            }
        }
    }

    /**
     * Pausing also stops the demo. Unpausing only releases the bodies and does not restart the
     * demo.
     */
    private static void pausar(SessaoCajado sessao, boolean pausar) {
        if (pausar) {
            sessao.demo.parar();
        }
        CajadoCorpos.pausar(sessao.corpo, pausar);
        for (ShadowDummyEntity s : sessao.sombras) {
            CajadoCorpos.pausar(s, pausar);
        }
    }

    /**
     * Connects the opponent body's events to the session.
     */
    private static AjusteSessao.Ouvinte ouvinte(SessaoCajado sessao) {
        return new AjusteSessao.Ouvinte() {
            @Override
            public void avisoForte(CorpoDivinoEntity corpo, LivingEntity alvo, String nome,
                    long avisoMs) {
                // Stores when the strong hit will land, now plus avisoMs, and warns the player in
                // red on the action bar.
                sessao.forteContatoMs = agora() + avisoMs;
                if (alvo instanceof ServerPlayer p) {
                    p.m_5661_(Component.m_237115_("cajado.forte.aviso").m_130940_(ChatFormatting.RED), true);
                }
            }

            @Override
            public void golpeForte(CorpoDivinoEntity corpo, LivingEntity alvo, String nome,
                    boolean atingiu) {
                // A strong hit counts only when it connects during the fight and sessao.golpeForte
                // accepts it at this moment.
                if (!atingiu || !sessao.lutando() || !sessao.golpeForte(agora())) {
                    return;
                }
                if (alvo instanceof ServerPlayer p) {
                    TecnicaTreino.forte(p, corpo);
                }
            }

            @Override
            public boolean alunoEmPostura(LivingEntity aluno) {
                return aluno.m_6047_() && aluno.m_20184_().m_165925_() < 1.0E-4;
            }
        };
    }


    /**
     * Counts the player as active after moving more than 0.2 blocks horizontally (0.04 squared) or
     * turning the yaw by more than 3. The NaN check makes the first call always take a reference
     * point. More than 60 s without activity during warm-up or the fight ends the session as
     * "afk".
     */
    static void passo(ServerPlayer player, SessaoCajado sessao, long agora) {
        double dx = player.m_20185_() - sessao.px;
        double dz = player.m_20189_() - sessao.pz;
        if (Double.isNaN(sessao.px) || dx * dx + dz * dz > 0.04
                || Math.abs(player.m_146908_() - sessao.pyaw) > 3) {
            sessao.px = player.m_20185_();
            sessao.pz = player.m_20189_();
            sessao.pyaw = player.m_146908_();
            sessao.atividadeMs = agora;
        }
        long faseMs = agora - sessao.faseDesde;
        if ((sessao.fase == SessaoCajado.Fase.AQUECE || sessao.fase == SessaoCajado.Fase.LUTA)
                && agora - sessao.atividadeMs > 60_000) {
            terminar(player, sessao, "afk", true);
            return;
        }
        int patamar = DivinoServico.patamarAtivo(sessao.jogador);
        // Phase timeouts are 60 s for travel, 90 s for warm-up without the tier-2 form, 120 s on
        // the report and 6 s on the exit screen, which ends the session as a win. The fight starts
        // once warm-up is more than 1 s old while patamar is 2.
        switch (sessao.fase) {
            case VIAGEM -> {
                if (faseMs > 60_000) {
                    terminar(player, sessao, SEM_SALA, true);
                }
            }
            case AQUECE -> {
                if (faseMs > 90_000) {
                    terminar(player, sessao, SEM_FORMA, true);
                } else if (patamar == 2 && faseMs > 1_000) {
                    comecarLuta(player, sessao, agora);
                }
            }
            case LUTA -> luta(player, sessao, patamar, agora);
            case RELATORIO -> {
                if (faseMs > 120_000) {
                    terminar(player, sessao, "relatorio", true);
                }
            }
            case SAIDA -> {
                if (faseMs > 6_000) {
                    terminar(player, sessao, "venceu", true);
                }
            }
            default -> {
            }
        }
        // Any branch above may have ended the session, and then no HUD is sent for it.
        if (SESSOES.get(sessao.jogador) != sessao) {
            return;
        }
        CajadoTela.hud(player, sessao, patamar, agora);
        CajadoTela.vivo(player, sessao, agora, false);
    }

    /**
     * A dead opponent body is respawned mid-fight and its tracked health fraction reset to 1.
     * While the round is live, dead shadows are replaced, targets and posture are reapplied, and
     * the demo advances. Shadows keep the player as target only when the demo is not on a route.
     */
    private static void luta(ServerPlayer player, SessaoCajado sessao, int patamar, long agora) {
        if (sessao.corpo != null && !sessao.corpo.m_6084_()) {
            CajadoCorpos.sumir(sessao.corpo);
            sessao.corpo = null;
            if (!corpos(player, sessao)) {
                terminar(player, sessao, SEM_CORPO, true);
                return;
            }
            sessao.fracaoBills = 1;
        }
        if (sessao.lutando()) {
            for (ShadowDummyEntity s : sessao.sombras) {
                if (!s.m_6084_()) {
                    sombras(player, sessao);
                    break;
                }
            }
            CajadoCorpos.manterAlvo(sessao.corpo, player);
            if (!sessao.demo.emRota()) {
                for (ShadowDummyEntity s : sessao.sombras) {
                    CajadoCorpos.manterAlvo(s, player);
                }
            }
            sessao.demo.passo(player, sessao, agora);
            if (sessao.corpo != null) {
                CajadoCorpos.postura(sessao.corpo,
                        CajadoConfig.num(CajadoConfig.servidor().bills, "posturaFator", 0.25));
            }
            for (ShadowDummyEntity s : sessao.sombras) {
                CajadoCorpos.postura(s,
                        CajadoConfig.num(CajadoConfig.servidor().bills, "posturaFator", 0.25));
            }
            if (sessao.corpo != null && CajadoCorpos.ehBills(sessao.oponente)) {
                double fracao = CajadoCorpos.fracao(sessao.corpo);
                sessao.vidaDoBills(fracao, agora);
                // Without a knockdown goal, Bills is refilled before he can fall
                if (fracao < 0.25 && !sessao.maquina.medida().alvo().contains("derrubou")) {
                    CajadoCorpos.encher(sessao.corpo);
                    sessao.fracaoBills = 1;
                }
            }
        }
        // Technique checks and collected signals run every fight step, even between rounds. Each
        // signal becomes a session event and may make Bills bite. The machine step runs last so it
        // sees this step's events.
        sessao.tecnica.passo(player, sessao, agora);
        sessao.coletor.passo(sessao.jogador, sessao.raca.id, patamar, SinaisCajado.fonte(),
                (evento, n) -> {
                    sessao.evento(evento, n.doubleValue(), agora);
                    morder(player, sessao, evento);
                });
        sessao.forma(patamar, DivinoServico.estadoAlto(sessao.jogador), agora);
        saidas(player, sessao, sessao.maquina.passo(agora, sessao.leitura(player)), agora);
    }

    /**
     * Only the events finta, pose and isca can draw a bite. The random draw must be under
     * "mordeChance", default 0.85, so a draw of 0.9 skips the bite.
     */
    private static void morder(ServerPlayer player, SessaoCajado sessao, String evento) {
        if (sessao.corpo == null || !sessao.lutando()) {
            return;
        }
        if (!"finta".equals(evento) && !"pose".equals(evento) && !"isca".equals(evento)) {
            return;
        }
        CajadoConfig cfg = CajadoConfig.servidor();
        if (player.m_217043_().m_188500_() >= CajadoConfig.num(cfg.bills, "mordeChance", 0.85)) {
            return;
        }
        sessao.corpo.morder("", 900);
        GanchosMacios.reacaoDeTreino(player, sessao.corpo);
    }


    /**
     * Handles the machine's outputs in order. "falhou" and "venceu" return at once and drop any
     * later outputs, because the session has left the fight by then.
     */
    static void saidas(ServerPlayer player, SessaoCajado sessao, List<MaquinaCajado.Saida> saidas,
            long agora) {
        for (MaquinaCajado.Saida saida : saidas) {
            switch (saida.tipo()) {
                case "preparo" -> titular(player, Component.m_237115_("cajado.preparo"));
                // A new round refreshes the bodies, refills Bills and the shadows, starts round
                // tracking with the "tempo_lacado_s" signal and unpauses everything.
                case "rodada" -> {
                    corpos(player, sessao);
                    if (sessao.corpo != null && CajadoCorpos.ehBills(sessao.oponente)) {
                        CajadoCorpos.encher(sessao.corpo);
                    }
                    for (ShadowDummyEntity s : sessao.sombras) {
                        CajadoCorpos.encher(s);
                    }
                    sessao.novaRodada(SinaisCajado.fonte().valor(sessao.jogador, "tempo_lacado_s"));
                    pausar(sessao, false);
                    CajadoTela.rodada(player, sessao);
                }
                case "contagem" -> som(player, "rof.cajado.contagem");
                case "quebra" -> player.m_5661_(Component.m_237110_("cajado.quebra",
                        CajadoTela.condicao(sessao, saida.condicao())).m_130940_(ChatFormatting.YELLOW), true);
                case "rodada_vencida" -> {
                    som(player, "rof.cajado.exercicio_ok");
                    pausar(sessao, true);
                }
                case "entre" -> {
                    refazer(player);
                    titular(player, Component.m_237115_("cajado.rodada_vencida"));
                }
                case "falhou" -> {
                    falhou(player, sessao, agora);
                    return;
                }
                // A win clears the checkpoint and any old report, grants the rewards and moves to
                // SAIDA. passo then ends the session as "venceu" after 6 s.
                case "venceu" -> {
                    pausar(sessao, true);
                    sessao.rodadaCaida = 0;
                    RELATORIO.remove(sessao.jogador);
                    CajadoPremios.venceu(player, sessao, agora);
                    sessao.fase(SessaoCajado.Fase.SAIDA, agora);
                    CajadoTela.enviar(player);
                    return;
                }
                default -> {
                }
            }
        }
    }

    /**
     * Sets the retry time 15 s ahead. The reported best is the larger of this run's best and the
     * stored "melhor_pct" divided by 100, so a stored 72 means 0.72. That stored value is read
     * before CajadoProgresso.falhou records this run, and the streak is read after it.
     */
    private static void falhou(ServerPlayer player, SessaoCajado sessao, long agora) {
        pausar(sessao, true);
        MaquinaCajado maquina = sessao.maquina;
        long deNovoEm = agora + 15_000;
        SintoniaEstado estado = SintoniaServico.estado(dados(player));
        double melhor = maquina.melhorAgora();
        int seguidas = 0;
        if (!sessao.chave.isEmpty() && estado != null) {
            SintoniaEstado.Contagem c = CajadoProgresso.ler(estado, sessao.chave);
            if (c != null) {
                melhor = Math.max(melhor,
                        c.motivos.getOrDefault("melhor_pct", 0) / 100.0);
            }
            CajadoProgresso.falhou(estado, sessao.chave, maquina.falha(), maquina.melhorAgora(),
                    deNovoEm);
            seguidas = CajadoProgresso.seguidas(CajadoProgresso.ler(estado, sessao.chave));
        }
        // Only an EXAME that failed at round 2 or later leaves a round for a checkpoint. Every
        // other case clears it.
        sessao.rodadaCaida = sessao.tipo == MaquinaCajado.Tipo.EXAME
                && maquina.falhaRodada() >= 2 ? maquina.falhaRodada() : 0;
        JsonObject relatorio = CajadoTela.relatorio(sessao, maquina, melhor, deNovoEm,
                CajadoConfig.servidor());
        RELATORIO.put(sessao.jogador, relatorio);
        Avisos.emitir("cajado.falhou", player.m_20149_(), player.m_36316_().getName(),
                "onde", relatorio.get("onde").getAsString(), "condicao", maquina.falha(),
                "segundo", String.valueOf(relatorio.get("segundo").getAsLong()));
        som(player, "rof.cajado.falhou");
        CajadoTela.mostrarRelatorio(player, sessao, relatorio);
        // The help offer appears only when the streak exactly equals ajudaFalhas, so it shows once
        // per streak and never for a capricho.
        if (seguidas == CajadoConfig.servidor().ajudaFalhas && sessao.capricho == null) {
            player.m_213846_(Component.m_237115_(sessao.tipo == MaquinaCajado.Tipo.EXAME
                    ? "cajado.ajuda.oferta" : "cajado.ajuda.exercicio"));
        }
        // The session stays registered on the report until deNovo restarts it, the 120 s timeout
        // ends it or the player leaves.
        sessao.fase(SessaoCajado.Fase.RELATORIO, agora);
        refazer(player);
        CajadoTela.vivo(player, sessao, agora, true);
        CajadoTela.enviar(player);
    }

    /**
     * A fallen player is lifted to 1 health so they never stay at 0, and then set to a quarter of
     * their health. During a fight the machine fails with "caiu" and its outputs are handled right
     * away instead of waiting for the next step.
     */
    static void caiu(ServerPlayer player, SessaoCajado sessao) {
        if (player.m_21223_() <= 0) {
            player.m_21153_(1);
        }
        CajadoCorpos.porFracao(player, 0.25);
        if (!sessao.lutando()) {
            return;
        }
        long agora = agora();
        sessao.maquina.reprovar("caiu");
        saidas(player, sessao, sessao.maquina.passo(agora, sessao.leitura(player)), agora);
    }

    /**
     * A knockdown within 2.5 s of ultimoDomMs also counts as "derrubou_dom". Bills is set to 5%
     * health, and fracaoBills is updated to match.
     */
    static void derrubou(SessaoCajado sessao, long agora) {
        sessao.evento("derrubou", 1, agora);
        if (agora - sessao.ultimoDomMs <= 2_500) {
            sessao.evento("derrubou_dom", 1, agora);
        }
        CajadoCorpos.porFracao(sessao.corpo, 0.05);
        sessao.fracaoBills = 0.05;
    }


    /**
     * Returns false without a session. Otherwise it ends the session as "desistiu" and sends the
     * player back.
     */
    static boolean parar(ServerPlayer player) {
        SessaoCajado sessao = player == null ? null : SESSOES.get(player.m_20148_());
        if (sessao == null) {
            return false;
        }
        terminar(player, sessao, "desistiu", true);
        return true;
    }

    /**
     * The conditional remove makes repeated calls harmless, since only the first call gets past
     * it. lutou is read before the teardown changes anything. Resources are restored before the
     * return trip, and the end message, notice and screen update follow.
     */
    static void terminar(ServerPlayer player, SessaoCajado sessao, String motivo, boolean volta) {
        if (!SESSOES.remove(sessao.jogador, sessao)) {
            return;
        }
        boolean lutou = sessao.lutando();
        if (sessao.maquina != null) {
            sessao.maquina.desistir();
        }
        SinaisCajado.esquecer(sessao.jogador);
        CajadoCorpos.sumir(sessao.corpo);
        for (ShadowDummyEntity s : sessao.sombras) {
            CajadoCorpos.sumir(s);
        }
        sessao.sombras.clear();
        if (sessao.barra != null) {
            sessao.barra.m_7706_();
        }
        if (player != null) {
            SintoniaEstado estado = SintoniaServico.estado(dados(player));
            // Only quitting, disconnecting or going idle during a fight with a progress key counts
            // as giving up for progress.
            if (lutou && estado != null && !sessao.chave.isEmpty()
                    && ("desistiu".equals(motivo) || "saiu".equals(motivo) || "afk".equals(motivo))) {
                CajadoProgresso.desistiu(estado, sessao.chave);
            }
            devolverRecursos(player, sessao);
            if (volta && sessao.viajou) {
                som(player, "rof.cajado.sair");
            }
            // Tells the client the session ended, in the envelope
            // {"id":"","tipo":"cajado","cajado":{"sessao":"fim","motivo":...}}.
            JsonObject fim = new JsonObject();
            fim.addProperty("sessao", "fim");
            fim.addProperty("motivo", motivo);
            JsonObject envelope = new JsonObject();
            envelope.addProperty("id", "");
            envelope.addProperty("tipo", "cajado");
            envelope.add("cajado", fim);
            SintoniaRede.vivo(player, envelope.toString());
            // The return trip happens only when asked for and only if the player is still in a
            // room. Errors are logged so the rest of the cleanup still runs.
            if (volta) {
                try {
                    if (SalasApi.emSala(sessao.jogador)) {
                        SalasApi.devolver(player, 0);
                    }
                } catch (RuntimeException | LinkageError erro) {
                    LogUtils.getLogger().warn("[sf10 cajado] volta: {}", erro.toString());
                }
            }
            // Wins and report timeouts show no action-bar message. Known reasons get a
            // "cajado.fim." key of their own and everything else shares "cajado.fim.outro".
            if (!"venceu".equals(motivo) && !"relatorio".equals(motivo)) {
                String chave = switch (motivo) {
                    case "desistiu", "afk", "desligado", SEM_SALA, SEM_FORMA,
                            SEM_CORPO -> "cajado.fim." + motivo;
                    default -> "cajado.fim.outro";
                };
                player.m_5661_(Component.m_237115_(chave), true);
            }
        }
        // The notice is sent even for an offline player, with an empty name.
        Avisos.emitir("cajado.sessao.terminou", sessao.jogador.toString(),
                player == null ? "" : player.m_36316_().getName(), "motivo", motivo);
        if (player != null) {
            CajadoTela.enviar(player);
        }
    }


    /**
     * Works only from the report phase, and waits until the report's deNovoEm time. A missing
     * report does not block the retry. It goes back through iniciar with the same settings, which
     * finds the report-phase session and restarts it in place.
     */
    static String deNovo(ServerPlayer player, boolean checkpoint) {
        SessaoCajado sessao = player == null ? null : SESSOES.get(player.m_20148_());
        if (sessao == null || sessao.fase != SessaoCajado.Fase.RELATORIO) {
            return SEM_RELATORIO;
        }
        JsonObject relatorio = RELATORIO.get(sessao.jogador);
        if (relatorio != null && relatorio.get("deNovoEm").getAsLong() > agora()) {
            return ESPERA;
        }
        boolean especifico = sessao.tipo == MaquinaCajado.Tipo.EXERCICIO
                || sessao.tipo == MaquinaCajado.Tipo.DEMONSTRACAO;
        return iniciar(player, sessao.tipo, especifico ? sessao.id : "", sessao.nivel,
                sessao.rodadaPedida, sessao.capricho != null, checkpoint);
    }


    /**
     * Returns null without access. The result holds the reached level, how many base exercises are
     * done out of their total, the tier-2 mastery and whether a session is live.
     */
    public static JsonObject seloJson(ServerPlayer player) {
        if (!temAcesso(player)) {
            return null;
        }
        SintoniaEstado estado = SintoniaServico.estado(dados(player));
        RacaDivina raca = DivinoFormas.racaDe(dados(player));
        JsonObject json = new JsonObject();
        json.addProperty("id", "cajado");
        json.addProperty("grau", estado == null ? 0 : CajadoProgresso.nivel(estado, raca));
        int exercicios = 0;
        if (estado != null) {
            for (String exercicio : CajadoIds.exerciciosBase()) {
                if (CajadoProgresso.exercicioFeito(estado, raca, exercicio)) {
                    exercicios++;
                }
            }
        }
        json.addProperty("exercicios", exercicios);
        json.addProperty("total", CajadoIds.exerciciosBase().size());
        json.addProperty("maestria", Patamar2Servico.maestriaII(player));
        json.addProperty("emSessao", emSessao(player.m_20148_()));
        return json;
    }


    /**
     * Returns true whenever the player has a session, even if corpo does not belong to it. Defence
     * events are counted only for the session's own bodies. "esquiva" and "microdash" count as a
     * dodge and every other action counts as a parry.
     */
    public static boolean defendeu(ServerPlayer player, LivingEntity corpo, String acao) {
        SessaoCajado sessao = player == null ? null : SESSOES.get(player.m_20148_());
        if (sessao == null) {
            return false;
        }
        if (CajadoCorpos.daSessao(sessao, corpo)) {
            sessao.evento("defesa_perfeita", 1);
            sessao.evento("esquiva".equals(acao) || "microdash".equals(acao) ? "esquiva" : "aparo", 1);
        }
        return true;
    }


    /**
     * Sends the title packet straight to this player's connection, so no one else sees it.
     */
    static void titular(ServerPlayer player, Component texto) {
        player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(texto));
    }

    /**
     * A null player is ignored. The id is resolved inside the mod's own resource namespace and
     * played at volume 1 and pitch 1.
     */
    static void som(ServerPlayer player, String id) {
        if (player != null) {
            player.m_6330_(SoundEvent.m_262824_(new ResourceLocation("dragonminez", id)),
                    SoundSource.PLAYERS, 1, 1);
        }
    }
}
