package com.dragonminez.champions.desafios.servidor;

import com.dragonminez.champions.desafios.comum.DsBau;
import com.dragonminez.champions.desafios.comum.DsFatores;
import com.dragonminez.champions.desafios.comum.DsResultado;
import com.dragonminez.champions.desafios.comum.DsSistema;
import com.dragonminez.champions.desafios.servidor.dados.DsEconomiaDef;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Economia do desafio: fatores de recompensa por membro (Fenda e Last Stand), divisão em PvP,
 * nota, medidor do baú e simulação de ritmo.
 */
public final class DsEconomia {
    private DsEconomia() {}

    public record Membro(UUID uuid, String nome, double jogado, boolean desdeInicio,
                         int quedas, int perfeitos, int pontos) {}

    /**
     * Entradas da decisão do fim. {@code pesoTotal} é o {@code jogado} cheio de referência (se não
     * positivo, usa o da config). {@code eco} pode ser null (usa o padrão).
     */
    public record Entrada(DsSistema sistema, int tier, boolean pvp,
                          DsResultado resultado, int tempoTicks, int parTicks,
                          int salasTotal, int salasLimpas, int objetivosFalhos,
                          int bauGraus, double pesoTotal,
                          List<Membro> membros, DsEconomiaDef eco) {}

    /** Fatores por membro, já com a disputa aplicada em PvP. */
    public record Saida(UUID uuid, String nome, DsFatores fatores, boolean completo,
                        boolean contadores, String nota, int notaPontos, DsBau bau,
                        int pontos, double share) {}

    /**
     * Calcula a saída de cada membro (Fenda ou Last Stand, conforme o sistema).
     * Em PvP, os fatores são redistribuídos entre participantes via {@link #disputa}.
     */
    public static List<Saida> calcular(Entrada e) {
        // A null config means DsEconomiaDef.PADRAO everywhere below.
        DsEconomiaDef eco = e.eco() == null ? DsEconomiaDef.PADRAO : e.eco();
        List<Saida> saida = new ArrayList<>();
        for (Membro m : e.membros()) {
            // Each member is computed independently. PvP redistribution runs only after all bases
            // exist.
            Saida base = e.sistema().rift() ? rift(e, eco, m) : lastStand(e, eco, m);
            saida.add(base);
        }
        if (e.pvp()) saida = disputa(saida, eco.pvp().metadeIgual());
        return saida;
    }

    // ---------- Fenda ----------

    private static Saida rift(Entrada e, DsEconomiaDef eco, Membro m) {
        // Nota: 4 pilares (tempo + quedas + objetivos + bônus por perfeita nessa corrida).
        int pts = notaPontos(eco.nota(), e.tempoTicks(), e.parTicks(),
                m.quedas(), e.objetivosFalhos(), m.perfeitos());
        String nota = eco.nota().letra(pts);
        // Baú da nota, rebaixado bauGraus vezes.
        DsBau bau = DsBau.daNota(nota);
        // A negative bauGraus is treated as 0.
        for (int i = 0, n = Math.max(0, e.bauGraus()); i < n; i++) bau = bau.abaixo();
        // Fração de participação: quem não jogou desde o início recebe jogado/salasTotal.
        double frac = m.desdeInicio() ? 1.0
                : (e.salasTotal() <= 0 ? 0 : Math.max(0, Math.min(1.0, m.jogado() / e.salasTotal())));
        DsResultado r = e.resultado();
        if (r == DsResultado.VITORIA) {
            double f = eco.rift().fatorBau(e.tier(), bau) * frac;
            // frac reaches 1 only when desdeInicio is set or jogado is at least salasTotal. The
            // tolerance absorbs rounding from the division.
            boolean completo = frac >= 0.999999999;
            return new Saida(m.uuid(), m.nome(), new DsFatores(f, f, f, f, f),
                    completo, completo, nota, pts, bau, m.pontos(), frac);
        }
        // Results that are neither a win nor a failure pay nothing but still report nota, pontos
        // and bau.
        if (!r.falha()) {
            return new Saida(m.uuid(), m.nome(), DsFatores.ZERO, false, false, nota, pts, bau, m.pontos(), frac);
        }
        // Example: 5 rooms with 2 cleared gives 2/4 = 0.5. With salasTotal of 1 or less, serie is
        // 0.
        double serie = e.salasTotal() <= 1 ? 0
                : Math.max(0, Math.min(1.0, (double) e.salasLimpas() / (e.salasTotal() - 1)));
        serie *= 1.0 - eco.rift().falhaPesoChefe();
        double f = eco.rift().falhaFracao() * serie * eco.rift().fatorAlvo(e.tier()) * frac;
        // On failure the fourth factor is always 0.
        return new Saida(m.uuid(), m.nome(), new DsFatores(f, f, f, 0, f),
                false, false, nota, pts, bau, m.pontos(), frac);
    }

    private static Saida lastStand(Entrada e, DsEconomiaDef eco, Membro m) {
        // A pesoTotal of 0 or less falls back to the configured value.
        double total = e.pesoTotal() > 0 ? e.pesoTotal() : eco.lastStand().pesoTotal();
        double frac = total <= 0 ? 0 : Math.max(0, Math.min(1.0, m.jogado() / total));
        // Only CANCELADA and NENHUM pay zero. Any other result, failures included, pays
        // fatorConclusao scaled by frac.
        double conclusao = e.resultado() == DsResultado.CANCELADA || e.resultado() == DsResultado.NENHUM
                ? 0
                : eco.lastStand().fatorConclusao() * frac;
        // Completion ignores frac: it needs a win and presence from the start.
        boolean limpo = e.resultado() == DsResultado.VITORIA && m.desdeInicio();
        return new Saida(m.uuid(), m.nome(), new DsFatores(conclusao, 0, 0, 0, 0),
                limpo, limpo, "", 0, null, m.pontos(), frac);
    }

    // ---------- PvP ----------

    /**
     * Disputa PvP: entre os membros com fatores não nulos, a parcela {@code d} é dividida igualmente
     * e o resto proporcionalmente aos pontos (igual se ninguém pontuou); o peso é reescalado por n.
     */
    static List<Saida> disputa(List<Saida> entrada, double d) {
        List<Saida> ok = new ArrayList<>();
        // Only members with non-null factors compete. The others are copied through unchanged and
        // keep their position.
        for (Saida s : entrada) if (!s.fatores().nulo()) ok.add(s);
        int n = ok.size();
        // Returns the same list instance when nobody has factors.
        if (n == 0) return entrada;
        double total = 0;
        for (Saida s : ok) total += Math.max(0, s.pontos());
        List<Saida> out = new ArrayList<>();
        for (Saida s : entrada) {
            if (s.fatores().nulo()) { out.add(s); continue; }
            double w = total > 0 ? Math.max(0, s.pontos()) / total : 1.0 / n;
            // The multiplier equals d + n(1-d)w. It sums to n over the competitors, so the average
            // stays 1. Example: n 2, d 0.5, points 30 and 10 give 1.25 and 0.75.
            out.add(new Saida(s.uuid(), s.nome(), s.fatores().vezes(n * (d / n + (1.0 - d) * w)), s.completo(),
                    s.contadores(), s.nota(), s.notaPontos(), s.bau(), s.pontos(), s.share()));
        }
        return out;
    }

    /** Fator de disputa de um membro com {@code pontos}, dados os pontos da equipe (1.0 sem equipe). */
    public static double fatorDisputa(double d, int pontos, List<Integer> pontosEquipe) {
        int n = pontosEquipe == null ? 0 : pontosEquipe.size();
        // total sums only pontosEquipe, and pontos is not added. The result matches disputa when
        // the list includes this member.
        if (n == 0) return 1.0;
        double total = 0;
        for (Integer p : pontosEquipe) total += Math.max(0, p.intValue());
        double w = total > 0 ? Math.max(0, pontos) / total : 1.0 / n;
        return n * (d / n + (1.0 - d) * w);
    }

    /** Pontuação 0..100 somando os pilares: tempo (linear decrescente após o par), quedas, objetivos e perfeitos. */
    public static int notaPontos(DsEconomiaDef.Nota n, int tempo, int par, int quedas, int objetivosFalhos, int perfeitos) {
        double t;
        // At or under par, or with no par, the full time score is given. Example: par 600, tempo
        // 900 gives half the time score, and 1200 or more gives 0.
        if (par <= 0 || tempo <= par) t = n.tempo();
        else if (tempo >= 2 * par) t = 0;
        else t = n.tempo() * (2.0 * par - tempo) / par;
        // Penalty pillars floor at 0 and the perfect bonus is capped at n.perfeitos(). The sum is
        // clamped to 0..100 and then rounded.
        return (int) Math.round(Math.max(0, Math.min(100,
                t + Math.max(0, n.quedas() - n.porQueda() * Math.max(0, quedas))
                  + Math.max(0, n.objetivos() - n.porObjetivo() * Math.max(0, objetivosFalhos))
                  + Math.min(n.perfeitos(), n.porPerfeito() * Math.max(0, perfeitos)))));
    }

    /**
     * Medidor do baú: o baú atual (já rebaixado) e o progresso 0..1 dos pontos dentro da faixa
     * da letra obtida.
     */
    public record Medidor(DsBau bau, float progresso) {}

    public static Medidor medidor(DsEconomiaDef.Nota n, int pontos, int difDecadas) {
        String letra = n.letra(pontos);
        DsBau bau = DsBau.daNota(letra);
        for (int i = 0, k = Math.max(0, difDecadas); i < k; i++) bau = bau.abaixo();
        int lo;
        int hi;
        // Any letter other than S, A or B uses the band 0..b.
        switch (letra) {
            case "S" -> { lo = n.s(); hi = 100; }
            case "A" -> { lo = n.a(); hi = n.s(); }
            case "B" -> { lo = n.b(); hi = n.a(); }
            default -> { lo = 0; hi = n.b(); }
        }
        // An empty or inverted band counts as full. Example: A with a 70 and s 90 at 80 points
        // gives 0.5.
        float prog = hi <= lo ? 1f : Math.max(0f, Math.min(1f, (float) (pontos - lo) / (float) (hi - lo)));
        return new Medidor(bau, prog);
    }

    // ---------- Simulador ----------

    /**
     * Simulação v1/v2 por tier (Fenda) ou número de jogadores (Last Stand): duração de cada corrida,
     * corridas por hora, fator por corrida e razão do valor por hora v2/v1.
     */
    public record Simulacao(DsSistema sistema, int tier, int jogadores, double ttk,
                            double tV1 /*min*/, double tV2 /*min*/,
                            double corridasHoraV1, double corridasHoraV2,
                            double fatorPorCorrida, double razaoHora) {
        /** Linha de resumo para o comando de simulação. */
        public String linha() {
            return String.format(Locale.ROOT, "%s T%d P%d ttk=%.1f | v1 %.1f min (%.2f/h) | v2 %.1f min (%.2f/h) | fator %.3f | VE/h v2÷v1 %+.1f%%",
                    sistema.id(), tier, jogadores, ttk, tV1, corridasHoraV1, tV2, corridasHoraV2, fatorPorCorrida, (razaoHora - 1.0) * 100.0);
        }
    }

    // Minutos por corrida: Fenda por tier, Last Stand por número de jogadores.
    private static final double[] RIFT_T_V1 = {2.5, 5.0, 5.0, 3.5, 3.5, 4.25, 4.25, 4.25};
    private static final double[] RIFT_T_V2 = {5.5, 10.0, 10.0, 8.5, 8.5, 9.25, 9.25, 9.25};
    private static final double[] LS_T_V1 = {27.1, 19.5, 17.0, 16.2, 15.4};
    private static final double[] LS_T_V2 = {8.5, 7.3, 6.6, 6.1, 5.7};

    public static Simulacao simular(DsSistema sistema, int tier, int jogadores, double ttk, DsEconomiaDef eco) {
        DsEconomiaDef e = eco == null ? DsEconomiaDef.PADRAO : eco;
        // Clamped so the table lookups stay in range: tier 1..8, players 1..5.
        tier = Math.max(1, Math.min(8, tier));
        jogadores = Math.max(1, Math.min(5, jogadores));
        // A ttk of 0 or less leaves the times unscaled.
        double tt = ttk > 0 ? ttk / 3.0 : 1.0; // escala: referência ttk 3
        double tempoV1;
        double tempoV2;
        double ciclo;
        double cotaCorrida;
        if (sistema.rift()) {
            tempoV1 = RIFT_T_V1[tier - 1] * (ttk > 0 ? ttk / 4.0 : 1.0); // v1 da Fenda: referência ttk 4
            tempoV2 = RIFT_T_V2[tier - 1] * tt;
            ciclo = 15.0;
            cotaCorrida = e.rift().fatorAlvo(tier) + 0.01;
        } else {
            tempoV1 = LS_T_V1[jogadores - 1] * tt;
            tempoV2 = LS_T_V2[jogadores - 1] * tt;
            // The recharge is in seconds and the cadence is in minutes.
            ciclo = e.lastStand().recargaSegundos() / 60.0;
            cotaCorrida = e.lastStand().fatorConclusao();
        }
        double cadenciaV1 = tempoV1 + 15.0 + 0.5; // v1: ciclo fixo de 15 min em ambos os sistemas
        double cadenciaV2 = tempoV2 + ciclo + 0.5;
        double hV1 = 60.0 / cadenciaV1;
        double hV2 = 60.0 / cadenciaV2;
        // Example: Fenda tier 2, ttk 3 gives v1 3.75 + 15.5 = 19.25 min (3.12/h) and v2 10 + 15.5
        // = 25.5 min (2.35/h).
        return new Simulacao(sistema, tier, jogadores, ttk, tempoV1, tempoV2, hV1, hV2, cotaCorrida,
                cotaCorrida * hV2 / hV1);
    }
}
