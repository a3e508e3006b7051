package com.dragonminez.champions.divino.visual.logica;

import java.util.Locale;
import java.util.Set;

/**
 * Peças da HUD em alta definição que dependem da raça: o emblema à esquerda, o miolo (cabeçalho
 * com o nome do recurso e a barra da passiva), os orbes e o cadeado pequeno.
 */
public final class PainelHdRacas {

    /** Raças com emblema próprio; as demais começam o conteúdo em {@link PainelHd#X0}. */
    static final Set<String> EMBLEMAS = Set.of("saiyan", "namekian", "human", "frostdemon", "majin",
            "bioandroid", "android", "demon", "grays", "sphinxian");

    static final String K = "hud.dragonminez.divino.painel.";

    private PainelHdRacas() {}

    /** Se a raça tem emblema desenhado antes do cabeçalho. */
    public static boolean temEmblema(String id) {
        return id != null && EMBLEMAS.contains(id.trim().toLowerCase(Locale.ROOT));
    }

    /** Miolo do painel: emblema, cabeçalho e a barra do retrato da passiva, com as cinco marcas. */
    static void miolo(PincelHd hd, PainelHd.Quadro q) {
        boolean emblema = temEmblema(q.raca());
        float x0 = emblema ? PainelHd.X_EMBLEMA : PainelHd.X0;
        if (emblema) {
            int cor = q.cheio() ? PainelHd.pico(q) : q.acento();
            icone(hd, q.raca(), PainelHd.X0 + 8.0F, PainelHd.H / 2.0F, 7.0F,
                    PainelHd.comAlfa(cor, 1.0F), PainelHd.comAlfa(PainelHd.mix(cor, PainelHd.PLACA, 0.55F), 1.0F));
        }
        String etiqueta = q.t() == null ? "" : q.t().T(K + (q.raca() == null ? "" : q.raca()) + ".recurso");
        float retrato = PassivaPico.retrato(q.raca(), q.l(), q.estado());
        int marcas = PassivaPico.marcas(retrato);
        String crono = marcas < 0 ? "" : marcas + "/5";
        int corTexto = q.emPerigo() ? PainelHd.PERIGO : q.cheio() ? PainelHd.pico(q) : PainelHd.TEXTO;
        PainelHd.cabecalho(hd, q, x0, etiqueta, PainelHd.MUDO, crono, corTexto);

        float w = PainelHd.X1 - x0;
        int cor = q.emPerigo() ? PainelHd.PERIGO : q.cheio() ? PainelHd.pico(q) : q.acento();
        PainelHd.barra(hd, x0, PainelHd.GY, w, PainelHd.GH, Math.max(0.0F, retrato), cor,
                q.emPerigo() ? PainelHd.RUBRO : 0);
        // marcas dos cinco quintos da passiva
        for (int i = 1; i < 5; i++) {
            float x = x0 + (w - PainelHd.GH * 0.7F) * i / 5.0F;
            PainelHd.marca(hd, x, PainelHd.GY, PainelHd.GY + PainelHd.GH,
                    PainelHd.comAlfa(i <= marcas ? PainelHd.NUCLEO : PainelHd.CHIP_BORDA, 0.8F));
        }
    }

    /** Emblema da raça: um anel octogonal com o miolo em losango (o mesmo desenho para toda raça,
     * girado conforme o id). */
    static void icone(PincelHd hd, String id, float cx, float cy, float r, int cor, int luz) {
        if (r <= 0.0F) return;
        PainelHd.anelOct(hd, cx, cy, r * 0.78F, r, cor);
        int lados = id == null ? 4 : 3 + Math.floorMod(id.hashCode(), 4);
        float ri = r * 0.62F;
        for (int i = 0; i < lados; i++) {
            double a0 = Math.PI * 2.0D * i / lados - Math.PI / 2.0D;
            double a1 = Math.PI * 2.0D * (i + 1) / lados - Math.PI / 2.0D;
            hd.quad(cx, cy, cx + (float) Math.cos(a0) * ri, cy + (float) Math.sin(a0) * ri,
                    cx + (float) Math.cos(a1) * ri, cy + (float) Math.sin(a1) * ri, cx, cy, luz, cor, cor, luz);
        }
        PainelHd.losango(hd, cx, cy, r * 0.22F, luz);
    }

    /** Orbe: halo suave, disco e um brilho no alto. */
    static void orbe(PincelHd hd, float cx, float cy, float r, int cor, int luz) {
        if (r <= 0.0F) return;
        PainelHd.glow(hd, cx, cy, r * 1.6F, r * 1.6F, cor & 0xFFFFFF, 0.25F * ((cor >>> 24) / 255.0F), 12);
        PainelHd.anel(hd, cx, cy, 0.0F, r, luz, cor, 0.0D, Math.PI * 2.0D, 14);
        PainelHd.glow(hd, cx - r * 0.3F, cy - r * 0.35F, r * 0.35F, r * 0.3F, 0xFFFFFF, 0.55F, 8);
    }

    /** Cadeado pequeno (metade do normal) apoiado em {@code fundo}. */
    static void cadeadoMini(PincelHd hd, float cx, float fundo, int cor) {
        float w = 2.8F, h = 2.0F, x = cx - w / 2.0F, y = fundo - h;
        PainelHd.rect(hd, x, y, w, h, cor);
        float ar = 0.5F, aw = 1.8F, ax = cx - aw / 2.0F, ah = 1.4F;
        PainelHd.rect(hd, ax, y - ah, ar, ah, cor);
        PainelHd.rect(hd, ax + aw - ar, y - ah, ar, ah, cor);
        PainelHd.rect(hd, ax, y - ah - 0.5F, aw, 0.5F, cor);
    }
}
