package com.dragonminez.champions.transformation.client;

import com.dragonminez.champions.transformation.TransformacaoCenas;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;

/**
 * Som de uma cena de transformacao, preso a sessao que o tocou.
 * Para no corte da cena, ao fim da sessao (se for laco) ou quando o corpo some.
 */
final class TransformacaoSom extends AbstractTickableSoundInstance {
    /**
     * Instances live here so pararDaSessao can find a session's sounds. Finished ones are pruned
     * each time a new sound starts.
     */
    private static final List<TransformacaoSom> TOCANDO = new ArrayList<>();

    /** Fator de volume dos sons da sessao do proprio jogador. */
    static final float MIX_EFEITOS_DONO = 0.5f;

    private final TransformacaoClient.Sessao sessao;
    private final TransformacaoCenas.Som som;
    /** null = som sem posicao no mundo (relativo ao ouvinte). */
    private final Entity corpo;

    private TransformacaoSom(TransformacaoClient.Sessao sessao, TransformacaoCenas.Som som,
                             ResourceLocation id, Entity corpo) {
        super(SoundEvent.m_262824_(id), SoundSource.PLAYERS, SoundInstance.m_235150_());
        this.sessao = sessao;
        this.som = som;
        // The owner hears their own scene without a position, at full volume wherever the body
        // moves.
        this.corpo = sessao.dono ? null : corpo;
        this.f_119578_ = som.laco();
        this.f_119579_ = 0;
        double vol = som.vol();
        // Owner volume is clamped to 0..1 and halved. Onlookers allow up to 4, which widens the
        // linear attenuation range.
        this.f_119573_ = sessao.dono
                ? (float) Math.max(0, Math.min(1, vol)) * MIX_EFEITOS_DONO
                : (float) Math.max(0, Math.min(4, vol));
        this.f_119574_ = tom(som.t());
        if (this.corpo == null) {
            this.f_119582_ = true;
            this.f_119580_ = SoundInstance.Attenuation.NONE;
            this.f_119577_ = 0;
            this.f_119576_ = 0;
            this.f_119575_ = 0;
        } else {
            this.f_119582_ = false;
            this.f_119580_ = SoundInstance.Attenuation.LINEAR;
            seguir();
        }
    }

    /** Toca o som da cena, se ele for do namespace do mod. */
    static void tocar(TransformacaoClient.Sessao s, TransformacaoCenas.Som som, Entity corpo, double t) {
        ResourceLocation id = som == null || som.som() == null
                ? null : ResourceLocation.m_135820_(som.som());
        // A missing id, or one outside the dragonminez namespace, plays nothing.
        if (id == null || !"dragonminez".equals(id.m_135827_())) return;
        // Ja passou do corte: nao toca.
        if (!Double.isNaN(som.corta()) && t >= som.corta()) return;
        TransformacaoSom instancia = new TransformacaoSom(s, som, id, corpo);
        // Pruning before each add keeps the list from growing with sounds that already stopped.
        TOCANDO.removeIf(x -> x.m_7801_());
        TOCANDO.add(instancia);
        Minecraft.m_91087_().m_91106_().m_120367_(instancia);
    }

    /** Para os sons da sessao e os esquece. */
    static void pararDaSessao(TransformacaoClient.Sessao s, boolean tudo) {
        for (TransformacaoSom x : List.copyOf(TOCANDO)) {
            if (x.sessao != s) continue;
            // Sons sem laco so sao interrompidos quando tudo for pedido.
            if (tudo || x.som.laco()) x.m_119609_();
        }
        // Every instance of the session is forgotten, including one-shots left playing when tudo
        // is false, so they can no longer be stopped through the session.
        TOCANDO.removeIf(x -> x.m_7801_() || x.sessao == s);
    }

    /**
     * Tom no instante t: segue a rampa quando houver, limitado a [0.5, 2].
     */
    private float tom(double t) {
        double v;
        if (som.rampa() > 0) {
            // Time is clamped into the ramp window. Before the ramp the start pitch holds, and
            // after it the end pitch holds.
            double c = Math.max(som.t(), Math.min(som.t() + som.rampa(), t));
            v = som.tomEm(c);
        } else {
            v = som.tom();
        }
        // A non-finite pitch falls back to 1.
        return (float) Math.max(0.5, Math.min(2, Double.isFinite(v) ? v : 1));
    }

    @Override
    public boolean m_7784_() {
        return true;
    }

    @Override
    public void m_7788_() {
        // Once the session ends, loops stop and one-shots play to their end.
        if (sessao.encerrada && som.laco()) {
            m_119609_();
            return;
        }
        double t = sessao.tSom();

        // Corta pelo tempo da cena.
        if (!Double.isNaN(som.corta()) && t >= som.corta()) {
            m_119609_();
            return;
        }

        f_119574_ = tom(t);
        if (corpo != null) {
            if (corpo.m_213877_()) {
                m_119609_();
                return;
            }
            seguir();
        }
    }

    private void seguir() {
        f_119575_ = corpo.m_20185_();
        // The sound follows the middle of the body's height, not its feet.
        f_119576_ = corpo.m_20186_() + corpo.m_20206_() * 0.5;
        f_119577_ = corpo.m_20189_();
    }
}
