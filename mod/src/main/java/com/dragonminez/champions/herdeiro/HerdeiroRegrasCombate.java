/*
 * Pure combat arithmetic for the Herdeiro skill trees: lookups map technique id strings to values
 * from the HerdeiroConfig sections, and formulas combine those values with PvP, boss and ruin
 * state, deferring shared formulas to HerdeiroRegras. The static methods keep no state. The nested
 * classes Taxa, Guarda, ContadorBroto and Escudo hold mutable per-caller state that the caller
 * must keep between calls and feed with its own clock in milliseconds.
 */
package com.dragonminez.champions.herdeiro;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public final class HerdeiroRegrasCombate {

    public static final double PO_HAKAI = 1.1;
    public static final double PO_TOQUE = 0.49;
    public static final double PO_DESINTEGRA = 0.30;
    public static final double PO_GENESE = 0.8;
    public static final double BROTO_ARMA = 0.12;

    private HerdeiroRegrasCombate() {}

    /**
     * Null or unrecognised ids give 0.0, and "d_desintegracao" and "d_cadeia" share one fraction.
     */
    public static double fimDoPo(String id) {
        if (id == null) return 0.0;
        return switch (id) {
            case "d_hakai" -> PO_HAKAI;
            case "d_toque" -> PO_TOQUE;
            case "d_desintegracao", "d_cadeia" -> PO_DESINTEGRA;
            case "c_genese" -> PO_GENESE;
            default -> 0.0;
        };
    }

    /**
     * True only for a positive miragemHp that reaches vidaFracao within 1e-9. For example,
     * vidaFracao 0.5 and miragemHp 0.4999999999 counts, while miragemHp 0 never does.
     */
    public static boolean derruba(double vidaFracao, double miragemHp) {
        return miragemHp > 0 && miragemHp >= vidaFracao - 1.0E-9;
    }

    /**
     * Returns 0 for a null node or one already at its last level (niveis 3, nivelAtual 3),
     * otherwise the price of level nivelAtual + 1.
     */
    public static int custoProximo(HerdeiroArvore.No no, int nivelAtual, HerdeiroConfig.Economia e) {
        return (no == null || nivelAtual >= no.niveis()) ? 0 : HerdeiroRegras.custo(no, nivelAtual + 1, e);
    }

    /**
     * Shifts destinoRelativo by the offset from pivo to fonte: pivo (0,0,0), fonte (10,64,5) and
     * destino (2,0,-1) give (12,64,4). All arrays need at least three entries.
     */
    public static double[] chegadaNaFormacao(double[] pivo, double[] fonte, double[] destinoRelativo) {
        return new double[]{
                fonte[0] + destinoRelativo[0] - pivo[0],
                fonte[1] + destinoRelativo[1] - pivo[1],
                fonte[2] + destinoRelativo[2] - pivo[2]
        };
    }

    /**
     * v is dereferenced before the id null check, so v must be non-null even when id is null.
     * Unknown ids give 0.0.
     */
    public static double recarga(String id, HerdeiroConfig.Valores v) {
        final HerdeiroConfig.Destruicao d = v.destruicao;
        final HerdeiroConfig.Anjo a = v.anjo;
        final HerdeiroConfig.Criacao c = v.criacao;
        if (id == null) return 0.0;
        return switch (id) {
            case "d_toque" -> d.toqueRecarga;
            case "d_cisao" -> d.cisaoRecarga;
            case "d_implosao" -> d.implosaoRecarga;
            case "d_negacao" -> d.negacaoRecarga;
            case "d_hakai" -> d.hakaiRecarga;
            case "a_hora" -> a.horaRecarga;
            case "a_semesforco" -> a.semEsforcoRecarga;
            case "a_volta" -> a.voltaRecarga;
            case "a_translado" -> a.transladoRecarga;
            case "a_compasso" -> a.campoRecarga;
            case "c_broto" -> c.brotoLuzRecarga;
            case "c_mao" -> c.maoRecarga;
            case "c_florada" -> c.floradaRecarga;
            case "c_arvore" -> c.arvoreRecarga;
            case "c_genese" -> c.geneseRecarga;
            default -> 0.0;
        };
    }

    public static double ki(String id, HerdeiroConfig.Valores v) {
        final HerdeiroConfig.Destruicao d = v.destruicao;
        final HerdeiroConfig.Anjo a = v.anjo;
        final HerdeiroConfig.Criacao c = v.criacao;
        if (id == null) return 0.0;
        return switch (id) {
            case "d_toque" -> d.toqueKi;
            case "d_cisao" -> d.cisaoKi;
            case "d_implosao" -> d.implosaoKi;
            case "d_negacao" -> d.negacaoKi;
            case "d_hakai" -> d.hakaiKi;
            case "a_hora" -> a.horaKi;
            case "a_semesforco" -> a.semEsforcoKi;
            case "a_volta" -> a.voltaKi;
            case "a_translado" -> a.transladoKi;
            case "a_compasso" -> a.campoKi;
            case "c_broto" -> c.brotoLuzKi;
            case "c_mao" -> c.maoKi;
            case "c_florada" -> c.floradaKi;
            case "c_arvore" -> c.arvoreKi;
            case "c_genese" -> c.geneseKi;
            default -> 0.0;
        };
    }

    /**
     * Unlike recarga and ki, "d_negacao" and "a_semesforco" have no case here and yield 0.0.
     */
    public static double preparo(String id, HerdeiroConfig.Valores v) {
        final HerdeiroConfig.Destruicao d = v.destruicao;
        final HerdeiroConfig.Anjo a = v.anjo;
        final HerdeiroConfig.Criacao c = v.criacao;
        if (id == null) return 0.0;
        return switch (id) {
            case "d_toque" -> d.toquePreparo;
            case "d_cisao" -> d.cisaoPreparo;
            case "d_implosao" -> d.implosaoPreparo;
            case "d_hakai" -> d.hakaiPreparo;
            case "a_hora" -> a.horaPreparo;
            case "a_volta" -> a.voltaPreparo;
            case "a_translado" -> a.transladoPreparo;
            case "a_compasso" -> a.campoPreparo;
            case "c_broto" -> c.brotoLuzPreparo;
            case "c_mao" -> c.maoPreparo;
            case "c_florada" -> c.floradaPreparo;
            case "c_arvore" -> c.arvorePreparo;
            case "c_genese" -> c.genesePreparo;
            default -> 0.0;
        };
    }

    /**
     * The result never exceeds vidaFracao - 1.0, so subtracting it cannot take vidaFracao below
     * 1.0. For example, vidaFracao 1.3 with cap 0.5 gives 0.3, and vidaFracao 0.9 gives 0.
     */
    public static double capChefe(double vidaFracao, double capFracao) {
        return (capFracao > 0 && vidaFracao > 1.0) ? Math.min(capFracao, vidaFracao - 1.0) : 0.0;
    }

    /**
     * Negative base clamps to 0, PvP scaling runs first, and the boss cap then applies to the
     * scaled value, so a boss at vidaFracao ≤ 1.0 takes 0.
     */
    public static double danoNoAlvo(double base, boolean pvp, boolean chefe,
                                    double vidaFracao, double alvoVida, HerdeiroConfig.Pvp p) {
        double d = Math.max(0.0, base);
        if (pvp) d = HerdeiroRegras.danoPvp(d, alvoVida, p);
        if (chefe) d = capChefe(vidaFracao, d);
        return d;
    }

    /**
     * Outside PvP, durations only clamp at 0, and PvP limits come from HerdeiroRegras.controlePvp.
     */
    public static double controle(double segundos, boolean pvp, HerdeiroConfig.Pvp p) {
        return pvp ? HerdeiroRegras.controlePvp(segundos, p) : Math.max(0.0, segundos);
    }

    public record Toque(int ruinasDepois, boolean estourou, boolean po,
                        double xKi, double fracaoChefe) {}

    /**
     * ruinaMax is treated as at least 1. A hit on a target already at max resets its ruins to 0: a
     * boss gets toqueChefeFracao, and others may disintegrate, in which case no estouro xKi is
     * given. Otherwise negative toqueRuinas counts as 0 and the total caps at max. For example,
     * max 5, 3 ruins and toqueRuinas 2 gives 5, and the next hit bursts.
     */
    public static Toque toque(int ruinasAntes, boolean chefe, boolean pvp, double vidaFracao, HerdeiroConfig.Destruicao d) {
        final int max = Math.max(1, d.ruinaMax);
        if (ruinasAntes >= max) {
            if (chefe) return new Toque(0, true, false, 0.0, d.toqueChefeFracao);
            final boolean desint = HerdeiroRegras.podeDesintegrar(false, pvp, vidaFracao, d.toqueDesintegraVida);
            return new Toque(0, true, desint, desint ? 0.0 : d.toqueEstouroXKi, 0.0);
        }
        return new Toque(Math.min(max, ruinasAntes + Math.max(0, d.toqueRuinas)), false, false, d.toqueGolpeXKi, 0.0);
    }

    /**
     * Sliding-window limiter whose deque holds accepted timestamps in call order. Pruning inspects
     * only the front, so agoraMs must not decrease between calls.
     */
    public static final class Taxa {

        private final ArrayDeque<Long> marcas = new ArrayDeque<>();

        /**
         * Refused attempts are not recorded, and max ≤ 0 refuses everything. With max 2 and window
         * 1000, attempts at 0 and 100 pass, 500 fails, and 1000 passes because 1000 - 0 ≥ 1000
         * expires the first mark.
         */
        public boolean tentar(long agoraMs, int max, long janelaMs) {
            while (!marcas.isEmpty() && agoraMs - marcas.peekFirst() >= janelaMs) marcas.removeFirst();
            if (marcas.size() >= Math.max(0, max)) return false;
            marcas.addLast(agoraMs);
            return true;
        }

        /**
         * Prunes expired marks just as tentar does, so reading the count also mutates the queue.
         */
        public int usadas(long agoraMs, long janelaMs) {
            while (!marcas.isEmpty() && agoraMs - marcas.peekFirst() >= janelaMs) marcas.removeFirst();
            return marcas.size();
        }
    }

    /**
     * Keeps free indices within alcance, sorted by distance. List.sort is stable, so ties keep
     * index order. A null ocupado means all entries are free; otherwise it must be at least as
     * long as distancias. Negative n gives an empty array.
     */
    public static int[] maisPerto(double[] distancias, int n, double alcance, boolean[] ocupado) {
        List<Integer> orden = new ArrayList<>();
        for (int i = 0; i < distancias.length; i++)
            if ((ocupado == null || !ocupado[i]) && distancias[i] <= alcance) orden.add(i);
        orden.sort((a, b) -> Double.compare(distancias[a], distancias[b]));
        int total = Math.min(Math.max(0, n), orden.size());
        int[] resultado = new int[total];
        for (int i = 0; i < total; i++) resultado[i] = orden.get(i);
        return resultado;
    }

    public static boolean cadeiaDesintegra(int ruinasAntes, double vidaFracao, boolean chefe,
                                           boolean pvp, int alvosNaCadeia, HerdeiroConfig.Destruicao d) {
        // Only targets already at max ruins can chain-disintegrate. The health floor is the larger
        // of the chain-size limit and cadeiaLimiarSemDesintegracao.
        if (ruinasAntes < Math.max(1, d.ruinaMax)) return false;
        double piso = Math.max(HerdeiroRegras.limiarDesintegracao(alvosNaCadeia, d), d.cadeiaLimiarSemDesintegracao);
        return HerdeiroRegras.podeDesintegrar(chefe, pvp, vidaFracao, piso);
    }

    /**
     * Wave-by-wave spread over at most implosaoCadeiaPulos waves, starting from targets at
     * ruinaMax. Each origin adds implosaoCadeiaRuinas, capped, to every unvisited target within
     * implosaoCadeiaRaio and records {origem, alvo, wave}. Targets that newly reach max seed the
     * next wave. With ruinaMax 3, ruins [3,2,0], 1 per edge and all in range: wave 1 gives (0,1,1)
     * and (0,2,1), and wave 2 gives (1,2,2). distancias must be n×n.
     */
    public static List<int[]> cadeiaArestas(int[] ruinasAntes, double[][] distancias, HerdeiroConfig.Destruicao d) {
        final int n = ruinasAntes.length;
        // The simulation writes ruin counts into this copy, leaving the caller's array unchanged.
        final int[] ru = ruinasAntes.clone();
        final boolean[] visto = new boolean[n];
        List<int[]> arestas = new ArrayList<>();
        List<Integer> ondaAtual = new ArrayList<>();
        for (int i = 0; i < n; i++) if (ru[i] >= d.ruinaMax) ondaAtual.add(i);
        for (int onda = 0; onda < Math.max(0, d.implosaoCadeiaPulos) && !ondaAtual.isEmpty(); onda++) {
            List<Integer> proxima = new ArrayList<>();
            for (Integer origem : ondaAtual) {
                if (visto[origem]) continue;
                // Only origins are marked as visited, so one target can receive edges from several
                // origins in the same wave.
                visto[origem] = true;
                for (int k = 0; k < n; k++) {
                    if (k == origem || visto[k]) continue;
                    if (distancias[origem][k] > d.implosaoCadeiaRaio) continue;
                    int antes = ru[k];
                    ru[k] = Math.min(d.ruinaMax, ru[k] + d.implosaoCadeiaRuinas);
                    arestas.add(new int[]{origem, k, onda + 1});
                    // A target joins the next wave only on the step that first takes it to max, so
                    // it expands once.
                    if (antes < d.ruinaMax && ru[k] >= d.ruinaMax) proxima.add(k);
                }
            }
            ondaAtual = proxima;
        }
        return arestas;
    }

    public static double implosaoChefe(int ruinasNoChefe, HerdeiroConfig.Destruicao d) {
        // Linear in ruins, with negative counts treated as 0; for example, 4 ruins at 0.05 each
        // give 0.2.
        return Math.max(0, ruinasNoChefe) * d.implosaoChefePorRuina;
    }

    public static boolean atravessou(double antes, double depois) {
        // A strict sign change between non-zero values: -0.5 to 0.2 is true, while 0 to 1 is
        // false.
        return antes != 0.0 && depois != 0.0 && Math.signum(antes) != Math.signum(depois);
    }

    /**
     * The third element of HerdeiroRegras.segmento is used as the parameter along a→b. The point
     * moves toward that line position in X and Z only, by k clamped to [0,1], with Y kept; k 0.5
     * moves it halfway.
     */
    public static double[] puxarParaLinha(double[] a, double[] b, double[] ponto, double k) {
        double t = HerdeiroRegras.segmento(a, b, ponto)[2];
        double cx = a[0] + (b[0] - a[0]) * t;
        double cz = a[2] + (b[2] - a[2]) * t;
        double kk = Math.max(0.0, Math.min(1.0, k));
        return new double[]{ponto[0] + (cx - ponto[0]) * kk, ponto[1], ponto[2] + (cz - ponto[2]) * kk};
    }

    public static void notaForcada(HerdeiroRegras.Compasso c, long agoraMs, HerdeiroConfig.Anjo a) {
        // decair is called while ultimoGanhoMs and ultimoAcertoMs still hold their previous
        // values.
        c.decair(agoraMs, a);
        c.ultimoGanhoMs = agoraMs;
        c.ultimoAcertoMs = agoraMs;
        c.notas++;
        // notasPorNivel below 1 is treated as 1. Every full set of notes resets the count and
        // raises nivel, capped at compassoMax.
        if (c.notas >= Math.max(1, a.notasPorNivel)) {
            c.notas = 0;
            c.nivel = Math.min(a.compassoMax, c.nivel + 1);
        }
    }

    /**
     * Holds back damage dealt by golpe until soltar. soltar does not reset guardado or golpes.
     */
    public static final class Guarda {
        public double guardado;
        public int golpes;
        public final boolean chefe;
        public final double fracaoChefe;

        public Guarda(boolean chefe, double fracaoChefe) {
            this.chefe = chefe;
            this.fracaoChefe = fracaoChefe;
        }

        /**
         * Zero, negative or NaN damage returns 0 and is not counted. A boss keeps fracaoChefe,
         * clamped to [0,1], and passes on the rest: fraction 0.25 on 40 keeps 10 and returns 30.
         * Non-bosses keep everything and return 0.
         */
        public double golpe(double dano) {
            if (!(dano > 0)) return 0.0;
            double fica = chefe ? dano * Math.max(0.0, Math.min(1.0, fracaoChefe)) : dano;
            guardado += fica;
            golpes++;
            return dano - fica;
        }

        public double soltar(double vidaMax) {
            return HerdeiroRegras.danoGuardadoSolto(guardado, vidaMax);
        }
    }

    public static double horaDuracao(boolean chefe, boolean pvp, boolean regida,
                                     HerdeiroConfig.Anjo a, HerdeiroConfig.Pvp p) {
        // The regida extra is added before controle applies the PvP limit to the total.
        double base = chefe ? a.horaChefeDuracao : a.horaCongela;
        if (regida) base += a.horaRegidaExtra;
        return controle(base, pvp, p);
    }

    public static double semEsforcoJanela(boolean pvp, boolean regida,
                                          HerdeiroConfig.Anjo a, HerdeiroConfig.Pvp p) {
        // In PvP only the base window is swapped, and the regida extra is added on top in both
        // modes.
        return (pvp ? p.semEsforcoJanela : a.semEsforcoJanela)
                + (regida ? a.semEsforcoRegidaExtra : 0.0);
    }

    public static double semEsforcoParado(boolean pvp, HerdeiroConfig.Anjo a, HerdeiroConfig.Pvp p) {
        return pvp ? p.semEsforcoParado : a.semEsforcoParado;
    }

    /**
     * Returns 0 when nothing fires, 1 when frMax reaches instanteLimiar, and 2 when health crosses
     * down through instanteVidaII on a non-boss at level ≥ 2. Case 1 is checked first. With
     * instanteVidaII 0.3, going from 0.35 to 0.3 gives 2.
     */
    public static int instanteDispara(double frMax, double frDepois, double frAntes,
                                      int nivelInstante, boolean chefe, HerdeiroConfig.Anjo a) {
        if (nivelInstante < 1) return 0;
        if (frMax >= a.instanteLimiar - 1.0E-9) return 1;
        if (nivelInstante >= 2 && !chefe
                && frAntes > a.instanteVidaII && frDepois <= a.instanteVidaII + 1.0E-9) return 2;
        return 0;
    }

    public static double instanteDuracao(int disparos, boolean pvp, HerdeiroConfig.Anjo a, HerdeiroConfig.Pvp p) {
        double dur = disparos >= 2 ? a.instanteDuracaoII : a.instanteDuracao;
        // PvP caps the chosen duration at p.instanteDuracao and never lengthens it.
        return pvp ? Math.min(dur, p.instanteDuracao) : dur;
    }

    public static double segundoRaio(int nivelInstante, HerdeiroConfig.Anjo a) {
        return nivelInstante >= 2 ? a.segundoRaioII : nivelInstante == 1 ? a.segundoRaio : 0.0;
    }

    public static boolean segundoSalva(int nivelInstante, double distanciaAoSelf, boolean chefe,
                                       boolean alvoCongelado, HerdeiroConfig.Anjo a) {
        // Requires level ≥ 1, a non-boss and a frozen target inside segundoRaio, which is 0.0
        // below level 1.
        return nivelInstante >= 1 && !chefe && alvoCongelado
                && distanciaAoSelf <= segundoRaio(nivelInstante, a);
    }

    public record Foto(long ms, String mundo, double x, double y, double z,
                       double vidaFracao, double vida, List<String> ruins) {}

    /**
     * Target time = agoraMs - round(seconds × 1000). The newest snapshot at or before it wins, and
     * if none is that old the oldest one is used. List order does not matter. With now 10000 and
     * 2.5 s, snapshots at 7000 and 8000 give 7000, and snapshots at only 8000 and 9000 give 8000.
     */
    public static Foto fotoDeHa(List<Foto> fila, long agoraMs, double segundosAtras) {
        if (fila == null || fila.isEmpty()) return null;
        long alvo = agoraMs - Math.round(segundosAtras * 1000.0);
        Foto melhor = null;
        for (Foto f : fila) {
            if (f.ms() <= alvo && (melhor == null || f.ms() > melhor.ms())) melhor = f;
        }
        if (melhor != null) return melhor;
        Foto maisAntiga = null;
        for (Foto f : fila) if (maisAntiga == null || f.ms() < maisAntiga.ms()) maisAntiga = f;
        return maisAntiga;
    }

    public static boolean voltaVale(double valorNaFoto, double valorAgora) {
        // Needs a rise of more than 1e-6 over the snapshot, so equal values do not qualify.
        return valorAgora > valorNaFoto + 1.0E-6;
    }

    /**
     * Splits total in proportion to weights, with negatives counted as 0: total 90 over [1,2,-1]
     * gives [30,60,0]. Returns all zeros when total ≤ 0 or the weights sum to 0 or NaN.
     */
    public static double[] repartir(double total, double[] dist) {
        double denom = 0.0;
        for (double d : dist) denom += Math.max(0.0, d);
        double[] resultado = new double[dist.length];
        if (!(total > 0 && denom > 0)) return resultado;
        for (int i = 0; i < resultado.length; i++) resultado[i] = total * Math.max(0.0, dist[i]) / denom;
        return resultado;
    }

    public static final class ContadorBroto {
        public int acertos;
        /**
         * A start far in the past lets the first hit clear any cooldown without the subtraction
         * overflowing.
         */
        public long ultimoMs = Long.MIN_VALUE / 4;

        public boolean acerto(long agoraMs, long icdMs, int exigido) {
            // Hits inside icdMs are ignored entirely: they are not counted and do not restart the
            // cooldown.
            if (agoraMs - ultimoMs < icdMs) return false;
            ultimoMs = agoraMs;
            acertos++;
            boolean brota = HerdeiroRegras.brotoDoGolpe(acertos, exigido);
            if (brota) acertos = 0;
            return brota;
        }
    }

    /**
     * Shield value lapses at ateMs. The public fields can also be set directly.
     */
    public static final class Escudo {
        public double valor;
        public long ateMs;
        public int nivel;

        public double valor(long agoraMs) {
            return agoraMs >= ateMs ? 0.0 : valor;
        }

        public boolean somar(double excesso, double vidaAtual, double vidaMax, double limiarFracao,
                             long agoraMs, double duracaoSegundos) {
            double atual = valor(agoraMs);
            double novoTotal = HerdeiroRegras.escudoDoExcesso(
                    excesso, vidaAtual, vidaMax, limiarFracao, atual);
            // Only a gain of more than 1e-9 over the current live value is stored. Each success
            // restarts the expiry from agoraMs.
            if (novoTotal <= atual + 1.0E-9) return false;
            valor = novoTotal;
            ateMs = agoraMs + Math.round(duracaoSegundos * 1000.0);
            return true;
        }

        public double absorver(double dano, long agoraMs) {
            // The first element of the result is returned and the second becomes the stored value.
            // An expired shield enters as 0.
            double[] r = HerdeiroRegras.absorver(dano, valor(agoraMs));
            valor = r[1];
            return r[0];
        }
    }

    public static double tetoEscudo(int nivelBroto, HerdeiroConfig.Criacao c) {
        return nivelBroto >= 2 ? c.vidaEscudoII : nivelBroto == 1 ? c.vidaEscudoI : 0.0;
    }

    public static int tirosAte(long desdeMs, long agoraMs, double intervaloSegundos) {
        // The interval is floored at 50 ms, and only whole intervals count: 0.4 s over 1000 ms
        // gives 2.
        long intervalo = Math.max(50L, Math.round(intervaloSegundos * 1000.0));
        if (agoraMs < desdeMs) return 0;
        return (int) ((agoraMs - desdeMs) / intervalo);
    }

    public static double porPasso(double porSegundo, long passoMs) {
        // Converts a per-second rate into the amount per step, so 4 per second at 250 ms gives
        // 1.0. Negative inputs count as 0.
        return Math.max(0.0, porSegundo) * Math.max(0, passoMs) / 1000.0;
    }

    public static double geneseFracao(boolean chefe, boolean frenesi,
                                      HerdeiroConfig.Criacao c) {
        return chefe ? 0.0 : (frenesi ? c.geneseDanoFenda : c.geneseDanoComum);
    }

    public static int florescer(boolean chefeVivo, boolean temFilhote) {
        // Returns 2 only when the boss is alive and there is a filhote.
        return (chefeVivo && temFilhote) ? 2 : 1;
    }

    public static double tutelaChefe(int ruinas, HerdeiroConfig.Destruicao d, HerdeiroConfig.Trindade t) {
        // The boss hakai fraction is scaled by tutelaFatorChefe, clamped to [0,1].
        return HerdeiroRegras.hakaiChefeFracao(ruinas, d) * Math.max(0.0, Math.min(1.0, t.tutelaFatorChefe));
    }

    public static double distSegmento3d(double[] a, double[] b, double[] p) {
        double dx = b[0] - a[0], dy = b[1] - a[1], dz = b[2] - a[2];
        double px = p[0] - a[0], py = p[1] - a[1], pz = p[2] - a[2];
        double len2 = dx * dx + dy * dy + dz * dz;
        // Projects p onto a→b with t clamped to [0,1]. A segment with length² below 1e-9 is
        // treated as point a. For a (0,0,0), b (10,0,0) and p (15,3,0), t is 1 and the distance is
        // √34 ≈ 5.83.
        double t = len2 < 1.0E-9 ? 0 : Math.max(0, Math.min(1, (px * dx + py * dy + pz * dz) / len2));
        double ex = a[0] + dx * t - p[0];
        double ey = a[1] + dy * t - p[1];
        double ez = a[2] + dz * t - p[2];
        return Math.sqrt(ex * ex + ey * ey + ez * ez);
    }

    /**
     * Unit direction from angles in degrees: yaw 0 and pitch 0 give (0,0,1), and positive pitch
     * points toward negative Y.
     */
    public static double[] olhar(double yawGraus, double pitchGraus) {
        double yaw = Math.toRadians(yawGraus), pitch = Math.toRadians(pitchGraus);
        return new double[]{
                -Math.sin(yaw) * Math.cos(pitch),
                -Math.sin(pitch),
                Math.cos(yaw) * Math.cos(pitch)
        };
    }
}
