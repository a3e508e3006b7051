/*
 * Lays out the realities HUD top-down through one Lugar. Each piece is measured by HudPintor, its
 * box comes from HudLayout, Lugar grants or refuses it, and a granted piece is painted at once. A
 * running y and centre cx carry downward from the top band through the boss card and the notices.
 * The rule plate anchors to the final top box, so the top must be resolved first. Refused pieces
 * fall back to mini or compact sizes, and a piece that fits nowhere is skipped.
 */
package com.dragonminez.champions.realidades.cliente.hud;

import com.dragonminez.champions.client.EventoHudLugar;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.realidades.cliente.tela.base.PincelRl;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;

/**
 * Posiciona o HUD das realidades: {@link #subida} mede cada peça, pede o lugar ao
 * {@link Lugar} e desenha onde couber; quem não cabe tenta a versão mini.
 */
public final class HudArranjo {

    /** Reserva o lugar de uma peça; {@code null} = não coube. */
    public interface Lugar {
        /**
         * The key names the variant being tried, so a fallback asks under its own key. Priority
         * and anchoring travel with the request: the top asks at 80, the boss and notices at 60,
         * and the anchored pieces at 0.
         */
        OverlayPacking.Box por(String chave, HudLayout.Caixa caixa, EventoHudLugar.Direcao direcao, int prioridade,
                               boolean ancorado);
    }

    private HudArranjo() {
    }

    /** Topo, chefe, avisos, regra, protótipos e parceiros, nessa ordem. */
    public static void subida(PincelRl rl, Textos t, HudEstado s, int largura, int altura, long agora, Lugar lugar) {
        // Null when there is no rule plate; its width then counts as 0 in the top box.
        int[] tRegra = HudPintor.tamRegra(rl, t, s);
        int[] faixa = HudPintor.tamTopo(rl, t, s);
        HudLayout.Caixa caixaTopo = HudLayout.topo(largura, altura, faixa[0], faixa[1],
                tRegra == null ? 0 : tRegra[0]);
        OverlayPacking.Box topo = lugar.por("realidades_topo", caixaTopo, EventoHudLugar.Direcao.DESCE, 80, false);
        // y and cx start from the preferred top box even if it is refused, so the later pieces
        // still stack below where the top would be.
        int y = caixaTopo.fundo();
        float cx = caixaTopo.centro();
        boolean mini = false;
        boolean reduzida = true;
        // Tamanho preferido, depois minguante: a tela estreita reduz o topo sem expulsá-lo.
        if (topo == null) {
            // The first pass asks for the reduced mini top, the second for the other mini form;
            // the loop stops as soon as one fits. Mini boxes pass 0 as the rule width.
            for (int g = 0; g < 2 && topo == null; g++) {
                reduzida = g == 0;
                int[] faixaMini = HudPintor.tamTopoMini(rl, t, s, reduzida);
                topo = lugar.por("realidades_topo_mini", HudLayout.topo(largura, altura, faixaMini[0], faixaMini[1], 0),
                        EventoHudLugar.Direcao.DESCE, 80, false);
            }
            // mini is true only when a mini variant was granted, which picks topoMini at paint
            // time.
            mini = topo != null;
        }
        if (topo != null) {
            if (mini) {
                HudPintor.topoMini(rl, t, s, topo.x(), topo.y(), reduzida);
            } else {
                HudPintor.topo(rl, t, s, topo.x(), topo.y());
            }
            // The top box is replaced by the granted box, so the rule plate and the stack below
            // follow where the top really landed.
            caixaTopo = new HudLayout.Caixa(topo.x(), topo.y(), topo.width(), topo.height());
            y = caixaTopo.fundo();
            cx = caixaTopo.centro();
        }
        int[] tChefe = HudPintor.tamChefe(rl, t, s);
        if (tChefe != null) {
            OverlayPacking.Box chefe = lugar.por("realidades_chefe",
                    HudLayout.aviso(largura, altura, tChefe[0], tChefe[1], y, s.placaRegra, cx),
                    EventoHudLugar.Direcao.DESCE, 60, false);
            // y advances only when the boss card was placed; a refused card leaves no gap.
            if (chefe != null) {
                HudPintor.chefe(rl, t, s, chefe.x(), chefe.y());
                y = chefe.y() + chefe.height();
            }
        }
        // Um card por aviso, em empilhamento contínuo: quem não cabe mingua em vez
        // de desaparecer.
        boolean temRegra = s.placaRegra;
        for (int i = 0; i < s.avisos.size(); i++) {
            HudAvisos.Aviso av = s.avisos.get(i);
            int[] tA = HudPintor.tamAviso(rl, t, av, agora);
            if (tA == null) continue;
            // Each notice has its own key by index and stacks from the current y, centred on cx.
            OverlayPacking.Box escolhida = lugar.por("realidades_aviso_" + i,
                    HudLayout.aviso(largura, altura, tA[0], tA[1], y, temRegra, cx),
                    EventoHudLugar.Direcao.DESCE, 60, false);
            boolean mingua = false;
            if (escolhida == null) {
                int[] tM = HudPintor.tamAvisoMini(rl, t, av, agora);
                escolhida = lugar.por("realidades_aviso_mini_" + i,
                        HudLayout.aviso(largura, altura, tM[0], tM[1], y, temRegra, cx),
                        EventoHudLugar.Direcao.DESCE, 60, false);
                // mingua marks that the mini form was granted, so the matching painter runs.
                mingua = escolhida != null;
            }
            if (escolhida != null) {
                if (mingua) HudPintor.avisoMini(rl, t, av, escolhida.x(), escolhida.y(), agora, s.reduzido);
                else HudPintor.aviso(rl, t, av, escolhida.x(), escolhida.y(), agora, s.reduzido);
                y = escolhida.y() + escolhida.height();
            }
        }
        // A regra tenta junto ao topo, depois no canto; só então mingua.
        if (tRegra != null) {
            boolean mingua = false;
            OverlayPacking.Box placa = lugar.por("realidades_regra",
                    HudLayout.regra(largura, altura, tRegra[0], tRegra[1], caixaTopo),
                    EventoHudLugar.Direcao.DESCE, 0, true);
            // If the plate does not fit beside the top, the same size is tried in the corner
            // before shrinking.
            if (placa == null) {
                placa = lugar.por("realidades_regra_canto", HudLayout.regra(largura, altura, tRegra[0], tRegra[1]),
                        EventoHudLugar.Direcao.DESCE, 0, true);
            }
            if (placa == null) {
                int[] tMin = HudPintor.tamRegra(rl, t, s, true);
                placa = lugar.por("realidades_regra_mini",
                        HudLayout.regra(largura, altura, tMin[0], tMin[1], caixaTopo),
                        EventoHudLugar.Direcao.DESCE, 0, true);
                if (placa == null) {
                    placa = lugar.por("realidades_regra_mini_canto", HudLayout.regra(largura, altura, tMin[0], tMin[1]),
                            EventoHudLugar.Direcao.DESCE, 0, true);
                }
                // mingua is true only for a mini placement, so a full-size plate is never painted
                // in the reduced form.
                mingua = placa != null;
            }
            if (placa != null) HudPintor.regra(rl, t, s, placa.x(), placa.y(), mingua);
        }
        // Prateleira de protótipos; sem ela, os parceiros partem desta altura.
        int fPrate = Math.max(40, Math.round(altura * 0.30f)) - 6;
        int[] tPrate = HudPintor.tamPrototipos(rl, t, s);
        if (tPrate != null) {
            HudLayout.Caixa cp = HudLayout.prototipos(largura, altura, tPrate[0], tPrate[1]);
            OverlayPacking.Box prateleira = lugar.por("realidades_prototipos", cp,
                    EventoHudLugar.Direcao.PERTO, 0, true);
            boolean compacto = false;
            // The compact single-row size is tried at the same origin as the full shelf.
            if (prateleira == null) {
                int[] wc = HudPintor.tamPrototiposLinha(s);
                prateleira = lugar.por("realidades_prototipos_linha",
                        new HudLayout.Caixa(cp.x(), cp.y(), wc[0], wc[1]), EventoHudLugar.Direcao.PERTO, 0, true);
                compacto = prateleira != null;
            }
            if (prateleira != null) {
                HudPintor.prototipos(rl, t, s, prateleira.x(), prateleira.y(), compacto);
                fPrate = prateleira.y() + prateleira.height();
            } else fPrate = cp.fundo();
        }
        // Parceiros: abaixo da prateleira de protótipos.
        int[] tPar = HudPintor.tamParceiros(s);
        if (tPar != null) {
            OverlayPacking.Box par = lugar.por("realidades_parceiro",
                    HudLayout.parceiros(largura, altura, tPar[0], tPar[1], fPrate),
                    EventoHudLugar.Direcao.PERTO, 0, true);
            if (par != null) {
                HudPintor.parceiros(rl, t, s, par.x(), par.y());
            }
        }
    }
}
