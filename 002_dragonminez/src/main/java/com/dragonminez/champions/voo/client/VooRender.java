package com.dragonminez.champions.voo.client;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.client.TravessiaFxDraw;
import com.dragonminez.champions.cosmos.travessia.TravessiaFx;
import com.dragonminez.champions.cosmos.travessia.client.TravessiaClient;
import com.dragonminez.client.render.camera.OverShoulderCamera;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.client.render.util.ShaderPackEffectPass;
import com.dragonminez.common.config.ConfigManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Render dos efeitos do voo: a cada tick monta os jogadores para o {@code VooFx} e, no quadro,
 * desenha as primitivas geradas por ele.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class VooRender {

	// distância máxima (em blocos) para os efeitos de outros jogadores
	private static final double PERTO = 72.0;
	// quantos blocos abaixo a superfície é procurada
	private static final int CHAO_MAX = 8;

	private VooRender() {}

	// ---- cores padrão da superfície -----------------------------------------------------------------
	private static final double[] AGUA = {0.24, 0.35, 0.62};
	private static final double[] CHAO_PADRAO = {0.45, 0.42, 0.36};
	// eixos do mundo
	private static final double[] X = {1, 0, 0};
	private static final double[] Y = {0, 1, 0};
	private static final double[] Z = {0, 0, 1};

	private static VooFx.Sistema sistema;
	private static final Set<Integer> NO_TICK = new HashSet<>();
	private static final Set<Integer> VOANDO = new HashSet<>();
	private static final Map<Integer, double[]> VEL_ANT = new HashMap<>();
	private static boolean avisouErro;

	// ======== tick ==================================================================================

	/** Monta um item por jogador em voo ou com eventos e avança o sistema de efeitos. */
	static void tick(Minecraft mc, LocalPlayer eu, Map<Integer, List<VooFisica.Evento>> eventos) {
		// Turning trails off drops all state, so turning them back on starts with a fresh system.
		if (!ConfigManager.getUserConfig().getFlightTrailsEnabled()) { limpar(); return; }
		if (sistema == null) sistema = VooFx.novoSistema();
		ClientLevel level = mc.f_91073_;
		Vec3 cam = mc.f_91063_.m_109153_().m_90583_();

		List<VooFx.Jogador> lista = new ArrayList<>();
		Map<Integer, double[]> vels = new HashMap<>();
		// These sets hold only players from this tick. The frame reads them to pick anchors and to
		// decide who owns a trail.
		NO_TICK.clear();
		VOANDO.clear();

		for (AbstractClientPlayer p : level.m_6907_()) {
			List<VooFisica.Evento> ev = eventos.getOrDefault(p.m_19879_(), List.of());
			// o Super Dash também pinta rastro em quem não voa
			boolean sdSemVoo = VooSuperDash.rastroSemVoo(p, eu);
			boolean voa = (p == eu ? VooCliente.cuidaDoLocal() : outroVoando(p)) || sdSemVoo;
			if (!voa && ev.isEmpty()) continue;
			// outros invisíveis ou longe demais só entram se tiverem eventos
			if (p != eu && (p.m_20177_(eu) || p.m_20238_(cam) > PERTO * PERTO) && ev.isEmpty()) continue;
			// Local physics applies only when this is a real flight. A Super Dash trail without
			// flight takes the remote path.
			VooFx.Jogador j = p == eu && !sdSemVoo ? local(mc, eu, level, voa, ev) : outro(level, p, voa, ev);
			vels.put(p.m_19879_(), j.vel);
			lista.add(j);
			NO_TICK.add(p.m_19879_());
			if (voa) VOANDO.add(p.m_19879_());
		}
		// The map is replaced only after the loop because outro() reads the previous tick's
		// velocity from it to work out the curve. Players skipped this tick drop out, so when they
		// come back their first curve has no previous velocity.
		VEL_ANT.clear();
		VEL_ANT.putAll(vels);

		// teto de partículas pelas configurações de vídeo
		ParticleStatus particulas = mc.f_91066_.m_231929_().m_231551_();
		// The ceiling is 400, 800 or 1600 for minimal, decreased and full particles.
		sistema.tetoParticulas = particulas == ParticleStatus.MINIMAL ? 400
				: particulas == ParticleStatus.DECREASED ? 800 : 1600;
		VooFx.tick(sistema, lista, mundo(level, lista));
		for (VooFx.Jogador j : lista) VooFx.marcar(sistema, j);
	}

	private static boolean outroVoando(AbstractClientPlayer p) {
		VooCliente.Outro r = VooCliente.OUTROS.get(p.m_19879_());
		return r != null && r.busca;
	}

	/** A leitura do próprio jogador: o estado da física do cliente. */
	private static VooFx.Jogador local(Minecraft mc, LocalPlayer eu, ClientLevel level,
			boolean voando, List<VooFisica.Evento> ev) {
		VooFisica.Estado E = VooCliente.E;
		VooFx.Jogador j = base(level, eu, ev);
		j.local = true;
		j.rapido = voando && E.rapido;
		j.fase = voando ? E.boost.fase : "fora";
		j.sup = voando && E.boost.sup;
		j.curva = E.curva;
		j.sprint = VooCliente.maximasLocais().sprint();
		j.aura = VooConta.auraDoVoo(VooCliente.auraAcesa(eu), voando,
				E.boost.fase, VooCliente.auraNoBoost()) ? 1 : 0;
		j.acro = voando ? E.acro : null;
		j.temParede = true;
		j.paredeModo = voando && E.parede != null ? E.parede.modo : null;
		j.hiper = voando && E.boost.hiper;
		j.floreio = voando ? floreioGirando(VooCliente.P.floreio) : null;
		j.dash = voando ? E.dash : null;
		Vec3 c = mc.f_91063_.m_109153_().m_90583_();
		Vector3f f = mc.f_91063_.m_109153_().m_253058_();
		j.cam = new double[]{c.f_82479_, c.f_82480_, c.f_82481_};
		j.camFrente = new double[]{f.x(), f.y(), f.z()};
		j.tanMeia = VooCamera.ultimo(VooCliente.C).tanMeia();
		return j;
	}

	/** Um jogador remoto: monta a partir da pose recebida e do estado da rede. */
	private static VooFx.Jogador outro(ClientLevel level, AbstractClientPlayer p,
			boolean voando, List<VooFisica.Evento> ev) {
		VooCliente.Outro r = VooCliente.OUTROS.get(p.m_19879_());
		VooRede.Remoto rem = VooRede.remoto(p.m_19879_());
		// boost pelo estado remoto ou pela flag 1
		boolean boost = rem != null && (rem.boost() || rem.tem(1));
		VooFx.Jogador j = base(level, p, ev);
		j.local = false;
		j.rapido = voando && r != null && r.pose.rapido;
		// remoto não tem a fase gradual do local: só boost ou fora
		j.fase = voando && boost ? "boost" : "fora";
		// boost is true only when rem is non-null, so rem is read only in that case. The same
		// holds for the hyper check below.
		j.sup = voando && boost && rem.tem(2);
		j.curva = VooConta.curva(VEL_ANT.get(p.m_19879_()), j.vel);
		j.sprint = VooCliente.sprintDe(p);
		j.aura = VooConta.auraDoVoo(VooCliente.auraAcesa(p), voando,
				j.fase, VooCliente.auraNoBoost()) ? 1 : 0;
		j.acro = r != null ? r.acro : null;
		j.acroSemRapido0 = true;
		j.temParede = false; // remoto sem efeitos de parede
		j.hiper = voando && boost && rem.hiper();
		VooSuperDash.fxDeQuemDaODash(p.m_19879_(), j);
		j.floreio = voando && r != null ? floreioGirando(r.pose.floreio) : null;
		return j;
	}

	private static String floreioGirando(VooAcro.Floreio F) {
		return F != null && VooAcro.floreioGirando(F) ? F.tipo : null;
	}

	private static VooFx.Jogador base(ClientLevel level, AbstractClientPlayer p, List<VooFisica.Evento> ev) {
		VooFx.Jogador j = new VooFx.Jogador();
		j.id = p.m_19879_();
		j.pos = new double[]{p.m_20185_(), p.m_20186_(), p.m_20189_()};
		// The velocity here is the displacement since the previous tick, in blocks per tick.
		j.vel = new double[]{p.m_20185_() - p.f_19854_, p.m_20186_() - p.f_19855_, p.m_20189_() - p.f_19856_};
		// sem âncoras do VooOssos neste tick, usa os offsets do VooQuadro
		if (VooOssos.noTick(j) == 0) {
			double[][] rel = rel(p, 1f);
			j.centro = soma(j.pos, rel[0]);
			j.pes = new double[][]{soma(j.pos, rel[1]), soma(j.pos, rel[2])};
			j.maos = new double[][]{soma(j.pos, rel[3]), soma(j.pos, rel[4])};
		}
		int c = TravessiaClient.corAura(p);
		// This unpacks 0xRRGGBB into 0..1 channels. For example, 0xFF8000 gives {1.0, 0.502, 0.0}.
		j.cor = new double[]{((c >> 16) & 0xFF) / 255.0, ((c >> 8) & 0xFF) / 255.0, (c & 0xFF) / 255.0};
		j.escala = VooConta.escalaDoCorpo(p.m_20205_());
		j.superficie = superficie(level, j.pos[0], j.pos[1], j.pos[2]);
		j.luz = VooConta.luz(level.m_46803_(
				BlockPos.m_274561_(p.m_20185_(), p.m_20188_(), p.m_20189_())));
		j.eventos = ev;
		return j;
	}

	/** Offsets das âncoras: o frame do VooQuadro ou, sem ele, o cálculo pelo ângulo do corpo. */
	private static double[][] rel(AbstractClientPlayer p, float pt) {
		VooQuadro.Frame f = VooQuadro.de(p.m_19879_());
		if (f != null && f.rel() != null) return f.rel();
		return VooQuadro.ancoras(p, null, null, Mth.m_14189_(pt, p.f_20884_, p.f_20883_));
	}

	/** Mãos do rastro: as âncoras do VooOssos quando houver, senão os offsets do VooQuadro. */
	public static double[][] maosDoRastro(AbstractClientPlayer player, float partial, boolean tick) {
		if (tick) {
			VooFx.Jogador sample = new VooFx.Jogador();
			sample.id = player.m_19879_();
			sample.pos = new double[]{player.m_20185_(), player.m_20186_(), player.m_20189_()};
			// A non-zero result means VooOssos has already filled sample.maos.
			if (VooOssos.noTick(sample) != 0) return sample.maos;
		} else {
			VooFx.Ancoras a = VooOssos.ancoras(player.m_19879_(), null);
			if (a != null) return a.maos();
		}
		// The tick path uses the current position, while the frame path uses the position
		// interpolated by partial.
		Vec3 pos = tick ? player.m_20182_() : player.m_20318_(partial);
		double[] p = {pos.f_82479_, pos.f_82480_, pos.f_82481_};
		double[][] rel = rel(player, partial);
		return new double[][]{soma(p, rel[3]), soma(p, rel[4])};
	}

	private static double[] soma(double[] a, double[] b) {
		return new double[]{a[0] + b[0], a[1] + b[1], a[2] + b[2]};
	}

	/** Superfície sob o ponto: a primeira água ou bloco com colisão até oito blocos abaixo, ou null. */
	private static VooFx.Superficie superficie(ClientLevel level, double x, double y, double z) {
		BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
		// Adding 0.01 before flooring lifts a position a hair under a block top into the block
		// above. For example, y = 63.995 gives by = 64.
		int bx = Mth.m_14107_(x), bz = Mth.m_14107_(z), by = Mth.m_14107_(y + 0.01);
		for (int i = 0; i <= CHAO_MAX; i++) {
			m.m_122178_(bx, by - i, bz);
			// The scan stops with no surface at the first position this check rejects. At most
			// CHAO_MAX + 1 blocks are scanned.
			if (!level.m_46749_(m)) return null;
			// só a água conta como superfície líquida
			FluidState f = level.m_6425_(m);
			if (!f.m_76178_() && f.m_205070_(FluidTags.f_13131_)) {
				double topo = m.m_123342_() + f.m_76155_(level, m);
				// A surface counts if its top is at most half a block above the point. A surface
				// more than CHAO_MAX below the point gives null, not a surface.
				if (topo <= y + 0.5) return y - topo > CHAO_MAX ? null
						: new VooFx.Superficie(topo, true, cor(level, m, AGUA));
			}
			BlockState b = level.m_8055_(m);
			if (!b.m_60795_()) {
				VoxelShape forma = b.m_60812_(level, m);
				if (!forma.m_83281_()) {
					double topo = m.m_123342_() + forma.m_83297_(Direction.Axis.Y);
					if (!(topo > y + 0.5)) {
						return y - topo > CHAO_MAX ? null
								: new VooFx.Superficie(topo, false, cor(level, m, CHAO_PADRAO));
					}
				}
			}
		}
		return null;
	}

	/** Cor do bloco pela cor de mapa, ou a padrão quando ela não existe. */
	private static double[] cor(ClientLevel level, BlockPos p, double[] padrao) {
		int c = level.m_8055_(p).m_284242_(level, p).f_283871_;
		// The default is cloned so the caller cannot alter the shared constant.
		if (c == 0) return padrao.clone();
		return new double[]{((c >> 16) & 0xFF) / 255.0, ((c >> 8) & 0xFF) / 255.0, (c & 0xFF) / 255.0};
	}

	private static VooFx.Mundo mundo(ClientLevel level, List<VooFx.Jogador> lista) {
		return new VooFx.Mundo() {
			@Override public VooFx.Superficie superficie(double x, double z) {
				// ponto de algum jogador deste tick: procura a partir da altura dele
				for (VooFx.Jogador j : lista) {
					// This matches only on exact coordinates. A query at any other point falls
					// back to the top of the column.
					if (j.pos[0] == x && j.pos[2] == z) {
						return VooRender.superficie(level, x, j.pos[1], z);
					}
				}
				// senão, a partir do topo da coluna
				int topo = level.m_6924_(Heightmap.Types.MOTION_BLOCKING,
						Mth.m_14107_(x), Mth.m_14107_(z));
				// Starting a quarter block above the heightmap top keeps the top block within the
				// scan and inside the half-block tolerance.
				return VooRender.superficie(level, x, topo + 0.25, z);
			}

			@Override public double[] corBloco(double x, double y, double z) {
				BlockPos p = BlockPos.m_274561_(x, y, z);
				if (!level.m_46749_(p) || level.m_8055_(p).m_60795_()) return null;
				int c = level.m_8055_(p).m_284242_(level, p).f_283871_;
				return c == 0 ? null : new double[]{((c >> 16) & 0xFF) / 255.0,
						((c >> 8) & 0xFF) / 255.0, (c & 0xFF) / 255.0};
			}
		};
	}

	static void limpar() {
		sistema = null;
		VEL_ANT.clear();
		NO_TICK.clear();
		VOANDO.clear();
	}

	// ======== o quadro ==============================================================================

	/** Se o rastro deste jogador em voo está a cargo deste render. */
	public static boolean cuidaDoRastro(int id) {
		// The trail belongs to this render only while the system exists and the player was flying
		// on the last tick.
		return sistema != null && VOANDO.contains(id);
	}

	@SubscribeEvent
	public static void desenhar(RenderLevelStageEvent event) {
		// This skips the shadow pass so the effects do not cast shadows.
		if (IrisCompat.isRenderingShadowPass()) return;
		if (sistema == null) return;
		// com shader pack, desenha depois das partículas pelo passe próprio do pack
		boolean pack = IrisCompat.isShaderPackInUse();
		// Only one stage draws, so the effects are drawn once per frame.
		if (event.getStage() != (pack ? RenderLevelStageEvent.Stage.AFTER_PARTICLES
				: RenderLevelStageEvent.Stage.AFTER_LEVEL)) return;
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null) return;

		Vec3 c = event.getCamera().m_90583_();
		Vector3f f = event.getCamera().m_253058_();
		double[] cam = {c.f_82479_, c.f_82480_, c.f_82481_};
		double[] frente = {f.x(), f.y(), f.z()};
		float pt = event.getPartialTick();

		try {
			double kLente = 1;
			// The lens factor applies only outside first person. Front third person and the
			// over-shoulder camera use dolly, and other views use distK.
			if (VooCliente.lenteAtiva() && mc.f_91066_.m_92176_() != CameraType.FIRST_PERSON) {
				VooCamera.Amostra c0 = VooCamera.ultimo(VooCliente.C);
				kLente = mc.f_91066_.m_92176_() != CameraType.THIRD_PERSON_FRONT
						&& !OverShoulderCamera.isRunning() ? c0.distK() : c0.dolly();
			}
			List<TravessiaFx.Prim> prims = VooFx.primitivas(sistema, pt, cam, frente,
					kLente, ancoras(mc, pt));
			if (prims.isEmpty()) return;
			// tamanho de um pixel em unidades de mundo, pela projeção e pela altura da janela
			double porPx = 2.0 / (Math.max(0.001, event.getProjectionMatrix().m11())
					* Math.max(1, mc.m_91268_().m_85442_()));
			Matrix4f vista = vistaDoQuadro();
			TravessiaFxDraw.Rel relativo = TravessiaFxDraw.rel(X, Y, Z, cam);
			if (pack) {
				ShaderPackEffectPass.submit(VooRender.class, false,
						() -> TravessiaFxDraw.desenhar(prims, vista, relativo, porPx));
			} else {
				TravessiaFxDraw.desenhar(prims, vista, relativo, porPx);
			}
		} catch (RuntimeException falha) {
			// The failure is logged only once per session, so a failure every frame does not flood
			// the log. limpar() does not reset this flag.
			if (!avisouErro) {
				avisouErro = true;
				LogUtil.error(Env.CLIENT, "entregas-voo: os efeitos do voo falharam: {}", falha.toString());
			}
		}
	}

	/** Rotação da vista, invertendo a rotação inversa guardada no RenderSystem. */
	static Matrix4f vistaDoQuadro() {
		// The vista matrix is the inverse of the inverse view rotation stored in RenderSystem.
		return new Matrix4f().set(new Matrix3f(RenderSystem.getInverseViewRotationMatrix()).invert());
	}

	/** As âncoras interpoladas de cada jogador deste tick. */
	private static Map<Integer, VooFx.Ancoras> ancoras(Minecraft mc, float pt) {
		Map<Integer, VooFx.Ancoras> q = new LinkedHashMap<>();
		for (int id : NO_TICK) {
			Entity e = mc.f_91073_.m_6815_(id);
			if (!(e instanceof AbstractClientPlayer p)) continue;
			double[] pos = {Mth.m_14139_(pt, p.f_19854_, p.m_20185_()),
					Mth.m_14139_(pt, p.f_19855_, p.m_20186_()),
					Mth.m_14139_(pt, p.f_19856_, p.m_20189_())};
			double esc = VooConta.escalaDoCorpo(p.m_20205_());
			// The middle of the body sits 0.9 blocks above the feet, scaled by body size.
			double[] meio = {pos[0], pos[1] + 0.9 * esc, pos[2]};
			VooFx.Ancoras a = VooOssos.ancoras(id, meio);
			if (a == null) {
				// reserva: a leitura pelo VooQuadro
				double[][] rel = rel(p, pt);
				a = new VooFx.Ancoras(meio, soma(pos, rel[0]),
						new double[][]{soma(pos, rel[1]), soma(pos, rel[2])},
						new double[][]{soma(pos, rel[3]), soma(pos, rel[4])});
			}
			q.put(id, a);
		}
		return q;
	}

}
