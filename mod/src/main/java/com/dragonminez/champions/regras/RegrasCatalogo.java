package com.dragonminez.champions.regras;

import com.dragonminez.champions.combat.ChampionsUltimateAttacks;
import com.dragonminez.champions.combat.ChampionsUltimateDefinition;
import com.dragonminez.common.stats.techniques.KiAttackData;
import com.dragonminez.common.stats.techniques.PredefinedTechniques;
import com.dragonminez.common.stats.techniques.StrikeAttackData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Catálogo de habilidades das regras dos bots, montado dos registros de técnicas de ki, ultimates e golpes. */
public final class RegrasCatalogo {

    /** Ação fixa de ki blast, sempre presente no catálogo. */
    public static final String KI_BLAST = "ki_blast";
    public static final String NOME_KI_BLAST = "regras.habilidade.ki_blast";

    /** Sentinela das habilidades personalizadas; o {@code #} não aparece nos ids reais. */
    public static final String PERSONALIZADAS = "#personalizadas";
    public static final String NOME_PERSONALIZADAS = "regras.habilidade.personalizadas";

    /**
     * Both views hold the same entries; lista keeps the order of the list given to de.
     */
    private record Catalogo(List<HabilidadeOpcao> lista, Map<String, HabilidadeOpcao> porId) {
        static Catalogo de(List<HabilidadeOpcao> l) {
            Map<String, HabilidadeOpcao> m = new LinkedHashMap<>();
            // Empty ids are dropped and the first entry for an id wins, so a later duplicate is
            // ignored.
            for (HabilidadeOpcao h : l) if (!h.id().isEmpty()) m.putIfAbsent(h.id(), h);
            // The sentinel is always present, even in a list fixed through usar.
            m.putIfAbsent(PERSONALIZADAS, new HabilidadeOpcao(PERSONALIZADAS, NOME_PERSONALIZADAS, true, HabilidadeOpcao.CAT_ESPECIAL));
            return new Catalogo(List.copyOf(m.values()), Collections.unmodifiableMap(m));
        }
    }

    /** Cache do catálogo montado localmente. Só é preenchido quando o registro de técnicas de ki tem conteúdo. */
    private static volatile Catalogo atual;
    /** Catálogo fixado por {@link #usar}, ou nulo. Quando não nulo, prevalece sobre o cache local. */
    private static volatile Catalogo fixo;

    private RegrasCatalogo() {}

    /** Todas as habilidades, ordenadas por categoria e depois nome. */
    public static List<HabilidadeOpcao> habilidades() {
        return catalogo().lista();
    }

    /** IDs conhecidos do catálogo. */
    public static Set<String> ids() {
        return catalogo().porId().keySet();
    }

    /** True se a chave corresponde a uma ação do catálogo. */
    public static boolean conhecida(String idOuChave) {
        if (idOuChave == null || idOuChave.isBlank()) return false;
        return ids().contains(RegrasDecisao.idLimpo(idOuChave));
    }

    /** Categoria da habilidade, ou -1 se o ID não corresponde a nada conhecido. */
    public static int categoria(String idOuChave) {
        HabilidadeOpcao h = idOuChave == null ? null : catalogo().porId().get(RegrasDecisao.idLimpo(idOuChave));
        return h == null ? -1 : h.categoria();
    }

    /** Nome da habilidade no catálogo, ou o id limpo quando não houver nome. */
    public static String nome(String idOuChave) {
        String k = RegrasDecisao.idLimpo(idOuChave);
        HabilidadeOpcao h = catalogo().porId().get(k);
        return h == null || h.nome().isEmpty() ? k : h.nome();
    }

    /** True se a habilidade está no catálogo e não é da categoria especial. */
    public static boolean predefinida(String idOuChave) {
        if (idOuChave == null || idOuChave.isBlank()) return false;
        HabilidadeOpcao h = catalogo().porId().get(RegrasDecisao.idLimpo(idOuChave));
        return h != null && h.categoria() != HabilidadeOpcao.CAT_ESPECIAL;
    }

    /** Descarta o cache local; a próxima leitura monta o catálogo de novo. */
    public static void invalidar() { atual = null; }

    /** Fixa o catálogo com a lista dada ({@code null} solta o fixo e volta a montar local). */
    public static void usar(List<HabilidadeOpcao> lista) {
        // Sorting here gives the fixed list the same order a local build would have.
        fixo = lista == null ? null : Catalogo.de(ordenar(lista));
    }

    private static Catalogo catalogo() {
        // Each volatile field is read once into a local, so the null check and the return see the
        // same value.
        Catalogo f = fixo;
        if (f != null) return f;
        Catalogo c = atual;
        if (c != null) return c;
        Map<String, String> ki = new HashMap<>();
        try {
            for (Map.Entry<String, KiAttackData> e : PredefinedTechniques.REGISTRY.entrySet())
                ki.put(e.getKey(), e.getValue() == null ? "" : e.getValue().getName());
        } catch (RuntimeException | LinkageError semRegistro) { ki.clear(); }
        List<String> ult = new ArrayList<>();
        try {
            for (ChampionsUltimateDefinition d : ChampionsUltimateAttacks.definitions()) ult.add(d.id());
        } catch (RuntimeException | LinkageError semUltimates) { ult.clear(); }
        Map<String, String> golpes = new LinkedHashMap<>();
        try {
            for (Map.Entry<String, StrikeAttackData> e : PredefinedTechniques.STRIKE_REGISTRY.entrySet())
                golpes.put(e.getKey(), e.getValue() == null ? "" : e.getValue().getName());
            // Registro de golpes vazio: usa só os ids conhecidos, sem nome.
            if (golpes.isEmpty())
                for (String id : PredefinedTechniques.STRIKE_IDS) golpes.put(id, "");
        } catch (RuntimeException | LinkageError semGolpes) { golpes.clear(); }
        c = Catalogo.de(montar(ki, ult, golpes));
        // Without ki entries the result is returned but not cached, so every call retries until
        // that registry has content. Concurrent calls may each build, and either result may be
        // kept.
        if (!ki.isEmpty()) atual = c;
        return c;
    }

    /** Monta uma entrada por id, pela categoria de origem. Uma ultimate que também é técnica de ki fica só
     * como ultimate. Acrescenta {@code ki_blast} e o sentinela de personalizadas se ainda não vieram. */
    public static List<HabilidadeOpcao> montar(Map<String, String> ki, Collection<String> ultimates, Map<String, String> golpes) {
        Set<String> ult = new HashSet<>();
        // Ultimate ids are normalized like HabilidadeOpcao ids, so the contains check matches ki
        // keys.
        if (ultimates != null) for (String u : ultimates) { if (u != null && !u.isBlank()) ult.add(u.trim().toLowerCase(Locale.ROOT)); }
        List<HabilidadeOpcao> l = new ArrayList<>();
        Set<String> vistos = new HashSet<>();
        if (ki != null) {
            for (Map.Entry<String, String> e : ki.entrySet()) {
                String id = e.getKey() == null ? "" : e.getKey().trim().toLowerCase(Locale.ROOT);
                // One shared seen-set sets precedence: ki and ultimates, then ki_blast, then
                // strikes, then the sentinel. A strike reusing an earlier id is dropped.
                if (id.isEmpty() || !vistos.add(id)) continue;
                l.add(opcao(id, e.getValue(), ult.contains(id) ? HabilidadeOpcao.CAT_ULTIMATE : HabilidadeOpcao.CAT_KI));
            }
        }
        for (String id : ult)
            if (vistos.add(id)) l.add(opcao(id, "", HabilidadeOpcao.CAT_ULTIMATE));
        // A ki_blast already supplied by a registry keeps its registry name.
        if (vistos.add(KI_BLAST))
            l.add(new HabilidadeOpcao(KI_BLAST, NOME_KI_BLAST, true, HabilidadeOpcao.CAT_KI));
        if (golpes != null) {
            for (Map.Entry<String, String> e : golpes.entrySet()) {
                String id = e.getKey() == null ? "" : e.getKey().trim().toLowerCase(Locale.ROOT);
                if (id.isEmpty() || !vistos.add(id)) continue;
                l.add(opcao(id, e.getValue(), HabilidadeOpcao.CAT_GOLPE));
            }
        }
        if (vistos.add(PERSONALIZADAS))
            l.add(new HabilidadeOpcao(PERSONALIZADAS, NOME_PERSONALIZADAS, true, HabilidadeOpcao.CAT_ESPECIAL));
        return ordenar(l);
    }

    /** Uma linha do catálogo. Sem nome, cai na chave de idioma {@code technique.dragonminez.<id>}. */
    private static HabilidadeOpcao opcao(String id, String nome, byte categoria) {
        // A blank name falls back to a language key, e.g. id "x" becomes
        // "technique.dragonminez.x".
        String n = nome == null || nome.isBlank() ? "technique.dragonminez." + id : nome.trim();
        return new HabilidadeOpcao(id, n, ehChave(n), categoria);
    }

    /** Chave de idioma tem namespace e contém só caracteres de chave; o resto é nome de verdade. */
    static boolean ehChave(String n) {
        // The dot must not be first: "a.b" is a key, while ".b", "abc" and anything with spaces or
        // uppercase is a plain name.
        return n != null && n.indexOf('.') > 0 && n.matches("[a-z0-9_.]+");
    }

    private static List<HabilidadeOpcao> ordenar(List<HabilidadeOpcao> l) {
        List<HabilidadeOpcao> r = new ArrayList<>(l);
        // Id breaks ties between equal names, so the order stays deterministic. Names that are
        // keys sort by their key text.
        r.sort(Comparator.comparingInt(HabilidadeOpcao::categoria)
                .thenComparing(h -> h.nome().toLowerCase(Locale.ROOT))
                .thenComparing(HabilidadeOpcao::id));
        return r;
    }
}
