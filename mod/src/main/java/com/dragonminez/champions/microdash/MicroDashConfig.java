/*
 * Keeps the micro-dash tuning values in a pretty-printed Gson JSON file under the dragonminez
 * folder of the Forge config directory, and in one process-wide volatile snapshot. get loads
 * lazily on first use. carregar reads and normalises the file, rewrites it when its canonical form
 * differs, and falls back to defaults when reading or parsing throws. usar installs a normalised
 * copy of values supplied in code, and salvar writes the current snapshot back. Every Valores that
 * leaves deJson or usar has passed through normalizado, which migrates old schema values and
 * clamps the numeric fields.
 */
package com.dragonminez.champions.microdash;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

public final class MicroDashConfig {

    /**
     * Files stored with a schemaVersion below this value have their duration and distance migrated
     * by normalizado; new Valores start at this value, so they skip migration.
     */
    public static final int SCHEMA = 3;
    public static final String ARQUIVO = "champions_micro_dash.json";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    public static final class Valores {

        public int schemaVersion = SCHEMA;

        public boolean ativo = true;
        public boolean soEmCombate = false;
        public double combateJanelaS = 8.0;

        public String recurso = "VIGOR";
        public double custoBase = 6.0;
        public double custoEscalaPorElo = 0.35;

        public int cadeiaBase = 2;
        public int cadeiaPorNivel = 1;
        public int recargaCadeiaMs = 900;
        public int janelaCadeiaMs = 450;
        public int intervaloMinMs = 150;

        public double distancia = 4.6;
        public double distanciaPorNivel = 0.08;
        public int duracaoTicks = 4;
        public int curvaExpoente = 4;

        public String modoCadeia = "SPAM";
        public String formaPasso = "TELEPORTE";

        public double invisivelDeTicks = 1.0;
        public double invisivelAteTicks = 3.2;

        public double custoLivre = 4.0;
        public double custoExtraEscala = 0.6;
        public String custoExtraModo = "ABSOLUTO";
        public double custoExtraPct = 0.06;

        public boolean iframesAlemDoLivre = false;

        public int perfeitoReembolsoIntervaloMs = 1200;

        public boolean noVoo = true;
        public boolean noVooBusca = false;
        public boolean neutroRecua = true;

        public double momento = 0.35;

        public boolean noChao = true;
        public boolean noAr = true;

        public boolean iframes = true;
        public int iframeInicioMs = 0;
        public int iframeMs = 160;

        public boolean perfeito = true;
        public int perfeitoMs = 100;
        public double perfeitoReembolsoKiPct = 0.1;
        public boolean perfeitoSlowMo = true;

        public int baldeCapacidade = 6;
        public double baldePorSegundo = 8.0;

        public Valores normalizado() {
            // Migrations replace only an exact older value, so other user choices survive: a
            // schema-1 file with duracaoTicks 6 gets 4, while 7 is kept and then only clamped.
            if (schemaVersion < 2 && duracaoTicks == 6) duracaoTicks = 4;
            if (schemaVersion < 3 && Math.abs(distancia - 3.2) < 1.0E-9) distancia = 4.6;
            // Set after the migrations so that a rewritten file records the current schema and is
            // not migrated again.
            schemaVersion = SCHEMA;

            // A null or misspelt value falls back to the default choice, because equalsIgnoreCase
            // returns false for null.
            modoCadeia = "CADEIA".equalsIgnoreCase(modoCadeia) ? "CADEIA" : "SPAM";
            formaPasso = "DESLIZE".equalsIgnoreCase(formaPasso) ? "DESLIZE" : "TELEPORTE";

            invisivelDeTicks = faixa(invisivelDeTicks, 0.0, 6.0, 1.0);
            // The lower bound here is the already clamped invisivelDeTicks, so the range never
            // ends before it starts: De 5 with Ate 2 yields Ate 5.
            invisivelAteTicks = faixa(invisivelAteTicks, invisivelDeTicks, 8.0, 3.2);

            custoLivre = faixa(custoLivre, 0.0, 1000.0, 4.0);
            custoExtraEscala = faixa(custoExtraEscala, 0.0, 3.0, 0.6);
            custoExtraModo = "PERCENTUAL".equalsIgnoreCase(custoExtraModo) ? "PERCENTUAL" : "ABSOLUTO";
            custoExtraPct = faixa(custoExtraPct, 0.0, 1.0, 0.06);

            perfeitoReembolsoIntervaloMs = (int) faixa(perfeitoReembolsoIntervaloMs, 0.0, 10000.0, 1200.0);

            curvaExpoente = (int) faixa(curvaExpoente, 2.0, 6.0, 4.0);
            recurso = "KI".equalsIgnoreCase(recurso) ? "KI" : "VIGOR";
            combateJanelaS = faixa(combateJanelaS, 1.0, 60.0, 8.0);
            custoBase = faixa(custoBase, 0.0, 1000.0, 6.0);
            custoEscalaPorElo = faixa(custoEscalaPorElo, 0.0, 3.0, 0.35);
            cadeiaBase = (int) faixa(cadeiaBase, 1.0, 8.0, 2.0);
            cadeiaPorNivel = (int) faixa(cadeiaPorNivel, 0.0, 4.0, 1.0);
            recargaCadeiaMs = (int) faixa(recargaCadeiaMs, 0.0, 10000.0, 900.0);
            janelaCadeiaMs = (int) faixa(janelaCadeiaMs, 100.0, 3000.0, 450.0);
            intervaloMinMs = (int) faixa(intervaloMinMs, 50.0, 1000.0, 150.0);
            distancia = faixa(distancia, 0.5, 8.0, 4.6);
            distanciaPorNivel = faixa(distanciaPorNivel, 0.0, 0.5, 0.08);
            duracaoTicks = (int) faixa(duracaoTicks, 3.0, 12.0, 4.0);
            momento = faixa(momento, 0.0, 0.9, 0.35);
            iframeInicioMs = (int) faixa(iframeInicioMs, 0.0, 500.0, 0.0);
            iframeMs = (int) faixa(iframeMs, 0.0, 600.0, 160.0);
            perfeitoMs = (int) faixa(perfeitoMs, 0.0, 400.0, 100.0);
            perfeitoReembolsoKiPct = faixa(perfeitoReembolsoKiPct, 0.0, 1.0, 0.1);
            baldeCapacidade = (int) faixa(baldeCapacidade, 2.0, 40.0, 6.0);
            baldePorSegundo = faixa(baldePorSegundo, 1.0, 40.0, 8.0);
            return this;
        }

        /**
         * Makes a deep copy by a JSON round trip, so the result is normalised and shares no
         * objects with this one.
         */
        public Valores copia() { return deJson(GSON.toJson(this)); }

        public boolean teleporte() { return "TELEPORTE".equals(formaPasso); }

        public boolean spam() { return "SPAM".equals(modoCadeia); }

        public boolean usaKi() { return "KI".equals(recurso); }
    }

    private static final class Log {
        static final Logger L = LogUtils.getLogger();
    }

    /**
     * get hands out this object itself, not a copy, and load or usar replaces it as a whole
     * reference.
     */
    private static volatile Valores valores = new Valores().normalizado();
    /**
     * Stays false until carregar or usar runs. get checks it without locking, so two threads may
     * both call carregar, which is synchronized and then simply loads twice.
     */
    private static volatile boolean carregado;

    private MicroDashConfig() {}

    /**
     * Clamps v into [min, max] and maps NaN or infinity to padrao, which is returned unclamped:
     * faixa(20, 3, 12, 4) is 12, and faixa(NaN, 3, 12, 4) is 4.
     */
    static double faixa(double v, double min, double max, double padrao) {
        if (!Double.isFinite(v)) return padrao;
        return Math.max(min, Math.min(max, v));
    }

    public static Valores get() {
        if (!carregado) carregar();
        return valores;
    }

    public static void usar(Valores v) {
        // A null argument resets to defaults; otherwise a copy is stored, so later edits to the
        // caller's object never reach the shared snapshot.
        valores = (v == null ? new Valores() : v.copia()).normalizado();
        carregado = true;
    }

    public static synchronized void carregar() {
        Path path;
        try {
            path = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve(ARQUIVO);
        } catch (RuntimeException semFml) {
            valores = new Valores().normalizado();
            carregado = true;
            return;
        }
        try {
            Files.createDirectories(path.getParent());
            if (Files.exists(path)) {
                String json = Files.readString(path, StandardCharsets.UTF_8);
                Valores lido = deJson(json);
                valores = lido;
                // The file is rewritten only when the normalised, pretty-printed form differs from
                // the file text after CRLF becomes LF and outer whitespace is trimmed. A canonical
                // file is left untouched, while clamped or migrated values get persisted.
                if (!GSON.toJson(lido).equals(json.replace("\r\n", "\n").trim())) {
                    Files.writeString(path, GSON.toJson(lido), StandardCharsets.UTF_8);
                }
            } else {
                valores = new Valores().normalizado();
                Files.writeString(path, GSON.toJson(valores), StandardCharsets.UTF_8);
            }
        } catch (Exception quebrado) {
            // The unreadable file stays on disk unchanged; only the in-memory snapshot reverts to
            // defaults.
            Log.L.warn("[MicroDash] {} invalid ({}); using the defaults", ARQUIVO, quebrado.toString());
            valores = new Valores().normalizado();
        }
        carregado = true;
    }

    public static synchronized void salvar() {
        try {
            Path path = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve(ARQUIVO);
            Files.createDirectories(path.getParent());
            // get may first trigger carregar, so saving before any load writes the loaded or
            // default values.
            Files.writeString(path, GSON.toJson(get()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.L.warn("[MicroDash] could not write {}: {}", ARQUIVO, e.toString());
        }
    }

    public static Valores deJson(String json) {
        // Null or blank text, and JSON that Gson maps to null such as the literal null, yield
        // defaults; parse exceptions propagate to the caller.
        Valores v = (json == null || json.isBlank()) ? null : GSON.fromJson(json, Valores.class);
        return (v == null ? new Valores() : v).normalizado();
    }

    /**
     * Null means the current snapshot.
     */
    public static String json(Valores v) { return GSON.toJson(v == null ? get() : v); }
}
