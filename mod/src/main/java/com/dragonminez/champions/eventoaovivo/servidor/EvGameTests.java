package com.dragonminez.champions.eventoaovivo.servidor;

import com.dragonminez.champions.entrada.EntradaService;
import com.dragonminez.champions.eventoaovivo.comum.EvCaminho;
import com.dragonminez.champions.eventoaovivo.comum.EvCenarios;
import com.dragonminez.champions.eventoaovivo.comum.EvFormacao;
import com.dragonminez.champions.eventoaovivo.comum.EvHudLayout;
import com.dragonminez.champions.eventoaovivo.comum.EvMotor;
import com.dragonminez.champions.eventoaovivo.comum.EvPalco;
import com.dragonminez.champions.eventoaovivo.comum.EvRoteiro;
import com.dragonminez.champions.eventoaovivo.comum.EvTempos;
import com.dragonminez.champions.eventoaovivo.rede.EvPacotes;
import com.dragonminez.common.stats.StatsData;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Os testes do evento, separados por lote ({@code ev_*}).
 *
 * <p>Cada teste prova <b>um</b> comportamento e diz o porquê no erro. Nada passa no
 * "se não quebrou, tudo bem": a validação tem de <i>rejeitar</i> o ruim, a âncora tem de
 * <i>voltar</i> o jogador, e a agenda tem de <i>passar pelas fases</i> na ordem.
 */
@GameTestHolder("dragonminez")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class EvGameTests {

    private EvGameTests() {}

    @SubscribeEvent
    public static void registrar(RegisterGameTestsEvent e) {
        e.register(EvGameTests.class);
    }

    /** Um jogador de verdade, com um conector de faz-de-conta que nunca recebe nada de volta. */
    static ServerPlayer jogadorDeTeste(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        ServerPlayer p = new ServerPlayer(server, h.m_177100_(),
            new GameProfile(UUID.randomUUID(), "ev" + UUID.randomUUID().toString().substring(0, 8)));
        Connection c = new Connection(PacketFlow.SERVERBOUND);
        // The channel object is not kept. Building it is what attaches the connection to an
        // in-memory Netty pipeline, so packets sent to this player have somewhere to go.
        new EmbeddedChannel(c);
        server.m_6846_().m_11261_(c, p);
        StatsData d = EvJuntar.dados(p);
        // With no stats data, the character flag is simply not set.
        if (d != null) d.getStatus().setHasCreatedCharacter(true);
        // Runtime and linkage errors are both swallowed, so a positioned player is still returned
        // when the release step cannot run here.
        try { EntradaService.liberar(p); } catch (RuntimeException | LinkageError ambiente) {
            // uma falha da liberação não impede o teste
        }
        Vec3 at = h.m_177227_(new Vec3(1.5, 2.0, 1.5));
        p.m_8999_(h.m_177100_(), at.f_82479_, at.f_82480_, at.f_82481_, 0F, 0F);
        return p;
    }

    static void tirar(GameTestHelper h, ServerPlayer p) {
        // Removal failures are ignored, so cleanup never hides the test's own result.
        try { h.m_177100_().m_7654_().m_6846_().m_11286_(p); } catch (RuntimeException ignorar) {}
    }

    /** Carrega o roteiro do jar (o evento.json), se ainda não estiver carregado. */
    static EvRoteiro roteiro(GameTestHelper h) {
        EvRoteiro R = EvAgenda.roteiro();
        // The script is loaded only once, and later calls reuse it.
        if (R == null) { EvAgenda.carregarRoteiro(); R = EvAgenda.roteiro(); }
        h.m_246336_(R != null, "o evento.json não está no jar");
        return R;
    }

    // ===== 1. A máquina de estados passa pelas fases, na ordem =====

    @GameTest(templateNamespace = "minecraft", template = "empty", batch = "ev_estados", timeoutTicks = 200)
    public static void maquinaDeEstados(GameTestHelper h) {
        MinecraftServer s = h.m_177100_().m_7654_();
        EvRoteiro R = roteiro(h);
        EvTempos T = new EvTempos(R);
        long agora = System.currentTimeMillis();
        // T0 is one hour ahead: 60 × 60,000 ms = 3,600,000 ms.
        long t0 = agora + 60 * 60_000L;

        // o relógio é fixado à mão: nada espera um tick de verdade
        EvRelogioServidor.fixar(agora);
        try {
            EvAgenda.agendar(s, t0, "America/Sao_Paulo");
            h.m_246336_(EvAgenda.estado() == EvAgenda.Estado.AGENDADO, "não ficou AGENDADO: " + EvAgenda.estado());

            // The clock only moves forward: −1700 s, −80 s, +1 s, then 0.5 s past the end. The
            // states must follow in that order.
            EvRelogioServidor.fixar(t0 - 1700000L); // T − 1700 s
            EvAgenda.tick(s);
            h.m_246336_(EvAgenda.estado() == EvAgenda.Estado.CONTAGEM, "não entrou na CONTAGEM: " + EvAgenda.estado());

            EvRelogioServidor.fixar(t0 - 80000L); // T − 80 s
            EvAgenda.tick(s);
            h.m_246336_(EvAgenda.aoVivo() != null && EvAgenda.aoVivo().prep, "o PREP não aconteceu em T−80 s");

            EvRelogioServidor.fixar(t0 + 1000L);
            EvAgenda.tick(s);
            h.m_246336_(EvAgenda.estado() == EvAgenda.Estado.AO_VIVO, "não ficou AO_VIVO no T0: " + EvAgenda.estado());

            // T.fim is in seconds and the clock is in milliseconds.
            EvRelogioServidor.fixar(t0 + (long) (T.fim * 1000) + 500L);
            EvAgenda.tick(s);
            h.m_246336_(EvAgenda.estado() == EvAgenda.Estado.ABERTO, "não ABRIU no fim do show: " + EvAgenda.estado());

            EvAgenda.fechar(s);
            h.m_246336_(EvAgenda.estado() == EvAgenda.Estado.FECHADO, "não FECHOU");
        } finally {
            EvAgenda.cancelar(s);
            EvRelogioServidor.fixar(null);
        }
        h.m_177412_();
    }

    // ===== 2. Proteções: aplicadas, valendo só na janela, e tirando no fim =====

    @GameTest(templateNamespace = "minecraft", template = "empty", batch = "ev_protecoes", timeoutTicks = 100)
    public static void protecoes(GameTestHelper h) {
        MinecraftServer s = h.m_177100_().m_7654_();
        roteiro(h);
        ServerPlayer p = jogadorDeTeste(h);
        try {
        // An empty string means the test started. Anything else is the reason it did not.
        String e = EvAgenda.teste(s, -80.0, Set.of(p.m_20148_())); // dentro do PREP
        h.m_246336_(e.isEmpty(), "o teste não começou: " + e);

        try {
            h.m_246336_(EvProtecoes.protegido(p), "o participante do teste não ficou protegido no PREP");
            float antes = p.m_21223_();
            // Five points of damage. Health must stay exactly equal.
            p.m_6469_(h.m_177100_().m_269111_().m_269264_(), 5F);
            h.m_246336_(p.m_21223_() == antes, "o dano passou da proteção");
        } finally {
            // The test is cancelled before the next check, which expects the protection to be
            // gone.
            EvAgenda.cancelarTeste(s, p.m_20148_());
        }
        // depois de acabar, a proteção sai
            h.m_277053_(EvProtecoes.protegido(p), "a proteção ficou depois do teste");
        } finally { tirar(h, p); }
        h.m_177412_();
    }

    // ===== 3. Âncora: volta ao ponto salvo e limpa =====

    @GameTest(templateNamespace = "minecraft", template = "empty", batch = "ev_ancora", timeoutTicks = 100)
    public static void ancoraERestauracao(GameTestHelper h) {
        ServerPlayer p = jogadorDeTeste(h);
        try {
        Vec3 origem = p.m_20182_();
        var posto = EvJuntar.calcular(p, UUID.randomUUID());
        EvJuntar.gravarAncora(p, posto);
        h.m_246336_(EvJuntar.lerAncora(p) != null, "a âncora não foi gravada");

        // The player is moved 20, 5, 20 away from the start. Returning must land within 1 block of
        // it.
        p.m_6021_(origem.f_82479_ + 20, origem.f_82480_ + 5, origem.f_82481_ + 20); // “foi pro show”
        EvJuntar.devolver(p);
        h.m_246336_(p.m_20182_().m_82554_(origem) < 1.0,
            "não voltou para a âncora: " + p.m_20182_() + " ≠ " + origem);
        h.m_246336_(EvJuntar.lerAncora(p) == null, "a âncora ficou depois da volta");
        } finally { tirar(h, p); }
        h.m_177412_();
    }

    // ===== 4. Validação rejeita o ruim =====

    @GameTest(templateNamespace = "minecraft", template = "empty", batch = "ev_validacao", timeoutTicks = 100)
    public static void validacao(GameTestHelper h) {
        EvRoteiro R = roteiro(h);
        EvMedidores M = new EvMedidores(R, UUID.randomUUID());
        EvRoteiro.Inter almas = R.inter("almas");
        // Two seconds into the "almas" interval.
        double t = almas.de + 2.0;
        // This ticks with no participants, only to bring the meters to t.
        M.tick(t, List.of());

        EvParticipante x = new EvParticipante(UUID.randomUUID(), "teste", 0, 0.0);
        x.rttMs = 80;
        // um histórico junto da alma, em todo o recuo
        double[] alma = M.posAlma(0, 3, 0, t);
        // There are 20 samples, 0.05 s apart, from t − 1.0 to t − 0.05. They cover the last
        // second, offset +1 on x and −1 on y from the soul.
        for (int i = 0; i < 20; i++) x.historico.anotar(t - 1.0 + i * 0.05, alma[0] + 1, alma[1] - 1, alma[2]);

        // The client timestamp is t in milliseconds. The fields after it are the soul index (3)
        // and its generation (0).
        EvPacotes.EvAcertoC2S bom = new EvPacotes.EvAcertoC2S(UUID.randomUUID(), 1, (int) (t * 1000), (byte) 0, 3, (short) 0);
        EvValidacao.Resultado ok = EvValidacao.validar(M, x, bom, t);
        h.m_246336_(ok == EvValidacao.Resultado.ACEITO, "o acerto bom foi recusado: " + ok);

        // a mesma alma de novo → ALVO ou REPETIDO
        var rep = new EvPacotes.EvAcertoC2S(UUID.randomUUID(), 2, (int) (t * 1000), (byte) 0, 3, (short) 0);
        // This reuses soul 3 with a new sequence number (2), so only the soul's own state can
        // refuse it.
        EvValidacao.Resultado r2 = EvValidacao.validar(M, x, rep, t);
        h.m_246336_(r2 == EvValidacao.Resultado.ALVO || r2 == EvValidacao.Resultado.REPETIDO,
            "a alma estourada aceitou de novo: " + r2);

        // o carimbo velho do cliente → TEMPO
        var velho = new EvPacotes.EvAcertoC2S(UUID.randomUUID(), 3, (int) ((t - 2.0) * 1000), (byte) 0, 4, (short) 0);
        EvValidacao.Resultado tempo = EvValidacao.validar(M, x, velho, t);
        h.m_246336_(tempo == EvValidacao.Resultado.TEMPO, "o carimbo velho passou: " + tempo);

        // o histórico dele fica longe da alma → DISTANCIA
        double[] longe = M.posAlma(0, 5, 0, t);
        EvParticipante y = new EvParticipante(UUID.randomUUID(), "longe", 1, 0.0);
        // This history stays 30 blocks off on x from soul 5 for the whole second.
        for (int i = 0; i < 20; i++) y.historico.anotar(t - 1.0 + i * 0.05, longe[0] + 30, longe[1], longe[2]);
        EvPacotes.EvAcertoC2S perto = new EvPacotes.EvAcertoC2S(UUID.randomUUID(), 1, (int) (t * 1000), (byte) 0, 5, (short) 0);
        EvValidacao.Resultado dist = EvValidacao.validar(M, y, perto, t);
        h.m_246336_(dist == EvValidacao.Resultado.DISTANCIA, "o acerto de longe passou: " + dist);

        // a geração errada → ALVO
        EvPacotes.EvAcertoC2S geracao = new EvPacotes.EvAcertoC2S(UUID.randomUUID(), 4, (int) (t * 1000), (byte) 0, 6, (short) 3);
        EvValidacao.Resultado gen = EvValidacao.validar(M, x, geracao, t);
        h.m_246336_(gen == EvValidacao.Resultado.ALVO, "a geração errada passou: " + gen);

        // rajada: 20 acertos no mesmo instante → no máximo 12 (taxa + rajada)
        int aceitos = 0;
        // Each shot aims at its own soul (10 to 29) and its history is rebuilt right under that
        // soul. Distance, target and repeat checks all pass, so only the rate limit can turn a
        // shot away. At most 12 of the 20 may be accepted.
        for (int i = 0; i < 20; i++) {
            double[] a = M.posAlma(0, 10 + i, 0, t);
            x.historico.limpar();
            for (int j = 0; j < 20; j++) x.historico.anotar(t - 1.0 + j * 0.05, a[0], a[1] - 1, a[2]);
            var tiro = new EvPacotes.EvAcertoC2S(UUID.randomUUID(), 10 + i, (int) (t * 1000), (byte) 0, 10 + i, (short) 0);
            if (EvValidacao.validar(M, x, tiro, t) == EvValidacao.Resultado.ACEITO) aceitos++;
        }
        h.m_246336_(aceitos <= 12, "a taxa deixou passar " + aceitos + " num instante (rajada máx. 12)");
        h.m_177412_();
    }

    // ===== 5. Contagens: passos, ritmo, votos, o leque por linha =====

    @GameTest(templateNamespace = "minecraft", template = "empty", batch = "ev_contagens", timeoutTicks = 100)
    public static void contagens(GameTestHelper h) {
        EvRoteiro R = roteiro(h);
        EvMedidores M = new EvMedidores(R, UUID.randomUUID());

        EvParticipante bom = new EvParticipante(UUID.randomUUID(), "bom", 0, 0.0);
        EvParticipante fora = new EvParticipante(UUID.randomUUID(), "fora", 1, 0.0);
        List<EvParticipante> ps = List.of(bom, fora);

        // o bom fica na laje acesa do palco em todo passo; o outro, longe
        for (int n = 0; n < M.passos.length; n++) {
            double tb = M.passos[n];
            int[] l = EvPalco.pista(n);
            // This scans the 81 cells of the 9×9 track row by row for the first non-zero one. For
            // example, idx 12 gives column 12 % 9 = 3 and row 12 / 9 = 1.
            int idx = 0; while (idx < 81 && l[idx] == 0) idx++;
            double[] c = EvPalco.laje(idx % 9, idx / 9);
            // Seven samples at ±0.15 s around each step, so the check finds the player wherever it
            // looks inside that span.
            for (int j = -3; j <= 3; j++) {
                bom.historico.anotar(tb + j * 0.05, c[0], 0, c[2]);
                fora.historico.anotar(tb + j * 0.05, 40, 0, 40);
            }
            // Both players are marked as having just given input, so the absent one counts as
            // active but missing. That is what makes the rhythm 1 of 2, which is 50%.
            fora.ultimoInput = tb; bom.ultimoInput = tb;
            // Each step is judged 0.7 s after its beat.
            M.tickDanca(tb + 0.7, ps);
        }
        h.m_246336_(bom.passos == M.passos.length, "o bom errou passos: " + bom.passos + "/" + M.passos.length);
        h.m_246336_(fora.passos == 0, "quem estava fora acertou " + fora.passos);
        h.m_246336_(Math.abs(M.ritmo() - 0.5) < 1e-9, "o ritmo de 1 em 2 não deu 50%: " + M.ritmo());

        // o corte: votos ao vivo, e o meio indeciso cai no lado do sorteio
        EvRoteiro.Inter v = R.inter("voto");
        EvParticipante d = new EvParticipante(UUID.randomUUID(), "d", 2, 0.0);
        EvParticipante o = new EvParticipante(UUID.randomUUID(), "o", 3, 0.0);
        EvParticipante m = new EvParticipante(UUID.randomUUID(), "m", 4, 0.0);
        // d sits at x = −10, o at +10, and m at 0, the undecided middle.
        d.ultimaPos = new double[]{-10, 16, 0}; o.ultimaPos = new double[]{10, 16, 0}; m.ultimaPos = new double[]{0, 16, 0};
        for (EvParticipante x : List.of(d, o, m)) x.ultimoInput = v.de;
        // One second into the vote, only d and o count in the live tally.
        M.tickVoto(v.de + 1.0, List.of(d, o, m));
        h.m_246336_(M.votoDoces == 1 && M.votoOssos == 1, "o placar ao vivo errou: " + M.votoDoces + "×" + M.votoOssos);
        // 0.1 s after the vote ends the groups are final, and m's side comes from the draw on its
        // id.
        M.tickVoto(v.ate + 0.1, List.of(d, o, m));
        h.m_246336_(d.grupo == 1 && o.grupo == 2 && (m.grupo == 1 || m.grupo == 2),
            "os grupos finais erraram: " + d.grupo + "," + o.grupo + "," + m.grupo);
        h.m_246336_(m.grupo == EvMedidores.sorteioGrupo(m.id), "o meio não foi pelo sorteio da semente");

        // o leque: uma linha atinge no plano dela, não atinge longe do plano
        EvRoteiro.Inter dr = R.inter("dragao");
        double[] tt = EvPalco.lequeTempos(0, dr.de, M.barra);
        double[] cab = EvPalco.dragao(0.0, tt[1], EvMotor.curva(R.mundo.dragSobe, tt[1], 0D),
            EvMotor.curva(R.mundo.dragCabeca, tt[1], 0D));
        EvPalco.Leque L = EvPalco.leque(0, cab, false);
        EvParticipante no = new EvParticipante(UUID.randomUUID(), "no", 5, 0.0);
        EvParticipante longe = new EvParticipante(UUID.randomUUID(), "longe", 6, 0.0);
        // no alvo da linha: um ponto que o disparo corta
        double[] a = L.alvo();
        // Two samples 0.1 s either side of tt[1], 0.9 below the target's y.
        no.historico.anotar(tt[1] - 0.1, a[0], a[1] - 0.9, a[2]);
        no.historico.anotar(tt[1] + 0.1, a[0], a[1] - 0.9, a[2]);
        // longe do plano, no eixo do alvo: não toca no disparo
        double[] fx = TfBaseAcesso.soma(a, L.n(), 6.0);
        longe.historico.anotar(tt[1] - 0.1, fx[0], fx[1] - 0.9, fx[2]);
        longe.historico.anotar(tt[1] + 0.1, fx[0], fx[1] - 0.9, fx[2]);
        no.ultimoInput = longe.ultimoInput = tt[1];
        M.tickDragao(tt[1] + 0.3, List.of(no, longe));
        h.m_277053_(no.intacto, "quem estava no plano do leque não foi atingido");
        h.m_246336_(longe.intacto, "quem estava a 6 blocos do plano foi atingido");
        h.m_177412_();
    }

    /** Soma {@code a + n·k}, ponto a ponto. */
    static final class TfBaseAcesso {
        /**
         * This expects three-element arrays. For example, a = (1, 2, 3), n = (0, 1, 0) and k = 6
         * give (1, 8, 3).
         */
        static double[] soma(double[] a, double[] n, double k) {
            return new double[]{a[0] + n[0] * k, a[1] + n[1] * k, a[2] + n[2] * k};
        }
    }

    // ===== 6. Revisão 04: o limite do teste e as fases do puxão =====

    @GameTest(templateNamespace = "minecraft", template = "empty", batch = "ev_r04", timeoutTicks = 100)
    public static void revisao04(GameTestHelper h) {
        // o teste recusa um t além do fim do show
        MinecraftServer s = h.m_177100_().m_7654_();
        EvRoteiro R = roteiro(h);
        ServerPlayer p = jogadorDeTeste(h);
        // A non-empty return means the test was refused. The player is removed before the check so
        // that a failure does not leave it in the world.
        boolean recusou = !EvAgenda.teste(s, R.fim + 1.0, Set.of(p.m_20148_())).isEmpty();
        tirar(h, p);
        h.m_246336_(recusou, "o teste aceitou um t além do fim do show");

        // cada salto tem as fases nessa ordem, e o corpo
        // ATRAVESSA a fenda (visível → sem corpo na força total → visível)
        EvFormacao.Tempos T = EvFormacao.tempos(R);
        h.m_246336_(!T.saltos.isEmpty(), "o roteiro não tem saltos com puxão");
        for (EvFormacao.Salto x : T.saltos) {
            // as fases em ordem
            h.m_246336_(x.abre() <= x.puxa() && x.puxa() <= x.t() - x.den() && x.t() < x.fecha(),
                "as fases do puxão fora de ordem em " + x.id());
            EvRoteiro.Beat para = x.para() == null ? null : R.beat(x.para());
            // Jumps on screen, f_olho, and jumps with no target beat or a hidden body are left out
            // of the crossing check. Their order is still checked above.
            if (x.tela() || "f_olho".equals(x.id()) || para == null || "oculto".equals(para.corpo())) continue;
            // a silhueta atravessa a fenda: some na força (visível = false) e volta a ser visível depois
            boolean sumiu = false, voltou = false;
            for (double t = x.puxa(); t < x.fecha(); t += 0.02) {
                EvFormacao.Pose o = EvFormacao.corpo(R, 5, t, t, null);
                // Disappearing only counts before the jump instant, and reappearing only counts
                // more than 0.4 s after it. A body visible the whole time fails both.
                if (!o.visivel() && t < x.t()) sumiu = true;
                if (o.visivel() && t > x.t() + 0.4) voltou = true;
            }
            h.m_246336_(sumiu && voltou, "o corpo não atravessou a fenda " + x.id());
        }
        h.m_177412_();
    }

    // ===== 7. Entrada atrasada cabe no perdão =====

    @GameTest(templateNamespace = "minecraft", template = "empty", batch = "ev_atrasada", timeoutTicks = 100)
    public static void entradaAtrasada(GameTestHelper h) {
        MinecraftServer s = h.m_177100_().m_7654_();
        EvRoteiro R = roteiro(h);
        EvTempos T = new EvTempos(R);
        // passos variados: ATO 0, dentro do show, e DEPOIS do teleporte ao destino
        for (double t : new double[]{-30, 60, T.teleporteDestino + 3}) {
            ServerPlayer p = jogadorDeTeste(h);
            try {
            String e = EvAgenda.teste(s, t, Set.of(p.m_20148_()));
            h.m_246336_(e.isEmpty(), "o teste em t=" + t + " não começou: " + e);
            EvSessao x = null;
            // If several sessions hold the player, the last one wins.
            for (var y : EvAgenda.testes()) if (y.participante(p.m_20148_()) != null) x = y;
            h.m_246336_(x != null, "sem sessão para t=" + t);
            EvParticipante q = x.participante(p.m_20148_());

            if (t < 0) {
                h.m_246336_(Double.isNaN(q.teleportarEm), "no ATO 0 não há teleporte agendado");
            } else if (t < T.teleporteDestino) {
                // entrou no show: o palco, em metade dos 3 s (1,5 s)
                h.m_246336_("palco".equals(q.teleportarPara) && Math.abs(q.teleportarEm - t - 1.5) < 0.05,
                    "no show: o palco curto (metade de 3 s)");
            } else {
                // o teleporte ao destino já passou: o destino, em 1 s
                h.m_246336_("destino".equals(q.teleportarPara) && Math.abs(q.teleportarEm - t - 1.0) < 0.05,
                    "depois do teleporte ao destino: o túnel curto");
            }
            // The anchor is only required from t = -3.0 on, so the -30 case skips this check.
            if (t >= -3.0) {
                h.m_246336_(!Double.isNaN(q.ancoraEm) && EvJuntar.lerAncora(p) != null,
                    "a âncora não foi gravada na entrada atrasada");
            }
            // Each case is cancelled before the next, so every player gets its own session.
            } finally {
            EvAgenda.cancelarTeste(s, p.m_20148_());
            tirar(h, p);
            }
        }
        h.m_177412_();
    }

    // ===== 8. O pouso não cai no magma, na água, nem sem espaço pra ficar de pé =====

    @GameTest(templateNamespace = "minecraft", template = "empty", batch = "ev_pouso", timeoutTicks = 100)
    public static void chaoSeguro(GameTestHelper h) {
        ServerLevel lv = h.m_177100_();
        BlockPos b = h.m_177449_(new BlockPos(1, 1, 1));
        lv.m_7731_(b, Blocks.f_50069_.m_49966_(), 3); // o chão
        // The check is made at the position above the floor block.
        h.m_246336_(EvDestino.chaoSeguro(lv, b.m_7494_()), "pedra com 3 de ar recusada");

        BlockPos w = b.m_122030_(2);
        lv.m_7731_(w, Blocks.f_50069_.m_49966_(), 3);
        lv.m_7731_(w.m_7494_(), Blocks.f_49990_.m_49966_(), 3);
        h.m_277053_(EvDestino.chaoSeguro(lv, w.m_7494_()), "água aceita");

        BlockPos l = b.m_122030_(4);
        lv.m_7731_(l, Blocks.f_50450_.m_49966_(), 3);
        h.m_277053_(EvDestino.chaoSeguro(lv, l.m_7494_()), "magma aceito");

        // This uses a different axis from the water and magma cases, so no setup shares a column
        // with another.
        BlockPos c = b.m_122020_(2);
        lv.m_7731_(c, Blocks.f_50069_.m_49966_(), 3);
        // Floor at c and ceiling at c + 3 leave two air blocks. The first case's message speaks of
        // three.
        lv.m_7731_(c.m_6630_(3), Blocks.f_50069_.m_49966_(), 3); // teto logo acima da cabeça
        h.m_277053_(EvDestino.chaoSeguro(lv, c.m_7494_()), "teto baixo aceito");

        BlockPos f = b.m_122020_(4);
        lv.m_7731_(f, Blocks.f_50069_.m_49966_(), 3); // o chão livre
        h.m_246336_(EvDestino.chaoSeguro(lv, f.m_7494_()), "o chão do lado das folhas recusado");
        h.m_177412_();
    }

    // ===== 9. O forceload não pisa no de quem tinha carregado primeiro =====

    @GameTest(templateNamespace = "minecraft", template = "empty", batch = "ev_forceload", timeoutTicks = 100)
    public static void forceload(GameTestHelper h) {
        MinecraftServer s = h.m_177100_().m_7654_();
        ServerLevel lv = h.m_177100_();
        ChunkPos base = new ChunkPos(h.m_177449_(BlockPos.f_121853_));
        // The chunks are 40 chunks away from the test area, and ours is 2 further on x, so the two
        // stay distinct.
        ChunkPos outro = new ChunkPos(base.f_45578_ + 40, base.f_45579_ + 40);
        ChunkPos nosso = new ChunkPos(base.f_45578_ + 42, base.f_45579_ + 40);

        // This chunk is forced before the event runs, so the event sees it as already held by
        // something else. It must not add it to its own list or release it.
        lv.m_8602_(outro.f_45578_, outro.f_45579_, true); // já forçado por outra coisa
        try {
            EvDestino.forcar(s, lv, List.of(outro, nosso)); // o evento inclui os dois
            h.m_246336_(lv.m_8902_().contains(nosso.m_45588_()), "o chunk do evento não foi forçado");
            String dim = lv.m_46472_().m_135782_().toString();
            // The event's list is per dimension, keyed by the dimension id, and holds packed chunk
            // keys.
            Set<Long> nossos = EvDados.de(s).forcados.get(dim);
            h.m_246336_(nossos != null && nossos.contains(nosso.m_45588_()) && !nossos.contains(outro.m_45588_()),
                "a lista do evento pegou o chunk de outra coisa");

            EvDestino.soltar(s, dim);
            h.m_277053_(lv.m_8902_().contains(nosso.m_45588_()), "o chunk do evento não foi solto");
            h.m_246336_(lv.m_8902_().contains(outro.m_45588_()), "o evento soltou o chunk de outra coisa");
        } finally {
            // The outside chunk is unforced even on failure, so the world is not left holding it.
            lv.m_8602_(outro.f_45578_, outro.f_45579_, false);
        }
        h.m_177412_();
    }

    // ===== 10. As ondas de entrada escalonam =====

    @GameTest(templateNamespace = "minecraft", template = "empty", batch = "ev_ondas", timeoutTicks = 40)
    public static void ondas(GameTestHelper h) {
        EvTempos T = new EvTempos(roteiro(h));
        // 8 por onda, 0,2 s entre ondas: o 9º sai depois, e o 100º entra em 2,4 s
        List<Double> l = new ArrayList<>();
        // There are 8 per wave and 0.2 s between waves. Index 8 is wave 1, at +0.2 s. Index 99 is
        // wave 99 / 8 = 12, at +12 × 0.2 = 2.4 s.
        for (int i = 0; i < 100; i++) l.add(EvSessao.tempoDaOnda(i, T));
        // This uses exact equality, so the first wave must return exactly T.teleporteDestino, with
        // no arithmetic on it.
        h.m_246336_(l.get(0) == T.teleporteDestino && l.get(7) == T.teleporteDestino, "a 1ª onda não tem 8");
        h.m_246336_(Math.abs(l.get(8) - T.teleporteDestino - 0.2) < 1e-9,
            "a 2ª onda não sai 0,2 s depois");
        h.m_246336_(Math.abs(l.get(99) - T.teleporteDestino - 2.4) < 1e-9,
            "100 jogadores não cabem em 2,5 s");
        h.m_177412_();
    }

    // ===== 11. Sem destino, o conferir avisa =====

    @GameTest(templateNamespace = "minecraft", template = "empty", batch = "ev_semdestino", timeoutTicks = 40)
    public static void semDestino(GameTestHelper h) {
        // o destino SEM loc é a praça da dimensão do evento
        EvConfig c = new EvConfig();
        // Without a destination the result must be the plaza of the event dimension, and checking
        // it must warn.
        c.destino = null;
        EvDestino d = new EvDestino(c);
        h.m_246336_(d.praca && d.dim.equals(EvDimensao.CHAVE),
            "sem loc, o destino não é a praça da dimensão do evento");

        boolean avisou = false;
        for (String a : EvDestino.conferir(h.m_177100_().m_7654_(), c))
            if (a.contains("sem destino")) avisou = true;
        h.m_246336_(avisou, "o agendar não avisa a falta do destino");
        h.m_177412_();
    }

    // ===== 12. A câmera não passa por dentro da parede e sai igual nas duas vezes =====

    @GameTest(templateNamespace = "minecraft", template = "empty", batch = "ev_camera", timeoutTicks = 100)
    public static void camera(GameTestHelper h) {
        EvRoteiro R = roteiro(h);
        EvTempos T = new EvTempos(R);
        // as batidas dentro da janela, contadas a partir da revelação
        List<Double> bs = new ArrayList<>();
        // Beats in [revela, outro) are moved to start at revela. The 1e-6 margin keeps a beat
        // sitting on the boundary.
        for (double b : R.batidas) if (b >= T.revela - 1e-6 && b < T.outro - 1e-6) bs.add(b - T.revela);
        double[] batidas = bs.stream().mapToDouble(Double::doubleValue).toArray();
        EvCaminho.Opcoes o = new EvCaminho.Opcoes(new double[]{0.5, 64, 0.5}, T.janelaChegada, batidas, 160);

        // Two runs from fresh inputs, so determinism is compared across separate calls.
        EvCaminho.Resultado a = EvCaminho.processar(EvCaminho.gravacaoTeste("pinos"), o, EvCaminho.mundoTeste("A"));
        EvCaminho.Resultado b = EvCaminho.processar(EvCaminho.gravacaoTeste("pinos"), o, EvCaminho.mundoTeste("A"));
        h.m_246336_(EvCaminho.hash(a.chaves()) == EvCaminho.hash(b.chaves()),
            "a suavização não é determinística");
        // a última chave cai na chegada
        h.m_246336_(Math.abs(a.chaves().get(a.chaves().size() - 1).t - T.janelaChegada) < 1e-9,
            "a janela não termina na chegada");
        // cada pino manual de batida cai exatamente sobre ela
        for (EvCaminho.Chave k : a.chaves()) {
            // Only manual pins with batida ≥ 0 index into the beat array.
            if (k.manual && k.batida >= 0)
                h.m_246336_(Math.abs(k.t - batidas[k.batida]) < 1e-9,
                    "o pino da batida " + k.batida + " não caiu na batida");
        }
        // a câmera não cruza nenhum bloco sólido na janela
        EvCaminho.Caminho c = new EvCaminho.Caminho(a.chaves());
        // Samples are every 0.05 s, and the offsets are added to the origin given to the options.
        for (double t = 0; t <= T.janelaChegada; t += 0.05) {
            EvCaminho.Pose p = c.amostrar(t);
            h.m_246336_(EvCaminho.livre(new double[]{0.5 + p.x(), 64 + p.y(), 0.5 + p.z()},
                    EvCaminho.mundoTeste("A")),
                "a câmera passa a menos de 0,3 bloco do sólido em t=" + t);
        }
        h.m_177412_();
    }

    // ===== 13. Os 19 cenários batem com as somas do D =====

    /** As somas de referência dos cenários. Cada linha é {cenário, soma-do-D}. */
    static final String[][] SOMA_D = {
        {"salao", "f782f2a7d063"}, {"corredor", "b372c9897bf7"}, {"papel", "28f095b1bb6b"},
        {"pixel", "caab1694f9c2"}, {"catedral", "78aa334427d1"}, {"gigante", "7f08d7048314"},
        {"serpente", "e9852efa3b5f"}, {"escolha", "3a1224bceaf3"}, {"doces", "3fcc2787b974"},
        {"ossos", "24db51047a45"}, {"sombras", "685b8ddc1aa9"}, {"abismo", "ed914db7894e"},
        {"kami", "45546ec76be8"}, {"namek", "640badc7d851"}, {"espelhos", "e0f91667581a"},
        {"velas", "7031ecb73103"}, {"ceu", "c8671eb7036c"}, {"anel", "49144847e2a0"},
        {"bastidor", "53d8a22edcc6"}
    };

    @GameTest(templateNamespace = "minecraft", template = "empty", batch = "ev_cenarios", timeoutTicks = 100)
    public static void cenarios(GameTestHelper h) {
        // The table and the scenario list must have the same length, 19.
        h.m_246336_(EvCenarios.ids().size() == SOMA_D.length, "os cenários do D não são 19");
        for (String[] s : SOMA_D) {
            // a soma de cada cenário bate com a de referência
            String j = EvCenarios.somaDeReferencia(s[0]);
            h.m_246336_(s[1].equals(j),
                "o cenário " + s[0] + " saiu diferente do D (" + j + " ≠ " + s[1] + ")");
            // pra cada tl varrido, o orçamento vale e nenhum «null» escapa
            int max = 0;
            for (int i = 0; i < 60; i++) {
                // tl runs from -2.0 to -2.0 + 59 × 0.173 = 8.207. The 0.173 step keeps the samples
                // off round values.
                double tl = -2.0 + i * 0.173; // passo fora do grid
                EvCenarios.Ctx c = new EvCenarios.Ctx();
                c.tl = tl; c.dur = 8.0; c.mundo.velas = 12; c.mundo.pista = 1.0;
                List<EvCenarios.Peca> L = EvCenarios.pecas(s[0], 100.0 + tl, c);
                max = Math.max(max, L.size());
                for (EvCenarios.Peca p : L)
                    h.m_246336_(p.json().indexOf("null") < 0,
                        "o cenário " + s[0] + " tem número inválido em tl=" + tl);
            }
            // The budget is checked against the largest piece count over all 60 samples, not
            // against each one.
            h.m_246336_(max <= EvCenarios.orcamento(s[0]),
                "o cenário " + s[0] + " passou do orçamento: " + max);
        }
        h.m_177412_();
    }

    // ===== 14. As zonas do HUD conferem =====

    @GameTest(templateNamespace = "minecraft", template = "empty", batch = "ev_hud", timeoutTicks = 40)
    public static void hudZonas(GameTestHelper h) {
        EvRoteiro R = roteiro(h);
        JsonObject H = R.raiz.getAsJsonObject("HUD");
        // Both the object and "telas" are required before the zones are checked.
        h.m_246336_(H != null && H.has("telas"), "o roteiro não tem o HUD com as telas");
        List<String> erros = EvHudLayout.verificarZonas(H);
        h.m_246336_(erros.isEmpty(), "o HUD: " + erros);
        h.m_177412_();
    }
}
