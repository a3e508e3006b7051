/*
 * Draws the invasion's pieces from the latest "estado" snapshot: the ground seal, and in phase
 * "domo" the dome over the commander with beams from linked constructions, plus the Reliquia's
 * fall and landing wave. The listener stores the snapshot, the world it arrived in and its arrival
 * nanoTime, and the render extra reads these statics. That extra is active only while the invasion
 * runs, the stored world is still the current one and there is a seal or a fall. A falling
 * reliquia builds a Queda whose start is back-dated by the snapshot's "ms". reliquia() drops it
 * once the wave fades, and "sair" or logout clear everything through limpar.
 */
package com.dragonminez.champions.invasao.cliente.cena;

import com.dragonminez.champions.bosses.cliente.fx.mundo.FxMat;
import com.dragonminez.champions.bosses.cliente.fx.mundo.MundoFxRender;
import com.dragonminez.champions.bosses.cliente.fx.mundo.PincelFx;
import com.dragonminez.champions.invasao.cliente.InvasaoCliente;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Efeitos em volta das peças da Invasão: o selo no chão (com o domo sobre o comandante na fase
 * "domo") e a queda da Reliquia com a onda de impacto. Desenha enquanto houver estado recebido.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class InvasaoPecasCena {

    private static final double[] CARMIM = FxMat.hexL(0xE8304A);
    private static final double[] CLARO = FxMat.hexL(0xFFC8BC);
    private static final double[] DOMO = FxMat.hexL(0xFF6A5E);
    private static final double[] OURO = FxMat.hexL(0xFFD27A);
    private static final double[] OURO_CLARO = FxMat.hexL(0xFFF1C9);

    private static JsonObject estado;
    private static ClientLevel nivel;
    /**
     * The arrival time of the last snapshot, in nanoTime. It back-dates the fall and advances the
     * "acende" timing between snapshots.
     */
    private static long recebido;
    private static Queda queda;

    static {
        // a queda começa no instante da chegada menos o tempo que o snapshot já conta ("ms")
        InvasaoCliente.ouvir("estado", j -> {
            estado = j;
            // The world is captured on arrival; ativo compares it with the current one, so a
            // snapshot left from another world is not drawn.
            nivel = Minecraft.m_91087_().f_91073_;
            recebido = System.nanoTime();
            JsonObject rel = j.getAsJsonObject("reliquia");
            if (rel != null && rel.has("quedaDe") && rel.get("estado").getAsString().equals("cai")) {
                // If the snapshot says ms=300 and quedaDuracaoMs=1200, the fall is already at
                // u=0.25 when it arrives.
                long desde = recebido - rel.get("ms").getAsLong() * 1_000_000L;
                queda = new Queda(nivel, vetor(rel.getAsJsonArray("quedaDe")),
                        InvasaoCeu.posicao(rel), desde, rel.get("quedaDuracaoMs").getAsLong());
            } else if (rel == null) queda = null;
        });
        InvasaoCliente.ouvir("sair", j -> limpar());
        MundoFxRender.extra(new MundoFxRender.Extra() {
            @Override
            public boolean ativo(String dim) {
                return InvasaoCliente.ativo() && estado != null && nivel != null
                        && nivel == Minecraft.m_91087_().f_91073_
                        && (estado.has("selo") || queda != null)
                        && nivel.m_46472_().m_135782_().toString().equals(dim);
            }

            @Override
            public void desenhar(PincelFx p, String dim, long agoraMs, float parcial) {
                if (estado.has("selo")) selo(p, estado.getAsJsonObject("selo"), agoraMs / 1000.0, parcial);
                if (queda != null && queda.nivel == nivel) reliquia(p, queda, agoraMs / 1000.0);
            }
        });
    }

    private InvasaoPecasCena() {
    }

    @SubscribeEvent
    public static void saiuPecasCena(ClientPlayerNetworkEvent.LoggingOut e) {
        limpar();
    }

    private static void limpar() {
        estado = null;
        nivel = null;
        queda = null;
    }

    /** O selo: "apagado" não desenha, "acende" cresce com o tempo de chegada, "rompe" fica fraco,
     *  e "domo" também desenha o domo no comandante e os raios das construções ligadas a ele. */
    private static void selo(PincelFx p, JsonObject j, double t, float parcial) {
        Vec3 c = InvasaoCeu.posicao(j);
        // The seal is skipped when its centre is more than 160 blocks from the eye.
        if (FxMat.dist(InvasaoCeu.xyz(c), p.olho()) > 160.0) return;
        String fase = j.get("estado").getAsString();
        if (fase.equals("apagado")) return;
        double r = j.get("r").getAsDouble();
        // no "acende" a intensidade segue o tempo do snapshot mais o que passou desde que chegou
        double k = fase.equals("acende")
                ? FxMat.ss(3.5, 4.8, InvasaoCenaCliente.tempoChegada(
                j.get("ms").getAsLong() / 1000.0 + (System.nanoTime() - recebido) / 1e9))
                : fase.equals("rompe") ? 0.4 : 1.0;
        if (k <= 0.003) return;
        // Pulses between 0.44 and 1.0.
        double pulso = 0.72 + 0.28 * Math.sin(t * 2.2);
        seloAnel(p, c, r, 0.22, k, pulso);
        seloAnel(p, c, r * 0.86, 0.09, k, pulso);
        seloAnel(p, c, r * 0.42, 0.12, k, pulso);
        // Twelve spokes every 30 degrees run from 0.5r to 0.84r and turn at 0.12 rad/s.
        for (int i = 0; i < 12; i++) {
            double a = i * Math.PI / 6.0 + t * 0.12;
            Vec3 de = emChao(c, a, r * 0.5), ate = emChao(c, a, r * 0.84);
            nucleo(p, new double[][]{InvasaoCeu.xyz(de), InvasaoCeu.xyz(de.m_165921_(ate, 0.5)),
                    InvasaoCeu.xyz(ate)}, 0.100, 0.80 * k, CARMIM);
        }
        if (!fase.equals("domo")) return;
        // o domo no comandante e os raios das construções vivas do selo ligadas a ele
        JsonObject chefe = estado.getAsJsonObject("comandante");
        if (chefe == null) return;
        int eid = chefe.get("eid").getAsInt();
        Entity corpo = nivel.m_6815_(eid);
        if (corpo == null) return;
        Vec3 alvo = corpo.m_20318_(parcial);
        domo(p, alvo, t, k * 0.9);
        JsonArray construcoes = estado.getAsJsonArray("construcoes");
        if (construcoes == null) return;
        for (JsonElement el : construcoes) {
            JsonObject a = el.getAsJsonObject();
            // Beams come only from constructions on the "selo" front that are "vivo" and whose
            // "liga" equals the commander's entity id.
            if (!a.get("frente").getAsString().equals("selo")
                    || !a.get("estado").getAsString().equals("vivo")
                    || a.get("liga").getAsInt() != eid) continue;
            // Each beam runs from 8.9 above the construction to 2.2 above the commander.
            raio(p, InvasaoCeu.posicao(a).m_82520_(0.0, 8.9, 0.0), alvo.m_82520_(0.0, 2.2, 0.0),
                    0.55, 0.70 * k, t);
        }
    }

    private static void seloAnel(PincelFx p, Vec3 c, double r, double w, double k, double pulso) {
        // The 81 points cover 0..2π inclusive, so the last point repeats the first and the ring
        // closes.
        double[][] pts = new double[81][];
        for (int i = 0; i < pts.length; i++)
            pts[i] = InvasaoCeu.xyz(emChao(c, Math.PI * i / 40.0, r));
        p.glow(pts, pts.length, u -> 0.7, u -> 0.14 * k * pulso, CARMIM[0], CARMIM[1], CARMIM[2], false);
        nucleo(p, pts, w * 0.8, 0.7 * k, CARMIM);
    }

    /** Ponto do anel apoiado no terreno: altura do heightmap se o chunk estiver carregado,
     *  senão a altura do centro. */
    private static Vec3 emChao(Vec3 c, double a, double r) {
        double x = c.f_82479_ + Math.cos(a) * r, z = c.f_82481_ + Math.sin(a) * r;
        int ix = Mth.m_14107_(x), iz = Mth.m_14107_(z);
        // The terrain height is used only when the chunk holding the point (ix>>4, iz>>4) is
        // loaded. Every point is lifted 0.32 above the ground.
        double y = nivel.m_7232_(ix >> 4, iz >> 4)
                ? nivel.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, ix, iz) : c.f_82480_;
        return new Vec3(x, y + 0.32, z);
    }

    /** O domo: anéis de latitude girando em sentidos alternados e meridianos mais leves. */
    private static void domo(PincelFx p, Vec3 c, double t, double k) {
        double r = 4.4;
        for (int lat = 0; lat < 6; lat++) {
            // Six latitudes at (lat+0.5)·π/12, from 7.5° to 82.5°, form the upper half of a sphere
            // of radius 4.4. Even and odd rings turn in opposite directions.
            double l = (lat + 0.5) * Math.PI / 12.0;
            double d = Math.cos(l) * r, y = Math.sin(l) * r;
            double[][] pts = new double[41][];
            for (int i = 0; i < pts.length; i++) {
                double a = i * Math.PI / 20.0 + t * 0.2 * (lat % 2 == 0 ? -1 : 1);
                pts[i] = InvasaoCeu.xyz(c.m_82520_(Math.cos(a) * d, y, Math.sin(a) * d));
            }
            p.glow(pts, pts.length, u -> 0.5, u -> 0.08 * k, DOMO[0], DOMO[1], DOMO[2], false);
            nucleo(p, pts, 0.0444, 0.6 * k, DOMO);
        }
        for (int lo = 0; lo < 10; lo++) {
            double a = lo * Math.PI / 5.0 + t * 0.1;
            // Ten meridians of 15 points each, l going from 0 to π/2, run from the rim up to the
            // top.
            double[][] pts = new double[15][];
            for (int i = 0; i < pts.length; i++) {
                double l = i * Math.PI / 28.0;
                double d = Math.cos(l) * r;
                pts[i] = InvasaoCeu.xyz(c.m_82520_(Math.cos(a) * d, Math.sin(l) * r, Math.sin(a) * d));
            }
            nucleo(p, pts, 0.0350, 0.42 * k, DOMO);
        }
    }

    /** Raio ondulante de {@code de} até {@code ate}. */
    private static void raio(PincelFx p, Vec3 de, Vec3 ate, double w, double k, double t) {
        Vec3 d = ate.m_82546_(de).m_82541_();
        // X serves as the helper axis when the direction is nearly vertical, where Y would be
        // almost parallel to it.
        Vec3 lado = d.m_82537_(Math.abs(d.f_82480_) > 0.9
                ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).m_82541_();
        double[][] pts = new double[13][];
        for (int i = 0; i < pts.length; i++) {
            double u = i / 12.0;
            // A sine offset of amplitude 0.20 travels along the beam, and sin(π·u) pins both ends.
            pts[i] = InvasaoCeu.xyz(de.m_165921_(ate, u)
                    .m_82549_(lado.m_82490_(0.20 * Math.sin(u * 14.0 - t * 9.0) * Math.sin(Math.PI * u))));
        }
        p.glow(pts, pts.length, u -> w * 1.7, u -> 0.16 * k, CARMIM[0], CARMIM[1], CARMIM[2], false);
        nucleo(p, pts, w * 0.22, 0.88 * k, CLARO);
    }

    /**
     * One fall: its world, start and end points, start in nanoTime and duration in milliseconds.
     */
    private static final class Queda {
        final ClientLevel nivel;
        final Vec3 de, ate;
        final long inicio, duracao;

        Queda(ClientLevel n, Vec3 de, Vec3 ate, long inicio, long duracao) {
            this.nivel = n;
            this.de = de;
            this.ate = ate;
            this.inicio = inicio;
            this.duracao = duracao;
        }
    }

    /** A queda da Reliquia: o rastro dourado de {@code de} até {@code ate} e, depois da chegada,
     *  uma onda que se abre pelo terreno e some. */
    private static void reliquia(PincelFx p, Queda q, double t) {
        // Progress is the elapsed nanoseconds over the duration in nanoseconds, and nothing is
        // drawn before the start.
        double u = (System.nanoTime() - q.inicio) / (q.duracao * 1e6);
        if (u <= 0) return;
        if (u > 1) {
            // The wave's age is in seconds since landing, and it fades linearly over 1.1 s while
            // its radius grows from 1 to 19. With a 1000 ms fall, 0.55 s after landing gives an
            // age of 0.55 and k=0.5.
            double idade = (u - 1) * q.duracao / 1000.0;
            double k = 1.0 - idade / 1.1;
            if (k > 0) {
                double r = 1.0 + 18.0 * FxMat.eout(idade / 1.1);
                // a onda acompanha o terreno
                double[][] anel = new double[73][];
                for (int i = 0; i < anel.length; i++)
                    anel[i] = InvasaoCeu.xyz(emChao(q.ate, Math.PI * i / 36.0, r));
                p.glow(anel, anel.length, u2 -> 1.0 + r * 0.09, u2 -> 0.42 * k,
                        OURO[0], OURO[1], OURO[2], false);
                nucleo(p, anel, 0.12 + r * 0.012, 0.85 * k, OURO_CLARO);
            } else queda = null;
            return;
        }
        // The head's position blends ease-in with linear progress.
        double e = FxMat.ein(u) * 0.55 + u * 0.45;
        double[][] pts = new double[19][];
        for (int i = 0; i < pts.length; i++)
            pts[i] = InvasaoCeu.xyz(q.de.m_165921_(q.ate, Math.max(0, e - i / 18.0 * 0.22)));
        p.glow(pts, pts.length, u2 -> 3.12 * (1 - u2 / 18.0),
                u2 -> 0.50 * (1 - u2 / 18.0), OURO[0], OURO[1], OURO[2], false);
        p.nucleo(pts, pts.length, u2 -> 0.84 * (1 - u2 / 18.0),
                u2 -> 0.95 * (1 - u2 / 18.0), OURO_CLARO[0], OURO_CLARO[1], OURO_CLARO[2], false, true);
        Vec3 centro = q.de.m_165921_(q.ate, e);
        // A sprite and a spinning star mark the head.
        p.sprite(centro.f_82479_, centro.f_82480_, centro.f_82481_, 8.4, 8.4, 0, OURO[0], OURO[1], OURO[2], 0.5);
        p.estrela(centro.f_82479_, centro.f_82480_, centro.f_82481_, 7.2, 7.2, t * 3.0,
                OURO_CLARO[0], OURO_CLARO[1], OURO_CLARO[2], 0.7);
    }

    /**
     * Only the first three elements are read, as x, y, z.
     */
    private static Vec3 vetor(JsonArray v) {
        return new Vec3(v.get(0).getAsDouble(), v.get(1).getAsDouble(), v.get(2).getAsDouble());
    }

    /**
     * Draws a core line with constant width and opacity.
     */
    private static void nucleo(PincelFx p, double[][] pts, double w, double k, double[] c) {
        p.nucleo(pts, pts.length, u -> w, u -> k, c[0], c[1], c[2], false, true);
    }
}
