/*
 * Exercises the super dash rules in SuperDashRegras without a server, stepping one dash state tick
 * by tick against a stub world. novo builds the starting state from the step values for 5 and 1.0,
 * with the eye at x 0 and the arc ending at x 30. correr feeds passo up to 120 inputs and collects
 * each event as type:text until the phase becomes FIM. The three cases change the world's livre
 * and resolver answers to reach contact, a wall stop and a perfect answer.
 */
package com.dragonminez.champions.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.combat.superdash.SuperDashRegras;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The super dash v2 rules: a chase that reaches the target hits; a wall brakes and exposes. */
class SuperDashRegrasTest {

	/**
	 * Stops at tick 120 or when the phase reads FIM, so the last event collected belongs to the
	 * step that ended the dash.
	 */
	private static List<String> correr(SuperDashRegras.Config c, SuperDashRegras.Estado e, SuperDashRegras.Mundo mundo) {
		List<String> tipos = new ArrayList<>();
		for (int t = 1; t <= 120 && !"FIM".equals(e.fase); t++) {
			SuperDashRegras.Entrada in = new SuperDashRegras.Entrada();
			in.agora = t;
			in.alvoValido = true;
			// The target's eye moves 0.2 along x each tick, matching the velocity below; at tick
			// 10 it sits at x 32.
			in.alvoOlho = new double[]{30.0 + 0.2 * t, 65.0, 0.0};
			in.alvoVel = new double[]{0.2, 0.0, 0.0};
			// Ki and stamina of 1000, a maximum of 100 and a delivery cap of 0.6 stay the same
			// every tick, so only the target's position changes between inputs.
			in.ki = 1000.0;
			in.stamina = 1000.0;
			in.staminaMax = 100.0;
			in.maxEntrega = 0.6;
			for (SuperDashRegras.Evento ev : SuperDashRegras.passo(c, e, in, mundo).eventos) tipos.add(ev.tipo + ":" + ev.texto);
		}
		return tipos;
	}

	private static SuperDashRegras.Estado novo(SuperDashRegras.Config c) {
		// The two step values from degraus become s1 and s2 of the starting parameters.
		SuperDashRegras.Degraus d = SuperDashRegras.degraus(c, 5, 1.0);
		SuperDashRegras.Params p = new SuperDashRegras.Params();
		p.s1 = d.s1();
		p.s2 = d.s2();
		p.olho = new double[]{0.0, 65.0, 0.0};
		p.arcoFim = new double[]{30.0, 65.0, 0.0};
		return SuperDashRegras.estadoNovo(c, p);
	}

	@Test
	void anOpenChaseEndsInContact() {
		SuperDashRegras.Config c = new SuperDashRegras.Config();
		SuperDashRegras.Estado e = novo(c);
		List<String> tipos = correr(c, e, new SuperDashRegras.Mundo() {
			@Override public boolean livre(double[] olho, double[] delta) { return true; }
			@Override public String resolver() { return "NADA"; }
		});
		// The event list is passed as the message, so a failure shows the whole event trail.
		assertTrue(tipos.contains("IGNICAO:chao"), tipos.toString());
		assertTrue(tipos.contains("CONTATO:ombro"), tipos.toString());
		assertEquals("FIM:contato", tipos.get(tipos.size() - 1));
	}

	@Test
	void aWallBrakesAndExposesTheAttacker() {
		SuperDashRegras.Config c = new SuperDashRegras.Config();
		SuperDashRegras.Estado e = novo(c);
		List<String> tipos = correr(c, e, new SuperDashRegras.Mundo() {
			// Any move whose end would reach x 10 or beyond is blocked, which puts the wall
			// between the start at 0 and the target past 30.
			@Override public boolean livre(double[] olho, double[] delta) { return olho[0] + delta[0] < 10.0; }
			@Override public String resolver() { return "NADA"; }
		});
		assertTrue(tipos.contains("FREIO:parede"), tipos.toString());
		assertTrue(tipos.contains("EXPOSTO:parede"), tipos.toString());
		assertEquals("FIM:parede", tipos.get(tipos.size() - 1));
		// The attacker's eye in the final state stayed short of the wall.
		assertTrue(e.olho[0] < 10.0);
	}

	@Test
	void aPerfectAnswerBrakesWithoutContact() {
		SuperDashRegras.Config c = new SuperDashRegras.Config();
		SuperDashRegras.Estado e = novo(c);
		List<String> tipos = correr(c, e, new SuperDashRegras.Mundo() {
			@Override public boolean livre(double[] olho, double[] delta) { return true; }
			// Every resolution answers PERFEITO, so the dash must finish without any CONTATO
			// event.
			@Override public String resolver() { return "PERFEITO"; }
		});
		assertTrue(tipos.stream().noneMatch(t -> t.startsWith("CONTATO")), tipos.toString());
		assertEquals("FIM:perfeito", tipos.get(tipos.size() - 1));
	}
}
