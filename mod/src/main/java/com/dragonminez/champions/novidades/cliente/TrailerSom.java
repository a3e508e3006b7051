/*
 * Builds a sound from a resource location in the RECORDS category with fixed settings and, once
 * sair() is called, has m_7788_ lower f_119573_ step by step until it calls m_119609_.
 */
package com.dragonminez.champions.novidades.cliente;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/* Som do trailer: toca sem posição nem atenuação e, ao sair, some em quatro tiques. */
final class TrailerSom extends AbstractTickableSoundInstance {

    private boolean saindo;
    private float fator = 1f;

    TrailerSom(ResourceLocation loc) {
        super(SoundEvent.m_262824_(loc), SoundSource.RECORDS, SoundInstance.m_235150_());
        this.f_119578_ = false;
        this.f_119579_ = 0;
        this.f_119573_ = 1f;
        this.f_119574_ = 1f;
        this.f_119582_ = true;
        this.f_119580_ = Attenuation.NONE;
        this.f_119575_ = this.f_119576_ = this.f_119577_ = 0;
    }

    @Override
    public boolean m_7784_() {
        return true;
    }

    @Override
    public boolean m_7767_() {
        return true;
    }

    void sair() {
        this.saindo = true;
    }

    @Override
    public void m_7788_() {
        // Before sair() nothing changes here, so f_119573_ keeps the 1 set in the constructor.
        if (!this.saindo) return;
        // Steps 1, 0.75, 0.5, 0.25, 0 are exact in float, so m_119609_ runs on the fourth call
        // after sair(); the clamp keeps f_119573_ from going below 0.
        this.fator -= 0.25f;
        this.f_119573_ = Math.max(0f, this.fator);
        if (this.fator <= 0f) m_119609_();
    }
}
