package com.dragonminez.champions.npc.whis.client;

import com.dragonminez.champions.client.aura.silhueta.AuraSilhuetaApi;
import com.dragonminez.champions.client.aura.silhueta.AuraSilhuetaCaptura;
import com.dragonminez.champions.npc.whis.WhisEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;

/**
 * Liga o Whis à api de silhueta de aura ({@link AuraSilhuetaApi} e
 * {@link AuraSilhuetaCaptura}).
 *
 * <p>A aura é CONTROLADA PELA FASE e pelo gesto atual:</p>
 * <ul>
 *   <li>Fase 0: aura ZERO (ou sutil, se {@link #PRESENCA_SEMPRE}).</li>
 *   <li>Fase 1 em diante: aura normal.</li>
 *   <li>Flurry / finger strike: aura INTENSIFICADA (1.35x).</li>
 *   <li>Transição p2: aura desligada por {@link #ATRASO_TRANSICAO} ticks.</li>
 * </ul>
 *
 * <p>É uma PONTE: ela só EMPURRA a intensidade pra api genérica de
 * {@code champions.client.aura.silhueta}, que é quem desenha o vulto.</p>
 */
public final class WhisAuraPonte {
    private WhisAuraPonte() {}

    /** A paleta do Whis. */
    public static final String PALETA = "anjo";

    /**
     * Pra ter uma aura sutil VISÍVEL na fase 0 em vez de nenhuma aura
     * ({@code intensidade 0}).
     */
    public static boolean PRESENCA_SEMPRE = false;

    /** Altura de captura passada à api em torno do Whis. */
    public static float ALTURA = 2.9f;

    /**
     * Quantos ticks, contados da mudança de fase, a aura fica DESLIGADA
     * durante o gesto {@code p2_transition}.
     */
    private static final float ATRASO_TRANSICAO = 30f;

    /**
     * Estado por Whis (id da entidade): a fase vista por último e o
     * {@code agora} em que ela começou.
     */
    private static final Map<Integer, float[]> FASE = new HashMap<>();

    /**
     * SEMPRE emparelhado com {@link #depois}, num {@code finally}.
     *
     * @return a fonte a ser desenhada; o chamador repassa essa fonte pro super.
     */
    public static MultiBufferSource antes(WhisEntity whis, MultiBufferSource buffers, PoseStack pose,
            float partialTick) {
        // Time is whis.f_19797_ plus partialTick, so the phase clock in FASE also advances between
        // ticks.
        float intensidade = intensidade(whis, whis.f_19797_ + partialTick);
        // Only values above 0.01 are pushed. At phase 0 without PRESENCA_SEMPRE the value is 0, so
        // nothing is defined for this frame.
        if (intensidade > 0.01f) {
            AuraSilhuetaApi.definir(whis.m_19879_(), "anjo", intensidade, 0.04f);
        }
        // SEMPRE abre a captura, mesmo sem aura definida.
        return AuraSilhuetaCaptura.envolver(whis, buffers, pose, partialTick, ALTURA);
    }

    /**
     * Fecha a captura aberta em {@link #antes}.
     */
    public static void depois(WhisEntity whis) {
        AuraSilhuetaCaptura.terminar(whis);
    }

    /**
     * Desenha fora da captura da aura (usado por {@link WhisFantasmas} e pelo
     * brilho), pra que esses desenhos não gerem aura.
     */
    public static void foraDaAura(Runnable desenho) {
        AuraSilhuetaApi.foraDaCaptura(desenho);
    }

    /**
     * A curva da aura.
     * <ul>
     *   <li>fase 0: 0 (ou 0.45 com {@link #PRESENCA_SEMPRE});</li>
     *   <li>transição p2: 0 nos primeiros {@link #ATRASO_TRANSICAO} ticks
     *       desde a mudança de fase, depois 1;</li>
     *   <li>flurry e finger strike: 1.35x;</li>
     *   <li>resto da fase 1 em diante: 1.</li>
     * </ul>
     */
    static float intensidade(WhisEntity whis, float agora) {
        final float PLANA = 1.0f,
                TRANSITION = 1.35f;
        int fase = whis.getFase();
        float[] anterior = FASE.get(whis.m_19879_());
        // The phase is stored as a float in slot 0 and cast back. A missing entry or any other
        // phase restarts the clock at agora.
        if (anterior == null || (int) anterior[0] != fase) {
            // FASE NOVA: zera o relógio.
            anterior = new float[] { fase, agora };
            FASE.put(whis.m_19879_(), anterior);
        }
        // Clearing drops every Whis, including the entry just written, so each one restarts its
        // phase clock on its next call.
        if (FASE.size() > 64)
            FASE.clear(); // barreira contra o mapa crescer sem limite
        float base;
        if (fase >= 1) {
            String gesto = whis.gestoAtual();
            if ("p2_transition".equals(gesto)) {
                // Example: the phase changes at agora 100, so the result is 0 until 130 and 1 from
                // then on. The clock counts from the phase change, not from the gesture start.
                return (agora - anterior[1] < ATRASO_TRANSICAO) ? 0f : PLANA;
            }
            // Only these two gestures get 1.35. Any other gesture, including null, gets 1.
            base = ("p2_flurry".equals(gesto) || "p2_finger_strike".equals(gesto)) ? TRANSITION : PLANA;
        } else
            base = PRESENCA_SEMPRE ? 0.45f : 0f;
        return base;
    }
}
