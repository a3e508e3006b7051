/*
 * Builds read-only indexes over the client's synced view and catalog, once, in the constructor:
 * id-keyed maps of sets, rarities and slots with their catalog positions, a top-to-bottom slot
 * order for the player silhouette, and a uuid-deduplicated list of every known piece. The indexes
 * are never rebuilt, so a changed view or catalog needs a new instance. The library screen
 * combines passa, filtrar and comparador through a Filtro record. stats, rival and deltas compare
 * a bag piece with the piece equipped in its slot. Colors come from the catalog when they are
 * non-zero, and from ArtefatosIcones otherwise.
 */
package com.dragonminez.champions.artefatos.client.ui;

import com.dragonminez.champions.artefatos.ArtefatosConfig;
import com.dragonminez.champions.artefatos.ArtefatosTexto;
import com.dragonminez.champions.artefatos.client.ArtefatosClienteEstado;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Leituras/consultas/filtros sobre a {@link ArtefatosClienteEstado.View} + {@link ArtefatosClienteEstado.Catalogo} do cliente. */
public final class ArtefatosModelo {
    /** Posição de cada slot na silhueta do jogador: {@code [altura, deslocamento lateral]}. */
    public static final Map<String, double[]> ANCORAS = Map.of("adorno", new double[] { 1.62, -0.26 }, "talisma",
            new double[] { 1.4, 0.1 }, "emblema", new double[] { 1.3, -0.12 }, "faixa", new double[] { 0.92, 0.18 },
            "bracadeira", new double[] { 0.8, -0.36 }, "pesos", new double[] { 0.18, 0.14 });

    /**
     * Either input may be null; every accessor checks for that, and pronto reports whether both
     * are present.
     */
    public final ArtefatosClienteEstado.View v;
    public final ArtefatosClienteEstado.Catalogo cat;

    /**
     * Insertion-ordered, so conjuntos(), raridades() and slots() iterate in catalog order.
     */
    private final Map<String, ArtefatosClienteEstado.ConjuntoDef> conjuntos = new LinkedHashMap<>();
    private final Map<String, ArtefatosClienteEstado.RaridadeDef> raridades = new LinkedHashMap<>();
    /**
     * Each id's position in its catalog list, e.g. the third rarity listed maps to 2;
     * indiceRaridade, comparador and ativos rank by these.
     */
    private final Map<String, Integer> ordemRaridade = new HashMap<>();
    private final Map<String, Integer> ordemConjunto = new HashMap<>();
    private final Map<String, Integer> ordemTipo = new HashMap<>();
    private final Map<String, ArtefatosClienteEstado.SlotDef> slots = new LinkedHashMap<>();
    /**
     * Unmodifiable, in silhouette order rather than catalog order.
     */
    public final List<ArtefatosClienteEstado.SlotDef> slotsVisuais;
    /**
     * Unmodifiable; equipped pieces come first, then bag pieces, with each uuid appearing once.
     */
    public final List<ArtefatosClienteEstado.PecaView> todas;
    private final Map<String, ArtefatosClienteEstado.PecaView> porUuid = new HashMap<>();

    public ArtefatosModelo(ArtefatosClienteEstado.View v, ArtefatosClienteEstado.Catalogo cat) {
        this.v = v;
        this.cat = cat;
        // Indexa conjuntos/raridades por id, preservando a ordem do catálogo para desempates estáveis.
        if (cat != null) {
            for (ArtefatosClienteEstado.ConjuntoDef c : nn(cat.conjuntos())) {
                // The position is read before the put, so the first id gets 0. A repeated id keeps
                // the later definition and the later position, and the next new id then receives
                // that same position, so the two tie.
                ordemConjunto.put(c.id(), conjuntos.size());
                conjuntos.put(c.id(), c);
            }
            for (ArtefatosClienteEstado.RaridadeDef r : nn(cat.raridades())) {
                ordemRaridade.put(r.id(), raridades.size());
                raridades.put(r.id(), r);
            }
            for (ArtefatosClienteEstado.SlotDef s : nn(cat.slots())) {
                ordemTipo.put(s.id(), slots.size());
                slots.put(s.id(), s);
            }
        }

        // Silhueta do jogador (ordem visual fixa, de cima para baixo): ornamental à frente,
        // ancorada no corpo na ordem de cima-para-baixo, depois pesos rente ao chão.
        List<ArtefatosClienteEstado.SlotDef> vis = new ArrayList<>(slots.values());
        // Keys in turn: ornamental family first; slots with an ANCORAS entry before those without;
        // greater anchor height first, since the height is negated, so "adorno" (1.62) precedes
        // "pesos" (0.18); then catalog position. Slots without an anchor read height 0, but the
        // previous key has already placed them after the anchored ones.
        vis.sort(
                Comparator.comparingInt((ArtefatosClienteEstado.SlotDef sl) -> "ornamental".equals(sl.familia()) ? 0 : 1)
                        .thenComparingInt(sl -> ANCORAS.containsKey(sl.id()) ? 0 : 1)
                        .thenComparingDouble(sl -> -ANCORAS.getOrDefault(sl.id(), new double[] { 0, 0 })[0])
                        .thenComparingInt(sl -> ordemTipo.getOrDefault(sl.id(), 99)));
        slotsVisuais = List.copyOf(vis);

        // Todas as peças conhecidas (equipadas + bolsa), dedup por uuid.
        LinkedHashMap<String, ArtefatosClienteEstado.PecaView> t = new LinkedHashMap<>();
        if (v != null) {
            if (v.equipadas() != null) {
                // Equipped pieces are added first, so if the same uuid also sits in the bag,
                // putIfAbsent keeps the equipped copy.
                for (ArtefatosClienteEstado.PecaView p : v.equipadas().values()) {
                    if (p != null)
                        t.putIfAbsent(p.uuid(), p);
                }
            }
            if (v.bolsa() != null) {
                for (ArtefatosClienteEstado.PecaView p : v.bolsa()) {
                    if (p != null)
                        t.putIfAbsent(p.uuid(), p);
                }
            }
        }
        todas = List.copyOf(t.values());
        porUuid.putAll(t);
    }

    /**
     * Treats a null catalog collection as empty so the loops above need no extra checks.
     */
    private static <T> Collection<T> nn(Collection<T> c) {
        return c == null ? List.of() : c;
    }

    public boolean pronto() {
        return v != null && cat != null;
    }

    /** Níveis por revelação de secundária, da configuração sincronizada, com padrão 5. */
    public int niveisPorRevelacao() {
        // Any runtime failure or linkage error while reading the synced config falls back to 5.
        // Math.max clamps zero or negative values, e.g. 0 becomes 1.
        try {
            ArtefatosConfig.Values c = ArtefatosClienteEstado.valores();
            return c != null && c.secundarias != null ? Math.max(1, c.secundarias.niveisPorRevelacao) : 5;
        } catch (RuntimeException | LinkageError semConfig) {
            return 5;
        }
    }

    // ── Catálogo ──
    public ArtefatosClienteEstado.ConjuntoDef conjunto(String id) {
        return id == null ? null : conjuntos.get(id);
    }

    public Collection<ArtefatosClienteEstado.ConjuntoDef> conjuntos() {
        return conjuntos.values();
    }

    public Collection<ArtefatosClienteEstado.RaridadeDef> raridades() {
        return raridades.values();
    }

    public ArtefatosClienteEstado.RaridadeDef raridade(String id) {
        return id == null ? null : raridades.get(id);
    }

    public ArtefatosClienteEstado.SlotDef slot(String id) {
        return id == null ? null : slots.get(id);
    }

    public Collection<ArtefatosClienteEstado.SlotDef> slots() {
        return slots.values();
    }

    public ArtefatosClienteEstado.StatDef stat(String id) {
        return cat == null || cat.stats() == null || id == null ? null : cat.stats().get(id);
    }

    public String familia(String conjunto) {
        ArtefatosClienteEstado.ConjuntoDef c = conjunto(conjunto);
        // An unknown set, or one with no or an empty family, counts as "escola"; the ESCOLAS
        // filter in passa therefore also matches such pieces.
        return c == null || c.familia() == null || c.familia().isEmpty() ? "escola" : c.familia();
    }

    // ── Fontes de obtenção ──
    /** Uma forma de obter artefatos, com as chaves de tradução do nome e dos detalhes. */
    public record Fonte(String id, String tipo, int ordem, boolean preferencia, Map<String, Integer> raridades,
            String conjuntoTematico, String nomeChave, List<String[]> detalhes) {
    }

    /** Fontes do catálogo (ordenadas), com os detalhes {@code [chave traduzível, fallback]}. */
    public List<Fonte> fontes() {
        List<Fonte> l = new ArrayList<>();
        if (cat == null || cat.fontes() == null)
            return l;
        for (ArtefatosClienteEstado.FonteDef f : cat.fontes()) {
            if (f == null || f.id() == null || f.id().isEmpty())
                continue;
            // Each detail becomes a pair: for a hypothetical entry x → y, the pair is
            // {"artefatos.x.y", "y"}, where the raw value serves as the fallback text. Entries
            // with null or empty values are skipped.
            List<String[]> det = new ArrayList<>();
            if (f.detalhes() != null) {
                for (Map.Entry<String, String> e : f.detalhes().entrySet()) {
                    if (e.getValue() != null && !e.getValue().isEmpty()) {
                        det.add(new String[] { "artefatos." + e.getKey() + "." + e.getValue(), e.getValue() });
                    }
                }
            }
            String tipo = f.tipo() == null ? "" : f.tipo();
            // The explicit name wins. Otherwise the key is "artefatos.fonte." plus the type, or
            // plus the id when the type is empty.
            String nome = f.nome() != null && !f.nome().isEmpty() ? f.nome() : "artefatos.fonte." + (tipo.isEmpty() ? f.id() : tipo);
            l.add(new Fonte(f.id(), tipo, f.ordem(), f.preferencia(),
                    f.raridades() == null ? Map.of() : f.raridades(), f.conjuntoTematico(), nome,
                    List.copyOf(det)));
        }
        // List.sort is stable, so sources with equal ordem keep their catalog order.
        l.sort(Comparator.comparingInt(Fonte::ordem));
        return l;
    }

    /** Famílias conhecidas: "escola", "reliquia" e as demais dos conjuntos. Para o seletor de família. */
    public static List<String> familias(Collection<ArtefatosClienteEstado.ConjuntoDef> cs) {
        // "escola" and "reliquia" always come first. Other families follow in first-seen order,
        // and the set drops duplicates.
        LinkedHashSet<String> f = new LinkedHashSet<>(List.of("escola", "reliquia"));
        if (cs != null) {
            for (ArtefatosClienteEstado.ConjuntoDef c : cs) {
                if (c != null && c.familia() != null && !c.familia().isEmpty())
                    f.add(c.familia());
            }
        }
        return new ArrayList<>(f);
    }

    public int indiceRaridade(String id) {
        // Returns -1 for an unknown or null id. comparador negates this value, so later-listed
        // rarities sort first, and an unknown rarity (+1 after negation) lands after every known
        // one.
        return ordemRaridade.getOrDefault(id, -1);
    }

    // ── Peças ──
    public ArtefatosClienteEstado.PecaView peca(String uuid) {
        return uuid == null ? null : porUuid.get(uuid);
    }

    public ArtefatosClienteEstado.PecaView equipadaNo(String slot) {
        // equipadas is keyed by slot id.
        return v == null || v.equipadas() == null || slot == null ? null : v.equipadas().get(slot);
    }

    public boolean equipada(ArtefatosClienteEstado.PecaView p) {
        // Equipped-ness is read from the piece's own slot field and does not consult the equipadas
        // map.
        return p != null && p.slot() != null && !p.slot().isEmpty();
    }

    public ArtefatosClienteEstado.ConjuntoView progresso(String conjunto) {
        return v == null || v.conjuntos() == null || conjunto == null ? null : v.conjuntos().get(conjunto);
    }

    // ── Cores (do catálogo, ou via ArtefatosIcones com padrão) ──
    public int corConjunto(String id) {
        ArtefatosClienteEstado.ConjuntoDef c = conjunto(id);
        // A catalog color of 0 means "unset". OR-ing with 0xFF000000 forces full alpha because
        // catalog colors are plain RGB.
        if (c != null && c.cor() != 0)
            return 0xFF000000 | c.cor();
        // When neither the catalog nor ArtefatosIcones supplies a color, the default is a hue
        // derived from the id, so a given id keeps the same color across runs.
        return ArtefatosIcones.cor("conjuntos", id == null ? "" : id, 0, 0xFF000000 | hsv(id));
    }

    public int corRaridade(String id) {
        ArtefatosClienteEstado.RaridadeDef r = raridade(id);
        if (r != null && r.cor() != 0)
            return 0xFF000000 | r.cor();
        return ArtefatosIcones.cor("raridades", id == null ? "" : id, 0, 0xFFB8C0C8);
    }

    public int corStat(String id) {
        return ArtefatosIcones.cor("stats", id == null ? "" : id, 0, 0xFF94CFE2);
    }

    private static int hsv(String id) {
        // Uses the low 16 bits of hashCode scaled into [0,1], e.g. low bits 0x8000 give a hue of
        // about 0.5. Saturation and brightness are fixed. Alpha is stripped here so the caller can
        // add it.
        float h = ((id == null ? 0 : id.hashCode()) & 0xFFFF) / 65535f;
        return Color.HSBtoRGB(h, 0.55f, 0.95f) & 0xFFFFFF;
    }

    /** Formata um valor de stat na unidade dele. */
    public String valor(String stat, double v) {
        ArtefatosClienteEstado.StatDef s = stat(stat);
        // An unknown stat is formatted with unit "%" and casas 1.
        return ArtefatosTexto.valor(s == null ? "%" : s.unidade(), s == null ? 1 : s.casas(), v);
    }

    // ── Filtragem/ordenação da biblioteca ──
    /** Seleções ativas do toolbar. familia: 0="todas", 1=escolas, 2=relíquias; tipo/conjunto null = sem filtro. */
    public static final int TODAS = 0, ESCOLAS = 1, RELIQUIAS = 2;

    /**
     * ocultas holds rarity ids to hide. ordem is one of the ordering constants below, and familia
     * is one of TODAS, ESCOLAS or RELIQUIAS.
     */
    public record Filtro(int familia, String tipo, String conjunto, Set<String> ocultas, int ordem) {
        public static Filtro padrao() {
            return new Filtro(TODAS, null, null, Set.of(), RARIDADE);
        }
    }

    public static final int RARIDADE = 0, NIVEL = 1, CONJUNTO = 2, TIPO = 3, RECENTES = 4;
    /**
     * Indexed by the constants above, so the two must stay aligned.
     */
    public static final String[] ORDENS = { "raridade", "nivel", "conjunto", "tipo", "recentes" };

    public boolean passa(ArtefatosClienteEstado.PecaView p, Filtro f) {
        if (p == null) return false;
        if (f.familia() == ESCOLAS && !"escola".equals(familia(p.conjunto())))
            return false;
        if (f.familia() == RELIQUIAS && !"reliquia".equals(familia(p.conjunto())))
            return false;
        if (f.tipo() != null && !f.tipo().equals(p.tipo()))
            return false;
        if (f.conjunto() != null && !f.conjunto().equals(p.conjunto()))
            return false;
        // A null ocultas set hides nothing.
        return f.ocultas() == null || !f.ocultas().contains(p.raridade());
    }

    public List<ArtefatosClienteEstado.PecaView> filtrar(Filtro f) {
        List<ArtefatosClienteEstado.PecaView> l = new ArrayList<>();
        // f must be non-null, because passa reads its fields directly.
        for (ArtefatosClienteEstado.PecaView p : todas)
            if (passa(p, f))
                l.add(p);
        // An ordem outside the known constants falls through to the rarity ordering.
        l.sort(comparador(f.ordem()));
        return l;
    }

    /** Ordenação escolhida, com desempates pela ordem do catálogo e, por fim, pelo uuid. */
    public Comparator<ArtefatosClienteEstado.PecaView> comparador(int ordem) {
        Comparator<ArtefatosClienteEstado.PecaView> rar = Comparator.comparingInt(p -> -indiceRaridade(p.raridade()));
        Comparator<ArtefatosClienteEstado.PecaView> niv = Comparator.comparingInt(p -> -p.nivel());
        Comparator<ArtefatosClienteEstado.PecaView> cj = Comparator
                .comparingInt(p -> ordemConjunto.getOrDefault(p.conjunto(), 999));
        Comparator<ArtefatosClienteEstado.PecaView> tp = Comparator.comparingInt(p -> ordemTipo.getOrDefault(p.tipo(), 999));
        // Newest pieces come first. A piece without origem counts as 0, which sorts after any
        // piece whose quando is positive.
        Comparator<ArtefatosClienteEstado.PecaView> rec = Comparator
                .comparingLong(p -> p.origem() == null ? 0L : -p.origem().quando());
        // The uuid is the last key in every ordering, so equal pieces never keep an arbitrary
        // relative order.
        Comparator<ArtefatosClienteEstado.PecaView> id = Comparator.comparing(ArtefatosClienteEstado.PecaView::uuid);
        return switch (ordem) {
            case NIVEL -> niv.thenComparing(rar).thenComparing(cj).thenComparing(tp).thenComparing(id);
            case CONJUNTO -> cj.thenComparing(tp).thenComparing(rar).thenComparing(niv).thenComparing(id);
            case TIPO -> tp.thenComparing(rar).thenComparing(niv).thenComparing(cj).thenComparing(id);
            case RECENTES -> rec.thenComparing(rar).thenComparing(niv).thenComparing(id);
            // Covers RARIDADE and every unrecognized value.
            default -> rar.thenComparing(niv).thenComparing(cj).thenComparing(tp).thenComparing(id);
        };
    }

    // ── Dados dos SLOTs/aba Jogador ──
    /** Quantas peças estão na bolsa para um dado slot. */
    public int naBolsaDoTipo(String tipo) {
        // tipo must be non-null. Only pieces that equipada reports as not equipped are counted.
        int n = 0;
        for (ArtefatosClienteEstado.PecaView p : todas)
            if (!equipada(p) && tipo.equals(p.tipo()))
                n++;
        return n;
    }

    /** Total por stat = soma da principal + secundárias de UMA peça. */
    public static Map<String, Double> stats(ArtefatosClienteEstado.PecaView p) {
        // Stats repeated between the principal and the secondaries are summed, e.g. a principal of
        // 10 and a secondary of 5 on the same stat give 15.
        Map<String, Double> m = new LinkedHashMap<>();
        if (p == null)
            return m;
        if (p.principal() != null && !p.principal().isEmpty())
            m.merge(p.principal(), p.valorPrincipal(), Double::sum);
        if (p.secundarias() != null)
            for (ArtefatosClienteEstado.SecView s : p.secundarias())
                m.merge(s.stat(), s.valor(), Double::sum);
        return m;
    }

    /** A peça equipada no mesmo slot de {@code p} (o "rival" de um item da bolsa). */
    public ArtefatosClienteEstado.PecaView rival(ArtefatosClienteEstado.PecaView p) {
        // Only bag pieces have a rival. The lookup uses the piece's tipo as the slot id. A slot
        // holding this same uuid yields null.
        if (p == null || equipada(p))
            return null;
        ArtefatosClienteEstado.PecaView e = equipadaNo(p.tipo());
        return e == null || e.uuid().equals(p.uuid()) ? null : e;
    }

    /** candidato − rival, por stat (positivo=ganho, negativo=perda). */
    public static Map<String, Double> deltas(ArtefatosClienteEstado.PecaView p, ArtefatosClienteEstado.PecaView eq) {
        // Takes the union of both stat sets and treats missing entries as 0. For example, {a:15}
        // against {a:10, b:4} gives a=+5 and b=−4. A null eq yields the candidate's own stats.
        Map<String, Double> a = stats(p);
        Map<String, Double> b = stats(eq);
        Map<String, Double> out = new LinkedHashMap<>();
        Set<String> ids = new LinkedHashSet<>(a.keySet());
        ids.addAll(b.keySet());
        for (String id : ids)
            out.put(id, a.getOrDefault(id, 0.0) - b.getOrDefault(id, 0.0));
        return out;
    }

    /** Conjuntos ATIVOS (≥1 peça), ordenados: passiva ativa, depois bônus ativo, depois mais peças. */
    public List<ArtefatosClienteEstado.ConjuntoView> ativos() {
        List<ArtefatosClienteEstado.ConjuntoView> l = new ArrayList<>();
        if (v == null || v.conjuntos() == null)
            return l;
        // Sets with zero pieces are dropped. In the sort, an active passive ranks first even when
        // bonusAtivo is false, and ids missing from the catalog go last.
        for (ArtefatosClienteEstado.ConjuntoView c : v.conjuntos().values())
            if (c != null && c.pecas() > 0)
                l.add(c);
        // Desempate final pela ordem do catálogo (estável, independe de tradução).
        l.sort(Comparator.comparingInt(
                (ArtefatosClienteEstado.ConjuntoView c) -> c.passivaAtiva() ? 0 : (c.bonusAtivo() ? 1 : 2))
                .thenComparingInt(c -> -c.pecas())
                .thenComparingInt(c -> ordemConjunto.getOrDefault(c.id(), 999)));
        return l;
    }

}
