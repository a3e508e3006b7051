/*
 * Describes the entry-fee bounds and the pot-split options, and carries them over a
 * FriendlyByteBuf. The compact constructor clamps the numbers, so any instance, including one just
 * produced by ler, has passo at least 1, maximo not below minimo, and percentages between 0 and
 * 100. cobra decides whether a fee applies, and divisao looks up a split option by id.
 */
package com.dragonminez.champions.torneio.comum;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

// As faixas da taxa de inscrição e as divisões do pote, mandadas ao cliente.
public record LimitesTaxa(boolean ativo,
                          long minimo, long maximo, long passo,
                          List<DivisaoPote> divisoes,
                          String divisaoPadrao,
                          boolean divisaoLivre,
                          int maxColocacoesPagas,
                          int primeiroMinimoPercent,
                          int minimoReaisParaPote,
                          int casaPercent,
                          int anfitriaoPercent) {

    /**
     * This cap is used both when copying divisoes in the constructor and when reading their count
     * in ler.
     */
    public static final int MAX_DIVISOES = 16;
    /**
     * passo is 1 rather than 0 to agree with the constructor's floor. With ativo false, cobra
     * returns false.
     */
    public static final LimitesTaxa DESLIGADO = new LimitesTaxa(false, 0, 0, 1, List.of(), "", false,
            0, 0, 0, 0, 0);

    public LimitesTaxa {
        minimo = Math.max(0L, minimo);
        // maximo is raised only after minimo has been floored. For example, minimo -5 with maximo
        // -2 gives 0 and 0, and minimo 10 with maximo 4 gives 10 and 10.
        maximo = Math.max(minimo, maximo);
        passo = Math.max(1L, passo);
        divisoes = Fio.copia(divisoes, MAX_DIVISOES);
        divisaoPadrao = TorneioIds.txt(divisaoPadrao, 32);
        // Paid placings are held to 0..8 and the first-place percent to 0..100, so out-of-range
        // input lands on the nearest bound.
        maxColocacoesPagas = Math.max(0, Math.min(8, maxColocacoesPagas));
        primeiroMinimoPercent = Math.max(0, Math.min(100, primeiroMinimoPercent));
        minimoReaisParaPote = Math.max(0, minimoReaisParaPote);
        casaPercent = Math.max(0, Math.min(100, casaPercent));
        // A parte do anfitrião nunca passa do que sobra depois da casa.
        anfitriaoPercent = Math.max(0, Math.min(100 - casaPercent, anfitriaoPercent));
    }

    /**
     * Se a taxa se cobra (off, ou sem teto útil, não).
     */
    public boolean cobra() {
        // An active fee with maximo 0 still charges nothing. Because maximo is never below minimo,
        // maximo > 0 means the range holds at least one positive amount.
        return ativo && maximo > 0;
    }

    /**
     * A divisão pelo id, ou null.
     */
    public DivisaoPote divisao(String id) {
        if (id == null) return null;
        // Returns the first match by exact id. A null id returns null before the loop runs.
        for (DivisaoPote d : divisoes) if (d.id().equals(id)) return d;
        return null;
    }

    public static LimitesTaxa ler(FriendlyByteBuf buf) {
        boolean ativo = buf.readBoolean();
        long min = buf.m_130258_();
        long max = buf.m_130258_();
        long passo = buf.m_130258_();
        // The division count is capped at MAX_DIVISOES before the list is allocated.
        int n = Math.min(buf.m_130242_(), MAX_DIVISOES);
        List<DivisaoPote> ds = new ArrayList<>(n);
        for (int i = 0; i < n; i++) ds.add(DivisaoPote.ler(buf));
        String padrao = buf.m_130136_(32);
        boolean livre = buf.readBoolean();
        int maxCol = buf.m_130242_();
        int primeiro = buf.m_130242_();
        int reais = buf.m_130242_();
        int casa = buf.m_130242_();
        int anf = buf.m_130242_();
        return new LimitesTaxa(ativo, min, max, passo, ds, padrao, livre, maxCol, primeiro, reais, casa, anf);
    }

    public void escrever(FriendlyByteBuf buf) {
        buf.writeBoolean(ativo);
        // The order here must match ler exactly: the flag, the three amounts, the division list
        // after its count, the default id limited to 32 characters, then the remaining flag and
        // integers.
        buf.m_130103_(minimo);
        buf.m_130103_(maximo);
        buf.m_130103_(passo);
        buf.m_130130_(divisoes.size());
        for (DivisaoPote d : divisoes) d.escrever(buf);
        buf.m_130072_(divisaoPadrao, 32);
        buf.writeBoolean(divisaoLivre);
        buf.m_130130_(maxColocacoesPagas);
        buf.m_130130_(primeiroMinimoPercent);
        buf.m_130130_(minimoReaisParaPote);
        buf.m_130130_(casaPercent);
        buf.m_130130_(anfitriaoPercent);
    }
}
