package com.dragonminez.champions.colheita.cliente;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Opcoes de quem assiste: o modo das cinematicas.
 *
 * <p>A flag {@code dragonminez.champions.amanhecer.camera=false} forca o modo
 * CARTOES, seja qual for a escolha gravada.
 *
 * <p>Vive num so json ({@code champions_amanhecer_cliente.json}) na pasta de
 * config do cliente.
 */
public final class AmOpcoes {

    /** Arquivo destas opcoes. */
    static final String ARQUIVO = "champions_amanhecer_cliente.json";

    private AmOpcoes() {}

    /* =====================================================================
     * CINEMATICAS — COMPLETAS roda tudo, CARTOES so os cartoes.
     * ===================================================================== */

    /** O modo das cinematicas. */
    public enum Cinematicas {
        /** Tudo ligado. */
        COMPLETAS,
        /** So os cartoes. */
        CARTOES
    }

    /**
     * A flag de JVM ({@code -Ddragonminez.champions.amanhecer.camera=false}) forca CARTOES.
     */
    static final boolean SEM_CAMERA =
            "false".equalsIgnoreCase(System.getProperty("dragonminez.champions.amanhecer.camera", "true"));

    private static Cinematicas modo = Cinematicas.COMPLETAS;
    private static boolean lido;

    /** Onde mora o arquivo. */
    static Path arquivo() {
        return FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve(ARQUIVO);
    }

    /** Modo de cinematica; se a flag desliga a camera, sempre CARTOES. */
    public static Cinematicas modo() {
        ler();
        // The flag changes only the returned value. The field modo keeps the saved choice.
        return SEM_CAMERA ? Cinematicas.CARTOES : modo;
    }

    /** Modo CARTOES em efeito? */
    public static boolean soCartoes() {
        return modo() == Cinematicas.CARTOES;
    }

    /** Troca entre COMPLETAS e CARTOES e grava. */
    public static synchronized void alternar() {
        ler();
        // The saved choice flips even while SEM_CAMERA forces CARTOES. The flip takes effect once
        // the flag is gone.
        modo = modo == Cinematicas.COMPLETAS ? Cinematicas.CARTOES : Cinematicas.COMPLETAS;
        gravar();
    }

    /* ===================================================================== */
    /* COMO LE E GRAVA — preservando as outras chaves do arquivo. */

    static synchronized void ler() {
        // This is marked before reading, so a broken file is tried only once per session and the
        // default stays in memory.
        if (lido) return;
        lido = true;
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        Path p = arquivo();
        JsonObject o = new JsonObject();
        boolean quebrado = false;
        try {
            if (Files.exists(p)) {
                o = gson.fromJson(Files.readString(p, StandardCharsets.UTF_8), JsonObject.class);
            }
            if (o == null) o = new JsonObject();
        } catch (Exception e) {
            // quebrado stops the write at the end, so an unreadable file is never overwritten with
            // the default.
            quebrado = true;             // arquivo podre: leva o padrao, nao regrava
            o = new JsonObject();
        }
        boolean faltou = !o.has("cinematicas");
        try {
            if (!faltou) {
                // Any value other than "CARTOES" (any case) becomes COMPLETAS.
                modo = "CARTOES".equalsIgnoreCase(o.get("cinematicas").getAsString())
                        ? Cinematicas.CARTOES : Cinematicas.COMPLETAS;
            }
        } catch (Exception e) {
            quebrado = true;             // chave de tipo errado: padrao em memoria
        }
        // The file is written only when a readable file lacks the key, or when there is no file at
        // all.
        if (faltou && !quebrado) gravar(); // cria o arquivo com o padrao
    }

    static void gravar() {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        Path p = arquivo();
        try {
            // Preserva o que mais houver no arquivo: so mexe na propria chave.
            JsonObject o;
            if (Files.exists(p)) {
                // The file is read again rather than reusing the object from ler, so every other
                // key in it is written back unchanged.
                o = gson.fromJson(Files.readString(p, StandardCharsets.UTF_8), JsonObject.class);
                if (o == null) o = new JsonObject();
            } else {
                o = new JsonObject();
            }
            o.addProperty("cinematicas", modo.name());
            Files.createDirectories(p.getParent());
            // If the file does not parse, the read above throws and nothing is written. The mode
            // then lives only in memory.
            Files.writeString(p, gson.toJson(o), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // sem permissao / disco morto — guarda so em memoria por esta sessao.
        }
    }
}
