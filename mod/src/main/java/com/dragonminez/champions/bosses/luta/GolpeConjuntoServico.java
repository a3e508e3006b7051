/*
 * Runs the joint-strike boss phase on the server. When a boss event enters GOLPE_CONJUNTO, a Luta
 * is created and kept in LUTAS under the event id. When the event leaves that phase, the Luta is
 * removed and each participant is credited. Players ask to hold or release through the
 * "segurar_golpe" network request, which goes to the first fight they qualify for. At the end of
 * each server tick, passo feeds the current eligible holders into GolpeConjuntoRegras, moves the
 * event's phase end, fires the world scene once, and sends a throttled effect snapshot to the
 * viewers of each front.
 */
package com.dragonminez.champions.bosses.luta;

import com.dragonminez.champions.bosses.BossesChave;
import com.dragonminez.champions.bosses.comum.BossCategoria;
import com.dragonminez.champions.bosses.comum.BossFase;
import com.dragonminez.champions.bosses.comum.BossFxVisao;
import com.dragonminez.champions.bosses.config.BossesConfig;
import com.dragonminez.champions.bosses.fenda.AbismoMapa;
import com.dragonminez.champions.bosses.fenda.SalaServico;
import com.dragonminez.champions.bosses.rede.BossesRede;
import com.dragonminez.champions.bosses.servidor.BossFaseOuvinte;
import com.dragonminez.champions.bosses.servidor.BossesServico;
import com.dragonminez.champions.bosses.servidor.EventoBoss;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class GolpeConjuntoServico implements BossFaseOuvinte {

    private GolpeConjuntoServico() {}

    /**
     * Extra radius added to raioZona when picking who receives the effect in non-universal events;
     * a negative setting is clamped to 0, and the default is 64 blocks.
     */
    private static double folgaVer() {
        return Math.max(0.0, BossesConfig.numero("cena", "golpe_ver_folga", 64.0));
    }

    /**
     * Minimum gap between periodic snapshots while the strike is still charging; the value is
     * clamped to at least 50 ms, so a zero or negative setting cannot make it send every tick.
     */
    private static long envioMs() {
        return Math.max(50L, BossesConfig.inteiro("cena", "golpe_envio_ms", 250L));
    }

    /**
     * Caps how many holders are listed per front, clamped into 1..128, so a setting of 500 becomes
     * 128 and 0 becomes 1.
     */
    private static int maxLista() {
        return (int) Math.max(1L, Math.min(128L, BossesConfig.inteiro("cena", "golpe_lista_max", 64L)));
    }

    /**
     * Any positive setting counts as true; the default of 1.0 leaves it on, and the same rule
     * applies to incluiSala.
     */
    static boolean avisoSempre() {
        return BossesConfig.numero("cena", "golpe_aviso_sempre", 1.0) > 0.0;
    }

    static boolean incluiSala() {
        return BossesConfig.numero("cena", "golpe_inclui_sala", 1.0) > 0.0;
    }

    /**
     * One entry per event in the joint-strike phase. proximoEnvioMs starts at 0, so the first tick
     * after creation sends at once. cenaFeita keeps the world scene from firing twice.
     */
    static final class Luta {
        final EventoBoss ev;
        final GolpeConjuntoRegras.Estado estado;
        long proximoEnvioMs;
        boolean cenaFeita;
        final double[] no;

        Luta(EventoBoss ev, long agoraMs) {
            this.ev = ev;
            // The rules clock starts at the phase start recorded on the event when that is
            // positive, otherwise at creation time, so a fight created late still counts from the
            // real phase start.
            this.estado = new GolpeConjuntoRegras.Estado(
                    ev.faseInicioMs > 0L ? ev.faseInicioMs : agoraMs,
                    GolpeConjuntoRegras.Config.ler(ev.categoria.id(), ev.bossId));
            // Only universal events resolve the configured map point; it stays null when the name
            // is unset, unknown or the lookup throws, and then the "no" field is left out of every
            // snapshot.
            this.no = ev.categoria == BossCategoria.UNIVERSAL
                    ? pontoDoMapa(this.estado.cfg.noPonto)
                    : null;
        }
    }

    /**
     * Per-boss supplier of extra world points, registered through pontos and asked again on every
     * snapshot for each front.
     */
    public interface Pontos {
        double[][] em(EventoBoss ev, EventoBoss.Frente frente);
    }

    /**
     * Any runtime or linkage error from the map lookup is treated as no point.
     */
    private static double[] pontoDoMapa(String nome) {
        if (nome == null || nome.isEmpty()) return null;
        try {
            var ponto = AbismoMapa.ponto(nome);
            return ponto == null ? null : new double[]{ponto.x(), ponto.y(), ponto.z()};
        } catch (RuntimeException | LinkageError ignorado) {
            return null;
        }
    }

    private static final Map<String, Pontos> PONTOS = new ConcurrentHashMap<>();

    /**
     * At most this many valid points are serialized per front; later ones are dropped.
     */
    private static final int MAX_PONTOS = 8;

    /**
     * A null motor unregisters the boss, a second registration replaces the first, and a null
     * bossId is ignored.
     */
    public static void pontos(String bossId, Pontos motor) {
        if (bossId == null) return;
        if (motor == null) PONTOS.remove(bossId);
        else PONTOS.put(bossId, motor);
    }

    /**
     * Null entries or entries with fewer than three coordinates are skipped and do not count
     * toward MAX_PONTOS. An all-invalid result, or an exception from the supplier, yields null, so
     * "pts" is omitted.
     */
    private static JsonArray pontosDe(EventoBoss ev, EventoBoss.Frente f) {
        Pontos motor = PONTOS.get(ev.bossId);
        if (motor == null) return null;
        try {
            double[][] pts = motor.em(ev, f);
            if (pts == null) return null;
            JsonArray arr = new JsonArray();
            for (int i = 0; i < pts.length && arr.size() < MAX_PONTOS; i++) {
                if (pts[i] == null || pts[i].length < 3) continue;
                JsonArray p = new JsonArray();
                p.add(arred(pts[i][0]));
                p.add(arred(pts[i][1]));
                p.add(arred(pts[i][2]));
                arr.add(p);
            }
            return arr.size() == 0 ? null : arr;
        } catch (RuntimeException | LinkageError ignorado) {
            return null;
        }
    }

    /**
     * Insertion order means pedido tries fights in the order they entered the phase; it is touched
     * only from server events and ticks.
     */
    private static final Map<String, Luta> LUTAS = new LinkedHashMap<>();
    /**
     * Keeps the listener and request handler from being registered twice if the server starts
     * again in the same process; nothing in this class sets it back to false.
     */
    private static boolean ligado;

    @SubscribeEvent
    public static void subida(ServerStartingEvent e) {
        if (ligado) return;
        ligado = true;
        BossesServico.ouvir(new GolpeConjuntoServico());
        BossesRede.aoPedir("segurar_golpe", GolpeConjuntoServico::pedido);
    }

    @SubscribeEvent
    public static void parou(ServerStoppedEvent e) {
        // Fights still open at shutdown are dropped without crediting anyone.
        LUTAS.clear();
    }

    @Override
    public void aoMudar(EventoBoss ev, BossFase era, BossFase agora) {
        // While the master switch is off, neither starting nor ending a fight is recorded.
        if (!BossesChave.ligada()) return;
        long ms = BossesServico.agoraMs();
        if (agora == BossFase.GOLPE_CONJUNTO) {
            Luta l = new Luta(ev, ms);
            LUTAS.put(ev.id, l);
            // The event's phase end is replaced by the end computed from the joint-strike rules,
            // so the phase lasts as those rules say.
            ev.faseFimMs = l.estado.fimMs();
        } else if (era == BossFase.GOLPE_CONJUNTO) {
            // remove returns the fight only once, so participants are credited at most once per
            // fight.
            Luta l = LUTAS.remove(ev.id);
            if (l != null) creditar(l);
        }
    }

    /**
     * segura equal to "1" means holding; any other value, including null, means release. Only the
     * first fight the player is eligible for receives the request.
     */
    private static void pedido(ServerPlayer p, String segura) {
        if (!BossesChave.ligada() || p == null || LUTAS.isEmpty()) return;
        long ms = BossesServico.agoraMs();
        for (Luta l : LUTAS.values()) {
            if (!elegivel(p, l.ev)) continue;
            GolpeConjuntoRegras.pedir(l.estado, p.m_20148_().toString(), "1".equals(segura), ms);
            return;
        }
    }

    @SubscribeEvent
    public static void tique(TickEvent.ServerTickEvent e) {
        // Works only in the END phase, so it runs once per server tick.
        if (e.phase != TickEvent.Phase.END || LUTAS.isEmpty()) return;
        if (!BossesChave.ligada()) return;
        long ms = BossesServico.agoraMs();
        // Iterates over a copy so that changes to LUTAS during a step do not break the loop; each
        // failure is logged and skipped, so one fight cannot stop the others.
        for (Luta l : new ArrayList<>(LUTAS.values())) {
            try {
                passo(l, ms);
            } catch (RuntimeException | LinkageError falha) {
                LoggerFactory.getLogger("DMZ/Bosses").warn("golpe conjunto: {}", falha.toString());
            }
        }
    }

    private static void passo(Luta l, long ms) {
        EventoBoss ev = l.ev;
        // After release and the scene, the fight sits idle until the phase changes.
        if (l.estado.soltou() && l.cenaFeita) return;

        List<ServerPlayer> segurantes = elegiveis(ev);
        List<String> ids = new ArrayList<>(segurantes.size());
        for (ServerPlayer p : segurantes) ids.add(p.m_20148_().toString());

        // Only a reported change moves the phase end, and only while the event is still in this
        // phase and not yet won.
        boolean mudou = GolpeConjuntoRegras.passo(l.estado, ids, ms);
        if (mudou && ev.fase == BossFase.GOLPE_CONJUNTO && !ev.vitoria) {
            ev.faseFimMs = l.estado.fimMs();
        }

        long cenaMs = l.estado.cfg.cenaMs;
        // A negative cenaMs fires the scene at release; otherwise it fires once cenaMs has passed
        // since the start. For example, cenaMs 3000 with a start at 10000 fires on the first tick
        // with ms at or above 13000.
        boolean hora = !l.cenaFeita && (cenaMs < 0
                ? l.estado.soltou()
                : ms - l.estado.inicioMs >= cenaMs);
        if (hora) {
            l.cenaFeita = true;
            CenaMundialServico.cena(ev, "golpe");
        }

        // Sends at once on any change. While charging, it also sends every envioMs. After release,
        // it sends only on changes.
        if (mudou || (!l.estado.soltou() && ms >= l.proximoEnvioMs)) {
            l.proximoEnvioMs = ms + envioMs();
            enviar(l, ms);
        }
    }

    /**
     * Universal events admit a player found in some front's list or, when incluiSala is on, in
     * that front's room. Other events need the event's level and a squared distance to the centre
     * of at most raioZona squared; for example, raioZona 20 allows up to 400. A failing downed
     * check counts as not downed.
     */
    static boolean elegivel(ServerPlayer p, EventoBoss ev) {
        if (p == null || p.m_5833_() || !p.m_6084_() || caido(p)) return false;
        if (ev.categoria == BossCategoria.UNIVERSAL) {
            UUID id = p.m_20148_();
            for (var e : ev.frentes.entrySet()) {
                if (e.getValue().jogadores.contains(id)) return true;
                if (incluiSala() && naSala(ev, e.getKey()).contains(id)) return true;
            }
            return false;
        }
        return ev.nivel != null && p.m_9236_() == ev.nivel
                && ev.centro != null
                && p.m_20238_(ev.centro) <= ev.raioZona * ev.raioZona;
    }

    /**
     * Arena players come first, then room players, with nulls and duplicates removed in order.
     */
    static List<UUID> daFrente(EventoBoss ev, int numero, EventoBoss.Frente f) {
        Collection<UUID> porArena = f.jogadores;
        Collection<UUID> porSala = incluiSala() ? naSala(ev, numero) : List.of();
        return unir(porArena, porSala);
    }

    static List<UUID> unir(Collection<UUID> porArena, Collection<UUID> porSala) {
        LinkedHashSet<UUID> unidos = new LinkedHashSet<>();
        if (porArena != null) for (UUID id : porArena) if (id != null) unidos.add(id);
        if (porSala != null) for (UUID id : porSala) if (id != null) unidos.add(id);
        return new ArrayList<>(unidos);
    }

    /**
     * A failing room lookup gives an empty list rather than an error.
     */
    private static List<UUID> naSala(EventoBoss ev, int frente) {
        try {
            List<UUID> ids = new ArrayList<>();
            for (ServerPlayer p : SalaServico.naSala(ev, frente)) {
                if (p != null) ids.add(p.m_20148_());
            }
            return ids;
        } catch (RuntimeException | LinkageError ignorado) {
            return List.of();
        }
    }

    private static boolean caido(ServerPlayer p) {
        try {
            return EstadoCaido.caido(p);
        } catch (RuntimeException | LinkageError ignorado) {
            return false;
        }
    }

    /**
     * For universal events, each unique id across all fronts is looked up in the server's player
     * list; offline players are skipped, and a player on two fronts is counted once. Other events
     * scan the players of the event level.
     */
    private static List<ServerPlayer> elegiveis(EventoBoss ev) {
        List<ServerPlayer> r = new ArrayList<>();
        ServerLevel nivel = ev.nivel;
        if (nivel == null) return r;
        if (ev.categoria == BossCategoria.UNIVERSAL) {
            Set<UUID> vistos = new HashSet<>();
            for (var e : ev.frentes.entrySet()) {
                for (UUID id : daFrente(ev, e.getKey(), e.getValue())) {
                    if (!vistos.add(id)) continue;
                    ServerPlayer p = nivel.m_7654_().m_6846_().m_11259_(id);
                    if (p != null && elegivel(p, ev)) r.add(p);
                }
            }
            return r;
        }
        for (ServerPlayer p : nivel.m_6907_()) {
            if (elegivel(p, ev)) r.add(p);
        }
        return r;
    }

    /**
     * Universal recipients are every online player of that front, with no eligibility or distance
     * test. Other events take players of the level within raio of the centre, and none when the
     * centre is null.
     */
    private static List<ServerPlayer> vendo(EventoBoss ev, EventoBoss.Frente f, double raio) {
        List<ServerPlayer> r = new ArrayList<>();
        if (ev.categoria == BossCategoria.UNIVERSAL) {
            for (UUID id : daFrente(ev, numeroDe(ev, f), f)) {
                ServerPlayer p = ev.nivel.m_7654_().m_6846_().m_11259_(id);
                if (p != null) r.add(p);
            }
            return r;
        }
        for (ServerPlayer p : ev.nivel.m_6907_()) {
            if (ev.centro != null && p.m_20238_(ev.centro) <= raio * raio) r.add(p);
        }
        return r;
    }

    /**
     * Finds the front's map key by identity and falls back to the front's own numero when it is
     * not in the map.
     */
    private static int numeroDe(EventoBoss ev, EventoBoss.Frente f) {
        for (var e : ev.frentes.entrySet()) if (e.getValue() == f) return e.getKey();
        return f.numero;
    }

    /**
     * Builds one visual per front. Its duration runs from the phase start to the phase end plus
     * vitoria_max_seg, at least 1.5 s, so the default of 60 keeps it 60000 ms past the end. With
     * no fronts, a fresh Frente stands in so non-universal events still send.
     */
    private static void enviar(Luta l, long ms) {
        EventoBoss ev = l.ev;
        if (ev.nivel == null) return;
        GolpeConjuntoRegras.Estado est = l.estado;
        int tempos = GolpeConjuntoRegras.segundosRestantes(est, ms);
        int max = maxLista();
        long janelaMs = Math.max(1500L,
                (long) (BossesConfig.numero(ev.categoria.id(), "vitoria_max_seg", 60.0) * 1000.0));

        boolean arrasta = ev.categoria == BossCategoria.UNIVERSAL;
        for (EventoBoss.Frente f : (ev.frentes.isEmpty() ? List.of(new EventoBoss.Frente())
                : ev.frentes.values())) {
            List<ServerPlayer> alvo = vendo(ev, f, ev.raioZona + folgaVer());
            JsonArray q = new JsonArray();
            // q holds the entity id and rounded position of each viewer who is eligible and
            // holding right now; the loop stops once max entries are in.
            for (ServerPlayer p : alvo) {
                if (q.size() >= max) break;
                if (!elegivel(p, ev)) continue;
                if (!est.segurandoAgora(p.m_20148_().toString(), ms)) continue;
                JsonArray jp = new JsonArray();
                jp.add(p.m_19879_());
                jp.add(arred(p.m_20185_()));
                jp.add(arred(p.m_20186_()));
                jp.add(arred(p.m_20189_()));
                q.add(jp);
            }
            if (alvo.isEmpty()) continue;

            // Uses the front body's position when there is one, else the event centre; if both are
            // null, the coordinates set by novo stay.
            Vec3 c = f.corpo != null ? f.corpo.m_20182_() : ev.centro;
            BossFxVisao v = MundoFxServico.novo(ev, "golpe", est.inicioMs,
                    (est.fimMs() + janelaMs) - est.inicioMs);
            if (c != null) {
                v.x = c.f_82479_;
                v.y = c.f_82480_;
                v.z = c.f_82481_;
            }
            v.raio = f.corpo != null ? f.corpo.m_20206_() : 2.2f;
            if (f.corpo != null) v.dim = f.corpo.m_9236_().m_46472_().m_135782_().toString();
            v.cor = arrasta ? 0xA78BFF : 0xFF7A4D;

            JsonObject extra = new JsonObject();
            extra.addProperty("cat", ev.categoria.id());
            extra.addProperty("frente", f.numero);
            // Charge is rounded to three decimals, so 0.12345 is sent as 0.123.
            extra.addProperty("carga", Math.round(est.carga * 1000.0) / 1000.0);
            extra.addProperty("n", est.segurando);
            extra.addProperty("total", est.total);
            extra.addProperty("seg", tempos);
            extra.addProperty("solta", est.soltaMs);
            extra.addProperty("lanca", est.cfg.lancaMs);
            extra.addProperty("depois", est.cfg.depoisMs);
            extra.addProperty("segMax", est.cfg.seguraMaxMs);
            extra.addProperty("sempre", avisoSempre());
            if (f.corpo != null) extra.addProperty("corpo", f.corpo.m_19879_());
            if (l.no != null) {
                JsonArray no = new JsonArray();
                no.add(arred(l.no[0])); no.add(arred(l.no[1])); no.add(arred(l.no[2]));
                extra.add("no", no);
            }
            if (est.cfg.alvoFracao >= 0.0) extra.addProperty("alvoF", est.cfg.alvoFracao);
            if (est.cfg.escala > 0.0) extra.addProperty("esc", est.cfg.escala);
            JsonArray pts = pontosDe(ev, f);
            if (pts != null) extra.add("pts", pts);
            extra.add("q", q);
            // One extra object is shared by all recipients, and "eleg" is overwritten before each
            // send, so each player receives their own eligibility.
            for (ServerPlayer p : alvo) {
                extra.addProperty("eleg", elegivel(p, ev));
                MundoFxServico.enviar(p, v, extra);
            }
        }
    }

    /**
     * Rounds to one decimal, for example 12.34 to 12.3 and -3.26 to -3.3, to keep payloads small.
     */
    private static double arred(double x) {
        return Math.round(x * 10.0) / 10.0;
    }

    private static void creditar(Luta l) {
        // The role value defaults to 0; each participant reported by the rules is recorded on the
        // event's account under "golpe_conjunto".
        double papel = BossesConfig.numero("cena", "golpe_papel", 0.0);
        for (String id : GolpeConjuntoRegras.participantes(l.estado)) {
            l.ev.conta.papel(id, "golpe_conjunto", papel);
        }
    }

    /**
     * Returns null when the event has no open joint-strike fight.
     */
    public static GolpeConjuntoRegras.Estado estado(String eventoId) {
        Luta l = LUTAS.get(eventoId);
        return l == null ? null : l.estado;
    }
}
