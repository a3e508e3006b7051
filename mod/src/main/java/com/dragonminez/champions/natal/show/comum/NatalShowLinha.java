/*
 * Lays a show out as an ordered list of blocks on an absolute millisecond timeline. Fixed blocks
 * have a set length; elastic blocks last between minMs and maxMs and are taken to end at start
 * plus maxMs until an end is stored in fins by decidirFim, reporFim or forcarFim. Every query
 * walks the blocks from inicioMs and uses each block's end as the next start, so storing an end
 * moves every later block. blocosDe and inicioDe build the input from AmShow data.
 */
package com.dragonminez.champions.natal.show.comum;

import com.dragonminez.champions.colheita.amanhecer.AmShow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class NatalShowLinha {

    public record Bloco(String id, long durMs, long minMs, long maxMs) {
        public boolean elastico() { return this.durMs < 0L; }
    }

    /**
     * A blocoFimMs of 0 marks an elastic block whose end is not yet stored; t is in seconds.
     */
    public record Ponto(String bloco, int indice, long blocoMs, long blocoFimMs, double t, boolean antes, boolean acabou) {
        public boolean aoVivo() { return !this.antes && !this.acabou; }
    }

    private final List<Bloco> blocos;
    private final long inicioMs;
    /**
     * Ends are keyed by block id, so with duplicate ids only the first matching block is ever
     * resolved.
     */
    private final Map<String, Long> fins = new LinkedHashMap<>();

    public static final long MIN_PADRAO_MS = 90_000L;
    public static final long MAX_PADRAO_MS = 180_000L;

    public NatalShowLinha(List<Bloco> blocos, long inicioMs) {
        this.blocos = Collections.unmodifiableList(new ArrayList<>(blocos));
        this.inicioMs = inicioMs;
    }

    public static List<Bloco> blocosDe(AmShow show, long minPadraoMs, long maxPadraoMs) {
        List<Bloco> out = new ArrayList<>();
        if (show == null) return out;
        for (String id : show.ordem) {
            AmShow.Bloco b = show.bloco(id);
            if (b == null) continue;
            // Seconds become milliseconds, so dur 12.5 gives 12500. A fixed block with no positive
            // duration falls through to the elastic branch.
            if (!b.elastico() && b.dur > 0.0) {
                out.add(new Bloco(id, Math.round(b.dur * 1000.0), 0L, 0L));
            } else {
                // NaN or out-of-range limits fall back to the defaults. min is cut to max, and max
                // is raised to at least 1000; durMin 200 with durMax 150 gives 150000 for both.
                long max = Double.isNaN(b.durMax) || b.durMax <= 0.0 ? maxPadraoMs : Math.round(b.durMax * 1000.0);
                long min = Double.isNaN(b.durMin) || b.durMin < 0.0 ? minPadraoMs : Math.round(b.durMin * 1000.0);
                out.add(new Bloco(id, -1L, Math.min(min, max), Math.max(1000L, max)));
            }
        }
        return out;
    }

    /**
     * Back-dates the start so that agoraMs falls at the beginning of t0Bloco. With fixed blocks of
     * 10 s and 20 s before the target, the result is agoraMs - 30000. An elastic block before the
     * target has no known length, so agoraMs is returned.
     */
    public static long inicioDe(AmShow show, List<Bloco> blocos, long agoraMs) {
        String alvo = show == null ? null : show.t0Bloco;
        if (alvo == null || alvo.isEmpty()) return agoraMs;
        long inicio = 0L;
        for (Bloco b : blocos) {
            if (b.id().equals(alvo)) return agoraMs - inicio;
            if (b.elastico()) return agoraMs;
            inicio += b.durMs();
        }
        return agoraMs;
    }

    public long inicioMs() { return this.inicioMs; }

    public List<Bloco> blocos() { return this.blocos; }

    public Map<String, Long> fins() { return Collections.unmodifiableMap(this.fins); }

    public long inicioDoBloco(String id) {
        long ini = this.inicioMs;
        for (Bloco b : this.blocos) {
            if (b.id().equals(id)) return ini;
            // Stored ends are used when present, otherwise the elastic maximum.
            ini = fimDe(b, ini);
        }
        return -1L;
    }

    private long fimDe(Bloco b, long ini) {
        if (!b.elastico()) return ini + b.durMs();
        Long fim = this.fins.get(b.id());
        return fim != null ? fim : ini + b.maxMs();
    }

    /**
     * The first call fixes the end by clamping agoraMs into [ini + minMs, ini + maxMs], and later
     * calls return the stored value. With ini 1000, minMs 90000 and agoraMs 50000, the end is
     * 91000. Fixed or unknown blocks give -1.
     */
    public long decidirFim(String id, long agoraMs) {
        Long feito = this.fins.get(id);
        if (feito != null) return feito;
        long ini = this.inicioMs;
        for (Bloco b : this.blocos) {
            if (b.id().equals(id)) {
                if (!b.elastico()) return -1L;
                long fim = Math.max(ini + b.minMs(), Math.min(ini + b.maxMs(), agoraMs));
                this.fins.put(id, fim);
                return fim;
            }
            ini = fimDe(b, ini);
        }
        return -1L;
    }

    /**
     * Unlike decidirFim, this writes agoraMs unclamped and replaces an end already stored.
     */
    public void reporFim(String id, long agoraMs) {
        for (Bloco b : this.blocos) {
            if (b.id().equals(id) && b.elastico()) {
                this.fins.put(id, agoraMs);
                return;
            }
        }
    }

    public long forcarFim(String id, long agoraMs) {
        long ini = inicioDoBloco(id);
        if (ini < 0L) return -1L;
        for (Bloco b : this.blocos) {
            if (b.id().equals(id) && b.elastico()) {
                // The end is kept at least 1 ms after the block's start and replaces any stored
                // end.
                long fim = Math.max(ini + 1L, agoraMs);
                this.fins.put(id, fim);
                return fim;
            }
        }
        return -1L;
    }

    /**
     * The copy shares the unmodifiable block list and shifts the start and every stored end by the
     * same delta.
     */
    public NatalShowLinha deslocada(long deltaMs) {
        NatalShowLinha copia = new NatalShowLinha(this.blocos, this.inicioMs + deltaMs);
        for (Map.Entry<String, Long> e : this.fins.entrySet()) {
            copia.fins.put(e.getKey(), e.getValue() + deltaMs);
        }
        return copia;
    }

    public Ponto em(long agoraMs) {
        if (this.blocos.isEmpty()) {
            return new Ponto("", -1, 0L, 0L, 0.0, agoraMs < this.inicioMs, agoraMs >= this.inicioMs);
        }
        if (agoraMs < this.inicioMs) {
            // Before the start, t counts down in negative seconds; 2.5 s early gives -2.5.
            return new Ponto("", -1, this.inicioMs, 0L, (agoraMs - this.inicioMs) / 1000.0, true, false);
        }
        long ini = this.inicioMs;
        for (int i = 0; i < this.blocos.size(); i++) {
            Bloco b = this.blocos.get(i);
            long fim = fimDe(b, ini);
            if (agoraMs < fim) {
                boolean esperandoFim = b.elastico() && !this.fins.containsKey(b.id());
                long fimExibido = esperandoFim ? 0L : fim;
                return new Ponto(b.id(), i, ini, fimExibido, (agoraMs - ini) / 1000.0, false, false);
            }
            ini = fim;
        }
        // Past the last block, indice equals the block count and t counts seconds since the
        // timeline ended.
        return new Ponto("", this.blocos.size(), ini, ini, (agoraMs - ini) / 1000.0, false, true);
    }

    public Bloco abertoEm(long agoraMs) {
        Ponto p = em(agoraMs);
        if (!p.aoVivo()) return null;
        // Only a live elastic block with no stored end is reported as open.
        if (p.blocoFimMs() != 0L) return null;
        return this.blocos.get(p.indice());
    }

    /**
     * Both sums ignore stored ends and use the elastic limits only.
     */
    public long duracaoMinMs() {
        long s = 0L;
        for (Bloco b : this.blocos) s += b.elastico() ? b.minMs() : b.durMs();
        return s;
    }

    public long duracaoMaxMs() {
        long s = 0L;
        for (Bloco b : this.blocos) s += b.elastico() ? b.maxMs() : b.durMs();
        return s;
    }

    /**
     * Unlike the sums above, this uses stored ends where present and the maxima elsewhere.
     */
    public long fimMs() {
        long ini = this.inicioMs;
        for (Bloco b : this.blocos) ini = fimDe(b, ini);
        return ini;
    }
}
