package com.dragonminez.champions.armas.dados;

import com.dragonminez.champions.lutadivina.LutaDivinaAviso;
import com.dragonminez.champions.lutadivina.LutaDivinaDados;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Set;

/**
 * Os dados JSON de golpes de armas: estilos, tabelas de força e cenas. Carregados uma vez do classpath,
 * na primeira consulta, e guardados até alguém {@link #definir} outros.
 */
public final class ArmasDados {

    private ArmasDados() {}

    /** Raiz no classpath: estilos.json, laminas.json e cenas.json. */
    public static final String RAIZ = "data/dragonminez/estilos_armas/";

    /**
     * Volatile so a thread that reads ATUAL outside the lock sees either null or a fully built
     * object.
     */
    private static volatile DadosArmas ATUAL;

    public static DadosArmas atual() {
        // Read once into a local so the null check and the return use the same reference, even if
        // definir runs in between.
        DadosArmas a = ATUAL;
        if (a == null) {
            synchronized (ArmasDados.class) {
                // Checked again under the lock so two threads on the first call load the classpath
                // only once.
                if (ATUAL == null) ATUAL = carregarDoClasspath();
                a = ATUAL;
            }
        }
        return a;
    }

    /**
     * Replaces the data without taking the lock. Callers that already got the old object keep
     * using it.
     */
    public static void definir(DadosArmas d) { ATUAL = d; }

    /** Lê os dados do classpath. Estilos e lâminas são obrigatórios; as cenas são opcionais. */
    public static DadosArmas carregarDoClasspath() {
        ClassLoader cl = ArmasDados.class.getClassLoader();
        // Try-with-resources skips the null streams and closes the rest, including when the throw
        // below runs.
        try (InputStream ie = cl.getResourceAsStream(RAIZ + "estilos.json");
             InputStream il = cl.getResourceAsStream(RAIZ + "laminas.json");
             InputStream ic = cl.getResourceAsStream(RAIZ + "cenas.json")) {
            if (ie == null || il == null) throw new IllegalStateException("faltam os dados das armas em " + RAIZ);
            return ler(bytes(ie), bytes(il), ic == null ? null : bytes(ic));
        } catch (IOException e) {
            throw new IllegalStateException("não li os dados das armas", e);
        }
    }

    /** Constrói a partir dos bytes, já fundida com os dados da Luta Divina quando existem. */
    public static DadosArmas ler(byte[] estilos, byte[] dados, byte[] cenas) {
        JsonObject est = JsonParser.parseString(new String(estilos, StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject dd  = JsonParser.parseString(new String(dados, StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject cn  = cenas == null ? new JsonObject()
                : JsonParser.parseString(new String(cenas, StandardCharsets.UTF_8)).getAsJsonObject();
        LutaDivinaDados l = lutaDivina();
        // With no Luta Divina data, or no "estilos" object to merge into, the files are used
        // unchanged and the hash covers only them.
        if (l == null || !est.has("estilos") || !est.get("estilos").isJsonObject()) {
            return new DadosArmas(est, dd, cn, hash(estilos, dados, cenas));
        }
        JsonObject estilosArmas = est.getAsJsonObject("estilos");
        // Styles already in estilos.json win; only missing keys are added. The deep copy keeps the
        // merged tree from sharing nodes with the Luta Divina data.
        for (var e : l.estilosArmas.entrySet()) {
            if (!estilosArmas.has(e.getKey())) estilosArmas.add(e.getKey(), e.getValue().deepCopy());
        }
        return new DadosArmas(est, dd, cn,
                hash(estilos, dados, cenas, l.assinatura), l.tabelas, l.clipes);
    }

    /** Os dados da Luta Divina, ou null se não há estilos de arma neles ou se a leitura falhou. */
    static LutaDivinaDados lutaDivina() {
        try {
            LutaDivinaDados l = LutaDivinaDados.atual();
            return l == null || l.estilosArmas.entrySet().isEmpty() ? null : l;
        } catch (RuntimeException | LinkageError e) {
            LutaDivinaAviso.uma("os dados da Luta Divina", e);
            return null;
        }
    }

    /** Os primeiros 8 bytes do SHA-256 dos arquivos, em hex; os null são pulados. */
    static String hash(byte[]... arquivos) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (byte[] a : arquivos) if (a != null) md.update(a);
            byte[] h = md.digest();
            StringBuilder s = new StringBuilder();
            // 8 bytes give 16 hex characters.
            for (int i = 0; i < 8; i++) s.append(String.format("%02x", h[i]));
            return s.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    static byte[] bytes(InputStream in) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        in.transferTo(o);
        return o.toByteArray();
    }
}
