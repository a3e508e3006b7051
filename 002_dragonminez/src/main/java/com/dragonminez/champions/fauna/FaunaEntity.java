/*
 * Defines a planet fauna mob animated through GeckoLib, whose behaviour comes from the
 * FaunaEspecie resolved from its entity type and from six synced appearance values. Appearance is
 * rolled through FaunaVariacao in the spawn hook, or applied beforehand for event spawns, and is
 * saved to and restored from NBT; a scale change resizes the hitbox. The species chooses the
 * navigator, goals, attributes, sounds and whether a server-side boss bar exists, and that bar's
 * text follows every custom-name change while its progress and visibility are refreshed on each AI
 * step. Faction and camp fields make same-faction fauna allies and drive camp-area targeting of
 * players and fights between rival factions. Animations are triggered by name on the server and
 * must match the names registered on the one base_controller.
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

/**
 * Mob de fauna de planeta, animado por GeckoLib.
 */
public class FaunaEntity extends PathfinderMob implements GeoEntity {

    /**
     * Synced appearance values for this class. Their defaults are set in the data-definition
     * override, they are written together by aplicarVariacao, and the save and load overrides
     * mirror them under the "Fauna*" keys.
     */
    private static final EntityDataAccessor<String> PERFIL =
            SynchedEntityData.m_135353_(FaunaEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Integer> VARIANTE =
            SynchedEntityData.m_135353_(FaunaEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> PADRAO =
            SynchedEntityData.m_135353_(FaunaEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Packs one 4-bit value per slot, read by parte; for example 0x321 gives slot 0 = 1, slot 1 =
     * 2 and slot 2 = 3.
     */
    private static final EntityDataAccessor<Integer> PARTES =
            SynchedEntityData.m_135353_(FaunaEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Raw int handed on by FaunaVariacao; when it is missing from NBT it falls back to the same
     * default that the data definition uses.
     */
    private static final EntityDataAccessor<Integer> GENES =
            SynchedEntityData.m_135353_(FaunaEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Multiplies the hitbox through the dimensions override, and writes to it trigger a resize;
     * loaded values are kept only inside (0.05, 8.0).
     */
    private static final EntityDataAccessor<Float> ESCALA =
            SynchedEntityData.m_135353_(FaunaEntity.class, EntityDataSerializers.f_135029_);

    /** Teto de filhotes vivos ao redor da mae, contado via busca de entidades. */
    private static final int FILHOTES_MAX = 6;

    /**
     * GeckoLib per-instance animation state, handed back by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /** Barra de chefe so para entidades chefe, criada fora do lado cliente. */
    @Nullable
    private final ServerBossEvent barra;

    /** Chave de traducao da barra de chefe do planeta. */
    public static final String BARRA_CHAVE = "gui.dragonminez.planet_boss_bar";

    /**
     * Filled lazily by especie(), even during the superclass constructor. It has no initializer,
     * so nothing overwrites it once super() returns; adding "= null" here would erase the value
     * set during construction.
     */
    private FaunaEspecie especie;
    /** Faccao (acampamento) a que a entidade pertence; "" quando sem faccao. */
    private String faccao = "";
    /** Centro do acampamento usado para acosso limitado a area. */
    @Nullable
    private BlockPos acampamento;

    public FaunaEntity(EntityType<? extends FaunaEntity> tipo, Level nivel) {
        super(tipo, nivel);
        // The species is already cached at this point, because the superclass constructor asked
        // for it.
        FaunaEspecie e = especie();
        if (e.voa) {
            this.f_21342_ = new FlyingMoveControl(this, 20, true);
            m_20242_(true); // mobs voadores ficam sem gravidade
        }
        // The bar is built only on the server side and only for bosses. While super() runs, barra
        // is still null, so the name override skips the bar until this line.
        this.barra = e.chefe && !nivel.f_46443_
                ? new ServerBossEvent(nomeDaBarra(), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS)
                : null;
        if (e.chefe) {
            m_21530_(); // chefes nunca despawnam
        }
        // Species-based reward number: 120 for bosses, 5 for aggressive species and 2 for
        // everything else.
        this.f_21364_ = e.chefe ? 120 : (e.temperamento == FaunaEspecie.Temperamento.AGRESSIVO ? 5 : 2);
    }

    /** Resolvida sob demanda: o construtor da superclasse ja a consulta. */
    public FaunaEspecie especie() {
        if (especie == null) {
            especie = FaunaRegistro.especie(m_6095_());
        }
        return especie;
    }

    public String perfil() {
        return f_19804_.m_135370_(PERFIL);
    }

    /**
     * Only the stored value 1 maps to "b"; 0 and any other number read as "a".
     */
    public String variante() {
        return f_19804_.m_135370_(VARIANTE) == 1 ? "b" : "a";
    }

    public String padrao() {
        String[] padroes = especie().padroes;
        // floorMod wraps any stored index into range, so with 3 patterns both 4 and -1 pick index
        // 1 and index 2. An empty padroes array makes floorMod throw ArithmeticException.
        return padroes[Math.floorMod(f_19804_.m_135370_(PADRAO), padroes.length)];
    }

    public int parte(int slot) {
        // Shifts the packed int by 4 bits per slot and keeps the low nibble, so the result is
        // always 0..15. Java masks int shift distances to 5 bits, so slot 8 shifts by 32 and reads
        // the same nibble as slot 0.
        return (f_19804_.m_135370_(PARTES) >>> (slot * 4)) & 0xF;
    }

    public int genes() {
        return f_19804_.m_135370_(GENES);
    }

    public float escala() {
        return f_19804_.m_135370_(ESCALA);
    }

    /** Fator de vida da especie relativo a 20 de vida, no minimo 0.2. */
    public static double fatorVida(FaunaEspecie e) {
        // For example, vida 10 gives 0.5, while vida 2 would give 0.1 and is raised to the 0.2
        // floor.
        return Math.max(0.2, e.vida / 20.0);
    }

    /** Multiplicador de dano relativo a 5.0. */
    public static double fatorDano(FaunaEspecie e) {
        // With the bases below this gives 2.4 for bosses, 1.0 for aggressive species, 0.8 for
        // neutral ones and 0.2 for any other temperament.
        return danoBase(e) / 5.0;
    }

    /**
     * The boss check comes first, so a boss deals 12 whatever its temperament.
     */
    private static double danoBase(FaunaEspecie e) {
        if (e.chefe) {
            return 12.0;
        }
        return switch (e.temperamento) {
            case AGRESSIVO -> 5.0;
            case NEUTRO -> 4.0;
            default -> 1.0;
        };
    }

    // Nomes das animacoes de ataque e especiais por arquetipo.
    private static String[] ataques(FaunaEspecie.Arquetipo a) {
        return FaunaAtaques.ataques(a);
    }

    private static String[] especiais(FaunaEspecie.Arquetipo a) {
        return FaunaAtaques.especiais(a);
    }

    /** Atributos base da especie. */
    public static AttributeSupplier.Builder atributos(FaunaEspecie e) {
        // Uses the same base damage as fatorDano, so the attribute and the multiplier stay
        // consistent.
        double dano = danoBase(e);
        // Species vida is the first value. The second is 0.22 for bosses, 0.30 for small
        // non-bosses (width under 1) and 0.25 otherwise, and the last is 40 for bosses and 24 for
        // others.
        var b = Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, e.vida)
                .m_22268_(Attributes.f_22279_, e.chefe ? 0.22 : (e.largura < 1.0f ? 0.30 : 0.25))
                .m_22268_(Attributes.f_22280_, e.chefe ? 0.40 : 0.50)
                .m_22268_(Attributes.f_22281_, dano)
                .m_22268_(Attributes.f_22277_, e.chefe ? 40.0 : 24.0);
        // Bosses get three extra attribute values on top of the shared ones.
        if (e.chefe) {
            b.m_22268_(Attributes.f_22278_, 0.85)
                    .m_22268_(Attributes.f_22284_, 8.0)
                    .m_22268_(Attributes.f_22282_, 1.5);
        }
        return b;
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // These defaults apply until aplicarVariacao or a load overwrites them.
        f_19804_.m_135372_(PERFIL, "ROCKY");
        f_19804_.m_135372_(VARIANTE, 0);
        f_19804_.m_135372_(PADRAO, 0);
        f_19804_.m_135372_(PARTES, 0);
        f_19804_.m_135372_(GENES, 0x80808080);
        f_19804_.m_135372_(ESCALA, 1.0f);
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> chave) {
        super.m_7350_(chave);
        if (ESCALA.equals(chave)) {
            m_6210_(); // recalcula largura/altura quando a escala muda
        }
    }

    // As dimensoes acompanham a escala da entidade.
    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // Base pose dimensions are scaled uniformly by the synced scale, so a scale of 2 doubles
        // both width and height.
        return super.m_6972_(pose).m_20388_(escala());
    }

    /** Aplica o resultado de um sorteio de variante ao mob. */
    public void aplicarVariacao(FaunaVariacao.Resultado v) {
        // Writes all six synced values; the ESCALA write goes through the data-change override and
        // resizes the entity.
        f_19804_.m_135381_(PERFIL, v.perfil());
        f_19804_.m_135381_(VARIANTE, v.variante());
        f_19804_.m_135381_(PADRAO, v.padrao());
        f_19804_.m_135381_(PARTES, v.partes());
        f_19804_.m_135381_(GENES, v.genes());
        f_19804_.m_135381_(ESCALA, v.escala());
    }

    @Nullable
    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor nivel, DifficultyInstance dif, MobSpawnType motivo,
                                  @Nullable SpawnGroupData dados, @Nullable CompoundTag tag) {
        // Spawns que nao sao por evento sorteiam perfil e variante; por evento a variante ja vem aplicada.
        if (motivo != MobSpawnType.EVENT) {
            // Draws a random profile from the species list plus a random seed, and passes the
            // mob's random source to FaunaVariacao. An EVENT spawn skips this, which is how the
            // slime babies in the damage override keep the variation applied to them first.
            aplicarVariacao(FaunaVariacao.sortear(
                    especie(), especie().perfis[f_19796_.m_188503_(especie().perfis.length)],
                    f_19796_.m_188505_(), f_19796_));
        }
        return super.m_6518_(nivel, dif, motivo, dados, tag);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("FaunaPerfil", perfil());
        tag.m_128405_("FaunaVariante", f_19804_.m_135370_(VARIANTE));
        tag.m_128405_("FaunaPadrao", f_19804_.m_135370_(PADRAO));
        tag.m_128405_("FaunaPartes", f_19804_.m_135370_(PARTES));
        tag.m_128405_("FaunaGenes", genes());
        tag.m_128350_("FaunaEscala", escala());
        // Faction and camp are written only for a non-empty faction, and a camp without a faction
        // is dropped from the save.
        if (!faccao.isEmpty()) {
            tag.m_128359_("FaunaFaccao", faccao);
            if (acampamento != null) {
                tag.m_128356_("FaunaAcampamento", acampamento.m_121878_());
            }
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Appearance is restored only when a profile was saved; otherwise the defined defaults
        // stay.
        if (tag.m_128441_("FaunaPerfil")) {
            // The saved profile is passed through FaunaVariacao.texturaDe before it is stored.
            f_19804_.m_135381_(PERFIL, FaunaVariacao.texturaDe(especie(), tag.m_128461_("FaunaPerfil")));
            f_19804_.m_135381_(VARIANTE, tag.m_128451_("FaunaVariante"));
            f_19804_.m_135381_(PADRAO, tag.m_128451_("FaunaPadrao"));
            f_19804_.m_135381_(PARTES, tag.m_128451_("FaunaPartes"));
            // Sem genes gravados, volta ao valor padrao.
            f_19804_.m_135381_(GENES, tag.m_128441_("FaunaGenes") ? tag.m_128451_("FaunaGenes") : 0x80808080);
            float escala = tag.m_128457_("FaunaEscala");
            // Accepts only 0.05 < scale < 8.0. A missing key reads as 0 and becomes 1.0, and
            // exactly 8.0 also becomes 1.0.
            f_19804_.m_135381_(ESCALA, escala > 0.05f && escala < 8.0f ? escala : 1.0f);
        }
        // The faction is reassigned on every load, whether or not the key is present.
        this.faccao = tag.m_128461_("FaunaFaccao");
        this.acampamento = tag.m_128441_("FaunaAcampamento") ? BlockPos.m_122022_(tag.m_128454_("FaunaAcampamento")) : null;
        // Rebuilds the boss bar text from the restored name when the condition shown holds.
        if (barra != null && m_8077_()) {
            barra.m_6456_(nomeDaBarra());
        }
    }

    /** Liga a entidade a um acampamento planetario existente. */
    public void entrarNaFaccao(String chave, BlockPos campo, Component rotulo) {
        // A null key is stored as "", which every faction check treats as having no faction.
        this.faccao = chave == null ? "" : chave;
        this.acampamento = campo;
        // Goes through the custom-name override below, so a boss bar picks up the new label.
        m_6593_(rotulo);
        m_20340_(false); // nome nao fica sempre visivel
    }

    /** Carimba o nivel do planeta no nome; elites tambem crescem. */
    public void nivelPlaneta(int nivel, String rank) {
        boolean elite = "elite".equals(rank);
        // Sem nome custom, parte do nome do tipo da entidade.
        Component base = m_7770_() != null ? m_7770_() : m_6095_().m_20676_();
        MutableComponent nome = PlanetPower.config().showLevelInName
                ? Component.m_237110_("dragonminez.fauna.level_name", base, nivel)
                : base.m_6881_();
        if (elite) {
            // Elite takes priority over boss, so an elite boss gets gold, not red. Each call on an
            // elite grows it again, for example 1.0 to 1.15 to 1.3225, with the result capped at 8
            // (7.5 times 1.15 would give 8.625 and becomes 8).
            nome = Component.m_237110_("dragonminez.fauna.elite_name", nome).m_130940_(ChatFormatting.GOLD);
            // Elite fica 15% maior, com teto de escala 8.
            f_19804_.m_135381_(ESCALA, Math.min(8.0f, escala() * 1.15f));
        } else if (especie().chefe) {
            // Chefes recebem nome vermelho.
            nome = nome.m_130940_(ChatFormatting.RED);
        }
        m_6593_(nome);
        m_20340_(false);
    }

    @Override
    public void m_6593_(@Nullable Component nome) {
        // Every name change, including those from entrarNaFaccao, nivelPlaneta and loading,
        // refreshes the bar text here.
        super.m_6593_(nome);
        if (barra != null) {
            barra.m_6456_(nomeDaBarra());
        }
    }

    private Component nomeDaBarra() {
        // Fills the bar's translation key with the display name and the entity id as text.
        return Component.m_237110_(BARRA_CHAVE, m_5446_(), String.valueOf(m_19879_()));
    }

    /** Fracao de vida para a barra, preferindo a vida exata quando a entidade e gerida por ela. */
    private float fracaoDeVida() {
        // Exact BigDecimal health is used when that service manages this entity and reports a
        // positive maximum. For example, 250 of 1000 gives 0.25, and values over the maximum are
        // clamped to 1.
        if (ChampionsExactHealthService.isManaged(this)) {
            BigDecimal max = ChampionsExactHealthService.maximum(this);
            if (max.signum() > 0) {
                return ChampionsExactHealthService.current(this)
                        .divide(max, 6, RoundingMode.HALF_EVEN)
                        .max(BigDecimal.ZERO).min(BigDecimal.ONE).floatValue();
            }
        }
        // Float fallback that returns 0 when the maximum is not positive; unlike the exact path,
        // this result is not clamped.
        return m_21233_() <= 0 ? 0 : m_21223_() / m_21233_();
    }

    /** Dispara uma animacao nomeada, somente no servidor. */
    public void disparar(String anim) {
        // Triggering happens only on the server, and the name must be one registered in
        // registerControllers.
        if (!m_9236_().f_46443_) {
            triggerAnim("base_controller", anim);
        }
    }

    public String faccao() {
        return faccao;
    }

    /** Alvo preferido do acossamento: herois perto do acampamento (raio de 24 blocos). */
    private boolean pertoDoAcampamento(LivingEntity alvo) {
        // Uses the target's own Y, so only horizontal distance to the camp block's centre counts,
        // compared squared against 576. A target 20 blocks away (400) qualifies, one 25 blocks
        // away (625) does not.
        return acampamento != null && alvo.m_20275_(
                acampamento.m_123341_() + 0.5, alvo.m_20186_(), acampamento.m_123343_() + 0.5) < 24.0 * 24.0;
    }

    /** Fauna de outra faccao e rival. */
    private boolean rival(LivingEntity outro) {
        // Both sides need a non-empty faction and the factions must differ, so fauna without a
        // faction are never rivals and never see others as rivals.
        return !faccao.isEmpty() && outro instanceof FaunaEntity f
                && !f.faccao.isEmpty() && !f.faccao.equals(faccao);
    }

    @Override
    public boolean m_7307_(Entity outro) {
        // Mesma faccao: aliados.
        if (!faccao.isEmpty() && outro instanceof FaunaEntity f && faccao.equals(f.faccao)) {
            return true;
        }
        return super.m_7307_(outro);
    }

    @Override
    public void m_6457_(ServerPlayer jogador) {
        // This override adds the player to the bar and the paired one below removes them, so the
        // bar's audience follows these two callbacks.
        super.m_6457_(jogador);
        if (barra != null) {
            barra.m_6543_(jogador);
        }
    }

    @Override
    public void m_6452_(ServerPlayer jogador) {
        super.m_6452_(jogador);
        if (barra != null) {
            barra.m_6539_(jogador);
        }
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (barra != null) {
            // A barra so aparece com alvo ou com vida abaixo do maximo.
            float vida = fracaoDeVida();
            barra.m_142711_(vida);
            barra.m_8321_(m_5448_() != null || vida < 1.0f);
        }
    }

    /** Chefes nao despawnam por distancia. */
    @Override
    public boolean m_6785_(double distanciaQuadrada) {
        // Bosses return false here, which keeps them from being removed for distance.
        return !especie().chefe && super.m_6785_(distanciaQuadrada);
    }

    @Override
    public void m_6710_(@Nullable LivingEntity alvo) {
        LivingEntity antes = m_5448_();
        super.m_6710_(alvo);
        // The roar fires only when the mob goes from no target to having one, and only on the
        // server: always for bosses, with a 35% chance for aggressive species, and never for
        // others.
        if (alvo != null && antes == null && !m_9236_().f_46443_
                && (especie().chefe || (especie().temperamento == FaunaEspecie.Temperamento.AGRESSIVO
                && f_19796_.m_188501_() < 0.35f))) {
            triggerAnim("base_controller", "roar");
            m_5496_(FaunaSons.rugido(especie()), especie().chefe ? 3.0f : 1.4f, m_6100_());
        }
    }

    // A gosma rainha solta filhotes de gosma quando ferida.
    @Override
    public boolean m_6469_(DamageSource fonte, float dano) {
        boolean ferida = super.m_6469_(fonte, dano);
        // Only the queen splits, only on damage that landed, while she is alive, with a 30%
        // chance, and only if fewer than 6 GOSMA are within 16 blocks. The count is taken once, so
        // with 5 nearby one or two more still spawn, ending at 6 or 7.
        if (ferida && especie() == FaunaEspecie.GOSMA_RAINHA && m_9236_() instanceof ServerLevel nivel
                && m_6084_() && f_19796_.m_188501_() < 0.3f
                && nivel.m_6443_(FaunaEntity.class, m_20191_().m_82400_(16.0),
                b -> b.especie() == FaunaEspecie.GOSMA).size() < FILHOTES_MAX) {
            // Spawns 1 or 2 babies.
            for (int i = 1 + f_19796_.m_188503_(2); i > 0; i--) {
                FaunaEntity filhote = (FaunaEntity) FaunaRegistro.tipo(FaunaEspecie.GOSMA).m_20615_(nivel);
                if (filhote != null) {
                    // Each baby lands at a small Gaussian horizontal offset from the queen,
                    // slightly raised, facing a random direction.
                    filhote.m_7678_(m_20185_() + f_19796_.m_188583_() * 0.6, m_20186_() + 0.3,
                            m_20189_() + f_19796_.m_188583_() * 0.6, f_19796_.m_188501_() * 360.0f, 0f);
                    // Babies inherit the queen's profile; the EVENT finalize call that follows
                    // keeps the spawn hook from re-rolling it.
                    filhote.aplicarVariacao(FaunaVariacao.sortear(
                            FaunaEspecie.GOSMA, perfil(), f_19796_.m_188505_(), f_19796_));
                    filhote.m_6518_(nivel, nivel.m_6436_(m_20183_()), MobSpawnType.EVENT, null, null);
                    if (m_5448_() != null) {
                        // Babies take over the queen's current target before being added to the
                        // world.
                        filhote.m_6710_(m_5448_());
                    }
                    nivel.m_7967_(filhote);
                }
            }
            m_5496_(SoundEvents.f_12388_, 1.2f, 0.7f);
        }
        return ferida;
    }

    @Override
    protected PathNavigation m_6037_(Level nivel) {
        // Only flying species swap in a flying navigator with three flags set; the others keep the
        // default.
        if (!especie().voa) {
            return super.m_6037_(nivel);
        }
        FlyingPathNavigation n = new FlyingPathNavigation(this, nivel);
        n.m_26440_(false);
        n.m_7008_(true);
        n.m_26443_(true);
        return n;
    }

    @Override
    protected void m_8099_() {
        FaunaEspecie e = especie();
        // Goal priorities use lower numbers first: float, then combat or fleeing, camp and faction
        // targeting, wandering and looking around.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        switch (e.temperamento) {
            case AGRESSIVO -> {
                this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.25, true));
                this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
                this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
            }
            case NEUTRO -> {
                this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.2, true));
                // Neutral species only retaliate; nothing selects a target for them proactively.
                this.f_21346_.m_25352_(1, new HurtByTargetGoal(this).m_26044_());
            }
            case PACIFICO -> {
                if (e.chefe) {
                    this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
                } else {
                    this.f_21345_.m_25352_(1, new PanicGoal(this, 1.4));
                    this.f_21345_.m_25352_(2, new AvoidEntityGoal<>(this, Player.class, 8.0f, 1.1, 1.4));
                }
            }
            // Any temperament not listed above adds no goals in this switch.
            default -> {
            }
        }
        // A peaceful boss gets retaliation from the switch and melee here, but never panics or
        // flees.
        if (e.chefe && e.temperamento == FaunaEspecie.Temperamento.PACIFICO) {
            // Um chefe pacifico ainda luta quando atacado.
            this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.0, true));
        }
        if (e.temperamento != FaunaEspecie.Temperamento.PACIFICO) {
            // Acossamento de acampamento: herois perto do acampamento viram alvo.
            this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false,
                    this::pertoDoAcampamento) {
                @Override
                public boolean m_8036_() {
                    // The camp is checked when the goal tries to start, not when it is registered,
                    // so a mob that joins a faction after construction picks up this targeting
                    // with no goal rebuild.
                    return acampamento != null && super.m_8036_();
                }
            });
            // Guerra entre faccoes rivais.
            this.f_21346_.m_25352_(4, new NearestAttackableTargetGoal<>(this, FaunaEntity.class, 10, true, false,
                    this::rival) {
                @Override
                public boolean m_8036_() {
                    // Likewise gated on the current faction at start time, with rival() filtering
                    // which fauna can be picked.
                    return !faccao.isEmpty() && super.m_8036_();
                }
            });
        }
        if (e.chefe && FaunaConfig.get().bossSkillsEnabled) {
            // Habilidades de chefe, quando ativadas na configuracao.
            this.f_21345_.m_25352_(1, new FaunaBossSkills(this));
        }
        // Flying species wander through the air and the others walk, both avoiding water.
        this.f_21345_.m_25352_(5, e.voa
                ? new WaterAvoidingRandomFlyingGoal(this, 1.0)
                : new WaterAvoidingRandomStrollGoal(this, 1.0));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, e.chefe ? 16.0f : 8.0f));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
    }

    @Override
    public boolean m_142535_(float distancia, float mult, DamageSource fonte) {
        // Flyers and bosses always return false here, so they take no fall damage.
        return !especie().voa && !especie().chefe && super.m_142535_(distancia, mult, fonte);
    }

    @Override
    protected void m_7840_(double y, boolean noChao, BlockState estado, BlockPos pos) {
        // For flyers the superclass fall-tracking step is skipped entirely.
        if (!especie().voa) {
            super.m_7840_(y, noChao, estado, pos);
        }
    }

    @Override
    public boolean m_7327_(Entity alvo) {
        boolean acertou = super.m_7327_(alvo);
        if (acertou) {
            // Cada golpe acertado anima um ataque sorteado.
            triggerAnim("base_controller", proximoAtaque());
        }
        return acertou;
    }

    /** Sorteio ponderado: o primeiro ataque pesa o dobro dos demais. */
    private String proximoAtaque() {
        String[] lista = ataques(especie().arquetipo);
        int[] pesos = new int[lista.length];
        for (int i = 0; i < lista.length; i++) {
            // With 4 attacks the weights are 40, 20, 20, 20 (total 100), so a roll of 0..39 picks
            // the first, 40..59 the second, and so on.
            pesos[i] = i == 0 ? 40 : 20;
        }
        // This branch writes index 3 and so needs at least four humanoid attacks. A high-tier
        // humanoid with 4 attacks gets 40, 20, 20, 40 (total 120).
        if (especie().arquetipo == FaunaEspecie.Arquetipo.HUMANOIDE
                && (especie().chefe || especie().vida >= 60 || escala() > 1.30f)) {
            pesos[3] = 40; // tier alto: o quarto ataque aparece mais
        }
        int total = 0;
        for (int p : pesos) {
            total += p;
        }
        // Subtracts weights until the roll goes negative; for a non-empty list this always returns
        // inside the loop, and the last line is only a fallback.
        int r = f_19796_.m_188503_(total);
        for (int i = 0; i < lista.length; i++) {
            r -= pesos[i];
            if (r < 0) {
                return lista[i];
            }
        }
        return lista[0];
    }

    @Nullable
    @Override
    protected SoundEvent m_7515_() {
        return FaunaSons.ambiente(especie());
    }

    @Override
    protected SoundEvent m_7975_(DamageSource fonte) {
        return FaunaSons.dor(especie());
    }

    @Override
    protected SoundEvent m_5592_() {
        return FaunaSons.morte(especie());
    }

    @Override
    protected float m_6121_() {
        // Boss sounds are louder: 2.5 against 0.9 for other fauna.
        return especie().chefe ? 2.5f : 0.9f;
    }

    @Override
    public int m_8100_() {
        // Returns 160 for bosses and 240 for other fauna.
        return especie().chefe ? 160 : 240;
    }

    @Override
    public float m_6100_() {
        // Size is scale times the larger of the species' width and height, so bigger mobs sound
        // deeper.
        float tamanho = escala() * Math.max(especie().largura, especie().altura);
        // The base is clamped to 0.45..1.6 and jittered by a factor in 0.92..1.08. For example,
        // size 1 gives 1.25 and size 4 gives 0.625; size 0.2 is raised to 0.4 and gives about
        // 1.98, capped at 1.6; size 16 gives 0.3125, raised to 0.45.
        return (float) Math.max(0.45, Math.min(1.6, 1.25 / Math.sqrt(Math.max(0.4, tamanho))))
                * (0.92f + f_19796_.m_188501_() * 0.16f);
    }

    @Override
    protected void m_7355_(BlockPos pos, BlockState estado) {
        SoundEvent passo = FaunaSons.passo(especie());
        // A species with no step sound stays silent; bosses step at 0.9 volume and others at 0.25.
        if (passo != null) {
            m_5496_(passo, especie().chefe ? 0.9f : 0.25f, m_6100_());
        }
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        boolean humano = especie().arquetipo == FaunaEspecie.Arquetipo.HUMANOIDE;
        // One controller blends over 3 ticks; the generic "attack" trigger plays attack1 for
        // humanoids and attack for every other archetype.
        AnimationController<FaunaEntity> base = new AnimationController<>(this, "base_controller", 3, this::movimento)
                .triggerableAnim("attack", RawAnimation.begin().thenPlay(humano ? "attack1" : "attack"))
                .triggerableAnim("roar", RawAnimation.begin().thenPlay("roar"));
        // Ataques e especiais do arquetipo viram animacoes disparaveis.
        for (String anim : ataques(especie().arquetipo)) {
            // "attack" is skipped because it was already registered above with its
            // archetype-specific clip.
            if (!anim.equals("attack")) {
                base.triggerableAnim(anim, RawAnimation.begin().thenPlay(anim));
            }
        }
        for (String anim : especiais(especie().arquetipo)) {
            base.triggerableAnim(anim, RawAnimation.begin().thenPlay(anim));
        }
        // Chefes e mobs maiores animam mais devagar.
        base.setAnimationSpeedHandler(e -> (e.especie().chefe ? 0.80 : 1.0)
                / Math.sqrt(Math.max(0.5, e.escala())));
        controllers.add(base);
    }

    private PlayState movimento(AnimationState<FaunaEntity> estado) {
        FaunaEspecie e = especie();
        boolean anda = estado.isMoving();
        // Counts as fast when horizontal motion passes 0.02 or when the second check holds.
        boolean rapido = m_20184_().m_165925_() > 0.02 || m_5912_();
        String animacao = switch (e.arquetipo) {
            // Flying humanoids use walking clips only while on the ground; in the air they use
            // fly_front when moving and float when still.
            case HUMANOIDE -> !e.voa || m_20096_()
                    ? (anda ? (rapido ? "run" : "walk") : "idle")
                    : (anda ? "fly_front" : "float");
            // Winged species glide when moving downward faster than 0.08 per tick and otherwise
            // walk; they have no run clip.
            case ALADO -> anda ? (m_20184_().f_82480_ < -0.08 ? "glide" : "walk") : "idle";
            case QUADRUPEDE -> anda ? (rapido ? "run" : "walk") : "idle";
            default -> anda ? "walk" : "idle";
        };
        // The chosen clip loops until movement picks another name.
        return estado.setAndContinue(RawAnimation.begin().thenLoop(animacao));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
