package com.dragonminez.champions.client.fala;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Estado compartilhado da Fala de Apresentação entre os donos de fala e a
 * coluna de status: o sinal vem de <em>fontes</em> registradas aqui, e a
 * coluna não precisa conhecer quem está falando.
 */
@OnlyIn(Dist.CLIENT)
public final class Apresentacao {

    /** Donos de fala registrados. */
    private static final List<BooleanSupplier> FONTES = new CopyOnWriteArrayList<>();

    private static long fimMs = -1L;
    private static boolean estava;

    /** Duração da volta da coluna depois que a fala cala, em ms. */
    public static final long ENTRA_MS = 380L;
    /** Duração do filete depois que a fala cala, em ms. */
    public static final long FILETE_MS = 1500L;

    private Apresentacao() {}

    /** Um dono de fala declara quando está falando. */
    public static void fonte(BooleanSupplier ativa) {
        // The same supplier instance is registered only once.
        if (!FONTES.contains(ativa)) FONTES.add(ativa);
    }

    /** Algum dono falando? Sem donos registrados, nenhum está. */
    public static boolean recolhe() {
        if (!LegendaFala.ligada()) return false;
        boolean ativa = false;
        for (BooleanSupplier f : FONTES) {
            try {
                if (f.getAsBoolean()) {
                    ativa = true;
                    break;
                }
            } catch (RuntimeException ignored) {
                // dono com erro não derruba a coluna inteira.
            }
        }
        long agora = System.currentTimeMillis();
        // This is the falling edge, seen only when this method is polled (rastreador and filete do
        // so). fimMs is never reset, so the fade-in and filete can only run after the first
        // silence.
        if (estava && !ativa) fimMs = agora; // borda: a fala acabou de calar
        estava = ativa;
        return ativa;
    }

    /** 0 enquanto há fala ativa; depois que ela cala, sobe até 1. */
    public static float rastreador() {
        if (recolhe()) return 0f;
        if (fimMs < 0) return 1f;
        float u = Math.min(1f, (System.currentTimeMillis() - fimMs) / (float) ENTRA_MS);
        // easeOutCubic: halfway through ENTRA_MS (u = 0.5) the value is already 1 - 0.125 = 0.875.
        return 1f - (1f - u) * (1f - u) * (1f - u); // easeOutCubic
    }

    /**
     * Progresso (0 a 1) do filete depois que a fala calou, ou -1 fora dessa
     * janela.
     */
    public static float filete() {
        if (fimMs < 0 || !LegendaFala.ligada()) return -1f;
        // The filete starts half of ENTRA_MS (190 ms) after the silence and ends 1500 ms later,
        // 1690 ms after it.
        long desde = System.currentTimeMillis() - fimMs - ENTRA_MS / 2;
        if (desde < 0 || desde > FILETE_MS) return -1f;
        return desde / (float) FILETE_MS;
    }
}
