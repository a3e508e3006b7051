package com.dragonminez.champions.bosses.luta;

import com.dragonminez.champions.bosses.BossesChave;
import com.dragonminez.champions.bosses.cliente.fx.mundo.EstrelaCurva;
import com.dragonminez.champions.bosses.comum.BossCategoria;
import com.dragonminez.champions.bosses.comum.BossFase;
import com.dragonminez.champions.bosses.comum.BossFxVisao;
import com.dragonminez.champions.bosses.config.BossesConfig;
import com.dragonminez.champions.bosses.config.PontosPublicos;
import com.dragonminez.champions.bosses.servidor.BossFaseOuvinte;
import com.dragonminez.champions.bosses.servidor.BossesServico;
import com.dragonminez.champions.bosses.servidor.EncontroDriver;
import com.dragonminez.champions.bosses.servidor.EventoBoss;
import com.dragonminez.champions.bossfight.BossFightDef;
import com.dragonminez.champions.bossfight.BossFightDefs;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.LoggerFactory;

/**
 * Liga as cenas do evento mundial (estrela, queda, cratera) e monta o anexo
 * dos FX: yaw e giro do caminho da queda, rumo e altura da estrela, tempos e
 * nomes para o cliente.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class CenaMundialServico implements BossFaseOuvinte {

    private CenaMundialServico() {}

    private static boolean ligado;

    @SubscribeEvent
    public static void subida(ServerStartingEvent evento) {
        // The flag is never reset, so the listener is added once per process even if the server
        // starts again.
        if (ligado) return;
        ligado = true;
        BossesServico.ouvir(new CenaMundialServico());
    }

    private static final Map<String, Long> CRATERA_INICIO = new HashMap<>();

    /**
     * Graus longe do sol/lua que a estrela passa (0..80; 0 desliga o giro).
     * Ver {@link #giro}.
     */
    static double longeDoSol() {
        // Values outside 0..80 are clamped. The default is 35.
        return Math.max(0d, Math.min(80d, BossesConfig.numero("cena", "estrela_longe_sol_graus", 35d)));
    }

    /** Duração do FX da queda. */
    static long quedaFxMs() {
        return Math.max(1000L, BossesConfig.inteiro("cena", "queda_fx_ms", 40_000L));
    }

    /** Teto de duração do FX da cratera aberta. */
    static long crateraTetoMs() {
        // The default is 90 minutes, which is 5,400,000 ms.
        return Math.max(1000L, BossesConfig.inteiro("cena", "cratera_teto_ms", 90L * 60L * 1000L));
    }

    /** ms da queda até o impacto. */
    public static long impactoMs() {
        return Math.max(0L, BossesConfig.inteiro("cena", "queda_impacto_ms", 2250L));
    }

    /** ms do impacto até a cratera. */
    public static long crateraMs() {
        return Math.max(0L, BossesConfig.inteiro("cena", "queda_cratera_ms", 5050L));
    }

    /** Giro medido (graus) por evento. */
    private static final Map<String, Double> GIRO = new HashMap<>();

    /**
     * Giro em torno da zona para a estrela passar {@link #longeDoSol()} graus
     * longe do sol/lua nas horas do céu de agora até o impacto.
     *
     * Roda uma vez por evento: o valor fica guardado e é reusado pelos FX
     * seguintes do mesmo evento. Em erro, o giro é 0.
     */
    static double giro(EventoBoss ev) {
        Double g = GIRO.get(ev.id);
        if (g != null) {
            return g;
        }
        double valor;
        try {
            valor = calcularGiro(ev);
        } catch (RuntimeException | LinkageError e) {
            valor = 0d;
            LoggerFactory.getLogger("DMZ/Bosses").warn("giro da estrela: {}", e.toString());
        }
        // A failure is stored as 0 too, so it is not retried for the rest of the event.
        GIRO.put(ev.id, valor);
        return valor;
    }

    private static double calcularGiro(EventoBoss ev) {
        double min = longeDoSol();
        ServerLevel nivel = ev.nivel;
        if (min <= 0d || nivel == null || ev.centro == null) {
            return 0d;
        }
        long agora = BossesServico.agoraMs();
        // During the omen the star drops when the phase ends, never earlier than now. In any other
        // phase it counts as dropping now.
        long soltar = ev.fase == BossFase.PRESSAGIO ? Math.max(agora, ev.faseFimMs) : agora;
        long bater = soltar + impactoMs();
        // The sky only moves while the daylight cycle rule is on and the dimension has no fixed
        // time.
        boolean ciclo = nivel.m_46469_().m_46207_(GameRules.f_46140_)
                && !nivel.m_6042_().m_63967_();
        long dt = nivel.m_46468_();
        // Ticks from now to impact, at 20 ticks a second (ms/50), plus 40 ticks of margin, capped
        // at one full day of 24000. A frozen sky gives 0. For example, one minute of omen left and
        // 2250 ms to impact gives 62250/50 + 40 = 1285 ticks.
        long aBater = ciclo ? Math.min(24000L, (bater - agora) / 50L + 40L) : 0L;
        // Roughly one sample per 100 ticks plus both ends, kept within 1..241. For example, 1285
        // ticks gives 1285/100 + 2 = 14 samples.
        int amostras = (int) Math.max(1L, Math.min(241L, ciclo ? aBater / 100L + 2L : 1L));
        double[] celestes = new double[amostras];
        // Samples run evenly from the current day time to day time plus aBater. The single-sample
        // case avoids dividing by zero.
        for (int i = 0; i < amostras; i++) {
            // Ângulos do céu amostrados de agora até o impacto.
            celestes[i] = nivel.m_6042_().m_63904_(
                    dt + (amostras == 1 ? 0L : aBater * i / (amostras - 1)));
        }
        double yaw = yawDoPonto(ev);
        double graus = EstrelaCurva.giroLongeDoSol(
                ev.centro.f_82479_, ev.centro.f_82480_, ev.centro.f_82481_,
                yaw, ev.raioZona, celestes, min);
        // Folga com sol e lua no giro achado, só para o log.
        double[] folga = EstrelaCurva.folgaComSol(ev.centro.f_82479_, ev.centro.f_82480_, ev.centro.f_82481_,
                yaw + graus, ev.raioZona, celestes);
        // Uses the same curve and arguments as extra(), so the logged heading matches what clients
        // receive.
        double[] rumo = new EstrelaCurva(ev.centro.f_82479_, ev.centro.f_82480_,
                ev.centro.f_82481_, yaw + graus).rumo(-5d,
                new double[]{ev.centro.f_82479_, ev.centro.f_82480_ + 2d, ev.centro.f_82481_});
        LoggerFactory.getLogger("DMZ/Bosses").info(
                "[bosses] estrela de {}: hora {}{}, giro {}°, da zona yaw {} a {}° de altura; "
                        + "sol e lua a {}° ou mais da zona, {}° de longe",
                ev.id, dt, ciclo ? " (andando)" : " (parada)", Math.round(graus),
                Math.round(rumo[0]), Math.round(rumo[1]),
                Math.round(folga[0]), Math.round(folga[2]));
        return graus;
    }

    /** Nome do boss do evento pela definição da luta, ou "". */
    private static String nomeDoBoss(EventoBoss ev) {
        try {
            BossFightDef def = BossFightDefs.porId(ev.defId);
            return def == null ? "" : def.nome;
        } catch (RuntimeException | LinkageError e) {
            return "";
        }
    }

    /** Yaw do caminho da queda; cai pro ponto do config se o evento não o guardou. */
    static float yawDoPonto(EventoBoss ev) {
        if (!Float.isNaN(ev.pontoYaw)) return ev.pontoYaw;
        try {
            PontosPublicos.Ponto ponto = PontosPublicos.porId(ev.pontoId);
            return ponto == null ? 0f : ponto.yaw();
        } catch (RuntimeException | LinkageError e) {
            return 0f;
        }
    }

    @Override
    public void aoMudar(EventoBoss ev, BossFase de, BossFase para) {
        // Acts only for world events while the bosses toggle is on.
        if (!BossesChave.ligada() || ev.categoria != BossCategoria.MUNDIAL) return;
        switch (para) {
            case PRESSAGIO -> {
                // The star lasts the whole omen phase. An end before the start gives a duration of
                // 0.
                BossFxVisao v = MundoFxServico.novo(ev, "estrela", ev.faseInicioMs,
                        Math.max(0L, ev.faseFimMs - ev.faseInicioMs));
                MundoFxServico.publicar(v, extra(ev));
            }
            case QUEDA -> {
                // The omen star goes away before the fall FX are sent.
                MundoFxServico.tirar(ev.id, "estrela");
                MundoFxServico.publicar(MundoFxServico.novo(ev, "queda", ev.faseInicioMs, quedaFxMs()), extra(ev));
                // The crater first gets the ceiling as its duration, because its end is not known
                // yet. RASTRO and FUGA republish it with the real end.
                MundoFxServico.publicar(MundoFxServico.novo(ev, "cratera", ev.faseInicioMs, crateraTetoMs()), extra(ev));
                cena(ev, "queda");
                CRATERA_INICIO.put(ev.id, ev.faseInicioMs);
            }
            case RASTRO, FUGA -> {
                Long ini = CRATERA_INICIO.get(ev.id);
                if (ini != null && ev.faseFimMs > ini) {
                    // This keeps the start from QUEDA so the crater's timing does not restart. It
                    // only runs when QUEDA was seen for this event and the end comes after that
                    // start.
                    MundoFxServico.publicar(MundoFxServico.novo(ev, "cratera", ini, ev.faseFimMs - ini), extra(ev));
                }
            }
            case ENCERRADO, INATIVO -> {
                // Drops the per-event caches so they do not outlive the event, and a reused id
                // measures its giro again.
                CRATERA_INICIO.remove(ev.id);
                GIRO.remove(ev.id);
                MundoFxServico.fim(ev);
            }
            default -> { }
        }
    }

    /** Anexo dos FX: yaw e giro da queda, rumo e altura, tempos e nomes. */
    private static JsonObject extra(EventoBoss ev) {
        JsonObject json = new JsonObject();
        json.addProperty("cat", ev.categoria.id());
        json.addProperty("boss", ev.bossId);
        json.addProperty("yaw", yawDoPonto(ev));
        // Giro medido uma vez por evento; todos os FX do evento levam o mesmo.
        double giroGraus = giro(ev);
        json.addProperty("giro", giroGraus);
        // Rumo e altura da estrela vistos da zona.
        try {
            double[] rumo = new EstrelaCurva(ev.centro.f_82479_, ev.centro.f_82480_,
                    ev.centro.f_82481_, yawDoPonto(ev) + giroGraus)
                    .rumo(-5d, new double[]{ev.centro.f_82479_, ev.centro.f_82480_ + 2d, ev.centro.f_82481_});
            json.addProperty("rumo", Math.round(rumo[0]));
            json.addProperty("alt", Math.round(rumo[1]));
        } catch (RuntimeException e) {
            // Sem rumo: o anexo segue sem "rumo" e "alt".
        }
        json.addProperty("imp", impactoMs());
        json.addProperty("crat", crateraMs());
        json.addProperty("planeta", ev.planeta);
        json.addProperty("lugarKey", ev.pontoNomeKey);
        json.addProperty("nomeKey", nomeDoBoss(ev));
        json.addProperty("esc", BossesConfig.numero("cena", "estrela_escala", 1.0d));
        json.addProperty("halo", BossesConfig.numero("cena", "estrela_halo", 1.0d));
        return json;
    }

    /** Aciona a cena no driver com os jogadores de cada frente (universal) ou da zona. */
    static void cena(EventoBoss ev, String campo) {
        try {
            EncontroDriver driver = BossesServico.driver();
            if (driver == null || ev.frentes.isEmpty() || ev.nivel == null) return;
            if (ev.categoria == BossCategoria.UNIVERSAL) {
                for (EventoBoss.Frente frente : ev.frentes.values()) {
                    List<ServerPlayer> elenco = new ArrayList<>();
                    for (UUID u : frente.jogadores) {
                        // Players are looked up across the server by UUID. Those offline, dead or
                        // spectating are left out, and a front with nobody left gets no scene.
                        ServerPlayer p = ev.nivel.m_7654_().m_6846_().m_11259_(u);
                        if (p != null && !p.m_5833_() && p.m_6084_()) elenco.add(p);
                    }
                    if (!elenco.isEmpty()) driver.cena(ev, frente, campo, elenco);
                }
                return;
            }
            // Demais categorias: uma frente, elenco pelos jogadores dentro da zona.
            EventoBoss.Frente frente = ev.frentes.values().iterator().next();
            List<ServerPlayer> elenco = new ArrayList<>();
            for (ServerPlayer p : ev.nivel.m_6907_()) {
                if (p.m_5833_() || !p.m_6084_()) continue;
                // Compares squared distance with squared radius. Only players in the event's level
                // are counted.
                if (p.m_20238_(ev.centro) <= ev.raioZona * ev.raioZona) elenco.add(p);
            }
            if (!elenco.isEmpty()) driver.cena(ev, frente, campo, elenco);
        } catch (RuntimeException | LinkageError e) {
            LoggerFactory.getLogger("DMZ/Bosses").warn("cena {}: {}", campo, e.toString());
        }
    }

}
