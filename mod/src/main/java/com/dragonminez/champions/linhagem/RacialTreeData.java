package com.dragonminez.champions.linhagem;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;

/**
 * Estado da árvore racial de um personagem, salvo num bloco NBT próprio
 * ({@code RacialTree}). Pontos vêm de recibos com a fonte no prefixo.
 */
public final class RacialTreeData {

    public static final int VERSAO = 1;

    /** Chave do bloco NBT. */
    public static final String BLOCO = "RacialTree";

    // === PROVENIÊNCIA — recibo carrega a fonte no prefixo ===

    public static final String[] FONTES = {"story", "mastery", "prestige", "admin"};

    /**
     * Prefix must be one of FONTES, then 1 to 64 of lowercase letters, digits, '_', '.', ':' or
     * '-'. Checked after normalizar, so "Story:Ch_1" passes as "story:ch_1".
     */
    private static final Pattern RECIBO =
            Pattern.compile("(story|mastery|prestige|admin):[a-z0-9_.:-]{1,64}");

    /** Teto de pontos por recibo. */
    public static final int MAX_POR_RECIBO = 14;

    /** Número máximo de recibos guardados. */
    public static final int MAX_RECIBOS = 256;

    // === Entrada de administração ===
    //
    // O AJUSTE é um recibo acumulativo de admin, limitado a ±MAX_AJUSTE.

    public static final String AJUSTE = "admin:ajuste";
    public static final int MAX_AJUSTE = 999;

    /**
     * Insertion order is kept, so save writes receipts in the order they were granted.
     */
    private final Map<String, Integer> recibos = new LinkedHashMap<>();
    /**
     * One bit per node; load keeps only the low 20 bits.
     */
    private long desbloqueadas;
    private int arvore = -1; // -1 = nenhuma árvore escolhida
    private int respecs;

    public int arvore() {
        return this.arvore;
    }

    public long desbloqueadas() {
        return this.desbloqueadas;
    }

    public int respecs() {
        return this.respecs;
    }

    public Map<String, Integer> recibos() {
        return Collections.unmodifiableMap(this.recibos);
    }

    public boolean temRecibo(String recibo) {
        return recibo != null && this.recibos.containsKey(normalizar(recibo));
    }

    /** Pontos totais concedidos. */
    public int total() {
        // Summed in a long so many receipts can't overflow int; the result is capped at
        // Integer.MAX_VALUE.
        long t = 0;
        for (int v : this.recibos.values()) {
            t += v;
        }
        return (int) Math.min(Integer.MAX_VALUE, t);
    }

    public int gasto() {
        return LinhagemArvore.gasto(this.desbloqueadas);
    }

    public int livres() {
        // Clamped so a spend above the total reads as 0 free points, never negative.
        return Math.max(0, this.total() - this.gasto());
    }

    /** Pontos por fonte, na ordem de {@link #FONTES}. */
    public int[] porFonte() {
        int[] r = new int[FONTES.length];
        for (Map.Entry<String, Integer> e : this.recibos.entrySet()) {
            // Unknown prefixes are skipped; the admin ajuste counts under "admin" and can be
            // negative.
            int i = fonte(e.getKey());
            if (i >= 0) {
                r[i] += e.getValue();
            }
        }
        return r;
    }

    /** Índice da fonte (ordem de {@link #FONTES}) — prefixo desconhecido = -1. */
    public static int fonte(String recibo) {
        if (recibo == null) {
            return -1;
        }
        int c = recibo.indexOf(':');
        // With no colon, the whole string is compared as the prefix.
        String f = c < 0 ? recibo : recibo.substring(0, c);
        for (int i = 0; i < FONTES.length; i++) {
            if (FONTES[i].equals(f)) {
                return i;
            }
        }
        return -1;
    }

    public static boolean reciboValido(String recibo) {
        return recibo != null && RECIBO.matcher(normalizar(recibo)).matches();
    }

    public static String normalizar(String recibo) {
        // Null maps to an empty key, which can never match RECIBO.
        return recibo == null ? "" : recibo.trim().toLowerCase(Locale.ROOT);
    }

    // === Recibos ===

    /** Concede pontos por um recibo. Idempotente por recibo: devolve false se é
     * inválido, já existe ou não cabe. Pontos ficam limitados a 0..MAX_POR_RECIBO. */
    public boolean conceder(String recibo, int pontos) {
        String r = normalizar(recibo);
        if (!reciboValido(r) || this.recibos.containsKey(r) || this.recibos.size() >= MAX_RECIBOS) {
            return false;
        }
        // Clamped: 20 stores 14, -5 stores 0; a stored 0 still uses a slot.
        this.recibos.put(r, Math.max(0, Math.min(MAX_POR_RECIBO, pontos)));
        return true;
    }

    /** Acumulado do ajuste de admin ({@link #AJUSTE}), 0 se nunca houve. */
    public int ajuste() {
        return this.recibos.getOrDefault(AJUSTE, 0);
    }

    /**
     * Entrada de admin: soma {@code delta} pontos ao ajuste e devolve o delta
     * aplicado (0 = no-op). Limitado a ±MAX_AJUSTE e, ao tirar, aos pontos livres.
     * Ajuste zero apaga o recibo.
     */
    public int ajustarPontos(int delta) {
        int atual = this.ajuste();
        // Removing can't take back more than the free points. Example: ajuste 5, livres 3 gives a
        // floor of 2.
        int minimo = Math.max(-MAX_AJUSTE, atual - this.livres());
        // Long arithmetic so atual + delta can't overflow for extreme delta.
        int novo = (int) Math.max(minimo, Math.min((long) MAX_AJUSTE, (long) atual + delta));
        if (novo == atual) {
            return 0;
        }
        // Checked after the no-op test, so a full table only blocks a real change.
        if (!this.recibos.containsKey(AJUSTE) && this.recibos.size() >= MAX_RECIBOS) {
            return 0; // sem espaço para o recibo de ajuste
        }
        // Zero drops the entry instead of keeping a slot that counts toward MAX_RECIBOS.
        if (novo == 0) {
            this.recibos.remove(AJUSTE);
        } else {
            this.recibos.put(AJUSTE, novo);
        }
        // May be smaller than asked. Example: ajuste 990, delta 20 stores 999 and returns 9.
        return novo - atual;
    }

    /** Revoga um recibo. Se os pontos deixarem de cobrir o gasto, zera os desbloqueios. */
    public boolean revogar(String recibo) {
        String r = normalizar(recibo);
        if (this.recibos.remove(r) == null) {
            return false;
        }
        // Clears every unlock, not just enough to fit the new total.
        if (this.gasto() > this.total()) {
            this.desbloqueadas = 0;
        }
        return true;
    }

    /**
     * Entrada de admin: desbloqueia o nó junto com os requisitos do caminho,
     * cobrindo a falta de pontos com o ajuste. Devolve os bits novos
     * (0 se nada mudou, o nó é inválido ou o ajuste não cobriu).
     */
    public long forcarDesbloqueio(int no) {
        // Only nodes 0..19 exist; anything else returns 0 with no change.
        if (no >= 0 && no < 20) {
            long antes = this.desbloqueadas;
            long d = this.desbloqueadas;
            // Paths have 5 slots. This sets base, the node at position 1 or 2, and for position 3
            // or 4 also base+3, plus base+1 unless base+1 or base+2 is open.
            int base = LinhagemIds.caminho(no) * 5;
            int pos = LinhagemIds.posicao(no);
            if (pos >= 0) {
                d |= 1L << base;
            }
            if (pos == 1 || pos == 2) {
                d |= 1L << no;
            }
            if (pos >= 3 && !LinhagemArvore.tem(d, base + 1) && !LinhagemArvore.tem(d, base + 2)) {
                d |= 1L << base + 1;
            }
            if (pos >= 3) {
                d |= 1L << base + 3;
            }
            if (pos == 4) {
                d |= 1L << no;
            }
            long novos = d & ~antes;
            if (novos == 0L) {
                return 0L;
            }
            // Cost of the whole new set against the total; the ajuste is raised to cover the gap.
            int falta = LinhagemArvore.gasto(d) - this.total();
            if (falta > 0 && (MAX_AJUSTE - this.ajuste() < falta || this.ajustarParaGasto(falta) < falta)) {
                return 0L;
            }
            this.desbloqueadas = d;
            return novos;
        }
        return 0L;
    }

    /** Sobe o ajuste em até {@code falta} pontos; devolve quanto subiu. */
    private int ajustarParaGasto(int falta) {
        int atual = this.ajuste();
        // Capped at MAX_AJUSTE, so an ajuste already at 999 returns 0.
        int novo = Math.min(MAX_AJUSTE, atual + falta);
        if (!this.recibos.containsKey(AJUSTE) && this.recibos.size() >= MAX_RECIBOS) {
            return 0;
        }
        this.recibos.put(AJUSTE, novo);
        return novo - atual;
    }

    /**
     * Desbloqueia o nó se a {@link LinhagemArvore} permitir com os pontos livres.
     */
    public boolean desbloquear(int no) {
        if (!LinhagemArvore.podeDesbloquear(this.desbloqueadas, no, this.livres())) {
            return false;
        }
        this.desbloqueadas |= 1L << no;
        return true;
    }

    /**
     * Bloqueia um nó e, em cascata, todo nó que perdeu seus requisitos.
     * Devolve os bits que caíram (0 se o nó não estava aberto).
     */
    public long bloquear(int no) {
        if (!LinhagemArvore.tem(this.desbloqueadas, no)) {
            return 0L;
        }
        long antes = this.desbloqueadas;
        long sem = this.desbloqueadas & ~(1L << no);
        boolean mudou = true;
        // Repeats until a pass removes nothing, so chains of lost requirements fall in any index
        // order.
        while (mudou) {
            mudou = false;
            for (int k = 0; k < 20; k++) {
                if (LinhagemArvore.tem(sem, k) && !LinhagemArvore.requisitos(sem, k)) {
                    sem &= ~(1L << k); // requisito sumiu: continua a propagação
                    mudou = true;
                }
            }
        }
        this.desbloqueadas = sem;
        // Includes the node itself plus every node that fell in cascade.
        return antes & ~sem;
    }

    /**
     * Respec: zera os desbloqueios; com {@code conta}, soma um respec.
     */
    public void redistribuir(boolean conta) {
        this.desbloqueadas = 0L;
        if (conta) {
            this.respecs++;
        }
    }

    /**
     * Escolhe a árvore da raça. A primeira escolha mantém os desbloqueios;
     * trocar de árvore os zera.
     */
    public boolean trocarArvore(int raca) {
        // Also true for -1, so re-selecting "no tree" changes nothing.
        if (raca == this.arvore) {
            return false; // mesma árvore: no-op
        }
        // The first choice keeps unlocks made before any tree was chosen.
        boolean primeira = this.arvore < 0;
        this.arvore = raca;
        if (!primeira) {
            this.desbloqueadas = 0L;
        }
        return true;
    }

    /**
     * Zera os desbloqueios se forem inválidos ou custarem mais que o total.
     * @return true se zerou
     */
    public boolean sanear() {
        if (!LinhagemArvore.valida(this.desbloqueadas) || this.gasto() > this.total()) {
            this.desbloqueadas = 0L;
            return true;
        }
        return false;
    }

    public void limpar() {
        this.recibos.clear();
        this.desbloqueadas = 0L;
        this.arvore = -1;
        this.respecs = 0;
    }

    // === NBT ===

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128405_("Version", VERSAO);
        t.m_128405_("TreeId", this.arvore);
        CompoundTag r = new CompoundTag();
        // Each receipt is stored as an int under its own key.
        this.recibos.forEach(r::m_128405_);
        t.m_128365_("Receipts", r);
        t.m_128405_("Spent", this.gasto()); // só informativo, não é lido no load
        t.m_128356_("Unlocked", this.desbloqueadas);
        t.m_128405_("Respecs", this.respecs);
        return t;
    }

    public void load(CompoundTag t) {
        // Cleared first, so missing fields fall back to the empty state.
        this.limpar();
        if (t == null) {
            return;
        }
        this.arvore = t.m_128441_("TreeId") ? t.m_128451_("TreeId") : -1;
        if (this.arvore < -1 || this.arvore >= LinhagemIds.RACAS.length) {
            this.arvore = -1;
        }
        CompoundTag r = t.m_128469_("Receipts");
        for (String k : r.m_128431_()) {
            // Bypasses conceder, which clamps to 0..14 and would turn an ajuste of -30 into 0.
            if (AJUSTE.equals(normalizar(k))) {
                int v = Math.max(-MAX_AJUSTE, Math.min(MAX_AJUSTE, r.m_128451_(k)));
                if (v != 0 && this.recibos.size() < MAX_RECIBOS) {
                    this.recibos.put(AJUSTE, v);
                }
                continue;
            }
            // Keys are normalized again; a second key equal after lowercasing is dropped as a
            // duplicate.
            this.conceder(k, r.m_128451_(k)); // recibo inválido é descartado
        }
        // 20 bits: um por nó
        this.desbloqueadas = t.m_128454_("Unlocked") & 0xFFFFFL;
        this.respecs = Math.max(0, t.m_128451_("Respecs"));
        // Runs after receipts are loaded so the unlock cost is compared against the loaded total.
        this.sanear();
    }

    public void copyFrom(RacialTreeData o) {
        // Self-copy would clear the map before putAll reads it.
        if (o == null || o == this) {
            return;
        }
        this.recibos.clear();
        this.recibos.putAll(o.recibos);
        this.desbloqueadas = o.desbloqueadas;
        this.arvore = o.arvore;
        this.respecs = o.respecs;
    }
}
