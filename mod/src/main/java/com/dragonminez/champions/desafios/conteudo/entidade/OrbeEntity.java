/*
 * Arena orb whose type, color and remaining lifetime are synced to clients. The server counts down
 * the private vida field each tick and discards the orb when it reaches zero. It copies the count
 * into RESTA only every 20 ticks, so clients see it change in one-second steps. definirVida resets
 * both values. Nothing is saved to NBT, so a reloaded orb starts over at the 400-tick default.
 */
package com.dragonminez.champions.desafios.conteudo.entidade;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Orbe de arena com tipo e cor sincronizados. Flutua sem gravidade, não pode
 * ser atingida e some quando {@code vida} chega a zero.
 */
public class OrbeEntity extends Entity {

	private static final EntityDataAccessor<String> TIPO =
			SynchedEntityData.m_135353_(OrbeEntity.class, EntityDataSerializers.f_135030_);
	private static final EntityDataAccessor<Integer> COR =
			SynchedEntityData.m_135353_(OrbeEntity.class, EntityDataSerializers.f_135028_);
	/** Ticks de vida restantes, sincronizados com o cliente a cada 20 ticks. */
	private static final EntityDataAccessor<Integer> RESTA =
			SynchedEntityData.m_135353_(OrbeEntity.class, EntityDataSerializers.f_135028_);

	public OrbeEntity(EntityType<? extends OrbeEntity> tipo, Level nivel) {
		super(tipo, nivel);
		this.m_20242_(true); // sem gravidade
	}

	@Override
	protected void m_8097_() {
		this.f_19804_.m_135372_(TIPO, "senzu");
		this.f_19804_.m_135372_(COR, 0x6FE3A1);
		// Matches the 400 initializer of vida, so RESTA is correct before the first periodic sync.
		this.f_19804_.m_135372_(RESTA, 400);
	}

	public String tipo() {
		return this.f_19804_.m_135370_(TIPO);
	}

	public int cor() {
		return this.f_19804_.m_135370_(COR);
	}

	public int resta() {
		return this.f_19804_.m_135370_(RESTA);
	}

	public void definir(String tipo, int cor) {
		this.f_19804_.m_135381_(TIPO, tipo == null ? "" : tipo);
		// A null type is stored as empty, and the color is masked to 24 bits.
		this.f_19804_.m_135381_(COR, cor & 0xFFFFFF);
	}

	public void definirVida(int ticks) {
		// Values below 20 are raised to 20, so 5 becomes 20. RESTA is pushed at once instead of
		// waiting for the next multiple of 20.
		this.vida = Math.max(20, ticks);
		this.f_19804_.m_135381_(RESTA, this.vida);
	}

	/** Decaimento do servidor: a entidade some com o fim do prazo. */
	private int vida = 400;

	@Override
	public void m_8119_() {
		super.m_8119_();
		if (this.m_9236_().m_5776_()) {
			return;
		}
		// Pre-decrement: starting from 400, the orb is discarded on its 400th server tick.
		if (--this.vida <= 0) {
			this.m_146870_();
			return;
		}
		// For example, 399 is not sent but 380 is, so the client value can lag the server by up to
		// 19 ticks.
		if (this.vida % 20 == 0) {
			this.f_19804_.m_135381_(RESTA, this.vida);
		}
	}

	@Override
	public boolean m_6087_() {
		return false;
	}

	@Override
	public boolean m_6094_() {
		return false;
	}

	@Override
	public boolean m_142391_() {
		return false;
	}

	@Override
	protected void m_7378_(CompoundTag tag) {
	}

	@Override
	protected void m_7380_(CompoundTag tag) {
	}

	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		return new ClientboundAddEntityPacket(this);
	}
}
