/*
 * Unit-tests the pure meter rules of VitrineBRegras without a server. Each test builds its
 * settings from a JSON snippet and then checks the values one rule returns. The rules covered are
 * the pressure step, the one-time voice impulses, Goku's start, the gift's phase, cap and
 * cooldown, and the relief factor over time in a phase.
 */
package com.dragonminez.champions.vitrines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.vitrines.logica.VitrineBRegras;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The V7 meter rules the server bridge (VitrinesPonteB) applies to the Beerus fight. */
class VitrineBRegrasTest {

    /**
     * Wraps the snippet as mecanicas.esfera inside an extras object, because that is where
     * blocoEsfera looks before Esfera.ler parses it.
     */
    private static VitrineBRegras.Esfera esfera(String json) {
        JsonObject extras = JsonParser.parseString("{\"mecanicas\":{\"esfera\":" + json + "}}").getAsJsonObject();
        return VitrineBRegras.Esfera.ler(VitrineBRegras.blocoEsfera(extras));
    }

    @Test
    void pressureTakesFromTheMeterAndGokuGives() {
        VitrineBRegras.Esfera e = esfera("{\"pressaoPorS\":0.01,\"golpes\":{\"hakai\":2},\"gokuGanhoPorS\":0.05}");
        // A pressure of 0.01 with 1000 passed as the elapsed value gives a step of -0.01.
        assertEquals(-0.01, VitrineBRegras.passo(e, 0, "", 1000, false, true, true), 1e-12);
        // A warned move listed in golpes multiplies the pressure.
        assertEquals(-0.02, VitrineBRegras.passo(e, 0, "hakai", 1000, false, true, true), 1e-12);
        // With Goku's flag on, his gain of 0.05 is added to the same pressure: -0.01 + 0.05 =
        // 0.04.
        assertEquals(-0.01 + 0.05, VitrineBRegras.passo(e, 1, "", 1000, true, true, true), 1e-12);
        // With both of the last two flags false, nothing moves the meter and the step is 0.
        assertEquals(0.0, VitrineBRegras.passo(e, 0, "", 1000, false, false, false), 1e-12);
    }

    @Test
    void eachVoiceGivesItsImpulseOnce() {
        VitrineBRegras.Esfera e = esfera("{\"vozes\":{\"kaio\":0.1},\"gokuFala\":\"goku\"}");
        // Thresholds are at 0.3 for kaio and 0.5 for goku, and the dadas set records which voices
        // have already fired.
        List<VitrineBRegras.Limiar> l = List.of(new VitrineBRegras.Limiar(0.3, "kaio"),
                new VitrineBRegras.Limiar(0.5, "goku"));
        Set<String> dadas = new HashSet<>();
        // 0.2 is still below kaio's 0.3, so no impulse is given.
        assertEquals(0.0, VitrineBRegras.impulsosDasVozes(0.2, l, e.vozes(), dadas), 1e-12);
        // At 0.35 kaio's threshold is passed, so its 0.1 is returned and kaio is added to dadas.
        assertEquals(0.1, VitrineBRegras.impulsosDasVozes(0.35, l, e.vozes(), dadas), 1e-12);
        // kaio is already in dadas, so the same threshold gives nothing a second time.
        assertEquals(0.0, VitrineBRegras.impulsosDasVozes(0.4, l, e.vozes(), dadas), 1e-12);
        assertFalse(VitrineBRegras.gokuComeca(0.4, l, e.gokuFala(), dadas));
        // Goku starts on the first call at or above 0.5, and later calls return false once he is
        // recorded.
        assertTrue(VitrineBRegras.gokuComeca(0.5, l, e.gokuFala(), dadas));
        assertFalse(VitrineBRegras.gokuComeca(0.6, l, e.gokuFala(), dadas));
    }

    @Test
    void giftRespectsPhaseCapAndCooldown() {
        // The gift is allowed only in phase 1, at most 2 times, with 5 s between gifts.
        VitrineBRegras.Esfera e = esfera("{\"domFases\":[1],\"domMax\":2,\"domRecargaS\":5}");
        assertFalse(VitrineBRegras.domVale(e, 0, 0, Long.MIN_VALUE, 0));
        assertTrue(VitrineBRegras.domVale(e, 1, 0, Long.MIN_VALUE, 0));
        // The last gift was at 0 and now is 4000, which is 4 s and short of the 5 s recharge. At
        // 5000 the gift is allowed again.
        assertFalse(VitrineBRegras.domVale(e, 1, 4_000, 0, 1));
        assertTrue(VitrineBRegras.domVale(e, 1, 5_000, 0, 1));
        // Two gifts already given meet domMax, so even a long wait does not allow a third.
        assertFalse(VitrineBRegras.domVale(e, 1, 60_000, 0, 2));
    }

    @Test
    void reliefLowersPressureWithTimeInPhase() {
        JsonObject bloco = JsonParser.parseString("{\"alivio\":{\"inicioS\":10,\"cheioS\":20,\"minimo\":0.5}}")
                .getAsJsonObject();
        VitrineBRegras.Alivio a = VitrineBRegras.Alivio.ler(bloco);
        // Relief starts at 10 s and is full at 20 s, falling to 0.5. At 5 s it has not begun, so
        // the factor is 1.0. At 15 s it is halfway, so 1 - 0.5 × 0.5 = 0.75. At 40 s it stays at
        // the floor of 0.5.
        assertEquals(1.0, a.fator(5), 1e-12);
        assertEquals(0.75, a.fator(15), 1e-12);
        assertEquals(0.5, a.fator(40), 1e-12);
    }
}
