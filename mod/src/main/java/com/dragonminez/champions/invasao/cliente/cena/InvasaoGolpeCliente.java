/*
 * Draws the chains of the COMANDANTE act's blow on the client and tells the server whether the
 * ki-charge key is held. The static block registers a MundoFxRender extra that draws only while
 * golpeAberto returns an open "golpe" object and the current world's id equals the dimension. It
 * then reads the target id, the charge "carga" and the player id array "q" from that object and
 * passes them to correntes. Separately, the tick handler compares the key with the last sent value
 * in segurava, and proximo holds the nanoTime of the next resend. Logging out resets segurava.
 */
package com.dragonminez.champions.invasao.cliente.cena;

import com.dragonminez.champions.bosses.cliente.fx.mundo.FxMat;
import com.dragonminez.champions.bosses.cliente.fx.mundo.MundoFxRender;
import com.dragonminez.champions.bosses.cliente.fx.mundo.PincelFx;
import com.dragonminez.champions.cosmos.travessia.client.TravessiaClient;
import com.dragonminez.champions.invasao.cliente.InvasaoCliente;
import com.dragonminez.client.util.KeyBinds;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Golpe do COMANDANTE no cliente: as correntes de cada jogador listado no golpe até o alvo,
 * na cor da aura dele, e o envio ao servidor de quando a tecla de carregar ki é segurada.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class InvasaoGolpeCliente {

    /**
     * Linear colour triples mixed with the aura in pintar: BRASA tints the outer ribbon and the
     * glow, MIOLO the core.
     */
    private static final double[] BRASA = FxMat.hexL(0xFF7A4D);
    private static final double[] MIOLO = FxMat.hexL(0xFFD2B8);
    /**
     * A System.nanoTime deadline; it is checked only while the key stays held.
     */
    private static long proximo;
    private static boolean segurava;

    static {
        MundoFxRender.extra(new MundoFxRender.Extra() {
            @Override
            public boolean ativo(String dim) {
                return golpeAberto() != null && Minecraft.m_91087_().f_91073_ != null
                        && Minecraft.m_91087_().f_91073_.m_46472_().m_135782_().toString().equals(dim);
            }

            @Override
            public void desenhar(PincelFx p, String dim, long agoraMs, float parcial) {
                JsonObject g = golpeAberto();
                if (g == null) return;
                // The target is looked up by entity id each frame, and nothing is drawn while the
                // client world does not have it.
                Entity alvo = Minecraft.m_91087_().f_91073_.m_6815_(g.get("alvo").getAsInt());
                if (alvo == null) return;
                // The charge is clamped to 0..1 and mapped to 0.1..1.0, so chains start growing
                // even at zero charge: carga 0 gives 0.1, carga 0.5 gives 0.55.
                double carga = FxMat.lerp(0.1, 1.0, FxMat.sat(g.get("carga").getAsDouble()));
                // The clock wraps every hour before conversion to seconds, which keeps the
                // wobble's sine arguments small. Opacity is fixed at 1.0 here.
                correntes(p, g.getAsJsonArray("q"), alvo.m_20318_(parcial), carga,
                        (agoraMs % 3_600_000L) / 1000.0, 1.0, parcial);
            }
        });
    }

    private InvasaoGolpeCliente() {
    }

    private static JsonObject golpeAberto() {
        // Returns null unless the invasion is active, the act is COMANDANTE and "golpe" is an
        // object whose "aberto" is true.
        if (!InvasaoCliente.ativo() || !InvasaoCliente.ato().equals("COMANDANTE")) return null;
        JsonElement j = InvasaoCliente.estado().get("golpe");
        if (j == null || !j.isJsonObject() || !j.getAsJsonObject().get("aberto").getAsBoolean()) return null;
        return j.getAsJsonObject();
    }

    /** Envia "segurar_golpe" quando a tecla de carregar ki muda de estado, repetindo a cada meio segundo enquanto segurada. */
    @SubscribeEvent
    public static void atualizarGolpe(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // With no player or world, the remembered state is reset and nothing is sent.
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            segurava = false;
            return;
        }
        JsonObject golpe = golpeAberto();
        // The key counts only while a blow is open and mc.f_91080_ is null.
        boolean tecla = golpe != null && mc.f_91080_ == null && KeyBinds.KI_CHARGE.m_90857_();
        long agora = System.nanoTime();
        // A change of state sends at once, and a held key is resent each time proximo passes; a
        // key that stays released sends nothing. For example, a press at 0 s sends on:true, a
        // repeat follows at 0.5 s, and the release sends on:false right away.
        if (tecla == segurava && (!tecla || agora < proximo)) return;
        segurava = tecla;
        proximo = agora + 500_000_000L;
        JsonObject j = new JsonObject();
        j.addProperty("on", tecla);
        InvasaoCliente.enviar("segurar_golpe", j);
    }

    @SubscribeEvent
    public static void saiuGolpe(ClientPlayerNetworkEvent.LoggingOut e) {
        segurava = false;
    }

    /**
     * As correntes de cada jogador até um ponto acima de {@code foco}, na cor da aura
     * ({@link TravessiaClient#corAura}). Os quatro primeiros ganham fita larga com brilho;
     * os demais, um traço fino, desenhado só a cada {@code passo} do pincel.
     */
    static void correntes(PincelFx p, JsonArray jogadores, Vec3 foco, double k, double t,
                          double alfa, float parcial) {
        Minecraft mc = Minecraft.m_91087_();
        if (jogadores == null || mc.f_91073_ == null || alfa < 0.002) return;
        // The shared anchor above the target where all chains end.
        Vec3 no = foco.m_82520_(-0.9, 9.5, -2.5);
        int limite = Math.min(24, jogadores.size());
        // With passo 3, the chains at indices 0–3 are drawn, then 4, 7, 10 and so on, up to index
        // 23.
        int passo = Math.max(1, p.passo());
        for (int i = 0; i < limite; i++) {
            // os quatro primeiros sempre; os demais só a cada passo
            if (i >= 4 && (i - 4) % passo != 0) continue;
            Entity e = mc.f_91073_.m_6815_(jogadores.get(i).getAsInt());
            if (!(e instanceof Player jogador)) continue;
            // Each later index lags 0.05 in the FxMat.eout input, so chains arrive one after
            // another. Those that have reached at most 0.02 are skipped.
            double chega = FxMat.eout(k * 1.7 - i * 0.05);
            if (chega <= 0.02) continue;
            Vec3 de = jogador.m_20318_(parcial).m_82520_(0.0, 1.3, 0.0);
            // End points are spread on a circle of radius 0.25 at steps of 2.4 rad around the
            // anchor, so the chains do not meet in one point.
            Vec3 ate = no.m_82520_(Math.cos(i * 2.4) * 0.25, -0.2, Math.sin(i * 2.4) * 0.25);
            Vec3 d = de.m_82546_(no);
            double[] P0 = InvasaoCeu.xyz(de);
            // Control points of the cubic Bezier: P1 starts from the player offset by d scaled by
            // 0.30 horizontally and -0.55 vertically, and P2 sits 2.2 above the end.
            double[] P1 = InvasaoCeu.xyz(de.m_82520_(d.f_82479_ * 0.30, -d.f_82480_ * 0.55, d.f_82481_ * 0.30));
            double[] P2 = InvasaoCeu.xyz(ate.m_82520_(d.f_82479_ * 0.32, 2.2, d.f_82481_ * 0.32));
            double[] P3 = InvasaoCeu.xyz(ate);
            boolean perto = i < 4;
            int n = perto ? 36 : 22;
            double[][] pts = new double[n + 1][3];
            // Only the path from 0 to chega is sampled, so the chain grows out from the player.
            for (int j = 0; j <= n; j++) {
                double u = j * chega / n;
                FxMat.bez(P0, P1, P2, P3, u, pts[j]);
                // treme pra nunca parecer reta
                double vai = Math.sin(t * 7.0 + i * 2 + u * 11.0) * 0.09 * Math.sin(Math.PI * u);
                // X and Z shift in opposite directions, scaled by sin(PI·u), which vanishes at u 0
                // and 1. Y wobbles without that envelope.
                pts[j][0] += vai;
                pts[j][1] += Math.cos(t * 6.0 + i + u * 8.0) * 0.06;
                pts[j][2] -= vai;
            }
            double[] aura = FxMat.hexL(TravessiaClient.corAura(jogador));
            double w = i < 2 ? 0.5 : 0.4;
            // The four near chains get a sine bump for their width, the first two with a larger
            // factor. Both kinds taper to half at the end through (1 − 0.5u).
            PincelFx.F01 largura = perto
                    ? u -> w * (0.24 + 0.76 * Math.pow(Math.sin(Math.PI * Math.min(1.0, u * 0.86 + 0.07)), 0.8))
                    * (1.0 - 0.5 * u)
                    : u -> 0.13 * (1.0 - 0.5 * u);
            p.fitaDupla(pts, n + 1, largura,
                    u -> (perto ? 0.8 : 0.34) * alfa,
                    (u, cor) -> pintar(cor, aura, BRASA, u * chega, perto ? 0.9 : 1.0, false),
                    (u, cor) -> pintar(cor, aura, MIOLO, u * chega, 1.0, true),
                    i * 0.37, t);
            if (perto) {
                double[] c = BRASA;
                p.glow(pts, n + 1, u -> 0.85 * (1.0 - 0.5 * u / n),
                        u -> 0.10 * alfa, c[0], c[1], c[2], false);
            }
        }
    }

    private static void pintar(float[] out, double[] aura, double[] tom, double u, double k, boolean miolo) {
        // The smoothstep runs over the reached fraction: up to 0.03 the ribbon keeps the aura
        // colour, and from 0.15 it is fully tom·k. For the core the aura is brightened: a channel
        // of 0.4 becomes 0.55.
        double f = FxMat.ss(0.03, 0.15, u);
        for (int i = 0; i < 3; i++)
            out[i] = (float) FxMat.lerp(miolo ? Math.min(1.0, aura[i] * 0.75 + 0.25) : aura[i],
                    tom[i] * k, f);
    }
}
