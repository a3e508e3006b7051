package com.dragonminez.champions.cosmos;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.regex.Pattern;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * Switch for the protection of the mirrored strip, read from a JSON file in the config folder
 * ({@code "protegida": true} by default) and re-read when the file's modification time changes.
 */
public final class FaixaEspelhadaConfig {

    static final String ARQUIVO = "faixa_espelhada.json";

    static final String LOG = "[FAIXA-ESPELHADA]";

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Used only for text that does not parse. It matches "protegida": false anywhere in the text,
     * with any whitespace around the colon.
     */
    private static final Pattern DESLIGADA =
            Pattern.compile("\"protegida\"\\s*:\\s*false");

    /**
     * Protected until a read turns it off.
     */
    private static volatile boolean protegida = true;

    /** Modification time of the last file looked at. null = there was no file. */
    private static volatile FileTime lido;

    /** There was an attempt to read it: even if the result was "uses the default", it is not the first time. */
    private static volatile boolean leuAlgumaVez;

    /**
     * Deadline in the caller's nanosecond clock. It is ignored until olhou is set by the first
     * look.
     */
    private static volatile long proximaOlhada;
    private static volatile boolean olhou;

    /** Set by {@link #usar}: file changes no longer move the value. */
    private static volatile boolean fixo;
    /**
     * When null, the Forge config folder (dragonminez subfolder) is used.
     */
    private static volatile Path pasta;

    private FaixaEspelhadaConfig() {
    }

    /** Full protection unless the file turns it off. */
    public static boolean protegida() {
        return protegida;
    }

    static void usar(boolean valor) {
        // carregar itself does not check fixo, so a direct call to it still overwrites a pinned
        // value.
        protegida = valor;
        fixo = true;
    }

    /**
     * Points the switch at another folder and resets the reading state, including a pinned value.
     */
    static void usarPasta(Path novaPasta) {
        pasta = novaPasta;
        lido = null;
        leuAlgumaVez = false;
        olhou = false;
        fixo = false;
    }

    static Path arquivo() {
        Path dir = pasta;
        if (dir == null) {
            try {
                dir = FMLPaths.CONFIGDIR.get()
                        .resolve("dragonminez");
            } catch (RuntimeException | LinkageError semForge) {
                dir = Path.of("config", "dragonminez");
            }
        }
        return dir.resolve(ARQUIVO);
    }

    /**
     * Parses the file text. The only valid forms are an object WITHOUT "protegida" (= the default,
     * true) or with a boolean; anything else throws.
     */
    static boolean ler(String texto) {
        // null becomes empty text, which is not an object, so it is refused like any other bad
        // text.
        JsonElement raiz = JsonParser.parseString(texto == null ? "" : texto);
        if (!raiz.isJsonObject()) {
            throw new IllegalArgumentException(
                    "o arquivo precisa ser um objeto JSON: {\"protegida\": true}");
        }
        JsonObject objeto = raiz.getAsJsonObject();
        if (!objeto.has("protegida")) {
            return true;
        }
        JsonElement valor = objeto.get("protegida");
        // A string such as "true" is refused. Only a JSON boolean is accepted.
        if (!valor.isJsonPrimitive() || !valor.getAsJsonPrimitive().isBoolean()) {
            throw new IllegalArgumentException("\"protegida\" precisa ser true ou false");
        }
        return valor.getAsBoolean();
    }

    /**
     * For a file that cannot be parsed: stays protected unless the text sets {@code "protegida"} to false.
     */
    static boolean protegidaDeArquivoTorto(String texto) {
        return texto == null || !DESLIGADA.matcher(texto).find();
    }

    /**
     * Reads without ever throwing at the caller. Returns an empty string on success, otherwise the
     * reason the file was refused. A refused file on the first read falls back to
     * {@link #protegidaDeArquivoTorto}; later refusals keep the current value.
     */
    static synchronized String carregar() {
        Path path = arquivo();
        boolean primeira = !leuAlgumaVez;
        String texto = null;
        try {
            if (!Files.exists(path)) {
                mudar(true, "sem arquivo: o padr\u00e3o", primeira);
                // Remembering that there was no file makes talvezRecarregar reload as soon as one
                // appears.
                lido = null;
                leuAlgumaVez = true;
                return "";
            }
            // The time is taken before the text. If the file changes between the two calls, the
            // stored time is older, so the next look reloads it.
            FileTime modificado = Files.getLastModifiedTime(path);
            texto = Files.readString(path, StandardCharsets.UTF_8);
            boolean valor = ler(texto);
            lido = modificado;
            leuAlgumaVez = true;
            mudar(valor, path.toString(), primeira);
            return "";
        } catch (Exception erro) {
            try {
                // A broken file's time is remembered too, so it is not parsed again every look;
                // only a new edit triggers another attempt.
                lido = Files.getLastModifiedTime(path);
            } catch (Exception ilegivel) {
                // modification time unavailable: lido stays as it was
            }
            // Some exceptions carry no message.
            String motivo = erro.getMessage() == null ? erro.toString() : erro.getMessage();
            if (primeira) {
                // only the first read falls back; later failures keep the previous value
                protegida = protegidaDeArquivoTorto(texto);
                leuAlgumaVez = true;
            }
            LOGGER.warn("{} {} recusado ({}): {} \u2014 fica {}",
                    LOG, path, motivo, primeira ? "no boot" : "fica o anterior",
                    protegida ? "PROTEGIDA" : "DESLIGADA (o texto diz \"protegida\": false)");
            return motivo;
        }
    }

    private static void mudar(boolean novo, String origem, boolean primeira) {
        boolean antes = protegida;
        protegida = novo;
        // logs only on the first read or when the value changes
        if (primeira || antes != novo) {
            LOGGER.info("{} faixa espelhada {} ({})", LOG,
                    novo ? "PROTEGIDA" : "DESLIGADA (comportamento antigo)", origem);
        }
    }

    /** Minimum time between two looks at the file. */
    private static final long INTERVALO_NANOS = 2_000_000_000L;

    /**
     * Looks at the file at most once per {@link #INTERVALO_NANOS} and reloads it when its modification
     * time changed, or when it was never read. Does nothing once the value is pinned.
     */
    static void talvezRecarregar(long agora) {
        // Comparing by subtraction stays correct when the clock wraps. With proximaOlhada =
        // Long.MAX_VALUE and agora one step past it, the difference is 1 and the look goes ahead.
        if (fixo || (olhou && agora - proximaOlhada < 0L)) {
            return;
        }
        olhou = true;
        proximaOlhada = agora + INTERVALO_NANOS;
        Path path = arquivo();
        try {
            FileTime agoraModificado = Files.exists(path)
                    ? Files.getLastModifiedTime(path) : null;
            FileTime memoria = lido;
            // Reloads when the file was never read, when a remembered file disappeared, or when
            // the modification time differs from the last one read.
            if (!leuAlgumaVez || (agoraModificado == null
                    ? memoria != null : !agoraModificado.equals(memoria))) {
                carregar();
            }
        } catch (Exception nadaMudou) {
            // The file appeared or disappeared between exists() and the other call: the next look decides.
        }
    }
}
