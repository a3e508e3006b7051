/*
 * Pure static rules with no shared state: a rarity ladder, tiered conversion of amounts into
 * payouts, a seeded "shine" roll, weighted content draws, loss splits, deposit caps and kill
 * validation. Randomness comes either from the caller's Random or from hashing inputs through mix,
 * so the same inputs repeat the same results. For a kill, avaliar decides whether it pays and
 * whether it is an upset, and ganhoAbate then turns that verdict into a reward.
 */
package com.dragonminez.champions.natal.comum;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public final class NatalRegras {

    private NatalRegras() {}

    /**
     * The list order is the level: nivel returns the index, and subir and raridade compare those
     * indexes.
     */
    public static final List<String> RARIDADES = List.of("comum", "incomum", "raro", "epico", "lendario", "especial");

    public static int nivel(String raridade) {
        // The match ignores case, and null or unknown names fall to level 0, "comum".
        int indice = RARIDADES.indexOf(raridade == null ? "" : raridade.toLowerCase(Locale.ROOT));
        return indice < 0 ? 0 : indice;
    }

    public static String subir(String raridade) {
        int nivel = nivel(raridade);
        // Levels 4 and 5 never rise, so "lendario" stays "lendario" and never becomes "especial";
        // "raro" (2) becomes "epico".
        return nivel >= 4 ? RARIDADES.get(nivel) : RARIDADES.get(nivel + 1);
    }

    /**
     * Pays the floor of the cumulative value after the deposit minus the floor before it, so
     * fractions carry across calls. With one tier at factor 0.5, jaPagos 1 and quantia 1 give
     * floor(1.0) - floor(0.5) = 1. Negative jaPagos counts as 0, and an empty tier list pays one
     * to one.
     */
    public static long pagarDegraus(List<NatalConfig.Degrau> degraus, long jaPagos, long quantia) {
        if (quantia <= 0) return 0;
        if (degraus == null || degraus.isEmpty()) return quantia;
        long antes = Math.max(0L, jaPagos);
        return (long) Math.floor(acumulado(degraus, antes + quantia) + 1e-9)
                - (long) Math.floor(acumulado(degraus, antes) + 1e-9);
    }

    /**
     * Each tier runs from the previous limit up to its own ate at its factor. A negative factor
     * counts as 0, and nothing accrues past the last tier. With tiers (100, 1.0) and (200, 0.5),
     * ate 150 gives 100 + 50 × 0.5 = 125.
     */
    static double acumulado(List<NatalConfig.Degrau> degraus, long ate) {
        double total = 0;
        long anterior = 0;
        for (NatalConfig.Degrau degrau : degraus) {
            long limite = Math.max(anterior, degrau.ate);
            long ponta = Math.min(ate, limite);
            if (ponta > anterior) total += (ponta - anterior) * Math.max(0.0, degrau.fator);
            anterior = limite;
            if (anterior >= ate) break;
        }
        return total;
    }

    /**
     * Total payable across the tiers. It stops at the first tier with a non-positive factor, so
     * later tiers add nothing. An unbounded tier reached before that returns Long.MAX_VALUE.
     */
    public static long tetoDosDegraus(List<NatalConfig.Degrau> degraus) {
        double total = 0;
        long anterior = 0;
        for (NatalConfig.Degrau degrau : degraus) {
            if (degrau.fator <= 0) break;
            if (degrau.ate == Long.MAX_VALUE) return Long.MAX_VALUE;
            total += (Math.max(anterior, degrau.ate) - anterior) * degrau.fator;
            anterior = Math.max(anterior, degrau.ate);
        }
        return (long) Math.floor(total + 1e-9);
    }

    /**
     * Deterministic: the same seed, box and count always give the same answer. The derived
     * fraction lies in [0, 1), so any chance of 1 or more always succeeds.
     */
    public static boolean brilho(long semente, String caixa, int caixasPorTentativa, double chance) {
        if (chance <= 0) return false;
        long hash = caixa == null ? 0L : caixa.hashCode() * 0x9e3779b97f4a7c15L;
        long estado = mix(semente ^ hash ^ ((long) caixasPorTentativa * 0xc3a5c85c97cb3127L));
        long bits = caixa == null ? 0L : ((long) caixa.length() << 32) | (caixa.hashCode() & 0xffffffffL);
        estado = mix(estado ^ bits);
        // The top 53 bits scaled by 2^-53 give a uniform double in [0, 1).
        double fracao = (estado >>> 11) * 0x1.0p-53;
        return fracao < chance;
    }

    /**
     * The SplitMix64 finalizer, which spreads every input bit across the output; brilho and hashIp
     * both rely on it.
     */
    static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xbf58476d1ce4e5b9L;
        z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL;
        return z ^ (z >>> 31);
    }

    public record Raridade(String base, String fim, boolean brilho, boolean protecao) {}

    /**
     * piso acts as a pity counter. Once it reaches a positive pisoRaridadeMinima, any result below
     * "raro" is forced to "raro" with protecao set. The brilho flag is set only when the raise
     * actually changed the rarity and protection did not apply, so a rare roll on "lendario" gives
     * no brilho.
     */
    public static Raridade raridade(String raridadeBase, boolean rara, int piso, int pisoRaridadeMinima) {
        String fim = rara ? subir(raridadeBase) : raridadeBase;
        boolean protecao = false;
        if (pisoRaridadeMinima > 0 && piso >= pisoRaridadeMinima && nivel(fim) < 2) {
            fim = "raro";
            protecao = true;
        }
        return new Raridade(raridadeBase, fim, rara && !fim.equals(raridadeBase) && !protecao, protecao);
    }

    public static int depoisDe(String raridadeFinal, int tentativas) {
        // Resets the pity counter on "raro" or better; otherwise it counts one more attempt.
        return nivel(raridadeFinal) >= 2 ? 0 : tentativas + 1;
    }

    /**
     * Skips null entries, non-positive weights and entries whose kill count has reached max (max
     * below 1 is treated as 1). Returns null when no candidate remains. The final return covers
     * rounding that leaves sorte at or above zero.
     */
    public static NatalConfig.Conteudo sortear(List<NatalConfig.Conteudo> conteudo,
                                               Map<String, Integer> abatidas, Random r) {
        if (conteudo == null || conteudo.isEmpty()) return null;
        List<NatalConfig.Conteudo> candidatos = new ArrayList<>();
        double total = 0;
        for (NatalConfig.Conteudo c : conteudo) {
            if (c == null || c.peso <= 0) continue;
            if (abatidas != null && abatidas.getOrDefault(c.id, 0) >= Math.max(1, c.max)) continue;
            candidatos.add(c);
            total += c.peso;
        }
        if (candidatos.isEmpty()) return null;
        double sorte = r.nextDouble() * total;
        for (NatalConfig.Conteudo c : candidatos) {
            sorte -= c.peso;
            if (sorte < 0) return c;
        }
        return candidatos.get(candidatos.size() - 1);
    }

    public static long quantidade(NatalConfig.Conteudo conteudo, Random r) {
        if (conteudo.qtdMax > conteudo.qtd) {
            // Inclusive range: with qtd 2 and qtdMax 4, the result is 2 + floor(u × 3), which is
            // 2, 3 or 4.
            return conteudo.qtd + (long) Math.floor(r.nextDouble() * (conteudo.qtdMax - conteudo.qtd + 1L));
        }
        return conteudo.qtd;
    }

    /**
     * The fraction is clamped to [0, 1] and the result rounded down; valor 10 at 0.25 loses 2.
     */
    public static long perda(long valor, double fracao) {
        if (valor <= 0) return 0;
        return (long) Math.floor(valor * Math.max(0.0, Math.min(1.0, fracao)) + 1e-9);
    }

    /**
     * Returns {lost, kept}, and the two always sum to valor. Unlike perda, a non-positive valor is
     * not turned into 0.
     */
    public static long[] dividirPerda(long valor, double fracao) {
        long perdido = (long) Math.floor(valor * Math.max(0.0, Math.min(1.0, fracao)) + 1e-9);
        return new long[]{perdido, valor - perdido};
    }

    /**
     * A cap of 0 or less means no limit. The result is clamped to [0, quantia]: quantia 50, dono1
     * 80 and cap 100 give 20, and an owner already over the cap gives 0.
     */
    public static long deposito(long quantia, long dono1, long dono2, long justoMax1, long justoMax2) {
        long espaco = Long.MAX_VALUE;
        if (justoMax1 > 0) espaco = Math.min(espaco, justoMax1 - dono1);
        if (justoMax2 > 0) espaco = Math.min(espaco, justoMax2 - dono2);
        return Math.max(0L, Math.min(quantia, espaco));
    }

    /**
     * Floor share per life, raised to the minimum: total 10, 3 lives and minimum 5 give 5.
     */
    public static long coracaoParte(int vidas, long aporteTotal, long minimoPorAba) {
        if (vidas <= 0) return 0;
        return Math.max(minimoPorAba, aporteTotal / vidas);
    }

    /** Reduz o fator só quando {@code atual} passa da referência; o resultado fica entre
     *  o piso do jogador e 1. */
    public static double compressao(double atual, double referencia, double fatia, double pisoJogador) {
        // The negated test also returns 1.0 for NaN inputs. Example: atual 400, referencia 100,
        // fatia 0.5 give 0.25^0.5 = 0.5.
        if (!(atual > 0 && referencia > 0 && atual > referencia)) return 1.0;
        double medida = Math.pow(referencia / atual, Math.max(0.0, Math.min(1.0, fatia)));
        return Math.max(Math.max(0.0, pisoJogador), Math.min(1.0, medida));
    }

    /**
     * Times are in milliseconds, since avaliar compares their differences against seconds × 1000
     * and minutes × 60000.
     */
    public record Abate(
            String matador, String vitima,
            String ipMatador, String ipVitima,
            boolean mesmaParty, boolean mesmoCla,
            long combateInicio,
            double danoMatadorFracao,
            boolean vitimaAtacou,
            long cargaVitima,
            double poderMatador,
            double poderVitima,
            long agora) {}

    /**
     * An empty motivo means the kill pays; any other value names the first rule that blocked it.
     */
    public record Veredito(String motivo, boolean zebra, boolean desonra) {
        public boolean paga() { return motivo.isEmpty(); }
    }

    /**
     * Rules run in a fixed order and the first match returns. Only "fraco" sets desonra, and zebra
     * can be true only on a paying verdict.
     */
    public static Veredito avaliar(Abate abate, NatalConfig.AntiAbuso regras, Long agoraPossivel,
                                   List<Long> abatesRecentesDaVitima, int abatesRecentesDoMatador) {
        if (abate.matador() == null || abate.matador().equals(abate.vitima())) {
            return new Veredito("proprio", false, false);
        }
        if (regras.mesmoIp && abate.ipMatador() != null && !abate.ipMatador().isEmpty()
                && abate.ipMatador().equals(abate.ipVitima())) {
            return new Veredito("mesmo_ip", false, false);
        }
        if (regras.mesmaParty && abate.mesmaParty()) return new Veredito("party", false, false);
        if (regras.mesmoCla && abate.mesmoCla()) return new Veredito("cla", false, false);
        if (regras.abatesPorMinutoMax > 0 && abatesRecentesDoMatador >= regras.abatesPorMinutoMax) {
            return new Veredito("cadencia", false, false);
        }
        // agoraPossivel is an earlier kill time for the same pair. A kill inside the window is
        // refused.
        if (agoraPossivel != null && regras.parJanelaMinutos > 0
                && abate.agora() - agoraPossivel < regras.parJanelaMinutos * 60_000L) {
            return new Veredito("par", false, false);
        }
        if (abatesRecentesDaVitima != null && regras.vitimaMaximo > 0) {
            long jan = regras.vitimaJanelaHoras * 3_600_000L;
            int conta = 0;
            for (Long t : abatesRecentesDaVitima) {
                if (t != null && abate.agora() - t < jan) conta++;
            }
            if (conta >= regras.vitimaMaximo) return new Veredito("vitima_limite", false, false);
        }
        // A start time of 0 or less counts as unknown and is refused. With a 5-second minimum, at
        // least 5000 ms must have passed.
        if (abate.combateInicio() <= 0
                || abate.agora() - abate.combateInicio() < regras.combateMinimoSegundos * 1_000.0) {
            return new Veredito("combate_curto", false, false);
        }
        if (abate.danoMatadorFracao() < regras.danoMinimoFracao) {
            return new Veredito("dano_pouco", false, false);
        }
        if (regras.vitimaPassivaNaoPaga && abate.cargaVitima() <= 0 && !abate.vitimaAtacou()) {
            return new Veredito("vitima_passiva", false, false);
        }
        boolean temPoder = abate.poderMatador() > 0 && abate.poderVitima() > 0;
        // With razaoFraco 3, power 900 against 300 gives a ratio of 3, so the kill is refused as
        // dishonourable.
        if (temPoder && regras.razaoFraco > 1.0 && abate.poderMatador() / abate.poderVitima() >= regras.razaoFraco) {
            return new Veredito("fraco", false, true);
        }
        boolean zebra = temPoder && regras.razaoZebra > 1.0
                && abate.poderVitima() / abate.poderMatador() >= regras.razaoZebra;
        return new Veredito("", zebra, false);
    }

    public static long ganhoAbate(int tabela, boolean zebra, double multiplicadorZebra,
                                  double partyGana, long bonusAbate) {
        // tabela 10 in an upset with multiplier 1.0 and partyGana 1.5 gives 20 × 1.5 = 30, plus
        // the bonus. A partyGana below 1 counts as 1, and a negative bonus is ignored.
        double doblado = zebra ? tabela * (1.0 + Math.max(0.0, multiplicadorZebra)) : tabela;
        double total = doblado * Math.max(1.0, partyGana);
        return (long) Math.floor(total + 1e-9) + Math.max(0L, bonusAbate);
    }

    /**
     * Salted and deterministic, with a null or blank address giving an empty string. The hex
     * output drops leading zeros.
     */
    public static String hashIp(String ip, long sal) {
        if (ip == null || ip.isBlank()) return "";
        long h = mix(sal ^ 0x5DEECE66DL);
        for (int i = 0; i < ip.length(); i++) {
            h = mix(h ^ (ip.charAt(i) * 0x100000001b3L));
        }
        return Long.toHexString(h);
    }
}
