/*
 * Draws a 250×24 block from an Estado snapshot: a header with either a percentage or a tired
 * notice, a bar filled to valor with a pale trailing segment up to fantasma, up to three crack
 * overlays, and an optional stamp handed to CarimboPintor. The cansado flag switches the bar to
 * muted tones and drops the moving sweep and the halos. When q.reduzido is set, the sweep is also
 * dropped and the crack glow stays fixed. The class holds only constant tables, and callers pass
 * the full state on every frame.
 */
package com.dragonminez.champions.sagarof.cliente.hud;

import com.dragonminez.champions.sagarof.cliente.kit.Kit;
import com.dragonminez.champions.sagarof.cliente.kit.Quadro;
import com.dragonminez.champions.sintonia.apresentacao.SintoniaCores;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

/**
 * O <b>Brilho</b> · a pedra de mana (tema dourado). Cheia quando vive, RACHADA quando quebra.
 * Drenada · fosca (sem varredura) + "Cansado". Bloco 250×24 · origem esquerda-topo.
 */
public final class BrilhoHud {

    /** Tamanho do bloco · <b>250×24</b>. */
    public static final int W = 250;
    public static final int H = 24;

    private static final int OURO = 0xFFFFD34D;
    private static final int SOMBRA = 0xFF7A5410;
    private static final int FOSCO = 0xFF6F6756;

    private BrilhoHud() {}

    /** @param carimbo chave do carimbo (sagaui.brilho.*) · "" = nenhum */
    public record Estado(float valor, float fantasma, int rachaduras, boolean cansado,
                         String carimbo, long carimboMs) {}

    /** Rachas da pedra (pares x,y em 0..1 da caixa). */
    private static final float[][] RACHA = {
            {0.345F, 0.00F, 0.33F, 0.22F, 0.352F, 0.40F, 0.326F, 0.62F, 0.344F, 1.00F},
            {0.640F, 0.00F, 0.655F, 0.26F, 0.628F, 0.48F, 0.650F, 0.74F, 0.632F, 1.00F},
            {0.850F, 0.00F, 0.836F, 0.30F, 0.862F, 0.52F, 0.838F, 0.70F, 0.855F, 1.00F}
    };

    /**
     * Layers are painted in a fixed order (base, header, bar, cracks, stamp), so each later layer
     * covers the earlier ones.
     */
    public static void desenhar(Quadro q, Estado s) {
        Pincel P = q.p;
        boolean cansado = s.cansado();
        int acento = cansado ? FOSCO : OURO;
        int semi = cansado ? 0xFFB9AF98 : OURO;
        // base · molde art deco
        P.plate(-6, -5, W + 12, H + 8, 7, SintoniaCores.alfa(0xFF05090E, 0.55F));
        // The two gradients below span the top strip: full to half strength across the left half,
        // then half to zero across the right.
        P.plate(-5, -4, W + 10, H + 6, 6, 0xD8100D08);
        P.gradH(1, -4, W / 2, -3, SintoniaCores.alfa(semi, 0.95F), SintoniaCores.alfa(semi, 0.50F));
        P.gradH(W / 2, -4, W + 3, -3, SintoniaCores.alfa(semi, 0.50F), SintoniaCores.alfa(semi, 0.00F));

        // cabeçalho
        Kit.encaixa(P, Kit.maiusculas(q.t("rof.lutas.barra.brilho")), 2, 0, 150, 0.80F,
                cansado ? 0xFFB9AF98 : OURO, 0);
        // When not tired, the text is the rounded percent, for example valor 0.456 gives "46%".
        if (cansado)
            Kit.encaixa(P, q.t("sagaui.brilho.cansado"), W - 2, 0, 90, 0.76F, 0xFFE8C9A0, 2);
        else
            P.textoEscala(Math.round(Kit.limita(s.valor()) * 100) + "%", W - 2, 0, 0.80F, 0xFFFFF0C4,
                    false, 2);

        // a PEDRA (y9 altura12 · v1 topo · interior y10 altura10)
        int x = 0;
        int y = 9;
        int larg = W;
        P.plate(x - 2, y - 2, larg + 4, 12 + 4, 5, SintoniaCores.alfa(0xFF05090E, 0.72F));
        // The track spans y 9..21, and fills use rows y+1..y+11, so the interior is 248 px wide
        // and 10 px tall.
        P.plate(x, y, larg, 12, 4, 0xFF17110A);

        float valor = Kit.limita(s.valor());
        // Fantasma is raised to at least valor, so a ghost below the current value yields no
        // trailing segment. For example, valor 0.5 and fantasma 0.8 give lv 124 and lf 198, and
        // the pale fill covers x+125..x+199.
        float fantas = Kit.limita(Math.max(s.fantasma(), s.valor()));
        int lv = Math.round((larg - 2) * valor);
        int lf = Math.round((larg - 2) * fantas);
        if (lf > lv)
            P.fill(x + 1 + lv, y + 1, x + 1 + lf, y + 11, 0xD0FFFBE8);

        if (lv > 0) {
            int topo = cansado ? 0xFF9A917C : 0xFFFFF0B8;
            int meio = acento;
            int base = cansado ? 0xFF3F3A30 : SOMBRA;
            P.gradV(x + 1, y + 1, x + 1 + lv, y + 5, topo, meio);
            P.gradV(x + 1, y + 5, x + 1 + lv, y + 11, meio, base);
            P.fill(x + 1, y + 1, x + 1 + lv, y + 2, SintoniaCores.alfa(0xFFFFFFFF, cansado ? 0.15F : 0.55F));
            // marcas de 10% gravadas na parte cheia
            for (int k = 1; k < 10; k++) {
                // Tick k sits at a tenth of the 248 px interior, so k=5 lands at x+125. It is
                // drawn only while left of x+lv, which keeps the ticks inside the filled part.
                int mx = x + 1 + Math.round((larg - 2) * k / 10.0F);
                if (mx < x + lv)
                    P.fill(mx, y + 8, mx + 1, y + 11, SintoniaCores.alfa(0xFF2A1B04, 0.55F));
            }
            // viva · varrer de luz
            if (!q.reduzido && !cansado) {
                // The offset runs from -24 to lv+24 over each 2600 ms cycle. For example, lv 124
                // at mid-cycle gives 172*0.5-24 = 62.
                float trav = ((lv + 48) * ((q.agora % 2600L) / 2600.0F)) - 24;
                // Both bands are clipped by faixa to the filled span x+1..x+1+lv.
                faixa(P, x + trav, y + 1, 10, 10, x + 1, x + 1 + lv, 0x66FFFFFF);
                faixa(P, x + trav + 13, y + 1, 3, 10, x + 1, x + 1 + lv, 0x44FFFFFF);
            }
            // borda viva · linha firme no limite
            P.fill(x + lv, y + 1, x + 1 + lv, y + 11, 0xFFFFFFFF);
            if (!cansado)
                P.halo(x + lv, y + 6, 10, 9, OURO, 0.55F);
        }

        // RACHAS
        float vRacha = cansado ? 0.35F : (q.reduzido ? 0.9F : 0.75F + 0.25F * (float) Math.sin(q.agora * 0.006));
        // The count is clamped to 0..3 to match the three RACHA rows, so negative values draw
        // nothing.
        int nr = Math.max(0, Math.min(3, s.rachaduras()));
        for (int i = 0; i < nr; i++) {
            float[] R = RACHA[i];
            // forquilhas · galho curto + pontada
            float ox = x + larg * R[2];
            float oy = y + 12 * R[3];
            // Fork points come from the second pair (ox, oy) and the fourth pair (fx, fy). Each
            // gets a two-segment branch, one heading right and one heading left.
            float fx = x + larg * R[6];
            float fy = y + 12 * R[7];
            Kit.seg(P, ox, oy, ox + 7.5F, oy - 1.8F, 1.6F, 0xFF120A03);
            Kit.seg(P, ox + 7.5F, oy - 1.8F, ox + 10.5F, oy + 1.0F, 1.0F, 0xFF120A03);
            Kit.seg(P, fx, fy, fx - 7.0F, fy + 1.2F, 1.6F, 0xFF120A03);
            Kit.seg(P, fx - 7.0F, fy + 1.2F, fx - 9.6F, fy - 1.2F, 1.0F, 0xFF120A03);
            // corpo · 4 trechos afilando · o miolo BRILHA (luz escapando pela fresta)
            for (int k = 0; k + 3 < R.length; k += 2) {
                float ax = x + larg * R[k];
                float ay = y + 12 * R[k + 1];
                float bx = x + larg * R[k + 2];
                float by = y + 12 * R[k + 3];
                // The loop makes four segments (k = 0, 2, 4, 6) that taper. Width t drops by 0.42
                // per segment, from 3.8 at k=0 to 1.28 at k=6, ending at 0.86.
                float t = 3.8F - 0.42F * (k / 2.0F);
                float t2 = 3.8F - 0.42F * (k / 2.0F + 1);
                // A dark outer quad is drawn first. The quad after it is 40% as wide and takes its
                // alpha from vRacha.
                P.quad(ax - t / 2, ay, ax + t / 2, ay, bx + t2 / 2, by, bx - t2 / 2, by, 0xFF120A03);
                P.quad(ax - t * 0.2F, ay, ax + t * 0.2F, ay, bx + t2 * 0.2F, by, bx - t2 * 0.2F, by,
                        SintoniaCores.alfa(cansado ? 0xFF8A5A38 : 0xFFFF8A2E, vRacha));
            }
            // The halo on the middle point appears only when the crack's top lies inside the
            // filled part.
            if (!cansado && x + larg * R[0] < x + lv)
                P.halo(x + larg * R[4], y + 12 * R[5], 9, 8, 0xFFFF8A2E, 0.30F * vRacha);
        }

        // CARIMBO · 2.4 s
        if (!s.carimbo().isEmpty()) {
            // The key "o_ouro_cansa" gets its own color, spark color and opposite tilt. Any other
            // key uses the bar colors with a small positive tilt.
            boolean ouro = "o_ouro_cansa".equals(s.carimbo());
            CarimboPintor.desenhar(q, q.t("sagaui.brilho." + s.carimbo()), x + larg / 2.0F,
                    y + 30, s.carimboMs(), ouro ? 0xFFE8583E : OURO, ouro ? 0xFFB9A58C : 0xFFFFE7A0,
                    ouro ? -0.055F : 0.03F);
        }
    }

    private static void faixa(Pincel P, float x, float y, float larg, float alt, float x0, float x1,
                              int cor) {
        // Builds a band slanted by 0.4 of its height, so a height of 10 shifts the top edge 4 px
        // right.
        float sk = alt * 0.4F;
        float xa = x + sk;
        float xb = x + larg + sk;
        float xc = x + larg;
        float xd = x;
        // Bands lying wholly outside [x0, x1] are skipped. Otherwise each corner's x is clamped
        // into that range.
        if (xb <= x0 || xd >= x1)
            return;
        P.quad(Math.max(x0, Math.min(x1, xa)), y, Math.max(x0, Math.min(x1, xb)), y,
                Math.max(x0, Math.min(x1, xc)), y + alt, Math.max(x0, Math.min(x1, xd)), y + alt, cor);
    }
}
