/*
 * Game tests for what the v4 Sombras do when the 50% overlay fires, and for the Sombras visual
 * keys in the state JSON. show builds a small script in JSON and parses it with AmShow.ler, and
 * preparar installs it and resets the static counters and config switches. Each test runs inside
 * AmanhecerGameTests.rodar, drops the guardian below half health with dispararOs50, then reads the
 * "sobrepostos" and "v4" objects of AmanhecerServico.estadoJson. Config and counters are static
 * and shared, so preparar must run before the fight and restaurar runs in a finally block.
 */
package com.dragonminez.champions.colheita.servidor;

import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.dragonminez.champions.colheita.amanhecer.v4.AmV4Dados;
import com.dragonminez.champions.colheita.amanhecer.v4.AmV4Servidor;
import com.dragonminez.champions.colheita.amanhecer.v4.AmV4Sombras;
import com.dragonminez.champions.colheita.amanhecer.v4.AmV4SombrasComandos;
import com.dragonminez.champions.colheita.amanhecer.v4.AmV4SombrasReserva;
import com.dragonminez.champions.colheita.amanhecer.v4.AmV4SombrasVisual;
import com.google.gson.JsonObject;

import java.io.StringReader;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * GameTests da reserva v3 das Sombras da v4 e das chaves visuais no ESTADO.
 */
@GameTestHolder("dragonminez_amanhecer")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class AmV4SombrasGameTests {
    static final String NS = "dragonminez_amanhecer";
    static final double C = 1.7142857142857142;

    private AmV4SombrasGameTests() {}

    @SubscribeEvent
    public static void registrar(RegisterGameTestsEvent e) {
        e.register(AmV4SombrasGameTests.class);
    }

    /** Roteiro mini com os guardi\u00f5es, as cenas e os sobrepostos da run (o 50% v3 s\u00f3 se pedido). */
    static AmShow show(boolean comV3) {
        // The root object carries id, versao 4 and hash, then a "blocos" object with one entry per
        // block name.
        JsonObject raiz = new JsonObject();
        raiz.addProperty("id", "amanhecer_teste_v4_sombras");
        raiz.addProperty("versao", 4);
        raiz.addProperty("hash", "teste_sombras_qi");
        JsonObject bs = new JsonObject();
        // Scene blocks ("cena") get a positive third number and -1 as the fourth, while game
        // blocks ("jogo") get -1 and a positive fourth.
        AmanhecerGameTests.bloco(bs, "abertura", "cena", 160, -1, 60);
        AmanhecerGameTests.bloco(bs, "guardiao1", "jogo", -1, 240, 0);
        AmanhecerGameTests.bloco(bs, "batida1", "cena", 34, -1, 0);
        AmanhecerGameTests.bloco(bs, "guardiao2", "jogo", -1, 240, 0);
        AmanhecerGameTests.bloco(bs, "furia", "cena", 128, -1, 0);
        AmanhecerGameTests.bloco(bs, "aurora", "jogo", -1, 420, 0);
        AmanhecerGameTests.bloco(bs, "amanhecer", "cena", 118, -1, 0);
        AmanhecerGameTests.bloco(bs, "viagem", "cena", 120, -1, 0);
        AmanhecerGameTests.bloco(bs, "geada", "cena", 52, -1, 0);
        // Seven overlay blocks share the same value 8; luta1_50 and aurora_25 get their own values
        // below.
        for (String o : new String[] {"luta1_75", "luta1_25", "luta2_75", "luta2_50", "luta2_25", "corrente3",
            "aurora_75"}) AmanhecerGameTests.bloco(bs, o, "sobreposto", 8, -1, 0);
        // luta1_50 is the overlay that dispararOs50 waits for in every test.
        AmanhecerGameTests.bloco(bs, "luta1_50", "sobreposto", 20.57142857142857, -1, 0);
        AmanhecerGameTests.bloco(bs, "aurora_25", "sobreposto", 15.428571428571427, -1, 0);
        // The v3 fallback block exists only when comV3 is true, and v4SombrasReservaSemV3 relies
        // on its absence.
        if (comV3) AmanhecerGameTests.bloco(bs, "luta1_50_v3", "sobreposto", 7, -1, 0);
        raiz.add("blocos", bs);
        // The script goes through the normal parser as text, so it is read exactly like a script
        // loaded from a file.
        return AmShow.ler(new StringReader(raiz.toString()), false);
    }

    static void preparar(AmanhecerGameTests.Cena c, boolean comV3) {
        // Base v4 setup runs first, then this script replaces whatever show it installed.
        AmV4GameTests.preparar(c);
        AmShow.usar(show(comV3));
        // Both counters are static, so zeroing them here keeps the later "> 0" checks tied to the
        // current test.
        AmV4SombrasReserva.trocas = 0L;
        AmV4SombrasReserva.semV3 = 0L;
        AmanhecerConfig.get().acoesSobrepostos.put("luta1_75", "");
        // Each test starts with v4 and Sombras on, and tests that need them off switch them off
        // after preparar.
        AmanhecerConfig.get().v4.ativo = true;
        AmanhecerConfig.get().v4.sombras.ativo = true;
    }

    /**
     * Puts back every switch and visual key the tests change, because the config is static and
     * later tests would otherwise inherit a disabled state.
     */
    static void restaurar() {
        AmanhecerConfig.get().v4.ativo = true;
        AmanhecerConfig.get().v4.sombras.ativo = true;
        AmV4SombrasVisual v = AmV4SombrasReserva.visualCfg();
        v.palco = true;
        v.reflexo = true;
        v.reflexoEscala = 0.25;
    }

    /**
     * Reads the state at the service's current time and keeps only "sobrepostos", whose values the
     * tests compare as epochs with getAsLong.
     */
    static JsonObject so(AmanhecerGameTests.Cena c) {
        JsonObject o = AmanhecerServico.estadoJson(c.s, c.d(), AmanhecerServico.agora());
        return o.getAsJsonObject("sobrepostos");
    }

    /** Leva a vida abaixo dos 50% e anda at\u00e9 o sobreposto 50 disparar. Devolve a \u00e9poca do disparo. */
    static long dispararOs50(AmanhecerGameTests.Cena c, ColheitaChefes.Luta l) {
        AmanhecerDados d = c.d();
        // 0.49 is just below the 50% threshold that fires luta1_50.
        AmanhecerGameTests.vida(l, 0.49);
        long dispara = c.ms;
        // espera o disparo por at\u00e9 6 s
        while (!d.sobrepostos.containsKey("luta1_50") && c.ms < dispara + 6000L) c.tique();
        c.h.m_246336_(d.sobrepostos.containsKey("luta1_50"), "os 50% n\u00e3o dispararam");
        // The stored epoch is unboxed to long, so a missing key would throw NullPointerException
        // here.
        return d.sobrepostos.get("luta1_50");
    }

    /**
     * Com as Sombras desligadas, os 50% caem no v3 na hora: o tranco sai, o ESTADO leva o v3
     * e o guardi\u00e3o n\u00e3o congela, nem ao religar depois do tranco.
     */
    @GameTest(templateNamespace = NS, template = "empty", batch = "v4_sombras_reserva",
        timeoutTicks = 400)
    public static void v4SombrasReservaDesligada(GameTestHelper h) {
        AmanhecerGameTests.rodar(h, 4, true, c -> {
            try {
                preparar(c, true);
                // Turning the Sombras off before the fight makes the 50% fall back to v3 as soon
                // as it fires.
                AmV4SombrasComandos.ativo(false);

                ColheitaChefes.Luta l = AmCombateGameTests.luta(c, "guardiao1");
                AmCombateGameTests.juntar(c, l.arena, 5.0);
                long ep = dispararOs50(c, l);

                // The epoch must be at most 300 ms in the past: ep 10000 with c.ms 10200 passes,
                // ep 9600 with c.ms 10000 fails.
                h.m_246336_(ep <= c.ms && c.ms - ep <= 300L,
                    "desligada, os 50% n\u00e3o dispararam agora: " + (ep - c.ms));
                // An entry of type "anel" in GOLPES is the server-side v3 shove.
                h.m_246336_(AmanhecerServico.GOLPES.stream().anyMatch(g -> "anel".equals(g.tipo())),
                    "desligada, o tranco da v3 n\u00e3o saiu");
                // o ESTADO anuncia o v3 e n\u00e3o a viagem longa
                JsonObject s = so(c);
                h.m_246336_(!s.has("luta1_50"),
                    "desligada, o ESTADO ainda leva a viagem longa: " + s);
                h.m_246336_(s.has("luta1_50_v3")
                        && s.get("luta1_50_v3").getAsLong() == ep,
                    "desligada, o ESTADO n\u00e3o leva o v3 na \u00e9poca do disparo: " + s);
                // The internal map still holds luta1_50 as the "already fired" mark, even though
                // the state JSON reports only luta1_50_v3.
                h.m_246336_(c.d().sobrepostos.containsKey("luta1_50"),
                    "a marca do F (j\u00e1 disparou) sumiu");
                h.m_246336_(AmV4SombrasReserva.trocas > 0L, "a troca n\u00e3o foi contada");

                // Advances c.por(1.0) before checking that the guardian is not frozen and the
                // extension is zero.
                c.por(1.0);
                h.m_246336_(!AmV4Sombras.congelado(l.id) && AmV4Sombras.extensaoMs() == 0L,
                    "desligada, o guardi\u00e3o congelou");

                // religar depois do tranco n\u00e3o devolve a viagem
                AmV4SombrasComandos.ativo(true);
                c.por(1.0);
                JsonObject s2 = so(c);
                h.m_246336_(!s2.has("luta1_50") && s2.has("luta1_50_v3"),
                    "religada depois do tranco, o ESTADO virou a viagem: " + s2);
                h.m_246336_(!AmV4Sombras.congelado(l.id),
                    "religada depois do tranco, o guardi\u00e3o congelou");
            } finally {
                restaurar();
            }
        });
    }

    /** Sem a v4, o ESTADO n\u00e3o leva o campo v4 e os 50% saem como v3. */
    @GameTest(templateNamespace = NS, template = "empty", batch = "v4_sombras_reserva_v4",
        timeoutTicks = 400)
    public static void v4SombrasReservaV4Desligada(GameTestHelper h) {
        AmanhecerGameTests.rodar(h, 4, true, c -> {
            try {
                preparar(c, true);
                // The switch is turned off after preparar because preparar turns it on; it is set
                // back at the end and again by restaurar.
                AmanhecerConfig.get().v4.ativo = false;

                ColheitaChefes.Luta l = AmCombateGameTests.luta(c, "guardiao1");
                AmCombateGameTests.juntar(c, l.arena, 5.0);
                long ep = dispararOs50(c, l);

                JsonObject e = AmanhecerServico.estadoJson(c.s, c.d(), AmanhecerServico.agora());
                JsonObject s = e.getAsJsonObject("sobrepostos");
                // With v4 off, the whole "v4" key is missing from the state, not just emptied.
                h.m_246336_(!e.has("v4"), "com a v4 desligada o ESTADO ainda leva o campo v4");
                h.m_246336_(!s.has("luta1_50") && s.has("luta1_50_v3")
                        && s.get("luta1_50_v3").getAsLong() == ep,
                    "com a v4 desligada o ESTADO n\u00e3o leva o v3: " + s);
                AmanhecerConfig.get().v4.ativo = true;
            } finally {
                restaurar();
            }
        });
    }

    /**
     * Ligada, a viagem vai ao ESTADO na \u00e9poca c0 e o guardi\u00e3o congela; desligar no meio
     * troca para o v3 na mesma \u00e9poca e descongela, e religar volta \u00e0 viagem.
     */
    @GameTest(templateNamespace = NS, template = "empty", batch = "v4_sombras_reserva_meio",
        timeoutTicks = 500)
    public static void v4SombrasReservaNoMeio(GameTestHelper h) {
        AmanhecerGameTests.rodar(h, 4, true, c -> {
            try {
                preparar(c, true);

                ColheitaChefes.Luta l = AmCombateGameTests.luta(c, "guardiao1");
                AmCombateGameTests.juntar(c, l.arena, 5.0);
                long c0 = dispararOs50(c, l);

                // The epoch stored at the trigger must equal sombrasC0 in the v4 data of this
                // session.
                AmV4Dados v = AmV4Dados.de(c.s);
                h.m_246336_(v.sombrasC0 == c0,
                    "a \u00e9poca do F n\u00e3o \u00e9 o c0 agendado: " + c0 + " \u00d7 " + v.sombrasC0);

                JsonObject s = so(c);
                h.m_246336_(s.has("luta1_50") && s.get("luta1_50").getAsLong() == c0
                        && !s.has("luta1_50_v3"),
                    "ligada, o ESTADO n\u00e3o leva a viagem: " + s);

                while (c.ms < c0 + 3000L) c.tique();
                h.m_246336_(AmV4Sombras.congelado(l.id),
                    "ligada, o guardi\u00e3o n\u00e3o congelou no c0");

                // desliga no meio: o ESTADO vira o v3 na mesma \u00e9poca
                AmV4SombrasComandos.ativo(false);
                c.por(0.6);
                JsonObject s2 = so(c);
                h.m_246336_(!s2.has("luta1_50") && s2.has("luta1_50_v3")
                        && s2.get("luta1_50_v3").getAsLong() == c0,
                    "desligada no meio, o ESTADO n\u00e3o virou o v3: " + s2);
                h.m_246336_(!AmV4Sombras.congelado(l.id),
                    "desligada no meio, o guardi\u00e3o continuou congelado");

                // e liga de volta: a viagem retorna ao ESTADO
                AmV4SombrasComandos.ativo(true);
                c.por(0.6);
                JsonObject s3 = so(c);
                h.m_246336_(s3.has("luta1_50") && !s3.has("luta1_50_v3"),
                    "religada, a viagem n\u00e3o voltou ao ESTADO: " + s3);
                h.m_246336_(AmV4Sombras.congelado(l.id),
                    "religada, o guardi\u00e3o n\u00e3o congelou de novo");
            } finally {
                restaurar();
            }
        });
    }

    /**
     * Sem o bloco v3 no roteiro, desligada, nenhum sobreposto da viagem vai ao ESTADO, o caso
     * \u00e9 contado e o tranco do servidor sai.
     */
    @GameTest(templateNamespace = NS, template = "empty", batch = "v4_sombras_reserva_semv3",
        timeoutTicks = 400)
    public static void v4SombrasReservaSemV3(GameTestHelper h) {
        AmanhecerGameTests.rodar(h, 4, true, c -> {
            try {
                // false leaves luta1_50_v3 out of the script, so the fallback has no block to
                // point at.
                preparar(c, false);
                AmV4SombrasComandos.ativo(false);

                ColheitaChefes.Luta l = AmCombateGameTests.luta(c, "guardiao1");
                AmCombateGameTests.juntar(c, l.arena, 5.0);
                // The epoch is not needed here, because only the absence of both keys is checked.
                dispararOs50(c, l);

                JsonObject s = so(c);
                h.m_246336_(!s.has("luta1_50") && !s.has("luta1_50_v3"),
                    "sem o v3, o ESTADO ainda leva um sobreposto da viagem: " + s);
                // semV3 counts fallbacks that found no v3 block; preparar zeroed it.
                h.m_246336_(AmV4SombrasReserva.semV3 > 0L,
                    "o caso sem o v3 n\u00e3o foi contado");
                h.m_246336_(AmanhecerServico.GOLPES.stream().anyMatch(g -> "anel".equals(g.tipo())),
                    "sem o v3, o tranco do servidor n\u00e3o saiu");
            } finally {
                restaurar();
            }
        });
    }

    /** As chaves do cliente entram no ESTADO e a linha das Sombras sai no status. */
    @GameTest(templateNamespace = NS, template = "empty", batch = "v4_sombras_visual",
        timeoutTicks = 200)
    public static void v4SombrasVisualEstado(GameTestHelper h) {
        AmanhecerGameTests.rodar(h, 2, true, c -> {
            try {
                preparar(c, true);
                // Advances c.por(0.5) before reading the state.
                c.por(0.5);

                AmV4SombrasVisual cfg = AmV4SombrasReserva.visualCfg();
                // Setting the fields directly must show up under v4.sombrasVisual as palco,
                // reflexo and refEsc.
                cfg.reflexo = true; cfg.reflexoEscala = 0.25; cfg.palco = true;
                JsonObject v = AmanhecerServico.estadoJson(c.s, c.d(), AmanhecerServico.agora())
                    .getAsJsonObject("v4").getAsJsonObject("sombrasVisual");
                h.m_246336_(v != null && v.get("palco").getAsBoolean()
                        && v.get("reflexo").getAsBoolean()
                        && Math.abs(v.get("refEsc").getAsDouble() - 0.25) < 1e-9,
                    "as chaves do cliente n\u00e3o est\u00e3o no ESTADO: " + v);
                // o teto nasce desligado no ESTADO
                h.m_246336_(v.has("teto") && !v.get("teto").getAsBoolean(),
                    "o teto de part\u00edculas n\u00e3o nasce desligado no ESTADO: " + v);

                // a escala acima do teto chega ao ESTADO limitada a 0.5
                cfg.bool("reflexo", false); cfg.num("reflexoEscala", 9.0); cfg.bool("palco", false);
                JsonObject v2 = AmanhecerServico.estadoJson(c.s, c.d(), AmanhecerServico.agora())
                    .getAsJsonObject("v4").getAsJsonObject("sombrasVisual");
                h.m_246336_(!v2.get("reflexo").getAsBoolean() && !v2.get("palco").getAsBoolean()
                        && Math.abs(v2.get("refEsc").getAsDouble() - 0.5) < 1e-9,
                    "a mudan\u00e7a das chaves n\u00e3o chegou ao ESTADO (com o teto): " + v2);

                // preparar turned the Sombras on, so the status line must read "sombras on"
                // together with "reserva v3".
                String st = AmV4Servidor.status();
                h.m_246336_(st.contains("sombras on") && st.contains("reserva v3"),
                    "a linha das Sombras n\u00e3o est\u00e1 no status: " + st);
                // Puts back the values changed above before the finally block's restaurar repeats
                // them.
                cfg.bool("reflexo", true); cfg.num("reflexoEscala", 0.25); cfg.bool("palco", true);
            } finally {
                restaurar();
            }
        });
    }
}
