/*
 * Paints a two-door choice screen (stable and unstable) and returns the clickable rectangles for
 * the doors still open to a choice. The caller owns an Estado holding timestamps, focus, choice,
 * reward and compass data, and calls desenhar each frame with the current time. desenhar derives
 * intro and exit fades from those timestamps, then draws the veil, header, subtitle or
 * route-reader badge, the two cards through porta, and the deadline bar with key hints. porta
 * builds one card: frame, pentagon doorway, animated textures, the implosion of the chosen door,
 * title, bullet lines and a direction dial. When rl.reduzido() is true, most motion is dropped and
 * fades use shorter curves.
 */
package com.dragonminez.champions.realidades.cliente.tela.nexo;

import com.dragonminez.champions.realidades.cliente.tela.VistaRl;
import com.dragonminez.champions.realidades.cliente.tela.base.Formas;
import com.dragonminez.champions.realidades.cliente.tela.base.Icones;
import com.dragonminez.champions.realidades.cliente.tela.base.PincelRl;
import com.dragonminez.champions.realidades.cliente.tela.base.TemaRl;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;

import java.util.ArrayList;
import java.util.List;

/** Pintura da tela de escolha de porta. Stateless como {@link NexoPintor}. */
public final class PortaPintor {
    /**
     * Card width, height and the gap between the two cards; 2 × 180 + 22 = 382, which is the panel
     * width used by origem.
     */
    public static final int DW = 180, DH = 200, GAP = 22;
    /**
     * Length of the choice animation: fase = (now − escolhidaEm) / 450, clamped to 1.
     */
    public static final long ESCOLHA_MS = 450;

    /** Porta Estável. */
    static final int COR_ESTAVEL = 0xFF7FD8F0;
    /** Porta Instável. */
    static final int COR_INSTAVEL = 0xFFE07CFF;

    private PortaPintor() {
    }

    // ─────────────────────────────  estado e layout  ─────────────────────────────

    public static final class Estado {
        /**
         * abriu is when the screen opened and drives every intro curve; escolhidaEm stays −1 until
         * a door is chosen.
         */
        public long abriu, escolhidaEm = -1;
        /**
         * prazoLocal is the deadline timestamp; desenhar passes prazoLocal − now and prazoTotal to
         * the deadline bar.
         */
        public long prazoLocal, prazoTotal = 1;
        /**
         * Both are door indices, with −1 meaning none chosen or none focused.
         */
        public int escolhida = -1, foco = -1; // 0 estável, 1 instável
        /**
         * Null hides the route-reader badge and switches the bullets to their generic texts;
         * otherwise index 0 is the stable reward and index 1 the unstable one.
         */
        public int[] premio; // vestígios: [estável, instável]
        public long premioEm;
        /** Direção até o núcleo por porta (rad); NaN = desconhecido. */
        public float[] angulo = {Float.NaN, Float.NaN};
        /**
         * Negative means the distance is unknown, so the dial shows no text.
         */
        public float[] distancia = {-1f, -1f};

        /**
         * Once true, this ends focus highlighting, removes the click targets and starts the exit
         * fade.
         */
        public boolean escolheu() {
            return escolhida >= 0;
        }
    }

    /**
     * Returns {left, top, panel width, extra}, where extra pushes everything down on tall screens.
     * Example: w=800, h=480 gives extra=60, left=209 and top=152; any h at or below 360 gives
     * extra 0 and top 92.
     */
    static int[] origem(int w, int h) {
        int panelW = 382;
        int extra = Math.max(0, (h - 360) / 2);
        return new int[]{(w - panelW) / 2, 92 + extra, panelW, extra};
    }

    // ─────────────────────────────────  pintura  ─────────────────────────────────

    public static List<VistaRl.Alvo> desenhar(PincelRl rl, Textos t, int w, int h, Estado e, long now, String modo) {
        List<VistaRl.Alvo> alvos = new ArrayList<>();
        // A null state draws nothing and yields no targets.
        if (e == null) return alvos;
        boolean essencial = rl.reduzido();
        int[] o = origem(w, h);
        int left = o[0], y0 = o[1], panelW = o[2], extra = o[3];
        float cx = w / 2f;

        float aberto = essencial ? TemaRl.suave((now - e.abriu) / 160f) : TemaRl.sai((now - e.abriu) / 320f);
        // Before a choice this is 1; after one, the eased argument stays negative for 320 ms and
        // the whole screen then fades over 130 ms.
        float saida = e.escolheu() ? 1f - TemaRl.suave((now - e.escolhidaEm - 320) / 130f) : 1f;

        // Every later alpha is multiplied by vivo, so intro and exit fades apply to the whole
        // screen.
        float vivo = aberto * saida;
        // The veil is tinted halfway between the two door colors.
        PecasNexo.veu(rl, w, h, TemaRl.mix(COR_ESTAVEL, COR_INSTAVEL, 0.5f), vivo);

        // ── cabeçalho ──
        float vCab = essencial ? vivo : vivo * TemaRl.sai((now - e.abriu) / 260f);
        // Outside reduced mode the header starts 6 px higher and settles over 320 ms.
        rl.desloca(0f, essencial ? 0f : -6f * (1f - TemaRl.sai((now - e.abriu) / 320f)), () ->
                PecasNexo.cabecalho(rl, t.t("realidades.ui.porta.rotulo"), t.t("realidades.ui.porta.titulo"),
                        cx, extra + 40, 0xFFF2C2FF, 0xFFEBC568, 0x7A4A10, vCab, 2f, w - 40));

        // ── sub ou leitor de rota ──
        float vSub = vivo * TemaRl.cascata(now, e.abriu + 60, 0, essencial);
        if (e.premio != null) {
            // Timing from the later of abriu and premioEm lets a reward that arrives after opening
            // fade in by itself.
            float v = vSub * (essencial ? 1f : TemaRl.sai((now - Math.max(e.abriu, e.premioEm)) / 300f));
            rl.comAlfa(v, () -> {
                String s = t.t("realidades.ui.porta.leitor");
                // The badge is the text width plus 30 px, centered on cx, leaving room for the
                // level bar and icon on its left.
                int bw = rl.largura(s) + 30, bx = Math.round(cx - bw / 2f), by = extra + 72;
                rl.plate(bx, by, bw, 14, 3, 0xE6131C26);
                rl.fill(bx + 1, by + 3, bx + 2, by + 11, Icones.corNivel(1));
                Icones.prototipo(rl, "leitor_rota", 1, bx + 11, by + 7, 5f, 0.4f);
                rl.texto(s, bx + 20, by + 3, 0xFFE4EDF3, false, 0);
            });
        } else {
            rl.comAlfa(vSub, () ->
                    rl.texto(t.t("realidades.ui.porta.sub"), cx, extra + 75, 0xFF8C9DAC, false, 1));
        }

        // ── portas (cascata) ──
        for (int i = 0; i < 2; i++) {
            // Card 0 starts at left, card 1 at left + 202.
            int x = left + i * (DW + GAP);
            // cascata staggers the entry by index, beginning 90 ms after opening.
            float entrada = TemaRl.cascata(now, e.abriu + 90, i, essencial);
            // A card that has not started entering is neither drawn nor given a click target.
            if (entrada <= 0.001f) continue;
            boolean foco = !e.escolheu() && e.foco == i;
            // Entering cards drop in from up to 16 px above, following the mola curve.
            float descida = essencial ? 0f : (1f - TemaRl.mola(entrada)) * 16f;
            float elev = (foco && !essencial ? -3f : 0f);
            int idx = i;
            // progresso da escolha (0 → 1); a porta não escolhida esmaece
            float fase = e.escolheu() ? Math.min(1f, (now - e.escolhidaEm) / (float) ESCOLHA_MS) : 0f;
            // The door not chosen dims toward 25% opacity; its curve argument fase / 0.5 reaches 1
            // after 225 ms.
            float fade = e.escolheu() && e.escolhida != i ? 1f - 0.75f * TemaRl.suave(fase / 0.5f) : 1f;
            // Opacity saturates once entrada reaches about 0.71, ahead of the slide.
            float vPorta = vivo * Math.min(1f, entrada * 1.4f);
            // Only the chosen door receives the real fase; the other receives −1, which porta
            // reads as no implosion.
            rl.comAlfa(vPorta * fade,
                    () -> rl.desloca(0f, descida + elev, () -> porta(rl, t, e, idx, x, y0, foco ? 1f : 0f, e.escolhida == idx ? fase : -1f, now)));
            // Targets are named "porta:0" or "porta:1", and their rectangle extends 3 px upward to
            // cover the focus lift.
            if (!e.escolheu()) alvos.add(new VistaRl.Alvo("porta:" + i, new int[]{x, y0 - 3, DW, DH + 3}));
        }

        // ── prazo + instruções de teclado ──
        float vRod = vivo * TemaRl.cascata(now, e.abriu + 300, 0, essencial);
        // The remaining time can go negative once the deadline passes.
        PecasNexo.prazo(rl, t, left, y0 + DH + 9, panelW, e.prazoLocal - now, e.prazoTotal, COR_INSTAVEL, now, vRod);
        rl.comAlfa(vRod, () ->
                TemaRl.rotulo(rl, t.t("realidades.ui.porta.teclas"), cx, y0 + DH + 19, 0xFF8C9DAC, 1));
        return alvos;
    }

    // ─────────────────────────────────  a porta  ─────────────────────────────────

    static void porta(PincelRl rl, Textos t, Estado e, int i, int x, int y, float foco, float escolha, long now) {
        boolean essencial = rl.reduzido();
        boolean instavel = i == 1;
        int cor = instavel ? COR_INSTAVEL : COR_ESTAVEL;
        float cx = x + DW / 2f;

        // Zero unless this is the chosen door; the curve argument reaches 1 at escolha 0.6, which
        // is 270 ms into the choice.
        float implos = escolha < 0f ? 0f : TemaRl.sai(escolha / 0.6f); // 0 → 1 (foco no núcleo)

        // ── casca ──
        rl.plate(x, y, DW, DH, 6, TemaRl.mix(0xF20E1823, 0xF6172636, Math.max(foco, implos)));
        // The top 110 px get a color wash whose alpha rises from 0.08 to 0.15 with focus.
        rl.gradV(x + 1, y + 1, x + DW - 1, y + 110, TemaRl.alfa(cor, 0.08f + 0.07f * foco), 0x00000000);
        // Border strength goes from 0.45 to 0.95 as focus or implosion grows.
        NexoPintor.bordas(rl, x, y, DW, DH, cor, 0.45f + 0.5f * Math.max(foco, implos), false, now);
        // The key label is the index plus one, giving "1" for stable and "2" for unstable.
        PecasNexo.tecla(rl, Integer.toString(i + 1), x + 12, y + 12, 6f, cor, Math.max(foco, implos));

        // ── a porta: pentágono; a instável treme enquanto nada foi escolhido ──
        int torIn = 24, vaoY = y + 12, pedeY = y + 93;
        // The doorway is 52 px wide, spanning y+12 to y+93.
        float vaoHalf = 26f;
        // The unstable door jitters by up to 0.6 px, scaled by a slow sine between 0 and 1; the
        // jitter stops once any door is chosen or in reduced mode.
        float vx = cx + (instavel && !essencial && escolha < 0
                ? (float) Math.sin(now / 37.0) * 0.6f * (0.5f + 0.5f * (float) Math.sin(now / 410.0)) : 0f);
        // The doorway center sits at y + 52.5.
        float vy = (vaoY + pedeY) / 2f;

        // Pentagon vertices: the apex at the top center, two shoulders 24 px lower, then the two
        // bottom corners.
        float[] px = {vx, vx + vaoHalf, vx + vaoHalf, vx - vaoHalf, vx - vaoHalf};
        float[] py = {vaoY, vaoY + torIn, pedeY, pedeY, vaoY + torIn};

        // abertura brilhante
        rl.halo(vx, vy, 56f + 30f * implos, 60f + 20f * implos, cor, 0.22f + 0.18f * foco + 0.5f * implos);
        // pulso: no vivo a instável bate em rajadas curtas; no essencial, imóvel
        float batida = instavel && !essencial ? 0.75f + 0.25f * (float) Math.abs(Math.sin(now / 180.0) * Math.sin(now / 97.0)) : 1f;
        int corMeio = TemaRl.clarear(cor, 0.55f + 0.3f * implos);
        // For the unstable door, batida ranges from 0.75 to 1 in short beats; the min keeps the
        // alpha at or below 1 when implosion adds to it.
        int topo = TemaRl.alfa(corMeio, Math.min(1f, 0.85f * batida + 0.15f * implos));
        int meio = TemaRl.alfa(TemaRl.mix(TemaRl.escurecer(cor, 0.7f), TemaRl.escurecer(cor, 0.15f), implos), 0.95f);
        // gradiente vertical do topo pra base
        Formas.poligono(rl, px, py, topo, TemaRl.mix(topo, meio, 0.35f - 0.15f * implos), meio, meio, TemaRl.mix(topo, meio, 0.35f - 0.15f * implos));
        // The inner glow is clipped to the doorway's bounding box so it cannot spill onto the
        // card.
        if (implos > 0f) {
            // brilho interno recortado ao vão da porta
            rl.recorte(Math.round(vx - vaoHalf), Math.round(vaoY), Math.round(vaoHalf * 2), Math.round(pedeY - vaoY), () -> {
                rl.halo(vx, vaoY + (pedeY - vaoY) * 0.55f, vaoHalf * 1.1f, (pedeY - vaoY) * 0.35f, TemaRl.clarear(cor, 0.7f), 0.55f * implos);
                rl.halo(vx, pedeY - 4, vaoHalf * 1.3f, 10f, cor, 0.45f * implos);
            });
        }

        // texturas animadas (vivo): varredura na estável; rachaduras e faíscas na instável
        if (!essencial) {
            if (!instavel) {
                // Four scan lines a quarter cycle apart rise every 2600 ms over 51 px (from pedeY
                // − 4). Their alpha peaks mid-travel through sin(f·π) and vanishes as implosion
                // completes.
                for (int k = 0; k < 4; k++) {
                    float f = (now / 2600f + k / 4f) % 1f;
                    float sy = pedeY - 4 - f * (pedeY - vaoY - 30);
                    int a = TemaRl.alfa(0xFFFFFFFF, (float) Math.sin(f * Math.PI) * 0.35f * (1f - implos));
                    Formas.linha(rl, vx - vaoHalf + 8, sy, vx + vaoHalf - 8, sy, 1.2f, a);
                }
            } else {
                float rebA = 0.45f * (1f - implos);
                Formas.rachaduras(rl, 0xD00EL, vx, vy + 6, 34f, 7, 1f, TemaRl.alfa(0xFFFFFFFF, rebA));
                // faíscas subindo pelo vão
                for (int s = 0; s < 7; s++) {
                    // Seven sparks are offset by 0.137 of a cycle and rise over 1500 ms, fading as
                    // they climb; even and odd indices use different colors.
                    float f = (now / 1500f + s * 0.137f) % 1f;
                    float sx = vx + (float) Math.sin(s * 2.7 + now / 700.0) * (vaoHalf + 6);
                    float sy = pedeY - f * (pedeY - vaoY + 6);
                    Formas.losango(rl, sx, sy, 1.3f, 1.3f, TemaRl.alfa(s % 2 == 0 ? 0xFFF2C2FF : 0xFFFFA445, (1f - f) * 0.9f));
                }
            }
        }
        // aro da moldura + rachadura fixa na instável
        Formas.aro(rl, new float[]{vx, vx + vaoHalf + 3, vx + vaoHalf + 3, vx - vaoHalf - 3, vx - vaoHalf - 3},
                new float[]{vaoY - 4, vaoY + torIn - 1, pedeY + 1, pedeY + 1, vaoY + torIn - 1},
                px, py, TemaRl.alfa(TemaRl.clarear(cor, 0.2f + 0.45f * implos), 0.95f));
        // This crack is drawn in reduced mode too, so the unstable door stays distinguishable
        // without animation.
        if (instavel) Formas.rachaduras(rl, 0xA77EL, vx + vaoHalf, vaoY + 30, 16, 4, 1f, TemaRl.alfa(TemaRl.clarear(cor, 0.5f), 0.7f));

        // ── base ──
        rl.fill(Math.round(vx - vaoHalf - 12), pedeY + 1, Math.round(vx + vaoHalf + 12), pedeY + 2, TemaRl.alfa(cor, 0.6f));
        rl.halo(vx, pedeY + 1, vaoHalf + 14, 5, cor, 0.35f);

        // ── onda de choque ao escolher ──
        if (implos > 0f && !essencial) {
            // The shock ring grows from radius 30 to 90 while thinning from 2 px, and is never
            // thinner than rl.px().
            Formas.anel(rl, vx, vy, 30f + 60f * implos, Math.max(rl.px(), 2f * (1f - implos)), TemaRl.alfa(TemaRl.clarear(cor, 0.5f), (1f - implos) * 0.85f));
            // lampejo central
            Formas.lampejo(rl, vx, vy, 14f + 40f * implos, TemaRl.alfa(TemaRl.clarear(cor, 0.75f), (1f - implos) * 0.7f));
        }

        // ── título ──
        String titulo = t.t(instavel ? "realidades.ui.porta.instavel" : "realidades.ui.porta.estavel");
        // Picks a title scale from the candidates 2, 1.75, 1.5, 1.25 and 1 against a 160 px width.
        float fs = TemaRl.escalaTitulo(rl, titulo, 160, 2f, 1.75f, 1.5f, 1.25f, 1f);
        int ty = y + 100;
        rl.titulo(titulo, cx - rl.larguraTitulo(titulo, fs) / 2f, ty, fs,
                instavel ? 0xFFFBE6FF : 0xFFEFFCFF, instavel ? 1f : 1f, instavel ? 0x8E2CB0 : 0x1E7FA6);

        // o sub acompanha a altura efetiva do título
        int tyy = ty + Math.round(8f * PecasNexo.efetiva(rl, titulo, fs)) + 5;
        // The subtitle sits 5 px below the title's effective scaled height.
        TemaRl.rotulo(rl, t.t(instavel ? "realidades.ui.porta.instavel.sub" : "realidades.ui.porta.estavel.sub"),
                cx, tyy, TemaRl.clarear(cor, 0.3f), 1);
        tyy += 11;

        // ── bullets com ícones vetoriais ──
        List<String[]> lin = new ArrayList<>(); // [tipo, texto] ok|vest|mais|pontos
        // The stable card gets two lines and the unstable card three; with a reward known, the
        // second line shows reward numbers.
        if (!instavel) {
            lin.add(new String[]{"ok", t.t("realidades.ui.porta.estavel.l1")});
            if (e.premio != null)
                lin.add(new String[]{"vest", t.t("realidades.ui.porta.vestigios", e.premio[0])});
            else lin.add(new String[]{"ok", t.t("realidades.ui.porta.estavel.l2")});
        } else {
            lin.add(new String[]{"mais", t.t("realidades.ui.porta.instavel.l1")});
            // The unstable line shows its reward and its gain over the stable one, floored at 0:
            // premio {3,5} shows 5 and 2, while {5,3} shows 3 and 0.
            if (e.premio != null)
                lin.add(new String[]{"vest", t.t("realidades.ui.porta.vestigios_mais", e.premio[1], Math.max(0, e.premio[1] - e.premio[0]))});
            else lin.add(new String[]{"vest", t.t("realidades.ui.porta.instavel.l2")});
            lin.add(new String[]{"pontos", t.t("realidades.ui.porta.instavel.l3")});
        }
        int bx = x + 12, bw = 146;
        for (String[] ln : lin) {
            // Icon color by kind: orange for mais, gold for pontos, the door color lightened for
            // the rest.
            int c = "mais".equals(ln[0]) ? 0xFFFFA445 : "pontos".equals(ln[0]) ? 0xFFEBC568 : TemaRl.clarear(cor, 0.2f);
            // Icons are centered 3.5 px below the top of their line.
            float iy = tyy + 3.5f;
            switch (ln[0]) {
                case "ok" -> Icones.tique(rl, bx + 3, iy, 3f, c);
                case "vest" -> Icones.vestigio(rl, bx + 3, iy, 3.6f);
                case "mais" -> Formas.poligono(rl, new float[]{bx + 3, bx + 6.5f, bx - 0.5f}, new float[]{iy - 3.5f, iy + 2.5f, iy + 2.5f}, c);
                default -> Formas.lampejo(rl, bx + 3, iy, 3.6f, c);
            }
            // Each wrapped piece is drawn 10 px right of the icon and advances 9 px.
            for (String line : PecasNexo.quebrar(rl, ln[1], bw, 2, 1f)) {
                rl.texto(line, bx + 10, tyy, "vest".equals(ln[0]) && e.premio != null ? 0xFFF2C2FF : 0xFFC9D6E0, false, 0);
                tyy += 9;
            }
            // Adds a 2 px gap between bullets.
            tyy += 2;
        }

        // ── mostrador: direção + distância até o núcleo ──
        float ang = e.angulo[i];
        // A NaN angle means the direction is unknown, so the whole dial is skipped.
        if (!Float.isNaN(ang)) {
            float bseY = y + DH - 11;
            String txt = e.distancia[i] >= 0 ? t.t("realidades.ui.porta.distancia", Math.round(e.distancia[i])) : "";
            int txw = rl.largura(txt);
            // Centers the dial-plus-text group, which is txw + 16 px wide; with no text the dial
            // sits 2 px left of center.
            float bcx = cx - (txw + 16) / 2f + 6f;
            Formas.disco(rl, bcx, bseY, 6.5f, 0xD0070B10);
            Formas.anel(rl, bcx, bseY, 6.5f, Math.max(rl.px(), 0.8f), TemaRl.alfa(cor, 0.75f));
            // Angle 0 points up on screen, and angles turn clockwise. At 0 the tip is at (bcx,
            // bseY − 4.6); at π/2 it is at (bcx + 4.6, bseY).
            float sx = (float) Math.sin(ang), sy = (float) Math.cos(ang);
            int agulha = TemaRl.clarear(cor, 0.45f);
            Formas.linha(rl, bcx - sx * 3.8f, bseY + sy * 3.8f, bcx + sx * 0.6f, bseY - sy * 0.6f, 1.4f, agulha);
            float bx2 = bcx + sx * 0.2f, by2 = bseY - sy * 0.2f;
            float ma = 2.9f;
            // The arrowhead is a triangle from the tip to two points 2.9 px either side of the
            // needle, just past the center.
            Formas.poligono(rl, new float[]{bcx + sx * 4.6f, bx2 + sy * ma, bx2 - sy * ma},
                    new float[]{bseY - sy * 4.6f, by2 + sx * ma, by2 - sx * ma}, agulha);
            if (!txt.isEmpty())
                rl.texto(txt, bcx + 10, bseY - 3.5f, 0xFF8C9DAC, false, 0);
        }
    }
}
