package com.dragonminez.champions.linhagem;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * Registro de configuração da Linhagem. Cada canal da passiva ({@code pve}/{@code pvp}) vive no JSON
 * servidor {@code config/dragonminez/racial_passives.json}, criado a partir do padrão embarcado no JAR.
 *
 * Falha de leitura/validação NUNCA derruba o servidor: cai no padrão embarcado e registra o motivo.
 */
public final class LinhagemConfig {

    /** Versão do FORMATO do arquivo de parâmetros. */
    public static final int SCHEMA = 1;
    public static final String ARQUIVO = "racial_passives.json";
    public static final String PADRAO = "/assets/dragonminez/racial_tree/racial_passives_default.json";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Logger LOG = LogUtils.getLogger();

    /**
     * Keys of the form "id/key" already warned about by `param`; cleared on reload so missing
     * parameters are reported again.
     */
    private static final Set<String> AVISADOS = new HashSet<>();
    /**
     * Starts as the normalized defaults, so reads before the first load still see valid values;
     * `carregado` stays false until a load or `usar` runs.
     */
    private static volatile Valores valores = new Valores().normalizado();
    private static volatile boolean carregado;
    /** Incrementa a cada troca de config ({@link #usar}/{@link #carregar}). */
    private static volatile int revisao;

    private LinhagemConfig() {
    }

    public static final class Pontos {
        public int story = 1;
        public int mastery = 1;
        public int prestige = 1;
    }

    public static final class Respec {
        public long zeni = 1_000_000L;
        public String comando = "linhagem redistribuir";
        /** Quando true, a PRIMEIRA redistribuição é de graça; só depois cobra {@code zeni}. */
        public boolean gratisPrimeira = true;
    }

    public static final class Camada {
        public double min = 0.7;
        public double max = 1.3;
    }

    public static final class Derrotas {
        public int pvpPorAlvoSegundos = 120;
        public double chefeVidaMinima = 500.0;
    }

    /** Parâmetros de um nó por alvo: mesmas chaves, dois valores lidos pelo contexto PvE/PvP. */
    public static final class PassivaCfg {
        public boolean enabled = true;
        public Map<String, Double> pve = new LinkedHashMap<>();
        public Map<String, Double> pvp = new LinkedHashMap<>();
    }

    public static final class Valores {
        public int schemaVersion = SCHEMA;
        /** Chave-mestra: false desliga a Linhagem inteira. */
        public boolean enabled = true;
        public Pontos pontos = new Pontos();
        public Respec respec = new Respec();
        public boolean zenkaiSoOponente = true;
        public int zenkaiJanelaSegundos = 5;
        public Camada camada = new Camada();
        /** Telemetria desligada por padrão. */
        public boolean telemetria = false;
        public Derrotas derrotas = new Derrotas();
        /** Teto de golpes por segundo da queima. */
        public double queimaTetoGolpesPorSegundo = 1.0D;
        public Map<String, PassivaCfg> passivas = new LinkedHashMap<>();

        /** Saneia valores fora de faixa, nulos e não finitos. */
        public Valores normalizado() {
            // The schema version is forced to the current one, so any parsed object reports
            // `SCHEMA` after this.
            schemaVersion = SCHEMA;
            if (pontos == null) pontos = new Pontos();
            // Each point pool is clamped to 0..14, e.g. 20 becomes 14 and -3 becomes 0.
            pontos.story = clamp(pontos.story, 0, 14);
            pontos.mastery = clamp(pontos.mastery, 0, 14);
            pontos.prestige = clamp(pontos.prestige, 0, 14);
            if (respec == null) respec = new Respec();
            respec.zeni = Math.max(0L, respec.zeni);
            // The blank check runs before trimming, so the trimmed command is never empty; the
            // 120-char cut is then applied to the trimmed text.
            if (respec.comando == null || respec.comando.isBlank()) respec.comando = new Respec().comando;
            // Apara espaços e limita o tamanho do comando.
            respec.comando = respec.comando.trim();
            if (respec.comando.length() > 120) respec.comando = respec.comando.substring(0, 120);
            if (camada == null) camada = new Camada();
            // The ranges meet at 1.0 (min in 0.3..1.0, max in 1.0..3.0), so min never exceeds max.
            // NaN or infinity falls back to 0.7/1.3.
            camada.min = finito(camada.min, 0.7D, 0.3D, 1.0D);
            camada.max = finito(camada.max, 1.3D, 1.0D, 3.0D);
            if (derrotas == null) derrotas = new Derrotas();
            derrotas.pvpPorAlvoSegundos = clamp(derrotas.pvpPorAlvoSegundos, 0, 3600);
            derrotas.chefeVidaMinima = finito(derrotas.chefeVidaMinima, 500.0D, 0.0D, 1e300D);
            // The window is kept between 1 and 60 seconds, so it is never zero.
            zenkaiJanelaSegundos = clamp(zenkaiJanelaSegundos, 1, 60);
            queimaTetoGolpesPorSegundo = finito(queimaTetoGolpesPorSegundo, 1.0D, 0.0D, 1_000_000.0D);
            if (passivas == null) passivas = new LinkedHashMap<>();
            // Null entries go first so the loop below can dereference every `PassivaCfg`.
            passivas.values().removeIf(passiva -> passiva == null);
            for (PassivaCfg p : passivas.values()) {
                if (p.pve == null) p.pve = new LinkedHashMap<>();
                if (p.pvp == null) p.pvp = new LinkedHashMap<>();
                // Null, NaN and infinite values are dropped, so `param` treats them as absent and
                // returns NaN.
                p.pve.values().removeIf(v -> v == null || !Double.isFinite(v));
                p.pvp.values().removeIf(v -> v == null || !Double.isFinite(v));
            }
            return this;
        }
    }

    public static Valores get() {
        if (!carregado) carregar();
        return valores;
    }

    /** Instala uma config já montada; sai normalizada e com revisão nova. */
    public static void usar(Valores v) {
        // `normalizado` mutates and returns the same object, so the caller's instance is the one
        // installed.
        valores = (v == null ? new Valores() : v).normalizado();
        carregado = true;
        // A new revision invalidates the `ajustes` cache.
        revisao++;
    }

    public static int revisao() {
        return revisao;
    }

    /** Relê o JSON do disco. */
    public static synchronized boolean recarregar() {
        AVISADOS.clear();
        carregado = false;
        return carregar();
    }

    /**
     * Lê o parâmetro {@code chave} do nó de id global no contexto PvE/PvP. Parâmetro ausente devolve
     * NaN e avisa 1x por combinação.
     */
    public static double param(int global, String chave, boolean pvp) {
        String id = idDe(global);
        PassivaCfg cfg = id == null ? null : get().passivas.get(id);
        // In PvP a key missing from `pvp` falls back to `pve`; the PvE context never reads `pvp`.
        Double v = cfg == null ? null : (pvp && cfg.pvp.containsKey(chave) ? cfg.pvp.get(chave) : cfg.pve.get(chave));
        // An unknown global gives a null id, so the warning key becomes "null/key".
        if (v == null) {
            if (AVISADOS.add(id + "/" + chave)) {
                LOG.warn("[Linhagem] parâmetro ausente {} '{}' (rode ferramentas/gerar_config.js)", id, chave);
            }
            return Double.NaN;
        }
        return v;
    }

    /** Chave-mestra da árvore: a global E a daquela passiva. */
    public static boolean habilitada(int global) {
        Valores v = get();
        if (!v.enabled) return false;
        PassivaCfg cfg = v.passivas.get(idDe(global));
        // A node with no entry counts as enabled; only the master switch or an explicit per-node
        // false disables it.
        return cfg == null || cfg.enabled;
    }

    private static String idDe(int global) {
        // Global id = race * 20 + local node, e.g. 47 is race 2, node 7.
        return global < 0 || global >= LinhagemIds.TOTAL ? null : LinhagemIds.texto(global / 20, global % 20);
    }

    /**
     * Lê o JSON servidor (criando-o a partir do padrão do JAR se faltar) e mescla COM O PRÓPRIO padrão:
     * nó/canal novo entra com o valor do jar e ainda assim chega ao arquivo do servidor. Campo que o
     * admin apagou volta pelo mesmo caminho.
     *
     * @return true se usou o arquivo do servidor; false se o arquivo era ilegível e a config rodou no padrão.
     */
    public static synchronized boolean carregar() {
        Valores padrao = padrao();
        // The revision is bumped even when the load falls back to defaults.
        revisao++;
        boolean arquivoOk = true;
        Path path;
        try {
            path = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve(ARQUIVO);
        } catch (RuntimeException semFml) {
            // Sem FMLPaths não existe arquivo do servidor: usa o padrão.
            valores = padrao.normalizado();
            carregado = true;
            return true;
        }
        try {
            Files.createDirectories(path.getParent());
            if (Files.exists(path)) {
                String texto = Files.readString(path, StandardCharsets.UTF_8);
                Valores lido = deJson(texto);
                // `deJson` already forces the schema, so the file's own version is read from a raw parse.
                Valores cru = GSON.fromJson(texto, Valores.class);
                int versaoArquivo = cru == null ? SCHEMA : cru.schemaVersion;
                // The merge only fills absent keys and runs before normalizing; the file is
                // rewritten only when something was added or its schema differs.
                boolean faltava = mesclar(padrao, lido) | versaoArquivo != SCHEMA;
                valores = lido.normalizado();
                // Só reescreve quando preencheu buraco ou o schema era outro: mantém o arquivo intacto nas cargas sem mudança.
                if (faltava) Files.writeString(path, GSON.toJson(valores), StandardCharsets.UTF_8);
            } else {
                valores = padrao.normalizado();
                // On first run the JAR defaults are written out as the server file.
                Files.writeString(path, GSON.toJson(valores), StandardCharsets.UTF_8);
            }
        } catch (Exception quebrado) {
            // Covers I/O errors and the `IllegalArgumentException` from `deJson`. The broken file
            // is not overwritten.
            LOG.warn("[Linhagem] {} inválido ({}); usando o padrão", ARQUIVO, quebrado.toString());
            valores = padrao.normalizado();
            arquivoOk = false;
        }
        carregado = true;
        return arquivoOk;
    }

    /** Persiste a config atual. */
    public static synchronized void salvar() {
        try {
            Path path = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve(ARQUIVO);
            // `get()` may trigger a load from disk before writing.
            Files.writeString(path, GSON.toJson(get()), StandardCharsets.UTF_8);
        } catch (Exception ignorado) {
            // Persistência é best-effort: a config em memória já está correta.
        }
    }

    /** Padrão do JAR, parseado 1x: base do diff de ajustes. */
    private static volatile Valores padraoCache;

    public static Valores padraoDoJar() {
        Valores p = padraoCache;
        // There is no lock here, so concurrent first calls may each parse the JAR default; the
        // last assignment wins.
        if (p == null) padraoCache = p = padrao();
        return p;
    }

    /** Bitset de passivas DESLIGADAS da config ATUAL, 1 bit por global. */
    public static byte[] desligadas() {
        // Rounds up to whole bytes, e.g. TOTAL 100 needs 13 bytes. Global g sits in byte g>>3 at
        // bit g&7, so 10 is byte 1, bit 2.
        byte[] b = new byte[(LinhagemIds.TOTAL + 7) / 8];
        for (int g = 0; g < LinhagemIds.TOTAL; g++) {
            if (!habilitada(g)) b[g >> 3] |= (byte) (1 << (g & 7));
        }
        return b;
    }

    public static boolean desligada(byte[] desligadas, int global) {
        // A null array or an out-of-range id counts as not disabled.
        return desligadas != null && global >= 0 && (global >> 3) < desligadas.length
            && ((desligadas[global >> 3] >> (global & 7)) & 1) != 0;
    }

    /**
     * Nó cujo parâmetro foi AFINADO em relação ao JAR, com cada canal em separado: NaN = não mexeu.
     */
    public record Ajuste(int global, String param, double pve, double pvp) { }

    private static volatile List<Ajuste> ajustesCache = List.of();
    private static volatile int ajustesRevisao = -1;

    /**
     * Diferença entre a config ATUAL e o padrão do JAR, cacheada por {@link #revisao}.
     */
    public static List<Ajuste> ajustes() {
        // The revision is read once before computing. If the config changes mid-computation, the
        // result is tagged with the older revision and the next call recomputes.
        int r = revisao;
        if (ajustesRevisao == r) return ajustesCache;
        List<Ajuste> l = calcularAjustes(padraoDoJar(), get());
        ajustesCache = l;
        ajustesRevisao = r;
        return l;
    }

    /**
     * Compara cada par (nó, canal) da {@code atual} com o mesmo da {@code padrao}, registrando o valor
     * NOVO só onde difere. Limitado a 1024 entradas.
     */
    public static List<Ajuste> calcularAjustes(Valores padrao, Valores atual) {
        List<Ajuste> l = new ArrayList<>();
        // The 1024 cap is checked both here and in the inner loop.
        for (int g = 0; g < LinhagemIds.TOTAL && l.size() < 1024; g++) {
            String id = idDe(g);
            PassivaCfg a = atual.passivas.get(id);
            PassivaCfg p = padrao.passivas.get(id);
            // Nodes present only in the JAR default never produce an `Ajuste`.
            if (a == null) continue;
            // Union of keys from both channels, with `pve` keys first in insertion order.
            Set<String> chaves = new LinkedHashSet<>(a.pve.keySet());
            chaves.addAll(a.pvp.keySet());
            for (String k : chaves) {
                double pve = diferente(a.pve.get(k), p == null ? null : p.pve.get(k));
                double pvp = diferente(a.pvp.get(k), p == null ? null : p.pvp.get(k));
                if (Double.isNaN(pve) && Double.isNaN(pvp)) continue;
                l.add(new Ajuste(g, k, pve, pvp));
                if (l.size() >= 1024) break;
            }
        }
        // Returns an immutable list, so the cached value can be shared.
        return List.copyOf(l);
    }

    private static double diferente(Double atual, Double padrao) {
        // Absent or non-finite current values count as unchanged.
        if (atual == null || !Double.isFinite(atual)) return Double.NaN;
        // `Double.compare` treats -0.0 and 0.0 as different. Example: 1.5 vs 1.5 gives NaN; 2.0 vs
        // a missing default gives 2.0.
        return padrao != null && Double.compare(atual, padrao) == 0 ? Double.NaN : atual;
    }

    public static Valores padrao() {
        try (InputStream in = LinhagemConfig.class.getResourceAsStream(PADRAO)) {
            // A missing resource falls through to built-in defaults with an empty `passivas` map.
            if (in != null) {
                return deJson(new String(in.readAllBytes(), StandardCharsets.UTF_8)).normalizado();
            }
        } catch (Exception ignorado) {
            LOG.warn("[Linhagem] padrão {} ilegível: {}", PADRAO, ignorado.toString());
        }
        return new Valores().normalizado();
    }

    /** Parse de um JSON de parâmetros. Lança em JSON quebrado — quem carrega o arquivo do servidor captura e cai no padrão. */
    public static Valores deJson(String json) {
        try {
            Valores v = GSON.fromJson(json, Valores.class);
            // Gson returns null for empty input, which yields the built-in defaults.
            return (v == null ? new Valores() : v).normalizado();
        } catch (JsonSyntaxException e) {
            // Syntax errors are rethrown as `IllegalArgumentException` for the loader to catch.
            throw new IllegalArgumentException(e);
        }
    }

    /** Serializa os parâmetros. */
    public static String paraJson(Valores v) {
        return GSON.toJson(v);
    }

    /**
     * Mescla o padrão DENTRO do arquivo do servidor: nós/canais novos entram com o valor do jar, campo
     * apagado volta. {@code true} se algo faltava ou o schema era outro (o chamador regrava). Números que
     * o admin EDITOU nunca são tocados — só o que está ausente.
     */
    public static boolean mesclar(Valores padrao, Valores arquivo) {
        boolean faltava = arquivo.schemaVersion != SCHEMA;
        if (arquivo.passivas == null) arquivo.passivas = new LinkedHashMap<>();
        for (Map.Entry<String, PassivaCfg> e : padrao.passivas.entrySet()) {
            PassivaCfg meu = arquivo.passivas.get(e.getKey());
            if (meu == null) {
                // Fresh maps keep later edits to the server config from altering the default
                // object.
                PassivaCfg copia = new PassivaCfg();
                copia.enabled = e.getValue().enabled;
                copia.pve.putAll(e.getValue().pve);
                copia.pvp.putAll(e.getValue().pvp);
                arquivo.passivas.put(e.getKey(), copia);
                faltava = true;
                continue;
            }
            if (meu.pve == null) meu.pve = new LinkedHashMap<>();
            if (meu.pvp == null) meu.pvp = new LinkedHashMap<>();
            for (Map.Entry<String, Double> p : e.getValue().pve.entrySet()) {
                // Values are never null after normalizing, so a null from `putIfAbsent` means the
                // key was missing.
                if (meu.pve.putIfAbsent(p.getKey(), p.getValue()) == null) faltava = true;
            }
            for (Map.Entry<String, Double> p : e.getValue().pvp.entrySet()) {
                if (meu.pvp.putIfAbsent(p.getKey(), p.getValue()) == null) faltava = true;
            }
        }
        return faltava;
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    private static double finito(double v, double padrao, double min, double max) {
        // Non-finite input returns `padrao` as given, without clamping.
        return Double.isFinite(v) ? Math.max(min, Math.min(max, v)) : padrao;
    }
}
