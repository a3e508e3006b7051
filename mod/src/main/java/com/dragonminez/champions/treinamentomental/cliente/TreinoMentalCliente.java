/*
 * Client-side store for the mind-training session, fed by the server's state, HUD, cue, catalog
 * and reward packets through the `receber` overloads. Each overload replaces a volatile snapshot
 * and then calls every registered `Ouvinte`, logging and skipping any that throws. Readers such as
 * the music, HUD and event handlers poll the static getters instead. Time is kept on the shared
 * `FightClock` tick, so `rtAgora` can run the server's session time forward between packets. The
 * `pedir*` methods send numbered requests back to the server.
 */
package com.dragonminez.champions.treinamentomental.cliente;

import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.treinamentomental.comum.TmFase;
import com.dragonminez.champions.treinamentomental.comum.TmIds;
import com.dragonminez.champions.treinamentomental.comum.TmResultado;
import com.dragonminez.champions.treinamentomental.menu.TelaMemorias;
import com.dragonminez.champions.treinamentomental.rede.TmCatalogoS2C;
import com.dragonminez.champions.treinamentomental.rede.TmCueS2C;
import com.dragonminez.champions.treinamentomental.rede.TmEstadoS2C;
import com.dragonminez.champions.treinamentomental.rede.TmHudS2C;
import com.dragonminez.champions.treinamentomental.rede.TmPedidoC2S;
import com.dragonminez.champions.treinamentomental.rede.TmRecompensaS2C;
import com.dragonminez.champions.treinamentomental.rede.TmRede;
import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class TreinoMentalCliente {

    private TreinoMentalCliente() {}

    /**
     * Immutable snapshot of one state packet; `chegou` is the local `FightClock` tick at arrival
     * and anchors the `rtSessao` extrapolation.
     */
    public record EstadoMental(
        UUID sessao,
        TmFase fase,
        long inicioFase,
        int duracaoFase,
        String vilao,
        String forma,
        int indiceFase,
        int totalFases,
        String nivel,
        long semente,
        Vec3 centro,
        float yawJogador,
        int corAmbiente,
        List<TmEstadoS2C.Poca> pocas,
        int vilaoId,
        int corpoId,
        String eco,
        long ecoInicio,
        int ecoDuracao,
        String musica,
        TmResultado resultado,
        boolean primeiraVez,
        int tickTeleporte,
        long rtSessao,
        long chegou
    ) {
        static EstadoMental de(TmEstadoS2C p) {
            return new EstadoMental(
                p.sessao(), TmFase.de(p.fase()), p.inicioFase(), p.duracaoFase(),
                p.vilao(), p.forma(), p.indiceFase(), p.totalFases(), p.nivel(), p.semente(),
                new Vec3(p.cx(), p.cy(), p.cz()), p.yawJogador(), p.corAmbiente(), p.pocas(),
                p.vilaoId(), p.corpoId(), p.eco(), p.ecoInicio(), p.ecoDuracao(),
                p.musica(), TmResultado.de(p.resultado()), p.primeiraVez(), p.tickTeleporte(),
                p.rtSessao(), FightClock.tick()
            );
        }

        /**
         * Built from the empty packet, so its phase is whatever `TmFase.de` maps that packet's
         * phase to; `limpar` and field start both use it.
         */
        public static final EstadoMental VAZIO = de(TmEstadoS2C.vazio());

        public boolean ativa() {
            return fase != TmFase.NENHUMA;
        }

        /**
         * Server session time plus local ticks since arrival, never negative, plus the partial
         * tick; e.g. rtSessao 1000, arrived at tick 500, now 520, parcial 0.5 gives 1020.5.
         */
        public double rtAgora(float parcial) {
            return rtSessao + Math.max(0L, FightClock.tick() - chegou) + parcial;
        }
    }

    public record HudMental(
        float vidaVilao, float posturaVilao,
        float foco, int focoNivel,
        String tpPendente,
        int tempoAtivo,
        float escudo,
        int contagem,
        String objetivo, int objetivoProg, int objetivoMeta,
        float multDiario,
        int sequenciaSemDano,
        boolean furia,
        String desafio, int desafioProg, int desafioMeta, boolean desafioFeito,
        float eficiencia,
        long recebido
    ) {
        static HudMental de(TmHudS2C h, long agora) {
            return new HudMental(h.vidaVilao(), h.posturaVilao(), h.foco(), h.focoNivel(),
                h.tpPendente(), h.tempoAtivo(), h.escudo(), h.contagem(),
                h.objetivo(), h.objetivoProg(), h.objetivoMeta(),
                h.multDiario(), h.sequenciaSemDano(),
                h.furia(), h.desafio(), h.desafioProg(), h.desafioMeta(), h.desafioFeito(),
                h.eficiencia(), agora);
        }

        /**
         * `recebido` is 0 here, unlike real HUD packets, which carry the arrival tick.
         */
        public static final HudMental VAZIO = de(TmHudS2C.vazio(), 0L);
    }

    public record CueMental(
        String tipo, String id, int entidade,
        Vec3 origem, Vec3 alvo, float raio, int duracao, int cor, String extra, long chegou
    ) {
        static CueMental de(TmCueS2C c, long agora) {
            return new CueMental(c.tipo(), c.id(), c.entidade(),
                new Vec3(c.x(), c.y(), c.z()), new Vec3(c.ax(), c.ay(), c.az()),
                c.raio(), c.duracao(), c.cor(), c.extra(), agora);
        }
    }

    public interface Ouvinte {
        default void aoEstado(EstadoMental antes, EstadoMental agora) {}
        default void aoHud(HudMental hud) {}
        default void aoCue(CueMental cue) {}
        default void aoRecompensa(String json) {}
        default void aoCatalogo(String json, boolean abrir) {}
    }

    /**
     * Copy-on-write list, so `receber` can loop over listeners while others call `ouvir` or
     * `parar`.
     */
    private static final List<Ouvinte> OUVINTES = new CopyOnWriteArrayList<>();
    /**
     * Whole records and strings are swapped through volatile fields, so a reader never sees a
     * half-updated snapshot.
     */
    private static volatile EstadoMental estado = EstadoMental.VAZIO;
    private static volatile HudMental hud = HudMental.VAZIO;
    private static volatile String catalogo = "";
    private static volatile String recompensa = "";
    /**
     * Arrival tick of the last reward; `fecharRecompensa` and `limpar` both reset it to -1000.
     */
    private static volatile long recompensaChegou = -1000L;
    /**
     * Recent cues in arrival order, guarded by locking on the deque itself in every access.
     */
    private static final ArrayDeque<CueMental> RECENTES = new ArrayDeque<>();
    /**
     * Request counter, pre-incremented so the first request sent carries 1.
     */
    private static int seq;
    private static volatile boolean desligado;

    /**
     * Duplicate or null listeners are ignored, so each listener is called at most once per event.
     */
    public static void ouvir(Ouvinte o) {
        if (o != null && !OUVINTES.contains(o)) OUVINTES.add(o);
    }

    public static void parar(Ouvinte o) {
        OUVINTES.remove(o);
    }

    public static EstadoMental estado() {
        return estado;
    }

    public static HudMental hud() {
        return hud;
    }

    public static String catalogo() {
        return catalogo;
    }

    public static boolean desligado() {
        return desligado;
    }

    public static String recompensa() {
        return recompensa;
    }

    public static long recompensaChegou() {
        return recompensaChegou;
    }

    /**
     * Returns an unmodifiable copy made under the lock, so callers can iterate while new cues
     * arrive.
     */
    public static List<CueMental> recentes() {
        synchronized (RECENTES) {
            return List.copyOf(RECENTES);
        }
    }

    public static long agora() {
        return FightClock.tick();
    }

    public static double rtAgora(float parcial) {
        return estado.rtAgora(parcial);
    }

    public static float tempoNaFase(float parcial) {
        // Time since the phase began, clamped at 0; e.g. rtAgora 1020.5 with inicioFase 1000 gives
        // 20.5.
        return (float) Math.max(0.0, estado.rtAgora(parcial) - estado.inicioFase());
    }

    /**
     * Needs a loaded world in the mind dimension and a phase that counts as in-mind; state alone
     * is not enough.
     */
    public static boolean naMente() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91073_ != null
            && mc.f_91073_.m_46472_() == TmIds.DIMENSAO
            && estado.fase().naMente();
    }

    public static boolean cinematica() {
        return estado.fase().cinematica();
    }

    /**
     * Entering, leaving and result always lock movement; the reveal phase locks only its first 62
     * time units.
     */
    public static boolean travarMovimento() {
        TmFase f = estado.fase();
        if (f == TmFase.ENTRANDO || f == TmFase.SAINDO || f == TmFase.RESULTADO) return true;
        return f == TmFase.REVELACAO && tempoNaFase(0f) < 62f;
    }

    public static void receber(TmEstadoS2C p) {
        EstadoMental antes = estado;
        EstadoMental agora = EstadoMental.de(p);
        estado = agora;
        // Leaving the session also drops the HUD, so stale bars are not shown after the phase is
        // gone.
        if (agora.fase() == TmFase.NENHUMA) hud = HudMental.VAZIO;
        for (Ouvinte o : OUVINTES) {
            // A failing listener is logged and the loop goes on, so one bad listener cannot starve
            // the rest.
            try { o.aoEstado(antes, agora); }
            catch (RuntimeException e) { log(e); }
        }
    }

    public static void receber(TmHudS2C p) {
        hud = HudMental.de(p, agora());
        for (Ouvinte o : OUVINTES) {
            try { o.aoHud(hud); }
            catch (RuntimeException e) { log(e); }
        }
    }

    public static void receber(TmCueS2C p) {
        CueMental c = CueMental.de(p, agora());
        synchronized (RECENTES) {
            RECENTES.addLast(c);
            // Keeps at most 48 cues and drops any more than 200 ticks older than the newest; e.g.
            // newest at 1000 and oldest at 790 removes the oldest.
            while (RECENTES.size() > 48
                || !RECENTES.isEmpty() && c.chegou() - RECENTES.peekFirst().chegou() > 200L) {
                RECENTES.removeFirst();
            }
        }
        for (Ouvinte o : OUVINTES) {
            try { o.aoCue(c); }
            catch (RuntimeException e) { log(e); }
        }
    }

    public static void receber(TmCatalogoS2C p) {
        catalogo = p.json();
        // Shutdown is detected by searching the raw JSON for the quoted reason key, with no
        // parsing.
        desligado = p.json() != null
            && p.json().contains("\"treinamento_mental.motivo.desligado\"");
        for (Ouvinte o : OUVINTES) {
            try { o.aoCatalogo(p.json(), p.abrir()); }
            catch (RuntimeException e) { log(e); }
        }
        // Listeners see the new catalog first; then the memories screen is opened or just
        // refreshed, as the packet asks.
        if (p.abrir()) TelaMemorias.abrir();
        else TelaMemorias.atualizar();
    }

    public static void receber(TmRecompensaS2C p) {
        recompensa = p.json();
        // Stamped with the local tick so the reward card can time itself from arrival.
        recompensaChegou = agora();
        for (Ouvinte o : OUVINTES) {
            try { o.aoRecompensa(p.json()); }
            catch (RuntimeException e) { log(e); }
        }
    }

    public static void fecharRecompensa() {
        recompensaChegou = -1000L;
    }

    /**
     * Resets every field to its empty value and empties the recent cues, for logout.
     */
    public static void limpar() {
        EstadoMental antes = estado;
        estado = EstadoMental.VAZIO;
        hud = HudMental.VAZIO;
        catalogo = "";
        desligado = false;
        recompensa = "";
        recompensaChegou = -1000L;
        synchronized (RECENTES) {
            RECENTES.clear();
        }
        // Listeners hear about the reset only if a session was active, getting the old state and
        // `VAZIO`.
        if (antes.ativa()) {
            for (Ouvinte o : OUVINTES) {
                try { o.aoEstado(antes, estado); }
                catch (RuntimeException e) { log(e); }
            }
        }
    }

    /**
     * Request kind 0 with empty names; the start and wake requests use kinds 1 and 2.
     */
    public static void pedirCatalogo() {
        TmRede.paraServidor(new TmPedidoC2S((byte) 0, "", "", ++seq));
    }

    public static void pedirInicio(String vilao, String nivel) {
        TmRede.paraServidor(new TmPedidoC2S((byte) 1, vilao, nivel, ++seq));
    }

    public static void pedirDespertar() {
        TmRede.paraServidor(new TmPedidoC2S((byte) 2, "", "", ++seq));
    }

    private static void log(RuntimeException e) {
        LogUtils.getLogger().warn("[TreinoMental] ouvinte falhou", e);
    }
}
