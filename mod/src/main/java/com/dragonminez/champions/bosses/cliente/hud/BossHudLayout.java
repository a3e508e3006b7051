/*
 * Computes screen rectangles for the boss HUD widgets in a fixed order: the top bar, an optional
 * compact strip under it, the plate and the alert stacked downward from the top, then the strike,
 * the downed or spectate notice and the get-up prompt near the bottom. Each placed box is appended
 * both to the caller's occupied list and to a local obstacle list, so later widgets avoid earlier
 * ones and the caller sees the result. The side column and group panel are not placed here; they
 * are queued as packing requests in the shared request list. topo searches horizontal gaps band by
 * band, while baixo picks the nearest free Y.
 */
package com.dragonminez.champions.bosses.cliente.hud;

import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.client.hotbar.ChampionsHotbarLayout;

import java.util.ArrayList;
import java.util.List;

public final class BossHudLayout {
    /**
     * Preferred widget sizes in GUI pixels; every width passed to topo or baixo is first capped at
     * W minus 4*FOLGA, but never below 1.
     */
    public static final int BARRA_W = 360, BARRA_H = 34;
    public static final int PLACA_W = 320, PLACA_H = 26;
    public static final int ALERTA_W = 320, ALERTA_H = 36;
    public static final int GOLPE_W = 340, GOLPE_H = 62;
    public static final int COMPACTA_H = 20;
    public static final int PARTE_W = 150;
    public static final int GRUPO_W = 118;
    public static final int CAIDO_H = 76, ASSISTIR_H = 18, LEVANTAR_H = 35;

    /**
     * TOPO_Y is the starting Y for the bar, and for the plate when nothing is above it; ALERTA_Y
     * plays that role for the alert.
     */
    public static final int TOPO_Y = 4, ALERTA_Y = 6;
    public static final int MIN_W = 196, FOLGA = 4; // densidade mínima legível / vão entre boxes

    // distância a partir da base da tela para a posição preferida de cada widget inferior
    public static final int GOLPE_FUNDO = 102;
    public static final int CAIDO_FUNDO = 138;
    public static final int ASSISTIR_FUNDO = 110;

    /**
     * Ids under which the column and group panels are queued in the shared request list.
     */
    public static final String COLUNA = "bs_coluna", GRUPO = "bs_grupo", RESULTADO = "bs_resultado";

    // pedidos com prioridade a partir desta entram como obstáculos fixos
    static final int PRIORIDADE_FIXA = 74;

    // sem lugar livre, o golpe assume a posição padrão (golpeNoLugar)
    static volatile boolean golpePrioridade = true;

    public static void golpePrioridade(boolean golpePrioridade) {
        BossHudLayout.golpePrioridade = golpePrioridade;
    }

    /**
     * A width or height of zero or less means the widget is not wanted; outraPrincipal reserves
     * the bar's slot even when barra is false.
     */
    public record Demanda(boolean barra, boolean placa, boolean alerta, boolean golpe,
                          int caidoW, int assistirW, int levantarW, int parteH, int grupoH,
                          boolean outraPrincipal,
                          boolean compacta) {
        /**
         * Short form leaves outraPrincipal and compacta false.
         */
        public Demanda(boolean barra, boolean placa, boolean alerta, boolean golpe,
                int caidoW, int assistirW, int levantarW, int parteH, int grupoH) {
            this(barra, placa, alerta, golpe, caidoW, assistirW, levantarW, parteH, grupoH, false, false);
        }

        public boolean vazia() {
            return !barra && !placa && !alerta && !golpe && caidoW <= 0 && assistirW <= 0
                    && levantarW <= 0 && parteH <= 0 && grupoH <= 0 && !outraPrincipal && !compacta;
        }
    }

    /**
     * A box stays null when its widget was not requested or could not be placed; fundoTopo is the
     * lowest edge of the top stack, or 0 when that stack is empty.
     */
    public static final class Plano {
        public OverlayPacking.Box barra, placa, alerta, golpe,
                caido, assistir, levantar, compacta;
        public int fundoTopo;
    }

    /** Planeja as boxes do HUD de boss contra os obstáculos ocupados; coluna e grupo viram pedidos
     *  em {@code comuns}. */
    public static Plano planejar(int W, int H, List<OverlayPacking.Box> ocupados,
            List<OverlayPacking.Request> comuns, Demanda d) {
        Plano p = new Plano();
        // The copy lets fixed-priority requests act as obstacles for this plan only, without
        // entering the caller's occupied list.
        List<OverlayPacking.Box> obstaculos = new ArrayList<>(ocupados);

        for (OverlayPacking.Request req : comuns) {
            if (req.priority() >= PRIORIDADE_FIXA) obstaculos.add(req.preferred());
        }

        // Bottom edge of the lowest top-stack box so far; -1 means none yet, which makes the plate
        // and alert fall back to their own starting Y.
        int fundoBottom = -1;
        if (d.barra || d.outraPrincipal) {
            p.barra = topo(W, H, BARRA_W, BARRA_H, TOPO_Y, obstaculos);
            fundoBottom = fim(p.barra);
            fixar(p.barra, ocupados, obstaculos);
        }

        // faixa compacta logo abaixo da barra, só quando cabe sem sobrepor outra box
        if (d.compacta && p.barra != null) {
            // The strip sits 2 px under the bar at the bar's X and width; it must end at least 8
            // px above the screen bottom and overlap no obstacle except the bar itself, else it is
            // dropped and fundoBottom stays at the bar.
            OverlayPacking.Box barraPlanejada = p.barra;
            OverlayPacking.Box planejada = new OverlayPacking.Box(
                    barraPlanejada.x(), fundoBottom + 2, barraPlanejada.width(), COMPACTA_H);
            boolean cabe = fim(planejada) <= H - 8;
            for (OverlayPacking.Box box : obstaculos) {
                if (cabe && box != barraPlanejada && planejada.overlaps(box)) cabe = false;
            }
            if (cabe) {
                p.compacta = planejada;
                fundoBottom = fim(planejada);
                fixar(planejada, ocupados, obstaculos);
            }
        }
        if (d.placa) {
            // Stacks under whatever was placed above, with a FOLGA gap; for example, a bar at y 4
            // with height 34 gives fundoBottom 38, so the plate search starts at y 42.
            p.placa = topo(W, H, PLACA_W, PLACA_H, fundoBottom < 0 ? TOPO_Y : fundoBottom + FOLGA, obstaculos);
            fundoBottom = fim(p.placa);
            fixar(p.placa, ocupados, obstaculos);
        }
        if (d.alerta) {
            p.alerta = topo(W, H, ALERTA_W, ALERTA_H, fundoBottom < 0 ? ALERTA_Y : fundoBottom + FOLGA, obstaculos);
            fundoBottom = fim(p.alerta);
            fixar(p.alerta, ocupados, obstaculos);
        }
        // Clamped so callers never see the -1 sentinel.
        p.fundoTopo = Math.max(fundoBottom, 0);

        int golpeY = -1;
        if (d.golpe) {
            // For example, W 300 caps the width at 300 - 16 = 284.
            int largura = Math.min(GOLPE_W, Math.max(1, W - FOLGA * 4));
            p.golpe = baixo(W, H, largura, GOLPE_H, H - GOLPE_FUNDO, obstaculos);
            // golpeNoLugar ignores obstacles, so the fallback strike can overlap other boxes;
            // golpeY stays -1 when no strike is placed.
            if (p.golpe == null && golpePrioridade) p.golpe = golpeNoLugar(W, H);
            if (p.golpe != null) golpeY = p.golpe.y();
            fixar(p.golpe, ocupados, obstaculos);
        }
        // Downed and spectate notices are exclusive: the spectate one is considered only when
        // caidoW is 0 or less.
        if (d.caidoW > 0) {
            int largura = Math.min(d.caidoW, Math.max(1, W - FOLGA * 4));
            int altura = CAIDO_H;
            // com golpe presente, prefere ficar logo acima dele
            int preferredY = golpeY >= 0 ? golpeY - FOLGA - altura : H - CAIDO_FUNDO;
            // Example: with the strike at y 300, the preferred top is 300 - 4 - 76 = 220; without
            // a strike on a 480-high screen, it is 480 - 138 = 342.
            p.caido = baixo(W, H, largura, altura, preferredY, obstaculos);
            if (p.caido != null) fixar(p.caido, ocupados, obstaculos);
        } else if (d.assistirW > 0) {
            int largura = Math.min(d.assistirW, Math.max(1, W - FOLGA * 4));
            int altura = ASSISTIR_H;
            int preferredY = golpeY >= 0 ? golpeY - FOLGA - altura : H - ASSISTIR_FUNDO;
            p.assistir = baixo(W, H, largura, altura, preferredY, obstaculos);
            if (p.assistir != null) fixar(p.assistir, ocupados, obstaculos);
        }
        if (d.levantarW > 0) {
            int largura = Math.min(d.levantarW, Math.max(1, W - FOLGA * 4));
            // Preferred top is 22 px below the screen middle, for example 262 on a 480-high
            // screen.
            int preferred = H / 2 + 22;
            p.levantar = baixo(W, H, largura, LEVANTAR_H, preferred, obstaculos);
            fixar(p.levantar, ocupados, obstaculos);
        }

        // These are only queued, anchored at 30% and 35% of the height on the right and left
        // edges; because they are added after the fixed-priority scan and sit below
        // PRIORIDADE_FIXA, they are not obstacles for this plan.
        if (d.parteH > 0) {
            comuns.add(new OverlayPacking.Request(
                    COLUNA, new OverlayPacking.Box(W - PARTE_W - FOLGA * 2, Math.round(H * 0.30f), PARTE_W, d.parteH), 45));
        }
        if (d.grupoH > 0) {
            comuns.add(new OverlayPacking.Request(
                    GRUPO, new OverlayPacking.Box(FOLGA * 2, Math.round(H * 0.35f), GRUPO_W, d.grupoH), 44));
        }
        return p;
    }

    /** Posição padrão do golpe: centrado, na altura preferida acima da base. */
    public static OverlayPacking.Box golpeNoLugar(int W, int H) {
        int largura = Math.min(GOLPE_W, Math.max(1, W - FOLGA * 4));
        // Y is H - GOLPE_FUNDO unless the box would run past the bottom, and never negative; for
        // example, H 480 gives 378 and H 50 gives 0.
        int y = Math.max(0, Math.min(H - GOLPE_FUNDO, H - GOLPE_H));
        return new OverlayPacking.Box((W - largura) / 2, y, largura, GOLPE_H);
    }

    public static final float FAIXA_CENA_MAX = 0.16f;

    /** Golpe centrado logo acima da faixa de cena na base da tela. */
    public static OverlayPacking.Box golpeNaCena(int W, int H) {
        int largura = Math.min(GOLPE_W, Math.max(1, W - FOLGA * 4));
        // The scene band rounds up: H 480 gives 76.8, then 77, so the strike sits at 480 - 77 - 4
        // - 62 = 337.
        int cena = (int) Math.ceil(H * FAIXA_CENA_MAX);
        int y = Math.max(0, Math.min(H - cena - FOLGA - GOLPE_H, H - GOLPE_H));
        return new OverlayPacking.Box((W - largura) / 2, y, largura, GOLPE_H);
    }

    private static int fim(OverlayPacking.Box b) { return b.y() + b.height(); }

    /**
     * Records a placed box in both lists so the next widget treats it as taken; a null box is
     * ignored, so callers can pass an unplaced widget directly.
     */
    private static void fixar(OverlayPacking.Box box, List<OverlayPacking.Box> acumulado,
            List<OverlayPacking.Box> preferidos) {
        if (box == null) return;
        acumulado.add(box);
        preferidos.add(box);
    }

    /** Faixa no topo: desce a partir de {@code preferredY} até achar um trecho horizontal livre
     *  perto do centro; sem trecho, cai numa box central de largura mínima. */
    static OverlayPacking.Box topo(int W, int H, int prefW, int h, int preferredY,
            List<OverlayPacking.Box> obstaculos) {
        int w = Math.min(prefW, Math.max(1, W - FOLGA * 4));
        int centro = W / 2;
        int y = preferredY;
        // At most 12 bands are tried, so the downward search always ends.
        for (int guard = 0; guard < 12; guard++) {
            // The band would cross the 8 px bottom margin, so it is pinned there and the search
            // stops.
            if (y + h > H - 8) {
                y = Math.max(0, H - h - 8);
                break;
            }
            int abaixoCentro = -1;
            List<int[]> porFaixa = new ArrayList<>();
            for (OverlayPacking.Box o : obstaculos) {
                // Only obstacles whose vertical span, widened by FOLGA, meets the band are
                // counted; one straddling the center X forces the band below the lowest such
                // obstacle, because a centered widget could not avoid it.
                if (o.y() >= y + h + FOLGA || o.y() + o.height() + FOLGA <= y) continue;
                if (o.x() < centro && o.x() + o.width() > centro) abaixoCentro = Math.max(abaixoCentro, fim(o) + FOLGA);
                else porFaixa.add(new int[] { o.x() - FOLGA, o.x() + o.width() + FOLGA });
            }
            if (abaixoCentro >= 0) {
                y = abaixoCentro;
                continue;
            }

            // Sweeps the sorted, FOLGA-padded blocked spans from x FOLGA+2 to W-(FOLGA+2) and
            // keeps the gaps; for example, W 800 with one obstacle at x 100..300 gives free spans
            // 6..96 and 304..794.
            porFaixa.sort((a, b) -> Integer.compare(a[0], b[0]));
            List<int[]> livres = new ArrayList<>();
            int cursor = FOLGA + 2;
            for (int[] f : porFaixa) {
                if (f[0] > cursor) livres.add(new int[] { cursor, f[0] });
                cursor = Math.max(cursor, f[1]);
            }
            if (W - (FOLGA + 2) > cursor) livres.add(new int[] { cursor, W - (FOLGA + 2) });

            // In that example, a 320-wide plate lands at x 304, the spot nearest the center that
            // the right span allows.
            OverlayPacking.Box candidato = melhorTrecho(W, y, h, w, livres);
            if (candidato != null) return candidato;

            // When no gap fits, the band moves to just below the obstacle in it that ends first,
            // the smallest step that can free space.
            int baseDoBloqueio = Integer.MAX_VALUE;
            for (OverlayPacking.Box o : obstaculos) {
                if (o.y() >= y + h + FOLGA || fim(o) + FOLGA <= y) continue;
                baseDoBloqueio = Math.min(baseDoBloqueio, fim(o) + FOLGA);
            }
            if (baseDoBloqueio == Integer.MAX_VALUE || baseDoBloqueio + h > H - 8) break;
            y = baseDoBloqueio;
        }
        // This fallback ignores obstacles: a centered box at most MIN_W wide, kept above the
        // bottom margin.
        w = Math.min(w, MIN_W);
        return new OverlayPacking.Box((W - w) / 2,
                Math.min(y, Math.max(0, H - h - 8)), w, h);
    }

    /**
     * The first choice is a span that fits the full width, placed as close to centered as the span
     * allows and ranked by the distance of its middle from screen center; otherwise the widest
     * span of at least MIN_W is used at its own width, so the box comes out narrower than
     * requested; null when neither exists.
     */
    private static OverlayPacking.Box melhorTrecho(int W, int baseY, int h, int prefW, List<int[]> faixas) {
        int melhorDx = Integer.MAX_VALUE;
        OverlayPacking.Box melhor = null;
        for (int[] f : faixas) {
            if (f[1] - f[0] < prefW) continue;
            int x = Math.max(f[0], Math.min(f[1] - prefW, (W - prefW) / 2));
            OverlayPacking.Box b = new OverlayPacking.Box(x, baseY, prefW, h);
            int dx = Math.abs((x + prefW / 2) - W / 2);
            if (dx < melhorDx) {
                melhorDx = dx;
                melhor = b;
            }
        }
        if (melhor != null) return melhor;

        int[] maior = null;
        for (int[] f : faixas) {
            if (f[1] - f[0] < MIN_W) continue;
            if (maior == null || f[1] - f[0] > maior[1] - maior[0]) maior = f;
        }
        return maior == null ? null : new OverlayPacking.Box(maior[0], baseY, maior[1] - maior[0], h);
    }

    /** Box centrada na parte de baixo: escolhe o Y livre mais próximo de {@code preferredY}
     *  entre as bordas dos obstáculos; sem nenhum, delega ao packer. */
    static OverlayPacking.Box baixo(int W, int H, int prefW, int h, int preferredY,
                                            List<OverlayPacking.Box> obstaculos) {
        // The hotbar reservation and any box touching both the left edge and the screen bottom are
        // left out, so bottom widgets are placed without regard to them.
        OverlayPacking.Box hotbar = ChampionsHotbarLayout.reservation(W, H);
        List<OverlayPacking.Box> relevantes = new ArrayList<>();
        for (OverlayPacking.Box o : obstaculos) {
            if (o.equals(hotbar)) continue;
            // ignora boxes coladas no canto inferior esquerdo
            if (o.x() == 0 && fim(o) == H) continue;
            relevantes.add(o);
        }
        int x = (W - prefW) / 2;
        // Allowed tops run from 8 px below the screen top down to 36 px plus the widget height
        // above the bottom.
        int topo = FOLGA * 2, bottom = H - 36 - h;
        int melhorY = Integer.MIN_VALUE, melhorDx = Integer.MAX_VALUE;
        // Candidates are the clamped preferred Y plus, for each obstacle, the Y just above it and
        // just below it with a FOLGA gap; the free candidate nearest preferredY wins, and an
        // earlier one is kept on ties.
        List<Integer> candidatos = new ArrayList<>(List.of(Math.max(topo, Math.min(bottom, preferredY))));
        for (OverlayPacking.Box o : relevantes) {
            candidatos.add(o.y() - FOLGA - h);
            candidatos.add(fim(o) + FOLGA);
        }
        for (int candidatoY : candidatos) {
            if (candidatoY < topo || candidatoY > bottom) continue;
            OverlayPacking.Box b = new OverlayPacking.Box(x, candidatoY, prefW, h);
            boolean livre = true;
            for (OverlayPacking.Box o : relevantes) {
                if (b.overlaps(o)) {
                    livre = false;
                    break;
                }
            }
            if (livre && Math.abs(candidatoY - preferredY) < melhorDx) {
                melhorDx = Math.abs(candidatoY - preferredY);
                melhorY = candidatoY;
            }
        }
        // When no candidate is free, OverlayPacking.place receives the clamped preferred box and
        // the filtered obstacles.
        if (melhorY != Integer.MIN_VALUE) return new OverlayPacking.Box(x, melhorY, prefW, h);
        return OverlayPacking.place(W, H,
                new OverlayPacking.Box(x, Math.max(topo, Math.min(bottom, preferredY)), prefW, h), relevantes);
    }
}
