/*
 * Defines a flag world entity that keeps its type, owning side, capturing side, capture percent,
 * radius, ground height and landing tick in seven synced int entries. Its entity type is built and
 * stored in TIPO when the mod bus fires the register event, so tipo() returns null before that. On
 * the client, each tick records when the owning side changes and passes the entity to the
 * TIPO_CLIENTE hook. GeckoLib's controller asks clipe() for a clip name built by BandeirasVisual
 * and either loops it or plays it once and holds it, depending on the name's suffix.
 */
package com.dragonminez.champions.mundo.faccoes;

import com.dragonminez.champions.mundo.nucleo.BandeirasVisual;

import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.registries.RegisterEvent;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/** Objeto de mundo das bandeiras: estado sincronizado com o cliente e animado pelo GeckoLib. */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public class BandeirasObjeto extends Entity implements GeoEntity {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("dragonminez", "bandeiras_objeto");
    /**
     * Written only inside the register callback and read by tipo(). It stays null until
     * registration has run.
     */
    private static volatile EntityType<BandeirasObjeto> TIPO;

    /**
     * Each of the seven int accessors gets its default in the data definition override below.
     * Getters read them back with no other storage.
     */
    private static final EntityDataAccessor<Integer> D_TIPO =
            SynchedEntityData.m_135353_(BandeirasObjeto.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> D_LADO =
            SynchedEntityData.m_135353_(BandeirasObjeto.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> D_CAPT =
            SynchedEntityData.m_135353_(BandeirasObjeto.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> D_PCT =
            SynchedEntityData.m_135353_(BandeirasObjeto.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> D_RAIO =
            SynchedEntityData.m_135353_(BandeirasObjeto.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> D_CHAO =
            SynchedEntityData.m_135353_(BandeirasObjeto.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> D_POUSO =
            SynchedEntityData.m_135353_(BandeirasObjeto.class, EntityDataSerializers.f_135028_);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * A value of -1 means no side has been seen yet, so the first client tick stores the side
     * without counting it as a change.
     */
    private int ladoVisto = -1;
    /**
     * Starting at -1000 makes the elapsed ticks passed to clipe() at least 1000 until a change is
     * seen. For example, at tick 0 the difference is 1000.
     */
    private int trocouEm = -1000;
    /** Gancho do lado do cliente, chamado a cada tick. */
    public static volatile Consumer<BandeirasObjeto> TIPO_CLIENTE;

    public BandeirasObjeto(EntityType<? extends BandeirasObjeto> t, Level level) {
        super(t, level);
        this.f_19794_ = true;
        this.f_19811_ = true;
    }

    @SubscribeEvent
    public static void registrar(RegisterEvent e) {
        e.register(Registries.f_256939_, h -> {
            EntityType<BandeirasObjeto> t = EntityType.Builder.<BandeirasObjeto>m_20704_(BandeirasObjeto::new, MobCategory.MISC)
                    .m_20699_(0.1f, 0.1f).m_20716_().m_20719_().m_20702_(16).m_20717_(1)
                    .m_20712_(ID.toString());
            h.register(ID, t);
            TIPO = t;
        });
    }

    public static EntityType<BandeirasObjeto> tipo() { return TIPO; }

    @Override protected void m_8097_() {
        this.f_19804_.m_135372_(D_TIPO, 0);
        this.f_19804_.m_135372_(D_LADO, 0);
        this.f_19804_.m_135372_(D_CAPT, 0);
        this.f_19804_.m_135372_(D_PCT, 0);
        this.f_19804_.m_135372_(D_RAIO, 0);
        // MIN_VALUE marks the ground as unset, and yChao() then falls back to the entity's current
        // Y.
        this.f_19804_.m_135372_(D_CHAO, Integer.MIN_VALUE);
        // A negative value means not landed yet. Both pousou() and estadoCapsula() test for this.
        this.f_19804_.m_135372_(D_POUSO, -1);
    }

    public void definir(int tipo, int ladoDono, int raio) {
        set(D_TIPO, tipo);
        set(D_LADO, ladoDono);
        set(D_RAIO, raio);
    }

    /**
     * The percent is clamped to 0..100, so 130 is stored as 100 and -5 as 0.
     */
    public void captura(int capturandoLado, int pct) {
        set(D_CAPT, capturandoLado);
        set(D_PCT, Math.max(0, Math.min(100, pct)));
    }

    /** Grava a altura do chão em dezesseis avos de bloco. */
    public void chao(double y) { set(D_CHAO, (int) Math.round(y * 16)); }

    /** Marca o tick em que a cápsula pousou, só na primeira vez. */
    public void pousou() {
        // Only the first call writes, because afterwards the stored tick is no longer negative.
        if (this.f_19804_.m_135370_(D_POUSO) < 0) set(D_POUSO, this.f_19797_);
    }

    private <T> void set(EntityDataAccessor<T> k, T v) {
        // Skips the write when the stored value already equals the new one.
        if (!v.equals(this.f_19804_.m_135370_(k))) this.f_19804_.m_135381_(k, v);
    }

    public int tipoObj() { return this.f_19804_.m_135370_(D_TIPO); }
    public int lado() { return this.f_19804_.m_135370_(D_LADO); }
    public int capturando() { return this.f_19804_.m_135370_(D_CAPT); }
    public int pct() { return this.f_19804_.m_135370_(D_PCT); }
    public int raio() { return this.f_19804_.m_135370_(D_RAIO); }
    public double yChao() {
        int q = this.f_19804_.m_135370_(D_CHAO);
        // Divides the stored sixteenths back out. For example, y 64.53 becomes round(1032.48) =
        // 1032, which reads back as 64.5.
        return q == Integer.MIN_VALUE ? this.m_20186_() : q / 16.0;
    }

    public int estadoCapsula() {
        int pouso = this.f_19804_.m_135370_(D_POUSO);
        // Passes the height above ground and the ticks since landing, floored at 0, or -1 when not
        // landed. For example, landing at tick 40 with the current tick at 55 gives 15.
        return BandeirasVisual.estadoCapsula(this.m_20186_() - yChao(),
                pouso < 0 ? -1 : Math.max(0, this.f_19797_ - pouso));
    }

    @Override public void m_8119_() {
        super.m_8119_();
        // Side-change tracking and the hook run only on the client level.
        if (this.m_9236_().f_46443_) {
            int l = lado();
            // A change is recorded only after a side was seen before, so the initial value never
            // counts as a swap.
            if (ladoVisto >= 0 && l != ladoVisto) trocouEm = this.f_19797_;
            ladoVisto = l;
            // A null hook is skipped.
            if (TIPO_CLIENTE != null) TIPO_CLIENTE.accept(this);
        }
    }

    /** Clipe de animação do estado atual. */
    public String clipe() {
        // The second argument is ticks since the last owning-side change, or at least 1000 if none
        // has happened.
        return BandeirasVisual.clipe(tipoObj(), this.f_19797_ - trocouEm, capturando(), pct(), estadoCapsula());
    }

    @Override public void registerControllers(AnimatableManager.ControllerRegistrar registrador) {
        // The 4 is GeckoLib's transition time in ticks between clips. The clip is recomputed on
        // every controller call.
        registrador.add(new AnimationController<>(this, "v1", 4, estado -> {
            String clip = clipe();
            // Ciclos (.idle/.captura/.queda) repetem em loop; os demais tocam uma vez e seguram o fim.
            boolean laco = clip.endsWith(".idle") || clip.endsWith(".captura") || clip.endsWith(".queda");
            return estado.setAndContinue(laco
                    ? RawAnimation.begin().thenLoop(clip)
                    : RawAnimation.begin().thenPlayAndHold(clip));
        }));
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    /**
     * Both tag hooks are empty, so none of the synced values are written to or read from the
     * compound tag.
     */
    @Override protected void m_7378_(CompoundTag nbt) {}
    @Override protected void m_7380_(CompoundTag nbt) {}
    @Override public boolean m_142391_() { return false; }
    @Override public boolean m_6087_() { return false; }
    @Override public boolean m_6094_() { return false; }
    @Override public boolean m_6783_(double distancia) {
        // O tipo 0 é visto de longe; os demais só de perto.
        double r = tipoObj() == 0 ? 256 : 128;
        // The argument is compared with r squared. Type 0 passes under 65536, and other types pass
        // under 16384.
        return distancia < r * r;
    }

    @Override public Packet<ClientGamePacketListener> m_5654_() {
        // The spawn packet comes from Forge's NetworkHooks for this entity.
        return net.minecraftforge.network.NetworkHooks.getEntitySpawningPacket(this);
    }
}
