/*
 * Smooths clip switches by adding a per-channel offset to the pose the animation wrote to each
 * bone that ignorar does not exclude. Each frame aplicar calls montar to size the arrays. Then,
 * for nine channels per bone, it compares the new animated value with what was shown, starts an
 * Inercial offset on a switch, and writes value plus offset back. trocaVista is the switch counter
 * and trocaEm the clock. A gap, a backward step or cortar drops all carried motion.
 */
package com.dragonminez.champions.bosses.executor.cliente.anim;

import com.dragonminez.champions.bosses.comum.anim.Inercial;

import java.util.Collection;
import java.util.function.Predicate;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationProcessor;
import software.bernie.geckolib.core.state.BoneSnapshot;

public final class PoseInercial {

	/**
	 * Per-kind rates for rotation, position and scale, passed to Inercial for velocity and
	 * duration.
	 */
	private static final double V_ROT = 6.0;
	private static final double V_POS = 90.0;
	private static final double V_ESC = 4.0;

	// rotation, position and scale, three axes each
	private static final int POR_OSSO = 9;

	private CoreGeoBone[] ossos = new CoreGeoBone[0];
	/**
	 * Arrays are indexed bone*9 + kind*3 + axis; for example, bone 2 position Y is 22. mostrado
	 * holds the value shown, antes the previous one, escrito the last float written, and escreveu
	 * whether a write happened.
	 */
	private double[] mostrado = new double[0];
	private double[] antes = new double[0];
	private float[] escrito = new float[0];
	private boolean[] escreveu = new boolean[0];
	private Inercial sobra = new Inercial(0);

	private long trocaVista;
	private double trocaEm;
	private double durAtual;
	private boolean viva;
	private int contados = -1;
	private double ultimo = Double.NaN;
	private double dtAnterior;

	public void cortar() {
		// Makes the next aplicar treat its frame as a cut.
		ultimo = Double.NaN;
	}

	public boolean viva() {
		return viva;
	}

	public void aplicar(AnimationProcessor<?> processor, Predicate<String> ignorar, long trocaVista, double durAtual, double trocaEm, double dt) {
		montar(processor, ignorar);
		int N = ossos.length;
		if (N == 0) return;

		// Time jumped or went backwards: drop all carried motion
		boolean cortou = Double.isNaN(ultimo) || trocaEm - ultimo > 0.5 || trocaEm < ultimo;
		boolean trocou = trocaVista != this.trocaVista;
		// A switch with no duration is a hard cut, so offsets are cleared and none are started.
		if (cortou || trocou && !(durAtual > 1e-6))	{
			sobra.zerar(); viva = false;
		}
		boolean trocaNova = !cortou && trocou && durAtual > 1e-6;
		boolean mexeu = false;
		if (trocaNova) this.durAtual = durAtual;
		// Time since the switch that started the live offsets; it is zero on the switch frame.
		double deltaTrocaEsm = trocaNova ? 0 : trocaEm - this.trocaEm;

		for (int i = 0; i < N; i++) {
			CoreGeoBone osso = ossos[i];
			for (int eixo = 0; eixo < 3; eixo++) {
				int eRot = i * POR_OSSO + eixo * 3;
				// The animation left this channel alone if the bone still holds what was written last frame
				boolean conserva = !cortou && (escreveu[eRot] || escreveu[eRot + 1] || escreveu[eRot + 2]);
				for (int k = 0; conserva && k < 3; k++) {
					if (escreveu[eRot + k] && (float) ler(osso, eixo * 3 + k) != escrito[eRot + k]) conserva = false;
				}
				double V = eixo == 0 ? V_ROT : eixo == 1 ? V_POS : V_ESC;
				for (int k = 0; k < 3; k++) {
					int idx = eRot + k, f = eixo * 3 + k;
					// A channel the animation left alone blends toward the rest pose; otherwise it
					// blends toward the value just animated.
					double ham = conserva ? repouso(osso, f) : ler(osso, f);
					if (cortou) { antes[idx] = mostrado[idx] = ham; escreveu[idx] = false; continue; }
					// Starts an offset on a switch, or when a left-alone channel drifts while
					// offsets are live. erro is the old motion's next value minus the target; for
					// example, shown 1.0, velocity 2, dt 0.05 and target 0.5 give 0.6. A late
					// start uses zero velocity and the remaining duration, at least 0.05 s.
					if (trocaNova || conserva && viva && !sobra.ativo(idx, deltaTrocaEsm) && Math.abs(mostrado[idx] - ham) > 1e-4) {
						double vAnterior = Inercial.velocidade(mostrado[idx], antes[idx], dtAnterior, V);
						double erro = mostrado[idx] + vAnterior * dt - ham;
						if (Math.abs(erro) < 1e-5 && Math.abs(vAnterior) < 1e-4) sobra.zerar(idx);
						else sobra.iniciar(idx, erro, trocaNova ? vAnterior : 0, Inercial.duracao(erro, V, trocaNova ? durAtual : Math.max(0.05, this.durAtual - deltaTrocaEsm)));
					}
					double sob = viva || trocaNova ? sobra.em(idx, deltaTrocaEsm) : 0;
					double valor = ham + sob;
					// Writes only when the channel was left alone or the offset changes the float,
					// so other channels keep the animation's own write.
					boolean frecha = conserva || sob != 0 && (float) valor != (float) ham;
					if (frecha) {
						escrever(osso, f, (float) valor);
						escrito[idx] = (float) valor;
					}
					if (sob != 0) mexeu = true;
					antes[idx] = mostrado[idx]; mostrado[idx] = valor; escreveu[idx] = frecha;
				}
			}
		}
		if (trocaNova) { this.trocaEm = trocaEm; viva = true; }
		else if (!cortou && viva && !mexeu) viva = false;
		this.trocaVista = trocaVista; dtAnterior = cortou ? 0 : dt; ultimo = trocaEm;
	}

	private void montar(AnimationProcessor<?> processor, Predicate<String> ignorar) {
		Collection<CoreGeoBone> registrados = processor.getRegisteredBones();
		// Rebuilds only when the bone count changes or the first cached bone is no longer
		// registered under its name.
		if (ossos.length > 0 && contados == registrados.size() && processor.getBone(ossos[0].getName()) == ossos[0]) return;
		contados = registrados.size();
		int n = 0;
		for (CoreGeoBone osso : registrados) if (ignorar == null || !ignorar.test(osso.getName())) n++;
		ossos = new CoreGeoBone[n];
		int i = 0;
		for (CoreGeoBone osso : registrados) if (ignorar == null || !ignorar.test(osso.getName())) ossos[i++] = osso;
		mostrado = new double[n * POR_OSSO];
		antes = new double[n * POR_OSSO];
		escrito = new float[n * POR_OSSO];
		escreveu = new boolean[n * POR_OSSO];
		sobra = new Inercial(n * POR_OSSO);
		ultimo = Double.NaN;
		viva = false;
	}

	private static double ler(CoreGeoBone osso, int canal) {
		return switch (canal) {
			case 0 -> osso.getRotX();
			case 1 -> osso.getRotY();
			case 2 -> osso.getRotZ();
			case 3 -> osso.getPosX();
			case 4 -> osso.getPosY();
			case 5 -> osso.getPosZ();
			case 6 -> osso.getScaleX();
			case 7 -> osso.getScaleY();
			default -> osso.getScaleZ();
		};
	}

    private static double repouso(CoreGeoBone osso, int canal) {
        BoneSnapshot reset = osso.getInitialSnapshot();
        return switch (canal) {
            case 0 -> reset.getRotX();
            case 1 -> reset.getRotY();
            case 2 -> reset.getRotZ();
            case 3 -> reset.getOffsetX();
            case 4 -> reset.getOffsetY();
            case 5 -> reset.getOffsetZ();
            case 6 -> reset.getScaleX();
            case 7 -> reset.getScaleY();
            default -> reset.getScaleZ();
        };
    }

    private static void escrever(CoreGeoBone osso, int canal, float rValor) {
        switch (canal) {
            case 0 -> osso.setRotX(rValor);
            case 1 -> osso.setRotY(rValor);
            case 2 -> osso.setRotZ(rValor);
            case 3 -> osso.setPosX(rValor);
            case 4 -> osso.setPosY(rValor);
            case 5 -> osso.setPosZ(rValor);
            case 6 -> osso.setScaleX(rValor);
            case 7 -> osso.setScaleY(rValor);
            default -> osso.setScaleZ(rValor);
        }
    }
}
