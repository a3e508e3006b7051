package com.dragonminez.champions.ultimates;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Traduz a árvore configurada ({@link UltimateTreeConfig}) na árvore usada pelas
 * regras de compra. Puro, sem nada do Minecraft: pergunta-se "posso?" e recebe-se um
 * código.
 */
public final class UltimateTreeRules {
    private UltimateTreeRules() {}

    // Códigos de resultado de check().
    public static final byte OK = 0;
    public static final byte NO_POINTS = 1;
    public static final byte REQUIREMENTS = 2;
    public static final byte IN_COMBAT = 3;
    public static final byte TREE_OFF = 4;
    public static final byte ALREADY_OWNED = 5;
    public static final byte DISABLED = 6;
    public static final byte WRONG_RACE = 7;
    /** Inicial: não é comprável. */
    public static final byte STARTER = 8;
    /**
     * Returned before any other check when the id is not in the tree at all.
     */
    public static final byte INVALID = 9;

    /** Estado visual/funcional do nó. */
    public enum State { OWNED, AVAILABLE, NO_POINTS, LOCKED, RACE, DISABLED, STARTER }

    /**
     * Um nó da árvore.
     */
    public record Entry(
            String id,
            int tier, // 0 = inicial; 1..n dos tiers da config
            int cost, // pontos de cada ultimate
            boolean enabled,
            boolean keystone,
            List<String> requires, // pré-req dentro da árvore
            List<String> races, // allowlist de raça
            boolean raceOk, // RESOLVIDO: a raça bate
            String origin // origem do starter, "" comum
    ) {
        /**
         * List.copyOf throws on null elements, so a config list holding a null fails here. A null
         * list becomes empty and a null origin becomes "".
         */
        public Entry { // cópia defensiva
            requires = requires == null ? List.of() : List.copyOf(requires);
            races = races == null ? List.of() : List.copyOf(races);
            origin = origin == null ? "" : origin;
        }

        public boolean starter() {
            // Starter status comes only from tier 0, which is why build() numbers config tiers
            // from 1.
            return tier == 0;
        }
    }

    /** Um tier. */
    public record Tier(String key, int requiresFromPrevious, int color, List<Entry> entries) {
        public Tier { entries = entries == null ? List.of() : List.copyOf(entries); }
    }

    /** Árvore: índice 0 = iniciais, depois os tiers da config. */
    public record Tree(List<Tier> tiers) {
        public Tree { tiers = tiers == null ? List.of() : List.copyOf(tiers); }

        public Entry find(String id) {
            if (id == null) return null;
            // Tiers are searched in order, starters first, and the first entry with a matching id
            // wins.
            for (Tier tier : tiers)
                for (Entry entry : tier.entries())
                    if (entry.id().equals(id)) return entry;
            return null;
        }

        public int size() {
            int total = 0;
            for (Tier tier : tiers) total += tier.entries().size();
            return total;
        }

        /** Todas as entradas, achatadas. */
        public List<Entry> all() {
            List<Entry> out = new ArrayList<>();
            for (Tier tier : tiers) out.addAll(tier.entries());
            return out;
        }
    }

    /**
     * Monta a árvore a partir da config. {@code raceOk} decide se a raça bate em cada
     * entrada; {@code registered} diz se a ultimate existe. Predicado {@code null}
     * aceita tudo. Nó não registrado fica desabilitado.
     */
    public static Tree build(UltimateTreeConfig.Values v, java.util.function.Predicate<UltimateTreeConfig.Entry> raceOk,
                             java.util.function.Predicate<String> registered) {
        List<Tier> tiers = new ArrayList<>();
        // Starters get cost 0, no keystone, no requirements and always pass race. Only the
        // registration test can disable them.
        List<Entry> starters = new ArrayList<>();
        // Iniciais primeiro, como tier 0.
        for (UltimateTreeConfig.Starter s : v.starters)
            starters.add(new Entry(s.id, 0, 0, registered == null || registered.test(s.id), false,
                    List.of(), List.of(), true, s.origin));
        tiers.add(new Tier("inicio", 0, 0, starters));

        for (int i = 0; i < v.tiers.size(); i++) {
            UltimateTreeConfig.Tier tier = v.tiers.get(i);
            List<Entry> entries = new ArrayList<>();
            for (UltimateTreeConfig.Entry e : tier.ultimates) {
                // An entry is enabled only when its own flag is set and it is registered. A null
                // predicate skips the registration test.
                boolean on = e.enabled && (registered == null || registered.test(e.id));
                entries.add(new Entry(e.id, i + 1, e.cost, on, e.keystone, e.requires, e.races,
                        raceOk == null || raceOk.test(e), ""));
            }
            tiers.add(new Tier(tier.key, tier.requiresFromPrevious, color(tier.color), entries));
        }
        return new Tree(tiers);
    }

    /** Hex RGB -> ARGB opaco; inválido = sem cor ({@code 0}). */
    public static int color(String hex) {
        if (hex == null || !hex.matches("#[0-9a-fA-F]{6}")) return 0;
        // "#ff8800" gives 0xFFFF8800. The alpha byte is always set, so a valid colour is never 0
        // and 0 can mean none. Three-digit forms and a missing '#' return 0.
        return 0xFF000000 | Integer.parseInt(hex.substring(1), 16);
    }

    /** Lista vazia libera geral; {@code "all"} também. */
    public static boolean raceListed(List<String> races, String race) {
        if (races == null || races.isEmpty()) return true;
        if (race == null || race.isBlank()) return false;
        // Only the player's race is trimmed. Listed entries are compared as written, ignoring
        // case.
        String normalized = race.trim().toLowerCase(Locale.ROOT);
        for (String allowed : races)
            if (allowed.equalsIgnoreCase(normalized) || "all".equalsIgnoreCase(allowed)) return true;
        return false;
    }

    /** Quantos nós do tier estão em {@code owned}. */
    public static int ownedIn(Tree tree, int tier, Collection<String> owned) {
        // An out-of-range tier counts 0 owned instead of throwing.
        if (tier < 0 || tier >= tree.tiers().size()) return 0;
        int count = 0;
        for (Entry entry : tree.tiers().get(tier).entries())
            if (owned.contains(entry.id())) count++;
        return count;
    }

    /** Compras exigidas no tier anterior ({@code 0} para o tier 0). Limitado às
     *  entradas obtíveis do anterior (habilitadas, raça certa): um gate que peça mais
     *  do que isso nunca abriria. */
    public static int gateNeed(Tree tree, int tier) {
        if (tier <= 0 || tier >= tree.tiers().size()) return 0;
        int need = tree.tiers().get(tier).requiresFromPrevious();
        // A tier asking for 5 after a tier of 3 obtainable entries needs only 3. A negative
        // requirement leaves the gate always open.
        int avail = 0;
        for (Entry entry : tree.tiers().get(tier - 1).entries())
            if (entry.enabled() && entry.raceOk()) avail++;
        return Math.min(need, avail);
    }

    /** O tier está aberto para comprar? Tier 0 sempre. */
    public static boolean gateOpen(Tree tree, int tier, Collection<String> ownedByTree) {
        // Tiers past the end have a need of 0, so they report as open.
        return tier <= 0 || ownedIn(tree, tier - 1, ownedByTree) >= gateNeed(tree, tier);
    }

    /** Pré-reqs da ultimate ainda não comprados. */
    public static List<String> missingRequires(Entry entry, Collection<String> ownedByTree) {
        List<String> missing = new ArrayList<>();
        for (String req : entry.requires()) if (!ownedByTree.contains(req)) missing.add(req);
        return missing;
    }

    /**
     * Estado de um nó. A ordem importa: posse vence tudo, depois inicial,
     * desabilitado, raça, requisitos e por fim o saldo.
     */
    public static State state(Tree tree, Entry entry, Collection<String> owned, int pointsFree) {
        // Ownership is tested before starter status, so an owned starter shows OWNED, not STARTER.
        if (owned.contains(entry.id())) return State.OWNED; // posse vence TUDO (inclui starter)
        if (entry.starter()) return State.STARTER;
        if (!entry.enabled()) return State.DISABLED;
        if (!entry.raceOk()) return State.RACE;
        // Both the tier gate and the listed prerequisites must hold, and either failing locks the
        // node.
        if (!gateOpen(tree, entry.tier(), owned) || !missingRequires(entry, owned).isEmpty()) return State.LOCKED;
        return pointsFree >= entry.cost() ? State.AVAILABLE : State.NO_POINTS;
    }

    /** Veto de compra, na mesma ordem de {@link #state}. */
    public static byte check(Tree tree, String id, Collection<String> owned, int pointsFree) {
        Entry entry = tree.find(id);
        // This mirrors state(): LOCKED maps to REQUIREMENTS and RACE to WRONG_RACE. The id lookup
        // is the only extra step.
        if (entry == null) return INVALID;
        if (owned.contains(id)) return ALREADY_OWNED; // posse vence o starter
        if (entry.starter()) return STARTER; // inicial: comprar não cabe
        if (!entry.enabled()) return DISABLED;
        if (!entry.raceOk()) return WRONG_RACE;
        if (!gateOpen(tree, entry.tier(), owned) || !missingRequires(entry, owned).isEmpty()) return REQUIREMENTS;
        return pointsFree >= entry.cost() ? OK : NO_POINTS;
    }

    /** Quantas ultimates da árvore estão presentes em {@code ownedByTree}. */
    public static int ownedCount(Tree tree, Collection<String> ownedByTree) {
        int count = 0;
        // This counts per node, so an id repeated in two tiers counts twice here but once in
        // ownedTreeIds().
        for (Entry entry : tree.all())
            if (ownedByTree.contains(entry.id())) count++;
        return count;
    }

    /**
     * Concede de uma vez todos os recibos de {@code mastery}/{@code prestige} da
     * tabela com rank até {@code rank}. Chaves não numéricas são puladas.
     *
     * <p>Idempotência fica com o recibo: mesmo recibo nunca concede duas vezes.
     * Retorna quantos recibos esta chamada concedeu de novo.
     */
    public static int grantUpTo(UltimateTreeData data, String source, int rank, Map<String, Integer> table) {
        if (data == null || table == null || source == null) return 0;
        String key = source.trim().toLowerCase(java.util.Locale.ROOT);
        if (!key.equals("mastery") && !key.equals("prestige")) return 0;
        int os = 0;
        for (Map.Entry<String, Integer> entry : table.entrySet()) {
            int steps;
            // Parsing to int rewrites the key, so "05" grants "mastery:5". A non-numeric key is
            // skipped without stopping the rest.
            try { steps = Integer.parseInt(entry.getKey()); } catch (NumberFormatException e) { continue; }
            // Every step up to and including rank is tried, so calling again after a rank-up only
            // adds the new steps.
            if (steps > rank) continue;
            // grant() clamps each value to 0..50 and refuses once the bag holds 256 keys, so table
            // order decides which steps survive at the cap.
            if (data.grant(key + ":" + steps, entry.getValue())) os++;
        }
        return os;
    }

    /**
     * Concede os recibos {@code story:<chave>} de cada entrada da tabela cuja chave
     * {@code completed} aceita. Retorna quantos foram concedidos de novo.
     */
    public static int reconcileStory(UltimateTreeData data, Map<String, Integer> table, java.util.function.Predicate<String> completed) {
        if (data == null || table == null || completed == null) return 0;
        int granted = 0;
        for (Map.Entry<String, Integer> entry : table.entrySet())
            if (completed.test(entry.getKey()) && data.grant("story:" + entry.getKey(), entry.getValue())) granted++;
        return granted;
    }

    /**
     * Pontos padrão de um recibo: procura a parte após {@code :} na tabela da fonte
     * ({@code points.story}, {@code points.mastery}, {@code points.prestige}). Fora da
     * tabela, ou outra fonte, vale 1.
     */
    public static int defaultPoints(String receipt, UltimateTreeConfig.Values v) {
        String key = UltimateTreeData.normalize(receipt);
        int colon = key.indexOf(':');
        // The lookup key is everything after the first colon: "mastery:5" looks up "5", and
        // "story:a:b" looks up "a:b".
        String target = colon < 0 ? "" : key.substring(colon + 1);
        // The cases follow the SOURCES order. Admin, event and unknown receipts are worth 1.
        return switch (UltimateTreeData.source(key)) {
            case 0 -> v.points.story.getOrDefault(target, 1); // story
            case 1 -> v.points.mastery.getOrDefault(target, 1); // mastery
            case 2 -> v.points.prestige.getOrDefault(target, 1); // prestige
            default -> 1;
        };
    }

    /** Os ids da árvore (iniciais inclusos) presentes em {@code owned}, na ordem da
     *  árvore. */
    public static Set<String> ownedTreeIds(Tree tree, Collection<String> owned) {
        // The LinkedHashSet drops repeated ids and keeps tree order.
        Set<String> out = new LinkedHashSet<>();
        for (Entry entry : tree.all())
            if (owned.contains(entry.id())) out.add(entry.id());
        return out;
    }
}
