/*
 * Runs in-world game tests for three timed events: a hill-control event, a fake-spheres event and
 * a Ginyu hunt. The tests drive each event's passo method with a fake millisecond clock instead of
 * real server ticks. Palco swaps EventosNamek's static hooks (player list, clan, IP, payer, clock)
 * for in-memory versions, spawns test players, and records each payment as a
 * "player|recipient|amount" string. Each test builds an event with EventosNamek.criar, makes it
 * current, teleports players with ir, advances time with andar, then checks event fields and
 * payment counts. Every return and every caught RuntimeException goes through Palco.fim, which
 * restores the production hooks that all tests share statically. The lag test times 400 steps per
 * event with 100 players and fails above 1 ms on average.
 */
package com.dragonminez.champions.esferas.eventos;

import com.dragonminez.champions.desafios.conteudo.base.Vida;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import io.netty.channel.embedded.EmbeddedChannel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder(EventosNamekGameTests.NS)
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class EventosNamekGameTests {

    static final String NS = "dragonminez_eventos_namek";

    private EventosNamekGameTests() {}

    @SubscribeEvent
    public static void registrar(RegisterGameTestsEvent e) {
        // Registers this class on the mod event bus so the game-test framework picks up its
        // @GameTest methods.
        e.register(EventosNamekGameTests.class);
    }

    // kv: pares chave/valor alternados
    static EventosNamek.Parametros par(long durMs, long zeni, long ess, String... kv) {
        // The loop stops at i + 1 < kv.length, so an odd trailing key is dropped. For example,
        // ("radius", "5", "x") yields only radius=5. A repeated key keeps its last value.
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return new EventosNamek.Parametros(durMs, zeni, ess, m);
    }

    /**
     * Ends the scenario before reporting, so the static hooks are restored even when the test
     * fails.
     */
    static void falha(GameTestHelper h, Palco pc, String msg) {
        // fim is safe to call again after a failure report because it only acts on what is still
        // registered.
        pc.fim();
        h.m_177284_(msg);
    }

    @GameTest(templateNamespace = NS, template = "empty", batch = "ev_colina", timeoutTicks = 200)
    public static void colinaSoUmClaPontuaEDisputaPara(GameTestHelper h) {
        Palco pc = new Palco(h);
        try {
            BlockPos colina = pc.abs(1, 1, 1);
            BlockPos longe = pc.abs(1, 1, 11);
            UUID A = UUID.randomUUID(), B = UUID.randomUUID();
            // a1 and a2 stand on the hill and its neighbour for clan A. b1 (clan B) starts far
            // away, so at first only clan A is inside the radius.
            ServerPlayer a1 = pc.entrar("ColA1", colina), a2 = pc.entrar("ColA2", colina.m_122029_()), b1 = pc.entrar("ColB1", longe);
            pc.clas.put(a1.m_20148_(), A);
            pc.clas.put(a2.m_20148_(), A);
            pc.clas.put(b1.m_20148_(), B);
            // The two clan-A members get different IPs so that both are eligible for payment at
            // the end.
            pc.ips.put(a2.m_20148_(), "ip-a");
            pc.ips.put(a1.m_20148_(), "ip-a1");

            // Parameters: 60 s duration, 1000 zeni and 10 essences, radius 5, a presence minimum
            // of 4 s, and no head start or clan-age requirement.
            ReiDaColina ev = (ReiDaColina) EventosNamek.criar("namek_hill", UUID.randomUUID(), a1.m_20148_(), A, pc.lv, colina,
                    par(60000, 1000, 10, "radius", "5", "head_start", "0", "min_presence_seconds", "4",
                            "second_share", "50", "clan_age_hours", "0"), List.of(colina));
            EventosNamek.definirAtual(ev);

            // 3000 ms is 60 steps of 50 ms. An uncontested clan must have at least 2 seconds on
            // the scoreboard after it.
            pc.andar(ev, 3000);
            if (ev.placar.segundos(A) < 2) { falha(h, pc, "o clã sozinho devia pontuar: " + ev.placar.segundos(A)); return; }

            long antes = ev.placar.segundos(A);
            // Moving b1 next to the hill puts two clans inside the radius. Neither score may
            // change, and the state must read "disputada".
            pc.ir(b1, colina.m_122024_());
            pc.andar(ev, 3000);
            if (ev.placar.segundos(A) != antes || ev.placar.segundos(B) != 0) {
                falha(h, pc, "disputada: ninguém pontua (" + ev.placar.segundos(A) + "/" + ev.placar.segundos(B) + ")");
                return;
            }
            if (!"disputada".equals(ev.placar.estado())) {
                falha(h, pc, "estado devia ser disputada: " + ev.placar.estado());
                return;
            }

            pc.ir(b1, longe);
            pc.andar(ev, 3000);
            // Jumping the clock to ev.fim and stepping once forces the time-out path without
            // running the remaining minutes.
            pc.relogio[0] = ev.fim;
            ev.passo(pc.relogio[0]);
            if (!ev.acabou) { falha(h, pc, "o evento devia ter acabado no tempo"); return; }
            // Each winner gets one zeni entry and one essences entry, so 2 entries per player. a1
            // and a2 have each been present well over 4 s across the 9 s.
            if (pc.pagosA(a1) != 2 || pc.pagosA(a2) != 2) {
                falha(h, pc, "os 2 do clã vencedor recebem zeni + essências: " + pc.pagos);
                return;
            }
            if (pc.pagosA(b1) != 0) { falha(h, pc, "o clã que não pontuou não recebe: " + pc.pagos); return; }
            pc.fim();
            h.m_177412_();
        } catch (RuntimeException e) {
            falha(h, pc, "erro: " + e);
        }
    }

    @GameTest(templateNamespace = NS, template = "empty", batch = "ev_colina", timeoutTicks = 200)
    public static void colinaUmaContaPorIpEPresencaMinima(GameTestHelper h) {
        Palco pc = new Palco(h);
        try {
            BlockPos colina = pc.abs(1, 1, 1);
            UUID A = UUID.randomUUID();
            // All three are clan A. a1 and alt share the IP "mesmo". curto starts outside the
            // radius and joins late.
            ServerPlayer a1 = pc.entrar("IpA1", colina), alt = pc.entrar("IpAlt", colina.m_122029_()),
                    curto = pc.entrar("Curto", pc.abs(1, 1, 11));
            for (ServerPlayer p : List.of(a1, alt, curto)) pc.clas.put(p.m_20148_(), A);
            pc.ips.put(a1.m_20148_(), "mesmo");
            pc.ips.put(alt.m_20148_(), "mesmo");

            ReiDaColina ev = (ReiDaColina) EventosNamek.criar("namek_hill", UUID.randomUUID(), a1.m_20148_(), A, pc.lv, colina,
                    par(60000, 1000, 10, "radius", "5", "head_start", "0", "min_presence_seconds", "5", "clan_age_hours", "0"),
                    List.of(colina));
            EventosNamek.definirAtual(ev);
            // 6 s here, then only 2 s for curto. That is below min_presence_seconds 5, so curto
            // must get nothing.
            pc.andar(ev, 6000);
            pc.ir(curto, colina.m_122019_());
            pc.andar(ev, 2000);
            pc.relogio[0] = ev.fim;
            ev.passo(pc.relogio[0]);

            // The two shared-IP accounts together must have 2 entries, which is one account's zeni
            // plus essences, not four.
            long pagos = pc.pagosA(a1) + pc.pagosA(alt);
            if (pagos != 2) { falha(h, pc, "duas contas do mesmo IP: só uma recebe (" + pc.pagos + ")"); return; }
            if (pc.pagosA(curto) != 0) { falha(h, pc, "quem ficou menos que o mínimo não recebe"); return; }
            pc.fim();
            h.m_177412_();
        } catch (RuntimeException e) {
            falha(h, pc, "erro: " + e);
        }
    }

    @GameTest(templateNamespace = NS, template = "empty", batch = "ev_falsas", timeoutTicks = 200)
    public static void falsaViraPedraEPagaComTeto(GameTestHelper h) {
        Palco pc = new Palco(h);
        try {
            // Five spawn positions for count 5. The hunter then visits indices 1 to 3, and the
            // test expects all three of those to turn to stone.
            List<BlockPos> pos = List.of(pc.abs(9, 1, 9), pc.abs(1, 1, 1), pc.abs(3, 1, 1), pc.abs(5, 1, 1), pc.abs(7, 1, 1));
            ServerPlayer j = pc.entrar("Cacador", pc.abs(-5, 1, -5));
            EsferasFalsas ev = (EsferasFalsas) EventosNamek.criar("namek_fake_balls", UUID.randomUUID(), j.m_20148_(), null, pc.lv,
                    pc.abs(-8, 1, -8), par(600_000, 500, 20, "count", "5", "fake_zeni", "15", "fake_essences", "4",
                            "fake_max_per_player", "2", "head_start", "0"), pos);
            EventosNamek.definirAtual(ev);
            // The box from relative (-2,0,-2) to (12,4,12) covers every spawn position, so at
            // least five item entities must be found there.
            if (ev.bolas.size() != 5 || pc.lv.m_45976_(ItemEntity.class, new AABB(pc.abs(-2, 0, -2), pc.abs(12, 4, 12))).size() < 5) {
                falha(h, pc, "as 5 esferas deviam estar no chão");
                return;
            }
            // Each touch gets 200 ms, which is 4 steps of 50 ms.
            for (int i = 1; i <= 3; i++) { pc.ir(j, pos.get(i)); pc.andar(ev, 200); }

            long pedras = ev.bolas.stream().filter(b -> "pedra".equals(b.estado)).count();
            if (pedras != 3) { falha(h, pc, "as 3 falsas tocadas viram pedra: " + pedras); return; }
            // fake_max_per_player 2 caps payouts at 2 fakes. Each fake pays zeni plus essences, so
            // 4 entries, even though 3 were touched.
            if (pc.pagosA(j) != 4) { falha(h, pc, "teto de 2 falsas pagas (zeni + essências cada): " + pc.pagos); return; }
            if (ev.carregador != null) { falha(h, pc, "ninguém tocou na verdadeira ainda"); return; }
            pc.fim();
            h.m_177412_();
        } catch (RuntimeException e) {
            falha(h, pc, "erro: " + e);
        }
    }

    @GameTest(templateNamespace = NS, template = "empty", batch = "ev_falsas", timeoutTicks = 300)
    public static void verdadeiraCaiAoMorrerEVenceNoSantuario(GameTestHelper h) {
        Palco pc = new Palco(h);
        try {
            BlockPos real = pc.abs(5, 1, 5);
            BlockPos santuario = pc.abs(-8, 1, -8);
            ServerPlayer a = pc.entrar("Portador", pc.abs(0, 1, 0));
            ServerPlayer b = pc.entrar("Ladrao", pc.abs(-3, 1, 0));
            // count 2 with two positions. deliver_radius 3 sets how close to the sanctuary the
            // carrier must come.
            EsferasFalsas ev = (EsferasFalsas) EventosNamek.criar("namek_fake_balls", UUID.randomUUID(), a.m_20148_(), null, pc.lv,
                    santuario, par(600_000, 500, 20, "count", "2", "head_start", "0", "deliver_radius", "3"),
                    List.of(real, pc.abs(9, 1, 1)));
            EventosNamek.definirAtual(ev);

            pc.ir(a, real);
            pc.andar(ev, 200);
            if (!a.m_20148_().equals(ev.carregador)) { falha(h, pc, "quem tocou na verdadeira devia carregá-la"); return; }
            // After 1200 more ms the carrier must have the glowing effect.
            pc.andar(ev, 1200);
            if (!a.m_21023_(MobEffects.f_19619_)) { falha(h, pc, "quem carrega a verdadeira brilha"); return; }

            pc.ir(a, pc.abs(6, 1, 6));
            pc.andar(ev, 100);
            // Marks the player's character as created, then applies lethal damage of
            // Float.MAX_VALUE.
            StatsProvider.get(StatsCapability.INSTANCE, a).ifPresent(st -> st.getStatus().setHasCreatedCharacter(true));
            a.m_6469_(a.m_269291_().m_287172_(), Float.MAX_VALUE);
            pc.andar(ev, 100);
            // remove os corpos deixados pela morte de teste, se a API de mortes estiver presente
            try {
                // Removes any corpses the death left behind. Both RuntimeException and
                // LinkageError are swallowed, so the test still runs when that death API class is
                // not on the classpath.
                for (com.google.gson.JsonElement c : com.dbchampions.core.api.ChampionsDeathApi.corpses(a.m_20148_()))
                    com.dbchampions.core.api.ChampionsDeathApi.removeCorpse(
                            java.util.UUID.fromString(c.getAsJsonObject().get("id").getAsString()), false);
            } catch (RuntimeException | LinkageError ignored) {}

            if (ev.carregador != null) { falha(h, pc, "morreu: a esfera devia cair (vivo=" + a.m_6084_() + ")"); return; }
            EsferasFalsas.Bola bola = ev.bolas.get(ev.verdadeiraIdx);
            // The dropped sphere must be on the ground and within a distance bound of 9 from where
            // the carrier died.
            if (!"chao".equals(bola.estado) || bola.pos.m_123331_(pc.abs(6, 1, 6)) > 9) {
                falha(h, pc, "ela cai onde ele morreu: " + bola.pos);
                return;
            }

            pc.ir(b, bola.pos);
            pc.andar(ev, 200);
            if (!b.m_20148_().equals(ev.carregador)) { falha(h, pc, "o outro pega a que caiu"); return; }
            pc.ir(b, santuario);
            pc.andar(ev, 200);
            if (!ev.acabou) { falha(h, pc, "levou ao santuário: o evento acaba"); return; }
            // Only the deliverer is paid: 2 entries for b and none for the first carrier.
            if (pc.pagosA(b) != 2 || pc.pagosA(a) != 0) {
                falha(h, pc, "só quem entregou recebe o prêmio grande: " + pc.pagos);
                return;
            }
            // Once the event ends, no item entity tagged "dmz_evento_namek" may remain in the
            // spawn area.
            if (!pc.lv.m_6443_(ItemEntity.class, new AABB(pc.abs(-2, 0, -2), pc.abs(12, 4, 12)),
                    e1 -> e1.m_19880_().contains("dmz_evento_namek")).isEmpty()) {
                falha(h, pc, "acabou: nenhuma esfera do evento fica no chão");
                return;
            }
            pc.fim();
            h.m_177412_();
        } catch (RuntimeException e) {
            falha(h, pc, "erro: " + e);
        }
    }

    @GameTest(templateNamespace = NS, template = "empty", batch = "ev_falsas", timeoutTicks = 300)
    public static void falsasSaiuDoJogoEPagamentoPendente(GameTestHelper h) {
        Palco pc = new Palco(h);
        try {
            BlockPos real = pc.abs(5, 1, 5);
            BlockPos falsa = pc.abs(9, 1, 1);
            BlockPos santuario = pc.abs(-8, 1, -8);
            ServerPlayer a = pc.entrar("Saiu", pc.abs(0, 1, 0));
            ServerPlayer b = pc.entrar("Ficou", pc.abs(-3, 1, 0));
            // Same layout as the death test, plus fake payouts, so that touching the fake triggers
            // a zeni and an essences payment.
            EsferasFalsas ev = (EsferasFalsas) EventosNamek.criar("namek_fake_balls", UUID.randomUUID(), a.m_20148_(), null, pc.lv,
                    santuario, par(600_000, 500, 20, "count", "2", "head_start", "0", "deliver_radius", "3",
                            "fake_zeni", "15", "fake_essences", "4"), List.of(real, falsa));
            EventosNamek.definirAtual(ev);

            pc.ir(a, real);
            pc.andar(ev, 200);
            if (!a.m_20148_().equals(ev.carregador)) { falha(h, pc, "quem tocou na verdadeira devia carregá-la"); return; }
            pc.ir(a, pc.abs(6, 1, 6));
            pc.andar(ev, 100);

            // pagador que recusa enquanto a caixa estiver "fora do ar"
            boolean[] fora = {true};
            // While fora[0] is true, every payment returns "RETRY" and nothing is recorded.
            // Palco.fim later restores the production payer.
            EventosNamek.pagador = (op, j, rec, q) -> {
                if (fora[0]) return "RETRY";
                pc.pagos.add(j + "|" + rec + "|" + q);
                return "APPLIED";
            };

            pc.ir(b, falsa);
            pc.andar(ev, 200);
            if (!"pedra".equals(ev.bolas.get(1).estado)) {
                falha(h, pc, "a falsa vira pedra mesmo com a verdadeira sendo carregada: " + ev.bolas.get(1).estado);
                return;
            }
            // Both the zeni and the essences payment for b must sit in EventosNamek.pendentes, and
            // none may be recorded yet.
            if (EventosNamek.pendentes.size() != 2 || pc.pagosA(b) != 0) {
                falha(h, pc, "caixa fora do ar: zeni e essências ficam pendentes (" + EventosNamek.pendentes.size() + ")");
                return;
            }

            // Disconnecting the carrier must drop the real sphere near his last position, the same
            // way a death does.
            pc.sair(a);
            pc.andar(ev, 100);
            EsferasFalsas.Bola bola = ev.bolas.get(ev.verdadeiraIdx);
            if (ev.carregador != null || !"chao".equals(bola.estado) || bola.pos.m_123331_(pc.abs(6, 1, 6)) > 9) {
                falha(h, pc, "saiu do jogo: a esfera cai onde ele estava (" + bola.estado + " " + bola.pos + ")");
                return;
            }

            fora[0] = false;
            // Called twice on purpose. The second call must find nothing left, so b ends with
            // exactly 2 entries and the queue is empty.
            EventosNamek.tentarPendentes();
            EventosNamek.tentarPendentes();
            if (pc.pagosA(b) != 2 || !EventosNamek.pendentes.isEmpty()) {
                falha(h, pc, "a caixa voltou: o pendente é pago uma vez só (" + pc.pagos + ")");
                return;
            }
            pc.fim();
            h.m_177412_();
        } catch (RuntimeException e) {
            falha(h, pc, "erro: " + e);
        }
    }

    @GameTest(templateNamespace = NS, template = "empty", batch = "ev_falsas", timeoutTicks = 100)
    public static void falsasSempreTemUmaVerdadeira(GameTestHelper h) {
        Palco pc = new Palco(h);
        try {
            ServerPlayer j = pc.entrar("Olha", pc.abs(-5, 1, -5));
            EsferasFalsas ev = (EsferasFalsas) EventosNamek.criar("namek_fake_balls", UUID.randomUUID(), j.m_20148_(), null, pc.lv,
                    pc.abs(-8, 1, -8), par(600_000, 500, 20, "count", "3", "head_start", "0"),
                    List.of(pc.abs(1, 1, 1), pc.abs(5, 1, 1)));
            EventosNamek.definirAtual(ev);
            // Replaces ball 0 with a copy marked not real that keeps its star, position and
            // entity. It also points verdadeiraIdx at index 2, which has no spawn position of its
            // own since only two were given.
            EsferasFalsas.Bola b0 = ev.bolas.get(0);
            EsferasFalsas.Bola f0 = new EsferasFalsas.Bola(b0.estrela, b0.pos, false);
            f0.entidade = b0.entidade;
            ev.bolas.set(0, f0);
            ev.verdadeiraIdx = 2;
            ev.tentativas = 180;

            // A single 50 ms step must move the real sphere onto index 0 or 1, and exactly one
            // ball may be flagged real.
            pc.andar(ev, 50);
            if (ev.verdadeiraIdx > 1 || !ev.bolas.get(ev.verdadeiraIdx).verdadeira
                    || ev.bolas.stream().filter(x -> x.verdadeira).count() != 1) {
                falha(h, pc, "uma das que estão no chão devia virar a verdadeira: " + ev.verdadeiraIdx);
                return;
            }
            pc.fim();
            h.m_177412_();
        } catch (RuntimeException e) {
            falha(h, pc, "erro: " + e);
        }
    }

    @GameTest(templateNamespace = NS, template = "empty", batch = "ev_ginyu", timeoutTicks = 300)
    public static void ginyuTrocaPulaZonaProtegida(GameTestHelper h) {
        Palco pc = new Palco(h);
        try {
            BlockPos gp = pc.abs(1, 1, 1);
            BlockPos zona = pc.abs(4, 1, 1);
            ServerPlayer perto = pc.entrar("NaZona", zona);
            ServerPlayer longe = pc.entrar("ForaZona", pc.abs(1, 1, 10));

            // The zone hook treats everything within distance bound 9 of zona as protected, so the
            // player standing on zona is in a protected zone.
            EventosNamek.zonaLivre = (l, p) -> p.m_123331_(zona) > 9;

            CacadaGinyu ev = (CacadaGinyu) EventosNamek.criar("ginyu_hunt", UUID.randomUUID(), longe.m_20148_(), null, pc.lv, gp,
                    par(600_000, 700, 30, "swap_seconds", "30", "swap_max", "1", "swap_radius", "24"), List.of(gp));
            EventosNamek.definirAtual(ev);
            LivingEntity g = ev.entidade();
            if (g == null) { falha(h, pc, "o Ginyu devia nascer"); return; }
            // Syncs the event's recorded health fraction and last-flee fraction with the spawned
            // entity before the clock runs.
            ev.fracao = Vida.fracao(g);
            ev.ultimaFuga = ev.fracao;
            pc.ir(perto, zona);
            pc.ir(longe, pc.abs(1, 1, 10));

            // 31 s passes the 30 s swap interval. The chosen target must be the player outside the
            // protected zone.
            pc.andar(ev, 31_000);
            if (!longe.m_20148_().equals(ev.alvoTroca)) {
                falha(h, pc, "a troca pula quem está em zona protegida: o alvo foi " +
                        (perto.m_20148_().equals(ev.alvoTroca) ? "o da zona" : ev.alvoTroca));
                return;
            }
            pc.fim();
            h.m_177412_();
        } catch (RuntimeException e) {
            falha(h, pc, "erro: " + e);
        }
    }

    @GameTest(templateNamespace = NS, template = "empty", batch = "ev_ginyu", timeoutTicks = 300)
    public static void ginyuFogeEGolpeFinalVence(GameTestHelper h) {
        Palco pc = new Palco(h);
        try {
            ServerPlayer a = pc.entrar("Bate1", pc.abs(-6, 1, -6)),
                    b = pc.entrar("Golpe", pc.abs(-6, 1, 6));
            // flee_percent 15 with swap_max 0, so this test sees only fleeing and damage, never a
            // swap.
            CacadaGinyu ev = (CacadaGinyu) EventosNamek.criar("ginyu_hunt", UUID.randomUUID(), a.m_20148_(), null, pc.lv,
                    pc.abs(1, 1, 1),
                    par(900_000, 700, 30, "flee_percent", "15", "min_damage_share", "5",
                            "top_zeni", "40", "top_essences", "2", "swap_max", "0"),
                    List.of(pc.abs(1, 1, 1)));
            EventosNamek.definirAtual(ev);
            LivingEntity g = ev.entidade();
            if (g == null) { falha(h, pc, "o Ginyu devia nascer"); return; }
            BlockPos antes = g.m_20183_();

            // The last attacker is set by hand, since no real hit happens. The health cut below is
            // then credited to a.
            ev.ultimoAtacante = a.m_20148_();
            ev.ultimoAtaqueEm = pc.relogio[0];
            // Dropping to 80% is a 20% loss, above flee_percent 15. The entity must end up beyond
            // distance bound 10_000 from its old position.
            Vida.atual(g, Vida.maxima(g).multiply(BigDecimal.valueOf(0.80)));
            pc.andar(ev, 100);
            g = ev.entidade();
            if (g == null || g.m_20183_().m_123331_(antes) < 10_000) {
                falha(h, pc, "perdeu 20%: devia fugir para longe (" + (g == null ? "sumiu" : g.m_20183_()) + ")");
                return;
            }
            // Exactly one flight, and a's damage share must be 0.20 within ±0.02. For example,
            // 0.19 passes and 0.17 fails.
            if (ev.fugas != 1 || Math.abs(ev.dano.getOrDefault(a.m_20148_(), 0.0) - 0.20) > 0.02) {
                falha(h, pc, "a fuga e o dano de A: " + ev.fugas + " " + ev.dano);
                return;
            }

            // b is recorded as the attacker just before the kill, so b gets credit for the final
            // blow.
            ev.ultimoAtacante = b.m_20148_();
            ev.ultimoAtaqueEm = pc.relogio[0];
            g.m_6074_();
            pc.andar(ev, 100);
            if (!ev.acabou) { falha(h, pc, "morreu: o evento acaba"); return; }
            // Final-blow winner b and second-in-damage a each get their prize as 2 entries.
            if (pc.pagosA(b) != 2) {
                falha(h, pc, "o golpe final (com mais de 5% do dano) vence: " + pc.pagos);
                return;
            }
            if (pc.pagosA(a) != 2) { falha(h, pc, "o 2º em dano leva o prêmio menor: " + pc.pagos); return; }
            pc.fim();
            h.m_177412_();
        } catch (RuntimeException e) {
            falha(h, pc, "erro: " + e);
        }
    }

    @GameTest(templateNamespace = NS, template = "empty", batch = "ev_ginyu", timeoutTicks = 300)
    public static void trocaDeCorposEViraSapo(GameTestHelper h) {
        Palco pc = new Palco(h);
        try {
            BlockPos gp = pc.abs(1, 1, 1);
            ServerPlayer a = pc.entrar("Trocado", pc.abs(6, 1, 1));
            CacadaGinyu ev = (CacadaGinyu) EventosNamek.criar("ginyu_hunt", UUID.randomUUID(), a.m_20148_(), null, pc.lv, gp,
                    par(120_000, 700, 30, "swap_seconds", "30", "swap_max", "1", "swap_radius", "24", "heal_percent", "25"),
                    List.of(gp));
            EventosNamek.definirAtual(ev);
            LivingEntity g = ev.entidade();
            if (g == null) { falha(h, pc, "o Ginyu devia nascer"); return; }
            // Health is set to 90%, so after a 25% heal the fraction must reach at least 0.99.
            Vida.atual(g, Vida.maxima(g).multiply(BigDecimal.valueOf(0.90)));
            ev.fracao = Vida.fracao(g);
            ev.ultimaFuga = ev.fracao;
            BlockPos ondeA = a.m_20183_();
            BlockPos ondeG = g.m_20183_();

            // After 31 s a target must be chosen. The swap itself must land within the next 3.2 s,
            // which is 64 steps.
            pc.andar(ev, 31_000);
            if (ev.alvoTroca == null) { falha(h, pc, "em 30 s o Ginyu escolhe o mais perto para a troca"); return; }
            pc.andar(ev, 3_200);
            g = ev.entidade();
            if (ev.trocas != 1 || g == null) { falha(h, pc, "a troca devia acontecer: " + ev.trocas); return; }
            // Each side must now stand within distance bound 16 of where the other stood.
            if (a.m_20183_().m_123331_(ondeG) > 16 || g.m_20183_().m_123331_(ondeA) > 16) {
                falha(h, pc, "trocaram de lugar: A " + a.m_20183_() + " G " + g.m_20183_());
                return;
            }
            if (!a.m_21023_(MobEffects.f_19597_) || Vida.fracao(g) < 0.99) {
                falha(h, pc, "o jogador fica lento e o Ginyu recupera 25%");
                return;
            }

            // Jumping to ev.fim with the Ginyu still alive must end the event, remove the Ginyu
            // and spawn a frog entity.
            pc.relogio[0] = ev.fim;
            ev.passo(pc.relogio[0]);
            if (!ev.acabou || ev.entidade() != null) { falha(h, pc, "o tempo acabou: o Ginyu some"); return; }
            List<LivingEntity> sapos = pc.lv.m_6443_(LivingEntity.class, new AABB(pc.abs(-12, -2, -12), pc.abs(14, 6, 14)),
                    e1 -> e1.m_6095_() == com.dragonminez.common.init.MainEntities.NAMEK_FROG_GINYU.get());
            if (sapos.isEmpty()) { falha(h, pc, "ele vira sapo"); return; }
            if (!pc.pagos.isEmpty()) { falha(h, pc, "ninguém vence: " + pc.pagos); return; }
            // Discards the frogs so they do not remain in the test area after the test.
            sapos.forEach(net.minecraft.world.entity.Entity::m_146870_);
            pc.fim();
            h.m_177412_();
        } catch (RuntimeException e) {
            falha(h, pc, "erro: " + e);
        }
    }

    // roda o evento passo a passo medindo o tempo de cada passo
    static String medir(String nome, Palco pc, EventosNamek.Evento ev, int passos, java.util.function.IntConsumer mexer) {
        // total and pior count nanoseconds. Only ev.passo is timed, not the player move or the
        // clock bump.
        long total = 0, pior = 0;
        for (int i = 0; i < passos; i++) {
            // Moves one player before each step, so the event sees changing positions.
            mexer.accept(i);
            pc.relogio[0] += 50;
            long t0 = System.nanoTime();
            ev.passo(pc.relogio[0]);
            long d = System.nanoTime() - t0;
            total += d;
            pior = Math.max(pior, d);
        }
        // Locale.ROOT keeps '.' as the decimal separator, which the regex in media depends on. For
        // example, total 200_000_000 ns over 400 steps gives "média 0.500 ms".
        String r = String.format(Locale.ROOT, "LAG %s: 100 jogadores, %d passos, média %.3f ms, pior %.3f ms",
                nome, passos, total / 1e6 / passos, pior / 1e6);
        LogUtils.getLogger().info("[DMZ eventos Namek] " + r);
        return r;
    }

    static double media(String r) {
        // Pulls the number after "média" and before " ms" back out of medir's text. If the format
        // changes, the text is returned unchanged and parseDouble throws.
        return Double.parseDouble(r.replaceAll(".*média ([0-9.]+) ms.*", "$1"));
    }

    @GameTest(templateNamespace = NS, template = "empty", batch = "ev_lag", timeoutTicks = 1200)
    public static void lagCemJogadores(GameTestHelper h) {
        Palco pc = new Palco(h);
        try {
            BlockPos c = pc.abs(1, 1, 1);
            UUID[] clas = {UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID()};
            for (int i = 0; i < 100; i++) {
                // Places the players on a 10 by 10 grid with offsets -5 to 4 on x and z. The clan
                // is assigned round-robin by i % 4, so there are 25 players per clan.
                ServerPlayer p = pc.entrar("Lag" + i, c.m_7918_(i % 10 - 5, 0, i / 10 - 5));
                pc.clas.put(p.m_20148_(), clas[i % 4]);
            }
            // A fixed seed makes the move sequence repeatable between runs. Each move lands within
            // -8 to 8 of c on x and z.
            Random rnd = new Random(7);
            java.util.function.IntConsumer mexer = i -> {
                ServerPlayer p = pc.jog.get(i % 100);
                pc.ir(p, c.m_7918_(rnd.nextInt(17) - 8, 0, rnd.nextInt(17) - 8));
            };

            EventosNamek.Evento col = EventosNamek.criar("namek_hill", UUID.randomUUID(), pc.jog.get(0).m_20148_(), clas[0], pc.lv,
                    c, par(3_600_000, 1, 1, "radius", "8", "head_start", "0"), List.of(c));
            EventosNamek.definirAtual(col);
            // 400 steps of 50 ms each, so 20 s of simulated time per event.
            String r1 = medir("Rei da Colina", pc, col, 400, mexer);
            col.terminar("teste");

            List<BlockPos> pos = new ArrayList<>();
            // Lays 22 spheres out in rows of 6, 4 apart on x and 6 apart on z. For example, i = 7
            // gives x = -6, z = -4.
            for (int i = 0; i < 22; i++) pos.add(pc.abs(-10 + (i % 6) * 4, 1, -10 + (i / 6) * 6));
            EventosNamek.Evento fal = EventosNamek.criar("namek_fake_balls", UUID.randomUUID(), pc.jog.get(0).m_20148_(), null, pc.lv,
                    pc.abs(-11, 1, -11), par(3_600_000, 1, 1, "count", "22", "head_start", "0", "fake_max_per_player", "0"), pos);
            EventosNamek.definirAtual(fal);
            // Palco's constructor set cadenciaToque to 1. It is raised to 4 here for the
            // fake-spheres timing only. fim resets it to 4 either way.
            EventosNamek.cadenciaToque = 4;
            String r2 = medir("Esferas Falsas", pc, fal, 400, mexer);
            fal.terminar("teste");

            EventosNamek.Evento gin = EventosNamek.criar("ginyu_hunt", UUID.randomUUID(), pc.jog.get(0).m_20148_(), null, pc.lv,
                    c, par(3_600_000, 1, 1, "swap_max", "0", "flee_percent", "100"), List.of(c));
            EventosNamek.definirAtual(gin);
            String r3 = medir("Caçada ao Ginyu", pc, gin, 400, mexer);
            gin.terminar("teste");

            org.slf4j.Logger log = LogUtils.getLogger();
            log.info("[DMZ eventos Namek] {} | {} | {}", r1, r2, r3);
            // The test fails when any of the three averages is above 1.0 ms per step.
            if (media(r1) > 1.0 || media(r2) > 1.0 || media(r3) > 1.0) {
                falha(h, pc, "acima de 1 ms por passo: " + r1 + " | " + r2 + " | " + r3);
                return;
            }
            pc.fim();
            h.m_177412_();
        } catch (RuntimeException e) {
            falha(h, pc, "erro: " + e);
        }
    }

    // Cenário de teste: troca os ganchos de EventosNamek por versões falsas e os restaura em fim()
    static final class Palco {
        final GameTestHelper h;
        final ServerLevel lv;
        final List<ServerPlayer> jog = new ArrayList<>();
        final Map<UUID, EmbeddedChannel> canais = new HashMap<>();
        final Map<UUID, UUID> clas = new HashMap<>();
        final Map<UUID, String> ips = new HashMap<>();
        /**
         * Each payment is stored as "player|recipient|amount". pagosA counts these entries by
         * player prefix.
         */
        final List<String> pagos = new ArrayList<>();
        /**
         * An array so the clock hook and the stepping loops can share and advance one value. It
         * starts at a fixed large millisecond value.
         */
        final long[] relogio = {1_000_000_000L};

        Palco(GameTestHelper h) {
            this.h = h;
            this.lv = h.m_177100_();
            // Switches EventosNamek to manual stepping with no disk saving, before any event is
            // created.
            EventosNamek.manual = true;
            EventosNamek.salvarEmDisco = false;
            EventosNamek.cadenciaToque = 1;
            EventosNamek.jogadores = l -> java.util.List.copyOf(jog);
            // Players never put in clas resolve to a null clan.
            EventosNamek.claDe = clas::get;
            EventosNamek.membroHa = u -> 1_000_000L;
            // Falls back to "ip-" plus the UUID, so every player has a distinct IP unless a test
            // sets one.
            EventosNamek.ipDe = p -> ips.getOrDefault(p.m_20148_(), "ip-" + p.m_20148_());
            // Builds the clan name from the first 4 characters of the clan UUID's string form.
            EventosNamek.nomeDoCla = c -> "cla-" + c.toString().substring(0, 4);
            EventosNamek.pagador = (op, j, rec, q) -> {
                pagos.add(j + "|" + rec + "|" + q);
                return "APPLIED";
            };
            EventosNamek.relogio = () -> relogio[0];
            // Clears the pending-payment queue and the current event, so nothing left by an
            // earlier test carries over.
            EventosNamek.pendentes.clear();
            EventosNamek.definirAtual(null);
            // Fills a 25 by 25 layer at relative y 0. The +1 shift makes it cover relative x and z
            // from -11 to 13.
            for (int dx = -12; dx <= 12; dx++) {
                for (int dz = -12; dz <= 12; dz++) {
                    lv.m_46597_(h.m_177449_(new BlockPos(dx + 1, 0, dz + 1)), Blocks.f_50069_.m_49966_());
                }
            }
        }

        BlockPos abs(int x, int y, int z) { return h.m_177449_(new BlockPos(x, y, z)); }

        ServerPlayer entrar(String nome, BlockPos onde) {
            MinecraftServer s = lv.m_7654_();
            // Each player gets a random UUID. Tests tell players apart by that UUID, never by
            // name.
            ServerPlayer p = new ServerPlayer(s, lv, new GameProfile(UUID.randomUUID(), nome));
            // An embedded Netty channel gives the connection a pipeline without a real socket. It
            // is closed again in fim or sair.
            Connection cx = new Connection(PacketFlow.SERVERBOUND);
            EmbeddedChannel ch = new EmbeddedChannel(cx);
            s.m_6846_().m_11261_(cx, p);
            // Any failure from the entry service is ignored, so players still join when that
            // service is unavailable.
            try { com.dragonminez.champions.entrada.EntradaService.liberar(p); } catch (RuntimeException | LinkageError ignored) {}
            p.m_143403_(GameType.SURVIVAL);
            // Places the player at the centre of the given block.
            p.m_8999_(lv, onde.m_123341_() + 0.5, onde.m_123342_(), onde.m_123343_() + 0.5, 0, 0);
            canais.put(p.m_20148_(), ch);
            jog.add(p);
            return p;
        }

        void ir(ServerPlayer p, BlockPos onde) {
            // Teleports to the block centre and turns the yaw by 3 degrees each call, keeping the
            // pitch.
            p.m_8999_(lv, onde.m_123341_() + 0.5, onde.m_123342_(), onde.m_123343_() + 0.5,
                    p.m_146908_() + 3f, p.m_146909_());
        }

        void andar(EventosNamek.Evento ev, long ms) {
            // Advances in 50 ms steps. A duration that is not a multiple of 50 rounds up: 120 runs
            // 3 steps and 150 ms.
            for (long t = 0; t < ms; t += 50) {
                relogio[0] += 50;
                ev.passo(relogio[0]);
            }
        }

        void fim() {
            EventosNamek.Evento at = EventosNamek.atual();
            // Only ends the current event if it has not already ended, so tests that reached the
            // time-out are not ended twice.
            if (at != null && !at.acabou) at.terminar("teste");
            EventosNamek.definirAtual(null);
            for (ServerPlayer p : jog) {
                // Each test player is removed, taken out of the server player list, and its
                // channel's outbound buffers are released before the channel is closed.
                p.m_9231_();
                lv.m_7654_().m_6846_().m_11286_(p);
                EmbeddedChannel ch = canais.get(p.m_20148_());
                if (ch != null) {
                    ch.releaseOutbound();
                    ch.close();
                }
            }
            jog.clear();
            EventosNamek.manual = false;
            EventosNamek.salvarEmDisco = true;
            EventosNamek.cadenciaToque = 4;
            // Restores the production hooks. tagDoCla and zonaLivre are reset too, even though the
            // constructor never sets them, which undoes the zone override made in the swap test.
            EventosNamek.jogadores = ServerLevel::m_6907_;
            EventosNamek.claDe = EventosNamek::claCore;
            EventosNamek.membroHa = EventosNamek::membroCore;
            EventosNamek.ipDe = EventosNamek::ipReal;
            EventosNamek.pagador = EventosNamek::pagarCore;
            EventosNamek.relogio = System::currentTimeMillis;
            EventosNamek.nomeDoCla = EventosNamek::nomeClaCore;
            EventosNamek.tagDoCla = EventosNamek::tagClaCore;
            EventosNamek.zonaLivre = EventosNamek::zonaLivreCore;
        }

        void sair(ServerPlayer p) {
            // Removes the player from jog first, so the jogadores hook stops returning them before
            // the disconnect.
            jog.remove(p);
            p.m_9231_();
            lv.m_7654_().m_6846_().m_11286_(p);
            EmbeddedChannel ch = canais.remove(p.m_20148_());
            if (ch != null) {
                ch.releaseOutbound();
                ch.close();
            }
        }

        long pagosA(ServerPlayer p) {
            // Appending "|" stops one UUID from matching a longer string that merely starts with
            // it.
            return pagos.stream().filter(x -> x.startsWith(p.m_20148_() + "|")).count();
        }
    }
}
