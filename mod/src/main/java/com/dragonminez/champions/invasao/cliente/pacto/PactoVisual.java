/*
 * Draws client-side pact effects between players. It draws a wavering thread from the local player
 * to each listed ally, a ring of spinning links with a rising red streak over marked players, and
 * brief red whips and sparks when a break event arrives. One static instance registers with
 * MundoFxRender as an extra renderer and listens on two InvasaoCliente channels when the class
 * loads. Each frame, ativo resets state if the client level changed and re-parses
 * InvasaoCliente.voce() only when a different object comes back; desenhar then reads that cached
 * state. Logout and the "sair" message clear it.
 */
package com.dragonminez.champions.invasao.cliente.pacto;

import com.dragonminez.champions.bosses.cliente.fx.mundo.FxMat;
import com.dragonminez.champions.bosses.cliente.fx.mundo.MundoFxCliente;
import com.dragonminez.champions.bosses.cliente.fx.mundo.MundoFxRender;
import com.dragonminez.champions.bosses.cliente.fx.mundo.PincelFx;
import com.dragonminez.champions.invasao.cliente.InvasaoCliente;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)   public final class PactoVisual implements MundoFxRender.Extra {

	private static final Vec3 CIMA = new Vec3(0, 1, 0);
	private static final double[] NEUTRO = FxMat.hexL(0xE2DAFF), VERMELHO = FxMat.hexL(0xFF3B4E), CLARO = FxMat.hexL(0xFFD0D4);
	private static final double[] ELO_CLARO = {3.4, 0.28, 0.36}, ELO_ESCURO = {1.10, 0.06, 0.10};
	/**
	 * A thread has TRAMOS segments, so fio holds TRAMOS + 1 points.
	 */
	private static final int TRAMOS = 40, RAIO_MARCA = 40;
	private static final int SECOES_ELO = 14, FACES_ELO = 6;
	/**
	 * The link mesh is built once: 15 rings of 6 vertices (90 points) and 14 × 6 quads split into
	 * 168 triangles.
	 */
	private static final double[][] FORMA_ELO = formaElo();
	private static final int[] TRIANGULOS_ELO = triangulosElo();

	private static final PactoVisual INSTANCIA = new PactoVisual();
	/**
	 * alvo is the player this ally is pulling on, calor its progress in [0, 1], and longe hides
	 * the thread to this ally.
	 */
	private record Aliado(UUID alvo, double calor, boolean longe) {}
	private record Ruptura(Vec3 de, Vec3 ate, long inicio) {}
	private final Map<UUID,Aliado> aliados = new LinkedHashMap<>();
	private final Set<UUID> marcados = new LinkedHashSet<>();
	private final ArrayDeque<Ruptura> rupturas = new ArrayDeque<>();
	/**
	 * Scratch buffers are reused every frame instead of allocating. elo has 90 rows, which also
	 * covers the SECOES_ELO + 1 points that chicote writes into it.
	 */
	private final double[][] fio = new double[TRAMOS + 1][3], elo = new double[FORMA_ELO.length][3];
	private final double[][] risco = new double[9][3], faisca = new double[3][3];
	private final Quaternionf rotacao = new Quaternionf();
	private final Vector3f vetor = new Vector3f();
	/**
	 * Holds the last parsed payload, compared by identity so the same object is not parsed twice.
	 */
	private JsonObject visto;
	/**
	 * segurandoEm and calor describe the local player's own pull: its target and progress.
	 */
	private UUID segurandoEm;
	private double calor;
	private ClientLevel nivel;

	private PactoVisual() {}

	static {

		MundoFxRender.extra(INSTANCIA);
		InvasaoCliente.ouvir("fx:pacto_ruptura", INSTANCIA::romper);
		InvasaoCliente.ouvir("sair", evento -> INSTANCIA.limpar());
	}

	@SubscribeEvent public static void sairPactoVisual(
			ClientPlayerNetworkEvent.LoggingOut evento) {

		// Also dropping nivel means the next ativo call sees a level change and resets again.
		INSTANCIA.limpar();
		INSTANCIA.nivel = null;
	}

	private void limpar() {

		visto = null;
		aliados.clear();
		marcados.clear();
		rupturas.clear();
		segurandoEm = null;
		calor = 0;
	}
	private void atualizar(JsonObject voce) {

		// Rebuilds everything from scratch, so allies or marks missing from the new payload
		// disappear.
		if (visto == voce) return;
		visto = voce;
		aliados.clear();
		marcados.clear();
		if (voce.get("pacto") instanceof JsonArray lista)
			for (JsonElement item : lista) {

				if (!item.isJsonObject()) continue;
				JsonObject a = item.getAsJsonObject();
				// A missing or non-string field gives texto's empty result, which fails to parse
				// and yields null, so the entry is skipped.
				UUID u = uuid(texto(a, "uuid"));
				// At most six allies are kept. A repeated UUID overwrites its earlier entry, but
				// once six are stored even repeats are ignored.
				if (u == null || aliados.size() >= 6) continue;
				aliados.put(u, new Aliado(uuid(texto(a, "tremeSobre")), frac(a.get("calor")),
						verdadeiro(a.get("longe"))));
			}
		if (voce.get("marcados") instanceof JsonArray listaMarcados)
			for (JsonElement item : listaMarcados) {

				UUID u = uuid(texto(item));
				// Marks are capped at 256; the set silently drops duplicates.
				if (u != null && marcados.size() < 256) marcados.add(u);
			}
		segurandoEm = uuid(texto(voce, "pactoSobre"));
		calor = frac(voce.get("pactoCalor"));
	}

	@Override public boolean ativo(String dim) {

		Minecraft mc = Minecraft.getInstance();
		// Comparing with the current level catches world and dimension changes, so stale players
		// from the old level are never looked up.
		if (nivel != mc.level) {

			limpar();
			nivel = mc.level;
		}
		if (!InvasaoCliente.ativo() || mc.player == null || nivel == null) return false;
		atualizar(InvasaoCliente.voce());
		// Reports work only when there is something to draw, including break effects still fading
		// after the pact list empties.
		return !aliados.isEmpty() || !marcados.isEmpty() || !rupturas.isEmpty();
	}

	private void romper(JsonObject evento) {

		Minecraft mc = Minecraft.getInstance();
		// A break is recorded only if both players are loaded in the current level.
		if (!InvasaoCliente.ativo() || mc.player == null || mc.level == null) return;
		UUID a = uuid(texto(evento, "quemUuid")), b = uuid(texto(evento, "vitimaUuid"));
		if (a == null || b == null) return;
		Player traidor = mc.level.getPlayerByUUID(a), vitima = mc.level.getPlayerByUUID(b);
		if (traidor == null || vitima == null) return;
		if (rupturas.size() >= 8) rupturas.removeFirst();
		// Both chest positions are captured once, so the effect stays where the break happened
		// even if the players move. The queue keeps the eight newest breaks.
		rupturas.addLast(new Ruptura(peito(traidor, 1), peito(vitima, 1), MundoFxCliente.agoraMs()));
	}

	@Override public void desenhar(PincelFx p, String dim, long agora, float parcial) {

		Minecraft mc = Minecraft.getInstance();
		Player eu = mc.player;
		if (eu == null || nivel == null) return;
		// Time wraps every 900 seconds, keeping the sine arguments below bounded.
		double t = (agora % 900000L) / 1000.0;
		double[] corEu = aliados.isEmpty() ? NEUTRO : aura(eu);
		for (Map.Entry<UUID,Aliado> entrada : aliados.entrySet()) {

			Player a = nivel.getPlayerByUUID(entrada.getKey());
			Aliado dados = entrada.getValue();
			// A thread is skipped if either side is marked, or the ally is more than 40 blocks
			// away (1600 is 40 squared).
			if (a == null || a == eu || dados.longe || !a.isAlive() || a.isSpectator()
					|| marcados.contains(a.getUUID()) || marcados.contains(eu.getUUID())
					|| eu.distanceToSqr(a) > 1600) continue;
			double meuCalor = a.getUUID().equals(segurandoEm) ? calor : 0;
			double calorDele = eu.getUUID().equals(dados.alvo) ? dados.calor : 0;
			double[] corAliado = aura(a);
			// The thread starts at whoever pulls harder, with ties going to the local player. For
			// example, meuCalor 0.3 and calorDele 0.7 make the ally the start.
			if (calorDele > meuCalor)
				desenharFio(p, a, eu, corAliado, corEu, t, calorDele, parcial);
			else
				desenharFio(p, eu, a, corEu, corAliado, t, meuCalor, parcial);
		}
		for (UUID id : marcados) {

			Player a = nivel.getPlayerByUUID(id);
			if (a != null && a.isAlive() && !a.isSpectator() && eu.distanceToSqr(a) <= 1600)
				desenharMarca(p, a.getPosition(parcial), t);
		}
		// Entries are queued in arrival order, so expired ones (2.4 s old) sit at the front and
		// removal stops at the first live one.
		while (!rupturas.isEmpty() && agora - rupturas.peekFirst().inicio >= 2400)
			rupturas.removeFirst();
		for (Ruptura r : rupturas) desenharRuptura(p, r, Math.max(0, (agora - r.inicio) / 1000.0));
	}

	private void desenharFio(PincelFx p, Player a, Player b, double[] corA, double[] corB, double t,
	                         double calor, float parcial) {

		Vec3 de = peito(a, parcial), ate = peito(b, parcial), delta = ate.subtract(de);
		Vec3 lado = delta.normalize().cross(CIMA).normalize();
		// Threads shorter than 5 blocks wave proportionally less through fator.
		double L = delta.length(), fator = Math.min(1, L * 0.2);
		for (int i = 0; i <= TRAMOS; i++) {

			double u = i / (double) TRAMOS;
			double seno = Math.sin(u * Math.PI);
			// Sag peaks mid-thread and shrinks as calor rises. At length 6 the peak is 0.3; with
			// calor 0.5 it becomes 0.3 × 0.55 = 0.165.
			double caida = seno * Math.min(0.5, L * 0.05) * (1 - calor * 0.9);
			double onda = Math.sin(u * 9 - t * 3.1) * 0.035 + Math.sin(u * 17 + t * 2.3) * 0.016;
			// Multiplying by seno keeps both ends pinned to the chests while the middle shakes.
			double tremor = calor * (Math.sin(u * 60 + t * 71) * 0.05 + Math.sin(u * 97 - t * 53) * 0.03)
					* seno;
			double oscilacao = (onda + tremor) * fator;
			fio[i][0] = de.x + delta.x * u + lado.x * oscilacao;
			fio[i][1] = de.y + delta.y * u - caida + (onda * 0.6 - tremor) * fator;
			fio[i][2] = de.z + delta.z * u + lado.z * oscilacao;
		}
		// A bulge of Gaussian width 0.08 travels the thread once every two seconds.
		double pulso = (t * 0.5) % 1;
		p.fitaDupla(fio, TRAMOS + 1, u -> (0.052 + 0.030 * Math.exp(-Math.pow((u - pulso) / 0.08, 2)))
				* (1 + calor * 0.4), u -> 0.92, (u, out) -> corFio(corA, corB, calor, u, false, out),
				(u, out) -> corFio(corA, corB, calor, u, true, out), 0, t * 0.4);
		// The glow core turns red once the pull passes half.
		double[] centro = calor > 0.5 ? VERMELHO : NEUTRO;
		p.glow(fio, TRAMOS + 1, pos -> 0.22, pos -> 0.10 * (1 + calor), centro[0], centro[1], centro[2], false);
		p.sprite(de.x, de.y, de.z, 0.34, 0.34, 0, corA[0], corA[1], corA[2], 0.4);
		p.sprite(ate.x, ate.y, ate.z, 0.34, 0.34, 0, corB[0], corB[1], corB[2], 0.4);
		if (calor > 0.02 && calor < 0.98) {

			// Sparks sit at the red front. With calor 0.5 that is 0.525 of the way from de; the
			// seed changes 24 times a second, so they flicker.
			Vec3 ponta = de.lerp(ate, Mth.clamp(calor * 1.25 - 0.1, 0, 1));
			for (int i = 0; i < 5; i++) {

				double seed = Math.floor(t * 24) + i * 7;
				Vec3 v = new Vec3(hash(seed, 31) - 0.5, hash(i, seed) * 0.8, hash(i + 3, seed) - 0.5)
						.scale(0.30);
				ponto(faisca[0], ponta);
				ponto(faisca[1], ponta.add(v));
				p.nucleo(faisca, 2, j -> 0.020, j -> 0.8, VERMELHO[0], VERMELHO[1], VERMELHO[2], false, true);
			}
		}
	}

	private void desenharRuptura(PincelFx p, Ruptura r, double idade) {

		// Both whips recoil toward a point 46% of the way from the breaker.
		Vec3 meio = r.de.lerp(r.ate, 0.46);
		chicote(p, r.de, meio, idade, 1);
		chicote(p, r.ate, meio, idade, -1);
		for (int i = 0; i < 22; i++) {

			// Each of the 22 sparks lives 0.8 to 2.3 s, so all are gone before the entry expires
			// at 2.4 s.
			double h = hash(i, 71), vida = 0.8 + 1.5 * hash(i, 75);
			if (idade > vida) continue;
			// tau eases toward 1/2.1 ≈ 0.48, so sparks decelerate while the quadratic term pulls
			// them down.
			double tau = (1 - Math.exp(-idade * 2.1)) / 2.1;
			Vec3 direcao = new Vec3(h - 0.5, hash(i, 72) * 0.9 - 0.25, hash(i, 73) - 0.5).normalize();
			Vec3 pos = r.de.lerp(r.ate, 0.2 + 0.6 * hash(i, 76)).add(direcao.scale((1.2 + 4 * hash(i, 74)) * tau))
					.add(0, -0.6 * idade * idade, 0);
			Vec3 e = new Vec3(Math.sin(i + idade * 5), Math.cos(i * 1.7 + idade * 4), Math.sin(i * 2.3))
					.normalize().scale(0.16 + 0.34 * h);
			ponto(faisca[0], pos.subtract(e));
			ponto(faisca[1], pos);
			ponto(faisca[2], pos.add(e));
			double alfa = 1 - idade / vida;
			p.nucleo(faisca, 3, j -> 0.070, j -> 0.95 * alfa, VERMELHO[0], VERMELHO[1], VERMELHO[2], false, true);
			p.glow(faisca, 3, j -> 0.30, j -> 0.26 * alfa, VERMELHO[0], VERMELHO[1], VERMELHO[2], false);
		}
	}
	private void chicote(PincelFx p, Vec3 de, Vec3 ate, double idade, int sinal) {

		// k is a cubic ease-out reaching 1 at 0.34 s. The whip spans (1 − k) of the way, so it
		// shrinks onto its anchor.
		double k = 1 - Math.pow(1 - Math.min(1, idade / 0.34), 3);
		Vec3 lado = ate.subtract(de).normalize().cross(CIMA).normalize();
		for (int i = 0; i <= SECOES_ELO; i++) {

			double u = i / (double) SECOES_ELO;
			// Amplitude grows toward the free end and decays over time. An extra boost peaks at
			// 0.1 s, where the factor is 1 + 2.6 = 3.6.
			double onda = Math.sin(u * 13 + idade * 34 * sinal) * 0.50 * u * Math.exp(-idade * 2.0)
					* (1 + 2.6 * Math.sin(Math.PI * Math.min(1, idade / 0.20)));
			ponto(elo[i], de.lerp(ate, (1 - k) * u).add(lado.scale(onda)).add(0, onda * 0.70, 0));
		}
		// The whip fades with a 0.34 s time constant.
		double al = Math.exp(-idade / 0.34);
		p.glow(elo, SECOES_ELO + 1, pos -> 0.50, pos -> 0.50 * al, VERMELHO[0], VERMELHO[1], VERMELHO[2], false);
		p.nucleo(elo, SECOES_ELO + 1, pos -> 0.085, pos -> al, CLARO[0], CLARO[1], CLARO[2], false, true);
	}

	private void desenharMarca(PincelFx p, Vec3 pe, double t) {

		for (int i = 0; i < 7; i++) {

			// Seven links orbit about 0.82 blocks out. Even links turn at 0.86 speed and sit lower
			// than odd ones, so the two sets drift past each other.
			double a = i / 7.0 * Math.PI * 2 + t * 0.9 * (i % 2 == 0 ? 0.86 : 1),
					r = 0.82 + 0.06 * Math.sin(t * 2 + i), y = 0.16 * Math.sin(t * 1.3 + i * 1.9)
					+ (i % 2 == 0 ? -0.06 : 0.09);
			double x = pe.x + Math.cos(a) * r + Math.sin(t * 37 + i * 3) * 0.012, z = pe.z + Math.sin(a) * r;
			rotacao.identity().rotationXYZ((float) (t * 0.8 + i), (float) (a + 0.6 * Math.sin(t + i)),
					(float) (t * 0.5 + i * 2));
			// Link heights scale to 0.62, 0.72 or 0.82 by index modulo 3.
			double escalaY = 0.62 + (i % 3) * 0.10;
			for (int j = 0; j < FORMA_ELO.length; j++) {

				double[] base = FORMA_ELO[j];
				vetor.set((float) base[0], (float) (base[1] * escalaY), (float) base[2]).rotate(rotacao);
				elo[j][0] = x + vetor.x;
				elo[j][1] = pe.y + 2.16 + y + vetor.y;
				elo[j][2] = z + vetor.z;
			}
			double[] cor = i % 2 == 0 ? ELO_CLARO : ELO_ESCURO;
			p.malhaSolida(elo, TRIANGULOS_ELO, cor[0], cor[1], cor[2]);
		}
		// Nine points run from 2.6 to 9.6 blocks above the feet. The streak fades from 0.8 alpha
		// at the bottom to 0 at the top.
		for (int j = 0; j <= 8; j++) ponto(risco[j], pe.add(0, 2.6 + 7 * j / 8.0, 0));
		p.glow(risco, 9, pos -> 0.70, pos -> 0.20 * (1 - pos / 8.0), VERMELHO[0], VERMELHO[1], VERMELHO[2], false);
		p.nucleo(risco, 9, pos -> 0.080, pos -> 0.8 * (1 - pos / 8.0), VERMELHO[0], VERMELHO[1], VERMELHO[2], false, true);
		p.sprite(pe.x, pe.y + 1.4, pe.z, 3.2, 3.2, 0, VERMELHO[0], VERMELHO[1], VERMELHO[2], 0.09);
	}

	// Vertices of an open torus arc (a chain link), SECOES_ELO + 1 rings of FACES_ELO points each.
	private static double[][] formaElo() {

		double[][] pontos = new double[(SECOES_ELO + 1) * FACES_ELO][3];
		for (int i = 0; i <= SECOES_ELO; i++) {

			double u = 4.869468613064179 * i / SECOES_ELO;
			for (int j = 0; j < FACES_ELO; j++) {

				double v = Math.PI * 2 * j / FACES_ELO, r = 0.200 + 0.052 * Math.cos(v);
				double[] p = pontos[i * FACES_ELO + j];
				p[0] = r * Math.cos(u);
				p[1] = r * Math.sin(u);
				p[2] = 0.052 * Math.sin(v);
			}
		}
		return pontos;
	}
	private static int[] triangulosElo() {

		int[] indices = new int[SECOES_ELO * FACES_ELO * 6];
		int n = 0;
		for (int i = 0; i < SECOES_ELO; i++)
			for (int j = 0; j < FACES_ELO; j++) {

				// j + 1 wraps modulo FACES_ELO to close each tube ring. Rings are not wrapped, so
				// the arc stays open, and the largest index is 89.
				int a = i * FACES_ELO + j, b = i * FACES_ELO + (j + 1) % FACES_ELO;
				indices[n++] = a;
				indices[n++] = b + FACES_ELO;
				indices[n++] = b;
				indices[n++] = a;
				indices[n++] = a + FACES_ELO;
				indices[n++] = b + FACES_ELO;
			}
		return indices;
	}

	private static void corFio(double[] a, double[] b, double calor, double u, boolean miolo, float[] out) {

		// The red front advances from u = 0 as calor grows. With calor 0.4, u = 0.3 gets (0.5 −
		// 0.3) / 0.22 ≈ 0.91 red, and u ≥ 0.5 gets none.
		double calorNoPonto = calor > 0 ? Mth.clamp((calor * 1.25 - u) / 0.22, 0, 1) : 0;
		for (int i = 0; i < 3; i++) {

			// The first and last 15% blend from each endpoint's colour into neutral.
			double cor = u < 0.15 ? Mth.lerp(u / 0.15, a[i], NEUTRO[i])
					: u > 0.85 ? Mth.lerp((u - 0.85) / 0.15, NEUTRO[i], b[i]) : NEUTRO[i];
			cor = Mth.lerp(calorNoPonto, cor, VERMELHO[i]);
			// The inner strand is pushed 55% toward white.
			out[i] = (float) (miolo ? Mth.lerp(0.55, cor, 1.0) : cor);
		}
	}

	private static double[] aura(Player jogador) {

		StatsData cap = StatsProvider.get(StatsCapability.INSTANCE, jogador).orElse(null);
		if (cap == null) return NEUTRO;
		com.dragonminez.common.stats.character.Character c = cap.getCharacter();
		// Priority is the stacked form's aura, then the active form's, then the character's base
		// colour.
		float[] cor = c.hasActiveStackForm() && c.getActiveStackFormData() != null
				? c.getActiveStackFormData().getRgbAuraColor()
				: c.hasActiveForm() && c.getActiveFormData() != null ? c.getActiveFormData().getRgbAuraColor() : c.getRgbAuraColor();
		// A missing capability or a colour array with fewer than three parts falls back to the
		// neutral colour.
		return cor == null || cor.length < 3 ? NEUTRO
				: new double[]{linear(cor[0]), linear(cor[1]), linear(cor[2])};
	}
	// sRGB component to linear space.
	private static double linear(float n) {

		double v = Mth.clamp(n, 0f, 1f);
		return v <= 0.04045 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
	}
	private static Vec3 peito(Player p, float t) {

		// Uses 70% of the bounding-box height as chest level.
		return p.getPosition(t).add(0, p.getBbHeight() * 0.7, 0);
	}
	private static void ponto(double[] d, Vec3 p) {

		d[0] = p.x;
		d[1] = p.y;
		d[2] = p.z;
	}
	// Deterministic pseudo-random value in [0, 1).
	private static double hash(double i, double s) {

		double n = Math.sin(i * 127.1 + s * 311.7) * 43758.5453;
		return n - Math.floor(n);
	}
	private static UUID uuid(String s) {

		try {
			// texto never returns null, so only malformed strings reach the catch, and they become
			// null.
			return UUID.fromString(s);
		} catch (IllegalArgumentException invalido) {

			return null;
		}
	}
	private static String texto(JsonObject j, String k) {

		return texto(j.get(k));
	}
	private static String texto(JsonElement e) {

		return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() ? e.getAsString() : "";
	}
	private static boolean verdadeiro(JsonElement e) {

		return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean() && e.getAsBoolean();
	}
	private static double frac(JsonElement e) {

		if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) return 0;
		double v = e.getAsDouble();
		// Non-numbers, NaN and infinities become 0; other values are clamped into [0, 1].
		return Double.isFinite(v) ? Mth.clamp(v, 0, 1) : 0;
	}
}
