/*
 * Holds absorbed damage as per-attacker installments and releases each one linearly between its
 * ultimoMs and fimMs. adicionar either merges a hit into an installment from the same attacker or,
 * once the list is full, into an existing one; otherwise it appends a new installment. cobrarAte
 * charges the share that has come due and drops finished installments, while tudo charges
 * everything at once. The digestible part of each installment is always capped by what remains:
 * apagar lowers it together with the remaining amount, and gastarOrcamento lowers only the
 * digestible part. adiar shifts both clocks, which pauses charging.
 */
package com.dragonminez.champions.divino.racas.majin;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * O estômago da goma: cada dano absorvido vira uma parcela que é cobrada aos poucos até o seu fim,
 * com uma parte digerível que pode ser apagada ou gasta sem virar cobrança.
 */
public final class Bolha {

    /**
     * Uses 34 digits with HALF_EVEN, the same precision as DECIMAL128, for the proportional
     * multiply and divide in cobrarAte.
     */
    public static final MathContext MC = new MathContext(34, RoundingMode.HALF_EVEN);
    /** Hits do mesmo atacante cujo fim cai dentro dessa janela juntam-se na mesma parcela. */
    public static final long JUNTAR_MS = 250L;

    /** Valor cobrado de um atacante, com a marca de PvP. */
    public record Cobranca(UUID atacante, boolean pvp, BigDecimal valor) {
    }

    /**
     * restante is what is still to be charged, and digerivel is the part of it that can be removed
     * without a charge. ultimoMs is the point up to which charging has already happened, and fimMs
     * is when the installment ends. Bolha keeps digerivel at or below restante after each change.
     */
    public static final class Parcela {
        public final UUID atacante;
        public boolean pvp;
        BigDecimal restante;
        BigDecimal digerivel;
        long ultimoMs;
        long fimMs;

        Parcela(UUID atacante, boolean pvp, BigDecimal restante, BigDecimal digerivel, long ultimoMs, long fimMs) {
            this.atacante = atacante;
            this.pvp = pvp;
            this.restante = restante;
            this.digerivel = digerivel;
            this.ultimoMs = ultimoMs;
            this.fimMs = fimMs;
        }

        public BigDecimal restante() {
            return restante;
        }

        public BigDecimal digerivel() {
            return digerivel;
        }

        public long fimMs() {
            return fimMs;
        }
    }

    /**
     * Kept in insertion order; apagar and gastarOrcamento work from the front, and adicionar falls
     * back to the last entries when the list is full.
     */
    private final List<Parcela> parcelas = new ArrayList<>(4);

    public List<Parcela> parcelas() {
        // Callers cannot add or remove entries, but the view follows later changes and the Parcela
        // objects stay mutable.
        return Collections.unmodifiableList(parcelas);
    }

    public boolean vazia() {
        return parcelas.isEmpty();
    }

    public BigDecimal total() {
        BigDecimal soma = BigDecimal.ZERO;
        for (Parcela p : parcelas) {
            soma = soma.add(p.restante);
        }
        return soma;
    }

    public BigDecimal digerivel() {
        BigDecimal soma = BigDecimal.ZERO;
        for (Parcela p : parcelas) {
            soma = soma.add(p.digerivel);
        }
        return soma;
    }

    /**
     * Returns 0 when there are no installments.
     */
    public long fimMax() {
        long a = 0L;
        for (Parcela p : parcelas) {
            a = Math.max(a, p.fimMs);
        }
        return a;
    }

    public void adicionar(UUID atacante, boolean pvp, BigDecimal valor, BigDecimal digerivel,
                          long inicioMs, long fimMs, int maxParcelas) {
        if (valor == null || valor.signum() <= 0) {
            return;
        }
        // Clamps the digestible part to the range from 0 to valor. With valor 10, a digerivel of
        // 15 becomes 10, -3 becomes 0, and null becomes 0.
        BigDecimal digerivelLimitado = digerivel == null
                ? BigDecimal.ZERO : digerivel.max(BigDecimal.ZERO).min(valor);
        // Forces the end to be at least 1 ms after the start so a new installment has a positive
        // span in cobrarAte. For example, start 1000 and end 1000 becomes end 1001.
        long fim = Math.max(inicioMs + 1L, fimMs);
        Parcela parcela = null;
        for (Parcela p : parcelas) {
            // Merges a hit when its end time lies within JUNTAR_MS of an existing installment from
            // the same attacker. With an existing end of 5000, a new end of 5200 merges, but 5300
            // does not.
            if (igual(p.atacante, atacante) && Math.abs(p.fimMs - fim) <= JUNTAR_MS) {
                parcela = p;
                break;
            }
        }
        // When the list already holds max(1, maxParcelas) entries, the hit goes into the last
        // installment from this attacker, or into the last installment overall. That keeps
        // adicionar from growing the list, and the charge then goes to that installment's
        // atacante.
        if (parcela == null && parcelas.size() >= Math.max(1, maxParcelas)) {
            for (Parcela p : parcelas) {
                if (igual(p.atacante, atacante)) {
                    parcela = p;
                }
            }
            if (parcela == null) {
                parcela = parcelas.get(parcelas.size() - 1);
            }
        }
        if (parcela == null) {
            parcelas.add(new Parcela(atacante, pvp, valor, digerivelLimitado, inicioMs, fim));
            return;
        }
        // A merged installment keeps the earliest start and the latest end, so the added amount is
        // spread over the wider window. The digestible part is capped again by the new total, and
        // pvp stays true once it is set.
        parcela.ultimoMs = Math.min(parcela.ultimoMs, inicioMs);
        parcela.restante = parcela.restante.add(valor);
        parcela.digerivel = parcela.digerivel.add(digerivelLimitado).min(parcela.restante);
        parcela.fimMs = Math.max(parcela.fimMs, fim);
        parcela.pvp |= pvp;
    }

    /** Digere até {@code agora}: devolve quanto cada atacante pagou e já remove da bolha. */
    public List<Cobranca> cobrarAte(long agora) {
        if (parcelas.isEmpty()) {
            return List.of();
        }
        Map<UUID, BigDecimal> porAtacante = new java.util.LinkedHashMap<>();
        Map<UUID, Boolean> pvpPorAtacante = new java.util.LinkedHashMap<>();
        // Walks the list backwards so that remove(i) does not shift entries that have not been
        // visited yet.
        for (int i = parcelas.size() - 1; i >= 0; i--) {
            Parcela parcela = parcelas.get(i);
            BigDecimal parte;
            if (agora >= parcela.fimMs) {
                parte = parcela.restante;
            } else if (agora <= parcela.ultimoMs) {
                parte = BigDecimal.ZERO;
            } else {
                // Charges the share restante × (agora − ultimoMs) / (fimMs − ultimoMs); min stops
                // rounding from going over restante. With restante 100, ultimoMs 0 and fimMs 1000,
                // agora 250 charges 25. The next call at 500 charges 75 × 250 / 750 = 25, so the
                // rate stays linear.
                parte = parcela.restante
                        .multiply(BigDecimal.valueOf(agora - parcela.ultimoMs), MC)
                        .divide(BigDecimal.valueOf(parcela.fimMs - parcela.ultimoMs), MC)
                        .min(parcela.restante);
            }
            // Moves the start forward so that the next call measures only time not yet charged.
            parcela.ultimoMs = Math.max(parcela.ultimoMs, agora);
            if (parte.signum() > 0) {
                parcela.restante = parcela.restante.subtract(parte);
                // Keeps the digestible part at or below what is left after the charge.
                if (parcela.digerivel.compareTo(parcela.restante) > 0) {
                    parcela.digerivel = parcela.restante;
                }
                // Sums the amounts per attacker. Because the loop runs backwards, the result lists
                // the attackers of later installments first.
                porAtacante.merge(parcela.atacante, parte, java.math.BigDecimal::add);
                pvpPorAtacante.merge(parcela.atacante, parcela.pvp, (a, b) -> a | b);
            }
            // An installment that is fully charged, either by reaching its end or by dropping to
            // zero, leaves the list.
            if (parcela.restante.signum() <= 0) {
                parcelas.remove(i);
            }
        }
        return agrupar(porAtacante, pvpPorAtacante);
    }

    /** Despejo total: tudo o que resta vira cobrança de uma vez e a bolha esvazia. */
    public List<Cobranca> tudo() {
        Map<UUID, BigDecimal> porAtacante = new java.util.LinkedHashMap<>();
        Map<UUID, Boolean> pvpPorAtacante = new java.util.LinkedHashMap<>();
        // Installments already at zero add nothing, but clear() below removes them anyway.
        for (Parcela parcela : parcelas) {
            if (parcela.restante.signum() <= 0) {
                continue;
            }
            porAtacante.merge(parcela.atacante, parcela.restante, java.math.BigDecimal::add);
            pvpPorAtacante.merge(parcela.atacante, parcela.pvp, (a, b) -> a | b);
        }
        parcelas.clear();
        return agrupar(porAtacante, pvpPorAtacante);
    }

    /** Remove até {@code valor} da parte digerível e do restante sem gerar cobrança; devolve o quanto saiu. */
    public BigDecimal apagar(BigDecimal valor) {
        if (valor == null || valor.signum() <= 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal resto = valor;
        BigDecimal apagado = BigDecimal.ZERO;
        // Cuts from the oldest installments first. With valor 30 and digestible parts of 20 and
        // 15, it takes 20 and then 10 and returns 30.
        for (int i = 0; i < parcelas.size() && resto.signum() > 0; i++) {
            Parcela parcela = parcelas.get(i);
            BigDecimal corte = parcela.digerivel.min(resto);
            if (corte.signum() > 0) {
                parcela.digerivel = parcela.digerivel.subtract(corte);
                parcela.restante = parcela.restante.subtract(corte);
                resto = resto.subtract(corte);
                apagado = apagado.add(corte);
            }
        }
        // Drops installments whose remaining amount fell to zero because of the erase.
        parcelas.removeIf(p -> p.restante.signum() <= 0);
        return apagado;
    }

    /** Consome a parte digerível sem reduzir o restante a cobrar; devolve o quanto foi gasto. */
    public BigDecimal gastarOrcamento(BigDecimal valor) {
        if (valor == null || valor.signum() <= 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal resto = valor;
        BigDecimal gasto = BigDecimal.ZERO;
        // Uses the same front-first order, but restante is left untouched, so the damage is still
        // charged later and no installment is removed.
        for (int i = 0; i < parcelas.size() && resto.signum() > 0; i++) {
            Parcela parcela = parcelas.get(i);
            BigDecimal corte = parcela.digerivel.min(resto);
            if (corte.signum() > 0) {
                parcela.digerivel = parcela.digerivel.subtract(corte);
                resto = resto.subtract(corte);
                gasto = gasto.add(corte);
            }
        }
        return gasto;
    }

    /** Desloca o relógio de cada parcela, pausando a digestão pelo tempo dado. */
    public void adiar(long ms) {
        if (ms <= 0L) {
            return;
        }
        // Shifting both ends keeps the remaining span and the rate the same. With ultimoMs 1000,
        // fimMs 2000 and ms 500, they become 1500 and 2500.
        for (Parcela parcela : parcelas) {
            parcela.fimMs += ms;
            parcela.ultimoMs += ms;
        }
    }

    public void limpar() {
        parcelas.clear();
    }

    private static List<Cobranca> agrupar(Map<UUID, BigDecimal> porAtacante, Map<UUID, Boolean> pvpPorAtacante) {
        if (porAtacante.isEmpty()) {
            return List.of();
        }
        List<Cobranca> lista = new ArrayList<>(porAtacante.size());
        for (Map.Entry<UUID, BigDecimal> entry : porAtacante.entrySet()) {
            // Leaves out attackers whose total is not positive; an attacker with no pvp entry
            // counts as non-PvP.
            if (entry.getValue().signum() > 0) {
                lista.add(new Cobranca(entry.getKey(), pvpPorAtacante.getOrDefault(entry.getKey(), false), entry.getValue()));
            }
        }
        return lista;
    }

    private static boolean igual(UUID a, UUID b) {
        // A null id matches only another null id, so hits without an attacker group together.
        return a == null ? b == null : a.equals(b);
    }
}
