package com.dragonminez.champions.linhagem.corpo;

import com.dragonminez.champions.api.region.ChampionsRegionApi;
import com.dragonminez.champions.combat.ChampionsCombatEligibility;
import com.dragonminez.champions.combat.ChampionsDuelBossGuard;
import com.dragonminez.champions.combat.ChampionsNonlethalDamage;
import com.dragonminez.champions.instance.ChampionsInstanceMembership;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.common.combat.logic.player.TargetHelper;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.events.QuestPartyGuard;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/**
 * Entidade genérica cujo comportamento vem por LAMBDA, montado por quem a cria: toque, morte,
 * expiração, chegada e tique. Esta classe só sabe se mover, ser atacada, durar, ser puxada
 * por um alvo (modo IMÃ) e disparar esses eventos.
 */
public class LinhagemCorpoEntity extends Entity {

    /** TRAJETO: parado, rola até um ponto, ou persegue uma entidade. */
    public enum Modo { PARADO, ROLAR, SEGUIR }

    /** FORMA GENÉRICA sincronizada para o cliente. */
    public static final int FORMA_BOLHA = 0, FORMA_OVO = 1;

    private static final EntityDataAccessor<Integer> COR =
            SynchedEntityData.m_135353_(LinhagemCorpoEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> FORMA =
            SynchedEntityData.m_135353_(LinhagemCorpoEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> ESCALA =
            SynchedEntityData.m_135353_(LinhagemCorpoEntity.class, EntityDataSerializers.f_135029_);
    /** VIDA RESTANTE como fração 0..1 pro CLIENTE — o número exato fica no servidor. */
    private static final EntityDataAccessor<Float> VIDA_FRACAO =
            SynchedEntityData.m_135353_(LinhagemCorpoEntity.class, EntityDataSerializers.f_135029_);
    /** TIPO REGISTRADO, sincronizado para o cliente. */
    private static final EntityDataAccessor<String> TIPO =
            SynchedEntityData.m_135353_(LinhagemCorpoEntity.class, EntityDataSerializers.f_135030_);

    private UUID dono;
    private BigDecimal vida = BigDecimal.ZERO, vidaMax = BigDecimal.ZERO;
    private int vidaUtil = 200;
    /**
     * Starts far in the past so the first hit passes the 4-tick gap: at age 0, 0 - (-100) = 100 ≥
     * 4.
     */
    private int ultimoGolpe = -100;

    // ===== TRAJETO ==========================================================================

    private Modo modo = Modo.PARADO;
    private Vec3 destino;
    private UUID seguido;
    private UUID imaAlvo;
    private double velocidade = 0.2;
    private double imaRaio, imaVelocidade;
    private double toqueRaio;
    private boolean gravidade = true, chegou;
    private boolean exigeDono = true;

    // ===== GANCHOS ==========================================================================

    private BiPredicate<LinhagemCorpoEntity, LivingEntity> aoTocar;   // true = consumiu o toque
    private BiConsumer<LinhagemCorpoEntity, LivingEntity> aoMorrer;   // matador (null = sem matador vivo)
    private Consumer<LinhagemCorpoEntity> aoExpirar, aoChegar, aoTique;

    public LinhagemCorpoEntity(EntityType<? extends LinhagemCorpoEntity> tipo, Level level) {
        super(tipo, level);
    }

    // ===== BUILDER ==========================================================================

    public static LinhagemCorpoEntity novo(ServerLevel level, Vec3 pos, LivingEntity dono, String tipo) {
        // Only builds the entity. Nothing enters the world until soltar.
        LinhagemCorpoEntity c = new LinhagemCorpoEntity(LinhagemCorpos.tipo(), level);
        c.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        // A null owner with exigeDono still true gets the entity discarded on its first server
        // tick, unless semDono is called.
        c.dono = dono == null ? null : dono.m_20148_();
        // ANTES do spawn de propósito: o tracking manda o tipo junto com a criação.
        c.f_19804_.m_135381_(TIPO, tipo == null ? "" : tipo);
        return c;
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(COR, 0xFFFFFF);
        this.f_19804_.m_135372_(FORMA, FORMA_BOLHA);
        this.f_19804_.m_135372_(ESCALA, 0.6f);
        this.f_19804_.m_135372_(VIDA_FRACAO, 1.0f);
        this.f_19804_.m_135372_(TIPO, "");
    }

    /**
     * Only the low 24 bits are kept, so any alpha is dropped.
     */
    public LinhagemCorpoEntity cor(int rgb) { f_19804_.m_135381_(COR, rgb & 0xFFFFFF); return this; }
    public LinhagemCorpoEntity forma(int forma) { f_19804_.m_135381_(FORMA, forma); return this; }
    /**
     * Clamped to 0.1..4, so 10 becomes 4.
     */
    public LinhagemCorpoEntity escala(float e) { f_19804_.m_135381_(ESCALA, Math.max(0.1f, Math.min(4f, e))); return this; }

    public LinhagemCorpoEntity vida(BigDecimal v) {
        // Negative becomes zero, and zero leaves the entity not attackable. vidaMax is reset, so
        // the fraction starts at 1.
        this.vida = v == null ? BigDecimal.ZERO : v.max(BigDecimal.ZERO);
        this.vidaMax = this.vida;
        return this;
    }

    /**
     * At least 1 tick.
     */
    public LinhagemCorpoEntity vidaUtil(int ticks) { this.vidaUtil = Math.max(1, ticks); return this; }
    public LinhagemCorpoEntity gravidade(boolean g) { this.gravidade = g; return this; }
    public LinhagemCorpoEntity semDono() { this.exigeDono = false; return this; }

    /**
     * destino and seguido are kept, but mover ignores them in PARADO.
     */
    public LinhagemCorpoEntity parado() { this.modo = Modo.PARADO; return this; }
    /**
     * Resets chegou so aoChegar can fire again for the new point.
     */
    public LinhagemCorpoEntity rolarAte(Vec3 ponto, double vel) {
        this.modo = Modo.ROLAR; this.destino = ponto; this.velocidade = vel; this.chegou = false; return this;
    }
    public LinhagemCorpoEntity seguir(Entity e, double vel) {
        this.modo = Modo.SEGUIR; this.seguido = e == null ? null : e.m_20148_(); this.velocidade = vel;
        this.chegou = false; return this;
    }

    /** MODO IMÃ: quando o alvo está a até {@code raio}, a entidade é PUXADA até ele a
     *  {@code vel} — fora disso segue o trajeto normal. */
    public LinhagemCorpoEntity ima(Entity alvo, double raio, double vel) {
        // Only the UUID is kept, and it is looked up again each tick. The default imaRaio of 0
        // pulls only at zero distance.
        this.imaAlvo = alvo == null ? null : alvo.m_20148_();
        this.imaRaio = raio; this.imaVelocidade = vel; return this;
    }

    /** Gatilho de TOQUE: a lambda roda a cada 2 ticks para cada entidade viva (não espectadora)
     *  na caixa, e retornar true descarta a entidade. */
    public LinhagemCorpoEntity toque(double raio, BiPredicate<LinhagemCorpoEntity, LivingEntity> f) {
        this.toqueRaio = raio; this.aoTocar = f; return this;
    }

    public LinhagemCorpoEntity aoMorrer(BiConsumer<LinhagemCorpoEntity, LivingEntity> f) { this.aoMorrer = f; return this; }
    public LinhagemCorpoEntity aoExpirar(Consumer<LinhagemCorpoEntity> f) { this.aoExpirar = f; return this; }
    public LinhagemCorpoEntity aoChegar(Consumer<LinhagemCorpoEntity> f) { this.aoChegar = f; return this; }

    /** GANCHO DE TIQUE — roda a cada tick no servidor, antes do movimento. */
    public LinhagemCorpoEntity aoTique(Consumer<LinhagemCorpoEntity> f) { this.aoTique = f; return this; }

    /** Põe a entidade no mundo, vinculada à instância do dono quando houver. Se o vínculo ou o
     *  spawn falharem, desfaz o vínculo, dispara {@code aoMorrer} sem matador e descarta. */
    public LinhagemCorpoEntity soltar() {
        // Does nothing on the client.
        if (!m_9236_().m_5776_()) {
            LivingEntity owner = donoNoMundo();
            ChampionsInstanceMembership membership = ChampionsInstanceService.membership(owner);
            // Bound when the owner is not in an instance. Otherwise the bind must succeed and the
            // entity's generation must match the owner's.
            boolean bound = !membership.isInstance()
                    || (ChampionsInstanceService.bind(this, membership.instanceId(), true)
                    && membership.sameGeneration(ChampionsInstanceService.membership(this)));
            // The spawn is tried only when bound. Either failure ends up in the same cleanup.
            if (!bound || !m_9236_().m_7967_(this)) {
                ChampionsInstanceService.unbind(this);
                if (aoMorrer != null) {
                    // Hook errors are swallowed so the discard below still happens.
                    try { aoMorrer.accept(this, null); } catch (RuntimeException ignored) { }
                }
                m_146870_();
            }
        }
        return this;
    }

    // ===== LEITURAS =========================================================================

    public int cor() { return f_19804_.m_135370_(COR); }
    public int forma() { return f_19804_.m_135370_(FORMA); }
    public float escala() { return f_19804_.m_135370_(ESCALA); }
    public float vidaFracao() { return f_19804_.m_135370_(VIDA_FRACAO); }
    public String tipo() { return f_19804_.m_135370_(TIPO); }

    protected final void definirTipo(String tipo) { f_19804_.m_135381_(TIPO, tipo); }
    public UUID dono() { return dono; }
    public BigDecimal vidaAtual() { return vida; }
    public BigDecimal vidaFracaoServidor() {
        // Zero when vidaMax is zero, so there is no division by zero.
        return vidaMax.signum() > 0 ? vida.divide(vidaMax, MathContext.DECIMAL128) : BigDecimal.ZERO;
    }
    public boolean atacavel() { return vidaMax.signum() > 0; }
    public LivingEntity donoNoMundo() {
        // Null on a client level, or when the owner is not loaded or is dead.
        return dono != null && m_9236_() instanceof ServerLevel s
                && s.m_8791_(dono) instanceof LivingEntity le && le.m_6084_() ? le : null;
    }

    /** Descarta a entidade sem disparar nenhum gancho. */
    public void sumir() { this.m_146870_(); }

    // ===== TICK + FÍSICA ====================================================================

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().m_5776_()) return;

        // Checked before the lifetime, so losing the owner discards without calling aoExpirar.
        if (exigeDono && donoNoMundo() == null) { m_146870_(); return; }

        // Age is counted in ticks. With the default 200 it expires at age 200, about 10 seconds at
        // 20 ticks per second.
        if (f_19797_ >= vidaUtil) {
            if (aoExpirar != null) { try { aoExpirar.accept(this); } catch (RuntimeException ignored) { } }
            m_146870_();
            return;
        }
        if (aoTique != null) { try { aoTique.accept(this); } catch (RuntimeException ignored) { } }
        // aoTique may have discarded the entity, for example through sumir, so stop before moving.
        if (m_213877_()) return;

        mover();

        if (toqueRaio > 0 && aoTocar != null && f_19797_ % 2 == 0) {
            // The area is the bounding box grown by toqueRaio on every side, so it is a box, not a
            // sphere.
            for (LivingEntity e : m_9236_().m_6443_(LivingEntity.class, m_20191_().m_82400_(toqueRaio),
                    e -> e.m_6084_() && !e.m_5833_())) {
                // A hook that throws counts as not consumed, and the loop goes on to the next
                // entity.
                boolean some; try { some = aoTocar.test(this, e); } catch (RuntimeException falha) { some = false; }
                // The first entity that consumes the touch ends the loop, and the rest go untested
                // this tick.
                if (some) { m_146870_(); return; }
            }
        }
    }

    private void mover() {
        Vec3 alvo = null;
        double vel = velocidade;
        ServerLevel s = m_9236_() instanceof ServerLevel sl ? sl : null;
        Entity im = s != null && imaAlvo != null ? s.m_8791_(imaAlvo) : null;
        Entity seg = s != null && seguido != null ? s.m_8791_(seguido) : null;

        // The magnet wins over any trajectory, and its speed replaces the trajectory speed.
        if (im != null && im.m_6084_() && im.m_20270_(this) <= imaRaio) {
            alvo = im.m_20182_();
            vel = imaVelocidade;
        } else if (modo == Modo.ROLAR && destino != null) {
            alvo = destino;
        } else if (modo == Modo.SEGUIR && seg != null && seg.m_6084_()) {
            alvo = seg.m_20182_();
        }

        Vec3 dm = m_20184_();
        if (alvo != null) {
            Vec3 d = alvo.m_82546_(m_20182_());
            double dist = d.m_82553_();
            if (dist < 0.6) {
                // chegou stays true, so aoChegar fires at most once per rolarAte or seguir call.
                // Reaching the magnet target also counts when the mode is not PARADO.
                if (!chegou && modo != Modo.PARADO) {
                    chegou = true;
                    if (aoChegar != null) { try { aoChegar.accept(this); } catch (RuntimeException ignored) { } }
                }
                dm = new Vec3(dm.f_82479_ * 0.5, dm.f_82480_, dm.f_82481_ * 0.5);
            } else {
                // The step is capped at the distance so it never overshoots: vel 0.2 and dist 0.7
                // give 0.2, vel 1.0 and dist 0.7 give 0.7. dist is at least 0.6 here, so the
                // division is defined.
                Vec3 passo = d.m_82490_(Math.min(vel, dist) / dist);
                // With gravity the vertical speed is kept and only the fall moves it. Without
                // gravity it follows the target vertically.
                dm = new Vec3(passo.f_82479_, gravidade ? dm.f_82480_ : passo.f_82480_, passo.f_82481_);
            }
        } else {
            // Keeps 0.8 per tick: after 10 ticks about 0.107 of the horizontal speed is left.
            dm = new Vec3(dm.f_82479_ * 0.8, dm.f_82480_, dm.f_82481_ * 0.8); // freia sozinha
        }

        // gravidade: cai enquanto não está no chão; no chão não desce mais.
        if (gravidade && !m_20096_()) dm = dm.m_82520_(0, -0.04, 0);
        else if (gravidade) dm = new Vec3(dm.f_82479_, Math.max(0, dm.f_82480_), dm.f_82481_);
        m_20256_(dm);
        m_6478_(MoverType.SELF, dm);
    }

    // ===== VIDA + HITBOX ====================================================================

    /** Só é alvo de ataque quando tem vida definida por {@link #vida(BigDecimal)}. */
    @Override public boolean m_6087_() { return atacavel() && !m_213877_(); }
    @Override public boolean m_6097_() { return atacavel(); }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // NaN and non-positive amounts are refused before the exact damage is worked out.
        return Float.isNaN(amount) || amount <= 0 ? false : hurtExact(source, danoDe(source, amount));
    }

    /** Aplica dano exato se a fonte puder ferir esta entidade (com intervalo mínimo de 4 ticks
     *  entre golpes); ao zerar a vida, dispara {@code aoMorrer} com o matador e descarta. */
    public boolean hurtExact(DamageSource source, BigDecimal amount) {
        // The gap is 4 ticks. A hit accepted at age 10 blocks ages 11 to 13 and allows 14.
        if (source == null || amount == null || amount.signum() <= 0 || m_9236_().m_5776_()
                || !atacavel() || vida.signum() <= 0 || m_213877_() || m_6673_(source)
                || f_19797_ - ultimoGolpe < 4 || !podeReceber(source)) return false;
        Entity atk = source.m_7639_();
        // Updated only on an accepted hit, so rejected hits never restart the gap.
        ultimoGolpe = f_19797_;

        vida = vida.subtract(amount).max(BigDecimal.ZERO);
        f_19804_.m_135381_(VIDA_FRACAO,
                vidaMax.signum() > 0 ? vida.divide(vidaMax, 6, RoundingMode.HALF_EVEN).floatValue() : 0F);
        if (vida.signum() <= 0) {
            if (aoMorrer != null) {
                // A killer that is not a LivingEntity arrives as null.
                try { aoMorrer.accept(this, atk instanceof LivingEntity le ? le : null); }
                catch (RuntimeException ignored) { }
            }
            m_146870_();
        }
        return true;
    }

    /** Decide se a fonte pode ferir esta entidade, conforme o dono, a instância, a região,
     *  o grupo, o duelo e as regras de PVP. */
    public boolean podeReceber(DamageSource source) {
        if (source == null || m_9236_().m_5776_() || m_213877_() || !atacavel()) return false;
        Entity actor = source.m_7639_();
        // A projectile with no author is credited to its owner.
        if (actor == null && source.m_7640_() instanceof Projectile projectile) {
            actor = projectile.m_19749_();
        }
        // Damage with no author, even after the projectile fallback, is always allowed.
        if (actor == null) return true;  // dano sem autor sempre passa

        // Animal domesticado age em nome do seu dono.
        if (actor instanceof TamableAnimal pet && pet.m_269323_() != null) {
            actor = pet.m_269323_();
        }
        LivingEntity owner = donoNoMundo();
        // With no owner in the world, any authored damage is refused, and the owner can never hurt
        // their own entity.
        if (owner == null || actor.m_20148_().equals(dono)
                || !ChampionsCombatEligibility.canTarget(actor, owner)
                || !ChampionsInstanceService.canInteract(actor, this)
                || !ChampionsRegionApi.isCombatAllowed(actor, this)) return false;

        // Aliados, proteção não letal, grupo de missão e guarda de duelo/chefe bloqueiam o dano.
        if (actor instanceof LivingEntity living
                && (living.m_7307_(owner)
                    || ChampionsNonlethalDamage.protects(living, owner)
                    || !QuestPartyGuard.canDamage(living, owner)
                    || !ChampionsDuelBossGuard.playerDamageAllowed(living, owner))) return false;
        if (actor instanceof Player attacker) {
            // Friendly relation blocks the hit before the PVP checks.
            if (TargetHelper.getRelation(attacker, owner) == TargetHelper.Relation.FRIENDLY) return false;
            // Jogador contra jogador exige que o atacante possa ferir a vítima e PVP ligado no servidor.
            if (owner instanceof Player victim && (!attacker.m_7099_(victim)
                    || attacker.m_20194_() == null || !attacker.m_20194_().m_129799_())) return false;
        }
        return true;
    }

    /** Dano exato: projétil de ki usa o dano de ki; jogador usa o dano corpo a corpo das stats;
     *  senão, o valor recebido (mínimo 1, zero se não for finito). */
    static BigDecimal danoDe(DamageSource source, float amount) {
        try {
            // Ki projectiles ignore the float amount and use their exact damage, with negatives
            // raised to zero.
            if (source.m_7640_() instanceof AbstractKiProjectile k) return k.getKiDamageExact().max(BigDecimal.ZERO);
            if (source.m_7639_() instanceof Player p) {
                // Missing stats fall back to the float amount below.
                StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
                if (d != null) return d.getMeleeDamageExact().max(BigDecimal.ZERO);
            }
        } catch (RuntimeException ignored) { }
        // Example: 0.3 becomes 1. Infinity becomes zero, which hurtExact then refuses.
        return Float.isFinite(amount) ? BigDecimal.valueOf(Math.max(1F, amount)) : BigDecimal.ZERO;
    }

    @Override public boolean m_142391_() { return false; }

    @Override protected void m_7378_(CompoundTag tag) { }
    @Override protected void m_7380_(CompoundTag tag) { }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Forge spawn packet so the client can create this modded entity.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
