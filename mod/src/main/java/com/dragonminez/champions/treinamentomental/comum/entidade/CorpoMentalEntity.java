/*
 * Body entity for a mental-training session that stays fixed at one spot and hands hits to
 * TmServico. configurar sets its owner, name, appearance, aura colour and anchor. Server code then
 * pushes state, focus, pulse, event, life percentage and form into synced entity data, and clients
 * read these back through the matching getters. Damage is first filtered by ignora and, if not
 * ignored, passed to TmServico.corpoAtingido, whose answer is returned. The death handler refills
 * health instead of running the inherited one. Each server tick pins the entity to its anchor,
 * clears its velocity and, every 20 ticks, asks TmServico.corpoValido whether to discard it.
 */
package com.dragonminez.champions.treinamentomental.comum.entidade;

import com.dragonminez.champions.treinamentomental.comum.TmReacaoCorpo;
import com.dragonminez.champions.treinamentomental.servidor.TmServico;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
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

public class CorpoMentalEntity extends LivingEntity {

    /**
     * Values for ESTADO, written through definirEstado. FORMANDO is the default set in m_8097_.
     */
    public static final byte FORMANDO = 0;
    public static final byte MEDITANDO = 1;
    public static final byte ABALADO = 2;
    public static final byte DESPERTANDO = 3;

    /**
     * All of these keys are synced. Their defaults include FOCO 30.0 and VIDA 100.
     */
    private static final EntityDataAccessor<Optional<UUID>> DONO =
        SynchedEntityData.m_135353_(CorpoMentalEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<String> NOME =
        SynchedEntityData.m_135353_(CorpoMentalEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<CompoundTag> APARENCIA =
        SynchedEntityData.m_135353_(CorpoMentalEntity.class, EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<Integer> COR =
        SynchedEntityData.m_135353_(CorpoMentalEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Byte> ESTADO =
        SynchedEntityData.m_135353_(CorpoMentalEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Float> FOCO =
        SynchedEntityData.m_135353_(CorpoMentalEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> PULSO =
        SynchedEntityData.m_135353_(CorpoMentalEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> EVENTO =
        SynchedEntityData.m_135353_(CorpoMentalEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Byte> VIDA =
        SynchedEntityData.m_135353_(CorpoMentalEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<String> FORMA =
        SynchedEntityData.m_135353_(CorpoMentalEntity.class, EntityDataSerializers.f_135030_);

    /**
     * Anchor position set by configurar. The tick snaps the entity back to it whenever it drifts.
     */
    private Vec3 lugar;
    /**
     * Plain field, not synced, so it is true only on the side where marcarEnsaio was called.
     */
    private boolean ensaio;

    public CorpoMentalEntity(EntityType<? extends CorpoMentalEntity> tipo, Level level) {
        super(tipo, level);
        this.m_20242_(true);
        this.m_20331_(false);
        this.f_19794_ = false;
    }

    public static AttributeSupplier.Builder atributos() {
        return LivingEntity.m_21183_()
            .m_22268_(Attributes.f_22276_, 20.0)
            .m_22268_(Attributes.f_22278_, 1.0);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DONO, Optional.empty());
        this.f_19804_.m_135372_(NOME, "");
        this.f_19804_.m_135372_(APARENCIA, new CompoundTag());
        this.f_19804_.m_135372_(COR, 0xFFFFFF);
        this.f_19804_.m_135372_(ESTADO, FORMANDO);
        this.f_19804_.m_135372_(FOCO, 30.0F);
        this.f_19804_.m_135372_(PULSO, 0);
        this.f_19804_.m_135372_(EVENTO, 0);
        this.f_19804_.m_135372_(VIDA, (byte) 100);
        this.f_19804_.m_135372_(FORMA, "");
    }

    public CorpoMentalEntity configurar(UUID dono, String nome, CompoundTag aparencia, int corAura,
                                         Vec3 pos, float yaw) {
        // DONO uses an Optional UUID serializer, so a null owner is stored as empty and dono()
        // turns it back into null.
        this.f_19804_.m_135381_(DONO, Optional.ofNullable(dono));
        this.f_19804_.m_135381_(NOME, nome == null ? "" : nome);
        this.f_19804_.m_135381_(APARENCIA, aparencia == null ? new CompoundTag() : aparencia);
        // Only the low 24 RGB bits are kept, so 0xFF00AAFF becomes 0x00AAFF.
        this.f_19804_.m_135381_(COR, corAura & 0xFFFFFF);
        this.lugar = pos;
        this.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, yaw, 0.0F);
        this.m_5618_(yaw);
        this.m_5616_(yaw);
        // The same name, with null turned into the empty string, also becomes a text component
        // passed to m_6593_.
        this.m_6593_(Component.m_237113_(nome == null ? "" : nome));
        return this;
    }

    public void definirEstado(byte estado) {
        this.f_19804_.m_135381_(ESTADO, estado);
    }

    public void definirFoco(float foco) {
        // Changes under 0.5 are dropped. With 30.0 stored, 30.3 is ignored and 30.6 is written, so
        // the synced value can trail the latest one by less than 0.5.
        if (Math.abs(this.f_19804_.m_135370_(FOCO) - foco) >= 0.5F) {
            this.f_19804_.m_135381_(FOCO, foco);
        }
    }

    public void pulsar() {
        // Works as a counter: readers can tell each call from a change in value. Java int
        // arithmetic wraps it past Integer.MAX_VALUE.
        this.f_19804_.m_135381_(PULSO, this.f_19804_.m_135370_(PULSO) + 1);
    }

    public void evento(byte tipo) {
        // The new value depends on both the previous EVENTO value and tipo, as worked out by
        // TmReacaoCorpo.proximo.
        this.f_19804_.m_135381_(EVENTO, TmReacaoCorpo.proximo(this.f_19804_.m_135370_(EVENTO), tipo));
    }

    public void definirVida(int pct) {
        // Clamped to 0 to 100 before the cast, so 150 becomes 100 and -5 becomes 0. Every result
        // fits in a byte without wrapping.
        this.f_19804_.m_135381_(VIDA, (byte) Math.max(0, Math.min(100, pct)));
    }

    public void definirForma(String forma) {
        this.f_19804_.m_135381_(FORMA, forma == null ? "" : forma);
    }

    public void marcarEnsaio() {
        this.ensaio = true;
    }

    public boolean ensaio() {
        return this.ensaio;
    }

    public UUID dono() {
        return this.f_19804_.m_135370_(DONO).orElse(null);
    }

    public String nome() {
        return this.f_19804_.m_135370_(NOME);
    }

    public CompoundTag aparencia() {
        return this.f_19804_.m_135370_(APARENCIA);
    }

    public int corAura() {
        return this.f_19804_.m_135370_(COR);
    }

    public byte estado() {
        return this.f_19804_.m_135370_(ESTADO);
    }

    public float foco() {
        return this.f_19804_.m_135370_(FOCO);
    }

    public int pulso() {
        return this.f_19804_.m_135370_(PULSO);
    }

    public int evento() {
        return this.f_19804_.m_135370_(EVENTO);
    }

    public int vida() {
        return this.f_19804_.m_135370_(VIDA);
    }

    public String forma() {
        return this.f_19804_.m_135370_(FORMA);
    }

    @Override
    public boolean m_6469_(DamageSource fonte, float quanto) {
        // On the client the hit is always refused.
        if (this.m_9236_().m_5776_()) return false;
        if (ignora(fonte)) return false;
        // super is never called, so this method does not lower health itself. Whether the hit
        // counts is left entirely to TmServico.corpoAtingido.
        return TmServico.corpoAtingido(this, fonte, quanto);
    }

    /**
     * Returns true for a null source, for eleven listed damage types, for one damage type tag, and
     * for sources whose m_7639_ is null unless they carry a second tag.
     */
    public static boolean ignora(DamageSource fonte) {
        if (fonte == null) return true;
        return fonte.m_276093_(DamageTypes.f_268671_)
            || fonte.m_276093_(DamageTypes.f_268612_)
            || fonte.m_276093_(DamageTypes.f_268722_)
            || fonte.m_276093_(DamageTypes.f_268585_)
            || fonte.m_276093_(DamageTypes.f_268469_)
            || fonte.m_276093_(DamageTypes.f_268441_)
            || fonte.m_276093_(DamageTypes.f_268724_)
            || fonte.m_269533_(DamageTypeTags.f_268745_)
            || fonte.m_276093_(DamageTypes.f_268444_)
            || fonte.m_276093_(DamageTypes.f_268613_)
            || fonte.m_276093_(DamageTypes.f_268576_)
            || fonte.m_276093_(DamageTypes.f_268752_)
            || fonte.m_7639_() == null && !fonte.m_269533_(DamageTypeTags.f_268415_);
    }

    @Override
    public void m_6667_(DamageSource fonte) {
        // Replaces the inherited death handling: health is refilled to the m_21233_ value and
        // nothing else happens.
        this.m_21153_(this.m_21233_());
    }

    public boolean m_6094_() { return false; }
    protected void m_7324_(Entity outro) {}
    @Override public boolean m_6087_() { return !this.m_213877_(); }
    @Override public boolean m_6097_() { return true; }
    public boolean m_142391_() { return false; }
    public boolean m_142066_() { return true; }
    public boolean m_5801_() { return false; }
    public boolean m_142535_(float distancia, float multiplicador, DamageSource fonte) { return false; }
    public boolean m_6051_() { return false; }

    public boolean m_6052_() {
        return true;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().m_5776_()) return;

        // 0.0025 is a squared distance, so the limit is 0.05. An offset of 0.04 gives 0.0016 and
        // is left alone, while 0.06 gives 0.0036 and snaps back.
        if (this.lugar != null && this.m_20182_().m_82557_(this.lugar) > 0.0025) {
            this.m_6034_(this.lugar.f_82479_, this.lugar.f_82480_, this.lugar.f_82481_);
        }
        this.m_20256_(Vec3.f_82478_);

        // Validity is polled every 20 ticks, and a false answer from TmServico.corpoValido
        // discards the body.
        if (this.f_19797_ % 20 == 0 && !TmServico.corpoValido(this)) this.m_146870_();
    }

    @Override
    public Iterable<ItemStack> m_6168_() {
        return List.of();
    }

    public ItemStack m_6844_(EquipmentSlot slot) { return ItemStack.f_41583_; }
    public void m_8061_(EquipmentSlot slot, ItemStack item) {}
    @Override public HumanoidArm m_5737_() { return HumanoidArm.RIGHT; }
    /**
     * Nothing is written or read here, so lugar, ensaio and the synced values are not kept in the
     * save tag.
     */
    public void m_7380_(CompoundTag tag) {}
    public void m_7378_(CompoundTag tag) {}
}
