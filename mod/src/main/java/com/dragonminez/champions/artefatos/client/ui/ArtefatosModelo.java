/*
 * Builds a read-only screen model from a server snapshot and a catalog. The constructor indexes
 * the catalog's sets, rarities and slots in catalog order and keeps each one's position for
 * sorting. It then orders the slots for the body preview, merges equipped and bag pieces by uuid,
 * and decides which sets the filter lists. The remaining methods work only on that fixed state:
 * lookups, colors, formatted values, filtering with passa plus comparador, and piece comparison
 * through stats, deltas and rival. A new snapshot therefore needs a new instance.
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
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Modelo da tela ligado ao snapshot do servidor (view) e ao catalogo.
 */
public final class ArtefatosModelo {

    /**
     * Sort-order indices. comparador has a chain for NIVEL, CONJUNTO, TIPO and RECENTES, and any
     * other value, RARIDADE included, falls to the rarity-first default.
     */
    public static final int RARIDADE = 0, NIVEL = 1, CONJUNTO = 2, TIPO = 3, RECENTES = 4;
    /** Ordens servidas ao filtro da tela (indexadas pelas mesmas constantes). */
    public static final String[] ORDENS = {"raridade", "nivel", "conjunto", "tipo", "recentes"};

    /**
     * Family filter values. passa tests only ESCOLAS and RELIQUIAS, so TODAS or any other value
     * applies no family restriction.
     */
    public static final int TODAS = 0, ESCOLAS = 1, RELIQUIAS = 2;

    /**
     * In a filter, a null tipo or conjunto means no restriction. ocultas holds rarity ids to hide,
     * and a null ocultas hides nothing.
     */
    public record Filtro(int familia, String tipo, String conjunto, Set<String> ocultas, int ordem) {
        public static Filtro padrao() {
            return new Filtro(TODAS, null, null, Set.of(), RARIDADE);
        }
    }

    /**
     * Ancoras por slot sobre o modelo do jogador: o primeiro valor e a altura,
     * usada para ordenar os slots visuais de cima para baixo.
     */
    public static final Map<String, double[]> ANCORAS = Map.of(
            "adorno",    new double[]{1.62, -0.26},
            "talisma",   new double[]{1.40,  0.10},
            "emblema",   new double[]{1.30, -0.12},
            "faixa",     new double[]{0.92,  0.18},
            "bracadeira",new double[]{0.80, -0.36},
            "pesos",     new double[]{0.18,  0.14});

    /**
     * Either input may be null; pronto reports whether both are present, and every lookup below
     * tolerates their absence.
     */
    public final ArtefatosClienteEstado.View v;
    public final ArtefatosClienteEstado.Catalogo cat;

    /**
     * Holds every catalog set, hidden ones included; conjunto(id) reads from here, while the
     * filter list uses listados.
     */
    private final Map<String, ArtefatosClienteEstado.ConjuntoDef> conjuntos = new LinkedHashMap<>();
    /** Conjuntos que aparecem no filtro (ocultos so quando ha peca deles no snapshot). */
    private final Map<String, ArtefatosClienteEstado.ConjuntoDef> listados = new LinkedHashMap<>();
    private final Map<String, ArtefatosClienteEstado.RaridadeDef> raridades = new LinkedHashMap<>();
    /**
     * Catalog position of each rarity. The default sort negates it, so rarities listed later in
     * the catalog come first.
     */
    private final Map<String, Integer> ordemRaridade = new HashMap<>();
    private final Map<String, Integer> ordemConjunto = new HashMap<>();
    private final Map<String, Integer> ordemTipo = new HashMap<>();
    /**
     * Keyed by slot id; equipadaNo and rival use the same ids to read the snapshot's equipped map.
     */
    private final Map<String, ArtefatosClienteEstado.SlotDef> slots = new LinkedHashMap<>();
    /** Slots na ordem fisica do corpo, de cima para baixo, para o preview. */
    public final List<ArtefatosClienteEstado.SlotDef> slotsVisuais;
    /**
     * Distinct pieces of the snapshot, equipped ones first and then the bag, with no nulls;
     * filtrar, naBolsaDoTipo and the set listing all read this list.
     */
    public final List<ArtefatosClienteEstado.PecaView> todas;
    private final Map<String, ArtefatosClienteEstado.PecaView> porUuid = new HashMap<>();

    public ArtefatosModelo(ArtefatosClienteEstado.View views, ArtefatosClienteEstado.Catalogo catalogo) {
        v = views;
        cat = catalogo;
        // Without a catalog the maps stay empty, so lookups return null and the sorts fall back to
        // their default positions.
        if (catalogo != null) {
            for (var c : nn(catalogo.conjuntos())) {
                // The position is taken before the put, so a repeated id keeps its first map slot
                // but gets the later position: ids a, b, a give a=2, b=1.
                ordemConjunto.put(c.id(), conjuntos.size());
                conjuntos.put(c.id(), c);
            }
            for (var r : nn(catalogo.raridades())) {
                ordemRaridade.put(r.id(), raridades.size());
                raridades.put(r.id(), r);
            }
            for (var s : nn(catalogo.slots())) {
                ordemTipo.put(s.id(), slots.size());
                slots.put(s.id(), s);
            }
        }
        // Ornamentais primeiro, depois os slots com ancora (do mais alto ao
        // mais baixo) e, por fim, a ordem do catalogo.
        var visuais = new ArrayList<>(slots.values());
        // Keys in order: ornamental family, then slots with an anchor, then the anchor height
        // negated, then catalog position (99 if missing). For example, adorno at 1.62 comes before
        // pesos at 0.18.
        visuais.sort(Comparator
                .comparingInt((ArtefatosClienteEstado.SlotDef s) -> "ornamental".equals(s.familia()) ? 0 : 1)
                .thenComparingInt(s -> ANCORAS.containsKey(s.id()) ? 0 : 1)
                .thenComparingDouble(s -> -ANCORAS.getOrDefault(s.id(), new double[]{0, 0})[0])
                .thenComparingInt(s -> ordemTipo.getOrDefault(s.id(), 99)));
        slotsVisuais = List.copyOf(visuais);
        Map<String, ArtefatosClienteEstado.PecaView> vistas = new LinkedHashMap<>();
        if (views != null) {
            if (views.equipadas() != null) {
                for (var p : views.equipadas().values()) {
                    // putIfAbsent runs over the equipped pieces first, so a uuid that also appears
                    // in the bag keeps its equipped view.
                    if (p != null) vistas.putIfAbsent(p.uuid(), p);
                }
            }
            if (views.bolsa() != null) {
                for (var p : views.bolsa()) {
                    if (p != null) vistas.putIfAbsent(p.uuid(), p);
                }
            }
        }
        todas = List.copyOf(vistas.values());
        porUuid.putAll(vistas);
        // Conjuntos visiveis aparecem no filtro sempre; os ocultos so quando
        // ha peca desse conjunto no snapshot.
        var doSnapshot = new HashSet<String>();
        for (var p : todas) {
            if (p.conjunto() != null) doSnapshot.add(p.conjunto());
        }
        for (var c : conjuntos.values()) {
            if (!c.oculto() || doSnapshot.contains(c.id())) {
                listados.put(c.id(), c);
            }
        }
    }

    /**
     * Turns a null catalog collection into an empty one so the constructor loops need no null
     * checks.
     */
    private static <T> Collection<T> nn(Collection<T> lista) {
        return lista == null ? List.of() : lista;
    }

    public boolean pronto() {
        return v != null && cat != null;
    }

    /** Niveis de avanco entre as revelacoes de secundarias. */
    public int niveisPorRevelacao() {
        // The result is at least 1, because Math.max turns a configured 0 into 1; it falls back to
        // 5 when there are no values or no secondary section, or when loading the config throws.
        try {
            ArtefatosConfig.Values valores = ArtefatosClienteEstado.valores();
            return valores != null && valores.secundarias != null
                    ? Math.max(1, valores.secundarias.niveisPorRevelacao) : 5;
        } catch (RuntimeException | LinkageError semConfig) {
            return 5; // sem config disponivel, vigora o padrao
        }
    }

    public ArtefatosClienteEstado.ConjuntoDef conjunto(String id) {
        return id == null ? null : conjuntos.get(id);
    }

    /**
     * Returns only the filter-visible sets. A hidden set with no piece in the snapshot is missing
     * here but still found by conjunto(id).
     */
    public Collection<ArtefatosClienteEstado.ConjuntoDef> conjuntos() {
        return listados.values();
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

    /**
     * An unknown set, a null id or a blank family all count as "escola", so pieces without a set
     * pass the ESCOLAS filter.
     */
    public String familia(String conjunto) {
        var c = conjunto(conjunto);
        return c == null || c.familia() == null || c.familia().isEmpty() ? "escola" : c.familia();
    }

    /** Fonte ja montada para a UI: chave do nome e pares (chave de texto, valor) de detalhes. */
    public record Fonte(String id, String tipo, int ordem, boolean preferencia, Map<String, Integer> raridades,
            String conjuntoTematico, String nomeChave, List<String[]> detalhes) {
    }

    /** Fontes do sistema vindas do servidor, apenas ordenadas. */
    public List<Fonte> fontes() {
        var saida = new ArrayList<Fonte>();
        if (cat != null && cat.fontes() != null) {
            for (var f : cat.fontes()) {
                // Sources without an id are skipped, because the id is the only field the UI
                // record cannot do without.
                if (f == null || f.id() == null || f.id().isEmpty()) continue;
                var detalhes = new ArrayList<String[]>();
                if (f.detalhes() != null) {
                    for (var e : f.detalhes().entrySet()) {
                        if (e.getValue() != null && !e.getValue().isEmpty()) {
                            // Each non-empty detail becomes a pair of a text key built as
                            // "artefatos." plus the entry's key, a dot and its value, followed by
                            // the raw value. Null or empty values are dropped.
                            detalhes.add(new String[]{"artefatos." + e.getKey() + "." + e.getValue(), e.getValue()});
                        }
                    }
                }
                String tipo = f.tipo() == null ? "" : f.tipo();
                // A missing or empty name falls back to the "artefatos.fonte." key of the type, or
                // of the id when the type is empty.
                var nome = f.nome() != null && !f.nome().isEmpty() ? f.nome()
                        : "artefatos.fonte." + (tipo.isEmpty() ? f.id() : tipo);
                saida.add(new Fonte(f.id(), tipo, f.ordem(), f.preferencia(),
                        f.raridades() == null ? Map.of() : f.raridades(),
                        f.conjuntoTematico(), nome, List.copyOf(detalhes)));
            }
        }
        // ArrayList.sort is stable, so sources with equal ordem keep their catalog order.
        saida.sort(Comparator.comparingInt(Fonte::ordem));
        return saida;
    }

    /** Familias padrao seguidas das que vierem nos conjuntos. */
    public static List<String> familias(Collection<ArtefatosClienteEstado.ConjuntoDef> conjuntos) {
        // The set keeps insertion order and drops repeats, so "escola" and "reliquia" always come
        // first even when sets declare them again.
        var familias = new LinkedHashSet<String>(List.of("escola", "reliquia"));
        if (conjuntos != null) {
            for (var c : conjuntos) {
                if (c != null && c.familia() != null && !c.familia().isEmpty()) familias.add(c.familia());
            }
        }
        return new ArrayList<>(familias);
    }

    public int indiceRaridade(String id) {
        // Unknown or null ids give -1. The rarity sort negates this to 1, which places unranked
        // pieces after every known rarity, where keys are 0 or below.
        return ordemRaridade.getOrDefault(id, -1);
    }

    public ArtefatosClienteEstado.PecaView peca(String uuid) {
        return uuid == null ? null : porUuid.get(uuid);
    }

    public ArtefatosClienteEstado.PecaView equipadaNo(String slotId) {
        return v == null || v.equipadas() == null || slotId == null ? null : v.equipadas().get(slotId);
    }

    public boolean equipada(ArtefatosClienteEstado.PecaView peca) {
        // Decided by the piece's own slot field, not by looking it up in the equipped map.
        return peca != null && peca.slot() != null && !peca.slot().isEmpty();
    }

    public ArtefatosClienteEstado.ConjuntoView progresso(String conjunto) {
        return v == null || v.conjuntos() == null || conjunto == null ? null : v.conjuntos().get(conjunto);
    }

    /**
     * ARGB de um conjunto: a cor do catalogo, senao a dos icones e, por fim,
     * uma cor deterministica derivada do id.
     */
    public int corConjunto(String id) {
        var c = conjunto(id);
        // A catalog color of 0 means unset. ORing with 0xFF000000 forces full alpha on the 24-bit
        // value.
        if (c != null && c.cor() != 0) return 0xFF000000 | c.cor();
        // With no catalog color, ArtefatosIcones.cor is called with the opaque hash-derived color
        // as its last argument.
        return ArtefatosIcones.cor("conjuntos", id == null ? "" : id, 0, 0xFF000000 | hsv(id));
    }

    public int corRaridade(String id) {
        var r = raridade(id);
        if (r != null && r.cor() != 0) return 0xFF000000 | r.cor();
        return ArtefatosIcones.cor("raridades", id == null ? "" : id, 0, 0xFFB8C0C8);
    }

    public int corStat(String id) {
        return ArtefatosIcones.cor("stats", id == null ? "" : id, 0, 0xFF94CFE2);
    }

    /** RGB deterministico do id: matiz pelo hash, saturacao e brilho fixos. */
    private static int hsv(String id) {
        // A null id hashes as 0. The low 16 bits map to a hue in [0, 1], so hash 0 gives hue 0,
        // and hash 32767 gives about 0.5.
        int hash = id == null ? 0 : id.hashCode();
        float matiz = ((hash & 0xFFFF) / 65535f);
        // The mask drops the alpha that HSBtoRGB sets, so callers add their own alpha.
        return Color.HSBtoRGB(matiz, 0.55f, 0.95f) & 0x00FFFFFF;
    }

    public String valor(String stat, double quantidade) {
        var def = stat(stat);
        // When no stat definition exists, "%" and 1 are passed to ArtefatosTexto.valor in place of
        // the definition's unit and casas.
        return ArtefatosTexto.valor(def == null ? "%" : def.unidade(), def == null ? 1 : def.casas(), quantidade);
    }

    public boolean passa(ArtefatosClienteEstado.PecaView peca, Filtro filtro) {
        // Checks run in order: family, type, set, then hidden rarity. The filter itself must not
        // be null.
        if (peca == null) return false;
        if (filtro.familia == ESCOLAS && !"escola".equals(familia(peca.conjunto()))) return false;
        if (filtro.familia == RELIQUIAS && !"reliquia".equals(familia(peca.conjunto()))) return false;
        if (filtro.tipo != null && !filtro.tipo.equals(peca.tipo())) return false;
        if (filtro.conjunto != null && !filtro.conjunto.equals(peca.conjunto())) return false;
        return filtro.ocultas == null || !filtro.ocultas.contains(peca.raridade());
    }

    public List<ArtefatosClienteEstado.PecaView> filtrar(Filtro filtro) {
        var lista = new ArrayList<ArtefatosClienteEstado.PecaView>();
        for (var peca : todas) if (passa(peca, filtro)) lista.add(peca);
        lista.sort(comparador(filtro.ordem));
        return lista;
    }

    public Comparator<ArtefatosClienteEstado.PecaView> comparador(int ordem) {
        // Rarity, level and recency keys are negated so that higher values sort first. The uuid
        // comes last so that distinct pieces never compare equal.
        var raridade = Comparator.comparingInt((ArtefatosClienteEstado.PecaView p) -> -indiceRaridade(p.raridade()));
        var nivel = Comparator.comparingInt((ArtefatosClienteEstado.PecaView p) -> -p.nivel());
        var conjunto = Comparator.comparingInt((ArtefatosClienteEstado.PecaView p) -> ordemConjunto.getOrDefault(p.conjunto(), 999));
        var tipo = Comparator.comparingInt((ArtefatosClienteEstado.PecaView p) -> ordemTipo.getOrDefault(p.tipo(), 999));
        // Pieces without an origem get key 0, so they sort after every piece with a positive
        // quando.
        var recentes = Comparator.comparingLong((ArtefatosClienteEstado.PecaView p) -> p.origem() == null ? 0 : -p.origem().quando());
        var id = Comparator.comparing(ArtefatosClienteEstado.PecaView::uuid);
        return switch (ordem) {
            case NIVEL -> nivel.thenComparing(raridade).thenComparing(conjunto).thenComparing(tipo).thenComparing(id);
            case CONJUNTO -> conjunto.thenComparing(tipo).thenComparing(raridade).thenComparing(nivel).thenComparing(id);
            case TIPO -> tipo.thenComparing(raridade).thenComparing(nivel).thenComparing(conjunto).thenComparing(id);
            case RECENTES -> recentes.thenComparing(raridade).thenComparing(nivel).thenComparing(id);
            default -> raridade.thenComparing(nivel).thenComparing(conjunto).thenComparing(tipo).thenComparing(id);
        };
    }

    public int naBolsaDoTipo(String tipo) {
        int total = 0;
        // tipo is dereferenced, so a null tipo throws; bag pieces are those with an empty or null
        // slot.
        for (var peca : todas) if (!equipada(peca) && tipo.equals(peca.tipo())) total++;
        return total;
    }

    /** Soma os stats da peca, principal + secundarias. */
    public static Map<String, Double> stats(ArtefatosClienteEstado.PecaView peca) {
        // A stat that appears both as principal and as a secondary is summed: principal x 10 with
        // secondary x 3 gives x 13.
        var soma = new LinkedHashMap<String, Double>();
        if (peca == null) return soma;
        if (peca.principal() != null && !peca.principal().isEmpty()) {
            soma.merge(peca.principal(), peca.valorPrincipal(), Double::sum);
        }
        if (peca.secundarias() != null) {
            for (var sec : peca.secundarias()) {
                soma.merge(sec.stat(), sec.valor(), Double::sum);
            }
        }
        return soma;
    }

    /**
     * Rival a comparar: a outra peca equipada no slot do tipo da peca (null se a
     * peca ja estiver equipada ou se o slot estiver vazio).
     */
    public ArtefatosClienteEstado.PecaView rival(ArtefatosClienteEstado.PecaView peca) {
        // The piece's type is used as the slot id for looking up the current occupant.
        if (peca == null || equipada(peca)) return null;
        var atual = equipadaNo(peca.tipo());
        // The uuid check keeps a piece from being compared with itself when the equipped map
        // already holds that same uuid.
        return atual != null && !atual.uuid().equals(peca.uuid()) ? atual : null;
    }

    /** Diferenca por stat entre uma peca e outra (ausentes contam como zero). */
    public static Map<String, Double> deltas(ArtefatosClienteEstado.PecaView nova, ArtefatosClienteEstado.PecaView velha) {
        // A null piece yields an empty map, so deltas(nova, null) returns nova's stats unchanged.
        // For example, nova {x:5} against velha {x:2, y:4} gives {x:3, y:-4}.
        var a = stats(nova);
        var b = stats(velha);
        var delta = new LinkedHashMap<String, Double>();
        var stats = new LinkedHashSet<String>(a.keySet());
        stats.addAll(b.keySet());
        for (var stat : stats) {
            delta.put(stat, a.getOrDefault(stat, 0.0) - b.getOrDefault(stat, 0.0));
        }
        return delta;
    }

    /** Conjuntos com ao menos uma peca equipada. */
    public List<ArtefatosClienteEstado.ConjuntoView> ativos() {
        var saida = new ArrayList<ArtefatosClienteEstado.ConjuntoView>();
        if (v == null || v.conjuntos() == null) return saida;
        for (var c : v.conjuntos().values()) {
            // Only sets with at least one equipped piece are kept; null entries are skipped.
            if (c != null && c.pecas() > 0) saida.add(c);
        }
        // Passiva ativa primeiro, depois bonus ativo, depois mais pecas, depois ordem do catalogo.
        saida.sort(Comparator
                .comparingInt((ArtefatosClienteEstado.ConjuntoView c) -> c.passivaAtiva() ? 0 : (c.bonusAtivo() ? 1 : 2))
                .thenComparingInt(c -> -c.pecas())
                .thenComparingInt(c -> ordemConjunto.getOrDefault(c.id(), 999)));
        return saida;
    }
}
