package com.dragonminez.champions.colheita;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dragonminez.champions.colheita.amanhecer.AmCorridaCalc;

import org.junit.jupiter.api.Test;

/** The race report the client sends reads back on the server and is accepted or refused by its rules. */
class AmCorridaCalcTest {

    @Test
    void relatorioVoltaEConfere() {
        AmCorridaCalc.Carga c = new AmCorridaCalc.Carga();
        c.aperto(1.0, true);
        c.aperto(1.5, false);
        String txt = AmCorridaCalc.relatorio("corrida", c, 3);
        AmCorridaCalc.Relatorio r = AmCorridaCalc.lerRelatorio(txt);
        assertNotNull(r);
        assertEquals("corrida", r.id());
        assertEquals(2, r.acertos());
        assertEquals(1, r.perfeitos());
        assertEquals(3, r.notas());
        assertNull(AmCorridaCalc.lerRelatorio("corrida|5|6|9|0"), "more perfect hits than hits");

        // First report, then a later one of the same run, then a stale stamp and a restart.
        assertEquals(AmCorridaCalc.Veredito.ACEITO, AmCorridaCalc.conferir(null, r, 1000, 1100, 2500, 450));
        AmCorridaCalc.Anterior a = new AmCorridaCalc.Anterior("corrida", 2, 1, 3, 1000, 1100);
        AmCorridaCalc.Relatorio depois = new AmCorridaCalc.Relatorio("corrida", 4, 2, 5, 3);
        assertEquals(AmCorridaCalc.Veredito.ACEITO, AmCorridaCalc.conferir(a, depois, 1700, 1750, 2500, 450));
        assertEquals(AmCorridaCalc.Veredito.VELHO, AmCorridaCalc.conferir(a, depois, 900, 1750, 2500, 450));
        assertEquals(AmCorridaCalc.Veredito.CEDO, AmCorridaCalc.conferir(a, depois, 1200, 1300, 2500, 450));
        assertEquals(AmCorridaCalc.Veredito.RECOMECO, AmCorridaCalc.conferir(a,
                new AmCorridaCalc.Relatorio("choque", 1, 0, 1, 1), 1700, 1750, 2500, 450));
        assertEquals(AmCorridaCalc.Veredito.ATRASADO, AmCorridaCalc.conferir(a, depois, 1700, 9000, 2500, 450));
    }

    @Test
    void julgaANotaMaisPertoDoLaco() {
        double[] notas = {0.0, 1.0};
        AmCorridaCalc.Janela j = new AmCorridaCalc.Janela(0.06, 0.13, 1.0);
        // Second lap of a 2 s loop: the note at 3.0 is 0.03 s early of the press.
        AmCorridaCalc.JulgamentoLaco r = AmCorridaCalc.julgarLaco(notas, 2.0, 3.03, 0.0, 0.0, k -> false, j);
        assertNotNull(r);
        assertEquals(3000L, r.chave());
        assertEquals(0.03, r.delta(), 1e-9);
        assertEquals(true, r.perfeito());
        assertNull(AmCorridaCalc.julgarLaco(notas, 2.0, 3.5, 0.0, 0.0, k -> false, j));
        assertNull(AmCorridaCalc.julgarLaco(notas, 2.0, 3.03, 0.0, 0.0, k -> k == 3000L, j));
        assertEquals(2, AmCorridaCalc.contarNotas(notas, 2.0, 0.5, 2.5));
    }
}
