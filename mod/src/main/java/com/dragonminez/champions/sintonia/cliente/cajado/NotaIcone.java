/*
 * Draws note badges. plaquinha paints a framed plate and hands the food drawing to comida, which
 * picks one shape for each note from 1 to 4 and a plain ring for any other value. Colours come
 * from COR through cor, which clamps the index. letra draws a letter inside a disc coloured by
 * corLetra. When a plate is active, plaquinha uses tempoUi to fade and slide its contents in and
 * to play sparks late in the animation; once tempoUi reaches 1 the plate is static.
 */
package com.dragonminez.champions.sintonia.cliente.cajado;

import com.dragonminez.champions.sagarof.cliente.kit.Kit;
import com.dragonminez.champions.sintonia.apresentacao.SintoniaCores;
import com.dragonminez.champions.sintonia.apresentacao.Traco;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

/**
 * Ícones das notas e as plaquinhas que os exibem: a comida da nota ao centro
 * de uma borda na cor da nota, acesa e animada quando ativa, apagada quando não.
 */
public final class NotaIcone {

    /**
     * The class has only static members, and the private constructor keeps it from being
     * instantiated.
     */
    private NotaIcone() {}

    /** Tau (2π). */
    private static final float TAU = (float) (Math.PI * 2.0D);

    /** Cor de cada nota, de 0 a 4. */
    public static final int[] COR = {
            0xFF5C6E7E, 0xFFD9A06A, 0xFF9FD08A, 0xFFEBC568, 0xFFFFB9D8
    };

    public static int cor(int nota) {
        // Clamping keeps any note inside COR: -2 reads index 0 and 7 reads index 4.
        return COR[Math.max(0, Math.min(4, nota))];
    }

    /** Cor de uma letra do delta (S, A, B ou outra). */
    public static int corLetra(String letra) {
        // A null letra throws NullPointerException here, which is why letra() checks for null and
        // empty first. Any other string gets the default tone.
        return switch (letra) {
            case "S" -> 0xFFEBC568;
            case "A" -> 0xFF9FD08A;
            case "B" -> 0xFF7FD4FF;
            default -> 0xFF647686;
        };
    }

    /**
     * A plaquinha de uma nota: placa com borda na cor da nota (ou apagada), a
     * comida ao centro. {@code tempoUi} (0..1) anima a entrada quando ela acende.
     */
    public static void plaquinha(Pincel pincel, int x, int y, int largura, int altura, int nota, boolean ativa,
                                 float tempoUi, boolean activeNota) {
        // From t ≥ 1 onward, flutua is 0 and opaca is 1, so a settled plate has no offset and no
        // fade.
        float t = Kit.limita(tempoUi);
        // Scaling t by 1.4 makes the easing input reach 1 at about t = 0.71, before the animation
        // ends. The result is scaled by -14 to give a vertical offset.
        float flutua = t >= 1.0F ? 0.0F : (1.0F - Kit.sai(t * 1.4F)) * -14.0F;
        // Opacity reaches full at t = 1/3; for example, t = 0.2 gives 0.6.
        float opaca = t >= 1.0F ? 1.0F : Math.min(1.0F, t * 3.0F);
        int cor = cor(nota);
        pincel.plate(x, y, largura, altura, 3, 0xC00A131B);
        // The plate and border are painted before the animated part, so they never fade or move.
        // An active border uses alpha 0.95 when activeNota is set and 0.55 when it is not.
        pincel.anel(x, y, largura, altura, 3, ativa ? SintoniaCores.alfa(cor, activeNota ? 0.95F : 0.55F) : 0xFF22303C);
        // An inactive plate draws its food unanimated, at 0.36 of the smaller side rather than
        // 0.38, and returns before the gradient, offset and sparks.
        if (!ativa) {
            comida(pincel, x + largura / 2.0F, y + altura / 2.0F, Math.min(largura, altura) * 0.36F, nota, false);
            return;
        }
        // The gradient and the food are drawn inside both callbacks, so the fade and the offset
        // apply to them together. The gradient is inset 1 pixel inside the border.
        pincel.comAlfa(opaca, () -> pincel.desloca(0.0F, flutua, () -> {
            pincel.gradV(x + 1, y + 1, x + largura - 1, y + altura - 1,
                    SintoniaCores.alfa(cor, 0.30F), SintoniaCores.alfa(cor, 0.08F));
            comida(pincel, x + largura / 2.0F, y + altura / 2.0F, Math.min(largura, altura) * 0.38F, nota, true);
        }));
        // Sparks play only while 0.5 < t < 1, and their progress (t - 0.5) * 2 runs from 0 to 1; t
        // = 0.75 gives 0.5. They appear at the bottom centre of the plate.
        if (t > 0.5F && t < 1.0F) {
            Kit.faiscas(pincel, x + largura / 2.0F, y + altura, 12.0F, 8, (t - 0.5F) * 2.0F,
                    SintoniaCores.clarear(cor, 0.40F));
        }
    }

    /** A comida de uma nota centrada em ({@code cx},{@code cy}), raio {@code raio}. */
    public static void comida(Pincel pincel, float cx, float cy, float raio, int nota, boolean ativa) {
        // An inactive plate uses fixed muted tones instead of tones derived from the note, so
        // every note looks the same when it is off.
        int cor = ativa ? cor(nota) : 0xFF3A4A57;
        int claro = ativa ? SintoniaCores.clarear(cor, 0.45F) : 0xFF4C5D6A;
        int escuro = ativa ? SintoniaCores.escurecer(cor, 0.45F) : 0xFF25323D;
        switch (nota) {
            case 1 -> { // espeto com três bolinhas
                Kit.seg(pincel, cx - raio * 0.95F, cy + raio * 0.80F, cx + raio * 0.95F, cy - raio * 0.80F,
                        Math.max(0.8F, raio * 0.13F), ativa ? 0xFFB98A5A : 0xFF33424E);
                // Each bead steps 0.5 raio in x and -0.42 raio in y. That slope (0.84) matches the
                // skewer's 0.80 / 0.95 ≈ 0.84, so the beads sit on the skewer.
                for (int k = -1; k <= 1; k++) {
                    float bx = cx + k * raio * 0.50F;
                    float by = cy - k * raio * 0.42F;
                    // An inactive bead uses cor; an active bead gets its own tone for each k.
                    Kit.disco(pincel, bx, by, raio * 0.36F, !ativa ? cor : k == -1 ? 0xFF9FD08A : k == 0 ? 0xFFF3E6D2 : 0xFFF2A6B8);
                    Kit.disco(pincel, bx - raio * 0.10F, by - raio * 0.12F, raio * 0.11F,
                            SintoniaCores.alfa(0xFFFFFFFF, ativa ? 0.7F : 0.12F));
                }
            }
            case 2 -> { // topo arredondado sobre base afunilada
                Kit.elipse(pincel, cx, cy - raio * 0.12F, raio * 0.72F, raio * 0.52F, ativa ? 0xFFF6F1E6 : claro);
                // The dark band, triangle and quad that follow build the tapered base under the
                // dome, and the last quad adds a foot.
                Kit.elipse(pincel, cx, cy + raio * 0.14F, raio * 0.92F, raio * 0.20F, escuro);
                Traco.tri(pincel, cx - raio * 0.92F, cy + raio * 0.14F, cx + raio * 0.92F, cy + raio * 0.14F,
                        cx, cy + raio * 1.05F, cor);
                pincel.quad(cx - raio * 0.86F, cy + raio * 0.14F, cx + raio * 0.86F, cy + raio * 0.14F,
                        cx + raio * 0.42F, cy + raio * 0.72F, cx - raio * 0.42F, cy + raio * 0.72F, cor);
                pincel.quad(cx - raio * 0.40F, cy + raio * 0.72F, cx + raio * 0.40F, cy + raio * 0.72F,
                        cx + raio * 0.40F, cy + raio * 0.86F, cx - raio * 0.40F, cy + raio * 0.86F, escuro);
                Kit.disco(pincel, cx - raio * 0.20F, cy - raio * 0.32F, raio * 0.10F,
                        SintoniaCores.alfa(0xFFFFFFFF, ativa ? 0.9F : 0.15F)); // reflexo
            }
            case 3 -> { // mesa com três porções e vapor
                pincel.quad(cx - raio * 1.05F, cy + raio * 0.20F, cx + raio * 1.05F, cy + raio * 0.20F,
                        cx + raio * 1.20F, cy + raio * 0.50F, cx - raio * 1.20F, cy + raio * 0.50F, cor);
                Kit.seg(pincel, cx - raio * 0.80F, cy + raio * 0.50F, cx - raio * 0.80F, cy + raio * 0.98F,
                        Math.max(0.8F, raio * 0.14F), escuro);
                Kit.seg(pincel, cx + raio * 0.80F, cy + raio * 0.50F, cx + raio * 0.80F, cy + raio * 0.98F,
                        Math.max(0.8F, raio * 0.14F), escuro);
                // The two side portions come first, so the larger centre portion drawn after them
                // covers their inner edges.
                Kit.elipse(pincel, cx - raio * 0.62F, cy + raio * 0.10F, raio * 0.30F, raio * 0.18F,
                        ativa ? 0xFFF2A65A : claro);
                Kit.elipse(pincel, cx + raio * 0.62F, cy + raio * 0.10F, raio * 0.30F, raio * 0.18F,
                        ativa ? 0xFF9FD08A : claro);
                Kit.elipse(pincel, cx, cy - raio * 0.14F, raio * 0.40F, raio * 0.36F, ativa ? 0xFFF6E2B8 : claro);
                Kit.seg(pincel, cx - raio * 0.12F, cy - raio * 0.62F, cx - raio * 0.02F, cy - raio * 0.86F,
                        Math.max(0.7F, raio * 0.10F), SintoniaCores.alfa(0xFFFFFFFF, ativa ? 0.65F : 0.15F));
                Kit.seg(pincel, cx + raio * 0.18F, cy - raio * 0.58F, cx + raio * 0.28F, cy - raio * 0.82F,
                        Math.max(0.7F, raio * 0.10F), SintoniaCores.alfa(0xFFFFFFFF, ativa ? 0.5F : 0.12F));
            }
            case 4 -> { // bolo com cobertura escorrendo e cereja
                Kit.elipse(pincel, cx, cy + raio * 0.82F, raio * 1.10F, raio * 0.20F, ativa ? 0xFFE9EEF2 : escuro);
                pincel.quad(cx - raio * 0.56F, cy - raio * 0.44F, cx + raio * 0.56F, cy - raio * 0.44F,
                        cx + raio * 0.84F, cy + raio * 0.76F, cx - raio * 0.84F, cy + raio * 0.76F, ativa ? 0xFFF7D774 : cor);
                Kit.elipse(pincel, cx, cy - raio * 0.44F, raio * 0.58F, raio * 0.20F, ativa ? 0xFF8A4A22 : escuro);
                // These two quads are drips hanging from the icing ellipse, drawn in the same tone
                // as the icing.
                pincel.quad(cx - raio * 0.58F, cy - raio * 0.42F, cx - raio * 0.28F, cy - raio * 0.36F,
                        cx - raio * 0.36F, cy + raio * 0.10F, cx - raio * 0.60F, cy - raio * 0.10F, ativa ? 0xFF8A4A22 : escuro);
                pincel.quad(cx + raio * 0.10F, cy - raio * 0.34F, cx + raio * 0.56F, cy - raio * 0.42F,
                        cx + raio * 0.62F, cy - raio * 0.14F, cx + raio * 0.26F, cy + raio * 0.02F, ativa ? 0xFF8A4A22 : escuro);
                Kit.disco(pincel, cx, cy - raio * 0.72F, raio * 0.22F, ativa ? 0xFFE0436B : claro);
                Kit.disco(pincel, cx - raio * 0.07F, cy - raio * 0.79F, raio * 0.07F,
                        SintoniaCores.alfa(0xFFFFFFFF, ativa ? 0.85F : 0.15F));
            }
            // Any note outside 1 to 4 draws only a thin ring in a fixed tone, whatever ativa is,
            // including note 0 even though COR has a colour for it.
            default -> Kit.anel(pincel, cx, cy, raio * 0.6F, 1.0F, 0xFF33424E);
        }
    }

    /** A letra do delta num disco na cor de {@link #corLetra}. */
    public static void letra(Pincel pincel, float cx, float cy, float raio, String letra) {
        if (letra == null || letra.isEmpty()) return;
        int cor = corLetra(letra);
        // The ring width is at least 0.9: raio 4 gives 0.9 (0.64 is clamped), and raio 10 gives
        // 1.6.
        Kit.disco(pincel, cx, cy, raio, SintoniaCores.mix(0xFF0B141D, cor, 0.30F));
        Kit.anel(pincel, cx, cy, raio, Math.max(0.9F, raio * 0.16F), cor);
        // The letter is scaled to raio * 0.165 and its y is raised by 0.62 raio.
        pincel.textoEscala(letra, cx + 0.2F, cy - raio * 0.62F, raio * 0.165F, SintoniaCores.clarear(cor, 0.35F), false, 1);
    }
}
