/*
 * Runs the Mundo feature on the server through Forge events: on start it sets the data directory,
 * loads config, telemetry and the TAB file, and starts the legacy service; on stop it saves and
 * then waits for pending writes. A tick counter drives per-second legacy updates, minute telemetry
 * samples and TAB backups, and ten-minute telemetry saves. Client actions enter through acao,
 * which rate-limits each player and sends them to the "geral" fan-out, the legacy service, or a
 * registered Pagina. Telemetry lives in three static maps keyed by text date in the São Paulo
 * zone, so range cuts work on sorted string keys.
 */
package com.dragonminez.champions.mundo;

import com.dragonminez.champions.fauna.espaco.lugares.FaunaRadarMarcas;
import com.dragonminez.champions.mundo.legado.LegadoServico;
import com.dragonminez.champions.mundo.rede.MundoEstadoS2C;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.PacketRateLimiter;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/** Ciclo do Mundo: dados em disco, envio, telemetria, relógio e registro das páginas. */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class MundoServico {

    /**
     * Shared logger, also used by MundoTab for its warnings.
     */
    public static final Logger LOG = LogUtils.getLogger();
    private static final ZoneId BRT = ZoneId.of("America/Sao_Paulo");
    /**
     * Hour keys look like "year-month-day HH", so characters 11 and 12 hold the hour that
     * resumoTelemetria parses back out.
     */
    private static final DateTimeFormatter HORA = DateTimeFormatter.ofPattern("yyyy-MM-dd HH");

    // ---------- Páginas: trocas por pacote, uma interface pra todas -----------

    /** Contrato uniforme das abas. */
    public interface Pagina {
        /**
         * Only reached from the default branch of MundoServico.acao, and only when the page id is
         * registered and its system is enabled.
         */
        void acao(ServerPlayer p, String acao, String arg);
        /**
         * abrir, fechar and renovar are called on every registered page by the "geral" page,
         * whether or not that page's system is enabled.
         */
        default void abrir(ServerPlayer p) {}
        default void fechar(ServerPlayer p) {}
        default void renovar(ServerPlayer p) {}
    }

    /**
     * Keyed by the same page string the client sends in acao; a concurrent map so pages can
     * register from any thread.
     */
    private static final Map<String, Pagina> PAGINAS = new ConcurrentHashMap<>();

    /**
     * Null ids or pages are ignored; registering an existing id replaces the earlier page.
     */
    public static void registrarPagina(String id, Pagina p) {
        if (id != null && p != null) PAGINAS.put(id, p);
    }

    private MundoServico() {}

    @SubscribeEvent
    public static void iniciar(ServerStartingEvent e) {
        MinecraftServer s = e.getServer();
        // Must run before the loads below, because both telemetry and TAB file paths resolve to
        // null, and loading is skipped, until the data directory is set.
        MundoArquivos.definirDados(
                s.m_129843_(LevelResource.f_78182_).resolve("data").resolve("champions_mundo"));
        MundoConfig.carregar(FMLPaths.CONFIGDIR.get());
        carregarTelemetria();
        MundoTab.carregar();
        LegadoServico.iniciar(s);
        LOG.info("[Mundo] carregado: aba {} | legado {} | telemetria {}",
                MundoConfig.geral().ativo, MundoConfig.ligado("legado"),
                MundoConfig.geral().telemetria);
    }

    @SubscribeEvent
    public static void parar(ServerStoppingEvent e) {
        // Telemetry is written even when not dirty, while the TAB file is written only if it
        // changed.
        salvarTelemetria();
        LegadoServico.parar();
        MundoTab.salvarSeSujo();
    }

    @SubscribeEvent
    public static void parado(ServerStoppedEvent e) {
        // espera até 30s pelas gravações pendentes
        MundoArquivos.drenar(30_000L);
    }

    @SubscribeEvent
    public static void entrou(PlayerEvent.PlayerLoggedInEvent e) {
        // Events for non-server players are ignored.
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        // General state goes out before the TAB snapshot and legacy data for the new player.
        enviarGeral(p);
        MundoTab.entrou(p);
        LegadoServico.entrou(p);
    }

    @SubscribeEvent
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        MundoTab.saiu(p);
    }

    // ---------- Relógio + telemetria ------------------------------------------

    private static int ticks;

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        // Counts only END phases and continues once every 20 of them; at Minecraft's 20 ticks per
        // second that is once a second, so 1200 is a minute and 12,000 is ten minutes.
        if (e.phase != TickEvent.Phase.END || ++ticks % 20 != 0) return;
        LegadoServico.segundo(e.getServer());
        if (ticks % 1200 == 0 && MundoConfig.geral().telemetria) amostrar(e.getServer());
        if (ticks % 12_000 == 0 && telemetriaSuja) salvarTelemetria();
        // backup do tab.json: no máximo 1 min de dado perdido num crash
        if (ticks % 1200 == 0) MundoTab.salvarSeSujo();
    }

    // ---------- Geral -----------------------------------------------------------

    private static final TreeMap<String, Integer> PICO = new TreeMap<>();     // hora → pico
    private static final TreeMap<String, Integer> UNICAS = new TreeMap<>();   // dia → contas únicas
    /**
     * Only the current day's set is kept; it is not saved, so after a restart today's unique count
     * can only grow from the stored value.
     */
    private static final Map<String, Set<UUID>> VISTOS = new HashMap<>(); // dia → {uuid}
    private static boolean telemetriaSuja;

    /** Estado geral do Mundo: se está ativo e a lista de páginas ligadas. */
    public static JsonObject geralJson() {
        JsonObject o = new JsonObject();
        o.addProperty("ativo", MundoConfig.geral().ativo);
        JsonArray pags = new JsonArray();
        if (MundoConfig.geral().ativo) {
            pags.add("agora");
            for (String s : MundoConfig.SISTEMAS) {
                // "oficios" nunca entra na lista de páginas
                if (MundoConfig.ligado(s) && !s.equals("oficios")) pags.add(s);
            }
        }
        o.add("paginas", pags);
        return o;
    }

    public static void enviarGeral(ServerPlayer p) {
        JsonObject geral = geralJson();
        if (MundoConfig.geral().ativo) {
            JsonObject fauna = FaunaRadarMarcas
                    .agora(p.m_20194_(), System.currentTimeMillis());
            // The fauna block is attached only when the Mundo is active and the radar returned at
            // least one entry.
            if (!fauna.entrySet().isEmpty()) geral.add("fauna", fauna);
        }
        NetworkHandler.sendToPlayer(
                new MundoEstadoS2C("geral", geral.toString()), p);
    }

    public static void enviarGeralATodos(MinecraftServer s) {
        // A null server is a no-op.
        if (s == null) return;
        for (ServerPlayer p : s.m_6846_().m_11314_()) {
            enviarGeral(p);
            LegadoServico.enviar(p);
        }
        MundoTab.enviarATodos(s);
    }

    // ---------- Ações --------------------------------------------------------

    public static void acao(ServerPlayer p, String pagina, String acao, String arg) {
        if (!MundoConfig.geral().ativo) return;
        long agora = System.currentTimeMillis();
        // abrir: no máximo a cada 500ms; demais ações, 100ms
        boolean ok = "abrir".equals(acao)
                ? PacketRateLimiter.allow(p.m_20148_(), "mundo_abrir", agora, 500L)
                : PacketRateLimiter.allow(p.m_20148_(), "mundo_acao", agora, 100L);
        if (!ok) return;
        // A null page becomes "", which falls to default and finds no page.
        switch (pagina == null ? "" : pagina) {
            // Página geral: abrir/fechar/renovar valem pra todas as páginas registradas
            case "geral" -> {
                if ("abrir".equals(acao)) {
                    enviarGeral(p);
                    LegadoServico.enviar(p);
                    for (var pg : PAGINAS.values()) seguro(() -> pg.abrir(p));
                } else if ("fechar".equals(acao)) {
                    for (var pg : PAGINAS.values()) seguro(() -> pg.fechar(p));
                } else if ("renovar".equals(acao)) {
                    for (var pg : PAGINAS.values()) seguro(() -> pg.renovar(p));
                }
            }
            // Legacy is dispatched directly, with no PAGINAS lookup and no enabled check here.
            case "legado" -> LegadoServico.acao(p, acao, arg);
            default -> {
                // qualquer página registrada e ligada
                var pg = pagina == null ? null : PAGINAS.get(pagina);
                if (pg != null && MundoConfig.ligado(pagina)) seguro(() -> pg.acao(p, acao, arg));
            }
        }
    }

    /** A falha de uma página é registrada sem derrubar as outras. */
    private static void seguro(Runnable r) {
        // Only RuntimeExceptions are caught; Errors still propagate and stop the remaining pages.
        try { r.run(); } catch (RuntimeException e) { LOG.error("[Mundo] página falhou", e); }
    }

    /** Cooldown de 3s entre trocas. */
    public static boolean trocaLiberada(ServerPlayer p) {
        // Uses a separate "mundo_troca" bucket, so trade cooldown is independent of the open and
        // action limits.
        return PacketRateLimiter.allow(
                p.m_20148_(), "mundo_troca", System.currentTimeMillis(), 3000L);
    }

    // ---------- Telemetria (sidecar telemetria.json; hora BRT) ----------------

    /**
     * Amostra: pico de online por hora e contas únicas por dia, guardando os últimos 35 dias.
     * {@link #resumoTelemetria} resume pro console.
     */
    private static void amostrar(MinecraftServer s) {
        ZonedDateTime agora = ZonedDateTime.now(BRT);
        String h = agora.format(HORA);
        String d = agora.toLocalDate().toString();
        int online = 0;
        // Players who log out later stay in the set, so the unique count for a day never drops;
        // example: 3 seen, one leaves, 2 new join, giving 5.
        Set<UUID> vistos = VISTOS.computeIfAbsent(d, k -> new HashSet<>());
        for (ServerPlayer p : s.m_6846_().m_11314_()) { online++; vistos.add(p.m_20148_()); }
        // Max-merge keeps the highest count among the minute samples of that hour; samples of 5
        // then 3 leave 5.
        PICO.merge(h, online, Math::max);
        UNICAS.merge(d, vistos.size(), Math::max);
        // At the first sample of a new day, the previous day's set is dropped.
        VISTOS.keySet().removeIf(k -> !k.equals(d)); // só o dia corrente fica em memória
        // janela de 35 dias
        String limite = LocalDate.now(BRT).minusDays(35).toString();
        PICO.headMap(limite).clear();
        UNICAS.headMap(limite).clear();
        telemetriaSuja = true;
    }

    private static Path arquivoTelemetria() {
        // Null until iniciar has set the data directory.
        return MundoArquivos.dados() == null ? null : MundoArquivos.dados().resolve("telemetria.json");
    }

    private static void carregarTelemetria() {
        PICO.clear();
        UNICAS.clear();
        VISTOS.clear();
        Path f = arquivoTelemetria();
        String s = f == null ? null : MundoArquivos.ler(f);
        // A missing or unreadable file leaves all three maps empty.
        if (s == null) return;
        try {
            JsonObject o = JsonParser.parseString(s).getAsJsonObject();
            o.getAsJsonObject("picoPorHora").entrySet().forEach(
                    e -> PICO.put(e.getKey(), e.getValue().getAsInt()));
            o.getAsJsonObject("contasPorDia").entrySet().forEach(
                    e -> UNICAS.put(e.getKey(), e.getValue().getAsInt()));
        } catch (RuntimeException ex) {
            LOG.warn("[Mundo] telemetria ilegível; começando do zero", ex);
        }
    }

    public static void salvarTelemetria() {
        Path f = arquivoTelemetria();
        if (f == null) return;
        JsonObject o = new JsonObject();
        JsonObject a = new JsonObject();
        JsonObject b = new JsonObject();
        PICO.forEach(a::addProperty);
        UNICAS.forEach(b::addProperty);
        o.add("picoPorHora", a);
        o.add("contasPorDia", b);
        // The dirty flag clears only on a successful write, so a failed save is tried again at the
        // next ten-minute tick.
        if (MundoArquivos.escreverAtomico(f, o.toString())) telemetriaSuja = false;
    }

    /** Linhas legíveis pro console: por hora do dia (média/pico), últimos {dias}. */
    public static String resumoTelemetria(int dias) {
        // Days below 1 are raised to 1 for the cut, but the header prints the raw value; with dias
        // = 7, hour keys from today minus 7 through today are counted.
        String limite = LocalDate.now(BRT).minusDays(Math.max(1, dias)).toString();
        int[] soma = new int[24];
        int[] n = new int[24];
        int[] max = new int[24];
        // Groups hourly peaks by hour of day; peaks of 10, 12 and 14 at 20h give "20h 12.0/14".
        PICO.tailMap(limite).forEach((k, v) -> {
            int h = Integer.parseInt(k.substring(11, 13));
            soma[h] += v;
            n[h]++;
            max[h] = Math.max(max[h], v);
        });
        StringBuilder sb = new StringBuilder("[Mundo] telemetria ").append(dias)
                .append(" dias (hora BRT: média/pico):\n");
        for (int h = 0; h < 24; h++) {
            // The newline after hours 5, 11, 17 and 23 is added only when that hour has samples.
            if (n[h] > 0) sb.append(String.format("%02dh %.1f/%d  ", h, (double) soma[h] / n[h], max[h]))
                    .append(h % 6 == 5 ? "\n" : "");
        }
        int t = 0, c = 0;
        // Averages the stored per-day unique counts over the same date range; no days prints "-".
        for (int v : UNICAS.tailMap(limite).values()) { t += v; c++; }
        sb.append("\ncontas únicas por dia (média): ").append(c == 0 ? "-" : String.format("%.1f", (double) t / c))
                .append(" em ").append(c).append(" dias");
        return sb.toString();
    }
}
