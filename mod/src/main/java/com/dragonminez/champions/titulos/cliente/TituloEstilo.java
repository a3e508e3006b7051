package com.dragonminez.champions.titulos.cliente;

import com.dragonminez.champions.titulos.comum.TituloDef;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

/**
 * Resolve o estilo VISUAL de um {@link TituloDef}: cor, nome localizado e raridade. Tambem
 * desenha o nome inline com ornamentos conforme a raridade.
 */
public final class TituloEstilo {
    /** Dourado padrao quando o titulo nao define cor. */
    public static final int OURO = 0xFFEBC568;

    private TituloEstilo() {
    }

    /** Cor ARGB opaca do titulo; sem cor definida retorna o ouro padrao. */
    public static int cor(TituloDef d) {
        // Only the RGB bits count. Any alpha in cor is replaced with opaque, and RGB 0 (pure
        // black) falls back to OURO. For example, 0x80FF0000 gives 0xFFFF0000 and 0x00000000 gives
        // 0xFFEBC568.
        return d != null && (d.cor() & 0xFFFFFF) != 0 ? 0xFF000000 | d.cor() & 0xFFFFFF : OURO;
    }

    public static String nome(TituloDef d, String id, String idioma) {
        return d == null ? (id == null ? "" : id) : d.nome(idioma);
    }

    public static int raridade(TituloDef d) {
        // Clamped to 0..3, so callers can index four-entry per-rarity tables. For example, 7 gives
        // 3 and -1 gives 0.
        return d == null ? 0 : Math.max(0, Math.min(3, d.raridade()));
    }

    /**
     * Desenha o titulo "inline" em ({@code x}, {@code y}), alinhado a esquerda. Raros ganham
     * ornamentos conforme a raridade e, se {@code destaque}, um halo suave atras. Retorna a
     * largura ocupada em px.
     */
    public static int desenhar(Pincel p, TituloDef d, String id, String idioma,
                               int x, int y, int maxW, boolean destaque) {
        String s = nome(d, id, idioma);
        // Returning 0 tells the caller nothing was drawn, so its layout does not advance.
        if (s.isEmpty() || maxW <= 8) return 0;
        int cor = cor(d);
        int rar = raridade(d);
        // ornamento a esquerda e a direita a partir da raridade 1, e so se couber
        int orn = (rar >= 1 && maxW >= 100) ? 8 : 0;
        // The name is fitted into the width left after both 8 px ornaments. With maxW 120 and
        // rarity 2, that leaves 104 px.
        String txt = p.caber(s, maxW - 2 * orn);

        int w = rar >= 3 ? p.larguraTitulo(txt, 1f) : p.largura(txt);

        // aura: so na raridade maxima ou no titulo em destaque
        if (rar >= 3 || destaque) {
            p.halo(x + orn + w / 2f, y + 4, w * 0.62f + 10f, 8f, cor, destaque ? 0.30f : 0.18f);
        }
        // dois losangos pequenos ladeiam o nome
        if (orn > 0) {
            p.losango(x, y + 1, 5, cor);
            p.losango(x + orn + w + 3, y + 1, 5, cor);
        }
        if (rar >= 3) {
            // raridade maxima: desenhado com o estilo de titulo do pincel
            p.titulo(txt, x + orn, y, 1f, 0xFFFFF7EC, 1f, cor & 0xFFFFFF);
        } else {
            p.texto(txt, x + orn, y, cor, true, 0);
        }
        // The right diamond ends at x + orn + w + 8, which equals this width. The halo's spread is
        // not counted.
        return w + 2 * orn;
    }
}
