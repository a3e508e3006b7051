package com.dragonminez.champions.fauna.espaco.cliente;

import com.dragonminez.champions.bosses.cliente.BossesCliente;
import com.dragonminez.champions.client.ChampionsBlend;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.joml.Matrix4f;

/**
 * Os avisos dos golpes de fauna (servidor -&gt; cliente, canal 3, fx = "fauna_aviso"). Cada um
 * vive o tempo previsto no servidor e se apaga sozinho; se chega ancorado em um corpo, é
 * empurrado a cada quadro pelo quanto esse corpo se mexeu desde a chegada.
 *
 * <p>O preenchimento cresce ao longo do tempo até o impacto; perto do fim a borda fica branca.
 * Depois do impacto o aviso pulsa durante o resto ou some.
 */
public final class FaunaAvisos {

	/** FX desta família no canal 3. */
	static final String FX = "fauna_aviso";

	/** Cor (branco) do trecho perfeito, pouco antes do impacto. */
	static final int PERFEITA = 16777215;
	/** Padrão de quanto antes do impacto a forma fica branca, e quanto leva para sumir depois. */
	static final long CLARAO_MS = 300L;

	private FaunaAvisos() { }

	/** As formas de aviso. */
	enum Forma { ESFERA, LINHA, TRIANGULO, CONE, PLANO, DISCO }

	/** Um aviso vivo. {@code decorridoNoEnvio} + o tempo desde o recebimento = quanto já
	 *  andou no servidor; o resto ele gasta aqui, num relógio de parede, sem tick. */
	static final class Aviso {
		String id, dim, especie, golpe;
		Forma forma;
		double x, y, z, raio;            // âncora (origem da forma)
		double dx, dy, dz, comprimento, largura, espessura, angulo, altura; // linha/cone/plano/disco
		double[][] pts;                  // triangulo: os 3 vertices
		long duracaoMs, travaMs, brancaMs, restoMs;
		long decorridoNoEnvio;           // quanto o aviso já tinha andado no servidor ao ser enviado
		long chegadaNanos;               // nanoTime da chegada
		int cor;
		int corpo = -1;
		boolean travado;
		/** Onde o corpo estava quando o aviso chegou — a origem do deslocamento. */
		double[] corpoNaChegada;

		/** Quanto transcorreu DESDE O SERVIDOR: o do envio + o passado desde o recebimento. */
		long decorrido() {
			// Milliseconds already run on the server when sent, plus the monotonic clock since
			// arrival. For example, 400 at send and 250 ms since arrival gives 650. Changing the
			// system clock does not affect it.
			return decorridoNoEnvio + (System.nanoTime() - chegadaNanos) / 1_000_000L;
		}
	}

	/**
	 * Insertion order is kept, so linhaDoCorpo returns the earliest matching line that was
	 * received.
	 */
	private static final Map<String, Aviso> AVISOS = new LinkedHashMap<>();

	/** Coordenadas de textura usadas em todos os quads do véu. */
	private static final float U_CHEIO = 0.5f, V_CHEIO = 0.25f;

	/** Tier do aviso sobre o jogador desta câmera, atualizado por quem desenha o mundo e
	 *  consumido pela tela ({@link Tela}): 0 fora, 1 dentro, 2 dentro no trecho branco. */
	private static int dentroAgora;
	private static float bordaSuave; // envelope da borda, suavizado pra não piscar
	private static long bordaNanos;

	@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
	public static final class Registro {
		private Registro() { }

		/** Registra o recebimento e a limpeza no {@code BossesCliente}. */
		@SubscribeEvent
		public static void setup(FMLClientSetupEvent e) {
			// Registration is queued onto the main thread instead of running during parallel
			// setup.
			e.enqueueWork(() -> {
				BossesCliente.aoReceber(3, FaunaAvisos::recebeu);
				BossesCliente.aoLimpar(FaunaAvisos::limpar);
			});
		}
	}

	static void recebeu(String json) {
		try {
			JsonObject v = JsonParser.parseString(json).getAsJsonObject();
			// Other effects sent on channel 3 are ignored here.
			if (!FX.equals(str(v, "fx"))) return;
			String id = str(v, "eventoId");
			// The extra field is a JSON string nested inside the message and is parsed a second
			// time. When it is missing or empty it becomes an empty object, so every read below
			// falls back to its default.
			JsonObject e = v.has("extra") && !str(v, "extra").isEmpty()
					? JsonParser.parseString(str(v, "extra")).getAsJsonObject() : new JsonObject();
			long duracao = num(v, "duracaoMs");
			// o servidor encerrou o aviso
			if (bool(e, "cancela") || duracao <= 0) { AVISOS.remove(id); return; }
			// The cap of 96 applies only to new ids. A resend for an id already held is still
			// accepted when the map is full.
			if (AVISOS.size() >= 96 && !AVISOS.containsKey(id)) return; // teto de avisos

			// A resend with the same id updates the same object in place. Fields that a shape does
			// not rewrite, such as another shape's geometry, keep their earlier values.
			Aviso a = AVISOS.computeIfAbsent(id, k -> new Aviso());
			a.id = id;
			a.dim = str(v, "dim");
			a.x = dbl(v, "x"); a.y = dbl(v, "y"); a.z = dbl(v, "z");
			a.raio = dbl(v, "raio");
			// Only the low 24 bits are kept. A result of 0 switches to the default warning colour.
			a.cor = (int) num(v, "cor") & 0xFFFFFF;
			if (a.cor == 0) a.cor = 0xFFB547;
			a.duracaoMs = duracao;
			a.forma = switch (str(e, "forma").toLowerCase(Locale.ROOT)) {
				case "linha" -> Forma.LINHA;
				case "triangulo" -> Forma.TRIANGULO;
				case "cone" -> Forma.CONE;
				case "plano" -> Forma.PLANO;
				case "disco" -> Forma.DISCO;
				default -> Forma.ESFERA;
			};
			a.especie = str(e, "especie");
			a.golpe = str(e, "golpe");
			a.travaMs = num(e, "travaMs");
			// By default the white stretch starts 300 ms before impact. For example, a duration of
			// 1000 gives 700, and a duration of 200 gives 0, which means white from the start.
			a.brancaMs = e.has("brancaMs") ? num(e, "brancaMs") : Math.max(0, duracao - CLARAO_MS);
			a.restoMs = num(e, "restoMs");
			a.travado = bool(e, "travado");
			a.corpo = e.has("corpo") ? (int) num(e, "corpo") : -1;
			// a geometria vem no extra
			if (a.forma == Forma.LINHA || a.forma == Forma.CONE || a.forma == Forma.PLANO || a.forma == Forma.DISCO) {
				a.dx = dbl(e, "dx"); a.dy = dbl(e, "dy"); a.dz = dbl(e, "dz");
				a.comprimento = dbl(e, "comprimento");
				a.largura = dbl(e, "largura");
				a.angulo = dbl(e, "angulo");
				a.altura = dbl(e, "altura");
				a.espessura = dbl(e, "espessura");
				// For these shapes, a radius in extra overrides the top-level one.
				if (e.has("raio")) a.raio = dbl(e, "raio");
			} else if (a.forma == Forma.TRIANGULO && e.has("pts")) {
				JsonArray p = e.getAsJsonArray("pts");
				a.pts = new double[3][];
				// At most three points are read. Missing ones stay null, and the triangle is then
				// neither drawn nor hit-tested. A point with fewer than three numbers throws, and
				// the catch below swallows it, leaving any fields set before that point.
				for (int i = 0; i < 3 && i < p.size(); i++) {
					JsonArray q = p.get(i).getAsJsonArray();
					a.pts[i] = new double[]{q.get(0).getAsDouble(), q.get(1).getAsDouble(), q.get(2).getAsDouble()};
				}
				a.espessura = dbl(e, "espessura");
			}
			long inicio = num(v, "inicioMs");
			long agoraServ = e.has("agoraMs") ? num(e, "agoraMs") : inicio;
			// Time already run at send is never negative. Without agoraMs it counts as 0.
			a.decorridoNoEnvio = Math.max(0, agoraServ - inicio);
			// Every receipt restarts the local clock and re-anchors the body, so displacement is
			// measured from the latest message.
			a.chegadaNanos = System.nanoTime();
			// This is null when there is no body or the entity is not loaded. Such a warning is
			// never moved.
			a.corpoNaChegada = centroDoCorpo(a.corpo);
		} catch (RuntimeException ignored) { }
	}

	static void limpar() {
		AVISOS.clear();
	}

	/** A primeira linha ainda viva ancorada no corpo: origem, direção e comprimento; null se não houver. */
	static double[] linhaDoCorpo(int corpo) {
		for (Aviso a : AVISOS.values()) {
			// Warnings whose impact has already passed are skipped even if they are still being
			// drawn.
			if (a.corpo != corpo || a.forma != Forma.LINHA || a.decorrido() > a.duracaoMs) continue;
			double[] d = deslocamento(a);
			double[] dir = FaunaFio.norm(new double[]{a.dx, a.dy, a.dz});
			return new double[]{a.x + d[0], a.y + d[1], a.z + d[2], dir[0], dir[1], dir[2], a.comprimento};
		}
		return null;
	}

	static int vivos() {
		return AVISOS.size();
	}

	/** Onde o corpo está AGORA (meio da altura); null = entidade não carregada nesta câmera. */
	private static double[] centroDoCorpo(int id) {
		if (id < 0) return null;
		Minecraft mc = Minecraft.m_91087_();
		if (mc == null || mc.f_91073_ == null) return null;
		Entity e = mc.f_91073_.m_6815_(id);
		return e == null ? null : new double[]{e.m_20185_(), e.m_20186_() + e.m_20206_() * 0.5, e.m_20189_()};
	}

	/** Quanto o corpo se deslocou desde a chegada ([0,0,0] se travado ou sem âncora). */
	private static double[] deslocamento(Aviso a) {
		// A locked warning stays where it was sent.
		if (a.travado || a.corpoNaChegada == null) return new double[3];
		double[] c = centroDoCorpo(a.corpo);
		// If the entity later unloads, the displacement drops to zero and the shape returns to its
		// sent anchor.
		return c == null ? new double[3] : new double[]{c[0] - a.corpoNaChegada[0],
				c[1] - a.corpoNaChegada[1], c[2] - a.corpoNaChegada[2]};
	}

	/** Por quadro: descarta os avisos vencidos, empurra os outros pelo deslocamento do corpo,
	 *  desenha a forma conforme o tempo corrido e marca se o jogador está dentro de algum. */
	static void desenhar(FaunaFitas.Lote veu, FaunaFitas.Lote luz, Vec3 cam,
						 double[] jogador, String dim) {
		// The tier is rebuilt every frame. The screen overlay reads whatever the last world pass
		// left.
		dentroAgora = 0; // os avisos que contêm o jogador levantam o tier
		Iterator<Aviso> it = AVISOS.values().iterator();
		while (it.hasNext()) {
			Aviso a = it.next();
			long t = a.decorrido();
			// A warning is kept until impact, plus the longer of 300 ms and the rest time, plus
			// 200 ms. For example, a duration of 1500 with no rest is removed after 2000 ms.
			if (t > a.duracaoMs + Math.max(CLARAO_MS, a.restoMs) + 200) { it.remove(); continue; }
			if (!dim.equals(a.dim)) continue;

			double[] d = deslocamento(a);
			// Progress is clamped to 0..1. The minimum divisor of 1 avoids dividing by zero. For
			// example, t of 750 with a duration of 1500 gives 0.5.
			float p = (float) Math.max(0, Math.min(1, (double) t / Math.max(1, a.duracaoMs)));
			boolean impacto = t >= a.duracaoMs;
			// o branco chega perto do fim; depois do impacto o aviso pulsa no resto ou some
			boolean perfeita = !impacto && t >= a.brancaMs;
			float resto; // 1 = pleno; no resto o aviso pulsa na cor dele
			if (!impacto) {
				resto = 1f;
			} else if (a.restoMs > 0 && t < a.duracaoMs + a.restoMs) {
				// The pulse ranges from 0.30 to 0.80 with a period of about 565 ms (2π·90).
				resto = 0.55f + 0.25f * (float) Math.sin(t / 90.0);
			} else {
				// The fade runs over 300 ms counted from impact, not from the end of the rest.
				// With a rest of 300 ms or more, the warning disappears as soon as the rest ends.
				resto = 1f - (float) Math.min(1, (t - a.duracaoMs) / 300.0);
			}
			// A faded warning is neither drawn nor counted toward the player's tier.
			if (resto <= 0.01f) continue;

			// no trecho perfeito a borda fica branca
			float[] cor = rgb(perfeita ? PERFEITA : a.cor);
			float[] corFrente = rgb(mistura(a.cor, 0xFFFFFF, 0.35f));
			// alfas do fundo, do preenchimento e da borda
			float aFundo = impacto ? 0.45f * resto : 0.13f;
			float aCheio = impacto ? 0.60f * resto : 0.30f;
			float aBorda = impacto ? resto : (perfeita ? 1f : 0.75f);
			// no branco a borda dobra de largura
			float lBorda = perfeita ? 2f : 1f;

			switch (a.forma) {
				case ESFERA -> esfera(veu, luz, a, d, cam, p, impacto, cor, corFrente, aFundo, aCheio, aBorda, lBorda);
				case LINHA -> linha(veu, luz, a, d, cam, p, impacto, cor, corFrente, aFundo, aCheio, aBorda, lBorda);
				case TRIANGULO -> triangulo(veu, luz, a, d, p, impacto, cor, corFrente, aFundo, aCheio, aBorda, lBorda);
				case CONE -> cone(veu, luz, a, d, p, impacto, cor, corFrente, aFundo, aCheio, aBorda, lBorda);
				case PLANO -> parede(veu, luz, a, d, p, impacto, cor, corFrente, aFundo, aCheio, aBorda, lBorda);
				case DISCO -> discoAviso(veu, luz, a, d, p, impacto, cor, corFrente, aFundo, aCheio, aBorda, lBorda);
			}

			// tier do aviso em que o jogador está
			if (jogador != null && dentro(a, d, jogador[0], jogador[1], jogador[2])) {
				// Within the white stretch the tier is 2, before it 1, and after impact 0. The
				// maximum over all warnings wins.
				dentroAgora = Math.max(dentroAgora, perfeita ? 2 : (impacto ? 0 : 1));
			}
		}
	}

	/** O ponto está dentro da zona do aviso, já deslocada por {@code d}? */
	static boolean dentro(Aviso a, double[] d, double px, double py, double pz) {
		double x = a.x + d[0], y = a.y + d[1], z = a.z + d[2];
		return switch (a.forma) {
			case ESFERA -> sq(px - x) + sq(py - y) + sq(pz - z) <= a.raio * a.raio;
			case LINHA -> {
				// The player is projected onto the segment, clamped to 0..comprimento, and tested
				// against a capsule. For example, a largura of 2 gives a radius of 1.6.
				double[] dir = FaunaFio.norm(new double[]{a.dx, a.dy, a.dz});
				double t = Math.max(0, Math.min(a.comprimento, (px - x) * dir[0] + (py - y) * dir[1] + (pz - z) * dir[2]));
				double qx = x + dir[0] * t, qy = y + dir[1] * t, qz = z + dir[2] * t;
				double r = a.largura * 0.5 + 0.6; // mesma meia-largura do desenho
				yield sq(px - qx) + sq(py - qy) + sq(pz - qz) <= r * r;
			}
			case TRIANGULO -> a.pts != null && a.pts[0] != null && a.pts[1] != null && a.pts[2] != null
					&& dentroTriangulo(a.pts, d, px, py, pz, a.espessura * 0.5);
			case CONE -> {
				double[] ax = FaunaFio.norm(new double[]{a.dx, a.dy, a.dz});
				double vx = px - x, vy = py - y, vz = pz - z;
				double h = vx * ax[0] + vy * ax[1] + vz * ax[2];
				if (h < 0 || h > a.comprimento) yield false;
				double rx = vx - ax[0] * h, ry = vy - ax[1] * h, rz = vz - ax[2] * h;
				// The angle is clamped to 1..179 degrees, and half of it sets the radius at height
				// h. For example, an angle of 90 at h = 4 gives a radius of 4.
				double raioAtH = h * Math.tan(Math.toRadians(Math.max(1, Math.min(179, a.angulo)) * 0.5));
				yield Math.sqrt(rx * rx + ry * ry + rz * rz) <= raioAtH;
			}
			case PLANO -> {
				double[] dir = FaunaFio.norm(new double[]{a.dx, 0, a.dz});
				double vx = px - x, vy = py - y, vz = pz - z;
				// The wall uses only the horizontal direction. Height is measured upward from the
				// anchor, and the half-thickness is at least 0.5.
				double u = vx * dir[0] + vz * dir[2]; // distância ao longo do muro
				double w = Math.abs(-vx * dir[2] + vz * dir[0]); // distância ao plano do muro
				yield u >= 0 && u <= a.comprimento && vy >= 0 && vy <= a.altura
						&& w <= Math.max(0.5, a.largura * 0.5);
			}
			case DISCO -> {
				double[] n = FaunaFio.norm(new double[]{a.dx, a.dy, a.dz});
				double vx = px - x, vy = py - y, vz = pz - z;
				double h = vx * n[0] + vy * n[1] + vz * n[2];
				double rx = vx - n[0] * h, ry = vy - n[1] * h, rz = vz - n[2] * h;
				// The slab is at least 0.5 thick on each side of the plane.
				yield Math.abs(h) <= Math.max(0.5, a.espessura * 0.5)
						&& rx * rx + ry * ry + rz * rz <= a.raio * a.raio;
			}
		};
	}

	/** Ponto DENTRO do triângulo deslocado (mesmo lado nas 3 arestas)? Com espessura. */
	static boolean dentroTriangulo(double[][] t, double[] d, double px, double py, double pz, double meia) {
		double[] A = {t[0][0] + d[0], t[0][1] + d[1], t[0][2] + d[2]};
		double[] B = {t[1][0] + d[0], t[1][1] + d[1], t[1][2] + d[2]};
		double[] C = {t[2][0] + d[0], t[2][1] + d[1], t[2][2] + d[2]};
		// normal do plano; a zona tem espessura
		double[] ab = FaunaFio.sub(B, A), ac = FaunaFio.sub(C, A);
		double[] n = FaunaFio.norm(FaunaFio.cross(ab, ac));
		double[] ap = {px - A[0], py - A[1], pz - A[2]};
		double h = ap[0] * n[0] + ap[1] * n[1] + ap[2] * n[2];
		// Points outside the slab are rejected first. The rest are projected onto the plane for
		// the edge tests.
		if (Math.abs(h) > meia) return false;
		double[] q = {px - n[0] * h, py - n[1] * h, pz - n[2] * h};
		return mesmoLado(q, A, B, C, n) && mesmoLado(q, B, C, A, n) && mesmoLado(q, C, A, B, n);
	}

	private static boolean mesmoLado(double[] q, double[] a, double[] b, double[] c, double[] n) {
		double[] ab = FaunaFio.sub(b, a), aq = FaunaFio.sub(q, a), ac = FaunaFio.sub(c, a);
		double[] c1 = FaunaFio.cross(ab, aq), c2 = FaunaFio.cross(ab, ac);
		// The small tolerance counts points lying exactly on an edge as inside.
		return c1[0] * c2[0] + c1[1] * c2[1] + c1[2] * c2[2] >= -1e-9;
	}

	private static void esfera(FaunaFitas.Lote veu, FaunaFitas.Lote luz, Aviso a, double[] d, Vec3 cam,
							   float p, boolean impacto, float[] cor, float[] corFrente, float aFundo, float aCheio,
							   float aBorda, float lBorda) {
		// A esfera é desenhada como a calota aparente vista da câmera: o disco do círculo de
		// tangência, de frente para quem olha.
		double cx = a.x + d[0], cy = a.y + d[1], cz = a.z + d[2];
		double r = Math.max(0.5, a.raio);
		double[] v = {cx - cam.f_82479_, cy - cam.f_82480_, cz - cam.f_82481_};
		double dist = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
		// The 2% margin also skips the case where the camera is nearly touching the surface, where
		// dist would approach r.
		if (dist <= r * 1.02) return; // câmera dentro da esfera: não há contorno a mostrar
		double[] u = {v[0] / dist, v[1] / dist, v[2] / dist};
		// The helper axis is swapped when u is nearly vertical, so that the cross product never
		// collapses.
		double[] e1 = FaunaFio.norm(FaunaFio.cross(u, Math.abs(u[1]) > 0.9 ? new double[]{1, 0, 0} : new double[]{0, 1, 0}));
		double[] e2 = FaunaFio.cross(u, e1);
		// calota aparente: raio do círculo de tangência e recuo do plano do seu centro
		double rs = r * Math.sqrt(Math.max(0, 1 - r * r / (dist * dist)));
		double recua = r * r / dist;
		double[] c = {cx - u[0] * recua, cy - u[1] * recua, cz - u[2] * recua};
		// a calota preenchida
		disco(veu, c, e1, e2, rs, rgb(a.cor), aFundo);
		if (impacto) {
			disco(veu, c, e1, e2, rs, rgb(a.cor), aCheio);
		} else {
			// antes do impacto o preenchimento cresce de dentro pra fora com o progresso
			disco(veu, c, e1, e2, rs * p, rgb(a.cor), aCheio - aFundo);
		}
		// borda: o contorno da calota
		anel(luz, c, e1, e2, rs, cor, aBorda, Math.max(0.12, r * 0.02) * lBorda);
		if (!impacto && p > 0.02) {
			anel(luz, c, e1, e2, rs * p, corFrente, 0.55f, Math.max(0.10, r * 0.015));
		}
		// dois círculos máximos do globo, mais fracos
		double[] up = {0, 1, 0}, m1 = FaunaFio.norm(FaunaFio.cross(up, e1)), m2 = up;
		// When e1 is vertical its cross product with up is zero, so e1 itself is used instead.
		if (Math.abs(m1[0]) + Math.abs(m1[1]) + Math.abs(m1[2]) < 1e-6) { m1 = e1; }
		anel(luz, new double[]{cx, cy, cz}, m1, m2, r, rgb(a.cor), aBorda * 0.35f, Math.max(0.08, r * 0.01));
		anel(luz, new double[]{cx, cy, cz}, new double[]{1, 0, 0}, new double[]{0, 0, 1}, r, rgb(a.cor), aBorda * 0.35f, Math.max(0.08, r * 0.01));
	}

	private static void linha(FaunaFitas.Lote veu, FaunaFitas.Lote luz, Aviso a, double[] d, Vec3 cam,
							  float p, boolean impacto, float[] cor, float[] corFrente, float aFundo, float aCheio,
							  float aBorda, float lBorda) {
		double[] o = {a.x + d[0], a.y + d[1], a.z + d[2]};
		double[] dir = FaunaFio.norm(new double[]{a.dx, a.dy, a.dz});
		double comp = Math.max(0.5, a.comprimento);
		// a mesma meia-largura usada em dentro()
		double r = Math.max(0.3, a.largura * 0.5 + 0.6);
		double[] fim = FaunaFx.soma(o, dir, comp);
		double[] meio = FaunaFx.soma(o, dir, comp * 0.5);
		double[] vc = FaunaFio.norm(new double[]{meio[0] - cam.f_82479_, meio[1] - cam.f_82480_, meio[2] - cam.f_82481_});
		// The band turns around its axis to face the camera at its midpoint.
		double[] lado = FaunaFio.norm(FaunaFio.cross(dir, vc));

		// a faixa inteira: véu de fundo + preenchimento
		faixa(veu, o, fim, lado, r, rgb(a.cor), aFundo);
		if (impacto) faixa(veu, o, fim, lado, r, rgb(a.cor), aCheio);
		else faixa(veu, o, FaunaFx.soma(o, dir, comp * p), lado, r, rgb(a.cor), aCheio - aFundo);

		// borda, em três partes:
		// 1) os dois LADOS, ponta a ponta
		double w = Math.max(0.12, r * 0.05) * lBorda;
		for (int s = -1; s <= 1; s += 2) {
			double[] a0 = FaunaFx.soma(o, lado, r * s);
			double[] a1 = FaunaFx.soma(fim, lado, r * s);
			luz.fita(new double[][]{a0, a1}, new float[]{(float) w, (float) w}, new float[]{aBorda, aBorda}, cor, true, 1f);
		}
		// 2) as duas PONTAS, em semicírculo
		for (int ponta = 0; ponta < 2; ponta++) {
			double[] c = ponta == 0 ? o : fim;
			double[] fora = ponta == 0 ? new double[]{-dir[0], -dir[1], -dir[2]} : dir;
			double[][] arco = new double[13][];
			for (int i = 0; i <= 12; i++) {
				// The 13 points run from -90 to +90 degrees, so each arc joins the two side edges
				// around the tip.
				double ang = Math.PI * i / 12 - Math.PI * 0.5;
				double cs = Math.cos(ang), sn = Math.sin(ang);
				arco[i] = new double[]{c[0] + (fora[0] * cs + lado[0] * sn) * r,
						c[1] + (fora[1] * cs + lado[1] * sn) * r,
						c[2] + (fora[2] * cs + lado[2] * sn) * r};
			}
			float[] l = new float[13], al = new float[13];
			Arrays.fill(l, (float) w);
			Arrays.fill(al, aBorda);
			luz.fita(arco, l, al, cor, true, 1f);
		}
		// 3) a frente do preenchimento
		if (impacto || p <= 0.02) return;
		double[] f = FaunaFx.soma(o, dir, comp * p);
		luz.fita(new double[][]{FaunaFx.soma(f, lado, -r), FaunaFx.soma(f, lado, r)},
				new float[]{(float) w * 1.4f, (float) w * 1.4f}, new float[]{0.55f, 0.55f}, corFrente, true, 1f);
	}

	private static void triangulo(FaunaFitas.Lote veu, FaunaFitas.Lote luz, Aviso a, double[] d,
								  float p, boolean impacto, float[] cor, float[] corFrente, float aFundo, float aCheio,
								  float aBorda, float lBorda) {
		if (a.pts == null || a.pts[0] == null || a.pts[1] == null || a.pts[2] == null) return;
		double[][] t = new double[3][];
		for (int i = 0; i < 3; i++)
			t[i] = new double[]{a.pts[i][0] + d[0], a.pts[i][1] + d[1], a.pts[i][2] + d[2]};
		double[] c = {(t[0][0] + t[1][0] + t[2][0]) / 3, (t[0][1] + t[1][1] + t[2][1]) / 3, (t[0][2] + t[1][2] + t[2][2]) / 3};
		// fundo inteiro; o preenchimento cresce a partir do centro
		tri(veu, t, rgb(a.cor), aFundo);
		double k = impacto ? 1 : p;
		double[][] tp = new double[3][];
		// The fill is the triangle scaled about its centroid by the progress.
		for (int i = 0; i < 3; i++) tp[i] = FaunaFio.lerp(c, t[i], k);
		tri(veu, tp, rgb(a.cor), impacto ? aCheio : aCheio - aFundo);
		double w = Math.max(0.12, a.espessura * 0.08) * lBorda;
		for (int i = 0; i < 3; i++)
			luz.fita(new double[][]{t[i], t[(i + 1) % 3]}, new float[]{(float) w, (float) w}, new float[]{aBorda, aBorda}, cor, true, 1f);
		if (impacto || p <= 0.02) return;
		for (int i = 0; i < 3; i++)
			luz.fita(new double[][]{tp[i], tp[(i + 1) % 3]}, new float[]{(float) w, (float) w}, new float[]{0.5f, 0.5f}, corFrente, true, 1f);
	}

	/** O cone: ponta na âncora, eixo ao longo da direção, círculo na boca. O preenchimento
	 *  cresce da ponta para a boca com o progresso. */
	private static void cone(FaunaFitas.Lote veu, FaunaFitas.Lote luz, Aviso a, double[] d,
							 float p, boolean impacto, float[] cor, float[] corFrente, float aFundo, float aCheio,
							 float aBorda, float lBorda) {
		double[] o = {a.x + d[0], a.y + d[1], a.z + d[2]};
		double[] ax = FaunaFio.norm(new double[]{a.dx, a.dy, a.dz});
		double L = Math.max(0.5, a.comprimento);
		// For example, a length of 6 with an angle of 60 gives a mouth radius of about 3.46.
		double R = L * Math.tan(Math.toRadians(Math.max(1, Math.min(179, a.angulo)) * 0.5));
		double[] e1 = FaunaFio.norm(FaunaFio.cross(ax, Math.abs(ax[1]) > 0.9 ? new double[]{1, 0, 0} : new double[]{0, 1, 0}));
		double[] e2 = FaunaFio.cross(ax, e1);

		// fundo e preenchimento
		leque(veu, o, ax, e1, e2, L, R, rgb(a.cor), aFundo);
		double k = impacto ? 1 : p;
		leque(veu, o, ax, e1, e2, L * k, R * k, rgb(a.cor), impacto ? aCheio : aCheio - aFundo);

		// borda: círculo da boca + 8 arestas da ponta à boca
		double w = Math.max(0.12, R * 0.03) * lBorda;
		anel(luz, FaunaFx.soma(o, ax, L), e1, e2, R, cor, aBorda, w);
		for (int i = 0; i < 8; i++) {
			double ang = 2 * Math.PI * i / 8;
			double[] b = FaunaFx.soma(FaunaFx.soma(FaunaFx.soma(o, ax, L), e1, Math.cos(ang) * R), e2, Math.sin(ang) * R);
			luz.fita(new double[][]{o, b}, new float[]{(float) w * 0.6f, (float) w * 0.6f},
					new float[]{aBorda * 0.5f, aBorda * 0.5f}, cor, true, 1f);
		}
		if (impacto || p <= 0.02) return;
		anel(luz, FaunaFx.soma(o, ax, L * p), e1, e2, R * p, corFrente, 0.55f, w);
	}

	/** O muro: retângulo vertical a partir da âncora, ao longo da direção horizontal, com
	 *  comprimento e altura; o preenchimento avança ao longo do comprimento. */
	private static void parede(FaunaFitas.Lote veu, FaunaFitas.Lote luz, Aviso a, double[] d,
							   float p, boolean impacto, float[] cor, float[] corFrente, float aFundo, float aCheio,
							   float aBorda, float lBorda) {
		double[] o = {a.x + d[0], a.y + d[1], a.z + d[2]};
		double[] dir = FaunaFio.norm(new double[]{a.dx, 0, a.dz});
		double[] up = {0, 1, 0};
		double L = Math.max(0.5, a.comprimento), H = Math.max(0.5, a.altura);
		// o muro inteiro: fundo + preenchimento
		double[] c1 = FaunaFx.soma(o, dir, L), c2 = FaunaFx.soma(c1, up, H), c3 = FaunaFx.soma(o, up, H);
		veu.quad(new double[][]{o, c1, c2, c3}, U_CHEIO, V_CHEIO, U_CHEIO, V_CHEIO, rgb(a.cor), aFundo);
		double k = impacto ? 1 : p;
		double[] f1 = FaunaFx.soma(o, dir, L * k), f2 = FaunaFx.soma(f1, up, H);
		veu.quad(new double[][]{o, f1, f2, c3}, U_CHEIO, V_CHEIO, U_CHEIO, V_CHEIO, rgb(a.cor), impacto ? aCheio : aCheio - aFundo);
		double w = Math.max(0.15, H * 0.02) * lBorda;
		// The first corner is repeated to close the outline.
		double[][] borda = {o, c1, c2, c3, o};
		float[] lg = new float[5], al = new float[5];
		Arrays.fill(lg, (float) w); Arrays.fill(al, aBorda);
		luz.fita(borda, lg, al, cor, true, 1f);
		if (impacto || p <= 0.02) return;
		luz.fita(new double[][]{f1, f2}, new float[]{(float) w * 1.4f, (float) w * 1.4f}, new float[]{0.55f, 0.55f}, corFrente, true, 1f);
	}

	/** O disco achatado: a área atingida, véu + anel. */
	private static void discoAviso(FaunaFitas.Lote veu, FaunaFitas.Lote luz, Aviso a, double[] d,
								   float p, boolean impacto, float[] cor, float[] corFrente, float aFundo, float aCheio,
								   float aBorda, float lBorda) {
		double[] c = {a.x + d[0], a.y + d[1], a.z + d[2]};
		double[] n = FaunaFio.norm(new double[]{a.dx, a.dy, a.dz});
		double[] e1 = FaunaFio.norm(FaunaFio.cross(n, Math.abs(n[1]) > 0.9 ? new double[]{1, 0, 0} : new double[]{0, 1, 0}));
		double[] e2 = FaunaFio.cross(n, e1);
		double r = Math.max(0.5, a.raio);
		disco(veu, c, e1, e2, r, rgb(a.cor), aFundo);
		disco(veu, c, e1, e2, r * (impacto ? 1 : p), rgb(a.cor), impacto ? aCheio : aCheio - aFundo);
		anel(luz, c, e1, e2, r, cor, aBorda, Math.max(0.12, r * 0.02) * lBorda);
		if (impacto || p <= 0.02) return;
		anel(luz, c, e1, e2, r * p, corFrente, 0.55f, Math.max(0.10, r * 0.015));
	}

	/** Superfície lateral do cone: triângulos da ponta até o círculo da boca. */
	private static void leque(FaunaFitas.Lote l, double[] o, double[] ax, double[] e1, double[] e2,
							  double L, double R, float[] cor, float a) {
		if (a <= 0.003f || L <= 0) return;
		double[] b = FaunaFx.soma(o, ax, L);
		int n = 24;
		for (int i = 0; i < n; i++) {
			double a0 = 2 * Math.PI * i / n, a1 = 2 * Math.PI * (i + 1) / n;
			double[] p0 = FaunaFx.soma(FaunaFx.soma(b, e1, Math.cos(a0) * R), e2, Math.sin(a0) * R);
			double[] p1 = FaunaFx.soma(FaunaFx.soma(b, e1, Math.cos(a1) * R), e2, Math.sin(a1) * R);
			// The last vertex is repeated, so each quad is drawn as one triangle.
			l.quad(new double[][]{o, p0, p1, p1}, U_CHEIO, V_CHEIO, U_CHEIO, V_CHEIO, cor, a);
		}
	}

	/** Disco preenchido no plano (e1, e2). */
	private static void disco(FaunaFitas.Lote l, double[] c, double[] e1, double[] e2, double r, float[] cor, float a) {
		if (a <= 0.003f || r <= 0) return;
		int n = 32;
		for (int i = 0; i < n; i++) {
			double a0 = 2 * Math.PI * i / n, a1 = 2 * Math.PI * (i + 1) / n;
			double[] p0 = {c[0] + (e1[0] * Math.cos(a0) + e2[0] * Math.sin(a0)) * r,
					c[1] + (e1[1] * Math.cos(a0) + e2[1] * Math.sin(a0)) * r,
					c[2] + (e1[2] * Math.cos(a0) + e2[2] * Math.sin(a0)) * r};
			double[] p1 = {c[0] + (e1[0] * Math.cos(a1) + e2[0] * Math.sin(a1)) * r,
					c[1] + (e1[1] * Math.cos(a1) + e2[1] * Math.sin(a1)) * r,
					c[2] + (e1[2] * Math.cos(a1) + e2[2] * Math.sin(a1)) * r};
			l.quad(new double[][]{c, p0, p1, p1}, U_CHEIO, V_CHEIO, U_CHEIO, V_CHEIO, cor, a);
		}
	}

	/** Anel fechado no plano (e1, e2), como uma fita de largura {@code w}. */
	private static void anel(FaunaFitas.Lote l, double[] c, double[] e1, double[] e2, double r,
							 float[] cor, float a, double w) {
		if (a <= 0.003f || r <= 0) return;
		int n = 48;
		double[][] pts = new double[n + 1][];
		float[] lg = new float[n + 1], al = new float[n + 1];
		for (int i = 0; i <= n; i++) {
			double ang = 2 * Math.PI * i / n;
			pts[i] = new double[]{c[0] + (e1[0] * Math.cos(ang) + e2[0] * Math.sin(ang)) * r,
					c[1] + (e1[1] * Math.cos(ang) + e2[1] * Math.sin(ang)) * r,
					c[2] + (e1[2] * Math.cos(ang) + e2[2] * Math.sin(ang)) * r};
			lg[i] = (float) w; al[i] = a;
		}
		l.fita(pts, lg, al, cor, true, 1f);
	}

	/** Faixa de a até b com meia-largura {@code r} na direção lateral. */
	private static void faixa(FaunaFitas.Lote l, double[] a, double[] b, double[] lado, double r, float[] cor, float al) {
		if (al <= 0.003f) return;
		l.quad(new double[][]{FaunaFx.soma(a, lado, -r), FaunaFx.soma(b, lado, -r),
				FaunaFx.soma(b, lado, r), FaunaFx.soma(a, lado, r)}, U_CHEIO, V_CHEIO, U_CHEIO, V_CHEIO, cor, al);
	}

	/** Triângulo preenchido (quad com o último vértice repetido). */
	private static void tri(FaunaFitas.Lote l, double[][] t, float[] cor, float a) {
		if (a <= 0.003f) return;
		l.quad(new double[][]{t[0], t[1], t[2], t[2]}, U_CHEIO, V_CHEIO, U_CHEIO, V_CHEIO, cor, a);
	}

	@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
	public static final class Tela {
		private Tela() { }

		/** Borda colorida na tela enquanto o jogador está dentro de um aviso, mais forte
		 *  nas bordas e esmaecendo para o centro. Lê o {@code dentroAgora} do desenho. */
		@SubscribeEvent
		public static void antesDaHud(RenderGuiEvent.Pre e) {
			// envelope da borda suavizado exponencialmente (constante de 80 ms)
			long n = System.nanoTime();
			// The first frame gets dt = 0, so it changes nothing. dt is capped at 0.1 s so that a
			// long pause does not snap the value.
			float dt = bordaNanos == 0 ? 0f : (float) Math.min(0.1, (n - bordaNanos) / 1e9);
			bordaNanos = n;
			float alvo = dentroAgora == 2 ? 1f : dentroAgora == 1 ? 0.7f : 0f;
			// With a time constant of 80 ms, a 16 ms frame moves the value about 18% of the way
			// toward the target.
			bordaSuave += (alvo - bordaSuave) * (1f - (float) Math.exp(-dt / 0.08f));
			if (bordaSuave < 0.01f || !FaunaDesenho.ativo()) return;
			int w = e.getGuiGraphics().m_280182_(), h = e.getGuiGraphics().m_280206_();
			// The band is one seventh of the shorter screen side. It is white in the white stretch
			// and the default colour otherwise.
			borda(e.getGuiGraphics().m_280168_().m_85850_().m_252922_(), w, h, Math.min(w, h) / 7f,
					rgb(dentroAgora == 2 ? PERFEITA : 0xFFB547), 0.32f * bordaSuave);
		}
	}

	/** A faixa na borda da tela: 3 degraus por lado; o alfa cai de fora pra dentro. */
	private static void borda(Matrix4f m, float w, float h, float largura, float[] c, float alfa) {
		try {
			ChampionsBlend.translucent(GameRenderer::m_172811_);
			RenderSystem.disableDepthTest();
			BufferBuilder b = Tesselator.m_85913_().m_85915_();
			b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
			float[] at = {0f, 1f / 3f, 2f / 3f, 1f}; // fora -> dentro, equiespaçados
			for (int k = 0; k < 3; k++) {
				float o = at[k] * largura, i = at[k + 1] * largura;
				// The falloff is quadratic. The outer alpha factors are 1, 0.444 and 0.111, and
				// the inner ones are 0.444, 0.111 and 0.
				float ao = alfa * (1f - at[k]) * (1f - at[k]), ai = alfa * (1f - at[k + 1]) * (1f - at[k + 1]);
				// Each band is a trapezoid from the outer line o to the inner line i, so the
				// corners meet diagonally.
				banda(b, m, o, o, w - o, o, w - i, i, i, i, c, ao, ai);               // topo
				banda(b, m, o, h - o, w - o, h - o, w - i, h - i, i, h - i, c, ao, ai); // baixo
				banda(b, m, o, o, o, h - o, i, h - i, i, i, c, ao, ai);               // esquerda
				banda(b, m, w - o, o, w - o, h - o, w - i, h - i, w - i, i, c, ao, ai); // direita
			}
			BufferUploader.m_231202_(b.m_231175_());
		} finally {
			// Depth test and blending are restored even if drawing throws.
			RenderSystem.enableDepthTest();
			ChampionsBlend.restoreVanillaCache();
		}
	}

	private static void banda(BufferBuilder b, Matrix4f m, float x0, float y0,
							  float x1, float y1, float x2, float y2, float x3, float y3,
							  float[] c, float ao, float ai) {
		b.m_252986_(m, x0, y0, 0f).m_85950_(c[0], c[1], c[2], ao).m_5752_();
		b.m_252986_(m, x1, y1, 0f).m_85950_(c[0], c[1], c[2], ao).m_5752_();
		b.m_252986_(m, x2, y2, 0f).m_85950_(c[0], c[1], c[2], ai).m_5752_();
		b.m_252986_(m, x3, y3, 0f).m_85950_(c[0], c[1], c[2], ai).m_5752_();
	}

	/** RGB 0..1 de um inteiro 0xRRGGBB. */
	static float[] rgb(int c) {
		// For example, 0xFFB547 gives roughly (1.0, 0.710, 0.278).
		return new float[]{((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f, (c & 0xFF) / 255f};
	}

	/** Mistura {@code a} com {@code b} na fração {@code f}: 0 = a puro, 1 = b puro. */
	static int mistura(int a, int b, float f) {
		// For example, blending a channel of 71 with white at 0.35 gives 71·0.65 + 255·0.35 ≈ 135.
		int r = Math.round(((a >> 16) & 0xFF) * (1 - f) + ((b >> 16) & 0xFF) * f);
		int g = Math.round(((a >> 8) & 0xFF) * (1 - f) + ((b >> 8) & 0xFF) * f);
		int bl = Math.round((a & 0xFF) * (1 - f) + (b & 0xFF) * f);
		return (r << 16) | (g << 8) | bl;
	}

	private static double sq(double v) { return v * v; }

	// leitura tolerante: campo ausente ou nulo vira o valor padrão
	private static String str(JsonObject o, String k) {
		// A value of the wrong JSON type throws here, and recebeu swallows it.
		return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
	}

	private static long num(JsonObject o, String k) {
		return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsLong() : 0L;
	}

	private static double dbl(JsonObject o, String k) {
		return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsDouble() : 0.0;
	}

	private static boolean bool(JsonObject o, String k) {
		return o.has(k) && !o.get(k).isJsonNull() && o.get(k).getAsBoolean();
	}

	/** Põe um aviso direto, como se tivesse chegado pelo canal. */
	static void colocar(String json) { recebeu(json); }
}
