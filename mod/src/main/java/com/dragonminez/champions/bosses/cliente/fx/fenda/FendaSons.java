package com.dragonminez.champions.bosses.cliente.fx.fenda;

import com.dragonminez.champions.bosses.cliente.SonsEvento;
import com.dragonminez.champions.bosses.comum.BossFendaVisao;
import com.dragonminez.champions.cosmos.fenda.FendaTempo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

import org.slf4j.LoggerFactory;

/** Os sons do Fx, tocados quando o tempo do evento cruza o instante de cada beat.
 *  Saltos de tempo maiores que {@link #SALTO_MAX} segundos não tocam nada. */
final class FendaSons {

    private FendaSons() {}

    private static final double SALTO_MAX = 1.0;

    /** Um som marcado num instante (segundos), com volume e tom. */
    private record Beat(double t, String som, float vol, float tom) {}
    /** Contados desde o início do evento. */
    private static final Beat[] RACHA = {
            new Beat(1.20, "amanhecer_coroa_racha", 0.20f, 1.70f),
            new Beat(2.18, "halloween_fenda_racha_1", 1.0f, 1.0f),
            new Beat(3.44, "halloween_fenda_racha_2", 1.0f, 1.0f),
            new Beat(4.58, "halloween_fenda_racha_3", 1.0f, 1.0f),
            new Beat(4.20, "halloween_fenda_succao_1", 0.85f, 1.0f),
            new Beat(5.49, "halloween_fenda_quebra", 1.0f, 1.0f),
            new Beat(5.49, "champions_ultimate_explosion", 0.70f, 0.80f),
            new Beat(7.15, "halloween_fenda_estagio_1", 0.5f, 1.0f)};
    /** Contados em relação ao zero (a abertura). */
    private static final Beat[] CONTAGEM = {
            new Beat(-190.0, "halloween_fenda_estagio_3", 0.50f, 1.12f),
            new Beat(-30.0, "halloween_fenda_estagio_3", 0.70f, 1.0f),
            new Beat(-3.0, "amanhecer_placa_tique", 0.90f, 1.0f),
            new Beat(-2.0, "amanhecer_placa_tique", 1.0f, 1.06f),
            new Beat(-1.05, "halloween_fenda_succao_2", 1.0f, 1.0f),
            new Beat(-1.0, "amanhecer_placa_tique", 1.0f, 1.12f),
            new Beat(0.0, "halloween_fenda_estagio_5", 1.0f, 1.0f),
            new Beat(0.0, "champions_ultimate_explosion", 0.75f, 1.0f)};
    /** Contados desde o início da fase de colapso. */
    private static final Beat[] COLAPSO = {
            new Beat(0.0, "halloween_fenda_saida", 0.75f, 1.0f),
            new Beat(0.78, "halloween_fenda_fechamento", 1.00f, 1.0f),
            new Beat(1.50, "champions_ultimate_explosion", 0.75f, 1.0f),
            new Beat(1.52, "halloween_fenda_fecha", 1.00f, 1.0f)};

    /** Propriedade de sistema que liga o log de cada som tocado. */
    private static final boolean LOGAR =
            Boolean.getBoolean("dragonminez.bosses.fenda.medir");

    /**
     * Last time seen per track key, built from event id plus track name. NO_ANEL and CHEGOU are
     * kept per event id.
     */
    private static final Map<String, Double> ANTERIOR = new HashMap<>();
    private static final Map<String, Integer> NO_ANEL = new HashMap<>();
    private static final Set<String> CHEGOU = new HashSet<>();

    static void limpar() {
        ANTERIOR.clear();
        NO_ANEL.clear();
        CHEGOU.clear();
    }

    private static void tocar(Minecraft minecraft, String som, float volume, float tom) {
        // Near-silent beats are skipped. Volume is capped at 1 and pitch floored at 0.5.
        if (volume <= 0.01f) return;
        if (LOGAR) {
            LoggerFactory.getLogger("DMZ/Bosses")
                    .info("[FendaSom] {} vol {} tom {} em {}", som, volume, tom, FendaCliente.agora());
        }
        // With no attenuation and a listener-relative origin, the sound plays at full level
        // wherever the player is.
        minecraft.m_91106_().m_120367_(new SimpleSoundInstance(
                new ResourceLocation("dragonminez", som), SoundSource.HOSTILE,
                Math.min(1.0f, volume), Math.max(0.5f, tom),
                SoundInstance.m_235150_(), false, 0,
                SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true));
    }

    /** Dispara os beats cruzados. Na primeira visão não há anterior: nada retroativo. */
    private static void cruzar(Minecraft minecraft, String chave, Beat[] beats,
                               double tempo, float fator) {
        // The new time is stored first, so a skipped step (backwards, standing still, or a jump
        // over SALTO_MAX) still moves the baseline.
        Double anterior = ANTERIOR.put(chave, tempo);
        if (anterior == null || tempo <= anterior || tempo - anterior > SALTO_MAX) return;
        for (Beat beat : beats) {
            // The window is (anterior, tempo]: a beat exactly at the previous time already played
            // on the last step. Going from 2.10 to 2.20 fires only the 2.18 beat. Arrays need not
            // be sorted, and beats sharing a time all play.
            if (anterior < beat.t() && beat.t() <= tempo) {
                tocar(minecraft, beat.som(), beat.vol() * fator, beat.tom());
            }
        }
    }

    /**
     * Keys include eventoId, so concurrent events keep separate timelines.
     */
    static void passo(FendaCliente.Aberta aberta, double progresso) {
        Minecraft minecraft = Minecraft.m_91087_();
        BossFendaVisao visao = aberta.v;
        long agora = FendaCliente.agora();
        String id = visao.eventoId;
        // Volume pleno até 400, some até 3000.
        float fator = (float) (1.0 - FendaTempo.ss(400.0, 3000.0, progresso));
        // Até 9000 resta um fundo de 25%.
        float cur = Math.max(fator, (float) (1.0 - FendaTempo.ss(3000.0, 9000.0, progresso)) * 0.25f);

        // nasceu counts up from the event start. zero stays negative until the opening.
        double nasceu = (agora - visao.inicioMs) / 1000.0;
        double zero = (agora - visao.zeroMs) / 1000.0;
        cruzar(minecraft, id + "|racha", RACHA, nasceu, cur);
        // Antes de -30.5 s a contagem só toca de perto, sem o fundo distante.
        cruzar(minecraft, id + "|conta", CONTAGEM,
                zero, zero < -30.5 ? fator : cur);
        // The collapse track runs only while a phase time is set and the state is colapso, fuga or
        // rastro.
        if (visao.faseMs > 0
                && ("colapso".equals(visao.estado) || "fuga".equals(visao.estado)
                || "rastro".equals(visao.estado))) {
            cruzar(minecraft, id + "|colapso", COLAPSO, (agora - visao.faseMs) / 1000.0, cur);
        }

        // From the opening on, arrival and join ticks stop, and their per-event records stay as
        // they were.
        if (zero >= 0.0) return;
        // Antes do zero: som de chegada ao anel e tique quando entra mais alguém.
        if (visao.voceNoAnel) {
            // add() is true only on the first step inside the ring, so arrival plays once per
            // entry. The mark is set even when silenced, and leaving clears it.
            if (CHEGOU.add(id) && !SonsEvento.silenciaSomDoAnel()) {
                tocar(minecraft, "travessia_saida_chegada", 0.75f, 1.0f);
            }
        } else {
            CHEGOU.remove(id);
        }
        // The first reading only sets the baseline. A tick needs a rise in count and a near volume
        // above half.
        Integer antes = NO_ANEL.put(id, visao.noAnel);
        if (antes != null && visao.noAnel > antes && fator > 0.50f) {
            tocar(minecraft, "amanhecer_placa_tique", 0.50f, 1.0f);
        }
    }
}
