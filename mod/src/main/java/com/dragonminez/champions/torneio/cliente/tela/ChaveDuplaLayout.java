package com.dragonminez.champions.torneio.cliente.tela;

import com.dragonminez.champions.torneio.cliente.ChaveIndice;
import com.dragonminez.champions.torneio.comum.ConfrontoVista;
import com.dragonminez.champions.torneio.comum.EntradaVista;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Layout da chave dupla (metades superior e inferior alinhadas, final a direita). Funcao PURA:
 * (dados, area) -&gt; modo, viewport rolavel (ou abas), placas com caixas, faixas finas das rodadas
 * RECOLHIDAS e CINTURAO (anel do campeao, centrado na coluna final entre as duas metades).
 *
 * Modo:
 *  - TUDO: as duas metades juntas.
 *  - SUP:  so a metade superior.
 *  - INF:  so a metade inferior.
 *
 * Layout PURO sem imports MC — mede largura por funcao injetada. Testavel.
 */
public final class ChaveDuplaLayout {

    public static final int TUDO = 0, SUPERIOR = 1, INFERIOR = 2;
    // altura do rotulo de secao
    public static final int ROTULO_SECAO = 11;

    public static final class Entrada {
        public ChaveIndice chave;
        public int[] area = {0, 0, 480, 270};          // x, y, w, h bruto
        public int aba = SUPERIOR;                     // aba do overview quando em abas
        public boolean expandir;                       // nao tenta recolher as rodadas ja fechadas
        public int pwMin = 64;                          // largura minima da placa
        public boolean mundo;                          // visao de mundo: compacta nas duas regioes
        public int recolherSup = -1, recolherInf = -1; // rodadas recolhidas pedidas (visao de mundo)
        public boolean semReinicio;                     // some o reinicio
        /**
         * The default measure counts 6 px per character and 0 for null.
         */
        public ChaveLayout.Medida largura = s -> s == null ? 0 : s.length() * 6;
    }

    public static final class Resultado {
        public int modo, pw, gx, ph, gi, gm;           // gi = gap interno entre os dois lados, gm = gap
                                                       // entre confrontos, gx = gap entre colunas
        public int r0Sup, r0Inf;                       // primeira rodada de cada metade (recolhimento)
        public boolean abas;
        public int[] viewport;                         // x, y, w, h da area rolavel
        public int[] cabecalho;                        // x, y, w, h da faixa de cabecalho
        public int alturaConteudo;                     // altura total do conteudo
        public boolean rola;                           // conteudo passa do viewport
        /** rotulos (secoes, colunas, reinicio), ja com x,y no mundo de coordenadas do layout */
        public final Map<String, int[]> rotulos = new HashMap<>(); // chave -> x, y, w, h
        public int[] cinturao, legenda;                // x, y, w, h
        public int[] faixaSup, faixaInf;               // faixas finas de recolhimento (null ausente)
        /**
         * Only x and the two side tops are stored; width and height come from pw and ph, shared by
         * all plates.
         */
        final Map<Integer, int[]> placas = new HashMap<>();   // id -> x, yLado1, yLado2
        final Map<Integer, Byte> secaoDe = new HashMap<>();

        /** caixa da placa no lado pedido (1 = de cima, qualquer outro = de baixo) */
        public int[] placa(int id, int lado) {
            int[] p = placas.get(id);
            if (p == null) return null;
            // Any lado other than 1 reads side 2.
            return new int[]{p[0], lado == 1 ? p[1] : p[2], pw, ph};
        }

        public boolean visivel(int id) { return placas.containsKey(id); }

        /** centro vertical da placa do lado pedido */
        public float cy(int id, int lado) {
            int[] p = placas.get(id);
            if (p == null) return 0;
            return (lado == 1 ? p[1] : p[2]) + ph / 2f;
        }

        public float meio(int id) { return (cy(id, 1) + cy(id, 2)) / 2f; }

        public List<Integer> ids() { return new ArrayList<>(placas.keySet()); }

        /**
         * Caminho ORTOGONAL da saida do lado {@code lado} do confronto {@code id} ate a entrada
         * {@code ladoDestino} do confronto {@code destino}, em coordenadas do layout. O trecho vertical
         * fica no meio do gap antes do destino. {@code null} se algum dos dois nao esta no layout.
         */
        public float[][] caminho(int id, int lado, int destino, int ladoDestino) {
            int[] p = placa(id, lado);
            int[] q = placa(destino, ladoDestino);
            if (p == null || q == null) return null;
            boolean direita = q[0] > p[0];
            float x0 = direita ? p[0] + p[2] : p[0];
            float y0 = cy(id, lado);
            float x1 = direita ? q[0] : q[0] + q[2];
            float y1 = cy(destino, ladoDestino);
            // The vertical segment sits half a gap before the destination, on the side it is
            // approached from.
            float xm = direita ? x1 - gx / 2f : x1 + gx / 2f;
            // Under 2 px apart horizontally, a single straight segment is returned instead of the
            // elbow.
            if (Math.abs(x1 - x0) < 2f) return new float[][]{{x0, y0}, {x1, y1}};
            return new float[][]{{x0, y0}, {xm, y0}, {xm, y1}, {x1, y1}};
        }
    }

    private ChaveDuplaLayout() {}

    // (ph, gi, gm) da folga mais generosa para a mais apertada
    private static final int[][] FOLGAS = {
            {15, 12, 10}, {13, 11, 8}, {13, 3, 6}, {11, 2, 4}
    };

    public static Resultado calcular(Entrada e) {
        ChaveIndice c = e.chave;
        int U = rodadasDe(c, (byte) 0);
        int L = rodadasDe(c, (byte) 1);

        if (e.mundo) {
            // visao de mundo: as duas regioes juntas, com o recolhimento pedido. Tenta cada folga:
            // a primeira sem rolagem e centrada; se todas rolam, fica a ultima tentada.
            int rs = Math.max(0, Math.min(Math.max(0, U - 1), e.recolherSup));
            int ri = Math.max(0, Math.min(Math.max(0, L - 1), e.recolherInf));
            Resultado ultimo = null;
            for (int[] f : FOLGAS) {
                Resultado r = tentar(e, c, U, L, TUDO, rs, ri, f);
                if (r == null) break;
                if (!r.rola) return centrar(r);
                ultimo = r;
            }
            return ultimo;
        }

        int abertaSup = c.primeiraAberta((byte) 0);
        int abertaInf = c.primeiraAberta((byte) 1);
        // candidatos {modo, r0Sup, r0Inf}, do mais completo para o mais curto
        List<int[]> cand = new ArrayList<>();
        // Order matters: the first candidate that fits without scrolling wins, so fuller layouts
        // are preferred.
        cand.add(new int[]{0, 0, 0});                                               // tudo, sem recolher
        if (!e.expandir && (abertaSup > 0 || abertaInf > 0))
            cand.add(new int[]{0, abertaSup, abertaInf});                           // tudo, recolhendo as fechadas
        // The bottom tab is honoured only when that half has rounds; otherwise the top one is
        // shown.
        int aba = e.aba == INFERIOR && L > 0 ? INFERIOR : SUPERIOR;
        cand.add(new int[]{aba, 0, 0});
        if (!e.expandir) cand.add(new int[]{aba, aba == SUPERIOR ? abertaSup : 0, aba == INFERIOR ? abertaInf : 0});

        Resultado melhor = null;
        for (int[] k : cand) {
            for (int[] f : FOLGAS) {
                Resultado r = tentar(e, c, U, L, k[0], k[1], k[2], f);
                if (r == null) break;                       // largura inviavel: folgas menores idem
                if (!r.rola) return centrar(r);             // cabe no viewport: centra verticalmente
                // rola: guarda o mais baixo; empate de altura, vence o mais largo
                if (melhor == null || r.alturaConteudo < melhor.alturaConteudo
                        || (r.alturaConteudo == melhor.alturaConteudo && r.pw > melhor.pw)) melhor = r;
            }
        }
        if (melhor != null) return melhor;
        // nenhum candidato coube na largura: aba com as rodadas fechadas recolhidas, na folga minima
        Resultado r = tentar(e, c, U, L, aba, abertaSup, abertaInf, FOLGAS[FOLGAS.length - 1]);
        if (r != null) return r;
        // ultimo recurso: alarga a area e recolhe tudo menos a ultima rodada de cada metade
        Entrada f = new Entrada();
        f.largura = e.largura;
        f.chave = c;
        // The forced width fits at least four plates plus gaps. With pwMin=64 it is at least 336.
        f.area = new int[]{e.area[0], e.area[1], Math.max(e.area[2], 4 * (e.pwMin + 20)), e.area[3]};
        f.pwMin = e.pwMin;
        f.semReinicio = e.semReinicio;
        // Collapses everything but the last round of each half, the narrowest layout possible.
        return tentar(f, c, U, L, aba, Math.max(0, U - 1), Math.max(0, L - 1), FOLGAS[FOLGAS.length - 1]);
    }

    static int rodadasDe(ChaveIndice c, byte secao) {
        int r = 0;
        // Number of rounds is the highest section round plus one; an empty section gives 0.
        for (ConfrontoVista x : c.secao(secao)) r = Math.max(r, x.rodadaSecao() + 1);
        return r;
    }

    private static Resultado tentar(Entrada e, ChaveIndice c, int U, int L,
                                    int modo, int r0Sup, int r0Inf, int[] f) {
        int ax = e.area[0], ay = e.area[1], aw = e.area[2], ah = e.area[3];
        // em abas so a metade selecionada e desenhada; em TUDO, as duas
        boolean sup = modo != INFERIOR && U > 0, inf = modo != SUPERIOR && L > 0;
        int colSup = sup ? U - r0Sup : 0;
        int colInf = inf ? L - r0Inf : 0;
        int cols = Math.max(colSup, colInf);

        // faixa de recolhimento: so fora da visao de mundo e quando alguma metade tem rodadas recolhidas
        boolean faixa = !e.mundo && (sup && r0Sup > 0 || inf && r0Inf > 0);
        int gx = Math.max(8, Math.min(20, aw / 40));           // gap entre colunas
        // The collapse band is a 12 px strip plus one column gap.
        int fx = faixa ? 12 + gx : 0;                          // banda da faixa
        // Divides the width among cols columns plus the final column, after the collapse band and
        // the gaps. With aw=480, gx=12, no band and cols=3, pw is (480-36)/4 = 111.
        int pw = (aw - fx - cols * gx) / (cols + 1);
        // piso: TUDO fora da visao de mundo exige placa um pouco maior antes de aceitar
        int min = modo != TUDO || e.mundo ? e.pwMin : Math.max(e.pwMin, Math.min(76, e.pwMin + 12));
        // A null result depends only on width, never on the spacing row f, so callers stop trying
        // smaller spacings on null.
        if (pw < min) return null;
        // The cap is applied after the floor check, so it never causes a rejection.
        pw = Math.min(150, pw);                                   // sem placa gigante em area enorme

        Resultado R = new Resultado();
        R.modo = modo;
        R.abas = modo != TUDO;
        R.pw = pw;
        R.gx = gx;
        R.ph = f[0];
        R.gi = f[1];
        R.gm = f[2];
        R.r0Sup = sup ? r0Sup : 0;
        R.r0Inf = inf ? r0Inf : 0;

        int usado = fx + cols * (pw + gx) + pw;
        int x0 = ax + Math.max(0, (aw - usado) / 2) + fx;   // conteudo centrado na horizontal, apos a faixa
        R.cabecalho = new int[]{ax, ay, aw, 10};
        int respiro = e.mundo ? 1 : 3;
        int vy = ay + 10 + respiro;
        R.viewport = new int[]{ax, vy, aw, ah - 10 - respiro};

        int xf = x0 + cols * (pw + gx);
        int y = vy + (e.mundo ? 1 : 2);
        int topoSup = -1, fimSup = -1, topoInf = -1, fimInf = -1;  // banda das metades (centra o bloco final)

        if (sup) {
            if (inf) {         // rotulo de secao so quando as duas metades aparecem
                R.rotulos.put("secao.sup", new int[]{x0, y, Math.max(pw, cols * (pw + gx) - gx), ROTULO_SECAO});
                y += ROTULO_SECAO + 2;
            }
            topoSup = y;
            y = secao(R, c, (byte) 0, r0Sup, U, cols, x0, y, true);
            fimSup = y;
            for (int r = r0Sup; r < U; r++)
                R.rotulos.put("col.sup." + r,
                        new int[]{colunaX(R, x0, r - r0Sup, U - r0Sup, cols), R.cabecalho[1], pw, 10});
            if (faixa && r0Sup > 0)
                R.faixaSup = new int[]{x0 - fx, topoSup, 12, Math.max(R.ph, fimSup - topoSup)};
            y += e.mundo ? 3 : 8;
        }
        if (inf) {
            R.rotulos.put("secao.inf", new int[]{x0, y, Math.max(pw, cols * (pw + gx) - gx), ROTULO_SECAO});
            y += ROTULO_SECAO + 2;
            if (!sup)       // inferior sozinha leva os rotulos de coluna
                for (int r = r0Inf; r < L; r++)
                    R.rotulos.put("col.inf." + r,
                            new int[]{colunaX(R, x0, r - r0Inf, L - r0Inf, cols), R.cabecalho[1], pw, 10});
            topoInf = y;
            y = secao(R, c, (byte) 1, r0Inf, L, cols, x0, y, false);
            fimInf = y;
            if (faixa && r0Inf > 0)
                R.faixaInf = new int[]{x0 - fx, topoInf, 12, Math.max(R.ph, fimInf - topoInf)};
        }

        // Cinturao: quadrado centrado na coluna final, com lado proporcional a largura da placa
        int cint = Math.max(e.mundo ? 18 : 22, Math.min(e.mundo ? 26 : 56, Math.round(pw * 0.42f)));
        R.rotulos.put("col.final", new int[]{xf, R.cabecalho[1], pw, 10});
        float meio;
        // With both halves the final block centres on the gap between them. Otherwise the -1
        // bounds of the absent half lose to the drawn half in max.
        if (sup && inf) meio = (fimSup + topoInf) / 2f;
        else meio = (Math.max(topoSup, topoInf) + Math.max(fimSup, fimInf)) / 2f;
        int gf = e.mundo ? R.gi + 2 : 13;   // gap interno da coluna final

        // bloco final: cinturao + legenda + final (+ rotulo e confronto de reinicio, se houver)
        int blocoAlt = cint + 2 + 10 + 4 + 2 * R.ph + gf;
        List<ConfrontoVista> finais = c.secao((byte) 2);
        java.util.List<ConfrontoVista> reinicio = new java.util.ArrayList<>();
        if (!e.semReinicio) for (ConfrontoVista r : c.secao((byte) 3))
            if (!dispensado(r)) reinicio.add(r);
        if (!reinicio.isEmpty()) blocoAlt += 16 + 2 * R.ph + gf;
        // mundo: se o bloco final nao cabe no viewport, some o cinturao
        if (e.mundo && blocoAlt > R.viewport[3] - 4) { blocoAlt -= cint + 2; cint = 0; }
        // The block never starts above the top of the viewport, even when the halves are short.
        int tf = Math.max(vy + 2, Math.round(meio - blocoAlt / 2f));   // bloco centrado entre as metades
        R.cinturao = new int[]{xf + (pw - cint) / 2, tf, cint, cint};
        R.legenda = new int[]{xf, tf + cint + 2, pw, 10};
        int yf = tf + cint + 2 + 10 + 4;
        for (ConfrontoVista g : finais) {
            R.placas.put(g.id(), new int[]{xf, yf, yf + R.ph + gf});
            R.secaoDe.put(g.id(), (byte) 2);
        }
        int fimFinal = yf + 2 * R.ph + gf;

        if (!reinicio.isEmpty()) {
            // rotulo proprio e o confronto de reinicio logo abaixo da final
            int yr = fimFinal + 6;
            R.rotulos.put("reinicio", new int[]{xf, yr, pw, 10});
            yr += 10;
            for (ConfrontoVista r : reinicio) {
                R.placas.put(r.id(), new int[]{xf, yr, yr + R.ph + gf});
                R.secaoDe.put(r.id(), (byte) 3);
            }
            fimFinal = yr + 2 * R.ph + gf;
        }

        int fim = Math.max(Math.max(fimSup, fimInf), fimFinal)
                + 2;
        R.alturaConteudo = fim - vy;
        R.rola = R.alturaConteudo > R.viewport[3];
        return R;
    }

    /** x absoluto da coluna {@code k} (0-based dentro da metade, de {@code n} colunas): a metade com
     *  {@code cols} colunas ocupa os slots canonicos; metades menores se espalham pela mesma largura,
     *  com a ultima coluna alinhada a ultima coluna canonica. */
    private static int colunaX(Resultado R, int x0, int k, int n, int cols) {
        if (n == cols) return x0 + k * (R.pw + R.gx);
        // A single column sits in the final canonical slot, not at the left.
        if (n <= 1) return x0 + Math.max(0, cols - 1) * (R.pw + R.gx);
        // Spreads a shorter half across the same width, so its last column lands on the last
        // canonical column. With cols=4, n=3 and a step of 112, columns fall at 0, 168 and 336.
        return x0 + Math.round((float) (k * (cols - 1) * (R.pw + R.gx)) / (n - 1));
    }

    /** posiciona uma metade da chave dupla: cada confronto fica no meio dos que o alimentam, depois
     *  empurra para baixo o que se sobrepuser. Devolve o y final da metade. */
    private static int secao(Resultado R, ChaveIndice c, byte secao, int r0, int nRodadas,
                             int cols, int x0, int y, boolean superior) {
        List<ConfrontoVista> todos = c.secao(secao);
        Map<Integer, List<ConfrontoVista>> porRodada = new HashMap<>();
        for (ConfrontoVista x : todos) porRodada.computeIfAbsent(x.rodadaSecao(), k -> new ArrayList<>()).add(x);
        // Vertical step per match slot: both sides, the inner gap and the gap to the next match.
        // With (15,12,10) it is 52, so four slots give 4*52-10 = 198, without a trailing gap.
        int passo = 2 * R.ph + R.gi + R.gm;
        // An empty first round still reserves one slot, so a half never gets zero height.
        int n0 = Math.max(1, porRodada.getOrDefault(r0, List.of()).size());
        int maior = n0;
        for (int r = r0; r < nRodadas; r++)
            maior = Math.max(maior, porRodada.getOrDefault(r, List.of()).size());
        int altura = maior * passo - R.gm;

        Map<Integer, Float> meio = new HashMap<>();
        // Rounds must go in increasing order because a later match is centred on the stored
        // centres of earlier ones.
        for (int r = r0; r < nRodadas; r++) {       // rodadas em ordem: as anteriores definem os meios
            List<ConfrontoVista> rod = porRodada.getOrDefault(r, List.of());
            int x = colunaX(R, x0, r - r0, nRodadas - r0, cols);
            for (int k = 0; k < rod.size(); k++) {
                ConfrontoVista m = rod.get(k);
                List<Float> alim = new ArrayList<>();
                if (r > r0)       // centro = media dos confrontos que alimentam este, ja posicionados
                    for (ConfrontoVista o : todos)
                        if (o.destinoVencedor() == m.id() && meio.containsKey(o.id()))
                            alim.add(meio.get(o.id()));
                float centro;
                if (!alim.isEmpty()) {
                    float s = 0;
                    for (float v : alim) s += v;
                    centro = s / alim.size();
                } else {
                    // Used for the first shown round, or when no feeder is positioned. The height
                    // is split evenly; rod is never empty here.
                    float fatia = (float) altura / rod.size();
                    centro = y + fatia * k + fatia / 2f;
                }
                // Places side 1 so the gap gi between the two sides is centred on the computed
                // centre. With centro=26, gi=12 and ph=15, side 1 starts at 5 and side 2 at 32, so
                // the pair spans 5..47 around 26.
                int yA = Math.round(centro - R.gi / 2f - R.ph);
                R.placas.put(m.id(), new int[]{x, yA, yA + R.ph + R.gi});
                R.secaoDe.put(m.id(), secao);
                meio.put(m.id(), centro);
            }
        }
        // sobreposicao dentro da rodada: empurra para baixo, nunca para cima
        for (int r = r0; r < nRodadas; r++) {
            List<ConfrontoVista> rod = porRodada.getOrDefault(r, new ArrayList<>());
            // Sorting by current y lets a single downward pass push each match below the one above
            // it. Matches only ever move down, and each must start at least gm below the previous
            // side 2.
            rod.sort(Comparator.comparingInt(a -> R.placas.get(a.id())[1]));
            int minimo = y;
            for (ConfrontoVista m : rod) {
                int[] p = R.placas.get(m.id());
                if (p[1] < minimo) {
                    int d = minimo - p[1];
                    p[1] += d;
                    p[2] += d;
                }
                minimo = p[2] + R.ph + R.gm;
            }
        }
        // After pushing, the half may end below y+altura, so the real bottom is taken from the
        // plates.
        int fim = y + altura;   // o empurrao pode passar da altura canonica
        for (ConfrontoVista m : todos) {
            int[] p = R.placas.get(m.id());
            if (p != null) fim = Math.max(fim, p[2] + R.ph);
        }
        return fim;
    }

    /** desloca o conteudo para centraliza-lo no viewport quando ele cabe: cada caixa, rotulo e faixa
     *  recebe o mesmo offset vertical. */
    private static Resultado centrar(Resultado r) {
        // Only positive slack shifts content; everything but the viewport moves by half the slack.
        // The offset is added to alturaConteudo.
        int off = Math.max(0, (r.viewport[3] - r.alturaConteudo) / 2);
        if (off <= 0) return r;
        r.cabecalho = new int[]{r.cabecalho[0], r.cabecalho[1] + off, r.cabecalho[2], r.cabecalho[3]};
        for (int[] p : r.placas.values()) {
            p[1] += off;
            p[2] += off;
        }
        for (int[] b : r.rotulos.values()) b[1] += off;
        for (int[] b : new int[][]{r.cinturao, r.legenda, r.faixaSup, r.faixaInf})
            if (b != null) b[1] += off;
        r.alturaConteudo += off;
        return r;
    }

    /** lado (1 ou 2) em que o vencedor (ou perdedor) de {@code origem} entra em {@code destino}. */
    public static int ladoNoDestino(ChaveIndice c, ConfrontoVista origem, ConfrontoVista destino, boolean perdedor) {
        // A missing origin or destination defaults to side 1.
        if (destino == null || origem == null) return 1;
        EntradaVista e = perdedor ? ChaveIndice.derrotado(origem) : ChaveIndice.vencedor(origem);
        int l = ChaveIndice.ladoDe(destino, e);
        if (l != 0) return l;
        // final -> reinicio: o vencedor da final mantem seu lado
        if (destino.secao() == 3 && origem.secao() == 2) {
            int v = origem.vencedor();
            // A decided final keeps each player on the side they won or lost from, with 3-v giving
            // the other side. An undecided final sends the winner to 1 and the loser to 2.
            return v == 0 ? (perdedor ? 2 : 1) : (perdedor ? 3 - v : v);
        }
        // Winners from outside section 1 enter side 1; losers and section-1 winners enter side 2.
        if (destino.secao() == 2 || destino.secao() == 3) return !perdedor && origem.secao() != 1 ? 1 : 2;
        // demais: ordena quem alimenta o destino e decide pela posicao da origem
        List<ConfrontoVista> vencem = new ArrayList<>();
        List<ConfrontoVista> perdem = new ArrayList<>();
        if (c.vista != null) {
            for (ConfrontoVista o : c.vista.confrontos()) {
                if (o.destinoVencedor() == destino.id()) vencem.add(o);
                if (o.destinoPerdedor() == destino.id()) perdem.add(o);
            }
        }
        Comparator<ConfrontoVista> ordem = (a, b) -> a.secao() != b.secao() ? Byte.compare(a.secao(), b.secao())
                : a.rodadaSecao() != b.rodadaSecao() ? Integer.compare(a.rodadaSecao(), b.rodadaSecao())
                : Integer.compare(a.indice(), b.indice());
        vencem.sort(ordem);
        perdem.sort(ordem);
        // A loser enters side 1 only when no winners feed the destination and at least two losers
        // do, and it sorts first or is not in that list (indexOf -1).
        if (perdedor) return vencem.isEmpty() && perdem.size() >= 2 && perdem.indexOf(origem) <= 0 ? 1 : 2;
        // With two or more winning feeders, the first in section, round, index order takes side 1.
        if (vencem.size() >= 2) return vencem.indexOf(origem) <= 0 ? 1 : 2;
        return 1;
    }

    /** confronto de reinicio encerrado sem vencedor (nao sera disputado) */
    public static boolean dispensado(ConfrontoVista c) {
        // Only section-3 matches in state 3 without a winner are dismissed.
        return c != null && c.secao() == 3 && c.estado() == 3 && c.vencedor() == 0;
    }

    /** o reinicio esta (ou vai estar) em disputa */
    public static boolean reinicioEmJogo(ChaveIndice c) {
        for (ConfrontoVista r : c.secao((byte) 3)) {
            // The first dismissed rematch ends the check as false. A pending one (state 0, no
            // winner) is skipped; any other state counts as in play.
            if (dispensado(r)) return false;
            if (r.estado() == 0 && r.vencedor() == 0) continue;
            return true;
        }
        // final vencida pelo lado 2 leva ao reinicio
        for (ConfrontoVista g : c.secao((byte) 2))
            if (g.vencedor() == 2) return true;
        return false;
    }
}
