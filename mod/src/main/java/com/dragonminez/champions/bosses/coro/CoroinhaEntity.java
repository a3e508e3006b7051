/*
 * A flying henchman whose physical movement is switched off: the travel, move, push and knockback
 * overrides do nothing, and velocity is zeroed after each tick, so only position updates from the
 * network place it. On the client, each incoming position is stamped with the current time and
 * added to the time trail before the default handling runs, and the reported block position is
 * passed through CoroLonge.visivel. On the server, joining the world registers the henchman in
 * VIVAS and leaving removes it and stops its tracking in BossFightService. A synced shout flag
 * chooses between the looping fly and shout animations.
 */
package com.dragonminez.champions.bosses.coro;

import com.dragonminez.champions.bosses.comum.anim.MolaCritica;
import com.dragonminez.champions.bosses.comum.anim.TrilhaTempo;
import com.dragonminez.champions.bosses.coro.cliente.CoroLonge;
import com.dragonminez.champions.bossfight.BossFightService;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * Capanga do Coro: não se move por física; no cliente, as posições recebidas da rede
 * alimentam uma trilha de tempo, e o estado de grito é sincronizado.
 */
public class CoroinhaEntity extends DBSagasEntity {

    /** Está gritando? Sincronizado para o cliente escolher a animação */
    private static final EntityDataAccessor<Boolean> GRITA =
            SynchedEntityData.m_135353_(CoroinhaEntity.class, EntityDataSerializers.f_135035_);

    public static final float LARGURA = 3.4F;
    public static final float ALTURA = 6.5F;

    public static final String VOA = "animation.coroinha.voa";
    public static final String GRITO = "animation.coroinha.grita";
    private static final RawAnimation A_VOA = RawAnimation.begin().thenLoop(VOA);
    private static final RawAnimation A_GRITA = RawAnimation.begin().thenLoop(GRITO);

    /** Capangas vivas no servidor */
    static final Set<CoroinhaEntity> VIVAS = new LinkedHashSet<>();

    long gritaAteMs;
    long ultimoMs;
    int ordem = -1;

    /** Amostras de posição recebidas da rede, no cliente */
    public final TrilhaTempo trilha = new TrilhaTempo();
    /** Mola de giro da capanga */
    public final MolaCritica giro = new MolaCritica();

    @Override
    public BlockPos m_20183_() {
        BlockPos pos = super.m_20183_();
        // Only on the client side is the position passed through CoroLonge.visivel; on the server,
        // or with no level yet, the raw position is returned.
        return m_9236_() != null && m_9236_().m_5776_() ? CoroLonge.visivel(pos) : pos;
    }

    @Override
    public void m_6453_(double x, double y, double z, float yRot, float xRot,
                        int passos, boolean teleporte) {
        if (m_9236_().m_5776_()) {
            // The sample is taken before super so its timestamp matches when the update arrived;
            // nanoTime is divided by 1e9, so 1,500,000,000 ns becomes 1.5 s.
            trilha.amostra(System.nanoTime() / 1.0e9, x, y, z, yRot);
        }
        super.m_6453_(x, y, z, yRot, xRot, passos, teleporte);
    }

    public CoroinhaEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_21557_(true);
        this.m_20242_(true); // sem gravidade
        this.m_21530_();     // sem despawn
        this.f_21364_ = 0;   // sem experiência
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // GRITA starts false, so a new henchman plays the fly loop until gritar(true) is called.
        this.f_19804_.m_135372_(GRITA, false);
    }

    public boolean gritando() {
        return this.f_19804_.m_135370_(GRITA);
    }

    /** Liga ou desliga o grito sincronizado */
    void gritar(boolean grita) {
        // The write is skipped when the flag already holds the requested value.
        if (gritando() != grita) {
            this.f_19804_.m_135381_(GRITA, grita);
        }
    }

    /** O evento de capangas gravado nos dados persistentes */
    public String evento() {
        return getPersistentData().m_128461_("dmz_boss_capanga");
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // The controller picks its animation on every evaluation: the shout loop while the synced
        // flag is true, the fly loop otherwise, with a transition length of 2.
        registrar.add(new AnimationController<>(this, "coroinha", 2,
                state -> state.setAndContinue(gritando() ? A_GRITA : A_VOA)));
    }

    @Override
    public void onAddedToWorld() {
        super.onAddedToWorld();
        if (!this.m_9236_().m_5776_()) {
            // Desliga o ritmo de NPC e registra a capanga entre as vivas
            getPersistentData().m_128379_("ChampionsNpcRhythmOff", true);
            // VIVAS is a LinkedHashSet, so it keeps join order and a repeated add of the same
            // entity leaves a single entry.
            VIVAS.add(this);
        }
    }

    @Override
    public void onRemovedFromWorld() {
        if (!this.m_9236_().m_5776_()) {
            // Removal, like the add, happens only on the server, so client-side instances never
            // enter or leave VIVAS.
            VIVAS.remove(this);
            BossFightService.pararRastreio(this);
        }
        super.onRemovedFromWorld();
    }

    // -----------------------------------------------------------------
    // Corpo físico desligado
    // -----------------------------------------------------------------

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Velocity is cleared after super's tick, so no motion set during the tick carries into
        // the next one.
        this.m_20256_(Vec3.f_82478_);
    }

    /**
     * The empty overrides below drop travel, self-movement, pushing and knockback, leaving network
     * position updates as the only way the entity moves.
     */
    @Override
    public void m_7023_(Vec3 movimento) {
    }

    @Override
    public void m_6478_(MoverType type, Vec3 movimento) {
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    protected void m_6138_() {
    }

    @Override
    public void m_7334_(Entity entity) {
    }

    @Override
    public void m_5997_(double x, double y, double z) {
    }

    @Override
    public void m_147240_(double x, double y, double z) {
    }

    @Override
    public boolean m_6063_() {
        return false;
    }

    @Override
    public boolean m_6785_(double distancia) {
        return false;
    }

    @Override
    public void m_6043_() {
    }

    /** Renderiza até 192 blocos de distância */
    @Override
    public boolean m_6783_(double distancia) {
        // The argument is compared with 192 squared (36864), so it is a squared distance: at 100
        // blocks it is 10000 and the entity renders; at 200 blocks it is 40000 and it does not.
        return distancia < 192.0 * 192.0;
    }

    // -----------------------------------------------------------------
    // Personagem
    // -----------------------------------------------------------------

    @Override
    public String getGeckolibModelName() {
        return "coroinha";
    }
}
