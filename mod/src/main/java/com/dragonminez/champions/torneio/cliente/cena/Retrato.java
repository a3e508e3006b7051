package com.dragonminez.champions.torneio.cliente.cena;

import com.dragonminez.client.render.PortraitRenderContext;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;

/**
 * Retrato de um lutador num card: o busto da entidade desenhado dentro da caixa
 * {@code {x, y, largura, altura}}, recortado nela, virado {@code giro} graus para o lado do card.
 */
public final class Retrato {

    /** Quanto da altura do corpo aparece na caixa (o busto: cabeça e ombros). */
    static final float BUSTO = 0.42f;

    private Retrato() {}

    /**
     * Desenha o retrato. {@code pose} null vira o corpo de frente para a tela, girado {@code giro}
     * graus em Y; {@code parcial} só entra no balanço leve da respiração.
     */
    public static void desenhar(GuiGraphics g, int[] caixa, LivingEntity entidade, Quaternionf pose,
                                float giro, float parcial) {
        if (g == null || caixa == null || caixa.length < 4 || entidade == null) return;
        int x = caixa[0], y = caixa[1], w = caixa[2], h = caixa[3];
        if (w <= 2 || h <= 2) return;
        float altura = Math.max(0.5f, entidade.m_20206_());
        // The bust fills the box: the scale makes BUSTO of the body as tall as the box.
        int escala = Math.max(1, Math.round(h / (altura * BUSTO)));
        // Feet sit below the box so only the top of the body shows; a slow sway keeps it alive.
        float respira = (float) Math.sin((entidade.f_19797_ + parcial) * 0.08) * 0.6f;
        int pes = y + Math.round(altura * escala) - Math.round(h * 0.05f) + Math.round(respira);
        Quaternionf corpo = pose != null ? pose
                : new Quaternionf().rotateZ((float) Math.PI).rotateY((float) Math.toRadians(giro));
        Quaternionf camera = new Quaternionf();
        g.m_280588_(x, y, x + w, y + h);
        try {
            PortraitRenderContext.runBust(() -> InventoryScreen.m_280432_(g, x + w / 2, pes, escala, corpo, camera, entidade));
        } finally {
            g.m_280618_();
        }
    }
}
