package com.dragonminez.champions.ultimates;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;

/**
 * Estado persistido da árvore de ultimates de um personagem. Separa duas coisas:
 * <ul>
 * <li>a BOLSA (receipts): pontos ganhos e de onde vieram;</li>
 * <li>as COMPRAS (bought): quais ultimates foram compradas e quanto custaram.</li>
 * </ul>
 *
 * <p>{@code spent} não é guardado como campo: é sempre derivado da soma das compras.
 * O ajuste manual de admin ({@link #ADJUST}) é a única entrada da bolsa que pode ser
 * negativa.
 *
 * <p>IDs de compra seguem uma barra fixa: minúsculos, {@code [a-z0-9_]}, até 64
 * chars. Entrada que não casa NÃO entra.
 */
public final class UltimateTreeData {

    /** Versão da forma de save. */
    public static final int VERSION = 1;

    /** Chave do bloco da árvore no save. */
    public static final String BLOCK = "UltimateTree";

    /**
     * The order matters. bySource() indexes by position, defaultPoints() switches on 0, 1 and 2
     * for story, mastery and prestige, and RECEIPT repeats the same names.
     */
    public static final String[] SOURCES = {"story", "mastery", "prestige", "admin", "event"};
    /** Fonte + id: minúsculos, sem espaço, {@code /} nem aspas, até 64 chars no id.
     *  {@link #grant} e {@link #load(net.minecraft.nbt.CompoundTag)} normalizam e
     *  recusam o que não casa. */
    private static final java.util.regex.Pattern RECEIPT =
            java.util.regex.Pattern.compile("(story|mastery|prestige|admin|event):[a-z0-9_.:-]{1,64}");
    /** Barra dos ids de compra. */
    private static final java.util.regex.Pattern ULTIMATE =
            java.util.regex.Pattern.compile("[a-z0-9_]{1,64}");
    /** Teto de pontos POR recibo. */
    public static final int MAX_PER_RECEIPT = 50;
    /** Teto de CHAVES distintas na bolsa (o ajuste de admin também conta). */
    public static final int MAX_RECEIPTS = 256;
    /** Teto de compras distintas. */
    public static final int MAX_BOUGHT = 64;
    /** Conta de AJUSTE DE ADMIN: um campo único na bolsa que guarda o saldo do
     *  ajuste manual. Só {@link #adjustPoints} escreve nela; {@link #grant} a recusa. */
    public static final String ADJUST = "admin:ajuste";
    /** Teto do ajuste, dos dois lados (-MAX_ADJUST..MAX_ADJUST). */
    public static final int MAX_ADJUST = 9999;

    /** chave da fonte -> pontos ganhos. */
    private final Map<String, Integer> receipts = new LinkedHashMap<>();
    /** id da ultimate -> pontos pagos. O preço é gravado NA HORA da compra, não
     *  relido do catálogo depois. */
    private final Map<String, Integer> bought = new LinkedHashMap<>();
    /**
     * Only respec(true) raises it. clear() zeroes it, and load() clamps saved values to at least
     * 0.
     */
    private int respecs;

    /** O recibo, depois de normalizado, casa a barra de {@link #RECEIPT}? */
    public static boolean validReceipt(String raw) {
        // The input is normalized before matching, so " Story:Boss_1" is judged as "story:boss_1".
        return raw != null && RECEIPT.matcher(normalize(raw)).matches();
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

    /** Pontos pagos na compra (0 se não comprada). */
    public int paid(String id) {
        return id == null ? 0 : bought.getOrDefault(id, 0);
    }

    public int respecs() {
        return respecs;
    }

    public boolean hasReceipt(String receipt) {
        return receipt != null && receipts.containsKey(normalize(receipt));
    }

    /** Ganho TOTAL (soma da bolsa): não encolhe quando se gasta. Para o saldo
     *  disponível use {@link #free()}. Saturado em {@code 0..Integer.MAX_VALUE}. */
    public int total() {
        // The sum is taken in a long and then clamped. A negative admin adjustment can push it
        // below 0, which reports as 0.
        long t = 0;
        for (int points : receipts.values()) t += points;
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE, t));
    }

    /** Pontos gastos: a soma do que cada compra pagou. */
    public int spent() {
        long s = 0;
        for (int points : bought.values()) s += points;
        return (int) Math.min(Integer.MAX_VALUE, s);
    }

    /** Saldo disponível = {@link #total()} - {@link #spent()}, nunca negativo. */
    public int free() {
        // Revoking receipts can leave total below spent, and this clamp then reports 0 free
        // instead of a negative balance.
        return Math.max(0, total() - spent());
    }

    /** Ganho total agregado por fonte (ordem de {@link #SOURCES}). */
    public int[] bySource() {
        int[] acc = new int[SOURCES.length];
        for (Map.Entry<String, Integer> e : receipts.entrySet()) {
            int value = source(e.getKey());
            // The admin adjustment lands in the "admin" slot, so that slot can be negative. Keys
            // with an unknown prefix are left out.
            if (value >= 0) acc[value] += e.getValue();
        }
        return acc;
    }

    /** Índice da fonte do recibo, ou -1 para recibo desconhecido. */
    public static int source(String receipt) {
        if (receipt == null) return -1;
        int colon = receipt.indexOf(':');
        String head = colon < 0 ? receipt : receipt.substring(0, colon);
        for (int i = 0; i < SOURCES.length; i++)
            if (SOURCES[i].equals(head)) return i;
        return -1;
    }

    public static String normalize(String receipt) {
        return receipt == null ? "" : receipt.trim().toLowerCase(java.util.Locale.ROOT);
    }

    /** Concede pontos de um recibo. Idempotente: o mesmo recibo NUNCA concede duas
     *  vezes. Recibo que não casa {@link #RECEIPT}, o próprio {@link #ADJUST}, ou
     *  bolsa cheia ({@link #MAX_RECEIPTS}) é recusado. Pontos entram limitados a
     *  {@code 0..MAX_PER_RECEIPT}. */
    public boolean grant(String receipt, int points) {
        String key = normalize(receipt);
        // ADJUST só é escrito por adjustPoints.
        if (!validReceipt(key) || ADJUST.equals(key)
                || receipts.containsKey(key) || receipts.size() >= MAX_RECEIPTS) return false;
        // Out-of-range points are clamped, not refused: 80 stores 50 and -3 stores 0.
        receipts.put(key, Math.max(0, Math.min(MAX_PER_RECEIPT, points)));
        return true;
    }

    /** Remove um recibo da bolsa. */
    public boolean revoke(String receipt) {
        return receipts.remove(normalize(receipt)) != null;
    }

    /** Saldo do {@link #ADJUST}: a parte dos pontos que não é de fonte nenhuma. */
    public int adjustment() {
        return receipts.getOrDefault(ADJUST, 0);
    }

    /**
     * Ajusta o saldo do ADJUST pelo delta. O resultado fica em
     * {@code -MAX_ADJUST..MAX_ADJUST} e nunca abaixo de {@code ajuste - free}, para que
     * o total não caia abaixo do gasto. Devolve o delta APLICADO (o saldo novo menos o
     * anterior), não o pedido; 0 se nada mudou ou a bolsa está cheia.
     */
    public int adjustPoints(int delta) {
        int before = adjustment();
        // The floor keeps total from falling under spent. With adjustment 0 and 5 free, the floor
        // is -5, so adjustPoints(-20) stores -5 and returns -5.
        int floor = Math.max(-MAX_ADJUST, before - free());
        // Widening to long keeps before + delta from wrapping when delta is near the int limits.
        int after = (int) Math.max(floor, Math.min(MAX_ADJUST, (long) before + delta));
        if (after == before) return 0;
        // Creating the ADJUST key needs a free slot, while an existing one can always be
        // rewritten.
        if (!receipts.containsKey(ADJUST) && receipts.size() >= MAX_RECEIPTS) return 0;
        // Zero is stored as absence, so a zero adjustment never takes one of the MAX_RECEIPTS
        // slots.
        if (after == 0) receipts.remove(ADJUST);
        else receipts.put(ADJUST, after);
        return after - before;
    }

    /** Compra uma ultimate pagando {@code cost}. Recusa (e não grava nada) se já
     *  comprada, se o id não casa a barra, se o saldo não cobre, ou se o teto de
     *  compras foi atingido. */
    public boolean buy(String id, int cost) {
        if (id == null || !ULTIMATE.matcher(id).matches()
                || bought.containsKey(id) || bought.size() >= MAX_BOUGHT) return false;
        // A negative cost is charged as 0. The stored price, not the catalogue, is what refund()
        // later returns.
        int price = Math.max(0, cost);
        if (free() < price) return false;
        bought.put(id, price);
        return true;
    }

    /** Estorna uma compra. Devolve o valor estornado, ou {@code -1} se não havia
     *  compra. */
    public int refund(String id) {
        Integer paid = bought.remove(id);
        return paid == null ? -1 : paid;
    }

    /** Respec: esquece todas as compras (a bolsa fica intacta). {@code respecs} só
     *  sobe quando {@code count}. Devolve os ids das compras desfeitas. */
    public List<String> respec(boolean count) {
        // The keys are copied before clear() because keySet() is a live view that would empty
        // along with the map.
        List<String> undone = new ArrayList<>(bought.keySet());
        bought.clear();
        if (count) respecs++;
        return undone;
    }

    public void clear() {
        receipts.clear();
        bought.clear();
        respecs = 0;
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
        // Spent é derivado; o load o ignora e recalcula.
        t.m_128405_("Spent", spent());
        t.m_128405_("Respecs", respecs);
        return t;
    }

    /** Recibo que não casa {@link #RECEIPT} é PULADO, compra com id fora da barra
     *  também. O {@code Spent} salvo é ignorado. Valores são limitados aos tetos. */
    public void load(CompoundTag t) {
        // State is wiped first, so a null tag leaves an empty tree rather than the previous
        // contents.
        clear();
        if (t == null) return;
        CompoundTag r = t.m_128469_("Receipts");
        // Keys that normalize to the same receipt collapse into one, and the first one read wins
        // because grant refuses existing keys.
        for (String key : r.m_128431_()) {
            String receipt = normalize(key);
            // O ajuste salvo não passa pelo grant (que o recusa) e pode ser negativo.
            if (ADJUST.equals(receipt)) {
                int saved = Math.max(-MAX_ADJUST, Math.min(MAX_ADJUST, r.m_128451_(key)));
                // Keys are read in tag order, so if 256 keys already fill the bag, the saved
                // adjustment is dropped.
                if (saved != 0 && receipts.size() < MAX_RECEIPTS) receipts.put(ADJUST, saved);
                continue;
            }
            // grant, não put: valida a barra, limita e respeita o teto de chaves.
            grant(receipt, r.m_128451_(key));
        }
        CompoundTag b = t.m_128469_("Bought");
        for (String key : b.m_128431_()) {
            String id = normalize(key);
            // Each saved purchase is capped at 50 * 200 = 10000 points. Ids outside the pattern,
            // and any past the 64th, are skipped.
            if (ULTIMATE.matcher(id).matches() && bought.size() < MAX_BOUGHT)
                bought.put(id, Math.max(0, Math.min(MAX_PER_RECEIPT * 200, b.m_128451_(key))));
        }
        respecs = Math.max(0, t.m_128451_("Respecs"));
    }

    /** Substitui todo o estado pelo de outra instância. */
    public void copyFrom(UltimateTreeData o) {
        // Without the self check, clearing the maps first would erase the source before it is
        // copied.
        if (o == null || o == this) return;
        receipts.clear();
        receipts.putAll(o.receipts);
        bought.clear();
        bought.putAll(o.bought);
        respecs = o.respecs;
    }
}
