package com.dragonminez.champions.ultimates;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;

/*
 * Passe de tiers do ultimate e o estado de quem o tem. Moeda: pontos por
 * RECIBO reivindicado (nunca soma direta), assim o mesmo progresso nunca da
 * ponto duas vezes
 */
public final class UltimateTreeData {

    public static final int VERSION = 1;
    public static final String BLOCK = "UltimateTree";

    public static final String[] SOURCES = {"story", "mastery", "prestige", "admin", "event"};
    /**
     * Shape is a known source, a colon, then 1 to 64 of [a-z0-9_.:-], e.g. "story:3". ADJUST also
     * fits this pattern, so grant has to reject it by name.
     */
    private static final Pattern RECEIPT = Pattern.compile("(story|mastery|prestige|admin|event):[a-z0-9_.:-]{1,64}");
    private static final Pattern ULTIMATE = Pattern.compile("[a-z0-9_]{1,64}");

    /**
     * grant clamps each receipt to 0..50: 80 stores 50, -5 stores 0.
     */
    public static final int MAX_PER_RECEIPT = 50;
    public static final int MAX_RECEIPTS = 256;
    public static final int MAX_BOUGHT = 64;

    // Receipt reservado do ajuste do admin: mexe nos pontos SEM tocar nos recibos de historia
    public static final String ADJUST = "admin:ajuste";
    /**
     * The adjustment stays within -9999..9999 in both adjustPoints and load.
     */
    public static final int MAX_ADJUST = 9999;

    // Onde cada ultimate registrado veio de
    public static final String SRC_TREE = "arvore";
    public static final String SRC_STARTER = "inicial";
    public static final String SRC_ADMIN = "admin";
    // Origem padrao quando a informada e invalida
    public static final String SRC_SEEN = "visto";
    public static final String SRC_DIVINO = "divino";

    private static final Pattern SOURCE = Pattern.compile("[a-z0-9_]{1,24}");

    public static final int MAX_LEDGER = 64;

    private final Map<String, Integer> receipts = new LinkedHashMap<>();
    /**
     * Holds the amount paid at purchase time, so refund returns that amount even if the cost
     * changes later.
     */
    private final Map<String, Integer> bought = new LinkedHashMap<>();
    private int respecs;
    private final Map<String, String> ledger = new LinkedHashMap<>();
    private boolean startersSeeded;
    // Recibos concedidos desde o ultimo drena: um painel sincronizado escuta estes, nunca a recarga do bloco
    private final Map<String, Integer> newReceipts = new LinkedHashMap<>();
    // Ativo durante o load: grants da recarga nao entram em newReceipts
    private boolean loading;

    public UltimateTreeData() {
    }

    public Map<String, Integer> receipts() {
        return Collections.unmodifiableMap(receipts);
    }

    public Map<String, Integer> bought() {
        return Collections.unmodifiableMap(bought);
    }

    public boolean isBought(String id) {
        return id != null && bought.containsKey(id);
    }

    public int paid(String id) {
        return id == null ? 0 : bought.getOrDefault(id, 0);
    }

    public int respecs() {
        return respecs;
    }

    public Map<String, String> ledger() {
        return Collections.unmodifiableMap(ledger);
    }

    public boolean inLedger(String id) {
        return id != null && ledger.containsKey(normalize(id));
    }

    public String ledgerSource(String id) {
        return id == null ? "" : ledger.getOrDefault(normalize(id), "");
    }

    // Registra a origem. false se id invalido, ja registrado ou ledger cheio; origem invalida vira SRC_SEEN
    public boolean record(String id, String source) {
        String i = normalize(id);
        String src = normalize(source);
        // Each id can be recorded once: a second record returns false and keeps the first source.
        // Call forget before recording a new one.
        if (!ULTIMATE.matcher(i).matches() || ledger.containsKey(i) || ledger.size() >= MAX_LEDGER) return false;
        ledger.put(i, SOURCE.matcher(src).matches() ? src : SRC_SEEN);
        return true;
    }

    // Guarda do "conceder iniciais" uma vez so
    public boolean startersSeeded() {
        return startersSeeded;
    }

    public void markStartersSeeded() {
        startersSeeded = true;
    }

    // Remove a origem registrada do ultimate
    public boolean forget(String id) {
        return id != null && ledger.remove(normalize(id)) != null;
    }

    public boolean hasReceipt(String r) {
        return r != null && receipts.containsKey(normalize(r));
    }

    /**
     * The sum is kept in long and clamped to 0, because the ADJUST value can be negative: 30 in
     * receipts plus -100 in adjustment gives 0.
     */
    public int total() {
        long t = 0;
        for (int v : receipts.values()) t += v;
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, t));
    }

    public int spent() {
        long s = 0;
        for (int v : bought.values()) s += v;
        return (int) Math.min(Integer.MAX_VALUE, s);
    }

    public int free() {
        // Revoking can push spent above total: total 10 and spent 15 gives 0, not -5.
        return Math.max(0, total() - spent());
    }

    // Total de pontos por origem, na ordem SOURCES. Receipt sem prefixo conhecido fica fora
    public int[] bySource() {
        int[] r = new int[SOURCES.length];
        for (Map.Entry<String, Integer> e : receipts.entrySet()) {
            int i = source(e.getKey());
            if (i >= 0) r[i] += e.getValue();
        }
        return r;
    }

    /**
     * Matches the text before the first colon, or the whole string if there is none. There is no
     * normalizing here, so "Story:1" gives -1.
     */
    public static int source(String receipt) {
        if (receipt == null) return -1;
        int c = receipt.indexOf(':');
        String f = c < 0 ? receipt : receipt.substring(0, c);
        for (int i = 0; i < SOURCES.length; i++) if (SOURCES[i].equals(f)) return i;
        return -1;
    }

    public static String normalize(String r) {
        return r == null ? "" : r.trim().toLowerCase(Locale.ROOT);
    }

    public static boolean validReceipt(String r) {
        return r != null && RECEIPT.matcher(normalize(r)).matches();
    }

    public static boolean validSource(String s) {
        return s != null && SOURCE.matcher(normalize(s)).matches();
    }

    // Soma pontos UMA vez (mesmo receipt nao repete). false= formato invalido, ja ganho ou cheio
    public boolean grant(String receipt, int points) {
        String r = normalize(receipt);
        // Refusing a duplicate keeps the first value, which makes repeated grants idempotent. The
        // cap counts the ADJUST entry as well.
        if (!validReceipt(r) || ADJUST.equals(r) || receipts.containsKey(r) || receipts.size() >= MAX_RECEIPTS) return false;
        receipts.put(r, Math.max(0, Math.min(MAX_PER_RECEIPT, points)));
        // So concessao real vira aviso (recarga do bloco no load fica de fora)
        if (!loading && newReceipts.size() < MAX_RECEIPTS) newReceipts.put(r, receipts.get(r));
        return true;
    }

    // Recibos concedidos desde o ultimo drena, para sincronizar o painel
    public Map<String, Integer> drainNewReceipts() {
        // Returns a copy, so the caller keeps it after the clear.
        if (newReceipts.isEmpty()) return Map.of();
        Map<String, Integer> out = new LinkedHashMap<>(newReceipts);
        newReceipts.clear();
        return out;
    }

    // Tira um recibo. Pontos somem, compras mantem (o saldo livre pode zerar)
    public boolean revoke(String receipt) {
        // This also removes ADJUST, which drops the whole adjustment.
        return receipts.remove(normalize(receipt)) != null;
    }

    // Pontos de ajuste do admin. So o receipt ADJUST muda: nunca toca nos recibos de historia
    public int adjustment() {
        return receipts.getOrDefault(ADJUST, 0);
    }

    // Ajuste RELATIVO: soma delta ao ajuste (limitado) e devolve o delta aplicado
    public int adjustPoints(int delta) {
        int now = adjustment();
        // The floor now - free stops the adjustment from taking back points already spent. With
        // now=5, free=3, delta=-10 the result is next=2, and -3 is returned.
        int min = Math.max(-MAX_ADJUST, now - free());
        // The long cast keeps now + delta from wrapping when delta is near the int limits.
        int next = (int) Math.max(min, Math.min(MAX_ADJUST, (long) now + delta));
        if (next == now) return 0;
        // A new ADJUST entry needs a free receipt slot; an existing one can always change.
        if (!receipts.containsKey(ADJUST) && receipts.size() >= MAX_RECEIPTS) return 0;
        // Zero is removed so it takes no slot and is not saved.
        if (next == 0) receipts.remove(ADJUST);
        else receipts.put(ADJUST, next);
        // Can be smaller than the requested delta, or 0.
        return next - now;
    }

    // Desbloqueia um ultimate gastando pontos do saldo LIVRE. false se ja comprado,
    // invalido, sem saldo ou no teto
    public boolean buy(String id, int cost) {
        if (id == null || !ULTIMATE.matcher(id).matches() || bought.containsKey(id)
                || bought.size() >= MAX_BOUGHT) return false;
        // A negative cost is bought for 0.
        int c = Math.max(0, cost);
        if (free() < c) return false;
        bought.put(id, c);
        return true;
    }

    // Devolve os pontos ao saldo livre. O ultimato registrado (ledger) nao e afetado
    public int refund(String id) {
        Integer p = bought.remove(id);
        // -1 means not bought; 0 is a real refund of a free purchase.
        return p == null ? -1 : p;
    }

    // Zera as compras e devolve os ids para desregistrar. So conta respec quando count
    public List<String> respec(boolean count) {
        // Copies the keys before the clear, because the keySet view would empty with it.
        List<String> ids = new ArrayList<>(bought.keySet());
        bought.clear();
        if (count) respecs++;
        return ids;
    }

    public void clear() {
        receipts.clear();
        bought.clear();
        respecs = 0;
        ledger.clear();
        startersSeeded = false;
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128405_("Version", VERSION);
        CompoundTag r = new CompoundTag();
        receipts.forEach(r::m_128405_);
        t.m_128365_("Receipts", r);
        CompoundTag b = new CompoundTag();
        bought.forEach(b::m_128405_);
        t.m_128365_("Bought", b);
        // load recomputes spent from Bought and never reads this key.
        t.m_128405_("Spent", spent()); // derivado, so informativo na nbt
        t.m_128405_("Respecs", respecs);
        CompoundTag l = new CompoundTag();
        ledger.forEach(l::m_128359_);
        t.m_128365_("Ledger", l);
        if (startersSeeded) t.m_128379_("LedgerStarters", true);
        return t;
    }

    // A recarga do bloco NAO deve reanunciar nenhum recibo
    public void load(CompoundTag t) {
        // The flag stays on through the whole reload so grant does not queue. finally resets it
        // even if loading throws, and also drops anything still pending from before.
        loading = true;
        try { loadTag(t); } finally { loading = false; newReceipts.clear(); }
    }

    private void loadTag(CompoundTag t) {
        // Clearing first means load replaces the state instead of merging. A null tag leaves it
        // empty.
        clear();
        if (t == null) return;
        CompoundTag r = t.m_128469_("Receipts");
        for (String k : r.m_128431_()) {
            String n = normalize(k);
            if (ADJUST.equals(n)) {
                // Ajuste do ADMIN nao passa por grant (que o recusa); limite proprio de MAX_ADJUST
                int v = Math.max(-MAX_ADJUST, Math.min(MAX_ADJUST, r.m_128451_(k)));
                // A zero adjustment is not stored, matching adjustPoints.
                if (v != 0 && receipts.size() < MAX_RECEIPTS) receipts.put(ADJUST, v);
                continue;
            }
            // Going through grant drops invalid keys, keys that collide after normalizing
            // ("Story:1" and "story:1") and anything past the cap, and clamps values to 0..50.
            grant(n, r.m_128451_(k));
        }
        CompoundTag b = t.m_128469_("Bought");
        for (String k : b.m_128431_()) {
            String id = normalize(k);
            // Ids are normalized here and paid values are clamped to 0..10000.
            if (ULTIMATE.matcher(id).matches() && bought.size() < MAX_BOUGHT) bought.put(id, Math.max(0, Math.min(10000, b.m_128451_(k))));
        }
        respecs = Math.max(0, t.m_128451_("Respecs"));
        CompoundTag l = t.m_128469_("Ledger");
        // record revalidates each id, turns an invalid source into SRC_SEEN, and stops at 64.
        for (String k : l.m_128431_()) record(k, l.m_128461_(k));
        startersSeeded = t.m_128471_("LedgerStarters");
    }

    public void copyFrom(UltimateTreeData o) {
        // Without the self check, clearing would empty the source before putAll. newReceipts is
        // never copied.
        if (o == null || o == this) return;
        receipts.clear();
        receipts.putAll(o.receipts);
        bought.clear();
        bought.putAll(o.bought);
        respecs = o.respecs;
        ledger.clear();
        ledger.putAll(o.ledger);
        startersSeeded = o.startersSeeded;
    }
}
