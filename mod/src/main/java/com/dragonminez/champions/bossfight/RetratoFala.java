package com.dragonminez.champions.bossfight;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Decide o que mostrar para a entidade que fala numa cutscene. {@code quem} indica o
 * falante ({@code jogador}/{@code chefe}/{@code duble}/membro/ID) e {@code retrato}
 * aponta a entidade pelo nome.
 *
 * <p>Decisao PURA e testavel: os lookups ao vivo (corpo de um NPC, tipo de entidade
 * registrado, lista de tipos) chegam via {@link Contexto}.
 *
 * <p>Precedencia por falante:
 * <ol>
 *   <li>{@code jogador} -> camera;</li>
 *   <li>{@code membro*} com membro em cena -> esse membro;</li>
 *   <li>{@code chefe} -> o chefe da fase, ou o corpo do falante pelo retrato;</li>
 *   <li>{@code duble} -> a duble que casa com o retrato, o corpo pelo retrato, a ultima
 *       duble invocada, ou o corpo da missao;</li>
 *   <li>qualquer outro -> corpo pelo retrato ou pelo ID do {@code quem}; sem ID, o corpo
 *       da missao; senao nenhum.</li>
 * </ol>
 * Retrato vazio ou {@code chefe} conta como vago e nunca passa por {@link #combina}.
 */
public final class RetratoFala {
    private RetratoFala() {}

    /** O que uma fala deve exibir: a camera, o chefe, um membro, uma duble viva (indice),
     *  um corpo de missao, ou nada. */
    public enum Fonte { JOGADOR, CHEFE, MEMBRO, DUBLE, CORPO, NENHUM }

    public record Escolha(Fonte fonte, int duble, String corpo) {
        static Escolha de(Fonte f) { return new Escolha(f, -1, ""); }
        static Escolha duble(int idx) { return new Escolha(Fonte.DUBLE, idx, ""); }
        /**
         * A null or blank body becomes NENHUM instead of an empty CORPO.
         */
        static Escolha corpo(String c) { return c == null || c.isBlank() ? de(Fonte.NENHUM)
                : new Escolha(Fonte.CORPO, -1, c); }
    }

    /** Estado ao vivo que a decisao precisa, ja resolvido por quem chama. */
    public static final class Contexto {
        /** Tipo REAL da fase atual do chefe ('dragonminez:freeza5'); null se nao houver. */
        public String tipoChefe;
        /** Formas das dubles vivas, da mais velha para a mais nova. */
        public java.util.List<String> dubles = java.util.List.of();
        /** Algum membro em cena agora. */
        public boolean emCena;
        /** Corpo do NPC de missao ('npc:<id>') -> tipo de entidade. */
        public Function<String, String> corpoNpc = s -> null;
        /** Tipo de entidade registrado? (fallback pro tipo dragonminez do NPC). */
        public Predicate<String> tipoExiste = s -> false;
        /** Tipos registrados (fallback fuzzy por nome). */
        public Iterable<String> tipos = java.util.List.of();
        /** Corpo preferido da missao, usado quando nada mais resolve. */
        public String corpoDaMissao;
    }

    /** Apelidos de nome de retrato -> id de npc. */
    private static final Map<String, String> APELIDO = Map.ofEntries(
            Map.entry("kuririn", "krillin"), Map.entry("mestrekame", "roshi"),
            Map.entry("reicold", "kingcold"), Map.entry("velhokaioshin", "oldkai"),
            Map.entry("senhorkaio", "kaiosama"), Map.entry("yemma", "enma"),
            Map.entry("majinboo", "buufat"), Map.entry("boo", "buu"),
            Map.entry("gordo", "buufat"), Map.entry("super", "superbuu"),
            Map.entry("maligno", "evilbuu"), Map.entry("sapo", "frog"),
            Map.entry("garlic", "garlick"), Map.entry("oozaru", "ozaru"),
            Map.entry("tien", "tien"), Map.entry("a18", "a18"));

    /** Trocas textuais pro match do RETRATO. */
    private static final String[][] TROCA = {
            {"freeza", "frieza"}, {"kuririn", "krillin"}, {"reicold", "kingcold"}};

    /** Decide o que a fala exibe. Funcao pura: toda leitura ao vivo vem do {@link Contexto}. */
    public static Escolha decidir(BossFightDef def, BossFightDef.Fala f, Contexto ctx) {
        // A null speaker counts as chefe. Lowercasing uses ROOT so comparisons do not depend on
        // the default locale.
        String quem = f.quem() == null ? "chefe" : f.quem().toLowerCase(Locale.ROOT);
        String retrato = f.retrato() == null ? "" : f.retrato().trim();
        // The portrait is not lowercased, so only exactly "chefe" (after trim) counts as vague.
        boolean retratoVago = retrato.isEmpty() || "chefe".equals(retrato);

        // 1) jogador -> camera.
        if ("jogador".equals(quem)) return Escolha.de(Fonte.JOGADOR);

        // 2) membro_* -> o membro em cena.
        if (quem.startsWith("membro") && ctx.emCena) return Escolha.de(Fonte.MEMBRO);

        // 3) chefe.
        if ("chefe".equals(quem)) {
            if (retratoVago) return Escolha.de(Fonte.CHEFE); // sem retrato: o chefe da fase
            if (ctx.tipoChefe != null && combina(retrato, ctx.tipoChefe)) return Escolha.de(Fonte.CHEFE);
            // Senao, o corpo do falante pelo retrato; sem corpo, o chefe da fase
            // (ou, sem tipo do chefe, a entidade do chefe na definicao).
            String corpo = corpoDoFalante(def, retrato, ctx);
            // Escolha.corpo turns a null entity into NENHUM.
            if (corpo == null) return ctx.tipoChefe != null ? Escolha.de(Fonte.CHEFE)
                    : Escolha.corpo(entidadeDoChefe(def, retrato));
            // A body equal to the live boss type is shown as the boss itself.
            return corpo.equals(ctx.tipoChefe) ? Escolha.de(Fonte.CHEFE) : Escolha.corpo(corpo);
        }
        List<String> dubles = ctx.dubles == null ? List.of() : ctx.dubles;

        // 4) quem=duble (com retrato ou vago).
        if ("duble".equals(quem)) {
            if (!retratoVago) {
                // ctx.dubles is oldest first, so this walks backwards and the newest matching
                // double wins. The returned index still refers to ctx.dubles.
                for (int i = dubles.size() - 1; i >= 0; i--) // mais nova primeiro
                    if (combina(retrato, dubles.get(i))) return Escolha.duble(i);
            }
            // Retrato nao casou (ou esta vago): tenta o corpo pelo NOME do retrato; senao a
            // ultima duble invocada; senao o corpo da MISSAO (so com retrato vago); senao nada.
            // (Retrato vago jamais chega em combina().)
            String corpo = retratoVago ? null : corpoDoFalante(def, retrato, ctx);
            if (corpo != null) return Escolha.corpo(corpo);
            // The last index is the most recently summoned double.
            if (!dubles.isEmpty()) return Escolha.duble(dubles.size() - 1);
            // An explicit portrait that resolved nothing yields NENHUM, never the mission body.
            return retratoVago ? Escolha.corpo(ctx.corpoDaMissao) : Escolha.de(Fonte.NENHUM);
        }

        // 5) qualquer outro falante -> corpo pelo retrato explicito, senao pelo ID do 'quem';
        // sem ID, o corpo da MISSAO.
        String id = retratoVago ? idDoNome(quem) : retrato;
        // idDoNome returns "" for sentinels, which routes them to the mission body below.
        String corpo = id.isEmpty() ? null : corpoDoFalante(def, id, ctx);
        if (corpo != null) return Escolha.corpo(corpo);
        return id.isEmpty() ? Escolha.corpo(ctx.corpoDaMissao) : Escolha.de(Fonte.NENHUM);
    }

    /** Extrai o ID de um 'quem'. Sentinelas/vagos -> "". Ex. membro_goku/chefe/duble -> "";
     *  nome sem ponto -> ele mesmo; missoes.npc.<id> e bossfight.<id>.<x> -> id;
     *  outros nomes com ponto -> "". */
    static String idDoNome(String quem) {
        if (quem == null || quem.isBlank()) return "";
        if (quem.startsWith("membro") || "chefe".equals(quem) || "duble".equals(quem)) return "";
        if (quem.startsWith("missoes.npc.")) return quem.substring("missoes.npc.".length());
        String[] p = quem.split("\\.");
        // Needs at least three parts, so "bossfight.x" yields "".
        if (p.length >= 3 && "bossfight".equals(p[0])) return p[1];
        return p.length == 1 ? quem : "";
    }

    /** Tipo/corpo do FALANTE pelo seu NOME (retrato). Ordem: dubles das cenas -> entidades
     *  das fases -> corpo do NPC de missao -> tipo de Master/Saga pelo nome -> tipo fuzzy
     *  registrado. Null se nada. Ex.: 'mestrekame' -> roshi. */
    public static String corpoDoFalante(BossFightDef def, String retrato, Contexto ctx) {
        if (retrato == null || retrato.isBlank() || "chefe".equals(retrato)) return null;
        // Cenas: as dubles invocadas em qualquer cena da luta.
        if (def != null) {
            // Double forms are checked before phase entities, so a double with a matching name
            // wins.
            for (BossFightDef.Cena cena : def.cenas.values())
                for (BossFightDef.Evento ev : cena.eventos()) {
                    if (!"duble".equals(ev.tipo())) continue;
                    String forma = ev.p().s("forma", "");
                    if (!forma.isEmpty() && combina(retrato, forma)) return forma;
                }
        }
        // Entidades listadas nas fases.
        if (def != null) for (BossFightDef.Fase fa : def.fases)
            for (String e : fa.entidades()) {
                if (e.startsWith("#")) continue;
                if (combina(retrato, e)) return e;
            }
        String chave = retrato.toLowerCase(Locale.ROOT);
        // Corpo de NPC de missao pelo ID.
        for (String id : nomesNpc(chave)) {
            String c = ctx.corpoNpc == null ? null : ctx.corpoNpc.apply("npc:" + id);
            if (c != null && !c.isBlank()) return c;
        }
        // Ex. roshi -> dragonminez:master_roshi; namek -> dragonminez:saga_namek.
        for (String id : nomesNpc(chave)) {
            // For each name, master_ is tried before saga_.
            for (String cand : new String[]{"dragonminez:master_" + id, "dragonminez:saga_" + id})
                if (ctx.tipoExiste != null && ctx.tipoExiste.test(cand)) return cand;
        }
        // Fallback fuzzy: token inteiro da sub-chave (raditz bate raditz_battle).
        if (chave.length() >= 4 && ctx.tipos != null) {
            java.util.List<String> hits = new ArrayList<>();
            for (String full : ctx.tipos) {
                if (full == null || !full.startsWith("dragonminez:")) continue;
                for (String tk : full.substring(full.indexOf(':') + 1).split("_"))
                    if (tk.equals(chave)) { hits.add(full); break; }
            }
            // Sorting makes the pick independent of the iteration order of tipos; the
            // lexicographically smallest wins.
            if (!hits.isEmpty()) { hits.sort(String::compareTo); return hits.get(0); }
        }
        return null;
    }

    /** Chaves de lookup de um nome de retrato: ele mesmo + apelido (sem '_'). */
    private static java.util.List<String> nomesNpc(String retrato) {
        java.util.List<String> out = new ArrayList<>();
        out.add(retrato);
        String semSub = retrato.replace("_", "");
        // The alias is looked up without underscores, but the key itself is kept with them.
        String apelido = APELIDO.get(semSub);
        if (apelido != null && !out.contains(apelido)) out.add(apelido);
        if ("kuririn".equals(retrato)) out.add("krillin");
        return out;
    }

    /** Entidade do chefe: a primeira das fases que contem o fim do retrato (apos o ultimo
     *  '_'); senao a primeira entidade das fases; ignora as marcadas com '#'. */
    public static String entidadeDoChefe(BossFightDef def, String retrato) {
        // With no '_', lastIndexOf gives -1, so the tail is the whole portrait.
        String tail = (retrato == null || retrato.isEmpty()) ? null
                : retrato.substring(retrato.lastIndexOf('_') + 1);
        if (tail != null)
            for (BossFightDef.Fase fa : def.fases)
                for (String e : fa.entidades())
                    if (e.contains(tail) && !e.startsWith("#")) return e;
        // def must be non-null here. Returns null when every entity is marked '#' or none exist.
        for (BossFightDef.Fase fa : def.fases)
            for (String e : fa.entidades())
                if (!e.startsWith("#")) return e;
        return null;
    }

    /** Match de texto tolerante. Variante curta (<=3) que nao e apelido precisa de um token
     *  inteiro (a18); maior pode ser substring (superbuu). */
    public static boolean combina(String retrato, String full) {
        if (retrato == null || full == null || retrato.isBlank() || full.isBlank()) return false;
        // Namespace before ':' is dropped. Without a colon, indexOf gives -1, so the whole string
        // is kept.
        String key = full.substring(full.indexOf(':') + 1).toLowerCase(Locale.ROOT);
        String semSub = key.replace("_", "");
        String[] tokens = key.split("_");
        for (String n : variantes(retrato.toLowerCase(Locale.ROOT))) {
            if (n.length() <= 1) continue;
            // Short variants need an exact token unless they are an alias target. For example,
            // "gin" does not match "ginyu", but "buu" is an alias value and may match as a
            // substring.
            if (n.length() <= 3 && !APELIDO.containsValue(n)) {
                for (String t : tokens) if (t.equals(n)) return true;
                continue;
            }
            // Longer variants are searched in the key with underscores removed, so "superbuu"
            // matches "super_buu".
            if (semSub.contains(n)) return true;
        }
        return false;
    }

    /** Nomes equivalentes a 'retrato' (sem sub, apelido/sem-numero, trocas textuais). */
    static List<String> variantes(String retrato) {
        ArrayList<String> out = new ArrayList<>();
        // indexOf > 0 means a leading underscore never produces a tail.
        String tail = retrato.indexOf('_') > 0 ? retrato.substring(retrato.lastIndexOf('_') + 1) : null;
        for (String base : tail == null ? new String[]{retrato} : new String[]{retrato, tail}) {
            String semSub = base.replace("_", "");
            add(out, semSub);
            String apelido = APELIDO.get(semSub);
            if (apelido != null) add(out, apelido);
            String troc = semSub;
            for (String[] p : TROCA) troc = troc.replace(p[0], p[1]);
            add(out, troc);
            // Trailing digits are dropped only if 4 or more characters remain. For example,
            // "freeza5" becomes "frieza5" and then "frieza".
            String semNum = troc.replaceAll("\\d+$", "");
            if (semNum.length() >= 4) add(out, semNum);
            // The alias is also looked up without digits on the untranslated name, so "boo2" gives
            // "buu".
            String semNumOriginal = semSub.replaceAll("\\d+$", "");
            String apelidoNum = APELIDO.get(semNumOriginal);
            if (apelidoNum != null) add(out, apelidoNum);
        }
        return out;
    }

    private static void add(List<String> l, String s) {
        // Skips empty and duplicate names, keeping first-seen order.
        if (s != null && !s.isEmpty() && !l.contains(s)) l.add(s);
    }
}
