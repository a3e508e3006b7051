package com.dragonminez.champions.divino;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Pedidos de mutação de dano acumulados pelas mecânicas sobre um golpe.
 * <p>Invariantes (vale p/ causado e recebido):
 * <ul>
 *   <li>os pedidos só somam, não multiplicam entre si;</li>
 *   <li>valor não-finito ou zero é descartado (não polui notas);</li>
 *   <li>cada pedido deixa uma nota de origem na trilha;</li>
 *   <li>a trilha guarda no máximo 16 notas.</li>
 * </ul>
 */
public final class PedidosDano {

    private double somaCausado;
    private double somaRecebido;
    private double adiar;
    private boolean anulado;
    private BigDecimal escudo = BigDecimal.ZERO;
    private final List<String> origens = new ArrayList<>(4);

    // ---- causado ----

    /** Soma ao total causado (não multiplica com outros causados). */
    public PedidosDano causado(double somaLivre, String origem) {
        // A non-finite or zero request is dropped before summing, so one NaN cannot poison the
        // total and a zero leaves no note.
        if (!Double.isFinite(somaLivre) || somaLivre == 0D) return this;
        somaCausado += somaLivre;
        nota("causado", somaLivre, origem);
        return this;
    }

    // ---- recebido ----

    /** Soma ao total recebido (só-soma; não multiplica com outros). */
    public PedidosDano recebido(double somaRecebida, String origem) {
        if (!Double.isFinite(somaRecebida) || somaRecebida == 0D) return this;
        somaRecebido += somaRecebida;
        nota("recebido", somaRecebida, origem);
        return this;
    }

    /** Anula o golpe recebido. */
    public PedidosDano anular(String origem) {
        // The flag only ever turns on. Each call still adds an "anular" note with 1 as its value.
        this.anulado = true;
        nota("anular", 1D, origem);
        return this;
    }

    /** Acumula um escudo positivo. */
    public PedidosDano escudo(BigDecimal puro, String origem) {
        // A null, zero or negative shield is ignored. The sum stays exact in BigDecimal; only the
        // note goes through doubleValue.
        if (puro != null && puro.signum() > 0) {
            this.escudo = this.escudo.add(puro);
            nota("escudo", puro.doubleValue(), origem);
        }
        return this;
    }

    /** Acumula um valor positivo a adiar. */
    public PedidosDano adiar(double valorAgendado, String origem) {
        // Unlike causado and recebido, negative values are also refused here, so the deferred
        // total never goes down.
        if (!Double.isFinite(valorAgendado) || valorAgendado <= 0D) return this;
        this.adiar += valorAgendado;
        nota("adiar", valorAgendado, origem);
        return this;
    }

    // ---- leitura ----

    public double somaCausado() { return somaCausado; }
    public double somaRecebido() { return somaRecebido; }
    public double adiar() { return adiar; }
    public boolean anulado() { return anulado; }
    public BigDecimal escudo() { return escudo; }

    public boolean vazio() { return origens.isEmpty(); }

    /** Notas imutáveis ("tipo valor origem"). */
    public List<String> origens() {
        return Collections.unmodifiableList(origens);
    }

    private void nota(String tipo, double valor, String origem) {
        // Past 16 notes the totals keep changing; only the trail stops growing. vazio() still
        // reflects whether any request was accepted.
        if (origens.size() >= 16) return;
        // Locale.ROOT keeps the decimal separator a dot, e.g. "causado 1.500 x". A null origin
        // becomes an empty text.
        origens.add(String.format(Locale.ROOT, "%s %.3f %s", tipo, valor, origem == null ? "" : origem));
    }
}
