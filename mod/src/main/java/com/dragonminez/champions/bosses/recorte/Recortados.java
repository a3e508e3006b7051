/*
 * Holds the accounts currently caught, each with an Estado timing its hold, plus a per-account
 * time until which it cannot be caught again. prender starts a hold. passo is called repeatedly:
 * it counts how long one helper stays on the caught account and ends the hold either by ally help
 * or by timeout. soltar ends a hold and starts immunity, varrer trims expired immunity, and
 * vencidos lists holds past their end.
 */
package com.dragonminez.champions.bosses.recorte;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Recortados {
    /**
     * Per-hold timing. segurando is the helper currently counted and is empty when there is none.
     * seguradoMs is how long that same helper has been present across steps.
     */
    public static final class Estado {
        public final long inicioMs;
        public long fimMs;
        public long seguradoMs;
        public long ultimoMs;
        public String segurando = "";

        Estado(long inicioMs, long fimMs) {
            this.inicioMs = inicioMs;
            this.fimMs = fimMs;
            this.ultimoMs = inicioMs;
        }
    }

    private final Map<String, Estado> presos = new LinkedHashMap<>();
    private final Map<String, Long> imuneAte = new HashMap<>();

    public boolean prender(String conta, long agoraMs, long duracaoMs) {
        if (presos.containsKey(conta)) {
            return false;
        }
        if (duracaoMs <= 0L) {
            return false;
        }
        // An account with no immunity entry compares against Long.MIN_VALUE and is never blocked.
        // An account released at 1000 with 20000 of immunity is refused until 21000.
        if (agoraMs < imuneAte.getOrDefault(conta, Long.MIN_VALUE)) {
            return false;
        }
        presos.put(conta, new Estado(agoraMs, agoraMs + duracaoMs));
        return true;
    }

    public boolean preso(String conta) {
        return presos.containsKey(conta);
    }

    public Estado estado(String conta) {
        return presos.get(conta);
    }

    public Collection<String> contas() {
        return presos.keySet();
    }

    public boolean vazio() {
        return presos.isEmpty();
    }

    public Fim passo(String conta, String ajudante, long agoraMs, long soltarMs, long imuneMs) {
        Estado e = presos.get(conta);
        if (e == null) {
            return Fim.NADA;
        }
        // A clock that goes backwards gives a dt of 0 instead of lowering seguradoMs.
        long dt = Math.max(0L, agoraMs - e.ultimoMs);
        e.ultimoMs = agoraMs;

        boolean ajuda = ajudante != null && !ajudante.isEmpty();
        // A new or absent helper resets the count, so the first step with a helper only records it
        // and time accrues from the next step on.
        if (ajuda && ajudante.equals(e.segurando)) {
            e.seguradoMs += dt;
        } else {
            e.seguradoMs = 0L;
            e.segurando = ajuda ? ajudante : "";
        }

        // The ally check runs first, so when help and timeout land on the same step the result is
        // ALIADO. For example, with soltarMs 800 and the same helper at steps 0, 400 and 800, the
        // first step only records the helper and the third step releases.
        if (ajuda && e.seguradoMs >= soltarMs) {
            soltar(conta, agoraMs, imuneMs);
            return Fim.ALIADO;
        }
        if (agoraMs >= e.fimMs) {
            soltar(conta, agoraMs, imuneMs);
            return Fim.TEMPO;
        }
        return Fim.NADA;
    }

    public void soltar(String conta, long agoraMs, long imuneMs) {
        // Immunity is granted only if the account was held, so releasing a free account changes
        // nothing.
        if (presos.remove(conta) != null) {
            imuneAte.put(conta, agoraMs + imuneMs);
        }
    }

    public void limpar() {
        presos.clear();
        imuneAte.clear();
    }

    public void varrer(long agoraMs) {
        Iterator<Long> it = imuneAte.values().iterator();
        while (it.hasNext()) {
            if (agoraMs >= it.next()) {
                it.remove();
            }
        }
    }

    public List<String> vencidos(long agoraMs, long folgaMs) {
        List<String> lista = new ArrayList<>();
        for (Map.Entry<String, Estado> entrada : presos.entrySet()) {
            // A negative folga counts as zero. The accounts are only listed, not released, so the
            // caller must call soltar for each one.
            if (agoraMs >= entrada.getValue().fimMs + Math.max(0L, folgaMs)) {
                lista.add(entrada.getKey());
            }
        }
        return lista;
    }

    public enum Fim {NADA, TEMPO, ALIADO}
}
