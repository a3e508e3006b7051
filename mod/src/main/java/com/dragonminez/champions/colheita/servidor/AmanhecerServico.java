/*
 * Runs the dawn show on the server. The end phase of each server tick calls tiqueEm, which calls
 * passo; MANUAL skips the tick so only explicit tiqueEm calls advance it. Each passo can
 * auto-schedule a round, move AGENDADO to CONVOCACAO and then to ABERTURA, count presence, advance
 * the current stage, queue crowd teleports in FILA and resolve ground strikes, then run the combat
 * and v4 steps, drain the queue through mover and sync clients. Saved state lives in
 * AmanhecerDados; the static maps and timers are memory only, cleared by limpar and partly rebuilt
 * by retomar. Every stage change goes through entrar, which resets per-stage state, pays rewards,
 * saves and forces a sync.
 */
package com.dragonminez.champions.colheita.servidor;

import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.dragonminez.champions.colheita.amanhecer.v4.AmV4Convocacao;
import com.dragonminez.champions.colheita.amanhecer.v4.AmV4Participa;
import com.dragonminez.champions.colheita.amanhecer.v4.AmV4Ritmo;
import com.dragonminez.champions.colheita.amanhecer.v4.AmV4Servidor;
import com.dragonminez.champions.colheita.amanhecer.v4.AmV4Sombras;
import com.dragonminez.champions.colheita.comum.AmanhecerCalc;
import com.dragonminez.champions.colheita.comum.AmanhecerFila;
import com.dragonminez.champions.colheita.rede.AmanhecerC2S;
import com.dragonminez.champions.colheita.rede.AmanhecerS2C;
import com.dragonminez.champions.eventoaovivo.servidor.EvRelogioServidor;
import com.dragonminez.common.network.NetworkHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * O Amanhecer no servidor: a agenda, as etapas do show em ordem, a multidão levada de lugar em
 * lugar pela fila, as lutas dos guardiões, a Aurora, os golpes, os prêmios e o estado mandado aos
 * jogadores. O relógio é o do evento ao vivo ({@link EvRelogioServidor}); com {@link #MANUAL} o
 * tique do servidor não anda e quem gira é {@link #tiqueEm}.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class AmanhecerServico {

    private AmanhecerServico() {
    }

    /** As etapas, em ordem. As do show têm bloco; as outras, bloco vazio. */
    public enum Etapa {
        /**
         * Declaration order matters: proxima steps by ordinal, and pularAte, semente, ir and the
         * chain count in entrar compare ordinals, so inserting or reordering constants changes all
         * of these.
         */
        NENHUMA(""),
        AGENDADO(""),
        CONVOCACAO(""),
        ABERTURA("abertura"),
        GUARDIAO1("guardiao1"),
        BATIDA1("batida1"),
        GUARDIAO2("guardiao2"),
        FURIA("furia"),
        AURORA("aurora"),
        AMANHECER("amanhecer"),
        VIAGEM("viagem"),
        GEADA("geada"),
        /**
         * EPILOGO has an empty block, so show() is false for it even though it comes after the
         * show blocks.
         */
        EPILOGO("");

        private final String bloco;

        Etapa(String bloco) {
            this.bloco = bloco;
        }

        /** O id do bloco do show, ou "" fora do show. */
        public String bloco() {
            return bloco;
        }

        /** A etapa é parte do show (tem bloco). */
        public boolean show() {
            return !bloco.isEmpty();
        }

        /** Blocos de jogo: sem duração fixa, terminam pela luta ou pela meta. */
        boolean jogo() {
            // estadoJson uses this to pick guardiaoMaxMs over the fixed duration; AURORA is tested
            // before jogo there, so it gets auroraMaxMs instead.
            return this == GUARDIAO1 || this == GUARDIAO2 || this == AURORA;
        }

        /** A etapa do show com esse bloco, ou null. */
        public static Etapa doBloco(String bloco) {
            // The input is trimmed and lower-cased, so " FURIA " finds FURIA; only show stages are
            // searched, so an empty string never matches NENHUMA, AGENDADO, CONVOCACAO or EPILOGO.
            if (bloco == null) return null;
            String b = bloco.trim().toLowerCase(Locale.ROOT);
            for (Etapa e : values()) if (e.show() && e.bloco.equals(b)) return e;
            return null;
        }

        Etapa proxima() {
            // EPILOGO is the last constant, so the guard keeps ordinal() + 1 from running past
            // values(); for example GEADA gives EPILOGO and EPILOGO wraps to NENHUMA.
            return this == EPILOGO ? NENHUMA : values()[ordinal() + 1];
        }
    }

    /** Um golpe no chão: onde, quando cai (ms), o raio e o tipo. */
    public record Golpe(Vec3 pos, long em, double raio, String tipo) {
    }

    // ------------------------------------------------------------------ estado em memória

    public static final AmanhecerFila FILA = new AmanhecerFila();
    /**
     * Pending strikes, added by passoAurora and disparar and removed by resolverGolpes once their
     * landing time has passed; entrar clears the list on every stage change.
     */
    public static final List<Golpe> GOLPES = new ArrayList<>();
    /** Quem esteve no show desde o início da rodada (ou do reinício). */
    public static final Set<UUID> PRESENTES = new LinkedHashSet<>();
    /** Quem perdeu a luz, até quando (ms). */
    public static final Map<UUID, Long> SOPRO = new HashMap<>();
    /** Teleportados há pouco, até quando (ms): o mundo ainda carrega. */
    static final Map<UUID, Long> CARREGANDO = new HashMap<>();
    /** O último pulo avisado pelo cliente (ms). */
    static final Map<UUID, Long> PULOS = new HashMap<>();
    /** Golpes já contados de cada parte da luta em curso. */
    static final Map<UUID, Double> GOLPES_VISTOS = new HashMap<>();

    /** Com MANUAL o tique do servidor não gira o Amanhecer (testes giram por tiqueEm). */
    public static volatile boolean MANUAL = false;
    /** Recebe cada teleporte feito: {uuid, lugar, janela, ms, vaga}. */
    public static volatile Consumer<Object[]> OBSERVADOR;

    /** A luta do guardião em curso, ou null. */
    public static ColheitaChefes.Luta luta;
    /**
     * Long.MAX_VALUE means the timer never fires; only entering AURORA and retomar during AURORA
     * set real times for these two.
     */
    public static long proximoPunho = Long.MAX_VALUE;
    public static long proximaNoite = Long.MAX_VALUE;
    /** A chave da última mudança de lugar já agendada: bloco@inicio:lugar. */
    public static String lugarFeito = "";

    /**
     * Diagnostic counters: atrasadas mirrors FILA.atrasados after each step, reconexoes counts
     * returns on login, pulosCena counts jumps during the show, passos counts steps, and engasgos
     * counts gaps over LACUNA_ENGASGO.
     */
    public static long atrasadas, reconexoes, pulosCena, passos, engasgos, maiorLacunaMs;
    public static long sobrepostosDisparados;
    /**
     * Above zero, passoEtapa restarts the current block once it has run this many seconds.
     */
    public static double ensaioSegundos = 0.0;
    public static String avisoShow = "";

    /**
     * Set by the start event, each tick, tiqueEm and retomar, and cleared when the server stops.
     */
    private static MinecraftServer servidor;
    private static final Random RND = new Random();
    /**
     * Time of the previous passo, used for the presence delta and the gap counters; 0 means no
     * step has run since limpar.
     */
    private static long ultimoPasso = 0L;
    /**
     * ultimoEstado and ultimoPessoal throttle the two syncs; etapaEnviada is the stage last sent
     * to clients, so a change forces a send.
     */
    private static long ultimoEstado = 0L;
    private static long ultimoPessoal = 0L;
    private static String etapaEnviada = "";
    /**
     * Set by engasgo and consumed once by the next tiqueEm, which sleeps for that long.
     */
    private static long engasgoPendenteMs = 0L;
    /**
     * The fight whose per-part hit totals GOLPES_VISTOS holds; when a different fight is seen,
     * those totals are reset.
     */
    private static ColheitaChefes.Luta lutaVista;
    /**
     * A gap between steps longer than this many milliseconds counts as one hiccup.
     */
    private static final long LACUNA_ENGASGO = 250L;

    static AmanhecerConfig cfg() {
        return AmanhecerConfig.get();
    }

    // ------------------------------------------------------------------ relógio e servidor

    /** O agora do evento (ms epoch), fixável nos testes. */
    public static long agora() {
        return EvRelogioServidor.agoraMs();
    }

    public static MinecraftServer servidor() {
        // Uses the cached server and falls back to the Forge lifecycle lookup before the start
        // event has run.
        MinecraftServer s = servidor;
        return s != null ? s : ServerLifecycleHooks.getCurrentServer();
    }

    public static Etapa etapa() {
        MinecraftServer s = servidor();
        return s == null ? Etapa.NENHUMA : etapa(AmanhecerDados.de(s));
    }

    public static Etapa etapa(AmanhecerDados d) {
        // The stage is stored as the enum name; a missing, empty or unknown name maps to NENHUMA,
        // so old or edited save data cannot make lookups throw.
        if (d == null || d.etapa == null || d.etapa.isEmpty()) return Etapa.NENHUMA;
        try {
            return Etapa.valueOf(d.etapa);
        } catch (IllegalArgumentException e) {
            return Etapa.NENHUMA;
        }
    }

    /** Segundos dentro do bloco em curso. */
    public static double tBloco(AmanhecerDados d, long agora) {
        if (d == null || d.etapaInicioMs <= 0L) return 0.0;
        // Negative elapsed time is clamped to zero; for example a start of 10000 and an agora of
        // 12500 give 2.5 seconds.
        return Math.max(0L, agora - d.etapaInicioMs) / 1000.0;
    }

    /** Data e hora do instante, no fuso da Colheita; "-" sem instante. */
    public static String quando(long ms) {
        // Zero or negative means no time was set.
        if (ms <= 0L) return "-";
        try {
            return DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss", Locale.ROOT)
                    .format(Instant.ofEpochMilli(ms).atZone(ColheitaConfig.get().zona()));
        } catch (RuntimeException e) {
            // If formatting in the configured zone fails, the ISO-8601 UTC form of the same
            // instant is returned.
            return Instant.ofEpochMilli(ms).toString();
        }
    }

    // ------------------------------------------------------------------ consultas

    /** Os horários dos outros eventos ficam suspensos na convocação e no show. */
    public static boolean suspendeHorarios() {
        Etapa e = etapa();
        // True both during the convocation and during every show stage.
        return e == Etapa.CONVOCACAO || e.show();
    }

    /** Música do show tocando (a da Colheita cala). */
    public static boolean musicaDoShow() {
        return etapa().show();
    }

    /** A entidade é um jogador dentro da cena do show. */
    public static boolean emCena(Entity e) {
        // All three must hold: a server player, a current show stage, and presence in this round
        // that is still on the event map.
        if (!(e instanceof ServerPlayer p)) return false;
        if (!etapa().show()) return false;
        return PRESENTES.contains(p.m_20148_()) && AmanhecerLugares.participa(p);
    }

    /** Dentro do círculo de luta de um guardião em curso. */
    public static boolean noConfronto(Entity e) {
        // Only during a guardian stage with a live fight that has an arena centre.
        if (e == null || luta == null) return false;
        Etapa et = etapa();
        if (et != Etapa.GUARDIAO1 && et != Etapa.GUARDIAO2) return false;
        Vec3 c = luta.arena;
        if (c == null) return false;
        // The radius is whichever is larger, the configured fight radius or the fight's own arena
        // radius.
        double r = Math.max(cfg().raioLuta, luta.raioArena);
        double dx = e.m_20185_() - c.f_82479_, dz = e.m_20189_() - c.f_82481_;
        // The horizontal check compares squared distances, so with r 20 a player at dx 12, dz 16
        // gives 400 and is inside; the vertical limit is a separate 32-block band.
        return dx * dx + dz * dz <= r * r && Math.abs(e.m_20186_() - c.f_82480_) < 32.0;
    }

    /** Já está no salão do show (presente numa etapa de show). */
    public static boolean noSalao(UUID u) {
        return u != null && etapa().show() && PRESENTES.contains(u);
    }

    /** Teleportado há pouco: o mundo do destino ainda carrega. */
    public static boolean carregando(ServerPlayer p) {
        if (p == null) return false;
        Long ate = CARREGANDO.get(p.m_20148_());
        return ate != null && ate > agora();
    }

    /** Quem participa agora: no mapa do evento, ou presente no show e ainda online. */
    public static List<ServerPlayer> participantes(MinecraftServer s) {
        List<ServerPlayer> out = new ArrayList<>();
        if (s == null) return out;
        // Scans every online player and keeps those AmanhecerLugares.participa accepts.
        for (ServerPlayer p : s.m_6846_().m_11314_()) {
            if (AmanhecerLugares.participa(p)) out.add(p);
        }
        return out;
    }

    /** Quem recebe o estado: os participantes e, no show, os presentes que seguem online (já em casa). */
    static List<ServerPlayer> publico(MinecraftServer s) {
        List<ServerPlayer> out = participantes(s);
        // Players who left the event map but stay online still get state while they are in
        // PRESENTES; out.contains stops the participants from being listed twice.
        if (s == null || PRESENTES.isEmpty()) return out;
        for (UUID u : PRESENTES) {
            ServerPlayer p = s.m_6846_().m_11259_(u);
            if (p != null && !out.contains(p)) out.add(p);
        }
        return out;
    }

    /** O centro de quem está perto do centro dado; sem ninguém, o próprio centro. */
    public static Vec3 centroDosLutadores(MinecraftServer s, Vec3 centro) {
        if (centro == null) return null;
        // Averages the positions of participants whose horizontal distance from the centre is
        // within raioLuta.
        double r = cfg().raioLuta, x = 0, y = 0, z = 0;
        int n = 0;
        for (ServerPlayer p : participantes(s)) {
            double dx = p.m_20185_() - centro.f_82479_, dz = p.m_20189_() - centro.f_82481_;
            if (dx * dx + dz * dz > r * r) continue;
            x += p.m_20185_();
            y += p.m_20186_();
            z += p.m_20189_();
            n++;
        }
        // For example two players at x 10 and x 20 give x 15; with nobody in range the given
        // centre comes back unchanged.
        return n == 0 ? centro : new Vec3(x / n, y / n, z / n);
    }

    /** Os reinos da viagem sorteados pela semente. */
    public static String[] reinos(AmanhecerDados d) {
        AmShow show = AmShow.get();
        // Without a loaded show or saved data the result is an empty array, and every caller then
        // treats each slot as unresolved.
        if (show == null || d == null) return new String[0];
        String composto = AmMotor.composto(show);
        // Uses the show's composite block id if it has one, otherwise the VIAGEM block id, with
        // the saved seed.
        return AmMotor.escolha(show, composto == null ? Etapa.VIAGEM.bloco() : composto, d.semente);
    }

    /**
     * A janela (segundos dentro do bloco) em que a multidão muda de lugar, {de, até}; null se o
     * bloco não muda de lugar.
     */
    public static double[] janela(String bloco, AmanhecerDados d) {
        // Blocks whose destination is NENHUM never move the crowd, so null tells callers to fall
        // back.
        if (bloco == null || AmanhecerCalc.lugarDestino(bloco) == AmanhecerCalc.Lugar.NENHUM) return null;
        AmanhecerConfig c = cfg();
        AmShow show = AmShow.get();
        AmShow.Bloco b = show == null ? null : show.bloco(bloco);
        // A block that defines both teleDe and teleAte in the show overrides the config windows
        // below.
        if (b != null && !Double.isNaN(b.teleDe) && !Double.isNaN(b.teleAte)) return new double[]{b.teleDe, b.teleAte};
        switch (bloco) {
            case "abertura":
                return new double[]{c.irBosqueDe, c.irBosqueAte};
            case "batida1":
                return new double[]{c.irPantanoDe, c.irPantanoAte};
            case "furia":
                return new double[]{c.irPracaDe, c.irPracaAte};
            case "viagem": {
                // A volta abre no último slot dos reinos, depois da entrada e dos slots anteriores.
                if (b != null && b.composto()) {
                    String[] rs = d == null ? new String[0] : reinos(d);
                    int ultimo = b.slotsQuantos() - 1;
                    double antes = 0;
                    for (AmShow.Parte p : b.partes) {
                        if (p.slot() != null && p.slot() == ultimo) {
                            return new double[]{antes + c.voltaDe, antes + c.voltaAte};
                        }
                        antes += duracaoParte(p, rs);
                    }
                }
                // Reached when the block is not composite or no part uses the last slot.
                return new double[]{c.voltaSemSlotDe, c.voltaSemSlotAte};
            }
            default:
                return null;
        }
    }

    static double duracaoParte(AmShow.Parte p, String[] reinos) {
        // An explicit positive part duration wins; otherwise the part's own block id is used, or
        // the realm drawn for its slot when the slot index is inside the reinos array.
        if (p.dur() > 0) return p.dur();
        String id = p.bloco();
        if (id == null && p.slot() != null && p.slot() >= 0 && p.slot() < reinos.length) id = reinos[p.slot()];
        // An unresolved id counts as zero seconds and a negative show duration is clamped to zero.
        return id == null ? 0.0 : Math.max(0.0, AmShow.duracao(id, 0.0));
    }

    /** Onde a multidão deve estar agora. */
    public static AmanhecerCalc.Lugar lugarAgora(AmanhecerDados d, long agora) {
        Etapa e = etapa(d);
        // During the convocation the crowd gathers at PRACA; outside the show nothing is placed.
        if (e == Etapa.CONVOCACAO) return AmanhecerCalc.Lugar.PRACA;
        if (!e.show()) return AmanhecerCalc.Lugar.NENHUM;
        double[] j = janela(e.bloco(), d);
        // The window start, or NaN when the block has no window, tells AmanhecerCalc.lugar when
        // the block switches to its destination.
        return AmanhecerCalc.lugar(e.bloco(), tBloco(d, agora), j == null ? Double.NaN : j[0]);
    }

    /** Duração máxima da luta do guardião (ms). */
    public static long guardiaoMaxMs(Etapa e) {
        // AmShow.duracaoMax falls back to the config seconds and the result is rounded to whole
        // milliseconds.
        return Math.round(AmShow.duracaoMax(e.bloco(), cfg().guardiaoMaxSegundos) * 1000.0);
    }

    static long auroraMaxMs() {
        return Math.round(AmShow.duracaoMax(Etapa.AURORA.bloco(), cfg().auroraMaxSegundos) * 1000.0);
    }

    /** Duração fixa do bloco (ms). */
    static long duracaoMs(Etapa e) {
        // Fallback seconds used when the show file gives no duration for the block.
        double padrao = switch (e) {
            case ABERTURA -> 160.0;
            case BATIDA1 -> 34.0;
            case FURIA -> 88.0;
            case AMANHECER -> 118.0;
            case VIAGEM -> 120.0;
            case GEADA -> 52.0;
            default -> 60.0;
        };
        double seg = AmShow.duracao(e.bloco(), padrao);
        // FURIA's length is passed through AmV4Ponte.padraoFuria before conversion.
        if (e == Etapa.FURIA) seg = AmV4Ponte.padraoFuria(seg);
        return Math.round(seg * 1000.0);
    }

    // ------------------------------------------------------------------ JSON

    public static double r2(double v) {
        // Rounds half up to two decimals, so 1.234 gives 1.23 and 1.235 gives 1.24; used to keep
        // the JSON short.
        return Math.round(v * 100.0) / 100.0;
    }

    public static JsonArray vec(Vec3 v) {
        JsonArray a = new JsonArray();
        // A null position yields an empty array rather than failing.
        if (v == null) return a;
        a.add(r2(v.f_82479_));
        a.add(r2(v.f_82480_));
        a.add(r2(v.f_82481_));
        return a;
    }

    /** O ESTADO do show que vai aos clientes. */
    public static JsonObject estadoJson(MinecraftServer s, AmanhecerDados d, long agora) {
        AmanhecerConfig c = cfg();
        Etapa e = etapa(d);
        JsonObject o = new JsonObject();
        AmShow show = AmShow.get();
        // Without a loaded show the version is sent as 2 with an empty hash.
        o.addProperty("v", show == null ? 2 : show.versao);
        o.addProperty("hash", show == null ? "" : show.hash);
        o.addProperty("etapa", e.name());
        o.addProperty("bloco", e.bloco());
        o.addProperty("etapaMs", d.etapaInicioMs);
        // blocoMs is 0 outside the show, while etapaMs and inicio always carry the stage start.
        o.addProperty("blocoMs", e.show() ? d.etapaInicioMs : 0L);
        o.addProperty("inicio", d.etapaInicioMs);
        // The block end is zero outside the show; AURORA uses its maximum, guardian stages their
        // maximum fight time, and the others their fixed duration.
        long fim = 0L;
        if (e.show()) {
            if (e == Etapa.AURORA) fim = d.etapaInicioMs + auroraMaxMs();
            else if (e.jogo()) fim = d.etapaInicioMs + guardiaoMaxMs(e);
            else fim = d.etapaInicioMs + duracaoMs(e);
        }
        o.addProperty("blocoFimMs", fim);
        o.addProperty("t0", d.t0Ms);
        // Both times derive from t0; for example t0 1000000 with convocacaoSegundos 300 gives
        // 700000, and both are 0 while nothing is scheduled.
        o.addProperty("trava", d.t0Ms <= 0 ? 0L : d.t0Ms - c.travaSegundos * 1000L);
        o.addProperty("convocacao", d.t0Ms <= 0 ? 0L : d.t0Ms - c.convocacaoSegundos * 1000L);
        o.addProperty("semente", d.semente);
        JsonArray rs = new JsonArray();
        for (String r : reinos(d)) rs.add(r);
        o.add("reinos", rs);
        o.addProperty("guardiao", luta == null ? "" : luta.chefe);
        o.addProperty("dim", AmanhecerLugares.dimEvento());
        o.addProperty("lugar", lugarAgora(d, agora).id());
        JsonObject so = new JsonObject();
        // Saved overlay times are copied first, then AmCombate adds its own into the same object.
        for (Map.Entry<String, Long> en : d.sobrepostos.entrySet()) so.addProperty(en.getKey(), en.getValue());
        AmCombate.sobrepostos(so, agora);
        o.add("sobrepostos", so);
        o.addProperty("corrente3", d.corrente3Ms);
        o.addProperty("correntes", d.correntes);
        o.addProperty("lumes", r2(d.lumes));
        o.addProperty("meta", r2(d.metaLumes));
        // Sent only when the goal is positive, which avoids dividing by zero, and capped at 1 so
        // overshooting lumes still show a full aurora.
        if (d.metaLumes > 0) o.addProperty("aurora", r2(Math.min(1.0, d.lumes / d.metaLumes)));
        o.addProperty("raioAurora", c.raioAurora);
        o.addProperty("raioArena", c.raioArena);
        o.addProperty("raioLuta", c.raioLuta);
        o.addProperty("vidaGuardiao", r2(d.vidaGuardiao));
        o.addProperty("agora", agora);
        o.addProperty("nomes", c.nomesNosPlanos);
        // The return window is sent as absolute milliseconds and only during VIAGEM.
        double[] j = e == Etapa.VIAGEM ? janela(e.bloco(), d) : null;
        if (j != null) {
            JsonObject v = new JsonObject();
            v.addProperty("de", d.etapaInicioMs + Math.round(j[0] * 1000.0));
            v.addProperty("ate", d.etapaInicioMs + Math.round(j[1] * 1000.0));
            o.add("volta", v);
        }
        try {
            // Resolving the spawn destination can throw; any RuntimeException leaves the spawn
            // field out of this state.
            AmanhecerLugares.Destino sp = AmanhecerLugares.destino(s, AmanhecerCalc.Lugar.SPAWN);
            if (sp != null) {
                JsonObject x = new JsonObject();
                x.addProperty("dim", sp.dim());
                x.add("pos", vec(sp.centro()));
                x.addProperty("yaw", sp.temYawFixo() ? sp.yawFixo() : 0f);
                x.addProperty("raio", sp.raioMax());
                AmanhecerConfig.Fecho f = c.voltaSpawn.fecho;
                // The closing point is sent only when the return-to-spawn config enables it.
                if (f != null && f.usar) {
                    JsonArray fa = new JsonArray();
                    fa.add(f.x);
                    fa.add(f.y);
                    fa.add(f.z);
                    x.add("fecho", fa);
                    x.addProperty("fechoGiro", f.giro);
                }
                o.add("spawn", x);
            }
        } catch (RuntimeException ignorado) {
            // sem destino de volta, o cliente fica com o último
        }
        JsonObject an = new JsonObject();
        try {
            // Anchors from the map are added first, then AmCombate adds its own, which still
            // happens when the map lookup throws.
            for (Map.Entry<String, Vec3> en : AmanhecerLugares.ancoras().entrySet()) an.add(en.getKey(), vec(en.getValue()));
        } catch (RuntimeException ignorado) {
            // mapa incompleto: só as âncoras do combate
        }
        AmCombate.ancoras(an);
        o.add("ancoras", an);
        // The v4 layer adds its own fields last.
        AmV4Servidor.estado(o, d, agora);
        return o;
    }

    static JsonObject pessoalJson(AmanhecerDados d, ServerPlayer p, long agora) {
        AmanhecerConfig c = cfg();
        // A player with no ficha gets zeros, ordem -1 and not awarded, so the client still
        // receives a full object.
        AmanhecerDados.Ficha f = d.fichas.get(p.m_20148_());
        JsonObject o = new JsonObject();
        double golpes = f == null ? 0 : f.golpes, lumes = f == null ? 0 : f.lumes;
        long presenca = f == null ? 0 : f.presencaMs;
        o.addProperty("golpes", r2(golpes));
        o.addProperty("lumes", r2(lumes));
        // Presence goes out in whole seconds, truncated.
        o.addProperty("presenca", presenca / 1000L);
        // The share and eligibility here use the same AmanhecerCalc calls and config limits as
        // pagar, so the client sees what payment will use.
        o.addProperty("parte", r2(AmanhecerCalc.parte(golpes, c.golpesCheio, lumes, c.lumesCheio)));
        o.addProperty("elegivel", AmanhecerCalc.elegivel(presenca / 1000.0, c.presencaMinimaSegundos,
                golpes, c.golpesMinimos, lumes, c.lumesMinimos));
        o.addProperty("premiado", f != null && f.premiado);
        o.addProperty("ordem", f == null ? -1 : f.ordem);
        Long sopro = SOPRO.get(p.m_20148_());
        o.addProperty("sopro", sopro == null ? 0L : sopro);
        AmV4Servidor.pessoal(o, p, agora);
        return o;
    }

    // ------------------------------------------------------------------ envio

    public static void enviarLista(List<ServerPlayer> jog, AmanhecerS2C pk) {
        // Each send has its own try, so one failing player does not stop the rest of the list.
        if (jog == null || pk == null) return;
        for (ServerPlayer p : jog) {
            try {
                NetworkHandler.sendToPlayer(pk, p);
            } catch (RuntimeException e) {
                // um canal quebrado não derruba os outros
            }
        }
    }

    /** O ESTADO (e o pessoal) a quem participa: na hora se forçado ou se a etapa mudou, senão 1×/s. */
    public static void sincronizar(MinecraftServer s, AmanhecerDados d, List<ServerPlayer> jog, long agora,
                                   boolean forcar) {
        if (s == null || d == null || jog == null) return;
        // A stage change since the last ESTADO forces both sends on this call.
        boolean mudou = !d.etapa.equals(etapaEnviada);
        // ESTADO goes at most once per second unless forced or changed; agora < ultimoEstado also
        // sends when the clock moves backwards.
        if (forcar || mudou || agora - ultimoEstado >= 1000L || agora < ultimoEstado) {
            etapaEnviada = d.etapa;
            ultimoEstado = agora;
            enviarLista(jog, new AmanhecerS2C(AmanhecerS2C.ESTADO, estadoJson(s, d, agora).toString()));
        }
        // The personal data has its own two-second throttle and is built separately for each
        // player.
        if (forcar || mudou || agora - ultimoPessoal >= 2000L || agora < ultimoPessoal) {
            ultimoPessoal = agora;
            for (ServerPlayer p : jog) {
                try {
                    NetworkHandler.sendToPlayer(new AmanhecerS2C(AmanhecerS2C.PESSOAL, pessoalJson(d, p, agora).toString()), p);
                } catch (RuntimeException e) {
                    // segue com os demais
                }
            }
        }
    }

    /** O aviso de um golpe no chão: o círculo marcado, com a espera em tiques. */
    public static void aviso(List<ServerPlayer> jog, String id, Vec3 pos, double raio, int tiques, int cor,
                             String tipo) {
        // Nothing is sent without recipients or a position.
        if (jog == null || jog.isEmpty() || pos == null) return;
        long agora = agora();
        JsonObject g = new JsonObject();
        g.addProperty("id", id);
        g.addProperty("tipo", tipo);
        g.add("pos", vec(pos));
        g.addProperty("raio", r2(raio));
        // Ticks turn into milliseconds at 50 ms each, so 40 ticks land 2000 ms after now.
        g.addProperty("em", agora + tiques * 50L);
        g.addProperty("aviso", tiques * 50L);
        g.addProperty("cor", cor);
        JsonArray a = new JsonArray();
        a.add(g);
        JsonObject o = new JsonObject();
        o.add("golpes", a);
        enviarLista(jog, new AmanhecerS2C(AmanhecerS2C.GOLPE, o.toString()));
    }

    // ------------------------------------------------------------------ ciclo de vida

    @SubscribeEvent
    public static void iniciou(ServerStartedEvent e) {
        // In-memory state is wiped before retomar rebuilds it from the saved data.
        servidor = e.getServer();
        limpar();
        try {
            retomar(servidor);
        } catch (RuntimeException | LinkageError falha) {
            // A failed resume is logged and the server start continues.
            ColheitaConfig.LOG.warn("[Amanhecer] resume failed", falha);
        }
    }

    @SubscribeEvent
    public static void parou(ServerStoppedEvent e) {
        limpar();
        servidor = null;
    }

    @SubscribeEvent
    public static void tique(TickEvent.ServerTickEvent e) {
        // Runs once per tick, at the end phase, and not at all while MANUAL is set.
        if (e.phase != TickEvent.Phase.END || MANUAL) return;
        MinecraftServer s = e.getServer();
        if (s == null) return;
        servidor = s;
        tiqueEm(s, agora());
    }

    @SubscribeEvent
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent e) {
        // Any queued teleport is dropped; a player present during the show is flagged so entrou
        // can send them back.
        if (!(e.getEntity() instanceof ServerPlayer p) || p.f_8924_ == null) return;
        try {
            FILA.cancelar(p.m_20148_());
            AmanhecerDados d = AmanhecerDados.de(p.f_8924_);
            if (etapa(d).show() && PRESENTES.contains(p.m_20148_())) {
                d.ficha(p.m_20148_()).saiuNoShow = true;
                d.m_77762_();
            }
        } catch (RuntimeException ignorado) {
            // sair nunca derruba
        }
    }

    @SubscribeEvent
    public static void entrou(PlayerEvent.PlayerLoggedInEvent e) {
        // Only players flagged by saiu or retomar are handled; the flag is cleared first so a
        // failure further down does not retry on every login.
        if (!(e.getEntity() instanceof ServerPlayer p) || p.f_8924_ == null) return;
        try {
            AmanhecerDados d = AmanhecerDados.de(p.f_8924_);
            AmanhecerDados.Ficha f = d.fichas.get(p.m_20148_());
            if (f == null || !f.saiuNoShow) return;
            f.saiuNoShow = false;
            d.m_77762_();
            Etapa et = etapa(d);
            if (!et.show()) return;
            long agora = agora();
            AmanhecerCalc.Lugar l = lugarAgora(d, agora);
            if (l == AmanhecerCalc.Lugar.NENHUM) return;
            // The window key includes the player and the time, so each return is its own queue
            // entry.
            String janela = "volta:" + et.bloco() + "@" + d.etapaInicioMs + ":" + p.m_20148_() + ":" + agora;
            boolean v4 = false;
            try {
                // The v4 placement is tried first; if it is absent or refuses, the simple queue is
                // used one second from now.
                v4 = AmV4Convocacao.colocar(p.f_8924_, p, l, agora, "volta", Math.max(0, f.ordem));
            } catch (RuntimeException | LinkageError ignorado) {
                // sem v4, a fila simples
            }
            if (v4) {
                f.voltou = true;
                reconexoes++;
            } else if (FILA.agendar(p.m_20148_(), l, agora + 1000L, Math.max(0, f.ordem), janela, Math.max(0, f.ordem))) {
                f.voltou = true;
                reconexoes++;
            }
        } catch (RuntimeException ignorado) {
            // a volta é um extra; entrar segue
        }
    }

    /** Esquece o estado em memória (o salvo fica): o reinício do serviço. */
    public static void limpar() {
        // Only memory is reset; AmanhecerDados keeps the round, which is what retomar and the
        // login returns rely on.
        FILA.limpar();
        FILA.zerarContadores();
        GOLPES.clear();
        PRESENTES.clear();
        SOPRO.clear();
        CARREGANDO.clear();
        PULOS.clear();
        GOLPES_VISTOS.clear();
        luta = null;
        lutaVista = null;
        lugarFeito = "";
        proximoPunho = Long.MAX_VALUE;
        proximaNoite = Long.MAX_VALUE;
        ultimoPasso = 0L;
        ultimoEstado = 0L;
        ultimoPessoal = 0L;
        etapaEnviada = "";
        ensaioSegundos = 0.0;
        engasgoPendenteMs = 0L;
        avisoShow = "";
        try {
            // Combat and v4 are reset in one try, so if the first throws, the second is skipped.
            AmCombate.limpar();
            AmV4Participa.limpar();
        } catch (RuntimeException | LinkageError ignorado) {
            // o combate e a v4 são opcionais
        }
    }

    /** Retoma depois de um reinício: quem estava nas fichas do show é marcado para a volta. */
    public static void retomar(MinecraftServer s) {
        if (s == null) return;
        servidor = s;
        AmanhecerDados d = AmanhecerDados.de(s);
        Etapa e = etapa(d);
        // Nothing is restored outside a show stage.
        if (!e.show()) return;
        for (AmanhecerDados.Ficha f : d.fichas.values()) {
            // Anyone with presence or a queue order is flagged, so their next login puts them back
            // in the current place.
            if (f.presencaMs > 0L || f.ordem >= 0) f.saiuNoShow = true;
        }
        long agora = agora();
        // The strike timers live only in memory, so AURORA's timers are set again from now.
        if (e == Etapa.AURORA) {
            proximoPunho = agora + punhoIntervaloMs();
            proximaNoite = agora + Math.round(cfg().noiteSegundos * 1000.0);
        }
        d.m_77762_();
    }

    /** Zera tudo, o salvo inclusive. */
    public static void resetar(MinecraftServer s) {
        if (s == null) return;
        // The guardian fight is ended before the v4 state and memory are wiped, and the save is
        // then zeroed and written at once.
        encerrarLuta(s);
        try {
            AmV4Convocacao.cancelar(s);
            AmV4Servidor.limpar();
        } catch (RuntimeException | LinkageError ignorado) {
            // a v4 é opcional
        }
        limpar();
        AmanhecerDados d = AmanhecerDados.de(s);
        d.zerar();
        AmanhecerDados.salvarJa(s);
    }

    // ------------------------------------------------------------------ comandos

    /** Agenda o Amanhecer para t0 (ms epoch). "" se deu, senão a chave do erro. */
    public static String agendar(MinecraftServer s, long t0, String por) {
        // Error keys: servidor, desligado, passado (t0 not in the future) and em_show.
        if (s == null) return "servidor";
        if (!cfg().ligado()) return "desligado";
        long agora = agora();
        if (t0 <= agora) return "passado";
        AmanhecerDados d = AmanhecerDados.de(s);
        if (etapa(d).show()) return "em_show";
        // A finished or paid previous round is wiped (payments, overlays, fichas, order counter,
        // third chain time) before the new one is scheduled.
        if (d.concluidoMs > 0L || d.premiosPagos) {
            d.premiosPagos = false;
            d.premiosMs = 0L;
            d.sobrepostos.clear();
            d.fichas.clear();
            d.proximaOrdem = 0;
            d.corrente3Ms = 0L;
        }
        d.t0Ms = t0;
        d.agendadoPor = por == null ? "" : por;
        d.avisosDados = 0L;
        d.concluidoMs = 0L;
        // A new seed is drawn unless a fixed non-zero seed is set.
        if (d.semente == 0L || !d.sementeFixa) d.semente = sortear();
        mudar(d, Etapa.AGENDADO, agora);
        AmanhecerDados.salvarJa(s);
        // The forced sync sends the new schedule to participants at once.
        sincronizar(s, d, participantes(s), agora, true);
        return "";
    }

    /** Cancela a agenda (antes do show). */
    public static String cancelar(MinecraftServer s) {
        if (s == null) return "servidor";
        AmanhecerDados d = AmanhecerDados.de(s);
        Etapa e = etapa(d);
        // Only AGENDADO or CONVOCACAO can be cancelled; the show itself refuses.
        if (e.show()) return "em_show";
        if (e != Etapa.AGENDADO && e != Etapa.CONVOCACAO) return "nada";
        FILA.limpar();
        try {
            AmV4Convocacao.cancelar(s);
        } catch (RuntimeException | LinkageError ignorado) {
            // sem v4, só a fila
        }
        d.t0Ms = 0L;
        // This marker stops the automatic scheduler in passo from scheduling again.
        d.agendadoPor = "cancelado";
        mudar(d, Etapa.NENHUMA, agora());
        AmanhecerDados.salvarJa(s);
        sincronizar(s, d, participantes(s), agora(), true);
        return "";
    }

    /** Passa para a próxima etapa. */
    public static String pular(MinecraftServer s) {
        if (s == null) return "servidor";
        AmanhecerDados d = AmanhecerDados.de(s);
        Etapa e = etapa(d);
        if (e == Etapa.NENHUMA || e == Etapa.EPILOGO) return "nada";
        // From AGENDADO or CONVOCACAO the skip goes straight to ABERTURA; EPILOGO and NENHUMA
        // return nada.
        Etapa alvo = (e == Etapa.AGENDADO || e == Etapa.CONVOCACAO) ? Etapa.ABERTURA : e.proxima();
        entrar(s, d, alvo, agora());
        return "";
    }

    /** Pula para a frente até o bloco pedido. */
    public static String pularAte(MinecraftServer s, String bloco) {
        if (s == null) return "servidor";
        Etapa alvo = Etapa.doBloco(bloco);
        if (alvo == null) return "bloco|" + bloco;
        AmanhecerDados d = AmanhecerDados.de(s);
        // Only forward moves are allowed: the target's ordinal must be greater than the current
        // one.
        if (alvo.ordinal() <= etapa(d).ordinal()) return "atras|" + bloco;
        entrar(s, d, alvo, agora());
        return "";
    }

    /** Leva ao bloco pedido, para a frente ou para trás. */
    public static String forcar(MinecraftServer s, String bloco) {
        if (s == null) return "servidor";
        if (!cfg().ligado()) return "desligado";
        Etapa alvo = Etapa.doBloco(bloco);
        if (alvo == null) return "bloco|" + bloco;
        // Unlike pularAte, any show block is allowed, including earlier ones.
        entrar(s, AmanhecerDados.de(s), alvo, agora());
        return "";
    }

    /** Fixa (ou sorteia) a semente dos reinos; recusado da viagem em diante. */
    public static String semente(MinecraftServer s, long n, boolean sortear) {
        if (s == null) return "servidor";
        AmanhecerDados d = AmanhecerDados.de(s);
        Etapa e = etapa(d);
        // From VIAGEM onward the realms have already been chosen from the seed, so changing it is
        // refused.
        if (e.show() && e.ordinal() >= Etapa.VIAGEM.ordinal()) return "viagem";
        // A seed of 0 is drawn even when fixed, because 0 means no seed elsewhere.
        d.semente = sortear || n == 0L ? sortear() : n;
        d.sementeFixa = !sortear;
        d.m_77762_();
        sincronizar(s, d, participantes(s), agora(), true);
        return "";
    }

    static long sortear() {
        long v;
        do {
            // Masking keeps the value in the unsigned 32-bit range, and the loop rejects 0, which
            // callers treat as unset.
            v = RND.nextLong() & 0xFFFFFFFFL;
        } while (v == 0L);
        return v;
    }

    /** O admin paga (ou termina o pagamento cortado de) um jogador. */
    public static String premiarManual(MinecraftServer s, ServerPlayer p) {
        if (s == null) return "servidor";
        if (p == null) return "jogador";
        AmanhecerDados d = AmanhecerDados.de(s);
        AmanhecerDados.Ficha f = d.ficha(p.m_20148_());
        // A non-zero paid time marks the ficha as already paid.
        if (f.pagoMs > 0L) return "ja_premiado";
        pagar(d, p, f, agora());
        return "";
    }

    /** Liga ou desliga o ensaio: o bloco em curso recomeça a cada tantos segundos. */
    public static String ensaio(double segundos) {
        // Negative values turn rehearsal off.
        ensaioSegundos = Math.max(0.0, segundos);
        return "";
    }

    /** Um engasgo de teste: o próximo passo espera tantos ms. */
    public static String engasgo(int ms) {
        // Negative values become zero, which means no pause.
        engasgoPendenteMs = Math.max(0, ms);
        return "";
    }

    /** Dispara o próximo sobreposto da etapa em curso. */
    public static String gatilhoTeste(MinecraftServer s) {
        if (s == null) return "servidor";
        AmanhecerDados d = AmanhecerDados.de(s);
        Etapa e = etapa(d);
        List<String> ids = new ArrayList<>();
        // The candidates follow their order in the list, and the first one not yet fired is fired;
        // for example AURORA with aurora_25 already fired fires corrente3.
        if (e == Etapa.GUARDIAO1 || e == Etapa.GUARDIAO2) {
            for (String suf : AmanhecerCalc.SUFIXOS) ids.add("luta" + (e == Etapa.GUARDIAO1 ? 1 : 2) + suf);
        } else if (e == Etapa.AURORA) {
            ids.add("aurora_25");
            ids.add("corrente3");
            ids.add("aurora_75");
        }
        for (String id : ids) {
            if (!d.sobrepostos.containsKey(id)) {
                disparar(s, d, id, agora());
                return "";
            }
        }
        // fora means the stage has no overlays left to fire.
        return "fora";
    }

    /** /amanhecer ir: leva o jogador ao lugar do show. "" se aceito, senão a chave do erro. */
    public static String ir(ServerPlayer p) {
        if (p == null || p.f_8924_ == null) return "colheita.amanhecer.ir.erro";
        AmanhecerDados d = AmanhecerDados.de(p.f_8924_);
        Etapa e = etapa(d);
        long agora = agora();
        // Allowed only during the convocation or a show stage up to AMANHECER.
        if (e != Etapa.CONVOCACAO && !e.show()) return "colheita.amanhecer.ir.fechado";
        if (e.show() && e.ordinal() > Etapa.AMANHECER.ordinal()) return "colheita.amanhecer.ir.fechado";
        AmanhecerCalc.Lugar l = lugarAgora(d, agora);
        if (l == AmanhecerCalc.Lugar.NENHUM) return "colheita.amanhecer.ir.fechado";
        AmanhecerLugares.Destino dest = AmanhecerLugares.destino(p.f_8924_, l);
        // A player already at the destination gets the already-there key instead of a teleport.
        if (dest != null && AmanhecerLugares.em(p, dest)) return "colheita.amanhecer.ir.ja";
        int ordem = d.fichaComOrdem(p.m_20148_()).ordem;
        String r = null;
        try {
            // A non-null v4 answer, empty or an error key, is final; null means v4 did not handle
            // it.
            r = AmV4Convocacao.ir(p, l, agora, ordem);
        } catch (RuntimeException | LinkageError ignorado) {
            // sem v4, a fila simples
        }
        if (r != null) return r;
        String janela = "ir:" + p.m_20148_() + ":" + agora;
        // The delay is one second divided by irPorSegundo, floored at 0.2 per second; for example
        // 4 per second gives 250 ms, and the delay is never more than 5000 ms.
        long espacamento = Math.round(1000.0 / Math.max(0.2, cfg().irPorSegundo));
        return FILA.agendar(p.m_20148_(), l, agora + espacamento, ordem, janela, ordem) ? "" : "colheita.amanhecer.ir.erro";
    }

    /** Onde o jogador apagado na Colheita volta durante o show: {x, y, z, yaw}; null fora do show. */
    public static double[] retornoApagou(ServerPlayer p) {
        if (p == null || p.f_8924_ == null) return null;
        AmanhecerDados d = AmanhecerDados.de(p.f_8924_);
        // Only players present in the current show get a return point.
        if (!etapa(d).show() || !PRESENTES.contains(p.m_20148_())) return null;
        AmanhecerCalc.Lugar l = lugarAgora(d, agora());
        AmanhecerLugares.Destino dest = AmanhecerLugares.destino(p.f_8924_, l);
        if (dest == null) return null;
        ServerLevel nivel = AmanhecerLugares.nivel(p.f_8924_, dest.dim());
        AmanhecerDados.Ficha f = d.ficha(p.m_20148_());
        // The slot is the player's order and the spread assumes at least 24 places.
        double[] q = AmanhecerLugares.pouso(nivel, dest, Math.max(0, f.ordem), Math.max(24, PRESENTES.size()));
        return new double[]{q[0], q[1], q[2], q[3]};
    }

    /** O que o cliente apertou. */
    public static void recebido(ServerPlayer p, AmanhecerC2S m) {
        if (p == null || m == null) return;
        long agora = agora();
        // A jump only records its time for esquivou and counts toward the scene jump counter.
        if (m.tipo() == AmanhecerC2S.PULOU) {
            PULOS.put(p.m_20148_(), agora);
            if (etapa().show()) pulosCena++;
            return;
        }
        // SALVA and DESVIOU belong to the combat module; anything else is offered to v4.
        if (m.tipo() == AmanhecerC2S.SALVA || m.tipo() == AmanhecerC2S.DESVIOU) {
            AmCombate.recebido(p, m);
            return;
        }
        try {
            AmV4Servidor.recebido(p, m);
        } catch (RuntimeException | LinkageError ignorado) {
            // a v4 é opcional
        }
    }

    // ------------------------------------------------------------------ etapas

    static void mudar(AmanhecerDados d, Etapa e, long agora) {
        // NENHUMA is stored as an empty string and any other stage by name, matching what etapa(d)
        // reads back; the start time is reset on every change.
        d.etapa = e == Etapa.NENHUMA ? "" : e.name();
        d.etapaInicioMs = agora;
        d.m_77762_();
    }

    /** Entra na etapa, com o estado que ela pede. */
    static void entrar(MinecraftServer s, AmanhecerDados d, Etapa alvo, long agora) {
        Etapa antes = etapa(d);
        // Leaving a guardian stage ends its fight before anything else changes.
        if (antes == Etapa.GUARDIAO1 || antes == Etapa.GUARDIAO2) encerrarLuta(s);
        if (alvo.show()) {
            // A show forced before t0 starts the round now, so timing based on t0 stays in range.
            if (d.t0Ms <= 0L || d.t0Ms > agora) d.t0Ms = agora;
            if (d.semente == 0L) d.semente = sortear();
            // On the first move into a show stage, current participants become present and get a
            // queue order with their name.
            if (!antes.show()) {
                for (ServerPlayer p : participantes(s)) {
                    PRESENTES.add(p.m_20148_());
                    d.fichaComOrdem(p.m_20148_()).nome = p.m_36316_().getName();
                }
            }
        }
        int ord = alvo.ordinal();
        // The chain count follows the target's ordinal: ABERTURA 0, BATIDA1 and GUARDIAO2 1, FURIA
        // and AURORA 2, AMANHECER onward 3.
        d.correntes = ord >= Etapa.AMANHECER.ordinal() ? 3
                : ord >= Etapa.FURIA.ordinal() ? 2 : ord >= Etapa.BATIDA1.ordinal() ? 1 : 0;
        d.guardiao = Math.min(2, d.correntes);
        // Pending strikes, lights-out states and strike timers do not carry across stages.
        GOLPES.clear();
        SOPRO.clear();
        proximoPunho = Long.MAX_VALUE;
        proximaNoite = Long.MAX_VALUE;
        switch (alvo) {
            case GUARDIAO1, GUARDIAO2 -> {
                d.vidaGuardiao = 1.0;
                // Each entry into a guardian stage resets the guardian to full health and counts
                // one attempt.
                d.tentativas++;
            }
            case AURORA -> {
                d.lumes = 0.0;
                // The goal is sized from whichever is larger, present or current participants,
                // with a minimum player count from the config.
                d.metaLumes = AmanhecerCalc.metaAurora(cfg().lumesPorJogador,
                        Math.max(PRESENTES.size(), participantes(s).size()), cfg().minimoJogadores);
                proximoPunho = agora + punhoIntervaloMs();
                proximaNoite = agora + Math.round(cfg().noiteSegundos * 1000.0);
            }
            default -> {
            }
        }
        mudar(d, alvo, agora);
        // Passar do Amanhecer sem os prêmios paga na entrada.
        if (alvo.show() && ord >= Etapa.AMANHECER.ordinal() && !d.premiosPagos) pagarTodos(s, d, agora);
        if (alvo == Etapa.EPILOGO) d.concluidoMs = agora;
        // Clearing the key makes moverMultidao queue the crowd again for the new stage.
        lugarFeito = "";
        AmanhecerDados.salvarJa(s);
        sincronizar(s, d, publico(s), agora, true);
    }

    static long punhoIntervaloMs() {
        AmanhecerConfig c = cfg();
        // min is at least 0.5 s and max at least min; for example min 3 and max 7 give a uniform
        // delay from 3000 to 7000 ms.
        double min = Math.max(0.5, c.punhoMinSegundos), max = Math.max(min, c.punhoMaxSegundos);
        return Math.round((min + RND.nextDouble() * (max - min)) * 1000.0);
    }

    /** Um tique do Amanhecer no instante dado. */
    public static void tiqueEm(MinecraftServer s, long agora) {
        if (s == null) return;
        servidor = s;
        // The test pause blocks the server thread once, then resets.
        if (engasgoPendenteMs > 0L) {
            long ms = engasgoPendenteMs;
            engasgoPendenteMs = 0L;
            try {
                Thread.sleep(ms);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
        }
        try {
            passo(s, AmanhecerDados.de(s), agora);
        } catch (RuntimeException | LinkageError e) {
            // passos grows at the start of passo, so this logs at most two of every 400 failing
            // steps.
            if (passos % 400 < 2) ColheitaConfig.LOG.warn("[Amanhecer] step failed", e);
        }
    }

    static void passo(MinecraftServer s, AmanhecerDados d, long agora) {
        passos++;
        // Only forward gaps count; a backward or equal clock leaves the counters alone.
        if (ultimoPasso > 0L && agora > ultimoPasso) {
            long lacuna = agora - ultimoPasso;
            if (lacuna > LACUNA_ENGASGO) engasgos++;
            maiorLacunaMs = Math.max(maiorLacunaMs, lacuna);
        }
        // The step delta is clamped to 0 to 1000 ms and is 0 on the first step; for example a 5000
        // ms gap adds only 1000 ms of presence.
        long dt = ultimoPasso > 0L ? Math.max(0L, Math.min(1000L, agora - ultimoPasso)) : 0L;
        ultimoPasso = agora;
        AmanhecerConfig c = cfg();
        Etapa e = etapa(d);
        // With the feature off, the step stops after the timing counters.
        if (!c.ligado()) return;

        // A agenda automática, uma vez pronta a Colheita.
        if (e == Etapa.NENHUMA && c.agendaAutomatica && !MANUAL && d.t0Ms <= 0L && d.concluidoMs <= 0L
                && !"cancelado".equals(d.agendadoPor)) {
            ColheitaDados col = ColheitaDados.de(s);
            if (col.finalProntoMs > 0L) {
                agendar(s, AmanhecerCalc.agendaAutomatica(Math.max(agora, col.finalProntoMs), c.horaPadrao,
                        ColheitaConfig.get().zona(), c.antecedenciaHoras), "auto");
                e = etapa(d);
            }
        }

        if (e == Etapa.AGENDADO || e == Etapa.CONVOCACAO) {
            avisos(s, d, agora);
            // Both transitions can happen in the same step: if t0 has already passed, AGENDADO
            // goes to CONVOCACAO and straight on to ABERTURA.
            if (e == Etapa.AGENDADO && agora >= d.t0Ms - c.convocacaoSegundos * 1000L) {
                mudar(d, Etapa.CONVOCACAO, agora);
                e = Etapa.CONVOCACAO;
            }
            if (e == Etapa.CONVOCACAO && agora >= d.t0Ms) {
                entrar(s, d, Etapa.ABERTURA, agora);
                e = Etapa.ABERTURA;
            }
        }

        List<ServerPlayer> jog = participantes(s);
        if (e.show()) {
            for (ServerPlayer p : jog) {
                UUID u = p.m_20148_();
                // A newly present player gets a queue order through fichaComOrdem; the rest reuse
                // their ficha.
                boolean novo = PRESENTES.add(u);
                AmanhecerDados.Ficha f = novo ? d.fichaComOrdem(u) : d.ficha(u);
                f.nome = p.m_36316_().getName();
                f.presencaMs += dt;
            }
            passoEtapa(s, d, e, jog, agora, dt);
            // The stage is read again because passoEtapa may have moved to the next one.
            e = etapa(d);
            moverMultidao(s, d, e, jog, agora);
            resolverGolpes(s, jog, agora);
            // With pay-on-return enabled, players who come online after the payout are paid on a
            // later step.
            if (d.premiosPagos && cfg().pagarAoVoltar) pagarQuemVoltou(s, d, agora);
        }

        // Expired lights-out and loading entries are dropped every step, even outside the show.
        SOPRO.values().removeIf(v -> v < agora);
        CARREGANDO.values().removeIf(v -> v < agora);

        try {
            AmCombate.passo(s, d, e, jog, agora);
        } catch (RuntimeException | LinkageError ignorado) {
            // o combate nunca derruba o passo
        }
        try {
            AmV4Servidor.passo(s, d, e, jog, agora);
        } catch (RuntimeException | LinkageError ignorado) {
            // nem a v4
        }

        // v4 may cap how many queue entries run per tick; without v4 the config batch stands.
        int lote = c.ondasPorTique;
        try {
            lote = AmV4Convocacao.capFila(lote);
        } catch (RuntimeException | LinkageError ignorado) {
            // sem teto
        }
        // Each due entry runs through mover with this step's server and time.
        FILA.processar(agora, lote, c.tentativasTeleporte, (alvo, destino, janela, vaga) -> mover(s, alvo, destino, janela, vaga, agora));
        atrasadas = FILA.atrasados;

        // Outside the convocation and the show, a sync happens only when the stage differs from
        // the last one sent.
        if (e == Etapa.CONVOCACAO || e.show() || !d.etapa.equals(etapaEnviada)) sincronizar(s, d, publico(s), agora, false);
    }

    static void avisos(MinecraftServer s, AmanhecerDados d, long agora) {
        AmanhecerConfig c = cfg();
        int[] av = c.avisosArr();
        // The bit mask of warnings already given stops any warning from repeating; avoisoDevido
        // returns a negative index when none is due.
        int i = AmanhecerCalc.avisoDevido(d.t0Ms - agora, av, d.avisosDados);
        if (i < 0) return;
        d.avisosDados |= 1L << i;
        d.m_77762_();
        int seg = av[i];
        // Seconds are shown in the largest whole unit: 7200 gives 2h, 300 gives 5min, 30 gives
        // 30s.
        String tempo = seg >= 3600 ? (seg / 3600) + "h" : seg >= 60 ? (seg / 60) + "min" : seg + "s";
        Component msg = Component.m_237110_("colheita.amanhecer.aviso", tempo);
        for (ServerPlayer p : s.m_6846_().m_11314_()) {
            // Warnings at or below tituloAte seconds use the overlay form of the message; longer
            // ones go to chat.
            p.m_5661_(msg, seg <= c.tituloAte);
        }
    }

    static void passoEtapa(MinecraftServer s, AmanhecerDados d, Etapa e, List<ServerPlayer> jog, long agora,
                           long dt) {
        AmanhecerConfig c = cfg();
        // In rehearsal the block start moves to now and the place key is cleared, so the crowd is
        // queued again.
        if (ensaioSegundos > 0 && tBloco(d, agora) >= ensaioSegundos) {
            // Ensaio: o bloco recomeça do zero.
            d.etapaInicioMs = agora;
            lugarFeito = "";
            d.m_77762_();
            return;
        }
        switch (e) {
            case GUARDIAO1, GUARDIAO2 -> passoGuardiao(s, d, e, jog, agora);
            case AURORA -> passoAurora(s, d, jog, agora, dt);
            case AMANHECER -> {
                // Rewards are paid at revelarPremioSegundos into the block, or at its end if that
                // comes sooner.
                if (!d.premiosPagos && tBloco(d, agora) >= Math.min(c.revelarPremioSegundos, duracaoMs(e) / 1000.0)) {
                    pagarTodos(s, d, agora);
                }
                if (agora >= d.etapaInicioMs + duracaoMs(e)) entrar(s, d, e.proxima(), agora);
            }
            case EPILOGO -> {
            }
            // Fixed-length blocks move on once their duration has passed; EPILOGO stays until
            // changed by hand.
            default -> {
                if (agora >= d.etapaInicioMs + duracaoMs(e)) entrar(s, d, e.proxima(), agora);
            }
        }
    }

    static void passoGuardiao(MinecraftServer s, AmanhecerDados d, Etapa e, List<ServerPlayer> jog, long agora) {
        AmanhecerConfig c = cfg();
        AmanhecerCalc.Lugar lugar = AmanhecerCalc.lugarInicial(e.bloco());
        ColheitaChefes.Luta l = luta;
        if (l != null) {
            // The fight counts as over when it is no longer the current boss fight or has reached
            // death, end or retreat.
            boolean acabou = ColheitaChefes.atual != l || l.etapa == ColheitaChefes.Etapa.MORTE
                    || l.etapa == ColheitaChefes.Etapa.FIM || l.etapa == ColheitaChefes.Etapa.RECUO;
            if (l.etapa == ColheitaChefes.Etapa.LUTA) {
                d.vidaGuardiao = l.vida();
                contarGolpes(d, l);
                int n = e == Etapa.GUARDIAO1 ? 1 : 2;
                int feitos = 0;
                // Builds a bit mask of this guardian's overlays already fired, one bit per suffix,
                // so sobrepostoDevido can pick the next one due by health.
                for (int i = 0; i < AmanhecerCalc.SUFIXOS.length; i++) {
                    if (d.sobrepostos.containsKey("luta" + n + AmanhecerCalc.SUFIXOS[i])) feitos |= 1 << i;
                }
                int q = AmanhecerCalc.sobrepostoDevido(d.vidaGuardiao, feitos);
                // A due overlay still waits until the minimum interval since the last overlay has
                // passed.
                if (q >= 0 && agora - AmCombate.ultimoSobreposto(d) >= Math.round(c.sobrepostoIntervaloMin * 1000.0)) {
                    disparar(s, d, "luta" + n + AmanhecerCalc.SUFIXOS[q], agora);
                }
            }
            if (acabou) {
                // Hits are counted one last time before the fight references are dropped and the
                // next stage starts.
                contarGolpes(d, l);
                luta = null;
                lutaVista = null;
                GOLPES_VISTOS.clear();
                entrar(s, d, e.proxima(), agora);
                return;
            }
        }
        long limite = d.etapaInicioMs + guardiaoMaxMs(e);
        try {
            // v4 shadows can lengthen the fight limit.
            limite += AmV4Sombras.extensaoMs();
        } catch (RuntimeException | LinkageError ignorado) {
            // sem extensão
        }
        if (agora >= limite) {
            encerrarLuta(s);
            entrar(s, d, e.proxima(), agora);
            return;
        }
        // No new fight starts while one is running, whether this one or any other boss fight.
        if (luta != null || ColheitaChefes.atual != null) return;
        // O guardião só sobe com a multidão no lugar da luta.
        AmanhecerLugares.Destino dest = AmanhecerLugares.destino(s, lugar);
        if (dest == null) return;
        boolean alguem = false;
        for (ServerPlayer p : jog) {
            if (AmanhecerLugares.em(p, dest)) {
                alguem = true;
                break;
            }
        }
        // The guardian appears only once at least one participant is at the fight destination.
        if (!alguem) return;
        List<String> gs = c.guardioes;
        int idx = e == Etapa.GUARDIAO1 ? 0 : 1;
        if (gs == null || gs.isEmpty()) return;
        // The guardian index is clamped to the list, so a one-name list uses the same guardian for
        // both fights.
        String chefe = gs.get(Math.min(idx, gs.size() - 1));
        long resta = Math.max(1000L, limite - agora);
        // The fight gets the time left before the limit, at least one second, and starts at the
        // saved health clamped to 0.01 to 1, so a restarted fight keeps earlier damage.
        luta = ColheitaChefes.iniciarEm(s, chefe, 0.0, dest.dim(), AmanhecerLugares.centroLuta(lugar), c.raioLuta,
                c.golpesPorJogadorGuardiao, Math.max(0.01, Math.min(1.0, d.vidaGuardiao)), resta, "amanhecer");
        GOLPES_VISTOS.clear();
        lutaVista = luta;
    }

    static void contarGolpes(AmanhecerDados d, ColheitaChefes.Luta l) {
        // A new fight resets the seen totals so its hits are not measured against another fight.
        if (l != lutaVista) {
            GOLPES_VISTOS.clear();
            lutaVista = l;
        }
        for (ColheitaChefes.Parte p : l.partes.values()) {
            double antes = GOLPES_VISTOS.getOrDefault(p.id, 0.0);
            // Only the increase is credited; for example a part seen at 10 hits and now at 14 adds
            // 4 to that ficha.
            if (p.golpes > antes) {
                d.ficha(p.id).golpes += p.golpes - antes;
                GOLPES_VISTOS.put(p.id, p.golpes);
                d.m_77762_();
            }
        }
    }

    static void passoAurora(MinecraftServer s, AmanhecerDados d, List<ServerPlayer> jog, long agora, long dt) {
        AmanhecerConfig c = cfg();
        double seg = tBloco(d, agora);
        double assist = AmanhecerCalc.assistencia(seg, c.assistenciaApos1, c.assistenciaMult1,
                c.assistenciaApos2, c.assistenciaMult2);
        Vec3 arena = AmanhecerLugares.arenaAurora();
        // Light is gained only with a positive delta and an arena; for example 2 per second,
        // assist 1.5 and a 50 ms step give 0.15 for each player in range.
        if (dt > 0L && arena != null) {
            double ganho = c.lumesPorSegundo * assist * dt / 1000.0;
            for (ServerPlayer p : jog) {
                // Players who lost their light, or stand outside raioAurora horizontally, gain
                // nothing.
                if (SOPRO.containsKey(p.m_20148_())) continue;
                double dx = p.m_20185_() - arena.f_82479_, dz = p.m_20189_() - arena.f_82481_;
                if (dx * dx + dz * dz > c.raioAurora * c.raioAurora) continue;
                d.ficha(p.m_20148_()).lumes += ganho;
                d.lumes += ganho;
            }
            d.m_77762_();
        }
        AmV4Ritmo.auroraPct(d, agora);
        // With no goal the fraction is 0 and none of the overlays fire.
        double frac = d.metaLumes <= 0 ? 0 : d.lumes / d.metaLumes;
        boolean semGolpes = AmV4Ritmo.semGolpesV3(d, agora);
        // At most one aurora overlay fires per step, in this order; a large jump in lumes fires
        // the rest on the next steps.
        if (frac >= c.aurora25Em && !d.sobrepostos.containsKey("aurora_25")) disparar(s, d, "aurora_25", agora);
        else if (frac >= c.correnteTresEm && !d.sobrepostos.containsKey("corrente3")) {
            disparar(s, d, "corrente3", agora);
            d.corrente3Ms = agora;
            d.correntes = 3;
        } else if (frac >= c.aurora75Em && !d.sobrepostos.containsKey("aurora_75")) disparar(s, d, "aurora_75", agora);

        // Punches land on randomly shuffled living non-spectators, up to punhoAlvos of them, each
        // warned in ticks of at least one.
        if (arena != null && !semGolpes && agora >= proximoPunho) {
            proximoPunho = agora + punhoIntervaloMs();
            List<ServerPlayer> alvos = new ArrayList<>();
            for (ServerPlayer p : jog) if (p.m_6084_() && !p.m_5833_()) alvos.add(p);
            java.util.Collections.shuffle(alvos, RND);
            long aviso = Math.round(c.punhoAvisoSegundos * 1000.0);
            for (int i = 0; i < Math.min(c.punhoAlvos, alvos.size()); i++) {
                Vec3 pos = alvos.get(i).m_20182_();
                GOLPES.add(new Golpe(pos, agora + aviso, c.punhoRaio, "punho"));
                aviso(jog, "colheita_amanhecer_punho_" + (agora % 100000) + "_" + i, pos, c.punhoRaio,
                        (int) Math.max(1, aviso / 50L), 0xFFFFB347, "punho");
            }
        }
        // The night strike covers the whole aurora radius around the arena on its own timer.
        if (arena != null && !semGolpes && agora >= proximaNoite) {
            proximaNoite = agora + Math.round(c.noiteSegundos * 1000.0);
            long aviso = Math.round(c.noiteAvisoSegundos * 1000.0);
            GOLPES.add(new Golpe(arena, agora + aviso, c.raioAurora, "noite"));
            aviso(jog, "colheita_amanhecer_noite_" + (agora % 100000), arena, c.raioAurora,
                    (int) Math.max(1, aviso / 50L), 0xFF2B2B6B, "noite");
        }

        // The aurora ends when the goal is reached and the v4 end time has passed, or when the
        // maximum duration runs out.
        boolean cheia = d.metaLumes > 0 && d.lumes >= d.metaLumes && agora >= AmV4Ritmo.fimDaAurora(d, agora);
        if (cheia || agora >= d.etapaInicioMs + auroraMaxMs()) {
            entrar(s, d, Etapa.AMANHECER, agora);
        }
    }

    /** Dispara um sobreposto (uma vez por rodada) e a ação dele. */
    public static void disparar(MinecraftServer s, AmanhecerDados d, String id, long agora) {
        // The overlay id is recorded before its action, so it fires at most once per round.
        if (s == null || d == null || id == null || d.sobrepostos.containsKey(id)) return;
        d.sobrepostos.put(id, agora);
        d.m_77762_();
        sobrepostosDisparados++;
        String acao = cfg().acoesSobrepostos.getOrDefault(id, "");
        List<ServerPlayer> jog = participantes(s);
        AmanhecerConfig c = cfg();
        if ("anel".equals(acao)) {
            // The ring centres on the guardian arena while a fight exists, otherwise on the aurora
            // arena.
            Vec3 centro = luta != null ? luta.arena : AmanhecerLugares.arenaAurora();
            if (centro != null) {
                long aviso = Math.round(c.anelAvisoSegundos * 1000.0);
                GOLPES.add(new Golpe(centro, agora + aviso, c.anelRaio, "anel"));
                aviso(jog, "colheita_amanhecer_anel_" + (agora % 100000), centro, c.anelRaio,
                        (int) Math.max(1, aviso / 50L), 0xFFFF5555, "anel");
            }
        } else if ("mao".equals(acao) && !jog.isEmpty()) {
            // The hand targets one random participant's current position.
            Vec3 pos = jog.get(RND.nextInt(jog.size())).m_20182_();
            long aviso = Math.round(c.maoAvisoSegundos * 1000.0);
            GOLPES.add(new Golpe(pos, agora + aviso, c.maoRaio, "mao"));
            aviso(jog, "colheita_amanhecer_mao_" + (agora % 100000), pos, c.maoRaio,
                    (int) Math.max(1, aviso / 50L), 0xFF55FF88, "mao");
        }
        String cmd = c.comandoAto;
        if (cmd != null && !cmd.isBlank()) {
            try {
                // The act command is optional; {ato} is replaced by the overlay id.
                ColheitaServico.executar(s, cmd.replace("{ato}", id));
            } catch (RuntimeException | LinkageError ignorado) {
                // o comando do ato é um extra
            }
        }
        sincronizar(s, d, publico(s), agora, true);
    }

    /** Os golpes que já caíram: quem estava no círculo e não esquivou leva. */
    static void resolverGolpes(MinecraftServer s, List<ServerPlayer> jog, long agora) {
        if (GOLPES.isEmpty()) return;
        AmanhecerConfig c = cfg();
        Iterator<Golpe> it = GOLPES.iterator();
        while (it.hasNext()) {
            Golpe g = it.next();
            // Strikes still in the future stay; each landed strike is removed before its hits are
            // applied.
            if (g.em() > agora) continue;
            it.remove();
            for (ServerPlayer p : jog) {
                if (!p.m_6084_() || p.m_5833_()) continue;
                double dx = p.m_20185_() - g.pos().f_82479_, dz = p.m_20189_() - g.pos().f_82481_;
                // Hits need the player within the strike radius horizontally and no more than 8
                // blocks apart vertically.
                if (dx * dx + dz * dz > g.raio() * g.raio() || Math.abs(p.m_20186_() - g.pos().f_82480_) > 8) continue;
                if (esquivou(g, p)) continue;
                switch (g.tipo()) {
                    // Ring and hand strikes only push; any other type also takes away the player's
                    // light for soproSegundos.
                    case "anel", "mao" -> AmV4Ponte.empurrar(p, g.pos(), c.golpeEmpurrao);
                    default -> {
                        SOPRO.put(p.m_20148_(), agora + Math.round(c.soproSegundos * 1000.0));
                        AmV4Ponte.empurrar(p, g.pos(), c.soproEmpurrao);
                    }
                }
            }
        }
    }

    static boolean esquivou(Golpe g, ServerPlayer p) {
        try {
            // The combat module's dodge is checked first; if it throws, only the jump check
            // applies.
            if (AmCombate.esquivouRei(g, p)) return true;
        } catch (RuntimeException | LinkageError ignorado) {
            // sem o combate, só o pulo
        }
        Long pulo = PULOS.get(p.m_20148_());
        // A jump counts from 1200 ms before the landing to 200 ms after it.
        return pulo != null && pulo >= g.em() - 1200L && pulo <= g.em() + 200L;
    }

    static void encerrarLuta(MinecraftServer s) {
        ColheitaChefes.Luta l = luta;
        // The fight references are cleared before ending it, so they are dropped even if ending
        // throws.
        luta = null;
        lutaVista = null;
        GOLPES_VISTOS.clear();
        if (l == null || s == null) return;
        try {
            // Only the fight that is still the current boss fight is ended.
            if (ColheitaChefes.atual == l) ColheitaChefes.encerrar(s, l, false, "amanhecer");
        } catch (RuntimeException | LinkageError e) {
            ColheitaConfig.LOG.warn("[Amanhecer] ending the guardian failed", e);
        }
    }

    // ------------------------------------------------------------------ a multidão

    /** Agenda, uma vez por lugar de cada bloco, a ida de quem ainda não está lá. */
    static void moverMultidao(MinecraftServer s, AmanhecerDados d, Etapa e, List<ServerPlayer> jog, long agora) {
        if (!e.show()) return;
        AmanhecerCalc.Lugar l = lugarAgora(d, agora);
        if (l == AmanhecerCalc.Lugar.NENHUM) return;
        // The key ties the move to this block start and place, so the crowd is queued once per
        // place per block start.
        String chave = e.bloco() + "@" + d.etapaInicioMs + ":" + l.id();
        if (chave.equals(lugarFeito)) return;
        lugarFeito = chave;
        AmanhecerLugares.Destino dest = AmanhecerLugares.destino(s, l);
        if (dest == null) return;
        List<ServerPlayer> ir = new ArrayList<>();
        for (ServerPlayer p : jog) {
            // Players already at the destination, or being pulled by v4, are left alone.
            if (AmanhecerLugares.em(p, dest)) continue;
            boolean puxando = false;
            try {
                puxando = AmV4Convocacao.puxando(p.m_20148_());
            } catch (RuntimeException | LinkageError ignorado) {
                // sem v4
            }
            if (!puxando) ir.add(p);
        }
        if (ir.isEmpty()) return;
        // Players are queued by their saved order.
        ir.sort(java.util.Comparator.comparingInt(p -> d.ficha(p.m_20148_()).ordem));
        AmanhecerConfig c = cfg();
        double[] j = janela(e.bloco(), d);
        long de = agora, ate = agora + 2000L;
        // The block window applies only when the current place is this block's destination;
        // otherwise the move spreads over the next two seconds.
        if (j != null && AmanhecerCalc.lugarDestino(e.bloco()) == l) {
            de = Math.max(agora, d.etapaInicioMs + Math.round(j[0] * 1000.0));
            ate = Math.max(de, d.etapaInicioMs + Math.round(j[1] * 1000.0));
        }
        for (int k = 0; k < ir.size(); k++) {
            ServerPlayer p = ir.get(k);
            int ordem = Math.max(0, d.fichaComOrdem(p.m_20148_()).ordem);
            // Each player gets a due time from their position in the list, the window and the wave
            // size and interval.
            long devido = AmanhecerCalc.ondaDevida(k, ir.size(), de, ate, c.ondaTamanho, c.ondaIntervaloMs);
            FILA.agendar(p.m_20148_(), l, devido, ordem, chave, ordem);
        }
    }

    /** Executa um pedido da fila: teleporta o jogador para o pouso da vaga. */
    static AmanhecerFila.Res mover(MinecraftServer s, UUID alvo, AmanhecerCalc.Lugar lugar, String janela, int vaga,
                                   long agora) {
        ServerPlayer p = s.m_6846_().m_11259_(alvo);
        // An offline or removed player is skipped, a dead one waits, and a missing world level
        // defers the move.
        if (p == null || p.m_213877_()) return AmanhecerFila.Res.PULAR;
        if (!p.m_6084_()) return AmanhecerFila.Res.ESPERAR;
        AmanhecerLugares.Destino dest = AmanhecerLugares.destino(s, lugar);
        if (dest == null) return AmanhecerFila.Res.PULAR;
        ServerLevel nivel = AmanhecerLugares.nivel(s, dest.dim());
        if (nivel == null) return AmanhecerFila.Res.DEPOIS;
        double[] q = AmV4Ponte.assento(alvo, lugar, janela);
        // A v4 seat with position, yaw and pitch wins; otherwise the slot landing spot is used.
        if (q == null || q.length < 5) {
            q = AmanhecerLugares.pouso(nivel, dest, vaga, Math.max(24, PRESENTES.size()));
        }
        p.m_8999_(nivel, q[0], q[1], q[2], (float) q[3], (float) q[4]);
        // Fall distance is reset after the teleport.
        p.f_19789_ = 0.0F;
        // The player counts as loading for 1.5 s after the teleport.
        CARREGANDO.put(alvo, agora + 1500L);
        // Teleports during the show add the player to PRESENTES.
        if (etapa().show()) PRESENTES.add(alvo);
        try {
            AmV4Convocacao.movido(p, lugar, janela, q, agora);
        } catch (RuntimeException | LinkageError ignorado) {
            // sem v4
        }
        Consumer<Object[]> obs = OBSERVADOR;
        // The observer gets uuid, place, window key, time and slot for each teleport.
        if (obs != null) obs.accept(new Object[]{alvo, lugar, janela, agora, vaga});
        return AmanhecerFila.Res.FEITO;
    }

    // ------------------------------------------------------------------ prêmios

    static void pagarTodos(MinecraftServer s, AmanhecerDados d, long agora) {
        // The flag is set before paying, so passoEtapa and entrar do not start a second payout.
        d.premiosPagos = true;
        d.premiosMs = agora;
        // Only online players with a ficha not yet awarded are paid now.
        for (ServerPlayer p : s.m_6846_().m_11314_()) {
            AmanhecerDados.Ficha f = d.fichas.get(p.m_20148_());
            if (f == null || f.premiado) continue;
            pagar(d, p, f, agora);
        }
        d.m_77762_();
        AmanhecerDados.salvarJa(s);
    }

    static void pagarQuemVoltou(MinecraftServer s, AmanhecerDados d, long agora) {
        // Runs every show step after the payout, paying fichas that are online and not yet
        // awarded.
        for (ServerPlayer p : s.m_6846_().m_11314_()) {
            AmanhecerDados.Ficha f = d.fichas.get(p.m_20148_());
            if (f == null || f.premiado) continue;
            pagar(d, p, f, agora);
        }
    }

    /** Paga a parte do jogador em doces (ou o de testemunha) e marca a ficha. */
    static void pagar(AmanhecerDados d, ServerPlayer p, AmanhecerDados.Ficha f, long agora) {
        AmanhecerConfig c = cfg();
        // Uses the same eligibility rule as the personal state.
        boolean elegivel = AmanhecerCalc.elegivel(f.presencaMs / 1000.0, c.presencaMinimaSegundos,
                f.golpes, c.golpesMinimos, f.lumes, c.lumesMinimos);
        long doces;
        if (elegivel) {
            double parte = AmanhecerCalc.parte(f.golpes, c.golpesCheio, f.lumes, c.lumesCheio);
            // The share scales between base and top; for example base 10, top 50 and share 0.5
            // give 30 sweets.
            doces = c.docesBase + Math.round((c.docesTopo - c.docesBase) * parte);
        } else {
            doces = c.docesTestemunha;
            f.testemunha = true;
        }
        // The ficha is marked awarded before the balance changes, and both save data sets are
        // flagged dirty.
        f.premiado = true;
        ColheitaDados.Ficha cf = ColheitaPremios.ficha(p);
        cf.doces += doces;
        ColheitaDados.de(p.f_8924_).m_77762_();
        f.pagoMs = agora;
        d.m_77762_();
        p.m_5661_(Component.m_237110_("colheita.amanhecer.premio", Long.toString(doces)), false);
        JsonObject o = new JsonObject();
        o.addProperty("doces", doces);
        o.addProperty("elegivel", elegivel);
        // The client also gets the amount and eligibility as a PREMIO packet.
        enviarLista(List.of(p), new AmanhecerS2C(AmanhecerS2C.PREMIO, o.toString()));
    }
}
