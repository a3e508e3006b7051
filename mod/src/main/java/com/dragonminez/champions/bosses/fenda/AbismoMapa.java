package com.dragonminez.champions.bosses.fenda;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * MARKERS.json do mapa do Abismo: vagas de jogador, corpos de boss, pontos nomeados,
 * limites da partida, altura do vazio e a sentinela que prova que o mapa foi colado.
 * O arquivo em disco substitui o embutido no jar.
 *
 * O JSON traz coordenadas RELATIVAS a uma origem com rotacao 0. A origem fica num
 * arquivo proprio do servidor, config/dragonminez/abismo/ancora.json (x, y, z, rotacao);
 * a rotacao gira em torno de Y, em multiplos de 90. Todo ponto carregado ja sai
 * traduzido para coordenadas de mundo.
 */
public final class AbismoMapa {

    /** Um ponto de mundo com orientacao (graus, horizontal). */
    public record Ponto(double x, double y, double z, float yaw) {
        public Vec3 vec() {
            return new Vec3(x, y, z);
        }
    }

    /** Origem do mapa no mundo e rotacao (0, 90, 180 ou 270 em Y). */
    public record Ancora(int x, int y, int z, int rotacao) {
    }

    /** Um mapa traduzido para coordenadas de mundo. */
    public static final class Dados {
        public String nome = "", erro = "", schem = "", sentinelaBloco = "";
        public int versao;
        public int[] min = {-512, 0, -512}, max = {512, 511, 512};
        public int vazioY = 16;
        /** Sentinela: bloco fisico do mapa conferido em pronta(). */
        public int[] sentinela;
        public int[] schemMin = {0, 0, 0};
        public Ancora ancoraPadrao;
        public Ponto fenda;
        /** Vagas de jogador no tabuleiro; jogadores a repartem em ciclo. */
        public final List<Ponto> vagas = new ArrayList<>();
        public final List<Ponto> retorno = new ArrayList<>();
        public final Map<String, Ponto> corpos = new LinkedHashMap<>();
        public final Map<String, Ponto> pontos = new LinkedHashMap<>();
        /** Origem vigente. Null sem um ancora.json legivel. */
        public Ancora ancora;
        public boolean valido;
    }

    /** Ancora usada quando nao ha ancora gravada nem ancora padrao no mapa. */
    public static final Ancora ANCORA_TESTE = new Ancora(0, 288, 0, 0);

    /**
     * Readers go through dados() without a lock, so the field is volatile. carregar() is
     * synchronized, so only one reload writes it at a time. The first dados() call loads the map.
     */
    private static volatile Dados atual;
    /**
     * Once set, the readiness proof stays true until carregar() or esquecerPronta() clears it.
     */
    private static boolean prontaAgora;
    private static long prontaChecadaMs;
    private static String ultimoAviso = "";

    private AbismoMapa() {
    }

    public static Path pasta() {
        return FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("abismo");
    }

    static Path arquivoAncora() {
        return pasta().resolve("ancora.json");
    }

    public static Dados dados() {
        // The volatile field is read once into a local, so the null check and the return see the
        // same object.
        Dados d = atual;
        return d != null ? d : carregar();
    }

    /** Rele ancora.json e MARKERS.json e zera a prova de pronta(). */
    public static synchronized Dados carregar() {
        // The anchor is read before MARKERS.json, so even a missing or broken map keeps the
        // recorded anchor in Dados.ancora.
        Ancora ancora = lerAncora();
        Dados novo;
        try {
            JsonObject json = lerMarkers();
            if (json == null) {
                novo = semMapa(ancora, "MARKERS.json não encontrado");
            } else if (ancora == null) {
                // Mapa sem ancora definida: lido na ancora padrao so para consulta, e fica invalido.
                novo = de(json, ancoraPadraoDe(json));
                // With no anchor file the points sit at the default anchor for inspection only.
                // valido is false and ancora is null, so pronta() refuses this map.
                novo.valido = false;
                novo.erro = "mapa sem âncora: /admsala mapa ancorar";
                novo.ancora = null;
            } else {
                novo = de(json, ancora);
            }
        } catch (RuntimeException | IOException x) {
            SalaServico.LOG.error("[Bosses] MARKERS.json ilegível", x);
            novo = semMapa(ancora, "MARKERS.json inválido: " + x.getMessage());
        }
        // The old proof belonged to the previous map. Zeroing the timestamp skips the 5-second
        // wait, so the next pronta() checks the new sentinel at once.
        atual = novo;
        prontaAgora = false;
        prontaChecadaMs = 0;
        return novo;
    }

    /** Disco substitui o embutido: ajustar ponto e recarregar, sem mexer no jar. */
    private static JsonObject lerMarkers() throws IOException {
        Path disco = pasta().resolve("MARKERS.json");
        if (Files.isRegularFile(disco)) {
            // When the disk file exists it wins. Bad JSON there throws and becomes semMapa in
            // carregar(); the jar copy is not tried.
            return JsonParser.parseString(Files.readString(disco, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        try (InputStream in = AbismoMapa.class.getResourceAsStream("/data/dragonminez/bosses/abismo/MARKERS.json")) {
            // A missing resource returns null, which carregar() reports as "não encontrado".
            return in == null ? null
                    : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** Null sem o arquivo ou se ilegivel: o mapa fica sem ancora. A rotacao vai ao multiplo de 90 mais proximo. */
    static Ancora lerAncora() {
        try {
            Path arquivo = arquivoAncora();
            if (!Files.isRegularFile(arquivo)) return null;
            JsonObject json = JsonParser.parseString(Files.readString(arquivo, StandardCharsets.UTF_8)).getAsJsonObject();
            // A missing x, y or z throws, and the whole anchor becomes null. Rotation examples:
            // 100 gives 90, 135 gives 180, -90 gives 270, 400 gives 0.
            return new Ancora(json.get("x").getAsInt(), json.get("y").getAsInt(), json.get("z").getAsInt(),
                    Math.floorMod(Math.round((json.has("rotacao") ? json.get("rotacao").getAsInt() : 0) / 90f) * 90, 360));
        } catch (RuntimeException | IOException x) {
            SalaServico.LOG.error("[Bosses] ancora.json ilegível: o mapa fica sem âncora", x);
            return null;
        }
    }

    /**
     * Grava a origem do mapa (rotacao arredondada a multiplo de 90) e recarrega.
     * Devolve o erro, se houver.
     */
    public static String ancorar(int x, int y, int z, int rotacao) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("x", x);
        json.addProperty("y", y);
        json.addProperty("z", z);
        // This uses the same rounding as lerAncora, so the file always holds 0, 90, 180 or 270.
        // For example, 45 rounds up to 90.
        json.addProperty("rotacao", Math.floorMod(Math.round(rotacao / 90f) * 90, 360));
        Files.createDirectories(pasta());
        Files.writeString(arquivoAncora(), new GsonBuilder().setPrettyPrinting().create().toJson(json),
                StandardCharsets.UTF_8);
        // An empty string means the reloaded map has no error.
        return carregar().erro;
    }

    /** Local para mundo: gira em Y pela rotacao, depois soma a origem. */
    static double[] mundo(double x, double y, double z, Ancora ancora) {
        double dx, dz;
        // Rotation 90 sends local +X to world +Z. Example: local (10, 5, 3) with anchor (100, 64,
        // 200, 90) gives world (97, 69, 210). Any other value is treated as 0.
        switch (ancora.rotacao()) {
            case 90 -> {
                dx = -z;
                dz = x;
            }
            case 180 -> {
                dx = -x;
                dz = -z;
            }
            case 270 -> {
                dx = z;
                dz = -x;
            }
            default -> {
                dx = x;
                dz = z;
            }
        }
        return new double[]{ancora.x() + dx, ancora.y() + y, ancora.z() + dz};
    }

    private static Ponto ponto(JsonElement el, Ancora ancora) {
        // Anything that is not an array of at least three numbers gives null, and callers drop it.
        if (el == null || !el.isJsonArray()) return null;
        JsonArray a = el.getAsJsonArray();
        if (a.size() < 3) return null;
        double[] q = mundo(a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble(), ancora);
        // The local yaw is shifted by the anchor rotation. Example: 270 with rotation 180 gives
        // 450 % 360 = 90. The % keeps the sign, so a negative local yaw stays negative.
        float yaw = (float) (((a.size() > 3 ? a.get(3).getAsDouble() : 0) + ancora.rotacao()) % 360);
        return new Ponto(q[0], q[1], q[2], yaw);
    }

    private static void lista(JsonObject json, String chave, List<Ponto> destino, Ancora ancora) {
        if (!json.has(chave) || !json.get(chave).isJsonArray()) return;
        for (JsonElement el : json.getAsJsonArray(chave)) {
            Ponto p = ponto(el, ancora);
            if (p != null) destino.add(p);
        }
    }

    private static void mapa(JsonObject json, String chave, Map<String, Ponto> destino, Ancora ancora) {
        if (!json.has(chave) || !json.get(chave).isJsonObject()) return;
        for (Map.Entry<String, JsonElement> e : json.getAsJsonObject(chave).entrySet()) {
            Ponto p = ponto(e.getValue(), ancora);
            // Keys keep their JSON order because the destination is a LinkedHashMap. A repeated
            // key keeps the last value.
            if (p != null) destino.put(e.getKey(), p);
        }
    }

    /** Ancora padrao declarada em schem.ancoraPadrao, sem rotacao; senao ANCORA_TESTE. */
    private static Ancora ancoraPadraoDe(JsonObject json) {
        if (json.has("schem") && json.get("schem").isJsonObject()
                && json.getAsJsonObject("schem").has("ancoraPadrao")) {
            JsonArray v = json.getAsJsonObject("schem").getAsJsonArray("ancoraPadrao");
            // The default anchor always has rotation 0. Fewer than three elements, or a non-array
            // value, throws.
            return new Ancora(v.get(0).getAsInt(), v.get(1).getAsInt(), v.get(2).getAsInt(), 0);
        }
        return ANCORA_TESTE;
    }

    public static Ancora ancoraOuPadrao() {
        Dados d = dados();
        // The recorded anchor wins, then the map's default, then ANCORA_TESTE.
        return d.ancora != null ? d.ancora : d.ancoraPadrao != null ? d.ancoraPadrao : ANCORA_TESTE;
    }

    static Dados de(JsonObject json, Ancora ancora) {
        Dados d = new Dados();
        d.ancora = ancora;
        d.ancoraPadrao = ancoraPadraoDe(json);
        d.nome = json.has("nome") ? json.get("nome").getAsString() : "abismo";
        d.versao = json.has("versao") ? json.get("versao").getAsInt() : 0;
        if (json.has("limites") && json.get("limites").isJsonObject()) {
            JsonObject limites = json.getAsJsonObject("limites");
            if (limites.has("min") && limites.has("max")) {
                JsonArray min = limites.getAsJsonArray("min");
                JsonArray max = limites.getAsJsonArray("max");
                // Both corners are rotated like any point, so with rotation 180 min and max swap.
                // The per-axis min/max rebuilds the box. The int cast truncates toward zero.
                double[] p1 = mundo(min.get(0).getAsDouble(), min.get(1).getAsDouble(), min.get(2).getAsDouble(), ancora);
                double[] p2 = mundo(max.get(0).getAsDouble(), max.get(1).getAsDouble(), max.get(2).getAsDouble(), ancora);
                d.min = new int[]{(int) Math.min(p1[0], p2[0]), (int) Math.min(p1[1], p2[1]), (int) Math.min(p1[2], p2[2])};
                d.max = new int[]{(int) Math.max(p1[0], p2[0]), (int) Math.max(p1[1], p2[1]), (int) Math.max(p1[2], p2[2])};
            }
            // vazioY is offset by the anchor Y only; rotation does not touch it.
            if (limites.has("vazioY")) d.vazioY = ancora.y() + limites.get("vazioY").getAsInt();
        }
        d.fenda = ponto(json.get("fenda"), ancora);
        lista(json, "vagas", d.vagas, ancora);
        lista(json, "retorno", d.retorno, ancora);
        mapa(json, "corpos", d.corpos, ancora);
        mapa(json, "pontos", d.pontos, ancora);
        if (json.has("sentinela") && json.get("sentinela").isJsonObject()) {
            JsonObject s = json.getAsJsonObject("sentinela");
            JsonArray p = s.getAsJsonArray("pos");
            double[] q = mundo(p.get(0).getAsDouble(), p.get(1).getAsDouble(), p.get(2).getAsDouble(), ancora);
            // floor picks the block containing the point even for negative coordinates: -0.5 gives
            // -1, where an int cast would give 0.
            d.sentinela = new int[]{(int) Math.floor(q[0]), (int) Math.floor(q[1]), (int) Math.floor(q[2])};
            d.sentinelaBloco = s.has("bloco") ? s.get("bloco").getAsString() : "";
        }
        if (json.has("schem") && json.get("schem").isJsonObject()) {
            JsonObject s = json.getAsJsonObject("schem");
            if (s.has("arquivo")) d.schem = s.get("arquivo").getAsString();
            if (s.has("min")) {
                JsonArray m = s.getAsJsonArray("min");
                // schemMin is kept as written, without the anchor translation.
                d.schemMin = new int[]{m.get(0).getAsInt(), m.get(1).getAsInt(), m.get(2).getAsInt()};
            }
        }
        // Only the first missing item is reported, checked in the order vagas, fenda, sentinela.
        if (d.vagas.isEmpty()) {
            d.erro = "MARKERS.json sem vagas";
        } else if (d.fenda == null) {
            d.erro = "MARKERS.json sem fenda";
        } else if (d.sentinela == null) {
            d.erro = "MARKERS.json sem sentinela";
        }
        d.valido = d.erro.isEmpty();
        // This runs after valido is set. retorno falls back to the vagas, so a map with vagas
        // always has return points.
        if (d.retorno.isEmpty()) d.retorno.addAll(d.vagas);
        return d;
    }

    private static Dados semMapa(Ancora ancora, String erro) {
        Ancora a = ancora != null ? ancora : ANCORA_TESTE;
        Dados d = new Dados();
        d.ancora = ancora;
        d.erro = erro;
        // Sem mapa: o mapa fica invalido, mas ganha pontos provisorios em circulo em volta da ancora.
        d.vazioY = a.y() - 64;
        d.fenda = new Ponto(a.x(), a.y() + 8, a.z() + 36, 180);
        for (int i = 0; i < 40; i++) {
            double ang = i * Math.PI * 2 / 40;
            // The radius cycles 12, 16, 20 across the 40 slots, so neighbouring vagas do not
            // overlap.
            double rr = 12 + (i % 3) * 4;
            d.vagas.add(new Ponto(a.x() + Math.cos(ang) * rr, a.y() + 2, a.z() + 8 + Math.sin(ang) * rr, 180));
        }
        d.retorno.addAll(d.vagas);
        d.corpos.put("padrao", new Ponto(a.x(), a.y() + 1, a.z() - 24, 0));
        return d;
    }

    public static Ponto vaga(int indice) {
        List<Ponto> v = dados().vagas;
        // floorMod lets any index cycle through the list: with 40 vagas, -1 gives 39 and 41 gives
        // 1. The list must not be empty.
        return v.get(Math.floorMod(indice, v.size()));
    }

    public static Ponto retorno(int indice) {
        List<Ponto> v = dados().retorno;
        return v.get(Math.floorMod(indice, v.size()));
    }

    public static Ponto fenda() {
        return dados().fenda;
    }

    /** Corpo do boss: chave especifica -> _fenda -> padrao -> vaga 0. */
    public static Ponto corpo(String bossId) {
        Dados d = dados();
        Ponto p = d.corpos.get(bossId);
        if (p == null) p = d.corpos.get(bossId + "_fenda");
        if (p == null) p = d.corpos.get("padrao");
        // The final fallback is vaga 0, so this returns null only if vagas is empty.
        return p != null ? p : d.vagas.get(0);
    }

    public static Ponto ponto(String chave) {
        return dados().pontos.get(chave);
    }

    public static int[] limitesMin() {
        return dados().min;
    }

    public static int[] limitesMax() {
        return dados().max;
    }

    public static boolean noVazio(double y) {
        return y < dados().vazioY;
    }

    public static boolean foraDosLimites(double x, double y, double z) {
        Dados d = dados();
        // min and max are block coordinates. The +1 admits the whole far block, so x up to max+1
        // is still inside.
        return x < d.min[0] || x > d.max[0] + 1 || y > d.max[1] + 1 || z < d.min[2] || z > d.max[2] + 1;
    }

    /**
     * Gate do modulo: exige MARKERS.json valido, a dimensao da fenda e a sentinela
     * casando no lugar. Enquanto falha, rechecado no maximo a cada 5 segundos.
     */
    public static boolean pronta(MinecraftServer servidor) {
        // Once proven, no further block lookups happen until the proof is cleared.
        if (prontaAgora) return true;
        long agora = System.currentTimeMillis();
        // While failing, checks run at most once every 5 s. carregar() and esquecerPronta() zero
        // the timestamp to force an immediate check.
        if (agora - prontaChecadaMs < 5000L) return false;
        prontaChecadaMs = agora;
        ServerLevel nivel = SalaServico.nivel(servidor);
        Dados d = dados();
        String falta = !d.valido ? d.erro
                : nivel == null ? "dimensão dragonminez:fenda ausente"
                : "";
        if (falta.isEmpty()) {
            BlockPos pos = new BlockPos(d.sentinela[0], d.sentinela[1], d.sentinela[2]);
            // The registry id of the block at the sentinel position must equal the text in
            // sentinela.bloco exactly.
            String bloco = BuiltInRegistries.f_256975_.m_7981_(nivel.m_8055_(pos).m_60734_()).toString();
            if (bloco.equals(d.sentinelaBloco)) {
                prontaAgora = true;
                ultimoAviso = "";
                return true;
            }
            falta = "sentinela em " + pos.m_123344_() + " é " + bloco + ", esperava " + d.sentinelaBloco + ": o mapa não foi colado";
        }
        // Com o modo de teste ligado, o ambiente de teste pode liberar o Abismo mesmo com falta.
        if (AbismoTeste.ligado() && AbismoTeste.pronta(servidor)) {
            prontaAgora = true;
            return true;
        }
        // A warning is logged only when the reason changes, instead of once every 5 s while the
        // map stays unready.
        if (!falta.equals(ultimoAviso)) {
            ultimoAviso = falta;
            SalaServico.LOG.warn("[Bosses] Abismo não está pronto: {}. Universal não abre.", falta);
        }
        return false;
    }

    /** A prova tem que acontecer de novo. */
    static void esquecerPronta() {
        prontaAgora = false;
        prontaChecadaMs = 0;
    }

    public static String status(MinecraftServer servidor) {
        Dados d = dados();
        // Calling pronta() here may flip readiness and log a warning as a side effect.
        boolean ok = pronta(servidor);
        return String.format(Locale.ROOT,
                "Abismo %s | mapa %s v%d | âncora %s | %d vagas, %d retornos, %d corpos, %d pontos | vazio y<%d%s",
                ok ? "PRONTO" : "NÃO PRONTO",
                d.nome, d.versao,
                d.ancora == null ? "nenhuma"
                        : d.ancora.x() + " " + d.ancora.y() + " " + d.ancora.z() + " rot " + d.ancora.rotacao(),
                d.vagas.size(), d.retorno.size(), d.corpos.size(), d.pontos.size(), d.vazioY,
                d.erro.isEmpty() ? "" : " | " + d.erro);
    }
}
