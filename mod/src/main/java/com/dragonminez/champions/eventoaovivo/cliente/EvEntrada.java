/*
 * Handles the player's client-side input during a live event and keeps client-side predictions of
 * soul and ring hits. tick reads five keys into a bitmask and sends it to the server. In the
 * "almas" segment it picks the nearest reachable soul on attack, and in the "serpente" segment it
 * collects rings near beat times, reporting each hit via acerto. estouros applies server burst
 * reports, which replace optimistic local hides. limite pushes the player back toward an allowed
 * area, and movimento blanks movement input outside free-play segments. All state is static and
 * shared; limpar resets the per-session maps and times.
 */
package com.dragonminez.champions.eventoaovivo.cliente;

import com.dragonminez.champions.eventoaovivo.comum.EvIds;
import com.dragonminez.champions.eventoaovivo.comum.EvMotor;
import com.dragonminez.champions.eventoaovivo.comum.EvPalco;
import com.dragonminez.champions.eventoaovivo.comum.EvRoteiro;
import com.dragonminez.champions.eventoaovivo.comum.EvSync;
import com.dragonminez.champions.eventoaovivo.rede.EvPacotes;
import com.dragonminez.champions.eventoaovivo.rede.EvRede;
import com.dragonminez.client.util.KeyBinds;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class EvEntrada {

    private EvEntrada() {}

    /**
     * Last bitmask sent to the server; segurando reads it, and it is zeroed whenever there is no
     * player or active session.
     */
    private static int botoes;
    /**
     * Separate increasing sequence numbers for input packets and hit packets.
     */
    private static int seq;
    private static int seqAcerto;
    /**
     * Event times in seconds; -1e9 makes the first throttle comparisons always pass.
     */
    private static double enviadoEm = -1e9, ataqueEm = -1e9, grandeEm = -1e9;
    private static boolean ataqueAntes;

    // Keyed by onda * 1000 + soul index.
    private static final Map<Integer, Integer> GERACAO = new HashMap<>();
    /**
     * Server-reported burst time in seconds; a burst soul counts as dead for 2.5 s after it.
     */
    private static final Map<Integer, Double> ESTOUROU = new HashMap<>();

    /**
     * Local time of an unconfirmed hit, so a struck soul disappears before the server answers.
     */
    private static final Map<Integer, Double> OTIMISTA = new HashMap<>();

    public static boolean segurando(int bit) {
        return (botoes & bit) != 0;
    }

    /**
     * Sequence counters and limitesCliente are not reset here, so they keep counting across
     * sessions.
     */
    static void limpar() {
        botoes = 0;
        GERACAO.clear();
        ESTOUROU.clear();
        OTIMISTA.clear();
        ANEIS.clear();
        enviadoEm = -1e9;
        aneisAte = -1e9;
    }

    /**
     * Beat indices of serpent rings this client has collected.
     */
    private static final Set<Integer> ANEIS = new HashSet<>();

    public static boolean anelMeu(int k) {
        return ANEIS.contains(k);
    }

    public static int aneisMeus() {
        return ANEIS.size();
    }

    /**
     * Until this time the local ring count may raise the server's count.
     */
    static double aneisAte = -1e9;

    public static int limitesCliente;

    /**
     * With sync on and t before aneisAte, returns the larger count: server 3, local 5 gives 5;
     * afterwards the server value is returned unchanged.
     */
    public static double aneisPrevistos(double servidor, double t) {
        if (!EvSync.LIGADO || !(t < aneisAte)) return servidor;
        return Math.max(servidor, ANEIS.size());
    }

    static void estouros(List<EvPacotes.Estouro> l) {
        for (var e : l) {
            // Example: onda 2, id 7 gives key 2007; tMs 12500 is stored as 12.5.
            int chave = e.onda() * 1000 + e.id();
            GERACAO.put(chave, (int) e.geracao());
            ESTOUROU.put(chave, e.tMs() / 1000.0);
            OTIMISTA.remove(chave);
        }
    }

    /**
     * An optimistic hit hides the soul for 1.6 s with sync on, else 0.8 s; a burst at 12.5 keeps
     * it dead until 15.0.
     */
    public static boolean almaViva(int onda, int i, double t) {
        int chave = onda * 1000 + i;
        Double o = OTIMISTA.get(chave);
        if (o != null && t - o < (EvSync.LIGADO ? 1.6 : 0.8)) return false;
        Double e = ESTOUROU.get(chave);
        return e == null || t >= e + 2.5;
    }

    public static int geracao(int onda, int i) {
        return GERACAO.getOrDefault(onda * 1000 + i, 0);
    }

    /**
     * Respawned souls are timed from burst + 2.5; souls that never burst are timed from the wave
     * start.
     */
    public static double nasceu(int onda, int i, double ondaDe) {
        Double e = ESTOUROU.get(onda * 1000 + i);
        return e == null ? ondaDe : e + 2.5;
    }

    static void tick() {
        EvPalco.ANEL_MEU = EvEntrada::anelMeu;
        Minecraft mc = Minecraft.m_91087_();
        // Zeroing botoes here makes segurando report no held buttons outside a playable session.
        if (mc.f_91074_ == null || !EvCliente.emSessao() || EvCliente.espectador()) {
            botoes = 0;
            return;
        }
        EvMotor.Amostra S = EvCliente.amostra();
        if (S == null) return;
        boolean jogo = S.beat != null
                && ("JOGO".equals(S.beat.modo()) || "QTE".equals(S.beat.modo()));
        // Button bitmask: 1 ki charge, 2 block, 4 attack, 8 dash, 16 jump.
        int b = 0;
        // Keys are read only in JOGO or QTE beats and while f_91080_ is null; otherwise b stays 0.
        if (jogo && mc.f_91080_ == null) {
            if (KeyBinds.KI_CHARGE.m_90857_())  b |= 1;
            if (KeyBinds.BLOCK_KEY.m_90857_())  b |= 2;
            if (mc.f_91066_.f_92096_.m_90857_()) b |= 4;
            if (KeyBinds.DASH_KEY.m_90857_())   b |= 8;
            if (mc.f_91066_.f_92091_.m_90857_()) b |= 16;
        }
        double t = S.t;
        // Sends on any change, and resends every 0.5 s while something is held; releasing
        // everything sends one final 0 as a change.
        if (b != botoes || b != 0 && t - enviadoEm >= 0.5) {
            botoes = b;
            enviadoEm = t;
            EvRede.paraServidor(new EvPacotes.EvEntradaC2S(
                    EvCliente.sessao, seq++, (int) Math.round(t * 1000), (byte) b));
        }

        if (!jogo || S.inter == null) {
            ataqueAntes = false;
            return;
        }
        boolean ataque = (b & 4) != 0;
        // Attacks fire on the press edge, then repeat every 0.3 s while held.
        if ("almas".equals(S.inter.id()) && ataque && (!ataqueAntes || t - ataqueEm >= 0.3)) {
            ataqueEm = t;
            golpearAlma(S, t);
        }
        ataqueAntes = ataque;
        if ("serpente".equals(S.inter.id())) aneis(S, t);

    }

    /**
     * Callers use tipo 0 for a soul, 1 for the big soul and 2 for a ring; t is sent as rounded
     * milliseconds.
     */
    static void acerto(byte tipo, int alvo, int geracao, double t) {
        EvRede.paraServidor(new EvPacotes.EvAcertoC2S(EvCliente.sessao, seqAcerto++,
                (int) Math.round(t * 1000), tipo, alvo, (short) geracao));
    }

    static void golpearAlma(EvMotor.Amostra S, double t) {
        var R = EvCliente.roteiro();
        EvRoteiro.Inter x = R.inter("almas");
        if (x == null || x.ondas == null || S.inter.onda() == null) return;

        Minecraft mc = Minecraft.m_91087_();
        Vec3 olho = mc.f_91074_.m_146892_();
        Vec3 dir = mc.f_91074_.m_20154_();
        String onda = S.inter.onda().tipo();
        int w = EvPalco.indiceOnda(onda);
        if (w < 0) return;
        // Wave start time, found by subtracting the wave's elapsed tl from now.
        double ondaDe = t - S.inter.onda().tl();
        double fase = EvMotor.faseBatida(R, t);

        // Wave index 3 is a single target reported as 3000, throttled to one hit per 0.25 s, with
        // a 6.5 reach.
        if (w == 3) {
            if (t - grandeEm < 0.25) return;
            double[] g = EvPalco.alma(0, "grande", t - ondaDe, 0);
            Vec3 p = EvCamera.eventoMundo(g);
            if (p.m_82554_(olho) <= 6.5) {
                grandeEm = t;
                acerto((byte) 1, 3000, 0, t);
            }
            return;
        }

        // At least one soul is checked even if n is 0.
        int n = (int) Math.max(1.0, S.inter.onda().n());
        int melhor = -1;
        double melhorD = Double.MAX_VALUE;
        double cos = Math.cos(Math.toRadians(35));
        for (int i = 0; i < n; i++) {
            if (!almaViva(w, i, t)) continue;
            int g = geracao(w, i);
            double tl = g == 0 ? t - ondaDe : t - nasceu(w, i, ondaDe);
            Vec3 p = EvCamera.eventoMundo(EvPalco.almaPos(i, onda, g, tl, fase));
            Vec3 d = p.m_82546_(olho);
            double dist = d.m_82553_();
            // The near-zero check also keeps the 1 / dist division below finite.
            if (dist > 4.5 || dist < 1e-6) continue;
            // Beyond close range the soul must be within a 35 degree cone of the view direction.
            if (dist > 1.2 && d.m_82490_(1 / dist).m_82526_(dir) < cos) continue;
            if (dist < melhorD) {
                melhorD = dist;
                melhor = i;
            }
        }
        if (melhor < 0) return;
        // The key matches estouros' scheme, so the server's later burst report clears this mark.
        OTIMISTA.put(w * 1000 + melhor, t);
        acerto((byte) 0, w * 1000 + melhor, geracao(w, melhor), t);
    }

    static void aneis(EvMotor.Amostra S, double t) {
        var R = EvCliente.roteiro();
        EvRoteiro.Inter x = R.inter("serpente");
        if (x == null) return;
        Vec3 corpo = Minecraft.m_91087_().f_91074_.m_20182_().m_82520_(0, 1, 0);
        int k = 0;
        // k counts only beats inside [de, ate), with a 1e-6 tolerance for float error, so ring
        // indices start at 0 for the segment.
        for (double tk : R.batidas) {
            if (tk < x.de - 1e-6 || tk >= x.ate - 1e-6) continue;
            // A ring can be taken within 0.3 s either side of its beat, and only once.
            if (Math.abs(t - tk) <= 0.3 && !ANEIS.contains(k)) {
                Vec3 a = EvCamera.eventoMundo(EvPalco.anelSerpente(k, tk, t, x.temVirada ? x.virada : x.ate));
                if (a.m_82554_(corpo) <= 2.8) {
                    ANEIS.add(k);
                    acerto((byte) 2, k, 0, t);
                    // Local count stays authoritative until 2 s after the segment ends.
                    aneisAte = x.ate + 2.0;
                }
            }
            k++;
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void limite(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !EvSync.LIGADO) return;
        try {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || !EvCliente.emSessao() || EvCliente.espectador()
                || !EvCliente.naDimensaoDoEvento()) return;
        EvMotor.Amostra S = EvCliente.amostra();
        if (S == null || S.beat == null || !"JOGO".equals(S.beat.modo()) || S.inter == null) return;
        String lim = EvPalco.limiteDoTrecho(S.inter.id());
        // "segura" segments are handled by movimento, which blanks input instead of pushing.
        if (lim == null || "segura".equals(lim)) return;
        EvRoteiro.Inter xi = EvCliente.roteiro().inter(S.inter.id());
        double t = S.t;
        Vec3 pos = mc.f_91074_.m_20182_();
        // Position relative to the event origin, the frame EvPalco.limite works in.
        double[] pal = {pos.f_82479_ - EvIds.ORIGEM[0], pos.f_82480_ - EvIds.ORIGEM[1],
                pos.f_82481_ - EvIds.ORIGEM[2]};
        double[] q = EvPalco.limite(lim, pal, t, xi != null && xi.temVirada ? xi.virada : t);
        // Acts only when q[3] exceeds 0.05; the NaN-safe negation also skips NaN.
        if (!(q[3] > 0.05)) return;
        // Cancel outward velocity and push the player back towards the allowed area.
        Vec3 dentro = new Vec3(q[0] - pal[0], q[1] - pal[1], q[2] - pal[2]).m_82541_();
        Vec3 v = mc.f_91074_.m_20184_();
        // fora is positive when velocity points away from dentro; adding dentro * fora removes
        // that component.
        double fora = -v.m_82526_(dentro);
        if (fora > 0) v = v.m_82549_(dentro.m_82490_(fora));

        // Extra push grows with q[3]: 1 gives 0.2, 3 would give 0.44 but is capped at 0.35.
        v = v.m_82549_(dentro.m_82490_(Math.min(0.35, 0.08 + 0.12 * q[3])));
        mc.f_91074_.m_20256_(v);
        limitesCliente++;
        } catch (RuntimeException ignorado) {
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void movimento(MovementInputUpdateEvent e) {
        if (!EvCliente.ativo()) return;
        EvMotor.Amostra S = EvCliente.amostra();
        // No input is blanked earlier than 3 s before event time 0.
        if (S == null || S.t < -3) return;
        if (S.beat == null) return;
        // JOGO segments keep movement unless sync is on and the segment limit is "segura";
        // non-JOGO beats always blank it.
        if ("JOGO".equals(S.beat.modo())
                && (!EvSync.LIGADO || S.inter == null
                    || !"segura".equals(EvPalco.limiteDoTrecho(S.inter.id())))) return;
        // All numeric and boolean movement fields of the input are cleared for this tick.
        Input in = e.getInput();
        in.f_108567_ = 0;
        in.f_108566_ = 0;
        in.f_108572_ = false;
        in.f_108573_ = false;
        in.f_108568_ = false;
        in.f_108569_ = false;
        in.f_108570_ = false;
        in.f_108571_ = false;
    }
}
