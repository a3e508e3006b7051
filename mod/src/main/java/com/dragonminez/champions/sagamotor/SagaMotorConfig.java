package com.dragonminez.champions.sagamotor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Configuracao de comportamento do motor 15,
 * {@code config/dragonminez/saga_motor.json}.
 *
 * <p>Toda leitura e defensiva: a ausencia, ou um valor invalido, cai no padrao
 * dos metodos. {@code /dmzsagamotor recarregar} rele o arquivo; o
 * {@code /dmzsagamotor info} lista o estado vigente.
 *
 * <p>A propriedade {@code dragonminez.champions.sagamotor=false} desliga o
 * motor inteiro e prevalece sobre o arquivo.
 */
public final class SagaMotorConfig {
    /**
     * Propriedade de JVM que desliga o motor inteiro quando vale {@code "false"}.
     */
    public static final String PROPRIEDADE = "dragonminez.champions.sagamotor";

    /**
     * The whole object is swapped on reload, and volatile makes the new one visible to other
     * threads.
     */
    private static volatile JsonObject dados = new JsonObject();
    /**
     * recarregar sets this before reading, so a failed read falls back to defaults once instead of
     * being retried on every getter call.
     */
    private static volatile boolean lido;

    private SagaMotorConfig() {
    }

    public static Path arquivo() {
        return FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("saga_motor.json");
    }

    /**
     * {@code false} desliga o motor inteiro.
     */
    public static boolean ativo() {
        garantir();
        String propriedade = System.getProperty(PROPRIEDADE);
        // Only "false", in any case and with surrounding spaces, overrides the file; any other
        // value leaves the decision to the file.
        if (propriedade != null && "false".equalsIgnoreCase(propriedade.trim())) {
            return false;
        }
        return b("ativo", true);
    }

    public static boolean interesse() {
        return ativo() && b("interesse", true);
    }

    public static boolean arena() {
        return ativo() && b("arena", true);
    }

    public static boolean escolhas() {
        return ativo() && b("escolhas", true);
    }

    public static boolean textoPorRaca() {
        return ativo() && b("textoPorRaca", true);
    }

    public static boolean canalizar() {
        return ativo() && b("canalizar", true);
    }

    public static boolean usarDom() {
        return ativo() && b("usarDom", true);
    }

    public static boolean miraCai() {
        return ativo() && b("miraCai", true);
    }

    public static boolean rebobinar() {
        return ativo() && b("rebobinar", true);
    }

    public static boolean hakai() {
        return ativo() && b("hakai", true);
    }

    public static boolean pressao() {
        return ativo() && b("pressao", true);
    }

    public static boolean palcos() {
        return ativo() && b("palcos", true);
    }

    public static boolean choque() {
        return ativo() && b("choque", true);
    }

    /**
     * Gate do canalizar-em-area: a chave de JVM, se desligada, prevalece sobre o arquivo.
     */
    public static boolean canalArea() {
        garantir();
        // These four gates and the canal ranges do not check ativo(), so they keep working with
        // the master switch off.
        return !desligadoPorJvm("dragonminez.champions.canal.area") && b("canalArea", true);
    }

    /**
     * Janela do canal, em blocos abaixo e acima (0 a 64).
     */
    public static double canalAbaixo() {
        garantir();
        // Out-of-range values are clamped, not rejected: 100 becomes 64 and -3 becomes 0.
        return Math.max(0.0, Math.min(64.0, d("canalAbaixo", 2.0)));
    }

    public static double canalAcima() {
        garantir();
        return Math.max(0.0, Math.min(64.0, d("canalAcima", 5.0)));
    }

    /**
     * Gate dos avisos do canal.
     */
    public static boolean canalAvisos() {
        garantir();
        return !desligadoPorJvm("dragonminez.champions.canal.avisos") && b("canalAvisos", true);
    }

    /**
     * Raio do aviso do canal (4 a 128).
     */
    public static double canalAvisoRaio() {
        garantir();
        return Math.max(4.0, Math.min(128.0, d("canalAvisoRaio", 24.0)));
    }

    public static boolean prenderNpcs() {
        garantir();
        return !desligadoPorJvm("dragonminez.champions.npcs.prenderAltura") && b("prenderNpcs", true);
    }

    public static boolean avisoNaoIniciada() {
        garantir();
        return !desligadoPorJvm("dragonminez.champions.missoes.avisoNaoIniciada") && b("avisoNaoIniciada", true);
    }

    public static boolean autoIniciarConversa() {
        garantir();
        return b("autoIniciarConversa", false);
    }

    private static boolean desligadoPorJvm(String chave) {
        String valor = System.getProperty(chave);
        return valor != null && "false".equalsIgnoreCase(valor.trim());
    }

    /**
     * Prazo da micro-escolha, em ms (default 60s; entre 5s e 600s).
     */
    public static long escolhaPrazoMs() {
        // Seconds in the file, milliseconds out: 2.5 becomes 5000 and 900 becomes 600000.
        return (long) (Math.max(5.0, Math.min(600.0, d("escolhaPrazoS", 60.0))) * 1000.0);
    }

    /**
     * Intervalo de envio do estado de interesse, em ms (default 250; entre 100 e 2000).
     */
    public static long interesseEnvioMs() {
        // Fractions are truncated after clamping: 99 becomes 100 and 250.7 becomes 250.
        return (long) Math.max(100.0, Math.min(2000.0, d("interesseEnvioMs", 250.0)));
    }

    /**
     * Objeto {@code interesse_regras} do arquivo, ou {@code null} se ausente.
     */
    public static JsonObject regrasInteresse() {
        garantir();
        JsonElement e = dados.get("interesse_regras");
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    private static void garantir() {
        if (!lido) {
            recarregar();
        }
    }

    /**
     * Relê o arquivo do disco (ou padroes se ausente/invalido).
     */
    public static synchronized String recarregar() {
        lido = true;
        Path arq;
        try {
            arq = arquivo();
        } catch (RuntimeException | LinkageError semFml) {
            // Sem FML: padroes de codigo.
            dados = new JsonObject();
            return "sem FML: padroes";
        }
        if (!Files.isRegularFile(arq)) {
            dados = new JsonObject();
            return "sem " + arq.getFileName() + ": padroes";
        }
        try (Reader r = Files.newBufferedReader(arq, StandardCharsets.UTF_8)) {
            JsonElement raiz = JsonParser.parseReader(r);
            // A top-level array or primitive gives defaults but is still reported as read.
            dados = raiz.isJsonObject() ? raiz.getAsJsonObject() : new JsonObject();
            return "lido " + arq;
        } catch (Exception ruim) {
            LogUtils.getLogger().warn("[DMZ saga_motor] {} ilegivel ({}), usando os padroes", arq, ruim.toString());
            dados = new JsonObject();
            return "ilegivel: padroes";
        }
    }

    /**
     * Marks the data as loaded so garantir will not replace it with the file; null clears to
     * defaults.
     */
    public static void definir(JsonObject objeto) {
        dados = objeto == null ? new JsonObject() : objeto;
        lido = true;
    }

    /**
     * Bool com padrao: ausente/invalido vale {@code padrao}.
     */
    private static boolean b(String chave, boolean padrao) {
        // A primitive that is not a boolean does not fall back: a string or number other than true
        // reads as false.
        JsonElement e = dados.get(chave);
        try {
            return e != null && e.isJsonPrimitive() ? e.getAsBoolean() : padrao;
        } catch (RuntimeException invalido) {
            return padrao;
        }
    }

    private static double d(String chave, double padrao) {
        JsonElement e = dados.get(chave);
        try {
            // A non-numeric string throws and yields padrao; JSON null is not a primitive and also
            // yields padrao.
            return e != null && e.isJsonPrimitive() ? e.getAsDouble() : padrao;
        } catch (RuntimeException invalido) {
            return padrao;
        }
    }
}
