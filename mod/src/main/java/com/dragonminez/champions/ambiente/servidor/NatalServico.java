/*
 * Runs the server side of the Christmas ambience, whose state is a NatalEstado kept inside
 * AmbienteConfig and reached only through cfg(). tick() advances that state through AGUARDANDO,
 * TRANSFORMANDO, PRE_EVENTO and ZERADO. It starts a transformation from the show's GEADA stage,
 * read from the show API, or from a backup date. Every admin action edits the state and ends in
 * mudou(), which saves, sends the state as JSON to all players and retransmits the counter. The
 * static fields hold throttling and show-tracking memory shared by these paths; limpar() resets
 * them. alinhar() and procurar() check or locate the spawn origin and rotation against block
 * probes read from sondas.json.
 */
package com.dragonminez.champions.ambiente.servidor;

import com.dragonminez.champions.ambiente.comum.NatalAlinharCalc;
import com.dragonminez.champions.ambiente.comum.NatalContagemCalc;
import com.dragonminez.champions.ambiente.comum.NatalDegrausCalc.Degrau;
import com.dragonminez.champions.ambiente.comum.NatalEstado;
import com.dragonminez.champions.ambiente.comum.NatalEstado.Fase;
import com.dragonminez.champions.ambiente.comum.NatalGiro;
import com.dragonminez.champions.ambiente.comum.NatalPlacaCalc;
import com.dragonminez.champions.ambiente.comum.NatalShowCalc;
import com.dragonminez.champions.ambiente.rede.AmbienteNatalS2C;
import com.dragonminez.common.network.NetworkHandler;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Has only static members and a private constructor, so it is never instantiated; the Christmas
 * state itself lives in the config, not here.
 */
public final class NatalServico {

    private NatalServico() {
    }

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Wall-clock millis when the next periodic broadcast is due; enviarTodos moves it 60 s ahead,
     * so any broadcast, including those from mudou, postpones the periodic one.
     */
    private static long proximoEnvio;
    /**
     * Wall-clock millis of the last save; registrarNivel uses it to save a rising level at most
     * once per 5 minutes unless a new step begins.
     */
    private static long ultimaGravacao;
    /**
     * Wall-clock millis of the last full tick, used to run the phase logic at most once per 1000
     * ms.
     */
    private static long ultimoSegundo;
    /**
     * Id of the last step seen by registrarNivel; -1 means none yet, so the next step counts as
     * new but is not logged as "begins".
     */
    private static int ultimoDegrau = -1;
    /**
     * Set while waiting and the show is in a SHOW stage; it lets EPILOGO count as having reached
     * the geada. comecar and reiniciar clear it.
     */
    private static boolean viuShow;
    /**
     * Show-time start (vero minus the block time) of the geada that last started a transformation;
     * geadaAoVivo rejects a geada starting within 5 s of it, so one geada cannot start two
     * transformations.
     */
    private static long geadaUsada;
    /**
     * Seconds into the geada block during which it still counts as live; past 600 s geadaAoVivo
     * returns false.
     */
    static final double GEADA_MAX_S = 600.0;

    /**
     * Lazily creates and normalizes the state when the config has none; callers mutate the
     * returned object in place and persist it through mudou or AmbienteConfig.salvar.
     */
    static NatalEstado cfg() {
        AmbienteConfig cfg = AmbienteConfig.get();
        if (cfg.natal == null) {
            cfg.natal = new NatalEstado();
            cfg.natal.normalizar();
        }
        return cfg.natal;
    }

    /**
     * Phase decisions use this show clock, while tick throttling and save timers use
     * System.currentTimeMillis; if the show's service throws or cannot be linked, the system clock
     * is used instead.
     */
    public static long agora() {
        try {
            return com.dragonminez.champions.colheita.servidor.AmanhecerServico.agora();
        } catch (RuntimeException | LinkageError e) {
            return System.currentTimeMillis();
        }
    }

    /**
     * Resets only the static memory to its startup values; the persisted NatalEstado is left as it
     * is.
     */
    static void limpar() {
        proximoEnvio = 0;
        ultimaGravacao = 0;
        ultimoSegundo = 0;
        ultimoDegrau = -1;
        viuShow = false;
        geadaUsada = 0;
        avisouPlaca = "";
        abertoVisto = 0;
    }

    /**
     * Carries the full state as JSON together with the current show-clock time from agora().
     */
    public static AmbienteNatalS2C pacote() {
        return new AmbienteNatalS2C(GSON.toJson(cfg()), agora());
    }

    /**
     * A null player is ignored rather than sent to.
     */
    public static void enviar(ServerPlayer jogador) {
        if (jogador != null) {
            NetworkHandler.sendToPlayer(pacote(), jogador);
        }
    }

    public static void enviarTodos(MinecraftServer servidor) {
        if (servidor == null) return;
        AmbienteNatalS2C pacote = pacote();
        // One packet is built and reused for every player in the server's list, so all players
        // receive the same snapshot.
        for (ServerPlayer jogador : servidor.m_6846_().m_11314_()) {
            NetworkHandler.sendToPlayer(pacote, jogador);
        }
        proximoEnvio = System.currentTimeMillis() + 60000L;
    }

    /**
     * Every admin action ends here: save first, record the save time, then broadcast the state,
     * then retransmit the shared counter.
     */
    static void mudou(MinecraftServer servidor) {
        AmbienteConfig.salvar();
        ultimaGravacao = System.currentTimeMillis();
        enviarTodos(servidor);
        AmbienteServico.transmitirContador(servidor);
    }

    // ------------------------------------------------------------------
    // TICK: 1x por segundo
    // ------------------------------------------------------------------

    static void tick(MinecraftServer servidor) {
        // Throttle: when under 1000 ms have passed, only the periodic broadcast check runs; calls
        // at 0 ms and 400 ms run the phase logic once.
        long agora = System.currentTimeMillis();
        if (agora - ultimoSegundo < 1000L) {
            if (agora >= proximoEnvio) enviarTodos(servidor);
            return;
        }
        ultimoSegundo = agora;
        NatalEstado c = cfg();
        long vero = agora();
        // When the API fails the stage is "", which is not in SHOW and matches no stage, so only
        // the backup date can start the transformation.
        String etapa = etapaDoShow();

        // Runs before the phase is read, so a VOLTAR reset to AGUARDANDO takes effect in this same
        // tick.
        prepararParaOShow(servidor, c, etapa, vero);

        /* O gatilho é a etapa do show: o Natal começa quando o show chega
         * na geada (ou no epílogo, se o show foi visto). Se o show não
         * rodar, a data de reserva começa a transformação. */
        Fase fase = c.faseEnum();
        // In GEADA the block time must be inside the live window and belong to a new geada; in
        // EPILOGO the show must have been seen while waiting; any other stage gives false.
        boolean chegouNaGeada = "GEADA".equals(etapa)
                ? geadaAoVivo(vero)
                : "EPILOGO".equals(etapa) && viuShow;
        // GEADA is in SHOW, so this also sets viuShow on the geada tick itself, but comecar clears
        // it again when the transformation starts.
        if (fase == Fase.AGUARDANDO && SHOW.contains(etapa)) {
            viuShow = true;
        }

        switch (fase) {
            case AGUARDANDO -> {
                if (chegouNaGeada) {
                    comecarPeloShow(servidor, c, etapa, vero);
                } else if (c.dataReservaMs > 0 && vero >= c.dataReservaMs) {
                    AmbienteConfig.LOG.info("[Natal] the show did not run: the backup date starts the transformation");
                    comecar(servidor, c, c.dataReservaMs, "manual");
                }
            }
            case TRANSFORMANDO -> {
                // Example: a start at 1,000,000 ms with duracaoSegundos 90 ends at 1,090,000 ms;
                // fractional milliseconds are truncated by the cast.
                long fim = c.inicioTransformacaoMs + (long) (c.duracaoSegundos * 1000);
                if (vero >= fim) {
                    // The landing phase depends on whether the event date has already passed when
                    // the transformation ends.
                    c.fase = (vero >= c.eventoMs ? Fase.ZERADO : Fase.PRE_EVENTO).name();
                    AmbienteConfig.LOG.info("[Natal] the transformation ended: {}", c.fase);
                    mudou(servidor);
                }
            }
            case PRE_EVENTO -> {
                // Runs on every full tick of PRE_EVENTO, keeping the maximum level and step
                // tracking current.
                registrarNivel(servidor, c, vero);
                if (vero >= c.eventoMs) {
                    c.fase = Fase.ZERADO.name();
                    AmbienteConfig.LOG.info("[Natal] the event's date passed: ZERADO (the final state stays)");
                    mudou(servidor);
                } else if (c.repetirNoShow && "GEADA".equals(etapa) && chegouNaGeada) {
                    comecarPeloShow(servidor, c, etapa, vero);
                }
            }
            case ZERADO -> {
                // Leaves ZERADO when the event date is again in the future, for example after
                // data() sets a later date.
                if (vero < c.eventoMs) {
                    c.fase = Fase.PRE_EVENTO.name();
                    mudou(servidor);
                }
            }
            default -> { }
        }

        // The periodic rebroadcast also runs at the end of a full tick.
        if (agora >= proximoEnvio) enviarTodos(servidor);
    }

    /** T0 do show; 0 quando a API não responde. */
    static long t0DoShow() {
        try {
            return com.dragonminez.champions.colheita.api.ChampionsAmanhecerApi.t0Ms();
        } catch (RuntimeException | LinkageError e) {
            return 0;
        }
    }

    /**
     * Collects the current state and show inputs for NatalShowCalc.decidir; here VOLTAR triggers
     * the reset in prepararParaOShow and NADA means avisoParaOShow has nothing to report.
     */
    static NatalShowCalc.Acao acaoParaOShow(NatalEstado c, String etapa, long vero) {
        return NatalShowCalc.decidir(
                c.faseEnum(), c.ativo, c.prepararNoShow, c.repetirNoShow,
                SHOW.contains(etapa), c.origemTransformacao, c.inicioTransformacaoMs,
                t0DoShow(), vero, c.eventoMs);
    }

    /** Um show começando com o Natal num estado de teste: volta a
     * AGUARDANDO e avisa no log e no chat dos operadores. */
    static void prepararParaOShow(MinecraftServer servidor, NatalEstado c, String etapa, long vero) {
        // Anything but VOLTAR leaves the state untouched.
        if (acaoParaOShow(c, etapa, vero) != NatalShowCalc.Acao.VOLTAR) return;
        String faseTxt = c.faseEnum().name();
        AmbienteConfig.LOG.warn("[Natal] the show is live ({}) but the Christmas was in {} from an earlier test (transformation at {}, show T0 {}): back to AGUARDANDO so the geada transforms it",
                etapa, faseTxt, c.inicioTransformacaoMs, t0DoShow());
        // reiniciar ends in mudou, so the reset is saved and broadcast before the chat notice goes
        // out.
        reiniciar(servidor);
        if (servidor != null) {
            MutableComponent msg = Component.m_237113_(
                    "§b[Natal] §fo show começou com o Natal em " + faseTxt + " (de um teste): voltou a AGUARDANDO sozinho; a geada transforma. (/natalambiente preparar off desliga isto)");
            for (ServerPlayer jogador : servidor.m_6846_().m_11314_()) {
                // Only players passing the check with level 2, the operators, get the chat notice;
                // the log line is written regardless.
                if (jogador.m_20310_(2)) {
                    jogador.m_213846_(msg);
                }
            }
        }
    }

    /** Aviso de um show prestes a começar sem o Natal pronto; "" quando
     * não há nada a avisar. */
    public static String avisoParaOShow() {
        // Returns "" when decidir gives NADA; otherwise the message is picked in order: DESLIGADO,
        // then a transformation from an earlier show without repetition, then depending on
        // prepararNoShow.
        NatalEstado c = cfg();
        long vero = agora();
        if (acaoParaOShow(c, etapaDoShow(), vero) == NatalShowCalc.Acao.NADA) {
            return "";
        }
        String faseTxt = c.faseEnum().name();
        if (c.faseEnum() == Fase.DESLIGADO) {
            return "Natal na fase DESLIGADO: o show NÃO vai transformar o Natal. /natalambiente reiniciar o deixa pronto (AGUARDANDO).";
        }
        // A null origin is treated as "" so the prefix test cannot throw.
        String origem = c.origemTransformacao == null ? "" : c.origemTransformacao;
        if (origem.startsWith("show:") && !c.repetirNoShow) {
            return "Natal em " + faseTxt + ", transformado por um show ANTERIOR (ou um teste com /amanheceradm forcar): este show NÃO repete a transformação. Se foi teste: /natalambiente reiniciar antes do show.";
        }
        return c.prepararNoShow
                ? "Natal em " + faseTxt + " (de um teste): quando o show começar ele volta sozinho a AGUARDANDO e a geada transforma. Para já: /natalambiente reiniciar."
                : "Natal em " + faseTxt + " e 'preparar' desligado: o show NÃO vai transformar o Natal. Use /natalambiente reiniciar antes do show (ou /natalambiente preparar on).";
    }

    /**
     * Like the other admin actions, returns "" on success; a non-empty string is an error message
     * for the caller to show.
     */
    public static String preparar(MinecraftServer servidor, boolean ligado) {
        cfg().prepararNoShow = ligado;
        mudou(servidor);
        return "";
    }


    /** Etapa do show; "" quando a API não responde. */
    static String etapaDoShow() {
        // Returns "" when the show API throws or cannot be linked; "" is neither in SHOW nor equal
        // to any stage name tested in tick.
        try {
            return com.dragonminez.champions.colheita.api.ChampionsAmanhecerApi.etapa();
        } catch (RuntimeException | LinkageError e) {
            return "";
        }
    }

    /**
     * Stages in which the show counts as running; EPILOGO is absent, so it only triggers through
     * viuShow.
     */
    static final java.util.Set<String> SHOW = java.util.Set.of(
            "ABERTURA", "GUARDIAO1", "BATIDA1", "GUARDIAO2", "FURIA",
            "AURORA", "AMANHECER", "VIAGEM", "GEADA");

    /**
     * First value of fimMs at which the event API reported the event open; 0 while it is not open.
     */
    private static long abertoVisto;

    /** Tempo no bloco atual do show (s); -1 quando não dá pra ler. */
    static double tBloco() {
        // Returns -1 when the show API throws or cannot be linked, which geadaAoVivo and
        // comecarPeloShow treat as unreadable.
        try {
            return com.dragonminez.champions.colheita.api.ChampionsAmanhecerApi.tBloco();
        } catch (RuntimeException | LinkageError e) {
            return -1;
        }
    }

    /** Geada ao vivo: tempo do bloco dentro da janela e uma geada
     * diferente da já usada (mais de 5 s de diferença). */
    static boolean geadaAoVivo(long vero) {
        // Rejects an unreadable time (negative) and times past the live window.
        double t = tBloco();
        if (t < 0 || t > GEADA_MAX_S) return false;
        // Example: vero 10,000,000 and t 30.0 s give a geada start of 9,970,000; with geadaUsada
        // 9,968,000 the difference is 2,000 ms, not over 5,000, so the same geada is not live
        // again.
        long t0GeadaReal = vero - Math.round(t * 1000);
        return Math.abs(t0GeadaReal - geadaUsada) > 5000;
    }

    /** Na geada, a transformação começa no instante do evento
     * "transforma" do bloco. */
    static void comecarPeloShow(MinecraftServer servidor, NatalEstado c, String etapa, long vero) {
        // Starts at vero by default, so outside GEADA or with an unreadable block time the
        // transformation starts now.
        long t0mod = vero;
        if ("GEADA".equals(etapa)) {
            double tBloco = tBloco();
            if (tBloco >= 0) {
                // Example: vero 1,000,000 and a block time of 20 s give a block start of 980,000;
                // with the transforma event at 44.4 s the start becomes 1,024,400, that is 24.4 s
                // ahead.
                long t0show = vero - Math.round(tBloco * 1000);
                // Marks this geada as used only when its start could be computed.
                geadaUsada = t0show;
                t0mod = t0show + Math.round(tempoDoTransforma() * 1000);
            }
        }
        AmbienteConfig.LOG.info("[Natal] the show's {} starts the transformation at {}", etapa, t0mod);
        comecar(servidor, c, t0mod, NatalShowCalc.doShow(t0DoShow()));
    }

    /**
     * Clears viuShow, sets origin (null becomes ""), start and phase, then reads the show's
     * decora/acende times before mudou so the broadcast already contains them.
     */
    static void comecar(MinecraftServer servidor, NatalEstado c, long inicioMs, String origem) {
        viuShow = false;
        c.origemTransformacao = origem == null ? "" : origem;
        c.inicioTransformacaoMs = inicioMs;
        c.fase = Fase.TRANSFORMANDO.name();
        lerEventosDoShow(c);
        mudou(servidor);
    }

    /** Lê os eventos decora/acende do bloco geada do show, relativos ao
     * transforma. */
    static void lerEventosDoShow(NatalEstado c) {
        // Cleared first, so a missing show, a missing geada block or a read failure leaves both
        // maps empty rather than stale.
        c.showDecora.clear();
        c.showAcende.clear();
        try {
            com.dragonminez.champions.colheita.amanhecer.AmShow show = com.dragonminez.champions.colheita.amanhecer.AmShow.get();
            com.dragonminez.champions.colheita.amanhecer.AmShow.Bloco geada = show == null ? null : show.bloco("geada");
            if (geada == null) return;
            java.util.List<EvAmbiente> evs = new java.util.ArrayList<>();
            for (com.dragonminez.champions.colheita.amanhecer.AmShow.Evento e : geada.eventos) {
                // Only events of type "ambiente" are passed on; their action and group default to
                // "".
                if ("ambiente".equals(e.tipo)) {
                    evs.add(new EvAmbiente(e.t, e.str("acao", ""), e.str("grupo", "")));
                }
            }
            eventos(evs, c.showDecora, c.showAcende);
        } catch (RuntimeException | LinkageError e) {
            AmbienteConfig.LOG.warn("[Natal] the show's decora/acende events could not be read: {}", e.toString());
        }
    }

    /**
     * One "ambiente" event of the show: its time in seconds within the block, its action and its
     * group.
     */
    public record EvAmbiente(double t, String acao, String grupo) {}

    /** Tempos de decora/acende por grupo, contados a partir do último
     * "transforma"; sem transforma, nada. */
    public static void eventos(List<EvAmbiente> evs, Map<String, Double> decora, Map<String, Double> acende) {
        // The loop keeps the last "transforma" found; with transforma events at 40 s and 44.4 s,
        // times are measured from 44.4 s.
        double transforma = Double.NaN;
        for (EvAmbiente e : evs) {
            if ("transforma".equals(e.acao())) transforma = e.t();
        }
        if (Double.isNaN(transforma)) return;
        for (EvAmbiente e : evs) {
            // Events with a null or blank group are skipped; for a repeated group the later event
            // overwrites the earlier one in the map.
            if (e.grupo() == null || e.grupo().isBlank()) continue;
            if ("decora".equals(e.acao())) {
                // Example: decora at 50 s with transforma at 44.4 s stores 5.6; a decora at 30 s
                // would be clamped to 0.
                decora.put(e.grupo(), Math.max(0.0, e.t() - transforma));
            } else if ("acende".equals(e.acao())) {
                acende.put(e.grupo(), Math.max(0.0, e.t() - transforma));
            }
        }
    }

    /** Tempo do evento "transforma" no bloco atual; sem ele, a duração
     * do bloco menos 9,6 s; senão 44,4 s. */
    static double tempoDoTransforma() {
        // Reads the show's current block, not the geada block by name, and takes the first
        // "transforma" event in it.
        try {
            com.dragonminez.champions.colheita.amanhecer.AmShow show = com.dragonminez.champions.colheita.amanhecer.AmShow.get();
            String bloco = com.dragonminez.champions.colheita.api.ChampionsAmanhecerApi.bloco();
            com.dragonminez.champions.colheita.amanhecer.AmShow.Bloco b = show == null || bloco == null ? null : show.bloco(bloco);
            if (b != null) {
                for (com.dragonminez.champions.colheita.amanhecer.AmShow.Evento e : b.eventos) {
                    if ("ambiente".equals(e.tipo) && "transforma".equals(e.str("acao", ""))) return e.t;
                }
                // Example of the fallback: a block of 54 s gives 44.4; a block shorter than 9.6 s
                // gives 0.
                if (Double.isFinite(b.dur)) return Math.max(0, b.dur - 9.6);
            }
        } catch (RuntimeException | LinkageError e) {
            // sem o show legível, o valor padrão
        }
        return 44.4;
    }

    // ------------------------------------------------------------------
    // Persistência do nível máximo + degraus novos
    // ------------------------------------------------------------------

    static void registrarNivel(MinecraftServer servidor, NatalEstado c, long agora) {
        // The level and step come from the state's own calculation for the given show-clock time.
        double nivel = c.nivel(agora);
        Degrau degrau = c.degrau(agora);
        boolean degrauNovo = degrau != null && degrau.id() != ultimoDegrau;
        // The first step after startup or a reset (ultimoDegrau -1) is not logged, but it still
        // counts as new below.
        if (degrauNovo && ultimoDegrau >= 0) {
            AmbienteConfig.LOG.info("[Natal] step {} ({}) begins", degrau.id(), degrau.nome());
        }
        if (degrau != null) ultimoDegrau = degrau.id();

        // The stored maximum only rises, with a 0.0001 tolerance, and is frozen while a step is
        // forced; between saves the rise stays in memory only.
        if (nivel > c.nivelMaximo + 0.0001 && c.degrauForcado <= 0) {
            c.nivelMaximo = nivel;
            if (degrauNovo || System.currentTimeMillis() - ultimaGravacao > 300000L) {
                AmbienteConfig.salvar();
                ultimaGravacao = System.currentTimeMillis();
            }
        }
        // A new step is broadcast at once instead of waiting for the periodic send.
        if (degrauNovo) enviarTodos(servidor);
    }

    // ------------------------------------------------------------------
    // Leitura única do contador pro resto do jogo
    // ------------------------------------------------------------------

    public static boolean donoDoContador() {
        // True only when the ambience is active, the counter is shown and the phase is PRE_EVENTO
        // or ZERADO.
        NatalEstado c = cfg();
        if (!c.ativo || !c.contadorMostrar) return false;
        Fase fase = c.faseEnum();
        return fase == Fase.PRE_EVENTO || fase == Fase.ZERADO;
    }

    public static long alvoContador() {
        return alvoNatal().ms();
    }

    /** Show real do Natal; NENHUM quando a API não responde. */
    static com.dragonminez.champions.natal.show.comum.NsShowReal showReal() {
        try {
            return com.dragonminez.champions.natal.show.servidor.NatalShowApi.real();
        } catch (RuntimeException | LinkageError e) {
            return com.dragonminez.champions.natal.show.comum.NsShowReal.NENHUM;
        }
    }

    /* Enquanto a API diz que o evento está aberto (valor negativo),
     * guarda o primeiro instante em que isso foi visto. */
    static long aberturaDoEvento(long fimMs) {
        long vivo;
        try {
            // A negative value means the event is open; an API failure is read as 0, which clears
            // the recorded opening.
            vivo = com.dragonminez.champions.natal.api.ChampionsNatalApi.aberturaMs();
        } catch (RuntimeException | LinkageError e) {
            vivo = 0;
        }
        if (vivo < 0) {
            // Keeps the first instant the opening was seen; later ticks while still open do not
            // move it.
            if (abertoVisto <= 0) abertoVisto = fimMs;
        } else {
            abertoVisto = 0;
        }
        return com.dragonminez.champions.ambiente.comum.NatalContagemCalc.abertura(vivo, abertoVisto);
    }

    public static NatalContagemCalc.Alvo alvoNatal() {
        // The counter target combines the configured event date, the real show and the observed
        // opening of the event.
        return NatalContagemCalc.alvo(cfg().eventoMs, showReal(), aberturaDoEvento(agora()));
    }

    static String origemTxt(NatalContagemCalc.Origem origem) {
        // A switch expression over the enum with no default, so adding an Origem constant without
        // a case here fails to compile.
        return switch (origem) {
            case CONFIG -> "a data da config";
            case SHOW_AGENDADO -> "o T0 do show agendado";
            case SHOW_AO_VIVO -> "o T0 do show ao vivo";
            case SHOW_TERMINOU -> "o show terminou: o texto do zero fica";
            case EVENTO_ABERTO -> "o evento já abriu: o texto do zero fica";
        };
    }

    /**
     * Identity of the last placement warned about, so the log line is not repeated on every call.
     */
    private static String avisouPlaca = "";

    /** Lugar da placa; avisa no log, uma vez por lugar, quando o
     * contador fica fora da região do Natal. */
    public static NatalPlacaCalc.Lugar lugarDaPlaca() {
        NatalEstado c = cfg();
        AmbienteConfig.Contador p = AmbienteConfig.get().contador;
        NatalPlacaCalc.Lugar lugar = NatalPlacaCalc.lugar(p.dimensao, p.x, p.y, p.z,
                c.dimensao, c.origemSpawn, c.raioRegiao);
        if (lugar.padrao()) {
            // The key joins the configured point and the resolved point, so the warning repeats
            // only when either of them changes.
            String ident = p.dimensao + "|" + p.x + "|" + p.y + "|" + p.z
                    + "|" + lugar.dimensao() + "|" + lugar.x() + "|" + lugar.y() + "|" + lugar.z();
            if (!ident.equals(avisouPlaca)) {
                avisouPlaca = ident;
                AmbienteConfig.LOG.info("[Natal] o lugar do contador ({} {} {} {}) não está na região do Natal: a placa do Natal fica sobre a origem ({} {} {} {}); /dmzambiente contador aqui (no spawn) escolhe outro ponto",
                        p.dimensao, p.x, p.y, p.z, lugar.dimensao(), lugar.x(), lugar.y(), lugar.z());
            }
        }
        return lugar;
    }

    /**
     * Seconds the counter keeps its zeroed state, read straight from the config.
     */
    public static int posZeroContador() {
        return cfg().zeradoSegundos;
    }

    // ------------------------------------------------------------------
    // Ações de administração
    // ------------------------------------------------------------------

    public static String ligar(MinecraftServer servidor, boolean ligado) {
        // Only flips the flag; the phase is kept, and donoDoContador reads ativo on each call.
        cfg().ativo = ligado;
        mudou(servidor);
        return "";
    }

    public static String pular(MinecraftServer servidor) {
        NatalEstado c = cfg();
        long agora = agora();
        // Sets the start so the transformation already ended: with duracaoSegundos 90 and now
        // 1,000,000 the start is 909,000 and the end 999,000.
        c.inicioTransformacaoMs = agora - (long) (c.duracaoSegundos * 1000) - 1000L;
        // The phase is set directly instead of waiting for tick, landing on ZERADO if the event
        // date has passed.
        c.fase = (agora >= c.eventoMs ? Fase.ZERADO : Fase.PRE_EVENTO).name();
        c.origemTransformacao = "manual";
        mudou(servidor);
        return "";
    }

    public static String transformar(MinecraftServer servidor, double segundos) {
        // Negative delays are clamped to 0; 2.5 s puts the start at now plus 2,500 ms.
        comecar(servidor, cfg(), agora() + Math.round(Math.max(0, segundos) * 1000), "manual");
        return "";
    }

    /**
     * Returns the state to AGUARDANDO with no start, no maximum, no forced step and no show
     * events; the static step and viuShow are cleared too, so the next step counts as new.
     */
    public static String reiniciar(MinecraftServer servidor) {
        NatalEstado c = cfg();
        c.fase = Fase.AGUARDANDO.name();
        c.inicioTransformacaoMs = 0;
        c.nivelMaximo = 0;
        c.degrauForcado = 0;
        ultimoDegrau = -1;
        viuShow = false;
        c.showDecora.clear();
        c.showAcende.clear();
        c.origemTransformacao = "";
        mudou(servidor);
        return "";
    }

    public static String data(MinecraftServer servidor, String data, String hora, String fuso) {
        // The given zone is used when present, otherwise the stored zone; epoch returns 0 on any
        // parse failure, so a result of 0 or less is rejected.
        long e = epoch(data, hora, fuso != null && !fuso.isBlank() ? fuso : cfg().fuso);
        if (e <= 0) return "data inválida (use dd/mm/aaaa hh:mm [fuso])";
        NatalEstado c = cfg();
        c.eventoMs = e;
        // The zone is stored only when one was given, keeping the previous zone for date-only
        // calls.
        if (fuso != null && !fuso.isBlank()) c.fuso = fuso;
        mudou(servidor);
        return "";
    }

    public static String reserva(MinecraftServer servidor, String data, String hora, String fuso) {
        // null or "nenhuma" (any case) clears the backup date, which tick treats as unset when 0.
        if (data == null || data.equalsIgnoreCase("nenhuma")) {
            cfg().dataReservaMs = 0;
            mudou(servidor);
            return "";
        }
        long e = epoch(data, hora, fuso != null && !fuso.isBlank() ? fuso : cfg().fuso);
        if (e <= 0) return "data inválida (use dd/mm/aaaa hh:mm [fuso])";
        cfg().dataReservaMs = e;
        mudou(servidor);
        return "";
    }

    public static String degrau(MinecraftServer servidor, int id) {
        NatalEstado c = cfg();
        // Id 0 releases forcing; negative ids are rejected before the table is searched.
        if (id < 0) return "degrau inválido";
        if (id > 0) {
            Degrau achado = null;
            // The whole table is scanned, so with duplicate ids the last match is used.
            for (Degrau d : c.tabela()) if (d.id() == id) achado = d;
            if (achado == null) return "não existe o degrau " + id;
            // forçar um degrau abaixo do máximo baixa o máximo até ele
            if (achado.nivel() < c.nivelMaximo) {
                c.nivelMaximo = achado.nivel();
            }
        } else {
            // Releasing the forcing caps the maximum at the clock's current level, so the level
            // can drop back after a forced lower step.
            c.nivelMaximo = Math.min(c.nivelMaximo, c.nivel(agora()));
        }
        c.degrauForcado = id;
        // Resetting the remembered step makes the next registrarNivel treat the step as new and
        // broadcast it.
        ultimoDegrau = -1;
        mudou(servidor);
        return "";
    }

    public static String rampa(MinecraftServer servidor, double minutos) {
        // The negated test also rejects NaN, which a plain minutos <= 0 would let through.
        if (!(minutos > 0)) return "rampa inválida";
        cfg().rampaMinutos = minutos;
        cfg().normalizar();
        mudou(servidor);
        return "";
    }

    public static String vilao(MinecraftServer servidor, boolean ligado) {
        cfg().vilao = ligado;
        mudou(servidor);
        return "";
    }

    public static String noite(MinecraftServer servidor, boolean ligada) {
        cfg().noite.ligada = ligada;
        mudou(servidor);
        return "";
    }

    public static String contador(MinecraftServer servidor, boolean ligado) {
        cfg().contadorMostrar = ligado;
        mudou(servidor);
        return "";
    }

    public static String duracao(MinecraftServer servidor, double segundos) {
        // No range check here; normalizar runs afterwards, as it does for rampa, volume and pause.
        cfg().duracaoSegundos = segundos;
        cfg().normalizar();
        mudou(servidor);
        return "";
    }

    public static String neveShow(MinecraftServer servidor, String modo) {
        // Only "frente" and "coberta" are accepted; the check is case-sensitive.
        if (!"frente".equals(modo) && !"coberta".equals(modo)) return "use frente ou coberta";
        cfg().neveNoShow = modo;
        mudou(servidor);
        return "";
    }

    public static String arvore(MinecraftServer servidor, boolean tablado) {
        cfg().arvoreTablado = tablado;
        mudou(servidor);
        return "";
    }

    public static String som(MinecraftServer servidor, boolean ligado) {
        cfg().som.ligado = ligado;
        mudou(servidor);
        return "";
    }

    public static String somVolume(MinecraftServer servidor, double volume) {
        cfg().som.volume = volume;
        cfg().normalizar();
        mudou(servidor);
        return "";
    }

    public static String somPausa(MinecraftServer servidor, double minimo, double maximo) {
        // Both bounds are replaced together and normalizar runs after the assignment.
        cfg().som.pausaEntreVoltas = new double[]{minimo, maximo};
        cfg().normalizar();
        mudou(servidor);
        return "";
    }

    public static String texto(MinecraftServer servidor, String idioma, String chave, String valor) {
        // Only three keys and four languages are accepted; the language is lowercased, the value
        // trimmed and a null value stored as "".
        if (!chave.equals("titulo") && !chave.equals("zerado") && !chave.equals("zeradoSub")) {
            return "use titulo, zerado ou zeradoSub";
        }
        String lang = idioma.toLowerCase(java.util.Locale.ROOT);
        if (!lang.equals("pt_br") && !lang.equals("en_us") && !lang.equals("es_es") && !lang.equals("fr_fr")) {
            return "use pt_br, en_us, es_es ou fr_fr";
        }
        // The per-language map is created on first use as a LinkedHashMap, which keeps the keys in
        // insertion order.
        cfg().textos.computeIfAbsent(lang, k -> new java.util.LinkedHashMap<>())
                .put(chave, valor == null ? "" : valor.trim());
        mudou(servidor);
        return "";
    }

    /** Confere as sondas contra os blocos do mundo nos 4 giros e diz qual
     * bate mais. */
    public static String alinhar(MinecraftServer servidor) {
        NatalEstado c = cfg();
        // The configured dimension must resolve to a loaded level on this server, or the check
        // stops with a message.
        ServerLevel lvl = servidor.m_129880_(ResourceKey.m_135785_(
                Registries.f_256858_, new ResourceLocation(c.dimensao)));
        if (lvl == null) return "a dimensão " + c.dimensao + " não existe";
        List<NatalAlinharCalc.Sonda> sondas;
        try {
            sondas = sondas();
        } catch (IOException | RuntimeException e) {
            return "sondas.json ilegível: " + e;
        }
        // A missing resource and an empty "sondas" array produce the same message.
        if (sondas.isEmpty()) return "sondas.json ausente ou vazio no jar";
        int melhorGiro = 0;
        int melhorAcerto = -1;
        int sondasCarregadas = 0;
        String exemplo = "";
        // Tries each of the 4 rotations: each probe's local offset is rotated by rx/rz, added to
        // the origin, and compared with the block actually there.
        for (int giro = 0; giro < 4; giro++) {
            int acerto = 0;
            int carregadas = 0;
            String primeiraDif = "";
            for (NatalAlinharCalc.Sonda s : sondas) {
                int lx = s.lx(), ly = s.ly(), lz = s.lz();
                String esperado = s.bloco();
                int rx = NatalAlinharCalc.rx(giro, lx, lz);
                int rz = NatalAlinharCalc.rz(giro, lx, lz);
                BlockPos p = BlockPos.m_274561_(c.origemSpawn[0] + rx, c.origemSpawn[1] + ly,
                        c.origemSpawn[2] + rz);
                // Positions failing the level's check are skipped and counted neither as hits nor
                // as loaded.
                if (!lvl.m_46749_(p)) continue;
                carregadas++;
                String achado = BuiltInRegistries.f_256975_
                        .m_7981_(lvl.m_8055_(p).m_60734_()).toString();
                if (achado.equals(esperado)) {
                    acerto++;
                } else if (primeiraDif.isEmpty()) {
                    // Only the first mismatch of each rotation is kept, as a sample for the reply.
                    primeiraDif = p.m_123344_() + " é " + achado + ", esperado " + esperado;
                }
            }
            // The denominator for all rotations is the loaded count of rotation 0.
            if (giro == 0) sondasCarregadas = carregadas;
            // Strict comparison keeps the earliest rotation on ties; equal hits at 0° and 90°
            // report 0°.
            if (acerto > melhorAcerto) {
                melhorAcerto = acerto;
                melhorGiro = giro;
                exemplo = primeiraDif;
            }
        }
        if (sondasCarregadas == 0) {
            return "nenhuma sonda carregada: chegue perto do spawn (origem "
                    + (int) c.origemSpawn[0] + " " + (int) c.origemSpawn[1] + " "
                    + (int) c.origemSpawn[2] + ") e repita";
        }
        String graus = new String[]{"0", "90", "180", "270"}[melhorGiro];
        // Integer test for at least 90%: 18 of 20 gives 180 >= 180, so it is "quase".
        String veredito = melhorAcerto == sondasCarregadas ? " (ALINHADO)"
                : melhorAcerto * 10 >= sondasCarregadas * 9
                ? " (quase: confira as diferenças)"
                : " (DESALINHADO: corrija origemSpawn/yaw no config)";
        return String.format(Locale.ROOT, "sondas: %d de %d batem com o giro %s°%s%s | "
                        + "config: %s %d %d %d giro %d°",
                melhorAcerto, sondasCarregadas, graus, veredito,
                exemplo.isEmpty() ? "" : " | ex.: " + exemplo,
                c.dimensao, (int) Math.floor(c.origemSpawn[0]), (int) Math.floor(c.origemSpawn[1]),
                (int) Math.floor(c.origemSpawn[2]), giroDoYaw(c.yaw) * 90);
    }

    /** Lê as sondas (posição relativa à origem e bloco esperado) do
     * sondas.json do jar; lista vazia sem o arquivo. */
    static List<NatalAlinharCalc.Sonda> sondas() throws IOException {
        // Each row of "sondas" is [lx, ly, lz, block id]; a missing resource gives an empty list,
        // while malformed JSON throws and the callers report it.
        List<NatalAlinharCalc.Sonda> out = new java.util.ArrayList<>();
        try (java.io.InputStream in = NatalServico.class.getResourceAsStream(
                "/assets/dragonminez/ambiente/natal/sondas.json")) {
            if (in == null) return out;
            com.google.gson.JsonObject obj = com.google.gson.JsonParser.parseReader(
                    new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
            for (com.google.gson.JsonElement linha : obj.getAsJsonArray("sondas")) {
                com.google.gson.JsonArray l = linha.getAsJsonArray();
                out.add(new NatalAlinharCalc.Sonda(l.get(0).getAsInt(), l.get(1).getAsInt(),
                        l.get(2).getAsInt(), l.get(3).getAsString()));
            }
        }
        return out;
    }

    /**
     * Converts a yaw in degrees into a rotation count used as a multiple of 90°.
     */
    static int giroDoYaw(double yaw) {
        return NatalGiro.giro(yaw);
    }

    // ------------------------------------------------------------------
    // "Procurar": acha a origem e o giro varrendo os chunks carregados em
    // volta do jogador; grava e envia quando alinha.
    // ------------------------------------------------------------------

    public static String procurar(ServerPlayer jogador, int raio) {
        // Searches the player's own level around the player's block position.
        if (jogador == null) return "use em jogo, em pé no centro do spawn";
        ServerLevel lvl = jogador.m_284548_();
        List<NatalAlinharCalc.Sonda> sondas;
        try {
            sondas = sondas();
        } catch (IOException | RuntimeException e) {
            return "sondas.json ilegível: " + e;
        }
        if (sondas.isEmpty()) return "sondas.json ausente ou vazio no jar";
        BlockPos pos = jogador.m_20183_();
        MundoCarregado mundo = new MundoCarregado(lvl);
        long inicio = System.nanoTime();
        // The vertical range runs from the world's minimum height to one below its maximum,
        // matching the block checks inside MundoCarregado.
        NatalAlinharCalc.Resultado r = NatalAlinharCalc.procurar(sondas, mundo, pos.m_123341_(),
                pos.m_123342_(), pos.m_123343_(), raio, lvl.m_141937_(), lvl.m_151558_() - 1);
        long ms = (System.nanoTime() - inicio) / 1000000L;
        String dim = lvl.m_46472_().m_135782_().toString();
        // Lists the unloaded chunks the search needed, so the operator knows where to move before
        // retrying.
        String faltam = mundo.faltando.isEmpty() ? ""
                : " | chunks NÃO carregados (" + mundo.faltando.size() + "): " + mundo.faltandoTxt()
                + " — chegue perto/aumente a distância de visão e repita";
        if (r == null) {
            // A null result means no anchor block was found; the first anchor of the list is named
            // in the reply.
            return "nenhum bloco âncora ("
                    + NatalAlinharCalc.ancoras(sondas).get(0).bloco()
                    + ") nos chunks carregados em volta de " + pos.m_123344_() + " (raio " + raio + ", " + dim + ")" + faltam;
        }
        String origem = r.ox() + " " + r.oy() + " " + r.oz();
        // Example: an acerto of 0.93 prints as "93%".
        String pct = String.format(Locale.ROOT, "%.0f%%", r.acerto() * 100.0);
        // A candidate below the thresholds is reported with its numbers but nothing is saved.
        if (!r.achou()) {
            return "NÃO ALINHADO (nada gravado): melhor candidato " + dim + " " + origem + " giro " + r.graus()
                    + "° com " + r.ok() + "/" + r.carregadas() + " sondas (" + pct + ", de "
                    + r.total() + " na lista; precisa ≥ 90% e ≥ "
                    + NatalAlinharCalc.minimoCarregadas(r.total()) + " carregadas) | " + r.candidatos()
                    + " candidatos, " + ms + " ms" + faltam;
        }
        NatalEstado c = cfg();
        // Only a match is saved: dimension, origin and rotation in degrees, then saved and
        // broadcast through the player's server.
        c.dimensao = dim;
        c.origemSpawn = new double[]{r.ox(), r.oy(), r.oz()};
        c.yaw = r.graus();
        mudou(jogador.m_20194_());
        AmbienteConfig.LOG.info("[Natal] alinhar procurar: {} {} giro {} ({}/{})",
                dim, origem, r.graus(), r.ok(), r.carregadas());
        return "ALINHADO: " + dim + ", origem " + origem + ", giro " + r.graus() + "°, " + r.ok() + "/"
                + r.carregadas() + " sondas (" + pct + "; " + r.total()
                + " na lista) | gravado e enviado | " + r.candidatos() + " candidatos, " + ms + " ms"
                + (r.giro() != 0 ? AVISO_GIRO : "") + faltam;
    }

    public static String origemAqui(ServerPlayer jogador) {
        if (jogador == null) return "use em jogo";
        // Uses the player's block position and current dimension; the rotation is left unchanged
        // by passing null.
        BlockPos pos = jogador.m_20183_();
        return origem(jogador.m_20194_(), jogador.m_284548_().m_46472_().m_135782_().toString(),
                pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), null);
    }

    public static String origem(MinecraftServer servidor, String dimensao, int x, int y, int z, Integer giro) {
        NatalEstado c = cfg();
        // floorMod accepts negative multiples of 90; -90 passes and is stored below as 270.
        if (giro != null && Math.floorMod(giro, 90) != 0) return "giro inválido (use 0, 90, 180 ou 270)";
        if (dimensao != null && !dimensao.isBlank()) {
            // A blank dimension keeps the current one; an unparsable or unknown one is rejected
            // without changing anything.
            ResourceLocation loc = ResourceLocation.m_135820_(dimensao.trim());
            if (loc == null || servidor.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, loc)) == null) {
                return "a dimensão " + dimensao + " não existe";
            }
            c.dimensao = loc.toString();
        }
        c.origemSpawn = new double[]{x, y, z};
        if (giro != null) c.yaw = Math.floorMod(giro, 360);
        mudou(servidor);
        return "";
    }

    public static String raio(MinecraftServer servidor, double raio) {
        // The negated test also rejects NaN; 16 is the smallest radius accepted.
        if (!(raio >= 16)) return "raio inválido (mínimo 16)";
        cfg().raioRegiao = raio;
        cfg().normalizar();
        mudou(servidor);
        return "";
    }

    /** Mundo lido só dos chunks já carregados; os que faltam ficam
     * anotados em faltando. */
    static final class MundoCarregado implements NatalAlinharCalc.Mundo {

        final ServerLevel level;
        final java.util.Set<Long> faltando = new java.util.LinkedHashSet<>();

        MundoCarregado(ServerLevel level) {
            this.level = level;
        }

        LevelChunk chunk(int cx, int cz) {
            return level.m_7726_().m_7131_(cx, cz);
        }

        // null quando o chunk não está carregado; fora da altura do mundo é ar do vazio.
        @Override
        public String bloco(int x, int y, int z) {
            // The shift is floor division, so x = -1 belongs to chunk -1.
            LevelChunk chunk = chunk(x >> 4, z >> 4);
            if (chunk == null) {
                faltando.add(ChunkPos.m_45589_(x >> 4, z >> 4));
                return null;
            }
            // Heights outside the world read as void air instead of null, so such probes count as
            // mismatches, not as missing chunks.
            if (y < level.m_141937_() || y >= level.m_151558_()) {
                return "minecraft:void_air";
            }
            return BuiltInRegistries.f_256975_.m_7981_(
                    chunk.m_8055_(new BlockPos(x, y, z)).m_60734_()).toString();
        }

        @Override
        public void procurar(String blocoId, int minX, int minY, int minZ,
                             int maxX, int maxY, int maxZ, NatalAlinharCalc.Ponto achou) {
            ResourceLocation loc = ResourceLocation.m_135820_(blocoId);
            // An unparsable or unknown block id finds nothing.
            if (loc == null || !BuiltInRegistries.f_256975_.m_7804_(loc)) return;
            Block alvo = BuiltInRegistries.f_256975_.m_7745_(loc);
            // The Y range is clamped to the world's height; an empty range after clamping returns
            // at once.
            int y0 = Math.max(minY, level.m_141937_());
            int y1 = Math.min(maxY, level.m_151558_() - 1);
            if (y1 < y0) return;
            // Visits every chunk column the box touches, both ends inclusive; unloaded columns are
            // recorded and skipped.
            for (int ccx = minX >> 4; ccx <= maxX >> 4; ccx++) {
                for (int ccz = minZ >> 4; ccz <= maxZ >> 4; ccz++) {
                    LevelChunk chunk = chunk(ccx, ccz);
                    if (chunk == null) {
                        faltando.add(ChunkPos.m_45589_(ccx, ccz));
                        continue;
                    }
                    for (int sy = y0 >> 4; sy <= y1 >> 4; sy++) {
                        int idx = chunk.m_151566_(sy);
                        // Section indices outside the chunk's section array are skipped.
                        if (idx < 0 || idx >= chunk.m_7103_().length) continue;
                        LevelChunkSection secao = chunk.m_183278_(idx);
                        if (secao.m_188008_()) continue;
                        // a paleta da seção descarta as seções sem o bloco antes da varredura bloco a bloco
                        if (!secao.m_63019_().m_63109_(estado -> estado.m_60713_(alvo))) {
                            continue;
                        }
                        // Clips the box to this section's 16×16×16 cube; for minX 5 in chunk 0, x
                        // runs from 5 to min(maxX, 15).
                        int ax = Math.max(minX, ccx << 4), bx = Math.min(maxX, (ccx << 4) + 15);
                        int az = Math.max(minZ, ccz << 4), bz = Math.min(maxZ, (ccz << 4) + 15);
                        int ay = Math.max(y0, sy << 4), by = Math.min(y1, (sy << 4) + 15);
                        for (int y = ay; y <= by; y++) {
                            for (int x = ax; x <= bx; x++) {
                                for (int z = az; z <= bz; z++) {
                                    // Masking with 15 gives the local coordinate even for
                                    // negatives, since -1 & 15 is 15.
                                    if (secao.m_62982_(x & 15, y & 15, z & 15).m_60713_(alvo)) {
                                        achou.em(x, y, z);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Lists at most 8 chunks and then appends " …"; with 10 missing, 8 are shown.
         */
        String faltandoTxt() {
            StringBuilder sb = new StringBuilder();
            int n = 0;
            for (long p : faltando) {
                if (n++ == 8) {
                    sb.append(" …");
                    break;
                }
                int cx = ChunkPos.m_45592_(p), cz = ChunkPos.m_45602_(p);
                if (n > 1) sb.append(", ");
                sb.append("chunk ").append(cx).append(' ').append(cz)
                        .append(" (x ").append(cx << 4).append(" z ").append(cz << 4).append(')');
            }
            return sb.toString();
        }
    }

    // ------------------------------------------------------------------
    // Consultas
    // ------------------------------------------------------------------

    public static String status() {
        // Builds a one-line summary for operators; all times are shown in the configured zone.
        NatalEstado c = cfg();
        long agora = agora();
        ZoneId zona = zona(c.fuso);
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", Locale.ROOT);
        StringBuilder sb = new StringBuilder();
        sb.append("fase ").append(c.faseEnum()).append(c.ativo ? "" : " (DESLIGADO)");
        sb.append(" | evento ").append(ZonedDateTime.ofInstant(Instant.ofEpochMilli(c.eventoMs), zona)
                .format(fmt)).append(' ').append(c.fuso);
        long faltaMs = c.eventoMs - agora;
        // Past or current events show 0; otherwise hours with one decimal, so 5,400,000 ms shows
        // "1.5 h".
        sb.append(" (faltam ").append(faltaMs <= 0 ? "0" : String.format(Locale.ROOT, "%.1f h", faltaMs / 3600000.0)).append(')');
        if (c.inicioTransformacaoMs > 0) {
            sb.append(" | transformação em ").append(ZonedDateTime.ofInstant(Instant.ofEpochMilli(c.inicioTransformacaoMs), zona).format(fmt));
        }
        if (c.dataReservaMs > 0) {
            sb.append(" | reserva ").append(ZonedDateTime.ofInstant(Instant.ofEpochMilli(c.dataReservaMs), zona).format(fmt));
        }
        Degrau atual = c.degrau(agora);
        sb.append(String.format(Locale.ROOT, " | nível %.3f (máx %.3f) degrau %d %s%s",
                c.nivel(agora), c.nivelMaximo, atual.id(), atual.nome(),
                c.degrauForcado > 0 ? " FORÇADO" : ""));
        // o nível nunca desce sozinho: avisa quando o relógio daria menos que o máximo
        double porRelogio = c.nivelDoRelogio(agora);
        // Shown only for unforced PRE_EVENTO when the stored maximum is above what the clock would
        // give, by more than 0.001.
        if (c.degrauForcado <= 0 && c.faseEnum() == Fase.PRE_EVENTO
                && c.nivelMaximo > porRelogio + 0.001) {
            sb.append(String.format(Locale.ROOT,
                    " (o relógio daria %.3f: o nível nunca desce sozinho; para descer: degrau N, depois degrau auto)",
                    porRelogio));
        }
        Degrau proximo = null;
        // Picks the step still ahead with the largest antesH, which is the soonest: with 10 h left
        // and steps at 24, 6 and 1 h before the event, 6 is chosen.
        for (Degrau d : c.tabela()) {
            if (Double.isFinite(d.antesH()) && d.antesH() * 3600000 < faltaMs
                    && (proximo == null || d.antesH() > proximo.antesH())) {
                proximo = d;
            }
        }
        if (proximo != null && c.degrauForcado <= 0) {
            sb.append(" | próximo: ").append(proximo.id()).append(" em ")
                    .append(ZonedDateTime.ofInstant(Instant.ofEpochMilli((long) (c.eventoMs - proximo.antesH() * 3600000)), zona).format(fmt));
        }
        sb.append(" | vilão ").append(c.vilao ? "sim" : "não");
        sb.append(" | noite no cliente ").append(c.noite.ligada ? "sim" : "não");
        sb.append(" | contador ").append(c.contadorMostrar ? "sim" : "não");
        if (c.contadorMostrar) {
            // o lugar real da placa, não a leitura crua da config
            NatalPlacaCalc.Lugar lugar = lugarDaPlaca();
            sb.append(String.format(Locale.ROOT, " em %s %.1f %.1f %.1f%s",
                    lugar.dimensao(), lugar.x(), lugar.y(), lugar.z(),
                    lugar.padrao() ? " (padrão: sobre a origem; /dmzambiente contador aqui muda)" : ""));
            if (!donoDoContador()) {
                sb.append(" (aparece quando a transformação terminar)");
            }
        }
        sb.append(String.format(Locale.ROOT, " | som %s vol %.2f pausa %.0f–%.0f s",
                c.som.ligado ? "sim" : "não", c.som.volume,
                c.som.pausaEntreVoltas[0], c.som.pausaEntreVoltas[1]));
        // The counter target reflects the show and event opening, so it can differ from the
        // configured event date.
        NatalContagemCalc.Alvo alvoConta = alvoNatal();
        sb.append(" | a placa conta até ").append(ZonedDateTime.ofInstant(
                Instant.ofEpochMilli(alvoConta.ms()), zona).format(fmt))
                .append(" (").append(origemTxt(alvoConta.origem())).append(')');
        sb.append(" | preparar no show ").append(c.prepararNoShow ? "sim" : "não");
        // Repeats the show warning when there is one.
        String aviso = avisoParaOShow();
        if (!aviso.isEmpty()) sb.append(" | ATENÇÃO: ").append(aviso);
        return sb.toString();
    }

    /**
     * An invalid or null zone falls back to America/Sao_Paulo, since ZoneId.of throws a
     * RuntimeException for both.
     */
    static ZoneId zona(String fuso) {
        try {
            return ZoneId.of(fuso);
        } catch (RuntimeException e) {
            return ZoneId.of("America/Sao_Paulo");
        }
    }

    /** A região do Natal numa linha. */
    public static String origemTxt() {
        // Coordinates are floored to whole blocks and the rotation shown in degrees; a nonzero
        // rotation adds AVISO_GIRO.
        NatalEstado c = cfg();
        int giro = giroDoYaw(c.yaw);
        return String.format(Locale.ROOT, "%s origem %d %d %d giro %d° raio %.0f%s",
                c.dimensao, (int) Math.floor(c.origemSpawn[0]), (int) Math.floor(c.origemSpawn[1]),
                (int) Math.floor(c.origemSpawn[2]), giro * 90, c.raioRegiao,
                giro != 0 ? AVISO_GIRO : "");
    }

    /* Anexado às respostas quando o giro não é 0. */
    static final String AVISO_GIRO =
            " §7(o cliente gira as decorações com este giro)";

    public static long epoch(String data, String hora, String fuso) {
        try {
            // The day and month may have one or two digits; a blank or null hour means midnight,
            // and any parse failure, including a null date, returns 0.
            LocalDate d = LocalDate.parse(data.trim(), DateTimeFormatter.ofPattern("d/M/uuuu", Locale.ROOT));
            LocalTime t = LocalTime.parse(hora == null || hora.isBlank() ? "00:00" : hora.trim(),
                    DateTimeFormatter.ofPattern("H:mm", Locale.ROOT));
            return ZonedDateTime.of(d, t, zona(fuso)).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return 0L;
        }
    }
}
