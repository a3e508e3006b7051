/*
 * Keeps the client-side body state of the Executor boss: smoothed position and yaw, speed and walk
 * phase, clamped head look, a visibility factor (largura), the arrival sequence with its blade
 * events, and world points of blades and eyes. The entity holds one instance, fetched or created
 * by de() and fed server pose strings through aoEstado(). quadro() advances everything at most
 * once per frame id, and the getters, ponto(), aplicar() and trechoDoEstado() read what the latest
 * quadro() left behind. Renderers push model matrices into guardarLamina() and guardarOlhos(), and
 * the lookups hand those points back only while they are at most 30 frame ids old.
 */
package com.dragonminez.champions.bosses.executor.cliente;

import com.dragonminez.champions.bosses.comum.anim.AnimMat;
import com.dragonminez.champions.bosses.comum.anim.MolaCritica;
import com.dragonminez.champions.bosses.comum.anim.TrilhaTempo;
import com.dragonminez.champions.bosses.executor.ExecutorCoreo;
import com.dragonminez.champions.bosses.executor.ExecutorVazioEntity;
import com.dragonminez.champions.bosses.executor.anim.CenaPonte;
import com.dragonminez.champions.bosses.executor.cliente.anim.PoseInercial;
import com.dragonminez.champions.bossfight.client.BossQuadro;
import com.dragonminez.champions.bossfight.client.BossSuave;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class ExecutorCorpoCliente {

	public static final double GIRO_MEIA_VIDA = 0.16;
	public static final double GIRO_GRAUS_SEG = 170.0;
	private static final double OLHAR_YAW_MAX = 38.0;
	private static final double OLHAR_PITCH_MAX = 22.0;
	private static final double OLHAR_MEIA_VIDA = 0.20;
	private static final double OLHAR_GRAUS_SEG = 140.0;
	private static final double SALTO_QUADRO = 8.0;
	private static final double AVISO_FOLGA_S = 4.0;

	/**
	 * Returns the instance cached on the entity; on first use it creates one, stores it and seeds
	 * it with the entity's current pose text so the state is known before the first frame.
	 */
	public static ExecutorCorpoCliente de(ExecutorVazioEntity e) {
		if (e.clienteEstado() instanceof ExecutorCorpoCliente c) {
			return c;
		}
		ExecutorCorpoCliente novo = new ExecutorCorpoCliente();
		e.clienteEstado(novo);
		novo.aoEstado(e.poseTexto());
		return novo;
	}

	private final BossSuave suave = new BossSuave(new TrilhaTempo(12.0, 0.25, 0.08, 0.45));

	private final MolaCritica giro = new MolaCritica();
	private final MolaCritica velocidade = new MolaCritica();
	private final MolaCritica olharYaw = new MolaCritica();
	private final MolaCritica olharPitch = new MolaCritica();

	public final PoseInercial pose = new PoseInercial();
	private final ExecutorCoreo.Trecho trecho = new ExecutorCoreo.Trecho();

	/**
	 * Frame id of the last processed quadro() call; -1 lets any first frame id other than -1
	 * through.
	 */
	private long quadro = -1;

	private double x;
	private double y;
	private double z;
	private double yaw;
	private double vel;
	private boolean tem;
	private boolean noAr;
	private boolean andando;
	private double faseAnda;
	/**
	 * Kept from the previous frame so quadro() can spot the drop below 0.02 that records where the
	 * body vanished; oculto() uses the same 0.02 cut.
	 */
	private double largura = 1.0;
	/**
	 * NaN means no slap or reappearance timer is running.
	 */
	private double tapaDesde = Double.NaN;
	private double reapareceDesde = Double.NaN;

	private boolean batia;

	private ExecutorCoreo.Estado estado;
	private double estadoDesde;
	private double golpeDesde;
	private double golpeAvisoS;
	private String golpe = "";

	private final double[] sumiuEm = new double[3];
	private double sumiuQuando = Double.NaN;
	private final double[] surgiuEm = new double[3];
	private double surgiuQuando = Double.NaN;

	private double chegadaT = Double.NaN;
	/**
	 * Bit flags per blade i: bit i means "cai" was sent, bit 3+i means "cravada", bit 6+i means it
	 * was sent back to "orbita".
	 */
	private int chegadaFeito;
	private final double[] chegadaPonto = new double[3];

	private boolean marcarSurgir;

	private double recuo;
	private double recuoX;
	private double recuoZ;

	private static final double COLO_RAIO = 6.5;
	private static final double COLO_ALTO = 15.0;
	private static final double MIOLO_RAIO = 3.6;
	private static final double MIOLO_ALTO = 22.0;

	public void destino(double px, double py, double pz, float parcial) {
		suave.destino(px, py, pz, parcial);
	}

	/**
	 * A repeat with the same seq and estado returns early, so a re-sync does not restart
	 * estadoDesde and the clip timing.
	 */
	public void aoEstado(String pose) {
		ExecutorCoreo.Estado novo = ExecutorCoreo.ler(pose);
		ExecutorCoreo.Estado antes = this.estado;
		if (novo != null && antes != null && novo.seq() == antes.seq()
				&& novo.estado().equals(antes.estado())) {
			return;
		}
		double agora = System.nanoTime() / 1_000_000_000.0;
		// Whether the state being replaced was the warning stage of the "passo" move.
		boolean eraPasso = antes != null && "passo".equals(antes.golpe()) && "aviso".equals(antes.etapa());
		this.estado = novo;
		this.estadoDesde = agora;
		if (novo == null || !"aviso".equals(novo.etapa())) {
			/* durante o aviso a janela é a que o servidor anunciou; fora dele lembra o
				golpe cuja janela já correu, pra não reabrir o aviso ao re-sincronizar estado no meio dele */
			if (novo == null || !novo.golpe().equals(golpe)) {
				golpe = "";
				golpeDesde = agora;
				golpeAvisoS = 0.0;
			}
		} else {
			golpe = novo.golpe();
			golpeDesde = agora;
			golpeAvisoS = novo.duracaoS();
		}
		// Leaving the passo warning clears the smoothing and sets tem false, so the next quadro()
		// snaps to the new place instead of sliding there; marcarSurgir records where the body
		// shows up again, and if the new move is not passo the width grows back from
		// reapareceDesde.
		if (eraPasso) {
			suave.limpar();
			tem = false;
			marcarSurgir = true;
			if (novo == null || !"passo".equals(novo.golpe())) {
				reapareceDesde = agora;
			}
		}
		// Any parsed state cancels a pending slap, since the slap only starts while estado is
		// null.
		if (novo != null) {
			tapaDesde = Double.NaN;
		}
	}

	/**
	 * The frame id guard keeps several calls in one frame from stepping the springs and the walk
	 * phase twice.
	 */
	public void quadro(ExecutorVazioEntity e, float parcial) {
		long feitos = BossQuadro.id();
		if (feitos == quadro) {
			return;
		}
		quadro = feitos;
		double agora = BossQuadro.segundos();
		double dt = BossQuadro.dt();

		Vec3 pos = suave.posicao(e, parcial);
		double destinoYaw = suave.yaw(e, parcial);

		double ex = pos.f_82479_ - x;
		double ey = pos.f_82480_ - y;
		double ez = pos.f_82481_ - z;
		// On the first frame, or after a jump of more than 8 blocks (squared distance over 64),
		// the yaw spring is reset to the target written relative to the current yaw and the speed
		// resets to zero instead of spiking.
		if (!tem || ex * ex + ey * ey + ez * ez > SALTO_QUADRO * SALTO_QUADRO) {
			giro.por(tem ? yaw + AnimMat.deltaGraus(yaw, destinoYaw) : destinoYaw);
			velocidade.por(0);
			vel = 0;
			tem = true;
		} else if (dt > 1e-4) {
			vel = Math.max(0, velocidade.passo(Math.sqrt(ex * ex + ez * ez) / dt,
				0.12, dt));
		}
		x = pos.f_82479_;
		y = pos.f_82480_;
		z = pos.f_82481_;
		yaw = giro.passoGraus(destinoYaw, GIRO_MEIA_VIDA, dt, GIRO_GRAUS_SEG);

		noAr = e.isFlying();
		andando = !noAr && ExecutorCoreo.andando(andando, vel);
		if (andando) {
			faseAnda += dt * ExecutorCoreo.ritmoDeAndar(vel);
		}

		/* o aviso expira passado o tempo anunciado mais uma folga */
		if (this.estado != null && "aviso".equals(this.estado.etapa())
			&& agora - this.estadoDesde > this.estado.duracaoS() + AVISO_FOLGA_S) {
			// With duracaoS 1.5 the warning is dropped 5.5 s after it began, even if no later
			// state arrives.
			this.estado = null;
		}

		boolean bate = e.f_20911_;
		// Only the rising edge of the swing flag, with no scripted state, starts a slap; it ends
		// after 0.8 s, the same window ExecutorDiretor plays it.
		if (bate && !batia && this.estado == null) {
			tapaDesde = agora;
		}
		batia = bate;
		if (!Double.isNaN(tapaDesde) && agora - tapaDesde > 0.8) {
			tapaDesde = Double.NaN;
		}

		// Head yaw is taken relative to the body yaw and clamped to ±38°, pitch to ±22°, before
		// the springs smooth them.
		double relYaw = Mth.m_14008_(
			AnimMat.deltaGraus(yaw, Mth.m_14189_(parcial, e.f_20886_, e.f_20885_)),
			-OLHAR_YAW_MAX, OLHAR_YAW_MAX);
		double relPitch = Mth.m_14008_(
			Mth.m_14179_(parcial, e.f_19860_, e.m_146909_()), -OLHAR_PITCH_MAX, OLHAR_PITCH_MAX);
		olharYaw.passoLimitado(relYaw, OLHAR_MEIA_VIDA, dt, OLHAR_GRAUS_SEG);
		olharPitch.passoLimitado(relPitch, OLHAR_MEIA_VIDA, dt, OLHAR_GRAUS_SEG);

		double largura = 1.0;
		// During the passo warning the width follows time in the warning against its length,
		// otherwise the arrival curve; after passo has ended the reappearance timer drives it
		// until it reaches 1.
		if (this.estado != null && "passo".equals(this.estado.golpe())) {
			largura = "aviso".equals(this.estado.etapa())
				? ExecutorCoreo.passoLarguraNoAviso(agora - this.estadoDesde, this.estado.duracaoS())
				: ExecutorCoreo.passoLarguraNaChegada(agora - this.estadoDesde);
		} else if (!Double.isNaN(reapareceDesde)) {
			largura = ExecutorCoreo.passoLarguraNaChegada(agora - reapareceDesde);
			if (largura >= 1.0) {
				reapareceDesde = Double.NaN;
			}
		}
		// The arrival phase counts only while the state is "chegada" and less than 10.6 s have
		// passed.
		boolean chegando = this.estado != null && "chegada".equals(this.estado.estado())
			&& agora - this.estadoDesde < 10.6;
		if (chegando) {
			// chegadaT is still NaN on the first arrival frame, so the blade flags start from
			// zero.
			if (Double.isNaN(chegadaT)) {
				chegadaFeito = 0;
			}
			double t = agora - this.estadoDesde;
			/* usa o instante da revelação da cena quando ele cai perto do t local;
			   fora disso vale o t local */
			double r = CenaPonte.tRevelacao();
			// For example r = 3.2 against t = 3.0 uses 3.2, while r = 6.0 falls back to 3.0.
			this.chegadaT = Double.isFinite(r) && Math.abs(r - t) < 1.5 ? r : t;
			// During arrival the body is fully shown or fully hidden, with no fade.
			largura = ExecutorCoreo.chegadaCorpo(this.chegadaT) ? 1.0 : 0.0;
			recuo = ExecutorCoreo.chegadaRecuo(this.chegadaT);
			laminasDaChegada();
		} else {
			if (!Double.isNaN(chegadaT)) {
				/* as lâminas que ainda não voltaram à órbita voltam agora */
				for (int i = 0; i < 3; i++) {
					if (((chegadaFeito >> (6 + i)) & 1) == 0) {
						ExecutorLaminas.aoEstado(i, "orbita", 0, 0, 0, 0);
					}
				}
				pose.cortar();
			}
			chegadaT = Double.NaN;
			recuo = 0.0;
		}
		// The recoil moves the body against Minecraft's facing vector (-sin yaw, cos yaw); at yaw
		// 0 it shifts z by -recuo.
		double r = Math.toRadians(yaw);
		recuoX = Math.sin(r) * recuo;
		recuoZ = -Math.cos(r) * recuo;
		// Arrival hides the body on purpose, so only other drops below 0.02 record a vanish point.
		if (!chegando && largura < 0.02 && this.largura >= 0.02) {
			sumiuEm[0] = x;
			sumiuEm[1] = y;
			sumiuEm[2] = z;
			sumiuQuando = agora;
		}
		/* marca onde e quando o corpo volta a aparecer */
		if (marcarSurgir && largura > 0.0) {
			surgiuEm[0] = x;
			surgiuEm[1] = y;
			surgiuEm[2] = z;
			surgiuQuando = agora;
			marcarSurgir = false;
			pose.cortar();
		}
		this.largura = largura;
	}

	/**
	 * For each blade before its departure time: 0.38 s before its crava time it sends "cai" with
	 * the remaining milliseconds (at least 50), e.g. crava 4.0 and chegadaT 3.7 give 300; at crava
	 * it sends "cravada"; after departure it sends "orbita" once. chegadaT can jump when the scene
	 * time is adopted, so several events may fire in one frame.
	 */
	private void laminasDaChegada() {
		for (int i = 0; i < 3; i++) {
			double crava = ExecutorCoreo.CHEGADA_CRAVA_S[i];
			if (chegadaT >= ExecutorCoreo.chegadaArranca(i)) {
				if (((chegadaFeito >> (6 + i)) & 1) == 0) {
					chegadaFeito |= 1 << (6 + i);
					ExecutorLaminas.aoEstado(i, "orbita", 0, 0, 0, 0);
				}
			} else {

				if (chegadaT >= crava - 0.38 && ((chegadaFeito >> i) & 1) == 0) {
					chegadaFeito |= 1 << i;
					pontoDoTriangulo(i);
					ExecutorLaminas.aoEstado(i, "cai",
						chegadaPonto[0], chegadaPonto[1], chegadaPonto[2],
						Math.round(Math.max(0.05, crava - chegadaT) * 1000));
				}
				if (chegadaT >= crava && ((chegadaFeito >> (3 + i)) & 1) == 0) {
					chegadaFeito |= 1 << (3 + i);
					pontoDoTriangulo(i);
					ExecutorLaminas.aoEstado(i, "cravada",
						chegadaPonto[0], chegadaPonto[1], chegadaPonto[2], 0);
				}
			}
		}
	}

	/**
	 * chegadaTriangulo fills slots 0 and 1 with a local offset, read as px and pz, which is
	 * rotated by the body yaw, placed around the body and raised 10.5 blocks; the same array then
	 * holds the world point.
	 */
	private void pontoDoTriangulo(int i) {
		ExecutorCoreo.chegadaTriangulo(i, chegadaPonto);
		double px = chegadaPonto[0];
		double pz = chegadaPonto[1];
		double fixo = Math.toRadians(yaw);
		double s = Math.sin(fixo);
		double c = Math.cos(fixo);
		chegadaPonto[0] = x + pz * c - px * s;
		chegadaPonto[1] = y + 10.5;
		chegadaPonto[2] = z + pz * s + px * c;
	}

	public double chegadaT() { return chegadaT; }

	public boolean ajoelhado() {
		if (this.estado == null) {
			return false;
		}
		String e = this.estado.estado();
		return "corte50:desce".equals(e) || "aberto".equals(e) || "levanta".equals(e);
	}

	/**
	 * Tests whether the camera sits in an upright cylinder around the recoil-shifted body, from 2
	 * blocks below the feet: radius 6.5 and height 15 while kneeling, otherwise 3.6 and 22.
	 * Returns false when no usable camera is available.
	 */
	public boolean cameraNoColo() {
		boolean ajoelhado = ajoelhado();
		double raio = ajoelhado ? COLO_RAIO : MIOLO_RAIO;
		double alto = ajoelhado ? COLO_ALTO : MIOLO_ALTO;
		Camera cam = Minecraft.m_91087_().f_91063_.m_109153_();
		if (cam == null || !cam.m_90593_()) {
			return false;
		}
		Vec3 p = cam.m_90583_();
		double dx = p.f_82479_ - (x + recuoX);
		double dz = p.f_82481_ - (z + recuoZ);
		double dy = p.f_82480_ - y;
		return dx * dx + dz * dz < raio * raio && dy > -2 && dy < alto;
	}

	public boolean olhosApagados() {
		return !Double.isNaN(chegadaT) && ExecutorCoreo.chegadaOlhosApagados(chegadaT);
	}

	public double x() { return x; }
	public double y() { return y; }
	public double z() { return z; }
	public double yaw() { return yaw; }
	public double velocidade() { return vel; }
	public boolean noAr() { return noAr; }
	public boolean andando() { return andando; }
	public double faseAnda() { return faseAnda; }
	public double largura() { return largura; }
	public boolean oculto() { return largura < 0.02; }
	public double olharYaw() { return olharYaw.x; }
	public double olharPitch() { return olharPitch.x; }
	public ExecutorCoreo.Estado estado() { return estado; }
	public double estadoDesde() { return estadoDesde; }
	public double tapaDesde() { return tapaDesde; }
	/**
	 * These return the internal arrays, so callers see later updates unless they copy.
	 */
	public double[] sumiuEm() { return sumiuEm; }
	public double sumiuQuando() { return sumiuQuando; }
	public double[] surgiuEm() { return surgiuEm; }
	public double surgiuQuando() { return surgiuQuando; }

	private final double[][] laminaPos = new double[3][3];
	private final double[][] laminaDir = new double[3][3];
	private final double[][] laminaLado = new double[3][3];
	private final long[] laminaQuadro = {-1, -1, -1};
	/**
	 * Scratch vector shared by all instances; each use writes it and reads it back right away.
	 */
	private static final Vector3f V = new Vector3f();

	/**
	 * Converts a model-pixel point (divided by 16) through the matrix, scales it and offsets it by
	 * body position plus recoil; the blade's local up and side axes are normalized, with the plain
	 * axes used when the transform collapses them.
	 */
	public void guardarLamina(int i, Matrix4f matriz, float px, float py, float pz, double escala) {
		matriz.transformPosition(V.set(px / 16f, py / 16f, pz / 16f));
		laminaPos[i][0] = x + recuoX + V.x * escala;
		laminaPos[i][1] = y + V.y * escala;
		laminaPos[i][2] = z + recuoZ + V.z * escala;

		matriz.transformDirection(V.set(0, 1, 0));
		double da = Math.sqrt(V.x * V.x + V.y * V.y + V.z * V.z);
		if (da > 1e-6) {
			laminaDir[i][0] = V.x / da;
			laminaDir[i][1] = V.y / da;
			laminaDir[i][2] = V.z / da;
		} else {
			laminaDir[i][0] = 0;
			laminaDir[i][1] = 1;
			laminaDir[i][2] = 0;
		}

		matriz.transformDirection(V.set(1, 0, 0));
		double dl = Math.sqrt(V.x * V.x + V.y * V.y + V.z * V.z);
		if (dl > 1e-6) {
			laminaLado[i][0] = V.x / dl;
			laminaLado[i][1] = V.y / dl;
			laminaLado[i][2] = V.z / dl;
		} else {
			laminaLado[i][0] = 1;
			laminaLado[i][1] = 0;
			laminaLado[i][2] = 0;
		}
		laminaQuadro[i] = BossQuadro.id();
	}

	private final double[][] olhoPos = new double[2][3];
	private long olhoQuadro = -1;
	/**
	 * Eye offset in model pixels; the x part is mirrored for the two eyes.
	 */
	private static final float[] OLHO_PX = {4.3f, 107.6f, -12.05f};

	public void guardarOlhos(Matrix4f matriz, double escala) {
		for (int i = 0; i < 2; i++) {
			matriz.transformPosition(V.set((i == 0 ? -1 : 1) * OLHO_PX[0] / 16f, OLHO_PX[1] / 16f, OLHO_PX[2] / 16f));
			olhoPos[i][0] = x + recuoX + V.x * escala;
			olhoPos[i][1] = y + V.y * escala;
			olhoPos[i][2] = z + recuoZ + V.z * escala;
		}
		olhoQuadro = BossQuadro.id();
	}

	/**
	 * False if the eyes were never stored or the stored frame is over 30 frame ids old; otherwise
	 * copies the point into fora.
	 */
	public boolean olho(int i, double[] fora) {
		if (olhoQuadro < 0 || BossQuadro.id() - olhoQuadro > 30) {
			return false;
		}
		fora[0] = olhoPos[i][0];
		fora[1] = olhoPos[i][1];
		fora[2] = olhoPos[i][2];
		return true;
	}

	public boolean ladoDaLamina(int i, double[] fora) {
		if (laminaQuadro[i] < 0 || BossQuadro.id() - laminaQuadro[i] > 30) {
			return false;
		}
		fora[0] = laminaLado[i][0];
		fora[1] = laminaLado[i][1];
		fora[2] = laminaLado[i][2];
		return true;
	}

	public boolean lugarDaLamina(int i, double[] ponta, double[] direcao) {
		if (laminaQuadro[i] < 0 || BossQuadro.id() - laminaQuadro[i] > 30) {
			return false;
		}
		ponta[0] = laminaPos[i][0];
		ponta[1] = laminaPos[i][1];
		ponta[2] = laminaPos[i][2];
		direcao[0] = laminaDir[i][0];
		direcao[1] = laminaDir[i][1];
		direcao[2] = laminaDir[i][2];
		return true;
	}

	/**
	 * Clearing clipe first makes an empty clip mean "no scripted clip" for callers, including when
	 * there is no state.
	 */
	public ExecutorCoreo.Trecho trechoDoEstado(double agora) {
		trecho.clipe = "";
		if (estado == null) {
			return trecho;
		}
		ExecutorCoreo.resolver(estado, agora - estadoDesde, agora - golpeDesde, golpeAvisoS, noAr, trecho);
		return trecho;
	}

	/**
	 * Moves the pose stack from the entity's interpolated position, the render origin, to the
	 * smoothed body position plus recoil.
	 */
	public void aplicar(PoseStack p, ExecutorVazioEntity e, float parcial) {
		double csx = e.f_19854_ + (e.m_20185_() - e.f_19854_) * parcial;
		double csy = e.f_19855_ + (e.m_20186_() - e.f_19855_) * parcial;
		double csz = e.f_19856_ + (e.m_20189_() - e.f_19856_) * parcial;
		p.m_85837_(x + recuoX - csx, y - csy, z + recuoZ - csz);
	}

	/**
	 * Negates the local x and z, scales, rotates by yaw and adds the body position plus recoil; at
	 * yaw 0 a local (1, 0, 2) with scale 1 lands at x−1 and z−2.
	 */
	public void ponto(double px, double py, double pz, double escala, double[] fora) {
		double r = Math.toRadians(yaw);
		double s = Math.sin(r);
		double c = Math.cos(r);
		double a = -px * escala;
		double b = -pz * escala;
		fora[0] = x + recuoX + a * c - b * s;
		fora[1] = y + py * escala;
		fora[2] = z + recuoZ + a * s + b * c;
	}
}
