package com.dragonminez.champions.divino.visual.sinal;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.rede.PacoteVisivel;
import com.dragonminez.champions.divino.visual.VisualDivino;
import com.dragonminez.champions.divino.visual.cliente.DivinoClienteOpcoes;
import com.dragonminez.champions.divino.visual.cliente.VisualJogador;
import com.dragonminez.champions.divino.visual.dragao.DragaoDeusAnim;
import com.dragonminez.champions.divino.visual.dragao.DragaoDeusDef;
import com.dragonminez.champions.divino.visual.dragao.DragaoDeusMalha;
import com.dragonminez.champions.divino.visual.logica.SinalDef;
import com.dragonminez.champions.divino.visual.logica.VisualArquivos;
import com.mojang.blaze3d.vertex.VertexConsumer;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Every field is static. montar rebuilds the shared SAIDA buffer, so it must run before the emitir
 * and temLuz calls of the same frame.
 */
public final class DragaoDeusDesenho {

	private static final long VISTO_RECENTE_MS = 400L;
	private static final long TRANSFORMOU_MS = 900L;
	private static final float ALFA_DO_FUNDO = 0.17F;

// Passes de desenho: fundo, modelo e luz; 10+paleta = o modelo com a
// textura daquela paleta.
	static final int PASSE_FUNDO = 0;
	static final int PASSE_MODELO = 1;
	static final int PASSE_LUZ = 2;
	/**
	 * Palette passes are 11 and 12, for slots 1 and 2. They must stay above PASSE_LUZ, because
	 * emitir treats any palco above 10 as a palette pass.
	 */
	static final int PASSE_PALETA = 10;

// O que foi carregado de uma raça: definição, malha e os RenderTypes.
	static final class Raca {
		final RacaDivina raca;
		final DragaoDeusDef def;
		final DragaoDeusMalha malha;
		final RenderType modelo;
		final RenderType fundo;
		final RenderType luz;
// Slot 0 = o modelo acima; slots 1 e 2 = as texturas das paletas.
		final RenderType[] modelos = new RenderType[3];
// false se não há paletas ou se a textura de alguma faltou.
		boolean paletasOk;

		Raca(RacaDivina raca, DragaoDeusDef def, DragaoDeusMalha malha, RenderType modelo, RenderType fundo, RenderType luz) {
			this.raca = raca;
			this.def = def;
			this.malha = malha;
			this.modelo = modelo;
			this.fundo = fundo;
			this.luz = luz;
			this.modelos[0] = modelo;
		}
	}

// Slot 0, fora do intervalo ou sem textura = o modelo base.
	static RenderType modelo(Raca raca, int indice) {
		return indice > 0 && indice < raca.modelos.length && raca.modelos[indice] != null
				? raca.modelos[indice] : raca.modelo;
	}

// O passe que carrega as faces de uma paleta: 1 = modelo com a própria
// textura (slot 0 e indefinido), 10+paleta = a mesma malha com a textura
// daquele slot.
	static int passeModelo(int paleta) {
		return paleta <= 0 ? PASSE_MODELO : PASSE_PALETA + paleta;
	}

	static boolean temModelo(int paleta) {
		// True only when the last montar put quads for that palette into SAIDA.
		return paleta >= 0 && paleta < SAIDA.porPaleta.length && SAIDA.porPaleta[paleta] > 0;
	}

// Estado de animação do dragão de um jogador.
	private static final class Corpo {
		Raca raca;
		final DragaoDeusAnim anim;

		Corpo(Raca raca, DragaoDeusAnim anim) {
			this.raca = raca;
			this.anim = anim;
		}
	}

// Por id de entidade.
	private static final Int2ObjectOpenHashMap<Corpo> CORPOS = new Int2ObjectOpenHashMap<>();
// Quando cada um perdeu a forma (ms).
	private static final Int2LongOpenHashMap SEM_FORMA = new Int2LongOpenHashMap();

// Reutilizados entre chamadas (nada aloca por quad).
	private static final DragaoDeusMalha.Saida SAIDA = new DragaoDeusMalha.Saida();
	private static final DragaoDeusMalha.Quadro QUADRO = new DragaoDeusMalha.Quadro();
	private static final Matrix4f INV = new Matrix4f();
	private static final Matrix3f INV3 = new Matrix3f();
	private static final Vector3f V = new Vector3f();
	private static final double[] OLHAR = new double[3];

	private static long ultimaPoda;
	private static boolean avisou;

// === carregar ===

// Lê o dragão 3D da raça e as texturas; null se faltar algo ou se for inválido.
	@Nullable
	static Raca carregar(RacaDivina divina, SinalDef sinal) {
		try {
			ResourceLocation caminho = ResourceLocation.fromNamespaceAndPath("dragonminez",
					VisualArquivos.caminho(divina.id, "dragao"));
			Optional<Resource> res = Minecraft.m_91087_().m_91098_().m_213713_(caminho);
			if (res.isEmpty()) return null;

			DragaoDeusDef def;
			try (Reader leitor = res.get().m_215508_()) {
				def = DragaoDeusDef.ler(VisualArquivos.objeto(leitor, caminho.toString()));
			}
			// A definition that is not drawable is dropped without a log.
			if (!def.desenhavel()) return null;

			List<String> grupos = sinal.camadas.stream().map(SinalDef.Camada::id).toList();
			List<?> erros = def.validar(divina.id, grupos);
			if (!erros.isEmpty()) {
				LogUtil.error(Env.CLIENT, "Visual divino: o dragão 3D de {} é inválido"
						+ " (fica o dragão antigo): {}", divina.id, erros);
				return null;
			}
			ResourceLocation terraRes = textura(divina, def.textura);
			ResourceLocation luzRes = textura(divina, def.texturaLuz);
			if (terraRes == null || luzRes == null) return null;
			DragaoDeusMalha malha = new DragaoDeusMalha(def);
			Raca raca = new Raca(divina, def, malha, RenderType.m_234335_(terraRes, false),
					SinalRenderTypes.fundo(terraRes), SinalRenderTypes.luz(luzRes));
// As paletas são opcionais: uma que falha não derruba o dragão, só
// desliga as paletas (a textura já deixou o log).
			raca.paletasOk = !def.paletas.isEmpty();
			// At most two palettes are used, in slots 1 and 2. Any further ones are ignored.
			for (int i = 0; i < Math.min(def.paletas.size(), 2); i++) {
				ResourceLocation paleta = textura(divina, def.paletas.get(i));
				if (paleta == null) {
					raca.paletasOk = false;
					continue;
				}
				raca.modelos[i + 1] = RenderType.m_234335_(paleta, false);
			}
			return raca;
		} catch (RuntimeException | IOException | LinkageError e) {
			falhou(e);
			return null;
		}
	}

// Textura sem arquivo = log e null.
	@Nullable
	private static ResourceLocation textura(RacaDivina divina, String id) {
		// A null id is logged the same way as a missing file.
		ResourceLocation local = id == null ? null : ResourceLocation.m_135820_(id);
		if (local != null && !Minecraft.m_91087_().m_91098_().m_213713_(local).isEmpty()) return local;
		LogUtil.error(Env.CLIENT, "Visual divino: a textura do dragão 3D de {} não existe ({});"
				+ " fica o dragão antigo", divina.id, id);
		return null;
	}

// Quais camadas do sinal o dragão 3D substitui.
	static boolean[] substituidas(Raca raca, SinalDef sinal) {
		boolean[] todas = new boolean[sinal.camadas.size()];
		// Without a race nothing is replaced; all entries are false.
		if (raca == null) return todas;
		for (int i = 0; i < todas.length; i++) {
			todas[i] = raca.def.substitui(sinal.camadas.get(i).id());
		}
		return todas;
	}

// === entrar / sair ===

// Jogador na forma: cria o corpo (ou o recria se estava saindo) e marca o
// último desenho.
	static boolean naForma(AbstractClientPlayer jogador, Raca raca, long agora) {
		int id = jogador.m_19879_();
		Corpo corpo = CORPOS.get(id);
		if (corpo == null || corpo.anim.saindo()) {
			// The default is MIN_VALUE/4 rather than MIN_VALUE so that agora minus it cannot
			// overflow. It stays a huge positive gap, so recente comes out false.
			long semForma = SEM_FORMA.containsKey(id) ? SEM_FORMA.get(id) : Long.MIN_VALUE / 4;
			// The entry animation is told it is recent if the old body was still exiting, or if
			// the form was lost less than 900 ms ago.
			boolean recente = (corpo != null && corpo.anim.saindo()) || agora - semForma < TRANSFORMOU_MS;
			corpo = new Corpo(raca, new DragaoDeusAnim(id));
			corpo.anim.entrar(agora, recente, raca.def);
			CORPOS.put(id, corpo);
		}
		corpo.raca = raca;
		corpo.anim.ultimoDesenho = agora;
		// Clears the mark so that a later semForma starts a fresh timer.
		SEM_FORMA.remove(id);
		podar(agora);
		return true;
	}

// Jogador fora da forma: devolve a raça enquanto a animação de saída dura.
	@Nullable
	static Raca semForma(AbstractClientPlayer jogador, long agora) {
		return semForma(jogador.m_19879_(), agora);
	}

	@Nullable
	static Raca semForma(int id, long agora) {
		// The mark is written on every call, and naForma reads it to decide recente.
		SEM_FORMA.put(id, agora);
		podar(agora);

		Corpo corpo = CORPOS.get(id);
		if (corpo == null) return null;
		if (!corpo.anim.saindo()) {
			// If the body has not been drawn for over 400 ms, it is removed at once and skips the
			// exit animation.
			if (agora - corpo.anim.ultimoDesenho > VISTO_RECENTE_MS) {
				CORPOS.remove(id);
				return null;
			}
			corpo.anim.sair(agora);
		}
		if (corpo.anim.acabou(agora, corpo.raca.def)) {
			CORPOS.remove(id);
			return null;
		}
		return corpo.raca;
	}

// Remove o corpo já, sem animação de saída.
	static void esquecer(int id) {
		CORPOS.remove(id);
	}

// A cada 2 s: tira corpos sem desenho há mais de 30 s (e que não estão
// saindo) ou cuja saída acabou, e marcas de sem forma com mais de 3 s.
	private static void podar(long agora) {
		// Runs at most every 2000 ms. ultimaPoda starts at 0, so the first call always prunes.
		if (agora - ultimaPoda < 2000L) return;
		ultimaPoda = agora;
		CORPOS.int2ObjectEntrySet().removeIf(e -> (agora - e.getValue().anim.ultimoDesenho > 30000L
				&& !e.getValue().anim.saindo())
				|| e.getValue().anim.acabou(agora, e.getValue().raca.def));
		SEM_FORMA.int2LongEntrySet().removeIf(e -> agora - e.getLongValue() > 3000L);
	}

// === montar ===

// Monta os quads do dragão deste quadro em SAIDA; false se não há nada a desenhar.
	static boolean montar(AbstractClientPlayer jogador, Raca raca, Matrix4f modelo,
			Matrix3f normais, @Nullable Matrix3f normaisDoSummon, long agora, boolean voce) {
		// Reset first, so an early false leaves emitir with no quads to send.
		SAIDA.quads = 0;
		Corpo corpo = CORPOS.get(jogador.m_19879_());
		if (corpo == null) return false;
		DragaoDeusDef def = raca.def;

		DragaoDeusMalha.Quadro q = QUADRO;
		INV.set(modelo).invert(); // a câmera no espaço do modelo
		INV.transformPosition(0F, 0F, 0F, V);
		// A model matrix that cannot be inverted gives non-finite values; the frame is skipped.
		if (!Float.isFinite(V.x) || !Float.isFinite(V.y) || !Float.isFinite(V.z)) return false;
		q.camX = V.x;
		q.camY = V.y;
		q.camZ = V.z;
		olhar(jogador, normais, normaisDoSummon);

// Fase e duração vêm do estado visível do jogador.
		int fase = 0;
		int duracao = 0;
		PacoteVisivel estado = VisualJogador.estado(jogador.m_19879_());
		if (estado != null) {
			int[] v = estado.valores();
			// The phase is clamped to 0..7. The duration is passed through unclamped.
			if (v.length > 0) fase = Math.max(0, Math.min(7, v[0]));
			if (v.length > 1) duracao = v[1];
		}
		boolean reagePassiva = def.passivaAtiva
				&& VisualDivino.gancho("formasHd", raca.raca)
				&& DivinoClienteOpcoes.auraReagePassiva();
		corpo.anim.atualizar(agora, def, fase, duracao, OLHAR, q.camX, q.camY, q.camZ, reagePassiva);
		corpo.anim.preencher(agora, def, raca.malha, fase, q);
		// This is applied after preencher, so any palette it chose is overridden and every quad
		// goes to the base model pass.
		if (!raca.paletasOk) {
// Sem paletas: só o modelo base.
			q.paleta = 0;
			q.paletaAntes = 0;
			q.ondaPaleta = -1D;
		}
		// The clock is in seconds.
		q.t = agora / 1000D;
		// distancia2 is squared, so the square root is taken before comparing with lodPerto and
		// lodMeio. Each threshold is inclusive.
		double dist = Math.sqrt(VisualJogador.distancia2(jogador));
		q.nivel = dist <= def.lodPerto ? DragaoDeusMalha.Nivel.PERTO
				: (dist <= def.lodMeio ? DragaoDeusMalha.Nivel.MEIO : DragaoDeusMalha.Nivel.LONGE);
		q.donoVisivel = voce ? def.donoProprio : def.donoOutros;
		raca.malha.montar(q, SAIDA);
		return SAIDA.quads > 0;
	}

// Direção do olhar no espaço do modelo, normalizada: pela matriz de normais
// recebida ou, sem ela, pela cabeça do jogador.
	private static void olhar(AbstractClientPlayer jogador, Matrix3f normais, @Nullable Matrix3f normaisSummon) {
		double x;
		double y;
		double z;
		// Takes the negated third column of the summon normals and maps it through the inverse of
		// normais.
		if (normaisSummon != null) {
			float dx = -normaisSummon.m20();
			float dy = -normaisSummon.m21();
			float dz = -normaisSummon.m22();
			INV3.set(normais).invert();
			x = INV3.m00() * dx + INV3.m10() * dy + INV3.m20() * dz;
			y = INV3.m01() * dx + INV3.m11() * dy + INV3.m21() * dz;
			z = INV3.m02() * dx + INV3.m12() * dy + INV3.m22() * dz;
		} else {
			float yp = Mth.m_14177_(jogador.m_6080_() - jogador.f_20883_) * 0.017453292F;
			float rx = jogador.m_146909_() * 0.017453292F;
			x = Math.sin(yp) * Math.cos(rx);
			y = -Math.sin(rx);
			z = -Math.cos(yp) * Math.cos(rx);
		}
		// The test is written as !(n > ...) so that a zero, tiny or NaN length all fall back to
		// (0, 0, -1).
		double n = Math.sqrt(x * x + y * y + z * z);
		if (!(n > 1.0E-6D)) {
			x = y = 0D;
			z = -1D;
			n = 1D;
		}
		OLHAR[0] = x / n;
		OLHAR[1] = y / n;
		OLHAR[2] = z / n;
	}

// === render ===

	static boolean temLuz() {
		return SAIDA.efeitos > 0;
	}

// Emite os quads do passe pedido: fundo, luz ou modelo de uma paleta. O byte
// de cada quad diz em que passe ele entra.
	static void emitir(VertexConsumer consumer, Matrix4f modelo, Matrix3f normais, int palco) {
		float[] v = SAIDA.v;
		boolean fundo = palco == PASSE_FUNDO;
		boolean luz = palco == PASSE_LUZ;
		// palco 11 gives palette 1. Passes 0 to 10 give 0.
		int paleta = palco > PASSE_PALETA ? palco - PASSE_PALETA : 0;
		for (int q = 0, total = SAIDA.quads; q < total; q++) {
			byte flags = SAIDA.passe[q];
			// Flag bits: 2 means the quad is in the background pass, 1 means it is in the model or
			// light passes, and 4 picks light over model. For example, flags 3 is background plus
			// model, and flags 5 is light only.
			if (fundo ? (flags & 2) == 0
					: ((flags & 1) == 0 || ((flags & 4) != 0) != luz)) continue;
			// Model passes also keep only quads whose palette matches the one this pass carries.
			if (!fundo && !luz && DragaoDeusMalha.paletaDe(flags) != paleta) continue;
			for (int i = 0; i < 4; i++) {
				// Each vertex has 12 floats, four vertices per quad. For example, quad 2, vertex 1
				// starts at (2*4+1)*12 = 108. Floats 0-2 are the position and 9-11 the normal; 3-4
				// and 5-8 go straight to the consumer.
				int o = (q * 4 + i) * 12;
				float px = v[o], py = v[o + 1], pz = v[o + 2];
				float nx = v[o + 9], ny = v[o + 10], nz = v[o + 11];
				// Uses the column-major product by hand. Positions take the translation column;
				// normals do not.
				float mx = modelo.m00() * px + modelo.m10() * py + modelo.m20() * pz + modelo.m30();
				float my = modelo.m01() * px + modelo.m11() * py + modelo.m21() * pz + modelo.m31();
				float mz = modelo.m02() * px + modelo.m12() * py + modelo.m22() * pz + modelo.m32();
				float inx = normais.m00() * nx + normais.m10() * ny + normais.m20() * nz;
				float iny = normais.m01() * nx + normais.m11() * ny + normais.m21() * nz;
				float inz = normais.m02() * nx + normais.m12() * ny + normais.m22() * nz;
				if (fundo) {
					// The background ignores floats 5-8 and sends 1, 1, 1 with ALFA_DO_FUNDO
					// instead.
					consumer.m_5954_(mx, my, mz, 1F, 1F, 1F, ALFA_DO_FUNDO,
							v[o + 3], v[o + 4], OverlayTexture.f_118083_, 15728880, inx, iny, inz);
				} else {
					float u = v[o + 5], vv = v[o + 6], b = v[o + 7], al = v[o + 8];
					consumer.m_5954_(mx, my, mz, u, vv, b, al, v[o + 3], v[o + 4],
							OverlayTexture.f_118083_, 15728880, inx, iny, inz);
				}
			}
		}
	}

// === falha e retrato ===

// Avisa uma vez só.
	static void falhou(@Nullable Throwable e) {
		// The flag is never reset here, so only the first failure is logged.
		if (avisou) return;
		avisou = true;
		LogUtil.error(Env.CLIENT, "Visual divino: o dragão 3D falhou"
				+ " (fica o dragão antigo neste corpo): {}", String.valueOf(e));
	}

	public static String resumo() {
		return "dragão 3D: " + CORPOS.size() + " corpos, " + SAIDA.quads + " quads no último";
	}
}
