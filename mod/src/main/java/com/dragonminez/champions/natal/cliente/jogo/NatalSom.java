package com.dragonminez.champions.natal.cliente.jogo;

import com.dragonminez.common.init.MainSounds;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/**
 * Os ganchos de som do natal. Se houver um som registrado como {@code dragonminez:natal.<id>}, o
 * {@link #tocar} usa ele; senão usa o substituto do jogo ({@link SoundEvents} / {@link MainSounds}), quando há.
 */
final class NatalSom {

    private NatalSom() {}

    /** Os pontos de som; cada um com o nome do substituto em {@link #reserva}, ou nenhum. */
    enum Gancho {
        ENTRAR(null), ABA("menu"), SELECIONAR("menu"), VOLTAR("menu"), MOUSE(null), GIRAR(null),
        CHACOALHAR_COMUM(null), CHACOALHAR_RARO("ametista"), CHACOALHAR_EPICO("ametista"), CHACOALHAR_LENDARIO("ametista"),
        SEGURAR(null), LACO(null), ANTECIPACAO(null),
        CLARAO_COMUM("xp"), CLARAO_RARO("nivel"), CLARAO_LENDARIO("desafio"), CARTA(null), LASCAS("xp"), MARCO("desafio"),
        GELO_TRINCA("vidro_bate"), GELO_ESTILHACA("vidro"),
        COMPRA("nivel"), ERRO("menu");

        /**
         * A null value means there is no fallback: the hook stays silent unless a natal sound is
         * registered for it.
         */
        final String reserva; // nome do substituto em reserva(String)

        Gancho(String reserva) {
            this.reserva = reserva;
        }
    }

    private static SoundEvent reserva(String nome) {
        return switch (nome) {
            case "xp" -> SoundEvents.f_11871_;
            case "nivel" -> SoundEvents.f_12275_;
            case "desafio" -> SoundEvents.f_12496_;
            case "ametista" -> SoundEvents.f_144243_;
            case "vidro" -> SoundEvents.f_11983_;
            case "vidro_bate" -> SoundEvents.f_11985_;
            case "menu" -> MainSounds.UI_MENU_SWITCH.get();
            // Unknown names give null, which plays nothing.
            default -> null;
        };
    }

    /** Toca o gancho (o som natal.<id> quando existir; senão o substituto). */
    static void tocar(Gancho gancho, float pitch, float volume) {
        // Catching RuntimeException and LinkageError keeps sound problems, including reading the
        // config, from breaking the calling screen.
        try {
            if (!NatalClienteMenu.config().sons) {
                return;
            }
            Minecraft mc = Minecraft.m_91087_();
            // Locale.ROOT keeps the lowercasing fixed whatever the system locale, e.g. GELO_TRINCA
            // → natal.gelo_trinca.
            ResourceLocation id = new ResourceLocation("dragonminez", "natal." + gancho.name().toLowerCase(Locale.ROOT));
            // A registered natal sound always takes priority over the fallback.
            SoundEvent ev = mc.m_91106_().m_120384_(id) != null ? SoundEvent.m_262824_(id)
                    : gancho.reserva == null ? null : reserva(gancho.reserva);
            if (ev != null) {
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(ev, pitch, volume));
            }
        } catch (RuntimeException | LinkageError ignorado) {
            // falhas de áudio são ignoradas
        }
    }

    static void tocar(Gancho gancho) {
        // The defaults are pitch 1.0 and volume 0.6.
        tocar(gancho, 1.0F, 0.6F);
    }
}
