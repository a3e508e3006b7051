/*
 * Keeps the tournament configuration as one immutable snapshot in a volatile static field:
 * retrato() reads it, and carregar, usar and gravarAgenda replace it whole. ler reads a config
 * directory made of geral.json, agenda.json, the presets and premios folders, comunidade.json and
 * a plain-text blocked-names file, and can first write any defaults that are missing. Problems in
 * single entries become warning strings. A parse failure in geral.json, agenda.json or
 * comunidade.json propagates instead and aborts the whole read. After reading, it cross-checks
 * references between presets, agenda slots, prize tables and community bases. JSON writes go
 * through gravar, which writes a temporary file and then moves it into place, and escreverNovos
 * seeds default files once, tracked by a .padroes marker.
 */
package com.dragonminez.champions.torneio.servidor.dados;

import com.dragonminez.champions.arenas.servidor.ArenasComunidadeConfig;
import com.dragonminez.champions.torneio.servidor.dominio.Agenda;
import com.dragonminez.champions.torneio.servidor.dominio.Json;
import com.dragonminez.champions.torneio.servidor.dominio.TabelaPremios;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Estado vigente dos dados do Dragon Ball Champions, montado a partir dos JSON da configdir.
 * O retrato atual pode ser trocado atomicamente e jamais recebe mutacao in-place.
 */
public final class TorneioDados {
    private TorneioDados() {
    }

    /** Retrato imutavel dos dados apos leitura da arvore de arquivos. */
    public record Retrato(ConfigGeral geral, Map<String, PresetDef> presets,
            Agenda agenda, Map<String, TabelaPremios> premios,
            List<String> avisos, ConfigComunidade comunidade,
            List<String> nomesBloqueados) {

        /**
         * A null community becomes PADRAO and a null name list becomes empty; List.copyOf makes
         * the names unmodifiable and rejects null elements, while the other components are stored
         * exactly as passed.
         */
        public Retrato {
            comunidade = comunidade == null ? ConfigComunidade.PADRAO : comunidade;
            nomesBloqueados = nomesBloqueados == null ? List.of() : List.copyOf(nomesBloqueados);
        }

        /** Sem comunidade nem nomes bloqueados: usa a comunidade padrão e nenhuma palavra bloqueada. */
        public Retrato(ConfigGeral geral, Map<String, PresetDef> presets,
                Agenda agenda, Map<String, TabelaPremios> premios, List<String> avisos) {
            this(geral, presets, agenda, premios, avisos, ConfigComunidade.PADRAO, List.of());
        }

        /**
         * The id is trimmed and lowercased with Locale.ROOT, so " Tenkaichi " looks up
         * "tenkaichi"; a null or unknown id yields null, and only keys that are already lowercase
         * can ever match.
         */
        public PresetDef preset(String id) {
            return id == null ? null : presets.get(id.trim().toLowerCase(Locale.ROOT));
        }

        /**
         * Same normalisation as preset(); keys loaded by ler pass the [a-z0-9_] check, so they are
         * lowercase and a lookup like "OURO " finds "ouro".
         */
        public TabelaPremios tabela(String id) {
            return id == null ? null : premios.get(id.trim().toLowerCase(Locale.ROOT));
        }
    }

    /**
     * Starts with the defaults and only ever receives non-null snapshots, so retrato() never
     * returns null, even before the first carregar.
     */
    private static volatile Retrato atual = padrao();
    /**
     * Computed on first use by pasta() and cached; usarPasta can replace it.
     */
    private static volatile Path pasta;
    /**
     * Holds the joined warnings of the last successful carregar, or the message of the last failed
     * one.
     */
    private static volatile String ultimoErro = "";

    public static Retrato retrato() {
        return atual;
    }

    public static String ultimoErro() {
        return ultimoErro;
    }

    /**
     * Builds a new default snapshot on each call, with unmodifiable maps and no warnings.
     */
    public static Retrato padrao() {
        return new Retrato(Padroes.geral(), Collections.unmodifiableMap(Padroes.presets()),
                Padroes.agenda(), Collections.unmodifiableMap(Padroes.premios()), List.of());
    }

    public static Path pasta() {
        Path p = pasta;
        if (p == null) {
            p = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("torneios");
            pasta = p;
        }
        return p;
    }

    /**
     * Passing null makes the next pasta() call resolve the config-dir default again.
     */
    public static void usarPasta(Path p) {
        pasta = p;
    }

    /** Substitui o snapshot vigente. */
    public static void usar(Retrato r) {
        // A null argument is ignored, which keeps the published snapshot non-null.
        if (r != null) {
            atual = r;
        }
    }

    /** Le tudo, regrava o que faltar com o padrão, publica o snapshot e devolve erro fatal para o chamador. */
    public static synchronized String carregar() {
        // Warnings are not fatal, so success returns "" while ultimoErro lists them joined by ";
        // ". On an exception the previously published snapshot stays in place and the message is
        // returned; String.valueOf turns a null message into "null".
        try {
            Retrato r = ler(pasta(), true);
            atual = r;
            ultimoErro = String.join("; ", r.avisos());
            return "";
        } catch (IOException | RuntimeException falha) {
            ultimoErro = String.valueOf(falha.getMessage());
            return ultimoErro;
        }
    }

    /**
     * Le a arvore de configuracao sem publicar globalmente. Recurso ausente usa o padrão; com
     * {@code escreverPadroes} os padrões que faltam são gravados antes da leitura.
     */
    public static Retrato ler(Path dir, boolean escreverPadroes) throws IOException {
        List<String> avisos = new ArrayList<>();
        // Ensures the root exists so the existence checks and writes below work on a fresh
        // install.
        Files.createDirectories(dir);

        Path geralArq = dir.resolve("geral.json");
        // The default is written only when the file is missing and then read back from disk, so an
        // existing file always takes precedence.
        if (escreverPadroes && !Files.exists(geralArq)) gravar(geralArq, Padroes.geral().paraJson());
        List<String> avGeral = new ArrayList<>();
        ConfigGeral geral = Files.exists(geralArq)
                ? ConfigGeral.deJson(Json.objeto(Files.readString(geralArq, StandardCharsets.UTF_8)), avGeral)
                : Padroes.geral();
        // Warnings from geral.json are prefixed with the file name, while agenda.json appends to
        // avisos directly without a prefix.
        for (String a : avGeral) avisos.add("geral.json: " + a);

        // Sem agenda.json, vale a agenda padrão.
        Path agendaArq = dir.resolve("agenda.json");
        if (escreverPadroes && !Files.exists(agendaArq)) gravar(agendaArq, Padroes.agenda().paraJson());
        Agenda agenda = Files.exists(agendaArq)
                ? Agenda.deJson(Json.objeto(Files.readString(agendaArq, StandardCharsets.UTF_8)), avisos)
                : Padroes.agenda();

        // Os presets padrão entram por marcadores, sem recriar arquivos já gravados uma vez e depois apagados.
        Path presetsDir = dir.resolve("presets");
        if (escreverPadroes) {
            Map<String, JsonObject> padroes = new LinkedHashMap<>();
            for (PresetDef p : Padroes.presets().values()) padroes.put(p.id(), p.paraJson());
            // Defaults are keyed by preset id, which becomes the seeded file name.
            escreverNovos(presetsDir, padroes);
        }
        Map<String, PresetDef> presets = new LinkedHashMap<>();
        // Files are processed in sorted path order, so if two files yield the same preset id, the
        // one that sorts first is kept and the later one only adds a warning.
        for (Path arq : jsons(presetsDir)) {
            String idArq = nomeSemExt(arq);
            try {
                PresetDef p = PresetDef.deJson(idArq, Json.objeto(Files.readString(arq, StandardCharsets.UTF_8)),
                        avisos);
                // A null result drops the file without a warning of its own here.
                if (p == null) continue;
                if (presets.containsKey(p.id()))
                    avisos.add("preset repetido: " + p.id());
                else presets.put(p.id(), p);
            } catch (IOException | RuntimeException falha) {
                avisos.add("preset " + idArq + ": " + falha.getMessage());
            }
        }
        // If no preset survives, every default is used, and the agenda and community checks below
        // then run against the defaults.
        if (presets.isEmpty()) {
            avisos.add("nenhum preset válido: usando os padrões");
            presets.putAll(Padroes.presets());
        }

        Path premiosDir = dir.resolve("premios");
        if (escreverPadroes) {
            Map<String, JsonObject> padroes = new LinkedHashMap<>();
            for (Map.Entry<String, TabelaPremios> e : Padroes.premios().entrySet())
                padroes.put(e.getKey(), e.getValue().paraJson());
            escreverNovos(premiosDir, padroes);
        }
        Map<String, TabelaPremios> premios = new LinkedHashMap<>();
        for (Path arq : jsons(premiosDir)) {
            String id = nomeSemExt(arq);
            // The id is the lowercased file name, so "Ouro.json" passes as "ouro", while
            // "ouro-2.json" or a name longer than 32 characters is skipped with a warning.
            if (!id.matches("[a-z0-9_]{1,32}")) {
                avisos.add("prêmios " + id + ": nome de arquivo inválido (a-z, 0-9, _)");
                continue;
            }
            try {
                List<String> erros = new ArrayList<>();
                // The table is kept even when deJson reports errors; those errors only become
                // warnings.
                premios.put(id, TabelaPremios.deJson(
                        Json.objeto(Files.readString(arq, StandardCharsets.UTF_8)), erros));
                for (String e : erros) avisos.add("prêmios " + id + ": " + e);
            } catch (IOException | RuntimeException falha) {
                avisos.add("prêmios " + id + ": " + falha.getMessage());
            }
        }

        // Referências cruzadas são degradadas para aviso: uma entrada ruim não apaga outras válidas.
        for (PresetDef p : presets.values()) {
            // An empty prize reference means the preset has no table, so it is not checked.
            if (!p.premios().isEmpty() && !premios.containsKey(p.premios()))
                avisos.add("preset " + p.id() + ": tabela de prêmios '" + p.premios() + "' não existe");
        }
        for (Agenda.Horario h : agenda.horarios) {
            for (String id : h.presets())
                if (!presets.containsKey(id))
                    avisos.add("agenda " + h.id() + ": preset '" + id + "' não existe");
            if (!h.premios().isEmpty() && !premios.containsKey(h.premios()))
                avisos.add("agenda " + h.id() + ": tabela de prêmios '" + h.premios() + "' não existe");
        }

        // comunidade.json ausente usa o padrão; os nomes bloqueados têm arquivo próprio.
        // Um preset-base ausente é degradado para aviso.
        Path comArq = dir.resolve("comunidade.json");
        if (escreverPadroes && !Files.exists(comArq))
            gravar(comArq, ConfigComunidade.PADRAO.paraJson());
        ConfigComunidade comunidade = ConfigComunidade.PADRAO;
        if (Files.exists(comArq)) {
            List<String> avCom = new ArrayList<>();
            comunidade = ConfigComunidade.deJson(
                    Json.objeto(Files.readString(comArq, StandardCharsets.UTF_8)), avCom);
            for (String a : avCom) avisos.add("comunidade.json: " + a);
        }
        for (String b : comunidade.bases())
            if (!presets.containsKey(b))
                avisos.add("comunidade.json: regras.bases: o preset '" + b + "' não existe");
        // The blocked-names file is resolved inside dir using the name configured in
        // comunidade.json, which may be the default or a loaded value.
        Path nomesArq = dir.resolve(comunidade.nome().arquivoBloqueados());
        if (escreverPadroes && !Files.exists(nomesArq))
            Files.writeString(nomesArq, ArenasComunidadeConfig.NOMES_BLOQUEADOS_PADRAO,
                    StandardCharsets.UTF_8);
        // A missing file leaves the list empty and adds the warning below, without failing the
        // load.
        List<String> nomesBloqueados = Files.exists(nomesArq)
                ? ConfigComunidade.lerNomesBloqueados(Files.readAllLines(nomesArq, StandardCharsets.UTF_8))
                : List.of();
        if (!Files.exists(nomesArq))
            avisos.add("comunidade.json: o arquivo de palavras bloqueadas '"
                    + nomesArq.getFileName() + "' não existe");

        // Wrapping the maps and copying the warnings means snapshot readers cannot mutate shared
        // state.
        return new Retrato(geral, Collections.unmodifiableMap(presets), agenda,
                Collections.unmodifiableMap(premios), List.copyOf(avisos), comunidade, nomesBloqueados);
    }

    /** Grava a agenda em agenda.json e publica-a no snapshot. */
    public static synchronized String gravarAgenda(Agenda nova) {
        if (nova == null) return "agenda inválida";
        try {
            // The file is written before the snapshot changes, so a failed write leaves the
            // published agenda untouched.
            gravar(pasta().resolve("agenda.json"), nova.paraJson());
            Retrato r = atual;
            // All other components and the old warnings are reused, and the new agenda's preset
            // and prize references are not checked again.
            atual = new Retrato(r.geral(), r.presets(), nova, r.premios(), r.avisos(),
                    r.comunidade(), r.nomesBloqueados());
            return "";
        } catch (IOException | RuntimeException falha) {
            return String.valueOf(falha.getMessage());
        }
    }

    /** Exporta cópias editáveis dos padrões sem registrá-las como semeadas. */
    public static void exportarPadroes(Path dir) throws IOException {
        // Every default is written unconditionally, overwriting existing files, and no .padroes
        // marker is created or updated.
        Files.createDirectories(dir.resolve("presets"));
        Files.createDirectories(dir.resolve("premios"));
        gravar(dir.resolve("geral.json"), Padroes.geral().paraJson());
        gravar(dir.resolve("agenda.json"), Padroes.agenda().paraJson());
        for (PresetDef p : Padroes.presets().values())
            gravar(dir.resolve("presets").resolve(p.id() + ".json"), p.paraJson());
        for (Map.Entry<String, TabelaPremios> e : Padroes.premios().entrySet())
            gravar(dir.resolve("premios").resolve(e.getKey() + ".json"), e.getValue().paraJson());
        gravar(dir.resolve("comunidade.json"), ConfigComunidade.PADRAO.paraJson());
        Files.writeString(dir.resolve(ConfigComunidade.PADRAO.nome().arquivoBloqueados()),
                ArenasComunidadeConfig.NOMES_BLOQUEADOS_PADRAO, StandardCharsets.UTF_8);
    }

    static void gravar(Path arq, JsonObject o) throws IOException {
        Files.createDirectories(arq.getParent());
        // The temporary name ends in ".json.tmp", so jsons() never lists a half-written file as
        // configuration.
        Path tmp = arq.resolveSibling(arq.getFileName() + ".tmp");
        Files.writeString(tmp, Json.texto(o) + "\n", StandardCharsets.UTF_8);
        try {
            Files.move(tmp, arq, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicaFalhou) {
            // When the file system rejects ATOMIC_MOVE, a plain replacing move is used instead.
            Files.move(tmp, arq, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Grava os padrões ainda não registrados no marcador {@code .padroes}, sem sobrescrever arquivos
     * existentes, e registra-os no marcador para que não voltem depois de apagados.
     */
    static void escreverNovos(Path dir, Map<String, JsonObject> padroes) throws IOException {
        Files.createDirectories(dir);
        Path marca = dir.resolve(".padroes");
        Set<String> ja = new LinkedHashSet<>();
        // Marker lines are trimmed and blank lines ignored, so the marker holds one id per line.
        boolean tinhaMarca = Files.exists(marca);
        if (tinhaMarca) {
            for (String l : Files.readAllLines(marca, StandardCharsets.UTF_8))
                if (!l.isBlank()) ja.add(l.trim());
        } else if (!jsons(dir).isEmpty()) {
            // Diretório sem marcador mas já com arquivos: estes IDs originais contam como já gravados;
            // os demais só são gravados se o arquivo estiver ausente.
            ja.addAll(List.of("tenkaichi_classico", "budokai_igualado", "jogos_de_cell",
                    "outro_mundo", "padrao_oficial"));
        }
        // Without a marker, one is always written, even if no new default was seeded.
        boolean mudou = !tinhaMarca;
        for (Map.Entry<String, JsonObject> e : padroes.entrySet()) {
            // An id already recorded is skipped even if its file was later deleted, so a user's
            // deletions persist.
            if (ja.contains(e.getKey())) continue;
            Path arq = dir.resolve(e.getKey() + ".json");
            // An existing file is never overwritten but its id is still recorded. For example,
            // with a marker of "a", defaults a and b, and b.json already present, nothing is
            // written and the marker becomes "a" and "b".
            if (!Files.exists(arq)) gravar(arq, e.getValue());
            ja.add(e.getKey());
            mudou = true;
        }
        if (mudou)
            Files.writeString(marca,
                    String.join(System.lineSeparator(), ja) + System.lineSeparator(),
                    StandardCharsets.UTF_8);
    }

    private static List<Path> jsons(Path dir) throws IOException {
        // A missing directory yields no files; the listing is not recursive, and .padroes and
        // other non-.json entries are excluded.
        if (!Files.isDirectory(dir)) return List.of();
        // try-with-resources closes the directory stream that Files.list keeps open.
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.getFileName().toString().endsWith(".json")).sorted().toList();
        }
    }

    private static String nomeSemExt(Path p) {
        String n = p.getFileName().toString();
        // The ".json" suffix check is case-sensitive, so "Ouro.json" becomes "ouro" while any
        // other name is returned unchanged and not lowercased.
        return n.endsWith(".json") ? n.substring(0, n.length() - 5).toLowerCase(Locale.ROOT) : n;
    }
}
