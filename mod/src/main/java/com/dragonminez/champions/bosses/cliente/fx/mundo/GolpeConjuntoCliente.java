/*
 * Keeps the client-side state of a joint strike in static fields shared by the packet handler and
 * the per-tick and per-frame code. MundoFxCliente.receber passes each "golpe" packet to receber,
 * which stores the event, the charge figures and the participant list. tique sends hold requests
 * to the server through BossesRede and clears everything once packets stop for 3 seconds. montar
 * smooths the charge, rebuilds the chain list from the participants each frame, then calls pontos
 * and cobrir so that every control point gets a chain.
 */
package com.dragonminez.champions.bosses.cliente.fx.mundo;

import com.dragonminez.champions.bosses.rede.BossesRede;
import com.dragonminez.champions.cosmos.travessia.client.TravessiaClient;
import com.dragonminez.client.util.KeyBinds;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Estado de cliente do golpe conjunto: barra de carga, envio da tecla de
 * segurar e correntes dos participantes.
 */
public final class GolpeConjuntoCliente
{

    private GolpeConjuntoCliente()
    {
    }

    /**
     * One participant: desdeMs is when it was first seen, ateMs is -1 while present or the time it
     * dropped out of a packet, and ordem is a sequence number that becomes the chain's target.
     */
    private static final class Quem
    {
        int id;
        long desdeMs;
        long ateMs = -1L;
        double x;
        double y;
        double z;
        int ordem;
    }

    private static final Map<Integer, Quem> QUEM = new LinkedHashMap<>();

    /**
     * Grows by one for each new participant and is reset only in limpar, so ordem can exceed the
     * number of points; cobrir wraps it with floorMod.
     */
    private static int proximaOrdem;

    private static MundoFxCena.Evento evento;

    private static boolean eleg;
    /**
     * Mirrors the last hold state sent to the server.
     */
    private static boolean euSegurando;
    private static float cargaAlvo;
    private static float cargaVis;
    private static int segurando;
    private static int total;
    private static int segundos;
    /**
     * Earliest time at which a repeated "1" hold request may be sent.
     */
    private static long proximoPedido;
    /**
     * tique drops the whole state when this is more than 3000 ms older than its clock.
     */
    private static long ultimoPacote;
    /**
     * A value of 0 or more means the strike was released; hud then returns null and tique stops
     * holding.
     */
    private static long soltaMs = -1L;
    /**
     * Starts at 0, so the first frame's dt is huge, lw clamps to 1 and the bar snaps to its
     * target.
     */
    private static long quadroAnterior;

    /**
     * segurando, total and segundos are not reset here; the next receber overwrites them.
     */
    static void limpar()
    {
        QUEM.clear();
        proximaOrdem = 0;
        evento = null;
        eleg = false;
        euSegurando = false;
        cargaAlvo = 0f;
        cargaVis = 0f;
        soltaMs = -1L;
        ultimoPacote = 0L;
    }

    /** Aplica o pacote recebido do golpe. */
    static void receber(MundoFxCena.Evento ev, JsonObject d)
    {

        evento = ev;

        long agora = MundoFxCliente.agoraMs();

        ultimoPacote = agora;

        eleg = d.has("eleg") && d.get("eleg").getAsBoolean();

        cargaAlvo = d.has("carga") ? d.get("carga").getAsFloat() : 0f;

        segurando = d.has("n") ? d.get("n").getAsInt() : 0;

        total = d.has("total") ? d.get("total").getAsInt() : 0;

        segundos = d.has("seg") ? d.get("seg").getAsInt() : 0;

        // When "solta" is missing, -1 means not released.
        soltaMs = d.has("solta") ? d.get("solta").getAsLong() : -1L;
        // When "sempre" is missing, it is treated as true.
        avisoSempre = !d.has("sempre") || d.get("sempre").getAsBoolean();

        var qArr = d.has("q") ? d.getAsJsonArray("q") : new JsonArray();

        // Every participant that is still present is first marked as leaving now; the ones listed
        // in "q" are revived below, and the rest fade out in montar.
        for (Quem q : QUEM.values())
        {
            if (q.ateMs < 0L)
            {
                q.ateMs = agora;
            }
        }

        for (JsonElement el : qArr)
        {
            // Each entry has the form [id, x, y, z].
            var ja = el.getAsJsonArray();
            int id = ja.get(0).getAsInt();

            // A known id keeps its desdeMs and ordem, so a participant that returns neither
            // regrows nor changes target.
            Quem q = QUEM.computeIfAbsent(id, k -> {
                Quem n = new Quem();
                n.id = k;
                n.desdeMs = agora;
                n.ordem = proximaOrdem++;
                return n;
            });
            q.ateMs = -1L;
            q.x = ja.get(1).getAsDouble();
            q.y = ja.get(2).getAsDouble();
            q.z = ja.get(3).getAsDouble();
        }
    }

    /** Valor "sempre" vindo do servidor; a propriedade de sistema pode desligá-lo no cliente. */
    private static volatile boolean avisoSempre = true;
    /**
     * Read once when the class loads; only the text "false", in any case, turns the warning off.
     */
    private static final boolean AVISO_NO_CLIENTE = !"false".equalsIgnoreCase(
        System.getProperty("dragonminez.bosses.golpeAvisoSempre", "true"));

    /** Verdadeiro quando o servidor e a propriedade local permitem o aviso sempre. */
    public static boolean avisoSempre()
    {
        return avisoSempre && AVISO_NO_CLIENTE;
    }

    /** Estado pronto para a barra; {@code null} quando não há golpe válido. */
    public static Hud hud()
    {
        MundoFxCena.Evento ev = evento;

        if (ev == null || ev.golpe == null || !eleg || soltaMs >= 0L)
        {
            return null;
        }

        return new Hud(cargaVis, segurando, total, segundos, euSegurando, ev.golpe.tom.universal ? "universal" : "mundial");
    }

    /** Estado derivado mostrado pela barra de carga. */
    public record Hud(float carga, int segurando, int total, int segundosRestantes, boolean euSegurando, String categoria)
    {

    }

    /** Lógica de tique: lê tecla, envia toggle, expira o evento quando cessa. */
    static void tique(Minecraft mc, long agora)
    {
        MundoFxCena.Evento ev = evento;

        // No event, no strike, or packets stale for over 3000 ms: the local hold flag is dropped
        // without sending a request.
        if (ev == null || ev.golpe == null || (agora - ultimoPacote) > 3000L)
        {
            if (euSegurando)
            {
                euSegurando = false;
            }

            // limpar is called only when there is an event to discard.
            if (ev != null && (ev.golpe == null || (agora - ultimoPacote) > 3000L))
            {
                limpar();
            }
            return;
        }
        boolean querSegurar = eleg && soltaMs < 0L && mc.f_91080_ == null && KeyBinds.KI_CHARGE.m_90857_();

        // A request goes out on every change, and "1" repeats every 500 ms while held; for
        // example, holding from t=1000 sends at 1000, 1500, 2000 and so on, while "0" is sent
        // once.
        if (querSegurar != euSegurando || (querSegurar && agora >= proximoPedido))
        {
            BossesRede.pedir("segurar_golpe", querSegurar ? "1" : "0");
            proximoPedido = agora + 500L;
            euSegurando = querSegurar;
        }
    }

    /** Montagem por quadro: enquadra os pontos de controle e as correntes. */
    static void montar(Minecraft mc, long agora, float pt)
    {
        MundoFxCena.Evento ev = evento;

        long dt = agora - quadroAnterior;

        quadroAnterior = agora;
        // lw is dt/100 clamped to [0,1]; a 16 ms frame gives 0.16, so cargaVis closes 16% of the
        // gap, and any frame of 100 ms or more snaps it.
        float lw = Math.min(1f, Math.max(0L, dt) / 100f);

        // Runs before the event check, so the bar keeps easing even without a strike.
        cargaVis += (cargaAlvo - cargaVis) * lw;

        if (ev == null || ev.golpe == null)
        {
            return;
        }

        List<CorrentesFx.Corrente> corr = ev.golpe.correntes;

        // The chain list is rebuilt from scratch every frame.
        corr.clear();

        if (mc.f_91073_ == null || mc.f_91074_ == null)
        {
            return;
        }

        // A negative corpoId means there is no body; vivo becomes null when the entity is not
        // found.
        Entity corpo = ev.golpe.corpoId >= 0 ? mc.f_91073_.m_6815_(ev.golpe.corpoId) : null;

        if (corpo != null)
        {
            Vec3 o = corpo.m_20318_(pt);
            ev.golpe.vivo = new double[]{o.f_82479_, o.f_82480_, o.f_82481_};
        }
        else
        {
            ev.golpe.vivo = null;
        }
        Vec3 dono = mc.f_91063_.m_109153_().m_90583_();
        int meuId = mc.f_91074_.m_19879_();

        List<Quem> ord = new ArrayList<>(QUEM.values());

        // Walks backwards so remove(i) does not shift entries not yet visited; entries gone more
        // than 300 ms leave both lists, which matches the fade window.
        for (int i = ord.size() - 1; i >= 0; i--)
        {
            Quem q = ord.get(i);
            if (q.ateMs >= 0L && (agora - q.ateMs) > 300L)
            {
                ord.remove(i);
                QUEM.remove(q.id);
            }
        }
        // The key -1 puts the local player ahead of every squared distance, which is never
        // negative; the others are ordered nearest first to dono.
        ord.sort(Comparator.comparingDouble(q ->
            q.id == meuId ? -1.0
                : (q.x - dono.f_82479_) * (q.x - dono.f_82479_)
                + (q.y - dono.f_82480_) * (q.y - dono.f_82480_)
                + (q.z - dono.f_82481_) * (q.z - dono.f_82481_)
        ));

        int i = 0;

        for (Quem q : ord)
        {
            // At most 24 chains are made, and the first 4 are marked heroi.
            if (i >= 4 + 20)
            {
                break;
            }
            CorrentesFx.Corrente c = new CorrentesFx.Corrente();
            Entity e = mc.f_91073_.m_6815_(q.id);

            // Uses the entity's interpolated position when it is loaded, or else the last position
            // from a packet.
            if (e != null)
            {
                Vec3 ip = e.m_20318_(pt);
                c.x = ip.f_82479_;
                c.y = ip.f_82480_;
                c.z = ip.f_82481_;
            }
            else
            {
                c.x = q.x;
                c.y = q.y;
                c.z = q.z;
            }
            c.i = i;
            c.alvo = q.ordem;
            c.heroi = (i < 4);
            // Ramps from 0 to 1 over 900 ms since first seen; at 450 ms the value is 0.5.
            c.k = Math.min(1.0, (agora - q.desdeMs) / 900.0);
            // Stays 1 while present, then falls linearly over 300 ms; 150 ms after leaving it is
            // 0.5.
            c.fade = (q.ateMs < 0L) ? 1.0 : Math.max(0.0, 1.0 - (agora - q.ateMs) / 300.0);
            if (e instanceof Player pl)
            {
                // If the aura lookup throws, the chain is left without an aura.
                try
                {
                    c.aura = FxMat.hexL(TravessiaClient.corAura(pl));
                }
                catch (RuntimeException | LinkageError ex)
                {
                    c.aura = null;
                }
            }
            corr.add(c);
            i++;
        }
        // Runs after the list is complete so that cobrir sees every real chain.
        pontos(ev.golpe, dt);
    }

    /**
     * Aproxima os pontos visuais dos pontos alvo e garante uma corrente para
     * cada ponto.
     */
    private static void pontos(MundoFxCena.Golpe g, long dt)
    {
        double[][] alvo = g.pontos;
        double[][] visual = g.pontosVis;
        if (alvo == null)
        {
            return;
        }
        if (visual != null && visual.length == alvo.length)
        {
            // Same easing as the charge with a 120 ms window; the points move only when both
            // arrays have the same length.
            double w = Math.min(1.0, Math.max(0L, dt) / 120.0);
            for (int i = 0; i < alvo.length; i++)
            {
                for (int j = 0; j < 3; j++)
                {
                    visual[i][j] += (alvo[i][j] - visual[i][j]) * w;
                }
            }
        }
        // The chains are covered even when the visual points were not updated.
        cobrir(g.correntes, alvo.length);
    }

    /**
     * Para cada ponto que nenhuma corrente tem como alvo, acrescenta uma
     * corrente copiada da primeira da lista (a mais próxima).
     */
    static void cobrir(List<CorrentesFx.Corrente> corr, int alvos)
    {
        if (corr.isEmpty() || alvos <= 0)
        {
            return;
        }
        boolean[] presente = new boolean[alvos];
        for (CorrentesFx.Corrente c : corr)
        {
            // Targets wrap: ordem 5 with 3 points marks point 2.
            presente[Math.floorMod(c.alvo, alvos)] = true;
        }
        // After the sort in montar, the first chain is the local player's or the nearest one.
        CorrentesFx.Corrente base = corr.get(0);
        for (int i = 0; i < alvos; i++)
        {
            if (!presente[i])
            {
                CorrentesFx.Corrente c = new CorrentesFx.Corrente();
                c.x = base.x;
                c.y = base.y;
                c.z = base.z;
                c.k = base.k;
                c.fade = base.fade;
                c.aura = base.aura;
                c.heroi = base.heroi;
                // New chains continue the index sequence after the existing ones.
                c.i = corr.size();
                c.alvo = i;
                corr.add(c);
            }
        }
    }
}
