/*
 * Parses and queries a table of minimum rewards, where each row holds a villain id, a saga and
 * three values: normal, dificil and lendario. ler builds an immutable Tabela from pipe-separated
 * text and rejects malformed rows. indice, fase and vilaoEfetivo work with 1-based row positions,
 * where fase is the furthest row whose saga is done. vilaoEfetivo replaces a villain beyond that
 * row with the villain at it. minimo picks one value, and previsao turns reward amounts into
 * percentage-scaled forecasts that honour the minimum.
 */
package com.dragonminez.champions.treinamentomental.comum;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

public final class TmMinimos {

    private TmMinimos() {}

    public record Linha(String vilao, String saga, List<BigInteger> valores) {}

    public record Tabela(List<Linha> linhas, boolean porGrau, boolean porSaga) {

        public static final Tabela VAZIA = new Tabela(List.of(), false, false);

        public boolean vazia() {
            return linhas.isEmpty();
        }

        /**
         * Returns the 1-based position of the normalized villain, with 0 meaning absent.
         */
        public int indice(String vilao) {
            String id = norm(vilao);
            for (int i = 0; i < linhas.size(); i++) {
                if (linhas.get(i).vilao().equals(id)) {
                    return i + 1;
                }
            }
            return 0;
        }

        /**
         * Scans from the last row back and returns the first position whose saga is empty or
         * completed, or 1 if none qualifies. Legacy mode, a null predicate or a predicate that
         * throws unlocks every row.
         */
        public int fase(Predicate<String> sagaConcluida, boolean legado) {
            if (linhas.isEmpty()) {
                return 0;
            } else if (legado || sagaConcluida == null) {
                return linhas.size();
            } else {
                try {
                    for (int i = linhas.size(); i >= 1; i--) {
                        String saga = linhas.get(i - 1).saga();
                        if (saga.isEmpty() || sagaConcluida.test(saga)) return i;
                    }
                    return 1;
                } catch (RuntimeException | LinkageError falha) {
                    return linhas.size();
                }
            }
        }

        /**
         * With saga gating, a villain beyond the unlocked phase is swapped for the villain at the
         * phase row. Example: phase 2 and a villain on row 4 give row 2's villain. Otherwise the
         * normalized input is returned.
         */
        public String vilaoEfetivo(String vilao, int fase) {
            int i = indice(vilao);
            if (!porSaga || i == 0 || fase <= 0 || i <= fase) return norm(vilao);
            return linhas.get(Math.min(fase, linhas.size()) - 1).vilao();
        }

        /**
         * Index 2 (lendario) is the default. Only with porGrau does "normal" map to 0 and
         * "dificil" to 1, and any other level, null included, stays 2. Unknown villains give 0.
         */
        public BigInteger minimo(String vilao, String nivel) {
            int i = indice(vilao);
            if (i == 0) return BigInteger.ZERO;
            List<BigInteger> v = linhas.get(i - 1).valores();
            int g = 2;
            if (porGrau) {
                String n = norm(nivel);
                if (n.equals("normal")) g = 0;
                else if (n.equals("dificil")) g = 1;
            }
            return v.get(g);
        }
    }

    private static String norm(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Expects rows split by '|', each shaped "vilao,saga,n;d;l" with non-negative integers, for
     * example "a,s1,10;20;30". Blank rows are skipped. Any malformed, duplicate or negative row
     * throws IllegalArgumentException and rejects the whole text.
     */
    public static Tabela ler(String texto, boolean porGrau, boolean porSaga) {
        if (texto == null || texto.isBlank()) {
            return Tabela.VAZIA;
        } else {
            List<Linha> linhas = new ArrayList<>();
            for (String bruta : texto.split("\\|")) {
                if (bruta.isBlank()) continue;
                // The -1 limit keeps trailing empty fields, so "x,," still has three parts and an
                // empty saga.
                String[] p = bruta.split(",", -1);
                if (p.length != 3) {
                    throw new IllegalArgumentException("linha sem vilao,saga,valores: " + bruta);
                }
                String vilao = norm(p[0]);
                if (vilao.isEmpty()) throw new IllegalArgumentException("vilão vazio: " + bruta);
                for (Linha l : linhas) {
                    if (l.vilao().equals(vilao)) {
                        throw new IllegalArgumentException("vilão repetido: " + vilao);
                    }
                }
                String[] v = p[2].split(";", -1);
                if (v.length != 3) {
                    throw new IllegalArgumentException("esperados 3 valores (normal;dificil;lendario): " + bruta);
                }
                List<BigInteger> valores = new ArrayList<>(3);
                for (String s : v) {
                    BigInteger b;
                    try {
                        b = new BigInteger(s.trim());
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException("valor inválido: " + s);
                    }
                    if (b.signum() < 0) throw new IllegalArgumentException("valor negativo: " + s);
                    valores.add(b);
                }
                linhas.add(new Linha(vilao, p[1].trim(), List.copyOf(valores)));
            }
            // Text made only of blank segments yields VAZIA, with both flags false.
            return linhas.isEmpty() ? Tabela.VAZIA : new Tabela(List.copyOf(linhas), porGrau, porSaga);
        }
    }

    /**
     * Truncating integer percentage: 7 at 50% gives 3; a negative percentage counts as 0.
     */
    public static BigInteger comPercentual(BigInteger v, int percentual) {
        if (v == null || v.signum() <= 0) {
            return BigInteger.ZERO;
        } else {
            return v.multiply(BigInteger.valueOf(Math.max(0, percentual))).divide(BigInteger.valueOf(100L));
        }
    }

    public record Previsao(BigInteger porMinuto, BigInteger vitoria, BigInteger primeira) {}

    /**
     * Each forecast is the marginal gain once the minimum applies. Example: base 10, victory 5,
     * first win 20, minimum 30. The victory shows 30−10 = 20, since 15 is raised to the minimum.
     * The first win shows 35−30 = 5.
     */
    public static Previsao previsao(BigInteger porMinuto, BigInteger base, BigInteger vitoria,
                                    BigInteger primeira, BigInteger minimo, int percentual) {
        BigInteger pm = zero(porMinuto), b = zero(base), v = zero(vitoria), pr = zero(primeira), m = zero(minimo);
        BigInteger semPrimeira = b.add(v).max(m);
        BigInteger comPrimeira = b.add(v).add(pr).max(m);
        BigInteger vit = semPrimeira.subtract(b);
        BigInteger pri = comPrimeira.subtract(semPrimeira);
        return new Previsao(comPercentual(pm, percentual), comPercentual(vit, percentual), comPercentual(pri, percentual));
    }

    /**
     * Null or negative inputs count as 0.
     */
    private static BigInteger zero(BigInteger v) {
        return v == null || v.signum() < 0 ? BigInteger.ZERO : v;
    }
}
