/*
 * Base for static challenge obstacles. It keeps synced color, scale and style values and holds
 * health in one of two ways: as BigDecimal through ChampionsExactHealthService, or as the entity's
 * own float health. configurarVida seeds health, while fracaoExata and curarFracao read and heal
 * it. Both prefer the exact service and fall back to the float path when the entity is not managed
 * or the service throws. Once the server-side death override sets destruido, damage, healing and
 * the invulnerability check all treat the obstacle as gone. The tick also discards it once its
 * linked run can no longer be found.
 */
package com.dragonminez.champions.desafios.conteudo.entidade;

import com.dragonminez.champions.desafios.servidor.DsService;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ExactNumericPolicy;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Obstáculo destrutível de um desafio. Estático (sem gravidade nem movimento)
 * e só recebe dano de jogadores; o último jogador que atacou é registrado.
 */
public abstract class ObjetoDesafioEntity extends LivingEntity {

	/** Contexto decimal para divisões e curas exatas. */
	private static final MathContext MC = MathContext.DECIMAL64;

	/**
	 * COR holds a 24-bit RGB value, because definirCor masks off the top byte. ESCALA is a size
	 * multiplier that definirEscala never stores below 0.1.
	 */
	private static final EntityDataAccessor<Integer> COR = SynchedEntityData.m_135353_(ObjetoDesafioEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Float> ESCALA = SynchedEntityData.m_135353_(ObjetoDesafioEntity.class, EntityDataSerializers.f_135029_);
	/** Apelido de estilo; vazio = estilo padrão. */
	private static final EntityDataAccessor<String> ESTILO = SynchedEntityData.m_135353_(ObjetoDesafioEntity.class, EntityDataSerializers.f_135030_);

	/**
	 * destruido is set only by the server-side death override and is not written to NBT, so a
	 * reloaded entity starts with it false.
	 */
	private boolean destruido;
	/**
	 * UUID of the latest ServerPlayer whose hit got past the immunity checks. It is null until
	 * then and is never cleared.
	 */
	private UUID ultimoAtacante;

	protected ObjetoDesafioEntity(EntityType<? extends ObjetoDesafioEntity> tipo, Level nivel) {
		super(tipo, nivel);
		this.m_20242_(true); // sem gravidade
	}

	public static AttributeSupplier.Builder atributos() {
		// configurarVida later replaces the f_22276_ base value set to 20 here.
		return LivingEntity.m_21183_().m_22268_(Attributes.f_22276_, 20.0D).m_22268_(Attributes.f_22278_, 1.0D);
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		// PilarKiEntity calls this before defining its own accessors. The defaults are white,
		// scale 1 and an empty style.
		this.f_19804_.m_135372_(COR, 0xFFFFFF);
		this.f_19804_.m_135372_(ESCALA, 1.0F);
		this.f_19804_.m_135372_(ESTILO, "");
	}

	public int cor() {
		return this.f_19804_.m_135370_(COR);
	}

	public float escala() {
		return this.f_19804_.m_135370_(ESCALA);
	}

	public String estilo() {
		return this.f_19804_.m_135370_(ESTILO);
	}

	/** Fração de vida vanilla, limitada a [0, 1]. */
	public float fracaoVida() {
		float max = this.m_21233_();
		// For example, 15 of 20 gives 0.75. A non-positive maximum returns 0 instead of dividing.
		return max <= 0f ? 0f : Math.max(0f, Math.min(1f, this.m_21223_() / max));
	}

	public void definirCor(int rgb) {
		// The mask drops the top byte, so 0xFF112233 is stored as 0x112233.
		this.f_19804_.m_135381_(COR, rgb & 0xFFFFFF);
	}

	public void definirEscala(float escala) {
		// Zero or negative scales are stored as 0.1, the same floor that m_6972_ applies.
		this.f_19804_.m_135381_(ESCALA, Math.max(0.1f, escala));
		// Recalcula a caixa de colisão com a nova escala.
		this.m_6210_();
	}

	public void definirEstilo(String estilo) {
		this.f_19804_.m_135381_(ESTILO, estilo == null ? "" : estilo);
	}

	/** Define vida máxima e atual; valores nulos ou não positivos viram 10. */
	public void configurarVida(BigDecimal vida) {
		BigDecimal alvo = vida != null && vida.signum() > 0 ? vida : BigDecimal.TEN;
		// Managed entities get the exact maximum and the exact current set to the same target, so
		// they start full.
		if (ChampionsExactHealthService.isManaged(this)) {
			ChampionsExactHealthService.setMaximum(this, alvo);
			ChampionsExactHealthService.setCurrent(this, alvo);
		}
		// The float attribute is also written when the entity is unmanaged or the policy is
		// LEGACY, so in legacy mode both stores hold the target.
		if (this.m_21051_(Attributes.f_22276_) != null && (!ChampionsExactHealthService.isManaged(this)
				|| ExactNumericPolicy.mode() == ExactNumericPolicy.Mode.LEGACY)) {
			// The double is clamped to [1, 1e9]: 5e12 stores 1e9 and 0.4 stores 1. The next call
			// then sets the current value from m_21233_().
			this.m_21051_(Attributes.f_22276_).m_22100_(Math.max(1D, Math.min(1_000_000_000D, alvo.doubleValue())));
			this.m_21153_(this.m_21233_());
		}
	}

	public double fracaoExata() {
		// Divides exact current by exact maximum at DECIMAL64 and clamps the result to [0, 1]. For
		// example, 250 of 1000 gives 0.25 and 1200 of 1000 gives 1. A RuntimeException or an
		// unmanaged entity falls through to fracaoVida.
		try {
			if (ChampionsExactHealthService.isManaged(this)) {
				BigDecimal maximo = ChampionsExactHealthService.maximum(this);
				// A non-positive maximum returns 0 instead of dividing, since BigDecimal division
				// by zero throws ArithmeticException.
				if (maximo.signum() <= 0) {
					return 0D;
				}
				double fracao = ChampionsExactHealthService.current(this).divide(maximo, MC).doubleValue();
				return Math.max(0D, Math.min(1D, fracao));
			}
		} catch (RuntimeException ignored) {
			// Sem vida exata disponível: usa a fração vanilla.
		}
		return this.fracaoVida();
	}

	public void curarFracao(double fracao) {
		// Non-positive fractions and destroyed obstacles do nothing. Fractions above 1 are capped
		// at 1 on both paths.
		if (fracao <= 0D || this.destruido) {
			return;
		}
		try {
			if (ChampionsExactHealthService.isManaged(this)) {
				BigDecimal maximo = ChampionsExactHealthService.maximum(this);
				// Heals the maximum times the fraction, so 0.3 of 1000 heals 300. The return that
				// follows keeps the float heal from also running.
				ChampionsExactHealthService.heal(this, maximo.multiply(
						BigDecimal.valueOf(Math.min(1D, fracao)), MC));
				return;
			}
		} catch (RuntimeException ignored) {
			// Sem vida exata disponível: cura pela vida vanilla.
		}
		// The fallback heals the same share of m_21233_(), cast to float.
		this.m_5634_((float) (this.m_21233_() * Math.min(1D, fracao)));
	}

	public boolean destruido() {
		// Also true when m_213877_() is true and m_6084_() is false, even if destruido was never
		// set.
		return this.destruido || (this.m_213877_() && !this.m_6084_());
	}

	public UUID ultimoAtacante() {
		return this.ultimoAtacante;
	}

	protected boolean imune() {
		// A subclass returning true here rejects all damage, reports itself invulnerable, and
		// makes the three overrides further down return false.
		return false;
	}

	@Override
	public boolean m_6469_(DamageSource fonte, float dano) {
		// Damage is processed only where m_5776_() is false. Elsewhere the hit is rejected.
		if (this.m_9236_().m_5776_()) {
			return false;
		}
		if (this.imune() || this.destruido) {
			return false;
		}
		// The ServerPlayer is recorded before super runs, so ultimoAtacante changes even if super
		// then rejects the hit. A null source, or a Player that is not a ServerPlayer, reaches
		// super without being recorded.
		if (fonte != null && fonte.m_7639_() instanceof ServerPlayer p) {
			this.ultimoAtacante = p.m_20148_();
		} else if (fonte != null && !(fonte.m_7639_() instanceof Player)) {
			// dano cujo causador não é jogador é ignorado
			return false;
		}
		return super.m_6469_(fonte, dano);
	}

	@Override
	public boolean m_6673_(DamageSource fonte) {
		// Short-circuits on imune or destruido, so super is consulted only for live, non-immune
		// obstacles.
		return this.imune() || this.destruido || super.m_6673_(fonte);
	}

	@Override
	public void m_6667_(DamageSource fonte) {
		if (this.m_9236_().m_5776_()) {
			super.m_6667_(fonte);
			return;
		}
		// On the server the superclass death handling is skipped: the flag is set and the entity
		// discarded instead.
		this.destruido = true;
		this.m_146870_();
	}

	@Override
	public void m_147240_(double forca, double x, double z) {
		// estático: nem recuo existe
	}

	@Override
	public void m_8119_() {
		super.m_8119_();
		// Trava a velocidade: o obstáculo não se move.
		this.m_20256_(Vec3.f_82478_);
		// The rest of the tick runs only where m_5776_() is false. The orphan check fires every 40
		// ticks once f_19797_ passes 100 (first at 120), and only for entities with the
		// DmzDesafioCorrida persistent key.
		if (this.m_9236_().m_5776_()) {
			return;
		}
		// Obstáculo ligado a uma corrida que não existe mais: some.
		if (this.f_19797_ % 40 == 0 && this.f_19797_ > 100 && this.getPersistentData().m_128403_("DmzDesafioCorrida")
				&& DsService.corridaDaEntidade(this) == null) {
			this.m_146870_();
		}
	}

	@Override
	public void m_7350_(EntityDataAccessor<?> chave) {
		super.m_7350_(chave);
		// Only a change to ESCALA triggers the recompute.
		if (ESCALA.equals(chave)) {
			this.m_6210_(); // tamanho da caixa: servidor e cliente seguem juntos
		}
	}

	@Override
	public EntityDimensions m_6972_(Pose pose) {
		// Base dimensions times the scale, clamped again because the synced value may not have
		// gone through definirEscala. For example, a scale of 2 doubles each side.
		return super.m_6972_(pose).m_20388_(Math.max(0.1f, this.escala()));
	}

	@Override
	public boolean m_6094_() {
		return false;
	}

	/** Não empurra outras entidades. */
	@Override
	protected void m_7324_(Entity outro) {
	}

	@Override
	public boolean m_6087_() {
		// Returns false once m_213877_() is true or imune() holds.
		return !this.m_213877_() && !this.imune();
	}

	@Override
	public boolean m_6097_() {
		return !this.imune();
	}

	@Override
	public boolean m_142066_() {
		return !this.imune();
	}

	@Override
	public boolean m_142391_() {
		return false;
	}

	@Override
	public boolean m_5801_() {
		return false;
	}

	@Override
	public boolean m_142535_(float distancia, float multiplicador, DamageSource fonte) {
		return false;
	}

	@Override
	public Iterable<ItemStack> m_6168_() {
		// No equipment: an empty list, an empty stack for every slot, and writes are discarded.
		return List.of();
	}

	@Override
	public ItemStack m_6844_(EquipmentSlot slot) {
		return ItemStack.f_41583_;
	}

	@Override
	public void m_8061_(EquipmentSlot slot, ItemStack item) {
	}

	@Override
	public HumanoidArm m_5737_() {
		return HumanoidArm.RIGHT;
	}

	// ---- NBT vazio: a entidade não grava nem lê estado próprio ----

	@Override
	public void m_7380_(CompoundTag tag) {
	}

	@Override
	public void m_7378_(CompoundTag tag) {
	}
}
