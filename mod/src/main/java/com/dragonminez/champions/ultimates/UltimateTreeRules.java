package com.dragonminez.champions.ultimates;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/*
 * Motor PURO da passe de ultimate: sem Forge/servidor. state (icone) e
 * check (compra) usam sempre as mesmas regras.
 */
public final class UltimateTreeRules {

    /**
     * When several reasons apply, check reports the first one in its own order.
     */
    public static final byte OK = 0;
    public static final byte NO_POINTS = 1;
    public static final byte REQUIREMENTS = 2;
    public static final byte IN_COMBAT = 3;
    public static final byte TREE_OFF = 4;
    public static final byte ALREADY_OWNED = 5;
    public static final byte DISABLED = 6;
    public static final byte WRONG_RACE = 7;
    public static final byte STARTER = 8;
    public static final byte INVALID = 9;

    private UltimateTreeRules() {
    }

    /**
     * state tests in the same order as check, so the icon agrees with the buy result.
     */
    public enum State {
        OWNED, AVAILABLE, NO_POINTS, LOCKED, RACE, DISABLED, STARTER
    }

    // Ultimate resolvido no catalogo. tier 0 = iniciais (gratis, fora das barreiras)
    public record Entry(String id, int tier, int cost, boolean enabled, boolean keystone,
                        List<String> requires, List<String> races, boolean raceOk,
                        String origin) {
        public Entry {
            requires = requires == null ? List.of() : List.copyOf(requires);
            races = races == null ? List.of() : List.copyOf(races);
            origin = origin == null ? "" : origin;
        }

        /**
         * Only build's starter tier uses tier 0.
         */
        public boolean starter() {
            return tier == 0;
        }
    }

    public record Tier(String key, int requiresFromPrevious, int color, List<Entry> entries) {
        public Tier {
            entries = entries == null ? List.of() : List.copyOf(entries);
        }
    }

    public record Tree(List<Tier> tiers) {
        public Tree {
            tiers = tiers == null ? List.of() : List.copyOf(tiers);
        }

        /**
         * Linear search in tier order; a duplicate id in a later tier is never found.
         */
        public Entry find(String id) {
            if (id == null) return null;
            for (Tier t : tiers) for (Entry e : t.entries()) if (e.id().equals(id)) return e;
            return null;
        }

        public int size() {
            int n = 0;
            for (Tier t : tiers) n += t.entries().size();
            return n;
        }

        public List<Entry> all() {
            List<Entry> l = new ArrayList<>();
            for (Tier t : tiers) l.addAll(t.entries());
            return l;
        }
    }

    public static Tree build(UltimateTreeConfig.Values v, Predicate<UltimateTreeConfig.Entry> raceOk,
                             Predicate<String> registered) {
        return build(v, raceOk, registered, null);
    }

    /*
     * visible filtra as ultimates dos tiers; as que ele recusa nao entram.
     * Os iniciais entram sempre. null = arvore inteira.
     */
    public static Tree build(UltimateTreeConfig.Values v, Predicate<UltimateTreeConfig.Entry> raceOk,
                             Predicate<String> registered, Predicate<String> visible) {
        List<Tier> tiers = new ArrayList<>();
        List<Entry> st = new ArrayList<>();
        for (UltimateTreeConfig.Starter s : v.starters) {
            // Starters cost 0 and always pass the race check; only registered can disable them.
            st.add(new Entry(s.id, 0, 0, registered == null || registered.test(s.id),
                    false, List.of(), List.of(), true, s.origin));
        }
        // The starter tier is always index 0, so config tier i becomes tier i+1.
        tiers.add(new Tier("inicio", 0, 0, st));
        for (int i = 0; i < v.tiers.size(); i++) {
            UltimateTreeConfig.Tier t = v.tiers.get(i);
            List<Entry> es = new ArrayList<>();
            for (UltimateTreeConfig.Entry e : t.ultimates) {
                if (visible != null && !visible.test(e.id)) continue;
                // A null registered treats every id as registered.
                boolean on = e.enabled && (registered == null || registered.test(e.id));
                es.add(new Entry(e.id, i + 1, e.cost, on, e.keystone, e.requires, e.races,
                        raceOk == null || raceOk.test(e), ""));
            }
            tiers.add(new Tier(t.key, t.requiresFromPrevious, color(t.color), es));
        }
        return new Tree(tiers);
    }

    // "#RRGGBB" -> ARGB opaco. Invalido vira 0 ("sem cor", a UI escolhe a sua)
    public static int color(String hex) {
        if (hex == null || !hex.matches("#[0-9a-fA-F]{6}")) return 0;
        // "#FF8800" becomes 0xFFFF8800. The alpha bits make every valid color nonzero, so 0 can
        // only mean none.
        return 0xFF000000 | Integer.parseInt(hex.substring(1), 16);
    }

    // Lista de racas: vazia = todas; "all" curinga. Lowercase invariant
    public static boolean raceListed(List<String> races, String race) {
        if (races == null || races.isEmpty()) return true;
        // A blank race fails any non-empty list, even one containing "all".
        if (race == null || race.isBlank()) return false;
        String r = race.trim().toLowerCase(Locale.ROOT);
        for (String s : races) if (s.equalsIgnoreCase(r) || "all".equalsIgnoreCase(s)) return true;
        return false;
    }

    // Quantas do tier estao em `owned`. Interseta o catalogo: id orfao nao conta
    public static int ownedIn(Tree t, int tier, Collection<String> owned) {
        if (tier < 0 || tier >= t.tiers().size()) return 0;
        int n = 0;
        for (Entry e : t.tiers().get(tier).entries()) if (owned.contains(e.id())) n++;
        return n;
    }

    public static int gateNeed(Tree t, int tier) {
        if (tier <= 0 || tier >= t.tiers().size()) return 0;
        // Capped at the previous tier's obtainable entries (enabled, right race): requiring 5 when
        // only 3 such entries exist needs 3, so a tier can't stay locked forever.
        int avail = 0;
        for (Entry e : t.tiers().get(tier - 1).entries()) if (e.enabled() && e.raceOk()) avail++;
        return Math.min(t.tiers().get(tier).requiresFromPrevious(), avail);
    }

    public static boolean gateOpen(Tree t, int tier, Collection<String> owned) {
        // Tier 1 opens by counting owned starters in tier 0.
        return tier <= 0 || ownedIn(t, tier - 1, owned) >= gateNeed(t, tier);
    }

    public static List<String> missingRequires(Entry e, Collection<String> owned) {
        List<String> l = new ArrayList<>();
        for (String r : e.requires()) if (!owned.contains(r)) l.add(r);
        return l;
    }

    public static State state(Tree t, Entry e, Collection<String> owned, int free) {
        // Owned is tested first, so an owned starter shows OWNED, not STARTER.
        if (owned.contains(e.id())) return State.OWNED;
        if (e.starter()) return State.STARTER;
        if (!e.enabled()) return State.DISABLED;
        if (!e.raceOk()) return State.RACE;
        if (!gateOpen(t, e.tier(), owned) || !missingRequires(e, owned).isEmpty()) return State.LOCKED;
        return free >= e.cost() ? State.AVAILABLE : State.NO_POINTS;
    }

    // Motivo do "comprar" (o combate entra por fora). OK = pode comprar
    public static byte check(Tree t, String id, Collection<String> owned, int free) {
        Entry e = t.find(id);
        if (e == null) return INVALID;
        if (owned.contains(id)) return ALREADY_OWNED;
        if (e.starter()) return STARTER;
        if (!e.enabled()) return DISABLED;
        if (!e.raceOk()) return WRONG_RACE;
        if (!gateOpen(t, e.tier(), owned) || !missingRequires(e, owned).isEmpty()) return REQUIREMENTS;
        return free >= e.cost() ? OK : NO_POINTS;
    }

    // Quantas ultimates da arvore estao em `owned`
    public static int ownedCount(Tree t, Collection<String> owned) {
        int n = 0;
        for (Entry e : t.all()) if (owned.contains(e.id())) n++;
        return n;
    }

    /*
     * Conta QUANTOS RECIBOS o grant registrou agora (so receipt novo entra). Acumula DESCENDO
     * a tabela inteira, nao so chaves == rank: a conta e idempotente e subir varios ranks
     * de uma vez nao perde os anteriores.
     */
    public static int grantUpTo(UltimateTreeData d, String source, int rank, Map<String, Integer> table) {
        if (d == null || table == null || source == null) return 0;
        String s = source.trim().toLowerCase(Locale.ROOT);
        // Only mastery and prestige are handled; story goes through reconcileStory.
        if (!s.equals("mastery") && !s.equals("prestige")) return 0;
        int novos = 0;
        for (Map.Entry<String, Integer> e : table.entrySet()) {
            int r;
            try {
                r = Integer.parseInt(e.getKey());
            } catch (NumberFormatException ex) {
                // Non-numeric keys are skipped.
                continue;
            }
            // With rank 3 and keys 1, 2, 3, 5, receipts 1 to 3 are tried. Ones already held return
            // false and are not counted, so a jump from 0 to 3 counts 3.
            if (r <= rank && d.grant(s + ":" + r, e.getValue())) novos++;
        }
        return novos;
    }

    /*
     * Reconcilia os RECIBOS de historia com o progresso atual: credita todo nivel
     * que a pessoa JA completou (completed). Idempotente (grant dedupa por receipt).
     */
    public static int reconcileStory(UltimateTreeData d, Map<String, Integer> story,
                                     Predicate<String> completed) {
        if (d == null || story == null || completed == null) return 0;
        int novos = 0;
        for (Map.Entry<String, Integer> e : story.entrySet()) {
            // The key becomes e.g. "story:3", which grant normalizes and must validate.
            if (completed.test(e.getKey()) && d.grant("story:" + e.getKey(), e.getValue())) novos++;
        }
        return novos;
    }

    // Pontos padrao do recibo (story:3 -> tabela). Desconhecido/admin/event = 1
    public static int defaultPoints(String receipt, UltimateTreeConfig.Values v) {
        // "mastery:10" looks up "10" in the mastery table. Admin, event, unknown sources and
        // missing keys give 1.
        String r = UltimateTreeData.normalize(receipt);
        int c = r.indexOf(':');
        String rest = c < 0 ? "" : r.substring(c + 1);
        return switch (UltimateTreeData.source(r)) {
            case 0 -> v.points.story.getOrDefault(rest, 1);
            case 1 -> v.points.mastery.getOrDefault(rest, 1);
            case 2 -> v.points.prestige.getOrDefault(rest, 1);
            default -> 1;
        };
    }

    // So os ids da arvore: id orfao fica fora
    public static Set<String> ownedTreeIds(Tree t, Collection<String> owned) {
        // Keeps tree order and drops duplicate ids.
        Set<String> s = new LinkedHashSet<>();
        for (Entry e : t.all()) if (owned.contains(e.id())) s.add(e.id());
        return s;
    }
}
