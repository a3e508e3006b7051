/*
 * Holds the live state of one mining event and drives it from the server tick. `passo` derives the
 * target phase from the time elapsed since `inicioMs` and walks `fase` forward through `mudar`,
 * which applies each phase's side effects: opening portals, the pull, PvP, closing and teardown.
 * It then runs the delayed-action queue, a 4 Hz step (portals, fronts, cargo packets) and a 1 Hz
 * step (TPS, marks, partial saves). Players enter through `entrar`/`voltar`, are placed on a
 * front, and arrive later through a queued `CHEGAR` job. Falls, exits, disconnects and reconnects
 * change the player's role and queue follow-up jobs. All of this state lives in plain,
 * unsynchronized collections shared by every method.
 */
package com.dragonminez.champions.garimpo.servidor;

import com.dragonminez.champions.avisos.Avisos;
import com.dragonminez.champions.eventoaovivo.servidor.EvJuntar;
import com.dragonminez.champions.eventos.AgendaEventos;
import com.dragonminez.champions.garimpo.comum.GarimpoFase;
import com.dragonminez.champions.garimpo.comum.GarimpoTipos;
import com.dragonminez.champions.garimpo.comum.Minerio;
import com.dragonminez.champions.garimpo.config.GarimpoConfig;
import com.dragonminez.champions.garimpo.config.GarimpoNivel;
import com.dragonminez.champions.garimpo.rede.GarimpoAvisoS2C;
import com.dragonminez.champions.garimpo.rede.GarimpoEstadoS2C;
import com.dragonminez.champions.garimpo.rede.GarimpoFxS2C;
import com.dragonminez.champions.garimpo.rede.GarimpoPortaisS2C;
import com.dragonminez.champions.garimpo.rede.GarimpoRede;
import com.dragonminez.champions.garimpo.regras.BonusFim;
import com.dragonminez.champions.garimpo.regras.Carga;
import com.dragonminez.champions.garimpo.regras.GarimpoRegras;
import com.dragonminez.champions.garimpo.regras.Reentrada;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.regras.RegrasDeCombate;
import com.dragonminez.champions.regras.api.ChampionsRegrasApi;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Uma Coleta: o estado vivo de um evento. */
final class GarimpoEvento {
    private static final Logger LOG = LoggerFactory.getLogger("DMZ/Garimpo");
    /** Intervalo, em segundos, entre conferências da faixa de quem está dentro. */
    private static final int TEMPO_ENTRE_FAIXA = 60;

    /** Contadores do evento. */
    static final class Estatisticas {
        int golpes;
        int abertos;
        int veios;
        int capsulas;
        int capsulasEntregues;
        int katchins;
        int quedas;
        int entradas;
    }

    /**
     * Built in the constructor from the start instant formatted in the configured time zone, down
     * to the second. Two events of the same kind starting in the same second therefore get the
     * same id.
     */
    final String id;               // "g" ou "t" + data e hora do início
    final MinecraftServer servidor;
    final GarimpoConfig.Geral cfg;
    final GarimpoRegras.Tempos tempos;
    /**
     * Every phase time is measured from this instant. `SINAL` and `PORTAIS` happen before it, so
     * `tempoS` is negative then; for example, `batidaMs` puts the portal opening at `inicioMs -
     * portaisSeg*1000`.
     */
    long inicioMs;

    final boolean teste;
    final boolean pagarNoTeste;
    /**
     * A non-empty value is handed back to `AgendaEventos.liberar` in `desmontar`.
     */
    final String reserva;          // "" = sem reserva
    /**
     * Filled once in the constructor and not changed afterwards. Every portal, the quorum check
     * and the `sinal` notice iterate this list.
     */
    final List<GarimpoNivel> niveis = new ArrayList<>();

    /**
     * Starts at `DESLIGADO`. `passo` moves it forward one ordinal at a time, so every intermediate
     * phase gets its `mudar` call.
     */
    GarimpoFase fase = GarimpoFase.DESLIGADO;
    /**
     * Set each second by `GarimpoRegras.reduzido` from the worse of the two TPS readings.
     * `abaixoDesde` is a one-element array so that call can receive the timestamp by reference and
     * keep it between seconds.
     */
    boolean reduzido;
    final long[] abaixoDesde = {0};

    final List<GarimpoPortal> portais = new ArrayList<>();
    /**
     * Keyed by level id. The position in each list fixes the front number: `abrirFrente` gets
     * `lista.size() + 1`, so the first front of a level is 1.
     */
    final Map<String, List<GarimpoFrente>> frentes = new LinkedHashMap<>(); // nivelId -> frentes
    /**
     * Insertion order matters here: `podeReceber` counts same-IP players only among those inserted
     * before the one being checked.
     */
    final Map<UUID, GarimpoJogador> jogadores = new LinkedHashMap<>();
    /**
     * UUIDs whose cargo packet must be resent. `enviarCargas` drains the set, and every 1 Hz step
     * refills it for all connected players with a front.
     */
    final Set<UUID> cargaSuja = new HashSet<>();
    /**
     * Time of the last cargo packet per player. `enviarCargas` compares against it to keep each
     * player at or below `cargaHz`.
     */
    final Map<UUID, Long> ultimaCarga = new HashMap<>();
    /** Bloqueio de 3 s depois de uma entrada recusada pelo portal. */
    private final Map<UUID, Long> recusaAte = new HashMap<>();

    /**
     * Number of 1 Hz steps run so far. Every 30th one forces a partial save.
     */
    private int segundos;
    boolean livre;                 // no teste: ignora o quórum e, para operadores, a faixa
    /**
     * Keeps the Katchin chat message to a single send, whether it comes from the early warning in
     * `segundo` or from entering the `KATCHIN` phase.
     */
    private boolean avisouKatchin;
    boolean remessaSuja;           // houve saída cedo: as parciais precisam ser regravadas
    /**
     * Enforces a gap of at least 2 s between partial saves triggered by `remessaSuja`.
     */
    private long ultimaParcialMs;

    /** Conta um tique do servidor, para medir o TPS. */
    void contarTique() { tiquesContados++; }

    /**
     * `tiquesContados` is bumped by `contarTique`. `segundo` divides the ticks since `tiquesAntes`
     * by the wall time since `tpsDesdeMs`; a zero `tpsDesdeMs` means there is no baseline yet.
     */
    private long tiquesContados, tiquesAntes, tpsDesdeMs;

    /**
     * Jobs are not sorted by time. `processarAgenda` scans the whole queue on each tick and
     * requeues the items that are not yet due.
     */
    private final ArrayDeque<long[]> agenda = new ArrayDeque<>(); // [quandoMs, tipo, uuidMsb, uuidLsb]
    /**
     * Job type codes stored in slot 1 of each agenda entry.
     */
    private static final int CHEGAR = 1, TELEPORTAR_SAIDA = 2, RESGATE = 3, VOLTAR_DA_QUEDA = 4;

    /**
     * Due times of the periodic steps. All start at zero, so every step runs on the first tick.
     */
    private long proximo250, proximoSegundo, proximoPortais, proximoRadar;
    /**
     * `encerrado` is set once in `fechar`, and no entry or arrival happens after it. `cancelado`
     * is set by `cancelar` and makes `passo` jump to `FIM`.
     */
    boolean encerrado, cancelado;
    String motivoCancelado = "";
    final Random rnd;
    final Estatisticas stats = new Estatisticas();
    /**
     * Incremented on every `enviarPortais`. Its low bit lets players far from all portals receive
     * only every other unforced send.
     */
    private int perto;

    /**
     * Used by `passo` to hold `FIM` for `dobraSeg` plus 1.5 s after cancelling, then switch to
     * `DESLIGADO`.
     */
    private long canceladoEmMs;

    /**
     * With `acelerado`, only the first two timing components are replaced, by 20 and 25; every
     * other value comes from the configured times unchanged.
     */
    GarimpoEvento(MinecraftServer servidor, long inicioMs, boolean teste, boolean pagarNoTeste,
                  boolean acelerado, String reserva, String nivelFiltro) {
        this.servidor = servidor;
        this.cfg = GarimpoConfig.geral();
        this.inicioMs = inicioMs;
        this.teste = teste;
        this.pagarNoTeste = pagarNoTeste;
        this.reserva = reserva == null ? "" : reserva;
        GarimpoRegras.Tempos base = cfg.tempos;
        this.tempos = acelerado ? new GarimpoRegras.Tempos(20, 25,
                base.chegadaSeg(), base.treguaSeg(), base.extratorasSeg(), base.katchinSeg(),
                base.katchinAbertoSeg(), base.erupcaoSeg(), base.entradaFechaSeg(),
                base.desabamentoSeg(), base.ultimaRemessaSeg(), base.fimSeg(), base.dobraSeg()) : base;
        this.id = (teste ? "t" : "g") + DateTimeFormatter.ofPattern("yyyyMMdd'h'HHmmss")
                .withZone(zona(cfg.fuso)).format(Instant.ofEpochMilli(inicioMs));
        // The seed depends only on the start time XORed with a fixed constant. Events with the
        // same start therefore place portals and pick landing points in the same random sequence.
        this.rnd = new Random(inicioMs ^ 0x5DEECE66DL);
        for (GarimpoNivel nivel : GarimpoConfig.niveis()) {
            // A null or empty filter keeps every active level; otherwise only the active level
            // with that exact id is kept.
            if (nivel.ativo && (nivelFiltro == null || nivelFiltro.isEmpty() || nivelFiltro.equals(nivel.id))) {
                niveis.add(nivel);
            }
        }
    }

    /**
     * Falls back to `America/Sao_Paulo` when `ZoneId.of` throws, which covers a null, malformed or
     * unknown zone id.
     */
    static ZoneId zona(String fuso) {
        try { return ZoneId.of(fuso); } catch (RuntimeException ignored) { return ZoneId.of("America/Sao_Paulo"); }
    }

    double tempoS(long agora) { return (agora - inicioMs) / 1000.0; }
    long fimMs() { return inicioMs + tempos.fimSeg() * 1000L; }
    /**
     * End of the current phase, as given by `GarimpoRegras.fimDaFase` for `fase` and converted to
     * epoch ms.
     */
    long faseFimMs() { return inicioMs + GarimpoRegras.fimDaFase(fase, tempos) * 1000L; }

    /** Entrada aberta nas fases de dentro, até o fechamento da entrada. */
    boolean entradaAberta(long agora) {
        // The limit is strict. With `entradaFechaSeg` = 600, entry is still open at t = 599.9 s
        // and closed at 600 s. It is also closed once `encerrado` is set, even if time remains.
        return fase.dentro() && tempoS(agora) < tempos.entradaFechaSeg() && !encerrado;
    }

    /**
     * May return null. Every caller in this class checks the result before using it.
     */
    ServerPlayer jogador(UUID uuid) { return servidor.m_6846_().m_11259_(uuid); }
    void cargaSuja(GarimpoJogador gj) { cargaSuja.add(gj.uuid); }

    // ============================ Aviso de jogo ============================

    /** Custa 0 com o canal fechado: nada de montar campo que ninguém está ouvindo. */
    boolean ouvindo(String evento) { return Avisos.ouvindo(evento); }

    /** Emite um aviso com o id do evento e o nível do jogador na frente dos campos. */
    void aviso(String evento, GarimpoJogador gj, Object... campos) {
        // Four slots are prepended. For example, `aviso("x", gj, "a", 1)` emits `["evento", id,
        // "nivel", gj.nivelId, "a", 1]`; a null `gj` gives empty strings for the level, uuid and
        // name.
        Object[] dados = new Object[campos.length + 4];
        dados[0] = "evento"; dados[1] = id;
        dados[2] = "nivel"; dados[3] = gj == null ? "" : gj.nivelId;
        System.arraycopy(campos, 0, dados, 4, campos.length);
        Avisos.emitir(evento, gj == null ? "" : gj.uuid.toString(),
                gj == null ? "" : gj.nome, dados);
    }

    // ============================ Dono do tique ============================

    /** A cada tique: avança a fase, roda a agenda, o passo de 4 Hz e o de 1 Hz. */
    void passo(long agora) {
        // This is the phase the clock calls for. Below, it is overridden on cancel and reached
        // step by step.
        GarimpoFase alvo = GarimpoRegras.faseEm(agora - inicioMs, tempos);
        if (cancelado) {
            // While the time since cancelling is within `dobraSeg*1000 + 1500` ms, the target is
            // `FIM`; after that it is `DESLIGADO`. Any phase before `FIM` jumps straight to `FIM`,
            // so the in-between phases run no `mudar`. An event that never started also goes
            // through `FIM`, so `fechar` still runs.
            alvo = agora - canceladoEmMs > tempos.dobraSeg() * 1000L + 1500L
                    ? GarimpoFase.DESLIGADO : GarimpoFase.FIM;
            if (alvo == GarimpoFase.FIM && fase.ordinal() < GarimpoFase.FIM.ordinal()
                    && fase != GarimpoFase.DESLIGADO) {
                GarimpoFase de = fase; fase = GarimpoFase.FIM; mudar(de, fase, agora);
            }
            if (alvo == GarimpoFase.FIM && fase == GarimpoFase.DESLIGADO) {
                fase = GarimpoFase.FIM; mudar(GarimpoFase.DESLIGADO, fase, agora);
            }
        }
        if (alvo != fase) {
            GarimpoFase antiga = fase;
            // Advances one ordinal per iteration and calls `mudar` for each. From `SINAL` with
            // target `CHEGADA`, for example, both `PORTAIS` and `CHEGADA` fire in the same tick.
            // It never moves backwards and never enters `CANCELADO`.
            while (fase != alvo && fase.ordinal() < alvo.ordinal() && alvo != GarimpoFase.CANCELADO) {
                GarimpoFase de = fase;
                fase = GarimpoFase.de(fase.ordinal() + 1);
                mudar(de, fase, agora);
            }
            // `DESLIGADO` sorts below `FIM` (the cancel branch above relies on that), so the
            // forward loop cannot reach it. This branch performs the final move from `FIM` or
            // later.
            if (fase != alvo && alvo == GarimpoFase.DESLIGADO && fase.ordinal() >= GarimpoFase.FIM.ordinal()) {
                GarimpoFase de = fase; fase = alvo; mudar(de, fase, agora);
            }
            LOG.info("Coleta {}: {} → {}", id, antiga, fase);
        }
        // Once switched off, nothing else runs. `desmontar` has already been triggered through
        // `mudar`.
        if (fase == GarimpoFase.DESLIGADO) return;

        processarAgenda(agora);
        if (agora >= proximo250) {
            // Because `proximo250` is the previous run plus 250, this equals the real time since
            // the last run. For example, if the last run was at 1000 and now is 1300, `dt` = 300.
            // The first run uses 250, and long stalls are capped at 1000.
            long dt = proximo250 == 0 ? 250 : Math.min(1000, agora - proximo250 + 250);
            proximo250 = agora + 250;
            passoPortais(agora);
            for (List<GarimpoFrente> lista : frentes.values()) {
                for (GarimpoFrente frente : lista) {
                    // Fronts simulate only in the phases inside the mine, but they keep sending
                    // world updates in every other phase.
                    if (fase.dentro()) frente.passo(agora, dt);
                    frente.enviarMundo(agora);
                }
            }
            enviarCargas(agora, false);
        }
        if (agora >= proximoSegundo) {
            proximoSegundo = agora + 1000;
            segundo(agora);
        }
    }

    private void segundo(long agora) {
        // Two readings are taken: one that `GarimpoRegras.tps` computes from
        // `servidor.m_129903_()`, and one measured from ticks counted by `contarTique`. The worse
        // of the two decides reduced mode. The very first second has no baseline and assumes 20.
        double tplAgora = GarimpoRegras.tps(servidor.m_129903_());
        double tpsAgora = tpsDesdeMs == 0 ? 20.0
                : GarimpoRegras.tpsMedido(tiquesContados - tiquesAntes, agora - tpsDesdeMs);
        tiquesAntes = tiquesContados;
        tpsDesdeMs = agora;
        double pior = Math.min(tplAgora, tpsAgora);
        boolean antes = reduzido;
        // Hysteresis: `tpsEntra`/`tpsSai` are separate thresholds for entering and leaving, and
        // `janelaSeg` (in seconds, converted to ms) is the window kept with `abaixoDesde`.
        reduzido = GarimpoRegras.reduzido(reduzido, pior, agora, abaixoDesde,
                cfg.tpsEntra, cfg.tpsSai, (long) (cfg.janelaSeg * 1000));
        if (antes != reduzido) {
            LOG.info("Coleta {}: modo reduzido {} (TPS {})", id, reduzido ? "LIGADO" : "desligado",
                    String.format(Locale.ROOT, "%.1f", pior));
        }
        for (List<GarimpoFrente> lista : frentes.values()) {
            for (GarimpoFrente frente : lista) {
                // Per-second front logic and collapse damage apply only during the phases inside
                // the mine.
                if (fase.dentro()) { frente.segundo(agora); frente.danoDesabamento(agora); }
            }
        }
        // Marca de saqueador e casca expiram por tempo, não por ação.
        for (GarimpoJogador gj : jogadores.values()) {
            if (gj.frente == null || gj.desconectado) continue;
            if (gj.saqueadorAteMs > 0 && agora > gj.saqueadorAteMs) {
                gj.saqueadorAteMs = 0; gj.frente.marca(gj);
            }
            // The 1100 ms window makes the mark refresh fire on the first 1 Hz step after the
            // casca expires, not on every later second. For example, with the casca ending at 10
            // 000, a step at 10 400 refreshes and the step at 11 400 does not.
            if (gj.cascaAteMs > 0 && agora > gj.cascaAteMs && agora - gj.cascaAteMs < 1100) {
                gj.frente.marca(gj); // atualiza a marca quando a casca acaba
            }
            // The player's band is rechecked at most once every 60 s, and only while the player is
            // inside.
            if (gj.dentro() && agora - gj.ultimaFaixaMs > (long) TEMPO_ENTRE_FAIXA * 1000L) {
                gj.ultimaFaixaMs = agora;
                conferirFaixa(gj);
            }
            // Marking every connected player with a front each second means cargo packets go out
            // at least about once per second, even without changes.
            cargaSuja.add(gj.uuid);
        }
        enviarEstados(agora);
        double t = tempoS(agora);
        // The warning window opens `katchinAvisoSeg` before Katchin and lasts until Katchin
        // closes. The seconds left are rounded and floored at 0, so a late first check still
        // announces 0.
        if (!avisouKatchin && fase.dentro() && t >= tempos.katchinSeg() - cfg.katchinAvisoSeg
                && t < tempos.katchinSeg() + tempos.katchinAbertoSeg()) {
            avisouKatchin = true;
            chatGlobal("garimpo.chat.katchin", String.valueOf(Math.max(0, Math.round(tempos.katchinSeg() - t))));
        }
        segundos++;
        // `&&` binds tighter than `||`. A save happens when something is dirty and 2 s have passed
        // since the last save, or on every 30th second regardless.
        if (remessaSuja && agora - ultimaParcialMs >= 2000 || segundos % 30 == 0) {
            remessaSuja = false;
            ultimaParcialMs = agora;
            GarimpoPagamento.salvarParciais(this);
        }
    }

    /** Se a faixa do jogador mudou, a carga passa a respeitar o teto do novo nível. */
    private void conferirFaixa(GarimpoJogador gj) {
        // Only tightens the cargo cap to the new level's `teto`. The player's `nivelId` and front
        // do not change, and unknown or empty bands are ignored.
        ServerPlayer p = jogador(gj.uuid);
        if (p == null) return;
        String atual = GarimpoServico.faixa(p);
        if (atual.isEmpty() || atual.equals(gj.nivelId)) return;
        GarimpoNivel novo = GarimpoConfig.nivel(atual);
        if (novo != null) gj.carga.limitarTeto(novo.teto);
    }

    /**
     * Applies the side effects of entering phase `para`. Afterwards it always syncs PvP for the
     * inside phases and sends state to every online player. It also forces a portal list send, so
     * clients see the change at once.
     */
    private void mudar(GarimpoFase de, GarimpoFase para, long agora) {
        switch (para) {
            case SINAL -> {
                abrirPortais(agora);
                chatGlobal("garimpo.chat.sinal",
                        String.valueOf(Math.max(1, Math.round((inicioMs - agora) / 60000.0))));
                if (ouvindo("garimpo.sinal")) aviso("garimpo.sinal", null, "inicio", inicioMs, "niveis", niveisTexto());
            }
            case PORTAIS -> {
                // Portals are created here only if none exist yet, for example when `SINAL` was
                // skipped over in the same tick without producing any.
                if (portais.isEmpty()) abrirPortais(agora);
                for (GarimpoPortal portal : portais) {
                    // State 0 means the portal is being built. `passoPortais` flips it to 1 once
                    // `montaAteMs` (800 ms from now) has passed. Only state 1 lets players enter.
                    portal.estado = 0;
                    portal.montaAteMs = agora + 800;
                }
                // The quorum is refreshed first, so `semQuorum` below warns about the current
                // counts.
                conferirQuorum();
                chatGlobal("garimpo.chat.portais",
                        String.valueOf(Math.max(1, Math.round((inicioMs - agora) / 60000.0))));
                semQuorum();
                fxPortais("portal_pop", false);
            }
            case CHEGADA -> {
                puxada(agora);
                chatGlobal("garimpo.chat.abriu");
                if (ouvindo("garimpo.abriu")) aviso("garimpo.abriu", null,
                        "jogadores", jogadores.size(), "frentes", contarFrentes());
            }
            // PvP is turned on explicitly here, together with its warning. The generic PvP sync at
            // the end of `mudar` skips `SUPERFICIE` for that reason.
            case SUPERFICIE -> { pvp(true); avisoTodos("garimpo.aviso.pvp", "", 3); }
            case VEIOS_FUNDOS -> {
                for (List<GarimpoFrente> lista : frentes.values()) {
                    for (GarimpoFrente frente : lista) {
                        // Each front's first wave is scheduled one `ondaSeg` after this phase
                        // starts. Fronts opened later get theirs in `abrirFrente`.
                        frente.proximaOndaMs = agora + (long) frente.nivel.ondaSeg * 1000;
                    }
                }
                avisoTodos("garimpo.aviso.extratoras", "", 3);
            }
            case KATCHIN -> {
                if (!avisouKatchin) { // o aviso antecipado não chegou a sair
                    avisouKatchin = true;
                    chatGlobal("garimpo.chat.katchin", "0");
                }
            }
            case ERUPCAO -> avisoTodos("garimpo.aviso.erupcao", "", 3);
            case DESABAMENTO -> {
                chatGlobal("garimpo.chat.desabamento");
                // State 2 keeps portals listed and on radar, but `passoPortais` only admits
                // players at state 1, so entry through them stops.
                for (GarimpoPortal portal : portais) portal.estado = 2;
            }
            case ULTIMA_REMESSA -> {
                avisoTodos("garimpo.aviso.ultima_remessa", "", 3);
                int bonus = cfg.bonusFimEfetivo();
                if (bonus > 0) avisoTodos("garimpo.aviso.bonus_fim", BonusFim.rotulo(bonus), 1);
            }
            case FIM -> fechar(agora);
            case DESLIGADO -> desmontar();
            default -> {}
        }
        // PvP follows `para.pvp()` in the other inside phases, turning it back off wherever that
        // phase reports false.
        if (para.dentro() && para != GarimpoFase.SUPERFICIE) pvp(para.pvp());
        for (ServerPlayer jogador : servidor.m_6846_().m_11314_()) enviarEstado(jogador, agora);
        enviarPortais(agora, true);
    }

    private String niveisTexto() {
        // Comma-separated level ids, in configuration order, for the `sinal` notice.
        StringBuilder sb = new StringBuilder();
        for (GarimpoNivel nivel : niveis) {
            if (sb.length() > 0) sb.append(',');
            sb.append(nivel.id);
        }
        return sb.toString();
    }

    private int contarFrentes() {
        int total = 0;
        for (List<GarimpoFrente> lista : frentes.values()) total += lista.size();
        return total;
    }

    /** Liga ou desliga o PvP em todas as frentes. */
    private void pvp(boolean ligado) {
        // Applies the flag to every front's instance of every level.
        for (List<GarimpoFrente> lista : frentes.values()) {
            for (GarimpoFrente frente : lista) ChampionsInstanceService.setPlayerPvp(frente.instancia, ligado);
        }
    }

    // ============================ Portais ============================

    private void abrirPortais(long agora) {
        // Rebuilds the list from scratch. `criar` receives the portals made so far, together with
        // the zone radius. Portal `i` uses body `i % corpos.size()`, so with 2 bodies and 3
        // portals the bodies go 0, 1, 0. A null result means no place was found and is skipped.
        portais.clear();
        for (GarimpoNivel nivel : niveis) {
            int feitos = 0;
            for (int i = 0; i < nivel.portais; i++) {
                String corpo = nivel.corpos.isEmpty() ? "dragonminez:earth"
                        : nivel.corpos.get(i % nivel.corpos.size());
                GarimpoPortal portal = GarimpoPortal.criar(id, nivel, i, corpo, rnd, portais, cfg.raioZona);
                if (portal != null) { portais.add(portal); feitos++; }
            }
            if (feitos == 0) LOG.warn("Coleta {}: nenhum lugar para o portal do {}", id, nivel.id);
        }
        conferirQuorum();
    }

    /** Quórum: jogadores online com a faixa de cada nível. */
    void conferirQuorum() {
        // Counts online players per band. In test mode the minimum is 1, and a free test (`teste
        // && livre`) marks every portal as having quorum regardless of the counts.
        Map<String, Integer> porFaixa = new HashMap<>();
        for (ServerPlayer p : servidor.m_6846_().m_11314_()) {
            String faixa = GarimpoServico.faixa(p);
            if (!faixa.isEmpty()) porFaixa.merge(faixa, 1, Integer::sum);
        }
        int min = teste ? 1 : cfg.quorumMin;
        for (GarimpoPortal portal : portais) {
            portal.quorum = teste && livre || GarimpoRegras.quorum(porFaixa.getOrDefault(portal.nivel.id, 0), min);
        }
    }

    private void semQuorum() {
        // Warns only the online players whose band matches a level that has at least one portal
        // without quorum. Levels with no portal at all are skipped.
        for (GarimpoNivel nivel : niveis) {
            boolean temPortal = false, semQ = false;
            for (GarimpoPortal portal : portais) {
                if (portal.nivel == nivel) { temPortal = true; if (!portal.quorum) semQ = true; }
            }
            if (!temPortal || !semQ) continue;
            Component msg = GarimpoTextos.c("garimpo.chat.sem_quorum", Component.m_237115_(nivel.nomeLang));
            for (ServerPlayer p : servidor.m_6846_().m_11314_()) {
                if (nivel.id.equals(GarimpoServico.faixa(p))) p.m_213846_(msg);
            }
        }
    }

    private void puxada(long agora) {
        // The pull: everyone currently in the zone of a portal with quorum enters with `tardio`
        // false, so with the 900 ms teleport delay. Portals without quorum pull no one.
        conferirQuorum();
        for (GarimpoPortal portal : portais) {
            if (!portal.quorum) continue;
            for (UUID uuid : new ArrayList<>(portal.noAnel)) {
                ServerPlayer jogador = jogador(uuid);
                if (jogador != null) entrar(jogador, portal, false, agora);
            }
        }
    }

    /** 4 Hz: montagem dos portais, quem está na zona, entrada pelo portal e radar. */
    private void passoPortais(long agora) {
        if (portais.isEmpty()) return;
        ServerLevel espaco = GarimpoServico.espaco(servidor);
        String dim = GarimpoServico.dimEspaco();
        double raioZona2 = cfg.raioZona * cfg.raioZona;
        // The ring radius is widened by 25% before squaring. For example, `raioAnel` 8 gives an
        // effective radius of 10 and a squared limit of 100.
        double anel2 = cfg.raioAnel * cfg.raioAnel * 1.25 * 1.25; // margem de 25% além do anel
        for (GarimpoPortal portal : portais) {
            // Building finishes only once the phase has reached `PORTAIS`, even if `montaAteMs`
            // has already passed.
            if (portal.estado == 0 && agora >= portal.montaAteMs && fase.ordinal() >= GarimpoFase.PORTAIS.ordinal()) {
                portal.estado = 1;
            }
            // The zone set is rebuilt on every 4 Hz step. Closed portals and the `SINAL` phase
            // leave it empty, so `noAnelDeAlgum` and the pull see nobody there.
            portal.noAnel.clear();
            if (espaco == null || portal.estado == 3 || fase == GarimpoFase.SINAL) continue;
            for (ServerPlayer jogador : espaco.m_6907_()) {
                double d2 = portal.dist2(jogador);
                if (d2 > raioZona2) continue;
                portal.noAnel.add(jogador.m_20148_());
                // Entering by walking in needs all of these: inside the widened ring, portal open,
                // quorum met and entry still open in time. The pull in `CHEGADA` uses the wider
                // zone instead.
                if (d2 <= anel2 && portal.estado == 1 && portal.quorum && entradaAberta(agora)) {
                    // The player must be new or allowed back, and not in a refusal lockout. Any
                    // non-empty result from `entrar` starts the 3 s lockout.
                    if (podePeloPortal(jogador.m_20148_(), agora) && recusaAte.getOrDefault(jogador.m_20148_(), 0L) < agora
                            && !entrar(jogador, portal, true, agora).isEmpty()) recusaAte.put(jogador.m_20148_(), agora + 3000L);
                }
            }
        }
        if (agora >= proximoPortais) {
            proximoPortais = agora + 1000;
            enviarPortais(agora, false);
        }
        // Radar updates go out every 5 s to everyone in the portal dimension, for every portal
        // that is not closed.
        if (agora >= proximoRadar && espaco != null) {
            proximoRadar = agora + 5000;
            for (ServerPlayer jogador : espaco.m_6907_()) {
                for (GarimpoPortal portal : portais) {
                    if (portal.estado != 3) portal.radar(jogador, dim, 12000);
                }
            }
        }
    }

    /** Se o jogador está na zona de algum portal. */
    boolean noAnelDeAlgum(ServerPlayer jogador) {
        // Reports false before the event is active and after `FIM`, regardless of the zone sets.
        if (!fase.ativa() || fase.ordinal() > GarimpoFase.FIM.ordinal()) return false;
        for (GarimpoPortal portal : portais) if (portal.noAnel.contains(jogador.m_20148_())) return true;
        return false;
    }

    /** Sem forçar, quem está longe de todo portal recebe a lista só a cada dois envios. */
    void enviarPortais(long agora, boolean forcar) {
        // "Near" means a squared distance under 360000, i.e. within 600 blocks of some portal. Far
        // players are skipped on odd counts of `perto` unless `forcar` is set. The list is empty
        // outside `PORTAIS`..`FIM`, and sending the empty list clears the client's portals.
        ServerLevel espaco = GarimpoServico.espaco(servidor);
        if (espaco == null) return;
        String dim = GarimpoServico.dimEspaco();
        perto++;
        Map<String, Integer> dentroPorNivel = new HashMap<>();
        for (GarimpoJogador gj : jogadores.values()) {
            if (gj.naFrente()) dentroPorNivel.merge(gj.nivelId, 1, Integer::sum);
        }
        // Time when entry closes, sent inside each portal packet.
        long roncaAte = inicioMs + tempos.entradaFechaSeg() * 1000L;
        for (ServerPlayer jogador : espaco.m_6907_()) {
            boolean veja = false;
            for (GarimpoPortal portal : portais) if (portal.dist2(jogador) < 360000) { veja = true; break; }
            if (!forcar && !veja && (perto & 1) == 1) continue;
            String minha = GarimpoServico.faixa(jogador);
            List lista = new ArrayList<>();
            if (fase.ativa() && fase.ordinal() >= GarimpoFase.PORTAIS.ordinal()
                    && fase.ordinal() <= GarimpoFase.FIM.ordinal()) {
                for (GarimpoPortal portal : portais) {
                    lista.add(portal.pacote(dim, cfg.raioAnel, cfg.raioZona,
                            dentroPorNivel.getOrDefault(portal.nivel.id, 0), roncaAte,
                            portal.nivel.id.equals(minha)));
                }
            }
            GarimpoRede.enviar(jogador, new GarimpoPortaisS2C(lista));
        }
    }

    private void fxPortais(String tipo, boolean todos) {
        ServerLevel espaco = GarimpoServico.espaco(servidor);
        if (espaco == null) return;
        long agora = System.currentTimeMillis();
        for (GarimpoPortal portal : portais) {
            GarimpoFxS2C fx = new GarimpoFxS2C(tipo, 0, portal.x, portal.y, portal.z, portal.nivel.cor, 1f,
                    agora, 800, GarimpoFxS2C.extra("portal", portal.id, "dobra", todos ? 1 : 0));
            for (ServerPlayer jogador : espaco.m_6907_()) {
                if (portal.dist2(jogador) < 2000 * 2000) GarimpoRede.enviar(jogador, fx);
            }
        }
    }

    // ============================ Entrada ============================

    /** Decisão de reentrada; quem não está no evento é NOVO. */
    Reentrada.Decisao decisaoReentrada(UUID uuid, long agora) {
        // Players not yet registered are always `NOVO`. Registered ones are judged on early exit,
        // role and whether entry is still open.
        GarimpoJogador gj = jogadores.get(uuid);
        return gj == null ? Reentrada.Decisao.NOVO
                : Reentrada.decidir(true, gj.saiuCedo, gj.papel, entradaAberta(agora));
    }

    /** Pelo portal só passam NOVO e VOLTA. */
    boolean podePeloPortal(UUID uuid, long agora) {
        Reentrada.Decisao d = decisaoReentrada(uuid, agora);
        return d == Reentrada.Decisao.NOVO || d == Reentrada.Decisao.VOLTA;
    }

    /** Volta para a frente que ele ainda tinha, sem lista de espera, sem caçar outra frente. */
    private String voltar(GarimpoJogador gj, ServerPlayer jogador, GarimpoPortal portal,
                          boolean instantaneo, long agora) {
        // `JA_DENTRO` returns "", which callers treat as success, so no refusal lockout follows.
        // `SAIU_CEDO` refuses without sending a warning.
        switch (Reentrada.decidir(true, gj.saiuCedo, gj.papel, entradaAberta(agora))) {
            case JA_DENTRO -> { return ""; }
            case SAIU_CEDO -> { return "garimpo.aviso.entrada_fechada"; }
            case FECHADA -> {
                avisar(jogador, "garimpo.aviso.entrada_fechada", "", 2, 4000);
                return "garimpo.aviso.entrada_fechada";
            }
            case VOLTA -> { }
        }
        // A returning player can only go back to the front already assigned; without one there is
        // nowhere to return to.
        if (gj.frente == null) return "garimpo.aviso.entrada_fechada";
        if (portal != null && !portal.nivel.id.equals(gj.nivelId)) {
            GarimpoNivel certo = GarimpoConfig.nivel(gj.nivelId);
            avisar(jogador, "garimpo.aviso.portal_errado", certo == null ? "" : certo.nomeLang, 2, 4000);
            return "garimpo.aviso.portal_errado";
        }
        if (jogador.m_5833_()) return "garimpo.aviso.sem_faixa"; // espectador não entra
        String contexto = ChampionsRegrasApi.contextoDe(jogador.m_20148_()).orElse(null);
        // Busy means being in any instance, or bound to a rules context other than this front's
        // own. Being still bound to the front's own context is allowed.
        if (ChampionsInstanceService.isInstanced(jogador)
                || contexto != null && !contexto.equals(gj.frente.contexto)) {
            avisar(jogador, "garimpo.aviso.ocupado", "", 2, 4000);
            return "garimpo.aviso.ocupado";
        }
        // The role and attempt counter are reset before queuing `CHEGAR`, because the job runs
        // only while the role is `CHEGANDO`.
        gj.papel = GarimpoTipos.Papel.CHEGANDO;
        gj.desconectado = false;
        gj.tentativasChegada = 0;
        gj.ultimaFaixaMs = agora;
        GarimpoServico.gravarAncora(jogador, id);
        long lento = instantaneo ? 500 : 900;
        GarimpoRede.enviar(jogador, new GarimpoFxS2C("entrada", gj.frente.n,
                jogador.m_20185_(), jogador.m_20186_(), jogador.m_20189_(), gj.frente.nivel.cor, 1f, agora, (int) lento,
                GarimpoFxS2C.extra("teleporteMs", lento, "tardio", instantaneo ? 1 : 0)));
        agendar(agora + lento, CHEGAR, gj.uuid);
        enviarEstado(jogador, agora);
        LOG.info("Coleta {}: {} voltou para {} (Remessa {})", id, gj.nome, gj.frente.instancia,
                gj.carga.totalRemessa());
        return "";
    }

    /** Chave de tradução do nome do nível da faixa do jogador; "" se não houver. */
    String nivelLangDe(ServerPlayer jogador) {
        GarimpoNivel nivel = GarimpoConfig.nivel(GarimpoServico.faixa(jogador));
        return nivel == null ? "" : nivel.nomeLang;
    }

    /** Elegibilidade pura: nada de alocar frente, nada de teleporte — comando e GUI enxergam igual. */
    String elegivel(ServerPlayer jogador, GarimpoNivel nivel, long agora) {
        // Checks run in a fixed order and the first failure's key is returned. In a free test, a
        // player passing `jogador.m_20310_(2)` skips the mastery and band checks. The payment
        // check comes last, and a null from `podeEntrar` means the player can pay.
        if (jogador.m_5833_()) return "garimpo.aviso.sem_faixa";
        if (!entradaAberta(agora) && fase != GarimpoFase.CHEGADA) return "garimpo.aviso.entrada_fechada";
        boolean caminho = teste && livre && jogador.m_20310_(2);
        if (!caminho) {
            if (GarimpoServico.maestria(jogador) <= 0) return "garimpo.aviso.sem_maestria";
            String faixa = GarimpoServico.faixa(jogador);
            if (faixa.isEmpty()) return "garimpo.aviso.sem_faixa";
            if (!faixa.equals(nivel.id)) return "garimpo.aviso.portal_errado";
        }
        if (ChampionsInstanceService.isInstanced(jogador)
                || ChampionsRegrasApi.contextoDe(jogador.m_20148_()).isPresent()) {
            return "garimpo.aviso.ocupado"; // já em outra instância ou contexto de regras
        }
        String custo = GarimpoPagamento.podeEntrar(jogador, nivel);
        if (custo != null) return custo;
        return "";
    }

    // ============================ Entrar: o ato ============================

    /** Portão de entrada.
     *  @param tardio entrada pelo portal, depois da puxada
     *  @return "" entrou; senão a chave de aviso */
    String entrar(ServerPlayer jogador, GarimpoPortal portal, boolean tardio, long agora) {
        GarimpoJogador existente = jogadores.get(jogador.m_20148_());
        // Anyone already registered, even a player who left early, goes through `voltar` and never
        // gets a second record.
        if (existente != null) return voltar(existente, jogador, portal, tardio, agora);
        String erro = elegivel(jogador, portal.nivel, agora);
        if (!erro.isEmpty()) {
            // No portal errado, o aviso mostra o nível do próprio jogador.
            avisar(jogador, erro, erro.equals("garimpo.aviso.portal_errado") ? nivelLangDe(jogador) : "", 2, 4000);
            return erro;
        }
        // ---- Frente: a primeira com vaga e com cota de clã livre
        GarimpoNivel nivel = portal.nivel;
        String grupo = GarimpoServico.grupo(jogador);
        GarimpoFrente frente = null;
        List<GarimpoFrente> lista = frentes.computeIfAbsent(nivel.id, k -> new ArrayList<>());
        boolean barradoPorCla = false;
        // Picks the first front in number order that has a vacancy and where the player's group is
        // under `maxPorCla`. Skipping a front only for the clan cap is remembered so the warning
        // can say so.
        for (GarimpoFrente f : lista) {
            if (f.vagas() <= 0) continue;
            // Grupos "j:" não têm cota de clã.
            if (!grupo.startsWith("j:") && f.doClaNaFrente(grupo) >= nivel.maxPorCla) { barradoPorCla = true; continue; }
            frente = f; break;
        }
        if (frente == null) {
            // With the level already at `maxFrentes`, the warning tells clan-full apart from
            // front-full, but the returned key is `frente_cheia` either way.
            if (lista.size() >= nivel.maxFrentes) {
                String erroLotado = barradoPorCla ? "garimpo.aviso.cla_cheio" : "garimpo.aviso.frente_cheia";
                avisar(jogador, erroLotado, "", 2, 4000);
                return "garimpo.aviso.frente_cheia";
            }
            // A new front gets the next number. If its instance cannot be created, the entry fails
            // without adding anything to the list.
            frente = abrirFrente(nivel, lista.size() + 1);
            if (frente == null) { avisar(jogador, "garimpo.aviso.frente_cheia", "", 2, 4000); return "garimpo.aviso.frente_cheia"; }
            lista.add(frente);
        }
        // ---- Efeito agora; a chegada fica agendada para depois do atraso do teleporte.
        int[] teto = nivel.teto.clone();
        GarimpoJogador gj = new GarimpoJogador(jogador.m_20148_(), jogador.m_36316_().getName(),
                nivel.id, new Carga(teto, nivel.capacidade));
        gj.grupo = grupo;
        gj.ip = GarimpoServico.ip(jogador);
        gj.primeiroLoginMs = GarimpoServico.primeiroLogin(jogador);
        gj.jogadoMs = GarimpoServico.jogadoMs(jogador);
        gj.primeiraVez = !GarimpoServico.jaJogou(jogador);
        gj.frente = frente;
        gj.papel = GarimpoTipos.Papel.CHEGANDO;
        gj.ultimaFaixaMs = agora;
        // The player is registered in the event and in the front, and counted against the front's
        // reserve, before arriving. The role stays `CHEGANDO` until the queued `CHEGAR` job
        // teleports them.
        jogadores.put(gj.uuid, gj);
        frente.membros.put(gj.uuid, gj);
        frente.somarReserva(gj);
        GarimpoServico.gravarAncora(jogador, id);
        stats.entradas++;
        // Walking in through the portal later uses a 500 ms teleport delay; the pull uses 900 ms.
        // The same value times the client effect and the queued arrival.
        long atraso = tardio ? 500 : 900;
        GarimpoRede.enviar(jogador, new GarimpoFxS2C("entrada", frente.n,
                jogador.m_20185_(), jogador.m_20186_(), jogador.m_20189_(), nivel.cor, 1f, agora, (int) atraso,
                GarimpoFxS2C.extra("teleporteMs", atraso, "tardio", tardio ? 1 : 0)));
        agendar(agora + atraso, CHEGAR, gj.uuid);
        enviarEstado(jogador, agora);
        return "";
    }

    /** Cria a instância da frente, se ainda não existe, e vincula as regras de combate do nível. */
    private GarimpoFrente abrirFrente(GarimpoNivel nivel, int n) {
        // An instance with the front's name is reused if it already exists. Only a new instance
        // gets PvP, interaction settings and the kept-loaded 5x5 chunk grid, with offsets from -96
        // to +96 blocks in steps of 48 around the map centre. Null means creation failed.
        GarimpoFrente frente = new GarimpoFrente(this, nivel, n);
        if (!ChampionsInstanceService.exists(frente.instancia)) {
            if (!ChampionsInstanceService.create(servidor, frente.instancia, "dragonminez:garimpo", 72000, 3600)) {
                LOG.warn("Coleta {}: não criei a instância {}", id, frente.instancia);
                return null;
            }
            ChampionsInstanceService.setPlayerPvp(frente.instancia, fase.pvp());
            ChampionsInstanceService.setBlockInteraction(frente.instancia, false);
            GarimpoMapa.Dados dados = GarimpoMapa.dados();
            if (dados.centro != null) {
                // Mantém carregada uma grade 5x5 em volta do centro do mapa.
                for (int dx = -2; dx <= 2; dx++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        ChampionsInstanceService.forceChunk(servidor, frente.instancia,
                                dados.centro.x() + dx * 48, dados.centro.z() + dz * 48);
                    }
                }
            }
        }
        // Binds the level's combat rules with no members. Members are added one by one in
        // `chegar`.
        ChampionsRegrasApi.vincular(frente.contexto, List.of(), regras(nivel));
        // Fronts opened after `VEIOS_FUNDOS` began missed that phase's `mudar`, so their first
        // wave is scheduled here.
        if (fase.ordinal() >= GarimpoFase.VEIOS_FUNDOS.ordinal()) {
            frente.proximaOndaMs = System.currentTimeMillis() + nivel.ondaSeg * 1000L;
        }
        return frente;
    }

    /** Teleporta o jogador para uma doca da frente e o põe dentro da instância. */
    private void chegar(GarimpoJogador gj, long agora) {
        // Runs from the agenda. It returns early for an offline player, a missing front or an
        // ended event. Players in the `noSalao` state are retried every second with no limit.
        ServerPlayer jogador = jogador(gj.uuid);
        if (jogador == null || gj.frente == null || encerrado) return;
        if (GarimpoServico.noSalao(jogador)) { agendar(agora + 1000, CHEGAR, gj.uuid); return; }
        ServerLevel espaco = GarimpoServico.nivel(servidor);
        if (espaco == null) return;
        GarimpoMapa.Doca doca = gj.frente.docaSegura(gj);
        if (doca == null) return;
        GarimpoMapa.Ponto chegada = doca.chegada().get(rnd.nextInt(doca.chegada().size()));
        GarimpoServico.soltarMarcaPvp(jogador);
        if (!EvJuntar.teleportar(jogador, espaco, chegada.x(), chegada.y(), chegada.z(), chegada.yaw(), 0)) {
            // The first six failed teleports retry after 500 ms each; the seventh failure gives
            // up. A player with delivered cargo stays registered as `FORA` so that cargo still
            // counts; otherwise all trace of them is removed.
            if (++gj.tentativasChegada <= 6) { agendar(agora + 500, CHEGAR, gj.uuid); return; }
            LOG.warn("Coleta {}: teleporte de {} recusado 6x; fica fora", id, gj.nome);
            if (gj.carga.totalRemessa() > 0) { gj.papel = GarimpoTipos.Papel.FORA; gj.tentativasChegada = 0; }
            else { gj.frente.membros.remove(gj.uuid); jogadores.remove(gj.uuid); }
            GarimpoServico.voltarDaAncora(jogador, portalDo(gj));
            return;
        }
        gj.tentativasChegada = 0;
        gj.seqGolpe = -1;
        // A failed instance join is only logged; the arrival goes on as if it had worked.
        if (!ChampionsInstanceService.join(jogador, gj.frente.instancia, false)) {
            LOG.warn("Coleta {}: join na instância {} falhou para {}", id, gj.frente.instancia, gj.nome);
        }
        ChampionsRegrasApi.vincular(gj.frente.contexto, List.of(gj.uuid), regras(gj.frente.nivel));
        gj.papel = GarimpoTipos.Papel.DENTRO;
        gj.desconectado = false;
        // Clears the per-stay state so dock, attack and exit timers from a previous stay cannot
        // leak into this one. The protective casca starts at arrival.
        gj.docaIdx = -1; gj.docaDesdeMs = 0; gj.docaParadoDesdeMs = 0; gj.ultimoAtaqueMs = 0; gj.ultimoDanoMs = 0;
        gj.chegaMs = agora; gj.foraOk = false; gj.saida[0] = 0; gj.saida[1] = 0;
        gj.cascaAteMs = agora + (long) (cfg.cascaSeg * 1000);
        gj.ux = Double.NaN;
        GarimpoServico.curar(jogador);
        // The map and the full front state go out before the arrival effect, so the client has the
        // front loaded when it plays the effect.
        GarimpoRede.enviar(jogador, gj.frente.mapa());
        GarimpoRede.enviar(jogador, gj.frente.completo());
        GarimpoRede.enviar(jogador, new GarimpoFxS2C("chegada", gj.frente.n,
                chegada.x(), chegada.y(), chegada.z(), gj.frente.nivel.cor, 1f, agora, 2400,
                GarimpoFxS2C.extra("doca", doca.idx(), "cascaMs", (long) (cfg.cascaSeg * 1000),
                        "primeira", gj.primeiraVez ? 1 : 0)));
        enviarTremor(jogador, gj.frente.n);
        gj.frente.marca(gj);
        cargaSuja(gj);
        enviarEstado(jogador, agora);
        int efetivo = cfg.bonusFimEfetivo();
        if (efetivo > 0) avisar(jogador, "garimpo.aviso.bonus_fim", BonusFim.rotulo(efetivo), 1, 6000);
        if (ouvindo("garimpo.entrou")) aviso("garimpo.entrou", gj,
                "frente", gj.frente.instancia, "tardio", "0");
    }

    /** Manda ao cliente a configuração do tremor, um pacote por som. */
    static void enviarTremor(ServerPlayer jogador, int frente) {
        // Sends one packet per configured sound; with no sounds configured nothing is sent. Every
        // packet carries the on flag and the intensity.
        GarimpoConfig.Geral cfg = GarimpoConfig.geral();
        for (var s : cfg.tremorSons.entrySet()) {
            GarimpoRede.enviar(jogador, new GarimpoFxS2C("tremor_cfg", frente, jogador.m_20185_(),
                    jogador.m_20186_(), jogador.m_20189_(), 0, 1f, System.currentTimeMillis(), 0,
                    GarimpoFxS2C.extra("on", cfg.tremorLigado ? 1 : 0,
                            "k", String.format(Locale.ROOT, "%.3f", cfg.tremorIntensidade),
                            "m", s.getKey(), "som", s.getValue())));
        }
    }

    static RegrasDeCombate regras(GarimpoNivel nivel) {
        // Only `poder` and `tetoPercent` from the level go into the rules JSON.
        JsonObject json = new JsonObject();
        json.addProperty("poder", nivel.poder);
        json.addProperty("tetoPercent", nivel.tetoPercent);
        return RegrasDeCombate.deJson(json);
    }

    // ============================ Quedas ============================

    void cair(GarimpoJogador gj, ServerPlayer vitima, ServerPlayer algoz, long agora) {
        GarimpoFrente frente = gj.frente;
        if (frente == null) return;
        // A killer counts only if registered in this event and on the same front as the victim;
        // otherwise the fall is treated as having no killer.
        GarimpoJogador matador = algoz == null ? null : jogadores.get(algoz.m_20148_());
        if (matador != null && matador.frente != frente) matador = null;
        int[] perdas;
        // A kill is a looter kill when `GarimpoRegras.saqueador` says so, based on the victim's
        // casca end time and the grace period. In that case the victim loses nothing (all seven
        // ore counts are 0) and the killer is marked for `saqueadorSeg`.
        boolean saque = matador != null && GarimpoRegras.saqueador(agora, gj.cascaAteMs,
                (long) (cfg.saqueadorGraca * 1000));
        if (saque) {
            // Abate de saqueador: a vítima não perde nada e o matador fica marcado.
            perdas = new int[7];
            matador.saqueadorAteMs = agora + (long) (cfg.saqueadorSeg * 1000);
            frente.marca(matador);
            ServerPlayer matadorJogador = jogador(matador.uuid);
            if (matadorJogador != null)
                frente.avisoJogador(matadorJogador, matador, "garimpo.aviso.saqueador", "", 2, 0);
            frente.fxFrente("saqueador", algoz.m_20185_(), algoz.m_20186_(), algoz.m_20189_(), 0xFF3B2F,
                    1f, (int) (cfg.saqueadorSeg * 1000),
                    GarimpoFxS2C.extra("uuid", matador.uuid));
        } else {
            // Abates repetidos do mesmo alvo dentro da janela reduzem a perda.
            int t = 0;
            if (matador != null) {
                // Kills of this same victim older than the window are dropped first, and `t`
                // counts those that remain. For example, two earlier kills inside the window give
                // `t` = 2, which `fatorMesmoAlvo` uses to scale down `perdaAoCair`.
                ArrayDeque<Long> deste = matador.abates.computeIfAbsent(gj.uuid, x -> new ArrayDeque<>());
                while (!deste.isEmpty() && agora - deste.peekFirst() > cfg.mesmoAlvoJanelaSeg * 1000) deste.pollFirst();
                t = deste.size();
                deste.addLast(agora);
            }
            double perda = gj.frente.nivel.perdaAoCair * GarimpoRegras.fatorMesmoAlvo(t, cfg.mesmoAlvo);
            perdas = gj.carga.cair(perda);
            // Only the share that `GarimpoRegras.recuperavel` allows is dropped as stones at the
            // victim's position.
            frente.soltarPedras(gj, GarimpoRegras.recuperavel(perdas, gj.frente.nivel.recuperavel),
                    vitima.m_20185_(), vitima.m_20186_(), vitima.m_20189_(), agora);
        }
        // A carried capsule is dropped at the victim's position. An index with no capsule behind
        // it is reset to -1.
        if (gj.capsula >= 0) {
            GarimpoFrente.CapSt cap = frente.capsulas.get(gj.capsula);
            if (cap != null) { cap.x = vitima.m_20185_(); cap.y = vitima.m_20186_(); cap.z = vitima.m_20189_(); frente.soltar(cap, gj, agora); }
            else gj.capsula = -1;
        }
        // The streak resets after `resetSeg` without falls, and the index stops at the last wait.
        // For example, with waits {3, 5, 8} the fifth fall in a row uses 8 s, so `reaparecerMs` =
        // now + 400 + 8000.
        if (agora - gj.ultimaQuedaMs > cfg.resetSeg * 1000) gj.quedasSeguidas = 0;
        int idx = Math.min(gj.quedasSeguidas, cfg.esperasSeg.length - 1);
        double espera = cfg.esperasSeg[idx];
        gj.quedasSeguidas++;
        gj.ultimaQuedaMs = agora;
        gj.quedas++;
        gj.papel = GarimpoTipos.Papel.ABATIDO;
        gj.reaparecerMs = agora + 400 + (long) (espera * 1000);
        gj.ultimoAtaqueMs = 0;
        gj.ultimoDanoMs = 0;
        gj.foraOk = false;
        gj.saida[0] = 0; gj.saida[1] = 0;
        StringBuilder lista = new StringBuilder();
        for (int m = 0; m < 7; m++) {
            if (perdas[m] <= 0) continue;
            if (lista.length() > 0) lista.append(',');
            lista.append(Minerio.de(m).chave).append(':').append(perdas[m]);
        }
        GarimpoRede.enviar(vitima, new GarimpoFxS2C("caiu", frente.n,
                vitima.m_20185_(), vitima.m_20186_(), vitima.m_20189_(), 0xFFFFFF, 1f, agora, 400,
                GarimpoFxS2C.extra("perdas", lista.toString(), "saque", saque ? 1 : 0)));
        StringBuilder msg = new StringBuilder();
        for (int m = 0; m < 7; m++) {
            if (perdas[m] <= 0) continue;
            if (msg.length() > 0) msg.append(" · ");
            msg.append('−').append(perdas[m]).append(' ').append(Minerio.de(m).chave);
        }
        if (msg.length() == 0) frente.avisoJogador(vitima, gj, "garimpo.aviso.caiu_sem_perda", "", 2, 0);
        else frente.avisoJogador(vitima, gj, "garimpo.aviso.caiu", msg.toString(), 2, 0);
        cargaSuja(gj);
        frente.marca(gj);
        stats.quedas++;
        if (ouvindo("garimpo.caiu")) aviso("garimpo.caiu", gj,
                "matador", matador == null ? "" : matador.uuid.toString(),
                "perdas", lista.toString(), "saqueador", saque ? "1" : "0");
        // The rescue runs 400 ms from now, matching the extra 400 ms already added to
        // `reaparecerMs`.
        agendar(agora + 400, RESGATE, gj.uuid);
        enviarEstado(vitima, agora);
    }

    /** Leva o jogador para o chão da doca. */
    void resgatar(GarimpoJogador gj, ServerPlayer jogador) {
        // Unlike `levarParaDoca`, this always uses the dock's first landing point and does not
        // heal, freeze or schedule anything.
        if (gj.frente == null) return;
        GarimpoMapa.Doca doca = gj.frente.docaSegura(gj);
        ServerLevel espaco = GarimpoServico.nivel(servidor);
        if (doca == null || espaco == null) return;
        GarimpoMapa.Ponto onde = doca.chegada().get(0);
        GarimpoServico.soltarMarcaPvp(jogador);
        EvJuntar.teleportar(jogador, espaco, onde.x(), onde.y(), onde.z(), onde.yaw(), 0);
        jogador.f_19789_ = 0;
    }

    /**
     * Teleports the player to a random landing point of a safe dock and heals them. With
     * `comAnimacao`, the player stays frozen until `reaparecerMs`, when `VOLTAR_DA_QUEDA` releases
     * them.
     */
    private void levarParaDoca(GarimpoJogador gj, long agora, boolean comAnimacao) {
        ServerPlayer jogador = jogador(gj.uuid);
        if (jogador == null || gj.frente == null) return;
        GarimpoMapa.Doca doca = gj.frente.docaSegura(gj);
        ServerLevel espaco = GarimpoServico.nivel(servidor);
        if (doca == null || espaco == null) return;
        GarimpoMapa.Ponto onde = doca.chegada().get(rnd.nextInt(doca.chegada().size()));
        GarimpoServico.soltarMarcaPvp(jogador);
        EvJuntar.teleportar(jogador, espaco, onde.x(), onde.y(), onde.z(), onde.yaw(), 0);
        GarimpoServico.curar(jogador);
        if (comAnimacao) {
            ChampionsRegrasApi.congelar(gj.uuid, true);
            GarimpoRede.enviar(jogador, new GarimpoFxS2C("resgate", gj.frente.n,
                    onde.x(), onde.y(), onde.z(), gj.frente.nivel.cor, 1f, agora, 1200,
                    GarimpoFxS2C.extra("doca", doca.idx(), "esperaMs", Math.max(0, gj.reaparecerMs - agora))));
            agendar(gj.reaparecerMs, VOLTAR_DA_QUEDA, gj.uuid);
        }
    }

    private void voltarDaQueda(GarimpoJogador gj, long agora) {
        // The player is unfrozen before the role check, so a player whose role changed meanwhile
        // is still released.
        ChampionsRegrasApi.congelar(gj.uuid, false);
        if (gj.papel != GarimpoTipos.Papel.ABATIDO) return;
        gj.papel = GarimpoTipos.Papel.DENTRO;
        gj.reaparecerMs = 0;
        // The casca restarts on return, just as on arrival.
        gj.cascaAteMs = agora + (long) (cfg.cascaSeg * 1000); // volta com a casca de proteção
        if (gj.frente != null) gj.frente.marca(gj);
        ServerPlayer jogador = jogador(gj.uuid);
        if (jogador != null) { GarimpoServico.curar(jogador); enviarEstado(jogador, agora); }
        cargaSuja(gj);
    }

    // ============================ Saída ============================

    /** Tira o jogador do evento; fora do fim ele perde a carga e não volta mais a este evento. */
    void sairDoEvento(GarimpoJogador gj, ServerPlayer jogador, boolean resultadoDireto, String conta) {
        long agora = System.currentTimeMillis();
        // Repeated calls are ignored once the exit has started, so a player is never sent out
        // twice.
        if (gj.papel == GarimpoTipos.Papel.SAINDO || gj.papel == GarimpoTipos.Papel.FORA) return;
        if (ouvindo("garimpo.saida")) aviso("garimpo.saida", gj, "frente",
                gj.frente == null ? "" : gj.frente.instancia, "modo", conta == null ? "" : conta,
                "fim", resultadoDireto ? "1" : "0",
                "remessa", gj.carga.totalRemessa(), "carga", gj.carga.totalCarga());
        // Leaving before the end drops the carried cargo and blocks coming back to this event. It
        // also flags the partial saves as dirty and sends the partial result, quoting the
        // delivered total that remains.
        if (!resultadoDireto) {
            gj.carga.perderCarga();
            gj.saiuCedo = true; // não volta mais a este evento
            remessaSuja = true; // as parciais precisam ser regravadas
            if (jogador != null) {
                // Mostra o resultado parcial de quem saiu antes do fim.
                GarimpoRede.enviar(jogador, GarimpoPagamento.resultadoParcial(this, gj));
                if (gj.frente != null) gj.frente.avisoJogador(jogador, gj, "garimpo.aviso.saiu_parcial",
                        String.valueOf(gj.carga.totalRemessa()), 0, 0);
            }
        }
        if (gj.capsula >= 0 && gj.frente != null) {
            GarimpoFrente.CapSt cap = gj.frente.capsulas.get(gj.capsula);
            if (cap != null) gj.frente.soltar(cap, gj, agora);
        }
        ChampionsRegrasApi.congelar(gj.uuid, false);
        gj.papel = GarimpoTipos.Papel.SAINDO;
        if (jogador != null) {
            GarimpoRede.enviar(jogador, new GarimpoFxS2C("saida", gj.frente == null ? 0 : gj.frente.n,
                    jogador.m_20185_(), jogador.m_20186_(), jogador.m_20189_(), 0xFFFFFF, 1f, agora, 1200,
                    GarimpoFxS2C.extra("teleporteMs", 1200)));
            enviarEstado(jogador, agora);
        }
        // The actual teleport happens 1200 ms later, matching the duration of the exit effect.
        agendar(agora + 1200, TELEPORTAR_SAIDA, gj.uuid);
    }

    /** Modo padrão: "fim" no fim do evento, senão "comando". */
    void sairDoEvento(GarimpoJogador gj, ServerPlayer jogador, boolean fimDoEvento) {
        sairDoEvento(gj, jogador, fimDoEvento, fimDoEvento ? "fim" : "comando");
    }

    /**
     * The role becomes `FORA` and the rules binding is removed even for an offline player. The
     * result screen is shown here only when the event has already ended.
     */
    private void teleportarSaida(GarimpoJogador gj) {
        ServerPlayer jogador = jogador(gj.uuid);
        if (gj.frente != null) ChampionsRegrasApi.removerJogador(gj.frente.contexto, gj.uuid);
        gj.papel = GarimpoTipos.Papel.FORA;
        if (jogador == null) return;
        ChampionsInstanceService.leave(jogador);
        GarimpoServico.lentidao(jogador, false);
        GarimpoServico.voltarDaAncora(jogador, portalDo(gj));
        enviarEstado(jogador, System.currentTimeMillis());
        if (encerrado) GarimpoPagamento.mostrarResultado(this, gj, jogador);
    }

    GarimpoPortal portalDo(GarimpoJogador gj) {
        // Returns the first portal of the player's level, or null when there is none. The null is
        // passed on to `voltarDaAncora`.
        for (GarimpoPortal portal : portais) if (portal.nivel.id.equals(gj.nivelId)) return portal;
        return null;
    }

    void desconectou(GarimpoJogador gj) {
        // Only players still on the front lose carried cargo and drop their capsule. The record
        // stays in `jogadores` so `reconectou` can decide later.
        long agora = System.currentTimeMillis();
        if (gj.naFrente()) {
            gj.carga.perderCarga();
            if (gj.capsula >= 0 && gj.frente != null) {
                GarimpoFrente.CapSt cap = gj.frente.capsulas.get(gj.capsula);
                if (cap != null) gj.frente.soltar(cap, gj, agora);
            }
        }
        ChampionsRegrasApi.congelar(gj.uuid, false);
        gj.desconectado = true;
    }

    /** Reconexão: volta para a frente se ainda puder; senão fica fora. */
    void reconectou(GarimpoJogador gj, ServerPlayer jogador, long agora) {
        gj.desconectado = false;
        // Back to the front after 200 ms if `Reentrada.voltaNaReconexao` allows it. Otherwise the
        // player ends up `FORA` at the anchor, and sees the result if the event has ended.
        if (Reentrada.voltaNaReconexao(gj.frente != null, fase.dentro(), encerrado,
                gj.saiuCedo, gj.papel, entradaAberta(agora))) {
            gj.papel = GarimpoTipos.Papel.CHEGANDO;
            gj.tentativasChegada = 0;
            agendar(agora + 200, CHEGAR, gj.uuid);
        } else {
            // Saiu cedo, evento acabou ou já foi embora: não reentra, limpa o vínculo e,
            // se o evento terminou, mostra o resultado.
            if (gj.frente != null && gj.papel != GarimpoTipos.Papel.FORA) ChampionsRegrasApi.removerJogador(gj.frente.contexto, gj.uuid);
            gj.papel = GarimpoTipos.Papel.FORA;
            GarimpoServico.voltarDaAncora(jogador, portalDo(gj));
            if (encerrado) GarimpoPagamento.mostrarResultado(this, gj, jogador);
        }
    }

    // ============================ Fim ============================

    private void fechar(long agora) {
        // The order matters. Carried cargo is dropped and the end bonus decided before
        // `GarimpoPagamento.fechar` pays. Remaining players are then sent out with
        // `resultadoDireto` true, so they lose nothing more and later see the result in
        // `teleportarSaida`. Players already `FORA` see it in the second loop.
        if (encerrado) return;
        encerrado = true;
        for (GarimpoPortal portal : portais) portal.estado = 3;
        fxPortais("portal_pop", true);
        for (List<GarimpoFrente> lista : frentes.values()) for (GarimpoFrente frente : lista) frente.encerrarObjetos();
        // Everything still carried, including by players who are offline, is lost before payment.
        for (GarimpoJogador gj : jogadores.values()) gj.carga.perderCarga();
        int efetivo = cfg.bonusFimEfetivo();
        for (GarimpoJogador gj : jogadores.values()) GarimpoPagamento.decidirBonusFim(gj, efetivo, cancelado, jogador(gj.uuid) != null);
        GarimpoPagamento.fechar(this);
        for (GarimpoJogador gj : new ArrayList<>(jogadores.values())) {
            if (gj.papel == GarimpoTipos.Papel.FORA || gj.papel == GarimpoTipos.Papel.SAINDO) continue;
            ServerPlayer jogador = jogador(gj.uuid);
            if (jogador == null) continue;
            sairDoEvento(gj, jogador, true);
        }
        for (GarimpoJogador gj : jogadores.values()) {
            if (gj.papel != GarimpoTipos.Papel.FORA) continue;
            ServerPlayer jogador = jogador(gj.uuid);
            if (jogador != null) GarimpoPagamento.mostrarResultado(this, gj, jogador);
        }
        chatGlobal(cancelado ? "garimpo.chat.cancelado"
                : teste && !pagarNoTeste ? "garimpo.chat.terminou_teste" : "garimpo.chat.terminou");
        if (ouvindo("garimpo.terminou")) aviso("garimpo.terminou", null,
                "jogadores", jogadores.size(), "cancelado", cancelado ? "1" : "0",
                "motivo", motivoCancelado);
    }

    void desmontar() {
        // Every member is unfrozen, but only those still in the event dimension are moved out and
        // returned to their anchor. Then each front's rules are unbound and its instance
        // destroyed.
        for (List<GarimpoFrente> lista : frentes.values()) {
            for (GarimpoFrente frente : lista) {
                for (GarimpoJogador gj : frente.membros.values()) {
                    ServerPlayer jogador = jogador(gj.uuid);
                    ChampionsRegrasApi.congelar(gj.uuid, false);
                    if (jogador == null || !GarimpoServico.naDimensao(jogador)) continue;
                    ChampionsInstanceService.leave(jogador);
                    GarimpoServico.voltarDaAncora(jogador, portalDo(gj));
                }
                ChampionsRegrasApi.desvincular(frente.contexto);
                ChampionsInstanceService.destroy(servidor, frente.instancia);
            }
        }
        ServerLevel espaco = GarimpoServico.espaco(servidor);
        if (espaco != null) {
            for (ServerPlayer jogador : espaco.m_6907_()) {
                for (GarimpoPortal portal : portais) portal.tirarRadar(jogador);
                // Sending the empty list, together with removing the radar, makes the portals
                // disappear on clients.
                GarimpoRede.enviar(jogador, new GarimpoPortaisS2C(List.of())); // lista vazia: os portais somem
            }
        }
        if (!reserva.isEmpty()) AgendaEventos.liberar(reserva);
        // `fase` is set directly, so the final state broadcast carries an empty event id.
        fase = GarimpoFase.DESLIGADO;
        for (ServerPlayer jogador : servidor.m_6846_().m_11314_()) enviarEstado(jogador, System.currentTimeMillis());
    }

    // ============================ Cancelar ============================

    void cancelar(String motivo) {
        // Only the first call counts. It records the time and reason, and `passo` does the rest on
        // the next tick.
        if (cancelado) return;
        cancelado = true;
        canceladoEmMs = System.currentTimeMillis();
        motivoCancelado = motivo == null ? "" : motivo;
    }

    // ============================ Agenda ============================

    private void agendar(long quando, int tipo, UUID uuid) {
        // The UUID is split into two longs so the whole entry fits in one `long` array.
        agenda.add(new long[]{quando, tipo, uuid.getMostSignificantBits(), uuid.getLeastSignificantBits()});
    }

    /**
     * Each item present at the start is polled exactly once. Items not yet due, and anything
     * beyond eight jobs in one tick, go back to the tail. Jobs for unregistered players are
     * dropped. `CHEGAR` and `RESGATE` also check the role, so stale jobs do nothing.
     */
    private void processarAgenda(long agora) {
        if (agenda.isEmpty()) return;
        int total = agenda.size();
        int feitos = 0;
        for (int i = 0; i < total; i++) {
            long[] item = agenda.pollFirst();
            if (item == null) break;
            if (item[0] > agora || feitos >= 8) { agenda.addLast(item); continue; }
            feitos++;
            GarimpoJogador gj = jogadores.get(new UUID(item[2], item[3]));
            if (gj == null) continue;
            switch ((int) item[1]) {
                case CHEGAR -> { if (gj.papel == GarimpoTipos.Papel.CHEGANDO) chegar(gj, agora); }
                case TELEPORTAR_SAIDA -> teleportarSaida(gj);
                case RESGATE -> { if (gj.papel == GarimpoTipos.Papel.ABATIDO) levarParaDoca(gj, agora, true); }
                case VOLTAR_DA_QUEDA -> voltarDaQueda(gj, agora);
            }
        }
    }

    // ============================ Rede ============================

    void enviarEstados(long agora) {
        for (ServerPlayer jogador : servidor.m_6846_().m_11314_()) {
            GarimpoJogador gj = jogadores.get(jogador.m_20148_());
            // `&&` binds first: the state goes to registered players who are not `FORA`, or to
            // anyone currently in the portal dimension.
            if (gj != null && gj.papel != GarimpoTipos.Papel.FORA || GarimpoServico.noEspaco(jogador)) {
                enviarEstado(jogador, agora);
            }
        }
    }

    /**
     * The flags are bits: 1 PvP phase; 2 truce, arrival or outside phases; 4 reduced mode; 8
     * first-timer cards not yet seen; 16 entry open or portals coming; 32 own level has a portal
     * without quorum; 64 no band. For example, a PvP phase in reduced mode with entry open sends 1
     * | 4 | 16 = 21.
     */
    void enviarEstado(ServerPlayer jogador, long agora) {
        GarimpoJogador gj = jogadores.get(jogador.m_20148_());
        // Unregistered players are described by their current band, so the client can show their
        // level before they enter.
        String nivelId = gj != null ? gj.nivelId : GarimpoServico.faixa(jogador);
        GarimpoNivel nivel = GarimpoConfig.nivel(nivelId);
        int flags = 0;
        if (fase.pvp()) flags |= 1;
        if (fase == GarimpoFase.TREGUA || fase == GarimpoFase.CHEGADA || !fase.dentro()) flags |= 2;
        if (reduzido) flags |= 4;
        if (gj != null && gj.primeiraVez && !gj.cartoesVistos) flags |= 8;
        // Entrada aberta agora ou portais a caminho.
        if (entradaAberta(agora) || fase == GarimpoFase.PORTAIS || fase == GarimpoFase.SINAL) flags |= 16;
        boolean temPortal = false, semQ = false;
        for (GarimpoPortal portal : portais) {
            if (portal.nivel.id.equals(nivelId)) { temPortal = true; if (!portal.quorum) semQ = true; }
        }
        if (temPortal && semQ) flags |= 32; // portal do nível sem quórum
        if (nivelId.isEmpty()) flags |= 64; // jogador sem faixa
        GarimpoTipos.Batida batida = batida(agora);
        long batidaMs = batidaMs(batida);
        // Encerrado antes da fase FIM: o cliente já recebe FIM.
        GarimpoFase faseNet = encerrado && fase.ordinal() < GarimpoFase.FIM.ordinal() ? GarimpoFase.FIM : fase;
        GarimpoRede.enviar(jogador, new GarimpoEstadoS2C(1, fase == GarimpoFase.DESLIGADO ? "" : id,
                faseNet.ordinal(), agora, inicioMs, faseFimMs(), fimMs(),
                nivel == null ? "" : nivel.id, nivel == null ? 0 : nivel.ordem, nivel == null ? 0 : nivel.cor,
                nivel == null ? "" : nivel.nomeLang, nivel == null ? "" : nivel.faixaLang,
                gj == null || gj.frente == null ? 0 : gj.frente.n,
                gj == null ? (noAnelDeAlgum(jogador) ? GarimpoTipos.Papel.NO_ANEL.ordinal()
                        : GarimpoTipos.Papel.FORA.ordinal()) : gj.papel.ordinal(),
                batida.ordinal(), batidaMs, flags,
                gj == null || gj.frente == null ? 0 : gj.frente.ativosNaFrente(),
                gj == null ? 0 : gj.cascaAteMs, gj == null ? 0 : gj.reaparecerMs,
                gj == null ? "" : gj.grupo,
                nivel == null ? "" : nivel.ambiente));
    }

    /** Próximo marco do relógio, conforme a fase atual. */
    private GarimpoTipos.Batida batida(long agora) {
        double t = tempoS(agora);
        GarimpoRegras.Tempos ts = tempos;
        return switch (fase) {
            case SINAL -> GarimpoTipos.Batida.PORTAIS_ABREM;
            case PORTAIS -> GarimpoTipos.Batida.PUXADA;
            case CHEGADA, TREGUA -> GarimpoTipos.Batida.PVP_LIGA;
            case SUPERFICIE -> GarimpoTipos.Batida.EXTRATORAS;
            // During `VEIOS_FUNDOS`, the next milestone switches from the wave to Katchin once
            // Katchin is 150 s or less away.
            case VEIOS_FUNDOS -> t >= ts.katchinSeg() - 150 ? GarimpoTipos.Batida.KATCHIN : GarimpoTipos.Batida.ONDA_VEIOS;
            case KATCHIN -> GarimpoTipos.Batida.KATCHIN_FECHA;
            case ERUPCAO -> t < ts.entradaFechaSeg() ? GarimpoTipos.Batida.ENTRADA_FECHA : GarimpoTipos.Batida.DESABAMENTO;
            case DESABAMENTO -> GarimpoTipos.Batida.ULTIMA_REMESSA;
            case ULTIMA_REMESSA -> GarimpoTipos.Batida.FIM;
            default -> GarimpoTipos.Batida.NENHUMA;
        };
    }

    private long batidaMs(GarimpoTipos.Batida batida) {
        GarimpoRegras.Tempos t = tempos;
        return switch (batida) {
            case PORTAIS_ABREM -> inicioMs - t.portaisSeg() * 1000L;
            case PUXADA -> inicioMs;
            case PVP_LIGA -> inicioMs + t.treguaSeg() * 1000L;
            case EXTRATORAS -> inicioMs + t.extratorasSeg() * 1000L;
            // The earliest positive `proximaOndaMs` across all fronts, or 0 when no front has a
            // wave scheduled.
            case ONDA_VEIOS -> {
                long menor = Long.MAX_VALUE;
                for (List<GarimpoFrente> lista : frentes.values()) {
                    for (GarimpoFrente frente : lista) {
                        if (frente.proximaOndaMs > 0) menor = Math.min(menor, frente.proximaOndaMs);
                    }
                }
                yield menor == Long.MAX_VALUE ? 0L : menor;
            }
            case KATCHIN -> inicioMs + t.katchinSeg() * 1000L;
            case KATCHIN_FECHA -> inicioMs + (t.katchinSeg() + t.katchinAbertoSeg()) * 1000L;
            case ENTRADA_FECHA -> inicioMs + t.entradaFechaSeg() * 1000L;
            case DESABAMENTO -> inicioMs + t.desabamentoSeg() * 1000L;
            case ULTIMA_REMESSA -> inicioMs + t.ultimaRemessaSeg() * 1000L;
            case FIM -> inicioMs + t.fimSeg() * 1000L;
            default -> 0L;
        };
    }

    void enviarCargas(long agora, boolean forcar) {
        if (cargaSuja.isEmpty()) return;
        // `Math.max` returns a double, so this is not integer division; the cast truncates. For
        // example, `cargaHz` 4 gives 250 ms and 3 gives 333 ms, and rates below 0.5 are clamped to
        // 2000 ms.
        long periodo = (long) (1000 / Math.max(0.5, cfg.cargaHz));
        Iterator<UUID> it = cargaSuja.iterator();
        while (it.hasNext()) {
            UUID uuid = it.next();
            GarimpoJogador gj = jogadores.get(uuid);
            // Entries for players without a front are dropped. Offline players are dropped without
            // updating `ultimaCarga`.
            if (gj == null || gj.frente == null) { it.remove(); continue; }
            long desde = ultimaCarga.getOrDefault(uuid, 0L);
            if (!forcar && agora - desde < periodo) continue; // fica suja: sai no envio seguinte
            ServerPlayer jogador = jogador(uuid);
            it.remove();
            if (jogador == null) continue;
            ultimaCarga.put(uuid, agora);
            GarimpoRede.enviar(jogador, gj.frente.carga(gj, jogador, agora));
        }
    }

    // ============================ Mensagens ============================

    void chatGlobal(String chave, Object... args) {
        // Sent to every online player, whether or not they take part.
        Component msg = GarimpoTextos.c(chave, args);
        for (ServerPlayer jogador : servidor.m_6846_().m_11314_()) jogador.m_213846_(msg);
    }

    void avisoTodos(String chave, String texto, int tipo) {
        // Only players on a front receive it, with a fixed display time of 4500 ms. `conferir` is
        // called with the key and the count that `GarimpoTextos.contar` gives for the text.
        GarimpoTextos.conferir(chave, GarimpoTextos.contar(texto));
        GarimpoAvisoS2C pacote = new GarimpoAvisoS2C(chave, texto, tipo, 4500);
        for (GarimpoJogador gj : jogadores.values()) {
            if (!gj.naFrente()) continue;
            ServerPlayer jogador = jogador(gj.uuid);
            if (jogador != null) GarimpoRede.enviar(jogador, pacote);
        }
    }

    void avisar(ServerPlayer jogador, String chave, String texto, int tipo, int ms) {
        GarimpoTextos.conferir(chave, GarimpoTextos.contar(texto));
        GarimpoRede.enviar(jogador, new GarimpoAvisoS2C(chave, texto, tipo, ms));
    }

    // ============================ Dinheiro ============================

    /** Pagamento: conta com idade mínima e limite de jogadores pagos por IP. */
    boolean podeReceber(GarimpoJogador gj) {
        // In test mode, the payment flag alone decides. Otherwise the account must pass the age
        // and play-time check, and then the per-IP limit applies unless the IP is empty or
        // ignored.
        if (teste) return pagarNoTeste;
        if (!GarimpoRegras.contaOk(System.currentTimeMillis(), gj.primeiroLoginMs, gj.jogadoMs,
                cfg.contaMinDias, cfg.contaMinHoras)) return false;
        if (!gj.ip.isEmpty() && !GarimpoRegras.ipIgnorado(gj.ip, cfg.ipsIgnorados)) {
            int mesmoIp = 0;
            for (GarimpoJogador outro : jogadores.values()) {
                // Relies on insertion order: only players who entered earlier count. With
                // `maxPorIp` 2, the third entrant from one IP finds 2 earlier matches and is
                // refused.
                if (outro == gj) break; // só os que entraram antes
                if (gj.ip.equals(outro.ip)) mesmoIp++;
            }
            return mesmoIp < cfg.maxPorIp;
        }
        return true;
    }

    // ============================ Status ============================

    String status() {
        // Multi-line admin summary: a header line with test mode, phase, elapsed seconds and
        // reduced mode, then one line per portal and one per front.
        long agora = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder();
        sb.append("Coleta ").append(id).append(teste ? " (TESTE" + (pagarNoTeste ? ", paga" : ", sem pagar") + ")" : "")
                .append(" fase=").append(fase).append(" t=").append(Math.round(tempoS(agora))).append("s")
                .append(reduzido ? " MODO REDUZIDO" : "")
                .append(" jogadores=").append(jogadores.size()).append('\n');
        for (GarimpoPortal portal : portais) {
            sb.append("  portal ").append(portal.id).append(" ").append(portal.nivel.id)
                    .append(" @").append(Math.round(portal.x)).append(',').append(Math.round(portal.y))
                    .append(',').append(Math.round(portal.z)).append(" estado=").append(portal.estado)
                    .append(" noAnel=").append(portal.noAnel.size()).append(portal.quorum ? "" : " SEM QUÓRUM")
                    .append('\n');
        }
        for (Map.Entry<String, List<GarimpoFrente>> entrada : frentes.entrySet()) {
            for (GarimpoFrente f : entrada.getValue()) {
                int veiosAbertos = 0;
                for (GarimpoFrente.VeioSt veio : f.veios) if (veio != null) veiosAbertos++;
                sb.append("  frente ").append(f.instancia).append(" membros=").append(f.ativosNaFrente())
                        .append('/').append(f.membros.size()).append(" veios=").append(veiosAbertos)
                        .append(" cápsulas=").append(f.capsulas.size()).append(" pedras=").append(f.pedras.size())
                        .append(" katchin=").append(f.katEstado);
                for (GarimpoFrente.ExtSt ext : f.ext) {
                    // Extractors are labelled by letter from their index (0 is A, 1 is B), with
                    // the capsule owner in parentheses when there is one.
                    sb.append(" ").append((char) ('A' + ext.idx)).append('=').append(ext.estado)
                            .append(ext.cap.dono.isEmpty() ? "" : "(" + ext.cap.dono + ")");
                }
                sb.append('\n');
            }
        }
        return sb.toString();
    }
}
