/*
 * Holds the world feature switches read from geral.json and the rebirth (Legado) rules read from
 * legado.json, and answers whether a named system is on. A name is normalized by peca, ligado
 * checks the parent given by mae and then reads the matching Sistemas flag, and some systems also
 * require "dia" or "caminho". Names outside SISTEMAS fall back to the PECAS overrides in
 * geral.pecas or to pieces registered in MundoPecas. definir writes a flag, reapplies the agenda
 * and saves geral.json; carregar must run first, because salvar does nothing until the folder is
 * set.
 */
package com.dragonminez.champions.mundo;

import com.dragonminez.champions.arquivos.ConfigDoDono;
import com.dragonminez.champions.eventos.AgendaEventos;
import com.dragonminez.champions.mundo.nucleo.LegadoRegras;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class MundoConfig {

    /**
     * Canonical system ids: peca only ever returns one of these or "", and ligado and definir
     * switch on exactly these strings.
     */
    public static final String[] SISTEMAS = {
            "legado", "patrulha", "universos", "oficios", "faccoes",
            "candidatura", "dia", "rito",
            "setor_quente", "pontos_quentes", "escaramuca", "operacao",
            "contrato_elite", "loja_insignia", "meta_universo", "mvp", "caminho",
            "provacao", "kits", "hakai", "agenda"
    };

    /**
     * One shared instance is used for loading, saving and json(); HTML escaping is off, so
     * characters such as < and & are written literally.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Contents of geral.json; carregar refills tab, sistemas and pecas when the file leaves them
     * null.
     */
    public static final class Geral {
        public boolean ativo = true;
        public boolean telemetria = true;
        public Sistemas sistemas = new Sistemas();
        public Tab tab = new Tab();
        /**
         * Cut time handed to AgendaEventos; aplicarAgenda falls back to this same "17:00" when the
         * field is null.
         */
        public String agendaCorteDiaDeShow = "17:00";
        /**
         * Per-id overrides for PECAS entries that are not in SISTEMAS; a missing entry counts as
         * on.
         */
        public Map<String, Boolean> pecas = new LinkedHashMap<>();
    }

    /**
     * Concurrent set, so registrarPeca can add ids while other threads read it; blank or null ids
     * are rejected.
     */
    public static final Set<String> PECAS = new CopyOnWriteArraySet<>(List.of(
            "gloria_fontes", "metas", "mvp", "marcos_gloria", "renascido"));

    public static void registrarPeca(String id) {
        if (id != null && !id.isBlank()) PECAS.add(id);
    }

    /**
     * Example: "mvp" is also in SISTEMAS, so it goes through ligado; "metas" normalizes to "", so
     * geral.pecas decides, and an absent or null entry gives true.
     */
    public static boolean pecaLigada(String id) {
        if (!geral.ativo || id == null) return false;
        if (!peca(id).isEmpty()) return ligado(id);
        Boolean v = geral.pecas == null ? null : geral.pecas.get(id);
        return v == null || v;
    }

    public static final class Tab {
        public boolean ativo = true;
        public boolean universo = true;
        public boolean caminho = true;
        public boolean faccao = true;
    }

    /**
     * Every flag defaults to true except oficios.
     */
    public static final class Sistemas {
        public boolean legado = true;
        public boolean patrulha = true;
        public boolean universos = true;
        public boolean oficios = false;
        public boolean faccoes = true;
        public boolean candidatura = true;
        public boolean dia = true;
        public boolean rito = true;
        public boolean setorQuente = true;
        public boolean pontosQuentes = true;
        public boolean escaramuca = true;
        public boolean operacao = true;
        public boolean contratoElite = true;
        public boolean lojaInsignia = true;
        public boolean metaUniverso = true;
        public boolean mvp = true;
        public boolean caminho = true;
        public boolean provacao = true;
        public boolean kits = true;
        public boolean hakai = true;
        public boolean agenda = true;
    }

    /**
     * Contents of legado.json, turned into clamped LegadoRegras by regras().
     */
    public static final class Legado {
        public int versaoRegra = 1;
        public List<String> buffs = new ArrayList<>(List.of(
                "tp", "essencias", "zeni", "str", "skp", "res", "vit", "pwr", "ene"));
        public int nivelMax = 5;
        public double passoPct = 10.0;
        /**
         * regras() substitutes {100} when this array is null or empty, so the rules always get at
         * least one value.
         */
        public double[] eficiencia = {100, 50, 35, 25, 20};
        public double cauda = 15.0;
        public double tetoPct = 150.0;
        public double elegibilidadePct = 60.0;
        public int marcosExigidos = 7;
        public List<String> titulosRenascido = new ArrayList<>(List.of(
                "renascido_1", "renascido_2", "renascido_3", "renascido_4", "renascido_5"));
        /**
         * A fixed milestone count applies only while elegibilidadePct stays at 60 within 1e-9.
         * Example: 70 gives 0, and 60 with marcosExigidos -3 also gives 0.
         */
        public int marcosFixos() {
            return Math.abs(elegibilidadePct - 60.0) > 1.0e-9 ? 0 : Math.max(0, marcosExigidos);
        }
        /**
         * Builds the one-line requirement text that carregar logs, using the counts from regras()
         * and both saga lists.
         */
        public String exigencia() {
            LegadoRegras r = regras();
            return r.marcosExigidos() + " de " + r.marcosPorEstagio() + " marcos do estágio ("
                    + (marcosFixos() > 0 ? "marcosExigidos" : "elegibilidadePct " + elegibilidadePct)
                    + ") + sagas: L0 " + sagasArcoInicial + ", L1+ " + sagasArcoRenascido;
        }
        public int estagioMax = 0;
        public int estagiosNomeados = 5;
        public List<String> sagasArcoInicial = new ArrayList<>(List.of("buu_saga"));
        public List<String> sagasArcoRenascido = new ArrayList<>(List.of(
                "saiyan_saga", "frieza_saga", "android_saga", "buu_saga"));
        public boolean tpSagaCheio = true;
        public boolean resetarMetas = false;
        public int janelaReversaoHoras = 72;
        public int retencaoSnapshotDias = 30;
        public boolean cena = true;
        public boolean anunciar = true;
        public double segurarSegundos = 2.0;
        public String atributosIniciaisSkript = "plugins/Skript/scripts/43_champions_dmz_inicio.sk";
        public Map<String, String> atributosIniciais = new LinkedHashMap<>();

        /**
         * Builds a new LegadoRegras on each call and clamps values. An empty buff list counts as
         * 1, nivelMax is at least 1, elegibilidadePct 120 becomes 100, and estagioMax is at least
         * 0. The efficiency array is cloned, so later edits to the config do not reach an existing
         * rules object.
         */
        public LegadoRegras regras() {
            LegadoRegras r = new LegadoRegras();
            r.buffs = Math.max(1, buffs.size());
            r.nivelMax = Math.max(1, nivelMax);
            r.passoPct = passoPct;
            r.eficiencia = eficiencia == null || eficiencia.length == 0 ? new double[]{100.0} : eficiencia.clone();
            r.cauda = cauda;
            r.tetoPct = tetoPct;
            r.elegibilidadePct = Math.max(0.0, Math.min(100.0, elegibilidadePct));
            r.marcosFixos = marcosFixos();
            r.estagioMax = Math.max(0, estagioMax);
            return r;
        }

        /**
         * Only the argument is lowercased; list entries are compared as stored. The result is -1
         * for null or an unknown buff.
         */
        public int indice(String buff) {
            return buff == null ? -1 : buffs.indexOf(buff.toLowerCase(Locale.ROOT));
        }
    }

    /**
     * carregar replaces these objects only when a file loads successfully; otherwise the defaults
     * or the previous values stay.
     */
    private static Geral geral = new Geral();
    private static Legado legado = new Legado();
    /**
     * Null until carregar runs; while it is null, salvar returns without writing.
     */
    private static Path pasta;

    private MundoConfig() {
    }

    public static Geral geral() {
        return geral;
    }

    public static Legado legado() {
        return legado;
    }

    /**
     * The name is trimmed, lowercased and has '-' turned into '_', then it matches a SISTEMAS
     * entry exactly or with all underscores removed. Example: "Setor-Quente" and "SetorQuente"
     * both give "setor_quente". Unknown names give "".
     */
    public static String peca(String nome) {
        if (nome == null) return "";
        String n = nome.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        for (String s : SISTEMAS) {
            if (s.equals(n) || s.replace("_", "").equals(n.replace("_", ""))) return s;
        }
        return "";
    }

    /**
     * Parent system that must be on for a child to count as on. Callers here pass the result of
     * peca, which is never null; top-level systems give "".
     */
    public static String mae(String peca) {
        return switch (peca) {
            case "candidatura" -> "universos";
            case "rito", "meta_universo", "caminho", "provacao", "kits", "hakai" -> "universos";
            case "setor_quente", "escaramuca", "operacao", "loja_insignia" -> "faccoes";
            case "pontos_quentes", "contrato_elite" -> "patrulha";
            default -> "";
        };
    }

    /**
     * The master switch is checked first, then the parent, recursively. Example: provacao needs
     * universos through mae and caminho in its own case, and rito needs universos and dia. The
     * recursion ends because every parent returned by mae has no parent of its own.
     */
    public static boolean ligado(String sistema) {
        if (!geral.ativo) return false;
        Sistemas s = geral.sistemas;
        if (s == null) return false;
        String id = peca(sistema);
        String m = mae(id);
        if (!m.isEmpty() && !ligado(m)) return false;
        return switch (id) {
            case "legado" -> s.legado;
            case "patrulha" -> s.patrulha;
            case "universos" -> s.universos;
            case "oficios" -> s.oficios;
            case "faccoes" -> s.faccoes;
            case "candidatura" -> s.candidatura;
            // When a "dia" piece is registered in MundoPecas, its own state must also be on.
            case "dia" -> s.dia && (!MundoPecas.existe("dia") || MundoPecas.ligada("dia"));
            case "rito" -> s.rito && ligado("dia")
                    && (!MundoPecas.existe("rito") || MundoPecas.ligada("rito"));
            case "setor_quente" -> s.setorQuente && ligado("dia");
            case "pontos_quentes" -> s.pontosQuentes && ligado("dia");
            case "escaramuca" -> s.escaramuca;
            case "operacao" -> s.operacao;
            case "contrato_elite" -> s.contratoElite;
            case "loja_insignia" -> s.lojaInsignia;
            case "meta_universo" -> s.metaUniverso;
            case "mvp" -> s.mvp;
            case "caminho" -> s.caminho;
            case "provacao" -> s.provacao && ligado("caminho");
            case "kits" -> s.kits && ligado("caminho");
            case "hakai" -> s.hakai && ligado("caminho");
            case "agenda" -> s.agenda;
            // An unknown name in PECAS is resolved by pecaLigada, where peca gives "" and the
            // geral.pecas map decides. Any other name is asked of MundoPecas, which gives false
            // when nothing is registered.
            default -> sistema != null && PECAS.contains(sistema)
                    ? pecaLigada(sistema)
                    : MundoPecas.ligada(sistema == null ? "" : sistema.trim().toLowerCase(Locale.ROOT));
        };
    }

    /**
     * "mundo" sets the master switch, and parents are not checked here. Known systems, "mundo" and
     * PECAS overrides are saved and return true. Other names go to MundoPecas, and its result
     * returns before the agenda is reapplied or the file is saved.
     */
    public static boolean definir(String sistema, boolean valor) {
        Sistemas s = geral.sistemas;
        String id = "mundo".equals(sistema) ? "mundo" : peca(sistema);
        switch (id) {
            case "mundo" -> geral.ativo = valor;
            case "legado" -> s.legado = valor;
            case "patrulha" -> s.patrulha = valor;
            case "universos" -> s.universos = valor;
            case "oficios" -> s.oficios = valor;
            case "faccoes" -> s.faccoes = valor;
            case "candidatura" -> s.candidatura = valor;
            // The flag is mirrored into a registered piece, so ligado, which also asks that piece,
            // agrees with the stored flag.
            case "dia" -> { s.dia = valor; if (MundoPecas.existe("dia")) MundoPecas.definir("dia", valor); }
            case "rito" -> { s.rito = valor; if (MundoPecas.existe("rito")) MundoPecas.definir("rito", valor); }
            case "setor_quente" -> s.setorQuente = valor;
            case "pontos_quentes" -> s.pontosQuentes = valor;
            case "escaramuca" -> s.escaramuca = valor;
            case "operacao" -> s.operacao = valor;
            case "contrato_elite" -> s.contratoElite = valor;
            case "loja_insignia" -> s.lojaInsignia = valor;
            case "meta_universo" -> s.metaUniverso = valor;
            case "mvp" -> s.mvp = valor;
            case "caminho" -> s.caminho = valor;
            case "provacao" -> s.provacao = valor;
            case "kits" -> s.kits = valor;
            case "hakai" -> s.hakai = valor;
            case "agenda" -> s.agenda = valor;
            default -> {
                if (sistema != null && PECAS.contains(sistema)) {
                    if (geral.pecas == null) geral.pecas = new LinkedHashMap<>();
                    geral.pecas.put(sistema, valor);
                } else {
                    return MundoPecas.definir(
                            sistema == null ? "" : sistema.trim().toLowerCase(Locale.ROOT), valor);
                }
            }
        }
        // The agenda state depends on ligado("agenda"), which any change, including the master
        // switch, can alter.
        aplicarAgenda();
        salvar();
        return true;
    }

    /**
     * Pushes the agenda on/off state and cut time to AgendaEventos. Runtime and linkage errors are
     * swallowed, so a load or a command still completes.
     */
    public static void aplicarAgenda() {
        try {
            AgendaEventos.definirRegrasMundo(ligado("agenda"));
            AgendaEventos.definirCorteDiaDeShow(
                    geral.agendaCorteDiaDeShow == null ? "17:00" : geral.agendaCorteDiaDeShow);
        } catch (RuntimeException | LinkageError ignorado) {
            // falhas da agenda são ignoradas
        }
    }

    /**
     * Volatile, so callers that read it without the class lock still see the latest message.
     */
    private static volatile String ultimoErro = "";
    /**
     * True when geral.json failed to load; salvar then backs up the owner's file once before
     * overwriting it.
     */
    private static boolean geralInvalido;

    public static String ultimoErro() {
        return ultimoErro;
    }

    /**
     * Reads <configDir>/dragonminez/mundo/geral.json and legado.json independently, so one bad
     * file does not block the other.
     */
    public static synchronized void carregar(Path configDir) {
        pasta = configDir.resolve("dragonminez").resolve("mundo");
        ConfigDoDono.Carga<Geral> g = ConfigDoDono.carregar(pasta.resolve("geral.json"), Geral.class, Geral::new, GSON);
        ConfigDoDono.Carga<Legado> l = ConfigDoDono.carregar(pasta.resolve("legado.json"), Legado.class, Legado::new, GSON);
        if (g.ok()) geral = g.valor();
        if (l.ok()) legado = l.valor();
        geralInvalido = !g.ok();
        // The " | " separator is added only when both loads fail. Example: both fail gives "A |
        // B", and only legado failing gives "B" after trim.
        ultimoErro = (g.erro() + (g.ok() || l.ok() ? "" : " | ") + l.erro()).trim();
        // This must come before the log line, because exigencia calls regras(), which reads
        // buffs.size().
        if (legado.buffs == null || legado.buffs.isEmpty()) legado.buffs = new Legado().buffs;
        MundoServico.LOG.info("[Legado] para renascer: {}", legado.exigencia());
        if (geral.tab == null) geral.tab = new Tab();
        if (geral.sistemas == null) geral.sistemas = new Sistemas();
        if (geral.pecas == null) geral.pecas = new LinkedHashMap<>();
        if (legado.titulosRenascido == null) legado.titulosRenascido = new ArrayList<>();
        aplicarAgenda();
    }

    /**
     * Writes only geral.json; legado.json is never written here.
     */
    public static synchronized void salvar() {
        if (pasta == null) return;
        Path g = pasta.resolve("geral.json");
        // Guarda o arquivo inválido do dono antes de sobrescrevê-lo.
        if (geralInvalido && Files.exists(g)) {
            // A failed copy is ignored, and the flag is still cleared, so the backup is attempted
            // at most once per load.
            try { Files.copy(g, g.resolveSibling("geral.json.ruim"), StandardCopyOption.REPLACE_EXISTING); }
            catch (IOException ignored) { }
            MundoServico.LOG.warn("[Mundo] geral.json estava inválido; a versão do dono foi guardada em "
                    + "geral.json.ruim antes de gravar o comando");
            geralInvalido = false;
        }
        MundoArquivos.escreverAtomico(g, GSON.toJson(geral));
    }

    /**
     * Returns a snapshot of both sections as one pretty-printed object with the keys "geral" and
     * "legado".
     */
    public static String json() {
        JsonObject o = new JsonObject();
        o.add("geral", GSON.toJsonTree(geral));
        o.add("legado", GSON.toJsonTree(legado));
        return GSON.toJson(o);
    }
}
