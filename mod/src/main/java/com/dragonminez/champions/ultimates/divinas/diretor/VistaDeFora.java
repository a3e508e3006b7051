package com.dragonminez.champions.ultimates.divinas.diretor;

import com.dragonminez.champions.ultimates.divinas.diretor.modelo.Recursos;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * O mesmo quadro visto de FORA, de uma posição {@code eu}: cada elemento esmaece com a distância até
 * ele, e o modo reduzido corta ainda mais. A tela e a câmera do quadro não passam para esta vista.
 *
 * <p>Tudo aqui é função pura de posição: o mesmo quadro e a mesma posição dão sempre o mesmo resultado.</p>
 */
public final class VistaDeFora {

	/** Até 48 blocos um epicentro vale por inteiro. */
	public static final double MEIO = 48;

	/** E em 96 some de todo. */
	public static final double NADA = 96;

	/** Pedras: além de PEDRA_MEIO metade delas some, além de PEDRA_NADA somem todas. */
	private static final double PEDRA_MEIO = 32;
	private static final double PEDRA_NADA = 64;

	/** Rastros do corpo: mesma regra das pedras. */
	private static final double COPIA_MEIO = 32;
	private static final double COPIA_NADA = 64;

	/** Os smears só ficam com a posição até esta distância da origem. */
	private static final double SMEAR_NADA = 48;

	/** Crateras e poeira somem por inteiro nesta distância. */
	private static final double CHAO_NADA = 72;

	/** Perto demais a matéria fica com só este tanto do alfa. */
	private static final double DENTRO = 0.12;

	private VistaDeFora() {
	}

	/** O mesmo quadro, visto de {@code eu}. */
	public static Quadro de(final Quadro quadro, final Vec3 eu, final boolean reduzido) {
		final var m = quadro.mundo();
		final List<Quadro.Raio> raios = new ArrayList<>();

		for (final var r : m.raios()) {
			// A ray counts as close as its nearer endpoint.
			final double d = Math.min(r.de().m_82554_(eu), r.ate().m_82554_(eu));
			final double k = some(d, MEIO, NADA) * (reduzido ? 0.5 : 1.0);

			// A factor of 0.02 or less drops the element instead of keeping it nearly invisible.
			// The same cut is used for every list below.
			if (k > 0.02) {
				raios.add(new Quadro.Raio(r.de(), r.ate(), r.cor(), r.alfa() * k, r.idade(), r.semente()));
			}
		}

		// pedras de índice ímpar somem além de PEDRA_MEIO, ou sempre no modo reduzido
		final List<Quadro.Pedra> pedras = new ArrayList<>();

		for (final var p : m.pedras()) {
			final double d = p.pos().m_82554_(eu);

			// Reads as d > PEDRA_NADA || ((reduzido || d > PEDRA_MEIO) && odd index), so
			// even-indexed stones stay until PEDRA_NADA.
			if (d > PEDRA_NADA || (reduzido || d > PEDRA_MEIO) && (p.indice() & 1) == 1) {
				continue;
			}

			// The stones that remain fade from 52 to 64 blocks.
			final double k = p.alfa() * some(d, PEDRA_MEIO + 20, PEDRA_NADA);

			if (k > 0.02) {
				pedras.add(new Quadro.Pedra(p.pos(), p.giro(), p.tamanho(), k, p.indice()));
			}
		}

		final List<Quadro.Cratera> crateras = new ArrayList<>();

		for (final var c : m.crateras()) {
			// Craters, and the dust below, fade from 56 to 72 blocks.
			final double k = c.alfa() * some(c.centro().m_82554_(eu), MEIO + 8, CHAO_NADA);

			if (k > 0.02) {
				crateras.add(new Quadro.Cratera(c.centro(), c.raio(), c.abre(), c.brasa(), k, c.semente()));
			}
		}

		// `perto` apaga a poeira que envolve a própria posição
		final List<Quadro.Poeira> poeiras = new ArrayList<>();

		for (final var p : m.poeiras()) {
			final double d = p.centro().m_82554_(eu);
			final double k = p.alfa() * some(d, MEIO + 8, CHAO_NADA) * (reduzido ? 0.6 : 1.0) * perto(d, p.raio());

			if (k > 0.02) {
				poeiras.add(new Quadro.Poeira(p.centro(), p.raio(), p.altura(), k));
			}
		}

		final List<PecaCena.Estado> pecas = new ArrayList<>();

		for (final var e : quadro.pecas()) {
			final double raio = Recursos.tamanho(e.peca().modelo().geo()) * e.escala();
			// Distance is taken to the near side, half the scaled size in front of the position.
			// The fade runs from 76 to 96.
			final double d = e.pos().m_82554_(eu) - raio * 0.5;
			double k = e.alfa() * some(d, 76, NADA);

			// peças que emitem luz também apagam de perto
			if (e.luz()) {
				// Adds the half size back so perto measures from the position itself.
				k *= perto(d + raio * 0.5, raio * 0.5);
			}

			// o halo some mais cedo, e de todo no modo reduzido
			final double halo = e.halo() * (reduzido ? 0.0 : some(d, 36, 48));

			if (k > 0.02) {
				pecas.add(new PecaCena.Estado(e.peca(), e.clipe(), e.repete(), e.pos(), e.frente(),
						e.escala(), e.tc(), k, e.brilho(), halo, e.espinha(), e.saindo()));
			}
		}

		// feixes medem a distância até o segmento, o resto até o ponto de origem
		final List<Quadro.Energia> energia = new ArrayList<>();

		for (final var e : quadro.energia()) {
			final double d = e.feixe()
					? reta(eu, e.a(), e.b())
					: e.a().m_82554_(eu);

			// The fade uses distance to the surface, d - raio, from 76 to 96, while perto uses the
			// raw distance.
			final double k = e.alfa()
					* some(d - e.raio(), MEIO + 28, NADA)
					* perto(d, e.raio())
					* (reduzido ? 0.7 : 1.0);

			if (k > 0.02) {
				energia.add(new Quadro.Energia(e.a(), e.b(), e.raio(), k, e.quente(),
						e.nucleo(), e.borda(), e.contorno(), e.tempo()));
			}
		}

		final Quadro.Corpo corpo = quadro.corpo();
		final List<Quadro.Copia> rastros = new ArrayList<>();

		if (!reduzido) {
			// além de COPIA_MEIO os rastros entram um sim, um não
			int n = 0;

			for (final var r : corpo.rastros()) {
				final double d = r.pos().m_82554_(eu);

				// n only advances for rastros beyond COPIA_MEIO. The first far one is kept, the
				// second skipped, and so on; near ones never shift the pattern.
				if (d > COPIA_NADA || (d > COPIA_MEIO && (n++ & 1) == 1)) {
					continue;
				}

				rastros.add(new Quadro.Copia(r.quem(), r.t(), r.tc(), r.pos(), r.frente(), r.alfa() * some(d, COPIA_MEIO + 20, COPIA_NADA)));
			}
		}

		final Quadro.Corpo fora = new Quadro.Corpo(rastros,
				!reduzido && !(eu.m_82553_() > SMEAR_NADA) ? corpo.smears() : List.of(),
				corpo.sobrepostos(), corpo.ajustes(), corpo.bracos(), corpo.toque(), List.of(), corpo.olhares());

		// No camera and a NADA screen, as the class promises. The world's first two fields are
		// left null.
		return new Quadro(quadro.t(), quadro.tc(), null, Quadro.Tela.NADA,
				new Quadro.Mundo(null, null, raios, pedras, crateras, poeiras),
				pecas, energia, fora);
	}

	/** Fator de 1 até {@code inicio} que cai suave até 0 em {@code fim}. */
	private static double some(final double distancia, final double inicio, final double fim) {
		// Smoothstep between inicio and fim: some(72, 48, 96) gives t = 0.5 and returns 0.5. Every
		// caller passes fim above inicio.
		final double t = Math.max(0, Math.min(1, (distancia - inicio) / (fim - inicio)));
		final double q = 1 - t;

		return q * q * (3 - 2 * q);
	}

	/**
	 * Matéria perto demais perde a forma: fica com {@link #DENTRO} do alfa e volta por inteiro a
	 * {@code 3 * raio}. Raios pequenos não são afetados.
	 */
	private static double perto(final double distancia, final double raio) {
		if (raio <= 0.3) {
			return 1;
		}

		// t is 0 up to 0.9 * raio and 1 from 3 * raio. With raio 2 at distance 4, t is about 0.52.
		final double t = Math.max(0, Math.min(1, (distancia / raio - 0.9) / 2.1));

		return DENTRO + (1 - DENTRO) * t * t * (3 - 2 * t);
	}

	/** Distância de um ponto ao segmento de {@code a} a {@code b}. */
	private static double reta(final Vec3 ponto, final Vec3 a, final Vec3 b) {
		final Vec3 corda = b.m_82546_(a);
		final double tamanho = corda.m_82556_();
		// A segment whose squared length is under 1.0E-6 is treated as the point a. Otherwise the
		// projection is clamped to the segment's ends.
		final double t = tamanho < 1.0E-6
				? 0
				: Math.max(0, Math.min(1, ponto.m_82546_(a).m_82526_(corda) / tamanho));

		return a.m_82549_(corda.m_82490_(t)).m_82554_(ponto);
	}
}
