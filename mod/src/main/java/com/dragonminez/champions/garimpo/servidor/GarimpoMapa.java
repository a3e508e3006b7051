package com.dragonminez.champions.garimpo.servidor;

import com.dragonminez.champions.garimpo.config.GarimpoConfig;
import com.dragonminez.champions.garimpo.rede.GarimpoMapaS2C;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mapa de coleta: MARKERS.json (config/dragonminez/garimpo/mapa/, senão o do jar) com posições em coords
 * RELATIVAS ao modelo, levadas ao mundo pela âncora (ancora.json). É ESTA classe quem aplica âncora e
 * rotação (mundo/direcao).
 *
 * Sem âncora o mapa não é válido. pronta() só sobe com o mapa válido, a âncora conhecida E o bloco da
 * sentinela conferido onde o JSON diz. status() resume o mapa.
 */
public final class GarimpoMapa {

    private GarimpoMapa() {}

    private static final Logger LOG = LoggerFactory.getLogger("DMZ/Garimpo");
    static final String RECURSO = "/data/dragonminez/garimpo/mapa/MARKERS.json";

    /** Âncora do mapa no mundo: deslocamento + rotação em graus (múltiplo de 90). */
    public record Ancora(int x, int y, int z, int rotacao) {}

    public record Ponto(double x, double y, double z, float yaw) {
        public Vec3 vec() { return new Vec3(x, y, z); }
    }

    public record Doca(int idx, String id, Ponto pos, double raio, List<Ponto> chegada) {}

    /** Uma extratora: id, posição, anel (raio/altura) e ponto de ejeção. */
    public record Extratora(int idx, String id, Ponto pos, double raioAnel, double alturaAnel,
                            Ponto ejecao) {}

    /** Um veio de recurso, com a NORMAL da face em coords de mundo e a zona (externo/meio/centro). */
    public record Veio(int idx, Ponto pos, double raio, double nx, double ny, double nz,
                       String zona) {}

    public static final class Dados {
        public String nome = "planeta_partido";
        public int versao = 1;
        /** Âncora aplicada (null = sem âncora: mapa inválido). */
        public Ancora ancora;
        /** Centro do mapa; cai para o Katchin se faltar. */
        public Ponto centro;
        /** Posição do Katchin; cai para o centro se faltar. Raio em blocos. */
        public Ponto katchin;
        public double katchinRaio = 30.0;
        /** Raio de golpe do Katchin; por padrão katchinRaio + 1.5. */
        public double katchinRaioGolpe = 31.5;
        public final List<Doca> docas = new ArrayList<>();
        /** As Extratoras (no máximo 3). */
        public final List<Extratora> extratoras = new ArrayList<>();
        public final List<Veio> veios = new ArrayList<>();
        public Ponto desCentro;
        public double[] desRaios = {140, 110, 85, 60};
        public final List<Ponto> retorno = new ArrayList<>();
        /** Pontos de chuva do Katchin (até 512). */
        public final List<Ponto> chuva = new ArrayList<>();
        /** Markers de AMBIENTE do blueprint (até 512), já com a âncora aplicada. */
        public final List<GarimpoMapaS2C.Ambiente> ambiente = new ArrayList<>();
        /** Limites em coords de mundo; sem limites no JSON, ±150 em X/Z e 0..220 em Y a partir da âncora. */
        public double[] min = {-150, 0, -150};
        public double[] max = {150, 200, 150};
        /** Abaixo disto é o vazio. */
        public double vazioY = 4.0;
        /** Bloco de conferência: pronta() exige que o bloco nesta posição seja sentinelaBloco. */
        public BlockPos sentinela;
        public String sentinelaBloco = "";
        public String erro = "";
        public boolean valido;
    }

    /**
     * Starts invalid and without an anchor until carregar() runs.
     */
    private static volatile Dados atual = new Dados();
    /** Resultado de pronta(): depois do primeiro true, não refaz a checagem. carregar() limpa. */
    private static volatile Boolean prontaCache = null;
    private static long proximaChecagem = 0;
    private static String ultimoAviso = "";

    /** Pasta do mapa na config (null sem pasta de config). */
    static Path pasta() {
        Path cfg = GarimpoConfig.pasta();
        return cfg == null ? null : cfg.resolve("mapa");
    }

    public static Dados dados() { return atual; }

    /** Carrega o blueprint (override do usuário em config, senão o do jar) + a âncora. Retorno: "" ok,
     *  senão o motivo. */
    public static synchronized String carregar() {
        // Clears the readiness state so the next pronta() rechecks immediately against the new
        // data.
        prontaCache = null;
        proximaChecagem = 0;
        JsonObject j = lerMarkers();
        Ancora ancora = lerAncora();
        Dados d;
        if (j == null) {
            d = new Dados();
            d.erro = "sem MARKERS.json (config/dragonminez/garimpo/mapa/ nem no jar)";
        } else if (ancora == null) {
            // A placeholder anchor lets de() still parse and report the other problems. The map is
            // then forced invalid and unanchored, and de()'s own errors take precedence over the
            // not-anchored message.
            d = de(j, new Ancora(0, 64, 0, 0));
            d.erro = d.erro.isEmpty() ? "mapa não ancorado (/admcoleta mapa ancorar)" : d.erro;
            d.valido = false;
            d.ancora = null;
        } else {
            d = de(j, ancora);
        }
        // Dados is fully built before being published, so readers never see a half-filled
        // instance.
        atual = d;
        if (!d.erro.isEmpty()) LOG.info("Coleta mapa: {}", d.erro);
        return d.erro;
    }

    private static JsonObject lerMarkers() {
        try {
            Path cfg = pasta();
            // The config file wins over the jar copy. If it exists but does not parse, the
            // exception skips the jar fallback and the result is null.
            if (cfg != null && Files.exists(cfg.resolve("MARKERS.json"))) {
                return JsonParser.parseString(Files.readString(cfg.resolve("MARKERS.json"),
                        StandardCharsets.UTF_8)).getAsJsonObject();
            }
            try (InputStream in = GarimpoMapa.class.getResourceAsStream(RECURSO)) {
                if (in != null) {
                    return JsonParser.parseString(new String(in.readAllBytes(),
                            StandardCharsets.UTF_8)).getAsJsonObject();
                }
            }
        } catch (Exception e) {
            LOG.warn("Coleta: MARKERS.json ilegível: {}", e.toString());
        }
        return null;
    }

    private static Ancora lerAncora() {
        try {
            Path cfg = pasta();
            // A missing file returns null without a log. Only an unreadable one is logged.
            if (cfg == null || !Files.exists(cfg.resolve("ancora.json"))) return null;
            JsonObject a = JsonParser.parseString(Files.readString(cfg.resolve("ancora.json"),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            int rot = a.has("rotacao") ? a.get("rotacao").getAsInt() : 0;
            // Normalizes negative angles, then truncates down to a multiple of 90: -90 becomes
            // 270, and 179 becomes 90.
            rot = ((rot % 360) + 360) % 360;
            // x, y and z are required. If any is missing, the exception turns the whole anchor
            // into null.
            return new Ancora(a.get("x").getAsInt(), a.get("y").getAsInt(), a.get("z").getAsInt(),
                    rot / 90 * 90);
        } catch (Exception e) {
            LOG.warn("Coleta: ancora.json ilegível: {}", e.toString());
            return null;
        }
    }

    /** Grava a âncora (rotação arredondada a múltiplo de 90) e recarrega. Retorno: "" ok, senão o erro. */
    public static synchronized String ancorar(int x, int y, int z, int rotacao) {
        try {
            Path cfg = pasta();
            if (cfg == null) return "sem pasta de config";
            Files.createDirectories(cfg);
            JsonObject a = new JsonObject();
            a.addProperty("x", x);
            a.addProperty("y", y);
            a.addProperty("z", z);
            // Same normalization as lerAncora, so the value written always reads back unchanged.
            a.addProperty("rotacao", ((rotacao % 360) + 360) % 360 / 90 * 90);
            Files.writeString(cfg.resolve("ancora.json"), a.toString(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "não gravei ancora.json: " + e.getMessage();
        }
        return carregar();
    }

    /** Relativo ao MODELO -> MUNDO sob a âncora (rotação em torno do eixo Y, depois deslocamento). */
    static double[] mundo(double rx, double ry, double rz, Ancora a) {
        double x, z;
        switch (a.rotacao) {
            // Quarter-turn about Y. With rotation 90, model (1, y, 0) maps to (0, y, 1) before the
            // offset.
            case 90 -> { x = -rz; z = rx; }
            case 180 -> { x = -rx; z = -rz; }
            case 270 -> { x = rz; z = -rx; }
            default -> { x = rx; z = rz; }
        }
        // Y is never rotated, only shifted by the anchor height.
        return new double[] {x + a.x, ry + a.y, z + a.z};
    }

    /** Direção RELATIVA ao MODELO -> vetor unitário no mundo (só rotação); vetor nulo vira para cima. */
    static double[] direcao(double rx, double ry, double rz, Ancora a) {
        // A zero-offset anchor applies only the rotation, so normals are not displaced by the
        // anchor position.
        double[] m = mundo(rx, ry, rz, new Ancora(0, 0, 0, a.rotacao));
        double n = Math.sqrt(m[0] * m[0] + m[1] * m[1] + m[2] * m[2]);
        if (n < 1.0e-6) return new double[] {0, 1, 0};
        return new double[] {m[0] / n, m[1] / n, m[2] / n};
    }

    private static Ponto ponto(JsonElement e, Ancora a) {
        if (e == null || !e.isJsonArray()) return null;
        JsonArray arr = e.getAsJsonArray();
        if (arr.size() < 3) return null;
        double[] m = mundo(arr.get(0).getAsDouble(), arr.get(1).getAsDouble(),
                arr.get(2).getAsDouble(), a);
        // The yaw gets the anchor rotation added with no wrap: 300 with rotation 90 gives 390.
        float yaw = (arr.size() > 3 ? arr.get(3).getAsFloat() : 0f) + a.rotacao;
        return new Ponto(m[0], m[1], m[2], yaw);
    }

    private static double num(JsonObject o, String k, double def) {
        try {
            // A missing key, a null object or a non-numeric value all fall back to def.
            return o != null && o.has(k) ? o.get(k).getAsDouble() : def;
        } catch (RuntimeException e) {
            return def; // número inválido no JSON não mata o mapa: cai no padrão
        }
    }

    /** Monta e valida os dados a partir do JSON do blueprint, convertidos para o mundo pela âncora.
     *  Os problemas vão em erro; valido só sem nenhum. */
    public static Dados de(JsonObject j, Ancora a) {
        Dados d = new Dados();
        d.ancora = a;
        List<String> erros = new ArrayList<>();
        try {
            if (j.has("nome")) d.nome = j.get("nome").getAsString();
            // A fractional version is truncated to int.
            d.versao = (int) num(j, "versao", 1);

            JsonObject lim = j.has("limites") ? j.getAsJsonObject("limites") : new JsonObject();
            // Both min and max must be present. Otherwise the default box is used.
            if (lim.has("min") && lim.has("max")) {
                double[] lo = mundo(lim.getAsJsonArray("min").get(0).getAsDouble(),
                        lim.getAsJsonArray("min").get(1).getAsDouble(),
                        lim.getAsJsonArray("min").get(2).getAsDouble(), a);
                double[] hi = mundo(lim.getAsJsonArray("max").get(0).getAsDouble(),
                        lim.getAsJsonArray("max").get(1).getAsDouble(),
                        lim.getAsJsonArray("max").get(2).getAsDouble(), a);
                // rotação troca os cantos: min/max voltam a ser mínimo/máximo DE CADA EIXO
                for (int i = 0; i < 3; i++) {
                    // A rotation can swap corners. With rotation 180, min X -10 and max X 10 come
                    // out as 10 and -10, so each axis is re-sorted.
                    d.min[i] = Math.min(lo[i], hi[i]);
                    d.max[i] = Math.max(lo[i], hi[i]);
                }
            } else {
                // sem limites no JSON: caixa padrão em volta da âncora
                for (int i = 0; i < 3; i++) {
                    // Default box: X and Z at the anchor ±150, Y from the anchor up to anchor +
                    // 220.
                    double base = i == 0 ? a.x : (i == 1 ? a.y : a.z);
                    d.min[i] = base + (i == 1 ? 0 : -150);
                    d.max[i] = base + (i == 1 ? 220 : 150);
                }
            }
            // vazioY is relative to the anchor. The default 4 with an anchor at Y 64 gives 68.
            d.vazioY = num(lim, "vazioY", 4.0) + a.y;

            d.centro = ponto(j.get("centro"), a);
            JsonObject k = j.has("katchin") ? j.getAsJsonObject("katchin") : new JsonObject();
            d.katchin = ponto(k.get("pos"), a);
            // Each falls back to the other. If both are missing, both stay null and the map is
            // reported without a centre.
            if (d.katchin == null) d.katchin = d.centro;
            if (d.centro == null) d.centro = d.katchin;
            d.katchinRaio = num(k, "raio", 30.0);
            // The default depends on the raio just read, so it must come after it: raio 20 gives
            // 21.5.
            d.katchinRaioGolpe = num(k, "raioGolpe", d.katchinRaio + 1.5);
            if (k.has("chuva") && k.get("chuva").isJsonArray()) {
                for (JsonElement ce : k.getAsJsonArray("chuva")) {
                    Ponto cp = ponto(ce, a);
                    // Invalid points are dropped, and anything beyond 512 is discarded without an
                    // error.
                    if (cp != null && d.chuva.size() < 512) d.chuva.add(cp);
                }
            }
            if (d.centro == null) erros.add("sem centro/katchin");

            if (j.has("docas")) for (JsonElement e : j.getAsJsonArray("docas")) {
                JsonObject o = e.getAsJsonObject();
                Ponto pos = ponto(o.get("pos"), a);
                // A dock without a valid pos is skipped entirely. idx is the list position, so
                // indices stay contiguous.
                if (pos == null) continue;
                List<Ponto> senhas = new ArrayList<>();
                if (o.has("chegada")) for (JsonElement c : o.getAsJsonArray("chegada")) {
                    Ponto cp = ponto(c, a);
                    if (cp != null) senhas.add(cp);
                }
                // chegada is never empty, which is what makes the chegada.get(0) in the retorno
                // fallback safe.
                if (senhas.isEmpty()) senhas.add(pos);
                d.docas.add(new Doca(d.docas.size(),
                        o.has("id") ? o.get("id").getAsString() : "doca" + d.docas.size(),
                        pos, num(o, "raio", 7.0), List.copyOf(senhas)));
            }
            if (d.docas.isEmpty()) erros.add("sem docas");

            if (j.has("extratoras")) for (JsonElement e : j.getAsJsonArray("extratoras")) {
                JsonObject o = e.getAsJsonObject();
                Ponto pos = ponto(o.get("pos"), a);
                if (pos == null) continue;
                Ponto ej = ponto(o.get("ejecao"), a);
                d.extratoras.add(new Extratora(d.extratoras.size(),
                        o.has("id") ? o.get("id").getAsString()
                                : String.valueOf((char) ('A' + d.extratoras.size())), pos,
                        num(o, "raioAnel", 8.0), num(o, "alturaAnel", 3.0),
                        ej != null ? ej : new Ponto(pos.x, pos.y + 2.0, pos.z, 0f)));
                // Only the first 3 valid entries are kept. Later ones are ignored.
                if (d.extratoras.size() == 3) break;
            }
            if (d.extratoras.size() < 3) {
                erros.add("precisa de 3 extratoras (A, B, C), achei " + d.extratoras.size());
            }

            if (j.has("veios")) for (JsonElement e : j.getAsJsonArray("veios")) {
                JsonObject o = e.getAsJsonObject();
                Ponto pos = ponto(o.get("pos"), a);
                if (pos == null) continue;
                double[] n = {0, 1, 0};
                if (o.has("normal")) {
                    JsonArray na = o.getAsJsonArray("normal");
                    if (na.size() >= 3) n = direcao(na.get(0).getAsDouble(),
                            na.get(1).getAsDouble(), na.get(2).getAsDouble(), a);
                }
                String zona = o.has("zona") ? o.get("zona").getAsString().toLowerCase(Locale.ROOT)
                        : "externo";
                // Any zone other than meio or centro becomes externo.
                if (!zona.equals("meio") && !zona.equals("centro")) zona = "externo";
                d.veios.add(new Veio(d.veios.size(), pos,
                        Math.max(0.6, Math.min(4.0, num(o, "raio", 1.6))), n[0], n[1], n[2], zona));
                // Caps the list at 4096 veins.
                if (d.veios.size() >= 4096) break;
            }
            if (d.veios.size() < 10) erros.add("poucos veios (" + d.veios.size() + " < 10)");

            JsonObject dev = j.has("desabamento") ? j.getAsJsonObject("desabamento") : new JsonObject();
            d.desCentro = ponto(dev.get("centro"), a);
            if (d.desCentro == null) d.desCentro = d.centro;
            if (dev.has("raios")) {
                JsonArray ra = dev.getAsJsonArray("raios");
                double[] r = new double[ra.size()];
                for (int i = 0; i < r.length; i++) r[i] = ra.get(i).getAsDouble();
                // An empty array keeps the default radii. A non-numeric entry throws and marks the
                // whole JSON as malformed.
                if (r.length > 0) d.desRaios = r;
            }

            if (j.has("retorno")) for (JsonElement e : j.getAsJsonArray("retorno")) {
                Ponto r = ponto(e, a);
                if (r != null) d.retorno.add(r);
            }
            // Without retorno points, the first arrival point of each dock is used, in dock order.
            if (d.retorno.isEmpty()) for (Doca ldoca : d.docas) d.retorno.add(ldoca.chegada.get(0));

            if (j.has("sentinela")) {
                JsonObject ss = j.getAsJsonObject("sentinela");
                Ponto sp = ponto(ss.get("pos"), a);
                if (sp != null) d.sentinela = BlockPos.m_274561_(sp.x, sp.y, sp.z);
                d.sentinelaBloco = ss.has("bloco") ? ss.get("bloco").getAsString() : "";
            }
            // Both the position and the block name are required.
            if (d.sentinela == null || d.sentinelaBloco.isEmpty()) erros.add("sem sentinela");

            // Ambiente do blueprint: até 512 markers, tipo cortado em 16 caracteres.
            if (j.has("ambiente") && j.get("ambiente").isJsonArray()) {
                for (JsonElement e : j.getAsJsonArray("ambiente")) {
                    // After 512 entries the loop continues but ignores the rest. Non-object
                    // entries are skipped.
                    if (!e.isJsonObject() || d.ambiente.size() >= 512) continue;
                    JsonObject o = e.getAsJsonObject();
                    Ponto ap = ponto(o.get("pos"), a);
                    if (ap == null) continue;
                    String tipo = o.has("tipo") ? o.get("tipo").getAsString() : "";
                    if (tipo.length() > 16) tipo = tipo.substring(0, 16);
                    d.ambiente.add(new GarimpoMapaS2C.Ambiente(tipo, ap.x, ap.y, ap.z,
                            (float) num(o, "a", 0), (float) num(o, "b", 0)));
                }
            }
        } catch (RuntimeException e) {
            erros.add("MARKERS.json malformado: " + e.getMessage());
        }
        d.erro = String.join("; ", erros);
        d.valido = erros.isEmpty();
        return d;
    }

    /** Checagem de prontidão: mapa válido + âncora + sentinela no lugar CERTO; refeita no máximo a cada 5 s. */
    public static boolean pronta(MinecraftServer server) {
        // Only success is cached. A failure is retried after the 5 s window.
        if (prontaCache != null && prontaCache) return true;
        long agora = System.currentTimeMillis();
        // Inside the window this returns false even if the world has changed, unless carregar()
        // resets it.
        if (agora < proximaChecagem) return false;
        proximaChecagem = agora + 5_000;
        // Local snapshot, so a concurrent carregar() cannot mix two maps within one check.
        Dados dd = atual;
        String erro = "";
        ServerLevel level = GarimpoServico.nivel(server);
        if (!dd.valido || dd.ancora == null) {
            erro = dd.erro.isEmpty() ? "mapa inválido" : dd.erro;
        } else if (level == null) {
            erro = "dimensão dragonminez:garimpo ausente";
        } else {
            try {
                Block achado = level.m_8055_(dd.sentinela).m_60734_();
                String nome = String.valueOf(BuiltInRegistries.f_256975_.m_7981_(achado));
                // Text comparison: the JSON must hold exactly the name as it is rendered here.
                if (!nome.equals(dd.sentinelaBloco)) {
                    erro = "sentinela em " + dd.sentinela.m_123344_() + " é " + nome
                            + " (esperado " + dd.sentinelaBloco + "): o mapa foi colado e ancorado no lugar certo?";
                }
            } catch (RuntimeException e) {
                erro = "sentinela ilegível: " + e.getMessage();
            }
        }
        if (erro.isEmpty()) {
            prontaCache = true;
            ultimoAviso = "";
            return true;
        }
        // Logs only when the message changes, to avoid repeating it every 5 s.
        if (!erro.equals(ultimoAviso)) {
            ultimoAviso = erro;
            LOG.warn("Coleta: mapa não pronto: {}", erro);
        }
        return false;
    }

    public static String porqueNaoPronta() {
        // Before any failed check, or after a success, this returns the load error.
        return ultimoAviso.isEmpty() ? atual.erro : ultimoAviso;
    }

    /** Fora da caixa do mapa atual: folga de 8 blocos em X/Z, acima do teto + 40 ou abaixo do vazio. */
    public static boolean foraDosLimites(double x, double y, double z) {
        return foraDosLimitesDe(atual, x, y, z);
    }

    public static boolean foraDosLimitesDe(Dados d, double x, double y, double z) {
        final double f = 8.0; // folga horizontal em volta dos limites
        // X and Z have 8 blocks of slack. Y allows 40 above the ceiling and none below vazioY.
        return x < d.min[0] - f || x > d.max[0] + f || z < d.min[2] - f || z > d.max[2] + f
                || y > d.max[1] + 40 || y < d.vazioY;
    }

    public static String status() {
        Dados dd = atual;
        return "mapa=" + dd.nome + " v" + dd.versao + " âncora=" + (dd.ancora == null ? "nenhuma" : dd.ancora)
                + " docas=" + dd.docas.size() + " extratoras=" + dd.extratoras.size()
                + " veios=" + dd.veios.size() + (dd.valido ? " (válido)" : " ERRO: " + dd.erro);
    }
}
