package com.dragonminez.champions.sagarof.figurantes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.registries.ForgeRegistries;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A entidade dos figurantes: invulnerável, sem física nem gravidade, silenciosa, toca um clipe
 * sincronizado com o cliente e não persiste no save. Some sozinha quando a vida em ticks zera ou
 * quando fica tempo demais sem jogador por perto.
 */
public class FiguranteEntity extends Entity implements GeoEntity {

    /**
     * Synced to the client; holds the full clip path, or "" for none.
     */
    private static final EntityDataAccessor<String> CLIPE =
            SynchedEntityData.m_135353_(FiguranteEntity.class, EntityDataSerializers.f_135030_);

    /** Um RawAnimation por caminho de clipe, compartilhado entre todas as instâncias. */
    private static final Map<String, RawAnimation> CRUS = new HashMap<>();

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /** Ticks de vida restantes; decrementa no servidor; a API preenche na criação. */
    private int vida = 1200;
    /** Ticks seguidos sem jogador perto (detecção barata a cada 40 ticks). */
    private int sozinho;

    public FiguranteEntity(EntityType<? extends FiguranteEntity> tipo, Level nivel) {
        super(tipo, nivel);
        this.f_19794_ = true; // noPhysics
        this.m_20242_(true);  // noGravity
        this.m_20331_(true);  // silent
    }

    /** A ficha dona deste tipo — navegando o tipo de volta pra chave, nada é preso por campo. */
    public RofFigurantes.Ficha ficha() {
        var chave = ForgeRegistries.ENTITY_TYPES.getKey(this.m_6095_());
        return chave == null ? null : RofFigurantes.ficha(chave.m_135815_());
    }

    /** O clipe que está tocando (com prefixo de ficha). */
    public String clipe() {
        // An empty synced clip falls back to the ficha's repouso clip.
        String c = this.f_19804_.m_135370_(CLIPE);
        if (!c.isEmpty()) return c;
        var ficha = ficha();
        return ficha == null ? "" : ficha.repouso();
    }

    /** Toca um clipe pelo caminho curto. Devolve false se a ficha não o tem. */
    public boolean tocar(String clipeCurto) {
        var ficha = ficha();
        var caminho = ficha == null ? null : ficha.clipe(clipeCurto);
        // When the short name is unknown, the synced clip stays unchanged.
        if (caminho == null) return false;
        this.f_19804_.m_135381_(CLIPE, caminho);
        return true;
    }

    /** Vida em ticks restantes (0 = some no próximo tick). */
    public int vida() {
        return vida;
    }

    /** Define a vida em ticks restantes (mínimo 1). */
    public void vida(int ticks) {
        // Zero or negative values become 1, so the entity lasts exactly one more tick.
        this.vida = Math.max(1, ticks);
    }

    protected void m_8097_() {
        // Starts empty, which makes clipe() fall back to the repouso clip.
        this.f_19804_.m_135372_(CLIPE, "");
    }

    @Override
    public void m_8119_() {
        // Lifetime and abandonment are counted only on the server.
        if (this.m_9236_().f_46443_) return;
        // Decrement first: a life of 1 is removed on the very next tick.
        if (--vida <= 0) {
            this.m_146870_();
            return;
        }
        // Detecção de abandono barata: a cada 40 ticks procura jogador dentro de raioSemJogador.
        if (this.f_19797_ % 40 != 0) return;
        double raio = com.dragonminez.champions.sagarof.figurantes.FigurantesConfig.atual().raioSemJogador();
        // A null result means no player within raio.
        boolean alguem = this.m_9236_().m_45924_(m_20185_(), m_20186_(), m_20189_(), raio, false) != null;
        // Each check adds 40 ticks; finding any player resets the count.
        sozinho = alguem ? 0 : sozinho + 40;
        // 200 ticks means five checks in a row with nobody near.
        if (sozinho >= 200) { // ~10s sem jogador: some
            this.m_146870_();
        }
    }

    protected void m_7378_(CompoundTag tag) {
        // nada é lido do save
    }

    protected void m_7380_(CompoundTag tag) {
    }

    /**
     * Paired with the empty save read/write: figurantes never survive a reload of the world.
     */
    public boolean m_142391_() {
        return false; // não persiste
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_6097_() {
        return false;
    }

    public boolean m_7313_(Entity outro) {
        return true;
    }

    @Override
    public boolean m_6469_(DamageSource fonte, float quantia) {
        return false; // invulnerável
    }

    @Override
    public boolean m_6673_(DamageSource fonte) {
        return true;
    }

    public boolean m_6128_() {
        return true;
    }

    public boolean m_6090_() {
        return true;
    }

    public boolean m_6051_() {
        return false;
    }

    protected Entity.MovementEmission m_142319_() {
        return Entity.MovementEmission.NONE; // não gera passos nem som de movimento
    }

    public PushReaction m_7752_() {
        return PushReaction.IGNORE;
    }

    /**
     * The Forge spawning packet lets the client build this modded entity type.
     */
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    // ---------- GeckoLib ---------------------------------------------------------------------

    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "clipe", 5, state -> {
            String caminho = clipe();
            if (caminho.isEmpty()) return PlayState.STOP; // sem clipe, nada toca
            // Each path builds its RawAnimation once and reuses it across instances.
            return state.setAndContinue(CRUS.computeIfAbsent(caminho,
                    c -> RawAnimation.begin().then(c, Animation.LoopType.DEFAULT)));
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
