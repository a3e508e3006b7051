package com.dragonminez.champions.colheita.comum;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Random;

/**
 * Matemática pura e compartilhada da Colheita: estágios da planta, pressão de ganho, giro
 * raridade/pity, tabela de faixas por nível e curvas de animação. Nada aqui toca Minecraft —
 * tudo é função de números, testável sem runtime.
 */
public final class ColheitaCalc {

    private ColheitaCalc() {}

    /** Limiares do bruto por estágio. */
    public static final double[] LIMIARES = {0.25, 0.50, 0.75, 1.00};

    /** Duração do ápice, em segundos. */
    public static final double APICE_SEGUNDOS = 9.0;

    /** Estágio alcançado a partir do bruto. */
    public static int estagioDa(double bruto) {
        int e = 0;
        // The 1e-9 tolerance lets a value like 0.7499999999 from accumulated rounding still count
        // as reaching 0.75.
        for (double l : LIMIARES) if (bruto + 1e-9 >= l) e++;
        return e;
    }

    /**
     * Estágio exibido: cada estágio alcançado só aparece depois do seu portão ({@code stampEm} em ms,
     * ou 0 = sem espera). Um override ≥ 0 substitui o cálculo (limitado a 4).
     */
    public static int estagioExibido(double bruto, long[] stampEm, long agoraMs, int override) {
        // An override skips the gates entirely, so pressao is always false while it is set.
        if (override >= 0) return Math.min(4, override);
        int alvo = estagioDa(bruto), exib = 0;
        for (int p = 0; p < alvo; p++) {
            long st = stampEm != null && p < stampEm.length ? stampEm[p] : 0L;
            // Stages appear only in order, so a closed gate hides every later stage even when that
            // stage's own gate is open.
            if (st > 0 && agoraMs < st) break; // primeiro portão fechado encerra a cadeia visível
            exib = p + 1;
        }
        return exib;
    }

    /** Há estágio alcançado acima do exibido (sem override)? */
    public static boolean pressao(double bruto, long[] stampEm, long agoraMs, int override) {
        return override < 0 && estagioDa(bruto) > estagioExibido(bruto, stampEm, agoraMs, override);
    }

    /**
     * Multiplicador de ritmo: 1.0 quando o bruto acompanha o progresso esperado entre
     * {@code tempoR2Ms} e {@code tempoEsticadoMs}; quanto mais atrasado, mais perto de {@code tempoSegundos}.
     * Sem janela válida ou com máximo ≤ 1 ⇒ 1.0.
     */
    public static double ritmo(double bruto, long tempoR2Ms, long tempoEsticadoMs, long agoraMs,
                               double tempoSegundos) {
        if (!(tempoSegundos > 1) || tempoR2Ms <= 0 || tempoEsticadoMs <= tempoR2Ms || agoraMs <= tempoR2Ms) return 1.0;
        double esperado = Math.min(1.0, (double) (agoraMs - tempoR2Ms) / (double) (tempoEsticadoMs - tempoR2Ms));
        // Below 2% expected progress no slowdown applies, which avoids dividing by a near-zero
        // expectation.
        if (esperado <= 0.02 || bruto >= esperado) return 1.0;
        double atraso = 1.0 - Math.max(0, bruto) / esperado;
        // Lateness is doubled and capped. Expected 0.5 with bruto 0.4 gives atraso 0.2 and 1 +
        // (T−1)×0.4, and a bruto at or below half of expected yields exactly tempoSegundos.
        return 1.0 + (tempoSegundos - 1.0) * Math.min(1.0, atraso * 2.0);
    }

    /** Uma faixa por nível: aplica-se a níveis até {@code ate}. */
    public record Faixa(int ate, double tp, double doces, double almas) {}

    /** Faixa do {@code nivel} na tabela ordenada; sem faixas = 1,0/1,0/1,0 (neutro). */
    public static Faixa faixa(List<Faixa> tabela, int nivel) {
        if (tabela == null || tabela.isEmpty()) return new Faixa(Integer.MAX_VALUE, 1, 1, 1);
        // The table must be sorted by ate in ascending order; a level above every ate uses the
        // last band.
        for (Faixa f : tabela) if (nivel <= f.ate()) return f;
        return tabela.get(tabela.size() - 1);
    }

    /** Chave do dia (aaaammdd), com a virada em {@code horaReset} (0-23). */
    public static int diaChave(long epochMs, ZoneId zona, int horaReset) {
        // Shifting back by the reset hour assigns times before it to the previous day: with reset
        // 6, 05:30 on the 15th gives the 14th's key.
        ZonedDateTime z = Instant.ofEpochMilli(epochMs).atZone(zona).minusHours(Math.max(0, Math.min(23, horaReset)));
        return z.getYear() * 10000 + z.getMonthValue() * 100 + z.getDayOfMonth();
    }

    /** Epoch (ms) da próxima virada do dia. */
    public static long proximoReset(long epochMs, ZoneId zona, int horaReset) {
        ZonedDateTime z = Instant.ofEpochMilli(epochMs).atZone(zona);
        ZonedDateTime r = z.toLocalDate().atTime(Math.max(0, Math.min(23, horaReset)), 0).atZone(zona);
        // A time exactly at the reset hour counts as already passed, so the result is always
        // strictly later than epochMs.
        if (!r.isAfter(z)) r = r.plusDays(1);
        return r.toInstant().toEpochMilli();
  }

    /** Raridade sorteável do giro: nome, peso e bandeiras. */
    public record Raridade(String id, double chance, boolean contaRara, boolean lendaria) {}

    /** Resultado do giro: índice da raridade e os contadores pity depois do giro. */
    public record Giro(int raridade, int pityRara, int pityLendaria) {}

    /**
     * Gira uma vez: quando o pity atinge o limite ({@code pityBau} para rara, {@code pityBauLendaria} para
     * lendária; ≤ 0 desliga), o sorteio fica restrito a essa categoria.
     */
    public static Giro girar(List<Raridade> tabela, int pityRara, int pityLendaria,
                             int pityBau, int pityBauLendaria, Random rnd) {
        // The +1 counts this spin, so with a limit of 10 the tenth spin since the last hit is
        // forced; when both limits are due, the legendary one wins.
        boolean bauLenda = pityBauLendaria > 0 && pityLendaria + 1 >= pityBauLendaria;
        boolean bauRara = pityBau > 0 && pityRara + 1 >= pityBau;
        int filtro = bauLenda ? 2 : bauRara ? 1 : 0;
        int idx = sortear(tabela, filtro, rnd);
        Raridade r = tabela.get(idx);
        // A legendary resets both counters, while a contaRara result resets only the rare one.
        int pr = r.contaRara() || r.lendaria() ? 0 : pityRara + 1;
        int pl = r.lendaria() ? 0 : pityLendaria + 1;
        return new Giro(idx, pr, pl);
    }

    /** filtro 0 = qualquer; 1 = contaRara ou lendária; 2 = lendária. Roleta ponderada. */
    static int sortear(List<Raridade> tabela, int filtro, Random rnd) {
        double total = 0;
        for (Raridade r : tabela) if (aceita(r, filtro)) total += Math.max(0, r.chance());
        // If the forced category has no positive weight, the draw falls back to the whole table;
        // an all-zero table yields index 0.
        if (total <= 0) return filtro != 0 ? sortear(tabela, 0, rnd) : 0;
        double x = rnd.nextDouble() * total;
        for (int i = 0; i < tabela.size(); i++) {
            Raridade r = tabela.get(i);
            if (!aceita(r, filtro)) continue;
            x -= Math.max(0, r.chance());
            if (x < 0) return i;
        }
        // folga de float: o último candidato elegível encerra o sorteio
        for (int i = tabela.size() - 1; i >= 0; i--) if (aceita(tabela.get(i), filtro)) return i;
        return 0;
    }

    static boolean aceita(Raridade r, int filtro) {
        return filtro == 0 || (filtro == 1 && (r.contaRara() || r.lendaria())) || (filtro == 2 && r.lendaria());
    }

    /** Percentual de cada raridade sob o filtro; filtro 0 = tabela toda. */
    public static double[] chances(List<Raridade> tabela, int filtro) {
        double total = 0;
        for (Raridade r : tabela) if (aceita(r, filtro)) total += Math.max(0, r.chance());
        double[] out = new double[tabela.size()];
        for (int i = 0; i < tabela.size(); i++) {
            out[i] = total <= 0 || !aceita(tabela.get(i), filtro) ? 0 : 100.0 * Math.max(0, tabela.get(i).chance()) / total;
        }
        return out;
    }

    /**
     * Nível justo: alvo = ln(golpe)+ln(golpes)−ln(base)−ln(healthFactor×especie);
     * nível = 1 + alvo/ln(growth), limitado a [1, teto]. Growth ≤ 1.0001 ⇒ 1.
     */
    public static int nivelJusto(double lnGolpe, double golpes, double lnBase, double growth,
                                 double healthFactor, double especie, int maxLevel) {
        if (!(growth > 1.0001) || !Double.isFinite(lnGolpe)) return 1;
        // The floors keep the logarithms finite when counts or factors are zero or negative.
        double lnAlvo = lnGolpe + Math.log(Math.max(1e-9, golpes)) - lnBase - Math.log(Math.max(1e-12, healthFactor * especie));
        // With growth 1.1, ln ≈ 0.0953, so an lnAlvo of 0.953 gives level 11.
        double lvl = 1.0 + lnAlvo / Math.log(growth);
        int teto = maxLevel > 0 ? maxLevel : 100000;
        // An infinite or NaN level falls back to 1, and a maxLevel of 0 or less means a ceiling of
        // 100000.
        return Double.isFinite(lvl) ? (int) Math.max(1, Math.min(teto, Math.round(lvl))) : 1;
    }

    /** Limita {@code v} ao intervalo [a, b]. */
    public static double clamp(double v, double a, double b) {
        return v < a ? a : (v > b ? b : v);
    }

    /** Smoothstep de {@code v} entre {@code inicio} e {@code fim}. */
    public static double suave(double inicio, double fim, double v) {
        double r = clamp((v - inicio) / (fim - inicio), 0, 1);
        return r * r * (3 - 2 * r);
    }

    /** easeOutCubic. */
    public static double easeOut(double t) {
        t = clamp(t, 0, 1);
        return 1 - Math.pow(1 - t, 3);
    }

    /** easeOutBack (c1=1.70158): passa um pouco do alvo e volta. */
    public static double easeOutBack(double t) {
        t = clamp(t, 0, 1);
        final double c1 = 1.70158, c3 = c1 + 1;
        // This gives exactly 0 at t=0 and 1 at t=1, and rises above 1 in between.
        return 1 + c3 * Math.pow(t - 1, 3) + c1 * Math.pow(t - 1, 2);
    }

    /** Decaimento exponencial por meia-vida: de {@code atual} em direção a {@code alvo}. */
    public static double aproxima(double atual, double alvo, double dtSeg, double meiaVidaSeg) {
        // A non-positive or NaN half-life snaps straight to the target.
        if (!(meiaVidaSeg > 0)) return alvo;
        // After one half-life the gap is halved, so going from 10 toward 0 with dt equal to
        // meiaVida gives 5.
        return alvo + (atual - alvo) * Math.pow(0.5, dtSeg / meiaVidaSeg);
    }
}
