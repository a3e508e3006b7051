/*
 * Floating target that glides from one point to another over a set number of ticks and reports its
 * own death to TmServico. Its type, colour and scale are kept in synced entity data so both sides
 * can read them. The session UUID and the path are plain fields filled by configurar, and the
 * glide only runs once configurar has supplied both end points. On the server, each tick moves it
 * along an eased curve, clears its velocity and, every 20 ticks, asks TmServico.alvoValido whether
 * it should still exist.
 */
package com.dragonminez.champions.treinamentomental.comum.entidade;

import com.dragonminez.champions.treinamentomental.servidor.TmServico;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class AlvoMentalEntity extends LivingEntity {

    /**
     * TIPO, COR and ESCALA are synced entity data keys, registered once for the class and given
     * their defaults in m_8097_.
     */
    private static final EntityDataAccessor<String> TIPO =
        SynchedEntityData.m_135353_(AlvoMentalEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Integer> COR =
        SynchedEntityData.m_135353_(AlvoMentalEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> ESCALA =
        SynchedEntityData.m_135353_(AlvoMentalEntity.class, EntityDataSerializers.f_135029_);

    private UUID sessao;
    private Vec3 de;
    private Vec3 ate;
    /**
     * Length of the glide in ticks. configurar keeps it at least 1 so the division in the tick
     * never divides by zero.
     */
    private int subida = 1;
    /**
     * Guards the death handler so TmServico.alvoDestruido runs at most once for each entity.
     */
    private boolean destruido;

    public AlvoMentalEntity(EntityType<? extends AlvoMentalEntity> tipo, Level level) {
        super(tipo, level);
        this.m_20242_(true);
    }

    public static AttributeSupplier.Builder atributos() {
        return LivingEntity.m_21183_()
            .m_22268_(Attributes.f_22276_, 20.0)
            .m_22268_(Attributes.f_22278_, 1.0);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(TIPO, "bola_poder");
        this.f_19804_.m_135372_(COR, 0xFFFFFF);
        this.f_19804_.m_135372_(ESCALA, 1.0F);
    }

    public AlvoMentalEntity configurar(UUID sessao, String tipo, int cor, float escala,
                                       Vec3 de, Vec3 ate, int subidaTicks) {
        this.sessao = sessao;
        this.f_19804_.m_135381_(TIPO, tipo == null ? "" : tipo);
        // Only the low 24 RGB bits are kept, so 0xFF112233 becomes 0x112233.
        this.f_19804_.m_135381_(COR, cor & 0xFFFFFF);
        this.f_19804_.m_135381_(ESCALA, escala);
        this.de = de;
        this.ate = ate;
        this.subida = Math.max(1, subidaTicks);
        this.m_6034_(de.f_82479_, de.f_82480_, de.f_82481_);
        // The session UUID is also written to the Forge persistent data tag under a fixed key, so
        // code holding only the entity can read it.
        this.getPersistentData().m_128362_("DmzTreinoMentalSessao", sessao);
        return this;
    }

    public String tipo() {
        return this.f_19804_.m_135370_(TIPO);
    }

    public int cor() {
        return this.f_19804_.m_135370_(COR);
    }

    public float escala() {
        return this.f_19804_.m_135370_(ESCALA);
    }

    public UUID sessao() {
        return this.sessao;
    }

    public boolean destruido() {
        return this.destruido;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().m_5776_()) return;

        if (this.de != null && this.ate != null) {
            // t is the share of the glide already done, capped at 1 so the entity comes to rest at
            // ate. With subida 40, tick 10 gives t = 0.25 and tick 50 gives 1.
            double t = Math.min(1.0, this.f_19797_ / (double) this.subida);
            // Smoothstep easing: t 0.25 gives s 0.15625 and t 0.5 gives 0.5, so the motion starts
            // and ends slowly.
            double s = t * t * (3.0 - 2.0 * t);
            Vec3 p = this.de.m_165921_(this.ate, s);
            this.m_6034_(p.f_82479_, p.f_82480_, p.f_82481_);
        }
        // Velocity is zeroed every tick so only the interpolated position moves the entity.
        this.m_20256_(Vec3.f_82478_);

        // Validity is polled every 20 ticks rather than every tick, and a false answer discards
        // the entity.
        if (this.f_19797_ % 20 == 0 && !TmServico.alvoValido(this)) {
            this.m_146870_();
        }
    }

    @Override
    public void m_6667_(DamageSource fonte) {
        if (this.m_9236_().m_5776_()) return;
        // On the client this returns before any of this runs. On the server, repeated calls still
        // reset health and discard the entity but report only once.
        if (!this.destruido) {
            this.destruido = true;
            TmServico.alvoDestruido(this, fonte);
        }
        this.m_21153_(1.0F);
        this.m_146870_();
    }

    public boolean m_6094_() { return false; }
    protected void m_7324_(Entity outro) {}
    @Override public boolean m_6087_() { return !this.m_213877_(); }
    @Override public boolean m_6097_() { return true; }
    public boolean m_142066_() { return true; }
    public boolean m_142391_() { return false; }
    public boolean m_5801_() { return false; }
    public boolean m_142535_(float distancia, float multiplicador, DamageSource fonte) { return false; }

    @Override
    public Iterable<ItemStack> m_6168_() {
        return List.of();
    }

    public ItemStack m_6844_(EquipmentSlot slot) { return ItemStack.f_41583_; }
    public void m_8061_(EquipmentSlot slot, ItemStack item) {}
    @Override public HumanoidArm m_5737_() { return HumanoidArm.RIGHT; }
    /**
     * Nothing is written or read here, so sessao, de, ate, subida and destruido are never put into
     * the save tag.
     */
    public void m_7380_(CompoundTag tag) {}
    public void m_7378_(CompoundTag tag) {}
}
