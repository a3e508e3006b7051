/*
 * DiariasAdmin holds one mutable Config (general rules, houses, cycle bands and missions) and
 * turns admin command arguments, given as raw text, into edits of that config. Each handler
 * returns a message already in & colors: &c for refusals, &a for applied changes and &7 for
 * listings. Handlers that change the config set the dirty flag, which stays set until limpo()
 * clears it. tabela() and testar() hand the actual draw logic to DiariasSorteio. config() edits
 * DiariasRegras by reflection over its public instance fields.
 */
package com.dragonminez.champions.diarias;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Operações de admin no config (tabelas + regras) na memória. Os métodos devolvem o texto já
 * formatado em cores &. Toda mudança marca o estado "sujo" até {@link #limpo()}.
 */
public final class DiariasAdmin {

    /**
     * O config inteiro que o admin edita: regras gerais, casas, faixas de ciclo e missões.
     */
    public static final class Config {
        /**
         * Edited field by field through config(); normalizar() runs after every change.
         */
        public DiariasRegras regras = new DiariasRegras();
        /**
         * A LinkedHashMap, so casas() and idsDeItem() list houses in the order they were first
         * created.
         */
        public Map<String, DiariasSorteio.Casa> casas = new LinkedHashMap<>();
        /**
         * Each band has its own houses map and a de/ate range; idsDeItem() reads these houses, but
         * tabela() does not.
         */
        public List<DiariasSorteio.Faixa> faixas = new ArrayList<>();
        public List<DiariasMissoes.Def> missoes = new ArrayList<>();

        /**
         * The Tabelas it returns shares this config's map and list instead of copies, so admin
         * edits show up in it at once.
         */
        public DiariasSorteio.Tabelas tabelas() {
            DiariasSorteio.Tabelas t = new DiariasSorteio.Tabelas();
            t.casas = casas;
            t.faixas = faixas;
            return t;
        }
    }

    /**
     * The same instance that config() hands out; changes made directly on it do not set the dirty
     * flag.
     */
    private final Config cfg;
    /**
     * Starts false and is set only by a handler that applied a change.
     */
    private boolean sujo;

    public DiariasAdmin(Config cfg) { this.cfg = cfg; }

    public Config config() { return cfg; }

    /** true se houve mudança desde o último {@link #limpo()}. */
    public boolean sujo() { return sujo; }

    /**
     * Only clears the flag; nothing is written anywhere.
     */
    public void limpo() { sujo = false; }

    // ------------------------------------------------------------------------------------
    // Validação de chave de casa: dia1..dia7, semanal<N> e mensal<N> (até 2 dígitos),
    // marco<N> (até 5 dígitos).
    // ------------------------------------------------------------------------------------
    public static boolean casaValida(String c) {
        // The null guard keeps matches() from throwing.
        if (c == null) return false;
        // matches() must cover the whole string and is case-sensitive: "dia7" and "marco12345"
        // pass, while "dia8", "Dia1" and "semanal100" (three digits) fail.
        return c.matches("dia[1-7]|semanal[0-9]{1,2}|mensal[0-9]{1,2}|marco[0-9]{1,5}");
    }

    public String casas() {
        // Gives an empty string when there are no houses.
        return String.join(",", cfg.casas.keySet());
    }

    // ------------------------------------------------------------------------------------
    // tabela <dia>
    // ------------------------------------------------------------------------------------
    public String tabela(String casa) {
        // Reads only top-level houses, never the houses inside cycle bands.
        DiariasSorteio.Casa c = cfg.casas.get(casa);
        // A missing house is shown as empty, not as an error.
        if (c == null) return "&7" + casa + ": vazia";
        StringBuilder sb = new StringBuilder();
        sb.append("&7").append(casa).append(": ").append(c.fixas.size()).append(" fixa(s), sorteio de ")
                .append(c.sorteios).append(" entre ").append(c.sorteio.size());
        // Entries are numbered from 1 within each group, the same numbers remover() expects.
        linhas(sb, "fixa", c.fixas);
        linhas(sb, "sorteio", c.sorteio);
        // Chances are computed only when the draw pool has entries, and the array follows the
        // order of c.sorteio.
        if (!c.sorteio.isEmpty()) {
            // chances de cada entrada de sorteio
            double[] ch = DiariasSorteio.chances(c, 20000);
            sb.append("\n&7chances:");
            // Each chance is multiplied by 100 and printed under Locale.ROOT, so 0.3333 becomes
            // "33.3%" with a dot whatever the server locale.
            for (int i = 0; i < ch.length; i++)
                sb.append(' ').append('#').append(i + 1).append('=')
                        .append(String.format(Locale.ROOT, "%.1f%%", ch[i] * 100));
        }
        return sb.toString();
    }

    private static void linhas(StringBuilder sb, String grupo, List<DiariasSorteio.Entrada> l) {
        for (int i = 0; i < l.size(); i++) {
            DiariasSorteio.Entrada e = l.get(i);
            // Prints n|group|type|id|min|max|weight|rare, for example
            // "1|fixa|item|kanassa_capsule_cell|1|3|1|false", with "-" in place of an empty id.
            sb.append('\n').append(i + 1).append('|').append(grupo).append('|').append(e.tipo).append('|')
                    .append(e.id.isEmpty() ? "-" : e.id).append('|').append(e.min).append('|').append(e.max)
                    .append('|').append(e.peso).append('|').append(e.rara);
        }
    }

    // ------------------------------------------------------------------------------------
    // adicionar <dia> <grupo> <tipo> <id|-> <min> <max> <peso> <rara>
    // ------------------------------------------------------------------------------------
    public String adicionar(String casa, String grupo, String tipo, String id, String min, String max,
                             String peso, boolean rara) {
        if (!casaValida(casa)) return "&cCasa inválida.";
        long a, b; int p;
        try {
            // Catching RuntimeException covers both a malformed number and a null argument.
            a = Long.parseLong(min.trim()); b = Long.parseLong(max.trim()); p = Integer.parseInt(peso.trim());
        } catch (RuntimeException e) { return "&cNúmero inválido."; }
        // The id is kept only for item and artefato, so for any other type the "-" placeholder or
        // a stray id is dropped as "".
        DiariasSorteio.Entrada e = new DiariasSorteio.Entrada(tipo,
                "item".equals(tipo) || "artefato".equals(tipo) ? id : "", a, b, p, rara);
        // Any other entry rules live in Entrada.valida().
        if (!e.valida()) return "&cEntrada inválida (tipo, ID, quantidade 1+ e peso 1+).";
        // The 64 cap applies only to items and is checked against the maximum quantity.
        if ("item".equals(tipo) && b > 64) return "&cItem: no máximo 64 por entrada.";
        // The house is created the first time anything is added to it.
        DiariasSorteio.Casa c = cfg.casas.computeIfAbsent(casa, k -> new DiariasSorteio.Casa());
        boolean fixa;
        if ("fixa".equals(grupo)) fixa = true;
        else if ("sorteio".equals(grupo)) fixa = false;
        else return "&cGrupo: fixa ou sorteio.";
        (fixa ? c.fixas : c.sorteio).add(e);
        // A 1ª entrada de sorteio já libera 1 sorteio por resgate; o admin ajusta depois.
        if (!fixa && c.sorteios < 1) c.sorteios = 1;
        // Set only once the entry is in the list.
        sujo = true;
        // The number shown is the new list size, which is the added entry's 1-based position; the
        // quantity prints as "x5" when min equals max and as "x1-3" otherwise.
        return "&a" + casa + " " + grupo + " #" + (fixa ? c.fixas.size() : c.sorteio.size()) + ": "
                + tipo + (e.id.isEmpty() ? "" : " " + e.id) + " x" + (a == b ? a : a + "-" + b)
                + (fixa ? "" : " peso " + p) + (rara ? " [rara]" : "");
    }

    // ------------------------------------------------------------------------------------
    // remover <dia> <grupo> <n>
    // ------------------------------------------------------------------------------------
    public String remover(String casa, String grupo, String n) {
        DiariasSorteio.Casa c = cfg.casas.get(casa);
        if (c == null) return "&cCasa vazia.";
        // Any group name other than fixa or sorteio gives null, which is rejected on the next
        // line.
        List<DiariasSorteio.Entrada> l = "fixa".equals(grupo) ? c.fixas : "sorteio".equals(grupo) ? c.sorteio : null;
        if (l == null) return "&cGrupo: fixa ou sorteio.";
        int i;
        // Turns the 1-based number into a list index, so an input of 0 gives -1 and is refused as
        // "#0".
        try { i = Integer.parseInt(n.trim()) - 1; } catch (RuntimeException e) { return "&cNúmero inválido."; }
        if (i < 0 || i >= l.size()) return "&cNão existe o #" + (i + 1) + ".";
        // Later entries move down one place, so their numbers change.
        DiariasSorteio.Entrada e = l.remove(i);
        // Keeps the draw count within the pool size: 3 draws from a pool of 3 become 2 after one
        // removal. Removing from fixa leaves the count unchanged.
        if (c.sorteios > c.sorteio.size()) c.sorteios = c.sorteio.size();
        sujo = true;
        return "&aRemovido de " + casa + " " + grupo + ": " + e.tipo + (e.id.isEmpty() ? "" : " " + e.id);
    }

    // ------------------------------------------------------------------------------------
    // limpar <dia>
    // ------------------------------------------------------------------------------------
    public String limpar(String casa) {
        // Drops the whole house, meaning both groups and its draw count; Map.remove gives null
        // when the key was absent.
        if (cfg.casas.remove(casa) == null) return "&7" + casa + " já estava vazia.";
        sujo = true;
        return "&a" + casa + " limpa.";
    }

    // ------------------------------------------------------------------------------------
    // sorteios <dia> <n>
    // ------------------------------------------------------------------------------------
    public String sorteios(String casa, String n) {
        DiariasSorteio.Casa c = cfg.casas.get(casa);
        if (c == null) return "&cCasa vazia.";
        int v;
        try { v = Integer.parseInt(n.trim()); } catch (RuntimeException e) { return "&cNúmero inválido."; }
        // Accepts any value from 0 up to the current pool size, inclusive.
        if (v < 0 || v > c.sorteio.size()) return "&cEntre 0 e " + c.sorteio.size() + ".";
        c.sorteios = v;
        sujo = true;
        return "&a" + casa + ": sorteia " + v + " entrada(s).";
    }

    // ------------------------------------------------------------------------------------
    // idsDeItem — lista tudo que é ITEM nas tabelas, inclusive nas faixas de ciclo.
    // Formato devolvido: "dia1:fixa:1:kanassa_capsule_cell,dia2:sorteio:3:estopim_explosivo".
    // ------------------------------------------------------------------------------------
    public String idsDeItem() {
        java.util.List<String> out = new java.util.ArrayList<>();
        // Copies the top-level houses so the band keys added below never touch cfg.casas.
        java.util.Map<String, DiariasSorteio.Casa> todas = new java.util.LinkedHashMap<>(cfg.casas);
        // inclui também as casas das faixas de ciclo (ex: ciclo1-1/dia1)
        for (DiariasSorteio.Faixa f : cfg.faixas)
            for (java.util.Map.Entry<String, DiariasSorteio.Casa> en : f.casas.entrySet())
                todas.put("ciclo" + f.de + "-" + f.ate + "/" + en.getKey(), en.getValue());
        for (java.util.Map.Entry<String, DiariasSorteio.Casa> en : todas.entrySet()) {
            java.util.List<DiariasSorteio.Entrada> fx = en.getValue().fixas, so = en.getValue().sorteio;
            // Positions count every entry, items or not, so they match the numbering used by
            // tabela() and remover().
            for (int i = 0; i < fx.size(); i++)
                if ("item".equals(fx.get(i).tipo))
                    out.add(en.getKey() + ":fixa:" + (i + 1) + ":" + fx.get(i).id);
            for (int i = 0; i < so.size(); i++)
                if ("item".equals(so.get(i).tipo))
                    out.add(en.getKey() + ":sorteio:" + (i + 1) + ":" + so.get(i).id);
        }
        return String.join(",", out);
    }

    // ------------------------------------------------------------------------------------
    // testar <dia> <vezes> [ciclo] — frequência empírica de cada prêmio em N sorteios
    // determinísticos (1 a 100000).
    // ------------------------------------------------------------------------------------
    public String testar(String casa, String vezesTxt, int ciclo) {
        // Resolves the house for the given cycle through Tabelas, unlike tabela(), which reads
        // only top-level houses.
        DiariasSorteio.Casa c = cfg.tabelas().casa(casa, ciclo);
        if (c == null) return "&cCasa vazia.";
        int vezes;
        // Clamps the run count, so "0" runs once and "250000" runs 100000 times.
        try { vezes = Math.max(1, Math.min(100000, Integer.parseInt(vezesTxt.trim()))); }
        catch (RuntimeException e) { return "&cNúmero inválido."; }
        java.util.Map<String, Integer> freq = new java.util.LinkedHashMap<>();
        // With a fixed UUID, each run's seed depends only on the run index and the house, so
        // repeating a test gives the same figures.
        java.util.UUID u = new java.util.UUID(0x7e57L, 0x0d1aL);
        for (int i = 0; i < vezes; i++) {
            for (DiariasSorteio.Premio p : DiariasSorteio.sortear(c, DiariasSorteio.semente("teste", u, i, casa),
                    false, 0).premios()) {
                String k = p.tipo() + (p.id().isEmpty() ? "" : " " + p.id());
                // Counts each prize by type plus id; one draw may yield several prizes.
                freq.merge(k, 1, Integer::sum);
            }
        }
        StringBuilder sb = new StringBuilder("&7" + casa + " (" + vezes + " sorteios, ciclo " + ciclo + "):");
        for (java.util.Map.Entry<String, Integer> en : freq.entrySet())
            sb.append("\n&f").append(en.getKey()).append(" &7")
                    .append(String.format(Locale.ROOT, "%.1f%%", 100.0 * en.getValue() / vezes));
        return sb.toString();
    }

    // ------------------------------------------------------------------------------------
    // config <chave> <valor> | config ver — regras gerais, editadas por reflexão nos campos
    // públicos não estáticos de DiariasRegras (int, double, boolean, int[] e String).
    // ------------------------------------------------------------------------------------
    public String config(String chave, String valor) {
        try {
            // "ver" is caught before any lookup, so it can never be used as a field name to edit.
            if ("ver".equals(chave)) {
                StringBuilder sb = new StringBuilder("&7regras:");
                // getFields() returns only public fields, inherited ones included.
                for (Field f : DiariasRegras.class.getFields()) {
                    if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
                    if ("segredo".equals(f.getName())) continue; // nunca mostra (nem mascarado)
                    Object v = f.get(cfg.regras);
                    sb.append("\n&f").append(f.getName()).append(" &7= &e")
                            .append(v instanceof int[] a ? java.util.Arrays.toString(a) : v);
                }
                return sb.toString();
            }
            // Unknown or non-public names throw NoSuchFieldException, which is caught below.
            Field f = DiariasRegras.class.getField(chave);
            if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) return "&cChave desconhecida.";
            Class<?> t = f.getType();
            // A null value becomes "", which fails the numeric parses and sets String fields to
            // empty.
            String v = valor == null ? "" : valor.trim();
            if (t == int.class) f.setInt(cfg.regras, Integer.parseInt(v));
            else if (t == double.class) f.setDouble(cfg.regras, Double.parseDouble(v.replace(',', '.')));
            else if (t == boolean.class) {
                // Checked strictly because Boolean.parseBoolean would silently turn any other word
                // into false.
                if (!v.equalsIgnoreCase("true") && !v.equalsIgnoreCase("false")) return "&cUse true ou false.";
                f.setBoolean(cfg.regras, Boolean.parseBoolean(v));
            } else if (t == int[].class) {
                // Splits on runs of commas, semicolons and spaces, so "1, 3;7" becomes [1, 3, 7].
                // An empty value gives one empty piece and fails as an invalid value.
                String[] p = v.split("[,; ]+");
                int[] a = new int[p.length];
                for (int i = 0; i < p.length; i++) a[i] = Integer.parseInt(p[i]);
                f.set(cfg.regras, a);
            } else if (t == String.class) {
                f.set(cfg.regras, v);
            } else return "&cTipo não editável.";
            // Normalization runs before the value is read back, so the reply shows the stored
            // value and not the raw input.
            cfg.regras.normalizar();
            sujo = true;
            Object agora = f.get(cfg.regras);
            // The segredo field is confirmed as changed without echoing its value.
            return "&a" + chave + " = " + (agora instanceof int[] a ? java.util.Arrays.toString(a) : "segredo".equals(chave) ? "(trocado)" : agora);
        } catch (NoSuchFieldException e) {
            return "&cChave desconhecida. Veja /admdiarias config ver";
        } catch (NumberFormatException e) {
            return "&cValor inválido.";
        } catch (IllegalAccessException e) {
            return "&cErro interno.";
        }
    }
}
