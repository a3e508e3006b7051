package com.dragonminez.champions.entrada.client.camera;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

public final class EntradaCurvas {

	/**
	 * Distance in blocks from a key to its focus point.
	 */
	public static final double FOCO = 16.0;

	/**
	 * Chord samples per segment in the arc-length table.
	 */
	public static final int AMOSTRAS = 32;

	private EntradaCurvas() {
	}

	/** Limita {@code v} ao intervalo {@code [a, b]}. */
	public static double clamp(double v, double a, double b) {
		// If a > b, the result is a.
		return Math.max(a, Math.min(b, v));
	}

	/** Converte graus → radianos. */
	public static double rad(double d) {
		return d * Math.PI / 180;
	}

	/** Converte radianos → graus. */
	public static double grau(double r) {
		return r * 180 / Math.PI;
	}

	/** Cria um vetor 3D {@code [x, y, z]}. */
	static double[] vetor(double x, double y, double z) {
		return new double[] { x, y, z };
	}

	// ---- Álgebra vetorial em double[3] ----

	/** Soma dois vetores: {@code a + b}. */
	public static double[] add(double[] a, double[] b) {
		return vetor(a[0] + b[0], a[1] + b[1], a[2] + b[2]);
	}

	/** Subtrai dois vetores: {@code a - b}. */
	public static double[] sub(double[] a, double[] b) {
		return vetor(a[0] - b[0], a[1] - b[1], a[2] - b[2]);
	}

	/** Multiplica o vetor pelo escalar {@code k}. */
	public static double[] mul(double[] a, double k) {
		return vetor(a[0] * k, a[1] * k, a[2] * k);
	}

	/** Retorna o comprimento (norma L2) do vetor. */
	public static double len(double[] a) {
		return Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
	}

	/** Distância euclidiana entre dois pontos 3D. */
	public static double dist(double[] a, double[] b) {
		return len(sub(a, b));
	}

	/**
	 * Interpolação linear componente-a-componente: {@code lerp(a, b, 0) = a}, {@code lerp(a, b, 1) = b}.
	 */
	public static double[] lerp(double[] a, double[] b, double t) {
		return vetor(a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t);
	}

	/** Normaliza o vetor para comprimento unitário. Retorna uma cópia do vetor se o comprimento for zero. */
	public static double[] norm(double[] a) {
		double l = len(a);
		// A zero-length vector comes back as a zero-length copy rather than NaN.
		if (l == 0) l = 1;
		return vetor(a[0] / l, a[1] / l, a[2] / l);
	}

	/** Produto vetorial {@code a × b}. */
	public static double[] cross(double[] a, double[] b) {
		return vetor(a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]);
	}


	/**
	 * Aplica uma função de easing ao parâmetro normalizado {@code t ∈ [0, 1]}.
	 * <p>Nomes: {@code "eio"} (ease-in-out cúbico, padrão), {@code "ein"} (ease-in), {@code "eout"} (ease-out),
	 * {@code "suave"} (smooth-step), {@code "lin"} (linear).
	 */
	public static double ease(String nome, double t) {
		t = clamp(t, 0, 1);
		// A null or unrecognised name falls back to cubic ease-in-out.
		return switch (nome == null ? "eio" : nome) {
			case "lin" -> t;
			case "ein" -> t * t * t;
			case "eout" -> 1 - (1 - t) * (1 - t) * (1 - t);
			case "suave" -> t * t * (3 - 2 * t);
			// Both branches give 0.5 at t = 0.5 (4 × 0.125 and 1 - 1/2), so the curve is
			// continuous there.
			default -> t < 0.5 ? 4 * t * t * t : 1 - Math.pow(-2 * t + 2, 3) / 2;
		};
	}


	/**
	 * Converte ângulos de câmera (yaw/pitch em graus) para um vetor de direção unitário no mundo.
	 * <p>Convenção: yaw 0 = +Z, yaw 90 = −X; pitch +90 = para baixo.
	 */
	public static double[] direcao(double yaw, double pitch) {
		// Yaw 90, pitch 0 gives (-1, 0, 0); pitch 90 gives (0, -1, 0).
		return vetor(-Math.sin(rad(yaw)) * Math.cos(rad(pitch)), -Math.sin(rad(pitch)), Math.cos(rad(yaw)) * Math.cos(rad(pitch)));
	}

	/** Calcula yaw/pitch necessários para olhar de {@code a} em direção a {@code b}. */
	public static double[] olhar(double[] a, double[] b) {
		double[] d = sub(b, a);
		double h = Math.hypot(d[0], d[2]);
		// Returns {yaw, pitch} in degrees, matching direcao's convention. If a equals b, both
		// angles are 0.
		return new double[] { grau(Math.atan2(-d[0], d[2])), grau(Math.atan2(-d[1], h)) };
	}


	/**
	 * Avalia o ponto de uma spline de Catmull-Rom com nós centrípetos (Barry-Goldman).
   * <p>Os nós usam peso {@code t_{i+1} = t_i + sqrt(|P_{i+1} - P_i|)} para evitar auto-interseções
   * em trajetórias com pontos de controle próximos.
   * A curva passa por {@code p1} quando {@code u = 0} e por {@code p2} quando {@code u = 1}.
	 * @param p0 primeiro ponto de controle anterior a {@code p1}
	 * @param p1 início do segmento (passa por este ponto em {@code u = 0})
	 * @param p2 fim do segmento (passa por este ponto em {@code u = 1})
	 * @param p3 ponto de controle posterior a {@code p2}
	 * @param u  parâmetro no {@code [0, 1]} dentro do segmento {@code [p1, p2]}
	 */
	public static double[] crCentripeto(double[] p0, double[] p1, double[] p2, double[] p3, double u) {
		double t0 = 0;
		double t1 = t0 + peso(p0, p1);
		double t2 = t1 + peso(p1, p2);
		double t3 = t2 + peso(p2, p3);
		// Maps u from [0, 1] into knot space [t1, t2].
		double t = t1 + (t2 - t1) * u;

		double[] A1 = interpolar(p0, p1, t0, t1, t);
		double[] A2 = interpolar(p1, p2, t1, t2, t);
		double[] A3 = interpolar(p2, p3, t2, t3, t);

		// The second level spans two knot intervals: t0..t2 and t1..t3.
		double[] B1 = interpolar(A1, A2, t0, t2, t);
		double[] B2 = interpolar(A2, A3, t1, t3, t);

		return interpolar(B1, B2, t1, t2, t);
	}

	/** Peso (centripeto) para o segmento entre {@code a} e {@code b}: {@code sqrt(dist(a, b))}. */
	private static double peso(double[] a, double[] b) {
		// The floor of 1e-4 keeps knot spacing nonzero when two control points coincide, such as
		// the duplicated end points in par, so interpolar never divides by zero.
		return Math.max(1e-4, Math.sqrt(dist(a, b)));
	}

	/** Interpolação linear entre {@code a} e {@code b} no {@code t ∈ [ta, tb]}. */
	private static double[] interpolar(double[] a, double[] b, double ta, double tb, double t) {
		// The two weights sum to 1; tb must differ from ta.
		return add(mul(a, (tb - t) / (tb - ta)), mul(b, (t - ta) / (tb - ta)));
	}

	/**
	 * Um ponto de controle no caminho da câmera.
	 * Campos com valor 0 recebem o padrão: fov 70°, duração 8.
	 *
	 * @param x posição X no mundo
	 * @param y posição Y no mundo
	 * @param z posição Z no mundo
	 * @param yaw yaw em graus
	 * @param pitch pitch em graus (0 = horizontal; positivo = para baixo)
	 * @param fov campo de visão em graus (0 → padrão 70°)
	 * @param s duração do trecho em segundos (0 → padrão 8)
	 */
	public record Chave(double x, double y, double z, double yaw, double pitch, double fov, double s) {
		/** Posição da chave como vetor. */
		public double[] pos() {
			return vetor(x, y, z);
		}

		/** FOV da chave; retorna 70° se o campo estiver zerado. */
		double fovOu70() {
			// Only exactly 0 gets the default; negative values pass through.
			return fov != 0 ? fov : 70;
		}

		/** Constrói a chave a partir de um array {@code [x, y, z, yaw, pitch, fov?, s?]}; faltando, fov 70 e s 8. */
		public static Chave de(double[] k) {
			// k must hold at least five elements.
			return new Chave(k[0], k[1], k[2], k[3], k[4], k.length > 5 ? k[5] : 70, k.length > 6 ? k[6] : 8);
		}
	}

	/**
	 * Estado completo da câmera em um instante: posição, ponto de foco, FOV, rotação do quadro e tremor.
	 * @param pos posição da câmera no mundo
	 * @param alvo ponto que a câmera está olhando
	 * @param fov campo de visão em graus
	 * @param rolo rotação em torno do eixo de direção (em graus; padrão 0)
	 * @param tremor amplitude de tremor de câmera (0 = nenhum)
	 * @param plano nome do plano cinematográfico atual
	 */
	public record Cam(double[] pos, double[] alvo, double fov, double rolo, double tremor, String plano) {
		/**
		 * No rolo, no tremor and no plano name.
		 */
		public Cam(double[] pos, double[] alvo, double fov) {
			this(pos, alvo, fov, 0, 0, null);
		}
	}

	/**
	 * Ponto amostrado na trajetória.
	 * @param pos posição no mundo
	 * @param alvo ponto de foco no mundo
	 * @param fov campo de visão interpolado (graus)
	 * @param trecho índice da chave de início do trecho amostrado
	 * @param u parâmetro local {@code [0, 1]} dentro do trecho
	 */
	public record Amostra(double[] pos, double[] alvo, double fov, int trecho, double u) {
		/** Converte a amostra para um {@link Cam} sem rolo. */
		public Cam cam() {
			return new Cam(pos, alvo, fov);
		}
	}


	/**
	 * Trajetória pré-calculada para uma lista de chaves {@link Chave}.
	 * <p>A tabela de comprimento por arc-length evita o comportamento de velocidade variável
	 * que surge quando os pontos de controle são distribuídos irregularmente no espaço.
	 * Com menos de duas chaves, a câmera opera em modo estático e nunca se move.
	 */
	public static final class Caminho {
		/** Comprimento total do caminho em blocos. */
		public final double comprimento;
		/** Duração da trajetória em segundos (mínimo 1s). */
		public final double duracao;
		/** Velocidade média em blocos/segundo ({@code comprimento / duracao}). */
		public final double velocidade;


		/**
		 * unica is non-null only when n < 2; fov, inicio and tabela are null in that case.
		 */
		private final int n;
		private final List<double[]> pontos = new ArrayList<>();
		private final List<double[]> focos = new ArrayList<>();
		private final double[] fov;
		private final double[] inicio;
		private final double[][] tabela;

		private final Chave unica;

		public Caminho(List<Chave> chaves) {
			this.n = chaves.size();
			if (n < 2) {
				// With no keys, a fixed default is used at height 100, pitch 30, FOV 70.
				this.unica = n == 1 ? chaves.get(0) : new Chave(0, 100, 0, 0, 30, 70, 8);
				this.comprimento = 0;
				this.duracao = 1;
				this.velocidade = 0;
				this.fov = null;
				this.inicio = null;
				this.tabela = null;
				return;
			}
			this.unica = null;
			this.fov = new double[n];
			for (int i = 0; i < n; i++) {
				Chave c = chaves.get(i);
				pontos.add(c.pos());
				// Focus point at FOCO blocks along the key's view direction, splined like a
				// position.
				focos.add(add(c.pos(), mul(direcao(c.yaw(), c.pitch()), FOCO)));
				fov[i] = c.fovOu70();
			}

			// Row i holds cumulative arc length across all segments, so tabela[i][0] equals
			// inicio[i]. Chords at uniform steps of u approximate each segment's length.
			this.tabela = new double[n][AMOSTRAS + 1];
			this.inicio = new double[n];
			double total = 0;
			for (int i = 0; i < n; i++) {
				inicio[i] = total;
				tabela[i][0] = total;
				double[] ant = ponto(pontos, i, 0);
				for (int j = 1; j <= AMOSTRAS; j++) {
					double[] q = ponto(pontos, i, j / (double) AMOSTRAS);
					total += dist(ant, q);
					tabela[i][j] = total;
					ant = q;
				}
			}
			double d = 0;
			// Sums s over all n keys, one per segment of the closed loop; a zero s counts as 8.
			for (Chave c : chaves) d += c.s() != 0 ? c.s() : 8;
			this.comprimento = total;
			// The 1-second floor keeps seg / duracao finite.
			this.duracao = Math.max(1, d);
			this.velocidade = total / duracao;
		}

		/** Acesso à lista com índice circular. */
		private <T> T em(List<T> lista, int i) {
			// Wraps negative indices. For i = -1 and n = 4, the result is 3.
			return lista.get(((i % n) + n) % n);
		}

		/** Acesso ao FOV como primitivo com índice circular. */
		private double emF(int i) {
			return fov[((i % n) + n) % n];
		}

		/** Avalia a spline CR no trecho {@code i}, parâmetro local {@code u ∈ [0, 1]}. */
		private double[] ponto(List<double[]> lista, int i, double u) {
			return crCentripeto(em(lista, i - 1), em(lista, i), em(lista, i + 1), em(lista, i + 2), u);
		}

		/**
		 * Amostra a trajetória no momento {@code seg} (segundos desde o início), em laço.
		 * A posição avança com velocidade constante ao longo do comprimento; o FOV entre chaves usa ease suave.
		 */
		public Amostra amostra(double seg) {
			// In static mode, seg is ignored.
			if (unica != null) {
				double[] p = unica.pos();
				return new Amostra(p, add(p, mul(direcao(unica.yaw(), unica.pitch()), FOCO)), unica.fovOu70(), 0, 0);
			}
			// Double modulo wraps negative times as well. For seg = -2 with duracao = 8: -0.25 % 1
			// = -0.25, plus 1 gives 0.75, so frac is 0.75.
			double frac = ((seg / duracao) % 1 + 1) % 1;
			double d = frac * comprimento;

			int i = 0;
			while (i < n - 1 && inicio[i + 1] <= d) i++;
			double[] linha = tabela[i];
			int j = 0;
			while (j < AMOSTRAS - 1 && linha[j + 1] <= d) j++;
			// Inverts the chord-length table. If j = 3 and d sits halfway between linha[3] and
			// linha[4], u = 3.5 / 32 ≈ 0.109. The 1e-6 floor guards zero-length sub-segments.
			double u = (j + (d - linha[j]) / Math.max(1e-6, linha[j + 1] - linha[j])) / AMOSTRAS;

			double f0 = emF(i), f1 = emF(i + 1);
			// The focus points use the same segment and u as the position. FOV eases from key i to
			// key i + 1, and on the last segment wraps back to key 0's FOV.
			return new Amostra(ponto(pontos, i, u), ponto(focos, i, u), f0 + (f1 - f0) * ease("suave", u), i, u);
		}
	}

	// Folga de colisão
	/** Predicado de sólido de bloco; retorna {@code true} se a célula {@code (x, y, z)} for opaca. */
	public interface Solido {
		boolean em(int x, int y, int z);
	}

	/**
	 * Mede a aproximação mínima entre a trajetória e blocos sólidos.
	 * O resultado tem sinal unificado: resultado > 0 = folga livre; resultado ≤ 0 = penetração.
	 * <p>Métrica unificada: {@code distância_centro_ao_centro(câmera, bloco) - 0.5}. Para câmera
	 * fora de bloco é a distância real ao bloco; para câmera dentro de bloco é o valor negativo de
	 * penetração. Não há discontinuidade ao atravessar a fronteira do bloco.
	 *
	 * @param cam trajetória a auditar.
	 * @param solido retorna {@code true} para células não-atravessáveis.
	 * @param passo  espaçamento de amostragem em blocos no mundo real.
	 * @param raio   raio da janela de varredura em blocos (1 = vizinhança 3{@code ×}3{@code ×}3).
	 * @return {@code double[4]}: [0] menor folga; [1..3] posição arredondada da câmera onde ela ocorreu.
	 */
	public static double[] folga(Caminho cam, Solido solido, double passo, int raio) {
		double menor = Double.POSITIVE_INFINITY;
		// If no solid cell is found, the result stays +infinity with a NaN position.
		double[] onde = { Double.NaN, Double.NaN, Double.NaN };
		// Time step = seconds needed to cover passo blocks at constant speed. For passo 0.5,
		// comprimento 40 and duracao 8, that is 0.1 s. passo must be greater than zero for the
		// loop to advance. The max(1, …) keeps a zero-length path from dividing by zero.
		for (double s = 0; s < cam.duracao; s += passo * cam.duracao / Math.max(1, cam.comprimento)) {
			double[] p = cam.amostra(s).pos();
			for (int dx = -raio; dx <= raio; dx++)
				for (int dy = -raio; dy <= raio; dy++)
					for (int dz = -raio; dz <= raio; dz++) {
						// floor rather than an int cast, so -0.3 maps to cell -1, not 0.
						int qx = (int) Math.floor(p[0]) + dx, qy = (int) Math.floor(p[1]) + dy, qz = (int) Math.floor(p[2]) + dz;
						if (solido.em(qx, qy, qz)) {
							// Distância câmera→centro do bloco − meio bloco (linear, sem kink)
							double d = dist(p, vetor(qx + 0.5, qy + 0.5, qz + 0.5)) - 0.5;
							if (d < menor) {
								menor = d;
								// The reported position is rounded, not floored, so it can differ
								// from the cell scanned.
								onde = vetor(Math.round(p[0]), Math.round(p[1]), Math.round(p[2]));
							}
						}
					}
		}
		return new double[] { menor, onde[0], onde[1], onde[2] };
	}

	// Quadros e múltiplos sistemas de coordenadas

	/**
	 * Define um sistema de coordenadas local ancorado em {@code origem}: {@code f} (frente) e {@code r}
	 * (lado) são vetores unitários horizontais derivados do yaw do quadro; {@code y} é sempre vertical.
	 * <p>Transforma coordenadas locais {@code (lado, altura, frente)} para o mundo via {@link #mundo}.
	 */
	public record Quadro(double[] origem, double[] f, double[] r) {
		/**
		 * Cria quadro a partir de posição + yaw (em graus)
		 * @param origem posição mundial da âncora
		 * @param yaw    yaw em graus; 0 = frente ao longo de +Z
		 */
		public static Quadro de(double[] origem, double yaw) {
			// Yaw 0 gives f = (0, 0, 1) and r = (-1, 0, 0). Yaw 90 gives f = (-1, 0, 0) and r =
			// (0, 0, -1).
			return new Quadro(origem, vetor(-Math.sin(rad(yaw)), 0, Math.cos(rad(yaw))), vetor(-Math.cos(rad(yaw)), 0, -Math.sin(rad(yaw))));
		}

		/**
		 * Converte coordenadas locais {@code (lado, altura, frente)} para o mundo.
		 * <p>{@code lado} segue {@code r} e {@code frente} segue {@code f}.
		 */
		public double[] mundo(double[] local) {
			// f and r have no Y part, so altura adds directly to the origin's height.
			return vetor(
					origem[0] + r[0] * local[0] + f[0] * local[2],
					origem[1] + local[1],
					origem[2] + r[2] * local[0] + f[2] * local[2]
			);
		}
	}

	// DSL de animação

	/**
	 * Parâmetro de animação que vive em uma câmera: número, ponto 3D, relativo, interpolação entre 2
	 * pontos ou spline com várias chaves.
	 */
	public static final class Valor {
		enum Tipo {NUM, PONTO, ATUAL, ANTERIOR, DE_ATE, CHAVES}

		final Tipo tipo;
		final double num;
		final double[] ponto;
		final Valor de, ate;
		final double[] ks;
		final Valor[] vs;

		private Valor(Tipo tipo, double num, double[] ponto, Valor de, Valor ate, double[] ks, Valor[] vs) {
			this.tipo = tipo;
			this.num = num;
			this.ponto = ponto;
			this.de = de;
			this.ate = ate;
			this.ks = ks;
			this.vs = vs;
		}

		public static final Valor ATUAL = new Valor(Tipo.ATUAL, 0, null, null, null, null, null);
		public static final Valor ANTERIOR = new Valor(Tipo.ANTERIOR, 0, null, null, null, null, null);

		/** Escalar numérico (ângulo, FOV, rolo…). */
		public static Valor n(double x) {
			return new Valor(Tipo.NUM, x, null, null, null, null, null);
		}

		/** Ponto 3D em coordenadas locais do quadro (lado, altura, frente). */
		public static Valor p(double x, double y, double z) {
			return new Valor(Tipo.PONTO, 0, vetor(x, y, z), null, null, null, null);
		}

		/** Interpola linearmente entre dois valores ao longo do plano. */
		public static Valor de(Valor a, Valor b) {
			return new Valor(Tipo.DE_ATE, 0, null, a, b, null, null);
		}

		/**
		 * Curva por chaves: pares (t0, v0, t1, v1, …) com t em [0, 1] relativo ao plano.
		 * Escalares interpolam com ease suave; pontos usam Catmull-Rom espacial.
		 */
		public static Valor chaves(Object... kv) {
			// Integer division drops a trailing unpaired element. Keys must be Numbers in
			// ascending order.
			double[] ks = new double[kv.length / 2];
			Valor[] vs = new Valor[kv.length / 2];
			for (int i = 0; i < ks.length; i++) {
				ks[i] = ((Number) kv[2 * i]).doubleValue();
				Object v = kv[2 * i + 1];
				// Bare numbers are wrapped as NUM values.
				vs[i] = v instanceof Valor x ? x : n(((Number) v).doubleValue());
			}
			return new Valor(Tipo.CHAVES, 0, null, null, null, ks, vs);
		}
	}

	/**
	 * Um trecho de uma cena com parâmetros de câmera animados durante a duração do plano.
	 * <p>{@link Valor#ATUAL} é a câmera no início da cena; {@link Valor#ANTERIOR} é a câmera no fim do
	 * plano anterior (ou a atual, no primeiro plano).
	 * @param nome identificador do plano
	 * @param de início do plano em segundos desde o início da cena
	 * @param ate fim do plano em segundos desde o início da cena
	 * @param quadro âncora referencial: {@code "jogador"}; qualquer outro nome usa o palco
	 * @param ease nome da função de easing: {@code "eio"}, {@code "ein"}, {@code "eout"}, {@code "suave"}, {@code "lin"}
	 * @param pos parâmetro de posição
	 * @param alvo parâmetro de ponto de foco
	 * @param fov parâmetro de FOV; {@code null} → ATUAL
	 * @param rolo parâmetro de rolo em graus; {@code null} → 0
	 */
	public record Plano(String nome, double de, double ate, String quadro, String ease, Valor pos, Valor alvo, Valor fov, Valor rolo) {
	}

	/**
	 * Momento no tempo da cena em que um sub-efeito FX deve ser disparado.
	 * @param t momento em segundos desde o início da cena
	 * @param nome nome do evento (ex: "sobe", "olhar", "explode")
	 */
	public record Evento(double t, String nome) {
	}

	/**
	 * Um efeito cinematográfico completo definido como um {@code record}.
	 *
	 * @param nome      identificador usado por {@link EntradaCurvas#porNome}
	 * @param dur       duração da cena em segundos
	 * @param planos    lista de planos em ordem de tempo crescente
	 * @param tremores  matriz opcional {@code [início_s, amplitude, duração_s]}; a amplitude decai linearmente
	 * @param eventos   momentos de ativação de sub-efeitos
	 * @param forma     instantes em segundos da forma; nulo → sem forma
	 * @param nuvem     parâmetros da nuvem; nulo → sem nuvem
	 * @param cobre     instantes em segundos da cobertura da tela; nulo → sem cobertura
	 */
	public record Cena(String nome, double dur, List<Plano> planos, double[][] tremores, List<Evento> eventos, double[] forma, double[] nuvem,
					   double[] cobre) {
		/**
		 * Encontra o momento da primeira ocorrência do evento nomeado, ou {@code def}
		 * @param n nome do evento
		 * @param def valor padrão se o evento não estiver na cena
		 */
		public double evento(String n, double def) {
			// Returns the first match in list order; eventos must be non-null.
			for (Evento e : eventos) if (e.nome().equals(n)) return e.t();
			return def;
		}
	}

	/**
	 * Contexto de transformação para o avaliador de cenas (quadros de referência + câmera corrente).
	 * @param palco quadro de referência do palco
	 * @param jogador quadro de referência do jogador
	 * @param atual câmera capturada no início da cena (base de "ATUAL"/"ANTERIOR")
	 * @param reduzido {@code true} = modo reduzido, sem rolo nem tremor
	 */
	public record Ctx(Quadro palco, Quadro jogador, Cam atual, boolean reduzido) {
		Quadro quadro(String nome) {
			// A null or any other name selects palco.
			return "jogador".equals(nome) ? jogador : palco;
		}
	}

	/** Valor resolvido: escalar em {@code num} ou ponto em {@code ponto}. */
	private record Res(double num, double[] ponto) {
	}

	/**
	 * Resolve o parâmetro de um plano no progresso {@code k ∈ [0, 1]}.
	 *
	 * @param v parâmetro do plano; {@code null} → {@code null}
	 * @param k progresso no plano {@code [0, 1]}
	 * @param quadro quadro de referência usado para converter pontos locais
	 * @param atual valor da câmera capturada no início da cena
	 * @param ehPonto {@code true} quando os pontos devem ser convertidos pelo quadro
	 * @param anterior fornecedor do valor no fim do plano anterior
	 */
	private static Res par(Valor v, double k, Quadro quadro, Res atual, boolean ehPonto, Supplier<Res> anterior) {
		if (v == null) return null;
		return switch (v.tipo) {
			case NUM, PONTO, ATUAL, ANTERIOR -> conv(v, quadro, atual, ehPonto, anterior);
			case DE_ATE -> {
				Res a = conv(v.de, quadro, atual, ehPonto, anterior);
				Res b = conv(v.ate, quadro, atual, ehPonto, anterior);
				// Both ends must be the same kind; the first one decides between scalar and point.
				yield a.ponto == null ? new Res(a.num + (b.num - a.num) * k, null) : new Res(0, lerp(a.ponto, b.ponto, k));
			}
			case CHAVES -> {
				double[] ks = v.ks;
				// Before the first key, the first value holds.
				if (k <= ks[0]) yield conv(v.vs[0], quadro, atual, ehPonto, anterior);
				int i = 0;
				while (i < ks.length - 2 && k > ks[i + 1]) i++;
				double u = clamp((k - ks[i]) / (ks[i + 1] - ks[i]), 0, 1);
				// The kind of the segment's first value decides between a scalar ease and a point
				// spline.
				if (v.vs[i].tipo == Valor.Tipo.NUM)
					yield new Res(v.vs[i].num + (v.vs[i + 1].num - v.vs[i].num) * ease("suave", u), null);
				int m = ks.length;
				double[][] pts = new double[m][];
				// Every key is resolved on each call, including ANTERIOR ones. That is why the
				// anterior supplier caches its result.
				for (int j = 0; j < m; j++) pts[j] = conv(v.vs[j], quadro, atual, ehPonto, anterior).ponto;
				// Indices are clamped at the ends, which repeats the first or last point. The
				// curve still runs through every key, and peso's floor absorbs the zero distance.
				yield new Res(0, crCentripeto(pts[Math.max(0, i - 1)], pts[i], pts[i + 1], pts[Math.min(m - 1, i + 2)], u));
			}
		};
	}

	/**
	 * Converte um Valor básico em Res (pares escalar/ponto).
	 * <p>Trata PONTO (aplica/ignora quadro), ATUAL/ANTERIOR (mantém) e números.
	 */
	private static Res conv(Valor v, Quadro quadro, Res atual, boolean ehPonto, Supplier<Res> anterior) {
		return switch (v.tipo) {
			// PONTO is local to the quadro, but ATUAL and ANTERIOR are already world coordinates
			// and bypass the quadro. A plano can therefore start from where a plano in another
			// quadro ended.
			case PONTO -> ehPonto ? new Res(0, quadro.mundo(v.ponto)) : new Res(0, v.ponto);
			case ATUAL -> atual;
			case ANTERIOR -> anterior.get();
			default -> new Res(v.num, null);
		};
	}

	/**
	 * Avalia uma cena no relógio {@code t}:
	 * seleciona o plano, resolve posição, alvo, FOV e rolo e soma os tremores ativos.
	 * No modo reduzido, rolo e tremor ficam zerados.
	 */
	public static Cam cena(Cena def, double t, Ctx ctx) {
		List<Plano> planos = def.planos();
		int i = 0;
		// Picks the last plano whose start is at or before t, so planos must be in ascending start
		// order. Before the first plano, index 0 is used. After the last plano ends, k clamps to 1
		// and holds its final state.
		for (int j = 0; j < planos.size(); j++) if (t >= planos.get(j).de()) i = j;
		Plano p = planos.get(i);
		final int ii = i;
		Cam[] ant = new Cam[1];
		Function<Integer, Cam> anterior = campo -> {
			// Evaluated lazily and cached in ant[0], so the previous plano is computed at most
			// once, and only if some value uses ANTERIOR. Stepping back 1e-6 before its end makes
			// the plano loop select the previous plano, since the current plano starts exactly at
			// that end. The first plano falls back to the camera captured at scene start.
			if (ant[0] == null) ant[0] = ii > 0 ? cena(def, planos.get(ii - 1).ate() - 1e-6, ctx) : ctx.atual();
			return ant[0];
		};
		// The 1e-3 floor avoids division by zero for a zero-length plano.
		double dur = Math.max(1e-3, p.ate() - p.de());
		// k is eased progress, and CHAVES key positions are compared against k, not raw time.
		// Under "ein" (k = t³), key 0.30 is reached at about 0.669 of the plano's duration.
		double k = ease(p.ease(), clamp((t - p.de()) / dur, 0, 1));
		Quadro quadro = ctx.quadro(p.quadro());
		Cam atual = ctx.atual();
		// pos and alvo must be non-null, because par returns null for a null Valor.
		Res pos = par(p.pos(), k, quadro, new Res(0, atual.pos()), true, () -> new Res(0, anterior.apply(0).pos()));
		Res alvo = par(p.alvo(), k, quadro, new Res(0, atual.alvo()), true, () -> new Res(0, anterior.apply(1).alvo()));
		// A null fov keeps the scene-start FOV; a null rolo becomes 0.
		Res fov = par(p.fov() == null ? Valor.ATUAL : p.fov(), k, quadro, new Res(atual.fov(), null), false,
				() -> new Res(anterior.apply(2).fov(), null));
		double rolo = 0;
		if (!ctx.reduzido()) {
			Res r = par(p.rolo() == null ? Valor.n(0) : p.rolo(), k, quadro, new Res(atual.rolo(), null), false,
					() -> new Res(anterior.apply(3).rolo(), null));
			rolo = r == null ? 0 : r.num;
		}
		double tremor = 0;
		if (!ctx.reduzido() && def.tremores() != null)
			for (double[] tr : def.tremores())
				if (t >= tr[0] && t < tr[0] + tr[2]) tremor = Math.max(tremor, tr[1] * (1 - (t - tr[0]) / tr[2]));
		return new Cam(pos.ponto, alvo.ponto, fov.num, rolo, tremor, p.nome());
	}

	/** Constrói um plano com nome, intervalo, quadro, easing e parâmetros animados. */
	private static Plano plano(String nome, double de, double ate, String quadro, String ease, Valor pos, Valor alvo, Valor fov, Valor rolo) {
		return new Plano(nome, de, ate, quadro, ease, pos, alvo, fov, rolo);
	}

	/** Constrói um valor de ponto 3D. */
	private static Valor ponto3(double x, double y, double z) {
		return Valor.p(x, y, z);
	}

	/** Constrói um valor numérico. */
	private static Valor numero(double x) {
		return Valor.n(x);
	}

	/** Constrói uma interpolação entre dois valores. */
	private static Valor de(Valor a, Valor b) {
		return Valor.de(a, b);
	}

	/** Valor sentinela; mantém o valor da câmera capturada na entrada da cena. */
	private static final Valor VALOR_ATUAL = Valor.ATUAL;

	/** Valor sentinela; mantém o valor do fim do plano anterior. */
	private static final Valor VALOR_ANTERIOR = Valor.ANTERIOR;

	/** Constrói lista de eventos a partir de pares (momento, nome). */
	private static List<Evento> ev(Object... tn) {
		List<Evento> l = new ArrayList<>();
		// Expects (Number, String) pairs.
		for (int i = 0; i < tn.length; i += 2) l.add(new Evento(((Number) tn[i]).doubleValue(), (String) tn[i + 1]));
		return l;
	}

	// ---- Cenas ----

	/**
	 * Nascimento no palco em 3s: a câmera se aproxima do personagem e depois se afasta enquanto a
	 * forma é revelada, com eventos de pilar, forma e nome.
	 */
	public static final Cena NASCIMENTO = new Cena("nascimento", 3.0, List.of(
			plano("fecha", 0.0, 0.70, "palco", "eio",
					de(VALOR_ATUAL, ponto3(0.90, 1.25, 4.6)),
					de(VALOR_ATUAL, ponto3(0, 1.05, 0)),
					de(VALOR_ATUAL, numero(52)),
					null),
			plano("forma", 0.70, 3.0, "palco", "eout",
					de(ponto3(0.90, 1.25, 4.6), ponto3(1.5, 0.85, 3.5)),
					de(ponto3(0, 1.05, 0), ponto3(0, 1.2, 0)),
					de(numero(52), numero(48)),
					null)), null,
			ev(0.25, "pilar", 0.45, "some", 0.65, "forma",
					2.05, "pilar_apaga", 2.15, "nome", 3.0, "fim"),
			new double[] {0.65, 2.0}, null, null);

	/** Nascimento reduzido: mais curto, com easing suave e câmera parada no segundo plano. */
	public static final Cena NASCIMENTO_REDUZIDO = new Cena("nascimento_reduzido", 2.2, List.of(
			plano("fecha", 0.0, 0.6, "palco", "suave",
					de(VALOR_ATUAL, ponto3(0.90, 1.25, 4.6)),
					de(VALOR_ATUAL, ponto3(0, 1.05, 0)),
					de(VALOR_ATUAL, numero(52)),
					null),
			plano("forma", 0.6, 2.2, "palco", "suave",
					ponto3(0.90, 1.25, 4.6), ponto3(0, 1.1, 0), numero(52), null)), null,
			ev(0.2, "pilar", 0.35, "some", 0.5, "forma",
					1.45, "pilar_apaga", 1.5, "nome", 2.2, "fim"),
			new double[] {0.5, 1.4}, null, null);

	/**
	 * Entrada do personagem: a câmera mergulha até um enquadramento baixo e heroico, com rolo leve
	 * e tremor na explosão.
	 */
	public static final Cena ENTRAR_PERSONAGEM = new Cena("entrar_personagem", 2.2, List.of(
			plano("mergulho", 0.0, 0.95, "palco", "eio",
					de(VALOR_ATUAL, ponto3(2.25, 0.42, 3.55)),
					de(VALOR_ATUAL, ponto3(0.05, 1.45, 0.0)),
					de(VALOR_ATUAL, numero(42)), null),
			plano("heroico", 0.95, 2.2, "palco", "eout",
					de(ponto3(2.25, 0.42, 3.55), ponto3(2.0, 0.48, 3.15)),
					de(ponto3(0.05, 1.45, 0.0), ponto3(0.0, 1.52, 0.0)),
					de(numero(42), numero(39)), de(numero(0), numero(-3)))), new double[][] {
			{1.0, 0.06, 0.35}
	}, ev(0.55, "cabeca_baixa", 0.8, "olhar", 1.0, "explode", 1.1, "nome", 2.2, "fim"),
			null, null, null);

	/**
	 * Variante rápida do mergulho: mesma ideia em 1,2s, compactada, com tremor curto.
	 */
	public static final Cena ENTRAR_PERSONAGEM_RAPIDA = new Cena("entrar_personagem_rapida", 1.2, List.of(
			plano("mergulho", 0.0, 0.55, "palco", "eio",
					de(VALOR_ATUAL, ponto3(2.25, 0.42, 3.55)),
					de(VALOR_ATUAL, ponto3(0.05, 1.45, 0.0)),
					de(VALOR_ATUAL, numero(42)), null),
			plano("heroico", 0.55, 1.2, "palco", "eout",
					de(ponto3(2.25, 0.42, 3.55), ponto3(2.1, 0.46, 3.3)),
					ponto3(0.02, 1.50, 0.0), de(numero(42), numero(40)),
					de(numero(0), numero(-2)))), new double[][] {
			{0.50, 0.05, 0.25}
	}, ev(0.35, "olhar", 0.5, "explode", 0.55, "nome", 1.2, "fim"),
			null, null, null);

	/**
	 * Reduzido da entrada do personagem: aproximação suave, sem rolo nem tremor, em 1,4s.
	 */
	public static final Cena ENTRAR_PERSONAGEM_REDUZIDO = new Cena("entrar_personagem_reduzido", 1.4, List.of(
			plano("aproxima", 0.0, 0.8, "palco", "suave",
					de(VALOR_ATUAL, ponto3(2.10, 0.70, 3.60)),
					de(VALOR_ATUAL, ponto3(0.05, 1.40, 0.0)),
					de(VALOR_ATUAL, numero(44)), null),
			plano("heroico", 0.8, 1.4, "palco", "suave",
					ponto3(2.10, 0.70, 3.60), ponto3(0.05, 1.40, 0.0),
					numero(44), null)), null,
			ev(0.5, "olhar", 0.7, "explode", 0.75, "nome", 1.4, "fim"),
			null, null, null);

// ============================================================
// ENTRAR SERVIDOR - 3s.
// ============================================================
//
// A câmera sobe do palco em chicote, com rolo oscilante, passa para o quadro
// do jogador no alto e desce até o enquadramento sobre o ombro dele.
public static final Cena ENTRAR_SERVIDOR = new Cena("entrar_servidor", 3.0, List.of(

// Chicote: subida acelerada por chaves, com rolo indo a 22°, depois a -8° e voltando a 0°.
plano("chicote", 0.0, 1.00, "palco", "ein",
	Valor.chaves(0, VALOR_ATUAL, 0.30, ponto3(-1.2,  3.5, -2.6), 0.65, ponto3(-2.0, 30, -6.0), 1, ponto3(0, 95, -12)),
	Valor.chaves(0, VALOR_ATUAL, 0.30, ponto3( 0.0,  3.5,  1.0), 0.65, ponto3( 0.0, 70,  4.0), 1, ponto3(0, 93,  30)),
	de(VALOR_ATUAL, numero(84)),
	Valor.chaves(0, 0, 0.35, 22, 0.75, -8, 1, 0)),

// Transição do fim do chicote para o alto, já no quadro do jogador.
plano("palco_b", 1.00, 1.60, "jogador", "eio",
	de(VALOR_ANTERIOR, ponto3( 0.0, 92.0, -34.0)),
	de(VALOR_ANTERIOR, ponto3( 0.0, 74.0,   4.0)),
	de(VALOR_ANTERIOR, numero(76)), null),

// Descida até o ombro do jogador (1.6s-2.75s) e câmera parada até o fim.
plano("descida", 1.60, 2.75, "jogador", "eout",
	Valor.chaves(0, ponto3( 0.0, 92.0, -34.0), 0.50, ponto3( 0.8, 14.0, -12.0), 1, ponto3( 0.55, 2.35, -3.9)),
	Valor.chaves(0, ponto3( 0.0, 74.0,   4.0), 0.50, ponto3( 0.0,  2.0,   3.0), 1, ponto3( 0.30, 1.55,  4.0)),
	de(numero(76), numero(70)), null),
plano("controle", 2.75, 3.00, "jogador", "lin",
	ponto3(0.55, 2.35, -3.9), ponto3(0.30, 1.55, 4.0), numero(70), null)),

// Tremor curto no início da subida.
	new double[][] { {0.10, 0.035, 0.30} },
	ev(0.05, "sobe",
	   0.15, "rastros",
	   0.95, "nuvens",
	   1.30, "teleporte",
	   1.60, "descobre",
	   2.35, "aura_apaga",
	   2.45, "hud",
	   2.55, "selo",
	   3.0,  "fim"),
	null, new double[] {75.0, 8.0}, null);

// Reduzida: subida direta e troca de quadro escondida pela cobertura da tela. Sem tremor nem rolo.
public static final Cena ENTRAR_SERVIDOR_REDUZIDO = new Cena("entrar_servidor_reduzido", 2.2, List.of(
	plano("sobe", 0.0, 0.75, "palco", "suave",
		de(VALOR_ATUAL, ponto3(0, 14, -8)), de(VALOR_ATUAL, ponto3(0, 30, 6)), VALOR_ATUAL, null),
	plano("palco_b", 0.75, 1.15, "jogador", "lin",
		ponto3(0, 14, -10), ponto3(0.0, 1.60, 4.0), numero(70), null),
	plano("descida", 1.15, 2.00, "jogador", "suave",
		de(ponto3(0, 14, -10), ponto3(0.55, 2.35, -3.9)), de(ponto3(0.0, 1.60, 4.0), ponto3(0.30, 1.55, 4.0)), numero(70), null),
	plano("controle", 2.00, 2.20, "jogador", "lin",
		ponto3(0.55, 2.35, -3.9), ponto3(0.30, 1.55, 4.0), numero(70), null)), null,
	ev(0.05, "sobe", 0.40, "cobre", 0.72, "teleporte", 1.10,
		"descobre", 1.60, "aura_apaga", 1.70, "hud", 1.75, "selo", 2.20, "fim"),
	null, null, new double[] {0.40, 0.70, 1.10, 1.40});

// ============================================================
// VOLTAR AO SALÃO - 2,8s.
// ============================================================
//
// Caminho inverso: a câmera sobe a partir do jogador, passa para o quadro
// do palco no alto e desce até o personagem no salão.
public static final Cena VOLTAR_SALAO = new Cena("voltar_salao", 2.8, List.of(
// Subida a partir do jogador, com rolo leve.
plano("sobe", 0.0, 1.00, "jogador", "ein",
	Valor.chaves(0, VALOR_ATUAL, 0.30, ponto3(0.4, 5.0, -6.5), 0.65, ponto3(0, 34, -12), 1, ponto3(0, 95, -16)),
	Valor.chaves(0, VALOR_ATUAL, 0.30, ponto3(0.0, 3.5,  2.0), 0.65, ponto3(0, 60,   6), 1, ponto3(0, 92,  30)),
	de(VALOR_ATUAL, numero(84)),
	Valor.chaves(0, 0, 0.50, -4, 1, 0)),

// Transição do fim da subida para o alto, já no quadro do palco.
plano("palco_b", 1.00, 1.60, "palco", "eio",
	de(VALOR_ANTERIOR, ponto3( 0.0, 92.0,  34.0)),
	de(VALOR_ANTERIOR, ponto3( 0.0, 74.0,  -4.0)),
	de(VALOR_ANTERIOR, numero(76)), null),

// Descida até o personagem no palco (1.6s-2.8s).
plano("descida", 1.60, 2.80, "palco", "eout",
	Valor.chaves(0, ponto3( 0.0, 92.0,    34.0), 0.50, ponto3( 2.5, 16.0, 12.0), 1, ponto3( 0.76, 1.45, 4.33)),
	Valor.chaves(0, ponto3( 0.0, 74.0,   -4.0), 0.50, ponto3( 0.0,  2.0,  0.0), 1, ponto3( 0.0, 1.0, 0.0)),
	de(numero(76), numero(55)), null)),

// Tremor curto no início da subida.
	new double[][] { {0.10, 0.03, 0.30} },
	ev(0.0, "hud_sai",
	   0.05, "sobe",
	   0.95, "nuvens",
	   1.30, "para_salao",
	   1.60, "descobre",
	   2.40, "aura_baixa",
	   2.80, "fim"),
	null, new double[] {75.0, 8.0}, null);

// Reduzida: subida direta e troca de quadro escondida pela cobertura da tela. Sem tremor nem rolo.
public static final Cena VOLTAR_SALAO_REDUZIDO = new Cena("voltar_salao_reduzido", 2.2, List.of(
	plano("sobe", 0.0, 0.75, "jogador", "suave",
		de(VALOR_ATUAL, ponto3(0, 14, -8)), de(VALOR_ATUAL, ponto3(0, 30, 6)), VALOR_ATUAL, null),
	plano("palco_b", 0.75, 1.15, "palco", "lin",
		ponto3(0, 14, 10), ponto3(0.0, 1.6, 0.0), numero(55), null),
	plano("descida", 1.15, 2.20, "palco", "suave",
		de(ponto3(0, 14, 10), ponto3(0.76, 1.45, 4.33)), de(ponto3(0.0, 1.6, 0.0), ponto3(0.0, 1.0, 0.0)), numero(55), null)), null,
	ev(0.0, "hud_sai", 0.05, "sobe", 0.40, "cobre", 0.72, "para_salao",
		1.10, "descobre", 1.80, "aura_baixa", 2.20, "fim"),
	null, null, new double[] {0.40, 0.70, 1.10, 1.40});

    /** Todas as cenas conhecidas, buscadas por nome. */
	public static final List<Cena> CENAS = List.of(NASCIMENTO, NASCIMENTO_REDUZIDO, ENTRAR_PERSONAGEM, ENTRAR_PERSONAGEM_RAPIDA, ENTRAR_PERSONAGEM_REDUZIDO, ENTRAR_SERVIDOR, ENTRAR_SERVIDOR_REDUZIDO, VOLTAR_SALAO, VOLTAR_SALAO_REDUZIDO);

	/**
	 * Busca uma cena pelo nome.
	 *
	 * @param nome nome da cena
	 * @return a {@link Cena} correspondente, ou {@code null} se não encontrada
	 */
	public static Cena porNome(String nome) {
		// A null name matches nothing and returns null.
		for (Cena c : CENAS) if (c.nome().equals(nome)) return c;
		return null;
	}

	/**
	 * Escolhe a variante de cena por nome base + modo de qualidade/velocidade.
	 * <p>Prioridade: versão reduzida → versão rápida → versão base.
	 * Cenas sem a variante solicitada recaem para a versão base.
	 *
	 * @param base     nome base ({@code "nascimento"}, {@code "entrar_personagem"}, …)
	 * @param reduzido {@code true} → preferir {@code base + "_reduzido"} se existir
	 * @param rapida   {@code true} → preferir {@code base + "_rapida"} se existir
	 * @return a variante encontrada, ou {@code null} se nem a base existir
	 */
	public static Cena escolher(String base, boolean reduzido, boolean rapida) {
		// When both flags are true, reduzido wins over rapida.
		if (reduzido) {
			Cena c = porNome(base + "_reduzido");
			if (c != null) return c;
		}
		if (rapida) {
			Cena c = porNome(base + "_rapida");
			if (c != null) return c;
		}
		return porNome(base);
	}

	// Câmera em órbita do cenário da criação

    /** Parâmetros da órbita: raio, altura, período (s), amplitude e ângulo inicial (graus), lado de tela e FOV. */
	public static final double ORB_RAIO = 4.4, ORB_ALTURA = 1.45, ORB_PERIODO = 48, ORB_AMP = 42, ORB_LADO = 0.95, ORB_FOV = 55, ORB_ANG0 = 10;

	/** Alvo da órbita em coordenadas do palco. */
	public static final double[] ORB_ALVO = {0.0, 1.0, 0.0};

	/** Posição e alvo da câmera de criação com o corpo inteiro. */
	public static final double[] CRI_POS = {1.20, 1.35, 4.10}, CRI_ALVO = {0, 0.95, 0};

	/** Posição e alvo da câmera de criação em close no rosto. */
	public static final double[] CRI_ROSTO_POS = {0.55, 1.82, 2.95}, CRI_ROSTO_ALVO = {0, 1.66, 0};

	/** Deslocamento lateral do alvo e FOV dos enquadramentos de criação (corpo inteiro e rosto). */
	public static final double CRI_LADO = 1.05, CRI_FOV = 52, CRI_ROSTO_LADO = 0.66, CRI_ROSTO_FOV = 40;

	/**
	 * Posição da câmera em órbita oscilante em torno do palco.
	 *
	 * @param quadro quadro do palco
	 * @param t       tempo em segundos
	 * @param reduzido oscila na metade da velocidade
	 */
	public static Cam orbita(Quadro quadro, double t, boolean reduzido) {
		// The angle swings 10° ± 42° with a 48-second period, or 96 seconds when reduzido.
		double a = rad(ORB_ANG0 + ORB_AMP * Math.sin(t * 2 * Math.PI / ORB_PERIODO * (reduzido ? 0.5 : 1)));
		return enquadrar(quadro, vetor(Math.sin(a) * ORB_RAIO, ORB_ALTURA, Math.cos(a) * ORB_RAIO), ORB_ALVO, ORB_LADO, ORB_FOV);
	}

	/**
	 * Câmera da criação, parada com uma leve oscilação vertical para manter o quadro vivo.
	 *
	 * @param quadro  quadro do palco
	 * @param t        tempo em segundos
	 * @param rosto close no rosto
	 */
	public static Cam criacao(Quadro quadro, double t, boolean rosto) {
		double[] cp = rosto ? CRI_ROSTO_POS : CRI_POS;
		/* Oscilação vertical com período de 7s, menor no close do rosto */
		double b = Math.sin(t * 2 * Math.PI / 7) * (rosto ? 0.015 : 0.05);
		return enquadrar(quadro, vetor(cp[0], cp[1] + b, cp[2]), rosto ? CRI_ROSTO_ALVO : CRI_ALVO, rosto ? CRI_ROSTO_LADO : CRI_LADO,
				rosto ? CRI_ROSTO_FOV : CRI_FOV);
	}

	/**
	 * Monta um {@link Cam} a partir de posição e alvo locais ao quadro, deslocando o alvo
	 * lateralmente por {@code ladoTela} para tirar o personagem do centro da tela.
	 */
	public static Cam enquadrar(Quadro quadro, double[] lPos, double[] lAlvo, double ladoTela, double fov) {
		double[] pos = quadro.mundo(lPos), alvo0 = quadro.mundo(lAlvo);
		// The side axis is horizontal. If the camera looks straight up or down, the cross product
		// is zero, norm returns a zero vector, and no lateral offset is applied.
		double[] fr = norm(sub(alvo0, pos)), dir = norm(cross(fr, vetor(0, 1, 0)));
		return new Cam(pos, sub(alvo0, mul(dir, ladoTela)), fov);
	}

	/**
	 * Lida com a câmera fixa: leve deriva de altura para manter a cena viva, evitando estática total.
	 */
	public static Cam fixo(Chave c, double t) {
		// Bobs ±0.12 blocks with a 6-second period. The focus is taken from the unbobbed position,
		// so the view tilts slightly.
		double[] p = vetor(c.x(), c.y() + Math.sin(t * 2 * Math.PI / 6) * 0.12, c.z());
		return new Cam(p, add(c.pos(), mul(direcao(c.yaw(), c.pitch()), FOCO)), c.fovOu70());
	}

	/** Mistura duas câmeras com ease suave; o tremor é escalado pelo peso e o plano vem de {@code b}. */
	public static Cam misturar(Cam a, Cam b, double w) {
		// ease clamps w to [0, 1].
		double k = ease("suave", w);
		return new Cam(lerp(a.pos(), b.pos(), k), lerp(a.alvo(), b.alvo(), k), a.fov() + (b.fov() - a.fov()) * k, a.rolo() + (b.rolo() - a.rolo()) * k,
				Math.max(a.tremor(), b.tremor()) * k, b.plano());
	}
}
