/*
 * A sagas entity for the executor boss, drawn at ESCALA size, with three hitbox parts and a synced
 * POSE string. pose() encodes a sequence number, state and start time with ExecutorCoreo. When
 * POSE changes and m_9236_().m_5776_() holds, the new text goes to the ExecutorCorpoCliente for
 * this entity; incoming positions go there too under that condition. That object keeps its data in
 * the cliente field. Under the same condition, instances are tracked in VIVOS while in the world.
 * Both m_147240_ and m_5997_ are skipped when ImunidadeDeslocamento says so.
 */
package com.dragonminez.champions.bosses.executor;

import com.dragonminez.champions.bosses.executor.cliente.ExecutorCorpoCliente;
import com.dragonminez.champions.bosses.executor.cliente.ExecutorDiretor;
import com.dragonminez.champions.bosses.luta.ImunidadeDeslocamento;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.init.entities.sagas.DBSagasPart;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;

public class ExecutorVazioEntity extends DBSagasEntity {

    public static final float ESCALA = 3.0f;
    private static final RawAnimation ORBITA = RawAnimation.begin().thenLoop("executor.orbit");
    private static final EntityDataAccessor<String> POSE =
            SynchedEntityData.m_135353_(ExecutorVazioEntity.class, EntityDataSerializers.f_135030_);

    /**
     * Backed by a WeakHashMap, so being in the set does not keep an entity alive. Entries are
     * added in onAddedToWorld and removed in onRemovedFromWorld, both only under the m_5776_()
     * condition.
     */
    private static final Set<ExecutorVazioEntity> VIVOS = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * An opaque slot read and written through clienteEstado. This class never inspects it.
     */
    private Object cliente;
    /**
     * Incremented on every non-empty pose, so repeating the same state and start time still yields
     * different text. Pre-increment means the first pose carries sequence 1.
     */
    private int poseSeq;

    public ExecutorVazioEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.setCanFly(false);
        this.setDBZStyle(3);
        this.setAuraColor(0x2A1B55);
        this.m_21051_(Attributes.f_22279_).m_22100_(0.28);
        this.m_21051_(Attributes.f_22278_).m_22100_(1.0);
        this.setScaleVal(ESCALA);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // POSE starts empty, the same value pose() writes to mean no pose.
        this.f_19804_.m_135372_(POSE, "");
    }

    public static Set<ExecutorVazioEntity> vivosNoCliente() { return VIVOS; }

    public void pose(String estado, long inicioMs) {
        String atual = poseEstado();
        String novo = estado == null ? "" : estado;
        // A null or empty state clears the pose, and it only writes when a pose is currently set.
        if (novo.isEmpty()) {
            if (!atual.isEmpty()) this.f_19804_.m_135381_(POSE, "");
            return;
        }
        this.f_19804_.m_135381_(POSE, ExecutorCoreo.texto(++poseSeq, novo, inicioMs));
    }

    public String poseEstado() {
        ExecutorCoreo.Estado e = ExecutorCoreo.ler(this.f_19804_.m_135370_(POSE));
        // Text that ExecutorCoreo.ler cannot read gives an empty state.
        return e == null ? "" : e.estado();
    }

    public String poseTexto() { return this.f_19804_.m_135370_(POSE); }

    @Override
    public void m_7350_(EntityDataAccessor<?> k) {
        super.m_7350_(k);
        // Runs after the superclass handler and only for POSE under the m_5776_() condition. It
        // passes the raw encoded text to the client body.
        if (this.m_9236_().m_5776_() && POSE.equals(k)) {
            ExecutorCorpoCliente.de(this).aoEstado(this.f_19804_.m_135370_(POSE));
        }
    }

    @Override
    public void m_6453_(double x, double y, double z, float yaw, float pitch, int pos, boolean tele) {
        // The position and yaw reach ExecutorCorpoCliente before the superclass handles the same
        // values.
        if (this.m_9236_().m_5776_()) ExecutorCorpoCliente.de(this).destino(x, y, z, yaw);
        super.m_6453_(x, y, z, yaw, pitch, pos, tele);
    }

    public Object clienteEstado() { return cliente; }

    public void clienteEstado(Object c) { this.cliente = c; }

    @Override public String getGeckolibModelName() { return "executor_vazio"; }
    @Override public boolean hasHitboxParts() { return true; }
    @Override protected EntityDimensions getCoreDimensions() { return EntityDimensions.m_20395_(3.6f, 6.0f); }

    @Override
    protected DBSagasPart[] createHitboxParts() {
        return new DBSagasPart[]{
                new DBSagasPart(this, "legs", 6.0f, 10.6f, 0.0f, 0.0f, 5.3f),
                new DBSagasPart(this, "torso", 11.0f, 8.0f, 0.0f, 0.0f, 14.6f),
                new DBSagasPart(this, "head", 5.4f, 5.4f, 0.4f, 0.0f, 20.3f),
        };
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar r) {
        // Controllers are added only when m_5776_() holds: ExecutorDiretor first, then a
        // controller with zero transition ticks that always loops ORBITA.
        if (!this.m_9236_().m_5776_()) return;
        r.add(new ExecutorDiretor(this));
        r.add(new AnimationController<ExecutorVazioEntity>(this, "executor_laminas", 0,
                state -> state.setAndContinue(ORBITA)));
    }

    @Override
    public void m_147240_(double x, double y, double z) {
        // This override consults anular while m_5997_ consults imune. Either returning true skips
        // the superclass call entirely.
        if (ImunidadeDeslocamento.anular(this)) return;
        super.m_147240_(x, y, z);
    }

    @Override
    public void m_5997_(double dx, double dy, double dz) {
        if (ImunidadeDeslocamento.imune(this)) return;
        super.m_5997_(dx, dy, dz);
    }

    @Override
    public void onAddedToWorld() {
        super.onAddedToWorld();
        if (this.m_9236_().m_5776_()) VIVOS.add(this);
    }

    @Override
    public void onRemovedFromWorld() {
        super.onRemovedFromWorld();
        if (this.m_9236_().m_5776_()) VIVOS.remove(this);
    }
}
