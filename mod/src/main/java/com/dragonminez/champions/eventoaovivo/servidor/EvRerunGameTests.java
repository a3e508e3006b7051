/*
 * Game tests for the live event's test sessions: reconnecting, leaving the stage, joining late,
 * paying rewards across reruns, and the session-bound protection. Each session test pins the
 * server clock with EvRelogioServidor.fixar, starts a session through EvAgenda.teste, and then
 * chains delayed steps, moving the clock forward between them so show time is deterministic. Every
 * intermediate step is wrapped in limparSeFalhar, so a failed check cancels the sessions, removes
 * the players and releases the clock before the failure propagates. The last step of each test
 * cleans up in a finally block before it reports success. The rerun test checks reward data in
 * memory and through an NBT round trip without waiting on any tick.
 */
package com.dragonminez.champions.eventoaovivo.servidor;

import com.dragonminez.common.stats.StatsData;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Reconexão, entrada atrasada, rerun e a proteção da sessão de teste.
 */
@GameTestHolder("dragonminez_showrerun")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class EvRerunGameTests {

    private EvRerunGameTests() {}

    @SubscribeEvent
    public static void registrar(RegisterGameTestsEvent e) {
        // Registers this class's @GameTest methods when Forge raises the registration event on the
        // mod bus.
        e.register(EvRerunGameTests.class);
    }

    /** Um {@link ServerPlayer} novo, conectado com o perfil dado e posto em {@code pos}. */
    static ServerPlayer entrarCom(GameTestHelper helper, GameProfile profile,
                                  ServerLevel level, Vec3 pos) {
        // The server comes from the helper's level, so the player joins the server that runs the
        // test.
        net.minecraft.server.MinecraftServer server = helper.m_177100_().m_7654_();
        ServerPlayer p = new ServerPlayer(server, level, profile);

        // A serverbound connection bound to an in-memory embedded channel lets the server take the
        // player through its player list with no real network.
        Connection c = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(c);
        server.m_6846_().m_11261_(c, p);

        // Stats may be absent, so a null result is skipped; otherwise the character counts as
        // already created.
        StatsData d = EvJuntar.dados(p);
        if (d != null) d.getStatus().setHasCreatedCharacter(true);
        // Any failure of the entry service, including a class that cannot be linked, is swallowed,
        // so the helper still returns a connected player.
        try {
            com.dragonminez.champions.entrada.EntradaService.liberar(p);
        } catch (RuntimeException | LinkageError ignorado) {
        }

        // Positioning happens after the release, with zero yaw and pitch, so the player starts at
        // the exact point the caller gave.
        p.m_8999_(level, pos.f_82479_, pos.f_82480_, pos.f_82481_, 0F, 0F);
        return p;
    }

    /**
     * Returns null when no online player has this UUID, and callers check for that.
     */
    static ServerPlayer online(net.minecraft.server.MinecraftServer s, java.util.UUID id) {
        return s.m_6846_().m_11259_(id);
    }

    /**
     * Scans the test sessions in order and returns the first where the UUID is a participant or in
     * the audience, or null when none match.
     */
    static EvSessao sessaoDe(java.util.UUID id) {
        for (EvSessao x : EvAgenda.testes()) {
            if (x.participante(id) != null || x.publico.contains(id)) return x;
        }
        return null;
    }

    /**
     * The player must be a participant. The script is sampled at the session's current time, the
     * slot position held for that participant is mapped to world coordinates, and the result is
     * the square root of the squared distance in blocks.
     */
    static double longeDaVaga(EvSessao x, ServerPlayer p) {
        EvParticipante q = x.participante(p.m_20148_());
        Vec3 w = EvDimensao.mundo(x.posicaoSegurada(q,
                com.dragonminez.champions.eventoaovivo.comum.EvMotor.amostrar(
                        x.R, x.t())));
        return Math.sqrt(p.m_20182_().m_82557_(w));
    }

    /**
     * Every session is cancelled before any player is removed, and a cancel that throws for one
     * UUID does not stop the others.
     */
    static void limpar(GameTestHelper helper, java.util.UUID... ids) {
        net.minecraft.server.MinecraftServer s = helper.m_177100_().m_7654_();
        for (java.util.UUID u : ids) {
            try {
                EvAgenda.cancelarTeste(s, u);
            } catch (RuntimeException ignorado) {
            }
        }
        for (java.util.UUID u : ids) {
            ServerPlayer p = online(s, u);
            if (p != null) EvGameTests.tirar(helper, p);
        }
        // Passing null clears the fixed clock, so a later test does not inherit this test's time.
        EvRelogioServidor.fixar(null);
    }

    /** Runs r and, if it throws, clears the sessions and the clock before passing the failure on. */
    private static Runnable limparSeFalhar(GameTestHelper helper, Runnable r, java.util.UUID... ids) {
        // Cleanup runs only on failure. Both RuntimeException and Error are caught so that
        // assertion errors also trigger it, and the same throwable is rethrown so the framework
        // still sees the failure.
        return () -> {
            try {
                r.run();
            } catch (RuntimeException | Error t) {
                limpar(helper, ids);
                throw t;
            }
        };
    }

    /**
     * Quem cai e entra de novo volta ao palco, na vaga da formação.
     */
    @GameTest(template = "empty", timeoutTicks = 400,
            batch = "rr_reconexao", templateNamespace = "dragonminez_showrerun")
    public static void reconexao(GameTestHelper helper) {
        net.minecraft.server.MinecraftServer s = helper.m_177100_().m_7654_();
        EvGameTests.roteiro(helper);
        // Clock offsets below are in milliseconds from this base, for example base + 2000 is two
        // seconds into the schedule.
        long base = System.currentTimeMillis();
        // Pinning the clock before the session starts keeps the session's time tied to the offsets
        // the test sets.
        EvRelogioServidor.fixar(base);

        ServerPlayer p = EvGameTests.jogadorDeTeste(helper);
        java.util.UUID id = p.m_20148_();
        // The profile is kept so the reconnecting player has the same UUID and the session can
        // match it.
        com.mojang.authlib.GameProfile gp = p.m_36316_();
        // The point is relative to the test structure, which lies outside the event dimension.
        Vec3 fora = helper.m_177227_(new Vec3(2.5, 2.0, 2.5));

        // The session's allowed set holds only this UUID. An empty string means it started;
        // otherwise the string holds the reason.
        String e = EvAgenda.teste(s, 60.5, java.util.Set.of(id));
        // Cleanup runs before the check because a failed check ends the test there.
        if (!e.isEmpty()) limpar(helper, id);
        helper.m_246336_(e.isEmpty(), "o teste não começou: " + e);

        // Two seconds later the player should already have been pulled into the event as a late
        // entry.
        EvRelogioServidor.fixar(base + 2000L);
        helper.m_177306_(10L, limparSeFalhar(helper, () -> {
            ServerPlayer a = online(s, id);
            helper.m_246336_(a != null && EvDimensao.noEvento(a),
                    "a entrada atrasada não levou ao palco: "
                            + (a == null ? "offline" : a.m_9236_().m_46472_().m_135782_()));

            //Caiu: o objeto some com ele
            s.m_6846_().m_11286_(a);
            // After the disconnect, the session has to keep the participant so the reconnect can
            // be recognised.
            helper.m_177306_(5L, limparSeFalhar(helper, () -> {
                //Voltou: tudo novo
                ServerPlayer b = entrarCom(helper, gp, helper.m_177100_(), fora);
                // The new player must start outside the event dimension, or a later arrival on
                // stage would prove nothing about the return.
                helper.m_277053_(EvDimensao.noEvento(b),
                        "a volta deveria começar fora da dimensão do evento");
                // A entrada manda ir ao palco; o tick faz, num tick depois.
                helper.m_177306_(5L, limparSeFalhar(helper, () -> {
                    // The session must outlive the disconnect; looking it up again by UUID fails
                    // here if the cancel-on-logout path removed it.
                    EvSessao x = sessaoDe(id);
                    helper.m_246336_(x != null, "a sessão de teste sumiu");
                    EvParticipante q = x.participante(id);
                    // The participant's reference must now point to the new ServerPlayer object,
                    // not to the disconnected one.
                    helper.m_246336_(q.visto != null && q.visto.get() == b,
                            "o tick não reconheceu a reconexão (o ServerPlayer novo)");
                    helper.m_246336_("palco".equals(q.teleportarPara),
                            "a volta não agendou o teleporte ao palco: " + q.teleportarPara);

                    // Com o relógio adiantado, a volta tem de terminar na vaga dele.
                    EvRelogioServidor.fixar(
                            base + 4000L);
                    // Final step. Checks run inside try so cleanup happens before success is
                    // reported, and also when a check throws.
                    helper.m_177306_(5L, () -> {
                        ServerPlayer c = online(s, id);
                        try {
                            helper.m_246336_(c == b, "outro ServerPlayer?");
                            helper.m_246336_(EvDimensao.noEvento(c),
                                    "quem caiu e voltou ficou fora do show: "
                                            + c.m_9236_().m_46472_().m_135782_() + " "
                                            + c.m_20182_());
                            // Two blocks is the tolerance between the player's position and the
                            // formation slot at the advanced time.
                            double d = longeDaVaga(x, c);
                            helper.m_246336_(d < 2.0,
                                    "voltou longe da vaga da formação: "
                                            + String.format("%.1f", d) + " blocos");
                            // At least one repositioning must have been counted, and the
                            // participant must be flagged online again.
                            helper.m_246336_(q.reposicoes >= 1 && q.online,
                                    "o participante não voltou online");
                        } finally {
                            limpar(helper, id);
                        }
                        helper.m_177412_();
                    });
                }, id));
            }, id));
        }, id));
    }

    /**
     * Quem sai do palco durante o show é levado de volta à sua vaga.
     */
    @GameTest(template = "empty", timeoutTicks = 400,
            batch = "rr_fora", templateNamespace = "dragonminez_showrerun")
    public static void foraDoShow(GameTestHelper helper) {
        net.minecraft.server.MinecraftServer s = helper.m_177100_().m_7654_();
        EvGameTests.roteiro(helper);
        long base = System.currentTimeMillis();
        EvRelogioServidor.fixar(base);

        ServerPlayer p = EvGameTests.jogadorDeTeste(helper);
        java.util.UUID id = p.m_20148_();
        // Um ponto no mundo do teste, fora da dimensão do evento.
        Vec3 fora = helper.m_177227_(new Vec3(3.5, 2.0, 3.5));

        // Same start as the reconnect test, but only the one existing player is involved and no
        // relog happens.
        String e = EvAgenda.teste(s, 61.0, java.util.Set.of(id));
        if (!e.isEmpty()) limpar(helper, id);
        helper.m_246336_(e.isEmpty(), "o teste não começou: " + e);

        EvRelogioServidor.fixar(base + 2000L);
        helper.m_177306_(10L, limparSeFalhar(helper, () -> {
            helper.m_246336_(EvDimensao.noEvento(p), "não chegou ao palco");

            // Moves the player into the test level, leaving the event dimension while the show
            // runs.
            p.m_8999_(helper.m_177100_(), fora.f_82479_, fora.f_82480_, fora.f_82481_,
                    0F, 0F);
            // Half a second forward gives the session tick a new time at which to notice the
            // player is out of place.
            EvRelogioServidor.fixar(base + 2500L);
            helper.m_177306_(25L, limparSeFalhar(helper, () -> {
                EvSessao x = sessaoDe(id);
                EvParticipante q = x.participante(id);
                // Either outcome passes, a scheduled stage teleport or the player already back in
                // the event, because the tick may have finished the return before this step runs.
                helper.m_246336_("palco".equals(q.teleportarPara)
                                || EvDimensao.noEvento(p),
                        "ninguém notou que ele saiu do show");

                // Com o relógio adiantado, a volta ao palco tem de terminar na vaga dele.
                EvRelogioServidor.fixar(base + 4500L);
                // Four and a half seconds past base, the return must be complete and the player
                // within two blocks of the slot.
                helper.m_177306_(5L, () -> {
                    try {
                        helper.m_246336_(EvDimensao.noEvento(p),
                                "ficou fora do show: "
                                        + p.m_9236_().m_46472_().m_135782_());
                        helper.m_246336_(longeDaVaga(x, p) < 2.0,
                                "voltou longe da vaga");
                    } finally {
                        limpar(helper, id);
                    }
                    helper.m_177412_();
                });
            }, id));
        }, id));
    }

    /** Quem entra com o show em curso vira participante e ganha uma vaga só sua. */
    @GameTest(template = "empty", timeoutTicks = 400,
            batch = "rr_atrasado", templateNamespace = "dragonminez_showrerun")
    public static void atrasado(GameTestHelper helper) {
        net.minecraft.server.MinecraftServer s = helper.m_177100_().m_7654_();
        EvGameTests.roteiro(helper);
        long base = System.currentTimeMillis();
        EvRelogioServidor.fixar(base);

        ServerPlayer a = EvGameTests.jogadorDeTeste(helper);
        // The name is "evl" plus the first 8 characters of a random UUID, 11 characters in all,
        // which stays within the 16-character player name limit.
        com.mojang.authlib.GameProfile gb = new com.mojang.authlib.GameProfile(
                java.util.UUID.randomUUID(),
                "evl" + java.util.UUID.randomUUID().toString().substring(0, 8));
        // The late player's UUID is in the allowed set even though that player is not online yet.
        String e = EvAgenda.teste(s, 61.0,
                java.util.Set.of(a.m_20148_(), gb.getId()));
        if (!e.isEmpty()) limpar(helper, a.m_20148_(), gb.getId());
        helper.m_246336_(e.isEmpty(), "o teste não começou: " + e);

        EvRelogioServidor.fixar(base + 2000L);
        helper.m_177306_(10L, limparSeFalhar(helper, () -> {
            // Chega com o show em curso.
            ServerPlayer b = entrarCom(helper, gb, helper.m_177100_(),
                    helper.m_177227_(new Vec3(2.5, 2.0, 1.5)));

            // By this step the session tick must have made the late player a participant of the
            // same session found through the first player.
            helper.m_177306_(15L, limparSeFalhar(helper, () -> {
                EvSessao x = sessaoDe(a.m_20148_());
                helper.m_246336_(x.participante(b.m_20148_()) != null,
                        "quem entrou atrasado não virou participante");
                EvRelogioServidor.fixar(
                        base + 4500L);
                helper.m_177306_(5L, () -> {
                    try {
                        helper.m_246336_(EvDimensao.noEvento(b), "o atrasado ficou fora do show");
                        helper.m_246336_(longeDaVaga(x, b) < 2.0,
                                "o atrasado não está na vaga dele");
                        // Each participant must hold a different slot, so the late player was not
                        // placed on the first player's slot.
                        helper.m_246336_(x.participante(b.m_20148_()).vaga
                                        != x.participante(a.m_20148_()).vaga,
                                "duas pessoas na mesma vaga");
                    } finally {
                        limpar(helper, a.m_20148_(), b.m_20148_());
                    }
                    helper.m_177412_();
                });
            }, a.m_20148_(), gb.getId()));
        }, a.m_20148_(), gb.getId()));
    }

    /**
     * O rerun: os pagos passam de um show para o outro, ninguém recebe duas
     * vezes, e um save antigo migra sem perder quem já recebeu.
     */
    @GameTest(template = "empty", timeoutTicks = 100,
            batch = "rr_rerun", templateNamespace = "dragonminez_showrerun")
    public static void rerun(GameTestHelper helper) {
        net.minecraft.server.MinecraftServer s = helper.m_177100_().m_7654_();
        EvGameTests.roteiro(helper);

        // Reward data stored for this server. The reward below has an empty cosmetic and title and
        // requires 60 seconds, and every sheet in this test has 300, so only the paid list decides
        // the outcome.
        EvDados d = EvDados.de(s);
        EvConfig.Recompensa r = new EvConfig.Recompensa();
        r.cosmetico = "";
        r.titulo = "";
        r.minimoSegundos = 60.0;

        java.util.UUID veterano = java.util.UUID.randomUUID();
        java.util.UUID novato = java.util.UUID.randomUUID();

        //Primeiro show: o veterano recebe uma vez.
        d.novoShow(java.util.UUID.randomUUID(), 1000L, 1);
        EvDados.Ficha f1 = d.ficha(veterano);
        f1.segundos = 300.0;
        f1.nome = "veterano";
        helper.m_246336_(EvRecompensa.concederA(s, d, veterano, f1, r),
                "o primeiro show não pagou");
        // Writes the data into a new tag and reads it back, to check that the paid list is
        // persisted, not just held in memory.
        EvDados lido = EvDados.ler(d.m_7176_(new net.minecraft.nbt.CompoundTag()));
        helper.m_246336_(lido.recompensados.contains(veterano),
                "a lista dos pagos não foi gravada");

        //Segundo show (rerun): os pagos vêm junto, ninguém recebe duas vezes.
        d.novoShow(java.util.UUID.randomUUID(), 2000L, 1);

        // A new show gives the veteran a fresh sheet, so the second refusal must come from the
        // carried-over paid list.
        EvDados.Ficha f2 = d.ficha(veterano);
        f2.segundos = 300.0;
        EvDados.Ficha f3 = d.ficha(novato);
        f3.segundos = 300.0;
        f3.nome = "novato";
        helper.m_277053_(EvRecompensa.concederA(s, d, veterano, f2, r),
                "o rerun pagou de novo quem já recebeu");
        helper.m_246336_(EvRecompensa.concederA(s, d, novato, f3, r),
                "o rerun não pagou quem não participou antes");

        //Migração: um save antigo, com os pagos dentro da ficha e uma janela
        //já fechada.
        net.minecraft.nbt.CompoundTag velho = new net.minecraft.nbt.CompoundTag();
        // Builds the old save format, where the paid flag lives inside each sheet and there is no
        // separate paid list.
        net.minecraft.nbt.CompoundTag fichas = new net.minecraft.nbt.CompoundTag();
        EvDados.Ficha fv = new EvDados.Ficha();
        // The veteran was paid under the old format, so reading must move the UUID into the paid
        // list.
        fv.recompensado = true;
        fv.segundos = 200.0;
        fichas.m_128365_(veterano.toString(), fv.salvar());
        velho.m_128365_("Fichas", fichas);
        velho.m_128356_("T0", 1000L);
        // The end of the window lies one second in the past, so the migrated window is already
        // closed.
        velho.m_128356_("AbertoAte", System.currentTimeMillis() - 1000L);

        // Reading the old tag is the migration path under test.
        EvDados mig = EvDados.ler(velho);
        helper.m_246336_(mig.recompensados.contains(veterano),
                "o save do live não migrou os pagos");
        // Starting a new show clears the sheets, but the paid list has to survive it.
        mig.novoShow(java.util.UUID.randomUUID(), 2000L, 1);
        helper.m_246336_(mig.recompensados.contains(veterano) && mig.fichas.isEmpty(),
                "o novo show perdeu os pagos");

        //O T0 da janela antiga migra junto.
        helper.m_246336_(mig.abertoDoT0 == 1000L,
                "o T0 da janela velha não migrou: " + mig.abertoDoT0);

        //A proteção vale só enquanto há uma sessão de teste com o jogador.
        ServerPlayer p = EvGameTests.jogadorDeTeste(helper);
        // The check runs without a session, inside a session, and after cancelling it, so the
        // protection is seen appearing and then going away.
        try {
            helper.m_277053_(EvProtecoes.emSessao(p), "bloqueado sem sessão");
            long base = System.currentTimeMillis();
            EvRelogioServidor.fixar(base);
            String e = EvAgenda.teste(s, 10.0, java.util.Set.of(p.m_20148_()));
            helper.m_246336_(e.isEmpty(), "o teste não começou: " + e);
            helper.m_246336_(EvProtecoes.emSessao(p),
                    "o participante do show não está em sessão");
            // Cancelling directly, without waiting for a tick, must end the protection at once.
            EvAgenda.cancelarTeste(s, p.m_20148_());
            helper.m_277053_(EvProtecoes.emSessao(p),
                    "o bloqueio ficou depois da sessão");
        } finally {
            // The finally block covers a failure partway through the protection checks, including
            // the case where the session never started.
            limpar(helper, p.m_20148_());
        }
        helper.m_177412_();
    }

    /** O roteiro do teste tem uma CENA em t = 61 s. */
    @GameTest(template = "empty", timeoutTicks = 40,
            batch = "rr_roteiro", templateNamespace = "dragonminez_showrerun")
    public static void roteiroDoTeste(GameTestHelper helper) {
        // The script the session tests rely on, as loaded through the shared setup.
        com.dragonminez.champions.eventoaovivo.comum.EvRoteiro R =
                EvGameTests.roteiro(helper);
        // Samples the script at 61 seconds and checks that the beat there exists and has the mode
        // "CENA".
        com.dragonminez.champions.eventoaovivo.comum.EvMotor.Amostra S =
                com.dragonminez.champions.eventoaovivo.comum.EvMotor.amostrar(R, 61.0);
        helper.m_246336_(S.beat != null
                        && "CENA".equals(S.beat.modo()),
                "t = 61 s não é uma CENA: " + (S.beat == null ? null : S.beat.modo()));
        helper.m_177412_();
    }
}
