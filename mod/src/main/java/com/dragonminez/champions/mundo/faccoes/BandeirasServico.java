/*
 * Runs the faction flag events: it builds the sector pool from configured sectors plus catalog
 * points, picks a hot sector and a weekly sector, and opens a skirmish (ESC) or an operation (OP)
 * inside their scheduled windows once the Agenda grants a slot. While an event is open, it drives
 * control points and falling capsules, credits each player's contribution, and pays tier rewards
 * once per key when the event closes. Everything is static shared state: `ev` is the single open
 * event, POOL/CENTRO/RECUSADOS describe the pool, PAGOS locks payouts, and PENDENTE carries an
 * interrupted event across a restart. segundo is the driver and counts its calls in `seg`; the
 * Forge handlers handle capsule falls per tick, kill credit and friendly fire. restaurar must run
 * before segundo so that retomar can consume PENDENTE.
 */
package com.dragonminez.champions.mundo.faccoes;

import com.dragonminez.champions.api.mundo.MapaDoDia;
import com.dragonminez.champions.bosses.config.PontosPublicos;
import com.dragonminez.champions.dragon.DragonCarrierGuard;
import com.dragonminez.champions.eventos.AgendaEventos;
import com.dragonminez.champions.mundo.MundoArquivos;
import com.dragonminez.champions.mundo.MundoConfig;
import com.dragonminez.champions.mundo.MundoServico;
import com.dragonminez.champions.mundo.nucleo.BandeirasRegras;
import com.dragonminez.champions.mundo.nucleo.BandeirasVisual;
import com.dragonminez.champions.mundo.nucleo.InfluenciaGuerra;
import com.dragonminez.champions.mundo.patrulha.PatrulhaConfig;
import com.dragonminez.champions.mundo.rede.MundoEstadoS2C;
import com.dragonminez.champions.mundo.universos.CandidaturaServico;
import com.dragonminez.champions.mundo.universos.UniversoServico;
import com.dragonminez.common.network.NetworkHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Bandeiras das facções: pool de setores, setor quente e da semana, a
 * escaramuça e a operação (pontos de controle e cápsulas), a contribuição de
 * cada jogador, o prêmio por faixas ao fim e a retomada após reinício.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class BandeirasServico {

    /**
     * Static-only holder; it is never instantiated.
     */
    private BandeirasServico() {}

    /**
     * Every schedule window, announced start time and "until" time is computed in this zone, so
     * window configs are read as São Paulo local time.
     */
    static final ZoneId BRT = ZoneId.of("America/Sao_Paulo");
    /**
     * ESC and OP are the only event type strings; they also prefix event keys
     * ("escaramuca@<startMs>") and form the lang suffix used by nomeTipo.
     */
    public static final String ESC = "escaramuca";
    public static final String OP = "operacao";

    /* ------------------------------------------------------------- pool -- */

    /** Pool derivado (setores individuais + catálogo); vazio = só os individuais. */
    private static volatile List<FaccaoServico.Setor> POOL = List.of();
    /** id → centro {x, y|NaN, z} (y medido quando o chunk já está carregado). */
    private static final Map<String, double[]> CENTRO = new HashMap<>();
    /** id → motivo de recusa/aviso do último build. */
    private static final Map<String, String> RECUSADOS = new LinkedHashMap<>();

    /**
     * Reads the volatile POOL once so the emptiness test and the returned list are the same
     * object; before montarPool has produced anything, the configured sectors serve as the pool.
     */
    static List<FaccaoServico.Setor> pool(FaccaoServico.Config cfg) {
        List<FaccaoServico.Setor> p = POOL;
        return p.isEmpty() ? cfg.setores : p;
    }

    /** Pool completo atual. */
    public static List<FaccaoServico.Setor> poolSetores() {
        return pool(FaccaoServico.cfg());
    }

    /** Ids do pool. */
    public static List<String> idsSetores() {
        // Ids come out in pool order: configured sectors first, then the catalog sectors
        // montarPool appended.
        List<String> ids = new ArrayList<>();
        for (FaccaoServico.Setor s : pool(FaccaoServico.cfg())) ids.add(s.id);
        return ids;
    }

    /**
     * Monta o pool: setores individuais + pontos do catálogo (PontosPublicos com
     * uso "setor"; sem eles, o pontos_publicos.json do jar). O centro dos
     * individuais vem da caixa configurada, com y ainda não medido.
     */
    static void montarPool(FaccaoServico.Config cfg) {
        // Builds the centers, the refusals and the sector list into locals first; the shared
        // fields are replaced only at the end, so a failure halfway leaves the previous pool in
        // place.
        BandeirasConfig bc = cfg.bandeiras;
        Map<String, double[]> centros = new HashMap<>();
        Map<String, String> recusados = new LinkedHashMap<>();
        // A configured sector's center is the midpoint of its box with y unknown (NaN); e.g.
        // x1=100, x2=131 gives x 115.5. centro() fills y later.
        for (FaccaoServico.Setor s : cfg.setores)
            centros.put(s.id, new double[] { (s.x1 + s.x2) / 2.0, Double.NaN, (s.z1 + s.z2) / 2.0 });

        // Configured sectors always stay in the pool; catalog picks are only appended after them.
        List<FaccaoServico.Setor> montado = new ArrayList<>(cfg.setores);

        // With the setores piece off, the pool is the configured sectors only and no catalog,
        // fixed-point or distance work is done.
        if (bc.pecas.setores) {
            List<PontosPublicos.Ponto> catalogo = catalogo();
            List<BandeirasRegras.Lugar> individuais = new ArrayList<>();
            List<BandeirasRegras.Lugar> pool = new ArrayList<>();
            List<BandeirasRegras.Lugar> fixos = new ArrayList<>();
            Map<String, PontosPublicos.Ponto> porId = new HashMap<>();
            for (FaccaoServico.Setor s : cfg.setores)
                individuais.add(new BandeirasRegras.Lugar(s.id, s.mundo,
                        (s.x1 + s.x2) / 2.0, (s.z1 + s.z2) / 2.0));
            // Catalog ids are shortened with idDe; porId maps the short id back to its catalog
            // point so the sector can be built later. If two catalog ids shorten to the same id,
            // the later one wins in porId.
            for (PontosPublicos.Ponto p : catalogo) {
                String id = idDe(p.id());
                porId.put(id, p);
                pool.add(new BandeirasRegras.Lugar(id, p.dim(), p.x(), p.z()));
            }
            // Pontos fixos a manter longe dos setores: boss, invasão e patrulha.
            try {
                // Boss, invasion and patrol points are the "fixed" places sectors must keep
                // distance from; any error while reading them only shortens the fixed list and the
                // build goes on.
                for (PontosPublicos.Ponto p : PontosPublicos.todos()) {
                    if (PontosPublicos.temUso(p, "boss")
                            || PontosPublicos.temUso(p, "invasao")
                            || PontosPublicos.temUso(p, "patrulha"))
                        fixos.add(new BandeirasRegras.Lugar(p.id(), p.dim(), p.x(), p.z()));
                }
            } catch (RuntimeException | LinkageError ignored) {
            }
            try {
                // Patrol config points are added as fixed too; null entries in its list are
                // skipped.
                for (PatrulhaConfig.Ponto p : PatrulhaConfig.get().pontos)
                    if (p != null) fixos.add(new BandeirasRegras.Lugar(p.id, p.dim, p.x, p.z));
            } catch (RuntimeException | LinkageError ignored) { }
            // Individuais colados em fixos só geram aviso; não saem do pool.
            for (BandeirasRegras.Lugar i : individuais)
                for (BandeirasRegras.Lugar f : fixos)
                    if (f.dim().equals(i.dim())
                            && Math.hypot(f.x() - i.x(), f.z() - i.z()) < bc.distanciaBossPatrulha) {
                        // Configured sectors are never removed for being close to a fixed point;
                        // only a warning is recorded, naming the first fixed point found within
                        // distanciaBossPatrulha, and the break keeps it to one warning per sector.
                        recusados.put(i.id(), "AVISO: fixo a menos de "
                                + bc.distanciaBossPatrulha + " de " + f.id());
                        break;
                    }
            // Per-dimension caps for catalog sectors. Map.of rejects duplicate keys, so dimTerra
            // and dimNamek must be different strings or this line throws.
            Map<String, Integer> limitePorDim = Map.of(
                    bc.dimTerra, bc.setoresTerra, bc.dimNamek, bc.setoresNamek);
            // BandeirasRegras.pool chooses which places make it in, given the fixed-point
            // distance, the box size and the per-dimension caps, and writes the reasons for
            // left-out places into recusados.
            List<BandeirasRegras.Lugar> escolhidos = BandeirasRegras.pool(
                    individuais, pool, fixos, bc.distanciaBossPatrulha, bc.caixa,
                    limitePorDim, recusados);
            // Half of the catalog box side. With caixa 64, meia is 32, and a point at x=200.7
            // gives cx=200 and a box from 168 to 232.
            int meia = bc.caixa / 2;
            for (BandeirasRegras.Lugar l : escolhidos) {
                // Configured sectors are already in montado; only catalog picks become new Setor
                // objects.
                if (individuais.contains(l)) continue;
                PontosPublicos.Ponto p = porId.get(l.id());
                FaccaoServico.Setor s = new FaccaoServico.Setor();
                s.id = l.id();
                s.nome = p.nomeKey();
                // Only the Namek dimension gets planet "Namek"; any other catalog dimension is
                // labelled "Terra".
                s.planeta = bc.dimNamek.equals(p.dim()) ? "Namek" : "Terra";
                s.mundo = p.dim();
                s.wgRegiao = "faccao_" + l.id();
                s.wgMundo = "";
                // floor keeps negative coordinates consistent: x=-10.5 becomes -11, not -10.
                int cx = (int) Math.floor(p.x()), cz = (int) Math.floor(p.z());
                s.x1 = cx - meia; s.x2 = cx + meia;
                s.z1 = cz - meia; s.z2 = cz + meia;
                montado.add(s);
                // Catalog points carry their own y, so their center starts with a y and centro()
                // does not need to measure it (unless that y is NaN).
                centros.put(s.id, new double[] { p.x(), p.y(), p.z() });
            }
        }
        // CENTRO is always accessed under its own lock in this class; the clear and refill happen
        // inside a single lock, so a reader sees either the old map or the new one, never a
        // half-filled map.
        synchronized (CENTRO) {
            CENTRO.clear();
            CENTRO.putAll(centros);
        }
        RECUSADOS.clear();
        RECUSADOS.putAll(recusados);
        // POOL is published last as an unmodifiable copy, so pool() only switches over once the
        // centers and refusals match it.
        POOL = List.copyOf(montado);
        // Logs with idsSetores, which already reads the new POOL, plus any refusals or warnings.
        MundoServico.LOG.info("[Facções] pool de setores: {}{}",
                idsSetores(), recusados.isEmpty() ? "" : " | fora/aviso: " + recusados);
    }

    /** "setor_oasis" → "oasis" (catálogo usa a chave global; nós, ids curtos). */
    static String idDe(String id) {
        // Only the "setor_" prefix is stripped; other ids pass unchanged and null becomes the text
        // "null". Example: "setor_oasis" → "oasis", "oasis" → "oasis".
        return id != null && id.startsWith("setor_") ? id.substring("setor_".length()) : String.valueOf(id);
    }

    private static List<PontosPublicos.Ponto> catalogo() {
        try {
            // The server's own point list wins whenever it has at least one point with the "setor"
            // use.
            List<PontosPublicos.Ponto> vivo = PontosPublicos.comUso("setor", null);
            if (!vivo.isEmpty()) return vivo;
            // Sem setores no arquivo do servidor: lê o catálogo do jar em memória.
            try (InputStream in = PontosPublicos.class
                    .getResourceAsStream("/data/dragonminez/bosses/pontos_publicos.json")) {
                if (in == null) return List.of();
                List<PontosPublicos.Ponto> cat = new ArrayList<>();
                // The raw file is parsed here, so inactive points and points without the "setor"
                // use are filtered out by hand.
                for (PontosPublicos.Ponto p : PontosPublicos.ler(
                        JsonParser.parseReader(new InputStreamReader(in,
                                StandardCharsets.UTF_8)).getAsJsonObject()))
                    if (p.ativo() && PontosPublicos.temUso(p, "setor")) cat.add(p);
                if (!cat.isEmpty())
                    MundoServico.LOG.warn("[Facções] o pontos_publicos.json do servidor "
                            + "não tem setor: usando os {} do jar (troque pelo "
                            + "pontos_publicos.json.novo para editar)", cat.size());
                return cat;
            }
        } catch (Exception | LinkageError t) {
            MundoServico.LOG.warn("[Facções] catálogo de setores ilegível: {}", t.toString());
            return List.of();
        }
    }

    /**
     * Linear search by exact id over the current pool; returns null for unknown ids, including "",
     * so callers must handle null.
     */
    static FaccaoServico.Setor setor(String id) {
        for (FaccaoServico.Setor s : pool(FaccaoServico.cfg()))
            if (s.id.equals(id)) return s;
        return null;
    }

    /**
     * Centro do setor com y real (mede o chão uma vez, com o chunk carregado).
     * Sem servidor ou chunk, o y fica NaN.
     */
    static double[] centro(MinecraftServer srv, FaccaoServico.Setor setor) {
        double[] base;
        synchronized (CENTRO) {
            base = CENTRO.get(setor.id);
        }
        // A sector missing from CENTRO (for example before montarPool ran) gets its box midpoint
        // with y unknown.
        if (base == null)
            base = new double[] { (setor.x1 + setor.x2) / 2.0, Double.NaN, (setor.z1 + setor.z2) / 2.0 };
        // Measures the ground only while y is unknown, only with a server, and only when the chunk
        // check passes, so this method does not load terrain itself; a measured y is cached and
        // later calls skip the work.
        if (Double.isNaN(base[1]) && srv != null) {
            ServerLevel level = FaccaoWg.nivel(srv, setor.mundo);
            // The probe uses y 64 only to pick a block in that column for the chunk check; the
            // height does not matter for it.
            if (level != null && level.m_46749_(BlockPos.m_274561_(base[0], 64, base[2]))) {
                // Builds a new array instead of writing into the cached one, so an array already
                // handed to a caller never changes.
                base = new double[] { base[0], chao(level, base[0], base[2]), base[2] };
                synchronized (CENTRO) {
                    CENTRO.put(setor.id, base);
                }
            }
        }
        return base;
    }

    static double chao(ServerLevel level, double x, double z) {
        // MOTION_BLOCKING_NO_LEAVES gives the top solid column height ignoring leaves, so points
        // and capsules land on terrain rather than on tree canopies.
        return level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) Math.floor(x), (int) Math.floor(z));
    }

    /* ----------------------------------------------- setor quente/semana -- */

    /** Setor fixado pelo admin. "" = automático. */
    private static String quenteForcado = "";
    private static String quenteCache = "";
    private static long quenteEm;

    /** @return o setor quente: o forçado, o do mapa do dia ou a reserva do dia (cache de 1s). */
    public static String setorQuente() {
        // With the setorQuente piece off there is no hot sector, and the cache is left untouched.
        if (!FaccaoServico.cfg().bandeiras.pecas.setorQuente) return "";
        long agora = System.currentTimeMillis();
        // One-second cache: a call 400 ms after the last computation returns quenteCache without
        // touching the pool or the daily map; forcarQuente resets quenteEm to 0 to bypass it.
        if (agora - quenteEm < 1000) return quenteCache;
        quenteEm = agora;
        List<String> ids = idsSetores();
        String q = "";
        // The admin choice counts only while its id is still in the pool; if it leaves the pool,
        // selection falls through to automatic but quenteForcado keeps its value.
        if (!quenteForcado.isEmpty() && ids.contains(quenteForcado)) q = quenteForcado;
        if (q.isEmpty()) {
            // The map-of-the-day value uses the global id form, so idDe turns "setor_oasis" into
            // "oasis" before matching; ids not in the pool are ignored.
            String deMapa = idDe(doMapa());
            if (ids.contains(deMapa)) q = deMapa;
        }
        // Last resort: a per-day choice among the pool ids.
        if (q.isEmpty())
            q = BandeirasRegras.setorQuenteReserva(ids, FaccaoServico.dia());
        quenteCache = q;
        return q;
    }

    private static String doMapa() {
        return MapaDoDia.setorQuente();
    }

    /** @return o setor da operação da semana. */
    static String setorDaSemana() {
        // Derived from the current pool ids and the week number, so a pool change can change the
        // weekly sector mid-week.
        return BandeirasRegras.setorDaSemana(idsSetores(), FaccaoServico.semana());
    }

    /** Setor quente; sem ele, o primeiro do pool (ou um setor vazio). */
    static FaccaoServico.Setor setorContrato() {
        // setor("") is null, so with no hot sector this falls back to the first pool sector.
        FaccaoServico.Setor st = setor(setorQuente());
        if (st != null) return st;
        List<FaccaoServico.Setor> p = pool(FaccaoServico.cfg());
        // An empty pool yields a fresh, unfilled Setor so callers always get a non-null object.
        return p.isEmpty() ? new FaccaoServico.Setor() : p.get(0);
    }

    /**
     * Admin fixa um setor pro quente ("auto" libera). Invalida o cache
     * de 1s. @return mensagem de erro, ou "" ok.
     */
    static String forcarQuente(String id) {
        // "auto" clears the admin choice; zeroing quenteEm makes the next setorQuente call
        // recompute instead of returning the cached value.
        if ("auto".equals(id)) {
            quenteForcado = "";
            quenteEm = 0;
            return "";
        }
        // An unknown id changes nothing and lists the valid ids in the returned message.
        if (!idsSetores().contains(id)) return "setor desconhecido: " + idsSetores();
        quenteForcado = id;
        quenteEm = 0;
        return "";
    }

    /* ------------------------------------------------------------ /ir/ -- */

    /** Recarga da viagem ao setor: 5 min por jogador. */
    private static final Map<UUID, Long> IR_RECARGA = new HashMap<>();
    /** Evento aberto (um por vez). */
    private static Evento ev;

    /** Leva o jogador ao setor quente. */
    static void irQuente(ServerPlayer p, FaccaoServico.Conta conta) {
        ir(p, conta, setor(setorQuente()));
    }

    /** Leva o jogador ao setor do evento aberto. */
    static void irEvento(ServerPlayer p, FaccaoServico.Conta conta) {
        // Reads ev once so the null check and the use see the same event.
        Evento ev2 = ev;
        if (ev2 == null) {
            p.m_213846_(Component.m_237115_("mundo.faccao.band.ir.semevento"));
            return;
        }
        ir(p, conta, ev2.st);
    }

    private static void ir(ServerPlayer p, FaccaoServico.Conta conta, FaccaoServico.Setor st) {
        MinecraftServer srv = FaccaoServico.servidor();
        // Refused when there is no server, no target sector, no account, or an account whose
        // faction field f is empty.
        if (srv == null || st == null || conta == null || conta.f.isEmpty()) {
            p.m_213846_(Component.m_237115_("mundo.faccao.band.ir.nao"));
            return;
        }
        // When DragonCarrierGuard refuses, this returns without a message here and without
        // starting the cooldown.
        if (DragonCarrierGuard.recusarSaida(p))
            return;
        long agora = System.currentTimeMillis();
        // IR_RECARGA holds the time the player may travel again. The wait is shown rounded up to
        // seconds: 1500 ms left gives (1500+999)/1000 = 2.
        Long livre = IR_RECARGA.get(p.m_20148_());
        if (livre != null && agora < livre) {
            p.m_213846_(Component.m_237110_("mundo.faccao.band.ir.recarga",
                    (livre - agora + 999) / 1000));
            return;
        }
        ServerLevel level = FaccaoWg.nivel(srv, st.mundo);
        if (level == null) {
            p.m_213846_(Component.m_237115_("mundo.faccao.band.ir.nao"));
            return;
        }
        // x no centro; z 12 blocos para dentro da borda maior, virado para o centro
        double cx = centro(srv, st)[0] + 0.5, cz = Math.max(st.z1, st.z2) - 12.5;
        // Forces the target chunk (block coordinate >> 4) so the ground height below is read from
        // loaded terrain.
        level.m_6325_((int) Math.floor(cx) >> 4, (int) Math.floor(cz) >> 4);
        // Lands the player 0.1 above the ground block.
        double chao = chao(level, cx, cz) + 0.1;
        // The 5-minute cooldown (300000 ms) starts only after every check has passed.
        IR_RECARGA.put(p.m_20148_(), agora + 300_000L);
        // Yaw 180 faces toward negative z, that is toward the sector center, since the spot is
        // near the larger z edge.
        p.m_8999_(level, cx, chao, cz, 180f, 0f);
        p.m_213846_(Component.m_237110_("mundo.faccao.band.ir.ok", nome(st)));
    }

    /* ----------------------------------------------------- peças vivas -- */

    /** Ponto de controle: estado da captura + peça no mundo. */
    static final class Ponto {
        /**
         * ctl holds the capture state that BandeirasRegras advances each second (owner, target,
         * progress); peca is the world display, spawned or discarded every second according to the
         * marcos piece.
         */
        final BandeirasRegras.Controle ctl = new BandeirasRegras.Controle();
        BandeirasExibicao.Peca peca;
    }

    /**
     * A capsule goes through four stages: waiting until `cai`, caindo (moved down by tick), noChao
     * (can be opened by standing near it) and aberta (done, pieces removed).
     */
    static final class Capsula {
        final double x, z;
        final long cai; // quando começa a queda
        double y; // chão medido na queda
        double yAtual; // posição da cápsula caindo
        boolean caindo, noChao, aberta;
        /**
         * Tracks opening progress per side; it is only advanced once the capsule is on the ground.
         */
        final BandeirasRegras.Abertura ab = new BandeirasRegras.Abertura();
        BandeirasExibicao.Peca peca; // a cápsula
        BandeirasExibicao.Peca marca; // a marca no chão (da queda até abrir)

        Capsula(double x, double z, long cai) {
            this.x = x; this.z = z; this.cai = cai;
        }
    }

    /**
     * The single open event lives in `ev`. chave is "tipo@startMs" for scheduled rounds or
     * "tipo@teste<ms>" for admin tests, and it is the key for reservations, payout locks and
     * resume decisions.
     */
    static final class Evento {
        String tipo; // ESC | OP
        String chave;
        /** id da vaga na Agenda (pra liberar a reserva; "" sem reserva). */
        String reserva = "";
        FaccaoServico.Setor st;
        long ini, fim;
        final List<Ponto> pontos = new ArrayList<>();
        final List<Capsula> caps = new ArrayList<>();
        final Map<UUID, BandeirasRegras.Contribuicao> contrib = new HashMap<>();
        boolean fimAvisado;
    }

    /* ----------------------------------------------------------- ciclo -- */

    /** chave → id da reserva na Agenda (recusa = "" cacheado). */
    private static final Map<String, String> VAGAS = new HashMap<>();

    /** Janelas já anunciadas (1x). */
    private static final Set<String> AVISADOS = new HashSet<>();
    /**
     * Keys of windows an opening was already tried for, so a window whose event failed to open or
     * closed early is not retried each second.
     */
    private static final Set<String> FEITOS = new HashSet<>();
    /** Último movimento real por jogador (para o AFK). */
    private static final Map<UUID, Long> MOVEU = new HashMap<>();
    /** {x,y,z,yaw,pitch} da última amostra, pra detectar o "mexeu de verdade". */
    private static final Map<UUID, double[]> POSE = new HashMap<>();
    /**
     * Sector id → landmark piece showing which side holds the sector; maintained by marcos().
     */
    private static final Map<String, BandeirasExibicao.Peca> MARCOS = new HashMap<>();
    /**
     * Counts segundo calls; the every-5, every-10 and every-30 work hangs off it.
     */
    private static long seg;
    /**
     * Unseeded, so capsule positions differ each time an event opens.
     */
    private static final Random RND = new Random();

    /** Chaves das rodadas já pagas (chave → fim da janela): a trava de "paga 1 vez". */
    private static final Map<String, Long> PAGOS = new LinkedHashMap<>();

    /** Evento que estava aberto antes do reinício. */
    private static BandeirasRetomada.Foto PENDENTE;

    /**
     * Any type other than ESC gets the operation config.
     */
    static BandeirasConfig.Evento cfgEvento(String tipo) {
        BandeirasConfig bc = FaccaoServico.cfg().bandeiras;
        return ESC.equals(tipo) ? bc.escaramuca : bc.operacao;
    }

    static boolean pecaDoTipo(String tipo) { // tipo é sempre ESC | OP
        BandeirasConfig.Pecas p = FaccaoServico.cfg().bandeiras.pecas;
        return ESC.equals(tipo) ? p.escaramuca : p.operacao;
    }

    /** @return já há evento aberto neste setor. */
    static boolean janelaAberta(String setorId) {
        // True only for the sector of the currently open event.
        Evento e = ev;
        return e != null && e.st.id.equals(setorId);
    }

    /** @return início (hora local) da próxima janela do setor ("" se não há). */
    static String proximaJanela(String setorId) {
        // For the open event in this sector it returns that event's start time, which may already
        // be in the past.
        Evento e = ev;
        if (e != null && e.st.id.equals(setorId))
            return Instant.ofEpochMilli(e.ini).atZone(BRT)
                    .toLocalDateTime().toString();
        ZonedDateTime now = ZonedDateTime.now(BRT);
        BandeirasRegras.Janela best = null;
        // A skirmish can only be in the hot sector and an operation only in the weekly sector; if
        // a sector is both, the earlier start wins.
        if (pecaDoTipo(ESC) && setorId.equals(setorQuente()))
            best = prox(now, ESC);
        if (pecaDoTipo(OP) && setorId.equals(setorDaSemana())) {
            BandeirasRegras.Janela b = prox(now, OP);
            if (b != null && (best == null || b.ini().isBefore(best.ini())))
                best = b;
        }
        // ISO local date-time text without a zone, or "" when neither type has an upcoming window
        // here.
        return best == null ? "" : best.ini().toLocalDateTime().toString();
    }

    /**
     * Next window for the type from its configured days, start times and length in minutes.
     */
    private static BandeirasRegras.Janela prox(ZonedDateTime now, String tipo) {
        BandeirasConfig.Evento e = cfgEvento(tipo);
        return BandeirasRegras.proxima(now, e.dias, e.inicios, e.minutos);
    }

    /**
     * The window that contains `now`, or null outside every window; only this one lets an event
     * open.
     */
    private static BandeirasRegras.Janela atual(ZonedDateTime now, String tipo) {
        BandeirasConfig.Evento e = cfgEvento(tipo);
        return BandeirasRegras.atual(now, e.dias, e.inicios, e.minutos);
    }

    /**
     * Reserva a vaga na Agenda (1x por chave, resultado cacheado — "ok" e
     * recusa). Agenda indisponível = o evento não abre.
     */
    private static boolean vaga(String tipo, String chave, long ini, long fim) {
        // The cache stores the reservation id, or "" for a refusal, so each key asks the Agenda at
        // most once; a cached "" keeps returning false.
        String cache = VAGAS.get(chave);
        if (cache != null) return !cache.isEmpty();
        AgendaEventos.Vaga v;
        try {
            // The Agenda receives the start and the duration (fim - ini), not the end.
            v = AgendaEventos.pedirVaga(ESC.equals(tipo)
                    ? AgendaEventos.Tipo.ESCARAMUCA : AgendaEventos.Tipo.OPERACAO,
                    ini, fim - ini);
        } catch (RuntimeException | LinkageError t) {
            // A failing Agenda is cached as a refusal for this key, so it is not asked again every
            // second for that window.
            MundoServico.LOG.error("[Facções] agenda indisponível; {} não abre", tipo, t);
            VAGAS.put(chave, "");
            return false;
        }
        VAGAS.put(chave, v.ok() ? v.id() : "");
        // Above 64 keys, only this key and the open event's key survive; the forgotten ids can no
        // longer be released by liberar.
        if (VAGAS.size() > 64) { // mantém só esta chave e a do evento aberto
            VAGAS.keySet().removeIf(k -> !k.equals(chave) && (ev == null || !k.equals(ev.chave)));
        }
        // A refusal is logged and audited once per key, since later calls hit the cache.
        if (!v.ok()) {
            MundoServico.LOG.info("[Facções] {} de {} não abre: a agenda recusou ({})",
                    tipo, Instant.ofEpochMilli(ini).atZone(BRT).toLocalDateTime(), v.motivo());
            JsonObject ev2 = new JsonObject();
            ev2.addProperty("tipo", tipo);
            ev2.addProperty("inicio", ini);
            ev2.addProperty("motivo", v.motivo());
            MundoArquivos.auditar("faccoes", "agenda_recusou", ev2);
        }
        return v.ok();
    }

    /** Setor do tipo: escaramuça no quente, operação na semanal. */
    static FaccaoServico.Setor setorDoTipo(String tipo) {
        // May return null when the hot or weekly id is empty or not in the pool.
        return setor(ESC.equals(tipo) ? setorQuente() : setorDaSemana());
    }

    /**
     * Movement is sampled first so this call's AFK checks use fresh data; a pending pre-restart
     * event is resumed before scheduling, so it takes the ev slot before a new round can open.
     */
    static void segundo(MinecraftServer srv, long agora) {
        seg++;
        BandeirasConfig bc = FaccaoServico.cfg().bandeiras;
        movimentos(srv, agora);
        if (PENDENTE != null) retomar(srv, agora);
        if (seg % 5 == 0)
            for (ServerPlayer sp : srv.m_6846_().m_11314_())
                FaccaoServico.pagarPendente(sp);
        ZonedDateTime now = Instant.ofEpochMilli(agora).atZone(BRT);
        // ESC is checked before OP, so when both windows are current and no event is open, the
        // skirmish opens and the operation then sees ev set.
        for (String tipo : List.of(ESC, OP)) {
            if (!pecaDoTipo(tipo)) continue;
            // aviso avisoMin minutos antes (1x por janela)
            BandeirasConfig.Evento e = cfgEvento(tipo);
            BandeirasRegras.Janela prox = prox(now, tipo);
            // The warning fires from avisoMin minutes before the start; with avisoMin 10 and a
            // 20:00 start, it fires from 19:50. The minutes shown are rounded up: 61 s left gives
            // (61000+59999)/60000 = 2.
            if (prox != null && e.avisoMin > 0
                    && agora >= prox.iniMs() - e.avisoMin * 60_000L) {
                String chave = tipo + "@" + prox.iniMs();
                FaccaoServico.Setor st = setorDoTipo(tipo);
                // AVISADOS.add comes first, so the warning is tried once per key even if the
                // reservation is refused. Reserving here uses the same key as the later opening,
                // which then finds the cached reservation.
                if (st != null && AVISADOS.add(chave)
                        && vaga(tipo, chave, prox.iniMs(), prox.fimMs()))
                    anunciar(srv, null, Component.m_237110_("mundo.faccao.band.aviso",
                            nomeTipo(tipo), nome(st),
                            Math.max(1, (prox.iniMs() - agora + 59999) / 60000)));
            }
            // abertura: só dentro da janela
            BandeirasRegras.Janela at = atual(now, tipo);
            // A new event opens only when none is open; the key is built from the current window
            // start, so it equals the key warned about for that window.
            if (at != null && ev == null) {
                String chave = tipo + "@" + at.iniMs();
                FaccaoServico.Setor st = setorDoTipo(tipo);
                // The && order matters: a paid key is rejected before it is recorded in FEITOS,
                // and FEITOS is recorded before asking for a slot, so each window gets one opening
                // attempt.
                if (st != null && BandeirasRetomada.podeAbrir(chave, PAGOS) && FEITOS.add(chave)
                        && vaga(tipo, chave, at.iniMs(), at.fimMs()))
                    abrir(srv, tipo, chave, at.iniMs(), at.fimMs(), st);
            }
        }
        // Both sets are bounded by clearing them entirely once they pass 64 entries.
        if (FEITOS.size() > 64) FEITOS.clear();
        if (AVISADOS.size() > 64) AVISADOS.clear();
        // ciclo do evento em andamento
        Evento ev2 = ev;
        if (ev2 != null) {
            // An open event closes, and is paid, at its end time or as soon as its type's piece is
            // switched off.
            if (agora >= ev2.fim || !pecaDoTipo(ev2.tipo)) {
                fechar(srv);
            } else {
                tickEvento(srv, ev2, agora);
            }
        }
        // Landmarks are refreshed every 5 calls; while an event is open, columns are resent every
        // 10 and FaccaoServico.marcarSujo runs every 30.
        if (seg % 5 == 0) marcos(srv, bc);
        if (seg % 10 == 0 && ev != null) enviarColunas(srv);
        if (seg % 30 == 0 && ev != null) FaccaoServico.marcarSujo();
    }

    static void abrir(MinecraftServer srv, String tipo, String chave, long ini, long fim,
                      FaccaoServico.Setor st) {
        // A sector whose dimension does not exist hands back the reservation; the key is already
        // in FEITOS, so the window is not tried again.
        ServerLevel level = FaccaoWg.nivel(srv, st.mundo);
        if (level == null) {
            MundoServico.LOG.warn("[Facções] {}: a dimensão {} do setor {} não existe", tipo, st.mundo, st.id);
            liberar(chave);
            return;
        }
        BandeirasConfig bc = FaccaoServico.cfg().bandeiras;
        BandeirasConfig.Evento be = cfgEvento(tipo);
        Evento v = new Evento();
        v.tipo = tipo;
        v.chave = chave;
        v.st = st;
        v.ini = ini;
        v.fim = fim;
        // Rounds opened without a slot request (tests, or resumes of test rounds) have no cached
        // id and get "".
        v.reserva = VAGAS.getOrDefault(chave, "");
        double[] base = centro(srv, st);
        if (Double.isNaN(base[1])) { // garante o chão dos pontos: força o chunk
            level.m_6325_((int) Math.floor(base[0]) >> 4, (int) Math.floor(base[2]) >> 4);
            base = centro(srv, st);
        }
        // Each control point sits at the center plus an offset, snapped to a block center: center
        // x 115.5 with offset 10 gives floor(125.5) + 0.5 = 125.5.
        for (double[] off : BandeirasRegras.pontos(be.pontosDeControle)) {
            double px = Math.floor(base[0] + off[0]) + 0.5, pz = Math.floor(base[2] + off[1]) + 0.5;
            level.m_6325_((int) Math.floor(px) >> 4, (int) Math.floor(pz) >> 4);
            Ponto p = new Ponto();
            // Points start with no owner ("") and take their y from the ground under the point
            // itself, not from the center's y.
            p.peca = new BandeirasExibicao.Peca(st.mundo, px, chao(level, px, pz), pz,
                    BandeirasExibicao.ponto("", bc.pontos.raioPonto))
                    .visual(1, "", bc.pontos.raioPonto);
            v.pontos.add(p);
        }
        // Half-range of the capsule scatter: the smaller box side halved, minus 16, but at least
        // 8. A 64-wide side gives 16 (offsets -16..16); a 40-wide side gives 4, raised to 8.
        int meio = Math.max(8, Math.min(Math.abs(st.x2 - st.x1), Math.abs(st.z2 - st.z1)) / 2
                - 16); // margem: cápsula longe das bordas do setor
        // Drop times start no earlier than now, so an event opened late (resumed or test)
        // schedules no drops in the past.
        for (long at : BandeirasRegras.quedas(Math.max(ini, System.currentTimeMillis()),
                fim, be.capsulas)) {
            // nextInt(2m+1) - m is uniform over -m..m; with m=16 the capsule lands up to 16 blocks
            // from the center on each axis.
            double cx = Math.floor(base[0] + RND.nextInt(meio * 2 + 1) - meio) + 0.5;
            double cz = Math.floor(base[2] + RND.nextInt(meio * 2 + 1) - meio) + 0.5;
            v.caps.add(new Capsula(cx, cz, at));
        }
        // ev is set before the announcement and enviarColunas, which reads ev.
        ev = v;
        anunciar(srv, null, Component.m_237110_("mundo.faccao.band.inicio",
                nomeTipo(tipo), nome(st), (fim - System.currentTimeMillis() + 59999) / 60000));
        JsonObject jo = new JsonObject();
        jo.addProperty("tipo", tipo);
        jo.addProperty("setor", st.id);
        jo.addProperty("inicio", ini);
        jo.addProperty("fim", fim);
        jo.addProperty("reserva", v.reserva);
        MundoArquivos.auditar("faccoes", "evento_inicio", jo);
        enviarColunas(srv);
    }

    /** Devolve a reserva da Agenda, se houver. */
    private static void liberar(String chave) {
        // Only a real reservation id is handed back; errors from the Agenda are ignored, because
        // the event is ending anyway.
        String id = VAGAS.get(chave);
        if (id != null && !id.isEmpty()) {
            try { AgendaEventos.liberar(id); } catch (RuntimeException | LinkageError ignored) { }
        }
    }

    private static void tickEvento(MinecraftServer srv, Evento v, long agora) {
        ServerLevel level = FaccaoWg.nivel(srv, v.st.mundo);
        // If the dimension is gone, the whole second is skipped and nothing advances.
        if (level == null) return;
        BandeirasConfig bc = FaccaoServico.cfg().bandeiras;
        List<ServerPlayer> nosetor = new ArrayList<>();
        // A player counts only with a faction, inside the sector box, and passing conta (not
        // creative, spectator, dead or AFK).
        for (ServerPlayer sp : level.m_6907_())
            if (!FaccaoServico.faccaoDe(sp.m_20148_()).isEmpty()
                    && v.st.dentro(sp) && conta(sp, agora))
                nosetor.add(sp);

        boolean marcos = bc.pecas.marcos; // peças desligadas: nada no mundo
        for (Ponto p : v.pontos) {
            // Spawning or discarding every second makes a marcos toggle take effect on the next
            // pass without touching capture state.
            if (marcos) p.peca.garantir(srv); else p.peca.descartar();
            // Per-side lists of counted players within the point radius and 6 blocks of its
            // height.
            List<ServerPlayer> naZ = perto(nosetor, p.peca.x, p.peca.y, p.peca.z, bc.pontos.raioPonto, "z");
            List<ServerPlayer> nofreeza = perto(nosetor, p.peca.x, p.peca.y, p.peca.z, bc.pontos.raioPonto, "freeza");
            // ctl.segundo advances the capture by one second from both head counts and reports
            // whether this second captured, held or did nothing.
            BandeirasRegras.Passo passo = p.ctl.segundo(naZ.size(), nofreeza.size(),
                    bc.pontos.segCaptura, bc.pontos.segurarSeg, "z", "freeza");
            // Chosen after the step, so on a capture the list is the new owner's players.
            List<ServerPlayer> ganhadores = "z".equals(p.ctl.dono) ? naZ : nofreeza;
            // Shows the progress toward the side currently capturing as a percentage of
            // segCaptura.
            p.peca.captura(p.ctl.alvo, BandeirasVisual.progressoPct(p.ctl.progresso, bc.pontos.segCaptura));
            if (passo == BandeirasRegras.Passo.CAPTUROU) {
                for (ServerPlayer sp : ganhadores) contribuir(v, sp, bc.pontos.capturar);
                // Influence is applied once per capture, through the first winner's account only,
                // however many players helped.
                if (!ganhadores.isEmpty()) { // influência pro lado que capturou
                    ServerPlayer sp = ganhadores.get(0);
                    FaccaoServico.Conta c = FaccaoServico.conta(sp.m_20148_());
                    if (c != null) FaccaoServico.influenciar(sp, c, v.st, bc.influenciaCaptura, true);
                }
                // On a capture the piece switches to the new owner's look and the progress display
                // is cleared.
                p.peca.trocar(BandeirasExibicao.ponto(p.ctl.dono, bc.pontos.raioPonto));
                p.peca.visual(1, p.ctl.dono, bc.pontos.raioPonto);
                p.peca.captura("", 0);
                // The capture notice goes to everyone inside the box, including players who do not
                // count (no faction, creative, AFK).
                for (ServerPlayer sp : level.m_6907_())
                    if (v.st.dentro(sp))
                        sp.m_240418_(Component.m_237110_("mundo.faccao.band.captura",
                                nomeLado(p.ctl.dono)), true);
                enviarColunas(srv);
            } else if (passo == BandeirasRegras.Passo.SEGUROU) {
                for (ServerPlayer sp : ganhadores) contribuir(v, sp, bc.pontos.segurar);
            }
        }

        for (Capsula c : v.caps) {
            // Opened capsules are done for good.
            if (c.aberta) continue;
            // At the drop time the chunk is forced, the ground is measured and the capsule starts
            // 40 blocks above it; tick() then brings it down.
            if (!c.caindo && !c.noChao && agora >= c.cai) {
                level.m_6325_((int) Math.floor(c.x) >> 4, (int) Math.floor(c.z) >> 4);
                c.y = chao(level, c.x, c.z);
                // tick() lowers it 1 block per server tick, so 40 blocks take 40 ticks, about 2 s
                // at the standard 20 ticks per second.
                c.yAtual = c.y + 40;
                c.caindo = true;
                // marca no chão + cápsula 40 blocos acima, no mesmo x/z
                c.marca = new BandeirasExibicao.Peca(v.st.mundo, c.x, c.y, c.z,
                        BandeirasExibicao.marcaChao(bc.pontos.raioCapsula))
                        .visual(-1, "", bc.pontos.raioCapsula);
                c.peca = new BandeirasExibicao.Peca(v.st.mundo, c.x, c.yAtual, c.z,
                        BandeirasExibicao.capsula())
                        .visual(2, "", bc.pontos.raioCapsula);
                // The capsule piece also receives the ground y as chaoV1.
                c.peca.chaoV1 = c.y;
                for (ServerPlayer sp : level.m_6907_())
                    if (v.st.dentro(sp))
                        sp.m_240418_(Component.m_237115_("mundo.faccao.band.capsula"), true);
            }
            // peca and marca are always set together at the drop, so marca is non-null here.
            if (c.peca != null) {
                if (marcos) { c.peca.garantir(srv); c.marca.garantir(srv); }
                else { c.peca.descartar(); c.marca.descartar(); }
            }
            // Only a landed capsule can be opened.
            if (!c.noChao) continue;
            List<ServerPlayer> naZ = perto(nosetor, c.x, c.y, c.z, bc.pontos.raioCapsula, "z");
            List<ServerPlayer> nofreeza = perto(nosetor, c.x, c.y, c.z, bc.pontos.raioCapsula, "freeza");
            // ab.segundo returns the side that finished opening it this second, or "" while nobody
            // has.
            String lado = c.ab.segundo(naZ.size(), nofreeza.size(), bc.pontos.segCapsula,
                    "z", "freeza");
            if (lado.isEmpty()) continue;
            List<ServerPlayer> ganhadores = "z".equals(lado) ? naZ : nofreeza;
            // Winners are ordered by the value m_20275_ returns for the capsule center, and only
            // the first one gets the capsule points.
            ganhadores.sort(Comparator.comparingDouble(
                    sp -> sp.m_20275_(c.x, c.y, c.z)));
            contribuir(v, ganhadores.get(0), bc.pontos.capsula);
            // Once opened, the capsule is marked done and both its pieces leave the world.
            c.aberta = true;
            c.peca.descartar();
            c.marca.descartar();
        }
    }

    /** Queda das cápsulas: 1 bloco por tick até o chão. */
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent ev) {
        // Runs only in the END phase and reads the static ev; the parameter shadows the field,
        // hence the qualified name.
        Evento v = ev.phase == TickEvent.Phase.END ? BandeirasServico.ev : null;
        if (v == null) return;
        for (Capsula c : v.caps) {
            if (!c.caindo || c.peca == null) continue;
            // Clamped at the ground: a capsule at 110 over ground 70 reaches it after 40 ticks and
            // never goes below.
            c.yAtual = Math.max(c.y, c.yAtual - 1.0);
            c.peca.mover(c.yAtual);
            // Landing flips the flags; opening progress starts on the next tickEvento.
            if (c.yAtual <= c.y) { c.caindo = false; c.noChao = true; }
        }
    }

    /** Do lado {@code lado}, quem está dentro do raio do alvo (até 6 blocos de altura). */
    private static List<ServerPlayer> perto(List<ServerPlayer> nosetor, double x, double y,
                                            double z, int raio, String lado) {
        // Uses a horizontal circle of radius raio plus a vertical band of 6 blocks, so players on
        // a ledge far above a point do not count.
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer sp : nosetor) {
            Vec3 p = sp.m_20182_();
            if (Math.hypot(p.f_82479_ - x, p.f_82481_ - z) <= raio
                    && Math.abs(p.f_82480_ - y) <= 6
                    && lado.equals(FaccaoServico.faccaoDe(sp.m_20148_())))
                out.add(sp);
        }
        return out;
    }

    /**
     * Se o jogador conta para o evento: criativo ou invisível sem o efeito de
     * invisibilidade não conta, nem espectador, morto ou parado há mais de
     * {@code afkSeg} (a regra fica em BandeirasRegras.conta).
     */
    static boolean conta(ServerPlayer p, long agora) {
        // The creative flag also covers players who are invisible without the invisibility effect.
        // A player with no recorded movement passes 0 as the last-move time.
        boolean creativo = p.m_7500_() || (p.m_20145_() && !p.m_21023_(MobEffects.f_19609_));
        Long seen = MOVEU.get(p.m_20148_());
        return BandeirasRegras.conta(p.m_5833_(), creativo, p.m_6084_(),
                seen == null ? 0L : seen, agora, FaccaoServico.cfg().bandeiras.pontos.afkSeg * 1000L);
    }

    /** Janela do AFK (config), em ms. */
    public static long afkMs() {
        // Seconds from config turned into milliseconds: 120 → 120000.
        return FaccaoServico.cfg().bandeiras.pontos.afkSeg * 1000L;
    }

    /** Marca quem se mexeu (posição ou olhar) desde a última amostra. */
    private static void movimentos(MinecraftServer srv, long agora) {
        // Players seen in this pass; samples and last-move times for anyone no longer online are
        // dropped after the loop so the maps do not grow.
        Set<UUID> vivos = new HashSet<>();
        for (ServerPlayer sp : srv.m_6846_().m_11314_()) {
            vivos.add(sp.m_20148_());
            double[] pose = { sp.m_20185_(), sp.m_20186_(), sp.m_20189_(),
                    sp.m_146908_(), sp.m_146909_() };
            double[] antes = POSE.put(sp.m_20148_(), pose);
            // The first sample after joining only stores the pose; it does not mark the player as
            // moved.
            if (antes == null) continue;
            // Sums the position change over the three axes and the change over the two view
            // angles.
            double d = Math.abs(pose[0] - antes[0]) + Math.abs(pose[1] - antes[1])
                    + Math.abs(pose[2] - antes[2]);
            double dv = Math.abs(pose[3] - antes[3]) + Math.abs(pose[4] - antes[4]);
            // Walking 0.03 blocks does not count, while turning the head by 2 degrees does; only
            // such a change updates the last-move time.
            if (d > 0.05 || dv > 1.0) MOVEU.put(sp.m_20148_(), agora);
        }
        POSE.keySet().retainAll(vivos);
        MOVEU.keySet().retainAll(vivos);
    }

    /** Soma com teto + mensagem só quando rendeu ou bateu o teto. */
    static void contribuir(Evento v, ServerPlayer sp, int pontos) {
        // Does nothing with the contribuicao piece off or without an event.
        BandeirasConfig bc = FaccaoServico.cfg().bandeiras;
        if (!bc.pecas.contribuicao || v == null) return;
        String faccao = FaccaoServico.faccaoDe(sp.m_20148_());
        if (faccao.isEmpty()) return; // sem facção não contribui
        // The record is created on first contribution; lado is rewritten each time, so a player
        // who changes faction mid-event moves all their points to the new side at payout.
        BandeirasRegras.Contribuicao c = v.contrib.computeIfAbsent(
                sp.m_20148_(), k -> new BandeirasRegras.Contribuicao(faccao));
        c.lado = faccao;
        // somar returns how much was actually added under the cap teto, which decides the message
        // shown.
        mostrar(sp, c, c.somar(pontos, bc.pontos.teto), bc.pontos.teto);
    }

    /**
     * Shows the gain with the running total and the cap; a zero gain shows the cap notice only
     * when the total has reached it, and otherwise nothing.
     */
    private static void mostrar(ServerPlayer sp, BandeirasRegras.Contribuicao c, int ganhou, int teto) {
        if (ganhou > 0)
            sp.m_240418_(Component.m_237110_("mundo.faccao.band.pontos", ganhou, c.pontos, teto), true);
        else if (c.pontos >= teto)
            sp.m_240418_(Component.m_237110_("mundo.faccao.band.teto", teto), true);
    }

    /* ------------------------------------------------------ contribuição -- */

    /** Anti-flood do abate a jogador: a mesma vítima em 2s conta uma vez. */
    private static final Map<UUID, Long> MORTE = new HashMap<>();

    /** O jogador por trás de um ataque (direto, por projétil ou o último atacante). */
    private static ServerPlayer autor(Entity alvo, Entity fonte) {
        // Returns the first argument when it is a player, or its owner when it is a projectile;
        // otherwise it returns the second argument's m_21232_ when that is a player. abate passes
        // the killer and the victim, and fogoAmigo passes only the attacker.
        if (alvo instanceof ServerPlayer sp) return sp;
        if (alvo instanceof Projectile pj && pj.m_19749_() instanceof ServerPlayer dono) return dono;
        if (fonte instanceof LivingEntity le && le.m_21232_() instanceof ServerPlayer sp) return sp;
        return null;
    }

    /** Abates contam no setor do evento (LOW: morte cancelada não conta). */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void abate(LivingDeathEvent ev) {
        Evento v = BandeirasServico.ev;
        // LOW priority runs after most handlers, so a death cancelled by them is skipped.
        if (v == null || ev.isCanceled() || !MundoConfig.ligado("faccoes")) return;
        Entity morto = ev.getEntity();
        ServerPlayer sp = autor(ev.getSource().m_7639_(), morto);
        // The credited player must not be the dead entity itself, and must be inside the sector
        // and counted.
        if (sp == null || sp == morto || !v.st.dentro(sp)
                || !conta(sp, System.currentTimeMillis()))
            return;
        String faccao = FaccaoServico.faccaoDe(sp.m_20148_());
        if (faccao.isEmpty()) return;

        BandeirasConfig bc = FaccaoServico.cfg().bandeiras;
        // Player kills count only against a player of another faction who is also inside the
        // sector.
        if (morto instanceof ServerPlayer vitima) {
            String lado = FaccaoServico.faccaoDe(vitima.m_20148_());
            if (lado.isEmpty() || lado.equals(faccao) || !v.st.dentro(vitima)
                    || !bc.pecas.contribuicao) return;
            long agora = System.currentTimeMillis();
            // The time is stored per victim whatever the outcome, so any second kill of the same
            // victim within 2000 ms, by anyone, is ignored.
            Long ultima = MORTE.put(vitima.m_20148_(), agora);
            if (ultima != null && agora - ultima < 2_000) return;
            // Bounded by clearing the map entirely past 256 victims.
            if (MORTE.size() > 256) MORTE.clear();
            BandeirasRegras.Contribuicao c = v.contrib.computeIfAbsent(
                    sp.m_20148_(), k -> new BandeirasRegras.Contribuicao(faccao));
            c.lado = faccao;
            // abate applies the per-victim rule abateMesmoPar and the cap, returning the amount
            // actually gained.
            mostrar(sp, c, c.abate(vitima.m_20148_().toString(), bc.pontos.abate,
                    bc.pontos.abateMesmoPar, bc.pontos.teto), bc.pontos.teto);
        } else if (morto instanceof Enemy) {
            // A persistent flag on the mob ensures one credit per mob even if its death is
            // reported more than once.
            if (morto.getPersistentData().m_128471_("dmz_band_morto")) return;
            morto.getPersistentData().m_128379_("dmz_band_morto", true);
            if (v.st.dentro(sp)) contribuir(v, sp, bc.pontos.tropa);
        }
    }

    /** Fogo amigo no setor do evento (com a peça semFogoAmigo ligada). */
    static boolean fogoAmigo(Entity alvo, Entity fonte) {
        // Only applies while an event is open, the semFogoAmigo piece and the faccoes module are
        // on, and the target is a player.
        Evento v = BandeirasServico.ev;
        if (v == null || !FaccaoServico.cfg().bandeiras.pecas.semFogoAmigo
                || !(alvo instanceof ServerPlayer vitima)
                || !MundoConfig.ligado("faccoes"))
            return false;
        ServerPlayer sp = autor(fonte, null);
        if (sp == null || sp == vitima) return false;
        String faccao = FaccaoServico.faccaoDe(sp.m_20148_());
        // Blocks damage only when attacker and victim share a non-empty faction and both are
        // inside the event sector.
        return !faccao.isEmpty() && faccao.equals(FaccaoServico.faccaoDe(vitima.m_20148_()))
                && v.st.dentro(vitima) && v.st.dentro(sp);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void ataque(LivingAttackEvent ev) {
        // HIGH priority cancels the attack before most other handlers; dano repeats the same check
        // on the hurt event.
        if (fogoAmigo(ev.getEntity(), ev.getSource().m_7639_())) ev.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void dano(LivingHurtEvent ev) {
        if (fogoAmigo(ev.getEntity(), ev.getSource().m_7639_())) ev.setCanceled(true);
    }

    /* ----------------------------------------------------- fechamento -- */

    /** Encerra o evento aberto: tira as peças, libera a reserva e paga. */
    static void fechar(MinecraftServer srv) {
        // ev is cleared first, so segundo and the event handlers stop using it before the pieces
        // go, the reservation is released and the payout runs.
        Evento v = ev;
        if (v == null) return;
        ev = null;
        descartarPecas(v);
        liberar(v.chave);
        encerrar(srv, v.tipo, v.chave, v.fim, v.st, v.contrib);
    }

    /** Tira as peças do evento do mundo. */
    private static void descartarPecas(Evento v) {
        for (Ponto p : v.pontos) p.peca.descartar();
        for (Capsula c : v.caps) {
            if (c.peca != null) c.peca.descartar();
            if (c.marca != null) c.marca.descartar();
        }
    }

    /**
     * Encerra uma rodada e paga os pontos — 1 vez por chave. A trava
     * (BandeirasRetomada.marcarPago) vem antes de qualquer recompensa.
     */
    private static void encerrar(MinecraftServer srv, String tipo, String chave, long fim,
                                 FaccaoServico.Setor st, Map<UUID, BandeirasRegras.Contribuicao> contribs) {
        // The payout lock is taken before any reward; if the key was already paid, this only logs
        // and audits.
        if (!BandeirasRetomada.marcarPago(PAGOS, chave, fim, System.currentTimeMillis())) {
            MundoServico.LOG.warn("[Facções] {} {} já foi paga: não paga de novo", tipo, chave);
            JsonObject ev = new JsonObject();
            ev.addProperty("tipo", tipo);
            ev.addProperty("chave", chave);
            MundoArquivos.auditar("faccoes", "evento_ja_pago", ev);
            return;
        }
        BandeirasConfig bc = FaccaoServico.cfg().bandeiras;
        // Both sides start at 0, so the audit always carries both totals even with no
        // contributors.
        Map<String, Integer> lados = new LinkedHashMap<>();
        lados.put("z", 0);
        lados.put("freeza", 0);
        for (BandeirasRegras.Contribuicao c : contribs.values())
            lados.merge(c.lado, c.pontos, Integer::sum);
        // An empty winner means a tie, announced as such below.
        String vencedor = BandeirasRegras.vencedor(lados);
        boolean esc = ESC.equals(tipo);
        JsonArray participantes = new JsonArray();
        for (Map.Entry<UUID, BandeirasRegras.Contribuicao> e : contribs.entrySet()) {
            BandeirasRegras.Contribuicao c = e.getValue();
            int faixa = BandeirasRegras.faixa(c.pontos, bc.faixas.limites);
            // Without a server (e.g. during shutdown) every participant is treated as offline.
            ServerPlayer sp = srv == null ? null : srv.m_6846_().m_11259_(e.getKey());
            FaccaoServico.Conta conta = FaccaoServico.contaCriar(e.getKey());
            // The prize array is ordered insignias, glória, mérito, reputação, as used by pagar
            // and the pending fields; with faixas off it is all zeros.
            int[] r = bc.pecas.faixas
                    ? BandeirasRegras.premio(faixa, esc, c.lado.equals(vencedor),
                    bc.faixas.insignias, bc.faixas.gloria, bc.faixas.merito,
                    bc.faixas.reputacao, bc.faixas.bonusVencedorInsignias,
                    bc.faixas.divisorEscaramuca)
                    : new int[4]; // faixas desligadas: sem prêmio
            if (sp != null) {
                pagar(sp, conta, r[0], r[1], r[2], r[3]);
                // With a tier the message shows the prize; otherwise it shows the points and the
                // first tier threshold (0 if no thresholds are set).
                if (faixa > 0 && bc.pecas.faixas)
                    sp.m_213846_(Component.m_237110_("mundo.faccao.band.premio",
                            nomeTipo(tipo), Component.m_237115_("mundo.faccao.band.faixa." + faixa),
                            c.pontos, r[0], r[1], r[2], r[3]));
                else
                    sp.m_213846_(Component.m_237110_("mundo.faccao.band.semFaixa",
                            nomeTipo(tipo), c.pontos, bc.faixas.limites.isEmpty()
                                    ? 0 : bc.faixas.limites.get(0)));
                // Only an operation finished with a tier adds one step of OP progress.
                if (!esc && faixa > 0) // operação com faixa conta no progresso
                    FaccaoServico.progredir(sp, conta, OP, 1, st);
            } else { // offline: fica pendente na conta
                // Offline players get the prize added to the pending fields on their account;
                // segundo calls pagarPendente for online players every 5 calls.
                conta.pendIns += r[0];
                conta.pendGlo += r[1];
                conta.pendMer += r[2];
                conta.pendRep += r[3];
            }
            JsonObject j = new JsonObject();
            j.addProperty("conta", e.getKey().toString());
            j.addProperty("lado", c.lado);
            j.addProperty("pontos", c.pontos);
            j.addProperty("faixa", faixa);
            participantes.add(j);
        }
        // Marks the data for saving, announces the result, audits per-side totals and
        // participants, then saves and refreshes columns.
        FaccaoServico.marcarSujo();
        if (srv != null)
            anunciar(srv, null, Component.m_237110_("mundo.faccao.band.fim", nomeTipo(tipo),
                    nome(st), vencedor.isEmpty()
                            ? Component.m_237115_("mundo.faccao.band.empate") : nomeLado(vencedor)));

        JsonObject ev = new JsonObject();
        ev.addProperty("tipo", tipo);
        ev.addProperty("setor", st.id);
        ev.addProperty("vencedor", vencedor);
        ev.addProperty("chave", chave);
        ev.addProperty("z", lados.get("z"));
        ev.addProperty("freeza", lados.get("freeza"));
        ev.add("participantes", participantes);
        MundoArquivos.auditar("faccoes", "evento_fim", ev);
        FaccaoServico.salvar();
        if (srv != null) enviarColunas(srv);
    }

    /** Paga insígnias/reputação, glória e mérito. */
    static void pagar(ServerPlayer sp, FaccaoServico.Conta conta, int ins, int glo, int mer, int rep) {
        // Insignias and reputation go through a single call; glória and mérito go to their own
        // services, and zero amounts are skipped.
        if (ins > 0 || rep > 0) FaccaoServico.dar(sp, conta, ins, rep);
        if (glo > 0)
            UniversoServico.gloria(sp, "faccao", glo);
        if (mer > 0)
            CandidaturaServico.merito(sp, "faccao", mer);
    }

    /* -------------------------------------------- parada / retomada -- */

    /**
     * Desligamento: fecha o evento aberto (paga 1 vez) e paga a rodada pendente
     * que não chegou a ser retomada. Os marcos saem do mundo.
     */
    static void desligado() {
        MinecraftServer srv = FaccaoServico.servidor();
        Evento v = ev;
        // The open event closes and pays now.
        if (v != null) fechar(srv);
        BandeirasRetomada.Foto p = PENDENTE;
        // A pre-restart round that was never resumed is paid now; setorOuAvulso keeps that payout
        // working even if its sector left the pool.
        if (p != null) {
            PENDENTE = null;
            encerrar(srv, p.tipo, p.chave, p.fim, setorOuAvulso(p.setor), p.contrib);
        }
        tirarMarcos();
    }

    /** Tira os marcos do mundo. */
    private static void tirarMarcos() {
        for (BandeirasExibicao.Peca m : MARCOS.values()) m.descartar();
        MARCOS.clear();
    }

    /**
     * Parada do servidor: evento ainda na janela e não pago vira foto pendente
     * (o próximo boot retoma ou paga 1 vez, ver {@link #retomar}); senão, fecha e paga.
     */
    static void parada() {
        MinecraftServer srv = FaccaoServico.servidor();
        Evento v = ev;
        if (v == null) { tirarMarcos(); return; }
        // An event is paused only while still inside its window, with its piece on and its key
        // unpaid; otherwise it is closed and paid right away.
        if (System.currentTimeMillis() < v.fim && pecaDoTipo(v.tipo) && !PAGOS.containsKey(v.chave)) {
            // The snapshot is taken before ev is cleared. The reservation is released, so a later
            // resume of a scheduled round asks the Agenda again.
            PENDENTE = foto(v);
            ev = null;
            descartarPecas(v);
            liberar(v.chave);
            MundoServico.LOG.info("[Facções] {} {} pausada pela parada do servidor ({} com pontos);"
                            + " o boot retoma ou paga 1 vez", v.tipo, v.chave, v.contrib.size());
            JsonObject ev = new JsonObject();
            ev.addProperty("tipo", v.tipo);
            ev.addProperty("chave", v.chave);
            ev.addProperty("setor", v.st.id);
            ev.addProperty("fim", v.fim);
            MundoArquivos.auditar("faccoes", "evento_pausado", ev);
        } else {
            fechar(srv);
        }
        tirarMarcos();
    }

    /** Foto do evento vivo (o que vai para a persistência). */
    private static BandeirasRetomada.Foto foto(Evento v) {
        // Takes the contribution map entries (the same Contribuicao objects), the point owners by
        // index, and how many capsules had already dropped.
        BandeirasRetomada.Foto f = new BandeirasRetomada.Foto();
        f.tipo = v.tipo;
        f.chave = v.chave;
        f.setor = v.st.id;
        f.ini = v.ini;
        f.fim = v.fim;
        f.contrib.putAll(v.contrib);
        // Owners are stored in point order; retomar applies them back by the same index.
        for (Ponto pv : v.pontos) f.donos.add(pv.ctl.dono);
        // Every capsule past its drop (falling, landed or opened) is counted, and the resumed
        // event removes that many from its new list.
        for (Capsula c : v.caps)
            if (c.caindo || c.noChao || c.aberta) f.capsCaidas++;
        return f;
    }

    /** Setor do pool; se saiu do pool, um avulso serve ao pagamento. */
    private static FaccaoServico.Setor setorOuAvulso(String id) {
        // A stand-alone sector with only id and name is enough for nome() and the audit during
        // payout.
        FaccaoServico.Setor st = setor(id);
        if (st != null) return st;
        FaccaoServico.Setor s = new FaccaoServico.Setor();
        s.id = id;
        s.nome = id;
        return s;
    }

    /** Decide e age sobre a rodada pendente do boot ({@link BandeirasRetomada}). */
    private static void retomar(MinecraftServer srv, long agora) {
        // PENDENTE is cleared before deciding, so the decision runs once whatever it turns out to
        // be.
        BandeirasRetomada.Foto p = PENDENTE;
        PENDENTE = null;
        if (p == null) return;
        FaccaoServico.Setor st = setor(p.setor);
        // decidir weighs the snapshot against the paid keys, the time, whether the piece is on,
        // and whether the sector still exists.
        BandeirasRetomada.Acao a = BandeirasRetomada.decidir(p, PAGOS, agora,
                pecaDoTipo(p.tipo), st != null);
        MundoServico.LOG.info("[Facções] evento de antes do reinício {} ({}): {}",
                p.chave, p.tipo, a);
        switch (a) {
            case RETOMAR -> {
                // Reabre com as mesmas contribuições e donos dos pontos.
                FEITOS.add(p.chave);
                AVISADOS.add(p.chave);
                // eventos de teste reabrem sem pedir vaga na Agenda
                boolean teste = p.chave.contains("@teste");
                // abrir can still fail (another event open, no slot, missing dimension); the check
                // below then sends the round to payout instead.
                if (ev == null && (teste || vaga(p.tipo, p.chave, p.ini, p.fim)))
                    abrir(srv, p.tipo, p.chave, p.ini, p.fim, st);
                Evento v2 = ev;
                if (v2 != null && p.chave.equals(v2.chave)) {
                    // Restores the earlier contributions into the fresh event.
                    v2.contrib.putAll(p.contrib);
                    BandeirasConfig bc = FaccaoServico.cfg().bandeiras;
                    // Only indices present in both lists are restored, so a changed
                    // pontosDeControle keeps the overlapping points' owners.
                    for (int i = 0; i < Math.min(p.donos.size(), v2.pontos.size()); i++) {
                        String dono = p.donos.get(i);
                        if (dono == null || dono.isEmpty()) continue;
                        Ponto pv = v2.pontos.get(i);
                        pv.ctl.dono = dono;
                        pv.peca.trocar(BandeirasExibicao.ponto(dono, bc.pontos.raioPonto));
                        pv.peca.visual(1, dono, bc.pontos.raioPonto);
                    }
                    // cápsulas que já tinham caído não voltam
                    for (int i = 0; i < p.capsCaidas && !v2.caps.isEmpty(); i++)
                        v2.caps.remove(0);
                    JsonObject j = new JsonObject();
                    j.addProperty("tipo", p.tipo);
                    j.addProperty("chave", p.chave);
                    j.addProperty("setor", p.setor);
                    j.addProperty("contas", p.contrib.size());
                    MundoArquivos.auditar("faccoes", "evento_retomado", j);
                    enviarColunas(srv);
                } else {
                    encerrar(srv, p.tipo, p.chave, p.fim, st, p.contrib); // não reabriu: paga
                }
            }
            // PAGAR pays directly; any other decision drops the round, since PENDENTE is already
            // null.
            case PAGAR ->
                encerrar(srv, p.tipo, p.chave, p.fim, setorOuAvulso(p.setor), p.contrib);
            default -> { }
        }
    }

    /** Estado persistido: rodadas pagas + evento aberto (ou pendente). */
    static JsonObject persistencia() {
        // Prunes old paid keys, then saves the open event's snapshot, or the still-unresumed
        // PENDENTE.
        Evento v = ev;
        BandeirasRetomada.podar(PAGOS, System.currentTimeMillis());
        return BandeirasRetomada.json(PAGOS, v != null ? foto(v) : PENDENTE);
    }

    /** Releitura do estado persistido. */
    static void restaurar(JsonObject in) {
        // Replaces the paid keys; PENDENTE is picked up by retomar on the next segundo call.
        PAGOS.clear();
        PAGOS.putAll(BandeirasRetomada.lerPagos(in));
        PENDENTE = BandeirasRetomada.lerAberto(in);
        if (PENDENTE != null)
            MundoServico.LOG.info("[Facções] evento aberto antes do reinício: {} ({} com pontos)",
                    PENDENTE.chave, PENDENTE.contrib.size());
    }

    /** Uma peça foi desligada: limpa o que ela deixou. */
    static void pecaDesligada(String tipo) {
        // Turning off marcos removes the landmarks at once.
        MinecraftServer srv = FaccaoServico.servidor();
        if ("marcos".equals(tipo)) {
            for (BandeirasExibicao.Peca m : MARCOS.values()) m.descartar();
            MARCOS.clear();
        }
        Evento v2 = ev;
        // Turning off the open event's own type closes and pays it now.
        if (v2 != null && tipo.equals(v2.tipo)) fechar(srv); // desligar = encerrar agora
        // Resends columns; with colunas off enviarColunas sends an empty list, which clears them
        // on clients.
        if ("colunas".equals(tipo) && srv != null) enviarColunas(srv); // limpa no cliente
    }

    /** Comando de admin: abre um evento de teste agora ou encerra o aberto. */
    static String forcar(String tipo, String minStr) {
        MinecraftServer srv = FaccaoServico.servidor();
        if (srv == null) return "sem servidor";
        if ("fim".equals(tipo)) {
            fechar(srv);
            return "";
        }
        if (!ESC.equals(tipo) && !OP.equals(tipo))
            return "evento <escaramuca|operacao|fim> [minutos]";
        // Only one event at a time, tests included.
        if (ev != null) return "já há um evento aberto (" + ev.tipo + " em " + ev.st.id + ")";
        FaccaoServico.Setor st = setorDoTipo(tipo);
        if (st == null) return "pool de setores vazio";
        int min;
        try {
            // Minutes default to 5 and are at least 1: "0" gives 1, while "abc" returns the
            // message "minutos".
            min = minStr == null || minStr.isBlank() ? 5 : Math.max(1, Integer.parseInt(minStr));
        } catch (NumberFormatException e) {
            return "minutos";
        }
        long agora = System.currentTimeMillis();
        // sem vaga na Agenda: o teste abre na hora
        abrir(srv, tipo, tipo + "@teste" + agora, agora, agora + min * 60_000L, st);
        return "";
    }

    /* ----------------------------------------------------------- marcos -- */

    private static void marcos(MinecraftServer srv, BandeirasConfig bc) {
        // With the piece off, existing landmarks are removed and nothing is drawn.
        if (!bc.pecas.marcos) { // peça desligada: recolhe os marcos
            if (!MARCOS.isEmpty()) {
                for (BandeirasExibicao.Peca m : MARCOS.values()) m.descartar();
                MARCOS.clear();
            }
            return;
        }
        // Each pass builds the mapping from the current influence config.
        InfluenciaGuerra gm = new InfluenciaGuerra(FaccaoServico.cfg().influencia);
        Set<String> vistos = new HashSet<>();
        for (FaccaoServico.Setor st : pool(FaccaoServico.cfg())) {
            vistos.add(st.id);
            double[] c = centro(srv, st);
            if (Double.isNaN(c[1])) continue; // chão ainda não medido: nada a desenhar
            InfluenciaGuerra.Estado e = gm.estado(FaccaoServico.valorSetor(st.id));
            // Protected or pressure for Z shows "z", occupied or pressure for Freeza shows
            // "freeza", and any other state is neutral "".
            String lado = e == InfluenciaGuerra.Estado.PROTEGIDO_Z
                    || e == InfluenciaGuerra.Estado.PRESSAO_Z ? "z"
                    : e == InfluenciaGuerra.Estado.OCUPADO_FREEZA
                    || e == InfluenciaGuerra.Estado.PRESSAO_FREEZA ? "freeza" : "";
            // The piece is created once per sector id at the center known then; later passes only
            // update its look and keep it spawned.
            BandeirasExibicao.Peca m = MARCOS.computeIfAbsent(st.id, k ->
                    new BandeirasExibicao.Peca(st.mundo, c[0], c[1], c[2], BandeirasExibicao.marco(lado)));
            m.trocar(BandeirasExibicao.marco(lado));
            m.visual(0, lado, 0);
            m.garantir(srv);
        }
        // setor que saiu do pool: o marco vai junto
        MARCOS.entrySet().removeIf(en -> {
            if (vistos.contains(en.getKey())) return false;
            en.getValue().descartar();
            return true;
        });
    }

    /* --------------------------------------------------- colunas (S2C) -- */

    /**
     * Envia a todos as colunas do evento aberto (uma por ponto de controle, com
     * o lado dono; sem pontos, uma no centro do setor), a distância e o fim.
     */
    static void enviarColunas(MinecraftServer srv) {
        BandeirasConfig bc = FaccaoServico.cfg().bandeiras;
        JsonObject j = new JsonObject();
        JsonArray col = new JsonArray();
        Evento v2 = ev;
        // Without an open event, or with colunas off, the list is empty and fim is 0, which
        // clients receive as "nothing to show".
        if (v2 != null && bc.pecas.colunas) {
            for (Ponto pv : v2.pontos) {
                JsonObject o = new JsonObject();
                o.addProperty("dim", v2.st.mundo);
                o.addProperty("x", pv.peca.x);
                o.addProperty("y", pv.peca.y);
                o.addProperty("z", pv.peca.z);
                o.addProperty("lado", pv.ctl.dono);
                col.add(o);
            }
            if (v2.pontos.isEmpty()) {
                double[] c = centro(srv, v2.st);
                JsonObject o = new JsonObject();
                o.addProperty("dim", v2.st.mundo);
                o.addProperty("x", c[0]);
                // Falls back to height 64 while the center's ground is unmeasured.
                o.addProperty("y", Double.isNaN(c[1]) ? 64.0 : c[1]);
                o.addProperty("z", c[2]);
                o.addProperty("lado", "");
                col.add(o);
            }
        }
        j.add("colunas", col);
        j.addProperty("dist", bc.colunaDistancia);
        j.addProperty("fim", v2 == null ? 0L : v2.fim);
        // Serialized once for all recipients; players whose f_8906_ is null are skipped.
        String corpo = j.toString();
        for (ServerPlayer sp : srv.m_6846_().m_11314_()) {
            if (sp.f_8906_ != null)
                NetworkHandler.sendToPlayer(new MundoEstadoS2C(
                        "faccoes_colunas", corpo), sp);
        }
    }

    /* --------------------------------------- estado público (S2C) --- */

    /** Insere quente/semana e o centro já conhecido no estado do setor. */
    static void estadoSetor(FaccaoServico.Setor st, JsonObject j) {
        // quente is already false when the setorQuente piece is off, since setorQuente then
        // returns ""; semana also requires the operacao piece.
        j.addProperty("quente", st.id.equals(setorQuente()));
        j.addProperty("semana", FaccaoServico.cfg().bandeiras.pecas.operacao
                && st.id.equals(setorDaSemana()));
        double[] c;
        synchronized (CENTRO) {
            c = CENTRO.get(st.id);
        }
        // cx/cz are only included for sectors whose center is known.
        if (c != null) {
            j.addProperty("cx", c[0]);
            j.addProperty("cz", c[2]);
        }
    }

    /** Ordem da página: setor do evento aberto, depois o quente, depois o resto. */
    static List<FaccaoServico.Setor> ordemPagina(List<FaccaoServico.Setor> setores) {
        // List.sort is stable, so within each group (event sector 0, hot sector 1, rest 2) the
        // incoming order is kept.
        Evento ev2 = ev;
        String evId = ev2 != null ? ev2.st.id : "";
        String quente = setorQuente();
        List<FaccaoServico.Setor> out = new ArrayList<>(setores);
        out.sort(Comparator.comparingInt(st -> st.id.equals(evId) ? 0
                : st.id.equals(quente) ? 1 : 2));
        return out;
    }

    /** Estado das bandeiras para o painel do jogador. */
    static void estado(ServerPlayer sp, JsonObject j) {
        j.addProperty("quente", setorQuente());
        j.addProperty("setorSemana", setorDaSemana());
        ZonedDateTime now = ZonedDateTime.now(BRT);
        for (String tipo : List.of(ESC, OP)) {
            if (!pecaDoTipo(tipo)) continue;
            // Adds the next start in ms for each enabled type that has an upcoming window.
            BandeirasRegras.Janela prox = prox(now, tipo);
            if (prox != null)
                j.addProperty(ESC.equals(tipo) ? "proxEscaramuca" : "proxOperacao",
                        prox.iniMs());
        }
        Evento ev2 = ev;
        if (ev2 != null) {
            JsonObject e = new JsonObject();
            BandeirasConfig bc = FaccaoServico.cfg().bandeiras;
            // The player's own points, the cap and the tier those points currently reach, for the
            // open event only.
            BandeirasRegras.Contribuicao c = ev2.contrib.get(sp.m_20148_());
            int pontos = c == null ? 0 : c.pontos;
            e.addProperty("tipo", ev2.tipo);
            e.addProperty("setor", ev2.st.id);
            e.addProperty("fim", ev2.fim);
            e.addProperty("pontos", pontos);
            e.addProperty("teto", bc.pontos.teto);
            e.addProperty("faixa", BandeirasRegras.faixa(pontos, bc.faixas.limites));
            j.add("evento", e);
        }
    }

    /** Texto do pool: setores, quente, operação da semana, recusas e evento aberto. */
    static String textoPool() {
        // Admin text: each pool sector with its known center and tags, then refusals and warnings,
        // then the open event with its end time and number of contributors.
        StringBuilder sb = new StringBuilder("pool:");
        String quente = setorQuente();
        String semana = setorDaSemana();
        for (FaccaoServico.Setor st : pool(FaccaoServico.cfg())) {
            double[] c;
            synchronized (CENTRO) {
                c = CENTRO.get(st.id);
            }
            sb.append("\n ").append(st.id).append(" ").append(st.mundo);
            if (c != null) sb.append(" centro ").append((int) Math.floor(c[0]))
                    .append(",").append((int) Math.floor(c[2]));
            if (st.id.equals(quente)) sb.append(" [QUENTE]");
            if (st.id.equals(semana)) sb.append(" [OPERAÇÃO DA SEMANA]");
        }
        RECUSADOS.forEach((id, motivo) -> sb.append("\n fora: ").append(id).append(" (").append(motivo).append(")"));
        Evento v = ev;
        sb.append(v == null ? "\nnenhum evento aberto"
                : "\nevento: " + v.tipo + " em " + v.st.id + " até "
                + Instant.ofEpochMilli(v.fim).atZone(BRT).toLocalTime()
                + " (" + v.contrib.size() + " com pontos)");
        return sb.toString();
    }

    /** Nome do setor pra mensagem: chave lang ("mundo.*") ou texto cru. */
    static Component nome(FaccaoServico.Setor st) {
        // Names starting with "mundo." are treated as lang keys; anything else is shown as literal
        // text, and a null name falls back to the id.
        return st.nome != null && st.nome.startsWith("mundo.")
                ? Component.m_237115_(st.nome)
                : Component.m_237113_(st.nome == null ? st.id : st.nome);
    }

    static Component nomeTipo(String tipo) {
        return Component.m_237115_("mundo.faccao.band.tipo." + tipo);
    }

    static Component nomeLado(String lado) {
        return Component.m_237115_("mundo.faccao.lado." + lado);
    }

    /**
     * soDim null sends to every online player; otherwise only players whose dimension id string
     * equals soDim.
     */
    private static void anunciar(MinecraftServer srv, String soDim, Component msg) {
        for (ServerPlayer sp : srv.m_6846_().m_11314_()) {
            if (soDim == null || sp.m_9236_().m_46472_().m_135782_().toString().equals(soDim))
                sp.m_213846_(msg);
        }
    }
}
