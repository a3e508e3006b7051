/*
 * Draws the shared pieces of the rank and Hall screens: category tabs, three podium steps, table
 * rows, Hall plaques and a loading label. Every method is static, and the only fields are constant
 * colours and the row height RH. Callers pass animation inputs each frame, such as alpha, slide
 * offsets, tempoAc and anim. The row and podium methods wrap their drawing in rl.comAlfa and
 * rl.desloca, so the fade and slide apply to everything inside. Entries are classified by the flag
 * bits that meu and recorde read, and values are formatted by valor or TemaRl. Text that may
 * overflow is shrunk, cut with caber, or wrapped with quebrar.
 */
package com.dragonminez.champions.realidades.cliente.tela.ranking;

import com.dragonminez.champions.realidades.cliente.tela.base.Formas;
import com.dragonminez.champions.realidades.cliente.tela.base.Icones;
import com.dragonminez.champions.realidades.cliente.tela.base.PincelRl;
import com.dragonminez.champions.realidades.cliente.tela.base.TemaRl;
import com.dragonminez.champions.realidades.cliente.tela.nexo.PecasNexo;
import com.dragonminez.champions.realidades.cliente.tela.oficina.PecasOficina;
import com.dragonminez.champions.realidades.rede.RealidadesRankS2C;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Piezas de dibujo compartidas por el ranking y el Hall (cliente). Solo dibuja. */
final class PecasRank {
    /**
     * Private constructor so the class is never instantiated; every member is reached statically.
     */
    private PecasRank() {}

    /** Medallas de podio (oro, plata, bronce). */
    static final int[] MEDALHAS = {0xFFEBC568, 0xFFC9D3DC, 0xFFD08A52};
    /**
     * PRATA and BRONZE hold the same values as MEDALHAS[1] and MEDALHAS[2], so a medal colour
     * change must be made in both places.
     */
    static final int PRATA = 0xFFC9D3DC, BRONZE = 0xFFD08A52;
    /**
     * Table row height in pixels: linha fills RH-1 and keeps the last pixel for the divisor, and
     * aba reserves RH pixels for the icon before the label.
     */
    static final int RH = 12;

    /**
     * An entry is own when bit 0 of flags is set, or when a non-empty meuNome equals its name
     * exactly; a null entry is never own. For example, flags 3 is own whatever the name, while
     * flags 2 needs a matching name.
     */
    static boolean meu(RealidadesRankS2C.Linha l, String meuNome) {
        return l != null && ((l.flags() & 1) != 0 || (meuNome != null && !meuNome.isEmpty() && meuNome.equals(l.nome())));
    }

    /**
     * Bit 1 (value 2) of flags marks a record, independently of bit 0.
     */
    static boolean recorde(RealidadesRankS2C.Linha l) { return l != null && (l.flags() & 2) != 0; }

    /**
     * When tempo is true the value becomes a localized points string built from TemaRl.numero;
     * when it is false it is formatted by TemaRl.tempo.
     */
    static String valor(boolean tempo, long valor, Textos i18n) {
        return tempo ? PecasOficina.sp(i18n.t("realidades.ui.rank.pts", TemaRl.numero(valor, i18n.idioma()))) : TemaRl.tempo(valor, true);
    }

    /** "W07" → "7" (número de semana). */
    static String semanaN(String id) {
        // A null id gives an empty string instead of throwing.
        if (id == null) return "";
        int w = id.indexOf('W');
        // Keeps everything after the first 'W', or the whole id if there is none, then drops one
        // leading zero unless it is the only character. For example, "W07" gives "7", "W10" stays
        // "10", "W0" stays "0", and "W007" gives "07".
        String s = w >= 0 ? id.substring(w + 1) : id;
        return s.startsWith("0") && s.length() > 1 ? s.substring(1) : s;
    }

    /** Línea fina centrada sobre (x, y). */
    static void traco(PincelRl rl, float x, float y, int cor) {
        // Draws a bar 8 px wide and 1 px tall centred on x, at the rounded y.
        rl.fill(Math.round(x - 4.0F), Math.round(y), Math.round(x + 4.0F), Math.round(y) + 1, cor);
    }

    /** Icono geométrico de cada categoría: gema de rango / dos gemas / rombos enfrentados / corona. */
    static void icone(PincelRl rl, AbaRank racha, float x, float y, float r, float brilho) {
        // DUPLA, DIVERGENCIA and HALL have their own shapes, and every other AbaRank value falls
        // to a single gem. r is the icon radius, and a brilho of 0.01 or less suppresses the
        // halos.
        switch (racha) {
            case DUPLA -> {
                // Draws two gems at 78% of the radius, 0.55r either side of centre; only the
                // right, lighter gem receives brilho.
                Icones.gema(rl, x - r * 0.55F, y, r * 0.78F, racha.cor, 0.0F);
                Icones.gema(rl, x + r * 0.55F, y, r * 0.78F, TemaRl.clarear(racha.cor, 0.25F), brilho);
            }
            case DIVERGENCIA -> {
                // seg is half the gap between two opposed triangles, each r wide and 2r tall. With
                // r = 3.6 the gap is about 2.0 px.
                float seg = r * 0.28F;
                int esq = TemaRl.clarear(racha.cor, 0.35F);
                int dir = TemaRl.escurecer(racha.cor, 0.25F);
                if (brilho > 0.01F) rl.halo(x, y, r * 2.4F, r * 2.4F, racha.cor, 0.5F * brilho);
                Formas.poligono(rl, new float[]{x - seg, x - seg, x - seg - r}, new float[]{y - r, y + r, y}, esq);
                Formas.poligono(rl, new float[]{x + seg, x + seg + r, x + seg}, new float[]{y - r, y, y + r}, dir);
                // Adds a white flash just above centre over the two triangles.
                Formas.lampejo(rl, x, y - r * 0.1F, r * 0.45F, TemaRl.alfa(0xFFFFFFFF, 0.8F));
            }
            case HALL -> {
                if (brilho > 0.01F) rl.halo(x, y, r * 2.4F, r * 2.4F, racha.cor, 0.5F * brilho);
                Icones.coroa(rl, x, y, r * 1.05F, racha.cor);
            }
            default -> Icones.gema(rl, x, y, r, racha.cor, brilho);
        }
    }

    /**
     * Pestaña de categoría del ranking. La activa lleva un degradado del color de la categoría y el icono con brillo.
     *
     * @param destaque 0..1 realce de la pestaña no activa.
     */
    static void aba(PincelRl rl, Textos i18n, AbaRank racha, int x, int y, int w, int h, boolean ativo, float destaque) {
        // The active plate mixes a dark base with the category colour, darkened by 62% and forced
        // to alpha F0 or more by the OR, at 45%. The inactive plate moves between two slate tones
        // as destaque goes from 0 to 1.
        rl.plate(x, y, w, h, 3, ativo
                ? TemaRl.mix(0xF0182532, TemaRl.escurecer(racha.cor, 0.62F) | 0xF0000000, 0.45F)
                : TemaRl.mix(0xD5192937, 0xF02B4253, destaque));
        if (ativo) rl.gradV(x + 1, y + 1, x + w - 1, y + h - 1, TemaRl.alfa(racha.cor, 0.16F), 0);
        // Draws a 1-px accent strip at alpha 0.95 when active; otherwise its alpha grows from 0.40
        // to 0.85 with destaque.
        rl.fill(x + 2, y + 4, x + 3, y + h - 4, TemaRl.alfa(racha.cor, ativo ? 0.95F : 0.40F + 0.45F * destaque));
        String rotulo = i18n.t("realidades.rank." + racha.chave());
        // The label may use the tab width minus the RH icon slot and 14 px of margin, so w = 80
        // leaves 54 px.
        String txt = rl.caber(rotulo, w - RH - 14);
        float larBloco = RH + rl.largura(txt);
        // Centres the icon and text as one block. With w = 80 and a 40-px label the block is 52
        // px, so it starts at x + 15; the icon centre sits 4 px in and the text starts RH px in.
        float inicioBloco = x + ((float) w - larBloco) / 2.0F + 1.0F;
        icone(rl, racha, inicioBloco + 4.0F, y + h / 2.0F, 3.6F, ativo ? 0.45F : 0.0F);
        int cor = ativo ? TemaRl.clarear(racha.cor, 0.45F) : TemaRl.mix(0xFF8C9DAC, 0xFFE4EDF3, destaque);
        // Centres an 8-px-tall text line vertically in the tab.
        float yt = y + (h - 8) / 2.0F + 0.5F;
        rl.texto(txt, inicioBloco + RH, yt, cor, ativo, 0);
    }

    /**
     * Peana del podio: número de posición con rombos, valor, gema (con corona para el primero), nombre y parceiro.
     *
     * @param alpha 0→1 entrada; desliza salvo con movimiento reducido. {@code tempoAc} marca el pulso del halo y
     *              {@code revelado} es el valor mostrado.
     */
    static void degrau(PincelRl rl, Textos i18n, boolean tempo, RealidadesRankS2C.Linha l, int pos, int x, int y, int w, int h, float alpha, String meuNome, long tempoAc, long revelado) {
        // Skips a step that is fully faded out. pos indexes MEDALHAS, so it must be 0, 1 or 2,
        // with 0 the first place.
        if (alpha <= 0.001F) return;
        int medalha = MEDALHAS[pos];
        boolean eu = meu(l, meuNome);
        boolean reduzido = rl.reduzido();
        // The step slides up from 12 px lower as alpha rises, so alpha 0.5 gives a 6 px offset;
        // with reduced motion it only fades.
        float deslize = reduzido ? 0.0F : (1.0F - alpha) * 12.0F;
        // For a non-null entry, parceiro() must not return null, because isEmpty is called on it
        // directly.
        boolean parceiro = l != null && !l.parceiro().isEmpty();
        rl.comAlfa(alpha, () -> rl.desloca(0, deslize, () -> {
            // Only an occupied first place gets a faint gold glow rising 46 px above the step.
            if (pos == 0 && l != null) rl.gradV(x + 4, y - 46, x + w - 4, y, 0x00EBC568, TemaRl.alfa(0xFFEBC568, 0.10F));
            rl.plate(x, y, w, h, 3, eu ? 0xF02A1638 : 0xF0172431);
            rl.gradV(x + 1, y + 1, x + w - 1, y + h, TemaRl.alfa(medalha, pos == 0 ? 0.24F : 0.13F), 0);
            rl.fill(x + 3, y, x + w - 3, y + 1, TemaRl.alfa(medalha, 0.95F));
            if (eu) rl.anel(x, y, w, h, 3, TemaRl.alfa(0xFFE07CFF, 0.75F));

            String num = Integer.toString(pos + 1);
            // Picks the number's scale with TemaRl.escalaTitulo. It passes 2.0 (first place) or
            // 1.5 (other places), followed by 1.5, 1.25 and 1.0, against a width of w-30.
            float zScale = TemaRl.escalaTitulo(rl, num, w - 30, pos == 0 ? 2.0F : 1.5F, 1.5F, 1.25F, 1.0F);
            float zw = rl.larguraTitulo(num, zScale);
            // zr is the vertical level of the side diamonds: y + 4 plus 4 px times the effective
            // title scale.
            float zr = y + 4 + 4.0F * PecasNexo.efetiva(rl, num, zScale);
            rl.titulo(num, x + w / 2.0F - zw / 2.0F, y + 4, zScale, medalha, 1.0F, 0x1A1208);
            float ds = pos == 0 ? 2.2F : 1.8F;
            // lado takes the values -1 and then +1, placing a diamond 6 px beyond each edge of the
            // number, with a short tail running outward.
            for (int lado = -1; lado <= 1; lado += 2) {
                float dx = x + w / 2.0F + lado * (zw / 2.0F + 6.0F);
                Formas.losango(rl, dx, zr, ds, ds, TemaRl.alfa(medalha, 0.85F));
                Formas.linha(rl, dx + lado * (ds + 1.5F), zr, dx + lado * (ds + 6.0F), zr, Math.max(rl.px(), 0.6F), TemaRl.alfa(medalha, 0.45F));
            }
            // An empty slot shows a grey dash instead of a value.
            if (l == null) traco(rl, x + w / 2.0F, y + h - 6, 0xFF5E6E7C);
            else {
                String val = valor(tempo, revelado, i18n);
                // The value is drawn at scale 0.75 if it fits w-6; otherwise the scale shrinks to
                // fill exactly w-6. For example, w = 60 and an 80-px text give 54/80 = 0.675.
                // Math.max(1, wv) avoids dividing by zero.
                float wv = rl.largura(val), fv = wv * 0.75F <= w - 6 ? 0.75F : (float) (w - 6) / Math.max(1, wv);
                rl.textoEscala(val, x + w / 2.0F, y + h - 9, fv, eu ? 0xFFF2C2FF : 0xFFE4EDF3, false, 1);
            }

            float cx = x + w / 2.0F;
            // The name sits 11 px above the step, or 19 px when a partner line must fit below it;
            // the gem sits 11 or 12 px higher still.
            float ny = parceiro ? y - 19 : y - 11;
            float gy = ny - (pos == 0 ? 12 : 11);
            if (pos == 0 && l != null) rl.halo(cx, gy, 24.0F, 20.0F, medalha, 0.22F + 0.10F * TemaRl.pulso(tempoAc, 0.5F, reduzido));
            // An empty slot draws a grey gem with no glow.
            Icones.gema(rl, cx, gy, pos == 0 ? 8.5F : 7.0F, l == null ? 0xFF3A4856 : medalha, l == null ? 0.0F : pos == 0 ? 0.6F : 0.2F);
            // The own marker is a purple diamond ring 2.5 px outside the gem radius.
            if (eu) { float gr = (pos == 0 ? 8.5F : 7.0F) + 2.5F; Formas.losangoAro(rl, cx, gy, gr, gr, Math.max(rl.px(), 0.8F), TemaRl.alfa(0xFFE07CFF, 0.85F)); }
            if (pos == 0 && l != null) Icones.coroa(rl, cx, gy - 13.5F, 4.5F, 0xFFEBC568);
            // Returns from the drawing lambda, so an empty slot skips the name and partner.
            if (l == null) return;
            int cn = eu ? 0xFFF2C2FF : pos == 0 ? 0xFFFFE7A3 : 0xFFE4EDF3;
            // fw is the factor that makes the name fit w+6, letting it overhang the step by 3 px
            // on each side; it is capped at 1.
            float fw = Math.min(1.0F, (float) (w + 6) / Math.max(1, rl.largura(l.nome())));
            if (fw >= 1.0F) rl.texto(l.nome(), cx, ny, cn, true, 1);
            else {
                // Scale never drops below 0.75; a longer name is cut instead. For example, w = 60
                // and a 120-px name give fw = 0.55, so the name is drawn at 0.75 and cut to
                // round(66/0.75) = 88 px.
                float fn = Math.max(0.75F, fw);
                String txt = fn > fw ? rl.caber(l.nome(), Math.round((w + 6) / fn)) : l.nome();
                // Shifts the text down by 8·(1-fn) so smaller text sits lower, which is +2 px at
                // scale 0.75.
                rl.textoEscala(txt, cx, ny + 8.0F * (1.0F - fn), fn, cn, true, 1);
            }
            if (parceiro) {
                // Partner scale is capped at 0.75 and floored at 0.60; below 0.60 the text is cut
                // by caber to the width allowed at 0.60.
                float fp = Math.min(0.75F, (float) (w - 4) / Math.max(1, rl.largura(l.parceiro())));
                float fs = Math.max(0.60F, fp);
                String pt = fs > fp ? rl.caber(l.parceiro(), Math.round((w - 4) / fs)) : l.parceiro();
                // Places the link 5 px left of the scaled partner text's left edge; the text
                // itself is centred 3 px right of cx to make room.
                elo(rl, cx - rl.largura(pt) * fs / 2.0F - 5.0F, ny + 12.5F, 0xFF94CFE2);
                rl.textoEscala(pt, cx + 3.0F, ny + 10.0F + 8.0F * (0.75F - fs), fs, 0xFF8C9DAC, false, 1);
            }
        }));
    }

    /** Eslabón de dos rombos entre nombres. */
    static void elo(PincelRl rl, float x, float y, int cor) {
        // Line thickness is at least one device pixel, or 0.7 when that is larger. The two
        // outlines overlap, offset 1.3 px either side of x, and the right one is lighter.
        float grossura = Math.max(rl.px(), 0.7F);
        Formas.losangoAro(rl, x - 1.3F, y, 2.2F, 2.2F, grossura, TemaRl.alfa(cor, 0.9F));
        Formas.losangoAro(rl, x + 1.3F, y, 2.2F, 2.2F, grossura, TemaRl.alfa(TemaRl.clarear(cor, 0.3F), 0.9F));
    }

    /**
     * Fila de la tabla: posición · nombre (+parceiro con eslabón) · valor a la derecha. La fila lleva alfa y
     * deslizamiento horizontal {@code dx} de entrada.
     *
     * @param destaque fila propia (placa y textos resaltados). {@code campea} añade una corona tras el nombre.
     *                 {@code realce} y {@code corvo} sombrean el fondo de la fila cuando no es la propia.
     */
    static void linha(PincelRl rl, Textos i18n, boolean tempo, boolean duo, int pos, String nome, String parceiro,
                      long total, boolean destaque, boolean campea, int x, int y, int w, float alpha, float dx, boolean realce, boolean corvo) {
        // Skips an invisible row. dx slides the whole row horizontally while alpha fades it.
        if (alpha <= 0.001F) return;
        rl.comAlfa(alpha, () -> rl.desloca(dx, 0, () -> {
            // The own row gets a purple plate, a fading gradient over its left half and a 2-px
            // bar; otherwise realce takes priority over corvo for a faint tint.
            if (destaque) {
                rl.plate(x, y, w, RH - 1, 2, 0xE02A1638);
                rl.gradH(x + 1, y, x + w / 2, y + RH - 1, 0x38E07CFF, 0x00E07CFF);
                rl.fill(x, y + 1, x + 2, y + RH - 2, 0xFFE07CFF);
            } else if (realce) rl.fill(x, y, x + w, y + RH - 1, 0x1CFFFFFF);
            else if (corvo) rl.fill(x, y, x + w, y + RH - 1, 0x09FFFFFF);
            int cn = destaque ? 0xFFE4EDF3 : 0xFFC9D6E0;
            // pos is 1-based here, unlike degrau's 0-based index, so positions 1 to 3 take gold,
            // silver and bronze.
            int cp = pos >= 1 && pos <= 3 ? MEDALHAS[pos - 1] : (destaque ? 0xFFF2C2FF : 0xFF8C9DAC);
            rl.texto(Integer.toString(pos), x + 6, y + 2, cp, false, 0);
            // Uses the same choice as valor but prints a bare number, without the points text,
            // when tempo is true.
            String val = tempo ? TemaRl.numero(total, i18n.idioma()) : TemaRl.tempo(total, true);
            int vw = rl.largura(val);
            final int xn = x + 32;
            // Names start 32 px in; areaNomes is what remains after the value and a 14-px gap. For
            // example, w = 200 and vw = 40 give 114 px.
            int areaNomes = w - 32 - vw - 14;
            if (duo) {
                // Splits the area in half: with 114 px, meia is 57, the name gets 51 px, the link
                // sits at 59, and the partner starts at 66 with 47 px.
                int meia = areaNomes / 2;
                rl.texto(rl.caber(nome, meia - 6), xn, y + 2, cn, destaque, 0);
                // A null partner is treated as an empty string.
                String pt = rl.caber(parceiro == null ? "" : parceiro, areaNomes - meia - 10);
                elo(rl, xn + meia + 2, y + RH / 2.0F - 0.5F, 0xFF94CFE2);
                rl.texto(pt, xn + meia + 9, y + 2, destaque ? 0xFFE4EDF3 : 0xFF8C9DAC, false, 0);
            } else {
                // Reserves 10 px after a champion's name for the crown, which is centred 7 px past
                // the end of the text.
                String txt = rl.caber(nome, areaNomes - (campea ? 10 : 0));
                rl.texto(txt, xn, y + 2, cn, destaque, 0);
                if (campea) Icones.coroa(rl, xn + rl.largura(txt) + 7, y + RH / 2.0F - 0.5F, 3.0F, 0xFFEBC568);
            }
            // Alignment 2 right-aligns the value, 6 px in from the right edge.
            rl.texto(val, x + w - 6, y + 2, destaque ? 0xFFF2C2FF : 0xFFE4EDF3, false, 2);
            // Draws the divisor only on rows that are not own, along the pixel left free under
            // RH-1.
            if (!destaque) TemaRl.divisor(rl, x, x + w, y + RH - 1);
        }));
    }

    /**
     * Placa del Hall para una ruta. {@code red} = cargando (bloques pulsantes), {@code eu} = récord propio (anillo
     * y sello), {@code sel} = borde resaltado. {@code anim} 0→1 barrido metálico al entrar (no-op con movimiento
     * reducido).
     */
    static void placa(PincelRl rl, Textos i18n, int kindH, RealidadesRankS2C.Linha l, boolean red, boolean eu, int x, int y, int w, int h, long valor, float anim, boolean sel, long tempoAc) {
        boolean reduzido = rl.reduzido();
        boolean oc = l != null;
        // kindH selects both the colour from AbaRank.corHall and the route key from HALL_ROTAS, so
        // it must be a valid index into both.
        int cor = AbaRank.corHall(kindH);
        // An empty plaque uses the gold border colour at 35% alpha.
        int bordo = oc ? 0xFFEBC568 : TemaRl.alfa(0xFFEBC568, 0.35F);
        rl.plate(x, y, w, h, 5, oc ? 0xF61E1910 : 0xF0141C25);
        rl.gradV(x + 1, y + 1, x + w - 1, y + h / 2, TemaRl.alfa(oc ? 0xFFEBC568 : 0xFF8C9DAC, oc ? 0.16F : 0.05F), 0);
        rl.gradV(x + 1, y + h / 2, x + w - 1, y + h - 1, 0, TemaRl.alfa(cor, oc ? 0.08F : 0.02F));
        rl.anel(x, y, w, h, 5, TemaRl.alfa(bordo, sel ? 0.95F : 0.65F));
        rl.anel(x + 3, y + 3, w - 6, h - 6, 3, TemaRl.alfa(bordo, 0.20F));
        // Places four small diamonds 7 px in from each corner.
        for (float[] c : new float[][]{{x + 7, y + 7}, {x + w - 7, y + 7}, {x + 7, y + h - 7}, {x + w - 7, y + h - 7}})
            Formas.losango(rl, c[0], c[1], 1.8F, 1.8F, TemaRl.alfa(bordo, 0.75F));
        // A record of the viewer's own adds a purple ring 2 px outside the plaque.
        if (eu) rl.anel(x - 2, y - 2, w + 4, h + 4, 6, TemaRl.alfa(0xFFE07CFF, 0.85F));
        if (oc && anim > 0.001F && !reduzido) {
            final float k = anim;
            // A slanted band 12 px wide, leaning 30 px, moves from 20 px left of the plaque to 20
            // px past its right edge as anim goes from 0 to 1. Its alpha, 0.10·sin(πk), is zero at
            // both ends and peaks at k = 0.5; the band is clipped to the inner area.
            final float mx = x - 20 + (w + 40) * k;
            rl.recorte(x + 1, y + 1, w - 2, h - 2, () ->
                    Formas.poligono(rl, new float[]{mx, mx + 12.0F, mx + 12.0F - 30.0F, mx - 30.0F},
                            new float[]{y, y, y + h, y + h}, TemaRl.alfa(0xFFFFF2C8, 0.10F * (float) Math.sin(Math.PI * k))));
        }
        float mx = x + w / 2.0F;
        String rota = i18n.t("realidades.rota." + AbaRank.HALL_ROTAS[kindH]);
        // Uses the spaced uppercase label when its spaced width fits w-12; otherwise it draws
        // plain text at 0.75 scale, cut to the width allowed at that scale. acum only works as the
        // fit flag.
        boolean rotaCaber = TemaRl.larguraEspacada(rl, rota.toUpperCase(Locale.ROOT), 0.75F, 0.75F) <= w - 12;
        float acum = rotaCaber ? 0.75F : 0.0F;
        if (acum > 0.0F) TemaRl.rotulo(rl, rota, mx, y + 10, oc ? TemaRl.clarear(cor, 0.2F) : 0xFF5E6E7C, 1);
        else rl.textoEscala(rl.caber(rota, Math.round((w - 12) / 0.75F)), mx, y + 10, 0.75F, oc ? TemaRl.clarear(cor, 0.2F) : 0xFF5E6E7C, false, 1);
        // The emblem is centred at 31% of the height, and the floor line at 50%.
        float gy = y + Math.round(h * 0.31F);
        // While loading, a pulsing dark diamond replaces the emblem.
        if (red) Formas.losango(rl, mx, gy, 15.0F, 15.0F, TemaRl.alfa(0xFF1A2733, 0.35F + 0.30F * TemaRl.pulso(tempoAc, 0.8F, reduzido)));
        else if (kindH == 4) {
            if (oc) rl.halo(mx, gy, 34.0F, 28.0F, 0xFFEBC568, 0.20F + 0.08F * TemaRl.pulso(tempoAc, 0.5F, reduzido));
            int[] gemas = {0xFF5FB7E8, 0xFFE07CFF, 0xFFF2B035};
            float[][] pos = {{mx - 9.5F, gy + 5.0F}, {mx + 9.5F, gy + 5.0F}, {mx, gy - 7.0F}};
            for (int gi = 0; gi < 3; gi++) Icones.gema(rl, pos[gi][0], pos[gi][1], 9.0F, oc ? gemas[gi] : 0xFF3A4856, 0.0F);
        } else {
            if (oc) rl.halo(mx, gy, 34.0F, 28.0F, cor, 0.22F + 0.08F * TemaRl.pulso(tempoAc, 0.5F, reduzido));
            Formas.losangoAro(rl, mx, gy, 21.0F, 21.0F, Math.max(rl.px(), 0.7F), TemaRl.alfa(bordo, 0.45F));
            Icones.gema(rl, mx, gy, 14.0F, oc ? cor : 0xFF3A4856, oc ? 0.35F : 0.0F);
        }
        // The crown sits 27 px above the emblem and is drawn whenever the plaque is occupied,
        // including while loading.
        if (oc) Icones.coroa(rl, mx, gy - 27.0F, 5.5F, 0xFFEBC568);
        int floorY = y + Math.round(h * 0.5F);
        // Two gradients fade outward from an 8-px gap at the centre, and a diamond fills the gap.
        rl.gradH(x + 10, floorY, Math.round(mx) - 4, floorY + 1, TemaRl.alfa(bordo, 0.0F), TemaRl.alfa(bordo, 0.8F));
        rl.gradH(Math.round(mx) + 4, floorY, x + w - 10, floorY + 1, TemaRl.alfa(bordo, 0.8F), TemaRl.alfa(bordo, 0.0F));
        Formas.losango(rl, mx, floorY + 0.5F, 2.2F, 2.2F, bordo);
        // While loading, two pulsing bars stand in for the value and the name, and the method
        // stops there.
        if (red) {
            float gb = 0.35F + 0.30F * TemaRl.pulso(tempoAc, 0.8F, reduzido);
            rl.fill(x + 16, floorY + 10, x + w - 16, floorY + 20, TemaRl.alfa(0xFF1A2733, gb));
            rl.fill(x + 22, floorY + 26, x + w - 22, floorY + 32, TemaRl.alfa(0xFF1A2733, gb));
            return;
        }
        // An empty plaque shows a label plus at most three wrapped lines at 0.75 scale, spaced 8
        // px apart.
        if (!oc) {
            TemaRl.rotulo(rl, i18n.t("realidades.ui.rank.hall.sem"), mx, floorY + 14, 0xFF8C9DAC, 1);
            int sy = floorY + 28;
            for (String lin : quebrar(rl, i18n.t("realidades.ui.rank.hall.sem.sub"), w - 14, 0.75F, 3)) {
                rl.textoEscala(lin, mx, sy, 0.75F, 0xFF5E6E7C, false, 1);
                sy += 8;
            }
            return;
        }
        // tempo is false here, so the Hall value is always formatted by TemaRl.tempo.
        String val = valor(false, valor, i18n);
        // Tries scales from 2.0 down to 1.0 against w-12.
        float vScale = TemaRl.escalaTitulo(rl, val, w - 12, 2.0F, 1.75F, 1.5F, 1.25F, 1.0F);
        rl.titulo(val, mx - rl.larguraTitulo(val, vScale) / 2.0F, floorY + 9, vScale, 0xFFFFE7A3, 1.0F, 0x5A3A08);
        rl.texto(rl.caber(l.nome(), w - 12), mx, floorY + 34, eu ? 0xFFF2C2FF : 0xFFE4EDF3, true, 1);
        String rl2 = i18n.t("realidades.ui.rank.hall.recordista");
        // Uses the same fit-or-shrink rule as the route label, with w-10 as the width.
        boolean labelCaber = TemaRl.larguraRotulo(rl, rl2) <= w - 10;
        if (labelCaber) TemaRl.rotulo(rl, rl2, mx, floorY + 46, TemaRl.alfa(0xFFEBC568, 0.8F), 1);
        else rl.textoEscala(rl.caber(rl2, Math.round((w - 10) / 0.75F)), mx, floorY + 46, 0.75F, TemaRl.alfa(0xFFEBC568, 0.8F), false, 1);
        if (eu) {
            String selo = i18n.t("realidades.ui.rank.hall.seu");
            // The badge is 12 px wider than its label and 10 px tall, sits 17 px above the bottom,
            // and has a 1-px underline.
            int bw = TemaRl.larguraRotulo(rl, selo) + 12;
            int badgeY = y + h - 17;
            rl.plate(Math.round(mx - bw / 2.0F), badgeY, bw, 10, 2, 0xF02A1638);
            rl.fill(Math.round(mx - bw / 2.0F) + 3, badgeY + 9, Math.round(mx + bw / 2.0F) - 3, badgeY + 10, 0xFFE07CFF);
            TemaRl.rotulo(rl, selo, mx, badgeY + 3, 0xFFF2C2FF, 1);
        }
    }

    /**
     * Parte {@code txt} en hasta {@code max} líneas de ancho {@code mediaPx}/escala. La última línea absorbe el
     * sobrante y se recorta con {@code caber}.
     */
    static List<String> quebrar(Pincel rl, String txt, float mediaPx, float escala, int max) {
        // Returns an empty list for null or blank text; otherwise it returns between 1 and max
        // lines when max is at least 1.
        List<String> linhas = new ArrayList<>();
        if (txt == null || txt.isBlank()) return linhas;
        // Widths are measured unscaled, so the available width is divided by escala and floored at
        // 8. For example, 86 px at 0.75 gives 115.
        int maxW = Math.max(8, Math.round(mediaPx / escala));
        // Splitting on whitespace runs collapses the original spacing.
        String[] toks = txt.trim().split("\\s+");
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < toks.length; i++) {
            String tentativa = cur.length() == 0 ? toks[i] : cur + " " + toks[i];
            // Greedy fill: a word joins the current line whenever the joined text still fits maxW.
            if (rl.largura(tentativa) <= maxW) { cur.setLength(0); cur.append(tentativa); continue; }
            // Reached only after a word overflows. Once max-1 lines are stored, the current line
            // and every remaining word go onto one last line cut by caber, so the list never
            // exceeds max lines.
            if (linhas.size() == max - 1) {
                // Última línea: el resto del texto, recortado si se pasa.
                cur.setLength(0); cur.append(tentativa);
                for (int j = i + 1; j < toks.length; j++) cur.append(' ').append(toks[j]);
                linhas.add(rl.caber(cur.toString(), maxW));
                return linhas;
            }
            // When a word overflows, the current line is stored and the word starts the next line.
            // Only the last line goes through caber, so an earlier line holding one very long word
            // keeps its full width.
            if (cur.length() > 0) linhas.add(cur.toString());
            cur.setLength(0); cur.append(toks[i]);
        }
        // The leftover line is added after a caber cut.
        if (cur.length() > 0) linhas.add(rl.caber(cur.toString(), maxW));
        return linhas;
    }

    /** Rótulo de carga con tres rombos pulsantes. */
    static void carregando(PincelRl rl, String txt, float cx, float y, long tempoAc, int cor) {
        boolean reduzido = rl.reduzido();
        TemaRl.rotulo(rl, txt, cx, y, cor, 1);
        for (int gi = 0; gi < 3; gi++) {
            // Each diamond's alpha is 0.25 + 0.75·max(0, sin(π(2.4t − 0.35·gi))), with t in
            // seconds. The negative half of the sine is clamped, the cycle lasts about 0.83 s, and
            // each diamond lags the previous one. With reduced motion the alpha stays at 0.6.
            float p = reduzido ? 0.6F : 0.25F + 0.75F * Math.max(0.0F, (float) Math.sin(((tempoAc / 1000.0D) * 2.4D - gi * 0.35D) * Math.PI));
            // The diamonds sit at cx-6, cx and cx+6, 13 px below the label.
            Formas.losango(rl, cx - 6.0F + gi * 6, y + 13.0F, 1.8F, 1.8F, TemaRl.alfa(cor, p));
        }
    }
}
