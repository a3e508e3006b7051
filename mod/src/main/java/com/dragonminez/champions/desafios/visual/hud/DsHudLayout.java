package com.dragonminez.champions.desafios.visual.hud;

import com.dragonminez.champions.client.ChampionsCoreHudLayoutBridge;
import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.desafios.cliente.DsCliente;
import com.dragonminez.champions.desafios.cliente.DsEstado;
import com.dragonminez.champions.desafios.cliente.DsHud;
import com.dragonminez.champions.desafios.comum.DsFase;
import com.dragonminez.champions.desafios.visual.fx.DsJsonCue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * Layout da HUD de Desafios inscrito nas calhas da HUD do Champions: o topo vai
 * para uma faixa horizontal livre e as informações laterais (coluna direita e
 * grupo esquerdo) entram como slots comuns no {@link OverlayPacking}.
 */
public final class DsHudLayout {

    private DsHudLayout() {
    }
    /** Slot da coluna direita e do grupo esquerdo. */
    static final String COLUNA = "ds_coluna";
    static final String GRUPO = "ds_grupo";
    static final int TOPO_Y = 4;
    static final int MIN_W = 196;

    /** Com o layout legado ligado, nada é planejado aqui. */
    public static volatile boolean legado;
    private static OverlayPacking.Box topo;
    private static int colunaW;
    private static int grupoH;

    static OverlayPacking.Box topo() { return topo; }
    static OverlayPacking.Box coluna() { return ChampionsOverlayFrame.slot(COLUNA); }
    static OverlayPacking.Box grupo() { return ChampionsOverlayFrame.slot(GRUPO); }
    static int colunaW() { return colunaW; }

    /** Base da faixa do topo quando ela cruza os 182 px centrais da tela; 0 caso contrário. */
    public static int fundoTopo(int width) {
        // The central band is 182 px wide. At width 480 it spans x 149–331.
        OverlayPacking.Box faixa = topo;
        if (faixa == null || legado) {
            return 0;
        }
        int x0 = width / 2 - 91;
        int x1 = width / 2 + 91;
        return faixa.x() < x1 && faixa.x() + faixa.width() > x0
                ? faixa.y() + faixa.height() : 0;
    }

    /**
     * @param obst    retângulos já ocupados por outras HUDs
     * @param pedidos recebe os slots de coluna e grupo esquerdo
     * @return a faixa superior reservada, ou {@code null} se não houver faixa
     */
    public static OverlayPacking.Box planejar(int width, int height,
            List<OverlayPacking.Box> obst, List<OverlayPacking.Request> pedidos) {
        // topo is cleared first, so every early return leaves topo() null and fundoTopo returning
        // 0.
        topo = null;
        if (legado) {
            return null;
        }
        DsEstado estado = DsCliente.estado();
        if (estado == null || !estado.ativa() || DsCliente.cinematica()) {
            return null;
        }
        DsHud hud = DsCliente.hud();

        List<OverlayPacking.Box> ocupadas = new ArrayList<>(obst);
        for (OverlayPacking.Request foreign : pedidos) {
            // Foreign requests with priority 74 or more are treated as fixed obstacles at their
            // preferred box. The requests added here use 45 and 44.
            if (foreign.priority() >= 74) {
                ocupadas.add(foreign.preferred());
            }
        }
        boolean chefe = chefe(estado);
        // The boss panel is 34 or 46 px tall; the normal panel is 30 px, or 44 px with mutators.
        int alturaTopo = chefe ? 30 + (hud.chefeAberto() ? 16 : 4)
                : 26 + (estado.mutadores().isEmpty() ? 4 : 18);
        int desejada = Math.min(chefe ? 360 : 320, width - 16);
        topo = faixaLivre(width, height, desejada, Math.min(desejada, MIN_W), alturaTopo,
                ocupadas);
        // The column is at most 150 px wide, or a third of the screen if that is less.
        colunaW = Math.min(150, width / 3);
        int ch = alturaColuna(estado, hud, colunaW);
        if (ch > 0) {
            pedidos.add(new OverlayPacking.Request(COLUNA,
                    new OverlayPacking.Box(width - colunaW - 8,
                            Math.round(height * 0.30f), colunaW, ch),
                    45));
        }

        int party = Math.min(5, hud.membros().size());
        // At most 5 rows: 6 px plus 14 px per member, so 3 members give 48 px.
        grupoH = party == 0 ? 0 : 6 + party * 14;
        if (grupoH > 0) {
            pedidos.add(new OverlayPacking.Request(GRUPO,
                    new OverlayPacking.Box(8, Math.round(height * 0.35f), 118, grupoH),
                    44));
        }
        return topo;
    }

    /**
     * Y do anúncio: desce abaixo dos slots publicados que cruzam a faixa central
     * de 320 px, em até 8 tentativas.
     */
    static int anuncioY(int width, int baseY) {
        List<OverlayPacking.Box> ocupadas = new ArrayList<>(ChampionsCoreHudLayoutBridge.lastPlanAll());
        ocupadas.addAll(ChampionsCoreHudLayoutBridge.frameReservations());
        int x0 = width / 2 - 160;
        int x1 = width / 2 + 160;
        int y = baseY + 4;
        int h = 36;
        for (int i = 0; i < 8; i++) {
            int empurrada = -1;
            for (OverlayPacking.Box o : ocupadas) {
                // Boxes that end above baseY, lie outside the central 320 px, or miss the current
                // 36 px window are ignored. After 8 pushes the last y is returned even if it still
                // overlaps.
                if (o.y() + o.height() <= baseY || o.x() >= x1 || o.x() + o.width() <= x0
                        || o.y() >= y + h || o.y() + o.height() <= y) {
                    continue;
                }
                empurrada = Math.max(empurrada, o.y() + o.height() + 4);
            }
            if (empurrada < 0) {
                return y;
            }
            y = empurrada;
        }
        return y;
    }

    /** Painel de chefe: fase de chefe, ou tipo com chefe em fase de combate. */
    static boolean chefe(DsEstado estado) {
        // && binds tighter than ||, so temChefe is required in both cases.
        return estado.temChefe() && (estado.fase() == DsFase.CHEFE
                || estado.tipoAtual().temChefe() && estado.fase().emCombate());
    }

    static OverlayPacking.Box faixaLivre(int w, int h, int quer, int min, int alto, List<OverlayPacking.Box> obst) {
        var ocup = new ArrayList<int[]>();
        for (OverlayPacking.Box o : obst) {
            // Only obstacles touching the strip's rows count, with 4 px of margin below and on
            // each side.
            if (o.y() < TOPO_Y + alto && o.y() + o.height() + 4 > TOPO_Y) {
                ocup.add(new int[]{o.x() - 4, o.x() + o.width() + 4});
            }
        }
        ocup.sort((p, q) -> Integer.compare(p[0], q[0]));
        var livres = new ArrayList<int[]>();
        // Free gaps are collected between 6 px margins. Keeping the largest end seen so far
        // handles overlapping obstacles.
        int cur = 6;
        for (int[] o : ocup) {
            if (o[0] > cur) {
                livres.add(new int[]{cur, o[0]});
            }
            cur = Math.max(cur, o[1]);
        }
        if (w - 6 > cur) {
            livres.add(new int[]{cur, w - 6});
        }
        // Tenta largura preferida; se nenhuma janela livre couber, tenta mínima.
        for (int largura : new int[]{quer, min}) {
            OverlayPacking.Box melhor = null;
            int melhorD = Integer.MAX_VALUE;
            for (int[] l : livres) {
                if (l[1] - l[0] < largura) {
                    continue;
                }
                // The centred x is clamped into the gap, and the gap closest to the screen centre
                // wins. Example: w 480, width 320 and gap [100, 474] give x 100 and d 20.
                int x = Math.max(l[0], Math.min(l[1] - largura, (w - largura) / 2));
                int d = Math.abs((x + largura / 2) - w / 2);
                if (d < melhorD) {
                    melhorD = d;
                    melhor = new OverlayPacking.Box(x, TOPO_Y, largura, alto);
                }
            }
            if (melhor != null) {
                return melhor;
            }
        }
        // Fallback: pack normal (vai deslocar pra baixo).
        OverlayPacking.Box lugar = OverlayPacking.place(w, h,
                new OverlayPacking.Box((w - min) / 2, TOPO_Y, min, alto), obst);
        return lugar != null ? lugar : new OverlayPacking.Box((w - min) / 2, TOPO_Y, min, alto);
    }

    /** Altura da coluna direita: soma das partes visíveis, com 4 px entre elas. */
    static int alturaColuna(DsEstado estado, DsHud hud, int rw) {
        // Example: a one-line objective with a bar outside a rift gives 34 + 44 + 4 = 82.
        int h = 0;
        int n = 0;
        if (hud.objetivo() != null && !hud.objetivo().isEmpty()) {
            Component texto = DsJsonCue.texto(hud.objetivo(), hud.objetivoArgs());
            int nl = Math.min(2, DsPecas.fonte().m_92923_(texto, rw - 16).size());
            boolean temBarra = hud.temBarra() || hud.meta() > 0;
            h += 16 + nl * 10 + (temBarra ? 8 : 2);
            n++;
        }
        if (!estado.rift()) {
            h += 44;
            n++;
        }
        if (estado.rift() && hud.bau() != null) {
            h += 22;
            n++;
        }
        if (DsHudOverlay.powerupAtivo()) {
            h += 18;
            n++;
        }
        return n == 0 ? 0 : h + (n - 1) * 4;
    }
}
