/*
 * Registers this class's GameTests on the mod event bus under the dragonminez_amanhecer namespace.
 * The one test, v4BolhaEstado, hands estado to the scene runner. estado forces an amanhecer,
 * checks the default v4.bolha fields in the state JSON, and then edits the shared AmV4Bolha config
 * and a system property, checking that each change reaches the state and the status lines. copia
 * and restaurar snapshot that config through the BOOLS and NUMS key lists, and the final restore
 * keeps later tests on the original settings.
 */
package com.dragonminez.champions.colheita.servidor;

import com.dragonminez.champions.colheita.amanhecer.v4.AmV4Bolha;
import com.dragonminez.champions.colheita.amanhecer.v4.AmV4BolhaConfig;
import com.dragonminez.champions.colheita.amanhecer.v4.AmV4Servidor;
import com.google.gson.JsonObject;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * GameTests da peça {@code bolha} do v4.
 */
@GameTestHolder(AmV4BolhaGameTests.NS)
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class AmV4BolhaGameTests {

    static final String NS = "dragonminez_amanhecer";

    private AmV4BolhaGameTests() {}

    @SubscribeEvent
    public static void registrar(RegisterGameTestsEvent e) {
        e.register(AmV4BolhaGameTests.class);
    }

    static void estado(AmanhecerGameTests.Cena c) {
        GameTestHelper h = c.h;
        AmV4GameTests.preparar(c);
        AmV4BolhaConfig k = AmV4Bolha.cfg();
        // The snapshot is taken before any edit and restored in finally, even when an assertion
        // throws.
        AmV4BolhaConfig antes = copia(k);
        try {
            // forcar returns an empty string on success. Any other string fails the test with that
            // string as the message.
            String r = AmanhecerServico.forcar(c.s, "amanhecer");
            h.m_246336_(r.isEmpty(), r);
            c.por(1.0);

            JsonObject v4 = AmanhecerServico.estadoJson(c.s, c.d(), c.ms).getAsJsonObject("v4");
            h.m_246336_(v4 != null && v4.has("bolha") && v4.getAsJsonObject("pecas").get("bolha").getAsBoolean(),
                    "o ESTADO sem v4.bolha / v4.pecas.bolha");
            JsonObject b = v4.getAsJsonObject("bolha");
            // All eleven keys must be present before any value is read.
            for (String f : new String[] {"res", "simp", "velas", "ecl", "dens", "gu", "guLim", "halo", "exp", "simpMs", "resp"})
                h.m_246336_(b.has(f), "falta v4.bolha." + f);
            // Expected defaults: dens 1.0 and exp 1.75 within 1e-9, res false, velas true.
            h.m_246336_(Math.abs(b.get("dens").getAsDouble() - 1.0) < 1e-9
                            && Math.abs(b.get("exp").getAsDouble() - 1.75) < 1e-9
                            && !b.get("res").getAsBoolean() && b.get("velas").getAsBoolean(),
                    "os padrões: " + b);

            // As chaves mudadas aparecem no estado, já dentro dos limites.
            k.ativo = false;
            // The state must carry clamped values: densidade 7.0 comes back as dens 1.5, and
            // guardaLimiar 0.1 as guLim 0.5.
            k.num("densidade", 7.0);
            k.num("guardaLimiar", 0.1);
            k.bool("reserva", true);
            v4 = AmanhecerServico.estadoJson(c.s, c.d(), c.ms).getAsJsonObject("v4");
            h.m_246336_(!v4.getAsJsonObject("pecas").get("bolha").getAsBoolean(),
                    "a peça desligada ainda vai ligada");
            b = v4.getAsJsonObject("bolha");
            h.m_246336_(Math.abs(b.get("dens").getAsDouble() - 1.5) < 1e-9
                            && Math.abs(b.get("guLim").getAsDouble() - 0.5) < 1e-9
                            && b.get("res").getAsBoolean(),
                    "as chaves novas não chegaram (ou sem os limites): " + b);

            // With ativo false, the status line starts with "bolha off", and AmV4Servidor.status
            // must include it.
            h.m_246336_(AmV4Bolha.status().startsWith("bolha off"), "o status: " + AmV4Bolha.status());
            h.m_246336_(AmV4Servidor.status().contains("bolha off"), "a linha não está no /amanheceradm status");

            // A propriedade de sistema desliga a peça mesmo com a chave ligada.
            k.ativo = true;
            // The property turns pecas.bolha off even though ativo is true again.
            System.setProperty("dragonminez.champions.amanhecer.v4.bolha", "false");
            try {
                v4 = AmanhecerServico.estadoJson(c.s, c.d(), c.ms).getAsJsonObject("v4");
                h.m_246336_(!v4.getAsJsonObject("pecas").get("bolha").getAsBoolean(),
                        "o -D…v4.bolha=false não desligou a peça");
            } finally {
                // The property is cleared in its own finally, so it can't leak into later checks
                // or tests. The next check expects the piece back on.
                System.clearProperty("dragonminez.champions.amanhecer.v4.bolha");
            }
            v4 = AmanhecerServico.estadoJson(c.s, c.d(), c.ms).getAsJsonObject("v4");
            h.m_246336_(v4.getAsJsonObject("pecas").get("bolha").getAsBoolean(), "a peça não voltou");
        } finally {
            restaurar(k, antes);
        }
    }

    static AmV4BolhaConfig copia(AmV4BolhaConfig k) {
        AmV4BolhaConfig o = new AmV4BolhaConfig();
        // Only keys listed in BOOLS and NUMS are copied, and n[0] is the key name of each NUMS
        // entry.
        for (String b : AmV4BolhaConfig.BOOLS) o.bool(b, k.bool(b));
        for (String[] n : AmV4BolhaConfig.NUMS) o.num(n[0], k.num(n[0]));
        return o;
    }

    static void restaurar(AmV4BolhaConfig k, AmV4BolhaConfig o) {
        for (String b : AmV4BolhaConfig.BOOLS) k.bool(b, o.bool(b));
        for (String[] n : AmV4BolhaConfig.NUMS) k.num(n[0], o.num(n[0]));
    }

    @GameTest(templateNamespace = NS, template = "empty", batch = "v4_bolha_estado", timeoutTicks = 300)
    public static void v4BolhaEstado(GameTestHelper h) {
        AmanhecerGameTests.rodar(h, 2, true, AmV4BolhaGameTests::estado);
    }
}
