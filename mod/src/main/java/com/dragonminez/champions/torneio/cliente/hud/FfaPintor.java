/*
 * Builds and paints the free-for-all scoreboard: decides which sides count as alive, sorts them
 * for display, formats each side's point text and fills an FfaLayout.Entrada for the layout step.
 * Drawing then reads the FfaLayout.Resultado computed from that entry, so the layout has to be
 * computed before desenhar or lista runs. Names and points are stored in side-index order, and
 * rows are painted in the order returned by ordem. The same alive test drives the sort, the alive
 * count, the point text and the row styling.
 */
package com.dragonminez.champions.torneio.cliente.hud;

import com.dragonminez.champions.torneio.cliente.desenho.ArteTorneio;
import com.dragonminez.champions.torneio.cliente.desenho.Cores;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;
import com.dragonminez.champions.torneio.comum.LadoVista;
import com.dragonminez.champions.torneio.comum.PartidaVista;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Pintura da partida FFA: relógio, rótulo de fase e a lista de lados,
 * ordenada por status e pontos.
 */
public final class FfaPintor {

    private FfaPintor() {
    }

    /**
     * A side with an empty ativos list counts as alive; otherwise it is alive as soon as any of
     * its flags is true.
     */
    public static boolean vivo(LadoVista l) {
        if (l.ativos().isEmpty()) {
            return true;
        }
        for (boolean ativo : l.ativos()) {
            if (ativo) {
                return true;
            }
        }
        return false;
    }

    /** Índices na ordem exibida: vivos primeiro e, dentro do grupo, maior pontuação primeiro. */
    public static int[] ordem(PartidaVista v) {
        List<Integer> l = new ArrayList<>();
        for (int i = 0; i < v.lados().size(); i++) {
            l.add(i);
        }
        // Sorts indices, not sides, so the result can index back into v.lados(). Example: A alive
        // with 3, B fallen with 5, C alive with 1 gives [0, 2, 1]. Equal status and points fall
        // back to a case-insensitive name comparison.
        l.sort((ia, ib) -> {
            LadoVista x = v.lados().get(ia);
            LadoVista y = v.lados().get(ib);
            boolean vx = vivo(x);
            boolean vy = vivo(y);
            if (vx != vy) {
                return vx ? -1 : 1; // vivos na frente
            }
            if (x.pontos() != y.pontos()) {
                return Integer.compare(y.pontos(), x.pontos()); // maior pontuação mais alto
            }
            return x.nome().compareToIgnoreCase(y.nome());
        });
        int[] r = new int[l.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = l.get(i);
        }
        return r;
    }

    public static int vivos(PartidaVista v) {
        int n = 0;
        for (LadoVista l : v.lados()) {
            if (vivo(l)) {
                n++;
            }
        }
        return n;
    }

    /** Pontos de uma linha: KOs enquanto vivo (vazio sem KOs), pontos depois de caído. */
    public static String pontos(Textos tx, LadoVista l) {
        if (vivo(l)) {
            // An alive side with 0 points gets an empty string, so its row shows no score until it
            // has a KO.
            return l.pontos() > 0 ? tx.t("torneio.ffa.kos_vivo", l.pontos()) : "";
        }
        return tx.t("torneio.ffa.pts", l.pontos());
    }

    public static String rotulo(Textos tx, PartidaVista v) {
        // Phases 0, 5 and 6 reuse the head-to-head label; every other phase shows the alive/total
        // count.
        return switch (v.fase()) {
            case 0, 5, 6 -> PlacarPintor.rotulo(tx, v);
            default -> tx.t("torneio.ffa.rotulo", vivos(v), v.lados().size());
        };
    }

    public static String titulo(Textos tx) {
        return tx.t("torneio.ffa.lista");
    }

    public static FfaLayout.Entrada entrada(Pincel p, Textos tx, PartidaVista v, int W, long agora, boolean compacto) {
        // Digits are replaced by '0' before measuring, so the reserved clock width comes from a
        // fixed digit pattern and not from the current time value. The scale is 1.25 when compact
        // and 1.5 otherwise.
        return entrada(p::largura,
                p.larguraTitulo(PlacarPintor.relogio(v, agora).replaceAll("[0-9]", "0"), compacto ? 1.25F : 1.5F),
                tx, v, W, compacto);
    }

    /** Montagem pura: métricas prontas, sem fonte. */
    public static FfaLayout.Entrada entrada(PlacarLayout.Medida L, int relogioW, Textos tx,
                                            PartidaVista v, int W, boolean compacto) {
        FfaLayout.Entrada e = new FfaLayout.Entrada();
        e.largura = L;
        e.W = W;
        e.compacto = compacto;
        e.relogioW = relogioW;
        e.rotulo = rotulo(tx, v);
        e.titulo = titulo(tx);
        // These arrays follow side index, not display order, and their length is the number of
        // sides.
        int n = v.lados().size();
        e.nomes = new String[n];
        e.pontos = new String[n];
        for (int i = 0; i < n; i++) {
            e.nomes[i] = v.lados().get(i).nome();
            e.pontos[i] = pontos(tx, v.lados().get(i));
        }
        return e;
    }

    public static void desenhar(Pincel p, Textos tx, FfaLayout.Resultado R, PartidaVista v, long agora) {
        desenhar(p, tx, R, v, agora, null);
    }

    public static void desenhar(Pincel p, Textos tx, FfaLayout.Resultado R, PartidaVista v, long agora, UUID seguido) {
        // Phase 5 switches the label to a different colour.
        boolean pausa = v.fase() == 5;
        PlacarPintor.relogioCaixa(p, R.relogio, v, agora, R.escalaRelogio);

        // Rótulo de fase, centrado em sua faixa.
        int[] lr = R.rotulo;
        // lr is read as x, y, width; the label is trimmed to the band width and centred at x +
        // width / 2.
        p.texto(p.caber(rotulo(tx, v).toUpperCase(Locale.ROOT), lr[2]),
                lr[0] + lr[2] / 2.0f, lr[1] + 1,
                pausa ? -1734016 : -7561812, true, 1);

        lista(p, tx, R, v, seguido);
    }

    public static void lista(Pincel p, Textos tx, FfaLayout.Resultado R, PartidaVista v) {
        lista(p, tx, R, v, null);
    }

    public static void lista(Pincel p, Textos tx, FfaLayout.Resultado R, PartidaVista v,
                             UUID seguido) {
        int[] b = R.lista;
        // listaFfa clears linhas when it finds no room for the list, so this early return also
        // covers a list that could not be placed.
        if (b == null || R.linhas.length == 0) {
            // Sem lista ou sem linhas: não pinte cabeçalho solto.
            return;
        }

        // Caixa da lista.
        p.plate(b[0], b[1], b[2], b[3], 4, Cores.alfa(-15721689, 0.92f));

        // Faixa de título com a contagem vivos/total à direita.
        int[] t = R.titulo;
        // A short accent bar at most 34 px wide. The title is trimmed to width - 34, which leaves
        // room for the right-aligned alive/total count.
        p.fill(t[0] + 4, t[1], t[0] + Math.min(t[2] - 4, 34), t[1] + 2, -1473444);
        p.texto(p.caber(titulo(tx).toUpperCase(Locale.ROOT), t[2] - 34),
                t[0] + 5, ArteTorneio.ty(t[1], t[3]) + 1, -1774093, true, 0);
        p.texto(vivos(v) + "/" + v.lados().size(),
                t[0] + t[2] - 5, ArteTorneio.ty(t[1], t[3]) + 1, -7156824, false, 2);

        int[] ord = ordem(v);
        int primeiroCaido = -1;
        // Bounded by both the sorted sides and the laid-out rows, so sides beyond the available
        // rows are not painted.
        for (int k = 0; k < ord.length && k < R.linhas.length; k++) {
            LadoVista l = v.lados().get(ord[k]);
            int[] r = R.linhas[k];
            boolean vivo = vivo(l);
            // meuLado is 1-based against the side index; 0 never matches, so a spectator never
            // gets the own-row highlight.
            boolean eu = v.meuLado() == ord[k] + 1;

            // The separator goes above the first fallen row only when alive rows sit above it.
            if (!vivo && primeiroCaido < 0) {
                primeiroCaido = k;
                if (k > 0) {
                    p.fill(r[0] + 2, r[1], r[0] + r[2] - 2, r[1] + 1, Cores.alfa(-14008752, 0.9f));
                }
            }
            if (eu) {
                p.plate(r[0], r[1], r[2], r[3], 2, -13751780);
                // The own-row ring is drawn more faintly once that side has fallen.
                p.anel(r[0], r[1], r[2], r[3], 2, Cores.alfa(-1325720, vivo ? 0.85f : 0.40f));
            } else if (seguido != null && l.jogadores().contains(seguido)) {
                // Selo suave para o alvo focado na espectação.
                p.plate(r[0], r[1], r[2], r[3], 2, -15590618);
                p.anel(r[0], r[1], r[2], r[3], 2, Cores.alfa(-7024670, 0.9f));
            }

            // Rosto do primeiro jogador do lado, ou um quadrado vazio.
            int s = 8;
            // Centres the 8 px face vertically in the row.
            int ry = r[1] + (r[3] - s) / 2;
            if (!l.jogadores().isEmpty()) {
                p.rosto(l.jogadores().get(0), r[0] + R.xRosto - 2, ry, s, !vivo);
            } else {
                p.fill(r[0] + R.xRosto - 2, ry, r[0] + R.xRosto - 2 + s, ry + s, -14011328);
            }

            // Nome (abreviado caso passe da coluna fixa).
            int ty = ArteTorneio.ty(r[1], r[3]);
            String n = p.caber(l.nome(), R.nomeW);
            int nx = r[0] + R.xNome - 2;
            p.texto(n, nx, ty, !vivo ? -10719618 : eu ? Cores.clarear(-1325720, 0.2f) : -1774093, false, 0);
            if (!vivo) {
                // A 1 px line through the middle of the row, as wide as the trimmed name, crosses
                // out a fallen side's name.
                p.fill(nx, r[1] + r[3] / 2, nx + p.largura(n), r[1] + r[3] / 2 + 1, Cores.alfa(-1734016, 0.55f));
            }

            // Pontos, alinhados à direita da linha.
            String pts = pontos(tx, l);
            // Alignment argument 2 right-aligns the text at xPontos, matching the count in the
            // title band.
            p.texto(pts, r[0] + R.xPontos - 2, ty, vivo ? -1473444 : -7561812, false, 2);
        }
    }
}
