/*
 * Draws two overlays on a Ki bar through a Pincel: marca puts a tick at the fraction of the bar a
 * cost needs, and fio fills a thin strip up to the remaining fraction. Lugar holds both boxes
 * already scaled; the four presets turn fixed offsets into absolute coordinates through lugar.
 * Estado supplies fractions of the bar, clamped to 1 when drawn, plus colours and flags, while
 * tempoMs drives the pulse and sparks that abrindo suppresses.
 */
package com.dragonminez.champions.sagarof.cliente.hud;

import com.dragonminez.champions.sagarof.cliente.kit.Kit;
import com.dragonminez.champions.sintonia.apresentacao.SintoniaCores;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

/**
 * Desenha, sobre a barra de Ki, a marca do custo da habilidade e o fio do
 * resquício que resta.
 */
public final class KiHud {

    private KiHud() { }

    /**
     * x, y, w, h frame the bar, fx, fy, fw, fh the strip fio fills, and k is the scale both were
     * built with.
     */
    public record Lugar(float x, float y, float w, float h,
                        float fx, float fy, float fw, float fh, float k) { }

    public record Estado(float custo, float ki, boolean pronta, float resquicio,
                         float deslize, boolean limpo, int cor, int borda) {
        /** A barra ainda não tem o Ki exigido. */
        public boolean falta() {
            // The 0.0001 tolerance stops a ki equal to the cost, up to float rounding, from
            // reading as short.
            return custo > 0F && ki + 0.0001F < custo;
        }
    }

    public static Lugar retrato(float x, float y, float k) {
        return lugar(x, y, k, 63.6F, 37.0F, 117.8F, 9.0F,
                62.0F, 46.3F, 121.0F, 2.2F);
    }

    public static Lugar champions(float x, float y, float k) {
        return lugar(x, y, k, 64.0F, 41.0F, 98.0F, 7.0F,
                62.0F, 48.5F, 90.0F, 2.0F);
    }

    public static Lugar xenoverse(float x, float y, float k, float w) {
        return lugar(x, y, k, 29.0F, 22.0F, w, 6.0F,
                29.0F, 27.4F, w, 1.3F);
    }

    public static Lugar alternativo(float x, float y, float k, float w) {
        return lugar(x, y, k, 10.0F, 2.0F, w, 6.0F,
                3.0F, 8.2F, 7.0F + w, 1.6F);
    }

    /**
     * Offsets and sizes are multiplied by k and offsets added to the origin, e.g. retrato at x 10,
     * k 2 puts the bar at x 137.2 with width 235.6.
     */
    private static Lugar lugar(float x, float y, float k,
                               float bx, float by, float bw, float bh,
                               float fx, float fy, float fw, float fh) {
        return new Lugar(x + bx * k, y + by * k, bw * k, bh * k,
                x + fx * k, y + fy * k, fw * k, fh * k, k);
    }

    /**
     * Marca o custo sobre a barra. Quando falta Ki, a marca fica vermelha e pulsa
     * (exceto enquanto abre).
     */
    public static void marca(Pincel p, Lugar barra, Estado state, long tempoMs, boolean abrindo) {
        // Costs up to 0.0005 draw nothing.
        if (state.custo() <= 0.0005F) return;
        boolean falta = state.falta();
        // Stroke sizes follow the scale, clamped to 0.8 through 1.6.
        float k = Math.max(0.8F, Math.min(1.6F, barra.k()));
        float pct = Math.min(1F, state.custo());
        float y = barra.y();
        float x = barra.x() + barra.w() * pct;
        // While short and not opening, brightness pulses as 0.62 + 0.38 sin, between 0.24 and 1
        // with a period near 660 ms.
        float c = abrindo ? 1F : falta ? 0.62F + 0.38F * (float) Math.sin(tempoMs * 0.0095D) : 1F;
        int cor = falta ? 0xFFFF5A52 : 0xFF7FD4FF;
        // Short: 1 or 0.75 by pronta, times the pulse; otherwise 1 or 0.62.
        float alpha = falta ? (state.pronta() ? 1F : 0.75F) * c : (state.pronta() ? 1F : 0.62F);

        // Thin band along the bar's bottom from its start to the cost point, at 55% of that alpha.
        p.quad(barra.x(), barra.y() + barra.h() - 0.9F * k, x, barra.y() + barra.h() - 0.9F * k,
                x, barra.y() + barra.h(), barra.x(), barra.y() + barra.h(), SintoniaCores.alfa(cor, 0.55F * alpha));
        float grossa = 1.5F * k;
        float fio = 0.75F * k;
        // A dark wide tick under a coloured thin one outlines the marker, reaching 1.2k above and
        // 0.6k below the bar.
        p.quad(x - grossa, y - 1.2F * k, x + grossa, y - 1.2F * k,
                x + grossa, y + barra.h() + 0.6F * k, x - grossa, y + barra.h() + 0.6F * k,
                SintoniaCores.alfa(0xFF05090E, 0.72F));
        p.quad(x - fio, y - 1.2F * k, x + fio, y - 1.2F * k,
                x + fio, y + barra.h() + 0.6F * k, x - fio, y + barra.h() + 0.6F * k,
                SintoniaCores.alfa(cor, alpha));
        // Diamond head built the same way: dark outer, coloured inner at no less than 0.8 alpha,
        // and a small white highlight up and left.
        Kit.losango(p, x, y - 1.6F * k, 3.2F * k, 3.2F * k, SintoniaCores.alfa(0xFF05090E, 0.85F));
        Kit.losango(p, x, y - 1.6F * k, 2.3F * k, 2.3F * k, SintoniaCores.alfa(cor, Math.max(alpha, 0.8F)));
        Kit.losango(p, x - 0.35F * k, y - 2F * k, 0.8F * k, 0.8F * k,
                SintoniaCores.alfa(0xFFFFFFFF, 0.75F * alpha));
    }

    public static void fio(Pincel p, Lugar barra, Estado state, long tempoMs, boolean abrindo) {
        // A remainder at or below 0.001 draws nothing.
        if (state.resquicio() <= 0.001F) return;
        float frente = Math.min(1F, state.resquicio());
        float x = barra.fx(), y = barra.fy(), w = barra.fw();
        float h = Math.max(1.2F, barra.fh());
        float y2 = y + h;
        // Discharging once the remainder falls to deslize; carga is then the share of deslize
        // left, e.g. deslize 0.5 and resquicio 0.25 give carga 0.5 and an l1 alpha of 0.75,
        // otherwise carga is 1.
        boolean descarga = frente <= state.deslize() + 0.0001F && state.deslize() > 0F;
        float carga = descarga ? frente / Math.max(0.01F, state.deslize()) : 1F;
        int base = Kit.legivel(state.cor());
        int clara = SintoniaCores.clarear(base, 0.45F);

        // Dark backing reaches 1 pixel past the strip sideways and 0.8 above and below.
        p.quad(x - 1F, y - 0.8F, x + w + 1F, y - 0.8F, x + w + 1F, y2 + 0.8F, x - 1F, y2 + 0.8F,
                SintoniaCores.alfa(0xFF05090E, 0.78F));
        float fim = x + w * frente;
        int l1 = SintoniaCores.alfa(SintoniaCores.mix(base, state.borda(), 0.25F), 0.55F + 0.4F * carga);
        int l2 = SintoniaCores.alfa(clara, 0.7F + 0.3F * carga);
        // Four equal segments, each coloured at its midpoint between l1 and l2 (0.125, 0.375,
        // 0.625, 0.875), give a stepped gradient.
        int passos = 4;
        for (int i = 0; i < passos; i++) {
            float x0 = x + (fim - x) * i / passos;
            float x1 = x + (fim - x) * (i + 1) / passos;
            int cor = SintoniaCores.mix(l1, l2, (i + 0.5F) / passos);
            p.quad(x0, y, x1, y, x1, y2, x0, y2, cor);
        }
        if (state.limpo()) {
            p.quad(x, y - 0.2F, fim, y - 0.2F, fim, y + h * 0.34F, x, y + h * 0.34F,
                    SintoniaCores.alfa(0xFFFFFFFF, 0.85F));
        }
        // Dark 1 pixel mark at the deslize point while the fill still extends past it.
        if (state.deslize() > 0F && frente > state.deslize()) {
            float rx = x + w * state.deslize();
            p.quad(rx - 0.5F, y, rx + 0.5F, y, rx + 0.5F, y2, rx - 0.5F, y2,
                    SintoniaCores.alfa(0xFF05090E, 0.8F));
        }
        // Bright cap at the fill end, dimming with carga down to 40%.
        p.quad(fim - 1.1F, y - 0.6F, fim + 0.5F, y - 0.6F, fim + 0.5F, y2 + 0.6F, fim - 1.1F, y2 + 0.6F,
                SintoniaCores.alfa(0xFFFFFFFF, 0.9F * (0.4F + 0.6F * carga)));

        if (!abrindo) {
            p.halo(fim, (y + y2) / 2F, 7F, 5F, base, 0.55F * (0.4F + 0.6F * carga));
            // Four sparks while discharging, else one; each loops over 620 ms, 173 ms after the
            // previous, sits further left of the cap, falls 7 pixels while fading, and is skipped
            // if left of the strip start.
            int total = descarga ? 4 : 1;
            for (int i = 0; i < total; i++) {
                float ph = ((tempoMs + i * 173L) % 620L) / 620F;
                float px = fim - 2F - i * 4.4F - (i * 37 % 5);
                float py = y2 + ph * 7F;
                if (px < x) continue;
                p.quad(px - 0.5F, py, px + 0.5F, py, px + 0.4F, py + 2.2F, px - 0.4F, py + 2.2F,
                        SintoniaCores.alfa(base, (1F - ph) * (descarga ? 0.85F : 0.5F)));
            }
        }

        // Diamond just left of the strip, white when limpo.
        Kit.losango(p, x - 2.6F, (y + y2) / 2F, 3.0F, 3.0F, SintoniaCores.alfa(0xFF05090E, 0.85F));
        Kit.losango(p, x - 2.6F, (y + y2) / 2F, 2.1F, 2.1F, state.limpo() ? 0xFFFFFFFF : base);
    }
}
