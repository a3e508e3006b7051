package com.dragonminez.champions.bosses.relojoeiro;

import com.dragonminez.champions.bosses.comum.BossDistanciaAoCorpo;
import com.dragonminez.champions.bosses.comum.BossPontoDoAcerto;
import com.dragonminez.champions.bosses.coro.suave.FaseSuave;
import com.dragonminez.champions.bosses.coro.suave.PoseEstado;
import com.dragonminez.champions.fight.client.FightController;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.init.entities.sagas.DBSagasPart;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

import software.bernie.geckolib.core.animation.AnimatableManager;

/**
 * Corpo do chefe Relojoeiro: imóvel, sem IA nem física, com duas ampolas e 76 gomos
 * como peças de hitbox.
 */
public class RelojoeiroCorpoEntity extends DBSagasEntity implements BossPontoDoAcerto, BossDistanciaAoCorpo {

	/**
	 * Synced phase: 0 on spawn, 1 or more counts as turned, 2 or more switches the rest clip to
	 * CLIPE_NU and turns the vials off outside the assembled state.
	 */
	private static final EntityDataAccessor<Integer> FASE =
			SynchedEntityData.m_135353_(RelojoeiroCorpoEntity.class, EntityDataSerializers.f_135028_);

	public static final String CLIPE_IDLE = "animation.relojoeiro.idle";
	public static final String CLIPE_NU = "animation.relojoeiro.nu";
	public static final String CLIPE_INVERTER = "animation.relojoeiro.inverter";
	public static final String CLIPE_PONTEIROS = "animation.relojoeiro.ponteiros";

	/** Marca que a raiz já foi colocada. */
	boolean colocado;

	public final PoseEstado suave = new PoseEstado();
	public final FaseSuave virada = new FaseSuave(1.2, 3.4);
	public final RelojoeiroCompasso compasso = new RelojoeiroCompasso();

	/** Geometria das peças montada a partir da pose. */
	private final RelojoeiroAcerto acerto = new RelojoeiroAcerto();

	private boolean noAr;
	private double folgaFraco = 3.0;
	private double folgaCorpo = 1.5;

	private String clipe;
	private long clipeT0Ms;

	public RelojoeiroCorpoEntity(EntityType<? extends Monster> type, Level level) {
		super(type, level);
		// The body is fixed in place from construction, and the first game test asserts the AI and
		// physics flags set here.
		this.f_19794_ = true;
		this.m_21557_(true);
		this.m_20242_(true);
		this.m_21530_();
		this.f_21364_ = 0;
	}


	@Override
	protected void m_8097_() { super.m_8097_(); this.f_19804_.m_135372_(FASE, 0); }

	public int fase() { return this.f_19804_.m_135370_(FASE); }

	public void fase(int nova) { if (this.fase() != nova) this.f_19804_.m_135381_(FASE, nova); }

	public boolean virado() { return this.fase() >= 1; }

	@Override public boolean hasHitboxParts() { return true; }

	@Override protected EntityDimensions getCoreDimensions() { return EntityDimensions.m_20398_(36.0F, 36.0F); }

	/** Duas ampolas seguidas de 76 gomos. */
	@Override
	protected DBSagasPart[] createHitboxParts() {
		// parte() and moverPartes() rely on this index layout: 0 is the upper vial, 1 the lower
		// vial, 2 to 77 the gomos.
		DBSagasPart[] partes = new DBSagasPart[2 + 76];
		partes[0] = new RelojoeiroParte(this, "ampola_sup");
		partes[1] = new RelojoeiroParte(this, "ampola_inf");
		for (int i = 0; i < 76; i++) {
			partes[2 + i] = new RelojoeiroParte(this, "gomo_" + i);
		}
		return partes;
	}

	/** A parte de índice dado, {@code null} fora dela. */
	public RelojoeiroParte parte(int indice) {
		PartEntity<?>[] partes = this.getParts();
		// Returns null when the parts are not created yet, when the index is past the end, or when
		// the entry is another type.
		return (partes != null && indice < partes.length && partes[indice] instanceof RelojoeiroParte p) ? p : null;
	}

	/**
	 * Liga ou desliga o modo no ar e fixa as folgas (nunca negativas); ao desligar,
	 * desmonta o acerto.
	 */
	public void configurarNoAr(boolean noAr, double folgaFraco, double folgaCorpo) {
		this.noAr = noAr;
		this.folgaFraco = Math.max(0, folgaFraco);
		this.folgaCorpo = Math.max(0, folgaCorpo);
		// Turning air mode off drops the geometry at once, so the next moverPartes() folds every
		// gomo away.
		if (!noAr) this.acerto.desmontar();
	}

	/** No cliente lê o estado espelhado em {@link RelojoeiroNoAr#clienteLigado}. */
	public boolean noAr() { return this.m_9236_() != null && this.m_9236_().m_5776_() ? RelojoeiroNoAr.clienteLigado : this.noAr; }

	/** Guarda o clipe tocado e o instante em que começou. */
	public void tocou(String clipe, long clipeT0Ms) {
		this.clipe = clipe;
		this.clipeT0Ms = clipeT0Ms;
	}

	public RelojoeiroAcerto acerto() { return this.acerto; }

	/**
	 * Posa o clipe em curso (ou o de repouso, se não houver golpe em andamento) e monta
	 * o acerto; fora do modo no ar desmonta o acerto.
	 */
	void atualizarPose(long agoraMs) {
		// Outside air mode there is no pose, so an assembled acerto is taken apart and nothing is
		// posed.
		RelojoeiroPose pose = this.noAr() ? RelojoeiroPose.padrao() : null;
		if (pose == null) {
			if (this.acerto.montado()) this.acerto.desmontar();
			return;
		}
		// Posing and assembly run under the pose's lock, so montar reads exactly the pose that
		// posar set just before.
		synchronized (pose) {
			RelojoeiroPose.Clipe clipe = pose.clipe(this.clipe);
			// Seconds since the clip started; 1500 ms later gives 1.5.
			double t = clipe == null ? 0.0 : (agoraMs - this.clipeT0Ms) / 1000.0;
			// Only a non-looping clip inside 0..dur counts as a strike. Looping, unknown, not yet
			// started or finished clips fall back to rest.
			boolean emGolpe = clipe != null && !clipe.laco && t >= 0 && t <= clipe.dur;
			if (!emGolpe) {
				clipe = pose.clipe(this.fase() >= 2 ? CLIPE_NU : CLIPE_IDLE);
				t = 0.0;
			}
			pose.posar(clipe, t, this.virado());
			// Half the 36-block core height. The collar centre sits 18 above the foot, and the
			// root comes from the foot through raizY.
			double meio = 18.0;
			this.acerto.montar(pose, this.m_20185_(), RelojoeiroForma.raizY(this.m_20186_()), this.m_20189_(),
				this.m_20185_(), this.m_20186_() + meio, this.m_20189_(), meio,
				this.fase() < 2, emGolpe, this.folgaFraco, this.folgaCorpo);
		}
	}

	@Override
	public double[] pontoDoAcerto(Entity alvo) {
		return RelojoeiroAlcance.pontoDoAcerto(alvo, this);
	}

	@Override
	public double dist2AoCorpo(double x, double y, double z) {
		// Reads the field, not noAr(), and passes null outside air mode.
		return RelojoeiroAcerto.dist2AoCorpo(this.noAr ? this.acerto : null, x, y, z);
	}

	/** Centro do colar, 18 blocos acima da posição. */
	public Vec3 colar() { return new Vec3(this.m_20185_(), this.m_20186_() + 18.0, this.m_20189_()); }

	/** Põe o pé a partir da raiz do modelo, zera a rotação e move as peças. */
	public void colocarRaiz(double x, double raizY, double z) {
		// The foot comes from the root, so the collar lands PESCOCO_Y above it; root y 2 gives a
		// foot near 58.55 and a collar near 76.55.
		this.m_6034_(x, RelojoeiroForma.peY(raizY), z);
		this.m_146922_(0f);
		this.m_5616_(0f);
		this.m_5618_(0f);
		this.colocado = true;
		this.moverPartes();
	}

	/** Passo do servidor: zera a velocidade, atualiza a pose e move as peças. */
	public void passoServidor() {
		// Velocity is cleared on every step, so a value set from outside never builds up.
		this.m_20256_(Vec3.f_82478_);
		this.atualizarPose(System.currentTimeMillis());
		this.moverPartes();
	}

	private static final double AMPOLA_MEIA = RelojoeiroForma.AMPOLA_MEIA;

	/**
	 * Com o acerto montado, ampolas e gomos seguem a geometria dele; senão as ampolas
	 * ficam acima e abaixo do colar e os gomos ficam recolhidos e inativos.
	 */
	void moverPartes() {
		double meio = 18.0;
		double x = this.m_20185_();
		double y0 = this.m_20186_() + meio;
		double z = this.m_20189_();

		// Outside assembly the vials are active only before phase 2, which the second game test
		// checks.
		boolean emVida = this.fase() < 2;
		boolean armado = this.acerto.montado();
		RelojoeiroParte sup = this.parte(0), inf = this.parte(1);
		if (armado) {
			for (int i = 0; i < 2; i++) {
				RelojoeiroParte part = this.parte(i);
				if (part == null) continue;
				double[] b = this.acerto.ampola[i];
				// An inactive vial shrinks to a point at the collar and is marked inactive,
				// instead of being left where it was.
				if (this.acerto.ampolaAtiva[i]) part.mover(b[0], b[1], b[2], b[3], b[4], b[5], true);
				else part.mover(x, y0, z, x, y0, z, false);
			}
		} else {
		// The upper vial spans 10 to 95 above the collar and the lower one 10 to 95 below it, each
		// 72 wide; a collar at y 50 gives 60..145 and -45..40.
		if (sup != null) sup.mover(x - AMPOLA_MEIA, y0 + RelojoeiroForma.AMPOLA_DE, z - AMPOLA_MEIA,
			x + AMPOLA_MEIA, y0 + RelojoeiroForma.AMPOLA_ATE, z + AMPOLA_MEIA, emVida);
		if (inf != null) inf.mover(x - AMPOLA_MEIA, y0 - RelojoeiroForma.AMPOLA_ATE, z - AMPOLA_MEIA,
			x + AMPOLA_MEIA, y0 - RelojoeiroForma.AMPOLA_DE, z + AMPOLA_MEIA, emVida);
		}
		// Gomos are active only while assembled; otherwise they fold to the collar.
		for (int i = 0; i < 76; i++) {
			RelojoeiroParte part = this.parte(2 + i);
			if (part == null) continue;
			double[] c = this.acerto.gomo[i];
			if (armado && this.acerto.gomoAtivo[i]) part.mover(c[0], c[1], c[2], c[3], c[4], c[5], true);
			else part.mover(x, y0, z, x, y0, z, false);
		}
	}

	/** No cliente a pose e as peças também são atualizadas a cada tick. */
	@Override
	public void m_8119_() {
		super.m_8119_();
		this.m_20256_(Vec3.f_82478_);
		// The client repeats the pose and part moves each tick, so its hitboxes follow the same
		// clip timing.
		if (this.m_9236_().m_5776_()) {
			this.atualizarPose(System.currentTimeMillis());
			this.moverPartes();
		}
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		controllers.add(new RelojoeiroControle(this));
		// The fight controller is added only on the client.
		if (this.m_9236_().m_5776_()) controllers.add(new FightController<>(this));
	}

	/**
	 * Movement, push and knockback entry points do nothing. With velocity zeroed, the body moves
	 * only through colocarRaiz or direct positioning.
	 */
	@Override public void m_7023_(Vec3 viagem) {}

	@Override public void m_6478_(MoverType tipo, Vec3 delta) {}
	@Override public boolean m_6094_() { return false; }
	@Override protected void m_6138_() {}
	@Override public void m_7334_(Entity piloto) {}
	@Override public void m_5997_(double x, double y, double z) {}
	@Override public void m_147240_(double x, double y, double z) {}
	@Override public boolean m_6063_() { return false; }
	/**
	 * The body is never removed for distance and never checks despawn.
	 */
	@Override public boolean m_6785_(double distancia) { return false; }
	@Override public void m_6043_() {}
	/** Renderizado a qualquer distância. */
	@Override public boolean m_6783_(double distancia) { return true; }

	/**
	 * The culling box grows by 320 on every side, so the far-reaching vials and gomos are not
	 * culled along with the core.
	 */
	@Override public AABB m_6921_() { return this.m_20191_().m_82400_(320.0); }

	/**
	 * Eye height is half the height, 18 for the 36-block core, which is level with the collar.
	 */
	@Override protected float m_6431_(Pose pose, EntityDimensions dim) { return dim.f_20378_ * 0.5F; }

	@Override public String getGeckolibModelName() { return "relojoeiro"; }

	@Override public int m_8085_() { return 0; }

	@Override
	public void onAddedToWorld() {
		super.onAddedToWorld();
		if (!this.m_9236_().m_5776_()) {
			// Server only: the flag is written to persistent data and the body is registered with
			// RelojoeiroAlcance; onRemovedFromWorld undoes the registration.
			this.getPersistentData().m_128379_("ChampionsNpcRhythmOff", true);
			RelojoeiroAlcance.entrou(this);
		}
	}

	@Override
	public void onRemovedFromWorld() {
		// The body is unregistered before the superclass removal runs.
		if (!this.m_9236_().m_5776_()) RelojoeiroAlcance.saiu(this);
		super.onRemovedFromWorld();
	}
}
