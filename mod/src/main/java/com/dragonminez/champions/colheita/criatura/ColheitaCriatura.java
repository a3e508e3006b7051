package com.dragonminez.champions.colheita.criatura;

import com.dragonminez.champions.combat.ChampionsCombatDamageGateway;
import com.dragonminez.champions.natal.criaturas.NatalBestiario;
import com.dragonminez.champions.natal.servidor.NatalCriaturasServidor;
import com.dragonminez.common.numeric.ChampionsExactHealthService;

import java.math.BigDecimal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationProcessor;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A criatura animada da Colheita: chefes, lacaios e NPCs num só tipo de entidade.
 */
public class ColheitaCriatura extends PathfinderMob implements GeoEntity {
	/**
	 * Values of the synced ESTADO field. pose() picks the animation from them. m_6673_ treats CENA
	 * and MORRENDO like an NPC, so in those states everything but the two listed damage types is
	 * blocked.
	 */
	public static final int ESTADO_LUTA = 0;
	public static final int ESTADO_CENA = 1;
	public static final int ESTADO_MORRENDO = 2;
	public static final int ESTADO_CANAL = 3;
	public static final int ESTADO_ATORDOADO = 4;
	// Todo clipe que pode ser disparado por nome no controlador "base".
	public static final String[] CLIPES = {"ceifa", "arremesso", "marca", "eclipse", "chicote", "giro", "lanternas", "lua", "surge", "morte",
			"atordoado", "ataque", "fala", "aceno", "mexe", "avalanche", "salto", "rajada", "golpe", "gelo", "invoca", "feixe", "estala",
			"desce", "comando", "assinatura", "dano"};
	public static final String TAG_LUTA = "colheita_luta";

	private static final EntityDataAccessor<String> MODELO = SynchedEntityData.m_135353_(ColheitaCriatura.class, EntityDataSerializers.f_135030_);
	private static final EntityDataAccessor<Integer> ESTADO = SynchedEntityData.m_135353_(ColheitaCriatura.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Float> ESCALA = SynchedEntityData.m_135353_(ColheitaCriatura.class, EntityDataSerializers.f_135029_);
	// Vazio = criatura de luta. Com papel = NPC.
	private static final EntityDataAccessor<String> PAPEL = SynchedEntityData.m_135353_(ColheitaCriatura.class, EntityDataSerializers.f_135030_);

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private boolean lacaio;
	// Tick em que o lacaio surgiu.
	private int nasceu = -1;
	// Golpe armado: vira dano neste tick.
	private int golpeEm = -1;
	/**
	 * Ticks left before the minion can arm another strike. It drops by one each AI step.
	 */
	private int recarga;
	/**
	 * Tick of the last wave. Waves are at least 400 ticks apart.
	 */
	private int acenoEm;

	public ColheitaCriatura(EntityType<? extends PathfinderMob> tipo, Level mundo) {
		super(tipo, mundo);
		this.f_21364_ = 0;
		this.f_19811_ = true;
		m_21530_();
	}

	public static AttributeSupplier.Builder atributos() {
		return Monster.m_33035_()
			.m_22268_(Attributes.f_22276_, 1000.0)
			.m_22268_(Attributes.f_22279_, 0.3)
			.m_22268_(Attributes.f_22280_, 0.3)
			.m_22268_(Attributes.f_22278_, 1.0)
			.m_22268_(Attributes.f_22277_, 64.0)
			.m_22268_(Attributes.f_22281_, 1.0);
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		// Defaults until configurar runs: the "ceifador" model, scale 1, the fighting state, and
		// an empty role, so npc() is false.
		this.f_19804_.m_135372_(MODELO, "ceifador");
		this.f_19804_.m_135372_(ESTADO, ESTADO_LUTA);
		this.f_19804_.m_135372_(ESCALA, 1.0F);
		this.f_19804_.m_135372_(PAPEL, "");
	}

	public String modelo() {
		return this.f_19804_.m_135370_(MODELO);
	}

	public ColheitaModelos.Def def() {
		return ColheitaModelos.de(modelo());
	}

	public int estado() {
		return this.f_19804_.m_135370_(ESTADO);
	}

	public float escala() {
		return this.f_19804_.m_135370_(ESCALA);
	}

	public String papel() {
		return this.f_19804_.m_135370_(PAPEL);
	}

	public boolean npc() {
		return !papel().isEmpty();
	}

	/** Vira NPC com o papel dado (null = nenhum). */
	public void virarNpc(String papel) {
		// Null becomes "", which keeps npc() false.
		this.f_19804_.m_135381_(PAPEL, papel == null ? "" : papel);
		// Fica em silêncio.
		this.m_20340_(true);
	}

	public void configurar(String modelo, float escala) {
		// Modelo desconhecido cai no padrão.
		this.f_19804_.m_135381_(MODELO, ColheitaModelos.existe(modelo) ? modelo : "ceifador");
		// Scale is clamped to 0.3..4.0. For example, 5.0 becomes 4.0 and 0.1 becomes 0.3.
		this.f_19804_.m_135381_(ESCALA, Math.max(0.3F, Math.min(4.0F, escala)));
		// Voador ignora a gravidade.
		this.m_20242_(def().voa());
		// The box depends on both model and scale, so it is rebuilt after both are set.
		this.m_6210_();
	}

	public void estado(int estado) {
		if (estado() != estado) this.f_19804_.m_135381_(ESTADO, estado);
	}

	/** Dispara um clipe no controlador "base" (só no servidor). */
	public void tocar(String clipe) {
		if (!this.m_9236_().m_5776_()) this.triggerAnim("base", clipe);
	}

	@Override
	public void m_7350_(EntityDataAccessor<?> chave) {
		super.m_7350_(chave);
		// Troca de modelo ou escala refaz a caixa e o voo.
		if (MODELO.equals(chave) || ESCALA.equals(chave)) {
			this.m_6210_();
			this.m_20242_(def().voa());
		}
	}

	@Override
	public EntityDimensions m_6972_(Pose pose) {
		ColheitaModelos.Def d = def();
		// Base size of the model times the synced scale. For example, abobora's 0.9 x 1.95 at
		// scale 2.0 gives a 1.8 x 3.9 box.
		return EntityDimensions.m_20395_(d.largura(), d.altura()).m_20388_(escala());
	}

	@Override
	public boolean m_6673_(DamageSource origem) {
		// NPC: só os danos que matam de vez passam.
		if (npc()) return !origem.m_276093_(DamageTypes.f_286979_) && !origem.m_276093_(DamageTypes.f_268724_);

		// Em luta: alguns tipos de dano do ambiente não encostam.
		if (estado() != ESTADO_CENA && estado() != ESTADO_MORRENDO) {
			// True blocks the source. These types and the parent's check apply only outside cena
			// and morrendo.
			return origem.m_276093_(DamageTypes.f_268612_) || origem.m_276093_(DamageTypes.f_268671_)
				|| origem.m_276093_(DamageTypes.f_268722_) || origem.m_269533_(DamageTypeTags.f_268745_)
				|| origem.m_276093_(DamageTypes.f_268613_) || origem.m_276093_(DamageTypes.f_268576_)
				|| super.m_6673_(origem);
		}
		// Em cena ou morrendo: como o NPC.
		return !origem.m_276093_(DamageTypes.f_286979_) && !origem.m_276093_(DamageTypes.f_268724_);
	}

	@Override
	public boolean m_142535_(float queda, float multiplicador, DamageSource origem) {
		return false; // sem dano de queda
	}

	public boolean m_6063_() {
		return false;
	}

	@Override
	public void m_147240_(double x, double y, double z) {
		// sem recuo
	}

	@Override
	public boolean m_6785_(double distancia) {
		return false;
	}

	@Override
	public void m_6043_() {
	}

	@Override
	protected boolean m_6125_() {
		return false;
	}

	@Override
	public boolean m_6149_() {
		return false;
	}

	/** Nome visível só com nome próprio: sempre no NPC, e na criatura da Natal quando marcado visível. */
	public boolean m_6052_() {
		return this.m_8077_() && (this.npc() || natal() && this.m_20151_());
	}

	@Override
	public boolean m_6072_() {
		return false;
	}

	@Override
	protected void m_8099_() {
	}

	public void virarLacaio() {
		this.lacaio = true;
		// The spawn tick. In CENA the minion waits 24 ticks from here before switching to LUTA.
		this.nasceu = this.f_19797_;
		estado(ESTADO_CENA);
	}

	public boolean lacaio() {
		return lacaio;
	}

	/** Alcance de melee: alcance do modelo vezes a escala, mais meio bloco. */
	double alcance() {
		// Example: abobora's 2.6 at scale 1.0 gives 3.1 blocks, and 5.7 at scale 2.0.
		return def().alcance() * escala() + 0.5;
	}

	@Override
	protected void m_8024_() {
		super.m_8024_();
		if (npc()) {
			npcPasso();
			return;
		}
		// Só o lacaio tem IA de luta própria.
		if (!lacaio || m_21224_()) return;

		// Sob os cuidados da Natal: ela conduz o passo.
		if (NatalCriaturasServidor.cuida(this)) {
			NatalCriaturasServidor.passo(this);
			return;
		}

		// Surgindo: parado até o clipe de surgir acabar.
		if (estado() == ESTADO_CENA) {
			this.m_21573_().m_26573_();
			if (this.f_19797_ - this.nasceu >= 24) estado(ESTADO_LUTA);
			return;
		}

		if (recarga > 0) recarga--;
		LivingEntity alvo = this.m_5448_();

		// Chegou a hora do golpe armado: acerta se o alvo ainda estiver ao alcance.
		if (golpeEm >= 0 && this.f_19797_ >= golpeEm) {
			// Cleared before the hit, so a strike that misses or fails is not tried again.
			golpeEm = -1;
			// The hit tolerance is reach plus 1.2. A reach of 3.1 hits up to 4.3 blocks.
			if (alvo != null && alvo.m_6084_() && this.m_20270_(alvo) <= alcance() + 1.2) bater(alvo);
		}

		if (alvo != null && alvo.m_6084_()) {
			this.m_21563_().m_24960_(alvo, 30.0F, 30.0F);
			double distancia = this.m_20270_(alvo);

			// Com golpe armado, fica parado.
			if (golpeEm >= 0) {
				this.m_21573_().m_26573_();
				return;
			}
			// It closes in until within 85% of reach. With a reach of 3.1, it moves while farther
			// than 2.635.
			if (distancia > alcance() * 0.85) {
				// A cada 5 ticks refaz a rota até o alvo.
				if (this.f_19797_ % 5 == 0) this.m_21573_().m_5624_(alvo, 1.15);
				return;
			}
			this.m_21573_().m_26573_();
			if (recarga > 0) return;

			// The clip starts now, but damage lands later at golpeEm, so the hit follows the
			// clip's strike delay.
			tocar("ataque");
			// The delay is at least 4 ticks. For example, oco's 7 stays 7, and a 0 becomes 4.
			golpeEm = this.f_19797_ + Math.max(4, def().golpeTicks());
			// The cooldown is 26 ticks plus a random amount.
			recarga = 26 + this.f_19796_.m_188503_(12);
			return;
		}

		// No live target: the minion stands still.
		this.m_21573_().m_26573_();
	}

	// NPC: vira para o jogador próximo e acena de vez em quando; sem ninguém, volta ao canal.
	void npcPasso() {
		// Runs only every 5th tick, so turning and the wave check advance at that rate.
		if (this.f_19797_ % 5 != 0) return;
		Player alvo = this.m_9236_().m_45930_(this, 10.0);
		if (alvo != null && !alvo.m_5833_()) {
			if (estado() != ESTADO_LUTA) estado(ESTADO_LUTA);
			this.m_21563_().m_24960_(alvo, 20.0F, 20.0F);
			// Converts radians to degrees (57.29... is 180/π) and subtracts 90 to get the heading
			// that faces the player.
			float rumo = (float) (Mth.m_14136_(alvo.m_20189_() - this.m_20189_(), alvo.m_20185_() - this.m_20185_())
				* 57.2957763671875) - 90.0F;
			this.m_5618_(Mth.m_14148_(this.f_20883_, rumo, 12.0F));
			this.m_146922_(this.f_20883_);
			if (this.m_20280_(alvo) < 30.0 && this.f_19797_ - this.acenoEm > 400) {
				this.acenoEm = this.f_19797_;
				tocar("aceno");
			}
			return;
		}
		// No player near: the channel state makes pose() play the model's canal clip.
		if (estado() != ESTADO_CANAL) estado(ESTADO_CANAL);
	}

	@Override
	public boolean m_6094_() {
		return false;
	}

	private boolean natal() {
		return NatalBestiario.natal(this.modelo());
	}

	@Override
	public void m_8032_() { // som ambiente: o da Natal no servidor, o vanilla fora dela
		// On the client a Natal creature plays nothing here; only non-Natal models use the
		// parent's sound.
		if (natal() && !this.m_9236_().m_5776_()) NatalCriaturasServidor.ambiente(this);
		else if (!natal()) super.m_8032_();
	}

	@Override
	public int m_8100_() {
		return natal() && !this.m_9236_().m_5776_() ? NatalCriaturasServidor.intervaloAmbiente(240) : super.m_8100_();
	}

	@Override
	protected SoundEvent m_7975_(DamageSource origem) {
		// A null Natal sound falls back to the parent's.
		SoundEvent s = natal() ? NatalCriaturasServidor.somDano(this) : null;
		return s != null ? s : super.m_7975_(origem);
	}

	@Override
	protected SoundEvent m_5592_() {
		SoundEvent s = natal() ? NatalCriaturasServidor.somMorte(this) : null;
		return s != null ? s : super.m_5592_();
	}

	@Override
	protected float m_6121_() {
		return natal() ? 0.6F : super.m_6121_();
	}

	void bater(LivingEntity alvo) {
		// Dano exato do override; sem ele, o atributo de ataque.
		BigDecimal dano = null;
		try { dano = ChampionsExactHealthService.override(this, "melee"); }
		catch (RuntimeException ignored) { }
		// Fallback is the attack attribute, which atributos() sets to 1.0.
		if (dano == null) dano = BigDecimal.valueOf(this.m_21133_(Attributes.f_22281_));
		// Zero or negative damage means no hit.
		if (dano.signum() <= 0) return;
		try {
			ChampionsCombatDamageGateway.hurt(
				this, alvo, dano, true, "STRIKE", BigDecimal.ZERO, this.m_269291_().m_269333_(this));
		} catch (RuntimeException | LinkageError semMotor) {
			// Falha do motor de dano: o golpe não acerta, sem derrubar o jogo.
		}
	}

	@Override
	protected void m_6153_() {
		// Removal waits for the model's death ticks so the death clip can play: 56 for ceifador,
		// 32 for minions. It happens only on the server.
		this.f_20919_++;
		if (this.f_20919_ >= def().morteTicks() && !this.m_9236_().m_5776_()) {
			this.m_142687_(Entity.RemovalReason.KILLED);
		}
	}

	// --- Persistência ---

	@Override
	public void m_7380_(CompoundTag tag) {
		super.m_7380_(tag);
		tag.m_128379_("Lacaio", lacaio);
		tag.m_128359_("Papel", papel());
		tag.m_128359_("Modelo", modelo());
		tag.m_128350_("Escala", escala());
	}

	@Override
	public void m_7378_(CompoundTag tag) {
		super.m_7378_(tag);
		// Goes through configurar, so the same model check and scale clamp apply. A missing Escala
		// loads as 1.0, and an unknown Modelo loads as ceifador. ESTADO is not saved, so a loaded
		// creature starts in LUTA.
		configurar(tag.m_128461_("Modelo"), tag.m_128441_("Escala") ? tag.m_128457_("Escala") : 1.0F);
		this.lacaio = tag.m_128471_("Lacaio");
		this.f_19804_.m_135381_(PAPEL, tag.m_128461_("Papel"));
	}

	// --- Animação ---

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar registradores) {
		// One "base" controller with a 4-tick transition between animations.
		var base = new AnimationController<>(this, "base", 4, this::pose);
		for (String clipe : CLIPES) {
			// Triggered by canonical name, as tocar does. The clip actually played comes from n(),
			// so the Rei plays its renamed clips.
			base.triggerableAnim(clipe, RawAnimation.begin().thenPlay(n(clipe)));
		}
		// O ritmo de cada clipe vem do bestiário da Natal.
		base.setAnimationSpeedHandler(c -> {
			AnimationProcessor.QueuedAnimation anim = base.getCurrentAnimation();
			String clip = anim == null ? "" : anim.animation().name();
			// With no current animation, the clip name passed is "".
			return NatalBestiario.ritmo(c.modelo(), clip, c.escala());
		});
		registradores.add(base);
	}

	/** Nome do clipe conforme o modelo efetivo. */
	private String n(String canonico) {
		// efetivo can redirect the model first, so clip names follow the effective model, which is
		// not necessarily the synced one.
		return ColheitaModelos.clipe(ColheitaModelos.efetivo.apply(modelo()), canonico);
	}

	private PlayState pose(AnimationState<ColheitaCriatura> estado) {
		int e = estado();
		if (!m_21224_() && e != ESTADO_MORRENDO) {
			if (e == ESTADO_CENA) {
				return estado.setAndContinue(RawAnimation.begin().thenPlay(n("surge")));
			}
			// Canal: toca o clipe de canal do modelo.
			if (e == ESTADO_CANAL) {
				return estado.setAndContinue(RawAnimation.begin().thenPlay(n(def().canal())));
			}
			// Atordoado: entra no clipe e fica no loop.
			if (e == ESTADO_ATORDOADO) {
				return estado.setAndContinue(RawAnimation.begin().thenPlay(n("atordoado")).thenLoop(n("atordoado_loop")));
			}
			// Counts as walking if GeckoLib reports movement or the velocity measure exceeds
			// 0.004.
			boolean andando = estado.isMoving() || m_20184_().m_165925_() > 0.004;
			return estado.setAndContinue(RawAnimation.begin().thenLoop(n(andando ? "mover" : "idle")));
		}
		// Morrendo: o clipe toca uma vez.
		return estado.setAndContinue(RawAnimation.begin().thenPlay(n("morte")));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return cache;
	}
}
