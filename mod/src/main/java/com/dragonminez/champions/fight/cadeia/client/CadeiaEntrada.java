package com.dragonminez.champions.fight.cadeia.client;

import com.dragonminez.champions.fight.cadeia.CadeiaRegras;
import com.dragonminez.client.util.KeyBinds;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.Util;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registro de presses crus de teclado e mouse no cliente. Dois usos:
 *
 * <ul>
 *   <li><b>Tap de WASD</b> — uma tecla apertada logo antes do clique define a
 *       direcao do strike.</li>
 *   <li><b>Dash</b> — ao apertar a tecla de dash, guarda a direcao dos eixos
 *       mantidos naquele momento.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class CadeiaEntrada {

    private CadeiaEntrada() {}

    /** frente, tras, esquerda, direita. */
    private static final long[] APERTOS = { Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE };
    /**
     * APERTOS slots are forward, back, left, right. MIN_VALUE means not pressed since load.
     */
    private static long dashMs   = Long.MIN_VALUE;
    private static int  dashDirecao = 0;

    @SubscribeEvent
    public static void onKey(InputEvent.Key e) {
        // Only the initial press counts; repeat and release are ignored.
        if (e.getAction() == InputConstants.PRESS) apertou(e.getKey(), e.getScanCode(), -1);
    }

    @SubscribeEvent
    public static void onMouse(InputEvent.MouseButton.Pre e) {
        // -1 for key and scan tells casa that this is a mouse event.
        if (e.getAction() == InputConstants.PRESS) apertou(-1, -1, e.getButton());
    }

    private static void apertou(int codigo, int scan, int botao) {
        Minecraft mc = Minecraft.m_91087_();
        // Presses while a screen is open, or with no player, are not recorded.
        if (mc.f_91066_ == null || mc.f_91080_ != null || mc.f_91074_ == null) return;
        long agora = Util.m_137550_();
        Options o = mc.f_91066_;
        // Bindings are tested independently, so one press can stamp several slots.
        if (casa(o.f_92085_, codigo, scan, botao)) APERTOS[0] = agora;
        if (casa(o.f_92087_, codigo, scan, botao)) APERTOS[1] = agora;
        if (casa(o.f_92086_, codigo, scan, botao)) APERTOS[2] = agora;
        if (casa(o.f_92088_, codigo, scan, botao)) APERTOS[3] = agora;
        /* dash: a direcao = snapshot fisico dos eixos no mesmo frame da pressao. */
        if (casa(KeyBinds.DASH_KEY, codigo, scan, botao)) {
            // Opposing keys cancel: forward plus back gives forward = 0.
            float strafe = 0f, forward = 0f;
            if (KeyBinds.isPhysicallyDown(o.f_92085_)) forward += 1f;
            if (KeyBinds.isPhysicallyDown(o.f_92087_)) forward -= 1f;
            if (KeyBinds.isPhysicallyDown(o.f_92086_)) strafe  -= 1f;
            if (KeyBinds.isPhysicallyDown(o.f_92088_)) strafe  += 1f;
            dashDirecao = CadeiaRegras.direcaoDosEixos(strafe, forward);
            // The time is stamped even when the direction is 0; direcaoDoDash then returns 0.
            dashMs = agora;
        }
    }

    /** {@code botao < 0} => foi evento de teclado. */
    private static boolean casa(KeyMapping km, int codigo, int scan, int botao) {
        return botao >= 0 ? km.m_90830_(botao) : km.m_90832_(codigo, scan);
    }

    /** Direcao pelo tap mais recente dentro da janela, ou 0. */
    public static int direcaoDoToque(int janelaMs) {
        return CadeiaRegras.direcaoDoToque(Util.m_137550_(), APERTOS, janelaMs);
    }

    /** Direcao do ultimo dash, se ainda dentro da tolerancia; senao 0. */
    public static int direcaoDoDash(long toleranciaMs) {
        // The sentinel check comes before the subtraction to avoid overflow.
        if (dashMs == Long.MIN_VALUE || dashDirecao == 0) return 0;
        long idade = Util.m_137550_() - dashMs;
        // A negative age is rejected. An age of exactly toleranciaMs still counts.
        return (idade < 0 || idade > toleranciaMs) ? 0 : dashDirecao;
    }
}
