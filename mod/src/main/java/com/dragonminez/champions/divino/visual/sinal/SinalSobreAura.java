package com.dragonminez.champions.divino.visual.sinal;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Passes do sinal que vão por cima da aura: em vez de ir direto ao buffer do mundo, os vértices
 * de um passe são gravados ({@link #abrir} → {@link #consumidor()} → {@link #fechar()}) e
 * reemitidos logo depois da aura da mesma entidade ({@link #depoisDaAura}). Os passes de furo
 * ({@link #abrirFuro}) são reemitidos quando a aura fura a sua máscara ({@link #furarMascara}).
 *
 * <p>Há {@link #MAX_PASSES} vagas. Um passe cuja entidade não teve aura desenhada no quadro sai no
 * fim do mundo ({@link #fimDoMundo}), no buffer comum, para o sinal não sumir sem aura.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class SinalSobreAura {

	/** Vagas de passes guardados ao mesmo tempo. */
	public static final int MAX_PASSES = 16;
	/** Um passe não consumido por uma aura nesse tempo é descartado. */
	static final long VALIDADE_MS = 250L;

	private static final List<Passe> PASSES = new ArrayList<>();
	private static Passe aberto;

	private SinalSobreAura() {}

	/** Um vértice gravado; {@code usado} diz quais elementos foram dados. */
	private static final class Vertice {
		static final int POS = 1, COR = 2, UV = 4, OVERLAY = 8, LUZ = 16, NORMAL = 32;
		int usado;
		double x, y, z;
		int r, g, b, a;
		float u, v;
		int ou, ov, lu, lv;
		float nx, ny, nz;
	}

	/** Um passe gravado para a entidade, no tipo de render dado. */
	private static final class Passe implements VertexConsumer {
		final int entidade;
		final RenderType tipo;
		final boolean furo;
		final long em;
		final List<Vertice> vertices = new ArrayList<>();
		Vertice atual = new Vertice();
		int[] padrao;

		Passe(int entidade, RenderType tipo, boolean furo, long em) {
			this.entidade = entidade;
			this.tipo = tipo;
			this.furo = furo;
			this.em = em;
		}

		@Override
		public VertexConsumer m_5483_(double x, double y, double z) {
			atual.x = x;
			atual.y = y;
			atual.z = z;
			atual.usado |= Vertice.POS;
			return this;
		}

		@Override
		public VertexConsumer m_6122_(int r, int g, int b, int a) {
			atual.r = r;
			atual.g = g;
			atual.b = b;
			atual.a = a;
			atual.usado |= Vertice.COR;
			return this;
		}

		@Override
		public VertexConsumer m_7421_(float u, float v) {
			atual.u = u;
			atual.v = v;
			atual.usado |= Vertice.UV;
			return this;
		}

		@Override
		public VertexConsumer m_7122_(int u, int v) {
			atual.ou = u;
			atual.ov = v;
			atual.usado |= Vertice.OVERLAY;
			return this;
		}

		@Override
		public VertexConsumer m_7120_(int u, int v) {
			atual.lu = u;
			atual.lv = v;
			atual.usado |= Vertice.LUZ;
			return this;
		}

		@Override
		public VertexConsumer m_5601_(float x, float y, float z) {
			atual.nx = x;
			atual.ny = y;
			atual.nz = z;
			atual.usado |= Vertice.NORMAL;
			return this;
		}

		@Override
		public void m_7404_(int r, int g, int b, int a) {
			padrao = new int[] {r, g, b, a};
		}

		@Override
		public void m_141991_() {
			padrao = null;
		}

		@Override
		public void m_5752_() {
			if (padrao != null && (atual.usado & Vertice.COR) == 0) m_6122_(padrao[0], padrao[1], padrao[2], padrao[3]);
			vertices.add(atual);
			atual = new Vertice();
		}

		void emitir(VertexConsumer c) {
			for (Vertice v : vertices) {
				if ((v.usado & Vertice.POS) != 0) c.m_5483_(v.x, v.y, v.z);
				if ((v.usado & Vertice.COR) != 0) c.m_6122_(v.r, v.g, v.b, v.a);
				if ((v.usado & Vertice.UV) != 0) c.m_7421_(v.u, v.v);
				if ((v.usado & Vertice.OVERLAY) != 0) c.m_7122_(v.ou, v.ov);
				if ((v.usado & Vertice.LUZ) != 0) c.m_7120_(v.lu, v.lv);
				if ((v.usado & Vertice.NORMAL) != 0) c.m_5601_(v.nx, v.ny, v.nz);
				c.m_5752_();
			}
		}
	}

	/** Abre a gravação de um passe do sinal desta entidade; false se não há vaga ou já há um aberto. */
	public static boolean abrir(Entity entidade, RenderType tipo) {
		return abrir(entidade, tipo, false);
	}

	/** Abre a gravação de um passe de furo (reemitido ao furar a máscara da aura). */
	public static boolean abrirFuro(Entity entidade, RenderType tipo) {
		return abrir(entidade, tipo, true);
	}

	private static boolean abrir(Entity entidade, RenderType tipo, boolean furo) {
		if (entidade == null || tipo == null || aberto != null) return false;
		long agora = System.currentTimeMillis();
		vencer(agora);
		if (PASSES.size() >= MAX_PASSES) return false;
		aberto = new Passe(entidade.m_19879_(), tipo, furo, agora);
		return true;
	}

	/** O consumidor do passe aberto (sem passe aberto, um que descarta tudo). */
	public static VertexConsumer consumidor() {
		Passe p = aberto;
		return p != null ? p : new Passe(-1, null, false, 0L);
	}

	/** Fecha o passe aberto e o guarda para depois da aura. */
	public static void fechar() {
		Passe p = aberto;
		aberto = null;
		if (p != null && !p.vertices.isEmpty()) PASSES.add(p);
	}

	/** Vagas livres para novos passes. */
	public static int livres() {
		vencer(System.currentTimeMillis());
		return Math.max(0, MAX_PASSES - PASSES.size() - (aberto != null ? 1 : 0));
	}

	/** Se há passes esperando uma aura. */
	public static boolean tem() {
		vencer(System.currentTimeMillis());
		return !PASSES.isEmpty();
	}

	/** Reemite, por cima da aura recém-desenhada, os passes do sinal da entidade de id dado. */
	public static void depoisDaAura(int entidade) {
		reemitir(entidade, false);
	}

	/** Reemite os passes de furo da entidade de id dado, furando a máscara da aura. */
	public static void furarMascara(int entidade) {
		reemitir(entidade, true);
	}

	private static void reemitir(int id, boolean furo) {
		if (PASSES.isEmpty()) return;
		MultiBufferSource.BufferSource fonte = null;
		for (Iterator<Passe> it = PASSES.iterator(); it.hasNext(); ) {
			Passe p = it.next();
			if (p.entidade != id || p.furo != furo) continue;
			it.remove();
			if (fonte == null) fonte = Minecraft.m_91087_().m_91269_().m_110104_();
			p.emitir(fonte.m_6299_(p.tipo));
			fonte.m_109912_(p.tipo);
		}
	}

	/**
	 * Depois das auras (que desenham no começo de {@code AFTER_LEVEL}), o que sobrou não teve aura
	 * neste quadro: vai para o buffer comum.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void fimDoMundo(RenderLevelStageEvent evento) {
		if (evento.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || PASSES.isEmpty()) return;
		MultiBufferSource.BufferSource fonte = Minecraft.m_91087_().m_91269_().m_110104_();
		for (Passe p : PASSES) {
			if (p.furo) continue;
			p.emitir(fonte.m_6299_(p.tipo));
			fonte.m_109912_(p.tipo);
		}
		PASSES.clear();
	}

	private static void vencer(long agora) {
		PASSES.removeIf(p -> agora - p.em > VALIDADE_MS);
	}
}
