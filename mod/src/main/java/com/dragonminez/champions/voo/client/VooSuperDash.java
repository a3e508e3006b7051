package com.dragonminez.champions.voo.client;

import com.dragonminez.champions.client.SuperDashClientState;
import com.dragonminez.champions.fight.client.FightClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Liga o super dash ao voo: gera os eventos de ignição, barreira e hiper, conduz o vetor do
 * voo local durante o dash e ajusta sinais e efeitos de quem está dando o dash.
 */
public final class VooSuperDash {

    private VooSuperDash() {}

    /** Último estado visto do dash de cada jogador. */
    private static final class Visto {
        /**
         * Step and travel flag as seen on the previous tick. They are compared against the current
         * ones to detect transitions.
         */
        int degrau;
        boolean viajando;
    }

    /**
     * Holds only players whose dash is active, plus those seen active on the previous tick.
     */
    private static final Map<Integer, Visto> VISTOS = new HashMap<>();
    /** Eventos gerados neste tick, por jogador. */
    private static final Map<Integer, List<VooFisica.Evento>> DO_TICK = new HashMap<>();
    /** Eventos do dash entregues ao voo local neste tick. */
    private static final Set<VooFisica.Evento> NOSSOS = Collections.newSetFromMap(new IdentityHashMap<>());

    // ---- estado da condução: o que o voo tinha antes do dash começar
    private static boolean conduzindo;
    private static String faseAntes = "fora";
    private static boolean supAntes;
    private static boolean hiperAntes;
    /**
     * Values captured on the first tick of driving and restored when the dash stops driving.
     */
    private static boolean rapidoAntes;

    /** Velocidade ao fim do dash e o tick em que foi guardada. */
    private static double[] entrega;
    /**
     * Tick on FightClock. entrega honours the stored velocity only within 3 ticks of this value.
     */
    private static long entregaEm;

    static void tick(Minecraft mc) {
        DO_TICK.clear();
        NOSSOS.clear();
        // Without a level, all tracked state is dropped.
        if (mc == null || mc.f_91073_ == null) { VISTOS.clear(); return; }

        Set<Integer> vistos = new HashSet<>();
        for (AbstractClientPlayer p : mc.f_91073_.m_6907_()) {
            int id = p.m_19879_();
            boolean ativo = SuperDashClientState.isActive(id);
            Visto v = VISTOS.get(id);
            // A tracked player who became inactive gets one more pass with step 0. That resets the
            // state, and retainAll then removes it.
            if (!ativo && v == null) continue;
            if (v == null) VISTOS.put(id, v = new Visto());

            // Step 0 while inactive means the next activation fires BARREIRA and HIPER again.
            int degrau = ativo ? SuperDashClientState.degrau(id) : 0;
            boolean viajando = SuperDashClientState.isTravelling(id);
            Vec3 d = SuperDashClientState.direction(id);
            // A direction with squared length of 1e-6 or less is passed as null.
            double[] dir = d.m_82556_() > 1.0E-6 ? new double[]{d.f_82479_, d.f_82480_, d.f_82481_} : null;

            // um evento por transição: começo da viagem, degrau 2 e degrau 3
            List<VooFisica.Evento> l = null;
            if (viajando && !v.viajando) l = mais(l, new VooFisica.Evento("IGNICAO", dir, 1.0));
            if (degrau >= 2 && v.degrau < 2) l = mais(l, new VooFisica.Evento("BARREIRA", dir, 1.0));
            // A jump from step 0 to 3 in one tick emits both events, in the order IGNICAO,
            // BARREIRA, HIPER.
            if (degrau >= 3 && v.degrau < 3) l = mais(l, new VooFisica.Evento("HIPER", dir, 1.0));
            if (l != null) DO_TICK.put(id, l);

            v.degrau = degrau;
            v.viajando = viajando;
            if (ativo) vistos.add(id);
        }
        VISTOS.keySet().retainAll(vistos);
    }

    private static List<VooFisica.Evento> mais(List<VooFisica.Evento> l, VooFisica.Evento e) {
        if (l == null) l = new ArrayList<>(3);
        l.add(e);
        return l;
    }

    // ---- CONDUÇÃO ----

    /** Se o dash do jogador local conduz o voo neste tick. */
    static boolean conduz(LocalPlayer eu) {
        return eu != null && SuperDashClientState.isActive(eu.m_19879_())
            && VooCliente.fase == VooCliente.Fase.VOANDO
            && VooCliente.buscaVoando(eu);
    }

    /**
     * A cada tick, impõe ao voo local o vetor e o estado de boost do dash; ao fim do dash,
     * restaura o estado anterior e guarda a velocidade para entregá-la.
     */
    static void conduzir(LocalPlayer eu) {
        VooFisica.Estado E = VooCliente.E;
        if (E == null || eu == null) return;

        if (conduz(eu)) {
            // The snapshot is taken only on the first driving tick, because the fields below are
            // overwritten on every tick that follows.
            if (!conduzindo) {
                faseAntes = E.boost.fase;
                supAntes = E.boost.sup;
                hiperAntes = E.boost.hiper;
                rapidoAntes = E.rapido;
                conduzindo = true;
            }
            int id = eu.m_19879_();
            Vec3 d = SuperDashClientState.direction(id);
            double sp = SuperDashClientState.speed(id);
            // Direction scaled by speed. For example, d = (0, 0, 1) with sp = 2.5 gives (0, 0,
            // 2.5).
            E.vet = new double[]{d.f_82479_ * sp, d.f_82480_ * sp, d.f_82481_ * sp};
            int degrau = SuperDashClientState.degrau(id);
            // Boost applies only while travelling at step 1 or higher. Otherwise the earlier boost
            // fields come back, but rapido stays false.
            if (SuperDashClientState.isTravelling(id) && degrau >= 1) {
                E.boost.fase = "boost";
                E.boost.sup = degrau >= 2;
                E.boost.hiper = degrau >= 3;
                E.rapido = true;
            } else {
                E.boost.fase = faseAntes;
                E.boost.sup = supAntes;
                E.boost.hiper = hiperAntes;
                E.rapido = false;
            }
            // Removed from DO_TICK so each event is handed over once. NOSSOS records it so
            // semOsDoDash can strip it later.
            List<VooFisica.Evento> l = DO_TICK.remove(id);
            if (l != null) for (VooFisica.Evento e : l) {
                VooCliente.EVENTOS.add(e);
                NOSSOS.add(e);
            }
        } else if (conduzindo) {
            conduzindo = false;
            E.boost.fase = faseAntes;
            E.boost.sup = supAntes;
            E.boost.hiper = hiperAntes;
            E.rapido = rapidoAntes;
            // The player's current motion becomes the velocity to hand over, stamped with the
            // current FightClock tick.
            Vec3 m = eu.m_20184_();
            entrega = new double[]{m.f_82479_, m.f_82480_, m.f_82481_};
            entregaEm = FightClock.tick();
            // E.vet gets a copy, so later changes to it do not alter entrega.
            E.vet = entrega.clone();
        }
    }

    /**
     * Devolve, uma única vez, a velocidade guardada ao fim do dash, se ainda tiver no máximo
     * 3 ticks; caso contrário, o vetor recebido.
     */
    static Vec3 entrega(Vec3 vetor) {
        // While the dash is still driving, the stored velocity is kept and not consumed.
        if (entrega == null || conduzindo) return vetor;
        LocalPlayer eu = Minecraft.m_91087_().f_91074_;
        double[] e = entrega;
        // Cleared before the age check, so a stale value is discarded rather than returned. Stored
        // at 100, it is returned only up to tick 103.
        entrega = null;
        if (eu == null || FightClock.tick() - entregaEm > 3) return vetor;
        return new Vec3(e[0], e[1], e[2]);
    }

    /** Tira da lista os eventos que o próprio dash entregou neste tick. */
    static List<VooFisica.Evento> semOsDoDash(List<VooFisica.Evento> eventos) {
        // Returns the same list when there is nothing to strip. Otherwise it returns a new list.
        if (NOSSOS.isEmpty() || eventos == null) return eventos;
        List<VooFisica.Evento> l = new ArrayList<>(eventos.size());
        for (VooFisica.Evento e : eventos) if (!NOSSOS.contains(e)) l.add(e);
        return l;
    }

    // ---- OUTROS JOGADORES ----

    /** Junta aos eventos recebidos os do dash de jogadores remotos que estão voando. */
    static void eventosRemotos(Map<Integer, List<VooFisica.Evento>> chegou, LocalPlayer eu) {
        if (DO_TICK.isEmpty() || chegou == null) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        // Iterates over a copy of the keys, because entries are removed inside the loop.
        for (Integer id : new ArrayList<>(DO_TICK.keySet())) {
            if (eu != null && id == eu.m_19879_()) continue;
            // Players who are not flying are left in DO_TICK for eventosSemVoo.
            if (!(mc.f_91073_.m_6815_(id) instanceof Player p) || !VooCliente.buscaVoando(p)) continue;

            chegou.computeIfAbsent(id, k -> new ArrayList<>()).addAll(DO_TICK.remove(id));
        }
    }

    /** Marca os sinais do remoto como boost enquanto o dash dele viaja. */
    static void sinaisRemotos(int id, VooPose.Sinais s, boolean busca) {
        if (!busca || s == null || !SuperDashClientState.isTravelling(id)) return;
        int degrau = SuperDashClientState.degrau(id);
        s.rapido = true;
        s.fase = "boost";
        s.sup = degrau >= 2;
        s.hiper = degrau >= 3;
    }

    /** Passa todos os eventos restantes do dash para o mapa dado e os limpa. */
    static void eventosSemVoo(LocalPlayer eu, Map<Integer, List<VooFisica.Evento>> doTick) {
        if (DO_TICK.isEmpty() || doTick == null) return;
        for (var e : DO_TICK.entrySet()) {
            doTick.computeIfAbsent(e.getKey(), k -> new ArrayList<>()).addAll(e.getValue());
        }
        DO_TICK.clear();
    }

    /** Se o rastro do dash deve ser desenhado para um jogador cujo voo não o desenha. */
    static boolean rastroSemVoo(Player p, LocalPlayer eu) {
        if (p == null) return false;
        int id = p.m_19879_();
        if (!SuperDashClientState.isTravelling(id)) return false;
        // For the local player, the trail is drawn only when the flight does not handle the local
        // player.
        if (p == eu) return !VooCliente.cuidaDoLocal();
        return !VooCliente.buscaVoando(p);
    }

    /** Ajusta os efeitos de quem está viajando no dash: boost pelo degrau e aura cheia. */
    static void fxDeQuemDaODash(int id, VooFx.Jogador j) {
        if (j == null || !SuperDashClientState.isTravelling(id)) return;
        int degrau = SuperDashClientState.degrau(id);
        j.rapido = true;
        j.fase = "boost";
        j.sup = degrau >= 2;
        j.hiper = degrau >= 3;
        // Aura is forced to full while the player is travelling in the dash.
        j.aura = 1.0;
    }

    /** Se o voo é quem cuida do jogador durante a viagem do dash. */
    public static boolean vooDono(Player p) {
        if (p == null || !SuperDashClientState.isTravelling(p.m_19879_())) return false;
        LocalPlayer eu = Minecraft.m_91087_().f_91074_;
        // For the local player, ownership follows whether the dash is currently driving the
        // flight.
        return p == eu ? conduzindo : VooCliente.buscaVoando(p);
    }
}
