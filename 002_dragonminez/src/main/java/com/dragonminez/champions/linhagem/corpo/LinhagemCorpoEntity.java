package com.dragonminez.champions.linhagem.corpo;

import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.math.BigDecimal;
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/**
 * Corpo de mecânica genérico das linhagens: um projétil parametrizado por dados
 * (cor, forma, escala, vida, modo de movimento) e por callbacks que a habilidade declara.
 *
 * <p>Máquina de estados mínima ({@link Modo}): a habilidade descreve um destino
 * (rolar até um ponto) ou um alvo (seguir uma entidade), e {@link #aoChegar}
 * dispara quando o destino é alcançado.
 */
public class LinhagemCorpoEntity extends Entity {

    public static final int FORMA_BOLHA = 0;
    public static final int FORMA_OVO = 1;

    public enum Modo { PARADO, ROLAR, SEGUIR }

    /**
     * These values are synced to clients through entity data. vida itself stays a server field,
     * and clients only see VIDA_FRACAO.
     */
    private static final EntityDataAccessor<Integer> COR =
            SynchedEntityData.m_135353_(LinhagemCorpoEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> FORMA =
            SynchedEntityData.m_135353_(LinhagemCorpoEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> ESCALA =
            SynchedEntityData.m_135353_(LinhagemCorpoEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> VIDA_FRACAO =
            SynchedEntityData.m_135353_(LinhagemCorpoEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<String> TIPO =
            SynchedEntityData.m_135353_(LinhagemCorpoEntity.class, EntityDataSerializers.f_135030_);

    private UUID dono;
    private BigDecimal vida = BigDecimal.ZERO;
    private BigDecimal vidaMax = BigDecimal.ZERO;
    private int vidaUtil = 200;
    /**
     * Starting at -100 means the 4-tick hit cooldown never blocks the first hit.
     */
    private int ultimoGolpe = -100;
    private Modo modo = Modo.PARADO;
    private Vec3 destino;
    private UUID seguido;
    /** Entidade que atrai o corpo quando dentro de {@link #imaRaio}. */
    private UUID imaAlvo;
    private double velocidade = 0.2;
    private double imaRaio;
    private double imaVelocidade;
    /** &lt;= 0 desliga o toque. */
    private double toqueRaio;
    private boolean gravidade = true;
    private boolean chegou;
    private boolean exigeDono = true;
    private BiPredicate<LinhagemCorpoEntity, LivingEntity> aoTocar;
    private BiConsumer<LinhagemCorpoEntity, LivingEntity> aoMorrer;
    private Consumer<LinhagemCorpoEntity> aoExpirar;
    private Consumer<LinhagemCorpoEntity> aoChegar;
    private Consumer<LinhagemCorpoEntity> aoTique;

    public LinhagemCorpoEntity(EntityType<? extends LinhagemCorpoEntity> tipo, Level level) {
        super(tipo, level);
    }

    /** Cria um corpo no ponto; o chamador configura (cor/forma/modo/callbacks) e solta com {@link #soltar}. */
    public static LinhagemCorpoEntity novo(ServerLevel level, Vec3 pos, LivingEntity dono, String tipo) {
        LinhagemCorpoEntity c = new LinhagemCorpoEntity(LinhagemCorpos.tipo(), level);
        c.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        c.dono = dono == null ? null : dono.m_20148_();
        // A null tipo is stored as "", so tipo() does not return null.
        c.f_19804_.m_135381_(TIPO, tipo == null ? "" : tipo);
        return c;
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(COR, 0xFFFFFF);
        this.f_19804_.m_135372_(FORMA, FORMA_BOLHA);
        this.f_19804_.m_135372_(ESCALA, 0.6f);
        this.f_19804_.m_135372_(VIDA_FRACAO, 1f);
        this.f_19804_.m_135372_(TIPO, "");
    }

    // ---- construção fluente ------------------------------------------------

    public LinhagemCorpoEntity cor(int rgb) { this.f_19804_.m_135381_(COR, rgb & 0xFFFFFF); return this; }

    public LinhagemCorpoEntity forma(int forma) { this.f_19804_.m_135381_(FORMA, forma); return this; }

    public LinhagemCorpoEntity escala(float e) {
        this.f_19804_.m_135381_(ESCALA, Math.max(0.1f, Math.min(4f, e)));
        return this;
    }

    /** Vida do corpo (pode ser astronômica); zero = projétil intangível. */
    public LinhagemCorpoEntity vida(BigDecimal v) {
        // Negative values become zero. vidaMax is reset too, so a later call sets a new full-life
        // reference.
        this.vida = v == null ? BigDecimal.ZERO : v.max(BigDecimal.ZERO);
        this.vidaMax = this.vida;
        return this;
    }

    public LinhagemCorpoEntity vidaUtil(int ticks) { this.vidaUtil = Math.max(1, ticks); return this; }

    public LinhagemCorpoEntity gravidade(boolean g) { this.gravidade = g; return this; }

    /** Corpo sem dono: não some sozinho quando o lançador sai do mundo. */
    public LinhagemCorpoEntity semDono() { this.exigeDono = false; return this; }

    public LinhagemCorpoEntity parado() { this.modo = Modo.PARADO; return this; }

    /** Rola até o ponto e avisa em {@link #aoChegar}. */
    public LinhagemCorpoEntity rolarAte(Vec3 ponto, double vel) {
        // Clearing chegou lets aoChegar fire again for the new destination.
        this.modo = Modo.ROLAR; this.destino = ponto; this.velocidade = vel; this.chegou = false;
        return this;
    }

    public LinhagemCorpoEntity seguir(Entity e, double vel) {
        this.modo = Modo.SEGUIR; this.seguido = e == null ? null : e.m_20148_(); this.velocidade = vel; this.chegou = false;
        return this;
    }

    /** Imã: dentro de {@code raio} do alvo, o corpo vai até ele a {@code vel}, acima do modo atual. */
    public LinhagemCorpoEntity ima(Entity alvo, double raio, double vel) {
        this.imaAlvo = alvo == null ? null : alvo.m_20148_(); this.imaRaio = raio; this.imaVelocidade = vel;
        return this;
    }

    /** Toque em entidade viva a {@code raio} chama {@code f}; o corpo some se devolve true. */
    public LinhagemCorpoEntity toque(double raio, BiPredicate<LinhagemCorpoEntity, LivingEntity> f) {
        this.toqueRaio = raio; this.aoTocar = f;
        return this;
    }

    /** Morte do corpo pela vida zerada; recebe quem golpeou (ou null). */
    public LinhagemCorpoEntity aoMorrer(BiConsumer<LinhagemCorpoEntity, LivingEntity> f) { this.aoMorrer = f; return this; }

    /** Chamado ao fim da vida útil. */
    public LinhagemCorpoEntity aoExpirar(Consumer<LinhagemCorpoEntity> f) { this.aoExpirar = f; return this; }

    public LinhagemCorpoEntity aoChegar(Consumer<LinhagemCorpoEntity> f) { this.aoChegar = f; return this; }

    /** Chamado a cada tique do corpo no servidor. */
    public LinhagemCorpoEntity aoTique(Consumer<LinhagemCorpoEntity> f) { this.aoTique = f; return this; }

    /** Adiciona o corpo ao mundo (só no servidor). */
    public LinhagemCorpoEntity soltar() {
        if (!this.m_9236_().m_5776_()) this.m_9236_().m_7967_(this);
        return this;
    }

    // ---- leitura -----------------------------------------------------------

    public int cor() { return this.f_19804_.m_135370_(COR); }

    public int forma() { return this.f_19804_.m_135370_(FORMA); }

    public float escala() { return this.f_19804_.m_135370_(ESCALA); }

    public float vidaFracao() { return this.f_19804_.m_135370_(VIDA_FRACAO); }

    /** Tipo que gerou o corpo. */
    public String tipo() { return this.f_19804_.m_135370_(TIPO); }

    public UUID dono() { return this.dono; }

    public BigDecimal vidaAtual() { return this.vida; }

    public boolean atacavel() { return this.vidaMax.signum() > 0; }

    /** Conjurador vivo no mundo (null quando saiu/morreu). */
    public LivingEntity donoNoMundo() {
        return this.dono != null && this.m_9236_() instanceof ServerLevel s
                && s.m_8791_(this.dono) instanceof LivingEntity le && le.m_6084_() ? le : null;
    }

    /** Remove o corpo do mundo sem disparar callbacks. */
    public void sumir() { this.m_146870_(); }

    // ---- tique -------------------------------------------------------------

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().m_5776_()) return;
        // A corpo that needs an owner is removed here as soon as the owner is gone, without
        // calling aoExpirar.
        if (this.exigeDono && this.donoNoMundo() == null) { this.m_146870_(); return; }
        // Expiry is checked before aoTique, so the last tick runs aoExpirar instead. A throwing
        // callback still ends in removal.
        if (this.f_19797_ >= this.vidaUtil) {
            if (this.aoExpirar != null) {
                try { this.aoExpirar.accept(this); } catch (RuntimeException ignored) {}
            }
            this.m_146870_();
            return;
        }
        if (this.aoTique != null) {
            try { this.aoTique.accept(this); } catch (RuntimeException ignored) {}
        }
        if (this.m_213877_()) return; // o callback do tique pode ter removido o corpo
        this.mover();
        // Touch is tested only on even ticks. There is no per-entity cooldown and no owner filter,
        // so the owner can be touched too. The same entity is passed again every two ticks until
        // aoTocar returns true.
        if (this.toqueRaio > 0 && this.aoTocar != null && this.f_19797_ % 2 == 0) {
            for (LivingEntity e : this.m_9236_().m_6443_(LivingEntity.class,
                    this.m_20191_().m_82400_(this.toqueRaio),
                    e1 -> e1.m_6084_() && !e1.m_5833_())) {
                boolean some;
                try {
                    some = this.aoTocar.test(this, e);
                } catch (RuntimeException falha) {
                    some = false; // callback com falha conta como toque não consumido
                }
                if (some) { this.m_146870_(); return; }
            }
        }
    }

    /** Movimento: o imã tem prioridade; depois o destino (ROLAR) ou a entidade seguida (SEGUIR). */
    private void mover() {
        Vec3 alvo = null;
        double vel = this.velocidade;
        ServerLevel s = this.m_9236_() instanceof ServerLevel sl ? sl : null;
        Entity im = s == null || this.imaAlvo == null ? null : s.m_8791_(this.imaAlvo);
        Entity seg = s == null || this.seguido == null ? null : s.m_8791_(this.seguido);
        // The ima target wins whenever it is alive and within imaRaio, and it uses imaVelocidade
        // in place of velocidade.
        if (im != null && im.m_6084_() && im.m_20270_(this) <= this.imaRaio) {
            alvo = im.m_20182_();
            vel = this.imaVelocidade;
        } else if (this.modo == Modo.ROLAR && this.destino != null) {
            alvo = this.destino;
        } else if (this.modo == Modo.SEGUIR && seg != null && seg.m_6084_()) {
            alvo = seg.m_20182_();
        }
        Vec3 dm = this.m_20184_();
        if (alvo != null) {
            Vec3 d = alvo.m_82546_(this.m_20182_());
            double dist = d.m_82553_();
            // Arrival is measured against whichever target was picked, ima included. In ROLAR or
            // SEGUIR mode this fires aoChegar once until chegou is cleared again.
            if (dist < 0.6) {
                if (!this.chegou && this.modo != Modo.PARADO) {
                    this.chegou = true;
                    if (this.aoChegar != null) {
                        try { this.aoChegar.accept(this); } catch (RuntimeException ignored) {}
                    }
                }
                // Near the target, horizontal speed halves each tick and vertical motion is left
                // alone.
                dm = new Vec3(dm.f_82479_ * 0.5, dm.f_82480_, dm.f_82481_ * 0.5);
            } else {
                // The step length is min(vel, dist), so the corpo never overshoots the target.
                Vec3 passo = d.m_82490_(Math.min(vel, dist) / dist);
                // With gravity on, vertical motion keeps its own value and does not steer toward
                // the target.
                dm = new Vec3(passo.f_82479_, this.gravidade ? dm.f_82480_ : passo.f_82480_, passo.f_82481_);
            }
        } else {
            // With no target, horizontal speed decays to 80% each tick.
            dm = new Vec3(dm.f_82479_ * 0.8, dm.f_82480_, dm.f_82481_ * 0.8);
        }
        // In the air, gravity adds -0.04 per tick. On the ground, downward speed is clipped to
        // zero.
        if (this.gravidade && !this.m_20096_()) {
            dm = dm.m_82520_(0, -0.04, 0);
        } else if (this.gravidade) {
            dm = new Vec3(dm.f_82479_, Math.max(0.0, dm.f_82480_), dm.f_82481_);
        }
        this.m_20256_(dm);
        this.m_6478_(MoverType.SELF, dm);
    }

    // ---- dano --------------------------------------------------------------

    @Override
    public boolean m_6087_() { return this.atacavel() && !this.m_213877_(); }

    /**
     * Both of these report true only while vidaMax is positive. A zero-life corpo cannot be
     * targeted or hit.
     */
    @Override
    public boolean m_6097_() { return this.atacavel(); }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (this.m_9236_().m_5776_() || !this.atacavel() || this.m_213877_()) return false;
        if (this.m_6673_(source)) return false;
        // Hits within 4 ticks of the last accepted hit are ignored. Rejected hits do not restart
        // this window.
        if (this.f_19797_ - this.ultimoGolpe < 4) return false;
        Entity atk = source.m_7639_();
        // The owner's hits return before ultimoGolpe is set, so they also leave the cooldown
        // untouched.
        if (atk != null && atk.m_20148_().equals(this.dono)) return false; // o dono não fere o próprio corpo
        this.ultimoGolpe = this.f_19797_;
        BigDecimal dano = danoDe(source, amount);
        this.vida = this.vida.subtract(dano).max(BigDecimal.ZERO);
        // Six decimal places are kept. For example, 250 left of 1000 syncs as 0.25, and 0 when
        // vidaMax is zero.
        this.f_19804_.m_135381_(VIDA_FRACAO, this.vidaMax.signum() > 0
                ? this.vida.divide(this.vidaMax, 6, RoundingMode.HALF_EVEN).floatValue() : 0f);
        // The corpo is removed right after aoMorrer, and the removed check above blocks any
        // further hit, so aoMorrer fires once.
        if (this.vida.signum() <= 0) {
            if (this.aoMorrer != null) {
                try { this.aoMorrer.accept(this, atk instanceof LivingEntity le ? le : null); } catch (RuntimeException ignored) {}
            }
            this.m_146870_();
        }
        return true;
    }

    /**
     * Dano de um golpe no corpo: o dano de ki do projétil, o dano corpo a corpo exato
     * do jogador atacante ou, na falta deles, o valor bruto; sempre no mínimo 1.
     */
    static BigDecimal danoDe(DamageSource source, float amount) {
        try {
            // Order of sources: ki projectile, then the attacking player's melee stat. Any
            // RuntimeException falls back to the raw amount.
            if (source.m_7640_() instanceof AbstractKiProjectile k) {
                return BigDecimal.valueOf(Math.max(1f, k.getKiDamage()));
            }
            if (source.m_7639_() instanceof Player p) {
                StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
                if (d != null) return d.getMeleeDamageExact().max(BigDecimal.ONE);
            }
        } catch (RuntimeException ignored) {}
        // A NaN or infinite amount counts as 1. The minimum of 1 means every accepted hit lowers
        // vida.
        return BigDecimal.valueOf(Math.max(1f, Float.isFinite(amount) ? amount : 1f));
    }

    @Override
    public boolean m_142391_() { return false; }

    /**
     * Both tag methods are empty, so none of this corpo's fields or callbacks are written to or
     * read from the tag.
     */
    @Override
    protected void m_7378_(CompoundTag tag) {}

    @Override
    protected void m_7380_(CompoundTag tag) {}

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Uses Forge's spawning packet so clients can create this entity type.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
