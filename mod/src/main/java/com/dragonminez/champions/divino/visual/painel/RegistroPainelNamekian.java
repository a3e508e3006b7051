/*
 * Registers a PainelRecursoNamekian under "namekian" in MolduraDivina during client setup, giving
 * it an EntradaJogo that reads live client input. The panel calls tecla for key labels, direcao
 * for the held direction and postura for the player's posture fraction. Each of these methods
 * catches runtime and linkage errors and falls back to a neutral answer, so the panel keeps
 * working when client state can't be read.
 */
package com.dragonminez.champions.divino.visual.painel;

import com.dragonminez.champions.client.ChampionsNumericDisplayClientState;
import com.dragonminez.champions.divino.visual.logica.PainelRecursoNamekian;

import java.math.BigDecimal;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Registro CLIENTE do painel-de-recursos dos Namekian ({@link PainelRecursoNamekian}): registro na
 * moldura + ponte de entrada.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class RegistroPainelNamekian {

    private RegistroPainelNamekian() {}

    @SubscribeEvent
    public static void cliente(FMLClientSetupEvent evento) {
        evento.enqueueWork(() -> MolduraDivina.registrar("namekian",
                new PainelRecursoNamekian(new EntradaJogo())));
    }

    /** Ponte CLIENTE: le o nome das teclas de movimento configuradas, a direcao segurada e a
     * postura do jogador. Qualquer falha cai no padrao. */
    static final class EntradaJogo implements PainelRecursoNamekian.Entrada {

        @Override
        public String tecla(int direcao) {
            try {
                Options opc = Minecraft.m_91087_().f_91066_;
                // Directions 0, 1 and 2 map to three specific key mappings, while 3 and any other
                // value, including negatives, fall through to the fourth.
                KeyMapping k = switch (direcao) {
                    case 0 -> opc.f_92085_;
                    case 1 -> opc.f_92086_;
                    case 2 -> opc.f_92088_;
                    default -> opc.f_92087_;
                };
                return k.m_90862_() ? "?" : k.m_90863_().getString();
            } catch (RuntimeException | LinkageError indisponivel) {
                return PainelRecursoNamekian.Entrada.PADRAO.tecla(direcao);
            }
        }

        @Override
        public int direcao() {
            try {
                Options opc = Minecraft.m_91087_().f_91066_;
                // The checks run in the order 0, 3, 1, 2, so when several keys are held the first
                // match wins. For example, holding the keys for 3 and 1 returns 3, and -1 means
                // none is held.
                if (opc.f_92085_.m_90857_()) return 0;
                if (opc.f_92087_.m_90857_()) return 3;
                if (opc.f_92086_.m_90857_()) return 1;
                if (opc.f_92088_.m_90857_()) return 2;
                return -1;
            } catch (RuntimeException | LinkageError indisponivel) {
                return -1;
            }
        }

        @Override
        public float postura() {
            try {
                Minecraft mc = Minecraft.m_91087_();
                if (mc.f_91074_ == null) return -1f;
                ChampionsNumericDisplayClientState.View vista =
                        ChampionsNumericDisplayClientState.get(mc.f_91074_);
                if (vista == null || !vista.poiseKnown()) return -1f;
                BigDecimal max = vista.postureMaximum();
                BigDecimal atual = vista.postureRemaining();
                // A zero or negative maximum returns -1 before dividing. Otherwise the ratio is
                // clamped to 0..1: 30 remaining of 120 gives 0.25, and 150 of 120 gives 1. A
                // non-finite float result also returns -1.
                if (max.signum() <= 0) return -1f;
                float f = atual.floatValue() / max.floatValue();
                return Float.isFinite(f) ? Math.max(0f, Math.min(1f, f)) : -1f;
            } catch (RuntimeException | LinkageError indisponivel) {
                return -1f;
            }
        }
    }
}
