/*
 * Runs the server side of a scheduled show. Forge events start and stop it, and each server tick
 * advances it through the states reported by NatalShowAgenda against a timeline (NatalShowLinha)
 * built from the show resource. Saved progress lives in NatalShowDados: participant fichas,
 * decided block ends, fired hooks and prize and command queues. Per-round caches sit in static
 * maps that limpar and limparRodada reset. About every 250 ms passo dispatches to contagem, aoVivo
 * or fim; players move by being queued in FILA and teleported in mover, and clients get JSON state
 * through NatalShowRede.
 */
package com.dragonminez.champions.natal.show.servidor;

import com.dragonminez.champions.ambiente.comum.NatalEstado;
import com.dragonminez.champions.ambiente.comum.NatalGiro;
import com.dragonminez.champions.ambiente.servidor.AmbienteConfig;
import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.dragonminez.champions.entrada.EntradaService;
import com.dragonminez.champions.eventoaovivo.servidor.EvJuntar;
import com.dragonminez.champions.eventoaovivo.servidor.EvRelogioServidor;
import com.dragonminez.champions.natal.show.comum.NatalShowAgenda;
import com.dragonminez.champions.natal.show.comum.NatalShowConfig;
import com.dragonminez.champions.natal.show.comum.NatalShowFila;
import com.dragonminez.champions.natal.show.comum.NatalShowJuiz;
import com.dragonminez.champions.natal.show.comum.NatalShowLinha;
import com.dragonminez.champions.natal.show.comum.NatalShowMarcadores;
import com.dragonminez.champions.natal.show.comum.NatalShowRoteiro;
import com.dragonminez.champions.natal.show.comum.NsBalde;
import com.dragonminez.champions.natal.show.comum.NsFases;
import com.dragonminez.champions.natal.show.comum.NsGanchos;
import com.dragonminez.champions.natal.show.comum.NsPreCarga;
import com.dragonminez.champions.natal.show.comum.NsPremios;
import com.dragonminez.champions.natal.show.comum.NsShowReal;
import com.dragonminez.champions.natal.show.rede.NatalShowRede;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class NatalShowServico {
    private NatalShowServico() {}

    public static final Logger LOG = LoggerFactory.getLogger("DMZ/NatalShow");

    /**
     * Only the literal "false" (any case) in this system property turns the show off; an absent
     * property or any other value leaves it on, and ligado() also requires cfg.ligado.
     */
    static final boolean LIGADO_JVM = !"false".equalsIgnoreCase(System.getProperty("dragonminez.champions.natalshow", "true"));

    /**
     * Ticket type added by precarregar and preCargaLarga; each ticket is keyed by the same
     * ChunkPos it is placed on, and the comparator orders positions by m_45588_.
     */
    static final TicketType<ChunkPos> TICKET =
            TicketType.m_9465_("dmz_natal_show", Comparator.comparingLong(ChunkPos::m_45588_), 400);

    static MinecraftServer servidor;
    /**
     * Starts from normalized defaults so cfg() and ligado() have values before the first
     * recarregar; recarregar replaces the whole object rather than mutating it.
     */
    static volatile NatalShowConfig cfg = new NatalShowConfig().normalizar();
    /**
     * Non-null when the last config load reported a problem; gravarConfig then keeps changes in
     * memory only instead of overwriting the unreadable file.
     */
    static String avisoConfig;

    static AmShow show;
    /**
     * The timeline exists only while a T0 is scheduled (see montar); show and plano can be present
     * without it, and many entry points treat linha == null as "no show".
     */
    static NatalShowLinha linha;
    static NatalShowRoteiro.Plano plano;
    static final NatalShowAgenda AGENDA = new NatalShowAgenda();
    static final NatalShowFila FILA = new NatalShowFila();
    /**
     * Fight judge for the currently open elastic block; juizBloco names that block and a change of
     * block id makes aoVivo build a fresh judge.
     */
    static NatalShowJuiz.Simples juiz;
    static String juizBloco = "";

    /**
     * Timestamps of the last run of each throttled task; zero means "never run", and several
     * checks treat zero as due immediately.
     */
    static long ultimoPasso;
    static long passos;
    static long engasgos;
    static long maiorLacunaMs;
    static String blocoAnterior = "";
    static String lugarFeito = "";
    static String estadoAnterior = "";
    static long ultimoEstadoPart;
    static long ultimoEstadoOutros;
    static long ultimoTicket;
    static long ultimoVarre;
    static long fimAvisadoAte;
    static long ultimoPessoal;
    static long ultimoCompleto;
    /**
     * Set by anything that should force an immediate full state broadcast; sincronizar reads it
     * and clears it in the same step.
     */
    static boolean mudou;

    /**
     * Last personal JSON sent to each player, used by mandarPessoal to skip unchanged payloads; a
     * player's presence here also makes pessoais keep updating them after they stop participating.
     */
    static final Map<UUID, String> PESSOAL = new HashMap<>();
    /**
     * blocoMs of the last skip accepted for each player in the current block, handed to
     * aceitaPulo; cleared whenever the block changes.
     */
    static final Map<UUID, Long> PULOU = new HashMap<>();
    /**
     * Time of each player's last re-placement by varrer, giving a 5 s cooldown unless the player
     * has fallen into the void.
     */
    static final Map<UUID, Long> DESLOCADO = new HashMap<>();

    /**
     * Place a player was queued for ahead of schedule after a skip; mover accepts this place even
     * when it is not the one in force.
     */
    static final Map<UUID, String> ADIANTADO = new HashMap<>();

    /**
     * Place a player already reached ahead of schedule; varrer leaves them there until the
     * schedule reaches that place or they fall into the void.
     */
    static final Map<UUID, String> ADIANTADO_FEITO = new HashMap<>();

    /**
     * Token state per player for taxa(): slots 0/1 for the message limit, 2/3 for point actions.
     */
    static final Map<UUID, double[]> TAXA = new HashMap<>();

    /**
     * Callbacks run when fim first sees the show end; fim iterates a copy, so a callback may
     * register another without breaking the loop.
     */
    static final List<Runnable> AO_TERMINAR = new ArrayList<>();

    /**
     * Separate per-player rate buckets for plain and gold prova points, created lazily in recebido
     * with the caps from cfg.prova.
     */
    static final Map<UUID, NsBalde> BALDE_LASCA = new HashMap<>();
    static final Map<UUID, NsBalde> BALDE_OURO = new HashMap<>();

    /**
     * Ranking of the prova, cached for 1 s by ranking(); POSICAO holds each listed player's
     * 1-based place for pessoalJson.
     */
    static List<Map.Entry<UUID, NatalShowDados.Ficha>> rankingProva = new ArrayList<>();
    static final Map<UUID, Integer> POSICAO = new HashMap<>();
    static long rankingMs;

    /**
     * Hooks derived from the show and the current plan choices; ganchosChave is the show hash plus
     * the choices, and a different key rebuilds both hook and prize lists.
     */
    static List<NsGanchos.Gancho> ganchosDoShow;
    static String ganchosChave = "";
    /**
     * Keys of failures already logged, so a failure that repeats every step is logged once per
     * round.
     */
    static final Set<String> AVISOS_E4 = new HashSet<>();

    /**
     * Built lazily once per round by drenarPosShow; dados.posShow is the index of the next command
     * to send from this list.
     */
    static List<String> comandosPosShow;

    static List<NsPremios.Premio> premiosDoShow;

    /**
     * Acts that would have been paid during a rehearsal; pessoalJson shows them to the rehearsal
     * owner instead of paying.
     */
    static final Set<String> ENSAIO_PREMIOS = new LinkedHashSet<>();

    /**
     * faseAgora is the current fight phase from the script; faseDeAntes keeps the previous phase
     * for about 1.5 s after a change (see fase()) and feeds the hit weights in recebido.
     */
    static String faseAgora;
    static String faseDeAntes;
    static long faseMudouMs;

    /**
     * Map markers read by lerMarcadores; marcadoresMs is the time of the last read, and setting it
     * to 0 forces the next call to re-read.
     */
    static NatalShowMarcadores marcadores = NatalShowMarcadores.vazio("", "ainda não lido");
    static long marcadoresMs;

    /**
     * Prefers the shared event clock and falls back to the system clock if that class throws or
     * fails to link; every timing in this class except salvarGancho goes through here.
     */
    static long agora() {
        try {
            return EvRelogioServidor.agoraMs();
        } catch (RuntimeException | LinkageError e) {
            return System.currentTimeMillis();
        }
    }

    public static NatalShowConfig cfg() { return cfg; }

    public static boolean ligado() { return LIGADO_JVM && cfg.ligado; }

    /**
     * Resolves to config/dragonminez/natal/show.json under the Forge config directory.
     */
    static Path arquivoConfig() {
        return FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("natal").resolve("show.json");
    }

    @SubscribeEvent
    public static void iniciou(ServerStartedEvent event) {
        // Order matters: state is cleared before the config is read, and the agenda is copied from
        // the saved data before montar, which needs t0Ms to build the timeline.
        servidor = event.getServer();
        limpar();
        recarregar();
        try {
            NatalShowDados dados = NatalShowDados.de(servidor);
            AGENDA.t0Ms = dados.t0Ms;
            AGENDA.por = dados.por;
            AGENDA.ensaio = dados.ensaio;
            AGENDA.terminouMs = dados.terminouMs;
            montar(dados);
            // A show that had started but not ended is resuming after a restart: every enrolled
            // player who has not given up is flagged saiuNoShow, and the flag clears when mover
            // lands them or varrer finds them at the destination.
            if (dados.t0Ms > 0 && dados.terminouMs == 0) {
                for (NatalShowDados.Ficha f : dados.fichas.values()) {
                    if (f.ordem >= 0 && !f.desistiu) f.saiuNoShow = true;
                }
            }
            if (dados.t0Ms > 0) {
                LOG.info("[NatalShow] agenda retomada: T0 {} por {} ({})",
                        NatalShowAgenda.quando(dados.t0Ms, cfg.zona()), dados.por,
                        estado(agora()));
            }
        } catch (RuntimeException | LinkageError e) {
            LOG.error("[NatalShow] não retomou a agenda", e);
        }
    }

    @SubscribeEvent
    public static void parou(ServerStoppedEvent event) {
        // Clearing before dropping the server reference lets NsCombateServico.encerrar still
        // receive the server.
        limpar();
        servidor = null;
    }

    /**
     * Resets every transient field, ends combat and aborts the in-memory agenda; the saved
     * NatalShowDados is not touched here, and iniciou reloads the agenda from it.
     */
    static void limpar() {
        try { NsCombateServico.encerrar(servidor, "limpar"); } catch (RuntimeException | LinkageError ignored) {}
        FILA.limpar();
        PESSOAL.clear();
        PULOU.clear();
        DESLOCADO.clear();
        ADIANTADO.clear();
        ADIANTADO_FEITO.clear();
        TAXA.clear();
        BALDE_LASCA.clear();
        BALDE_OURO.clear();
        rankingProva = new ArrayList<>();
        POSICAO.clear();
        rankingMs = 0;
        ganchosDoShow = null;
        ganchosChave = "";
        comandosPosShow = null;
        premiosDoShow = null;
        ENSAIO_PREMIOS.clear();
        faseDeAntes = null;
        faseAgora = null;
        faseMudouMs = 0;
        juiz = null;
        juizBloco = "";
        blocoAnterior = "";
        lugarFeito = "";
        estadoAnterior = "";
        PRE_CARGA.clear();
        NsVistaLonge.desligar("limpar");
        ultimoCompleto = 0;
        ultimoPessoal = 0;
        fimAvisadoAte = 0;
        ultimoVarre = 0;
        ultimoTicket = 0;
        ultimoEstadoOutros = 0;
        ultimoEstadoPart = 0;
        ultimoPasso = 0;
        show = null;
        linha = null;
        plano = null;
        AGENDA.abortar();
    }

    /**
     * Reloads show.json and returns its warning (null when it read fine). If the reload turns the
     * show off while a T0 is scheduled, abortar runs with cfg.ligado forced to true and the flag
     * is set back to false afterwards. The marker cache is reset and the timeline rebuilt, so new
     * fight min/max durations take effect immediately.
     */
    public static String recarregar() {
        NatalShowConfig.Lida lida = NatalShowConfig.carregar(arquivoConfig());
        boolean ligadoAntes = cfg != null && cfg.ligado;
        cfg = lida.config();
        avisoConfig = lida.aviso();
        if (ligadoAntes && !cfg.ligado && AGENDA.t0Ms > 0) {
            cfg.ligado = true;
            try { abortar(); } catch (RuntimeException e) { LOG.error("[NatalShow] recarregar: abortar falhou", e); }
            cfg.ligado = false;
        }
        if (lida.criado()) LOG.info("[NatalShow] config criada com os padrões: {}", arquivoConfig());
        if (lida.aviso() != null) LOG.warn("[NatalShow] config: {}", lida.aviso());
        marcadoresMs = 0;
        lerMarcadores(agora());
        if (servidor != null) {
            try { montar(NatalShowDados.de(servidor)); } catch (RuntimeException | LinkageError ignored) {}
        }
        return lida.aviso();
    }

    static void gravarConfig() {
        // With an unreadable file on disk, writing the in-memory defaults would overwrite whatever
        // the admin had there, so the change is kept in memory and logged.
        if (avisoConfig != null) {
            LOG.error("[NatalShow] show.json ilegível ({}): a mudança vale só na memória, o arquivo NÃO foi regravado", avisoConfig);
            return;
        }
        try { NatalShowConfig.gravar(arquivoConfig(), cfg); }
        catch (IOException e) { LOG.error("[NatalShow] não gravou {}", arquivoConfig(), e); }
    }

    /**
     * Loads the show resource and its plan; the timeline is built only when a T0 is saved. Fight
     * blocks get their min/max from cfg.luta in ms, inicioDe places the first block relative to
     * T0, and every saved end in dados.fins is replayed so a restart resumes the same elastic
     * block ends.
     */
    static void montar(NatalShowDados dados) {
        show = AmShow.doRecurso(cfg.recurso());
        plano = show == null ? null : new NatalShowRoteiro.Plano(show);
        if (show == null || dados == null || dados.t0Ms <= 0) {
            linha = null;
            return;
        }
        List<NatalShowLinha.Bloco> blocos = NatalShowLinha.blocosDe(show, cfg.luta.minSegundos * 1000L, cfg.luta.maxSegundos * 1000L);
        NatalShowLinha nova = new NatalShowLinha(blocos, NatalShowLinha.inicioDe(show, blocos, dados.t0Ms));
        for (Map.Entry<String, Long> f : dados.fins.entrySet()) nova.reporFim(f.getKey(), f.getValue());
        linha = nova;
    }

    /**
     * giro is in degrees; fonte is "config" or "ambiente de Natal", and status compares a config
     * house with the environment one only when fonte is "config".
     */
    public record Casa(String dim, double x, double y, double z, double giro, double raio, double raioPouso, String fonte) {}

    /**
     * Builds the house from the environment's spawn origin: x and z are centred on the block, y
     * floored, and the yaw snapped to quarter turns by NatalGiro.giro and multiplied by 90. For
     * origemSpawn {10.7, 64.2, -3.1} the house is at 10.5, 64, -3.5. Radii come from cfg.casa; any
     * missing field or exception gives null.
     */
    static Casa casaDoAmbiente() {
        try {
            NatalEstado n = AmbienteConfig.get().natal;
            if (n == null || n.origemSpawn == null || n.origemSpawn.length < 3
                    || n.dimensao == null || n.dimensao.isBlank()) return null;
            int giro = NatalGiro.giro(n.yaw);
            return new Casa(n.dimensao,
                    Math.floor(n.origemSpawn[0]) + 0.5,
                    Math.floor(n.origemSpawn[1]),
                    Math.floor(n.origemSpawn[2]) + 0.5,
                    giro * 90.0,
                    cfg.casa.raio, cfg.casa.raioPouso, "ambiente de Natal");
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    /**
     * A non-blank configured dimension wins and is trimmed; otherwise the environment origin is
     * used, which may be null.
     */
    public static Casa casa() {
        NatalShowConfig.Casa c = cfg.casa;
        if (c.dim != null && !c.dim.isBlank()) {
            return new Casa(c.dim.trim(), c.x, c.y, c.z, c.giro, c.raio, c.raioPouso, "config");
        }
        return casaDoAmbiente();
    }

    /**
     * Returns null without a server, for a blank id, when the parsed location is null, or when no
     * level with that key exists.
     */
    static ServerLevel nivel(String id) {
        if (servidor == null || id == null || id.isBlank()) return null;
        ResourceLocation rl = ResourceLocation.m_135820_(id.trim());
        return rl == null ? null : servidor.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, rl));
    }

    /**
     * Returns a message for the first problem found or null when the house is usable; a house in
     * minecraft:overworld needs casa.confirmaOverworld set to pass.
     */
    static String problemaDaCasa() {
        Casa c = casa();
        if (c == null) return "a casa não está definida (rode /natalambiente origem aqui no centro do tablado, ou /natalshow casa aqui)";
        if (nivel(c.dim) == null) return "a dimensão da casa não existe neste servidor: " + c.dim;
        if ("minecraft:overworld".equals(c.dim) && !cfg.casa.confirmaOverworld) {
            return "a casa está em minecraft:overworld (neste servidor o Skript 49 tira todo mundo de lá em 5 s): rode /natalshow casa aqui no spawn de verdade, ou ponha casa.confirmaOverworld=true";
        }
        return null;
    }

    /**
     * Cached for 30 s. The anchor comes from cfg.mapa when its dim is set, otherwise from
     * natal.json, whose ancoraDaN6 result is read as [dim, x, y, z, rotation, marker file]. Any IO
     * or runtime failure leaves an empty marker set carrying the error text.
     */
    static void lerMarcadores(long agoraMs) {
        if (marcadoresMs != 0L && agoraMs - marcadoresMs < 30000L) return;
        // A clock reading of 0 is stored as 1 so the zero check above still counts the markers as
        // read.
        marcadoresMs = agoraMs == 0 ? 1 : agoraMs;
        try {
            Path dir = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("natal");
            String dim = cfg.mapa.dim;
            int ax = cfg.mapa.x;
            int ay = cfg.mapa.y;
            int az = cfg.mapa.z;
            int rot = cfg.mapa.rotacao;
            String arquivo = cfg.mapa.marcadores;
            if (dim == null || dim.isBlank()) {
                Path n6 = dir.resolve("natal.json");
                Object[] ancora = Files.exists(n6)
                        ? NatalShowMarcadores.ancoraDaN6(Files.readString(n6, StandardCharsets.UTF_8))
                        : null;
                if (ancora == null) {
                    marcadores = NatalShowMarcadores.vazio("",
                            "a âncora do mapa não está definida (config/dragonminez/natal/natal.json → mapa, ou mapa.dim na config do show)");
                    return;
                }
                dim = (String) ancora[0];
                ax = (Integer) ancora[1];
                ay = (Integer) ancora[2];
                az = (Integer) ancora[3];
                rot = (Integer) ancora[4];
                if (arquivo == null || arquivo.isBlank()) arquivo = (String) ancora[5];
            }
            // Without a configured file the default MARCADORES.json in the natal folder is used; a
            // configured path is resolved first against the game directory.
            Path json = arquivo == null || arquivo.isBlank()
                    ? dir.resolve("MARCADORES.json")
                    : FMLPaths.GAMEDIR.get().resolve(arquivo.trim());
            // A configured path missing under the game directory is tried again relative to the
            // natal folder.
            if (!Files.exists(json) && arquivo != null && !arquivo.isBlank()) {
                json = dir.resolve(arquivo.trim());
            }
            marcadores = NatalShowMarcadores.ler(
                    Files.exists(json) ? Files.readString(json, StandardCharsets.UTF_8) : null,
                    dim, ax, ay, az, rot);
        } catch (IOException | RuntimeException e) {
            marcadores = NatalShowMarcadores.vazio("", "não leu os marcadores: " + e);
        }
    }

    /**
     * A read error blocks the show only when no points were read; after that the dimension must
     * exist and every marker the show requires must be present.
     */
    static String problemaDoMapa() {
        NatalShowMarcadores m = marcadores;
        if (m.erro != null && m.pontos.isEmpty()) return m.erro;
        if (nivel(m.dim) == null) return "a dimensão do mapa não existe neste servidor: " + m.dim;
        List<String> faltam = m.faltam(NatalShowRoteiro.marcadoresObrigatorios(show));
        if (!faltam.isEmpty()) return "faltam marcadores do show no mapa: " + String.join(", ", faltam);
        return null;
    }

    /**
     * raioEm is the radius inside which a player counts as already there; raioPouso is the spread
     * radius for landing spots.
     */
    record Destino(ServerLevel mundo, String dim, double x, double y, double z,
                   double raioEm, double raioPouso, float yaw) {}

    /**
     * Resolves a plan place to a world position or null. House places reuse the house, with raioEm
     * at least 8 and raioPouso the place radius raised to 4 but capped at the house's raioPouso.
     * Yaw is relative to the house giro, facing 180 + giro by default: giro 90 with no place yaw
     * gives 270 before Mth.m_14177_.
     */
    static Destino destino(String lugarId) {
        NatalShowRoteiro.Lugar lugar = plano == null ? null : plano.lugares.get(lugarId);
        if (lugar == null) return null;
        if (lugar.casa()) {
            Casa c = casa();
            if (c == null || problemaDaCasa() != null) return null;
            ServerLevel lvl = nivel(c.dim);
            if (lvl == null) return null;
            double yaw = Double.isNaN(lugar.yaw()) ? 180.0 + c.giro : lugar.yaw() + c.giro;
            return new Destino(lvl, c.dim, c.x, c.y, c.z,
                    Math.max(lugar.raio(), 8.0), Math.min(Math.max(lugar.raio(), 4.0), c.raioPouso),
                    Mth.m_14177_((float) yaw));
        }
        NatalShowMarcadores m = marcadores;
        NatalShowMarcadores.Ponto ponto = m.ponto(lugar.ponto());
        ServerLevel lvl = nivel(m.dim);
        if (ponto == null || lvl == null) return null;
        // Yaw priority: the place yaw plus the map rotation, then the marker's own yaw, then 180
        // plus the rotation.
        double yaw = !Double.isNaN(lugar.yaw()) ? lugar.yaw() + m.rot
                : !Double.isNaN(ponto.yaw()) ? ponto.yaw()
                : 180 + m.rot;
        // Marker places use a radius of at least 4 and a raioEm of 1.5 × radius + 8 but not below
        // 32: radius 10 gives 32, radius 20 gives 38.
        double raio = Math.max(4.0, lugar.raio());
        return new Destino(lvl, m.dim, ponto.x(), ponto.y(), ponto.z(),
                Math.max(raio * 1.5 + 8.0, 32.0), raio, Mth.m_14177_((float) yaw));
    }

    /**
     * Requires the very same level object, a horizontal distance within raioEm (compared squared
     * to avoid a square root), and a height difference under 96 blocks.
     */
    static boolean em(ServerPlayer p, Destino d) {
        if (p == null || d == null || p.m_9236_() != d.mundo) return false;
        double dx = p.m_20185_() - d.x;
        double dz = p.m_20189_() - d.z;
        return dx * dx + dz * dz <= d.raioEm * d.raioEm
                && Math.abs(p.m_20186_() - d.y) < 96;
    }

    /**
     * Vertical offsets tried by chao, nearest first and alternating up and down to ±6, then
     * downward only to -10.
     */
    static final int[] BUSCA = {0, 1, -1, 2, -2, 3, -3, 4, -4, 5, -5, 6, -6, -7, -8, -9, -10};
    static long ultimoFora;

    // Procura perto de y um lugar com dois blocos livres sobre um bloco sólido.
    static double chao(Level mundo, double x, double z, double y) {
        int bx = Mth.m_14107_(x);
        int bz = Mth.m_14107_(z);
        int yc = Mth.m_14107_(y);
        // When the m_46805_ test fails for the column the given y is returned unchanged, so
        // landing uses the destination height.
        if (!mundo.m_46805_(new BlockPos(bx, yc, bz))) return y;
        for (int dy : BUSCA) {
            int k = yc + dy;
            // Keeps the candidate above m_141937_() + 1 and its head block below m_151558_(); the
            // first offset in BUSCA order that fits wins and is returned as a whole block height.
            if (k > mundo.m_141937_() + 1 && k + 1 < mundo.m_151558_()) {
                BlockPos pos = new BlockPos(bx, k, bz);
                if (livre(mundo, pos) && livre(mundo, pos.m_7494_())) {
                    BlockPos baixo = pos.m_7495_();
                    if (!mundo.m_8055_(baixo).m_60812_(mundo, baixo).m_83281_()) return k;
                }
            }
        }
        return y;
    }

    /**
     * A position is free only when both the block shape test and the fluid test pass; chao needs
     * two such positions stacked over a non-free one.
     */
    static boolean livre(Level mundo, BlockPos pos) {
        return mundo.m_8055_(pos).m_60812_(mundo, pos).m_83281_()
                && mundo.m_6425_(pos).m_76178_();
    }

    /**
     * Ticket radius in chunks is ceil(raioPouso / 16) + 2, clamped to 2..6: raioPouso 10 gives 3
     * and 100 gives 9, cut to 6. Failures are only logged at debug level.
     */
    static void precarregar(Destino destino) {
        try {
            ChunkPos cx = new ChunkPos(BlockPos.m_274561_(destino.x, destino.y, destino.z));
            int r = (int) Math.ceil(destino.raioPouso / 16.0) + 2;
            destino.mundo.m_7726_().m_8387_(TICKET, cx, Math.max(2, Math.min(6, r)), cx);
        } catch (RuntimeException | LinkageError e) {
            LOG.debug("[NatalShow] ticket: {}", e.toString());
        }
    }

    /**
     * Without a timeline the state is FIM only when a T0 exists and an end time was recorded,
     * otherwise NENHUM; with one, the agenda decides using the first block start, the timeline end
     * and the countdown length in ms.
     */
    public static NatalShowAgenda.Estado estado(long agoraMs) {
        if (linha == null) {
            return AGENDA.t0Ms > 0 && AGENDA.terminouMs > 0
                    ? NatalShowAgenda.Estado.FIM : NatalShowAgenda.Estado.NENHUM;
        }
        return AGENDA.estado(agoraMs, linha.inicioMs(), linha.fimMs(), cfg.contagemSegundos * 1000L);
    }

    /**
     * Compares the saved owner UUID string with the player's; a round without an owner matches
     * nobody.
     */
    static boolean dono(NatalShowDados dados, ServerPlayer p) {
        return dados.ensaioDono != null && dados.ensaioDono.equals(p.m_20148_().toString());
    }

    /**
     * In a rehearsal the flag is ignored and only the owner is returned; otherwise the list holds
     * online participants or online non-participants according to the flag.
     */
    static List<ServerPlayer> online(NatalShowDados dados, boolean participantes) {
        List<ServerPlayer> out = new ArrayList<>();
        if (servidor == null) return out;
        for (ServerPlayer p : servidor.m_6846_().m_11314_()) {
            if (dados.ensaio) {
                if (dono(dados, p)) out.add(p);
                continue;
            }
            if (participantes == dados.participa(p.m_20148_())) out.add(p);
        }
        return out;
    }

    /**
     * Online participants; in a rehearsal only the owner, and only if enrolled.
     */
    static List<ServerPlayer> participantes(NatalShowDados dados) {
        List<ServerPlayer> out = new ArrayList<>();
        if (servidor == null) return out;
        for (ServerPlayer p : servidor.m_6846_().m_11314_()) {
            if (!dados.participa(p.m_20148_())) continue;
            if (dados.ensaio && !dono(dados, p)) continue;
            out.add(p);
        }
        return out;
    }

    @SubscribeEvent
    public static void tique(TickEvent.ServerTickEvent event) {
        // Work runs once per tick, at the END phase; the server reference is refreshed each tick
        // before the enabled check.
        if (event.phase != TickEvent.Phase.END) return;
        if (event.getServer() == null) return;
        servidor = event.getServer();
        if (!ligado()) return;

        // With horizonte.sempre on, players on the map see the horizon even without a scheduled
        // show, so this runs before the T0 check.
        if (Boolean.TRUE.equals(cfg.efeitos.get("horizonte.sempre"))) {
            try { foraDoShow(servidor); } catch (RuntimeException | LinkageError e) {
                LOG.debug("[NatalShow] horizonte.sempre: {}", e.toString());
            }
        }
        if (AGENDA.t0Ms <= 0) return;

        long agora = agora();
        // Steps at most every 250 ms. The first step gets a delta of 0, gaps over 500 ms count as
        // engasgos, and the delta passed on is capped at 10 s so presence cannot jump after a
        // stall.
        if (agora - ultimoPasso >= 250 || ultimoPasso == 0) {
            long passo = ultimoPasso == 0 ? 0 : agora - ultimoPasso;
            if (passo > 500) engasgos++;
            maiorLacunaMs = Math.max(maiorLacunaMs, passo);
            ultimoPasso = agora;
            passos++;
            try { passo(servidor, agora, Math.min(passo, 10000)); }
            catch (RuntimeException | LinkageError e) {
                // Logs only when passos % 200 is 0 or 1, so a failure repeating every step writes
                // two entries per 200 steps.
                if (passos % 200 < 2) LOG.error("[NatalShow] o passo falhou", e);
            }
        }
        // The teleport queue is drained every tick, independently of the 250 ms step, with the
        // wave and retry limits from the config.
        if (FILA.pendentes() > 0) {
            try {
                FILA.processar(agora, cfg.ondasPorTique, cfg.tentativasTeleporte,
                        (uuid, lugar, origem, ordem) -> mover(servidor, uuid, lugar, origem, ordem, agora));
            } catch (RuntimeException | LinkageError e) {
                LOG.error("[NatalShow] a fila do teleporte falhou", e);
            }
        }
    }

    /**
     * Runs at most every 10 s and never during countdown or live. It needs a map dimension and a
     * "chegada" marker, then sends a minimal NENHUM state with the map data to the players in that
     * dimension.
     */
    static void foraDoShow(MinecraftServer server) {
        long agora = agora();
        if (agora - ultimoFora < 10000) return;
        ultimoFora = agora;
        if (AGENDA.t0Ms > 0) {
            NatalShowAgenda.Estado estado = estado(agora);
            if (estado == NatalShowAgenda.Estado.CONTAGEM
                    || estado == NatalShowAgenda.Estado.AO_VIVO) return;
        }
        lerMarcadores(agora);
        NatalShowMarcadores m = marcadores;
        if (m.dim.isEmpty() || m.ponto("chegada") == null) return;
        List<ServerPlayer> lá = new ArrayList<>();
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (p.m_9236_().m_46472_().m_135782_().toString().equals(m.dim)) lá.add(p);
        }
        if (lá.isEmpty()) return;
        JsonObject body = new JsonObject();
        body.addProperty("v", 2);
        body.addProperty("arq", cfg.show);
        body.addProperty("show", show == null ? "" : show.id);
        body.addProperty("etapa", "NENHUM");
        body.addProperty("agora", agora);
        body.addProperty("t0", 0);
        body.addProperty("bloco", "");
        body.addProperty("blocoMs", 0);
        body.addProperty("dim", m.dim);
        mapaNoEstado(body, m);
        NatalShowRede.paraLista(lá, 0, body.toString());
    }

    static void passo(MinecraftServer server, long agora, long deltaMs) {
        // The saved data is fetched each step; a missing show or timeline is rebuilt here, and the
        // step stops if still no timeline exists.
        NatalShowDados dados = NatalShowDados.de(server);
        if (show == null || linha == null) {
            montar(dados);
            if (linha == null) return;
        }
        NatalShowAgenda.Estado estado = estado(agora);
        switch (estado) {
            case CONTAGEM -> contagem(server, dados, agora);
            case AO_VIVO -> aoVivo(server, dados, agora, deltaMs);
            case FIM -> fim(server, dados, agora);
            default -> {}
        }
        // NsVistaLonge gets every state, including NENHUM; estadoAnterior lets contagem detect its
        // first step.
        NsVistaLonge.passo(estado, marcadores, agora);
        estadoAnterior = estado.name();
    }

    static void contagem(MinecraftServer server, NatalShowDados dados, long agora) {
        lerMarcadores(agora);
        // Within 20 s of the first block, nearby players are enrolled at most once a second.
        if (linha.inicioMs() - agora <= 20000 && agora - ultimoVarre >= 1000) {
            ultimoVarre = agora;
            marcarCandidatos(server, dados);
        }
        manterChunks(agora);
        // Broadcasts at once on entering the countdown and then every 5 s; non-participants
        // receive it too, except during a rehearsal.
        if (!"CONTAGEM".equals(estadoAnterior) || agora - ultimoEstadoPart >= 5000) {
            ultimoEstadoPart = agora;
            String estado = estadoJson(dados, agora, "CONTAGEM").toString();
            NatalShowRede.paraLista(online(dados, true), 0, estado);
            if (!dados.ensaio) NatalShowRede.paraLista(online(dados, false), 0, estado);
        }
        pessoais(server, dados, agora, false);
    }

    /**
     * No-op once the participant list is fixed. Players in the house dimension within casa.raio
     * horizontally are enrolled: with raio 10, dx 6 and dz 8 give 100 ≤ 100 and count. Players who
     * gave up or test true for m_5833_ are skipped; anyone leaving the circle before gathering
     * presence loses their ficha and gets a participa=false update.
     */
    static void marcarCandidatos(MinecraftServer server, NatalShowDados dados) {
        if (dados.participantesFixos) return;
        Casa c = casa();
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (p.m_5833_()) continue;
            NatalShowDados.Ficha ficha = dados.fichas.get(p.m_20148_());
            if (ficha != null && ficha.desistiu) continue;
            boolean quer;
            if (dados.ensaio) quer = dono(dados, p);
            else if (c == null || !p.m_9236_().m_46472_().m_135782_().toString().equals(c.dim)) quer = false;
            else {
                double dx = p.m_20185_() - c.x;
                double dz = p.m_20189_() - c.z;
                quer = dx * dx + dz * dz <= c.raio * c.raio;
            }
            if (quer) dados.fichaComOrdem(p.m_20148_(), p.m_36316_().getName());
            else if (ficha != null && ficha.ordem >= 0 && ficha.presencaMs == 0) {
                dados.fichas.remove(p.m_20148_());
                dados.m_77762_();
                PESSOAL.remove(p.m_20148_());
                mandarPessoal(p, dados, false);
            }
        }
    }

    /**
     * Runs every live step: fixes the participant list on the first one, drives the fight judge of
     * the open block, announces block changes and then runs hooks, prizes, presence, placement,
     * chunk tickets, combat and sync in that order.
     */
    static void aoVivo(MinecraftServer server, NatalShowDados dados, long agora, long deltaMs) {
        lerMarcadores(agora);
        // The first live step enrolls whoever is near the house and then freezes the list; later
        // arrivals join through ir or colocar.
        if (!dados.participantesFixos) {
            marcarCandidatos(server, dados);
            dados.participantesFixos = true;
            dados.m_77762_();
            mudou = true;
        }

        NatalShowLinha.Ponto ponto = linha.em(agora);

        NatalShowLinha.Bloco aberto = linha.abertoEm(agora);
        if (aberto != null) {
            // A new judge is made when the open block changes. If the saved lutaBloco is this
            // block (a restart mid-fight), its saved progress is restored with repor; otherwise
            // progress restarts at 0.
            if (juiz == null || !aberto.id().equals(juizBloco)) {
                juiz = new NatalShowJuiz.Simples(cfg.luta.acertosPorJogador, cfg.luta.tetoPorSegundo,
                        cfg.luta.participantesMin, aberto.minMs());
                juizBloco = aberto.id();
                juiz.comecar(aberto.id(), ponto.blocoMs(), participantes(dados).size());
                if (aberto.id().equals(dados.lutaBloco)) juiz.repor(dados.lutaFeita);
                else {
                    dados.lutaBloco = aberto.id();
                    dados.lutaFeita = 0;
                    dados.m_77762_();
                }
            }
            // Progress is written to the save only when it drifts more than 0.02 from the stored
            // fraction, limiting save churn.
            if (Math.abs(juiz.fracaoFeita() - dados.lutaFeita) > 0.02) {
                dados.lutaFeita = juiz.fracaoFeita();
                dados.m_77762_();
            }
            // When the judge finishes, the timeline decides the block end, which is saved at once;
            // ponto is recomputed because the timeline changed.
            if (juiz.acabou(agora)) {
                long fim = linha.decidirFim(aberto.id(), agora);
                dados.fins.put(aberto.id(), fim);
                dados.m_77762_();
                NatalShowDados.salvarJa(server);
                mudou = true;
                ponto = linha.em(agora);
            }
        } else if (ponto.aoVivo() && ponto.blocoFimMs() != 0L) {
            for (NatalShowLinha.Bloco b : linha.blocos()) {
                if (!b.elastico() || dados.fins.containsKey(b.id())) continue;
                long ini = linha.inicioDoBloco(b.id());
                if (ini < 0 || agora < ini + b.maxMs()) continue;
                long fim = linha.decidirFim(b.id(), ini + b.maxMs());
                dados.fins.put(b.id(), fim);
                dados.m_77762_();
            }
        }

        if (!ponto.aoVivo()) return;

        // On a block change: a prova block being left closes the prova, skip and ahead-of-schedule
        // state is reset, and the queue forgets "avulso:" windows from the old block.
        if (!ponto.bloco().equals(blocoAnterior)) {
            AmShow.Bloco bSaiu = blocoAnterior.isEmpty() ? null : show.bloco(blocoAnterior);
            if (bSaiu != null && bSaiu.cru != null && bSaiu.cru.has("prova")
                    && bSaiu.cru.get("prova").isJsonPrimitive()
                    && bSaiu.cru.get("prova").getAsBoolean()) fecharProva(dados);
            blocoAnterior = ponto.bloco();
            PULOU.clear();
            ADIANTADO.clear();
            ADIANTADO_FEITO.clear();
            FILA.esquecerJanelas("avulso:");
            if (!ponto.bloco().equals(juizBloco)) {
                juiz = null;
                juizBloco = "";
            }
            NatalShowDados.salvarJa(server);
            mudou = true;
            LOG.info("[NatalShow] bloco {} (t {} s; {} participantes online)",
                    ponto.bloco(), String.format(java.util.Locale.ROOT, "%.1f", ponto.t()),
                    participantes(dados).size());
        }

        // Hooks, prizes and combat each sit in their own try, so one failure does not stop the
        // others or the placement and sync below.
        try {
            ganchos(server, dados, ponto);
        } catch (RuntimeException | LinkageError e) {
            if (AVISOS_E4.add("ganchos:" + e)) LOG.error("[NatalShow] os ganchos falharam (o show segue)", e);
        }
        try {
            premios(server, dados, ponto);
            fase(ponto, agora);
        } catch (RuntimeException | LinkageError e) {
            if (AVISOS_E4.add("e5:" + e)) LOG.error("[NatalShow] os micro-prêmios/a fase falharam (o show segue)", e);
        }

        List<ServerPlayer> jogadores = participantes(dados);
        // Presence accrues by the capped step delta for each online participant; a zero delta
        // (first step) adds nothing.
        if (deltaMs > 0) {
            for (ServerPlayer p : jogadores) dados.ficha(p.m_20148_()).presencaMs += deltaMs;
        }
        if (deltaMs > 0 && !jogadores.isEmpty()) dados.m_77762_();
        lugares(dados, jogadores, agora);
        // varrer shares ultimoVarre with the candidate scan, so it runs at most once a second.
        if (agora - ultimoVarre >= 1000) {
            ultimoVarre = agora;
            varrer(dados, jogadores, agora);
        }
        manterChunks(agora);
        try {
            NsCombateServico.passo(server, dados, ponto, agora, deltaMs, jogadores);
        } catch (RuntimeException | LinkageError e) {
            if (AVISOS_E4.add("n2f:" + e)) LOG.error("[NatalShow] o combate falhou (o show segue)", e);
        }
        sincronizar(server, dados, agora, ponto);
    }

    /**
     * The first FIM step records the end, closes the prova, saves, starts a 60 s announcement
     * window and runs the end callbacks. Every step then fires remaining hooks with no ponto and,
     * when the prize step sent nothing, continues the post-show commands; so those commands wait
     * until the prize queue is empty.
     */
    static void fim(MinecraftServer server, NatalShowDados dados, long agora) {
        if (AGENDA.terminouMs == 0) {
            AGENDA.terminar(agora);
            dados.terminouMs = AGENDA.terminouMs;
            fecharProva(dados);
            dados.m_77762_();
            NatalShowDados.salvarJa(server);
            fimAvisadoAte = agora + 60000;
            ultimoEstadoPart = 0;
            LOG.info("[NatalShow] o show terminou: {} com presença, {} marcados",
                    presentes().size(), dados.marcados.size());
            try { NsCombateServico.encerrar(server, "fim"); }
            catch (RuntimeException | LinkageError e) { LOG.error("[NatalShow] combate: encerrar no fim falhou", e); }

            for (Runnable r : new ArrayList<>(AO_TERMINAR)) {
                try { r.run(); } catch (RuntimeException | LinkageError e) {
                    LOG.error("[NatalShow] um aviso de fim falhou", e);
                }
            }
        }
        try {
            ganchos(server, dados, null);
            if (premios(server, dados, null) == 0) drenarPosShow(server, dados);
        } catch (RuntimeException | LinkageError e) {
            if (AVISOS_E4.add("posshow:" + e)) LOG.error("[NatalShow] os ganchos/comandos de depois do show falharam", e);
        }
        // Re-placement and state broadcasts continue only during the 60 s after the end.
        if (agora <= fimAvisadoAte && agora - ultimoVarre >= 1000) {
            ultimoVarre = agora;
            lerMarcadores(agora);
            varrer(dados, participantes(dados), agora);
        }
        if (agora <= fimAvisadoAte && agora - ultimoEstadoPart >= 10000) {
            ultimoEstadoPart = agora;
            String estado = estadoJson(dados, agora, "FIM").toString();
            List<ServerPlayer> quem = new ArrayList<>(online(dados, true));
            if (!dados.ensaio) quem.addAll(online(dados, false));
            NatalShowRede.paraLista(quem, 0, estado);
        }
    }

    /**
     * Runs once per key (block@start:place). Everyone not already at the destination is queued in
     * waves sorted by ficha.ordem, spread between max(start, now) and the later of that and the
     * window end. Without a valid destination nobody is moved and only a warning is logged.
     */
    static void lugares(NatalShowDados dados, List<ServerPlayer> jogadores, long agora) {
        NatalShowRoteiro.EmVigor vigor = plano == null ? null : plano.emVigor(linha, agora);
        if (vigor == null) return;
        String chave = vigor.chave().bloco() + "@" + vigor.deMs() + ":" + vigor.lugar().id();
        if (chave.equals(lugarFeito)) return;
        lugarFeito = chave;
        Destino destino = destino(vigor.lugar().id());
        if (destino == null) {
            LOG.warn("[NatalShow] o lugar {} não tem destino válido (casa ou marcador {}): ninguém é levado",
                    vigor.lugar().id(), vigor.lugar().ponto());
            return;
        }
        precarregar(destino);

        List<ServerPlayer> para = new ArrayList<>();
        for (ServerPlayer p : jogadores) {
            // Map.remove with a value clears an ahead-of-schedule mark only when it names this
            // very place.
            ADIANTADO_FEITO.remove(p.m_20148_(), vigor.lugar().id());
            if (!em(p, destino)) para.add(p);
        }
        para.sort(Comparator.comparingInt((ServerPlayer p) -> dados.ficha(p.m_20148_()).ordem));
        long de = Math.max(vigor.deMs(), agora);
        long ate = Math.max(de, vigor.ateMs());
        for (int i = 0; i < para.size(); i++) {
            ServerPlayer p = para.get(i);
            FILA.agendar(p.m_20148_(), vigor.lugar().id(),
                    NatalShowFila.ondaDevida(i, para.size(), de, ate,
                            cfg.ondaTamanho, cfg.ondaIntervaloMs, cfg.ondaEspalhar),
                    dados.ficha(p.m_20148_()).ordem, "onda:" + chave,
                    dados.ficha(p.m_20148_()).ordem);
        }
        if (!para.isEmpty()) {
            LOG.info("[NatalShow] lugar {}: {} na fila ({} participantes)",
                    vigor.lugar().id(), para.size(), jogadores.size());
        }
    }

    /**
     * Runs once a second for the place in force. A player counts as in the void when more than 8
     * blocks below m_141937_(). Outside the void, players are left alone until 3 s after the
     * window ends or while at the destination; a player at the destination also has saiuNoShow
     * cleared.
     */
    static void varrer(NatalShowDados dados, List<ServerPlayer> jogadores, long agora) {
        NatalShowRoteiro.EmVigor vigor = plano == null ? null : plano.emVigor(linha, agora);
        if (vigor == null) return;
        Destino destino = destino(vigor.lugar().id());
        if (destino == null) return;
        for (ServerPlayer p : jogadores) {
            UUID uuid = p.m_20148_();
            boolean vazio = p.m_20186_() < p.m_9236_().m_141937_() - 8;
            String feito = ADIANTADO_FEITO.get(uuid);
            // A player who arrived ahead keeps that spot until the schedule reaches it (then the
            // mark clears and normal checks apply) unless they fell into the void.
            if (feito != null) {
                if (feito.equals(vigor.lugar().id())) ADIANTADO_FEITO.remove(uuid);
                else if (!vazio) continue;
            }
            if (!vazio && (agora < vigor.ateMs() + 3000 || em(p, destino))) {
                if (em(p, destino)) dados.ficha(uuid).saiuNoShow = false;
                continue;
            }
            // Players already queued, or re-placed less than 5 s ago and not in the void, are not
            // queued again.
            if (FILA.pedido(uuid) != null) continue;
            Long da = DESLOCADO.get(uuid);
            if (!vazio && da != null && agora - da < 5000) continue;
            DESLOCADO.put(uuid, agora);
            colocar(p, dados, agora, vazio ? "vazio" : "deslocado");
        }
    }

    /**
     * Enrolls the player if needed and queues them at once for the place in force; the origin
     * includes motivo and the time, so each call is its own request.
     */
    static boolean colocar(ServerPlayer p, NatalShowDados dados, long agora, String motivo) {
        NatalShowRoteiro.EmVigor vigor = plano == null || linha == null
                ? null : plano.emVigor(linha, agora);
        if (vigor == null) return false;
        NatalShowDados.Ficha ficha = dados.fichaComOrdem(p.m_20148_(), p.m_36316_().getName());
        return FILA.agendar(p.m_20148_(), vigor.lugar().id(), agora, ficha.ordem,
                "avulso:" + motivo + ":" + agora, ficha.ordem);
    }

    static boolean noSalao(UUID uuid) {
        try { return EntradaService.noSalao(uuid); }
        catch (RuntimeException | LinkageError e) { return false; }
    }

    /**
     * Queue callback for one player. Returns PULAR when the player is offline, tests true for
     * m_5833_, is not enrolled, has no valid destination or is already there; ESPERAR while in the
     * salão or when m_6084_ is false; DEPOIS when the teleport failed and they are not there;
     * FEITO on success.
     */
    static NatalShowFila.Res mover(MinecraftServer server, UUID uuid, String lugar, String origem,
                                   int ordem, long agora) {
        ServerPlayer p = server.m_6846_().m_11259_(uuid);
        if (p == null || p.m_5833_()) return NatalShowFila.Res.PULAR;
        NatalShowDados dados = NatalShowDados.de(server);
        if (!dados.participa(uuid)) return NatalShowFila.Res.PULAR;
        if (noSalao(uuid) || !p.m_6084_()) return NatalShowFila.Res.ESPERAR;

        NatalShowRoteiro.EmVigor vigor = plano == null || linha == null
                ? null : plano.emVigor(linha, agora);
        String vigorId = vigor == null ? null : vigor.lugar().id();
        // A request for a place no longer in force is redirected to the current place, unless it
        // is the player's ahead-of-schedule place; with nothing in force it is dropped.
        if (!lugar.equals(vigorId) && !lugar.equals(ADIANTADO.get(uuid))) {
            if (vigorId == null) return NatalShowFila.Res.PULAR;
            lugar = vigorId;
        }
        Destino destino = destino(lugar);
        if (destino == null) return NatalShowFila.Res.PULAR;
        if (em(p, destino) && !(p.m_20186_() < p.m_9236_().m_141937_() - 8)) {
            ADIANTADO.remove(uuid);
            return NatalShowFila.Res.PULAR;
        }
        precarregar(destino);
        // The landing offset comes from girassol using the player's ordem, a count of at least 24,
        // an inner radius of min(1.5, raioPouso) and raioPouso as the outer radius; chao then
        // settles the height.
        double[] xz = new double[2];
        NatalShowFila.girassol(ordem, Math.max(24, dados.proximaOrdem),
                Math.min(1.5, destino.raioPouso), destino.raioPouso, xz);
        double x = destino.x + xz[0];
        double z = destino.z + xz[1];
        double y = chao(destino.mundo, x, z, destino.y);
        if (cfg.encerrarAoLevar && p.m_9236_() != destino.mundo) {
            try { EvJuntar.encerrarOResto(p); } catch (RuntimeException | LinkageError ignored) {}
        }
        NsCombateServico.antesDeLevar(p);
        boolean ok;
        try {
            ok = EvJuntar.teleportarOlhando(p, destino.mundo, x, y, z, destino.yaw, 0);
        } catch (RuntimeException | LinkageError e) {
            // Fallback teleport; success means being on the target level with m_82531_ to the
            // target under 4.
            p.m_8999_(destino.mundo, x, y, z, destino.yaw, 0);
            ok = p.m_9236_() == destino.mundo && p.m_20182_().m_82531_(x, y, z) < 4;
        }
        if (!ok && !em(p, destino)) return NatalShowFila.Res.DEPOIS;
        // A player who landed on a place ahead of schedule is remembered, so varrer does not pull
        // them back to the current place.
        if (lugar.equals(ADIANTADO.get(uuid)) && !lugar.equals(vigorId)) ADIANTADO_FEITO.put(uuid, lugar);
        ADIANTADO.remove(uuid);
        dados.ficha(uuid).saiuNoShow = false;
        return NatalShowFila.Res.FEITO;
    }

    /**
     * The wide preload runs every call; the small landing tickets are renewed every 10 s for the
     * place in force now and the one in force 60 s later.
     */
    static void manterChunks(long agora) {
        try { preCargaLarga(agora); }
        catch (RuntimeException | LinkageError e) {
            if (AVISOS_E4.add("sb1:" + e)) LOG.warn("[NatalShow] a pré-carga larga falhou (o show segue): {}", e.toString());
        }
        if (agora - ultimoTicket < 10000 || plano == null || linha == null) return;
        ultimoTicket = agora;
        NatalShowRoteiro.EmVigor v1 = plano.emVigor(linha, agora);
        NatalShowRoteiro.EmVigor v2 = plano.emVigor(linha, agora + 60000);
        for (NatalShowRoteiro.EmVigor v : new NatalShowRoteiro.EmVigor[]{v1, v2}) {
            if (v == null) continue;
            Destino d = destino(v.lugar().id());
            if (d != null) precarregar(d);
        }
    }

    /**
     * A running wide preload: the chunk plan, the level it targets and the place id shown by
     * statusPreCarga.
     */
    record PreCargaViva(NsPreCarga.Plano plano, ServerLevel mundo, String lugar) {}

    /**
     * Keyed like lugarFeito (block@start:place); insertion order keeps status output in the order
     * preloads began.
     */
    static final Map<String, PreCargaViva> PRE_CARGA = new LinkedHashMap<>();

    /**
     * Looks at the place in force now and the one in force after antecedenciaS. Each new key gets
     * a disc of chunks around its destination, with a radius from NsPreCarga.raio given the online
     * player count; a shared budget of chunks.porPasso per call is spent across both keys. Keys
     * not seen this call are dropped from the map; their tickets are not removed here.
     */
    static void preCargaLarga(long agora) {
        NatalShowConfig.Chunks ch = cfg.chunks;
        if (ch == null || !ch.ligado || plano == null || linha == null || servidor == null) {
            PRE_CARGA.clear();
            return;
        }
        long antecedencia = ch.antecedenciaS * 1000L;
        long depoisMs = ch.depoisS * 1000L;
        Set<String> vivos = new HashSet<>();
        int budget = ch.porPasso;
        for (long instante : new long[]{agora, agora + antecedencia}) {
            NatalShowRoteiro.EmVigor vigor = plano.emVigor(linha, instante);
            if (vigor == null) continue;
            // NsPreCarga.vale decides whether now falls in the window from antecedencia before the
            // place starts to depoisMs after it ends.
            if (!NsPreCarga.vale(agora, vigor.deMs(), vigor.ateMs(), antecedencia, depoisMs)) continue;
            String chave = vigor.chave().bloco() + "@" + vigor.deMs() + ":" + vigor.lugar().id();
            if (!vivos.add(chave)) continue;
            PreCargaViva v = PRE_CARGA.get(chave);
            if (v == null) {
                Destino destino = destino(vigor.lugar().id());
                if (destino == null) continue;
                ChunkPos central = new ChunkPos(BlockPos.m_274561_(destino.x, destino.y, destino.z));
                int raio = NsPreCarga.raio(ch.raio,
                        servidor.m_6846_().m_11312_(), ch.raioMax);
                v = new PreCargaViva(new NsPreCarga.Plano(chave,
                        NsPreCarga.disco(central.f_45578_, central.f_45579_, raio)),
                        destino.mundo(), vigor.lugar().id());
                PRE_CARGA.put(chave, v);
                LOG.info("[NatalShow] pré-carga larga do lugar {}: {} chunks (raio {}) em volta de {} {}, {} s antes da janela",
                        vigor.lugar().id(), v.plano.chunks.length, raio, central.f_45578_, central.f_45579_,
                        Math.max(0L, (vigor.deMs() - agora) / 1000));
            }
            ServerLevel mundo = v.mundo;
            int usados = NsPreCarga.passo(v.plano, agora, Math.max(0, budget),
                    (cx, cz) -> {
                        ChunkPos cp = new ChunkPos(cx, cz);
                        mundo.m_7726_().m_8387_(TICKET, cp, 0, cp);
                    });
            budget -= usados;
        }
        PRE_CARGA.keySet().removeIf(k -> !vivos.contains(k));
    }

    static String statusPreCarga() {
        if (cfg.chunks == null || !cfg.chunks.ligado) return "pré-carga larga: §edesligada (só o miolo do pouso)";
        if (PRE_CARGA.isEmpty()) return "pré-carga larga: nenhum lugar agora";
        StringBuilder s = new StringBuilder("pré-carga larga:");
        for (PreCargaViva v : PRE_CARGA.values()) {
            s.append(' ').append(v.lugar).append(' ').append(v.plano.feitos)
                    .append('/').append(v.plano.chunks.length);
        }
        return s.toString();
    }

    /**
     * Closes the prova once per round: entries with points of the prova type are ranked highest
     * first, ties by lower ordem, and the top cfg.prova.quantos are stored as [uuid, name]. A 30
     * ordem 2, B 30 ordem 1, C 10 ranks B, A, C. With no scores nothing is set, so a later call
     * can still close it.
     */
    static void fecharProva(NatalShowDados dados) {
        if (dados.provaFechada) return;
        String tipo = cfg.prova.tipo;
        List<Map.Entry<UUID, NatalShowDados.Ficha>> lista = new ArrayList<>();
        for (Map.Entry<UUID, NatalShowDados.Ficha> e : dados.fichas.entrySet()) {
            if (e.getValue().pontos.getOrDefault(tipo, 0.0) > 0 && !e.getValue().desistiu) lista.add(e);
        }
        if (lista.isEmpty()) return;
        lista.sort((a, b) -> {
            int c = Double.compare(b.getValue().pontos.getOrDefault(tipo, 0.0),
                    a.getValue().pontos.getOrDefault(tipo, 0.0));
            return c != 0 ? c : Integer.compare(a.getValue().ordem, b.getValue().ordem);
        });
        dados.marcados.clear();
        for (int i = 0; i < lista.size() && i < cfg.prova.quantos; i++) {
            dados.marcados.add(new String[]{lista.get(i).getKey().toString(), lista.get(i).getValue().nome});
        }
        dados.provaFechada = true;
        dados.m_77762_();
        mudou = true;
    }

    /**
     * Short form that always builds the complete state.
     */
    static JsonObject estadoJson(NatalShowDados dados, long agora, String etapa) {
        return estadoJson(dados, agora, etapa, true);
    }

    /**
     * Builds the client state (version 2). Any etapa other than SHOW or CONTAGEM returns early
     * with an empty block, which lets abortar use it without a timeline; SHOW and CONTAGEM read
     * linha, so they need one. The complete form adds house, map and fire data on top of block,
     * fight, combat, marked players and scoreboard.
     */
    static JsonObject estadoJson(NatalShowDados dados, long agora, String etapa, boolean completo) {
        JsonObject e = new JsonObject();
        e.addProperty("v", 2);
        e.addProperty("arq", cfg.show);
        e.addProperty("show", show == null ? "" : show.id);
        e.addProperty("etapa", etapa);
        e.addProperty("agora", agora);
        e.addProperty("t0", dados.t0Ms);
        if (linha != null) e.addProperty("inicio", linha.inicioMs());
        if (dados.ensaio) e.addProperty("ensaio", true);
        if (!"SHOW".equals(etapa) && !"CONTAGEM".equals(etapa)) {
            e.addProperty("bloco", "");
            e.addProperty("blocoMs", 0);
            return e;
        }
        NatalShowLinha.Ponto ponto = linha.em(agora);
        e.addProperty("bloco", ponto.aoVivo() ? ponto.bloco() : "");
        e.addProperty("blocoMs", ponto.aoVivo() ? ponto.blocoMs() : 0L);
        e.addProperty("etapaMs", ponto.aoVivo() ? ponto.blocoMs() : 0L);
        e.addProperty("blocoFimMs", ponto.aoVivo() ? ponto.blocoFimMs() : 0L);

        e.addProperty("hash", show == null ? "" : show.hash);
        e.addProperty("nomes", cfg.nomesNosPlanos);
        JsonObject esc = new JsonObject();
        for (Map.Entry<String, String[]> se : NatalShowRoteiro.escolhas(show, cfg).entrySet()) {
            JsonArray a = new JsonArray();
            for (String q : se.getValue()) a.add(q);
            esc.add(se.getKey(), a);
        }
        e.add("escolhas", esc);

        // Fight data is sent only when the judge belongs to the block now live; health is rounded
        // to three decimals, so 0.12345 becomes 0.123.
        if (juiz != null && ponto.aoVivo() && ponto.bloco().equals(juizBloco)) {
            JsonObject luta = new JsonObject();
            luta.addProperty("bloco", juizBloco);
            luta.addProperty("vida", Math.round(juiz.vida(agora) * 1000.0) / 1000.0);
            if (faseAgora != null) luta.addProperty("fase", faseAgora);
            e.add("luta", luta);
            e.addProperty("vidaGuardiao", Math.round(juiz.vida(agora) * 1000.0) / 1000.0);
        }

        if (ponto.aoVivo()) {
            try {
                JsonObject combate = NsCombateServico.estadoJson(agora);
                if (combate != null) e.add("combate", combate);
            } catch (RuntimeException | LinkageError ignored) {}
        }
        if (!dados.marcados.isEmpty()) {
            JsonArray marcados = new JsonArray();
            JsonArray nomes = new JsonArray();
            for (String[] m : dados.marcados) {
                marcados.add(m[0]);
                nomes.add(m[1]);
            }
            e.add("marcados", marcados);
            e.add("marcadosN", nomes);
        }
        // The scoreboard appears only in a block whose JSON sets prova and when cfg.prova.placar
        // is above 0; sincronizar strips it for non-participants.
        if (ponto.aoVivo() && provaAberta(ponto.bloco()) && cfg.prova.placar > 0) {
            e.add("placar", placarJson(dados, agora));
        }
        NatalShowMarcadores m = marcadores;
        e.addProperty("dim", m.dim);

        if (!completo) return e;

        Casa c = casa();
        if (c != null) {
            JsonObject spawn = new JsonObject();
            spawn.addProperty("dim", c.dim);
            spawn.add("pos", NatalShowMarcadores.vec(c.x, c.y, c.z));
            // The house faces 180 + giro, passed through Mth.m_14175_.
            spawn.addProperty("yaw", Mth.m_14175_(180.0 + c.giro));
            spawn.addProperty("raio", c.raioPouso);

            spawn.add("fecho", NatalShowMarcadores.vec(c.x, c.y, c.z));
            spawn.addProperty("fechoGiro", c.giro);
            e.add("spawn", spawn);
        }
        mapaNoEstado(e, m);
        JsonObject fogueira = new JsonObject();
        fogueira.addProperty("anc", cfg.fogueira.ancora);
        fogueira.addProperty("raio", cfg.fogueira.raio);
        e.add("fogueira", fogueira);
        return e;
    }

    /**
     * Anchors are written only when a "chegada" marker exists: "o" sits on it and "portal" 100
     * blocks along norte(rot). Other markers are added when their id starts with show_ or is a
     * default anchor of the show; map markers named o or portal are skipped so the computed ones
     * stand.
     */
    static void mapaNoEstado(JsonObject e, NatalShowMarcadores m) {
        JsonObject ancoras = new JsonObject();
        NatalShowMarcadores.Ponto chegada = m.ponto("chegada");
        if (chegada != null) {
            double[] n = NatalShowMarcadores.norte(m.rot);

            ancoras.add("o", NatalShowMarcadores.vec(chegada.x(), chegada.y(), chegada.z()));
            ancoras.add("portal", NatalShowMarcadores.vec(
                    chegada.x() + n[0] * 100, chegada.y(), chegada.z() + n[1] * 100));
            for (NatalShowMarcadores.Ponto p : m.pontos.values()) {
                if ("o".equals(p.id()) || "portal".equals(p.id())) continue;
                if (p.id().startsWith("show_") || (show != null && show.ancorasPadrao.containsKey(p.id()))) {
                    ancoras.add(p.id(), NatalShowMarcadores.vec(p.x(), p.y(), p.z()));
                }
            }
        }
        e.add("ancoras", ancoras);

        JsonObject fx = new JsonObject();
        for (Map.Entry<String, Boolean> f : cfg.efeitos.entrySet()) {
            // Every effect flag is sent as true unless explicitly FALSE, so a null entry counts as
            // on.
            fx.addProperty(f.getKey(), !Boolean.FALSE.equals(f.getValue()));
        }
        fx.addProperty("horizonteVariante", cfg.horizonteVariante);
        // Quality is sent only when forced (non-negative); otherwise each client chooses.
        if (cfg.qualidade >= 0) fx.addProperty("qualidade", cfg.qualidade);
        if (cfg.comandos.premioAtoMostra > 0) fx.addProperty("premioN", cfg.comandos.premioAtoMostra);
        e.add("fx", fx);

        if (!m.dim.isEmpty()) {
            JsonObject mapa = new JsonObject();
            mapa.addProperty("dim", m.dim);
            mapa.addProperty("x", m.ax);
            mapa.addProperty("y", m.ay);
            mapa.addProperty("z", m.az);
            mapa.addProperty("rot", m.rot);
            e.add("mapa", mapa);
        }
    }

    /**
     * True only when the block's raw JSON has a primitive "prova" whose boolean value is true.
     */
    static boolean provaAberta(String blocoId) {
        AmShow.Bloco b = show == null || blocoId == null ? null : show.bloco(blocoId);
        return b != null && b.cru != null && b.cru.has("prova")
                && b.cru.get("prova").isJsonPrimitive() && b.cru.get("prova").getAsBoolean();
    }

    /**
     * Same ordering as fecharProva, but recomputed at most once a second; refreshes POSICAO with
     * 1-based places and returns the cached list in between.
     */
    static List<Map.Entry<UUID, NatalShowDados.Ficha>> ranking(NatalShowDados dados, long agora) {
        if (agora - rankingMs < 1000 && rankingMs != 0) return rankingProva;
        rankingMs = agora;
        String tipo = cfg.prova.tipo;
        List<Map.Entry<UUID, NatalShowDados.Ficha>> lista = new ArrayList<>();
        for (Map.Entry<UUID, NatalShowDados.Ficha> e : dados.fichas.entrySet()) {
            if (e.getValue().pontos.getOrDefault(tipo, 0.0) > 0 && !e.getValue().desistiu) lista.add(e);
        }
        lista.sort((a, b) -> {
            int c = Double.compare(b.getValue().pontos.getOrDefault(tipo, 0.0),
                    a.getValue().pontos.getOrDefault(tipo, 0.0));
            return c != 0 ? c : Integer.compare(a.getValue().ordem, b.getValue().ordem);
        });
        POSICAO.clear();
        for (int i = 0; i < lista.size(); i++) POSICAO.put(lista.get(i).getKey(), i + 1);
        rankingProva = lista;
        return lista;
    }

    /**
     * Top cfg.prova.placar names with points of the prova type rounded to whole numbers.
     */
    static JsonArray placarJson(NatalShowDados dados, long agora) {
        JsonArray a = new JsonArray();
        List<Map.Entry<UUID, NatalShowDados.Ficha>> r = ranking(dados, agora);
        for (int i = 0; i < r.size() && i < cfg.prova.placar; i++) {
            JsonObject t = new JsonObject();
            t.addProperty("n", r.get(i).getValue().nome);
            t.addProperty("p", Math.round(r.get(i).getValue().pontos.getOrDefault(cfg.prova.tipo, 0.0)));
            a.add(t);
        }
        return a;
    }

    static long ultimoSalvarGancho;
    static boolean salvarGanchoPendente;

    /**
     * Throttles immediate saves to one per 2 s using the system clock; a skipped save leaves
     * salvarGanchoPendente set, and the next ganchos call retries it.
     */
    static void salvarGancho(MinecraftServer server) {
        long agora = System.currentTimeMillis();
        if (agora - ultimoSalvarGancho >= 2000) {
            ultimoSalvarGancho = agora;
            salvarGanchoPendente = false;
            NatalShowDados.salvarJa(server);
        } else {
            salvarGanchoPendente = true;
        }
    }

    /**
     * Rebuilds hook and prize lists when the show hash or the plan choices change: hash "abc" with
     * choice x = a,b gives the key "abc;x=a,b". Fired ids live in dados.ganchos, so a restart does
     * not fire a hook twice.
     */
    static void ganchos(MinecraftServer server, NatalShowDados dados, NatalShowLinha.Ponto ponto) {
        if (salvarGanchoPendente) salvarGancho(server);
        if (show == null) return;
        Map<String, String[]> esc = NatalShowRoteiro.escolhas(show, cfg);
        StringBuilder mudanca = new StringBuilder(show.hash);
        for (Map.Entry<String, String[]> e : esc.entrySet()) {
            mudanca.append(';').append(e.getKey()).append('=').append(String.join(",", e.getValue()));
        }
        String chave = mudanca.toString();
        if (ganchosDoShow == null || !chave.equals(ganchosChave)) {
            ganchosDoShow = NsGanchos.doShow(show, esc);
            premiosDoShow = NsPremios.doShow(show, esc);
            ganchosChave = chave;
        }

        // The "#antes" marker fires the pre-show console commands once per round, on the first
        // live step, and never in a rehearsal.
        if (ponto != null && dados.ganchos.add("#antes")) {
            dados.m_77762_();
            if (!dados.ensaio) {
                for (String c : cfg.comandos.antesDoShow) console(server, c);
            }
        }
        if (ganchosDoShow.isEmpty()) return;
        // After the show ponto is null and NsGanchos.devidos receives Integer.MAX_VALUE as the
        // block index; a live block missing from show.ordem fires nothing.
        int ordemIdx = ponto == null ? Integer.MAX_VALUE : show.ordem.indexOf(ponto.bloco());
        if (ponto != null && ordemIdx < 0) return;
        for (NsGanchos.Gancho g : NsGanchos.devidos(ganchosDoShow, ordemIdx,
                ponto == null ? 0 : ponto.t(), dados.ganchos)) {
            // Each hook is recorded before its action runs, so an action that throws is not
            // retried on the next step.
            dados.ganchos.add(g.id());
            dados.m_77762_();
            dispararGancho(server, dados, g);
        }
    }

    /**
     * Rehearsals and disabled hooks only log. Known actions call the event API or the lake
     * command; any other action is tried as a swap command, where null means unknown (warned once)
     * and an empty string means deliberately silent.
     */
    static void dispararGancho(MinecraftServer server, NatalShowDados dados, NsGanchos.Gancho g) {
        if (dados.ensaio) {
            LOG.info("[NatalShow] (ensaio) gancho {} de {} t {}: não disparado",
                    g.acao(), g.bloco(), g.t());
            return;
        }
        if (!cfg.ganchos.ligado) {
            LOG.info("[NatalShow] gancho {} de {}: desligado na config (ganchos.ligado)", g.acao(), g.bloco());
            return;
        }
        LOG.info("[NatalShow] gancho {} ({} t {})", g.acao(), g.bloco(), g.t());
        switch (g.acao()) {
            case "abrir_evento" -> api("abrirEvento");
            case "primeira_noite" -> api("primeiraNoiteAgora");
            case "degelar" -> api("degelar");
            case "lago_partido" -> {
                if (cfg.ganchos.lagoParteNoShow) console(server, cfg.comandos.lagoPartido);
            }
            default -> {
                String troca = comandoDeTroca(g.acao(), true);
                if (troca != null) {
                    if (!troca.isEmpty()) console(server, troca);
                    break;
                }
                if (AVISOS_E4.add("gancho:" + g.acao()))
                    LOG.warn("[NatalShow] gancho desconhecido no show.json: {}", g.acao());
            }
        }
        salvarGancho(server);
    }

    /**
     * Returns null when the action is not a swap action and "" when it must not run: no pair name,
     * the pair disabled, commands off, or the wrong moment for cfg.ganchos.trocasNoShow. After the
     * show only the "troca" type produces a command; otherwise the matching template gets {nome}
     * replaced.
     */
    static String comandoDeTroca(String acao, boolean agoraShow) {
        String tipo = NsGanchos.tipoTroca(acao);
        if (tipo == null) return null;
        String par = NsGanchos.nomeTroca(acao);
        if (par == null || cfg.ganchos.trocasDesligadas.contains(par) || !cfg.comandos.ligado) return "";
        if (agoraShow != cfg.ganchos.trocasNoShow) return "";

        if (!agoraShow && !"troca".equals(tipo)) return "";
        String modelo = "desfaz".equals(tipo) ? cfg.comandos.trocaDesfaz : cfg.comandos.troca;
        return modelo == null || modelo.isBlank() ? "" : modelo.replace("{nome}", par);
    }

    /**
     * Queues and pays act prizes, returning how many commands were drained this call; fim waits
     * for 0 before the post-show commands. Fired prize ids share dados.ganchos with hooks.
     */
    static int premios(MinecraftServer server, NatalShowDados dados, NatalShowLinha.Ponto ponto) {
        if (show == null) return 0;
        if (premiosDoShow == null) {
            premiosDoShow = NsPremios.doShow(show, NatalShowRoteiro.escolhas(show, cfg));
        }
        int ordemIdx = ponto == null ? Integer.MAX_VALUE : show.ordem.indexOf(ponto.bloco());
        if (!premiosDoShow.isEmpty() && (ponto == null || ordemIdx >= 0)) {
            for (NsPremios.Premio pm : NsPremios.devidos(premiosDoShow, ordemIdx,
                    ponto == null ? 0 : ponto.t(), dados.ganchos)) {
                dados.ganchos.add(pm.id());
                dados.m_77762_();
                // In a rehearsal the act is only remembered for the owner's HUD; nothing is
                // queued.
                if (dados.ensaio) {
                    ENSAIO_PREMIOS.add(pm.ato());
                    LOG.info("[NatalShow] (ensaio) nt_premio {}: não pago (o dono só vê o aviso no HUD)",
                            pm.ato());
                    continue;
                }
                if (!cfg.comandos.ligado || cfg.comandos.premioAto.isEmpty()) {
                    LOG.info("[NatalShow] nt_premio {}: comandos.premioAto vazio (ou comandos desligados): nada sai",
                            pm.ato());
                    continue;
                }
                // The payees are the participants online at the moment the prize falls due;
                // aReceber leaves out keys already paid or queued for this edition.
                List<String[]> presentes = new ArrayList<>();
                for (ServerPlayer p : participantes(dados)) {
                    presentes.add(new String[]{p.m_20148_().toString(), p.m_36316_().getName()});
                }
                List<String[]> fila = NsPremios.aReceber(cfg.comandos.premioEdicao, pm.ato(), presentes,
                        dados.premioPagos, dados.premioFila, modelosAto());
                dados.premioFila.addAll(fila);
                LOG.info("[NatalShow] nt_premio {} ({} t {}): {} presentes, {} na fila do prêmio",
                        pm.ato(), pm.bloco(), pm.t(), presentes.size(), fila.size());
                NatalShowDados.salvarJa(server);
            }
        }
        if (dados.premioFila.isEmpty()) return 0;
        int antes = dados.premioFila.size();
        // At most cfg.comandos.porPasso commands per call; in a rehearsal or with commands off the
        // queue drains against an empty template list.
        int saiu = NsPremios.drenar(dados.premioFila, dados.premioPagos,
                cfg.comandos.premioEdicao,
                cfg.comandos.ligado && !dados.ensaio ? modelosAto() : List.of(),
                cfg.comandos.porPasso,
                c -> console(server, c));
        if (dados.premioFila.size() != antes) dados.m_77762_();
        if (dados.premioFila.isEmpty()) NatalShowDados.salvarJa(server);
        return saiu;
    }

    /**
     * Substitutes {show} with the show's short code in each non-null act template.
     */
    static List<String> modelosAto() {
        String sigla = NatalShowConfig.siglaShow(show == null ? null : show.id);
        List<String> out = new ArrayList<>();
        for (String m : cfg.comandos.premioAto) {
            if (m != null) out.add(m.replace("{show}", sigla));
        }
        return out;
    }

    /**
     * Reads the "nt.fase" steps of the live block; in a composite block the sub-part active at t
     * is used instead, with its local time, when that sub-part defines nt.fase. Returns null
     * outside a live block or without steps.
     */
    static String faseDoRoteiro(NatalShowLinha.Ponto ponto) {
        if (show == null || ponto == null || !ponto.aoVivo()) return null;
        AmShow.Bloco b = show.bloco(ponto.bloco());
        if (b == null) return null;
        AmShow.Bloco estados = b;
        double t = ponto.t();
        if (b.composto()) {
            AmMotor.ParteS s = AmMotor.parte(show, b, t,
                    NatalShowRoteiro.escolhas(show, cfg).get(b.id));
            AmShow.Bloco sub = s == null || s.id() == null ? null : show.bloco(s.id());
            if (sub != null && sub.estados.containsKey("nt.fase")) {
                estados = sub;
                t = s.t();
            }
        }
        AmShow.Degrau d = estados.estados.get("nt.fase");
        return d == null ? null : NsFases.faseEm(d.t, d.v, AmMotor.tau(estados, t));
    }

    /**
     * After a change faseDeAntes holds the old phase until a call more than 1500 ms later finds no
     * further change: a switch from A to B at 10 000 keeps A as previous until a call after 11 500
     * sets it to B.
     */
    static void fase(NatalShowLinha.Ponto ponto, long agora) {
        String nova = faseDoRoteiro(ponto);
        if (!Objects.equals(nova, faseAgora)) {
            faseDeAntes = faseAgora;
            faseAgora = nova;
            faseMudouMs = agora;
        } else if (agora - faseMudouMs > 1500) {
            faseDeAntes = faseAgora;
        }
    }

    /**
     * Calls a static method taking one String on the class named in cfg.ganchos.api, passing
     * "show"; it counts as success only when the method returns Boolean.TRUE. A missing class or
     * method is warned once per method name.
     */
    static boolean api(String metodo) {
        try {
            Object r = Class.forName(cfg.ganchos.api).getMethod(metodo, String.class).invoke(null, "show");
            LOG.info("[NatalShow] {}.{}(\"show\") = {}", cfg.ganchos.api, metodo, r);
            return Boolean.TRUE.equals(r);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            if (AVISOS_E4.add("api:" + metodo))
                LOG.warn("[NatalShow] a API do evento não tem {}.{}(String): o gancho não fez nada (abra o evento à mão)",
                        cfg.ganchos.api, metodo);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            LOG.error("[NatalShow] {}.{} falhou", cfg.ganchos.api, metodo, e);
        }
        return false;
    }

    /**
     * Runs the trimmed command through the server's dispatcher; a result of 0 is logged as not
     * accepted. Exceptions are logged once per command text, and nothing runs with commands off.
     */
    static void console(MinecraftServer server, String comando) {
        if (server == null || comando == null || comando.isBlank() || !cfg.comandos.ligado) return;
        try {
            int retorno = server.m_129892_().m_230957_(server.m_129893_().m_81324_(), comando.trim());
            if (retorno != 0) LOG.info("[NatalShow] console: {}", comando.trim());
            else LOG.warn("[NatalShow] console NÃO ACEITO (resultado 0): {} · comando inexistente ou recusado: o Skript que o define está carregado? (o 85f define o ccnataltroca)",
                    comando.trim());
        } catch (RuntimeException | LinkageError e) {
            if (AVISOS_E4.add("cmd:" + comando))
                LOG.warn("[NatalShow] o comando de console falhou: {} ({})", comando, e.toString());
        }
    }

    /**
     * Builds the post-show command list in a fixed order: aposShow, swap commands for after the
     * show, the lake command when a lake hook exists and did not run during the show, presence
     * prizes for fichas with at least presencaMinSegundos, then prizes for marked players. Empty
     * in a rehearsal or with commands off.
     */
    static List<String> montarPosShow(NatalShowDados dados) {
        List<String> out = new ArrayList<>();
        if (dados.ensaio || !cfg.comandos.ligado) return out;
        out.addAll(cfg.comandos.aposShow);
        boolean lagoNoShow = false;
        if (ganchosDoShow != null) {
            for (NsGanchos.Gancho g : ganchosDoShow) {
                if ("lago_partido".equals(g.acao())) {
                    lagoNoShow = true;
                }
            }
        }

        if (!cfg.ganchos.trocasNoShow && cfg.ganchos.ligado && ganchosDoShow != null) {
            for (NsGanchos.Gancho g : ganchosDoShow) {
                String c = comandoDeTroca(g.acao(), false);
                if (c != null && !c.isEmpty()) out.add(c);
            }
        }

        if (lagoNoShow && !cfg.ganchos.lagoParteNoShow && cfg.ganchos.ligado
                && !cfg.comandos.lagoPartido.isBlank()) out.add(cfg.comandos.lagoPartido);

        for (Map.Entry<UUID, NatalShowDados.Ficha> e : dados.fichas.entrySet()) {
            // Fichas without a name get no presence prize, since {jogador} would be empty.
            if (e.getValue().presencaMs < cfg.presencaMinSegundos * 1000L) continue;
            if (e.getValue().nome.isEmpty()) continue;
            for (String m : cfg.comandos.premioPresenca) {
                out.add(m.replace("{jogador}", e.getValue().nome)
                        .replace("{uuid}", e.getKey().toString()));
            }
        }
        for (String[] m : dados.marcados) {
            for (String tpl : cfg.comandos.premioMarcados) {
                out.add(tpl.replace("{jogador}", m[1]).replace("{uuid}", m[0]));
            }
        }
        return out;
    }

    /**
     * Sends up to cfg.comandos.porPasso commands per call, starting at the saved index
     * dados.posShow: with 5 commands and porPasso 3 the first call sends 0..2 and the next 3..4,
     * then saves and logs.
     */
    static void drenarPosShow(MinecraftServer server, NatalShowDados dados) {
        if (comandosPosShow == null) comandosPosShow = montarPosShow(dados);
        if (dados.posShow >= comandosPosShow.size()) return;
        int feitos = 0;
        while (dados.posShow < comandosPosShow.size() && feitos++ < cfg.comandos.porPasso) {
            console(server, comandosPosShow.get(dados.posShow++));
        }
        dados.m_77762_();
        if (dados.posShow >= comandosPosShow.size()) {
            NatalShowDados.salvarJa(server);
            LOG.info("[NatalShow] {} comandos de depois do show enviados ao console", comandosPosShow.size());
        }
    }

    /**
     * Personal payload; non-participants get only arq and participa=false. Participants also get
     * ordem, presence in seconds, rounded points per type, the marcado flag, the cached ranking
     * place, and their act prizes: all rehearsal acts, or in a live show the acts with a paid key
     * for this player when premioAtoMostra is above 0.
     */
    static JsonObject pessoalJson(NatalShowDados dados, UUID uuid, boolean participa) {
        JsonObject e = new JsonObject();
        e.addProperty("arq", cfg.show);
        e.addProperty("participa", participa);
        NatalShowDados.Ficha ficha = dados.fichas.get(uuid);
        if (ficha != null && participa) {
            e.addProperty("ordem", ficha.ordem);
            e.addProperty("presenca", ficha.presencaMs / 1000);
            JsonObject pontos = new JsonObject();
            for (Map.Entry<String, Double> p : ficha.pontos.entrySet()) {
                pontos.addProperty(p.getKey(), Math.round(p.getValue()));
            }
            e.add("pontos", pontos);
            for (String[] m : dados.marcados) {
                if (m[0].equals(uuid.toString())) {
                    e.addProperty("marcado", true);
                    break;
                }
            }
            Integer pos = POSICAO.get(uuid);
            if (pos != null) e.addProperty("pos", pos);

            JsonArray premios = null;
            if (dados.ensaio) {
                for (String ato : ENSAIO_PREMIOS) {
                    if (premios == null) premios = new JsonArray();
                    premios.add(ato);
                }
            } else if (cfg.comandos.premioAtoMostra > 0 && premiosDoShow != null
                    && !dados.premioPagos.isEmpty()) {
                for (NsPremios.Premio pm : premiosDoShow) {
                    if (dados.premioPagos.contains(NsPremios.chave(cfg.comandos.premioEdicao,
                            pm.ato(), uuid.toString()))) {
                        if (premios == null) premios = new JsonArray();
                        premios.add(pm.ato());
                    }
                }
            }
            if (premios != null) e.add("premios", premios);
        }
        return e;
    }

    /**
     * Sends on channel 3 only when the JSON differs from the last one sent to this player.
     */
    static void mandarPessoal(ServerPlayer p, NatalShowDados dados, boolean participa) {
        JsonObject e = pessoalJson(dados, p.m_20148_(), participa);
        // Presença arredondada a 10 s para não reenviar o mesmo estado a cada passo.
        if (e.has("presenca")) e.addProperty("presenca", e.get("presenca").getAsLong() / 10 * 10);
        String json = e.toString();
        if (json.equals(PESSOAL.get(p.m_20148_()))) return;
        PESSOAL.put(p.m_20148_(), json);
        NatalShowRede.paraJogador(p, 3, json);
    }

    /**
     * At most every 500 ms. Non-participants are skipped unless they received a personal payload
     * before, which lets a player who drops out get the participa=false update.
     */
    static void pessoais(MinecraftServer server, NatalShowDados dados, long agora, boolean completo) {
        if (agora - ultimoPessoal < 500) return;
        ultimoPessoal = agora;
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (dados.ensaio && !dono(dados, p)) continue;
            boolean participa = dados.participa(p.m_20148_());
            if (!participa && !PESSOAL.containsKey(p.m_20148_())) continue;
            mandarPessoal(p, dados, participa);
        }
    }

    static void sincronizar(MinecraftServer server, NatalShowDados dados, long agora,
                            NatalShowLinha.Ponto ponto) {
        // The shared flag is read and cleared at once so a change made during this call is kept
        // for the next sync.
        boolean mudou = NatalShowServico.mudou;
        NatalShowServico.mudou = false;
        // Participants get state every estadoParticipanteMs; others every estadoOutrosMs except in
        // a rehearsal; any change sends to both immediately.
        boolean part = mudou || !(agora - ultimoEstadoPart < cfg.estadoParticipanteMs);
        boolean outros = !dados.ensaio && (mudou || agora - ultimoEstadoOutros >= cfg.estadoOutrosMs);
        if (part || outros) {
            // The complete payload goes out on a change, whenever others are included, or at least
            // every 10 s; between those participants receive the short form.
            boolean completo = mudou || outros || agora - ultimoCompleto >= 10000;
            String json = estadoJson(dados, agora, "SHOW", completo).toString();
            if (completo) ultimoCompleto = agora;
            // States over 16 000 characters are logged on every 100th step.
            if (json.length() > 16000 && passos % 100 == 0) {
                LOG.error("[NatalShow] o ESTADO tem {} caracteres (teto {}): os clientes não recebem! reduza os marcadores",
                        json.length(), 16000);
            }
            if (part) {
                ultimoEstadoPart = agora;
                NatalShowRede.paraLista(online(dados, true), 0, json);
            }
            if (outros) {
                ultimoEstadoOutros = agora;
                NatalShowRede.paraLista(online(dados, false), 0, semPlacar(json));
            }
        }
        pessoais(server, dados, agora, true);
    }

    /**
     * A plain text check skips parsing when there is no scoreboard; a parse failure returns the
     * original text.
     */
    static String semPlacar(String json) {
        if (!json.contains("\"placar\"")) return json;
        try {
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            o.remove("placar");
            return o.toString();
        } catch (RuntimeException e) { return json; }
    }

    @SubscribeEvent
    public static void entrou(PlayerEvent.PlayerLoggedInEvent event) {
        // During countdown or live, a joining player gets the current state on channel 0 and, if
        // enrolled, a personal payload; their PESSOAL entry is dropped first so it is not skipped
        // as unchanged.
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (servidor == null || !ligado() || AGENDA.t0Ms <= 0 || linha == null) return;
        try {
            long agora = agora();
            NatalShowAgenda.Estado estado = estado(agora);
            if (estado != NatalShowAgenda.Estado.CONTAGEM && estado != NatalShowAgenda.Estado.AO_VIVO) return;
            NatalShowDados dados = NatalShowDados.de(servidor);
            if (dados.ensaio && !dono(dados, p)) return;
            PESSOAL.remove(p.m_20148_());
            NatalShowRede.paraJogador(p, 0,
                    estadoJson(dados, agora, estado == NatalShowAgenda.Estado.AO_VIVO ? "SHOW" : "CONTAGEM").toString());
            if (dados.participa(p.m_20148_())) mandarPessoal(p, dados, true);
        } catch (RuntimeException | LinkageError e) {
            LOG.debug("[NatalShow] login: {}", e.toString());
        }
    }

    @SubscribeEvent
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent event) {
        // Transient per-player state and queued moves are cleared for every leaving player, even
        // with no show scheduled.
        UUID uuid = event.getEntity().m_20148_();
        PESSOAL.remove(uuid);
        PULOU.remove(uuid);
        DESLOCADO.remove(uuid);
        ADIANTADO.remove(uuid);
        ADIANTADO_FEITO.remove(uuid);
        TAXA.remove(uuid);
        BALDE_LASCA.remove(uuid);
        BALDE_OURO.remove(uuid);
        FILA.cancelar(uuid);
        if (servidor == null || AGENDA.t0Ms <= 0 || linha == null) return;
        try {
            NatalShowDados dados = NatalShowDados.de(servidor);
            // A participant leaving during the live show is flagged saiuNoShow; the flag clears
            // when they are placed again.
            if (estado(agora()) == NatalShowAgenda.Estado.AO_VIVO && dados.participa(uuid)) {
                dados.ficha(uuid).saiuNoShow = true;
                dados.m_77762_();
            }
        } catch (RuntimeException ignored) {}
    }

    // Balde de fichas por jogador: os índices 0 e 2 guardam o saldo, 1 e 3 o instante da última recarga.
    static boolean taxa(UUID uuid, long agora, int limite, double porSegundo) {
        // limite must be 0 or 2: it is the index of the balance and selects 1 or 3 as its
        // timestamp. Balances start at 20 and 6 and refill at porSegundo per second up to twice
        // that rate. With porSegundo 20 and an empty balance, 100 ms later refills 2, one is spent
        // and 1 remains.
        double[] s = TAXA.computeIfAbsent(uuid, k -> new double[]{20, agora, 6, agora});
        int i = limite == 0 ? 1 : 3;
        s[limite] = Math.min(porSegundo * 2, s[limite]
                + Math.max(0, agora - s[i]) / 1000.0 * porSegundo);
        s[i] = agora;
        if (s[limite] < 1.0) return false;
        s[limite] -= 1.0;
        return true;
    }

    /**
     * Handles client messages. Every message from a player first spends from the 20-per-second
     * limit, then must arrive during a live block from an enrolled player (the owner in a
     * rehearsal). Channel 0 asks to skip ahead, channel 1 reports an action by name, channels 2
     * and 3 count space and hold actions.
     */
    public static void recebido(ServerPlayer p, int canal, String texto) {
        if (servidor == null || p == null || !ligado()) return;
        if (linha == null || AGENDA.t0Ms <= 0) return;
        long agora = agora();
        UUID uuid = p.m_20148_();
        if (!taxa(uuid, agora, 0, 20)) return;
        if (estado(agora) != NatalShowAgenda.Estado.AO_VIVO) return;
        NatalShowDados dados = NatalShowDados.de(servidor);
        if (!dados.participa(uuid)) return;
        if (dados.ensaio && !dono(dados, p)) return;
        NatalShowLinha.Ponto ponto = linha.em(agora);
        if (!ponto.aoVivo()) return;
        String v = texto == null ? "" : texto;
        switch (canal) {
            case 0 -> {
                // Skip payload is "block|ms": "b3|4500" gives block b3 at 4500 ms, "b3" alone
                // gives 0, and a non-numeric ms drops the message.
                int pipe = v.indexOf('|');
                String bloco = pipe < 0 ? v : v.substring(0, pipe);
                long noBloco;
                try { noBloco = pipe < 0 ? 0 : Long.parseLong(v.substring(pipe + 1)); }
                catch (NumberFormatException e) { return; }
                if (!NatalShowRoteiro.aceitaPulo(show, true, bloco, noBloco,
                        ponto.bloco(), ponto.blocoMs(), PULOU.get(uuid))) return;
                // An accepted skip queues the player at once for the next place and marks it as
                // their ahead-of-schedule place, which mover honours.
                PULOU.put(uuid, ponto.blocoMs());
                NatalShowRoteiro.EmVigor prox = plano == null ? null : plano.proxima(linha, agora);
                if (prox == null) return;
                ADIANTADO.put(uuid, prox.lugar().id());
                NatalShowDados.Ficha ficha = dados.ficha(uuid);
                FILA.agendar(uuid, prox.lugar().id(), agora, ficha.ordem,
                        "avulso:pulou:" + ponto.bloco() + "@" + ponto.blocoMs(), ficha.ordem);
            }
            case 1 -> {
                // Action names must be 1 to 16 lowercase letters or underscores.
                if (!v.matches("[a-z_]{1,16}")) return;
                // Fight actions count only for the judge of the live block, weighted by phase;
                // each accepted hit adds to "luta" and, for other fight types, to that type too.
                if (NsFases.tipoDeLuta(v) && juiz != null && ponto.bloco().equals(juizBloco)) {
                    double peso = NsFases.peso(cfg.luta.pesos, v, faseAgora, faseDeAntes);
                    if (peso <= 0) return;
                    if (juiz.acerto(uuid, agora, peso)) {
                        NatalShowDados.Ficha ficha = dados.ficha(uuid);
                        ficha.pontos.merge("luta", 1.0, Double::sum);
                        if (!"luta".equals(v)) ficha.pontos.merge(v, 1.0, Double::sum);
                        dados.m_77762_();
                    }
                    return;
                }
                // The prova type and its _ouro variant score only in a prova block, each limited
                // by its own bucket; gold adds cfg.prova.pontosOuro instead of 1.
                if (v.equals(cfg.prova.tipo) || v.equals(cfg.prova.tipo + "_ouro")) {
                    if (!provaAberta(ponto.bloco())) return;
                    boolean ouro = !v.equals(cfg.prova.tipo);
                    NsBalde balde = ouro
                            ? BALDE_OURO.computeIfAbsent(uuid, k -> new NsBalde(cfg.prova.tetoOuroPorSegundo, 1.0))
                            : BALDE_LASCA.computeIfAbsent(uuid, k -> new NsBalde(cfg.prova.tetoPorSegundo));
                    if (!balde.gastar(agora)) return;
                    dados.ficha(uuid).pontos.merge(cfg.prova.tipo, ouro ? cfg.prova.pontosOuro : 1.0, Double::sum);
                    dados.m_77762_();
                } else {
                    if (!taxa(uuid, agora, 2, cfg.prova.tetoPorSegundo)) return;
                    NatalShowDados.Ficha ficha = dados.ficha(uuid);
                    // Other action names share the point-action limit, and a ficha already holding
                    // 24 kinds refuses new ones.
                    if (!ficha.pontos.containsKey(v) && ficha.pontos.size() >= 24) return;
                    ficha.pontos.merge(v, 1.0, Double::sum);
                    dados.m_77762_();
                }
            }
            case 2, 3 -> {
                if (!taxa(uuid, agora, 2, cfg.prova.tetoPorSegundo)) return;
                dados.ficha(uuid).pontos.merge(canal == 2 ? "espaco" : "segura", 1.0, Double::sum);
                dados.m_77762_();
            }
            default -> {}
        }
    }

    public static boolean emShow(ServerPlayer p) {
        if (p == null || servidor == null || !ligado() || linha == null || AGENDA.t0Ms <= 0) return false;
        try {
            if (estado(agora()) != NatalShowAgenda.Estado.AO_VIVO) return false;
            NatalShowDados dados = NatalShowDados.de(servidor);
            return dados.participa(p.m_20148_()) && (!dados.ensaio || dono(dados, p));
        } catch (RuntimeException e) { return false; }
    }

    /**
     * Public live check that leaves rehearsals out, unlike emShow, which accepts the rehearsal
     * owner.
     */
    public static boolean aoVivo() {
        if (servidor == null || !ligado() || linha == null || AGENDA.t0Ms <= 0 || AGENDA.ensaio) return false;
        return estado(agora()) == NatalShowAgenda.Estado.AO_VIVO;
    }

    /**
     * Returns "sem_show" outside the live show, "ensaio" for anyone but the rehearsal owner,
     * "ja_esta" when already at the place in force, otherwise "ok" after queueing. It enrolls the
     * player, clears any earlier give-up and sends fresh personal and show state.
     */
    public static String ir(ServerPlayer p) {
        if (p == null || servidor == null || !ligado() || linha == null || AGENDA.t0Ms <= 0) return "sem_show";
        long agora = agora();
        if (estado(agora) != NatalShowAgenda.Estado.AO_VIVO) return "sem_show";
        NatalShowDados dados = NatalShowDados.de(servidor);
        if (dados.ensaio && !dono(dados, p)) return "ensaio";
        NatalShowDados.Ficha ficha = dados.fichaComOrdem(p.m_20148_(), p.m_36316_().getName());
        ficha.desistiu = false;
        dados.m_77762_();
        mandarPessoal(p, dados, true);
        NatalShowRede.paraJogador(p, 0, estadoJson(dados, agora, "SHOW").toString());
        NatalShowRoteiro.EmVigor v = plano == null ? null : plano.emVigor(linha, agora);
        Destino d = v == null ? null : destino(v.lugar().id());
        if (d != null && em(p, d)) return "ja_esta";
        colocar(p, dados, agora, "ir");
        return "ok";
    }

    /**
     * Only enrolled players (ordem ≥ 0) who have not given up can leave; leaving marks desistiu,
     * ends their combat, cancels their queued moves and sends participa=false.
     */
    public static boolean sair(ServerPlayer p) {
        if (p == null || servidor == null || AGENDA.t0Ms <= 0) return false;
        NatalShowDados dados = NatalShowDados.de(servidor);
        NatalShowDados.Ficha ficha = dados.fichas.get(p.m_20148_());
        if (ficha == null || ficha.ordem < 0 || ficha.desistiu) return false;
        NsCombateServico.saiu(p);
        ficha.desistiu = true;
        dados.m_77762_();
        FILA.cancelar(p.m_20148_());
        ADIANTADO.remove(p.m_20148_());
        mandarPessoal(p, dados, false);
        return true;
    }

    /**
     * Presence in seconds for fichas at or above presencaMinSegundos, in ficha order; empty in a
     * rehearsal.
     */
    public static Map<UUID, Long> presentes() {
        Map<UUID, Long> out = new LinkedHashMap<>();
        if (servidor == null) return out;
        NatalShowDados dados = NatalShowDados.de(servidor);
        if (dados.ensaio) return out;
        for (Map.Entry<UUID, NatalShowDados.Ficha> e : dados.fichas.entrySet()) {
            if (e.getValue().presencaMs >= cfg.presencaMinSegundos * 1000L) {
                out.put(e.getKey(), e.getValue().presencaMs / 1000L);
            }
        }
        return out;
    }

    public static List<String[]> marcados() {
        List<String[]> out = new ArrayList<>();
        if (servidor == null) return out;
        NatalShowDados dados = NatalShowDados.de(servidor);
        if (dados.ensaio) return out;
        // Entries are cloned, so callers cannot change the saved list through them.
        for (String[] m : dados.marcados) out.add(m.clone());
        return out;
    }

    public static boolean terminou() {
        if (servidor == null) return false;
        NatalShowDados dados = NatalShowDados.de(servidor);
        return dados.t0Ms > 0 && dados.terminouMs > 0 && !dados.ensaio;
    }

    /**
     * Snapshot of the show for other systems; ab is true when the short code of the show id (or
     * the configured show) is "ab", and missing timelines report 0 as start and end.
     */
    static NsShowReal real(long agora) {
        if (!ligado() || AGENDA.t0Ms <= 0) return NsShowReal.NENHUM;
        NatalShowLinha l = linha;
        boolean ab = "ab".equals(NatalShowConfig.siglaShow(show != null ? show.id : cfg.show));
        return NsShowReal.de(estado(agora), AGENDA.t0Ms,
                l == null ? 0 : l.inicioMs(),
                l == null ? 0 : l.fimMs(),
                AGENDA.terminouMs, AGENDA.ensaio, ab);
    }

    static NsShowReal real() { return real(agora()); }

    /**
     * Checks in order: enabled, show file present, non-empty ordem, house, then map markers unless
     * ignorarMapa. A missing show is loaded here as a side effect. The marker cache is reset first
     * so a fresh read is judged. null means the show can be scheduled.
     */
    static NatalShowAgenda.Resultado impedimento(boolean ignorarMapa) {
        if (!ligado()) return new NatalShowAgenda.Resultado(
                NatalShowAgenda.Motivo.DESLIGADO, 0, "o show está desligado (/natalshow ligar)");
        if (show == null) show = AmShow.doRecurso(cfg.recurso());
        if (show == null) return new NatalShowAgenda.Resultado(
                NatalShowAgenda.Motivo.SHOW, 0, "o arquivo do show não está no jar: " + cfg.recurso());
        if (show.ordem.isEmpty()) return new NatalShowAgenda.Resultado(
                NatalShowAgenda.Motivo.SHOW, 0, "o show não tem a lista 'ordem'");
        String casa = problemaDaCasa();
        if (casa != null) return new NatalShowAgenda.Resultado(NatalShowAgenda.Motivo.CASA, 0, casa);
        if (!ignorarMapa) {
            marcadoresMs = 0;
            lerMarcadores(agora());
            String mapa = problemaDoMapa();
            if (mapa != null) return new NatalShowAgenda.Resultado(NatalShowAgenda.Motivo.MAPA, 0, mapa);
        }
        return null;
    }

    /**
     * Order matters: the saved data is zeroed and filled from the agenda before montar, which
     * needs t0Ms, and the save is written immediately.
     */
    static void gravarAgenda(NatalShowDados dados) {
        dados.zerar();
        dados.t0Ms = AGENDA.t0Ms;
        dados.por = AGENDA.por;
        dados.ensaio = AGENDA.ensaio;
        dados.terminouMs = 0;
        dados.show = cfg.show;
        dados.m_77762_();

        limparRodada();
        montar(dados);
        NatalShowDados.salvarJa(servidor);
    }

    /**
     * Like limpar, but keeps the agenda, show, plan, timeline and wide preload map; sets mudou so
     * the first sync of the new round is complete.
     */
    static void limparRodada() {
        try { NsCombateServico.encerrar(servidor, "rodada"); } catch (RuntimeException | LinkageError ignored) {}
        FILA.limpar();
        PESSOAL.clear();
        PULOU.clear();
        DESLOCADO.clear();
        ADIANTADO.clear();
        ADIANTADO_FEITO.clear();
        TAXA.clear();
        BALDE_LASCA.clear();
        BALDE_OURO.clear();
        rankingProva = new ArrayList<>();
        POSICAO.clear();
        rankingMs = 0;
        ganchosDoShow = null;
        ganchosChave = "";
        comandosPosShow = null;
        premiosDoShow = null;
        ENSAIO_PREMIOS.clear();
        faseDeAntes = null;
        faseAgora = null;
        faseMudouMs = 0;
        juiz = null;
        juizBloco = "";
        blocoAnterior = "";
        lugarFeito = "";
        estadoAnterior = "";
        ultimoCompleto = 0;
        ultimoPessoal = 0;
        fimAvisadoAte = 0;
        ultimoVarre = 0;
        ultimoTicket = 0;
        ultimoEstadoOutros = 0;
        ultimoEstadoPart = 0;
        ultimoPasso = 0;
        mudou = true;

        NsVistaLonge.desligar("rodada");
    }

    /**
     * Parses the time text in the configured zone, enforcing the minimum lead and passing the
     * current timeline end (0 without a timeline).
     */
    public static NatalShowAgenda.Resultado agendar(String texto, String por) {
        NatalShowAgenda.Resultado r = impedimento(false);
        if (r != null) return r;
        long agora = agora();
        r = AGENDA.agendar(texto, cfg.zona(), agora, por,
                cfg.antecedenciaMinSegundos * 1000L, linha == null ? 0L : linha.fimMs());
        if (r.ok()) {
            gravarAgenda(NatalShowDados.de(servidor));
            LOG.info("[NatalShow] agendado para {} por {}", NatalShowAgenda.quando(r.t0Ms(), cfg.zona()), AGENDA.por);
        }
        return r;
    }

    public static NatalShowAgenda.Resultado iniciar(int antecedenciaSegundos, String por) {
        NatalShowAgenda.Resultado r = impedimento(false);
        if (r != null) return r;
        long agora = agora();

        List<NatalShowLinha.Bloco> blocos = NatalShowLinha.blocosDe(show,
                cfg.luta.minSegundos * 1000L, cfg.luta.maxSegundos * 1000L);
        // folga is the offset from T0 to the first block start, measured with a reference T0 of 1
        // 000 000 ms; adding it to t0 puts the first block start at now plus the lead. If inicioDe
        // returns 940 000, folga is 60 000, and a 30 s lead gives T0 at now + 90 s and a first
        // block 30 s from now, provided inicioDe keeps that offset.
        long folga = 1000000L - NatalShowLinha.inicioDe(show, blocos, 1000000L);
        // The lead is the larger of the requested seconds and antecedenciaMinSegundos.
        long t0 = agora + Math.max(antecedenciaSegundos, cfg.antecedenciaMinSegundos) * 1000L + folga;
        r = AGENDA.agendarEm(t0, agora, por, cfg.antecedenciaMinSegundos * 1000L,
                linha == null ? 0L : linha.fimMs(), false);
        if (r.ok()) {
            gravarAgenda(NatalShowDados.de(servidor));
            LOG.info("[NatalShow] iniciar: T0 {} por {}", NatalShowAgenda.quando(r.t0Ms(), cfg.zona()), AGENDA.por);
        }
        return r;
    }

    public static NatalShowAgenda.Resultado ensaio(ServerPlayer p, String de) {
        NatalShowAgenda.Resultado r = impedimento(true);
        if (r != null) return r;
        if (p == null) return new NatalShowAgenda.Resultado(
                NatalShowAgenda.Motivo.FORMATO, 0, "o ensaio precisa de um jogador (rode o comando dentro do jogo)");
        long agora = agora();
        List<NatalShowLinha.Bloco> blocos = NatalShowLinha.blocosDe(show,
                cfg.luta.minSegundos * 1000L, cfg.luta.maxSegundos * 1000L);
        if (blocos.isEmpty()) return new NatalShowAgenda.Resultado(
                NatalShowAgenda.Motivo.SHOW, 0, "o show não tem blocos");
        // A blank de starts at the first block. Blocks before the chosen one add their duration,
        // elastic ones their minimum: A 60 s, elastic B min 30 s, then C gives 90 000 ms when
        // starting at C.
        String bloco = de == null || de.isBlank() ? blocos.get(0).id() : de.trim();
        long ateAntes = 0;
        int idx = -1;
        List<NatalShowLinha.Bloco> elasticos = new ArrayList<>();
        for (int i = 0; i < blocos.size(); i++) {
            if (blocos.get(i).id().equals(bloco)) { idx = i; break; }
            ateAntes += blocos.get(i).elastico() ? blocos.get(i).minMs() : blocos.get(i).durMs();
            if (blocos.get(i).elastico()) elasticos.add(blocos.get(i));
        }
        if (idx < 0) return new NatalShowAgenda.Resultado(
                NatalShowAgenda.Motivo.SHOW, 0,
                "o show não tem o bloco " + bloco + " (blocos: " + String.join(", ", show.ordem) + ")");
        // T0 is moved back by that sum, so the chosen block starts after the minimum lead.
        long t0 = agora + cfg.antecedenciaMinSegundos * 1000L - ateAntes
                + (1000000L - NatalShowLinha.inicioDe(show, blocos, 1000000L));
        r = AGENDA.ensaiar(t0, agora, p.m_36316_().getName(),
                cfg.antecedenciaMinSegundos * 1000L, linha == null ? 0L : linha.fimMs());
        if (!r.ok()) return r;
        NatalShowDados dados = NatalShowDados.de(servidor);
        gravarAgenda(dados);
        dados.ensaioDono = p.m_20148_().toString();

        // Elastic blocks before the chosen one get ends decided with 0 as the time, so the
        // rehearsal timeline passes over them.
        for (NatalShowLinha.Bloco b : elasticos) {
            long fim = linha.decidirFim(b.id(), 0);
            dados.fins.put(b.id(), fim);
        }
        // Only the owner is enrolled and the list is frozen, so marcarCandidatos adds no one else.
        dados.fichaComOrdem(p.m_20148_(), p.m_36316_().getName());
        dados.participantesFixos = true;
        dados.m_77762_();
        NatalShowDados.salvarJa(servidor);
        LOG.info("[NatalShow] ENSAIO de {} a partir de {} (só ele vê)", p.m_36316_().getName(), bloco);
        return r;
    }

    public static boolean abortar() {
        if (servidor == null || AGENDA.t0Ms <= 0) return false;
        NatalShowDados dados = NatalShowDados.de(servidor);
        // Every online player gets a NENHUM state before the agenda and the saved data are
        // cleared.
        String vazio = estadoJson(dados, agora(), "NENHUM").toString();
        NatalShowRede.paraLista(new ArrayList<>(servidor.m_6846_().m_11314_()), 0, vazio);
        AGENDA.abortar();
        dados.zerar();
        limparRodada();
        linha = null;
        NatalShowDados.salvarJa(servidor);
        LOG.info("[NatalShow] abortado");
        return true;
    }

    public static String pular() {
        if (servidor == null || linha == null || AGENDA.t0Ms <= 0) return null;
        long agora = agora();
        NatalShowLinha.Ponto ponto = linha.em(agora);
        if (!ponto.aoVivo()) return null;
        NatalShowDados dados = NatalShowDados.de(servidor);
        // An open-ended block is closed now. A block with a fixed end shifts the whole timeline
        // and T0 by now minus that end: an end at 100 000 with now at 70 000 gives -30 000,
        // pulling later blocks 30 s earlier. The saved ends are then replaced with the shifted
        // ones.
        if (ponto.blocoFimMs() == 0) {
            long fim = linha.forcarFim(ponto.bloco(), agora);
            dados.fins.put(ponto.bloco(), fim);
        } else {
            long diferenca = agora - ponto.blocoFimMs();

            linha = linha.deslocada(diferenca);
            AGENDA.t0Ms += diferenca;
            dados.t0Ms = AGENDA.t0Ms;
            dados.fins.clear();
            dados.fins.putAll(linha.fins());
        }
        dados.m_77762_();
        mudou = true;
        // Clearing lugarFeito makes lugares reschedule the place in force on the next step.
        lugarFeito = "";
        NatalShowDados.salvarJa(servidor);
        return ponto.bloco();
    }

    /**
     * Stores the player's block-centred position; giro is (yaw − 180) after Mth.m_14177_, divided
     * by 90, rounded and multiplied back: a value of -80 gives round(-0.89) = -1, so giro -90.
     */
    public static String casaAqui(ServerPlayer p) {
        NatalShowConfig.Casa c = cfg.casa;
        c.dim = p.m_9236_().m_46472_().m_135782_().toString();
        c.x = Math.floor(p.m_20185_()) + 0.5;
        c.y = Math.floor(p.m_20186_());
        c.z = Math.floor(p.m_20189_()) + 0.5;

        c.giro = Math.round(Mth.m_14177_(p.m_146908_() - 180) / 90F) * 90;
        gravarConfig();
        mudou = true;
        return casaTxt();
    }

    public static String casaPadrao() {
        // A blank dim makes casa() fall back to the environment origin.
        cfg.casa.dim = "";
        gravarConfig();
        mudou = true;
        return casaTxt();
    }

    public static void ligar(boolean ligado) {
        // Turning off with a show scheduled aborts it first.
        if (!ligado && AGENDA.t0Ms > 0) {
            try { abortar(); } catch (RuntimeException e) { LOG.error("[NatalShow] desligar: abortar falhou", e); }
        }
        cfg.ligado = ligado;
        gravarConfig();
    }

    public static void aoTerminar(Runnable r) {
        // null callbacks are ignored; callbacks are never removed, so each one runs at every end
        // of show while the JVM lives.
        if (r != null) AO_TERMINAR.add(r);
    }

    static String casaTxt() {
        Casa c = casa();
        if (c == null) return "NÃO DEFINIDA";
        return String.format(java.util.Locale.ROOT, "%s %.1f %.1f %.1f giro %.0f° raio %.0f (fonte: %s)",
                c.dim, c.x, c.y, c.z, c.giro, c.raio, c.fonte);
    }

    /**
     * Builds the admin report lines. It forces a fresh marker read and builds a timeline with
     * start 0 from the current config to report the minimum and maximum durations.
     */
    public static List<String> status() {
        List<String> out = new ArrayList<>();
        long agora = agora();
        out.add("§b[Show de Natal]§r " + (ligado() ? "§aLIGADO" : "§cDESLIGADO" + (LIGADO_JVM ? "" : " (pela chave -D)"))
                + "§r · arquivo do show: " + cfg.show
                + (avisoConfig == null ? "" : " · §cCONFIG: " + avisoConfig));

        AmShow s = show != null ? show : AmShow.doRecurso(cfg.recurso());
        if (s == null) {
            out.add("§cSHOW: o arquivo " + cfg.recurso() + " não está no jar deste servidor");
        } else {
            List<NatalShowLinha.Bloco> tudo = NatalShowLinha.blocosDe(s,
                    cfg.luta.minSegundos * 1000L, cfg.luta.maxSegundos * 1000L);
            NatalShowLinha eixo = new NatalShowLinha(tudo, 0);
            out.add(String.format(java.util.Locale.ROOT, "show: %s · hash %s · %d blocos · de %s a %s",
                    s.id, s.hash, tudo.size(),
                    mmss(eixo.duracaoMinMs()), mmss(eixo.duracaoMaxMs())));
            List<String> semDef = NatalShowRoteiro.lugaresSemDefinicao(s);
            if (!semDef.isEmpty()) out.add("§cROTEIRO: lugares sem definição: " + String.join(", ", semDef));
        }
        NatalShowAgenda.Estado estado = estado(agora);
        if (AGENDA.t0Ms <= 0) {
            out.add("agenda: §eNADA MARCADO§r (não existe agenda automática: /natalshow agendar 2026-11-28 18:00)");
        } else {
            out.add("agenda: §e" + NatalShowAgenda.quando(AGENDA.t0Ms, cfg.zona()) + "§r · marcado por §e" + AGENDA.por
                    + "§r · " + NatalShowAgenda.falta(AGENDA.t0Ms - agora) + " · estado §e" + estado
                    + (AGENDA.ensaio ? " §d(ENSAIO: só o dono vê)" : ""));
            if (linha != null) {
                NatalShowLinha.Ponto ponto = linha.em(agora);
                out.add("1º bloco começa " + NatalShowAgenda.quando(linha.inicioMs(), cfg.zona())
                        + (ponto.aoVivo()
                        ? String.format(java.util.Locale.ROOT, " · AGORA: bloco §e%s§r t=%.1f s%s", ponto.bloco(), ponto.t(),
                        ponto.blocoFimMs() == 0 ? " (elástico, vida " + (juiz == null ? "-"
                                : String.format(java.util.Locale.ROOT, "%.0f%%", juiz.vida(agora) * 100)) + ")" : "")
                        : ""));
            }
        }

        String pc = problemaDaCasa();
        out.add("CASA (o spawn do show): " + (pc == null ? "§a" : "§c") + casaTxt()
                + (pc == null ? "" : " · §c" + pc));

        Casa cx = casa();
        Casa dono = casaDoAmbiente();
        // A config house "matches" the environment origin when in the same dimension, within 32
        // blocks horizontally and with a giro less than 1° apart.
        if (cx != null && dono != null && "config".equals(cx.fonte)) {
            boolean bate = cx.dim.equals(dono.dim)
                    && Math.hypot(cx.x - dono.x, cx.z - dono.z) < 32
                    && Math.abs(cx.giro - dono.giro) < 1;
            out.add(bate ? "a casa BATE com a origem do ambiente de Natal"
                    : "§eATENÇÃO: a casa NÃO bate com a origem do ambiente de Natal ("
                    + dono.dim + " " + (int) dono.x + " " + (int) dono.y + " " + (int) dono.z
                    + " giro " + (int) dono.giro + "°)");
        } else if (dono == null) {
            out.add("§ea origem do ambiente de Natal não está definida (/natalambiente origem aqui)");
        }

        marcadoresMs = 0;
        lerMarcadores(agora);
        NatalShowMarcadores m = marcadores;
        String pm = s == null ? "sem show" : problemaDoMapa();
        out.add("MAPA: " + (pm == null ? "§a" : "§c")
                + (m.dim.isEmpty() ? "sem âncora"
                : m.dim + " âncora " + m.ax + " " + m.ay + " " + m.az + " giro " + m.rot + "°")
                + " · " + m.pontos.size() + " pontos"
                + (pm == null ? " · todos os marcadores do show presentes" : " · §c" + pm));
        if (s != null && pm == null) {
            // Default anchors without a map marker fall back to the show's own positions; o and
            // portal are computed by mapaNoEstado, so they are not listed.
            List<String> at = m.faltam(s.ancorasPadrao.keySet());
            at.remove("o");
            at.remove("portal");
            if (!at.isEmpty()) out.add("§eâncoras do show sem marcador no mapa (vale a posição padrão do show): "
                    + String.join(", ", at));
        }

        StringBuilder pb = new StringBuilder();
        for (String p : (s == null ? cfg.planoB.keySet() : NatalShowRoteiro.chavesPlanoB(s))) {
            pb.append(p).append('=').append(cfg.planoB(p) ? "§eB§r" : "A").append(' ');
        }
        out.add("planos B: " + (pb.length() == 0 ? "o show não usa" : pb.toString().trim())
                + " · estrela fraca depois do show: " + (cfg.estrelaFraca ? "§esim" : "não")
                + " · nomes nos planos: " + (cfg.nomesNosPlanos ? "sim" : "não"));

        int onlines = servidor == null ? 0 : servidor.m_6846_().m_11309_();
        int comJar = 0;
        int quer = 0;
        if (servidor != null) {
            NatalShowDados dados = NatalShowDados.de(servidor);
            for (ServerPlayer p : servidor.m_6846_().m_11314_()) {
                if (NatalShowRede.temCanal(p)) comJar++;
                if (dados.participa(p.m_20148_())) quer++;
            }
            out.add("jogadores: " + onlines + " online · " + comJar + " com o jar do show · "
                    + quer + " participando · " + dados.fichas.size() + " fichas · "
                    + presentes().size() + " com presença para prêmio · "
                    + dados.marcados.size() + " marcados");
        }

        StringBuilder off = new StringBuilder();
        for (Map.Entry<String, Boolean> f : cfg.efeitos.entrySet()) {
            if (Boolean.FALSE.equals(f.getValue()) && !"horizonte.sempre".equals(f.getKey())) off.append(f.getKey()).append(' ');
        }
        boolean api = false;
        try { Class.forName(cfg.ganchos.api); api = true; }
        catch (ClassNotFoundException | LinkageError ignored) {}
        int feitos = 0;
        int total = 0, postos = 0;
        if (servidor != null && s != null) {
            NatalShowDados dados = NatalShowDados.de(servidor);
            total = NsGanchos.doShow(s, NatalShowRoteiro.escolhas(s, cfg)).size();
            // Ids starting with "#" are internal markers such as "#antes" and are not counted as
            // fired hooks.
            for (String g : dados.ganchos) if (!g.startsWith("#")) feitos++;
            postos = dados.posShow;
        }
        out.add("efeitos desligados: " + (off.length() == 0 ? "nenhum" : "§e" + off.toString().trim())
                + " · ganchos: " + (cfg.ganchos.ligado ? feitos + "/" + total + " feitos" : "§edesligados")
                + " · API do evento: " + (api ? "§apresente" : "§cAUSENTE (o evento não abre sozinho no fim)")
                + " · lago racha " + (cfg.ganchos.lagoParteNoShow ? "§eno show" : "depois do show")
                + " · comandos: " + (cfg.comandos.ligado ? postos + " enviados depois do show" : "§edesligados"));
        out.add("horizonte fora do show (horizonte.sempre): "
                + (Boolean.TRUE.equals(cfg.efeitos.get("horizonte.sempre")) ? "§eLIGADO" : "desligado")
                + " · maquete " + cfg.horizonteVariante
                + " · pulo com Shift: " + (NatalShowRoteiro.pularPermitido(s) ? "§epermitido pelo show.json" : "não existe neste show")
                + " · prêmios por comando: presença " + cfg.comandos.premioPresenca.size()
                + ", marcados " + cfg.comandos.premioMarcados.size()
                + (cfg.comandos.premioPresenca.isEmpty() && cfg.comandos.premioMarcados.isEmpty()
                ? " (vazio por padrão; exemplo: " + NatalShowConfig.EXEMPLO_PREMIO_PRESENCA[0] + ")" : ""));
        int pagos = 0;
        int fila2 = 0;
        if (servidor != null) {
            NatalShowDados dados = NatalShowDados.de(servidor);
            pagos = dados.premioPagos.size();
            fila2 = dados.premioFila.size();
        }
        out.add("micro-prêmio de ato (nt_premio): "
                + (cfg.comandos.premioAto.isEmpty() ? "§enenhum comando (vazio por padrão: nada sai); exemplo: " + NatalShowConfig.EXEMPLO_PREMIO_ATO[0]
                : cfg.comandos.premioAto.size() + " comando(s) por jogador (" + String.join(" | ", modelosAto())
                + "; o valor de cada ato é o do Skript da N7: /natalpremio ato)")
                + " · edição " + cfg.comandos.premioEdicao + " · pagos " + pagos + " · na fila " + fila2
                + " · fase da luta: " + (faseAgora == null ? "—" : "§e" + faseAgora)
                + " · qualidade dos efeitos: "
                + (cfg.qualidade < 0 ? "automática (cada cliente)" : "§eforçada em " + cfg.qualidade));
        try { out.add(NsCombateServico.status()); } catch (RuntimeException | LinkageError ignored) {}
        try { out.add(statusPreCarga()); } catch (RuntimeException | LinkageError ignored) {}
        long dv = 0;
        try { dv = EvRelogioServidor.derivaMs(); } catch (RuntimeException | LinkageError ignored) {}
        out.add(String.format(java.util.Locale.ROOT,
                "relógio: agora %s · deriva do sistema %d ms · passos %d · engasgos>0,5s %d · maior lacuna %d ms · %s",
                NatalShowAgenda.quando(agora, cfg.zona()), dv, passos, engasgos, maiorLacunaMs, FILA.resumo()));
        return out;
    }

    /**
     * Formats milliseconds as minutes:seconds with two-digit seconds: 125 000 gives "2:05".
     */
    static String mmss(long ms) {
        long s = ms / 1000;
        return (s / 60) + ":" + String.format(java.util.Locale.ROOT, "%02d", s % 60);
    }
}
