package com.dragonminez.champions.almas.cliente.fx.assinatura.guarda;

import java.util.ArrayList;
import java.util.List;

/**
 * As placas do globo da Guarda: a esfera geodésica que é a dual do icosaedro subdividido uma vez,
 * 42 placas (12 pentágonos nos vértices do icosaedro e 30 hexágonos nas arestas).
 * {@link #CENTROS} traz a direção (unitária) do centro de cada placa e {@link #CANTOS} os cantos
 * dela na esfera unitária, em ordem ao redor do centro.
 */
final class GuardaGeodesia {

	static final double[][] CENTROS;
	static final double[][][] CANTOS;

	private GuardaGeodesia() {}

	static {
		// The 12 icosahedron vertices, from the golden ratio.
		double f = (1 + Math.sqrt(5)) / 2;
		List<double[]> v = new ArrayList<>();
		double[][] ico = {{-1, f, 0}, {1, f, 0}, {-1, -f, 0}, {1, -f, 0}, {0, -1, f}, {0, 1, f},
				{0, -1, -f}, {0, 1, -f}, {f, 0, -1}, {f, 0, 1}, {-f, 0, -1}, {-f, 0, 1}};
		for (double[] p : ico) v.add(unit(p));
		int[][] faces = {{0, 11, 5}, {0, 5, 1}, {0, 1, 7}, {0, 7, 10}, {0, 10, 11}, {1, 5, 9}, {5, 11, 4},
				{11, 10, 2}, {10, 7, 6}, {7, 1, 8}, {3, 9, 4}, {3, 4, 2}, {3, 2, 6}, {3, 6, 8}, {3, 8, 9},
				{4, 9, 5}, {2, 4, 11}, {6, 2, 10}, {8, 6, 7}, {9, 8, 1}};
		// One subdivision: each edge gets its midpoint, each triangle becomes four.
		List<int[]> tris = new ArrayList<>();
		java.util.Map<Long, Integer> meio = new java.util.HashMap<>();
		for (int[] t : faces) {
			int a = meio(v, meio, t[0], t[1]), b = meio(v, meio, t[1], t[2]), c = meio(v, meio, t[2], t[0]);
			tris.add(new int[]{t[0], a, c});
			tris.add(new int[]{t[1], b, a});
			tris.add(new int[]{t[2], c, b});
			tris.add(new int[]{a, b, c});
		}
		int n = v.size();
		CENTROS = new double[n][];
		CANTOS = new double[n][][];
		for (int i = 0; i < n; i++) {
			double[] c = v.get(i);
			// The plate's corners are the centres of the triangles around its vertex.
			List<double[]> cantos = new ArrayList<>();
			for (int[] t : tris) {
				if (t[0] != i && t[1] != i && t[2] != i) continue;
				double[] p = v.get(t[0]), q = v.get(t[1]), r = v.get(t[2]);
				cantos.add(unit(new double[]{p[0] + q[0] + r[0], p[1] + q[1] + r[1], p[2] + q[2] + r[2]}));
			}
			// Sorted by angle around the centre, in a tangent frame, so the outline goes round.
			double[] ref = Math.abs(c[1]) > 0.9 ? new double[]{1, 0, 0} : new double[]{0, 1, 0};
			double[] e1 = unit(cruz(ref, c)), e2 = cruz(c, e1);
			cantos.sort((x, y) -> Double.compare(Math.atan2(dot(x, e2), dot(x, e1)), Math.atan2(dot(y, e2), dot(y, e1))));
			CENTROS[i] = c;
			CANTOS[i] = cantos.toArray(new double[0][]);
		}
	}

	private static int meio(List<double[]> v, java.util.Map<Long, Integer> meio, int a, int b) {
		long chave = Math.min(a, b) * 1000L + Math.max(a, b);
		Integer ja = meio.get(chave);
		if (ja != null) return ja;
		double[] p = v.get(a), q = v.get(b);
		v.add(unit(new double[]{p[0] + q[0], p[1] + q[1], p[2] + q[2]}));
		meio.put(chave, v.size() - 1);
		return v.size() - 1;
	}

	private static double[] unit(double[] p) {
		double l = Math.sqrt(dot(p, p));
		return new double[]{p[0] / l, p[1] / l, p[2] / l};
	}

	private static double dot(double[] a, double[] b) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	private static double[] cruz(double[] a, double[] b) {
		return new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
	}
}
