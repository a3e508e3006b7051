package com.dragonminez.champions.realidades.cliente.cena;

/**
 * Onde cada nome do roteiro está no mundo, a cada frame: a janela por onde as posições dos atores viram consulta.
 * Se um nome não tem ninguém, {@link #ponto} devolve false.
 */
public interface Palco {

	/** Onde o ator está agora: x, y, z e guinada em saida. */
	boolean ponto(String nome, double[] saida);

	/** A escala desse ator, pros offsets do roteiro. */
	default double escala(String nome) { return 1.0; }

	/** Direção pra frente da guinada: (-sin, cos). */
	static double frenteX(double guinada) { return -Math.sin(Math.toRadians(guinada)); }
	static double frenteZ(double guinada) { return Math.cos(Math.toRadians(guinada)); }

	/**
	 * Resolve um ponto do roteiro no mundo: a frente do ator é (-sin, cos) e a direita é (−cos, −sin). Nome
	 * terminado em ~ passa os offsets pela escala do ator; sem o ~ ficam crus. Devolve se achou o ator.
	 */
	static boolean resolver(Palco palco, Roteiro.Ref ref, double[] pe, double[] saida) {
		// pe must hold at least 4 values, since pe[3] is the yaw.
		if (ref == null || ref.vazio() || !palco.ponto(ref.nome(), pe)) return false;
		double g = pe[3];
		double fx = frenteX(g), fz = frenteZ(g);
		// Right is (−fz, fx). At yaw 0, front is (0,1) and right is (−1,0).
		double rx = -fz, rz = fx;
		// escala receives the name with its ~ still attached.
		double k = ref.nome().endsWith("~") ? palco.escala(ref.nome()) : 1;
		saida[0] = pe[0] + (fx * ref.frente() + rx * ref.direita()) * k;
		saida[1] = pe[1] + ref.cima() * k;
		saida[2] = pe[2] + (fz * ref.frente() + rz * ref.direita()) * k;
		saida[3] = g;
		return true;
	}

	/**
	 * A guinada que leva de (ox,oz) a (tx,tz): {@code atan2(dz, dx) − 90} em graus.
	 */
	static float guinada(double ox, double oz, double tx, double tz) {
		// This is the inverse of frenteX/Z. A target at +z gives 0, and a target at +x gives −90,
		// whose front is (1,0).
		return (float) (Math.toDegrees(Math.atan2(tz - oz, tx - ox)) - 90.0);
	}

	/** O palco vazio – nenhum nome resolve. */
	Palco VAZIO = (nome, saida) -> false;
}
