/*
 * Runs a weekly migration of a herd of space rowers along a seeded route between catalogued
 * bodies, as a LugarFauna for the "migracao" config section. A route sample (period, centre,
 * heading, yaw), cached for each wall-clock second, feeds three place queries: a radar marker,
 * real spawn slots for the adults plus a flanking predator, and a formation of virtual followers
 * trailing the centre. A server tick handler steers the current period's adult bodies toward a
 * point just ahead of the centre, removes bodies from other periods, and logs flying players who
 * escort the herd. When the period rolls over, the previous one is closed and escorts may be
 * rewarded; losses arrive through a callback set at common setup and are kept per period in
 * FaunaMigracaoDados.
 */
package com.dragonminez.champions.fauna.espaco.lugares;

import com.dragonminez.champions.fauna.espaco.Especies;
import com.dragonminez.champions.fauna.espaco.FaunaEspaco;
import com.dragonminez.champions.fauna.espaco.FaunaEspacoChave;
import com.dragonminez.champions.fauna.espaco.FaunaEspacoServico;
import com.dragonminez.champions.fauna.espaco.FaunaGrupo;
import com.dragonminez.champions.fauna.espaco.LugarFauna;
import com.dragonminez.champions.fauna.espaco.comportamento.RemadorRegra;
import com.dragonminez.champions.fauna.espaco.config.FaunaEspacoConfig;
import com.dragonminez.champions.fauna.espaco.entidade.FaunaEspacoEntity;
import com.dragonminez.champions.fauna.espaco.movimento.DesvioRota;
import com.dragonminez.champions.fauna.espaco.movimento.Esferas;
import com.dragonminez.champions.fauna.espaco.movimento.RotaSemanal;
import com.dragonminez.champions.fauna.espaco.pop.FonteGradeELugares;
import com.dragonminez.champions.fauna.espaco.pop.Grade;
import com.dragonminez.champions.fauna.espaco.pop.Materializador;
import com.dragonminez.champions.fauna.espaco.pop.Regioes;
import com.dragonminez.champions.fauna.espaco.premios.FaunaPremios;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class FaunaMigracaoRemadores implements LugarFauna {

    private static final String SECAO = "migracao";
    private static final String PREFIXO = "remador_rota:";
    /**
     * Defaults for the matching config keys; FOLGA is only read when the route is built, so a
     * change needs limpar to take effect.
     */
    private static final double FOLGA = 512.0, ALCANCE = 512.0, ESPACO = 44.0, VELOCIDADE = 0.5;
    private static final double ESCOLTA_RAIO = 128.0, CHEGADA_RAIO = 256.0, CHEGADA_PCT = 60.0;
    private static final double TALHA_DIST = 100.0;
    /**
     * Minimum escort time per player, in milliseconds, before a closed period pays a reward.
     */
    private static final long ESCOLTA_MIN_MS = 45_000L;

    private static final FaunaMigracaoRemadores INSTANCIA = new FaunaMigracaoRemadores();

    private List<Regioes.Corpo> corpos = List.of();
    private RotaSemanal rota;
    /**
     * Wall-clock seconds of the last route sample and of the last escort pass; MIN_VALUE makes the
     * first call of each always run.
     */
    private long ultimo = Long.MIN_VALUE, ultimoRegistro = Long.MIN_VALUE;
    /**
     * Cached sample for the second in ultimo; stays null for that whole second when the route
     * point lies inside a body.
     */
    private Amostra amostra;

    private FaunaMigracaoRemadores() {}

    private record Amostra(long periodo, Vec3 centro, Vec3 frente, float yaw) {}

    static Lugar marca(ServerLevel nivel, long agora, double alcance) {
        if (!FaunaEspacoChave.habilitada(Especies.REMADOR)) return null;
        Amostra a = INSTANCIA.amostrar(agora);
        if (a == null) return null;
        FaunaMigracaoDados d = FaunaMigracaoDados.de(nivel.m_7654_());
        // Losses count only for the sampled period, so the radar stays hidden only once both real
        // adults of the current week are gone.
        if (d.periodo == a.periodo && d.perdidos >= ADULTOS_REAIS) return null;
        return item(a, "radar", Especies.REMADOR.id(), a.centro, 0, alcance);
    }

    /**
     * The herd is 2 real adults and 12 virtual followers; each recorded loss removes 1 adult and 3
     * followers.
     */
    private static final int ADULTOS_REAIS = 2;
    private static final int VIRTUAIS = 12;
    private static final int VIRTUAIS_POR_PERDA = 3;

    @Override public String nome() { return SECAO; }

    @Override
    public List<Lugar> vagas(ServerLevel nivel, double x, double y, double z, double raio, long agora) {
        if (!FaunaEspacoChave.habilitada(Especies.REMADOR)) return List.of();
        Amostra a = amostrar(agora);
        // Compares squared distances, so raio is the plain search radius around the query point.
        if (a == null || a.centro.m_82531_(x, y, z) > raio * raio) return List.of();
        FaunaMigracaoDados d = FaunaMigracaoDados.de(nivel.m_7654_());
        int perdidos = d.periodo == a.periodo ? d.perdidos : 0;
        // Example: one loss this period leaves 1 adult slot; two or more leave none and no slots
        // are offered.
        int adultos = Math.max(0, ADULTOS_REAIS - perdidos);
        if (adultos == 0) return List.of();
        Lugar manada = item(a, "adultos", Especies.REMADOR.id(), a.centro, adultos, 0);
        double dist = Math.max(0.0, config("talha_dist", TALHA_DIST));
        // Horizontal perpendicular to the heading, (-z, 0, x) normalised, so the predator sits
        // talha_dist blocks to one side of the herd.
        Vec3 lado = new Vec3(-a.frente.f_82481_, 0, a.frente.f_82479_).m_82541_();
        Vec3 predador = a.centro.m_82549_(lado.m_82490_(dist));
        // The predator is dropped when disabled by a non-positive distance or when its spot falls
        // within 18 blocks of a body.
        if (dist <= 0 || Regioes.dentro(predador.f_82479_, predador.f_82480_, predador.f_82481_, corpos, 18.0)) {
            return List.of(manada);
        }
        return List.of(manada, item(a, "talha", Especies.TALHA_COMETA.id(), predador, 1, 0));
    }

    @Override
    public List<Lugar> lista(ServerLevel nivel, double x, double y, double z, double raio, long agora) {
        if (!FaunaEspacoChave.habilitada(Especies.REMADOR)) return List.of();
        Amostra a = amostrar(agora);
        // The configured range is capped at ALCANCE and at the caller's radius.
        double alcance = Math.min(raio, Math.max(0.0, Math.min(ALCANCE, config("alcance_lista", ALCANCE))));
        double espaco = Math.max(1.0, config("espaco_manada", ESPACO));
        // Quick reject: no follower can be farther than about five herd spacings from the centre,
        // so a query beyond that range plus slack yields nothing.
        if (a == null || a.centro.m_82531_(x, y, z) > Math.pow(alcance + espaco * 5.0, 2)) return List.of();
        Vec3 lado = new Vec3(-a.frente.f_82481_, 0, a.frente.f_82479_).m_82541_();
        FaunaMigracaoDados d = FaunaMigracaoDados.de(nivel.m_7654_());
        int perdidos = d.periodo == a.periodo ? d.perdidos : 0;
        // Example: one loss gives 12 - 3 = 9 followers; four losses give none.
        int visiveis = Math.max(0, VIRTUAIS - perdidos * VIRTUAIS_POR_PERDA);
        List<Lugar> resultado = new ArrayList<>(visiveis);
        for (int i = 0; i < visiveis; i++) {
            // Followers alternate sides, one then two spacings out, in rows of four behind the
            // centre. With spacing 44: i = 0 is 44 right, 44 back, 11 up; i = 2 is 88 right; i = 5
            // is 44 left, 88 back, 8.8 down.
            double ladoN = (i % 2 == 0 ? 1 : -1) * espaco * (1 + (i / 2) % 2);
            Vec3 pos = a.centro.m_82546_(a.frente.m_82490_(espaco * (1 + i / 4)))
                    .m_82549_(lado.m_82490_(ladoN))
                    .m_82520_(0, i % 3 == 0 ? espaco / 4 : -espaco / 5, 0);
            // Skipping keeps the index in the id, so a follower's id stays the same while others
            // drop out of range or into a body.
            if (pos.m_82531_(x, y, z) > alcance * alcance
                    || Regioes.dentro(pos.f_82479_, pos.f_82480_, pos.f_82481_, corpos, 16.0)) continue;
            // Every third follower is a calf.
            String especie = i % 3 == 0 ? Especies.REMADOR_FILHOTE.id() : Especies.REMADOR.id();
            resultado.add(item(a, "virtual:" + i, especie, pos, 0, alcance));
        }
        return resultado;
    }

    @SubscribeEvent
    public static void seguirRotaSemanal(TickEvent.ServerTickEvent evento) {
        if (evento.phase != TickEvent.Phase.END || !FaunaEspacoChave.habilitada(Especies.REMADOR)) return;
        ServerLevel nivel = FaunaEspacoServico.espaco();
        Materializador motor = FaunaEspacoServico.materializador();
        if (nivel == null || nivel.m_7654_() != evento.getServer() || motor == null) return;
        long agora = System.currentTimeMillis();
        Amostra a = INSTANCIA.amostrar(agora);
        if (a == null) return;
        FaunaMigracaoDados d = FaunaMigracaoDados.de(evento.getServer());
        if (d.periodo != a.periodo) {
            // The old period is closed only when it is exactly the previous one; after longer gaps
            // the data just advances. Closing runs before avancar so it still sees the ending
            // period's losses and escorts.
            if (d.periodo == a.periodo - 1) fechar(evento.getServer(), motor, a, d, agora);
            d.avancar(a.periodo);
        }
        // Adults are steered one herd spacing ahead of the sampled centre along the heading; speed
        // is clamped to 0 through 1.5.
        Vec3 alvo = a.centro.m_82549_(a.frente.m_82490_(Math.max(1.0, config("espaco_manada", ESPACO))));
        double velocidade = Math.max(0, Math.min(1.5, config("velocidade", VELOCIDADE)));
        for (FaunaGrupo g : motor.grupos()) {
            if (!g.lugarId().startsWith(PREFIXO) || g.nivel() != nivel) continue;
            // Group ids embed the period, so any group from another week is found here and its
            // bodies removed.
            if (!g.lugarId().startsWith(PREFIXO + a.periodo + ":")) {
                for (Mob m : g.corpos()) if (m instanceof FaunaEspacoEntity virou) virou.sumir();
                continue;
            }
            // Only adult groups are steered and escorted; calves and the predator are skipped.
            if (g.especie() != Especies.REMADOR) continue;
            for (Mob m : g.corpos()) {
                if (m instanceof FaunaEspacoEntity r) RemadorRegra.rota(r, alvo, velocidade);
            }
            long segundo = Math.floorDiv(agora, 1000);
            // The second counter is shared across groups, so at most one group per second logs
            // escorts, which keeps the 1000 ms credit in step with real time.
            if (INSTANCIA.ultimoRegistro == segundo) continue;
            INSTANCIA.ultimoRegistro = segundo;
            registrarEscolta(nivel, g.centro(), d);
        }
    }

    private static void registrarEscolta(ServerLevel nivel, Vec3 centro, FaunaMigracaoDados dados) {
        double raio = Math.max(0.0, config("escolta_raio", ESCOLTA_RAIO));
        long minimo = Math.max(1, FaunaEspacoConfig.inteiro(SECAO, "escolta_min_ms", ESCOLTA_MIN_MS));
        for (ServerPlayer p : nivel.m_6907_()) {
            // Fake players, spectators and dead players are excluded, as are players beyond the
            // escort radius from the group centre.
            if (p instanceof FakePlayer || p.m_5833_() || !p.m_6084_()
                    || p.m_20238_(centro) > raio * raio) continue;
            boolean voando = StatsProvider.get(StatsCapability.INSTANCE, p)
                    .map(d -> d.getSkills().isSkillActive("fly")).orElse(false);
            // Only players with the fly skill active are credited, 1000 ms per pass.
            if (voando) dados.acompanhar(p.m_20148_(), 1000L, minimo);
        }
    }

    private static void fechar(MinecraftServer servidor, Materializador motor,
                               Amostra destino, FaunaMigracaoDados dados, long agora) {
        double necessario = Math.max(0, Math.min(100, config("chegada_pct", CHEGADA_PCT)));
        // Nothing is paid if too much of the herd was lost.
        if (!atingiuChegada(dados.perdidos, necessario)) return;
        double raio = Math.max(0.0, config("chegada_raio", CHEGADA_RAIO));
        // The ending period's adult group must have a living, non-removed body within chegada_raio
        // of the centre sampled for the new period.
        boolean corpoChegou = motor.grupos().stream()
                .filter(g -> g.lugarId().equals(PREFIXO + dados.periodo + ":adultos"))
                .flatMap(g -> g.corpos().stream())
                .anyMatch(c -> c.m_6084_() && !c.m_213877_()
                        && c.m_20238_(destino.centro) <= raio * raio);
        if (!corpoChegou) return;
        long minimo = Math.max(1, FaunaEspacoConfig.inteiro(SECAO, "escolta_min_ms", ESCOLTA_MIN_MS));
        dados.escolta.forEach((conta, ms) -> {
            // Each escort whose total meets the minimum is rewarded; the reward gets an end time
            // 14 days after now.
            if (ms >= minimo) FaunaPremios.premiarEscolta(servidor, conta, dados.periodo, agora,
                    agora + 14L * 24 * 60 * 60 * 1000L);
        });
    }

    // Each loss takes one adult and VIRTUAIS_POR_PERDA virtual followers out of the herd.
    static boolean atingiuChegada(int perdas, double percentual) {
        int total = ADULTOS_REAIS + VIRTUAIS;
        // Example with the default 60%: total 14; one loss leaves 10 and 1000 >= 840 passes; two
        // losses leave 6 and 600 < 840 fails.
        int restam = total - perdas * (1 + VIRTUAIS_POR_PERDA);
        return restam * 100 >= total * percentual;
    }

    private static void perdeu(com.dragonminez.champions.fauna.espaco.entidade.FaunaEspacoEntity corpo) {
        if (!(corpo.m_9236_() instanceof ServerLevel nivel)) return;
        FaunaMigracaoDados d = FaunaMigracaoDados.de(nivel.m_7654_());
        String vaga = corpo.getPersistentData().m_128461_("dmz_fauna_espaco_vaga");
        // Only deaths whose slot tag names the current period's adult group count as losses.
        if (!vaga.equals("L:" + PREFIXO + d.periodo + ":adultos")) return;
        d.perdeu(ADULTOS_REAIS);
    }

    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class RegistroMigracaoFauna {
        private RegistroMigracaoFauna() {}
        @SubscribeEvent public static void registrarMigracao(FMLCommonSetupEvent evento) {
            // Queued on the main thread so registration, default config, the reload hook and the
            // loss callback are set together before any server runs.
            evento.enqueueWork(() -> {
                FaunaEspaco.lugar(INSTANCIA);
                FaunaEspacoConfig.padraoDaSecao(SECAO, FaunaMigracaoRemadores::padrao);
                FaunaEspacoConfig.aoRecarregar(INSTANCIA::limpar);
                RemadorRegra.aoPerder = FaunaMigracaoRemadores::perdeu;
            });
        }
    }

    @SubscribeEvent public static void limparMigracaoFauna(ServerStoppedEvent evento) { INSTANCIA.limpar(); }

    /**
     * Clears the route and caches so the next sample rebuilds the route from the catalogue and
     * current config.
     */
    private void limpar() { rota = null; ultimoRegistro = ultimo = Long.MIN_VALUE; amostra = null; corpos = List.of(); }

    private Amostra amostrar(long agora) {
        long segundo = Math.floorDiv(agora, 1000);
        // At most one route evaluation per wall-clock second; callers in the same second share the
        // cached result.
        if (segundo == ultimo) return amostra;
        ultimo = segundo;
        if (rota == null) {
            corpos = Regioes.doCatalogo();
            // Fewer than two bodies leaves the route unbuilt, so it is retried on the next second.
            if (corpos.size() < 2) return null;
            rota = rota(corpos, FonteGradeELugares.semente(), Math.max(1.0, config("folga_orbita", FOLGA)));
        }
        double[] ponto = new double[3], rumo = new double[3];
        rota.posicao(agora, ponto);
        rota.frente(agora, rumo);
        if (Regioes.dentro(ponto[0], ponto[1], ponto[2], corpos, Especies.REMADOR.tamanho()))
            return amostra = null;
        Vec3 frente = new Vec3(rumo[0], rumo[1], rumo[2]).m_82541_();
        // Yaw in degrees from the heading, 0 when facing +z.
        float yaw = (float) Math.toDegrees(Math.atan2(-frente.f_82479_, frente.f_82481_));
        amostra = new Amostra(rota.periodo(agora), new Vec3(ponto[0], ponto[1], ponto[2]), frente, yaw);
        return amostra;
    }

    static RotaSemanal rota(List<Regioes.Corpo> catalogo, long semente, double folga) {
        // Only bodies with a fixed region are used, sorted by id, so the same seed gives the same
        // route whatever the catalogue order.
        List<Regioes.Corpo> fixos = catalogo.stream()
                .filter(c -> Regioes.REGIAO_DO_CORPO.containsKey(c.id()))
                .sorted(Comparator.comparing(Regioes.Corpo::id)).toList();
        if (fixos.size() < 2) throw new IllegalArgumentException("catálogo fixo incompleto");
        Esferas esferas = new Esferas(fixos.size());
        for (Regioes.Corpo c : fixos) esferas.adicionar(c.x(), c.y(), c.z(), c.raio(), (byte) 0, null, c.id().hashCode());
        // Leg n runs from ponto(n) to ponto(n+1), bent around the spheres; the last waypoint is
        // dropped because leg n+1 starts from ponto(n+1).
        return RotaSemanal.semanal(n -> {
            double[] ini = ponto(fixos, esferas, semente, n, folga);
            double[] fim = ponto(fixos, esferas, semente, n + 1, folga);
            double[][] desvios = DesvioRota.desviar(new double[][]{ini, fim}, esferas, folga, 12);
            return Arrays.copyOf(desvios, desvios.length - 1);
        });
    }

    private static double[] ponto(List<Regioes.Corpo> fixos, Esferas esferas, long semente, long n, double folga) {
        // Mixing the seed with the leg index makes each point deterministic per (seed, n).
        long rng = Grade.mistura(semente ^ n);
        Regioes.Corpo corpo = fixos.get(Math.floorMod(rng, fixos.size()));
        // The top 53 bits scaled by 2^-53 give a uniform fraction in [0, 1), turned into an angle.
        double ang = (rng >>> 11) * 0x1.0p-53 * 2.0 * Math.PI;
        // Example: a body of radius 100 with folga 512 gives a point 1124 blocks from its centre,
        // level with it.
        double raio = corpo.raio() + 2.0 * folga;
        double[] p = {corpo.x() + Math.cos(ang) * raio, corpo.y(), corpo.z() + Math.sin(ang) * raio};
        return DesvioRota.desviar(new double[][]{p}, esferas, folga, 0)[0];
    }

    private static Lugar item(Amostra a, String sufixo, String especie, Vec3 pos, int grupo, double alcance) {
        // Ids take the form "remador_rota:<period>:<suffix>", which the tick handler and loss
        // callback match against.
        return new Lugar(PREFIXO + a.periodo + ":" + sufixo, especie,
                pos.f_82479_, pos.f_82480_, pos.f_82481_, a.yaw, 1f, grupo, alcance, 0, 0L);
    }

    /**
     * Default values for every key this section reads.
     */
    private static JsonObject padrao() {
        JsonObject j = new JsonObject();
        j.addProperty("folga_orbita", FOLGA);
        j.addProperty("alcance_lista", ALCANCE);
        j.addProperty("espaco_manada", ESPACO);
        j.addProperty("velocidade", VELOCIDADE);
        j.addProperty("escolta_raio", ESCOLTA_RAIO);
        j.addProperty("escolta_min_ms", ESCOLTA_MIN_MS);
        j.addProperty("chegada_raio", CHEGADA_RAIO);
        j.addProperty("chegada_pct", CHEGADA_PCT);
        j.addProperty("talha_dist", TALHA_DIST);
        return j;
    }

    private static double config(String chave, double valor) {
        return FaunaEspacoConfig.numero(SECAO, chave, valor);
    }
}
