/*
 * Runs GameTests for the v4 participation piece by forcing show stages and advancing a simulated
 * clock. Each scenario runs inside AmanhecerGameTests.rodar, which supplies a Cena holding the
 * helper, the server, the players and the clock c.ms. Time moves with c.por, c.ateT and c.tique,
 * and input is injected straight into AmV4Servidor. The estado and reiNivel scenarios change the
 * shared AmV4Participa.cfg() instance, so they snapshot it with copia and write it back with
 * restaurar in a finally block. solte and reiNivel each run twice, with c.passo set to 50 and to
 * 143.
 */
package com.dragonminez.champions.colheita.servidor;

import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.dragonminez.champions.colheita.amanhecer.v4.AmV4Participa;
import com.dragonminez.champions.colheita.amanhecer.v4.AmV4ParticipaConfig;
import com.dragonminez.champions.colheita.amanhecer.v4.AmV4Servidor;
import com.dragonminez.champions.colheita.rede.AmanhecerC2S;
import com.google.gson.JsonObject;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * GameTests da pe&#231;a participa do v4: o ESTADO e a config, o SOLTE! e as
 * rea&#231;&#245;es do Rei com o n&#237;vel.
 */
@GameTestHolder(AmV4ParticipaGameTests.NS)
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class AmV4ParticipaGameTests {

    static final String NS = "dragonminez_amanhecer";

    private AmV4ParticipaGameTests() {}

    @SubscribeEvent
    public static void registrar(RegisterGameTestsEvent e) { e.register(AmV4ParticipaGameTests.class); }

    /** O ESTADO leva a pe&#231;a participa e acompanha as mudan&#231;as da config. */
    static void estado(AmanhecerGameTests.Cena c) {
        var h = c.h;
        AmV4GameTests.preparar(c);
        // The live config is read through cfg(). Changes made to k below reach the running piece
        // directly, which is why a copy is taken before anything is touched.
        var k = AmV4Participa.cfg();
        var antes = copia(k);
        try {
            // forcar returns an empty string on success. Otherwise it returns an error text, which
            // also serves as the failure message of the check.
            String r = AmanhecerServico.forcar(c.s, "amanhecer");
            h.m_246336_(r.isEmpty(), r);
            c.por(1.0);
            // estadoJson builds the state JSON for the current data and clock. Its v4 object is
            // tested for null in the check before any field of it is used.
            var v4 = AmanhecerServico.estadoJson(c.s, c.d(), c.ms).getAsJsonObject("v4");
            h.m_246336_(v4 != null && v4.has("participa") && v4.getAsJsonObject("pecas")
                            .get("participa").getAsBoolean(), "o ESTADO sem v4.participa / v4.pecas.participa");
            var p = v4.getAsJsonObject("participa");
            // Each listed key must be present under v4.participa. A renamed or dropped key fails
            // here with its name in the message.
            for (String f : new String[]{"solte", "disp", "dVaga", "chama", "chOp", "chTam", "ch1p", "chTeto",
                    "chPalco", "chPalTam", "marca", "pess", "linha", "seg", "chipS",
                    "nivEm", "nivCanto", "reiCala"})
                h.m_246336_(p.has(f), "falta v4.participa." + f);
            // os padr&#245;es
            h.m_246336_(Math.abs(p.get("nivEm").getAsDouble() - 32.3) < 1.0E-9
                            && !p.get("nivCanto").getAsBoolean()
                            && p.get("chPalco").getAsBoolean() && p.get("reiCala").getAsBoolean(),
                    "os padr\u00f5es da rodada 2: " + p);
            // a lista do Rei vira can&#244;nica e aparece no status
            k.texto("reiJanelas", " Corrente1 ; corrente2,, x-y ");
            // texto is expected to normalise the list before storing it. It trims and lower-cases,
            // accepts both ; and , as separators, drops empty entries and strips characters such
            // as '-'. So " Corrente1 ; corrente2,, x-y " must come back as
            // "corrente1,corrente2,xy".
            h.m_246336_("corrente1,corrente2,xy".equals(k.reiJanelas), "reiJanelas: " + k.reiJanelas);
            h.m_246336_(AmV4Participa.status().contains("[corrente1,corrente2,xy]"),
                    "o status sem a lista: " + AmV4Participa.status());
            // The defaults expected before any change are chTeto 0.22 and chOp 0.85.
            h.m_246336_(Math.abs(p.get("chTeto").getAsDouble() - 0.22) < 1.0E-9
                    && Math.abs(p.get("chOp").getAsDouble() - 0.85) < 1.0E-9, "os padr\u00f5es da chama: " + p);

            // a config mudou: o ESTADO e o status acompanham
            k.ativo = false;
            // The value written is 0.9, but the state check below expects chTeto 0.6. The ceiling
            // is therefore expected to be capped at 0.6 on its way to the state.
            k.num("chamaTetoTela", 0.9);
            k.bool("chama", false);
            v4 = AmanhecerServico.estadoJson(c.s, c.d(), c.ms).getAsJsonObject("v4");
            h.m_246336_(!v4.getAsJsonObject("pecas").get("participa").getAsBoolean(),
                    "a pe\u00e7a desligada ainda vai ligada");
            p = v4.getAsJsonObject("participa");
            h.m_246336_(Math.abs(p.get("chTeto").getAsDouble() - 0.6) < 1.0E-9 && !p.get("chama").getAsBoolean(),
                    "as chaves novas n\u00e3o chegaram: " + p);
            h.m_246336_(AmV4Participa.status().startsWith("participa off"),
                    "o status: " + AmV4Participa.status());
            // The participa line must also appear inside AmV4Servidor.status, the text of the
            // admin status command.
            h.m_246336_(AmV4Servidor.status().contains("participa off"),
                    "a linha n\u00e3o est\u00e1 no /amanheceradm status");
        } finally {
            // The restore sits in finally so that a failed check does not leave the shared config
            // changed for later scenarios.
            restaurar(k, antes);
        }
    }

    /**
     * The copy goes key by key through the config's named accessors. It therefore captures exactly
     * the keys listed in BOOLS, NUMS and TEXTOS.
     */
    static AmV4ParticipaConfig copia(AmV4ParticipaConfig k) {
        var o = new AmV4ParticipaConfig();
        for (String b : AmV4ParticipaConfig.BOOLS) o.bool(b, k.bool(b));
        // Only the first element of each NUMS entry, the key name, is used here.
        for (String[] n : AmV4ParticipaConfig.NUMS) o.num(n[0], k.num(n[0]));
        for (String t : AmV4ParticipaConfig.TEXTOS) o.texto(t, k.texto(t));
        return o;
    }

    /**
     * The snapshot is written back into the live instance itself rather than replacing it, so
     * every holder of the cfg() reference sees the old values again.
     */
    static void restaurar(AmV4ParticipaConfig k, AmV4ParticipaConfig o) {
        for (String b : AmV4ParticipaConfig.BOOLS) k.bool(b, o.bool(b));
        for (String[] n : AmV4ParticipaConfig.NUMS) k.num(n[0], o.num(n[0]));
        for (String t : AmV4ParticipaConfig.TEXTOS) k.texto(t, o.texto(t));
    }

    // ---- os cen&#225;rios ---------------------------------------------------------

    @GameTest(templateNamespace = NS, template = "empty", batch = "v4_participa_estado", timeoutTicks = 300)
    public static void v4ParticipaEstado(GameTestHelper h) {
        AmanhecerGameTests.rodar(h, 2, true, AmV4ParticipaGameTests::estado);
    }

    /**
     * SOLTE!: o V4_SEGURA "1" n&#227;o solta ningu&#233;m, quem solta depois do
     * ouro &#233; PERFEITO, o V4_SOLTOU do fim da janela entra (com engasgo
     * opcional do tique) e a 2&#186; soltura &#233; recusada.
     */
    static void solte(AmanhecerGameTests.Cena c, long passo, boolean engasgo) {
        var h = c.h;
        AmV4GameTests.preparar(c);
        // Sets the clock step for this run. The callers pass 50 or 143.
        c.passo = passo;
        String r = AmanhecerServico.forcar(c.s, "amanhecer");
        h.m_246336_(r.isEmpty(), r);
        // All timestamps below are offsets from the start of the forced stage.
        long base = c.d().etapaInicioMs;
        c.por(1.0);
        List<ServerPlayer> ps = new ArrayList<>();
        for (ServerPlayer p : c.jog) ps.add(c.online(p.m_20148_()));

        // Relative to base, the window opens at 28.0 s. ouro falls 1143 ms later, at 29.143 s, and
        // da falls 573 ms after ouro, at 29.716 s.
        long de = base + 28000, ouro = base + 29143, da = base + 29716;
        c.ateT(27.0);
        // Type 5 packets carrying "1" are sent at 27.0 s and again at 28.6 s. Per the class
        // comment these are V4_SEGURA holds, and the check below requires that none of them counts
        // as a release.
        for (int i = 0; i < 2; i++) AmV4Servidor.recebido(ps.get(i), new AmanhecerC2S(5, "1", c.ms));
        c.ateT(28.6);
        for (int i = 0; i < 2; i++) AmV4Servidor.recebido(ps.get(i), new AmanhecerC2S(5, "1", c.ms));
        var j = AmV4GameTests.janela("solte");
        h.m_246336_(j != null && j.soltou.isEmpty(), "o V4_SEGURA \"1\" soltou algu\u00e9m");
        // 2 soltam depois do ouro, 2 com o carimbo logo ap&#243;s o ouro
        for (int i = 0; i < 2; i++) {
            while (c.ms < ouro + 150 + i * 120) c.tique();
            // Players 0 and 1 release with the live clock as their stamp, at ouro + 150 and ouro +
            // 270 ms. Both are after ouro, so both must be PERFEITO.
            AmV4Servidor.recebido(ps.get(i), new AmanhecerC2S(6, "solte", c.ms));
        }
        for (int i = 2; i < 4; i++) {
            while (c.ms < base + 29160 + (i - 2) * 30) c.tique();
            // Players 2 and 3 arrive at 29.160 s and 29.190 s, but both carry the stamp base +
            // 29160, which is 17 ms after ouro. Their judgement therefore rests on the stamp and
            // not on the arrival time.
            AmV4Servidor.recebido(ps.get(i), new AmanhecerC2S(6, "solte", base + 29160));
        }
        // os outros 2 soltam no fim da janela, com o key up carimbado antes do ouro
        while (c.ms < da) c.tique();
        // In the engasgo case, latMaxMs is raised to 4000 and the clock jumps by 2000 ms to
        // imitate a stalled tick. The late release must still be accepted. The old limit is
        // restored in finally.
        long latAntes = AmanhecerConfig.get().v4.janelas.latMaxMs;
        if (engasgo) {
            AmanhecerConfig.get().v4.janelas.latMaxMs = 4000;
            c.tique(2000);
        }
        try {
            // The key-up stamp base + 29000 is 143 ms before ouro. These two releases must count,
            // but they must not be PERFEITO.
            for (int i = 4; i < 6; i++)
                h.m_246336_(AmV4Servidor.soltar(ps.get(i), base + 29000, c.ms + 120),
                        "o V4_SOLTOU do fim da janela (o carimbo do \u00faltimo key up) n\u00e3o entrou");
        } finally {
            AmanhecerConfig.get().v4.janelas.latMaxMs = latAntes;
        }
        // Waits up to 5 s of simulated time for the window to resolve.
        AmV4GameTests.ateResolver(c, j, 5.0);
        h.m_246336_(j.resolvida, "a janela do SOLTE! n\u00e3o resolveu");
        // Six releases are expected: four from packets and two from soltar.
        h.m_246336_(j.soltou.size() == 6, "soltaram: " + j.soltou.size());
        for (int i = 0; i < 4; i++)
            h.m_246336_(j.perfeitos.contains(ps.get(i).m_20148_()), "o PERFEITO de " + i);
        for (int i = 4; i < 6; i++)
            h.m_246336_(!j.perfeitos.contains(ps.get(i).m_20148_()),
                    "o key up antes do ouro virou PERFEITO: " + i);
        h.m_246336_(AmV4GameTests.v4(c).nivel >= 1, "o n\u00edvel n\u00e3o saiu");
        // a 2&#186; soltura na etapa &#233; recusada
        h.m_246336_(!AmV4Servidor.soltar(ps.get(0), da - 100, c.ms), "um 2\u00ba soltar entrou");
    }

    @GameTest(templateNamespace = NS, template = "empty", batch = "v4_participa_solte20", timeoutTicks = 400)
    public static void v4ParticipaSolte20(GameTestHelper h) {
        // Runs with a 50 ms step and no stall.
        AmanhecerGameTests.rodar(h, 8, true, c -> solte(c, 50, false));
    }

    @GameTest(templateNamespace = NS, template = "empty", batch = "v4_participa_solte7", timeoutTicks = 400)
    public static void v4ParticipaSolte7Engasgo(GameTestHelper h) {
        // Runs with a 143 ms step and the 2000 ms stall.
        AmanhecerGameTests.rodar(h, 8, true, c -> solte(c, 143, true));
    }

    /** Um show de teste com as etapas, os sobrepostos, as rea&#231;&#245;es do Rei e os n&#237;veis. */
    static AmShow showRei() {
        // Builds a show JSON in memory and parses it with AmShow.ler. It contains the stages that
        // reiNivel forces, the combat overlays, eight pt_rei_<chao|ar>_<strength> reaction
        // overlays and the level overlays nivel_1 to nivel_3.
        var raiz = new JsonObject();
        raiz.addProperty("id", "amanhecer_teste_participa");
        raiz.addProperty("versao", 4);
        raiz.addProperty("hash", "teste_participa_rei");
        var bs = new JsonObject();
        AmanhecerGameTests.bloco(bs, "abertura", "cena", 160, -1, 60.0);
        AmanhecerGameTests.bloco(bs, "guardiao1", "jogo", -1, 240, 0);
        AmanhecerGameTests.bloco(bs, "batida1", "cena", 34, -1, 0);
        AmanhecerGameTests.bloco(bs, "guardiao2", "jogo", -1, 240, 0);
        AmanhecerGameTests.bloco(bs, "furia", "cena", 128, -1, 0);
        AmanhecerGameTests.bloco(bs, "aurora", "jogo", -1, 420, 0);
        AmanhecerGameTests.bloco(bs, "amanhecer", "cena", 118, -1, 0);
        AmanhecerGameTests.bloco(bs, "viagem", "cena", 120, -1, 0);
        AmanhecerGameTests.bloco(bs, "geada", "cena", 52, -1, 0);
        for (String o : new String[]{"luta1_75", "luta1_25", "luta2_75", "luta2_50", "luta2_25", "corrente3", "aurora_75"})
            AmanhecerGameTests.bloco(bs, o, "sobreposto", 8, -1, 0);
        AmanhecerGameTests.bloco(bs, "luta1_50", "sobreposto", 20.57142857142857, -1, 0);
        AmanhecerGameTests.bloco(bs, "aurora_25", "sobreposto", 15.428571428571427, -1, 0);
        // as rea&#231;&#245;es do Rei
        for (String l : new String[]{"chao", "ar"})
            for (String b : new String[]{"fraca_1", "fraca_2", "media_1", "forte_1"})
                AmanhecerGameTests.bloco(bs, "pt_rei_" + l + "_" + b, "sobreposto", 3.83, -1, 0);
        // os n&#237;veis
        for (int n = 1; n <= 3; n++) AmanhecerGameTests.bloco(bs, "nivel_" + n, "sobreposto", 34.6, -1, 0);
        raiz.add("blocos", bs);
        return AmShow.ler(new StringReader(raiz.toString()), false);
    }

    /** A &#250;ltima janela com esse id aberta a partir do in&#237;cio da etapa atual (menos 1 s). */
    static AmV4Servidor.Janela janelaAgora(AmanhecerGameTests.Cena c, String id) {
        // Keeps the last match in the iteration order of JANELAS. A window counts only if its base
        // is no earlier than 1 s before the current stage start, which skips windows left over
        // from earlier stages. Returns null when nothing matches.
        AmV4Servidor.Janela r = null;
        for (var j : AmV4Servidor.JANELAS.values())
            if (j.id.equals(id) && j.base >= c.d().etapaInicioMs - 1000) r = j;
        return r;
    }

    /** Poe uma janela de combate da Aurora j&#225; resolvida, com os n primeiros jogadores. */
    static void salvaPd(AmanhecerGameTests.Cena c, String id, int n, List<ServerPlayer> ps) {
        // The combat window is created already resolved, with resolvidaMs set to now.
        // AmV4ParticipaPonte.salvaPd reads this static window and places the impact after
        // resolvidaMs by the configured delays. The Rei's reaction therefore lands later than
        // c.ms.
        var j = new AmCombate.Janela(id, "aurora", "", c.ms - 1800, c.ms - 300,
                Vec3.f_82478_, 30.0, 8, 3);
        for (int i = 0; i < n; i++) j.part.add(ps.get(i).m_20148_());
        j.resolvida = true;
        j.resolvidaMs = c.ms;
        // Replaces any previous combat window. reiNivel clears it once the Aurora part is done and
        // again in finally.
        AmCombate.janela = j;
    }

    static void reiNivel(AmanhecerGameTests.Cena c, long passo) {
        var h = c.h;
        AmV4GameTests.preparar(c);
        // Installs the test show so that the reaction and level overlays exist as blocks.
        AmShow.usar(showRei());
        c.passo = passo;
        var k = AmV4Participa.cfg();
        var antes = copia(k);
        // The choque flag is global, so it is saved here and restored in finally.
        boolean choqueAntes = AmanhecerConfig.get().v4.choque.ativo;
        // ev records the events that contar counts by prefix. Its observer is detached in finally.
        var ev = AmV4GameTests.observar();
        // Clears the participa state before the run, so the counts checked in the status at the
        // end come from this run only.
        AmV4Participa.limpar();

        try {
            String r = AmanhecerServico.forcar(c.s, "batida1");
            h.m_246336_(r.isEmpty(), r);
            c.por(1.0);
            List<ServerPlayer> ps = new ArrayList<>();
            for (ServerPlayer p : c.jog) ps.add(c.online(p.m_20148_()));

            // a corrente I: 7 apertos
            var j = janelaAgora(c, "corrente1");
            h.m_246336_(j != null, "a janela da corrente I n\u00e3o nasceu");
            // Seven presses at de + 200 through de + 800, 100 ms apart. Per the failure message,
            // this is expected to produce the strong ground reaction.
            for (int i = 0; i < 7; i++)
                h.m_246336_(AmV4GameTests.apertarEm(c, ps.get(i), 3, "corrente1", j.de + 200 + i * 100),
                        "corrente I: o aperto " + i);
            while (c.ms < j.impacto + 1500) c.tique();
            // a rea&#231;&#227;o vem depois do impacto
            long ep = AmV4ParticipaPonte.epocaViva("pt_rei_chao_forte_1");
            h.m_246336_(ep != Long.MIN_VALUE, "o Rei n\u00e3o reagiu \u00e0 corrente I (forte, chao): "
                    + AmCombate.VIVOS.keySet());
            // The reaction epoch must fall between 250 and 650 ms after the window's impact.
            h.m_246336_(ep >= j.impacto + 250 && ep <= j.impacto + 650,
                    "a \u00e9poca da rea\u00e7\u00e3o: o estalo + " + (ep - j.impacto) + " ms");
            // The same epoch must appear in the state's sobrepostos, so that clients receive the
            // reaction.
            var so = AmanhecerServico.estadoJson(c.s, c.d(), c.ms).getAsJsonObject("sobrepostos");
            h.m_246336_(so != null && so.has("pt_rei_chao_forte_1")
                    && so.get("pt_rei_chao_forte_1").getAsLong() == ep, "a rea\u00e7\u00e3o n\u00e3o foi no ESTADO: " + so);
            c.por(2.0);
            // Exactly one pt_rei event is allowed for the single window.
            h.m_246336_(AmV4GameTests.contar(ev, "pt_rei") == 1L,
                    "o Rei reagiu " + AmV4GameTests.contar(ev, "pt_rei") + " vezes \u00e0 corrente I");

            // a corrente II n&#227;o provoca rea&#231;&#227;o
            r = AmanhecerServico.forcar(c.s, "furia");
            h.m_246336_(r.isEmpty(), r);
            c.por(1.0);
            var j2 = janelaAgora(c, "corrente2");
            h.m_246336_(j2 != null, "a janela da corrente II n\u00e3o nasceu");
            for (int i = 0; i < 2; i++)
                h.m_246336_(AmV4GameTests.apertarEm(c, ps.get(i), 3, "corrente2", j2.de + 200 + i * 150),
                        "corrente II: o aperto " + i);
            while (c.ms < j2.impacto + 1500) c.tique();
            // corrente2 is not on the reiJanelas list, so the count must stay at 1.
            h.m_246336_(AmV4GameTests.contar(ev, "pt_rei") == 1L,
                    "a corrente II reagiu sem estar na lista");

            // a Aurora: com reiAurora desligado n&#227;o h&#225; rea&#231;&#227;o; ligado, o Rei reage
            r = AmanhecerServico.forcar(c.s, "aurora");
            h.m_246336_(r.isEmpty(), r);
            c.por(1.0);
            salvaPd(c, "t1", 2, ps);
            c.por(1.5);
            // reiAurora is still off, so salva t1 must not add a reaction.
            h.m_246336_(AmV4GameTests.contar(ev, "pt_rei") == 1L, "a salva da Aurora reagiu com reiAurora desligado");
            k.bool("reiAurora", true);
            salvaPd(c, "t2", 2, ps);
            long res2 = c.ms;
            c.por(1.5);
            long e1 = AmV4ParticipaPonte.epocaViva("pt_rei_ar_fraca_1");
            // With reiAurora on, the two-player salva t2 must start pt_rei_ar_fraca_1 no earlier
            // than 700 ms after it resolved.
            h.m_246336_(e1 != Long.MIN_VALUE && e1 >= res2 + 700,
                    "a salva da Aurora (fraca) n\u00e3o fez o Rei debochar no impacto: "
                            + AmCombate.VIVOS.keySet() + " " + (e1 - res2));
            // dentro do intervalo entre rea&#231;&#245;es n&#227;o h&#225; outra
            salvaPd(c, "t3", 1, ps);
            c.por(1.5);
            // t3 comes within reiIntervalo of t2, so the count stays at 2.
            h.m_246336_(AmV4GameTests.contar(ev, "pt_rei") == 2L,
                    "duas rea\u00e7\u00f5es em menos de reiIntervalo: " + AmV4GameTests.contar(ev, "pt_rei"));
            // passado o intervalo, a fala alterna
            c.por(4.0);
            salvaPd(c, "t4", 1, ps);
            c.por(1.5);
            h.m_246336_(AmV4ParticipaPonte.epocaViva("pt_rei_ar_fraca_2") != Long.MIN_VALUE,
                    "a 2\u00aa fraca n\u00e3o alternou a fala: " + AmCombate.VIVOS.keySet());
            // Clears the combat window so that no salva carries over into the level part.
            AmCombate.janela = null;

            // o nivel_n entra em 30,0 s do amanhecer, e s&#243; um
            r = AmanhecerServico.forcar(c.s, "amanhecer");
            h.m_246336_(r.isEmpty(), r);
            long base = c.d().etapaInicioMs;
            c.ateT(29.0);
            // At 29.0 s no level overlay may exist yet.
            for (int n = 1; n <= 3; n++)
                h.m_246336_(!c.d().sobrepostos.containsKey("nivel_" + n), "o nivel_" + n + " entrou antes da hora");
            c.ateT(31.5);
            int nv = AmV4GameTests.v4(c).nivel;
            h.m_246336_(nv >= 1 && nv <= 3, "o n\u00edvel n\u00e3o saiu: " + nv);
            Long epN = c.d().sobrepostos.get("nivel_" + nv);
            // By 31.5 s exactly one level overlay must exist, stamped at base + 30000.
            h.m_246336_(epN != null && epN == base + 30000,
                    "o nivel_" + nv + ": " + epN + " (esperado " + (base + 30000) + ")");
            for (int n = 1; n <= 3; n++)
                if (n != nv)
                    h.m_246336_(!c.d().sobrepostos.containsKey("nivel_" + n), "dois nivel_n: " + n + " e " + nv);

            // a reserva: sem n&#237;vel e com o choque desligado, entra o nivel_2 em 30,0 s
            AmV4GameTests.v4(c).nivel = 0;
            AmanhecerConfig.get().v4.choque.ativo = false;
            r = AmanhecerServico.forcar(c.s, "amanhecer");
            h.m_246336_(r.isEmpty(), r);
            long base2 = c.d().etapaInicioMs;
            c.ateT(31.5);
            for (int n = 1; n <= 3; n++)
                h.m_246336_(!c.d().sobrepostos.containsKey("nivel_" + n), "a reserva entrou antes da espera: nivel_" + n);
            c.ateT(32.6);
            Long ep2 = c.d().sobrepostos.get("nivel_2");
            h.m_246336_(ep2 != null && ep2 == base2 + 30000 && AmV4GameTests.v4(c).nivel == 0,
                    "a reserva (o nivel_2 em 30,0): " + ep2 + " nivel " + AmV4GameTests.v4(c).nivel);

            // The expected totals are three reactions (corrente I, t2 and t4) and two level
            // overlays fired.
            h.m_246336_(AmV4Participa.status().contains("reacoes 3")
                    && AmV4Participa.status().contains("disparados 2"), "o status: " + AmV4Participa.status());
        } finally {
            // Undoes every global change: the choque flag, the combat window, the observer, the
            // config and the participa state.
            AmanhecerConfig.get().v4.choque.ativo = choqueAntes;
            AmCombate.janela = null;
            AmV4Servidor.OBSERVADOR = null;
            restaurar(k, antes);
            AmV4Participa.limpar();
        }
    }

    @GameTest(templateNamespace = NS, template = "empty", batch = "v4_participa_rei20", timeoutTicks = 600)
    public static void v4ParticipaReiNivel20(GameTestHelper h) {
        // Runs with a 50 ms step.
        AmanhecerGameTests.rodar(h, 8, true, c -> reiNivel(c, 50));
    }

    @GameTest(templateNamespace = NS, template = "empty", batch = "v4_participa_rei7", timeoutTicks = 600)
    public static void v4ParticipaReiNivel7(GameTestHelper h) {
        // Runs with a 143 ms step.
        AmanhecerGameTests.rodar(h, 8, true, c -> reiNivel(c, 143));
    }

}
