/*
 * Defines one example divine ultimate by handing a built script, the phase marks, colours, an
 * energy curve and sound cues to the CenaExemplo constructor, which turns them into the ultimate
 * definition. roteiroDaCena is static and runs before super, so the script can use only constants
 * and the static path helpers. voo, guia and subida each fill a flat array of (tick, x, y, z) keys
 * through chave and wrap it as a linear path for the dragon pieces. At run time the attacker stays
 * fixed at X0, and the victim is moved only from BATE onward along an eased arc.
 */
package com.dragonminez.champions.ultimates.divinas.diretor.exemplo;

import com.dragonminez.champions.ultimates.divinas.diretor.Curva;
import com.dragonminez.champions.ultimates.divinas.diretor.Impacto;
import com.dragonminez.champions.ultimates.divinas.diretor.Osso;
import com.dragonminez.champions.ultimates.divinas.diretor.Peca;
import com.dragonminez.champions.ultimates.divinas.diretor.PecaCena;
import com.dragonminez.champions.ultimates.divinas.diretor.Plano;
import com.dragonminez.champions.ultimates.divinas.diretor.Ponto;
import com.dragonminez.champions.ultimates.divinas.diretor.Quem;
import com.dragonminez.champions.ultimates.divinas.diretor.Roteiro;
import com.dragonminez.champions.ultimates.divinas.diretor.SonsDivinos;
import com.dragonminez.champions.ultimates.divinas.diretor.Trilha;

import java.util.Arrays;

import net.minecraft.world.phys.Vec3;

/**
 * Ultimate divina de exemplo (família captura): um dragão de luz sobe em
 * espiral ao redor do atacante, ruge, mergulha sobre a vítima e, depois do
 * golpe, um segundo dragão sobe do ponto de impacto.
 *
 * <p><b>Os números de cada instante:</b> DUR = 144 · SOBE = 20 · RUGE = 58 · MERGULHA = 84 · BATE = 100 · RECUPERA = 128.</p>
 */
public final class CenaExemploDragao extends CenaExemplo {
	/**
	 * Used both as the script id passed to Roteiro.de and as this scene's public identifier.
	 */
	public static final String ID = "exemplo_dragao_ultimate";

	/**
	 * All tick constants below are raw scene ticks within 0..DUR. Shots, effects and pieces are
	 * placed as offsets from them, such as RUGE - 2 or BATE + 8.
	 */
	static final int DUR = 144;
	static final int SOBE = 20;
	static final int RUGE = 58;
	static final int MERGULHA = 84;
	static final int BATE = 100;
	static final int RECUPERA = 128;

	/**
	 * The attacker's x position. The orbit centre, the spiral, the craters and the lightning are
	 * all placed relative to it.
	 */
	static final double X0 = -7.0;
	/**
	 * In CenaExemplo, marks 16, 84, 100 and 128 become the CHARGE, RELEASE, CLIMAX and RECOVERY
	 * cues. The energy array is read as tick/value pairs: it rises to 1.1 at tick 24, peaks at 1.3
	 * at tick 90 and falls to 0 at tick 130.
	 */
	public CenaExemploDragao() {
		super(roteiroDaCena(), "ult.exemplo_dragao", new int[]{16, 84, 100, 128}, new int[]{0xeafff4, 0x35e0a8, 0x0e6e6a, 0x9cffd8}, 4.0D, new double[]{0, 0, 10, .5, 24, 1.1, 60, 1, 90, 1.3, 110, .7, 130, 0}, SonsDivinos.deixa(0, "ud_sfx_voo_vento", .3, 1),
			SonsDivinos.deixa(6, "ki_supernova_charge", .5, .9, 16),
			SonsDivinos.deixa(10, "aura_start", .45, 1),
			SonsDivinos.deixa(20, "transform_on", .7, .9),
			SonsDivinos.deixa(22, "dragon_fist", .6, .9, 30),
			SonsDivinos.deixa(24, "knockback_character", .45, .55),
			SonsDivinos.deixa(30, "ki_sparks", .3, 1.3, 16),
			SonsDivinos.deixa(37, "knockback_character", .4, .75),
			SonsDivinos.deixa(45, "oozaru_heartbeat", 1, 1, 11),
			SonsDivinos.deixa(58, "ud_sfx_faisca_raio", .35, 1),
			SonsDivinos.deixa(58, "oozaru_growl_player", .9, .72, 24),
			SonsDivinos.deixa(58, "ki_beam_charge", .5, 2, 34),
			SonsDivinos.deixa(84, "evasion2", .5, .8),
			SonsDivinos.deixa(100, "critic_punch2", 1.7, .85),
			SonsDivinos.deixa(100, "ki_explosion_impact", 1, 1.06, 42),
			SonsDivinos.deixa(104, "ud_sfx_impacto_trinca", .4, .9),
			SonsDivinos.deixa(109, "fusion", .4, .75, 24),
			SonsDivinos.deixa(113, "ud_sfx_queda_pedras", .4, .9),
			SonsDivinos.deixa(118, "ud_sfx_faisca_raio", .24, 1),
			SonsDivinos.deixa(122, "ud_sfx_voo_vento", .3, .9),
			SonsDivinos.deixa(130, "ki_sparks", .3, 1.2, 13));
	}

	/**
	 * The buffer holds 30 keys. This path writes 20 spiral keys and 6 fixed ones, 104 doubles in
	 * all, and copyOf trims the array to the index actually reached.
	 */
	private static Ponto voo() {
		// espiral ao redor do atacante (ticks 12-56), depois o arco até o mergulho na vítima.
		double[] p = new double[120];
		int i = 0;
		for (int k = 0; k <= 19; k++) {
			// u runs from 0 to 1, so the angle sweeps 5π (two and a half turns) and the radius
			// widens from 2.1 to 4.7. At k = 19 the height is 0.6 + 8.6 + 1.2 = 10.4.
			double u = k / 19D, a = Math.PI * 5 * u + .6, r = 2.1 + 2.6 * u;
			i = chave(p, i, 12 + u * 44, X0 + Math.cos(a) * r, .6 + 8.6 * u * u + 1.2 * u, Math.sin(a) * r);
		}
		// From the spiral's end at tick 56, the dragon climbs to about y 13 by tick 74 and then
		// dives. It reaches chest height near BATE and ends slightly below it at 104, while its
		// alpha fades out by BATE + 6.
		i = chave(p, i, 64, X0 + 4.6, 12.4, 2.4);
		i = chave(p, i, 74, X0 + 5.6, 13.0, .6);
		i = chave(p, i, 84, X0 + 5.2, 12.6, -.6);
		i = chave(p, i, 92, -1.6, 7.6, -.3);
		i = chave(p, i, 100, .2, .9, 0);
		i = chave(p, i, 104, .6, .3, 0);
		return Ponto.caminho(Curva.LINEAR, Arrays.copyOf(p, i));
	}

	/**
	 * Writes one key into four consecutive slots and returns the next free index. The caller must
	 * size p for every key, because an overrun throws ArrayIndexOutOfBoundsException.
	 */
	private static int chave(double[] p, int i, double t, double x, double y, double z) {
		p[i++] = t; p[i++] = x; p[i++] = y; p[i++] = z;
		return i;
	}

	private static Roteiro roteiroDaCena() {
		// Despite the name, this point follows the victim's chest bone and serves as the impact
		// anchor for the shots, lines, crack and flash below.
		Ponto mao = Ponto.osso(Quem.VITIMA, Osso.PEITO);
		Ponto cabeca = Ponto.peca("dragao", "cabeca");
		// The eight shots chain end to end, 0–18, 18–42, 42–56, 56–74, 74–84, 84–97, 97–108 and
		// 108–144, because SOBE + 54 equals MERGULHA - 10. Slow motion at 0.30 covers ticks 92–99
		// just before a 5-tick freeze at BATE.
		return Roteiro.de(ID, DUR)
			// 1. trilho baixo que sobe olhando para o atacante.
			.plano(0, 18, Plano.trilho()
				.chave(0, Ponto.em(-4.6, .25, 1.7), Ponto.em(X0, .300, 0), 30, 0)
				.chave(SOBE - 2, Ponto.em(-4.1, .40, 2.0), Ponto.em(X0, 1.350, 0), 46, -4)
				.naMao(.012, .7))
			// 2. órbita ampla ao redor do atacante.
			.plano(18, 42, Plano.orbita(Ponto.em(X0, 3.2, 0), 10.5, -1.6, 150, 215).fov(60).naMao(.02, .5))
			// 3. close nos olhos do atacante.
			.plano(42, RUGE - 2, Plano.close(Quem.ATACANTE, Osso.OLHOS).distancia(1.25).angulo(6).altura(.1).fov(27).empurra(.28).naMao(.004, .9).curva(Curva.LINEAR))
			// 4. trilho alto acompanhando a cabeça do dragão no rugido.
			.plano(RUGE - 2, MERGULHA - 10, Plano.trilho()
				.chave(RUGE - 2, Ponto.em(5.5, 9.2, 5.6), Ponto.peca("dragao", "cabeca"), 58, 4)
				.chave(MERGULHA - 10, Ponto.em(X0 + 10.4, 10.6, 3.8), cabeca, 46, -3)
				.naMao(.03, .8))
			// 5. close nos olhos da vítima.
			.plano(SOBE + 54, MERGULHA, Plano.close(Quem.VITIMA, Osso.OLHOS)
				.distancia(1.15).angulo(20).fov(34).empurra(.20).naMao(.01, 1))
			// 6. trilho baixo entre a cabeça do dragão e a vítima durante o mergulho.
			.plano(MERGULHA, BATE - 3, Plano.trilho()
				.chave(MERGULHA, Ponto.em(3.4, .5, 1.5), Ponto.entre(cabeca, mao, .3), 70, -10)
				.chave(BATE - 3, Ponto.em(2.7, .35, 1.1), Ponto.entre(cabeca, mao, .25), 86, -4)
				.naMao(.020, 1.2))
			// 7. câmera fixa e inclinada no impacto.
			.plano(BATE - 3, BATE + 8, Plano.fixo(Ponto.em(5.4, .55, 4.4), mao, 62).holandes(8).naMao(.020, 1))
			// 8. grua ampla recuando enquanto o segundo dragão sobe.
			.plano(BATE + 8, RECUPERA + 16, Plano.trilho()
				.chave(BATE + 8, Ponto.em(-12, 1.6, 11), Ponto.em(.2, 4.2, 0), 58, 4)
				.chave(RECUPERA - 2, Ponto.em(-14.5, 1.5, 15), Ponto.em(.2, 6.6, 0), 62, 0)
				.chave(DUR, Ponto.em(-16.5, 1.4, 17.5), Ponto.em(.2, 7.0, 0), 62, -2)
				.naMao(.020, .4))
			.lento(MERGULHA + 8, BATE - 1, 0.30).parada(BATE, 5)
			.gradacao(Trilha.de(14,.00,30,.34,98,.46,122,.34,136,.30,DUR,.00), 0x35e0a8, .13)
			.contraste(Trilha.de(14,1.00,30,1.14,120,1.16,136,1.12,DUR,1.00))
			.vinheta(Trilha.de(0,.20,42,.50,56,.40,84,.60,100,.70,124,.30))
			.letterbox(Trilha.de(0,0,9,1,134,1,DUR,0))
			.aberracao(Trilha.de(56,0,62,.80,74,.10,90,.20,100,1,116,.10))
			.clarao(RUGE + 1, .35, 0xc8ffe8, 1, 10)
			.clarao(BATE + 3, .45, 0xf0fff8, 0, 10)
			.impacto(BATE, mao, Impacto.PRETO_NO_BRANCO, Impacto.BRANCO_NO_PRETO, Impacto.LINHAS)
			.rachadura(BATE + 3, mao, .85, 9, 31)
			.linhas(MERGULHA, BATE - 3, mao, Trilha.de(MERGULHA, 0, MERGULHA + 4, .60, BATE - 3, 1))
			// linhas do rugido na cabeça do dragão e tremores da subida, do rugido e do golpe.
			.linhas(RUGE, RUGE + 12, cabeca, Trilha.sino(RUGE, RUGE + 5, RUGE + 12, .50))
			.tremor(SOBE, .35, 24).tremor(RUGE + 1, .70, 18).tremor(BATE, 1.0, 26)
			.ceu(SOBE - 8, RECUPERA + 16, 0x0e3a34, .86, 14, 6)
			.nevoa(SOBE - 4, RECUPERA + 16, 0x0c2622, 16, 110)
			.raio(SOBE + 10, Ponto.em(X0 - 14, 36, 10), Ponto.em(X0 - 11, 0, 8), 0xb8ffe4)
			.raio(SOBE + 18, Ponto.em(X0 + 10, 38, -14), Ponto.em(X0 + 8, 0, -12), 0xb8ffe4)
			.raio(RUGE, Ponto.em(X0 + 2, 40, -8), Ponto.em(X0 + 5, 14, 2), 0xe0fff2)
			.raio(RUGE + 3, Ponto.em(X0 + 14, 40, 8), Ponto.em(X0 + 8, 13, 2), 0xe0fff2)
			.raio(BATE, Ponto.em(X0 + 13, 38, -12), Ponto.em(.6, 1, 0), 0xe0fff2)
			.raio(BATE + 5, Ponto.em(X0 - 1, 38, 14), Ponto.em(X0 + 1, 0, 10), 0xb8ffe4)
			.raio(RECUPERA - 10, Ponto.em(X0 + 23, 36, -6), Ponto.em(X0 + 21, 0, -9), 0xb8ffe4)
			.raio(RECUPERA - 1, Ponto.em(X0 - 5, 38, -18), Ponto.em(X0 - 2, 0, -14), 0xb8ffe4)
			.raio(DUR - 10, Ponto.em(X0 + 15, 40, -10), Ponto.em(X0 + 9, 17, -3), 0xe0fff2)
			.pedras(SOBE - 4, BATE, Ponto.em(X0, 0, 0), 5.5, 24, 5, 5)
			.pedras(BATE, DUR, Ponto.em(.6, 0, 0), 6.0, 24, 5.5, 41)
			.cratera(SOBE, Ponto.em(X0, 0, 0), 2.6).poeira(SOBE, Ponto.em(X0, 0, 0), 7)
			.cratera(BATE, Ponto.em(.6, 0, 0), 6.5).poeira(BATE, Ponto.em(.6, 0, 0), 13).poeira(BATE + 6, Ponto.em(.6, 0, 0), 8)
			.peca(PecaCena.de("dragao", Peca.DRAGAO_LUZ, SOBE - 4, BATE + 6).serpente().clipe("voar", SOBE - 4, true).clipe("rugir", RUGE - 4).clipe("investir", BATE - 18, true).em(voo()).olhaPara(guia()).escala(Trilha.de(SOBE - 4, .35, 32, .60, 60, 1, RECUPERA - 28, 1)).cor(0xf2fff8, 0x2fdca4).alfa(Trilha.de(SOBE - 4, 0, SOBE + 4, 1, BATE + 1, 1, BATE + 6, 0)))
			.peca(PecaCena.de("dragao_sobe", Peca.DRAGAO_LUZ, BATE + 9, DUR).serpente().clipe("voar", BATE + 9, true).clipe("rugir", 130).em(subida(0)).olhaPara(subida(2.6)).escala(Trilha.de(Curva.SAI, BATE + 9, .50, 118, .95, DUR, 1)).cor(0xf2fff8, 0x2fdca4).alfa(Trilha.de(BATE + 9, 0, BATE + 13, 1, 136, 1, 143, 0)))
			.cores(0xf2fff8, 0x35e0a8, 0x0e7a70)
			.feixe(BATE, 142, Ponto.em(.5, 0, 0), Ponto.em(.5, 46, 0),
				Trilha.de(Curva.SAI, BATE, .20, BATE + 4, 2.4, BATE + 8, 1.6, 132, .90, 142, .05), false)
			.orbe(BATE, BATE + 20, Ponto.em(.5, .9, 0),
				Trilha.de(Curva.SAI, BATE, .30, BATE + 8, 2.5, BATE + 14, 2.8, BATE + 20, 2.9), false)
			.rastro(MERGULHA - 6, MERGULHA + 8, Quem.ATACANTE, 3, 1.2)
			.sobrepor(SOBE - 10, RUGE - 2, Quem.ATACANTE, "ult.exemplo_tremor", Trilha.de(SOBE - 10, 0, SOBE, .80, RUGE - 8, .6, RUGE - 2, 0))
			.sobrepor(RUGE + 2, BATE - 2, Quem.VITIMA, "ult.exemplo_tremor", Trilha.de(RUGE + 2, 0, RUGE + 14, .80, BATE - 2, 1))
			.construir();
	}

	/**
	 * Twenty keys span ticks 109 to 144. With no delay, u is SAI applied to (t - 109) / 45, so the
	 * last key uses 35/45 ≈ 0.78 and the curve never reaches its end. The angle decreases, so this
	 * dragon circles opposite to the first.
	 */
	private static Ponto subida(double atraso) {
		// espiral que sobe do ponto de impacto; o atraso adianta a curva para servir de alvo do olhar.
		double[] p = new double[120];
		int i = 0;
		for (int k = 0; k <= 19; k++) {
			double t = BATE + 9 + (DUR - BATE - 9) * k / 19D;
			double u = Curva.SAI.em((t + atraso - BATE - 9) / 45D),
				a = 1.2 - Math.PI * 4.6 * u, r = 2.2 + 3.4 * u;
			// A positive delay also lifts the point half a block, keeping the look-at target ahead
			// of and above the body path that subida(0) produces.
			i = chave(p, i, t, .5 + Math.cos(a) * r, .4 + 11.5 * u + (atraso > 0 ? .5 : 0), Math.sin(a) * r);
		}
		return Ponto.caminho(Curva.LINEAR, Arrays.copyOf(p, i));
	}

	/**
	 * This path runs ahead of voo by 0.55 rad in angle, and it sits higher by 0.8 + 0.4·u so the
	 * head tilts along the climb.
	 */
	private static Ponto guia() {
		// mesma espiral de voo(), um pouco adiantada, usada como alvo do olhar do dragão.
		double[] p = new double[120];
		int i = 0;
		for (int k = 0; k <= 19; k++) {
			double u = k / 19D, a = Math.PI * 5 * u + .6 + .55, r = 2.1 + 2.6 * u;
			i = chave(p, i, 12 + u * 44, X0 + Math.cos(a) * r, 1.4 + 8.6 * u * u + 1.6 * u, Math.sin(a) * r);
		}
		// After the spiral, the targets swing toward and then below the impact point, ending at y
		// -4.5 at tick 104, so the head points down into the dive.
		i = chave(p, i, 62, 7.0, 14.6, 5.2);
		i = chave(p, i, 74, 7.0, 12.0, 3.0);
		i = chave(p, i, 84, 2.0, 4.0, 0);
		i = chave(p, i, 92, .4, 1.0, 0);
		i = chave(p, i, 104, 1.6, -4.5, 0);
		return Ponto.caminho(Curva.LINEAR, Arrays.copyOf(p, i));
	}

	@Override
	public Vec3 atacante(double tick) {
		// The attacker is constant at (-7, 0, 0), the centre of the first spiral. CenaExemplo
		// derives the energy origin by offsetting this point.
		return new Vec3(X0, 0, 0);
	}

	@Override public boolean moveVitima(double tick) {
		// Before the hit the victim is left in place; from tick 100 onward, vitima drives its
		// position.
		return tick >= BATE;
	}

	@Override
	public Vec3 vitima(double tick) {
		// Both ticks pass through tempo.cena, so the divisor 14 measures the knockback in the
		// script's timed scene units, which include the slow-motion and freeze, rather than raw
		// ticks.
		double u = Curva.SAI.em((tempo.cena(tick) - tempo.cena(BATE)) / 14);
		// The victim is pushed along +x up to 5.2 blocks. Its height follows a sine arc that peaks
		// at 1.5 when u = 0.5 and returns to 0 at u = 1; the min keeps the arc at ground level if
		// the curve runs past 1.
		return new Vec3(5.2 * u, 1.5 * Math.sin(Math.PI * Math.min(1, u)), 0);
	}

	@Override public Vec3 impacto() {
		// This fixed point matches the centre of the orb the script spawns at BATE.
		return new Vec3(0.5, 0.9, 0.0);
	}
}
