/*
 * Holds the weapon data set in effect, which is loaded from classpath resources on first access or
 * replaced whole through definir. carregarDoClasspath opens the three JSON resources and reads
 * their raw bytes. ler parses those bytes into JsonObjects and builds a DadosArmas tagged with a
 * short hash of the bytes. The volatile field and the locked re-check let threads that call
 * atual() at the same time share a single loaded set.
 */
package com.dragonminez.champions.armas.dados;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

// o acesso aos dados - o conjunto que está em vigor (carregado do classpath na
// primeira vez, ou trocado inteiro por definir) e o leitor dos bytes dos .json.
public final class ArmasDados {
    public static final String RAIZ = "data/dragonminez/estilos_armas/";

    /**
     * Being volatile makes a set stored by definir or by the lazy load visible to other threads,
     * so reads need no lock.
     */
    private static volatile DadosArmas atual;

    private ArmasDados() {}

    public static DadosArmas atual() {
        // The field is read once into a local, so a definir that runs in between cannot turn the
        // value returned here into null.
        DadosArmas dados = atual;
        if (dados == null) {
            synchronized (ArmasDados.class) {
                // Checking again inside the lock means that only the first thread to get there
                // reads the classpath.
                if (atual == null) atual = carregarDoClasspath();
                dados = atual;
            }
        }
        return dados;
    }

    public static void definir(DadosArmas d) {
        // Passing null makes the next atual() call load the set from the classpath again.
        atual = d;
    }

    public static DadosArmas carregarDoClasspath() {
        ClassLoader cl = ArmasDados.class.getClassLoader();
        try (InputStream e = cl.getResourceAsStream(RAIZ + "estilos.json");
             InputStream l = cl.getResourceAsStream(RAIZ + "laminas.json");
             InputStream c = cl.getResourceAsStream(RAIZ + "cenas.json")) {
            // estilos.json and laminas.json are required, so if either is missing an
            // IllegalStateException is thrown.
            if (e == null || l == null) {
                throw new IllegalStateException("faltam os dados das armas em " + RAIZ);
            }
            // cenas.json é opcional: sem ele, as cenas ficam vazias.
            return ler(bytes(e), bytes(l), c == null ? null : bytes(c));
        } catch (IOException ex) {
            throw new IllegalStateException("não li os dados das armas", ex);
        }
    }

    public static DadosArmas ler(byte[] estilos, byte[] laminas, byte[] cenas) {
        JsonObject e = JsonParser.parseString(new String(estilos, StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject l = JsonParser.parseString(new String(laminas, StandardCharsets.UTF_8)).getAsJsonObject();
        // A null cenas becomes an empty object here, and hash skips it, so its absence does not
        // change the hash.
        JsonObject c = cenas == null ? new JsonObject()
                : JsonParser.parseString(new String(cenas, StandardCharsets.UTF_8)).getAsJsonObject();
        return new DadosArmas(e, l, c, hash(estilos, laminas, cenas));
    }

    // o hash do conjunto - os 8 primeiros bytes do SHA-256 das partes, em hex.
    static String hash(byte[]... partes) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (byte[] p : partes) {
                if (p != null) md.update(p);
            }
            byte[] d = md.digest();
            StringBuilder sb = new StringBuilder();
            // Eight digest bytes give 16 lowercase hex characters, for example a byte of 10
            // becomes "0a".
            for (int i = 0; i < 8; i++) sb.append(String.format("%02x", d[i]));
            return sb.toString();
        } catch (NoSuchAlgorithmException ex) {
            return ""; // o Java não tem SHA-256: hash vazio.
        }
    }

    static byte[] bytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // This reads the stream to its end in memory and does not close the stream.
        in.transferTo(out);
        return out.toByteArray();
    }
}
