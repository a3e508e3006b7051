package com.dragonminez.champions.fauna.espaco.entidade;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Ponto fraco de uma fauna espacial: uma entidade cúbica presa ao corpo.
 * Ela não se move por conta própria — o corpo a posiciona ({@link FaunaEspacoEntity#posicionarPonto}).
 * O dano recebido aqui é repassado ao corpo.
 */
public class FaunaPontoFraco extends LivingEntity {

    /** Tipo da entidade; preenchido pelo registro. */
    public static volatile Supplier<EntityType<?>> TIPO = null;

    private static final EntityDataAccessor<Integer> CORPO =
            SynchedEntityData.m_135353_(FaunaPontoFraco.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> INDICE =
            SynchedEntityData.m_135353_(FaunaPontoFraco.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> TAMANHO =
            SynchedEntityData.m_135353_(FaunaPontoFraco.class, EntityDataSerializers.f_135029_);

    /**
     * Cache only. corpo() looks the body up again by the synced CORPO id whenever this is null or
     * fails its check, so the side where criar never ran also finds it.
     */
    private FaunaEspacoEntity corpo;

    public FaunaPontoFraco(EntityType<?> tipo, Level nivel) {
        super((EntityType) tipo, nivel);
        this.f_19794_ = true; // sem colisão com blocos
        // Sem gravidade e sem invulnerabilidade própria.
        this.m_20242_(true);
        this.m_20331_(false);
    }

    /** Atributos mínimos do tipo. O ponto não tem HP próprio — o corpo decide. */
    public static AttributeSupplier.Builder atributos() {
        return LivingEntity.m_21183_()
                .m_22268_(Attributes.f_22276_, 20.0D)
                .m_22268_(Attributes.f_22278_, 1.0D);
    }

    /**
     * Cria um ponto preso ao {@code corpo}, já com os dados sincronizados preenchidos.
     *
     * @return o ponto, ou {@code null} fora do servidor ou se o tipo ainda não foi registrado.
     */
    static FaunaPontoFraco criar(FaunaEspacoEntity corpo, int indice, float tamanho) {
        // Read the volatile field once so the null check and get() use the same supplier.
        Supplier<EntityType<?>> t = TIPO;
        // Builds only on a ServerLevel; any other level gives null and nothing is made.
        if (t == null || !(corpo.m_9236_() instanceof ServerLevel)) return null;
        // O tipo pode ainda não estar registrado; a falha fica contida aqui.
        EntityType<?> tipo;
        try {
            tipo = t.get();
        } catch (RuntimeException | LinkageError naoRegistrado) {
            return null;
        }
        if (tipo == null || !(tipo.m_20615_(corpo.m_9236_()) instanceof FaunaPontoFraco p)) return null;

        p.corpo = corpo;
        p.f_19804_.m_135381_(CORPO, corpo.m_19879_());
        p.f_19804_.m_135381_(INDICE, indice);
        // Size is clamped to 2..3; for example 5.0 becomes 3.0 and 0.5 becomes 2.0.
        p.f_19804_.m_135381_(TAMANHO, Math.max(2.0F, Math.min(3.0F, tamanho)));
        // Aplica o tamanho à caixa logo na criação.
        p.m_6210_();

        if (corpo.m_8077_()) {
            // Copia o nome do corpo, sem exibi-lo.
            p.m_6593_(corpo.m_7770_());
            p.m_20340_(false);
        }
        return p;
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // -1 stays until criar writes the body's id. Until then corpo() is null unless the lookup
        // happens to return a FaunaEspacoEntity.
        this.f_19804_.m_135372_(CORPO, -1);
        this.f_19804_.m_135372_(INDICE, 0);
        // 2.5 sits in the middle of the 2..3 range that criar allows.
        this.f_19804_.m_135372_(TAMANHO, 2.5F);
    }

    /** Redimensiona a caixa quando o tamanho sincronizado muda. */
    @Override
    public void m_7350_(EntityDataAccessor<?> chave) {
        super.m_7350_(chave);
        // Only a TAMANHO change resizes; other synced keys leave the box as it is.
        if (TAMANHO.equals(chave)) this.m_6210_();
    }

    /** Índice do ponto dentro do corpo. */
    public int indice() {
        return this.f_19804_.m_135370_(INDICE);
    }

    /** O corpo dono, achado pelo id sincronizado; {@code null} se não estiver carregado. */
    public FaunaEspacoEntity corpo() {
        if (corpo != null && !corpo.m_213877_()) return corpo;
        Entity e = m_9236_().m_6815_(this.f_19804_.m_135370_(CORPO));
        corpo = (e instanceof FaunaEspacoEntity f) ? f : null;
        return corpo;
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        Float t;
        // This can run before the synced data or TAMANHO exist. A null holder or a failed read
        // falls back to the parent's dimensions instead of throwing.
        try {
            t = this.f_19804_ == null ? null : this.f_19804_.m_135370_(TAMANHO);
        } catch (RuntimeException aindaNaoDefinido) {
            t = null;
        }
        // The box is square, with TAMANHO as both width and height, for example 2.5 by 2.5.
        return t == null ? super.m_6972_(pose) : EntityDimensions.m_20395_(t, t);
    }

    /** Ao morrer, o ponto some sem animação de morte. */
    @Override
    protected void m_6153_() {
        if (!this.m_9236_().m_5776_()) this.m_146870_();
    }

    /** Repassa o dano ao corpo, que sabe qual ponto foi atingido. */
    @Override
    public boolean m_6469_(DamageSource fonte, float dano) {
        if (this.m_9236_().m_5776_()) return false;
        // Dano de remoção apaga o ponto direto.
        if (fonte.m_276093_(DamageTypes.f_286979_)) {
            this.m_146870_();
            // Returns false after removing, so the body takes nothing from this source.
            return false;
        }
        FaunaEspacoEntity c = this.corpo();
        // Damage reaches the body only if it is found, passes m_6084_, and the source is not in
        // the ignore list below. The body's answer becomes this method's result.
        if (c != null && c.m_6084_() && !this.m_6673_(fonte)) {
            return c.golpeNoPonto(this, fonte, dano);
        }
        return false;
    }

    /** Fontes de dano que o ponto ignora. */
    @Override
    public boolean m_6673_(DamageSource s) {
        return s.m_276093_(DamageTypes.f_268612_) || s.m_276093_(DamageTypes.f_268613_)
                || s.m_276093_(DamageTypes.f_268671_) || s.m_276093_(DamageTypes.f_268576_)
                || s.m_276093_(DamageTypes.f_268722_) || s.m_269533_(DamageTypeTags.f_268745_)
                || s.m_276093_(DamageTypes.f_268724_) || super.m_6673_(s);
    }

    @Override
    public void m_6667_(DamageSource fonte) {
    }

    @Override
    public boolean m_6087_() {
        FaunaEspacoEntity c = this.corpo();
        return c != null && c.m_6084_();
    }

    public boolean m_6094_() {
        return false;
    }

    protected void m_6138_() {
    }

    public void m_7334_(Entity e) {
    }

    @Override
    public void m_5997_(double x, double y, double z) {
    }

    @Override
    public void m_147240_(double forca, double x, double z) {
    }

    public boolean m_6063_() {
        return false;
    }

    protected boolean m_20073_() {
        return false;
    }

    public boolean m_142391_() {
        return false;
    }

    public boolean m_6072_() {
        return false;
    }

    public boolean m_142535_(float d, float m, DamageSource s) {
        return false;
    }

    protected boolean m_6125_() {
        return false;
    }

    public boolean m_6149_() {
        return false;
    }

    public boolean m_5801_() {
        return false;
    }

    // Só é atacável enquanto o corpo está vivo.
    public boolean m_142066_() {
        FaunaEspacoEntity c = this.corpo();
        return c != null && c.m_6084_();
    }

    // O ponto nunca acumula velocidade; quem o move é o corpo.
    @Override
    public void m_20256_(Vec3 v) {
        super.m_20256_(Vec3.f_82478_);
    }

    public void m_7023_(Vec3 entrada) {
    }

    /**
     * Some se o corpo dono morreu, foi removido ou está em outro mundo. Senão, após o tick padrão,
     * o corpo reposiciona o ponto.
     */
    @Override
    public void m_8119_() {
        FaunaEspacoEntity c = this.corpo();
        // This runs before the parent tick, so an orphaned point is removed without ticking.
        if (!this.m_9236_().m_5776_() && (c == null || !c.m_6084_() || c.m_213877_() || c.m_9236_() != this.m_9236_())) {
            this.m_146870_();
            return;
        }
        super.m_8119_();
        // This runs after the parent tick, so the body's placement wins. c is checked again
        // because the removal above is skipped where m_5776_ is true.
        if (c != null && !c.m_213877_()) c.posicionarPonto(this);
    }
    @Override
    public void m_6453_(double x, double y, double z, float yaw, float pitch, int passos, boolean teleporte) {
        // Com o corpo carregado, a posição vem dele; sem corpo vale a interpolação padrão.
        if (this.corpo() != null) return;
        // Reached only while no body resolves. With a body, incoming positions are dropped,
        // because posicionarPonto places the point.
        super.m_6453_(x, y, z, yaw, pitch, passos, teleporte);
    }

    /**
     * Centraliza a caixa em (x, y, z), guardando a posição anterior como ponto de partida da interpolação.
     */
    void seguir(double x, double y, double z) {
        // The old coordinates are read before moving so the six fields below can all start the
        // interpolation from them.
        double px = this.m_20185_(), py = this.m_20186_(), pz = this.m_20189_();
        // Subtracting half the height centres the box on y; for example, height 2.5 at y=10 puts
        // the base at 8.75.
        this.m_6034_(x, y - this.m_20206_() / 2.0, z);
        this.f_19790_ = px;
        this.f_19854_ = px;
        this.f_19791_ = py;
        this.f_19855_ = py;
        this.f_19792_ = pz;
        this.f_19856_ = pz;
    }

    @Override
    public Iterable<ItemStack> m_6168_() {
        return List.of();
    }

    public ItemStack m_6844_(EquipmentSlot slot) {
        return ItemStack.f_41583_;
    }

    public void m_8061_(EquipmentSlot slot, ItemStack item) {
    }

    @Override
    public HumanoidArm m_5737_() {
        return HumanoidArm.RIGHT;
    }

    protected SoundEvent m_7975_(DamageSource s) {
        return null;
    }

    protected SoundEvent m_5592_() {
        return null;
    }

    // Nada a salvar além do padrão.
    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
    }
}
