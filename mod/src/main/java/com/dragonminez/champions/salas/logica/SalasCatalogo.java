package com.dragonminez.champions.salas.logica;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * O {@code salas.json} lido e montado sobre as salas de fabrica, e a API do
 * que o resto ve.
 *
 * <p>Ele nao mexe em Minecraft.
 */
public final class SalasCatalogo {

    /** Gson com saida legivel e sem escape de HTML. */
    public static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * A forma crua do arquivo; {@code Map<String, JsonElement>} deixa cada sala
     * no proprio parse, so ela pode falhar.
     */
    public static final class Arquivo {
        /**
         * A key missing from the file keeps these initializers, since Gson builds Arquivo through
         * its no-arg constructor.
         */
        public boolean ativo = true;
        public boolean pularSalaoNoLogin = true;
        public boolean modelosDeFabrica = true;
        public double voltaIntervaloS = 1.0;
        public int voltaMaxTentativas = 60;
        public boolean depurar = false;
        public Map<String, JsonElement> salas = new LinkedHashMap<>();
    }

    private final Arquivo geral;
    private final Map<String, SalaDef> salas;
    private final List<String> avisos;

    private SalasCatalogo(Arquivo geral, Map<String, SalaDef> salas, List<String> avisos) {
        this.geral = geral;
        // Wrapped, not copied; montar builds these collections fresh and keeps no other reference,
        // so callers get a fixed view.
        this.salas = Collections.unmodifiableMap(salas);
        this.avisos = Collections.unmodifiableList(avisos);
    }

    public boolean ativo() {
        return this.geral.ativo;
    }

    public boolean pularSalaoNoLogin() {
        return this.geral.pularSalaoNoLogin;
    }

    public boolean modelosDeFabrica() {
        return this.geral.modelosDeFabrica;
    }

    /** Intervalo entre tentativas de volta, em ms, preso entre 0,25 s e 30 s (1 s se nao for finito). */
    public long voltaIntervaloMs() {
        // Worked values: 0.1 gives 250 ms, 45 gives 30000 ms, and NaN or infinity gives 1000 ms.
        double s = Math.max(0.25, Math.min(30.0, finito(this.geral.voltaIntervaloS, 1.0)));
        return Math.round(s * 1000.0);
    }

    public int voltaMaxTentativas() {
        // Clamped to 1..600, so 0 or a negative value gives 1 and 1000 gives 600.
        return Math.max(1, Math.min(600, this.geral.voltaMaxTentativas));
    }

    public boolean depurar() {
        return this.geral.depurar;
    }

    /** O que a carga reclamou (id ruim, campo errado, sala quebrada, chave na raiz). */
    public List<String> avisos() {
        return this.avisos;
    }

    public Map<String, SalaDef> salas() {
        return this.salas;
    }

    public Optional<SalaDef> sala(String id) {
        if (id == null) {
            return Optional.empty();
        }
        // Catalog keys are trimmed and lowercased by montar, so " Planeta_Kaio " finds
        // planeta_kaio.
        return Optional.ofNullable(this.salas.get(id.trim().toLowerCase(Locale.ROOT)));
    }

    /**
     * Acha o id de uma sala pelo proprio id ou pelo modelo; salas de mente e
     * reservas nao entram na busca pelo modelo.
     */
    public Optional<String> idPara(String modelo) {
        if (modelo == null) {
            return Optional.empty();
        }
        String n = modelo.trim().toLowerCase(java.util.Locale.ROOT);
        // An exact id wins over a model match, even for a mind room or a variant.
        if (this.salas.containsKey(n)) {
            return Optional.of(n);
        }
        // The search follows catalog order: factory rooms first, then rooms the file adds. When
        // rooms share a model, the first non-skipped one wins.
        for (var e : this.salas.entrySet()) {
            if (e.getValue().mente() || RESERVAS.containsKey(e.getKey())) {
                continue;
            }
            if (e.getValue().modeloOu(e.getKey()).equals(n)) {
                return Optional.of(e.getKey());
            }
        }
        return Optional.empty();
    }

    /** Salas que sao variantes de outra: id da variante para o id da sala dona. */
    public static final java.util.Map<String, String> RESERVAS = java.util.Map.of(
            "planeta_bills_tarde", "planeta_bills",
            "rof_canion_noite", "canion_rochoso",
            "rof_planeta_noite", "planeta_bills",
            "rof_campo_invasao_crateras", "rof_campo_invasao");

    /**
     * Quando a sala nao e achada no catalogo, devolve a sala dona da reserva (se
     * houver); senao devolve o id como veio.
     */
    public String alvoDaReserva(String sala) {
        // The owner is used only when the name resolves neither as id nor as model. So an active
        // variant resolves to itself, and with no owner the input is returned untrimmed.
        if (sala != null && !idPara(sala).isPresent()) {
            String a = RESERVAS.get(sala.trim().toLowerCase(java.util.Locale.ROOT));
            return a == null ? sala : a;
        }
        return sala;
    }

    public static SalasCatalogo padrao() {
        return montar(new Arquivo(), new ArrayList<>());
    }

    /**
     * Le o texto cru do {@code salas.json}; JSON quebrado, raiz que nao e objeto
     * ou campo geral de tipo errado lancam {@link IllegalArgumentException}.
     * Sala com problema so rende aviso.
     */
    public static SalasCatalogo ler(String json) {
        final JsonElement raiz;
        try {
            // Null text is treated as empty text, which ends in IllegalArgumentException through
            // one of the two checks.
            raiz = JsonParser.parseString(json == null ? "" : json);
        } catch (RuntimeException e) { // JSON quebrado
            throw new IllegalArgumentException("JSON inválido: " + e.getMessage(), e);
        }
        if (raiz == null || !raiz.isJsonObject()) {
            throw new IllegalArgumentException("a raiz não é um objeto");
        }
        final Arquivo arquivo;
        try {
            // Gson ignores root keys that are not fields; salasNaRaiz inspects them afterwards in
            // the raw tree.
            arquivo = GSON.fromJson(raiz, Arquivo.class);
        } catch (RuntimeException e) { // campo geral com tipo errado
            throw new IllegalArgumentException("campo com tipo errado: " + e.getMessage(), e);
        }
        Arquivo limpo = arquivo == null ? new Arquivo() : arquivo;
        if (limpo.salas == null) {
            // {"salas": null} da isto
            limpo.salas = new LinkedHashMap<>();
        }
        // sala de fabrica solta na raiz entra no bloco salas; o resto da raiz so rende aviso
        List<String> avisos = new ArrayList<>(salasNaRaiz(raiz.getAsJsonObject(), limpo));
        return montar(limpo, avisos);
    }

    /** As chaves conhecidas da raiz do {@code salas.json} (a camada geral e o bloco {@code salas}). */
    static final java.util.Set<String> RAIZ = java.util.Set.of(
            "ativo", "pularSalaoNoLogin", "modelosDeFabrica",
            "voltaIntervaloS", "voltaMaxTentativas", "depurar", "salas");
    private static final double ESPERA_ROF = 120.0;

    /**
     * Puxa pra dentro do bloco o que esta na raiz sendo sala de fabrica (se o
     * bloco ainda nao a tem) e devolve os avisos; chave desconhecida so avisa.
     */
    static List<String> salasNaRaiz(com.google.gson.JsonObject raiz, Arquivo limpo) {
        List<String> avisos = new ArrayList<>();
        Map<String, SalaDef> fabrica = fabrica();
        for (java.util.Map.Entry<String, JsonElement> e : raiz.entrySet()) {
            String chave = e.getKey();
            // RAIZ is matched before lowercasing, so "Ativo" is not a known key and gets the
            // unknown-key warning.
            if (chave == null || chave.startsWith("_") || RAIZ.contains(chave)) {
                continue; // legenda ou camada geral
            }
            String id = chave.trim().toLowerCase(Locale.ROOT);
            // A root room is taken only if its id is a factory id and the block lacks it. When the
            // block already has it, the block wins and the root copy falls through to the
            // unknown-key warning.
            if (e.getValue() != null && e.getValue().isJsonObject() && fabrica.containsKey(id)
                    && !limpo.salas.containsKey(id)) {
                // The entry goes to the end of the block's map, so montar merges it after the
                // rooms written inside the block.
                limpo.salas.put(id, e.getValue());
                avisos.add("a sala de fabrica " + id + " esta na RAIZ do salas.json: "
                        + "lida como se estivesse dentro do bloco salas (o certo e dentro de salas)");
                continue;
            }
            avisos.add("chave desconhecida na raiz do salas.json (ignorada): " + chave);
        }
        return avisos;
    }

    /**
     * Starts from every factory room, merges each file room over it, then normalizes and drops
     * inactive ones. A broken room never fails the load; it only adds a warning.
     */
    private static SalasCatalogo montar(Arquivo arq, List<String> avisos) {
        Map<String, SalaDef> fabrica = fabrica();
        Map<String, SalaDef> atuais = new LinkedHashMap<>();
        for (var e : fabrica.entrySet()) {
            atuais.put(e.getKey(), e.getValue());
        }
        // cada sala do arquivo mistura chave a chave por cima: campo que o arquivo
        // nao cita fica o valor da sala de fabrica ou o padrao da classe
        for (java.util.Map.Entry<String, JsonElement> e : arq.salas.entrySet()) {
            // Null keys become the empty string, which fails the id pattern below and is reported
            // instead of throwing.
            String id = e.getKey() == null ? "" : e.getKey().trim().toLowerCase(Locale.ROOT);
            // Ids must be 1 to 40 characters from a-z, 0-9 and _ after trimming and lowercasing.
            // For example, "Sala Nova" is rejected for its space.
            if (!id.matches("[a-z0-9_]{1,40}")) {
                avisos.add("id de sala inválido: " + e.getKey());
                continue;
            }
            if (e.getValue() == null || !e.getValue().isJsonObject()) {
                avisos.add("sala " + id + ": não é um objeto");
                continue;
            }
            // A new id starts from a blank SalaDef and a known id from its current value. A second
            // file entry with the same normalized id merges over the first.
            SalaDef base = atuais.containsKey(id) ? atuais.get(id) : new SalaDef();
            // base como JSON (com todo campo), sobrescrita pelas chaves do arquivo
            com.google.gson.JsonObject merged = GSON.toJsonTree(base).getAsJsonObject();
            for (var campo : e.getValue().getAsJsonObject().entrySet()) {
                // add replaces whole values, so a nested value in the file replaces the base's
                // value rather than merging into it. For example, a pontos object in the file
                // replaces every factory point of that room.
                merged.add(campo.getKey(), campo.getValue());
            }
            try {
                SalaDef lida = GSON.fromJson(merged, SalaDef.class);
                atuais.put(id, lida == null ? base : lida);
            } catch (RuntimeException ex) {
                // tipo errado dentro da sala: avisa e fica a anterior
                avisos.add("sala " + id + ": " + ex.getMessage() + " (ficou a de fábrica)");
            }
        }
        // normaliza e descarta as desativadas (ativa=false)
        Map<String, SalaDef> vivas = new LinkedHashMap<>();
        for (var e : atuais.entrySet()) {
            // Every room is normalized, factory ones included, and ativa is read only after that.
            SalaDef s = e.getValue().normalizar(e.getKey());
            if (!s.ativa) {
                continue;
            }
            if (s.mente() && !s.pontos.containsKey("jogador")) {
                // a sala ainda entra; o jogador vai pro centro
                avisos.add("sala " + e.getKey() + ": mente sem o ponto 'jogador' (vai no centro)");
            }
            vivas.put(e.getKey(), s);
        }
        return new SalasCatalogo(arq, vivas, avisos);
    }

    /** As salas de fabrica, na ordem em que aparecem no catalogo. */
    static Map<String, SalaDef> fabrica() {
        // The LinkedHashMap keeps this order for salas(), for exemplo() and for the model search
        // in idPara.
        Map<String, SalaDef> m = new LinkedHashMap<>();

        m.put("sintonia_branca", SalaDef.mente("Sintonia: a sala branca (lições)", "branca"));
        m.put("sintonia_espelho", SalaDef.mente("Sintonia: o espelho d'água (Prova do Vaso)", "espelho"));

        m.put("planeta_kaio", SalaDef.arena("V1: o planetinha do Kaio", "planeta_kaio", "outro_mundo"));
        m.put("visao_planeta_vegeta", SalaDef.arena("V4: a visão do Planeta Vegeta", "visao_planeta_vegeta", "visao_vegeta"));
        // Model planeta_bills is shared by planeta_bills, planeta_bills_tarde and
        // rof_planeta_noite. The latter two are in RESERVAS, so a model lookup resolves to
        // planeta_bills.
        SalaDef bills = SalaDef.arena("Planeta de Bills (construção do dono)", "planeta_bills", "");
        bills.schematic = "planeta_bills.nbt";
        bills.preparoMaxS = 120;
        m.put("planeta_bills", bills);
        // o mesmo modelo do planeta de Bills, com outra luz
        SalaDef bills_tarde = SalaDef.arena("Planeta de Bills ao entardecer (V8: Mestre e Aluno)", "planeta_bills", "entardecer");
        bills_tarde.preparoMaxS = 120;
        m.put("planeta_bills_tarde", bills_tarde);
        m.put("arena_planeta_beerus", SalaDef.arena("V9: arena de pedra (Planeta de Bills)", "arena_planeta_beerus", ""));
        m.put("lago_planeta_beerus", SalaDef.arena("V8: beira do lago (Planeta de Bills)", "lago_planeta_beerus", ""));
        m.put("navio_princesa_bulma", SalaDef.arena("V2/V3: o navio Princesa Bulma", "navio_princesa_bulma", "entardecer"));

        SalaDef avenida = SalaDef.arena("V5: a avenida", "cidade_avenida", "");
        avenida.preparoMaxS = 90;
        m.put("cidade_avenida", avenida);
        SalaDef caverna = SalaDef.arena("Missão 36: a caverna de cristal", "caverna_cristal", "");
        caverna.preparoMaxS = 90;
        m.put("caverna_cristal", caverna);
        SalaDef borda = SalaDef.arena("V6/V7: a borda do espaço", "borda_do_espaco", "espaco");
        borda.preparoMaxS = 90;
        m.put("borda_do_espaco", borda);
        rof(m, "rof_inferno", "Inferno Florido", "rof_inferno");
        rof(m, "rof_nave_sorbet", "Nave do Sorbet", "espaco");
        rof(m, "rof_campo_invasao", "Campo da Invasão", "");
        rof(m, "rof_campo_invasao_crateras", "Campo da Invasão (depois da batalha)", "rof_campo_invasao_crateras");
        rof(m, "rof_cajado", "Interior do Cajado", "rof_cajado");
        rof(m, "rof_espirro", "Borda do Planeta do Bills", "rof_espirro");
        rof(m, "rof_ultima_esfera", "O Mar Aberto", "rof_ultima_esfera");
        SalaDef canionNoite = SalaDef.arena("Descampado rochoso à noite", "canion_rochoso", "rof_canion_noite");
        canionNoite.preparoMaxS = 120;
        m.put("rof_canion_noite", canionNoite);
        SalaDef billsNoite = SalaDef.arena("Planeta de Bills à noite", "planeta_bills", "rof_planeta_noite");
        billsNoite.preparoMaxS = 120;
        m.put("rof_planeta_noite", billsNoite);

        return m;
    }

    /**
     * ROF rooms use their own id as model and get a preparoMaxS of 120 s.
     */
    private static void rof(Map<String, SalaDef> m, String id, String nome, String missao) {
        SalaDef s = SalaDef.arena(nome, id, missao);
        s.preparoMaxS = 120;
        m.put(id, s);
    }

    /** Um {@code salas.json} de exemplo: a camada geral padrao e todas as salas de fabrica, completas. */
    public static String exemplo() {
        // A fresh Arquivo supplies the default general layer; its empty salas is then replaced by
        // the full factory rooms.
        com.google.gson.JsonObject raiz = GSON.toJsonTree(new Arquivo()).getAsJsonObject();
        com.google.gson.JsonObject fabrica = new com.google.gson.JsonObject();
        for (var e : fabrica().entrySet()) {
            // Rooms are written normalized, showing each field as montar ends up with it.
            fabrica.add(e.getKey(), GSON.toJsonTree(e.getValue().normalizar(e.getKey())));
        }
        raiz.add("salas", fabrica);
        return GSON.toJson(raiz) + "\n";
    }

    private static double finito(double valor, double fallback) {
        return Double.isFinite(valor) ? valor : fallback;
    }
}
