/*
 * Drives a colossal boss body from a scripted choreography rather than from physics or AI. On the
 * server, `programa`, `ajustar` and `olhar` update `LeviataCoreo` and pack its state into one
 * synced tag through `enviar`. `passoServidor` is then called each step: it advances a clock that
 * starts at its first call, syncs that clock at most every 500 ms, poses the body and hitbox parts
 * through `aplicar`, and keeps the entity on its throat. The client rebuilds the map and points
 * from the tag and feeds both clock sources into `RelogioSuave`. It then re-evaluates the same
 * choreography on each tick and each render frame. Velocity, pushing, knockback and despawning are
 * all disabled.
 */
package com.dragonminez.champions.bosses.leviata;

import com.dragonminez.champions.bosses.comum.anim.RelogioSuave;
import com.dragonminez.champions.bossfight.client.BossQuadro;
import com.dragonminez.champions.fight.client.FightController;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.init.entities.sagas.DBSagasPart;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;

public class LeviataCorpoEntity extends DBSagasEntity {
    /**
     * Carries the whole choreography state written by `enviar`; clients read it in
     * `receberPrograma` when it changes.
     */
    private static final EntityDataAccessor<CompoundTag> PROGRAMA =
            SynchedEntityData.m_135353_(LeviataCorpoEntity.class, EntityDataSerializers.f_135042_);
    /**
     * Server clock in seconds, sampled into `relogioSuave` on the client.
     */
    private static final EntityDataAccessor<Float> RELOGIO =
            SynchedEntityData.m_135353_(LeviataCorpoEntity.class, EntityDataSerializers.f_135029_);

    /**
     * Used for both width and height of the core box, and reused by the entity type registration.
     */
    public static final float LARGURA_GARGANTA = 6.0f;

    /**
     * Client-side instances, added and removed in `onAddedToWorld` and `onRemovedFromWorld`;
     * copy-on-write lets readers iterate while entities join or leave.
     */
    public static final List<LeviataCorpoEntity> NO_CLIENTE = new CopyOnWriteArrayList<>();

    public final LeviataPose pose = new LeviataPose();
    public final LeviataCoreo coreo = new LeviataCoreo();
    public final LeviataCoreo.Saida saida = new LeviataCoreo.Saida();
    public final LeviataRig rig = new LeviataRig();
    /**
     * Replaced on the server by `noMapa` and on the client by each received tag.
     */
    public LeviataMapa mapa = new LeviataMapa(0.0, 108.0, 0.0, 0);
    /**
     * Sent as ints scaled by 10, so clients get 0.1 precision: 3.14 becomes 31 and comes back as
     * 3.1.
     */
    public float[] pontos = new float[0];
    /**
     * Scratch box reused by `aplicar`; entries 0..2 and 3..5 are the two corners passed to
     * `pose.sobrepor`.
     */
    private final double[] caixaRig = new double[6];

    /**
     * Negative until the first `relogio` call fixes the start of the server timeline.
     */
    private long relogioBaseMs = -1L;
    /**
     * Starts far in the past so the first `passoServidor` passes the `SINC_MS` check and syncs
     * immediately.
     */
    private long ultimaSincMs = -(1L << 61);
    /**
     * Bumped by each `programa`; `ajustar` and `olhar` resend under the same value.
     */
    private long seq;
    private double relogioServidor;
    private static final long SINC_MS = 500L;
    /**
     * Kept so `ajustar` can redefine the choreography with the last sent tf.
     */
    private double tfEnviado;

    private final RelogioSuave relogioSuave = new RelogioSuave();
    /**
     * Last render frame id seen, so `quadroCliente` evaluates at most once per frame.
     */
    private long ultimoQuadro = -1L;

    /**
     * Loaded lazily on the first `aplicar` call and shared by all instances; `clipeX` being null
     * marks the load as pending.
     */
    private static LeviataTabela.Clipe clipeAmeacar;
    private static LeviataTabela.Clipe clipeRevelar;
    private static LeviataTabela.Clipe clipeX;

    /**
     * No physics, no AI, no gravity, kept persistent and grants no experience; position comes only
     * from the choreography.
     */
    public LeviataCorpoEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_21557_(true);
        this.m_20242_(true);
        this.m_21530_();
        this.f_21364_ = 0;
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // The empty tag lacks "g", so clients ignore it until the first real program arrives.
        this.f_19804_.m_135372_(PROGRAMA, new CompoundTag());
        this.f_19804_.m_135372_(RELOGIO, 0.0f);
    }

    @Override
    public boolean hasHitboxParts() {
        return true;
    }

    @Override
    protected EntityDimensions getCoreDimensions() {
        return EntityDimensions.m_20398_(LARGURA_GARGANTA, LARGURA_GARGANTA);
    }

    @Override
    protected DBSagasPart[] createHitboxParts() {
        // Builds one part per region except region index 0, so part i-1 covers
        // `LeviataRegiao.TODAS[i]`.
        DBSagasPart[] out = new DBSagasPart[LeviataRegiao.N - 1];
        for (int i = 1; i < LeviataRegiao.N; i++) {
            out[i - 1] = new LeviataParte(this, LeviataRegiao.TODAS[i]);
        }
        return out;
    }

    @Override
    public boolean receivePartDamage(DamageSource source, float amount, DBSagasPart part) {
        // Records the attacker with `AlcanceColossal` only for a `LeviataParte` hit whose source
        // entity is living; damage is still handled by the superclass in every case.
        if (part instanceof LeviataParte parte && source != null && source.m_7639_() instanceof LivingEntity atacante) {
            AlcanceColossal.marcar(atacante, this, parte.regiao);
        }
        return super.receivePartDamage(source, amount, part);
    }

    public void noMapa(LeviataMapa novoMapa) {
        this.mapa = novoMapa;
    }

    /**
     * Returns seconds since the first call, which itself returns 0: a base of 10000 ms and a now
     * of 12500 ms gives 2.5.
     */
    public double relogio(long agoraMs) {
        if (this.relogioBaseMs < 0) {
            this.relogioBaseMs = agoraMs;
        }
        this.relogioServidor = (agoraMs - this.relogioBaseMs) / 1000.0;
        return this.relogioServidor;
    }

    /**
     * Starts a new program under a fresh sequence number; a null point list becomes empty so
     * `enviar` can skip the "p" array.
     */
    public void programa(int g, int p, int q, double t0, double aviso, double fica,
                         double x, double y, double z, double tf, float[] pontos) {
        this.seq++;
        this.pontos = pontos == null ? new float[0] : pontos;
        this.coreo.definir(this.seq, g, p, q, t0, aviso, fica, x, y, z, tf);
        this.tfEnviado = tf;
        enviar();
    }

    /**
     * Keeps program, station, parameter, t0, sequence and tf; only the timings and the aim point
     * change.
     */
    public void ajustar(double aviso, double fica, double x, double y, double z) {
        this.coreo.definir(this.seq, this.coreo.programa(), this.coreo.estacao(), this.coreo.param(),
                this.coreo.t0(), aviso, fica, x, y, z, this.tfEnviado);
        enviar();
    }

    public void olhar(double ox, double oy, double oz, double ok) {
        this.coreo.olhar(ox, oy, oz, ok);
        enviar();
    }

    /**
     * Serializes the choreography, map, points and look target into a new tag. Timings and aim
     * become floats, while t0 and the map origin stay doubles. "n" is added only once the server
     * clock has started, so clients can resample their clock when the program arrives.
     */
    private void enviar() {
        LeviataCoreo c = this.coreo;
        CompoundTag tag = new CompoundTag();
        tag.m_128356_("s", this.seq);
        tag.m_128405_("g", c.programa());
        tag.m_128405_("e", c.estacao());
        tag.m_128405_("q", c.param());
        tag.m_128347_("t", c.t0());
        tag.m_128350_("a", (float) c.aviso());
        tag.m_128350_("h", (float) c.fica());
        tag.m_128350_("f", (float) this.tfEnviado);
        tag.m_128350_("x", (float) c.miraX());
        tag.m_128350_("y", (float) c.miraY());
        tag.m_128350_("z", (float) c.miraZ());
        tag.m_128347_("ax", this.mapa.ax);
        tag.m_128347_("ay", this.mapa.ay);
        tag.m_128347_("az", this.mapa.az);
        tag.m_128405_("r", this.mapa.rotacao);
        if (this.pontos.length > 0) {
            int[] buf = new int[this.pontos.length];
            for (int i = 0; i < buf.length; i++) buf[i] = Math.round(this.pontos[i] * 10.0f);
            tag.m_128385_("p", buf);
        }
        tag.m_128350_("ox", (float) c.olharX());
        tag.m_128350_("oy", (float) c.olharY());
        tag.m_128350_("oz", (float) c.olharZ());
        tag.m_128350_("ok", (float) c.olharK());
        if (this.relogioBaseMs >= 0) {
            tag.m_128347_("n", (System.currentTimeMillis() - this.relogioBaseMs) / 1000.0);
        }
        this.f_19804_.m_135381_(PROGRAMA, tag);
    }

    /**
     * Order matters: the clock must be fixed before `aplicar` evaluates at it, and `moverGarganta`
     * reads the pose `aplicar` just produced.
     */
    public void passoServidor(long agoraMs) {
        double now = relogio(agoraMs);

        long reloj = System.currentTimeMillis();
        if (reloj - this.ultimaSincMs >= SINC_MS) {
            this.ultimaSincMs = reloj;
            // Elapsed seconds from `System.currentTimeMillis()` against the base set in `relogio`.
            this.f_19804_.m_135381_(RELOGIO, (float) ((reloj - this.relogioBaseMs) / 1000.0));
        }
        aplicar(now, true);
        moverGarganta();
        m_20256_(Vec3.f_82478_);
    }

    /**
     * Keeps the entity 3 blocks below the throat region's centre, moving only when some axis is
     * off by more than 0.05.
     */
    private void moverGarganta() {
        int idx = LeviataRegiao.GARGANTA.ordinal();
        double gx = this.pose.centroX(idx);
        double gy = this.pose.centroY(idx) - 3.0;
        double gz = this.pose.centroZ(idx);
        if (Math.abs(gx - m_20185_()) > 0.05 || Math.abs(gy - m_20186_()) > 0.05
                || Math.abs(gz - m_20189_()) > 0.05) {
            m_6034_(gx, gy, gz);
        }
    }

    /**
     * Evaluates the choreography at `now` into `saida` and maps its local coordinates to world
     * space through `mapa`. It then poses the body with the reveal clip when `clipe` is 1, else
     * the threaten clip. Regions moved by the rig override the pose box by box. Hitbox parts move
     * only when `moverPartes` is set, so render-frame calls leave them alone.
     */
    private void aplicar(double now, boolean moverPartes) {
        LeviataCoreo c = this.coreo;
        LeviataCoreo.Saida out = this.saida;
        c.avaliar(now, out);
        LeviataMapa m = this.mapa;
        double px = m.x(out.x, out.z), py = m.y(out.y), pz = m.z(out.x, out.z);
        double fx = m.dx(out.fx, out.fz), fz = m.dz(out.fx, out.fz);
        if (clipeX == null) {
            LeviataTabela tabela = LeviataTabela.padrao();
            clipeAmeacar = tabela.clipe("animation.leviata.ameacar");
            clipeRevelar = tabela.clipe("animation.leviata.revelar");
            clipeX = tabela.clipe("animation.leviata.ataque_mortal");
        }
        // Must match the choice in `clipeCliente`.
        LeviataTabela.Clipe corpo = out.clipe == 1 ? clipeRevelar : clipeAmeacar;
        this.pose.colocar(px, py, pz, fx, out.fy, fz,
                m.dx(LeviataBase.REF_X, LeviataBase.REF_Z), m.dz(LeviataBase.REF_X, LeviataBase.REF_Z));
        this.pose.avaliar(corpo, out.tClipe, clipeX, 1.74, out.boca);
        // The rig works in unmapped coordinates; each moved region's corners are mapped separately
        // below.
        if (LeviataCoreo.usaRig(out)) {
            this.rig.colocar(out.x, out.y, out.z, out.fx, out.fy, out.fz);
            this.rig.posarClipe(out.tClipe, out.boca);
            c.aplicar(this.rig, out);
            for (int i = 0; i < LeviataRegiao.N; i++) {
                if (!this.rig.move(i)) continue;
                this.rig.caixa(i, this.caixaRig);
                this.pose.sobrepor(i,
                        m.x(caixaRig[0], caixaRig[2]), m.y(caixaRig[1]), m.z(caixaRig[0], caixaRig[2]),
                        m.x(caixaRig[3], caixaRig[5]), m.y(caixaRig[4]), m.z(caixaRig[3], caixaRig[5]));
            }
        }
        // Each `LeviataParte` is fitted to its region's min/max box from the pose.
        if (!moverPartes) return;
        PartEntity<?>[] parts = getParts();
        if (parts == null) return;
        for (PartEntity<?> part : parts) {
            if (!(part instanceof LeviataParte lp)) continue;
            int rg = lp.regiao.ordinal();
            lp.mover(this.pose.minX(rg), this.pose.minY(rg), this.pose.minZ(rg),
                    this.pose.maxX(rg), this.pose.maxY(rg), this.pose.maxZ(rg));
        }
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // Server changes need no handling here; only clients react to synced values.
        if (!this.m_9236_().m_5776_()) return;
        if (RELOGIO.equals(key)) {
            this.relogioSuave.amostra(this.f_19804_.m_135370_(RELOGIO), System.nanoTime());
        } else if (PROGRAMA.equals(key)) {
            receberPrograma(this.f_19804_.m_135370_(PROGRAMA));
        }
    }

    /**
     * Ignores tags without "g", such as the initial empty tag. If the clock is running and the old
     * program was evaluated earlier, the old program is evaluated once at the current client time,
     * when that is ahead by under 0.5 s, before `definir` replaces it. A missing "p" gives an
     * empty int array and so an empty point list.
     */
    private void receberPrograma(CompoundTag tag) {
        if (!tag.m_128441_("g")) return;
        this.mapa = new LeviataMapa(tag.m_128459_("ax"), tag.m_128459_("ay"), tag.m_128459_("az"), tag.m_128451_("r"));
        int[] buf = tag.m_128465_("p");
        this.pontos = new float[buf.length];
        for (int i = 0; i < buf.length; i++) this.pontos[i] = buf[i] / 10.0f;
        if (tag.m_128441_("n")) this.relogioSuave.amostra(tag.m_128459_("n"), System.nanoTime());
        if (this.relogioSuave.tem() && !Double.isNaN(this.coreo.ultimoRelogio())) {
            double agora = relogioCliente();
            if (agora > this.coreo.ultimoRelogio() && agora - this.coreo.ultimoRelogio() < 0.5)
                this.coreo.avaliar(agora, this.saida);
        }
        if (tag.m_128441_("ok")) {
            // Applied before `definir`, so the look target is set before the program is redefined.
            this.coreo.olhar(tag.m_128457_("ox"), tag.m_128457_("oy"), tag.m_128457_("oz"), tag.m_128457_("ok"));
        }
        this.coreo.definir(tag.m_128454_("s"), tag.m_128451_("g"), tag.m_128451_("e"), tag.m_128451_("q"),
                tag.m_128459_("t"), tag.m_128457_("a"), tag.m_128457_("h"), tag.m_128457_("x"), tag.m_128457_("y"),
                tag.m_128457_("z"), tag.m_128457_("f"));
    }

    public double relogioCliente() {
        return this.relogioSuave.agora(System.nanoTime());
    }

    /**
     * Uses the shared frame timestamp from `BossQuadro` and moves no hitbox parts.
     */
    public void quadroCliente(long idQuadro) {
        if (idQuadro == this.ultimoQuadro) return;
        this.ultimoQuadro = idQuadro;
        aplicar(this.relogioSuave.agora(BossQuadro.nanos()), false);
    }

    public String clipeCliente() {
        return this.saida.clipe == 1 ? "animation.leviata.revelar" : "animation.leviata.ameacar";
    }

    /**
     * On the client, an unloaded chunk makes the entity snap to the server position without
     * interpolation. Once a program and a clock sample exist, server position updates are dropped,
     * because `gargantaNoCliente` places the entity itself.
     */
    @Override
    public void m_6453_(double x, double y, double z, float yaw, float pitch, int interpCount, boolean teleport) {
        if (this.m_9236_().m_5776_()) {
            ChunkPos cpos = this.m_146902_();
            if (!this.m_9236_().m_7726_().m_5563_(cpos.f_45578_, cpos.f_45579_)) {
                super.m_6453_(x, y, z, yaw, pitch, 0, teleport);
                this.m_19890_(x, y, z, yaw, pitch);
                return;
            }
            if (this.coreo.seq() >= 0 && this.relogioSuave.tem()) return;
        }
        super.m_6453_(x, y, z, yaw, pitch, interpCount, teleport);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        m_20256_(Vec3.f_82478_);
        if (this.m_9236_().m_5776_()) {
            aplicar(relogioCliente(), true);
            if (this.coreo.seq() >= 0 && this.relogioSuave.tem()) gargantaNoCliente();
        }
    }

    /**
     * Skips non-finite poses and moves under 0.001 blocks. A jump over 48 blocks also overwrites
     * both previous-position fields, so rendering does not interpolate across the jump.
     */
    private void gargantaNoCliente() {
        int idx = LeviataRegiao.GARGANTA.ordinal();
        double gx = this.pose.centroX(idx);
        double gy = this.pose.centroY(idx) - 3.0;
        double gz = this.pose.centroZ(idx);
        if (!Double.isFinite(gx + gy + gz)) return;
        double dx = gx - m_20185_(), dy = gy - m_20186_(), dz = gz - m_20189_();
        double d2 = dx * dx + dy * dy + dz * dz;
        if (d2 < 1e-6) return;
        this.m_6034_(gx, gy, gz);
        if (d2 > 48.0 * 48.0) {
            this.f_19790_ = gx; this.f_19854_ = gx;
            this.f_19791_ = gy; this.f_19855_ = gy;
            this.f_19792_ = gz; this.f_19856_ = gz;
        }
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        registrar.add(new LeviataControle(this));
        if (this.m_9236_().m_5776_()) registrar.add(new FightController<>(this));
    }

    /**
     * Movement, pushing and knockback hooks do nothing, so only the choreography ever places the
     * body.
     */
    @Override
    public void m_7023_(Vec3 movementInput) {}
    @Override
    public void m_6478_(MoverType type, Vec3 pos) {}
    public boolean m_6094_() { return false; }
    protected void m_6138_() {}
    public void m_7334_(Entity entity) {}
    @Override
    public void m_5997_(double x, double y, double z) {}
    @Override
    public void m_147240_(double yaw, double pitch, double roll) {}
    public boolean m_6063_() { return false; }
    /**
     * Never despawns, by distance or by the despawn check.
     */
    @Override
    public boolean m_6785_(double distance) { return false; }
    @Override
    public void m_6043_() {}
    /**
     * Rendered at any distance, with a culling box grown by 320 blocks on each side.
     */
    public boolean m_6783_(double distance) { return true; }
    @Override
    public AABB m_6921_() {
        return this.m_20191_().m_82400_(320.0);
    }
    /**
     * Eye height is half the box height.
     */
    protected float m_6431_(Pose pose, EntityDimensions dimensions) { return dimensions.f_20378_ * 0.5f; }
    @Override
    public String getGeckolibModelName() { return "leviata"; }
    public int m_8085_() { return 0; }

    /**
     * The server tags the entity with "ChampionsNpcRhythmOff" and registers it with
     * `AlcanceColossal`; the client lists it in `NO_CLIENTE`.
     */
    @Override
    public void onAddedToWorld() {
        super.onAddedToWorld();
        if (!this.m_9236_().m_5776_()) {
            this.getPersistentData().m_128379_("ChampionsNpcRhythmOff", true);

            AlcanceColossal.entrou(this);
        } else {
            NO_CLIENTE.add(this);
        }
    }

    @Override
    public void onRemovedFromWorld() {
        // Removal mirrors `onAddedToWorld` before the superclass runs.
        if (!this.m_9236_().m_5776_()) {
            AlcanceColossal.saiu(this);
        } else {
            NO_CLIENTE.remove(this);
        }
        super.onRemovedFromWorld();
    }
}
