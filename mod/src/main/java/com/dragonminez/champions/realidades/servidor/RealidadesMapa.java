package com.dragonminez.champions.realidades.servidor;

import com.dragonminez.champions.realidades.config.RealidadesConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

/**
 * Mapa do evento Realidades: as âncoras (onde cada cenário foi colado na
 * grade), lidas de {@code mapa/ancoras.json} na pasta de config, e os
 * MARCADORES de cada cenário (pontos do lab, entrada, queda, sentinela),
 * lidos do MARKERS.json em {@code /data/dragonminez/realidades/mapa/<cenario>/}
 * via classloader.
 * Marcadores: {@code [x,y,z(,yaw)]} = offset a partir da âncora do cenário.
 *
 * <p><b>Sentinela:</b> cada MARKERS.json pode declarar um bloco esperado numa
 * posição; {@link #sentinela} confere se esse bloco está no lugar, para
 * detectar cenário não colado ou colado em outra âncora.
 */
public final class RealidadesMapa {

    private RealidadesMapa() {}

    /** Os cenários, na ordem da grade padrão. */
    public static final List<String> CENARIOS = List.of(
            "lab_nexo",
            "cidade_fabrica",
            "entranhas_gete",
            "oeste_ruinas",
            "colmeia",
            "maquina_roubada",
            "capital_conquistada",
            "vale_nevoa",
            "templo_chamas",
            "cidade_goma",
            "dentro_boo",
            "lua_conquista",
            "cupulas_imperio",
            "planeta_pedacos",
            "terra_envenenada",
            "sistema_apagado",
            "lab_realidade9",
            "planicie_nave",
            "ringue_mar",
            "sala_gigante");

    /** Espaçamento da grade padrão em X. */
    public static final int GRADE = 2048;

    /** Âncoras: cenário → {@code [ancoraX, ancoraY, ancoraZ]} = onde a peça
     *  foi colada (centro de baixo da colagem). */
    public static final class Ancoras {
        public int versao = 1;
        public String _leia = "Onde cada cenário foi colado (origem = centro de baixo da"
                + " colagem; colar sem girar, com cbuilder). Padrão: cenário n em (n×2048, 64, 0).";
        public Map<String, double[]> cenarios = padrao();
    }

    /** Grade padrão: cenário de índice i em ((i+1)×2048, 64, 0). */
    static Map<String, double[]> padrao() {
        Map<String, double[]> mapa = new LinkedHashMap<>();
        for (int i = 0; i < CENARIOS.size(); i++) {
            // Index i+1 keeps every scenario off x = 0. For example, entranhas_gete (index 2) sits
            // at (6144, 64, 0).
            mapa.put(CENARIOS.get(i), new double[]{(i + 1) * (double) GRADE, 64, 0});
        }
        return mapa;
    }

    /**
     * The whole object is swapped by carregar, so a reader sees either the old anchors or the new
     * ones, never a mix.
     */
    private static volatile Ancoras ancoras = new Ancoras();
    private static final Map<String, JsonObject> MARCADORES = new ConcurrentHashMap<>();
    public static final String DESCARREGADO = "(chunk descarregado)";

    /** Lê {@code mapa/ancoras.json} e zera o cache de marcadores. Cenário
     *  ausente mantém a âncora padrão da grade. Retorna o diagnóstico. */
    public static String carregar(Path config) {
        // With no config path, nothing changes: the anchors and the cache are left as they are.
        if (config == null) return "";
        List<String> diag = new ArrayList<>();
        Ancoras lidas = RealidadesConfig.ler(
                config.resolve("mapa").resolve("ancoras.json"), Ancoras.class, new Ancoras(), diag);
        // If reading fails, the previous anchors stay in place, but the marker cache below is
        // still cleared.
        if (lidas != null) {
            if (lidas.cenarios == null) lidas.cenarios = padrao();
            // cenário ausente do JSON cai na âncora padrão
            for (Map.Entry<String, double[]> e : padrao().entrySet()) {
                // putIfAbsent keeps any anchor given in the JSON and only fills in the scenarios
                // it leaves out.
                lidas.cenarios.putIfAbsent(e.getKey(), e.getValue());
            }
            ancoras = lidas;
        }
        // Marker offsets are relative to the anchors, so they are dropped here and reread on the
        // next lookup.
        MARCADORES.clear();
        return String.join("; ", diag);
    }

    /** Âncora do cenário ({@code [x,y,z]}); cenário desconhecido cai no lab. */
    public static double[] origem(String cenario) {
        double[] p = ancoras.cenarios.get(cenario);
        // A missing or short entry falls back to lab_nexo. The built-in fallback (2048, 64, 0)
        // matches index 0 of the default grid.
        if (p == null || p.length < 3) p = ancoras.cenarios.getOrDefault("lab_nexo",
                new double[]{2048, 64, 0});
        // Returns a copy, so callers can change it without moving the stored anchor.
        return new double[]{p[0], p[1], p[2]};
    }

    /** Raiz dos marcadores de um cenário (MARKERS.json em
     *  {@code /data/dragonminez/realidades/mapa/<cenario>/}, via classloader),
     *  cacheada; null se o cenário não tiver marcadores. */
    public static JsonObject marcadores(MinecraftServer server, String cenario) {
        if (cenario == null || cenario.isEmpty()) return null;
        JsonObject raiz = MARCADORES.get(cenario);
        // The cache also stores an empty object for a scenario with no readable MARKERS.json. That
        // result is returned as null and is not read again until carregar clears the cache. A
        // MARKERS.json holding just {} is treated the same as a missing file.
        if (raiz != null) return raiz.size() == 0 ? null : raiz;
        JsonObject carregado = new JsonObject();
        // Only names of 1 to 64 lowercase letters, digits or underscores become a resource path.
        // Any other name is cached as empty, like a missing file.
        if (server != null && cenario.matches("[a-z0-9_]{1,64}")) {
            try (InputStream in = RealidadesMapa.class.getResourceAsStream(
                    "/data/dragonminez/realidades/mapa/" + cenario + "/MARKERS.json")) {
                if (in != null) {
                    try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                        carregado = JsonParser.parseReader(r).getAsJsonObject();
                    }
                }
            } catch (IOException | RuntimeException e) {
                RealidadesLog.aviso("MARKERS de {} ilegível: {}", cenario, e.toString());
            }
        }
        MARCADORES.put(cenario, carregado);
        return carregado.size() == 0 ? null : carregado;
    }

    /** Ponto de chegada no lab: {@code lab.dupla[indice]} se {@code dupla},
     *  senão {@code lab.jogador}, senão a entrada. {@code [x,y,z,yaw]} global;
     *  yaw padrão 180. */
    public static double[] pontoLab(MinecraftServer server, int indice, boolean dupla) {
        return pontoLabDe(origem("lab_nexo"), marcadores(server, "lab_nexo"), indice, dupla);
    }

    static double[] pontoLabDe(double[] ancora, JsonObject marcadores, int indice, boolean dupla) {
        JsonObject lab = marcadores != null && marcadores.has("lab") && marcadores.get("lab").isJsonObject()
                ? marcadores.getAsJsonObject("lab") : null;
        JsonArray p = null;
        if (lab != null && dupla && lab.has("dupla") && lab.get("dupla").isJsonArray()
                && lab.getAsJsonArray("dupla").size() > indice
                && lab.getAsJsonArray("dupla").get(indice).isJsonArray()) {
            p = lab.getAsJsonArray("dupla").get(indice).getAsJsonArray();
        }
        if (p == null && lab != null && lab.has("jogador") && lab.get("jogador").isJsonArray()) {
            p = lab.getAsJsonArray("jogador");
        }
        // A dupla entry with fewer than 3 numbers skips jogador and goes straight to the entrance,
        // because p is no longer null.
        if (p == null || p.size() < 3) return entradaDe(ancora, marcadores);
        return new double[]{
                ancora[0] + p.get(0).getAsDouble(),
                ancora[1] + p.get(1).getAsDouble(),
                ancora[2] + p.get(2).getAsDouble(),
                p.size() > 3 ? p.get(3).getAsDouble() : 180.0};
    }

    /** Ponto de entrada do cenário, global, com o {@code olharEntrada} da raiz
     *  como yaw. */
    public static double[] entrada(MinecraftServer server, String cenario) {
        return entradaDe(origem(cenario), marcadores(server, cenario));
    }

    static double[] entradaDe(double[] ancora, JsonObject raiz) {
        if (raiz == null || !raiz.has("entrada") || !raiz.get("entrada").isJsonArray()
                || raiz.getAsJsonArray("entrada").size() < 3) {
            // With no usable entrance, the player goes to the block centre one above the anchor.
            // Anchor (2048, 64, 0) gives (2048.5, 65, 0.5) with yaw 0.
            return new double[]{ancora[0] + 0.5, ancora[1] + 1, ancora[2] + 0.5, 0};
        }
        JsonArray p = raiz.getAsJsonArray("entrada");
        float yaw = raiz.has("olharEntrada") ? raiz.get("olharEntrada").getAsFloat() : 0f;
        return new double[]{
                ancora[0] + p.get(0).getAsDouble(),
                ancora[1] + p.get(1).getAsDouble(),
                ancora[2] + p.get(2).getAsDouble(),
                yaw};
    }

    /** Altura global da queda (marco {@code queda.y} + y da âncora); sem
     *  marco, 20 blocos abaixo da âncora. */
    public static double alturaQueda(MinecraftServer server, String cenario) {
        double[] a = origem(cenario);
        JsonObject raiz = marcadores(server, cenario);
        if (raiz != null && raiz.has("queda") && raiz.getAsJsonObject("queda").has("y")) {
            // queda.y is relative to the anchor. With anchor y 64, a queda.y of -30 gives 34, and
            // no mark gives 44.
            return a[1] + raiz.getAsJsonObject("queda").get("y").getAsDouble();
        }
        return a[1] - 20;
    }

    public static boolean temMarcadores(MinecraftServer server, String cenario) {
        return marcadores(server, cenario) != null;
    }

    /** Linha de status do mapa: quantos cenários têm marcadores, quais têm a
     *  sentinela no lugar e quantos estão com o chunk descarregado (ver
     *  {@link #sentinela}). */
    public static String status(MinecraftServer server) {
        int com = 0;
        int colados = 0;
        int checados = 0;
        int descarregados = 0;
        StringBuilder semMarcadores = new StringBuilder();
        StringBuilder naoColados = new StringBuilder();
        for (String c : CENARIOS) {
            if (temMarcadores(server, c)) com++;
            else semMarcadores.append(semMarcadores.length() == 0 ? "" : ", ").append(c);
            // The false flag keeps the status line from loading chunks on the spot. Unloaded
            // scenarios are counted apart and stay out of the colados/checados ratio.
            String desvio = sentinela(server, c, false);
            // Null means the scenario declares no sentinel, or there is no server or dimension.
            // Such scenarios are left out of every sentinel count.
            if (desvio == null) continue;
            if (DESCARREGADO.equals(desvio)) {
                descarregados++;
                continue;
            }
            checados++;
            if (desvio.isEmpty()) {
                colados++;
            } else {
                naoColados.append(naoColados.length() == 0 ? "" : ", ")
                        .append(c).append(" (").append(desvio).append(")");
            }
        }
        return com + "/" + CENARIOS.size() + " cenários com MARKERS"
                + (semMarcadores.length() == 0 ? "" : " · sem: " + semMarcadores)
                + (checados == 0 ? "" : " · colados (sentinela no lugar) "
                + colados + "/" + checados
                + (naoColados.length() == 0 ? "" : " · NÃO colados: " + naoColados))
                + (descarregados == 0 ? "" : " · " + descarregados
                + " com o chunk descarregado (pedidos em segundo plano: rode de novo em uns segundos)");
    }

    /** Ticket temporário (expira em 60 s) para carregar em segundo plano o
     *  chunk da sentinela. */
    private static final TicketType<ChunkPos> TICKET_SENTINELA =
            TicketType.m_9465_("dragonminez_realidades_sentinela",
                    Comparator.comparingLong(ChunkPos::m_45588_), 60 * 20);

    /** Confere o bloco sentinela do MARKERS de um cenário: {@code ""} se bate,
     *  {@code "id em x, y, z"} com o bloco encontrado se não bate, ou o nome
     *  da exceção se a leitura falhar. {@code null} quando o cenário não
     *  declara sentinela, sem servidor ou sem a dimensão. */
    public static String sentinela(MinecraftServer server, String cenario) {
        return sentinela(server, cenario, true);
    }

    /** @param gerarChunk {@code false} = não carregar o chunk na hora: se ele
     *  não estiver carregado, pede-o em segundo plano com
     *  {@link #TICKET_SENTINELA} e retorna {@link #DESCARREGADO}. */
    public static String sentinela(MinecraftServer server, String cenario, boolean gerarChunk) {
        if (server == null) return null;
        JsonObject raiz = marcadores(server, cenario);
        if (raiz == null || !raiz.has("sentinela") || !raiz.get("sentinela").isJsonObject()) return null;
        JsonObject s = raiz.getAsJsonObject("sentinela");
        if (!s.has("pos") || !s.get("pos").isJsonArray() || s.getAsJsonArray("pos").size() < 3) return null;
        ServerLevel mundo = server.m_129880_(RealidadesMc.DIMENSAO);
        if (mundo == null) return null;
        try {
            // This block is expected when the sentinel gives no bloco.
            String idEsperado = s.has("bloco") ? s.get("bloco").getAsString() : "minecraft:reinforced_deepslate";
            double[] a = origem(cenario);
            JsonArray p = s.getAsJsonArray("pos");
            BlockPos pos = BlockPos.m_274561_(a[0] + p.get(0).getAsDouble(),
                    a[1] + p.get(1).getAsDouble(), a[2] + p.get(2).getAsDouble());
            if (!gerarChunk) {
                ChunkPos ch = new ChunkPos(pos);
                // If the chunk is not loaded, this call adds a ticket to load it and returns at
                // once. A later call, once the chunk is in, does the real check.
                if (mundo.m_7726_().m_7131_(ch.f_45578_, ch.f_45579_) == null) {
                    mundo.m_7726_().m_8387_(TICKET_SENTINELA, ch, 0, ch);
                    return DESCARREGADO;
                }
            }
            String no = BuiltInRegistries.f_256975_
                    .m_7981_(mundo.m_8055_(pos).m_60734_()).toString();
            // The registry id string includes its namespace, so bloco must be written as
            // "namespace:path" to ever match.
            return no.equals(idEsperado) ? "" : no + " em " + pos.m_123344_();
        } catch (RuntimeException e) {
            // Bad JSON values, such as a non-numeric pos or bloco, end here. The class name is
            // never empty, so status lists the scenario as not pasted.
            return e.getClass().getSimpleName();
        }
    }

    static boolean existe(Path arquivo) {
        return Files.exists(arquivo);
    }
}
