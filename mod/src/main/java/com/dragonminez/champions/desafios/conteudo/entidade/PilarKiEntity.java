package com.dragonminez.champions.desafios.conteudo.entidade;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Pilar de arena: obstáculo de desafio com raio, rede ligada e prazo
 * sincronizados com o cliente.
 */
public class PilarKiEntity extends ObjetoDesafioEntity {

	/** Raio do pilar, sincronizado do servidor. */
	private static final EntityDataAccessor<Float> RAIO =
			SynchedEntityData.m_135353_(PilarKiEntity.class, EntityDataSerializers.f_135029_);
	/** Id da rede à qual o pilar está ligado; padrão -1. */
	private static final EntityDataAccessor<Integer> LIGADO =
			SynchedEntityData.m_135353_(PilarKiEntity.class, EntityDataSerializers.f_135028_);
	/** Prazo sincronizado com o cliente; padrão -1. */
	private static final EntityDataAccessor<Integer> PRAZO =
			SynchedEntityData.m_135353_(PilarKiEntity.class, EntityDataSerializers.f_135028_);

	public PilarKiEntity(EntityType<? extends PilarKiEntity> tipo, Level nivel) {
		super(tipo, nivel);
	}

	@Override
	protected void m_8097_() {
		// The parent entries are defined first, so COR, ESCALA and ESTILO exist alongside the
		// pillar's own.
		super.m_8097_();
		this.f_19804_.m_135372_(RAIO, 0.0F);
		this.f_19804_.m_135372_(LIGADO, -1);
		this.f_19804_.m_135372_(PRAZO, -1);
	}

	public float raio() {
		return this.f_19804_.m_135370_(RAIO);
	}

	public int ligado() {
		return this.f_19804_.m_135370_(LIGADO);
	}

	public int prazo() {
		return this.f_19804_.m_135370_(PRAZO);
	}

	public void definirRaio(float r) {
		// A negative radius is clamped to 0.
		this.f_19804_.m_135381_(RAIO, Math.max(0.0F, r));
	}

	public void definirLigado(int idRede) {
		// Any id is stored as given; -1 is the default.
		this.f_19804_.m_135381_(LIGADO, idRede);
	}

	public void definirPrazo(int ticks) {
		// The synced value is written only when it actually changes.
		if (ticks != this.prazo()) {
			this.f_19804_.m_135381_(PRAZO, ticks);
		}
	}
}
