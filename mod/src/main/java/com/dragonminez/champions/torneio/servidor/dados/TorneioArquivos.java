/*
 * Reads and writes the tournament server's JSON files under one base directory: the index, one
 * file per tournament in the "torneios" folder, the champion history, pending prizes, pending fee
 * refunds and the hosts. Most reads first pass the file through ArquivoSeguro.conferir, then parse
 * it. A missing file gives an empty or default value, and a read or parse failure is logged and
 * replaced the same way, so loading never throws. Every write goes through the GravadorAssincrono
 * as the JSON text plus a trailing newline. pendentesVoltaramDoBackup reports state that only
 * lerPendentes sets, so it is meaningful only after that call.
 */
package com.dragonminez.champions.torneio.servidor.dados;

import com.dragonminez.champions.arquivos.ArquivoSeguro;
import com.dragonminez.champions.torneio.servidor.comunidade.Anfitrioes;
import com.dragonminez.champions.torneio.servidor.dominio.DevolucaoPendente;
import com.dragonminez.champions.torneio.servidor.dominio.HallEntrada;
import com.dragonminez.champions.torneio.servidor.dominio.Json;
import com.dragonminez.champions.torneio.servidor.dominio.PremioPendente;
import com.dragonminez.champions.torneio.servidor.dominio.Torneio;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public final class TorneioArquivos {

    /** Confere o arquivo com {@link ArquivoSeguro} antes de lê-lo. */
    private static String ler(Path arq) throws IOException {
        // The result of the check is discarded here; callers that need to know whether the file
        // was restored call conferir themselves.
        ArquivoSeguro.conferir(arq);
        return Files.readString(arq, StandardCharsets.UTF_8);
    }

    /** true se {@code pendentes.json} foi restaurado do backup ao ser lido. */
    private boolean pendentesVoltaram;

    /**
     * Set only by lerPendentes, and only when pendentes.json exists; otherwise it keeps its
     * earlier value, which starts as false.
     */
    public boolean pendentesVoltaramDoBackup() { return pendentesVoltaram; }

    /**
     * @return true se o arquivo do torneio está sob trava.
     */
    public boolean torneioTravado(int id) {
        // Uses the same torneios/<id>.json path that salvarTorneio writes and lerTorneios marks
        // when a file is restored.
        return ArquivoSeguro.temTrava(torneiosDir().resolve(id + ".json"));
    }

    private final Path base;

    private final GravadorAssincrono gravador;

    public TorneioArquivos(Path base, GravadorAssincrono gravador) {
        this.base = base;
        this.gravador = gravador;
    }

    public Path base() { return base; }

    // ------------------------------------------------------------------------------------------
    // Índice, torneios e histórico
    // ------------------------------------------------------------------------------------------

    private Path torneiosDir() { return base.resolve("torneios"); }

    /**
     * Map entries keep insertion order, so they are written back in the order they were read or
     * added.
     */
    public static final class Indice {
        public int proximoId = 1;
        public String sal = "";   // gerado em lerIndice quando vazio
        public final Map<String, Long> agenda = new LinkedHashMap<>();
        public final Map<String, String> coroar = new LinkedHashMap<>();

        public JsonObject paraJson() {
            JsonObject o = new JsonObject();
            o.addProperty("proximoId", proximoId);
            o.addProperty("sal", sal);
            JsonObject a = new JsonObject();
            for (Map.Entry<String, Long> e : agenda.entrySet()) a.addProperty(e.getKey(), e.getValue());
            o.add("agenda", a);
            // "coroar" is omitted when empty, and deJson treats a missing object as empty, so the
            // round trip is unchanged.
            if (!coroar.isEmpty()) {
                JsonObject c = new JsonObject();
                for (Map.Entry<String, String> e : coroar.entrySet()) c.addProperty(e.getKey(), e.getValue());
                o.add("coroar", c);
            }
            return o;
        }

        public static Indice deJson(JsonObject o) {
            Indice i = new Indice();
            // A stored value of 0 or below is raised to 1.
            i.proximoId = Math.max(1, Json.inteiro(o, "proximoId", 1));
            i.sal = Json.str(o, "sal", "");
            JsonObject a = Json.obj(o, "agenda");
            if (a != null) for (Map.Entry<String, JsonElement> e : a.entrySet()) {
                // Each entry is converted on its own, so a value that is not a number drops only
                // that key and keeps the rest.
                try { i.agenda.put(e.getKey(), e.getValue().getAsLong()); } catch (RuntimeException ignored) { }
            }
            JsonObject c = Json.obj(o, "coroar");
            if (c != null) for (Map.Entry<String, JsonElement> e : c.entrySet()) {
                try { i.coroar.put(e.getKey(), e.getValue().getAsString()); } catch (RuntimeException ignored) { }
            }
            return i;
        }
    }

    public Indice lerIndice() {
        Indice i;
        try {
            Path arq = base.resolve("indice.json");
            // Both a missing file and an unreadable one yield a fresh index with proximoId 1.
            i = Files.exists(arq) ? Indice.deJson(Json.objeto(ler(arq))) : new Indice();
        } catch (IOException | RuntimeException falha) {
            LogUtils.getLogger().error("[Torneios] indice.json ilegível; recomeçando o índice", falha);
            i = new Indice();
        }
        // The generated salt is 16 random bytes, which become 32 hex characters. It is not written
        // here, so unless the caller saves the index, the next read generates a different salt.
        if (i.sal.isEmpty()) {                 // sem sal: gera um novo
            byte[] b = new byte[16];
            new SecureRandom().nextBytes(b);
            i.sal = HexFormat.of().formatHex(b);
        }
        return i;
    }

    public void salvarIndice(Indice i) {
        gravador.escrever(base.resolve("indice.json"), Json.texto(i.paraJson()) + "\n");
    }

    public List<Torneio> lerTorneios() {
        List<Torneio> r = new ArrayList<>();
        Path dir = torneiosDir();
        if (!Files.isDirectory(dir)) return r;
        List<Path> arquivos;
        try (Stream<Path> s = Files.list(dir)) {
            // Files are sorted by path text, so "10.json" comes before "2.json".
            arquivos = s.filter(p -> p.getFileName().toString().endsWith(".json")).sorted().toList();
        } catch (IOException falha) {
            LogUtils.getLogger().error("[Torneios] não consegui listar {}", dir, falha);
            return r;
        }
        for (Path arq : arquivos) {
            try {
                // Arquivo restaurado do backup fica travado.
                if (ArquivoSeguro.conferir(arq) == ArquivoSeguro.Resultado.RESTAURADO)
                    ArquivoSeguro.marcarTrava(arq, "RESTAURADO");
                Torneio t = Torneio.deJson(Json.objeto(Files.readString(arq, StandardCharsets.UTF_8)));
                // Tournaments whose id is not positive are skipped.
                if (t.id > 0) r.add(t);
            } catch (IOException | RuntimeException falha) {
                // A failure skips only this file; the loop goes on with the rest.
                LogUtils.getLogger().error("[Torneios] {} ilegível; ignorado", arq.getFileName(), falha);
            }
        }
        return r;
    }

    public void salvarTorneio(Torneio t) {
        gravador.escrever(torneiosDir().resolve(t.id + ".json"), Json.texto(t.paraJson()) + "\n");
    }

    public List<HallEntrada> lerHistorico() {
        List<HallEntrada> r = new ArrayList<>();
        try {
            Path arq = base.resolve("historico.json");
            if (!Files.exists(arq)) return r;
            // Non-object elements and entries that HallEntrada.deJson rejects as null are skipped.
            // A failure partway through still returns the entries already collected.
            for (JsonElement e : Json.arr(Json.objeto(ler(arq)), "campeoes")) {
                if (!e.isJsonObject()) continue;
                HallEntrada h = HallEntrada.deJson(e.getAsJsonObject());
                if (h != null) r.add(h);
            }
        } catch (IOException | RuntimeException falha) {
            LogUtils.getLogger().error("[Torneios] historico.json ilegível", falha);
        }
        return r;
    }

    public void salvarHistorico(List<HallEntrada> l) {
        JsonObject o = new JsonObject();
        JsonArray a = new JsonArray();
        for (HallEntrada h : l) a.add(h.paraJson());
        o.add("campeoes", a);
        gravador.escrever(base.resolve("historico.json"), Json.texto(o) + "\n");
    }

    public List<PremioPendente> lerPendentes() {
        List<PremioPendente> r = new ArrayList<>();
        try {
            Path arq = base.resolve("pendentes.json");
            if (!Files.exists(arq)) return r;
            // NÃO usa ler(): precisa saber se o arquivo foi restaurado do backup.
            pendentesVoltaram = ArquivoSeguro.conferir(arq) == ArquivoSeguro.Resultado.RESTAURADO;
            for (JsonElement e : Json.arr(Json.objeto(Files.readString(arq, StandardCharsets.UTF_8)), "pendentes")) {
                if (!e.isJsonObject()) continue;
                PremioPendente p = PremioPendente.deJson(e.getAsJsonObject());
                if (p != null) r.add(p);
            }
        } catch (IOException | RuntimeException falha) {
            LogUtils.getLogger().error("[Torneios] pendentes.json ilegível", falha);
        }
        return r;
    }

    public void salvarPendentes(List<PremioPendente> l) {
        JsonObject o = new JsonObject();
        JsonArray a = new JsonArray();
        for (PremioPendente p : l) a.add(p.paraJson());
        o.add("pendentes", a);
        // The whole list replaces the file, so passing an empty list clears all pending prizes.
        gravador.escrever(base.resolve("pendentes.json"), Json.texto(o) + "\n");
    }

    public List<DevolucaoPendente> lerDevolucoes() {
        List<DevolucaoPendente> r = new ArrayList<>();
        try {
            Path arq = base.resolve("taxas_pendentes.json");
            if (!Files.exists(arq)) return r;
            for (JsonElement e : Json.arr(Json.objeto(ler(arq)), "devolucoes")) {
                if (!e.isJsonObject()) continue;
                DevolucaoPendente d = DevolucaoPendente.deJson(e.getAsJsonObject());
                if (d != null) r.add(d);
            }
        } catch (IOException | RuntimeException falha) {
            // The list built so far is still returned, so refunds parsed before a failure are
            // kept.
            LogUtils.getLogger().error("[Torneios] taxas_pendentes.json ilegível (as devoluções dele não serão tentadas)", falha);
        }
        return r;
    }

    public void salvarDevolucoes(List<DevolucaoPendente> l) {
        JsonObject o = new JsonObject();
        JsonArray a = new JsonArray();
        for (DevolucaoPendente d : l) a.add(d.paraJson());
        o.add("devolucoes", a);
        gravador.escrever(base.resolve("taxas_pendentes.json"), Json.texto(o) + "\n");
    }

    public Anfitrioes lerAnfitrioes() {
        try {
            Path arq = base.resolve("anfitrioes.json");
            // Both a missing file and a failure start from an empty Anfitrioes.
            if (!Files.exists(arq)) return new Anfitrioes();
            return Anfitrioes.deJson(Json.objeto(ler(arq)));
        } catch (IOException | RuntimeException falha) {
            LogUtils.getLogger().error("[Torneios] anfitrioes.json ilegível; recomeçando", falha);
            return new Anfitrioes();
        }
    }

    public void salvarAnfitrioes(Anfitrioes a) {
        gravador.escrever(base.resolve("anfitrioes.json"), Json.texto(a.paraJson()) + "\n");
    }
}
