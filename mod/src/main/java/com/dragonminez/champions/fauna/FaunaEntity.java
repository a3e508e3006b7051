/*
 * Server-side and client-side behaviour of a GeckoLib-animated fauna mob whose stats, goals,
 * sounds and animations all derive from a FaunaEspecie looked up from the entity type. Its
 * appearance fields are synced entity data: m_6518_ rolls them through FaunaVariacao on normal
 * spawns, the NBT methods persist them, and the scale value also drives hitbox size, sound pitch
 * and animation speed. A faction string plus an optional camp position make same-faction creatures
 * allies and feed two extra targeting goals. Boss species get a ServerBossEvent whose name follows
 * the custom name and whose progress is refreshed each server AI step from fracaoDeVida. An
 * optional Voz can take over roar and ambient sound playback.
 */
package com.dragonminez.champions.fauna;

import com.dragonminez.champions.planet.PlanetPower;
import com.dragonminez.common.numeric.ChampionsExactHealthService;

import java.math.BigDecimal;
import java.math.RoundingMode;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.BossEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomFlyingGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/** Criatura da fauna com aparência sorteada, facção opcional e barra de chefe. */
public class FaunaEntity extends PathfinderMob implements GeoEntity {
    /**
     * Texture profile name, synced to clients; defaults to "ROCKY" until a variation is applied.
     */
    private static final EntityDataAccessor<String> PERFIL = SynchedEntityData.m_135353_(FaunaEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Integer> VARIANTE = SynchedEntityData.m_135353_(FaunaEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> PADRAO = SynchedEntityData.m_135353_(FaunaEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Packs up to eight 4-bit part indices into one int; read back with parte().
     */
    private static final EntityDataAccessor<Integer> PARTES = SynchedEntityData.m_135353_(FaunaEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Opaque genes int passed through from FaunaVariacao; defaults to 0x80808080.
     */
    private static final EntityDataAccessor<Integer> GENES = SynchedEntityData.m_135353_(FaunaEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Size multiplier used for the hitbox, pitch, animation speed and attack choice; loads clamp
     * it to the range 0.05 to 8.
     */
    private static final EntityDataAccessor<Float> ESCALA = SynchedEntityData.m_135353_(FaunaEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Cap on nearby GOSMA creatures counted before the queen spawns more in m_6469_.
     */
    private static final int FILHOTES_MAX = 6;

    /**
     * Created from this entity, so each instance owns its own GeckoLib animation cache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Null for non-bosses and on the client side, so every use of the bar is guarded by a null
     * check.
     */
    @Nullable private final ServerBossEvent barra;
    /**
     * Translation key for the boss bar text; it receives the display name and the entity id as
     * arguments.
     */
    public static final String BARRA_CHAVE = "gui.dragonminez.planet_boss_bar";
    /**
     * Filled lazily by especie(); do not read this field directly.
     */
    private FaunaEspecie especie;
    /**
     * Empty string means no faction; rival(), m_7307_ and the faction goal all test isEmpty()
     * before comparing.
     */
    private String faccao = "";
    /**
     * Camp position used by the camp-defence goal; only saved when a faction is set.
     */
    @Nullable private BlockPos acampamento;
    @Nullable private Voz voz;
    public void voz(@Nullable Voz voz) {this.voz = voz;}
    @Nullable public Voz voz() {return voz;}

    public FaunaEntity(EntityType<? extends FaunaEntity> tipo, Level mundo) {
        super(tipo, mundo);
        // Goes through especie() so the lookup works even though field initializers for this class
        // have not run when super() returns control here.
        var especie = this.especie();
        // Flyers swap in a FlyingMoveControl with a turn limit of 20 and hovering enabled, and set
        // m_20242_ to true.
        if (especie.voa) {
            this.f_21342_ = new FlyingMoveControl(this, 20, true);
            this.m_20242_(true);
        }
        // Only a boss built outside the client gets a bar; its colour is red with a progress
        // overlay.
        this.barra = especie.chefe && !mundo.f_46443_
                ? new ServerBossEvent(this.nomeDaBarra(), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS)
                : null;
        // Bosses call m_21530_; m_6785_ below additionally returns false for them whatever the
        // distance.
        if (especie.chefe) {
            this.m_21530_();
        }
        // Experiência concedida ao morrer.
        this.f_21364_ = especie.chefe ? 120 : especie.temperamento == FaunaEspecie.Temperamento.AGRESSIVO ? 5 : 2;
    }

    /**
     * Lazy lookup, because overrides such as m_8099_ and m_6037_ can be reached from the Mob
     * constructor before this class's constructor body runs; after the first call the cached
     * species is returned.
     */
    public FaunaEspecie especie() {
        if (this.especie == null) this.especie = FaunaRegistro.especie(this.m_6095_());
        return this.especie;
    }

    public String perfil() {return this.f_19804_.m_135370_(PERFIL);}

    /** Valor 1 seleciona a variante "b"; qualquer outro, "a". */
    public String variante() {return this.f_19804_.m_135370_(VARIANTE) == 1 ? "b" : "a";}
    /**
     * floorMod keeps negative stored values in range: with three patterns, a stored -1 selects
     * index 2.
     */
    public String padrao() {
        var padroes = this.especie().padroes;
        return padroes[Math.floorMod(this.f_19804_.m_135370_(PADRAO), padroes.length)];
    }
    /**
     * Shift binds looser than the multiply and tighter than the mask, so this is (value >>>
     * indice*4) & 0xF; for PARTES 0x321, parte(1) gives 2 and parte(2) gives 3.
     */
    public int parte(int indice) {
        return this.f_19804_.m_135370_(PARTES) >>> indice * 4 & 0xF;
    }
    public int genes() {return this.f_19804_.m_135370_(GENES);}
    public float escala() {return this.f_19804_.m_135370_(ESCALA);}
    /**
     * Health relative to a 20-point baseline, floored at 0.2: vida 40 gives 2.0, vida 2 gives 0.2
     * rather than 0.1.
     */
    public static double fatorVida(FaunaEspecie e) {return Math.max(0.2, e.vida / 20.0);}
    /**
     * Damage relative to 5: a boss gives 2.4, AGRESSIVO 1.0, NEUTRO 0.8 and any other temperament
     * 0.2.
     */
    public static double fatorDano(FaunaEspecie e) {return danoBase(e) / 5.0;}

    /**
     * Boss status wins over temperament, so a pacific boss still deals 12.
     */
    private static double danoBase(FaunaEspecie e) {
        if (e.chefe) return 12.0;
        return switch (e.temperamento) {case AGRESSIVO -> 5.0; case NEUTRO -> 4.0; default -> 1.0;};
    }

    private static String[] ataques(FaunaEspecie.Arquetipo arquetipo) {return FaunaAtaques.ataques(arquetipo);}
    private static String[] especiais(FaunaEspecie.Arquetipo arquetipo) {return FaunaAtaques.especiais(arquetipo);}

    /**
     * Builds the attribute set for one species; bosses move slower, get a larger follow range and
     * receive three extra attributes, while non-boss species narrower than 1.0 move at 0.30
     * instead of 0.25.
     */
    public static AttributeSupplier.Builder atributos(FaunaEspecie e) {
        double dano = danoBase(e);
        var builder = Mob.m_21552_().m_22268_(Attributes.f_22276_, e.vida)
                .m_22268_(Attributes.f_22279_, e.chefe ? 0.22 : e.largura < 1.0f ? 0.30 : 0.25)
                .m_22268_(Attributes.f_22280_, e.chefe ? 0.40 : 0.50)
                .m_22268_(Attributes.f_22281_, dano)
                .m_22268_(Attributes.f_22277_, e.chefe ? 40.0 : 24.0);
        if (e.chefe) builder.m_22268_(Attributes.f_22278_, 0.85)
                .m_22268_(Attributes.f_22284_, 8.0)
                .m_22268_(Attributes.f_22282_, 1.5);
        return builder;
    }

    /**
     * Registers a default for every synced value; these hold until aplicarVariacao or m_7378_
     * overwrites them.
     */
    @Override protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(PERFIL, "ROCKY");
        this.f_19804_.m_135372_(VARIANTE, 0);
        this.f_19804_.m_135372_(PADRAO, 0);
        this.f_19804_.m_135372_(PARTES, 0);
        this.f_19804_.m_135372_(GENES, 0x80808080);
        this.f_19804_.m_135372_(ESCALA, 1.0f);
    }

    /**
     * When ESCALA changes, including on clients receiving the sync, m_6210_ runs so m_6972_
     * recomputes the hitbox with the new scale.
     */
    @Override public void m_7350_(EntityDataAccessor<?> chave) {
        super.m_7350_(chave);
        if (ESCALA.equals(chave)) this.m_6210_();
    }

    /**
     * Base dimensions for the pose, multiplied by the synced scale; scale 2.0 doubles width and
     * height.
     */
    @Override public EntityDimensions m_6972_(Pose pose) {
        return super.m_6972_(pose).m_20388_(this.escala());
    }

    /**
     * Overwrites all six synced appearance values at once from a rolled variation.
     */
    public void aplicarVariacao(FaunaVariacao.Resultado apariencia) {
        this.f_19804_.m_135381_(PERFIL, apariencia.perfil());
        this.f_19804_.m_135381_(VARIANTE, apariencia.variante());
        this.f_19804_.m_135381_(PADRAO, apariencia.padrao());
        this.f_19804_.m_135381_(PARTES, apariencia.partes());
        this.f_19804_.m_135381_(GENES, apariencia.genes());
        this.f_19804_.m_135381_(ESCALA, apariencia.escala());
    }

    @Override @Nullable public SpawnGroupData m_6518_(ServerLevelAccessor mundo, DifficultyInstance dificuldade,
            MobSpawnType motivo, @Nullable SpawnGroupData dados, @Nullable CompoundTag etiqueta) {
        // EVENT spawns are skipped because their caller has already applied a variation, as
        // m_6469_ does for spawned slimes; every other reason rolls a random profile from the
        // species and a fresh variation.
        if (motivo != MobSpawnType.EVENT) {
            var perfil = this.especie().perfis[this.f_19796_.m_188503_(this.especie().perfis.length)];
            this.aplicarVariacao(FaunaVariacao.sortear(this.especie(), perfil, this.f_19796_.m_188505_(), this.f_19796_));
        }
        return super.m_6518_(mundo, dificuldade, motivo, dados, etiqueta);
    }

    /**
     * Stores the raw synced ints rather than the mapped strings, so variante and padrao keep their
     * original numbers across save and load.
     */
    @Override public void m_7380_(CompoundTag etiqueta) {
        super.m_7380_(etiqueta);
        etiqueta.m_128359_("FaunaPerfil", this.perfil());
        etiqueta.m_128405_("FaunaVariante", this.f_19804_.m_135370_(VARIANTE));
        etiqueta.m_128405_("FaunaPadrao", this.f_19804_.m_135370_(PADRAO));
        etiqueta.m_128405_("FaunaPartes", this.f_19804_.m_135370_(PARTES));
        etiqueta.m_128405_("FaunaGenes", this.genes());
        etiqueta.m_128350_("FaunaEscala", this.escala());
        // A facção só é gravada quando a criatura pertence a uma.
        if (!this.faccao.isEmpty()) {
            etiqueta.m_128359_("FaunaFaccao", this.faccao);
            if (this.acampamento != null) etiqueta.m_128356_("FaunaAcampamento", this.acampamento.m_121878_());
        }
    }

    /**
     * Appearance is only restored when FaunaPerfil exists, so a tag without it keeps the defaults
     * from m_8097_.
     */
    @Override public void m_7378_(CompoundTag etiqueta) {
        super.m_7378_(etiqueta);
        if (etiqueta.m_128441_("FaunaPerfil")) {
            // The saved profile is passed through FaunaVariacao.texturaDe for this species before
            // being synced.
            this.f_19804_.m_135381_(PERFIL, FaunaVariacao.texturaDe(this.especie(), etiqueta.m_128461_("FaunaPerfil")));
            this.f_19804_.m_135381_(VARIANTE, etiqueta.m_128451_("FaunaVariante"));
            this.f_19804_.m_135381_(PADRAO, etiqueta.m_128451_("FaunaPadrao"));
            this.f_19804_.m_135381_(PARTES, etiqueta.m_128451_("FaunaPartes"));
            this.f_19804_.m_135381_(GENES, etiqueta.m_128441_("FaunaGenes")
                    ? etiqueta.m_128451_("FaunaGenes") : 0x80808080);
            // A scale of 0 or one of 8 and above falls back to 1.0; for example 9.0 loads as 1.0,
            // while 7.9 is kept.
            float escala = etiqueta.m_128457_("FaunaEscala");
            this.f_19804_.m_135381_(ESCALA, escala > 0.05f && escala < 8.0f ? escala : 1.0f);
        }
        // m_128461_ yields an empty string for a missing key, which leaves the creature without a
        // faction.
        this.faccao = etiqueta.m_128461_("FaunaFaccao");
        this.acampamento = etiqueta.m_128441_("FaunaAcampamento")
                ? BlockPos.m_122022_(etiqueta.m_128454_("FaunaAcampamento")) : null;
        // The custom name was loaded by super, so the bar text is refreshed here to match it.
        if (this.barra != null && this.m_8077_()) this.barra.m_6456_(this.nomeDaBarra());
    }

    /**
     * A null identity is stored as the empty string, meaning no faction; the given name becomes
     * the custom name, kept hidden by m_20340_(false).
     */
    public void entrarNaFaccao(String identidade, BlockPos base, Component nome) {
        this.faccao = identidade == null ? "" : identidade;
        this.acampamento = base;
        this.m_6593_(nome);
        this.m_20340_(false);
    }

    /**
     * Builds a name from the current custom name or the type name, optionally adding the level via
     * a translation key; elite wraps it in gold, a non-elite boss gets red.
     */
    public void nivelPlaneta(int nivel, String classe) {
        boolean elite = "elite".equals(classe);
        Component base = this.m_7770_() != null ? this.m_7770_() : this.m_6095_().m_20676_();
        MutableComponent rotulo = PlanetPower.config().showLevelInName
                ? Component.m_237110_("dragonminez.fauna.level_name", base, nivel) : base.m_6881_();
        if (elite) {
            rotulo = Component.m_237110_("dragonminez.fauna.elite_name", rotulo).m_130940_(ChatFormatting.GOLD);
            // Elite cresce 15%, com escala limitada a 8.
            this.f_19804_.m_135381_(ESCALA, Math.min(8.0f, this.escala() * 1.15f));
        } else if (this.especie().chefe) {
            rotulo = rotulo.m_130940_(ChatFormatting.RED);
        }
        this.m_6593_(rotulo);
        this.m_20340_(false);
    }

    /**
     * Every custom name change also renames the boss bar, so nivelPlaneta and entrarNaFaccao keep
     * the bar in step.
     */
    @Override public void m_6593_(@Nullable Component nome) {
        super.m_6593_(nome);
        if (this.barra != null) this.barra.m_6456_(this.nomeDaBarra());
    }

    private Component nomeDaBarra() {
        return Component.m_237110_(BARRA_CHAVE, this.m_5446_(), String.valueOf(this.m_19879_()));
    }

    /**
     * Prefers the exact BigDecimal health when ChampionsExactHealthService manages this entity and
     * its maximum is positive, dividing to six decimals and clamping to 0..1; e.g. 250 of 1000
     * gives 0.25. Otherwise it uses the float health ratio, returning 0 when the maximum is not
     * positive.
     */
    private float fracaoDeVida() {
        if (ChampionsExactHealthService.isManaged(this)) {
            var maximo = ChampionsExactHealthService.maximum(this);
            if (maximo.signum() > 0) {
                return ChampionsExactHealthService.current(this).divide(maximo, 6, RoundingMode.HALF_EVEN)
                        .max(BigDecimal.ZERO).min(BigDecimal.ONE).floatValue();
            }
        }
        return this.m_21233_() <= 0.0f ? 0.0f : this.m_21223_() / this.m_21233_();
    }

    /**
     * Animation triggers are only sent from the server side; on the client this call does nothing.
     */
    public void disparar(String animacao) {
        if (!this.m_9236_().f_46443_) this.triggerAnim("base_controller", animacao);
    }

    public String faccao() {return this.faccao;}
    /**
     * Compares squared distance using the target's own Y, so only horizontal distance counts; a
     * target 20 blocks east and 10 south is at 500, under the 576 limit, and qualifies.
     */
    private boolean pertoDoAcampamento(LivingEntity alvo) {
        return this.acampamento != null && alvo.m_20275_(this.acampamento.m_123341_() + 0.5,
                alvo.m_20186_(), this.acampamento.m_123343_() + 0.5) < 24 * 24;
    }
    /**
     * True only when both creatures have a non-empty faction and the two differ; unaffiliated
     * creatures are never rivals.
     */
    private boolean rival(LivingEntity alvo) {
        return !this.faccao.isEmpty() && alvo instanceof FaunaEntity outro
                && !outro.faccao.isEmpty() && !outro.faccao.equals(this.faccao);
    }
    /**
     * Same non-empty faction means allied; anything else falls back to the inherited rule.
     */
    @Override public boolean m_7307_(Entity alvo) {
        if (!this.faccao.isEmpty() && alvo instanceof FaunaEntity outro && this.faccao.equals(outro.faccao)) return true;
        return super.m_7307_(alvo);
    }

    /**
     * A player who starts tracking this entity is added to the boss bar, and m_6452_ removes the
     * player when tracking stops.
     */
    @Override public void m_6457_(ServerPlayer jogador) {super.m_6457_(jogador);
        if (this.barra != null) this.barra.m_6543_(jogador);
    }

    @Override public void m_6452_(ServerPlayer jogador) {super.m_6452_(jogador);
        if (this.barra != null) this.barra.m_6539_(jogador);
    }

    /**
     * Each server AI step pushes the current health fraction to the bar and shows it only while
     * there is a target or health is below full.
     */
    @Override protected void m_8024_() {
        super.m_8024_();
        if (this.barra != null) {
            float vida = this.fracaoDeVida();
            this.barra.m_142711_(vida);
            this.barra.m_8321_(this.m_5448_() != null || vida < 1.0f);
        }
    }

    @Override public boolean m_6785_(double distancia) {return !this.especie().chefe && super.m_6785_(distancia);}

    /**
     * The previous target is captured first so the roar only happens on a change from no target to
     * a target.
     */
    @Override public void m_6710_(@Nullable LivingEntity alvo) {
        var anterior = this.m_5448_();
        super.m_6710_(alvo);
        var especie = this.especie();
        // Precedence groups this as chefe OR (AGRESSIVO AND roll under 0.35): bosses always roar,
        // aggressive creatures roar about a third of the time, others never.
        if (alvo != null && anterior == null && !this.m_9236_().f_46443_
                && (especie.chefe || especie.temperamento == FaunaEspecie.Temperamento.AGRESSIVO
                && this.f_19796_.m_188501_() < 0.35f)) {
            this.triggerAnim("base_controller", "roar");
            var som = FaunaSons.rugido(especie);
            float volume = especie.chefe ? 3.0f : 1.4f;
            float tom = this.m_6100_();
            // With a Voz installed, it decides how the roar is played instead of the default
            // m_5496_ call.
            if (this.voz != null) this.voz.rugir(this, som, volume, tom);
            else this.m_5496_(som, volume, tom);
        }
    }

    /**
     * The super result is returned unchanged; extra spawning only happens when the hit was
     * accepted and the queen is still alive.
     */
    @Override public boolean m_6469_(DamageSource origem, float dano) {
        boolean dentro = super.m_6469_(origem, dano);
        // A rainha ferida pode gerar gosmas, enquanto houver menos de FILHOTES_MAX por perto.
        if (dentro && this.especie() == FaunaEspecie.GOSMA_RAINHA
                && this.m_9236_() instanceof ServerLevel servidor && this.m_6084_()
                && this.f_19796_.m_188501_() < 0.30f
                && servidor.m_6443_(FaunaEntity.class, this.m_20191_().m_82400_(16.0),
                        e -> e.especie() == FaunaEspecie.GOSMA).size() < FILHOTES_MAX) {
            // Spawns one or two slimes, since the loop starts at 1 plus 0 or 1.
            for (int i = 1 + this.f_19796_.m_188503_(2); i > 0; i--) {
                var criado = FaunaRegistro.tipo(FaunaEspecie.GOSMA).m_20615_(servidor);
                if (criado != null) {
                    criado.m_7678_(this.m_20185_() + this.f_19796_.m_188583_() * 0.6, this.m_20186_() + 0.3,
                            this.m_20189_() + this.f_19796_.m_188583_() * 0.6, this.f_19796_.m_188501_() * 360f, 0f);
                    // Each slime inherits the queen's profile, and is finalized with EVENT so
                    // m_6518_ does not re-roll that appearance.
                    criado.aplicarVariacao(FaunaVariacao.sortear(FaunaEspecie.GOSMA, this.perfil(),
                            this.f_19796_.m_188505_(), this.f_19796_));
                    criado.m_6518_(servidor, servidor.m_6436_(this.m_20183_()), MobSpawnType.EVENT, null, null);
                    // New slimes take over the queen's current target, if any, before being added
                    // to the level.
                    if (this.m_5448_() != null) criado.m_6710_(this.m_5448_());
                    servidor.m_7967_(criado);
                }
            }
            this.m_5496_(SoundEvents.f_12388_, 1.2f, 0.7f);
        }
        return dentro;
    }

    /**
     * Flyers get a FlyingPathNavigation with three flags set; ground species keep the inherited
     * navigation.
     */
    @Override protected PathNavigation m_6037_(Level mundo) {
        if (!this.especie().voa) return super.m_6037_(mundo);
        var navegacao = new FlyingPathNavigation(this, mundo);
        navegacao.m_26440_(false);
        navegacao.m_7008_(true);
        navegacao.m_26443_(true);
        return navegacao;
    }

    /**
     * Goals depend on temperament: aggressive creatures hunt players and retaliate, neutral ones
     * only retaliate (with the alert flag from m_26044_), pacific non-bosses panic and flee
     * players within 8 blocks.
     */
    @Override protected void m_8099_() {
        var especie = this.especie();
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        switch (especie.temperamento) {
            case AGRESSIVO -> {
                this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.25, true));
                this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
                this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
            }
            case NEUTRO -> {
                this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.20, true));
                this.f_21346_.m_25352_(1, new HurtByTargetGoal(this).m_26044_());
            }
            case PACIFICO -> {
                if (especie.chefe) this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
                else {
                    this.f_21345_.m_25352_(1, new PanicGoal(this, 1.40));
                    this.f_21345_.m_25352_(2, new AvoidEntityGoal<>(this, Player.class, 8.0f, 1.10, 1.40));
                }
            }
        }
        // A pacific boss gets no panic goals but a melee goal here, so together with its
        // HurtByTargetGoal it fights back when hit.
        if (especie.chefe && especie.temperamento == FaunaEspecie.Temperamento.PACIFICO)
            this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.0, true));
        // Non-pacific creatures get two extra target goals: players near the camp, enabled only
        // while a camp is set, and rival-faction fauna, enabled only while this creature has a
        // faction.
        if (especie.temperamento != FaunaEspecie.Temperamento.PACIFICO) {
            this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<Player>(this, Player.class, 10,
                    true, false, this::pertoDoAcampamento) {@Override public boolean m_8036_() {
                        return FaunaEntity.this.acampamento != null && super.m_8036_();
                    }});
            this.f_21346_.m_25352_(4, new NearestAttackableTargetGoal<FaunaEntity>(this, FaunaEntity.class, 10,
                    true, false, this::rival) {@Override public boolean m_8036_() {
                        return !FaunaEntity.this.faccao.isEmpty() && super.m_8036_();
                    }});
        }
        // Boss skills are added at priority 1 only when FaunaConfig enables them.
        if (especie.chefe && FaunaConfig.get().bossSkillsEnabled)
            this.f_21345_.m_25352_(1, new FaunaBossSkills(this));
        // Wandering uses random flying for flyers and strolling for walkers, both avoiding water.
        this.f_21345_.m_25352_(5, especie.voa ? new WaterAvoidingRandomFlyingGoal(this, 1.0)
                : new WaterAvoidingRandomStrollGoal(this, 1.0));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, especie.chefe ? 16.0f : 8.0f));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
    }

    /**
     * Flyers and bosses never take fall damage; everyone else uses the inherited check.
     */
    @Override public boolean m_142535_(float queda, float multiplicador, DamageSource origem) {
        return !this.especie().voa && !this.especie().chefe && super.m_142535_(queda, multiplicador, origem);
    }

    /**
     * Flyers skip the inherited fall handling entirely.
     */
    @Override protected void m_7840_(double y, boolean noChao, BlockState estado,
            BlockPos posicao) {if (!this.especie().voa) super.m_7840_(y, noChao, estado, posicao);}

    /**
     * A successful melee hit plays a weighted random attack animation; a miss plays none.
     */
    @Override public boolean m_7327_(Entity alvo) {
        var acertou = super.m_7327_(alvo);
        if (acertou) this.triggerAnim("base_controller", this.proximoAtaque());
        return acertou;
    }

    /**
     * The first attack weighs 40 and the rest 20; humanoids that are bosses, have vida 60 or more,
     * or scale above 1.3 raise index 3 to 40. With four attacks at 40/20/20/20 a roll of 55 goes
     * 55-40=15, then 15-20=-5, so index 1 is chosen.
     */
    private String proximoAtaque() {
        var ataques = ataques(this.especie().arquetipo);
        var pesos = new int[ataques.length];
        for (int i = 0; i < ataques.length; i++) pesos[i] = i == 0 ? 40 : 20;
        if (this.especie().arquetipo == FaunaEspecie.Arquetipo.HUMANOIDE
                && (this.especie().chefe || this.especie().vida >= 60 || this.escala() > 1.3f)) pesos[3] = 40;
        int total = 0;
        for (int peso : pesos) total += peso;
        int sorteio = this.f_19796_.m_188503_(total);
        for (int i = 0; i < ataques.length; i++) {
            sorteio -= pesos[i];
            if (sorteio < 0) return ataques[i];
        }
        return ataques[0];
    }

    @Nullable @Override protected SoundEvent m_7515_() {return FaunaSons.ambiente(this.especie());}
    @Override protected SoundEvent m_7975_(DamageSource origem) {return FaunaSons.dor(this.especie());}
    @Override protected SoundEvent m_5592_() {return FaunaSons.morte(this.especie());}
    /**
     * Bosses play sounds at volume 2.5, others at 0.9.
     */
    @Override protected float m_6121_() {return this.especie().chefe ? 2.5f : 0.9f;}

    /**
     * Base interval is 160 for bosses and 240 otherwise; a Voz may replace it.
     */
    @Override public int m_8100_() {
        int intervalo = this.especie().chefe ? 160 : 240;
        return this.voz == null ? intervalo : this.voz.intervaloAmbiente(this, intervalo);
    }

    /**
     * Without a Voz the inherited ambient sound is played; with one, the species ambient sound is
     * handed to it along with volume and pitch.
     */
    @Override public void m_8032_() {
        if (this.voz == null) {
            super.m_8032_();
            return;
        }
        var som = this.m_7515_();
        if (som != null) this.voz.ambiente(this, som, this.m_6121_(), this.m_6100_());
    }

    /**
     * Larger bodies sound deeper: size is scale times the larger of width and height, floored at
     * 0.4, and pitch is 1.25/sqrt(size) clamped to 0.45..1.60, then jittered by 0.92 to 1.08. Size
     * 2.5 gives about 0.79; size 0.4 would give about 1.98 and is capped to 1.60.
     */
    public float m_6100_() {
        var especie = this.especie();
        double tamanhoCorpo = Math.max(0.4,
                this.escala() * Math.max(especie.largura, especie.altura));
        float tamanho = (float) Math.max(0.45, Math.min(1.60, 1.25 / Math.sqrt(tamanhoCorpo)));
        return tamanho * (0.92f + this.f_19796_.m_188501_() * 0.16f);
    }

    /**
     * Step volume is 0.9 for bosses and 0.25 otherwise; species without a step sound are silent.
     */
    @Override protected void m_7355_(BlockPos posicao, BlockState estado) {
        var passo = FaunaSons.passo(this.especie());
        if (passo != null) this.m_5496_(passo, this.especie().chefe ? 0.9f : 0.25f, this.m_6100_());
    }

    /**
     * Registers one controller, "base_controller", which every triggerAnim call in this class
     * targets; "attack" plays "attack1" for humanoids, and the archetype's other attacks and
     * specials are added under their own names.
     */
    @Override public void registerControllers(AnimatableManager.ControllerRegistrar registradores) {
        boolean bipede = this.especie().arquetipo == FaunaEspecie.Arquetipo.HUMANOIDE;
        var controlador = new AnimationController<>(this, "base_controller", 3, this::movimento)
                .triggerableAnim("attack", RawAnimation.begin().thenPlay(bipede ? "attack1" : "attack"))
                .triggerableAnim("roar", RawAnimation.begin().thenPlay("roar"));
        for (String extra : ataques(this.especie().arquetipo))
            if (!extra.equals("attack")) controlador.triggerableAnim(extra, RawAnimation.begin().thenPlay(extra));
        for (String especial : especiais(this.especie().arquetipo))
            controlador.triggerableAnim(especial, RawAnimation.begin().thenPlay(especial));
        // Chefes e criaturas maiores animam mais devagar.
        controlador.setAnimationSpeedHandler(entidade -> (entidade.especie().chefe ? 0.8 : 1.0)
                / Math.sqrt(Math.max(0.5, entidade.escala())));
        registradores.add(controlador);
    }

    /**
     * Picks a looping clip each frame from the archetype and motion: running means horizontal
     * speed squared above 0.02 or m_5912_ being true.
     */
    private PlayState movimento(AnimationState<FaunaEntity> estado) {
        var especie = this.especie();
        String animacao;
        boolean andando = estado.isMoving();
        boolean correndo = this.m_20184_().m_165925_() > 0.02 || this.m_5912_();
        switch (especie.arquetipo) {
            // Humanoid flyers off the ground use "fly_front" or "float"; on the ground they fall
            // through to run, walk or idle.
            case HUMANOIDE -> animacao = especie.voa && !this.m_20096_()
                    ? (andando ? "fly_front" : "float")
                    : (andando ? (correndo ? "run" : "walk") : "idle");
            // Winged creatures glide while moving with vertical speed below -0.08, otherwise they
            // walk.
            case ALADO -> animacao = andando ? (this.m_20184_().f_82480_ < -0.08 ? "glide" : "walk") : "idle";
            case QUADRUPEDE -> animacao = andando ? (correndo ? "run" : "walk") : "idle";
            default -> animacao = andando ? "walk" : "idle";
        }
        return estado.setAndContinue(RawAnimation.begin().thenLoop(animacao));
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() {return this.cache;}

    /** Permite substituir a reprodução de rugidos e sons ambiente da criatura. */
    public interface Voz {
        void rugir(FaunaEntity origem, SoundEvent som, float volume, float tom);
        void ambiente(FaunaEntity origem, SoundEvent som, float volume, float tom);
        int intervaloAmbiente(FaunaEntity origem, int padrao);
    }
}
