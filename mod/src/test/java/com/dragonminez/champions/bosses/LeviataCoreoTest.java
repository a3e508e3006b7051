/*
 * Pins LeviataCoreo's timing and pose rules with plain calls and no server. It covers the end time
 * from fimBote, the hidden arrival before a program starts, the dive that comes up at LESTE, and
 * the quebra value during the joint strike. It also checks that a new program starts from the last
 * evaluated pose. Each test builds a fresh LeviataCoreo and one reused Saida, calls definir to set
 * a program, then calls avaliar at chosen times and reads the Saida fields.
 */
package com.dragonminez.champions.bosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.bosses.leviata.LeviataCoreo;

import org.junit.jupiter.api.Test;

/** The Leviatã choreography timings the server fight rests on. */
class LeviataCoreoTest {

    /**
     * CENTRO is passed as the x, y, z triple of definir.
     */
    private static final double[] C = LeviataCoreo.CENTRO;

    @Test
    void boteEndsAfterAdvanceHoldAndReturn() {
        // Worked sums: fimBote(1.5, 2.0) is 1.5 + 0.7 + 1.0 + 1.2 = 4.4, and fimBote(1.0, 0.5) is
        // 1.0 + 0.7 + 1.2 = 2.9.
        assertEquals(1.5 + 0.7 + 1.0 + 1.2, LeviataCoreo.fimBote(1.5, 2.0), 1e-9);
        // A hold of a second or less adds nothing past the advance.
        assertEquals(1.0 + 0.7 + 1.2, LeviataCoreo.fimBote(1.0, 0.5), 1e-9);
    }

    @Test
    void arrivalWaitsHiddenUntilItStarts() {
        LeviataCoreo c = new LeviataCoreo();
        LeviataCoreo.Saida s = new LeviataCoreo.Saida();
        // The start time of 10,000,000 is far past t = 100, so at 100 the program has not begun:
        // it is hidden and clipe is 1.
        c.definir(1, 13, 0, 0, 10_000_000D, 1, 0, C[0], C[1], C[2], 0);
        c.avaliar(100, s);
        assertTrue(s.oculto);
        assertEquals(1, s.clipe);
        c.definir(2, 13, 0, 0, 100, 1, 0, C[0], C[1], C[2], 0);
        // This program starts at 100, and one second before CHEGADA_S has elapsed it is already
        // visible.
        c.avaliar(100 + LeviataCoreo.CHEGADA_S - 1, s);
        assertFalse(s.oculto);
    }

    @Test
    void diveHidesAndComesUpInTheEast() {
        LeviataCoreo c = new LeviataCoreo();
        LeviataCoreo.Saida s = new LeviataCoreo.Saida();
        c.definir(1, 5, 0, 0, 10, 1, 0, 0, 0, 0, 0);
        // Three seconds into the dive the body is hidden. At MERGULHO_S it is visible again at the
        // LESTE coordinates.
        c.avaliar(10 + 3.0, s);
        assertTrue(s.oculto);
        c.avaliar(10 + LeviataCoreo.MERGULHO_S, s);
        assertFalse(s.oculto);
        assertEquals(LeviataCoreo.LESTE[0], s.x, 1e-9);
        assertEquals(LeviataCoreo.LESTE[1], s.y, 1e-9);
        assertEquals(LeviataCoreo.LESTE[2], s.z, 1e-9);
    }

    @Test
    void jointStrikeBreaksTheBodyWhenTheLanceLands() {
        LeviataCoreo c = new LeviataCoreo();
        LeviataCoreo.Saida s = new LeviataCoreo.Saida();
        c.definir(1, 14, 0, 0, 0, 1, 0, C[0], C[1], C[2], 0.4);
        // At 8.0, quebra is still negative. One second past CONJUNTO_ESTOURO it is exactly 1.0.
        c.avaliar(8.0, s);
        assertTrue(s.quebra < 0);
        c.avaliar(LeviataCoreo.CONJUNTO_ESTOURO + 1.0, s);
        assertEquals(1.0, s.quebra, 1e-9);
    }

    @Test
    void newProgramStartsFromTheLastPose() {
        LeviataCoreo c = new LeviataCoreo();
        LeviataCoreo.Saida s = new LeviataCoreo.Saida();
        c.definir(1, 0, 0, 0, 0, 1, 0, C[0], C[1], C[2], 0);
        c.avaliar(1.0, s);
        double x = s.x, y = s.y, z = s.z;
        // The second definir is called after an avaliar at 1.0. programaAnterior then equals the 0
        // passed as the first definir's second argument.
        c.definir(2, 6, 0, 0, 1.0, 1.0, 2.0, 40, 4, 30, 0.5);
        assertEquals(0, c.programaAnterior());
        // Evaluated at the same time, 1.0, the new program reports the old pose rather than its
        // own 40, 4, 30.
        c.avaliar(1.0, s);
        assertEquals(x, s.x, 1e-9);
        assertEquals(y, s.y, 1e-9);
        assertEquals(z, s.z, 1e-9);
    }
}
