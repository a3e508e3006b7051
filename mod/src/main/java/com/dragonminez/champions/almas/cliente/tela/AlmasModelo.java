/*
 * Turns the JSON snapshot of the soul vault into plain lists and fields, then answers the screen's
 * questions from them. ler parses in one pass and does not throw. herdar can then carry the quote
 * and 3D profile over from the previous snapshot. Grouping by definition runs through daDef and
 * principal, which picks one representative per group by a weighted score, and copias,
 * definicoesObtidas, grade, dissolucao and proximo build on that choice. dissolucao defers to
 * AlmaRegras and falls back to a local rule when that class cannot be linked.
 */
package com.dragonminez.champions.almas.cliente.tela;

import com.dbchampions.core.api.model.alma.AlmaRegras;
import com.dragonminez.champions.almas.comum.AlmaFamilia;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

/** O cofre lido do estado visivel. */
public final class AlmasModelo {

    /**
     * One owned soul as parsed; ler raises estrelas and teto to at least 1, so noTeto is false
     * while vinculo is 0.
     */
    public record Alma(String id, String def, String nome, int raridade, String icone,
            int estrelas, int vinculo, long xp, long xpProximo, int teto, String posto,
            int feridaS, boolean noElo, boolean nova) {

        /**
         * posto is matched against fixed strings, so any other or empty value makes all three
         * checks false.
         */
        public boolean livre() { return "PANTEAO".equals(posto); }
        public boolean ferida() { return "FERIDA".equals(posto); }
        public boolean guardia() { return "GUARDIAO".equals(posto); }
        public boolean noTeto() { return vinculo >= teto; }
    }

    /** Definição do catálogo: o que ainda não foi obtido também aparece. */
    public record Def(String id, String nome, int raridade, String icone, int copias) {}

    /** A resposta completa da prévia do Despertar, vinda do servidor. */
    public record Cotacao(String alma, int estrelaNova, int copiasPrecisa, int copiasTem,
            long fragmentosPrecisa, long fragmentosTem, boolean provaPrecisa, boolean provaFeita,
            boolean vinculoNoTeto, boolean pode, String cotacao) {}

    public final List<Alma> almas = new ArrayList<>();
    public final List<Def> catalogo = new ArrayList<>();
    /**
     * Ids of the called soul and the two echo slots; an empty id means an empty slot, because
     * porId returns null for it.
     */
    public String chamado = "", eco1 = "", eco2 = "";
    public String perfil3d = "";
    public int ecosAbertos, marcos;
    public long fragmentos;
    public Cotacao cotacao;
    /**
     * Stays true when the snapshot has no prova object at all.
     */
    public boolean provaAberta = true;
    public String provaMotivo = "";
    public boolean presenteDado;

    /**
     * carregado becomes true once the text parses as an object, even when indisponivel then stops
     * the rest of the read.
     */
    public boolean carregado;
    public boolean indisponivel;

    /** Lê o cofre do mapa de UI. Texto inválido produz um modelo não carregado. */
    public static AlmasModelo ler(String json) {
        AlmasModelo m = new AlmasModelo();
        // Null or blank text leaves both flags false, the same result as a parse failure.
        if (json == null || json.isBlank()) return m;
        // Any RuntimeException below, such as a non-object root or a non-numeric string read as a
        // number, throws away the partly filled model and a fresh unloaded one is returned
        // instead.
        try {
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            m.indisponivel = bool(o, "indisponivel");
            m.carregado = true;
            // An unavailable vault keeps empty lists and default fields.
            if (m.indisponivel) return m;
            for (JsonElement e : arr(o, "almas")) {
                JsonObject a = e.getAsJsonObject();
                // Missing keys read as "", 0 or false through the helpers at the end, so a partial
                // entry still becomes an Alma.
                m.almas.add(new Alma(texto(a, "id"), texto(a, "definicao"),
                        texto(a, "nome"), inteiro(a, "raridade"), texto(a, "icone"),
                        Math.max(1, inteiro(a, "estrelas")), inteiro(a, "vinculo"),
                        longo(a, "vinculoXp"), longo(a, "xpProximo"),
                        Math.max(1, inteiro(a, "vinculoTeto")), texto(a, "posto"),
                        inteiro(a, "feridaSegundos"), bool(a, "noElo"), bool(a, "nova")));
            }
            for (JsonElement e : arr(o, "catalogo")) {
                JsonObject c = e.getAsJsonObject();
                m.catalogo.add(new Def(texto(c, "id"), texto(c, "nome"), inteiro(c, "raridade"),
                        texto(c, "icone"), inteiro(c, "copias")));
            }
            if (o.has("elo") && o.get("elo").isJsonObject()) {
                JsonObject elo = o.getAsJsonObject("elo");
                m.chamado = texto(elo, "chamado");
                m.eco1 = texto(elo, "eco1");
                m.eco2 = texto(elo, "eco2");
                m.ecosAbertos = inteiro(elo, "ecosAbertos");
            }
            m.fragmentos = longo(o, "fragmentos");
            m.marcos = inteiro(o, "marcos");
            m.presenteDado = bool(o, "presenteDado");
            m.perfil3d = texto(o, "perfil3d");
            if (o.has("prova") && o.get("prova").isJsonObject()) {
                JsonObject prova = o.getAsJsonObject("prova");
                // Sem "aberta", a prova fica aberta.
                m.provaAberta = !prova.has("aberta") || bool(prova, "aberta");
                m.provaMotivo = texto(prova, "motivo");
            }
            if (o.has("cotacao") && o.get("cotacao").isJsonObject()) {
                JsonObject c = o.getAsJsonObject("cotacao");
                // Left null when the snapshot has no cotacao object, which lets herdar supply the
                // previous one.
                m.cotacao = new Cotacao(texto(c, "alma"), inteiro(c, "estrelaNova"),
                        inteiro(c, "copiasPrecisa"), inteiro(c, "copiasTem"),
                        longo(c, "fragmentosPrecisa"), longo(c, "fragmentosTem"),
                        bool(c, "provaPrecisa"), bool(c, "provaFeita"), bool(c, "vinculoNoTeto"),
                        bool(c, "pode"), texto(c, "cotacao"));
            }
        } catch (RuntimeException ignorado) { return new AlmasModelo(); }
        return m;
    }

    /** Herda do modelo anterior a cotação e o perfil 3D que faltarem. */
    public void herdar(AlmasModelo anterior) {
        if (anterior == null) return;
        // Only gaps are filled: a quote or profile present in the new snapshot is kept over the
        // old one.
        if (cotacao == null) cotacao = anterior.cotacao;
        if (perfil3d.isEmpty()) perfil3d = anterior.perfil3d;
    }

    public Alma porId(String id) {
        // Empty ids from unfilled elo slots resolve to null here without scanning.
        if (id == null || id.isEmpty()) return null;
        for (Alma a : almas) if (a.id.equals(id)) return a;
        return null;
    }

    public Def def(String id) {
        for (Def d : catalogo) if (d.id.equals(id)) return d;
        return null;
    }

    public List<Alma> daDef(String def) {
        List<Alma> l = new ArrayList<>();
        for (Alma a : almas) if (a.def.equals(def)) l.add(a);
        return l;
    }

    /** A melhor alma de uma definição, o grupo aparece por ela. */
    public Alma principal(String def) {
        Alma melhor = null;
        for (Alma a : daDef(def))
            if (melhor == null || valor(a) > valor(melhor)) melhor = a;
        return melhor;
    }

    private static long valor(Alma a) {
        // Example: an elo soul with 1 star and bond 0 scores 1,001,000 and beats a free 5-star
        // soul with bond 40 at 5,040; outside the elo each star weighs 1000 and bond adds on top.
        return (a.noElo ? 1_000_000L : 0) + a.estrelas * 1000L + a.vinculo;
    }

    /** Cópias da definição: as repetidas no cofre ou as do catálogo, o que for maior. */
    public int copias(String def) {
        Def d = def(def);
        // Extra copies held are the group size minus the representative. Example: 3 souls of a
        // definition and catalogue copias 1 give max(2, 1) = 2; no souls gives 0, not -1.
        int nasEstrelas = Math.max(0, daDef(def).size() - 1);
        return Math.max(nasEstrelas, d == null ? 0 : d.copias);
    }

    public int definicoesObtidas() {
        int n = 0;
        // Counts catalogue entries with at least one owned soul; owned souls whose definition is
        // not in the catalogue are not counted.
        for (Def d : catalogo) if (principal(d.id) != null) n++;
        return n;
    }

    public int novas() {
        int n = 0;
        for (Alma a : almas) if (a.nova) n++;
        return n;
    }

    public int noEloContagem() {
        int n = 0;
        // A slot counts only if its id matches an owned soul, so ids with no soul behind them are
        // ignored.
        for (String id : new String[]{chamado, eco1, eco2}) if (porId(id) != null) n++;
        return n;
    }

    /**
     * The called slot plus the open echo slots clamped to 0..2: ecosAbertos 0 gives 1, 5 gives 3,
     * -1 gives 1.
     */
    public int vagasElo() { return 1 + Math.max(0, Math.min(2, ecosAbertos)); }

    /** Quantas almas estão de guarda ou feridas. */
    public int guardas() {
        int n = 0;
        for (Alma a : almas) if (a.guardia() || a.ferida()) n++;
        return n;
    }

    public List<Alma> postos() {
        List<Alma> l = new ArrayList<>();
        for (Alma a : almas) if (a.guardia() || a.ferida()) l.add(a);
        return l;
    }

    /** A alma que a dissolução levaria, ou {@code null}. */
    public Alma dissolvivel(String def) {
        return dissolucao(def).alma();
    }

    public record Dissolucao(Alma alma, int estrelasPerdidas, int vinculoPerdido) {
        /** Nenhuma alma sai sem perder estrelas ou vínculo. */
        public boolean protegida() {
            // True only when no soul is returned while a loss is still reported; an empty group
            // gives null with zero losses and is not protected.
            return alma == null && (estrelasPerdidas > 0 || vinculoPerdido > 0);
        }
    }

    public Dissolucao dissolucao(String def) {
        Alma todas = principal(def);
        // No owned soul of this definition means nothing to dissolve.
        if (todas == null) return new Dissolucao(null, 0, 0);
        List<Alma> grupo = new ArrayList<>();
        // The representative sits at index 0, so the rule's index and the fallback loop both refer
        // to this order.
        grupo.add(todas);
        for (Alma a : daDef(def)) if (a != todas) grupo.add(a);
        int n = grupo.size();
        int[] estrelas = new int[n];
        int[] vinculo = new int[n];
        boolean[] livre = new boolean[n];
        for (int i = 0; i < n; i++) {
            Alma a = grupo.get(i);
            estrelas[i] = a.estrelas;
            vinculo[i] = a.vinculo;
            // Only souls in posto PANTEAO and outside the elo are offered as free candidates.
            livre[i] = a.livre() && !a.noElo;
        }
        try {
            AlmaRegras.Dissolucao d = AlmaRegras.escolherDissolucao(estrelas, vinculo, livre,
                    AlmaRegras.protegeDissolver());
            return new Dissolucao(d.pode() ? grupo.get(d.indice()) : null,
                    d.estrelasPerdidas(), d.vinculoPerdido());
        } catch (LinkageError ignorado) {
            // Sem a regra comum: a mais fraca das livres, fora a principal.
            Alma m = null;
            // Starting at 1 keeps the representative from ever being chosen; the <= makes the last
            // of equal lowest scores win, and zero losses are reported.
            for (int i = 1; i < n; i++)
                if (livre[i] && (m == null || valor(grupo.get(i)) <= valor(m))) m = grupo.get(i);
            return new Dissolucao(m, 0, 0);
        }
    }

    /** O catálogo filtrado pela família: obtidas primeiro, depois por raridade decrescente. */
    public List<Def> grade(AlmaFamilia filtro) {
        List<Def> l = new ArrayList<>();
        for (Def d : catalogo) {
            // A null filter keeps the whole catalogue.
            if (filtro != null && AlmaFamilia.daDefinicao(d.id) != filtro) continue;
            l.add(d);
        }
        // false sorts before true, so owned definitions come first; negated rarity puts higher
        // rarity first; List.sort is stable, so ties keep catalogue order.
        l.sort(Comparator.comparing((Def d) -> principal(d.id) == null)
                .thenComparing(d -> -d.raridade));
        return l;
    }

    public enum Passo { PRESENTE, ESCOLHER_CHAMADO, DESPERTAR, ESCOLHER_ECO,
        PROXIMA_SAGA, PROXIMA_CONVERGENCIA, LUTAR }

    /**
     * ecoSlot is 1 or 2 for ESCOLHER_ECO and 0 otherwise; alma and def are null unless the step
     * names one.
     */
    public record ProximoPasso(Passo tipo, Alma alma, Def def, int ecoSlot) {}

    /**
     * O próximo passo sugerido: presente, chamado, despertar, ecos, sagas,
     * convergências e, por fim, lutar.
     */
    public ProximoPasso proximo(Function<String, Boolean> sagaFeita) {
        // Steps are tested in the enum's order and the first that applies is returned.
        if (almas.isEmpty()) return new ProximoPasso(Passo.PRESENTE, null, null, 0);
        Alma chamado = porId(this.chamado);
        if (chamado == null) return new ProximoPasso(Passo.ESCOLHER_CHAMADO, null, null, 0);
        // Awakening is suggested only for the called soul at its bond cap and below 5 stars.
        if (chamado.noTeto() && chamado.estrelas < 5)
            return new ProximoPasso(Passo.DESPERTAR, chamado, null, 0);
        // Number of open echo slots, 0 to 2.
        int vagas = vagasElo() - 1;
        boolean h = false;
        // Echo slots are suggested only while at least one free soul outside the elo exists to
        // fill them.
        for (Alma a : almas) if (a.livre() && !a.noElo) { h = true; break; }
        if (h) {
            if (vagas >= 1 && porId(eco1) == null)
                return new ProximoPasso(Passo.ESCOLHER_ECO, null, null, 1);
            if (vagas >= 2 && porId(eco2) == null)
                return new ProximoPasso(Passo.ESCOLHER_ECO, null, null, 2);
        }
        // Takes the first definition in saga order that is in the catalogue, not owned, and whose
        // saga is known and not done; a null answer from sagaFeita counts as not done.
        for (String child : AlmasCatalogo.ORDEM_SAGAS) {
            Def def = def(child);
            if (def != null && principal(def.id) == null) {
                String saga = AlmasCatalogo.sagaDe(def.id);
                if (saga != null && !Boolean.TRUE.equals(sagaFeita.apply(saga)))
                    return new ProximoPasso(Passo.PROXIMA_SAGA, null, def, 0);
            }
        }
        Def convergencia = null;
        // Keeps the last unowned entry of grade; unowned entries sort after owned ones by rarity
        // descending, so this is the lowest-rarity unowned definition. Example: unowned rarities
        // 4, 2, 2 pick the second 2.
        for (Def d : grade(null)) if (principal(d.id) == null) convergencia = d;
        if (convergencia != null)
            return new ProximoPasso(Passo.PROXIMA_CONVERGENCIA, null, convergencia, 0);
        // Reached when every earlier test passes over, and names the called soul.
        return new ProximoPasso(Passo.LUTAR, chamado, null, 0);
    }

    private static JsonArray arr(JsonObject o, String k) {
        // An absent or non-array key yields an empty array, so the loops in ler just skip it.
        return o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
    }
    private static boolean prim(JsonObject o, String k) {
        // Null, object and array values all count as absent.
        return o.has(k) && o.get(k).isJsonPrimitive();
    }
    private static String texto(JsonObject o, String k) {
        return prim(o, k) ? o.get(k).getAsString() : "";
    }
    private static int inteiro(JsonObject o, String k) {
        // A string primitive that is not a number throws NumberFormatException here, which ler
        // catches.
        return prim(o, k) ? o.get(k).getAsInt() : 0;
    }
    private static long longo(JsonObject o, String k) {
        return prim(o, k) ? o.get(k).getAsLong() : 0L;
    }
    private static boolean bool(JsonObject o, String k) {
        return prim(o, k) && o.get(k).getAsBoolean();
    }
}
