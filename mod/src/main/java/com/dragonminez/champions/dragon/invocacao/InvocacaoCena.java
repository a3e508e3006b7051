package com.dragonminez.champions.dragon.invocacao;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.client.CenaPosShader;
import com.dragonminez.champions.dragon.ManagedDragonPresentation;
import com.dragonminez.champions.dragon.ShenlongRenderer;
import com.dragonminez.common.init.entities.dragon.DragonWishEntity;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Mundo 3D ao redor do altar durante a invocação: céu, nuvens, escurecimento do mundo, corpo do dragão,
 * efeitos, partículas e som, todos guiados pelo tempo da coreografia.
 */
public final class InvocacaoCena {

	private InvocacaoCena() {
	}

	/** Estado deste quadro. */
	public record Contexto(BlockPos altar, float yaw, float t, float tAdeus, long semente, float presenca) {
		Vec3 centro() {
			return new Vec3(altar.m_123341_() + 0.5, altar.m_123342_(), altar.m_123343_() + 0.5);
		}
	}

	/** Último tempo desenhado — passo das partículas e detecção de saltos para trás. */
	private static float ultimoT = Float.NaN;
	/** Raios em curso (calculados em {@link #prepararQuadro}). */
	private static List<InvocacaoRaios.Raio> raios = List.of();
	private static float claraoRaios;
	private static boolean texturasPedidas;
	private static boolean preCarregado;
	/** Controle de chegada: quem entra com a cena já em curso recebe a presença aos poucos. */
	private static long chegadaEm;
	private static long vistoEm = Long.MIN_VALUE;
	private static float vistoT = Float.NaN;
	private static boolean chegouAtrasado;
	/** Escuro e cobre do último quadro desenhado. */
	private static volatile float escuroAgora;
	private static volatile float cobreAgora;
	/** Quando {@link #escuroAgora} e {@link #cobreAgora} foram atualizados pela última vez. */
	private static volatile long escuroEm;

	/**
	 * Presença da cena: a do contexto, subindo em 1,8s quando se chega com a cena já em curso.
	 */
	static float presenca(Contexto c) {
		// Wall-clock milliseconds, independent of the choreography time in c.t().
		long agora = Util.m_137550_();
		/*
		 * Nova chegada: mais de 2s sem ver a cena, ou o tempo voltou para trás.
		 */
		boolean nova = vistoEm == Long.MIN_VALUE || agora - vistoEm > 2000L
				|| (!Float.isNaN(vistoT) && c.t() < vistoT - 1.0f);
		if (nova) {
			chegadaEm = agora;
			// Only a late arrival fades in: t past 1 s and the farewell not yet started (tAdeus
			// below zero). Otherwise the presence is used as is.
			chegouAtrasado = c.t() > 1.0f && c.tAdeus() < 0.0f;
		}
		// Every call refreshes the watch, so a gap only counts when no call happens for 2 s.
		vistoEm = agora;
		vistoT = c.t();
		// Ramps over 1800 ms of real time since the arrival.
		float k = chegouAtrasado ? InvocacaoV2.suave(0.0f, 1800.0f, agora - chegadaEm) : 1.0f;
		return c.presenca() * k;
	}

	/** Redução de efeitos: movimento reduzido da apresentação ou a config da cena. */
	public static boolean reduzido() {
		return ManagedDragonPresentation.reducedMotion() || InvocacaoConfig.get().efeitos.reduzido;
	}

	static InvocacaoV2.Estado estado(Contexto c) {
		return InvocacaoV2.estado(c.t(), c.tAdeus(), reduzido());
	}

	/**
	 * Y (relativo ao altar) do topo do primeiro bloco sólido a X/Z contados do altar, descendo a partir de
	 * três blocos acima dele.
	 */
	static float chao(Level level, BlockPos altar, float x, float z) {
		BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos(
				(int) Math.floor(altar.m_123341_() + 0.5 + x), altar.m_123342_() + 3,
				(int) Math.floor(altar.m_123343_() + 0.5 + z));
		// Scans ten blocks, from three above the altar down to six below. If nothing solid is
		// found, the result is 0, the altar's own level.
		for (int i = 0; i < 10; i++, at.m_122184_(0, -1, 0)) {
			BlockState st = level.m_8055_(at);
			if (st.m_60795_() || !st.m_280555_()) continue;
			VoxelShape sh = st.m_60812_(level, at);
			// An empty collision shape counts as a full block top (+1).
			return (float) (at.m_123342_() + (sh.m_83281_() ? 1.0 : sh.m_83297_(Direction.Axis.Y))
					- altar.m_123342_());
		}
		return 0.0f;
	}

	/**
	 * Y do chão a longa distância (relativo ao altar): o topo do heightmap.
	 */
	static float chaoLonge(Level level, BlockPos altar, float x, float z) {
		return level.m_6924_(Heightmap.Types.MOTION_BLOCKING,
				(int) Math.floor(altar.m_123341_() + 0.5 + x), (int) Math.floor(altar.m_123343_() + 0.5 + z))
				- altar.m_123342_();
	}

	/**
	 * Pede as texturas, pré-carrega pose e roteiro e calcula os raios em curso e o clarão deles.
	 */
	private static void prepararQuadro(Contexto c, InvocacaoV2.Estado e) {
		if (!texturasPedidas) {
			InvocacaoTexturas.pedir();
			texturasPedidas = true;
		}
		// pré-carrega uma vez por cena, antes de t = 20
		if (e.t() < 20.0f && !preCarregado) {
			preCarregado = true;
			InvocacaoPose.precarregar();
			InvocacaoRoteiroGerado.shots();
		}
		// Below t = 1 the flag is cleared after the check above, so preloading runs on each such
		// frame and again when the next scene starts.
		if (e.t() < 1.0f) preCarregado = false;
		Minecraft mc = Minecraft.m_91087_();
		// With no world, rays and their flash keep the previous frame's values.
		if (mc.f_91073_ == null) return;
		final Level level = mc.f_91073_;
		raios = InvocacaoRaios.vivos(e.t(), e.raios(), c.semente(), (x, z) -> chaoLonge(level, c.altar(), x, z));
		float f = 0.0f;
		// raios do tipo 0 clareiam menos
		for (InvocacaoRaios.Raio r : raios) f = Math.max(f, r.forca(e.t()) * (r.tipo() == 0 ? 0.6f : 1.0f));
		claraoRaios = f;
	}

	/**
	 * Esconde as nuvens vanilla enquanto a cena está escura ou coberta, desde que o último quadro seja recente.
	 */
	public static boolean escondeNuvensVanilla() {
		// The 1500 ms limit lets vanilla clouds return once the scene stops drawing, even if dark
		// values are left over.
		return (escuroAgora > 0.25f || cobreAgora > 0.5f) && Util.m_137550_() - escuroEm < 1500L;
	}

	/** Céu: domo e nuvens da cena. */
	public static void depoisDoCeu(RenderLevelStageEvent ev, Contexto c) {
		long t0 = System.nanoTime();
		InvocacaoV2.Estado e = estado(c);
		escuroAgora = e.escuro() * presenca(c);
		escuroEm = Util.m_137550_();
		// Cover rises over 0.3 s, from 8.181 s to 8.481 s, scaled by sky and presence.
		float cobre = presenca(c) * InvocacaoV2.suave(8.181f, 8.481f, e.t()) * e.ceu();
		cobreAgora = cobre;
		prepararQuadro(c, e);
		Matrix4f pose = ev.getPoseStack().m_85850_().m_252922_();
		// cor do céu e da névoa vanilla neste quadro, para o domo cobrir
		float[] jogo = null;
		// The game sky and fog colours are only sampled while the cover is visible. Otherwise the
		// dome receives null.
		if (cobre > 0.01f && Minecraft.m_91087_().f_91073_ != null) {
			Vec3 sc = Minecraft.m_91087_().f_91073_.m_171660_(ev.getCamera().m_90583_(), ev.getPartialTick());
			float[] nev = RenderSystem.getShaderFogColor();
			jogo = new float[]{(float) sc.f_82479_, (float) sc.f_82480_, (float) sc.f_82481_, nev[0], nev[1], nev[2]};
		}
		InvocacaoCeu.domo(pose, scaled(e, presenca(c)), claraoRaios * presenca(c), cobre, jogo);
		// The pose is copied so that changes made inside nuvens stay out of the event's pose
		// matrix.
		InvocacaoCeu.nuvens(new Matrix4f(pose), ev.getCamera().m_90583_(), c.centro(), scaled(e, presenca(c)), c.semente(), raios);
		InvocacaoMedidor.ceu += System.nanoTime() - t0;
	}

	/**
	 * Escurecimento do mundo ao redor do altar, quando ligado na config e sem shaderpack.
	 */
	public static void depoisDasEntidades(RenderLevelStageEvent ev, Contexto c) {
		long t0 = System.nanoTime();
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null) return;
		InvocacaoV2.Estado e = scaled(estado(c), presenca(c));
		if (InvocacaoConfig.get().efeitos.escurecerMundo && !shaderpack()) {
			final Level level = mc.f_91073_;
			InvocacaoCeu.mundo(new Matrix4f(ev.getPoseStack().m_85850_().m_252922_()), ev.getCamera().m_90583_(),
					c.centro(), e, claraoRaios * presenca(c),
					(x, z) -> chao(level, c.altar(), x, z), e.bolas());
		}
		InvocacaoMedidor.mundo += System.nanoTime() - t0;
	}

	/**
	 * Corpo do dragão, efeitos e partículas, com a medição de tempo de cada parte.
	 */
	public static void depoisDasParticulas(RenderLevelStageEvent ev, Contexto c, ShenlongRenderer renderer,
			DragonWishEntity avatar) {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null) return;
		final Level level = mc.f_91073_;
		InvocacaoV2.Estado e = estado(c);
		boolean red = reduzido();
		Vec3 cam = ev.getCamera().m_90583_();
		Vec3 centro = c.centro();
		Matrix4f vista = new Matrix4f(ev.getPoseStack().m_85850_().m_252922_());
		long t0 = System.nanoTime();
		try {
			// The body gets the unscaled state. The effects below get it scaled by presence.
			InvocacaoCorpo.desenhar(ev.getPoseStack(), vista, cam, centro, c.yaw(), ev.getPartialTick(), e, renderer, avatar, red);
		} catch (RuntimeException falha) {
			// A failing body only skips this frame. Effects, particles and timing still run.
			LogUtil.warn(Env.CLIENT,
					"Invocação v2: o corpo pulou um quadro: {}", falha.toString());
		}
		long t1 = System.nanoTime();
		InvocacaoFx.desenhar(vista, cam, centro, scaled(e, presenca(c)), raios, red, (x, z) -> chao(level, c.altar(), x, z));
		long t2 = System.nanoTime();
		// The step is clamped to 0–0.1 s and is 0 on the first frame, so pauses or jumps do not
		// burst particles.
		float dt = Float.isNaN(ultimoT) ? 0f : Math.max(0f, Math.min(0.1f, e.t() - ultimoT));
		// o tempo voltou para trás: recomeça as partículas
		if (e.t() < ultimoT - 1.0f) InvocacaoParticulas.limpar();
		ultimoT = e.t();
		InvocacaoParticulas.passo(dt, e, red, cam, centro);
		InvocacaoParticulas.desenhar(vista, cam, centro, e);
		long t3 = System.nanoTime();
		InvocacaoMedidor.corpo += t1 - t0;
		InvocacaoMedidor.fx += t2 - t1;
		InvocacaoMedidor.particulas += t3 - t2;
		InvocacaoMedidor.fechar(e.t());
	}

	/**
	 * Cor da névoa do mundo misturada com a da cena.
	 */
	public static float[] nevoa(float r, float g, float b, Contexto c) {
		return InvocacaoCeu.nevoa(r, g, b, scaled(estado(c), presenca(c)), claraoRaios * presenca(c));
	}

	/** Escala parte dos escalares do estado pela presença. */
	private static InvocacaoV2.Estado scaled(InvocacaoV2.Estado e, float k) {
		// Near-full presence returns the same state. Otherwise only escuro, nuvens, clarao, bokeh
		// and poeira are scaled.
		if (k >= 0.999f) return e;
		return new InvocacaoV2.Estado(e.t(), e.escuro() * k, e.nuvens() * k, e.bolas(), e.clarao() * k, e.condensa(),
				e.pilar(), e.pilarAltura(), e.raios(), e.liquido(), e.corpoLuz(), e.calor(), e.bokeh() * k, e.borda(),
				e.olhos(), e.cartao(), e.barras(), e.poeira() * k, e.tremor(), e.flash(), e.adeus(), e.tAdeus(),
				e.ceu(), e.nevoa(), e.frente());
	}

	/**
	 * Se há um shaderpack do Iris em uso (via reflexão); falso durante a repetição do {@link CenaPosShader}
	 * ou sem o Iris.
	 */
	static boolean shaderpack() {
		if (CenaPosShader.repetindo()) return false;
		try {
			// Looked up by reflection so the mod runs without Iris. Any failure, including a
			// missing class, reads as no shaderpack.
			Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
			Object inst = api.getMethod("getInstance").invoke(null);
			return (Boolean) api.getMethod("isShaderPackInUse").invoke(inst);
		} catch (Throwable ausente) {
			return false;
		}
	}

	/** Áudio reativo ao tempo da coreografia. */
	public static void tick(Contexto c, boolean naCena) {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null) return;
		final Level level = mc.f_91073_;
		InvocacaoV2.Estado e = estado(c);
		InvocacaoSom.tick(e.t(), c.tAdeus(), naCena, c.centro(), c.semente(), e.raios(),
				(x, z) -> chaoLonge(level, c.altar(), x, z));
	}
}
