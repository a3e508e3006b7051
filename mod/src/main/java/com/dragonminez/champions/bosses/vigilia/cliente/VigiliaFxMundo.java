/*
 * Draws the boss fight's world-space light effects once per frame after particles. These are the
 * floor lit by the boss's light source with debris shadows, the eye beams and their floor spots,
 * attack warnings and impacts, marks and cages around pinned players, the flash wave, and hit
 * glows. desenhar is the single entry point: it checks client state, records the body's feet
 * position, then fills three render batches in order (white texture, beam texture, point texture),
 * ending each batch before opening the next. Every helper writes through ver, which counts
 * vertices into a per-frame total. The helpers share static scratch arrays, springs and a cached
 * floor grid, so calls must not overlap; limpar resets that cached state.
 */
package com.dragonminez.champions.bosses.vigilia.cliente;

import com.dragonminez.champions.bosses.comum.anim.MolaCritica;
import com.dragonminez.champions.bosses.vigilia.VigiliaCorpoEntity;
import com.dragonminez.champions.bosses.vigilia.VigiliaForma;
import com.dragonminez.champions.bosses.vigilia.VigiliaOlhar;
import com.dragonminez.champions.bosses.vigilia.VigiliaPontes;
import com.dragonminez.champions.bossfight.client.BossQuadro;
import com.dragonminez.champions.bossfight.client.BossSemNevoa;
import com.dragonminez.champions.fight.client.FightCamera;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Holds only static state and helpers; the grid and occlusion caches persist between frames until
 * limpar or a change of arena center or light origin invalidates them.
 */
final class VigiliaFxMundo {

	/**
	 * No instances are made; everything is reached through the static methods.
	 */
	private VigiliaFxMundo() {
	}

	/**
	 * Colour triples with components in 0..1; ESCURO_CHAO is written directly, the others come
	 * from cor.
	 */
	private static final float[] ESCURO_CHAO = {0.02f, 0.03f, 0.06f};
	private static final float[] LUZ = cor(0xC4DFFF);
	private static final float[] LUZ_FUNDA = cor(0x84B6FF);
	private static final float[] AMBAR = cor(0xFFB547);
	private static final float[] AMBAR_CLARO = cor(0xFFE7A6);
	private static final float[] PROTEGE = cor(0x5FE3F0);
	private static final float[] OURO = cor(0xF2DFA0);
	private static final float[] IMPACTO = cor(0xFFF4D6);

	/**
	 * Segment counts: SEG_FACHO stations along beams and cones, SEG_DISCO for floor rings,
	 * SEG_ANEL for a full camera-facing arc.
	 */
	private static final int SEG_FACHO = 8;
	private static final int SEG_DISCO = 32;
	private static final int SEG_ANEL = 64;
	/**
	 * Scales eye-beam strength before the per-eye openness and pulse multiply it.
	 */
	private static final float FACHO_FORCA = 0.30f;
	/**
	 * Alphas of a floor spot from its centre outward, then the bright rim; all are scaled by the
	 * eye's openness.
	 */
	private static final float MANCHA_MIOLO = 0.06f;
	private static final float MANCHA_MEIO = 0.10f;
	private static final float MANCHA_FORA = 0.20f;
	private static final float MANCHA_BORDA = 0.85f;
	/**
	 * Half-width of the bright rim around spots and pools.
	 */
	private static final float BORDA_LARG = 0.16f;
	/**
	 * Floor grid spacing in blocks; together with RAIO_CHAO it fixes the grid size.
	 */
	private static final double CEL = 2.0;
	private static final double RAIO_CHAO = 46.0;
	/**
	 * Vertices per grid side: (int)(2 * 46 / 2) + 1 = 47, so every per-vertex array has 47 * 47 =
	 * 2209 entries indexed vz * NV + vx.
	 */
	private static final int NV = (int) (2 * RAIO_CHAO / CEL) + 1;
	/**
	 * Floor opacity used by the short chao overload; the full-look floor and the sweep band pass
	 * their own values.
	 */
	private static final float CHAO_ALFA = 0.24f;
	private static final float FAIXA_ALFA = 0.5f;
	private static final float OLHAR_ALFA = 0.45f;

	/**
	 * Splits a packed 0xRRGGBB integer into three floats in 0..1; for example 0x00FF00 gives {0,
	 * 1, 0}.
	 */
	private static float[] cor(int rgb) {
		return new float[]{((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f};
	}

	/**
	 * Per-frame multiplier set in desenhar: 0.6 when VigiliaTexturas reports a shader pack,
	 * otherwise 1; it scales the additive sweep walls and the flash wave.
	 */
	private static float pacote = 1f;

	/**
	 * Vertex count of the last finished frame, published from desenhar's finally block even if
	 * drawing threw.
	 */
	static int ultimoVertices;

	/**
	 * Running count for the current frame; reset at the start of desenhar and incremented by every
	 * ver call.
	 */
	private static int vertices;

	// Upper bound for the vertices drawn in one frame.
	static int piorCaso() {
		// A fixed sum of per-effect budgets; it is not derived from the SEG_ constants, so it does
		// not follow changes to them or to the loops.
		return 8 * 456 + 8464 + 936 + 560 + 3072 + 2560 + 144 + 8 + 1624 + 880 + 5596;
	}

	/**
	 * Floor height at each grid vertex, as returned by the heightmap or pisoSobTeto.
	 */
	private static final float[] chaoY = new float[NV * NV];
	/**
	 * Weight 0..1 per vertex: 0 where no floor lies within 4 blocks of the arena height, otherwise
	 * a fade toward the grid edge; every floor pass skips vertices at 0.
	 */
	private static final float[] chaoMascara = new float[NV * NV];
	/**
	 * Light per vertex for the current frame, rewritten by luzDoChao before its quads read it.
	 */
	private static final float[] chaoLuz = new float[NV * NV];

	/**
	 * Arena centre the grid was sampled around; NaN never equals anything, so a NaN here forces
	 * prepararChao to rebuild.
	 */
	private static double chaoPx = Double.NaN;
	private static double chaoPy, chaoPz;
	/**
	 * Nanosecond time of the last grid build; MIN_VALUE means never built.
	 */
	private static long chaoFeito = Long.MIN_VALUE;

	/**
	 * Raw raycast result per vertex: 1 when the ray from the light origin reached it, 0 when
	 * blocked.
	 */
	private static final byte[] blocoCru = new byte[NV * NV];
	/**
	 * Visibility target per vertex after the neighbour filter in blocos.
	 */
	private static final float[] blocoAlvo = new float[NV * NV];
	/**
	 * Visibility actually used for lighting, eased toward blocoAlvo each frame.
	 */
	private static final float[] blocoMostrado = new float[NV * NV];
	/**
	 * Light origin the current raycast sweep started from; NaN forces a new sweep.
	 */
	private static double blocoSx = Double.NaN;
	private static double blocoSy, blocoSz;
	/**
	 * Index of the next vertex to raycast; reaching NV * NV means the sweep is finished.
	 */
	private static int blocoProximo;

	static {
		// Starting fully visible keeps the floor lit while the first sweep is still running.
		Arrays.fill(blocoAlvo, 1f);
		Arrays.fill(blocoMostrado, 1f);
	}

	/**
	 * Smoothed seal charge shown by selo; forgotten when no eye is marked.
	 */
	private static final MolaCritica cargaMostrada = new MolaCritica();
	/**
	 * Smoothed blindness factor in aberturas: eases toward 0 while the boss is exposed and toward
	 * 1 otherwise.
	 */
	private static final MolaCritica luzViva = new MolaCritica();
	/**
	 * Smoothed floor height of each spot, one per eye slot; slots are indexed by eye position
	 * within a ring, so rings must have at most 8 eyes.
	 */
	private static final MolaCritica[] manchaY = new MolaCritica[8];

	static {
		for (int i = 0; i < manchaY.length; i++) manchaY[i] = new MolaCritica();
	}

	/**
	 * Drops every cache and spring so the next fight starts from scratch: both NaN markers force a
	 * grid rebuild and a new raycast sweep.
	 */
	static void limpar() {
		chaoPx = Double.NaN;
		blocoSx = Double.NaN;
		Arrays.fill(blocoAlvo, 1f);
		Arrays.fill(blocoMostrado, 1f);
		cargaMostrada.esquecer();
		luzViva.esquecer();
		for (MolaCritica m : manchaY) m.esquecer();
		// Also zeroed at the start of each desenhar; clearing here covers frames where desenhar is
		// not called.
		claraoEnvelope = 0.0;
		VigiliaDestrocos.limpar();
	}

	/**
	 * Openness of each eye in the active ring for this frame, filled by aberturas and read by all
	 * three batches.
	 */
	private static final float[] abertura = new float[8];
	/**
	 * Eyelid springs for the 18 eyes used when no body client state exists, and kept in step with
	 * the body when it does, so switching between them does not jump.
	 */
	private static final VigiliaMolas.Palpebra[] SEM_CORPO = new VigiliaMolas.Palpebra[18];

	static {
		for (int i = 0; i < SEM_CORPO.length; i++) SEM_CORPO[i] = new VigiliaMolas.Palpebra();
	}

	/**
	 * Scratch outputs: tmp3 is passed to cc.olho as working space, tmp4 receives spot x, y, z and
	 * radius from VigiliaOlhar.mancha.
	 */
	private static final double[] tmp3 = new double[3];
	private static final double[] tmp4 = new double[4];
	/**
	 * Position of the eye currently being drawn, overwritten per eye.
	 */
	private static final double[] olho = new double[3];
	/**
	 * Position from eye index 18 of the body, filled once per frame in desenhar and used by
	 * claraoOnda and clarao.
	 */
	private static final double[] pupila = new double[3];
	/**
	 * Light origin: the body's feet plus 5 blocks up; floor lighting, raycasts and shadow
	 * projections all start here.
	 */
	private static final double[] centro = new double[3];
	/**
	 * Scratch for projecting the pupil to the screen in clarao.
	 */
	private static final Vector4f proj = new Vector4f();
	private static final Matrix4f pv = new Matrix4f();

	/**
	 * Pupil position in normalised screen coordinates (0..1, y down), clamped to -0.2..1.2, for
	 * the overlay.
	 */
	static float pupilaTelaX = 0.5f, pupilaTelaY = 0.4f;
	/**
	 * Angle between the local player's look and the pupil, from VigiliaOlhar.anguloPara.
	 */
	static double pupilaAngulo = 180.0;
	/**
	 * Strength of the flash this frame; stays 0 unless clarao runs.
	 */
	static double claraoEnvelope;
	/**
	 * Frame id of the last clarao update, so readers can tell whether the pupil fields are
	 * current.
	 */
	static long pupilaQuadro = -1L;

	/**
	 * Columns across the sweep band; faixaL and faixaY are laid out column-major as k * NV + vz.
	 */
	private static final int NCOL = 8;
	private static final float[] faixaL = new float[NCOL * NV];
	private static final float[] faixaY = new float[NCOL * NV];
	/**
	 * Lateral offset of each column from the band centre, set per call in faixaChao.
	 */
	private static final double[] faixaD = new double[NCOL];

	/**
	 * Render-stage handler; runs only at AFTER_PARTICLES and only while the fight client state is
	 * active, a level and player exist and the boss is not hidden.
	 */
	static void desenhar(RenderLevelStageEvent evento) {
		if (evento.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
		VigiliaEstadoCliente c = VigiliaEstadoCliente.EU;
		// Reset before the early returns so the overlay sees 0 on any frame that draws nothing.
		claraoEnvelope = 0.0;
		if (!c.ativo()) return;
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null || mc.f_91074_ == null) return;
		if (VigiliaPontes.bossOculto()) return;
		VigiliaTexturas.garantir(mc);

		float pt = evento.getPartialTick();
		double agora = VigiliaRelogio.agoraMs();
		// g is the fight clock from c.t0; when it is NaN or no config has arrived, ate is false
		// and every phase-driven effect is skipped.
		double g = VigiliaRelogio.luta(c.t0);
		double dt = BossQuadro.dt();
		boolean ate = !Double.isNaN(g) && c.temCfg;
		Camera camera = evento.getCamera();
		Vec3 cam = camera.m_90583_();
		PoseStack pose = evento.getPoseStack();

		VigiliaCorpoEntity corpo = VigiliaCliente.corpo();
		VigiliaCorpoCliente cc = corpo == null ? null : VigiliaCorpoCliente.de(corpo);
		// The body renderer may already have recorded its feet this frame; only when it has not is
		// the interpolated position and yaw copied here.
		if (cc != null && cc.quadro != BossQuadro.id()) {
			Vec3 p = corpo.m_20318_(pt);
			cc.peX = p.f_82479_;
			cc.peY = p.f_82480_;
			cc.peZ = p.f_82481_;
			cc.yaw = corpo.m_146908_();
			cc.temPe = true;
		}

		// Counter and shader multiplier are reset before any drawing.
		vertices = 0;
		pacote = VigiliaTexturas.shaderPack() ? 0.6f : 1f;
		// Pushed here and popped in finally, so the pose stack stays balanced even if a helper
		// throws.
		pose.m_85836_();
		Matrix4f pos = pose.m_85850_().m_252922_();
		Matrix3f normal = pose.m_85850_().m_252943_();
		MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
		try {
			// Debris runs first because floor lighting and shadows read VigiliaDestrocos.ESFERA
			// and quantos; NaN is passed when the fight clock is not valid.
			VigiliaDestrocos.calcular(c, ate ? g : Double.NaN);
			vertices += VigiliaDestrocos.desenhar(pose, cam, buffers, c, ate ? g : 0.0);
			if (cc != null) {
				// Pupil and light origin are filled before any helper needs them; without a body
				// they keep old values, which is why every user of them is gated on cc.
				cc.olho(18, tmp3, pupila);
				centro[0] = cc.peX;
				centro[1] = cc.peY + 5.0;
				centro[2] = cc.peZ;
			}

			var tBranco = BossSemNevoa.tipo(RenderType.m_234338_(VigiliaTexturas.BRANCO));
			var bBranco = buffers.m_6299_(tBranco);
			// Floor light needs the body because it starts at centro.
			if (ate && cc != null) luzDoChao(bBranco, pos, normal, cam, mc.f_91073_, c, agora);
			int roda = c.rodaViva();
			boolean temFase = ate && roda >= 0;
			boolean olhos = temFase && cc != null;
			// Openness must be computed before any of the three eye loops read abertura.
			if (temFase) aberturas(cc, corpo, c, roda, g, dt);
			if (temFase) for (int r = 0; r < VigiliaForma.N[roda]; r++) {
				int i = VigiliaForma.BASE[roda] + r;
				float a = abertura[r];
				// Nearly closed eyes (under 0.03) draw no spot, beam or glow.
				if (a < 0.03f) continue;
				VigiliaOlhar.mancha(c.farol, c.fase, roda, r, g, c.semente, c.px, c.py, c.pz, tmp4);
				// Height at the spot, accepted only within 3 blocks of the arena floor; the spring
				// in manchaY then eases the spot toward it.
				double alvo = alturaDoChao(mc.f_91073_, tmp4[0], tmp4[2], c.py);
				double vivo = manchaY[r].passo(alvo, 0.12, dt);
				// Lifts the spot 0.09 above the floor plus 0.004 per slot, so overlapping spots do
				// not share one plane.
				double y = vivo + 0.09 + r * 0.004;
				mancha(bBranco, pos, normal, cam, tmp4[0], y, tmp4[2], tmp4[3], a);
			}
			for (VigiliaEstadoCliente.Lagrimas l : c.lagrimas) pocas(bBranco, pos, normal, cam, l, agora);
			for (VigiliaEstadoCliente.Lamina lm : c.laminas) lamina(bBranco, pos, normal, cam, lm, agora);
			if (c.varredura != null) {
				varreduraAviso(bBranco, pos, normal, cam, c.varredura, agora);
				varreduraParedeAlfa(bBranco, pos, normal, cam, c.varredura, agora);
			}
			if (cc != null) {
				selo(bBranco, pos, normal, cam, camera, mc, cc, c, agora, pt, dt);
				olhosQueFecharam(bBranco, pos, normal, cam, camera, cc, c);
			}
			fixados(bBranco, null, pos, normal, cam, mc, c, agora, pt);
			if (c.noAr) noArVeu(bBranco, pos, normal, cam, camera, mc, c, agora, pt, cc != null);
			// Ends the white batch before the beam batch opens.
			buffers.m_109912_(tBranco);

			var tFacho = BossSemNevoa.tipo(RenderType.m_110488_(VigiliaTexturas.FACHO));
			var bFacho = buffers.m_6299_(tFacho);
			// Beams end at manchaY[r].x, the height eased in the white pass above, so that pass
			// must run first.
			if (olhos) for (int r = 0; r < VigiliaForma.N[roda]; r++) {
				int i = VigiliaForma.BASE[roda] + r;
				float a = abertura[r];
				if (a < 0.03f) continue;
				VigiliaOlhar.mancha(c.farol, c.fase, roda, r, g, c.semente, c.px, c.py, c.pz, tmp4);
				cc.olho(i, tmp3, olho);
				// Gentle pulse between 0.94 and 1.06, phase-shifted per eye by i * 1.9.
				double p = 1.0 + 0.06 * Math.sin(agora / 1000.0 * 4.4 + i * 1.9);
				facho(bFacho, pos, normal, cam, olho[0], olho[1], olho[2], tmp4[0], manchaY[r].x + 0.09, tmp4[2], c.farol.raioOlho, tmp4[3], (float) (FACHO_FORCA * a * p));
				// The airborne cone is added to the ground beam, not drawn instead of it.
				if (c.noAr) coneDoOlho(bFacho, pos, normal, cam, c, olho[0], olho[1], olho[2], tmp4[0], manchaY[r].x + 0.09, tmp4[2], (float) (FACHO_FORCA * a * p));
			}
			for (VigiliaEstadoCliente.Lagrimas l : c.lagrimas) lagrimasCaindo(bFacho, pos, normal, cam, l, agora);
			for (VigiliaEstadoCliente.Lamina lm : c.laminas) laminaCaindo(bFacho, pos, normal, cam, lm, agora);
			fixados(null, bFacho, pos, normal, cam, mc, c, agora, pt);
			if (c.varredura != null) varreduraParede(bFacho, pos, normal, cam, c.varredura, agora);
			if (cc != null && c.clarao != null) claraoOnda(bFacho, pos, normal, cam, cc, c.clarao, agora);
			buffers.m_109912_(tFacho);

			var tPonto = BossSemNevoa.tipo(RenderType.m_110488_(VigiliaTexturas.PONTO));
			var bPonto = buffers.m_6299_(tPonto);
			// Glow billboard at each open eye in the point texture.
			if (olhos) for (int r = 0; r < VigiliaForma.N[roda]; r++) {
				int i = VigiliaForma.BASE[roda] + r;
				float a = abertura[r];
				if (a < 0.03f) continue;
				cc.olho(i, tmp3, olho);
				cartaz(bPonto, pos, normal, cam, camera, olho[0], olho[1], olho[2], 3.4f, LUZ, 0.42f * a);
			}
			if (cc != null && c.clarao != null) clarao(bPonto, pos, normal, cam, camera, mc, evento, c, agora);
			if (!c.acertos.isEmpty()) acertosBrilho(bPonto, pos, normal, cam, camera, c);
			buffers.m_109912_(tPonto);
			// Other effects draw with their own batches after these three are ended.
			VigiliaVfxDesenho.mundo(buffers, pos, camera);
		} finally {
			pose.m_85849_();
			// Published here so the count reflects whatever was emitted, even on an exception.
			ultimoVertices = vertices;
		}
	}

	/**
	 * Produces abertura for the active ring. eu is true when the body client already advanced its
	 * eyelids this frame; its values are then used as they are, otherwise this method steps the
	 * springs itself.
	 */
	private static void aberturas(VigiliaCorpoCliente cc, VigiliaCorpoEntity corpo, VigiliaEstadoCliente c, int roda, double g, double dt) {
		boolean eu = cc != null && cc.quadro == BossQuadro.id();
		// Body present but not updated this frame: copy aim, gyro targets and roll so the body's
		// displayed pose still moves.
		if (cc != null && !eu) {
			cc.miraMostrada = corpo.miraAlvo();
			for (int j = 0; j < 3; j++) {
				cc.giroYawMostrado[j] = corpo.giroYawAlvo(j);
				cc.giroPitchMostrado[j] = corpo.giroPitchAlvo(j);
				cc.roloMostrado[j] = VigiliaForma.ROLO[j] * g;
			}
		}
		// Blindness factor clamped to 0..1; it multiplies every eye's openness, so exposing the
		// boss dims all of them together.
		float cegueira = (float) Math.max(0.0, Math.min(1.0, luzViva.passo(
				c.exposta ? 0.0 : 1.0, 0.08, dt)));
		for (int k = 0; k < VigiliaForma.N[roda]; k++) {
			int i = VigiliaForma.BASE[roda] + k;
			if (eu) {
				// Openness is the body's eyelid value times the ring's shown scale times the
				// blindness factor.
				abertura[k] = (float) (cc.aberto[i] * cc.escalaRodaMostrada[roda]) * cegueira;
				// Keeps the fallback spring in step so it carries on from the same value if the
				// body goes missing.
				SEM_CORPO[i].por(cc.aberto[i]);
			} else {
				// Spring target is 1 when the eye is not closed and the boss is not exposed, else
				// 0; it uses the body's eyelid when one exists, otherwise the fallback.
				double x = (cc != null ? cc.palpebra[i] : SEM_CORPO[i])
						.passo(!c.fechado(i) && !c.exposta ? 1.0 : 0.0, dt);
				// Writes back so the body sees the same eyelid value next frame.
				if (cc != null) cc.aberto[i] = x;
				abertura[k] = (float) x * cegueira;
			}
		}
	}

	/**
	 * Samples floor height and mask on the 47 x 47 grid around the arena centre, rebuilding only
	 * when the centre moved or the last build is older than 4 seconds.
	 */
	private static void prepararChao(Level level, VigiliaEstadoCliente c) {
		long agora = BossQuadro.nanos();
		boolean igual = c.px == chaoPx && c.py == chaoPy && c.pz == chaoPz;
		// 4_000_000_000 ns is 4 seconds; a rebuild within that time on an unchanged centre is
		// skipped.
		if (igual && chaoFeito != Long.MIN_VALUE && agora - chaoFeito < 4_000_000_000L) return;
		// A moved centre invalidates the raycast results, which are indexed on the old grid.
		if (!igual) blocoSx = Double.NaN;
		chaoPx = c.px;
		chaoPy = c.py;
		chaoPz = c.pz;
		chaoFeito = agora;
		for (int vz = 0; vz < NV; vz++) for (int vx = 0; vx < NV; vx++) {
			// Vertex (vx, vz) sits at the centre minus 46 plus 2 per step: vx = 0 gives px - 46
			// and vx = 46 gives px + 46.
			double x = c.px - RAIO_CHAO + vx * CEL;
			double z = c.pz - RAIO_CHAO + vz * CEL;
			double dist = Math.hypot(x - c.px, z - c.pz);
			int bx = (int) Math.floor(x);
			int bz = (int) Math.floor(z);
			int topo = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, bx, bz);
			// A top more than 4 blocks above the arena is treated as a roof, and a floor is
			// searched for beneath it.
			if (topo > c.py + 4.0) topo = pisoSobTeto(level, bx, bz, c.py);
			// Only heights within 4 blocks of the arena height count as floor; anything else gets
			// mask 0.
			boolean chao = topo >= c.py - 4.0 && topo <= c.py + 4.0;
			chaoY[vz * NV + vx] = topo;
			// Floor cells get 1 minus ss over distances 39 to 45 from the centre, so the grid edge
			// fades.
			chaoMascara[vz * NV + vx] = chao ? (float) (1.0 - VigiliaLuz.ss(RAIO_CHAO - 7.0, RAIO_CHAO - 1.0, dist)) : 0f;
		}
	}

	// Finds a floor below a roof near the arena height; far below the arena when none is found.
	private static int pisoSobTeto(Level level, int bx, int bz, double py) {
		// One mutable position is reused for every block lookup in the scan.
		BlockPos.MutableBlockPos cur = new BlockPos.MutableBlockPos();
		// Scans from 4 above to 4 below the arena height, highest first, so the first match is the
		// highest floor under the roof.
		for (int y = (int) Math.floor(py) + 4; y >= (int) Math.floor(py) - 4; y--) {
			// A floor is a position whose block below passes the test and whose own block does
			// not.
			if (level.m_8055_(cur.m_122178_(bx, y - 1, bz)).m_280555_() && !level.m_8055_(cur.m_122178_(bx, y, bz)).m_280555_()) {
				return y;
			}
		}
		// This sentinel fails the ±4 check in prepararChao, so the cell is masked out.
		return Integer.MIN_VALUE / 2;
	}

	// Raycasts from the light source to the floor cells, spread over several frames.
	private static void blocos(Level level, double ox, double oy, double oz, double dt) {
		// A new sweep starts when none has run or the origin moved more than 2 blocks (squared
		// distance above 4).
		Minecraft mc = Minecraft.m_91087_();
		if (Double.isNaN(blocoSx)
				|| (ox - blocoSx) * (ox - blocoSx)
				+ (oy - blocoSy) * (oy - blocoSy)
				+ (oz - blocoSz) * (oz - blocoSz) > 4.0) {
			blocoSx = ox;
			blocoSy = oy;
			blocoSz = oz;
			// Every cell is reset to visible, so the floor stays lit until the new sweep finishes.
			blocoProximo = 0;
			Arrays.fill(blocoCru, (byte) 1);
			Arrays.fill(blocoAlvo, 1f);
		}
		// At most 160 rays per frame: the 2209 cells take 14 frames per sweep.
		if (blocoProximo < NV * NV && mc.f_91074_ != null) {
			Vec3 ori = new Vec3(ox, oy, oz);
			int fim = Math.min(NV * NV, blocoProximo + 160);
			for (int i = blocoProximo; i < fim; i++) {
				// Masked cells are never raycast and keep their visible value.
				if (chaoMascara[i] <= 0f) continue;
				// The ray aims 1 block above the floor vertex, so the floor block itself does not
				// stop it.
				Vec3 alvo = new Vec3(
						chaoPx - RAIO_CHAO + (i % NV) * CEL,
						chaoY[i] + 1.0,
						chaoPz - RAIO_CHAO + (i / NV) * CEL);
				HitResult hit = level.m_45547_(new ClipContext(ori, alvo,
						ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.f_91074_));
				// A cell counts as visible only when the ray reaches its target without hitting a
				// block collider; fluids are ignored.
				blocoCru[i] = hit.m_6662_() == HitResult.Type.MISS ? (byte) 1 : (byte) 0;
			}
			blocoProximo = fim;
			// The filter runs once, after the last batch: a cell goes dark only if it and every
			// in-grid 4-neighbour are blocked; grid edges count as blocked, so single blocked
			// cells stay lit.
			if (fim == NV * NV) for (int vz = 0; vz < NV; vz++) for (int vx = 0; vx < NV; vx++) {
				int i = vz * NV + vx;
				boolean tapado = blocoCru[i] == 0
						&& (vx == 0 || blocoCru[i - 1] == 0)
						&& (vx == NV - 1 || blocoCru[i + 1] == 0)
						&& (vz == 0 || blocoCru[i - NV] == 0)
						&& (vz == NV - 1 || blocoCru[i + NV] == 0);
				blocoAlvo[i] = tapado ? 0f : 1f;
			}
		}
		// Frame-rate-independent easing factor; with dt = 0.016 it is 1 - exp(-0.133), about
		// 0.125, so each frame closes about an eighth of the gap.
		float a = (float) (1.0 - Math.exp(-dt / 0.12));
		for (int i = 0; i < blocoMostrado.length; i++) {
			blocoMostrado[i] += (blocoAlvo[i] - blocoMostrado[i]) * a;
		}
	}

	/**
	 * Heightmap top at (x, z), accepted only within 3 blocks of fallback; for fallback 64 and top
	 * 70 it returns 64.
	 */
	private static double alturaDoChao(Level level, double x, double z, double fallback) {
		int topo = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(x), (int) Math.floor(z));
		return topo >= fallback - 3.0 && topo <= fallback + 3.0 ? topo : fallback;
	}

	/**
	 * Lights the floor grid from the light origin, for the full-look attack and for the sweep
	 * band. Vertex light is entrada times visibility times debris shading times mask, and quads
	 * are drawn with OLHAR_ALFA.
	 */
	private static void luzDoChao(VertexConsumer v, Matrix4f pos, Matrix3f normal, Vec3 cam,
								  Level level, VigiliaEstadoCliente c, double agora) {
		VigiliaEstadoCliente.OlharTotal h = c.olharTotal;
		VigiliaEstadoCliente.Varredura varredura = c.varredura;
		// Strength combines the build-up before opening, scaled by 0.38, with the full envelope
		// while open; whichever is larger wins.
		double entrada = h == null ? 0.0 : Math.max(
				0.38 * VigiliaLuz.envelope(agora, h.inicia, h.abre, 500, 100),
				VigiliaLuz.envelope(agora, h.abre, h.fecha, 150, 450));
		double arrasto = varredura == null ? 0.0
				: VigiliaLuz.envelope(agora, varredura.sai, varredura.chega, 120, 400);
		// With both effects faint, no grid build or raycast work is done at all.
		if (entrada < 0.004 && arrasto < 0.004) return;
		// Grid first, then raycasts: blocos reads chaoPx, chaoY and chaoMascara.
		prepararChao(level, c);
		double ox = centro[0], oy = centro[1], oz = centro[2];
		blocos(level, ox, oy, oz, BossQuadro.dt());
		int destrocos = VigiliaDestrocos.quantos;
		// The sweep band is drawn even when the full-look light is off, so it comes before the
		// entrada return.
		if (arrasto >= 0.004) faixaChao(v, pos, normal, cam, c, varredura, arrasto, agora, ox, oy, oz, destrocos);
		if (entrada < 0.004) return;
		// Shadows draw only during the full look, not for the sweep.
		sombrasDosDestrocos(v, pos, normal, cam, c, entrada, ox, oy, oz, destrocos);
		for (int vz = 0; vz < NV; vz++) for (int vx = 0; vx < NV; vx++) {
			int i = vz * NV + vx;
			float m = chaoMascara[i];
			if (m <= 0f) {
				chaoLuz[i] = 0f;
				continue;
			}
			double x = c.px - RAIO_CHAO + vx * CEL;
			double z = c.pz - RAIO_CHAO + vz * CEL;
			// Debris shading is computed only where the light is still visible.
			double g = entrada * blocoMostrado[i];
			if (g > 0.004 && destrocos > 0) {
				g *= VigiliaLuz.luz(ox, oy, oz, x, chaoY[i] + 1.0, z, VigiliaDestrocos.ESFERA, destrocos);
			}
			chaoLuz[i] = (float) g * m;
		}
		for (int vz = 0; vz < NV - 1; vz++) for (int vx = 0; vx < NV - 1; vx++) {
			int a = vz * NV + vx, b = a + 1, d = a + NV, e = d + 1;
			float la = chaoLuz[a], lb = chaoLuz[b], ld = chaoLuz[d], le = chaoLuz[e];
			// Quads whose four corners add up to under 0.012 are skipped as invisible.
			if (la + lb + ld + le < 0.012f) continue;
			// A masked corner means part of the quad has no floor, so the whole quad is skipped.
			if (chaoMascara[a] <= 0f || chaoMascara[b] <= 0f || chaoMascara[d] <= 0f || chaoMascara[e] <= 0f) continue;
			float ya = chaoY[a], yb = chaoY[b], yd = chaoY[d], ye = chaoY[e];
			// Corners more than about one block apart in height would stretch the quad up a wall,
			// so they are skipped.
			if (Math.max(Math.max(ya, yb), Math.max(yd, ye)) - Math.min(Math.min(ya, yb), Math.min(yd, ye)) > 1.01f) continue;
			double x = c.px - RAIO_CHAO + vx * CEL;
			double z = c.pz - RAIO_CHAO + vz * CEL;
			// Corners go in the order (x, z), (x, z+2), (x+2, z+2), (x+2, z), one winding per
			// quad.
			chao(v, pos, normal, cam, x, ya + 0.07, z, la, OLHAR_ALFA);
			chao(v, pos, normal, cam, x, yd + 0.07, z + CEL, ld, OLHAR_ALFA);
			chao(v, pos, normal, cam, x + CEL, ye + 0.07, z + CEL, le, OLHAR_ALFA);
			chao(v, pos, normal, cam, x + CEL, yb + 0.07, z, lb, OLHAR_ALFA);
		}
	}

	// Projects each debris sphere from the light source onto the floor as a dark disc with a lit rim.
	private static void sombrasDosDestrocos(VertexConsumer v, Matrix4f pos, Matrix3f normal, Vec3 cam,
											VigiliaEstadoCliente c, double entrada, double ox, double oy, double oz, int destrocos) {
		// SEG_SOMBRA is the disc segment count; shadows wider than ALCANCE_SOMBRA are skipped, and
		// ESCURIDAO is the peak darkness.
		final int SEG_SOMBRA = 32;
		final double ALCANCE_SOMBRA = 40.0;
		final float ESCURIDAO = 0.55f;
		// Shadows land on the plane 1 block above the arena height.
		double alvoY = c.py + 1.0;
		// bruxas is entrada capped at 1, so a strong light does not darken beyond ESCURIDAO.
		float bruxas = (float) Math.min(1.0, entrada);
		for (int i = 0; i < destrocos; i++) {
			double[] d = VigiliaDestrocos.ESFERA[i];
			double dl = d[1] - oy;
			// Only spheres below the light origin cast a shadow downward; dl must be negative.
			if (dl > -1.0e-3) continue;
			// s stretches the ray from origin through sphere to the floor plane: origin y 70,
			// sphere y 66, floor 61 gives dl = -4 and s = 2.25, so the shadow radius is 2.25 times
			// the sphere's.
			double s = (alvoY - oy) / dl;
			// s below 1 means the sphere already sits below the floor plane.
			if (s < 1.0) continue;
			double sx = ox + (d[0] - ox) * s;
			double sz = oz + (d[2] - oz) * s;
			double sr = d[3] * s;
			// Shadows under 0.4 blocks or over 40 are skipped, as are those whose centre lies
			// beyond the 46-block grid radius.
			if (sr < 0.4 || sr > ALCANCE_SOMBRA) continue;
			if (Math.hypot(sx - c.px, sz - c.pz) > RAIO_CHAO) continue;
			double topo = c.py + 0.10;
			// Dark disc out to 0.20 inside the edge, then a lit rim out to 0.15 beyond it, raised
			// 0.01 to sit above the disc.
			coroa(v, pos, normal, cam, sx, topo, sz, 0.0, sr - 0.20, ESCURO_CHAO, ESCURIDAO * bruxas, ESCURIDAO * bruxas, SEG_SOMBRA);
			coroa(v, pos, normal, cam, sx, topo + 0.01, sz, sr - 0.20, sr + 0.15, LUZ, 0.85f * bruxas, 0.85f * bruxas, SEG_SOMBRA);
		}
	}

	/**
	 * Lights a band of eight columns that travels with the sweep across the floor grid; heights,
	 * mask and visibility come from the nearest grid vertex, but quad x positions use the exact
	 * column offsets.
	 */
	private static void faixaChao(VertexConsumer v, Matrix4f pos, Matrix3f normal, Vec3 cam,
								  VigiliaEstadoCliente c, VigiliaEstadoCliente.Varredura varredura, double arrasto, double agora,
								  double ox, double oy, double oz, int destrocos) {
		// Travel progress 0..1; Math.max keeps a zero-length sweep from dividing by zero.
		double t = VigiliaLuz.sat((agora - varredura.sai) / Math.max(1L, varredura.chega - varredura.sai));
		double cxT = varredura.x0 + (varredura.x1 - varredura.x0) * t;
		// Flips the offsets so positive ones always lie ahead of the travel direction.
		double ladoOnda = varredura.x1 >= varredura.x0 ? 1.0 : -1.0;
		double meia = varredura.larg * 0.5;
		double zMin = Math.min(varredura.z0, varredura.z1);
		double zMax = Math.max(varredura.z0, varredura.z1);
		// Offsets run from 2 blocks behind the band to its leading edge, denser near the front.
		double[] off = VigiliaFxMundo.faixaD;
		off[0] = -meia - 2.00; off[1] = -meia - 1.00;
		off[2] = -meia + 0.20; off[3] = 0.0;
		off[4] = meia - 1.40; off[5] = meia - 0.50;
		off[6] = meia - 0.20; off[7] = meia;
		double x0 = c.px - RAIO_CHAO;
		for (int vz = 0; vz < NV; vz++) {
			double z = c.pz - RAIO_CHAO + vz * CEL;
			// Z weight fades over 2 blocks at each end of the sweep's z range.
			double masZ = VigiliaLuz.ss(zMin - 1.5, zMin + 0.5, z) * (1.0 - VigiliaLuz.ss(zMax - 0.5, zMax + 1.5, z));
			for (int k = 0; k < NCOL; k++) {
				double dx = off[k];
				double x = cxT + ladoOnda * dx;
				// Snaps the column to the nearest grid vertex, clamped to the grid: x = px + 3.1
				// gives (49.1 / 2) rounded = 25.
				int vx = Math.max(0, Math.min(NV - 1, (int) Math.round((x - x0) / CEL)));
				int i = vz * NV + vx;
				float a = 0f;
				// NaN marks masked vertices so the quad pass below can skip them.
				faixaY[k * NV + vz] = chaoMascara[i] > 0f ? chaoY[i] : Float.NaN;
				if (chaoMascara[i] > 0f && masZ > 0.004) {
					// Column strength comes from faixa and frente at the column offset, capped at
					// 1.25, then z weight and visibility scale it.
					double g = arrasto * Math.min(1.25, VigiliaLuz.faixa(dx, meia)
							* (1.0 + 0.7 * VigiliaLuz.frente(dx, meia)))
							* masZ * blocoMostrado[i];
					if (g > 0.004 && destrocos > 0) {
						g *= VigiliaLuz.luz(ox, oy, oz, x, chaoY[i] + 1.0, z, VigiliaDestrocos.ESFERA, destrocos);
					}
					a = (float) g * chaoMascara[i];
				}
				faixaL[k * NV + vz] = a;
			}
		}
		// Quads join neighbouring columns and neighbouring rows; the same faint and height-step
		// skips apply as on the full floor.
		for (int vz = 0; vz < NV - 1; vz++) for (int k = 0; k < NCOL - 1; k++) {
			int ia = k * NV + vz, ib = (k + 1) * NV + vz, ic = (k + 1) * NV + (vz + 1), id = k * NV + (vz + 1);
			float la = faixaL[ia], lb = faixaL[ib], lc = faixaL[ic], ld = faixaL[id];
			if (la + lb + lc + ld < 0.012f) continue;
			float ya = faixaY[ia], yb = faixaY[ib], yc = faixaY[ic], yd = faixaY[id];
			if (Float.isNaN(ya) || Float.isNaN(yb) || Float.isNaN(yc) || Float.isNaN(yd)) continue;
			if (Math.max(Math.max(ya, yb), Math.max(yc, yd)) - Math.min(Math.min(ya, yb), Math.min(yc, yd)) > 1.01f) continue;
			double za = c.pz - RAIO_CHAO + vz * CEL;
			double zb2 = za + CEL;
			// Quad x uses the exact offset, not the snapped vertex, so the band moves smoothly
			// between grid points.
			double xa = cxT + ladoOnda * off[k];
			double xb = cxT + ladoOnda * off[k + 1];
			chao(v, pos, normal, cam, xa, ya + 0.07, za, la, FAIXA_ALFA);
			chao(v, pos, normal, cam, xb, yb + 0.07, za, lb, FAIXA_ALFA);
			chao(v, pos, normal, cam, xb, yc + 0.07, zb2, lc, FAIXA_ALFA);
			chao(v, pos, normal, cam, xa, yd + 0.07, zb2, ld, FAIXA_ALFA);
		}
	}

	/**
	 * Warning line on the floor where the sweep will start, shown between its announcement and its
	 * departure.
	 */
	private static void varreduraAviso(VertexConsumer v, Matrix4f pos, Matrix3f normal, Vec3 cam,
									   VigiliaEstadoCliente.Varredura varredura, double agora) {
		double t = VigiliaLuz.envelope(agora, varredura.inicia, varredura.sai, 300, 120);
		if (t < 0.004) return;
		// Seconds left before departure; under 0.5 the warning flickers between 0.8 and 1.0.
		double falta = (varredura.sai - agora) / 1000.0;
		double zMin = Math.min(varredura.z0, varredura.z1);
		double zMax = Math.max(varredura.z0, varredura.z1);
		double x = varredura.x0;
		double y = varredura.y + 0.10;
		// At 22 radians per second the flicker has a period of about 0.29 seconds.
		float perto = falta < 0.5 ? 0.8f + 0.2f * (float) Math.sin(agora / 1000.0 * 22.0) : 1f;
		float forca = (float) t;
		double[] ts = AV_Z;
		// The line's z range is split into three segments, with 5-block end pieces whose alpha
		// from AV_F fades to 0 at the ends.
		ts[0] = zMin; ts[1] = zMin + 5.0; ts[2] = zMax - 5.0; ts[3] = zMax;
		float[] lum = AV_F;
		// Each segment is a flat strip 0.8 wide plus a vertical fade rising 8 blocks from the
		// line.
		for (int q = 0; q < 3; q++) {
			float aBase = 0.95f * forca * perto * lum[q];
			float aTopo = 0.95f * forca * perto * lum[q + 1];
			ver(v, pos, normal, cam, x - 0.4, y, ts[q], 0.5f, 0.5f, AMBAR[0], AMBAR[1], AMBAR[2], aBase);
			ver(v, pos, normal, cam, x + 0.4, y, ts[q], 0.5f, 0.5f, AMBAR[0], AMBAR[1], AMBAR[2], aBase);
			ver(v, pos, normal, cam, x + 0.4, y, ts[q + 1], 0.5f, 0.5f, AMBAR[0], AMBAR[1], AMBAR[2], aTopo);
			ver(v, pos, normal, cam, x - 0.4, y, ts[q + 1], 0.5f, 0.5f, AMBAR[0], AMBAR[1], AMBAR[2], aTopo);
			float vBase = 0.2f * forca * lum[q];
			float vTopo = 0.2f * forca * lum[q + 1];
			ver(v, pos, normal, cam, x, y, ts[q], 0.5f, 0.5f, AMBAR[0], AMBAR[1], AMBAR[2], vBase);
			// Top vertices have alpha 0, so the vertical part fades out upward.
			ver(v, pos, normal, cam, x, y + 8.0, ts[q], 0.5f, 0.5f, AMBAR[0], AMBAR[1], AMBAR[2], 0f);
			ver(v, pos, normal, cam, x, y + 8.0, ts[q + 1], 0.5f, 0.5f, AMBAR[0], AMBAR[1], AMBAR[2], 0f);
			ver(v, pos, normal, cam, x, y, ts[q + 1], 0.5f, 0.5f, AMBAR[0], AMBAR[1], AMBAR[2], vTopo);
		}
	}

	/**
	 * Six z bands per wall sheet; PA_Z holds their seven boundaries.
	 */
	private static final int PA_FACES = 6;
	/**
	 * Shared scratch for z stops and sheet offsets, rewritten on every call.
	 */
	private static final double[] AV_Z = new double[4];
	private static final double[] PA_Z = new double[PA_FACES + 1];
	private static final double[] PA_FOLHA = new double[3];

	/**
	 * Default wall heights: ground, 10 and 40 blocks; alturasDaParede may use taller airborne
	 * ones.
	 */
	private static final double[] PA_H = {0.0, 10.0, 40.0};

	private static final float[] AV_F = {0f, 1f, 1f, 0f};
	/**
	 * Weight at each z stop, fading to 0 at both ends of the wall.
	 */
	private static final float[] PA_FZ = {0f, 0.8f, 1f, 1f, 1f, 0.8f, 0f};
	/**
	 * Height weights for the additive wall: full at the ground, half in the middle, 0 at the top.
	 */
	private static final float[] PA_FH = {1f, 0.5f, 0f};
	/**
	 * Per-sheet strength for the additive pass, from the leading sheet to the trailing one.
	 */
	private static final float[] PA_FORCA = {0.80f, 0.36f, 0.16f};
	/**
	 * Per-sheet alpha for the white pass, with its own height fades in PA_AH.
	 */
	private static final float[] PA_ALFA = {0.55f, 0.42f, 0.26f};
	private static final float[] PA_AH = {1f, 0.75f, 0.12f};

	/**
	 * Additive light wall moving with the sweep: three vertical sheets at the leading edge, centre
	 * and trailing edge, each split into 6 z bands by 2 height bands.
	 */
	private static void varreduraParede(VertexConsumer v, Matrix4f pos, Matrix3f normal, Vec3 cam,
										VigiliaEstadoCliente.Varredura varredura, double agora) {
		double t = VigiliaLuz.envelope(agora, varredura.sai, varredura.chega, 120, 400);
		if (t < 0.004) return;
		// The same progress and centre formula as faixaChao, so the wall stands over the lit band.
		double p = VigiliaLuz.sat((agora - varredura.sai) / Math.max(1L, varredura.chega - varredura.sai));
		double cxT = varredura.x0 + (varredura.x1 - varredura.x0) * p;
		double sentido = varredura.x1 >= varredura.x0 ? 1.0 : -1.0;
		double meia = varredura.larg * 0.5;
		double zMin = Math.min(varredura.z0, varredura.z1);
		double zMax = Math.max(varredura.z0, varredura.z1);
		double y = varredura.y + 0.05;
		double[] zQ = PA_Z;
		double[] altura = alturasDaParede(varredura);
		double[] off = PA_FOLHA;
		// The z stops stay in order only when the sweep spans at least 28 blocks.
		zQ[0] = zMin; zQ[1] = zMin + 4.0; zQ[2] = zMin + 14.0;
		zQ[3] = (zMin + zMax) * 0.5;
		zQ[4] = zMax - 14.0; zQ[5] = zMax - 4.0; zQ[6] = zMax;
		off[0] = meia; off[1] = 0.0; off[2] = -meia;
		float[] fz = PA_FZ;
		float[] fh = PA_FH;
		float[] fora = PA_FORCA;
		for (int face = 0; face < 3; face++) {
			double x = cxT + sentido * off[face];
			// pacote lowers the additive wall when a shader pack is active.
			float peso = (float) t * fora[face] * pacote;
			// Each of the 12 cells per sheet is one soma4 quad, 8 vertices with both windings.
			for (int q = 0; q < PA_FACES; q++) for (int k = 0; k < 2; k++) {
				float p0 = fz[q], p1 = fz[q + 1], h0 = fh[k], h1 = fh[k + 1];
				soma4(v, pos, normal, cam,
						x, y + altura[k], zQ[q], 0.5f, peso * p0 * h0,
						x, y + altura[k + 1], zQ[q], 0.5f, peso * p0 * h1,
						x, y + altura[k + 1], zQ[q + 1], 0.5f, peso * p1 * h1,
						x, y + altura[k], zQ[q + 1], 0.5f, peso * p1 * h0);
			}
		}
	}

	/**
	 * The same three-sheet geometry as varreduraParede, drawn in the white batch with alpha
	 * blending, single winding, and PA_ALFA and PA_AH for strength.
	 */
	private static void varreduraParedeAlfa(VertexConsumer v, Matrix4f pos, Matrix3f normal, Vec3 cam,
											VigiliaEstadoCliente.Varredura varredura, double agora) {
		double t = VigiliaLuz.envelope(agora, varredura.sai, varredura.chega, 120, 400);
		if (t < 0.004) return;
		double p = VigiliaLuz.sat((agora - varredura.sai) / Math.max(1L, varredura.chega - varredura.sai));
		double cxT = varredura.x0 + (varredura.x1 - varredura.x0) * p;
		double sentido = varredura.x1 >= varredura.x0 ? 1.0 : -1.0;
		double meia = varredura.larg * 0.5;
		double zMin = Math.min(varredura.z0, varredura.z1);
		double zMax = Math.max(varredura.z0, varredura.z1);
		double y = varredura.y + 0.05;
		double[] zQ = PA_Z;
		double[] altura = alturasDaParede(varredura);
		double[] off = PA_FOLHA;
		zQ[0] = zMin; zQ[1] = zMin + 4.0; zQ[2] = zMin + 14.0;
		zQ[3] = (zMin + zMax) * 0.5;
		zQ[4] = zMax - 14.0; zQ[5] = zMax - 4.0; zQ[6] = zMax;
		off[0] = meia; off[1] = 0.0; off[2] = -meia;
		for (int f = 0; f < 3; f++) {
			double x = cxT + sentido * off[f];
			float forca = (float) t * PA_ALFA[f];
			for (int fa = 0; fa < PA_FACES; fa++) for (int k = 0; k < 2; k++) {
				float b0 = forca * PA_FZ[fa] * PA_AH[k];
				float b1 = forca * PA_FZ[fa] * PA_AH[k + 1];
				float b2 = forca * PA_FZ[fa + 1] * PA_AH[k + 1];
				float b3 = forca * PA_FZ[fa + 1] * PA_AH[k];
				ver(v, pos, normal, cam, x, y + altura[k], zQ[fa], 0.5f, 0.5f, LUZ[0], LUZ[1], LUZ[2], b0);
				ver(v, pos, normal, cam, x, y + altura[k + 1], zQ[fa], 0.5f, 0.5f, LUZ[0], LUZ[1], LUZ[2], b1);
				ver(v, pos, normal, cam, x, y + altura[k + 1], zQ[fa + 1], 0.5f, 0.5f, LUZ[0], LUZ[1], LUZ[2], b2);
				ver(v, pos, normal, cam, x, y + altura[k], zQ[fa + 1], 0.5f, 0.5f, LUZ[0], LUZ[1], LUZ[2], b3);
			}
		}
	}

	/**
	 * Any runtime or linkage error from the camera class reads as false, so effects use full
	 * motion rather than fail.
	 */
	private static boolean movimentoReduzido() {
		try {
			return FightCamera.reducedMotion();
		} catch (RuntimeException | LinkageError e) {
			return false;
		}
	}

	/**
	 * Expanding ring and spokes around the pupil over 900 ms after the flash opens, facing along
	 * the pupil's direction.
	 */
	private static void claraoOnda(VertexConsumer v, Matrix4f pos, Matrix3f normal, Vec3 cam,
								   VigiliaCorpoCliente cc, VigiliaEstadoCliente.Clarao clarao, double agora) {
		double q = (agora - clarao.abre) / 900.0;
		if (q < 0 || q > 1) return;
		// Fades linearly, cut to 40% under reduced motion and lowered further by pacote.
		float a = (float) (0.8 * (1.0 - q) * (movimentoReduzido() ? 0.4 : 1.0)) * pacote;
		if (a <= 0.004f) return;

		double fx, fy, fz;
		// The pupil normal is trusted only when it was captured this frame; otherwise the body's
		// yaw gives a horizontal facing, with yaw 0 giving (0, 0, 1).
		if (cc.capturaQuadro == BossQuadro.id() && cc.pupilaNormalOk) {
			fx = cc.pupilaNormal[0];
			fy = cc.pupilaNormal[1];
			fz = cc.pupilaNormal[2];
		} else {
			double yr = Math.toRadians(cc.yaw);
			fx = -Math.sin(yr);
			fy = 0;
			fz = Math.cos(yr);
		}

		// (fz, 0, -fx) is always perpendicular to the facing; it only vanishes when the facing is
		// vertical, and then the x axis is used.
		double px = fz, py = 0, pz = -fx;
		double plen = Math.sqrt(px * px + py * py + pz * pz);
		if (plen < 1e-4) {
			px = 1;
			py = 0;
			pz = 0;
			plen = 1;
		}
		px /= plen;
		py /= plen;
		pz /= plen;

		// u = facing × p completes the ring's plane, so p and u span the plane the ring lies in.
		double ux = fy * pz - fz * py;
		double uy = fz * px - fx * pz;
		double uz = fx * py - fy * px;

		// Ease-out growth: q = 0.5 gives u = 0.75, radius 145 and half-width 5.55.
		double u = 1.0 - (1.0 - q) * (1.0 - q);
		double raio = 10.0 + 180.0 * u;
		double largura = 1.2 + 0.03 * raio;
		double mx = pupila[0], my = pupila[1], mz = pupila[2];
		// 96 segments; inner vertices carry texture u 0 and outer ones u 1.
		for (int k = 0; k < 96; k++) {
			double a1 = 2 * Math.PI * k / 96, a2 = 2 * Math.PI * (k + 1) / 96;
			double c1 = Math.cos(a1), s1 = Math.sin(a1), c2 = Math.cos(a2), s2 = Math.sin(a2);
			double r0 = raio - largura, r1 = raio + largura;
			soma4(v, pos, normal, cam,
					mx + (px * c1 + ux * s1) * r0, my + (py * c1 + uy * s1) * r0, mz + (pz * c1 + uz * s1) * r0, 0f, a,
					mx + (px * c1 + ux * s1) * r1, my + (py * c1 + uy * s1) * r1, mz + (pz * c1 + uz * s1) * r1, 1f, a,
					mx + (px * c2 + ux * s2) * r1, my + (py * c2 + uy * s2) * r1, mz + (pz * c2 + uz * s2) * r1, 1f, a,
					mx + (px * c2 + ux * s2) * r0, my + (py * c2 + uy * s2) * r0, mz + (pz * c2 + uz * s2) * r0, 0f, a);
		}
		// Spokes run from radius 9 out to 9 + 71u.
		double r0 = 9.0, r1 = 9.0 + 71.0 * u;
		for (int k = 0; k < 14; k++) {
			// The angle jitter 0.3 * sin(k * 12.9898) depends only on k, so spokes keep the same
			// places every frame.
			double ang = 2 * Math.PI * k / 14 + 0.3 * Math.sin(k * 12.9898);
			double c = Math.cos(ang), s = Math.sin(ang);

			double dx = px * c + ux * s, dy = py * c + uy * s, dz = pz * c + uz * s;
			// l is the in-plane tangent at each spoke, used for its width: 1.3 at the inner end
			// tapering to 0.4, with alpha fading to 0 outward.
			double lx = -px * s + ux * c, ly = -py * s + uy * c, lz = -pz * s + uz * c;
			double gi = 1.3, go = 0.4;
			soma4(v, pos, normal, cam,
					mx + dx * r0 - lx * gi, my + dy * r0 - ly * gi, mz + dz * r0 - lz * gi, 0f, 0.9f * a,
					mx + dx * r0 + lx * gi, my + dy * r0 + ly * gi, mz + dz * r0 + lz * gi, 1f, 0.9f * a,
					mx + dx * r1 + lx * go, my + dy * r1 + ly * go, mz + dz * r1 + lz * go, 1f, 0f,
					mx + dx * r1 - lx * go, my + dy * r1 - ly * go, mz + dz * r1 - lz * go, 0f, 0f);
		}
	}

	private static void chao(VertexConsumer v, Matrix4f pos, Matrix3f normal, Vec3 cam,
							 double x, double y, double z, float luz) {
		chao(v, pos, normal, cam, x, y, z, luz, CHAO_ALFA);
	}

	/**
	 * Colour blends from LUZ_FUNDA to LUZ as light rises to 1, while alpha is opacity times light,
	 * capped at 1; light 1.25 at opacity 0.5 gives full LUZ with alpha 0.625.
	 */
	private static void chao(VertexConsumer v, Matrix4f pos, Matrix3f normal, Vec3 cam,
							 double x, double y, double z, float luz, float opacidade) {
		float brilho = Math.min(1f, luz);
		ver(v, pos, normal, cam, x, y, z, 0.5f, 0.5f,
				LUZ_FUNDA[0] + (LUZ[0] - LUZ_FUNDA[0]) * brilho,
				LUZ_FUNDA[1] + (LUZ[1] - LUZ_FUNDA[1]) * brilho,
				LUZ_FUNDA[2] + (LUZ[2] - LUZ_FUNDA[2]) * brilho,
				Math.min(1f, opacidade * luz));
	}

	/**
	 * Three floor rings: inner disc to 0.72 of the radius, middle ring to the rim, then a bright
	 * rim ±BORDA_LARG around the radius; radius 4 gives 0–2.88, 2.88–3.84 and 3.84–4.16.
	 */
	private static void mancha(VertexConsumer v, Matrix4f pos, Matrix3f normal, Vec3 cam,
							   double x, double y, double z, double raio, float fade) {
		coroa(v, pos, normal, cam, x, y, z, 0.0, raio * 0.72, LUZ_FUNDA,
				MANCHA_MIOLO * fade, MANCHA_MEIO * fade, SEG_DISCO);
		coroa(v, pos, normal, cam, x, y, z, raio * 0.72, raio - BORDA_LARG, LUZ_FUNDA,
				MANCHA_MEIO * fade, MANCHA_FORA * fade, SEG_DISCO);
		coroa(v, pos, normal, cam, x, y + 0.01, z, raio - BORDA_LARG, raio + BORDA_LARG, LUZ,
				MANCHA_BORDA * fade, MANCHA_BORDA * fade, SEG_DISCO);
	}

	// Camera-facing beam strip from (x0,y0,z0) to (x1,y1,z1), widening from raio0 to raio1.
	private static void facho(VertexConsumer v, Matrix4f pos, Matrix3f normal, Vec3 cam,
							  double x0, double y0, double z0, double x1, double y1, double z1,
							  double raio0, double raio1, float forca) {
		// The beam runs through SEG_FACHO + 1 = 9 stations, and neighbouring stations are joined
		// by quads.
		double dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;

		double px0 = 0, py0 = 0, pz0 = 0, qx0 = 0, qy0 = 0, qz0 = 0;
		float a0 = 0;
		for (int i = 0; i <= SEG_FACHO; i++) {
			double t = i / (double) SEG_FACHO;
			double cx = x0 + dx * t, cy = y0 + dy * t, cz = z0 + dz * t;

			double sx = cx - cam.f_82479_, sy = cy - cam.f_82480_, sz = cz - cam.f_82481_;
			// Side vector is the beam direction crossed with the camera-to-station vector, so the
			// strip turns to face the camera at every station.
			double ix = dy * sz - dz * sy, iy = dz * sx - dx * sz, iz = dx * sy - dy * sx;
			double il = Math.sqrt(ix * ix + iy * iy + iz * iz);
			// Looking straight down the beam makes the cross product vanish; the x axis stands in.
			if (il < 1e-6) {
				ix = 1;
				iy = 0;
				iz = 0;
				il = 1;
			}
			// Radius grows linearly from raio0 to raio1, widened by 15%.
			double raio = (raio0 + (raio1 - raio0) * t) * 1.15;
			double s = raio / il;
			double qx = ix * s, qy = iy * s, qz = iz * s;
			// Brightness rises from half at the source to full at the end, with ss fades over the
			// first 7% and the last 3%.
			float a = (float) (forca * (0.5 + 0.5 * t) * VigiliaLuz.ss(0.0, 0.07, t)
					* (1.0 - VigiliaLuz.ss(0.97, 1.0, t)));
			// The first station only records its edges; each later one closes a quad with the
			// previous.
			if (i > 0) soma4(v, pos, normal, cam,
					px0 - qx0, py0 - qy0, pz0 - qz0, 0f, a0,
					px0 + qx0, py0 + qy0, pz0 + qz0, 1f, a0,
					cx + qx, cy + qy, cz + qz, 1f, a,
					cx - qx, cy - qy, cz - qz, 0f, a);
			px0 = cx;
			py0 = cy;
			pz0 = cz;
			qx0 = qx;
			qy0 = qy;
			qz0 = qz;
			a0 = a;
		}
	}

	/**
	 * Glowing pools at each tear point from impact until 600 ms before the pool ends, with a
	 * ripple repeating every 1400 ms.
	 */
	private static void pocas(VertexConsumer v, Matrix4f pos, Matrix3f normal, Vec3 cam,
							  VigiliaEstadoCliente.Lagrimas l, double agora) {
		if (agora < l.bate) return;
		float fase = (float) VigiliaLuz.envelope(agora, l.bate, l.pocaAte - 600, 120, 600);
		if (fase <= 0.004f) return;
		double raio = l.pocaRaio;
		// 700 ms after impact c is 0.5, giving a ripple at 0.55 of the pool radius with alpha 0.2
		// times fase.
		double c = ((agora - l.bate) % 1400) / 1400.0;
		for (double[] p : l.pts) {
			double y = p[1] + 0.11;
			coroa(v, pos, normal, cam, p[0], y, p[2], 0.0, raio - BORDA_LARG, LUZ_FUNDA,
					0.07f * fase, 0.16f * fase, SEG_DISCO);
			coroa(v, pos, normal, cam, p[0], y + 0.01, p[2], raio - BORDA_LARG, raio + BORDA_LARG, LUZ,
					0.80f * fase, 0.80f * fase, SEG_DISCO);
			double rc = raio * (0.15 + 0.80 * c);
			coroa(v, pos, normal, cam, p[0], y + 0.02, p[2], rc - 0.12, rc + 0.12, LUZ,
					(float) (0.40 * (1.0 - c)) * fase, (float) (0.40 * (1.0 - c)) * fase, SEG_DISCO);
		}
	}

	/**
	 * Falling beams before the tears land: t goes from 0 at 450 ms before impact to 1 at impact
	 * and runs on to 1.15 for the fade-out.
	 */
	private static void lagrimasCaindo(VertexConsumer v, Matrix4f pos, Matrix3f normal, Vec3 cam,
									   VigiliaEstadoCliente.Lagrimas l, double agora) {
		double t = 1.0 - (l.bate - agora) / 450.0;
		if (t <= 0 || t > 1.15) return;
		// Drop starts at least 46 blocks up (more when the top is higher, measured from the first
		// point) and falls as (1 - t)²: t = 0.5 gives a quarter of the start height.
		double altura = (Double.isNaN(l.topo) ? RAIO_CHAO : Math.max(RAIO_CHAO, l.topo - (l.pts.length > 0 ? l.pts[0][1] : 0) - 7.0))
				* (1 - Math.min(1, t)) * (1 - Math.min(1, t));
		// ss fades in over the first 20% and out between t 1 and 1.15.
		float fade = (float) (0.55 * VigiliaLuz.ss(0, 0.2, t) * (1 - VigiliaLuz.ss(1, 1.15, t)));
		for (double[] p : l.pts) {
			facho(v, pos, normal, cam, p[0], p[1] + altura + 7.0, p[2], p[0], p[1] + altura + 0.1, p[2],
					0.25, 0.7, fade);
		}
	}

	/**
	 * Impact slashes on the floor for 450 ms after a blade hits, each line packed as x, y, z, dx,
	 * dz, width, length.
	 */
	private static void lamina(VertexConsumer v, Matrix4f pos, Matrix3f normal, Vec3 cam,
							   VigiliaEstadoCliente.Lamina lm, double agora) {
		double q = (agora - lm.bate) / 450.0;
		if (q < 0 || q >= 1) return;
		float fade = (float) (0.55 * (1 - q) * (1 - q));
		for (double[] l : lm.linhas) {
			double x = l[0], y = l[1] + 0.12, z = l[2], dx = l[3], dz = l[4];
			// Width shrinks to 65% over the fade.
			double meia = l[5] * 0.5 * (1.0 - 0.35 * q), len = l[6];
			// (-dz, dx) scaled by half the width gives the offset to each edge.
			double nx = -dz * meia, nz = dx * meia;
			// Stops at 8% and 92% of the length let the ends fade in and out.
			double[] t = {0.0, 0.08 * len, 0.92 * len, len};
			float[] a = {0f, fade, fade, 0f};
			for (int i = 0; i < 3; i++) {
				double ax = x + dx * t[i], az = z + dz * t[i];
				double bx = x + dx * t[i + 1], bz = z + dz * t[i + 1];
				// Each side is its own quad from the bright centre line to an edge at alpha 0, so
				// the slash is soft across its width.
				for (int s = -1; s <= 1; s += 2) {
					ver(v, pos, normal, cam, ax, y, az, 0.5f, 0.5f, IMPACTO[0], IMPACTO[1], IMPACTO[2], a[i]);
					ver(v, pos, normal, cam, ax + nx * s, y, az + nz * s, 0.5f, 0.5f, IMPACTO[0], IMPACTO[1], IMPACTO[2], 0f);
					ver(v, pos, normal, cam, bx + nx * s, y, bz + nz * s, 0.5f, 0.5f, IMPACTO[0], IMPACTO[1], IMPACTO[2], 0f);
					ver(v, pos, normal, cam, bx, y, bz, 0.5f, 0.5f, IMPACTO[0], IMPACTO[1], IMPACTO[2], a[i + 1]);
				}
			}
		}
	}

	/**
	 * Blades falling 40 blocks in the 320 ms before impact, drawn as vertical strips 9 blocks
	 * tall.
	 */
	private static void laminaCaindo(VertexConsumer v, Matrix4f pos, Matrix3f normal, Vec3 cam,
									 VigiliaEstadoCliente.Lamina lm, double agora) {
		double t = 1.0 - (lm.bate - agora) / 320.0;
		if (t <= 0 || t > 1.25) return;
		// Falls as 1 - t², speeding up: t = 0.5 is still 30 blocks up.
		double descida = 40.0 * (1 - Math.min(1, t) * Math.min(1, t));
		double altura = 4.5;
		float fade = (float) (0.60 * VigiliaLuz.ss(0, 0.25, t) * (1 - VigiliaLuz.ss(1, 1.25, t)));
		for (double[] l : lm.linhas) {
			double x = l[0], y = l[1] + descida + 0.2, z = l[2], dx = l[3], dz = l[4];
			double len = l[6];
			double[] t2 = {0.0, 0.10 * len, 0.90 * len, len};
			float[] a = {0f, fade, fade, 0f};
			for (int i = 0; i < 3; i++) {
				double ax = x + dx * t2[i], az = z + dz * t2[i];
				double bx = x + dx * t2[i + 1], bz = z + dz * t2[i + 1];
				soma4(v, pos, normal, cam,
						ax, y - altura, az, 0f, a[i],
						ax, y + altura, az, 1f, a[i],
						bx, y + altura, bz, 1f, a[i + 1],
						bx, y - altura, bz, 0f, a[i + 1]);
			}
		}
	}

	/**
	 * Charge ring for the eye marked for a strike, drawn between the camera and the eye, plus
	 * ribbons to players who are looking at it.
	 */
	private static void selo(VertexConsumer v, Matrix4f pos, Matrix3f normal, Vec3 cam, Camera camera,
							 Minecraft mc, VigiliaCorpoCliente cc, VigiliaEstadoCliente c,
							 double agora, float pt, double dt) {
		VigiliaEstadoCliente.Marcado m = c.marcadoGolpe;
		// Only eye indices 0 to 17 are valid; otherwise the charge spring is reset so the next
		// mark starts from zero.
		if (m == null || m.olho < 0 || m.olho >= 18) {
			cargaMostrada.esquecer();
			return;
		}
		cc.olho(m.olho, tmp3, olho);
		double dx = olho[0] - cam.f_82479_, dy = olho[1] - cam.f_82480_, dz = olho[2] - cam.f_82481_;
		double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
		if (d < 1.0) return;

		// Places the ring 6 blocks short of the eye along the camera's line of sight.
		double tt = (d - 6.0) / d;
		double sx = cam.f_82479_ + dx * tt, sy = cam.f_82480_ + dy * tt, sz = cam.f_82481_ + dz * tt;
		// Radius at least 4.4, growing with distance past about 68 blocks so the ring stays
		// legible.
		double raio = Math.max(4.4, d * 0.065);
		float fade = (float) VigiliaLuz.ss(0, 350, agora - m.inicia);
		double carga = cargaMostrada.passo(m.carga, 0.12, dt);
		// Enough players facing the eye (at least k, and never fewer than 1) switch the ring to
		// the PROTEGE colour.
		boolean foco = m.encarando >= Math.max(1, m.k);
		float[] base = foco ? PROTEGE : AMBAR;
		// Above 0.8 charge the outer ring flickers and the charge arc turns to the lighter amber.
		float pisca = carga > 0.8 ? 0.75f + 0.25f * (float) Math.sin(agora / 1000.0 * 18.0) : 1f;
		Vector3f direita = camera.m_252775_();
		Vector3f acima = camera.m_253028_();
		// Outer full ring, then the charge arc covering carga of a turn, then a faint full track
		// under it.
		arco(v, pos, normal, cam, sx, sy, sz, direita, acima, raio * 1.04, raio * 1.12, 1.0, base, 0.85f * fade * pisca);
		arco(v, pos, normal, cam, sx, sy, sz, direita, acima, raio * 0.80, raio * 0.96, carga, carga > 0.8 ? AMBAR_CLARO : AMBAR, 0.9f * fade);
		arco(v, pos, normal, cam, sx, sy, sz, direita, acima, raio * 0.80, raio * 0.96, 1.0, AMBAR, 0.16f * fade);
		int n = 0;
		// At most 12 ribbons are drawn; players failing the flag check, farther than 200 blocks or
		// not meeting VigiliaOlhar.encara with 9.0 get none.
		for (Player pl : mc.f_91073_.m_6907_()) {
			if (n >= 12 || pl.m_5833_()) continue;
			Vec3 po = pl.m_20299_(pt);
			Vec3 lk = pl.m_20252_(pt);
			if (po.m_82531_(olho[0], olho[1], olho[2]) > 200 * 200) continue;
			if (!VigiliaOlhar.encara(lk.f_82479_, lk.f_82480_, lk.f_82481_, po.f_82479_, po.f_82480_, po.f_82481_,
					olho[0], olho[1], olho[2], 9.0)) continue;
			// Ribbon ends 0.35 below the player's eye, fading in from the eye end.
			fita(v, pos, normal, cam, olho[0], olho[1], olho[2], po.f_82479_, po.f_82480_ - 0.35, po.f_82481_,
					0.22f, PROTEGE, 0.20f * fade, 0.60f * fade);
			n++;
		}
	}

	/**
	 * Gold ring that grows from 2.5 to 9.5 around each eye during the 450 ms after it closes;
	 * timing uses wall-clock milliseconds.
	 */
	private static void olhosQueFecharam(VertexConsumer v, Matrix4f pos, Matrix3f normal, Vec3 cam, Camera camera,
										 VigiliaCorpoCliente cc, VigiliaEstadoCliente c) {
		long agora = System.currentTimeMillis();
		Vector3f direita = camera.m_252775_();
		Vector3f acima = camera.m_253028_();
		for (int i = 0; i < 18; i++) {
			double q = (agora - c.olhoEventoMs[i]) / 450.0;
			if (!c.olhoEventoFecha[i] || q < 0 || q >= 1) continue;
			cc.olho(i, tmp3, olho);
			double raio = 2.5 + 7.0 * (1.0 - (1.0 - q) * (1.0 - q));
			arco(v, pos, normal, cam, olho[0], olho[1], olho[2], direita, acima, raio - 0.35, raio + 0.35, 1.0,
					OURO, (float) (0.8 * (1.0 - q)));
		}
	}

	// Ground marker (first buffer) or falling cage (second buffer) around pinned players.
	private static void fixados(VertexConsumer vChao, VertexConsumer vGaiola, Matrix4f pos, Matrix3f normal, Vec3 cam,
								Minecraft mc, VigiliaEstadoCliente c, double agora, float pt) {
		// Called once per batch with the other buffer null: the white pass draws ground marks, the
		// beam pass draws cages.
		if (c.temMeu && c.fixadoAte > agora) {
			if (vChao != null) fixadoChao(vChao, pos, normal, cam, mc.f_91074_, c.fixadoAte, agora, pt);
			else fixadoGaiola(vGaiola, pos, normal, cam, mc.f_91074_, c.soltando, agora, pt);
		}
		// Each entry holds an entity id and an end time; the local player is skipped here because
		// the branch above draws it, and removed players are skipped.
		for (double[] f : c.fixos) {
			if (f[1] > agora && mc.f_91073_.m_6815_((int) f[0]) instanceof Player pl
					&& pl != mc.f_91074_ && !pl.m_213877_()) {
				if (vChao != null) fixadoChao(vChao, pos, normal, cam, pl, f[1], agora, pt);
				else fixadoGaiola(vGaiola, pos, normal, cam, pl, 0.0, agora, pt);
			}
		}
	}

	private static void fixadoChao(VertexConsumer v, Matrix4f pos, Matrix3f normal, Vec3 cam,
								   Player pl, double ate, double agora, float pt) {
		Vec3 p = pl.m_20318_(pt);
		// Flickers at 7 radians per second, speeding to 16 in the last 1.5 seconds.
		float pisca = 0.8f + 0.2f * (float) Math.sin(agora / 1000.0 * ((ate - agora) / 1000.0 < 1.5 ? 16 : 7));
		coroa(v, pos, normal, cam, p.f_82479_, p.f_82480_ + 0.06, p.f_82481_, 0.0, 0.86,
				LUZ_FUNDA, 0.05f, 0.2f * pisca, SEG_DISCO);
		coroa(v, pos, normal, cam, p.f_82479_, p.f_82480_ + 0.07, p.f_82481_, 0.86, 1.0, LUZ,
				0.9f * pisca, 0.9f * pisca, SEG_DISCO);
	}

	private static void fixadoGaiola(VertexConsumer v, Matrix4f pos, Matrix3f normal, Vec3 cam,
									 Player pl, double soltando, double agora, float pt) {
		Vec3 p = pl.m_20318_(pt);
		// Six bars, 2.5 blocks tall, a sixth of a turn apart, turning at 0.7 radians per second.
		double giro = agora / 1000.0 * 0.7;
		// soltando from 0 to 1 widens the cage from 0.95 to 1.85 and dims it to 40%.
		double raio = 0.95 + 0.9 * soltando;
		float a = 0.5f * (float) (1.0 - 0.6 * soltando);
		for (int k = 0; k < 6; k++) {
			double ang = giro + k * Math.PI / 3.0;
			double x = p.f_82479_ + Math.cos(ang) * raio;
			double z = p.f_82481_ + Math.sin(ang) * raio;
			facho(v, pos, normal, cam, x, p.f_82480_ + 2.5, z, x, p.f_82480_ + 0.05, z, 0.16, 0.16, a);
		}
	}

	/**
	 * Wall heights for the sweep: the fixed defaults unless a top exists and the fight is
	 * airborne, then 0, 60% and all of the height to the top, with at least 40 and a middle of at
	 * least 10; a 100-block height gives 0, 60, 100.
	 */
	private static double[] alturasDaParede(VigiliaEstadoCliente.Varredura p) {
		if (Double.isNaN(p.topo) || !VigiliaEstadoCliente.EU.noAr) return PA_H;
		double alto = Math.max(40.0, p.topo - p.y);
		PA_H_AR[0] = 0.0;
		PA_H_AR[1] = Math.max(10.0, alto * 0.6);
		PA_H_AR[2] = alto;
		// Returns a shared array rewritten on every call, so callers must not hold on to it.
		return PA_H_AR;
	}

	/**
	 * Airborne versions of the warnings, drawn in the white batch; shadow cones need a live body,
	 * since they start at centro.
	 */
	private static void noArVeu(VertexConsumer v, Matrix4f pos, Matrix3f normal, Vec3 cam, Camera camera,
								Minecraft mc, VigiliaEstadoCliente c, double agora, float pt, boolean viva) {
		Vec3 me = mc.f_91074_.m_20318_(pt);
		for (VigiliaEstadoCliente.Lamina lm : c.laminas) laminaNoAr(v, pos, normal, cam, lm, me, agora);
		for (VigiliaEstadoCliente.Lagrimas l : c.lagrimas) lagrimasNoAr(v, pos, normal, cam, l, me, agora);
		if (c.varredura != null) varreduraNoAr(v, pos, normal, cam, c.varredura, me, agora);
		if (viva && c.olharTotal != null) sombrasNoAr(v, pos, normal, cam, c, agora);
		if (!c.acertos.isEmpty()) acertosAnel(v, pos, normal, cam, camera, c);
	}

	// Flickers during the last half second before the hit.
	private static float pulso(double agora, double bate) {
		// Swings between 0.80 and 1.00 at 22 radians per second.
		return (bate - agora) / 1000.0 < 0.5 ? 0.80f + 0.20f * (float) Math.sin(agora / 1000.0 * 22.0) : 1f;
	}

	/**
	 * Airborne blade warning: two amber walls along each line's edges, brightest at the player's
	 * height, with a marker strip at that height and a faint full-height wall along the centre.
	 */
	private static void laminaNoAr(VertexConsumer v, Matrix4f pos, Matrix3f normal, Vec3 cam,
								   VigiliaEstadoCliente.Lamina lm, Vec3 me, double agora) {
		// Without a top height there is no column to draw.
		if (Double.isNaN(lm.topo)) return;
		float fade = (float) VigiliaLuz.envelope(agora, lm.inicia, lm.bate, 200, 120);
		if (fade < 0.004f) return;
		float pulso = pulso(agora, lm.bate);
		for (double[] l : lm.linhas) {
			double x = l[0], y = l[1], z = l[2], dx = l[3], dz = l[4], meia = l[5] * 0.5, len = l[6];
			double nx = -dz * meia, nz = dx * meia;
			// Shown only to a player at least 3 blocks above the line.
			if (me.f_82480_ < y + 3.0) continue;
			// The bright band sits at the player's height, capped at the top, and spans 6 below to
			// 8 above it within the column.
			double vy = Math.min(lm.topo, me.f_82480_);
			double c = Math.max(y, vy - 6.0);
			double d = Math.min(lm.topo, vy + 8.0);
			for (int s = -1; s <= 1; s += 2) {
				double ax = x + nx * s, az = z + nz * s;
				double ex = ax + dx * len, ez = az + dz * len;
				paredeAr(v, pos, normal, cam, ax, az, ex, ez, c, vy, d, AMBAR, 0.5f * fade * pulso);
				faixaDeitada(v, pos, normal, cam, ax, vy + 0.05, az, ex, ez, 0.35, AMBAR, 0.85f * fade * pulso);
			}
			// Faint full column from the line up to the top, with no bright band.
			paredeAr(v, pos, normal, cam, x, z, x + dx * len, z + dz * len, y, y, lm.topo, AMBAR, 0.06f * fade);
		}
	}

	/**
	 * The same band scheme as laminaNoAr around tubes of radius l.raio at each tear point, with a
	 * ring at the player's height.
	 */
	private static void lagrimasNoAr(VertexConsumer v, Matrix4f pos, Matrix3f normal, Vec3 cam,
									 VigiliaEstadoCliente.Lagrimas l, Vec3 me, double agora) {
		if (Double.isNaN(l.topo)) return;
		float fade = (float) VigiliaLuz.envelope(agora, l.inicia, l.bate, 200, 120);
		if (fade < 0.004f) return;
		float pulso = pulso(agora, l.bate);
		for (double[] p : l.pts) {
			if (me.f_82480_ < p[1] + 3.0) continue;
			double vy = Math.min(l.topo, me.f_82480_);
			double base = Math.max(p[1], vy - 6.0);
			double topo = Math.min(l.topo, vy + 8.0);
			tubo(v, pos, normal, cam, p[0], p[2], l.raio, base, vy, topo, AMBAR, 0.45f * fade * pulso, 24);
			coroa(v, pos, normal, cam, p[0], vy + 0.05, p[2], l.raio - 0.18, l.raio + 0.18, AMBAR, 0.85f * fade * pulso, 0.85f * fade * pulso, 32);
			// Faint full-height tube with fewer segments.
			tubo(v, pos, normal, cam, p[0], p[2], l.raio, p[1], p[1], l.topo, AMBAR, 0.05f * fade, 12);
		}
	}

	/**
	 * The same band scheme for the sweep: a wall along its start line across the z range, shown
	 * before departure.
	 */
	private static void varreduraNoAr(VertexConsumer v, Matrix4f pos, Matrix3f normal, Vec3 cam,
									  VigiliaEstadoCliente.Varredura p, Vec3 me, double agora) {
		if (Double.isNaN(p.topo)) return;
		if (me.f_82480_ < p.y + 3.0) return;
		float fade = (float) VigiliaLuz.envelope(agora, p.inicia, p.sai, 300, 120);
		if (fade < 0.004f) return;
		float pulso = pulso(agora, p.sai);
		double zMin = Math.min(p.z0, p.z1), zMax = Math.max(p.z0, p.z1);
		// Band centre follows the player's height, capped at the top.
		double alvo = Math.min(p.topo, me.f_82480_);
		double base = Math.max(p.y, alvo - 6.0);
		double topo = Math.min(p.topo, alvo + 8.0);
		paredeAr(v, pos, normal, cam, p.x0, zMin, p.x0, zMax, base, alvo, topo, AMBAR, 0.5f * fade * pulso);
		faixaDeitada(v, pos, normal, cam, p.x0, alvo + 0.05, zMin, p.x0, zMax, 0.8, AMBAR, 0.9f * fade * pulso);

		paredeAr(v, pos, normal, cam, p.x0, zMin, p.x0, zMax, p.y, p.y, p.topo, AMBAR, 0.06f * fade);
	}

	// Dark cones from each debris sphere down to its shadow on the floor, seen from the air.
	private static void sombrasNoAr(VertexConsumer v, Matrix4f pos, Matrix3f normal, Vec3 cam,
									VigiliaEstadoCliente c, double agora) {
		VigiliaEstadoCliente.OlharTotal h = c.olharTotal;
		// The same entrada as luzDoChao, so cones and floor shadows fade together; this requires
		// c.olharTotal to be non-null.
		double entrada = Math.max(
				0.38 * VigiliaLuz.envelope(agora, h.inicia, h.abre, 500, 100),
				VigiliaLuz.envelope(agora, h.abre, h.fecha, 150, 450));
		if (entrada < 0.004) return;
		float forca = (float) Math.min(1.0, entrada);
		double ox = centro[0], oy = centro[1], oz = centro[2];
		// The same projection as sombrasDosDestrocos, without the minimum size and arena-radius
		// checks.
		double alvoY = c.py + 1.0;
		for (int i = 0; i < VigiliaDestrocos.quantos; i++) {
			double[] d = VigiliaDestrocos.ESFERA[i];
			double dl = d[1] - oy;
			if (dl > -1.0e-3) continue;
			double s = (alvoY - oy) / dl;
			if (s < 1.0) continue;
			double sx = ox + (d[0] - ox) * s;
			double sz = oz + (d[2] - oz) * s;
			double sr = d[3] * s;
			if (sr > 40.0) continue;
			// Radii scaled by 0.92 so the cone sits just inside the sphere and the shadow.
			cone(v, pos, normal, cam, d[0], d[1], d[2], sx, alvoY, sz, d[3] * 0.92, sr * 0.92,
					ESCURO_CHAO, 0.42f * forca, 0.2f * forca);
		}
	}

	// Widening beam from the eye toward the spot, clipped to the cone's reach.
	private static void coneDoOlho(VertexConsumer v, Matrix4f pos, Matrix3f normal, Vec3 cam, VigiliaEstadoCliente c,
								   double x0, double y0, double z0, double x1, double y1, double z1, float forca) {
		// Drawn only when both cone angle and reach are positive.
		if (c.cone <= 0.0 || c.alcance <= 0.0) return;
		double dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
		double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
		if (d < 0.001) return;
		// Length is cut to the reach; the end radius is reach times tan of the cone angle capped
		// at 45 degrees, never below the eye radius: reach 20 and 30 degrees give about 11.5.
		double alcance = Math.min(c.alcance, d);
		double s = alcance / d;
		facho(v, pos, normal, cam, x0, y0, z0, x0 + dx * s, y0 + dy * s, z0 + dz * s,
				c.farol.raioOlho,
				Math.max(c.farol.raioOlho, alcance * Math.tan(Math.toRadians(Math.min(45.0, c.cone)))),
				forca * 0.45f);
	}

	/**
	 * Big glow at the pupil during the flash, and publishing the flash strength, the pupil's
	 * screen position and the player's angle to it for the overlay.
	 */
	private static void clarao(VertexConsumer v, Matrix4f pos, Matrix3f normal, Vec3 cam, Camera camera,
							   Minecraft mc, RenderLevelStageEvent evento, VigiliaEstadoCliente c, double agora) {
		VigiliaEstadoCliente.Clarao g = c.clarao;
		// The envelope starts 60 ms before the flash opens, so the glow leads it slightly.
		double t = VigiliaLuz.envelope(agora, g.abre - 60, g.fecha, 60, 380);
		if (t <= 0.003) return;

		boolean movimento;
		try {
			movimento = FightCamera.reducedMotion();
		} catch (RuntimeException | LinkageError semCamera) {
			movimento = false;
		}
		// Half-size grows from 34 to 64 with the envelope; reduced motion cuts alpha to 40%.
		cartaz(v, pos, normal, cam, camera, pupila[0], pupila[1], pupila[2],
				(float) (34.0 + 30.0 * t), LUZ, (float) (0.45 * t * (movimento ? 0.4 : 1.0)));
		Vec3 eye = mc.f_91074_.m_20299_(evento.getPartialTick());
		Vec3 look = mc.f_91074_.m_20252_(evento.getPartialTick());
		pupilaAngulo = VigiliaOlhar.anguloPara(look.f_82479_, look.f_82480_, look.f_82481_,
				eye.f_82479_, eye.f_82480_, eye.f_82481_, pupila[0], pupila[1], pupila[2]);

		// Screen position of the pupil for the overlay.
		pv.set(evento.getProjectionMatrix()).mul(pos);
		// Projects the camera-relative pupil with projection times pose, the same transform its
		// vertices get.
		proj.set((float) (pupila[0] - cam.f_82479_), (float) (pupila[1] - cam.f_82480_),
				(float) (pupila[2] - cam.f_82481_), 1f).mul(pv);
		// Positive w means the pupil is in front of the camera; then NDC maps to 0..1 with y
		// flipped, so x/w = 0.4 gives 0.7.
		if (proj.w() > 0.05f) {
			pupilaTelaX = Math.max(-0.2f, Math.min(1.2f, 0.5f + 0.5f * proj.x() / proj.w()));
			pupilaTelaY = Math.max(-0.2f, Math.min(1.2f, 0.5f - 0.5f * proj.y() / proj.w()));
		} else {
			pupilaTelaX = 0.5f;
			pupilaTelaY = 0.5f;
		}
		claraoEnvelope = t;
		pupilaQuadro = BossQuadro.id();
	}

	/**
	 * Flat ribbon from point 0 to point 1, turned to face the camera at its midpoint, with alpha
	 * aNo at the start and aFora at the end.
	 */
	private static void fita(VertexConsumer v, Matrix4f pos, Matrix3f normal, Vec3 cam,
							 double x0, double y0, double z0, double x1, double y1, double z1,
							 float largura, float[] cor, float aNo, float aFora) {
		if (aNo <= 0.003f && aFora <= 0.003f) return;
		double dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;

		double mx = (x0 + x1) * 0.5 - cam.f_82479_, my = (y0 + y1) * 0.5 - cam.f_82480_, mz = (z0 + z1) * 0.5 - cam.f_82481_;
		double ix = dy * mz - dz * my, iy = dz * mx - dx * mz, iz = dx * my - dy * mx;
		double il = Math.sqrt(ix * ix + iy * iy + iz * iz);
		// Viewed end-on the ribbon has no width, so nothing is drawn.
		if (il < 1e-6) return;
		double s = largura * 0.5 / il;
		double qx = ix * s, qy = iy * s, qz = iz * s;
		ver(v, pos, normal, cam, x0 - qx, y0 - qy, z0 - qz, 0.5f, 0.5f, cor[0], cor[1], cor[2], aNo);
		ver(v, pos, normal, cam, x0 + qx, y0 + qy, z0 + qz, 0.5f, 0.5f, cor[0], cor[1], cor[2], aNo);
		ver(v, pos, normal, cam, x1 + qx, y1 + qy, z1 + qz, 0.5f, 0.5f, cor[0], cor[1], cor[2], aFora);
		ver(v, pos, normal, cam, x1 - qx, y1 - qy, z1 - qz, 0.5f, 0.5f, cor[0], cor[1], cor[2], aFora);
	}

	// Camera-facing billboard, emitted with both windings.
	private static void cartaz(VertexConsumer v, Matrix4f pos, Matrix3f normal, Vec3 cam, Camera camera,
							   double x, double y, double z, float meio, float[] cor, float alfa) {
		// Colour is premultiplied by alpha and vertex alpha is 1, so brightness alone carries the
		// fade.
		if (alfa <= 0.003f) return;
		Vector3f direita = camera.m_252775_();
		Vector3f acima = camera.m_253028_();
		double ex = direita.x() * meio, ey = direita.y() * meio, ez = direita.z() * meio;
		double ux = acima.x() * meio, uy = acima.y() * meio, uz = acima.z() * meio;
		float cr = cor[0] * alfa, cg = cor[1] * alfa, cb = cor[2] * alfa;
		// The second pass swaps two corners, reversing the order; u runs 0 to 1 left to right, v 1
		// at the bottom to 0 at the top.
		for (int i = 0; i < 2; i++) {
			ver(v, pos, normal, cam, x - ex - ux, y - ey - uy, z - ez - uz, 0f, 1f, cr, cg, cb, 1f);
			if (i == 0)
				ver(v, pos, normal, cam, x + ex - ux, y + ey - uy, z + ez - uz, 1f, 1f, cr, cg, cb, 1f);
			else
				ver(v, pos, normal, cam, x - ex + ux, y - ey + uy, z - ez + uz, 0f, 0f, cr, cg, cb, 1f);
			ver(v, pos, normal, cam, x + ex + ux, y + ey + uy, z + ez + uz, 1f, 0f, cr, cg, cb, 1f);
			if (i == 0)
				ver(v, pos, normal, cam, x - ex + ux, y - ey + uy, z - ez + uz, 0f, 0f, cr, cg, cb, 1f);
			else
				ver(v, pos, normal, cam, x + ex - ux, y + ey - uy, z + ez - uz, 1f, 1f, cr, cg, cb, 1f);
		}
	}

	/**
	 * Every helper ends here. Positions are turned camera-relative in double before the float
	 * cast, so precision holds far from the world origin; the normal is always straight up.
	 */
	private static void ver(VertexConsumer v, Matrix4f pos, Matrix3f normal, Vec3 cam,
							double x, double y, double z, float u, float vv, float r, float g, float b, float a) {
		// 15728880 = full brightness
		v.m_252986_(pos, (float) (x - cam.f_82479_), (float) (y - cam.f_82480_), (float) (z - cam.f_82481_))
				.m_85950_(r, g, b, a).m_7421_(u, vv).m_86008_(OverlayTexture.f_118083_)
				.m_85969_(15728880).m_252939_(normal, 0f, 1f, 0f).m_5752_();
		// Feeds vertices, which desenhar publishes as ultimoVertices.
		vertices++;
	}

	// Additive quad in LUZ, emitted with both windings.
	private static void soma4(VertexConsumer v, Matrix4f pos, Matrix3f normal, Vec3 cam,
							  double ax, double ay, double ez, float au, float alfaA,
							  double bx, double by, double bz, float bu, float alfaB,
							  double cx, double cy, double cz, float cu, float alfaC,
							  double dx, double dy, double dz, float du, float alfaD) {
		// A quad with every corner at or below 0.002 emits nothing.
		if (alfaA <= 0.002f && alfaB <= 0.002f && alfaC <= 0.002f && alfaD <= 0.002f) return;
		// Colour is always LUZ premultiplied by each corner's alpha, with vertex alpha 1; texture
		// v is fixed at 0.5 and u comes from the caller.
		float r = LUZ[0], g = LUZ[1], b = LUZ[2];
		ver(v, pos, normal, cam, ax, ay, ez, au, 0.5f, r * alfaA, g * alfaA, b * alfaA, 1f);
		ver(v, pos, normal, cam, bx, by, bz, bu, 0.5f, r * alfaB, g * alfaB, b * alfaB, 1f);
		ver(v, pos, normal, cam, cx, cy, cz, cu, 0.5f, r * alfaC, g * alfaC, b * alfaC, 1f);
		ver(v, pos, normal, cam, dx, dy, dz, du, 0.5f, r * alfaD, g * alfaD, b * alfaD, 1f);
		// The second four repeat the corners in reverse order.
		ver(v, pos, normal, cam, dx, dy, dz, du, 0.5f, r * alfaD, g * alfaD, b * alfaD, 1f);
		ver(v, pos, normal, cam, cx, cy, cz, cu, 0.5f, r * alfaC, g * alfaC, b * alfaC, 1f);
		ver(v, pos, normal, cam, bx, by, bz, bu, 0.5f, r * alfaB, g * alfaB, b * alfaB, 1f);
		ver(v, pos, normal, cam, ax, ay, ez, au, 0.5f, r * alfaA, g * alfaA, b * alfaA, 1f);
	}

	/**
	 * Flat horizontal ring on the plane y from radius dentro to fora, alpha aDentro inside and
	 * aFora outside; dentro 0 makes a filled disc.
	 */
	private static void coroa(VertexConsumer v, Matrix4f pos, Matrix3f normal, Vec3 cam,
							  double x, double y, double z, double dentro, double fora,
							  float[] cor, float aDentro, float aFora, int segmentos) {
		// && binds tighter than ||: it returns when both alphas are faint, or when the outer
		// radius is at most 0.01.
		if (aDentro <= 0.003f && aFora <= 0.003f || fora <= 0.01) return;
		// Starts at angle 0, point (1, 0), and walks segmentos steps to a full turn, four vertices
		// each.
		double prevC = 1, prevS = 0;
		for (int k = 1; k <= segmentos; k++) {
			double ang = (2 * Math.PI * k) / segmentos;
			double cang = Math.cos(ang), sang = Math.sin(ang);
			ver(v, pos, normal, cam, x + prevC * dentro, y, z + prevS * dentro, 0.5f, 0.5f,
					cor[0], cor[1], cor[2], aDentro);
			ver(v, pos, normal, cam, x + prevC * fora, y, z + prevS * fora, 0.5f, 0.5f,
					cor[0], cor[1], cor[2], aFora);
			ver(v, pos, normal, cam, x + cang * fora, y, z + sang * fora, 0.5f, 0.5f,
					cor[0], cor[1], cor[2], aFora);
			ver(v, pos, normal, cam, x + cang * dentro, y, z + sang * dentro, 0.5f, 0.5f,
					cor[0], cor[1], cor[2], aDentro);
			prevC = cang;
			prevS = sang;
		}
	}

	/**
	 * Like facho without the 15% widening: alpha blends from aPerto to aLonge along the length,
	 * with ss fades over the first and last 6%.
	 */
	private static void cone(VertexConsumer v, Matrix4f pos, Matrix3f normal, Vec3 cam,
							 double x0, double y0, double z0, double x1, double y1, double z1,
							 double raio0, double raio1, float[] cor, float aPerto, float aLonge) {
		if (aPerto <= 0.003f && aLonge <= 0.003f) return;
		double dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
		double px0 = 0, py0 = 0, pz0 = 0, bx0 = 0, by0 = 0, bz0 = 0;
		float a0 = 0;
		for (int i = 0; i <= SEG_FACHO; i++) {
			double t = i / (double) SEG_FACHO;
			double cx = x0 + dx * t, cy = y0 + dy * t, cz = z0 + dz * t;

			double sx = cx - cam.f_82479_, sy = cy - cam.f_82480_, sz = cz - cam.f_82481_;
			double ix = dy * sz - dz * sy, iy = dz * sx - dx * sz, iz = dx * sy - dy * sx;
			double il = Math.sqrt(ix * ix + iy * iy + iz * iz);
			if (il < 1e-6) {
				ix = 1;
				iy = 0;
				iz = 0;
				il = 1;
			}
			double s = (raio0 + (raio1 - raio0) * t) / il;
			double qx = ix * s, qy = iy * s, qz = iz * s;
			float a = (float) ((aPerto + (aLonge - aPerto) * t)
					* VigiliaLuz.ss(0.0, 0.06, t) * (1.0 - VigiliaLuz.ss(0.94, 1.0, t)));
			if (i > 0) {
				ver(v, pos, normal, cam, px0 - bx0, py0 - by0, pz0 - bz0, 0.5f, 0.5f, cor[0], cor[1], cor[2], a0);
				ver(v, pos, normal, cam, px0 + bx0, py0 + by0, pz0 + bz0, 0.5f, 0.5f, cor[0], cor[1], cor[2], a0);
				ver(v, pos, normal, cam, cx + qx, cy + qy, cz + qz, 0.5f, 0.5f, cor[0], cor[1], cor[2], a);
				ver(v, pos, normal, cam, cx - qx, cy - qy, cz - qz, 0.5f, 0.5f, cor[0], cor[1], cor[2], a);
			}
			px0 = cx;
			py0 = cy;
			pz0 = cz;
			bx0 = qx;
			by0 = qy;
			bz0 = qz;
			a0 = a;
		}
	}

	private static final double AR_BAIXO = 6.0;
	private static final double AR_ALTO = 8.0;
	private static final double AR_MIN = 3.0;

	/**
	 * Scratch returned by alturasDaParede for the airborne case.
	 */
	private static final double[] PA_H_AR = new double[3];

	/**
	 * Vertical tube of radius raio around (cx, cz): a lower band fading up from 0 at y0 to a at
	 * y1, then an upper band fading to 0 at y2.
	 */
	private static void tubo(VertexConsumer v, Matrix4f pos, Matrix3f normal, Vec3 cam,
							 double cx, double cz, double raio, double y0, double y1, double y2,
							 float[] cor, float a, int segmentos) {
		if (a <= 0.003f || y2 - y0 < 0.05) return;
		// Without a lower band the top keeps 30% of a instead of fading fully.
		boolean meio = y1 - y0 > 0.05;
		double px = 1, pz = 0;
		for (int s = 1; s <= segmentos; s++) {
			double ang = (2 * Math.PI * s) / segmentos;
			double cx2 = Math.cos(ang), cz2 = Math.sin(ang);
			double xa = cx + px * raio, za = cz + pz * raio;
			double xb = cx + cx2 * raio, zb = cz + cz2 * raio;
			if (meio) {
				ver(v, pos, normal, cam, xa, y0, za, 0.5f, 0.5f, cor[0], cor[1], cor[2], 0f);
				ver(v, pos, normal, cam, xa, y1, za, 0.5f, 0.5f, cor[0], cor[1], cor[2], a);
				ver(v, pos, normal, cam, xb, y1, zb, 0.5f, 0.5f, cor[0], cor[1], cor[2], a);
				ver(v, pos, normal, cam, xb, y0, zb, 0.5f, 0.5f, cor[0], cor[1], cor[2], 0f);
			}
			ver(v, pos, normal, cam, xa, y1, za, 0.5f, 0.5f, cor[0], cor[1], cor[2], a);
			ver(v, pos, normal, cam, xa, y2, za, 0.5f, 0.5f, cor[0], cor[1], cor[2], meio ? 0f : a * 0.3f);
			ver(v, pos, normal, cam, xb, y2, zb, 0.5f, 0.5f, cor[0], cor[1], cor[2], meio ? 0f : a * 0.3f);
			ver(v, pos, normal, cam, xb, y1, zb, 0.5f, 0.5f, cor[0], cor[1], cor[2], a);
			px = cx2;
			pz = cz2;
		}
	}

	/**
	 * Horizontal strip from a to b at height y with width largura, its ends fading over the first
	 * and last 8% of its length.
	 */
	private static void faixaDeitada(VertexConsumer v, Matrix4f pos, Matrix3f normal, Vec3 cam,
									 double ax, double y, double az, double bx, double bz,
									 double largura, float[] cor, float a) {
		if (a <= 0.003f) return;
		double dx = bx - ax, dz = bz - az;
		double dl = Math.sqrt(dx * dx + dz * dz);
		if (dl < 1e-6) return;
		// Unit perpendicular in the xz plane scaled to half the width.
		double nx = -dz / dl * largura * 0.5, nz = dx / dl * largura * 0.5;
		double[] t = {0.0, 0.08, 0.92, 1.0};
		float[] f = {0f, 1f, 1f, 0f};
		for (int i = 0; i < 3; i++) {
			double xa = ax + dx * t[i], za = az + dz * t[i];
			double xb = ax + dx * t[i + 1], zb = az + dz * t[i + 1];
			ver(v, pos, normal, cam, xa - nx, y, za - nz, 0.5f, 0.5f, cor[0], cor[1], cor[2], a * f[i]);
			ver(v, pos, normal, cam, xa + nx, y, za + nz, 0.5f, 0.5f, cor[0], cor[1], cor[2], a * f[i]);
			ver(v, pos, normal, cam, xb + nx, y, zb + nz, 0.5f, 0.5f, cor[0], cor[1], cor[2], a * f[i + 1]);
			ver(v, pos, normal, cam, xb - nx, y, zb - nz, 0.5f, 0.5f, cor[0], cor[1], cor[2], a * f[i + 1]);
		}
	}

	/**
	 * Vertical wall from (ax, az) to (bx, bz) with the same bands as tubo and the same 8% end
	 * fades along its length.
	 */
	private static void paredeAr(VertexConsumer v, Matrix4f pos, Matrix3f normal, Vec3 cam,
								 double ax, double az, double bx, double bz,
								 double y0, double y1, double y2, float[] cor, float a) {
		if (a <= 0.003f || y2 - y0 < 0.05) return;
		double[] t = {0.0, 0.08, 0.92, 1.0};
		float[] f = {0f, 1f, 1f, 0f};
		boolean meio = y1 - y0 > 0.05;
		for (int i = 0; i < 3; i++) {
			double xa = ax + (bx - ax) * t[i], za = az + (bz - az) * t[i];
			double xb = ax + (bx - ax) * t[i + 1], zb = az + (bz - az) * t[i + 1];
			float fa = a * f[i], fb = a * f[i + 1];
			if (meio) {
				ver(v, pos, normal, cam, xa, y0, za, 0.5f, 0.5f, cor[0], cor[1], cor[2], 0f);
				ver(v, pos, normal, cam, xa, y1, za, 0.5f, 0.5f, cor[0], cor[1], cor[2], fa);
				ver(v, pos, normal, cam, xb, y1, zb, 0.5f, 0.5f, cor[0], cor[1], cor[2], fb);
				ver(v, pos, normal, cam, xb, y0, zb, 0.5f, 0.5f, cor[0], cor[1], cor[2], 0f);
			}
			ver(v, pos, normal, cam, xa, y1, za, 0.5f, 0.5f, cor[0], cor[1], cor[2], fa);
			ver(v, pos, normal, cam, xa, y2, za, 0.5f, 0.5f, cor[0], cor[1], cor[2], meio ? 0f : fa * 0.3f);
			ver(v, pos, normal, cam, xb, y2, zb, 0.5f, 0.5f, cor[0], cor[1], cor[2], meio ? 0f : fb * 0.3f);
			ver(v, pos, normal, cam, xb, y1, zb, 0.5f, 0.5f, cor[0], cor[1], cor[2], fb);
		}
	}

	/**
	 * Expanding camera-facing ring for 450 ms after each hit, on wall-clock time; type 0 is gold,
	 * starts larger and is brighter, the others use LUZ.
	 */
	private static void acertosAnel(VertexConsumer v, Matrix4f pos, Matrix3f normal, Vec3 cam, Camera camera, VigiliaEstadoCliente c) {
		long agora = System.currentTimeMillis();
		Vector3f direita = camera.m_252775_();
		Vector3f acima = camera.m_253028_();
		for (VigiliaEstadoCliente.Acerto a : c.acertos) {
			double q = (agora - a.paredeMs) / 450.0;
			if (q < 0 || q >= 1) continue;
			// Ease-out growth by 2.6 blocks from a start of 1.4 for type 0 or 1.0 otherwise.
			double raio = (a.tipo == 0 ? 1.4 : 1.0) + 2.6 * (1.0 - (1.0 - q) * (1.0 - q));
			float[] cor = a.tipo == 0 ? OURO : LUZ;
			float alfa = (float) ((a.tipo == 0 ? 0.95 : 0.70) * (1.0 - q));
			anel(v, pos, normal, cam, a.x, a.y, a.z, direita, acima, raio - 0.18, raio + 0.18, cor, alfa);
		}
	}

	/**
	 * Glow billboard per hit for 450 ms, shrinking to 60% of its size with alpha falling as (1 -
	 * q)².
	 */
	private static void acertosBrilho(VertexConsumer v, Matrix4f pos, Matrix3f normal, Vec3 cam, Camera camera, VigiliaEstadoCliente c) {
		long agora = System.currentTimeMillis();
		for (VigiliaEstadoCliente.Acerto a : c.acertos) {
			double q = (agora - a.paredeMs) / 450.0;
			if (q < 0 || q >= 1) continue;
			float meio = (float) (a.tipo == 0 ? 2.6 : 1.8) * (float) (1 - 0.4 * q);
			float[] cor = a.tipo == 0 ? OURO : LUZ;
			float alfa = (float) ((a.tipo == 0 ? 0.75 : 0.50) * (1 - q) * (1 - q));
			cartaz(v, pos, normal, cam, camera, a.x, a.y, a.z, meio, cor, alfa);
		}
	}

	/**
	 * Full camera-facing ring of 24 segments at constant alpha, in the plane of the camera's right
	 * and up vectors.
	 */
	private static void anel(VertexConsumer v, Matrix4f pos, Matrix3f normal, Vec3 cam,
							 double cx, double cy, double cz, Vector3f direita, Vector3f acima,
							 double dentro, double fora, float[] cor, float alfa) {
		if (alfa <= 0.003f) return;
		double prevC = 1, prevS = 0;
		for (int k = 1; k <= 24; k++) {
			double ang = k * Math.PI * 2.0 / 24.0;
			double c = Math.cos(ang), s = Math.sin(ang);
			// Angle 0 lies along acima, and angles advance toward -direita.
			ver(v, pos, normal, cam, cx + (acima.x() * prevC - direita.x() * prevS) * dentro,
					cy + (acima.y() * prevC - direita.y() * prevS) * dentro,
					cz + (acima.z() * prevC - direita.z() * prevS) * dentro, 0.5f, 0.5f, cor[0], cor[1], cor[2], alfa);
			ver(v, pos, normal, cam, cx + (acima.x() * prevC - direita.x() * prevS) * fora,
					cy + (acima.y() * prevC - direita.y() * prevS) * fora,
					cz + (acima.z() * prevC - direita.z() * prevS) * fora, 0.5f, 0.5f, cor[0], cor[1], cor[2], alfa);
			ver(v, pos, normal, cam, cx + (acima.x() * c - direita.x() * s) * fora,
					cy + (acima.y() * c - direita.y() * s) * fora,
					cz + (acima.z() * c - direita.z() * s) * fora, 0.5f, 0.5f, cor[0], cor[1], cor[2], alfa);
			ver(v, pos, normal, cam, cx + (acima.x() * c - direita.x() * s) * dentro,
					cy + (acima.y() * c - direita.y() * s) * dentro,
					cz + (acima.z() * c - direita.z() * s) * dentro, 0.5f, 0.5f, cor[0], cor[1], cor[2], alfa);
			prevC = c;
			prevS = s;
		}
	}

	// Camera-facing ring covering the fraction 'orbitas' of a full turn.
	private static void arco(VertexConsumer v, Matrix4f pos, Matrix3f normal, Vec3 cam,
							 double cx, double cy, double cz, Vector3f direita, Vector3f acima,
							 double dentro, double fora, double orbitas, float[] cor, float alfa) {
		// Skips when alpha is faint or the covered share is at most 0.002.
		if (alfa <= 0.003f || orbitas <= 0.002) return;
		// Segments scale with the share covered, at least 2: orbitas 0.3 gives ceil(19.2) = 20
		// segments over 0.6π.
		int segs = Math.max(2, (int) Math.ceil(SEG_ANEL * Math.min(1.0, orbitas)));
		double tot = 2 * Math.PI * Math.min(1.0, orbitas);
		double prevC = 1, prevS = 0;
		for (int k = 1; k <= segs; k++) {
			// Starts at the top (acima) and sweeps toward -direita, so the charge arc grows from
			// the same point each frame.
			double ang = tot * k / segs;
			double c = Math.cos(ang), s = Math.sin(ang);
			ver(v, pos, normal, cam, cx + (acima.x() * prevC - direita.x() * prevS) * dentro, cy + (acima.y() * prevC - direita.y() * prevS) * dentro, cz + (acima.z() * prevC - direita.z() * prevS) * dentro, 0.5f, 0.5f, cor[0], cor[1], cor[2], alfa);
			ver(v, pos, normal, cam, cx + (acima.x() * prevC - direita.x() * prevS) * fora, cy + (acima.y() * prevC - direita.y() * prevS) * fora, cz + (acima.z() * prevC - direita.z() * prevS) * fora, 0.5f, 0.5f, cor[0], cor[1], cor[2], alfa);
			ver(v, pos, normal, cam, cx + (acima.x() * c - direita.x() * s) * fora, cy + (acima.y() * c - direita.y() * s) * fora, cz + (acima.z() * c - direita.z() * s) * fora, 0.5f, 0.5f, cor[0], cor[1], cor[2], alfa);
			ver(v, pos, normal, cam, cx + (acima.x() * c - direita.x() * s) * dentro, cy + (acima.y() * c - direita.y() * s) * dentro, cz + (acima.z() * c - direita.z() * s) * dentro, 0.5f, 0.5f, cor[0], cor[1], cor[2], alfa);
			prevC = c;
			prevS = s;
		}
	}
}
