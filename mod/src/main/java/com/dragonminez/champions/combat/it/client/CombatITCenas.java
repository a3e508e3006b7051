package com.dragonminez.champions.combat.it.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Acompanha, no cliente, a cena de ataque de cada atacante. Cada cena avança
 * PREPARO → SUMIU → CHEGOU, ou termina em CANCELADO. Uma cena não terminada que fica
 * mais de 80 ms sem avançar deixa de ser considerada viva.
 * Esta classe é PURA (sem dependências do jogo) → testável.
 */
public final class CombatITCenas {

    /** PREPARO: a cena começa. */
    public static final int PREPARO = 0;
    /** SUMIU: o atacante some. */
    public static final int SUMIU = 1;
    /** CHEGOU: o atacante reaparece; a cena termina. */
    public static final int CHEGOU = 2;
    /** CANCELADO: a cena foi cancelada; a cena termina. */
    public static final int CANCELADO = 3;

    /**
     * O que o cliente deve FAZER ao receber uma fase.
     * <ul>
     *   <li>{@link #PREPARO} → começa uma cena nova.</li>
     *   <li>{@link #SUMIU} → registra o "sumiu em".</li>
     *   <li>{@link #CHEGOU} → reaparece, depois de ter sumido.</li>
     *   <li>{@link #SUMIU_E_CHEGOU} → chegou SEM ter sumido → conta o sumiço como
     *       agora e entra em CHEGOU junto.</li>
     *   <li>{@link #CANCELA} → a cena viva foi cancelada.</li>
     *   <li>{@link #IGNORA} → fase fora de ordem / desconhecida, ignora.</li>
     * </ul>
     */
    public enum Acao { IGNORA, PREPARO, SUMIU, CHEGOU, SUMIU_E_CHEGOU, CANCELA }

    /** Estado de uma cena por atacante; {@code fase} avança PREPARO→SUMIU→CHEGOU (ou CANCELADO). */
    private static final class Cena {
        int fase;
        long desde;
        /** Quando o atacante sumiu na cena atual, ou {@code Long.MIN_VALUE} se ainda não sumiu. */
        long sumiuEm = Long.MIN_VALUE;
        Cena(int fase, long agora) { this.fase = fase; this.desde = agora; }
        boolean acabou() { return fase == CHEGOU || fase == CANCELADO; }
    }

    private final Map<Integer, Cena> cenas = new HashMap<>();

    /**
     * Recebe uma fase do pacote e DECIDE a ação. Uma cena é viva se não terminou e
     * avançou há no máximo 80 ms. PREPARO com cena viva é ignorado; senão começa uma cena
     * nova. SUMIU ou CHEGOU sem cena viva criam uma cena nova como se o atacante tivesse
     * sumido agora. CANCELADO só cancela uma cena viva.
     */
    public Acao receber(int atacante, int fase, long agora) {
        Cena c = cenas.get(atacante);
        // Age counts from desde, which every advance resets, so the 80 ms limit applies per step,
        // not to the whole scene. Exactly 80 ms still counts as alive, which matches the strict >
        // 80 test in expiradas.
        boolean viva = c != null && !c.acabou() && agora - c.desde <= 80L;
        switch (fase) {
            case PREPARO -> {
                // A duplicate PREPARO does not restart the 80 ms window.
                if (viva) return Acao.IGNORA;
                // The new Cena replaces any finished or stale scene and starts with no sumiuEm.
                cenas.put(atacante, new Cena(PREPARO, agora));
                return Acao.PREPARO;
            }
            case SUMIU -> {
                if (viva && c.fase == PREPARO) {
                    c.fase = SUMIU;
                    c.desde = agora;
                    c.sumiuEm = agora;
                    return Acao.SUMIU;
                }
                // A repeated SUMIU leaves desde alone, so repeats do not extend the scene's life.
                if (viva) return Acao.IGNORA; // SUMIU repetido / fora de ordem
                Cena novo = new Cena(SUMIU, agora);
                novo.sumiuEm = agora; // sem PREPARO visível: conta como "sumiu agora"
                cenas.put(atacante, novo);
                return Acao.SUMIU;
            }
            case CHEGOU -> {
                if (viva && c.fase == SUMIU) {
                    c.fase = CHEGOU;
                    c.desde = agora;
                    return Acao.CHEGOU;
                }
                if (viva && c.fase == PREPARO) {
                    // o SUMIU desse ataque não chegou: conta como sumiu AGORA e já reaparece.
                    c.fase = CHEGOU;
                    c.desde = agora;
                    c.sumiuEm = agora;
                    return Acao.SUMIU_E_CHEGOU;
                }
                // sem cena viva: cria como se tivesse sumido agora.
                Cena novo = new Cena(CHEGOU, agora);
                // sumiuEm is set so that sumiuEm() returns the arrival time rather than falling
                // back to a later agora.
                novo.sumiuEm = agora;
                cenas.put(atacante, novo);
                return Acao.SUMIU_E_CHEGOU;
            }
            case CANCELADO -> {
                // A late cancel after CHEGOU finds no live scene, so a finished arrival is never
                // turned into a cancel.
                if (!viva) return Acao.IGNORA; // cancel sem cena viva: nada a cancelar
                c.fase = CANCELADO;
                c.desde = agora;
                return Acao.CANCELA;
            }
            default -> {
                return Acao.IGNORA; // fases desconhecidas: estado inalterado
            }
        }
    }

    /**
     * O instante em que o atacante sumiu na cena atual. Sem "sumiu em" registrado
     * recai em {@code agora}.
     */
    public long sumiuEm(int atacante, long agora) {
        Cena c = cenas.get(atacante);
        return (c == null || c.sumiuEm == Long.MIN_VALUE) ? agora : c.sumiuEm;
    }

    /** Fase atual do atacante, ou {@code -1} se não há cena. */
    public int fase(int atacante) {
        Cena c = cenas.get(atacante);
        // -1 stays distinct from the phase constants 0 to 3.
        return c == null ? -1 : c.fase;
    }

    /**
     * Revalida as cenas: cenas não terminadas paradas há mais de 80 ms são forçadas a
     * CANCELADO e seus atacantes são devolvidos; cenas terminadas há mais de 800 ms são
     * removidas do mapa.
     */
    public List<Integer> expiradas(long agora) {
        List<Integer> out = new ArrayList<>();
        // Removal goes through the iterator so the map can shrink while it is being walked.
        Iterator<Map.Entry<Integer, Cena>> it = cenas.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Cena> e = it.next();
            Cena c = e.getValue();
            // This uses the same 80 ms rule as receber, so a scene swept here is one receber
            // already treats as dead. Resetting desde makes the 800 ms removal count from the
            // forced cancel: a scene stalled at 0 and swept at 100 is removed only by a sweep
            // after 900.
            if (!c.acabou() && agora - c.desde > 80L) {
                // PREPARO/SUMIU parado tempo demais → CANCELA.
                c.fase = CANCELADO;
                c.desde = agora;
                out.add(e.getKey());
            } else if (c.acabou() && agora - c.desde > 800L) {
                // cena finalizada (CHEGOU/CANCELADO) há tempo suficiente: libera a memória.
                it.remove();
            }
        }
        return out;
    }

    /** {@code true} se não há nenhuma cena guardada. */
    public boolean vazia() {
        return cenas.isEmpty();
    }

    /** Limpa tudo. */
    public void limpar() {
        cenas.clear();
    }
}
