/*
 * Draws a 132 by 30 unit HUD panel through a PincelHd brush that only offers quads, text width and
 * text. desenhar reads one Quadro snapshot per frame and paints in layers: the frame, then either
 * the suppressed message or the optional glow, the middle drawn by PainelHdRacas, the price line
 * and the chip on the right. Every shape reduces to hd.quad calls through the helpers lower down,
 * so later calls paint over earlier ones. Colours are 0xRRGGBB ints that get alpha from comAlfa,
 * and rect, plate and stroke draw nothing when that alpha is zero.
 */
package com.dragonminez.champions.divino.visual.logica;

import java.util.ArrayList;
import java.util.List;

public final class PainelHd {
   /**
    * Layout in panel units: the text column runs from X0 to X1 (6 to 106), the chip sits at
    * DOM_X..DOM_X+DOM_W (110 to 128), and CY_CAB and CY_PRECO are the vertical centres of the
    * header and price rows.
    */
   public static final float W = 132.0F; public static final float H = 30.0F; public static final float CORTE = 4.0F;
   public static final float X0 = 6.0F; public static final float X1 = 106.0F; public static final float CY_CAB = 7.0F;
   public static final float GY = 12.0F; public static final float GH = 4.0F; public static final float CY_PRECO = 22.6F;
   public static final float DOM_X = 110.0F; public static final float DOM_Y = 4.0F; public static final float DOM_W = 18.0F; public static final float DOM_H = 22.0F;
   public static final float X_EMBLEMA = 26.0F; public static final float ROT = 0.68F; public static final float VAL = 0.95F;
   public static final float PRECO = 0.72F; public static final float TECLA = 0.74F;
   public static final int TEXTO = 15003123; public static final int MUDO = 9215404; public static final int PLACA = 1055527;
   public static final int TRILHO = 1780280; public static final int TRILHO_LUZ = 3031120; public static final int CHIP_FUNDO = 1581871;
   public static final int CHIP_BORDA = 3819606; public static final int CHIP_ICONE = 5924982; public static final int CHIP_BARRA = 6977670;
   public static final int PERIGO = 16730685; public static final int RUBRO = 14169114; public static final int BRASA = 16743476;
   public static final int NUCLEO = 16773296; public static final int OURO = 16771494; public static final int BOM = 9426580; public static final int BRANCO = 16184319;
   public static final float PLACA_ALFA = 0.9F;

   private PainelHd() { }

   /**
    * Per-frame snapshot. v may be null, which makes estado MEIO, so cheio and emPerigo are both
    * false. A null def falls back to a fixed accent. s() divides agora by 1000 to get the seconds
    * used by the animated sweep and pulse.
    */
   public record Quadro(String raca, PainelDef def, PainelLeitura l, PainelVista v, PainelDom dom, float clarao,
                        float perigo, float pulso, PainelTextos t, PainelAnim anim, CargaContinua carga, long agora,
                        boolean reduzido, boolean efeitos, boolean treino, boolean suprimido, int tema, Object extra) {
      public PainelEstado estado() { return this.v == null ? PainelEstado.MEIO : this.v.estado(); }
      public boolean cheio() { return this.estado() == PainelEstado.CHEIO; }
      public boolean emPerigo() { return this.estado() == PainelEstado.PERIGO; }
      public int acento() { return this.def == null ? 14700604 : this.def.acento(); }
      double s() { return (double)this.agora / 1000.0D; }
   }

   /**
    * The brush is chosen before any drawing so that the grey wrapper affects every layer,
    * including PainelHdRacas.
    */
   public static void desenhar(PincelHd hd, Quadro q) {
      PincelHd h = hd;
      if (q.treino() || q.suprimido()) h = new Cinza(hd);
      // When suppressed, the border colour is fixed, the danger tint is forced to zero and the
      // full-state highlight is turned off.
      moldura(h, q.suprimido() ? 3819606 : q.tema(), q.suprimido() ? 0.0F : q.perigo(), q.pulso(),
         !q.suprimido() && q.cheio(), q.suprimido(), q, q.efeitos() && !q.reduzido());
      if (q.suprimido()) {
         suprimido(h, q.t().T("hud.dragonminez.divino.painel.suprimido"));
         // The suppressed path draws the chip as OCULTO, which is only an outline and a dim icon,
         // and ignores q.dom() and clarao; the return skips the middle and the price.
         dom(h, q, new PainelDom(PainelDom.Modo.OCULTO, 0.0F, ""), 0.0F);
         return;
      }
      if (q.cheio() && q.efeitos() && !q.reduzido() && !q.treino()) {
         // The pulse goes from 0 to 1 with a period of 1.6 s. At s = 0.4 it is sin(π/2) = 1, so
         // the glow alpha peaks at 0.16.
         float pulso = 0.5F + 0.5F * (float)Math.sin(q.s() * Math.PI * 2.0D / 1.6D);
         // The glow is centred over the free column. With an emblem, ix = 26 gives a centre of 66
         // and a radius of 40; without one, ix = 6 gives 56 and 50.
         float ix = PainelHdRacas.temEmblema(q.raca()) ? X_EMBLEMA : X0;
         glow(h, (ix + X1) / 2.0F, 14.0F, (X1 - ix) * 0.5F, 6.0F, picoBrilho(q), 0.08F + 0.08F * pulso, 18);
      }
      PainelHdRacas.miolo(h, q);
      preco(h, q);
      dom(h, q, q.dom(), q.clarao());
   }

   public static int pico(Quadro q) { return "frostdemon".equals(q.raca()) ? BRANCO : OURO; }

   static int picoBrilho(Quadro q) { return "grays".equals(q.raca()) ? BRASA : pico(q); }

   /**
    * Layers, bottom to top: the dark plate, a red tint scaled by perigo, the border accents, the
    * full-state outline and sweep, and the danger outline last so it covers the full-state
    * outline.
    */
   static void moldura(PincelHd hd, int tema, float perigo, float pulso, boolean cheio, boolean suprimido, Quadro q, boolean efeitos) {
      plate(hd, 0.0F, 0.0F, W, H, CORTE, comAlfa(PLACA, 0.9F));
      // The 0.004 threshold skips danger layers whose alpha would be negligible; the tint alpha is
      // at most 0.1 × perigo.
      if (perigo > 0.004F)
         plate(hd, 0.0F, 0.0F, W, H, CORTE, comAlfa(PERIGO, 0.1F * perigo * (0.55F + 0.45F * pulso)));

      // The border blends from the theme colour toward PERIGO as perigo goes from 0 to 1.
      int borda = suprimido ? 3819606 : mix(tema, PERIGO, perigo);
      float alfaBorda = suprimido ? 0.6F : 1.0F;
      // moldura tecnica: filete claro no topo interno e acento estrutural nos cantos
      rect(hd, X_EMBLEMA, 0.0F, 102.0F, 0.5F, comAlfa(borda, 0.22F * alfaBorda)); // filete topo
      rect(hd, X0, 0.0F, 18.0F, 0.9F, comAlfa(borda, 0.95F * alfaBorda)); // canto esq superior
      // The left leg starts at CY_CAB and is GH*4 = 16 tall, so it ends at y = 23.
      rect(hd, 0.0F, CY_CAB, 0.9F, GH * 4.0F, comAlfa(borda, 0.7F * alfaBorda));   // perna esquerda
      rect(hd, X1, H - 0.5F, 20.0F, 0.5F, comAlfa(borda, 0.5F * alfaBorda)); // filete direito inferior

      // In the full state the top-left corner is redrawn in the peak colour over the border
      // version, and a thin outline is added.
      if (cheio) {
         int pico = pico(q);
         rect(hd, X0, 0.0F, 18.0F, 0.9F, comAlfa(pico, 0.9F));
         stroke(hd, 0.0F, 0.0F, W, H, CORTE, 0.45F, comAlfa(pico, 0.22F));
         if (efeitos) {
            double s = q.s();
            // The sweep head advances 0.55 panel widths per second and wraps, so it crosses 26 to
            // 110 about every 1.82 s. At s = 1 it is at 26 + 0.55 × 84 = 72.2. A 16-unit trail
            // fades in on the left and a 6-unit tail fades out on the right.
            float tx = X_EMBLEMA + (float)((s * 0.55D) % 1.0D) * 84.0F;
            hgrad(hd, tx - 16.0F, 0.0F, 16.0F, 0.8F, comAlfa(pico, 0.0F), comAlfa(pico, 0.95F));
            hgrad(hd, tx, 0.0F, 6.0F, 0.8F, comAlfa(pico, 0.95F), comAlfa(pico, 0.0F));
            glow(hd, tx, 1.4F, 7.0F, 1.4F, pico, 0.35F, 10);
         }
      }
      if (perigo > 0.004F)
         stroke(hd, 0.0F, 0.0F, W, H, CORTE, 0.6F, comAlfa(PERIGO, perigo * (0.35F + 0.45F * pulso)));
   }

   /**
    * Centres the text at 56 and draws rules from X0 and to X1, each stopping 4 units short of the
    * text and only when longer than 3. Example: a width of 40 gives rules 6 to 32 and 80 to 106.
    */
   static void suprimido(PincelHd hd, String txt) {
      float cx = 56.0F; float y = 14.8F;
      float larg = caber(hd, txt, cx, y, PRECO, 90.0F, comAlfa(MUDO, 1.0F), 1, false);
      float l = cx - larg / 2.0F - 4.0F;
      float rX = cx + larg / 2.0F + 4.0F;
      if (l - X0 > 3.0F) rect(hd, X0, y - 0.25F, l - X0, 0.5F, comAlfa(CHIP_BORDA, 1.0F));
      if (X1 - rX > 3.0F) rect(hd, rX, y - 0.25F, X1 - rX, 0.5F, comAlfa(CHIP_BORDA, 1.0F));
   }

   /**
    * Two thin crossed diamonds form a four-point star, with a small core diamond on top. The glow
    * only shows when ativo and brilha are both true.
    */
   static void selo(PincelHd hd, float cx, float cy, boolean ativo, boolean brilha, int pico) {
      int brasa = comAlfa(BRASA, 1.0F), nucleo = comAlfa(NUCLEO, 1.0F);
      if (ativo && brilha) glow(hd, cx, cy, 3.4F, 3.4F, pico, 0.35F, 10);
      float s = 2.1F;
      hd.quad(cx, cy - s, cx + 0.75F, cy, cx, cy + s, cx - 0.75F, cy, brasa, brasa, brasa, brasa);
      hd.quad(cx - s, cy, cx, cy - 0.75F, cx + s, cy, cx, cy + 0.75F, brasa, brasa, brasa, brasa);
      hd.quad(cx, cy - 0.7F, cx + 0.7F, cy, cx, cy + 0.7F, cx - 0.7F, cy, nucleo, nucleo, nucleo, nucleo);
   }

   /**
    * The seal is drawn only when x0 is at X0 (6.01 allows for float error), so callers starting
    * further right get no seal. The label gets whatever width is left before the right-aligned
    * crono plus a 3-unit gap, but never less than 8. Example: a crono width of 30 gives cLarg =
    * 28.5, and the label gets 106 − 11.6 − 28.5 − 3 = 62.9.
    */
   static void cabecalho(PincelHd hd, Quadro q, float x0, String etiqueta, int corEtiqueta, String crono, int corCrono) {
      boolean selo = x0 <= 6.01F;
      if (selo) selo(hd, x0 + 2.1F, CY_CAB, q.cheio(), q.efeitos(), pico(q));
      float ex = selo ? x0 + 5.6F : x0;
      // cLarg estimates the crono at its 0.95 scale and is capped at 40, the same limit passed to
      // caber for it.
      float cLarg = (crono == null || crono.isEmpty()) ? 0.0F : Math.min(40.0F, hd.largura(crono) * 0.95F);
      caber(hd, etiqueta, ex, CY_CAB + 0.2F, 0.68F, Math.max(8.0F, X1 - ex - cLarg - 3.0F),
         comAlfa(corEtiqueta, 1.0F), 0, true);
      if (cLarg > 0.0F) caber(hd, crono, X1, CY_CAB, 0.95F, 40.0F, comAlfa(corCrono, 1.0F), 2, true);
   }

   static int corTom(PainelTom t) {
      // A null tone is treated as MUDO. TEXTO and ACENTO share the TEXTO colour.
      switch (t == null ? PainelTom.MUDO : t) {
         case MUDO: return MUDO;
         case TEXTO:
         case ACENTO: return TEXTO;
         case BOM: return BOM;
         case ALERTA: return BRASA;
         case PERIGO: return PERIGO;
         case NUCLEO: return NUCLEO;
      }
      // Reached only for a tone value not listed in the cases above.
      throw new IncompatibleClassChangeError();
   }

   /**
    * q.v() being null yields an empty string, which returns early, so q.v().tom() is never called
    * on null. ACENTO uses the legible accent lightened 35% toward white. PERIGO pulses the alpha
    * between 0.7 and 1.
    */
   static void preco(PincelHd hd, Quadro q) {
      String s = q.v() == null ? "" : q.v().preco();
      if (s == null || s.isEmpty()) return;
      PainelTom t = q.v().tom();
      int cor = t == PainelTom.ACENTO ? mix(legivel(q.acento()), 0xFFFFFF, 0.35F) : corTom(t);
      float p = t == PainelTom.PERIGO ? 0.7F + 0.3F * q.pulso() : 1.0F;
      float l = X0;
      // Only PERIGO, NUCLEO and BOM get an icon, but the text always starts at X0 + 5.6, so other
      // tones leave the icon slot empty.
      if (t == PainelTom.PERIGO) aviso(hd, l + 2.1F, CY_PRECO, comAlfa(PERIGO, p));
      else if (t == PainelTom.NUCLEO || t == PainelTom.BOM) losango(hd, l + 2.1F, CY_PRECO, 1.3F, comAlfa(cor, 0.9F));
      float ex = l + 5.6F;
      caber(hd, s, ex, CY_PRECO + 0.2F, PRECO, X1 - ex, comAlfa(cor, p), 0, true);
   }

   static void aviso(PincelHd hd, float cx, float cy, int cor) {
      // The triangle is a quad with its last vertex repeated. The mark is cut out in plate colour
      // at the triangle's own alpha so it fades with the triangle.
      hd.quad(cx, cy - 2.0F, cx + 2.1F, cy + 1.7F, cx - 2.1F, cy + 1.7F, cx - 2.1F, cy + 1.7F, cor, cor, cor, cor);
      int c = comAlfa(PLACA, (cor >>> 24) / 255.0F);
      rect(hd, cx - 0.3F, cy - 0.7F, 0.6F, 1.3F, c);
      rect(hd, cx - 0.3F, cy + 0.9F, 0.6F, 0.5F, c);
   }

   static void losango(PincelHd hd, float cx, float cy, float r, int c) {
      hd.quad(cx, cy - r, cx + r, cy, cx, cy + r, cx - r, cy, c, c, c, c);
   }

   /**
    * The chip body is 18 by 22 at (110, 4), with the icon near the top, the key or padlock below
    * it and a progress rail 2.6 units above the bottom. A null dom counts as OCULTO, whose early
    * return comes before any dom.recarga() call.
    */
   static void dom(PincelHd hd, Quadro q, PainelDom dom, float clarao) {
      float x0 = DOM_X, y0 = DOM_Y, w = DOM_W, h = DOM_H;
      int acento = legivel(q.acento());
      PainelDom.Modo mode = dom == null ? PainelDom.Modo.OCULTO : dom.modo();
      float ico = 7.6F;
      float ix = x0 + w / 2.0F - ico / 2.0F, iy = y0 + 3.2F;
      float cx = x0 + w / 2.0F;
      float yTecla = y0 + h - 8.2F;
      float yRod = y0 + h - 2.6F;
      if (mode == PainelDom.Modo.OCULTO) {
         stroke(hd, x0, y0, w, h, 2.0F, 0.45F, comAlfa(CHIP_BORDA, 0.85F));
         PainelHdRacas.icone(hd, q.raca(), ix, iy, ico, comAlfa(CHIP_BORDA, 0.9F), comAlfa(CHIP_BORDA, 0.9F));
         return;
      }
      boolean vivo = mode == PainelDom.Modo.PRONTO || mode == PainelDom.Modo.ATIVO;
      // Live modes tint the background toward the accent, 42% for ATIVO and 20% for PRONTO; the
      // other modes use the neutral chip colour.
      plate(hd, x0, y0, w, h, 2.0F, vivo ? comAlfa(mix(PLACA, acento, mode == PainelDom.Modo.ATIVO ? 0.42F : 0.2F), 0.96F) : comAlfa(CHIP_FUNDO, 0.96F));
      // During RECARGA the fill rises from the bottom in proportion to recarga. For r = 0.5 it
      // starts at y = 4 + 22 − 10.5 = 15.5 and is 10 tall.
      if (mode == PainelDom.Modo.RECARGA && dom.recarga() > 0.0F) {
         float r = limitar(dom.recarga());
         vgrad(hd, x0 + 0.5F, y0 + h - (h - 1.0F) * r, w - 1.0F, (h - 1.0F) * r - 0.5F,
            comAlfa(acento, 0.05F), comAlfa(acento, 0.16F));
      }
      stroke(hd, x0, y0, w, h, 2.0F, 0.4F, vivo ? comAlfa(acento, mode == PainelDom.Modo.ATIVO ? 0.95F : 0.65F) : comAlfa(CHIP_BORDA, 0.9F));
      rect(hd, x0, y0 + 2.5F, 0.8F, h - 5.0F, comAlfa(vivo ? acento : CHIP_BORDA, 1.0F));

      int ic = vivo ? (mode == PainelDom.Modo.ATIVO ? NUCLEO : mix(acento, 0xFFFFFF, 0.25F)) : CHIP_ICONE;
      PainelHdRacas.icone(hd, q.raca(), ix, iy, ico, comAlfa(ic, 1.0F), comAlfa(vivo ? mix(ic, PLACA, 0.55F) : mix(CHIP_ICONE, PLACA, 0.5F), 1.0F));

      // TRAVADO shows a padlock instead of the key text, and it gets no progress fill below.
      if (mode == PainelDom.Modo.TRAVADO) {
         cadeado(hd, cx, yTecla + 0.3F, comAlfa(MUDO, 1.0F));
      } else {
         int ct = mode == PainelDom.Modo.ATIVO ? NUCLEO : (vivo ? TEXTO : MUDO);
         caber(hd, dom.tecla() == null ? "" : dom.tecla(), cx + 0.4F, yTecla + 0.3F, TECLA, w - 4.0F,
            comAlfa(ct, 1.0F), 1, true);
      }

      rect(hd, x0 + 2.5F, yRod, w - 5.0F, 0.7F, comAlfa(TRILHO_LUZ, 1.0F));
      if (mode != PainelDom.Modo.TRAVADO && dom.recarga() > 0.0F) {
         // The rail fill is NUCLEO when PRONTO, the accent when ATIVO and neutral otherwise, with
         // its width scaled by the clamped recarga.
         int corBarra = mode == PainelDom.Modo.PRONTO ? NUCLEO : (mode == PainelDom.Modo.ATIVO ? acento : CHIP_BARRA);
         rect(hd, x0 + 2.5F, yRod, (w - 5.0F) * limitar(dom.recarga()), 0.7F, comAlfa(corBarra, 1.0F));
      }
      // clarao adds a flash over the finished chip, plus a soft glow only when effects are on.
      if (clarao > 0.004F) {
         plate(hd, x0, y0, w, h, 2.0F, comAlfa(NUCLEO, 0.5F * clarao));
         if (q.efeitos()) glow(hd, x0 + w / 2.0F, y0 + h / 2.0F, w * 0.6F, h * 0.55F, NUCLEO, 0.25F * clarao, 12);
      }
   }

   /** Cadeado pixel art: corpo retangular com argola. */
   static void cadeado(PincelHd hd, float cx, float cy, int cor) {
      // The shackle is two posts 3.2 apart joined by a chamfered top quad. The keyhole uses plate
      // colour at the body's alpha.
      float w = 5.2F, h = 3.8F, x = cx - w / 2.0F, y = cy - 0.6F;
      rect(hd, x, y, w, h, cor);
      float ar = 0.85F, aw = 3.2F, ax = cx - aw / 2.0F, ah = 2.6F;
      rect(hd, ax, y - ah, ar, ah, cor);
      rect(hd, ax + aw - ar, y - ah, ar, ah, cor);
      hd.quad(ax, y - ah, ax + 0.9F, y - ah - 0.9F, ax + aw - 0.9F, y - ah - 0.9F, ax + aw, y - ah, cor, cor, cor, cor);
      rect(hd, cx - 0.35F, y + 1.1F, 0.7F, 1.5F, comAlfa(PLACA, (cor >>> 24) / 255.0F));
   }

   /**
    * A slanted empty segment: esq and dir shift the top edge relative to the bottom, and it fades
    * from the light track at the top to the dark track at the bottom.
    */
   static void gomoVazio(PincelHd hd, float x0, float y0, float w, float inc, float esq, float dir) {
      int esc = comAlfa(TRILHO, 0.95F);
      int base = comAlfa(TRILHO_LUZ, 0.95F);
      hd.quad(x0 + esq, y0, x0 + w + dir, y0, x0 + w, y0 + inc, x0, y0 + inc, base, base, esc, esc);
   }

   /**
    * Fills fraction pp of the same slanted shape. The top edge runs from x0+esq to xf and the
    * bottom edge to x0+w·pp. Example: w = 20, esq = dir = 1, pp = 0.5 gives a top end at x0+11 and
    * a bottom end at x0+10. The 0.45-tall highlight is added only above 2%.
    */
   static void gomo(PincelHd hd, float x0, float y0, float w, float inc, float esq, float dir, float p, int cor, int escuro) {
      float pp = limitar(p);
      if (pp <= 0.0F) return;
      int esc = comAlfa(cor, 1.0F);
      int e0 = comAlfa(escuro, 1.0F);
      float xf = x0 + esq + (w + dir - esq) * pp;
      hd.quad(x0 + esq, y0, xf, y0, x0 + w * pp, y0 + inc, x0, y0 + inc, esc, esc, e0, e0);
      if (pp > 0.02F) {
         int light = comAlfa(0xFFFFFF, 0.34F);
         int trans = comAlfa(0xFFFFFF, 0.0F);
         hd.quad(x0 + esq, y0, xf, y0, xf - 0.2F, y0 + 0.45F, x0 + esq - 0.2F, y0 + 0.45F, light, light, trans, trans);
      }
   }

   /** Traco inclinado na ponta do preenchimento do gomo. */
   static void crista(PincelHd hd, float x0, float y0, float w, float inc, float esq, float dir, float p, int cor) {
      float pp = limitar(p);
      // The crest is skipped at the very ends, where it would sit on the segment's own edge.
      if (pp <= 0.01F || pp >= 0.99F) return;
      float xf = x0 + esq + (w + dir - esq) * pp;
      float cx = x0 + w * pp;
      int c = comAlfa(cor, 1.0F);
      hd.quad(xf - 0.6F, y0, xf, y0, cx, y0 + inc, cx - 0.6F, y0 + inc, c, c, c, c);
   }

   /** Barra polida: vidro com leitura — face de cima leve, base mais funda, aresta luminosa. */
   static void barra(PincelHd hd, float x0, float y0, float w, float inc, float p, int cor, int marca) {
      // chan is the slant of the right end, so the bottom edge is chan shorter than the top; the
      // empty track is drawn first and the fill goes over it.
      float chan = inc * 0.7F; int esc = comAlfa(TRILHO, 0.95F); int base = comAlfa(TRILHO_LUZ, 0.95F);
      hd.quad(x0, y0, x0 + w, y0, x0 + w - chan, y0 + inc, x0, y0 + inc, base, base, esc, esc);
      float pp = limitar(p);
      if (pp <= 0.0F) return;
      // When full, the fill follows the slanted right edge exactly. Otherwise it ends in a
      // vertical cut at xf. Example: w = 40, inc = 3 gives chan = 2.1, and at pp = 0.5 xf = x0 +
      // 18.95.
      boolean cheio = pp >= 0.999F;
      float xf = x0 + (w - chan) * pp;
      int vivo = comAlfa(mix(cor, 0xFFFFFF, 0.38F), 1.0F);
      int base2 = comAlfa(cor, 1.0F);
      int base3 = comAlfa(mix(cor, 0x081018, 0.4F), 1.0F);
      float ym = y0 + inc * 0.45F;
      // parte superior do preenchimento (um pouco mais clara = leitura de vidro)
      hd.quad(x0, y0, cheio ? x0 + w : xf, y0, cheio ? x0 + w - chan * 0.45F : xf, ym, x0, ym, vivo, vivo, base2, base2);
      hd.quad(x0, ym, cheio ? x0 + w - chan * 0.45F : xf, ym, cheio ? x0 + w - chan : xf, y0 + inc, x0, y0 + inc, base2, base2, base3, base3);
      rect(hd, x0, y0, Math.max(0.0F, (cheio ? x0 + w : xf) - x0), 0.4F, comAlfa(0xFFFFFF, 0.36F));
      // A marca of 0 means no tip mark; the mark is also omitted when the bar is full.
      if (!cheio && marca != 0) rect(hd, xf - 0.55F, y0, 0.55F, inc, comAlfa(marca, 1.0F));
   }

   static void marca(PincelHd hd, float x, float y0, float y1, int cor) {
      rect(hd, x - 0.3F, y0, 0.6F, y1 - y0, cor);
   }

   /**
    * Alpha is clamped to [0, 1], and NaN or infinity becomes 0, so the colour is skipped by the
    * drawing helpers. Example: a = 0.5 gives alpha 128.
    */
   static int comAlfa(int rgb, float a) { return (Math.round((Float.isFinite(a) ? Math.max(0.0F, Math.min(1.0F, a)) : 0.0F) * 255.0F) << 24) | (rgb & 16777215); }

   static float limitar(float v) { return !Float.isFinite(v) ? 0.0F : Math.max(0.0F, Math.min(1.0F, v)); }

   /**
    * Alpha bits are stripped from both inputs; mixA blends alpha separately when it has to be
    * kept.
    */
   static int mix(int a, int b, float t) { return Cor.mix(a & 16777215, b & 16777215, Math.max(0.0F, Math.min(1.0F, t))); }

   static int mixA(int a, int b, float t) { float p = limitar(t); return (Math.round((a >>> 24) * (1.0F - p) + (b >>> 24) * p) << 24) | mix(a & 16777215, b & 16777215, p); }

   /** Garante que a cor de acento seja legivel como texto sobre a placa escura (luminancia alta). */
   public static int legivel(int rgb) {
      rgb &= 16777215;
      for (int i = 0; i < 12 && luma(rgb) < 0.46F; i++) rgb = mix(rgb, 0xFFFFFF, 0.14F);
      return rgb;
   }

   /**
    * Uses the Rec. 601 luma weights and returns a value from 0 to 1.
    */
   static float luma(int rgb) { return (0.299F * ((rgb >> 16) & 255) + 0.587F * ((rgb >> 8) & 255) + 0.114F * (rgb & 255)) / 255.0F; }

   static void rect(PincelHd hd, float x, float y, float w, float h, int c) {
      // Zero, negative or NaN sizes draw nothing, and so does a fully transparent colour.
      if (!(w > 0.0F && h > 0.0F)) return;
      if ((c >>> 24) == 0) return;
      hd.quad(x, y, x + w, y, x + w, y + h, x, y + h, c, c, c, c);
   }

   /** Retangulo com gradiente vertical (c0 no topo, c1 na base). */
   static void vgrad(PincelHd hd, float x, float y, float w, float h, int c0, int c1) {
      if (!(w > 0.0F && h > 0.0F)) return;
      hd.quad(x, y, x + w, y, x + w, y + h, x, y + h, c0, c0, c1, c1);
   }

   /** Retangulo com gradiente horizontal (c0 a esquerda, c1 a direita). */
   static void hgrad(PincelHd hd, float x, float y, float w, float h, int c0, int c1) {
      if (!(w > 0.0F && h > 0.0F)) return;
      // Quad vertices go top-left, top-right, bottom-right, bottom-left, so c0,c1,c1,c0 makes the
      // gradient horizontal.
      hd.quad(x, y, x + w, y, x + w, y + h, x, y + h, c0, c1, c1, c0);
   }

   /**
    * A plate with its top-left and bottom-right corners cut by corte. If h is under 2×corte, the
    * middle rect is skipped and only the two end bands are drawn.
    */
   static void plate(PincelHd hd, float x0, float y0, float w, float h, float corte, int c) {
      if ((c >>> 24) == 0) return;
      float x1 = x0 + w, y1 = y0 + h;
      hd.quad(x0 + corte, y0, x1, y0, x1, y0 + corte, x0, y0 + corte, c, c, c, c);
      rect(hd, x0, y0 + corte, w, h - 2.0F * corte, c);
      hd.quad(x0, y1 - corte, x1, y1 - corte, x1 - corte, y1, x0, y1, c, c, c, c);
   }

   /**
    * Outlines the plate shape with thickness t in six quads: top, right, lower-right diagonal,
    * bottom, left and upper-left diagonal. d = t × 0.414, about tan 22.5°, offsets the inner ends
    * so the diagonal bands meet the straight ones.
    */
   static void stroke(PincelHd hd, float x0, float y0, float w, float h, float corte, float t, int c) {
      if ((c >>> 24) == 0) return;
      float x1 = x0 + w, y1 = y0 + h;
      float d = t * 0.414F;
      hd.quad(x0 + corte, y0, x1, y0, x1, y0 + t, x0 + corte + d, y0 + t, c, c, c, c);
      hd.quad(x1 - t, y0 + t, x1, y0 + t, x1, y1 - corte, x1 - t, y1 - corte - d, c, c, c, c);
      hd.quad(x1 - t, y1 - corte - d, x1, y1 - corte, x1 - corte, y1, x1 - corte - d, y1 - t, c, c, c, c);
      hd.quad(x0, y1 - t, x1 - corte - d, y1 - t, x1 - corte, y1, x0, y1, c, c, c, c);
      hd.quad(x0, y0 + corte, x0 + t, y0 + corte + d, x0 + t, y1 - t, x0, y1 - t, c, c, c, c);
      hd.quad(x0, y0 + corte, x0 + corte, y0, x0 + corte + d, y0 + t, x0 + t, y0 + corte + d, c, c, c, c);
   }

   /**
    * A fan of segs wedges, each a quad with the centre repeated. The centre has alpha a and the
    * rim has zero alpha because edge keeps only the RGB bits.
    */
   static void glow(PincelHd hd, float cx, float cy, float rx, float ry, int cor, float a, int segs) {
      if (a < 0.004F) return;
      int center = comAlfa(cor, a);
      int edge = cor & 16777215;
      for (int i = 0; i < segs; i++) {
         double a0 = (double)i * Math.PI * 2.0D / (double)segs;
         double a1 = (double)(i + 1) * Math.PI * 2.0D / (double)segs;
         hd.quad(cx, cy, cx + (float)Math.cos(a0) * rx, cy + (float)Math.sin(a0) * ry,
            cx + (float)Math.cos(a1) * rx, cy + (float)Math.sin(a1) * ry, cx, cy, center, edge, edge, center);
      }
   }

   /**
    * A ring sector from angle a0 to a1 in radians, split into seg pieces, shaded from c0 at r0 to
    * c1 at r1.
    */
   static void anel(PincelHd hd, float cx, float cy, float r0, float r1, int c0, int c1, double a0, double a1, int seg) {
      for (int i = 0; i < seg; i++) {
         double p0 = a0 + (a1 - a0) * (double)i / (double)seg;
         double p1 = a0 + (a1 - a0) * (double)(i + 1) / (double)seg;
         float co0 = (float)Math.cos(p0), si0 = (float)Math.sin(p0);
         float co1 = (float)Math.cos(p1), si1 = (float)Math.sin(p1);
         hd.quad(cx + co0 * r0, cy + si0 * r0, cx + co0 * r1, cy + si0 * r1,
            cx + co1 * r1, cy + si1 * r1, cx + co1 * r0, cy + si1 * r0, c0, c1, c1, c0);
      }
   }

   static void arco(PincelHd hd, float cx, float cy, float r0, float r1, double g0, double g1, int cor) {
      // Degrees are shifted by −90 so that 0 points up on a y-down screen and angles grow
      // clockwise. There is one piece per 8°, with at least 3; for example, 0 to 90 gives 12.
      anel(hd, cx, cy, r0, r1, cor, cor, Math.toRadians(g0 - 90.0D), Math.toRadians(g1 - 90.0D),
         Math.max(3, (int)Math.ceil(Math.abs(g1 - g0) / 8.0D)));
   }

   /**
    * Builds a band of width esp by offsetting both ends along the unit normal. Segments of
    * near-zero length are skipped to avoid dividing by zero.
    */
   static void linha(PincelHd hd, float x1, float y1, float x2, float y2, float esp, int cor) {
      float dx = x2 - x1, dy = y2 - y1;
      float m = (float)Math.sqrt(dx * dx + dy * dy);
      if (m < 0.0001F) return;
      float nx = -dy / m * esp / 2.0F, ny = dx / m * esp / 2.0F;
      hd.quad(x1 + nx, y1 + ny, x2 + nx, y2 + ny, x2 - nx, y2 - ny, x1 - nx, y1 - ny, cor, cor, cor, cor);
   }

   static float[][] oct(float cx, float cy, float r) {
      float[][] pts = new float[8][];
      for (int i = 0; i < 8; i++) {
         // The 22.5° start puts flat sides, not points, facing the axes.
         double a = Math.toRadians(22.5D + (double)i * 45.0D);
         pts[i] = new float[]{cx + (float)Math.cos(a) * r, cy + (float)Math.sin(a) * r};
      }
      return pts;
   }

   static void anelOct(PincelHd hd, float cx, float cy, float r0, float r1, int cor) {
      float[][] p = oct(cx, cy, r0), q = oct(cx, cy, r1);
      for (int i = 0; i < 8; i++) {
         int j = (i + 1) % 8;
         hd.quad(p[i][0], p[i][1], p[j][0], p[j][1], q[j][0], q[j][1], q[i][0], q[i][1], cor, cor, cor, cor);
      }
   }

   static void leque(PincelHd hd, float cx, float cy, int cor, float[][] pontos) {
      for (int i = 0; i < pontos.length; i++) {
         float[] a = pontos[i], b = pontos[(i + 1) % pontos.length];
         hd.quad(cx, cy, a[0], a[1], b[0], b[1], cx, cy, cor, cor, cor, cor);
      }
   }

   /**
    * Clips a polygon to the part with y ≥ lim, adding a crossing point on each edge that straddles
    * lim. Example: an edge from (0,0) to (10,10) with lim = 4 gives t = 0.4 and the point (4,4).
    * The divisor is never zero because a crossing needs the two y values on opposite sides. Kept
    * vertices are the input arrays themselves.
    */
   static float[][] abaixoDe(float[][] poly, float lim) {
      List<float[]> out = new ArrayList<>(poly.length + 2);
      for (int i = 0; i < poly.length; i++) {
         float[] a = poly[i], b = poly[(i + 1) % poly.length];
         boolean ai = a[1] >= lim, bi = b[1] >= lim;
         if (ai) out.add(a);
         if (ai != bi) {
            float t = (lim - a[1]) / (b[1] - a[1]);
            out.add(new float[]{a[0] + (b[0] - a[0]) * t, lim});
         }
      }
      return out.toArray(new float[0][]);
   }

   /** Desenha cabendo na largura: so escala para baixo, nunca cresce. Retorna largura final. */
   static float caber(PincelHd hd, String txt, float x, float y, float ts, float largMax, int cor, int align, boolean sombra) {
      if (txt == null || txt.isEmpty() || (cor >>> 24) < 8) return 0.0F;
      float w = hd.largura(txt);
      if (w * ts > largMax && w > 0.0F) ts = largMax / w;
      float wf = w * ts;
      float tx = align == 1 ? x - wf / 2.0F : (align == 2 ? x - wf : x);
      hd.texto(txt, tx, y - 4.0F * ts, ts, cor, sombra);
      return wf;
   }

   /** Camada que converte para cinza a cor de todas as primitivas do painel. Usada no treino e quando suprimido. */
   static final class Cinza implements PincelHd {
      private final PincelHd destino;
      Cinza(PincelHd destino) { this.destino = destino; }
      /**
       * Keeps the alpha bits and replaces only the RGB with PainelPaleta.cinza; largura passes
       * through unchanged, so greying never changes the layout.
       */
      private static int c(int c) { return (c & ~16777215) | PainelPaleta.cinza(c & 16777215); }
      @Override public void quad(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4,
                                  int c1, int c2, int c3, int c4) {
         destino.quad(x1, y1, x2, y2, x3, y3, x4, y4, c(c1), c(c2), c(c3), c(c4));
      }
      @Override public float largura(String texto) { return destino.largura(texto); }
      @Override public void texto(String texto, float x, float y, float ts, int cor, boolean sombra) {
         destino.texto(texto, x, y, ts, c(cor), sombra);
      }
   }
}
