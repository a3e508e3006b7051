/*
 * Holds the ambience settings as a Gson-mapped object and keeps one current instance, exposed
 * through get. carregar reads the JSON file and falls back to defaults when it is missing, empty
 * or unreadable. It then normalizes every value and replaces the current instance, and salvar
 * writes that instance back through a temporary file. normalizar clamps ranges, replaces nulls and
 * non-finite numbers, and runs the version-2 migration. The migration's transient fields let
 * serializar keep writing the file's original pause and version until the migrated pause is
 * replaced.
 */
package com.dragonminez.champions.ambiente.servidor;

import com.dragonminez.champions.ambiente.comum.NatalEstado;
import com.dragonminez.champions.ambiente.comum.NatalMusicaCalc;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/** Configuração do Ambiente, guardada em {@code config/dragonminez/evento_ambiente.json}. */
public final class AmbienteConfig {

    static final Logger LOG = LogUtils.getLogger();

    /**
     * Output is indented, and with HTML escaping off, characters such as <, > and & in themes and
     * titles are written as-is rather than as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Starts as defaults and is replaced as a whole by carregar, so anyone holding an older
     * reference keeps the previous values.
     */
    private static AmbienteConfig atual = new AmbienteConfig();

    /** Versão do arquivo; migrações de valores padrão sobem o valor. */
    public int versao = 2;
    // Pausa e versão que o arquivo trazia antes da migração, guardadas só em memória para que
    // serializar() as escreva de volta enquanto a pausa migrada não for alterada.
    private transient double[] pausaDoArquivo;
    /**
     * Marks the exact array put in place by the migration; serializar compares by reference, so
     * only assigning a different array counts as a change.
     */
    private transient double[] pausaMigrada;
    private transient int versaoDoArquivo;

    public boolean ativo = true;
    /** Temas por região: id da região → tema. */
    public Map<String, String> regioes = new LinkedHashMap<>();
    /** Tema global; vazio = nenhum. */
    public String global = "";
    /** Dimensões onde o tema global vale. */
    public List<String> globalDimensoes = new ArrayList<>(List.of("minecraft:overworld"));
    /**
     * Clamped by normalizar: intensidade to 0–1, luaElev to 5–80, fadeSegundos to 0.2–20 and
     * intervaloTicks to 2–100; luaYaw is only checked for being finite.
     */
    public double intensidade = 1.0;
    public double luaYaw = 150.0;
    public double luaElev = 30.0;
    public double fadeSegundos = 3.0;
    public int intervaloTicks = 10;
    public Contador contador = new Contador();
    public NatalEstado natal = new NatalEstado();
    public Placa amanhecer = new Placa();

    public static final class Placa {
        public boolean ativo = true;
        /** Data anunciada, em epoch-millis UTC. */
        public long dataAnunciadaMs = 1_795_208_400_000L;
        /** Adiamento máximo, em horas. */
        public double adiadoMaxHoras = 72.0;
        /** Posição relativa. */
        public double relX = 0, relY = 9.8, relZ = -50.0;
        /** Se verdadeiro, a placa fica fixa no mundo em x/y/z. */
        public boolean absoluta = false;
        public String dimensao = "";
        public double x = 0, y = 0, z = 0;
        /**
         * Clamped to 0.25–3, narrower than the counter's 0.25–6.
         */
        public double escala = 1.0;
    }

    public static final class Contador {
        public boolean ativo = false;
        public String tema = "halloween";
        public String titulo = "";
        public String dimensao = "minecraft:overworld";
        public double x = 0.5, y = 110.0, z = 0.5;
        public double escala = 1.0;
        /** Rotação em graus; null = sem rotação definida. */
        public Double yaw = null;
        /** Alvo da contagem, em epoch-millis. */
        public long alvoMs = 0L;
        /** Fuso usado pela contagem (ZoneId). */
        public String fuso = "America/Sao_Paulo";
        /** Fonte: "auto", "show" ou "propria". */
        public String fonte = "auto";
        /**
         * Clamped to 5–3600 by normalizar.
         */
        public int posZeroSegundos = 90;
        // Marcos em segundos restantes.
        public List<Integer> marcos = new ArrayList<>(List.of(
                86400, 21600, 3600, 1800, 600, 300, 120, 60, 30, 10));
        public long zeroDisparadoPara = 0L;
    }

    public static AmbienteConfig get() {
        return atual;
    }

    /**
     * Resolved on each call from Forge's config directory.
     */
    public static Path arquivo() {
        return FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("evento_ambiente.json");
    }

    /**
     * Shares the class lock with salvar and serializar. A read or parse failure is logged, and the
     * bad file is copied to a .ruim sibling on a best-effort basis; the file itself stays in place
     * and is not overwritten here.
     */
    public static synchronized AmbienteConfig carregar() {
        Path path = arquivo();
        AmbienteConfig lido = null;
        try {
            if (Files.exists(path)) {
                // Gson yields null for an empty file, which falls through to defaults below.
                lido = GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), AmbienteConfig.class);
            }
        } catch (RuntimeException | IOException e) {
            LOG.error("[Ambiente] {} is unreadable: defaults kept, the file goes to .ruim", path, e);
            try {
                Files.copy(path, path.resolveSibling(path.getFileName() + ".ruim"),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ignorada) {
            }
        }
        if (lido == null) {
            lido = new AmbienteConfig();
        }
        // Normalization runs before the instance is published, so get never returns raw, unclamped
        // values.
        lido.normalizar();
        atual = lido;
        // Saved only after atual is set, because salvar serializes atual rather than this local;
        // only a missing file triggers this initial save.
        if (!Files.exists(path)) {
            salvar();
        }
        return lido;
    }

    /**
     * Writes a .tmp sibling and moves it over the target atomically. If any step throws an
     * IOException, including a file system without atomic moves, it retries with a direct write
     * and only logs if that also fails.
     */
    public static synchronized void salvar() {
        Path path = arquivo();
        try {
            Files.createDirectories(path.getParent());
            Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
            Files.writeString(tmp, serializar(), StandardCharsets.UTF_8);
            Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            try {
                Files.writeString(path, serializar(), StandardCharsets.UTF_8);
            } catch (IOException ignorada) {
                LOG.error("[Ambiente] cannot write {}", path, ignorada);
            }
        }
    }

    /** JSON da config; enquanto a pausa migrada não mudou, escreve a pausa e a versão lidas do arquivo. */
    private static synchronized String serializar() {
        AmbienteConfig cfg = atual;
        // Plain JSON is written when no migration happened or when the migrated array has since
        // been replaced.
        if (cfg.pausaMigrada == null || cfg.natal == null || cfg.natal.som == null
                || cfg.natal.som.pausaEntreVoltas != cfg.pausaMigrada) {
            return GSON.toJson(cfg);
        }
        double[] relida = cfg.natal.som.pausaEntreVoltas;
        int versaoRelida = cfg.versao;
        // Temporarily swaps in the file's values. For example, a version-1 file with the old pause
        // is written back as version 1 with that pause, while the finally block restores {0, 0}
        // and version 2 in memory, even if Gson throws.
        cfg.natal.som.pausaEntreVoltas = cfg.pausaDoArquivo;
        cfg.versao = cfg.versaoDoArquivo;
        try {
            return GSON.toJson(cfg);
        } finally {
            cfg.natal.som.pausaEntreVoltas = relida;
            cfg.versao = versaoRelida;
        }
    }

    /**
     * Gson can leave fields null, NaN or out of range. Each NaN check comes before its clamp
     * because Math.min and Math.max return NaN when given NaN.
     */
    void normalizar() {
        if (regioes == null) regioes = new LinkedHashMap<>();
        Map<String, String> limpo = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : regioes.entrySet()) {
            if (e.getKey() == null || e.getValue() == null) continue;
            // Keys are trimmed and lower-cased. If two keys collide, e.g. "Spawn " and "spawn",
            // the later entry's value wins.
            limpo.put(e.getKey().trim().toLowerCase(Locale.ROOT), e.getValue().trim());
        }
        regioes = limpo;
        if (global == null) global = "";
        if (globalDimensoes == null) globalDimensoes = new ArrayList<>();
        if (!Double.isFinite(intensidade)) intensidade = 1.0;
        intensidade = Math.max(0.0, Math.min(1.0, intensidade));
        if (!Double.isFinite(luaYaw)) luaYaw = 150.0;
        if (!Double.isFinite(luaElev)) luaElev = 30.0;
        luaElev = Math.max(5.0, Math.min(80.0, luaElev));
        if (!Double.isFinite(fadeSegundos)) fadeSegundos = 3.0;
        fadeSegundos = Math.max(0.2, Math.min(20.0, fadeSegundos));
        intervaloTicks = Math.max(2, Math.min(100, intervaloTicks));
        if (contador == null) contador = new Contador();
        Contador c = contador;
        if (c.tema == null || c.tema.isBlank()) c.tema = "halloween";
        if (c.titulo == null) c.titulo = "";
        if (c.dimensao == null || c.dimensao.isBlank()) c.dimensao = "minecraft:overworld";
        if (!Double.isFinite(c.x) || !Double.isFinite(c.y) || !Double.isFinite(c.z)) {
            c.x = 0.5;
            c.y = 110.0;
            c.z = 0.5;
        }
        if (!Double.isFinite(c.escala)) c.escala = 1.0;
        c.escala = Math.max(0.25, Math.min(6.0, c.escala));
        // A non-finite yaw means no rotation rather than a default angle.
        if (c.yaw != null && !Double.isFinite(c.yaw)) c.yaw = null;
        if (c.fuso == null || c.fuso.isBlank()) c.fuso = "America/Sao_Paulo";
        // Compared case-sensitively; any other value, such as "Show", falls back to auto.
        if (c.fonte == null || (!c.fonte.equals("auto") && !c.fonte.equals("show")
                && !c.fonte.equals("propria"))) c.fonte = "auto";
        c.posZeroSegundos = Math.max(5, Math.min(3600, c.posZeroSegundos));
        if (c.marcos == null) c.marcos = new ArrayList<>();
        // Nulls and non-positive seconds are dropped; order and duplicates are kept.
        c.marcos.removeIf(m -> m == null || m <= 0);
        if (natal == null) natal = new NatalEstado();
        // Runs before the migration, so the migration reads the normalized sound settings.
        natal.normalizar();
        // Migração v2: a pausa padrão antiga entre voltas vira voltas coladas; a pausa lida
        // e a versão do arquivo ficam guardadas em memória para serializar().
        if (versao < 2) {
            // Only a pause that matches the old default is replaced. The version is raised to 2
            // either way, so a pre-2 file is migrated once per load.
            if (NatalMusicaCalc.pausaAntiga(natal.som.pausaEntreVoltas)) {
                pausaDoArquivo = natal.som.pausaEntreVoltas;
                versaoDoArquivo = versao;
                natal.som.pausaEntreVoltas = new double[]{0, 0};
                // Recorded after the assignment so serializar can recognise this exact array.
                pausaMigrada = natal.som.pausaEntreVoltas;
                LOG.info("[Natal] a pausa padrão antiga entre as voltas da valsa (20–45 s) virou "
                        + "voltas coladas (a música não para); /natalambiente som pausa <min> <max> muda");
            }
            versao = 2;
        }
        if (amanhecer == null) amanhecer = new Placa();
        if (amanhecer.dimensao == null) amanhecer.dimensao = "";
        if (!Double.isFinite(amanhecer.escala)) amanhecer.escala = 1.0;
        amanhecer.escala = Math.max(0.25, Math.min(3.0, amanhecer.escala));
        // A negative or non-finite delay resets to 72 hours; there is no upper bound.
        if (!Double.isFinite(amanhecer.adiadoMaxHoras) || amanhecer.adiadoMaxHoras < 0) amanhecer.adiadoMaxHoras = 72.0;
        // All three relative offsets are reset together if any one of them is non-finite.
        if (!Double.isFinite(amanhecer.relX) || !Double.isFinite(amanhecer.relY)
                || !Double.isFinite(amanhecer.relZ)) {
            amanhecer.relX = 0;
            amanhecer.relY = 9.8;
            amanhecer.relZ = -50.0;
        }
        // Non-finite absolute coordinates are not reset; instead the sign falls back to relative
        // placement.
        if (!Double.isFinite(amanhecer.x) || !Double.isFinite(amanhecer.y) || !Double.isFinite(amanhecer.z)) {
            amanhecer.absoluta = false;
        }
    }
}
