/*
 * Keeps one player's reprise progress. For each boss it stores a star mask in which bit n-1 means
 * star n, plus a best time. It also holds the receipt ids already issued and a bounded queue of
 * applied operation ids. registrar merges a mask, updates the best time, and returns only receipts
 * issued for the first time, including the title receipt once every listed boss has all three
 * stars. conceder first drops an operation id it has already seen, turns a star count into a
 * low-bit mask, and then goes through registrar. carregar replaces all state with saved data,
 * applying the same masking and limits.
 */
package com.dragonminez.champions.sagarof.reprise;

import com.dragonminez.champions.sagarof.RofIds;
import com.dragonminez.champions.sagarof.lutas.RofLutas;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registro por jogador da reprise: estrelas (bits) e recorde de tempo por
 * chefe, recibos já concedidos e identificadores de operações já aplicadas.
 */
public final class RepriseLivro {

    /**
     * Mask of the three star bits; every stored or counted mask is ANDed with it.
     */
    public static final int TODAS = 0b111;
    public static final String RECIBO_TITULO = RofIds.recibo("visto_pelo_whis");
    /**
     * Upper bound on remembered operation ids; beyond it the oldest are forgotten and could be
     * applied again.
     */
    private static final int OPS_MAX = 64;

    private final Map<String, Integer> bits = new LinkedHashMap<>();
    private final Map<String, Long> recorde = new LinkedHashMap<>();
    private final Set<String> recibos = new LinkedHashSet<>();
    /**
     * FIFO queue of applied operation ids, oldest first.
     */
    private final Deque<String> ops = new ArrayDeque<>();

    public static String recibo(String chefe, int estrelas) {
        return RofIds.recibo("reprise_" + RofLutas.curto(chefe) + "_" + estrelas);
    }

    /**
     * Counts stars in the valid bits only; for example 0b1101 is masked to 0b101, which gives 2.
     */
    public static int contar(int bits) {
        return Integer.bitCount(bits & TODAS);
    }

    public int bits(String chefe) {
        return bits.getOrDefault(chefe, 0);
    }

    public int estrelas(String chefe) {
        return contar(bits(chefe));
    }

    public long recorde(String chefe) {
        return recorde.getOrDefault(chefe, 0L);
    }

    public Set<String> recibos() {
        return Collections.unmodifiableSet(recibos);
    }

    public Map<String, Integer> todosBits() {
        return Collections.unmodifiableMap(bits);
    }

    public Map<String, Long> todosRecordes() {
        return Collections.unmodifiableMap(recorde);
    }

    public Collection<String> ops() {
        return Collections.unmodifiableCollection(ops);
    }

    /**
     * Returns the receipt ids newly added by this call, in issue order; a null or empty boss or a
     * mask with no valid bits changes nothing.
     */
    public List<String> registrar(String chefe, int mascara, long tempoMs, Collection<String> chefes) {
        List<String> novos = new ArrayList<>();
        int mascaraLimpa = mascara & TODAS;
        if (chefe == null || chefe.isEmpty() || mascaraLimpa == 0) {
            return novos;
        }
        // Bits are ORed in, so stars are only ever gained, never lost.
        int atual = bits(chefe) | mascaraLimpa;
        bits.put(chefe, atual);
        // The best time updates only when star 1's bit is in this mask and the time is positive;
        // lower is better, so a stored 90000 becomes 80000 but stays on 95000.
        if ((mascaraLimpa & 1) != 0 && tempoMs > 0L) {
            long anterior = recorde(chefe);
            if (anterior <= 0L || tempoMs < anterior) {
                recorde.put(chefe, tempoMs);
            }
        }
        // Checks every bit set so far, not only the new ones, so a star whose receipt is missing
        // (for example after loading) gets it now.
        for (int n = 1; n <= 3; n++) {
            if ((atual & (1 << (n - 1))) != 0) {
                String id = recibo(chefe, n);
                if (recibos.add(id)) {
                    novos.add(id);
                }
            }
        }
        // Evaluated after this boss's bits are stored, so the run that completes the last boss
        // also issues the title, and it does so only once.
        if (todasEmTodos(chefes) && recibos.add(RECIBO_TITULO)) {
            novos.add(RECIBO_TITULO);
        }
        return novos;
    }

    public List<String> conceder(String chefe, int estrelas, String op, Collection<String> chefes) {
        // A null or empty op skips deduplication; otherwise the id is recorded before registrar
        // runs, even if registrar then changes nothing.
        if (op != null && !op.isEmpty()) {
            if (ops.contains(op)) {
                return new ArrayList<>();
            }
            ops.addLast(op);
            while (ops.size() > OPS_MAX) {
                ops.removeFirst();
            }
        }
        int mascara = 0;
        // The star count is clamped to 1..3 and filled from the lowest bit: 2 gives 0b011, 0 or a
        // negative value gives 0b001, and 5 gives 0b111.
        for (int n = 1; n <= Math.max(1, Math.min(3, estrelas)); n++) {
            mascara |= 1 << (n - 1);
        }
        // A time of 0 keeps a grant from touching the best time.
        return registrar(chefe, mascara, 0L, chefes);
    }

    /**
     * A null or empty boss list returns false, so the title cannot be earned without bosses to
     * check.
     */
    public boolean todasEmTodos(Collection<String> chefes) {
        if (chefes == null || chefes.isEmpty()) {
            return false;
        }
        for (String chefe : chefes) {
            if ((bits(chefe) & TODAS) != TODAS) {
                return false;
            }
        }
        return true;
    }

    /**
     * Carrega dados salvos, descartando bits fora da máscara e recordes não
     * positivos, e mantendo no máximo OPS_MAX operações.
     */
    public void carregar(Map<String, Integer> bitsSalvos, Map<String, Long> recordesSalvos,
                         Collection<String> recibosSalvos, Collection<String> opsSalvas) {
        // All four collections are cleared first, so a load replaces state rather than merging it.
        bits.clear();
        recorde.clear();
        recibos.clear();
        ops.clear();
        if (bitsSalvos != null) {
            bitsSalvos.forEach((chefe, mascara) -> {
                if (mascara != null && (mascara & TODAS) != 0) {
                    bits.put(chefe, mascara & TODAS);
                }
            });
        }
        if (recordesSalvos != null) {
            recordesSalvos.forEach((chefe, tempo) -> {
                if (tempo != null && tempo > 0L) {
                    recorde.put(chefe, tempo);
                }
            });
        }
        if (recibosSalvos != null) {
            recibos.addAll(recibosSalvos);
        }
        if (opsSalvas != null) {
            // Keeps the last OPS_MAX saved ids in their saved order.
            for (String op : opsSalvas) {
                ops.addLast(op);
                if (ops.size() > OPS_MAX) {
                    ops.removeFirst();
                }
            }
        }
    }
}
