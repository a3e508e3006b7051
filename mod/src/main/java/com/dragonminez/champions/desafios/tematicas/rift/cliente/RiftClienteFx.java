/*
 * Spawns one-off Rift effects on the client, one static entry point per server reaction: Gomah
 * growth and eye hits, flame states, sphere events, the Alto warning and debris hits. Each entry
 * point first resolves its entity id against the current client level and quietly does nothing if
 * the entity is not there. It then emits particles under one of four negative owner ids and may
 * add a ground ring. Some entry points also show an announcer word, for example only to the local
 * carrier or only to other players.
 */
package com.dragonminez.champions.desafios.tematicas.rift.cliente;

import com.dragonminez.champions.desafios.visual.fx.DsDesenho;
import com.dragonminez.champions.desafios.visual.fx.DsMarcadores;
import com.dragonminez.champions.desafios.visual.fx.DsParticulas;
import com.dragonminez.champions.desafios.visual.hud.DsAnunciadorCliente;
import com.dragonminez.champions.desafios.visual.hud.DsPecas;
import com.dragonminez.champions.fight.client.FightCamera;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Efeitos pontuais do Rift no cliente: partículas, anéis no chão e
 * anúncios disparados a cada reação do servidor. O crescimento do
 * Gomah também dá um tranco de câmera.
 */
@OnlyIn(Dist.CLIENT)
final class RiftClienteFx {

    /** Donos das partículas de cada efeito (ids negativos, fora dos ids de entidade). */
    static final int DONO_GOMAH = -74001;
    static final int DONO_CHAMA = -74002;
    static final int DONO_ESFERA = -74003;
    static final int DONO_DESTROCO = -74004;

    /**
     * Negative ids are rejected before any lookup, so the owner constants below can never resolve
     * to an entity; a missing level also yields null.
     */
    private static Entity entidade(int id) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        return (level == null || id < 0) ? null : level.m_6815_(id);
    }

    /**
     * False when there is no local player, so without one the carrier-only announcements are
     * skipped.
     */
    private static boolean eu(int id) {
        LocalPlayer me = Minecraft.m_91087_().f_91074_;
        return me != null && me.m_19879_() == id;
    }

    private static RandomSource r() {
        return DsParticulas.aleatorio();
    }

    /** Vetor de direção aleatória com o comprimento dado. */
    private static Vec3 esfera(double escala) {
        return new Vec3(r().m_188583_(), r().m_188583_(), r().m_188583_()).m_82541_().m_82490_(escala);
    }

    /** Crescimento do Gomah — tranco de câmera, partículas pelo corpo e anel no chão. */
    static void crescer(int alvo, boolean eu, int passos) {
        // A null result ends the whole effect, including the camera kick.
        Entity ent = entidade(alvo);
        if (ent == null) return;
        // The kick is wrapped so that a failing or missing FightCamera does not stop the
        // particles, ring and word below.
        try {
            FightCamera.kick(eu ? 0.35f : 0.8f, eu ? 0f : 0.025f, eu ? 8f : 14f);
        } catch (RuntimeException | LinkageError ignored) {
        }
        int cor = eu ? 0xFF5FA2 : 0xE0524A;
        double altura = ent.m_20206_();
        // Width is floored at 1.0 so small bodies still get a visible spread: a 0.6-wide entity is
        // treated as 1.0, giving a ±0.8 spawn spread and a 2.4 ring.
        double largura = Math.max(1.0, ent.m_20205_());
        // 36 particles spread over the body's height; every third one (12 of them) uses kind 1 and
        // size 0.35, and odd indexes use the colour mixed 40% toward white.
        for (int i = 0; i < 36; i++) {
            Vec3 spawn = ent.m_20182_().m_82520_((r().m_188500_() - 0.5) * largura * 1.6,
                    r().m_188500_() * altura, (r().m_188500_() - 0.5) * largura * 1.6);
            // Speed ranges from 0.12 to 0.30 in a random direction, plus a fixed 0.05 upward push.
            Vec3 v = esfera(0.12 + r().m_188500_() * 0.18).m_82520_(0, 0.05, 0);
            DsParticulas.soltar(DONO_GOMAH, 80, i % 3 == 0 ? (byte) 1 : (byte) 0, spawn, v,
                    12 + r().m_188503_(8), i % 3 == 0 ? 0.35f : 0.3f,
                    DsDesenho.argb(0.9f, i % 2 == 0 ? cor : DsDesenho.mix(cor, 0xFFFFFF, 0.4f)), 0f, 0.12f);
        }
        DsMarcadores.anel(ent.m_20182_().m_82520_(0, 0.05, 0), cor, (float) (largura * 2.4), 16);
        // Growth seen on someone else also gets an announcer word; the local player's own growth
        // only gets the softer kick and pink colour.
        if (!eu) DsAnunciadorCliente.palavra(DsPecas.t("dsc.palavra.gomah_cresce"), 0xFFE0524A);
    }

    /** Acerto no olho do Gomah — faíscas no ponto do olho. */
    static void acertoOlho(int gomahId) {
        // Both the cached Gomah state and the live entity are needed, because the eye position
        // combines the state's fractions with the entity's size and rotation.
        RiftClienteEstado.Gomah g = RiftClienteEstado.gomah(gomahId);
        Entity ent = entidade(gomahId);
        if (ent == null || g == null) return;
        // Uses the same eye position as the world drawing, at this frame's partial tick, so the
        // sparks land on the drawn eye.
        Vec3 olho = RiftMundoFx.olho(ent, g, Minecraft.m_91087_().m_91296_());
        for (int i = 0; i < 10; i++) {
            DsParticulas.soltar(DONO_GOMAH, 80, (byte) 0, olho, esfera(0.18 + r().m_188500_() * 0.1),
                    8f, 0.28f, DsDesenho.argb(1f, 0xFF5FA2), 0f, 0.15f);
        }
    }

    /** Efeitos da Chama — queimou, apagou, reacendeu. */
    static void chama(int alvo, String how, double alcance) {
        Entity ent = entidade(alvo);
        if (ent == null) return;
        // Effects are centred at 55% of the entity height; an unrecognised how string matches no
        // case and draws nothing.
        Vec3 topo = ent.m_20182_().m_82520_(0, ent.m_20206_() * 0.55, 0);
        switch (how) {
            case "queimou" -> {
                for (int i = 0; i < 12; i++)
                    DsParticulas.soltar(DONO_CHAMA, 90, (byte) 1, topo.m_82549_(esfera(0.5)),
                            esfera(0.08).m_82520_(0, 0.06, 0), 12f, 0.2f,
                            DsDesenho.argb(0.9f, 0xFF7A3D), -0.003f, 0.08f);
                // The word appears only for a reach of 4 or more, rounded: a reach of 4.6 shows as
                // 5.
                if (alcance >= 4.0)
                    DsAnunciadorCliente.palavra(DsPecas.t("dsc.palavra.chama_queima", Math.round(alcance)), 0xFFFF7A3D);
            }
            case "apagou" -> {
                // 48 particles, each with a random colour between the two ends; even indexes use
                // kind 1.
                for (int i = 0; i < 48; i++) {
                    Vec3 v = esfera(0.06 + r().m_188500_() * 0.16).m_82520_(0, 0.08 + r().m_188500_() * 0.06, 0);
                    int cor = DsDesenho.mix(0xFFD27A, 0xE2483A, r().m_188501_());
                    DsParticulas.soltar(DONO_CHAMA, 90, i % 2 == 0 ? (byte) 1 : (byte) 0,
                            topo.m_82549_(esfera(0.4)), v, 18 + r().m_188503_(14),
                            i % 2 == 0 ? 0.22f : 0.25f, DsDesenho.argb(0.95f, cor), -0.004f, 0.06f);
                }
                DsMarcadores.anel(ent.m_20182_().m_82520_(0, 0.05, 0), 0xFF7A3D, 3.5f, 18);
            }
            case "reacendeu" -> {
                // The angle steps by 0.62832 rad, so 20 points run about twice around a 0.6-radius
                // circle at the feet and rise straight up.
                for (int i = 0; i < 20; i++)
                    DsParticulas.soltar(DONO_CHAMA, 90, (byte) 0,
                            ent.m_20182_().m_82520_(Math.cos(i * 0.31416 * 2.0) * 0.6, 0.1,
                                    Math.sin(i * 0.31416 * 2.0) * 0.6),
                            new Vec3(0, 0.16 + r().m_188500_() * 0.08, 0), 14f, 0.3f,
                            DsDesenho.argb(0.95f, DsDesenho.mix(0xFFD27A, 0xFF5A4A, r().m_188501_())), -0.002f, 0.05f);
                DsAnunciadorCliente.palavra(DsPecas.t("dsc.palavra.reacendeu"), 0xFFFFD27A);
            }
        }
    }

    /** Efeitos da esfera — pegou, passou, caiu/escapou, voltou. */
    static void esfera(int esferaId, String how, int portador, Vec3 berco) {
        switch (how) {
            case "pegou" -> {
                DsMarcadores.anel(berco.m_82492_(0, 1, 0), 0xFFD54A, 2.2f, 14);
                // Only the new carrier sees the word; everyone sees the ring.
                if (eu(portador))
                    DsAnunciadorCliente.palavra(DsPecas.t("dsc.palavra.esfera_sua"), 0xFFFFD54A);
            }
            case "passou" -> DsMarcadores.anel(berco.m_82492_(0, 1, 0), 0xFFD54A, 1.6f, 10);
            // Both outcomes share the same cyan ring and word.
            case "caiu", "escapou" -> {
                DsMarcadores.anel(berco.m_82492_(0, 1, 0), 0x5FE3F0, 2.0f, 14);
                DsAnunciadorCliente.palavra(DsPecas.t("dsc.palavra.esfera_caiu"), 0xFF5FE3F0);
            }
            case "voltou" -> DsMarcadores.anel(berco.m_82492_(0, 1, 0), 0x5FE3F0, 2.6f, 18);
        }
    }

    /** Aviso do Alto, só para o próprio portador da esfera. */
    static void alto(int portador) {
        if (eu(portador)) DsAnunciadorCliente.palavra(DsPecas.t("dsc.palavra.esfera_alto"), 0xFFFFB547);
    }

    /** Efeitos dos destroços — chute, devolve, rebate, leve, impacto, falha. */
    static void destroco(int base, String how, Vec3 ponto, int cor, int golsSeguidos) {
        switch (how) {
            case "chute", "devolve" -> {
                int n = how.equals("chute") ? 10 : 14;
                for (int i = 0; i < n; i++)
                    DsParticulas.soltar(DONO_DESTROCO, 60, (byte) 0, ponto, esfera(0.16 + r().m_188500_() * 0.14),
                            9f, 0.3f, DsDesenho.argb(0.95f, DsDesenho.mix(cor, 0xFFFFFF, 0.3f)), 0f, 0.14f);
            }
            case "rebate" -> {
                for (int i = 0; i < 14; i++)
                    DsParticulas.soltar(DONO_DESTROCO, 60, (byte) 0, ponto, esfera(0.16 + r().m_188500_() * 0.14),
                            9f, 0.3f, DsDesenho.argb(0.95f, DsDesenho.mix(cor, 0xFFFFFF, 0.3f)), 0f, 0.14f);
            }
            case "leve" -> {
                for (int i = 0; i < 4; i++)
                    DsParticulas.soltar(DONO_DESTROCO, 60, (byte) 0, ponto, esfera(0.12), 6f, 0.2f,
                            DsDesenho.argb(0.8f, cor), 0f, 0.2f);
            }
            case "impacto" -> {
                // Every fourth of the 16 impact particles uses kind 1.
                for (int i = 0; i < 16; i++)
                    DsParticulas.soltar(DONO_DESTROCO, 60, i % 4 == 0 ? (byte) 1 : (byte) 0,
                            ponto, esfera(0.14 + r().m_188500_() * 0.2), 10 + r().m_188503_(5), 0.3f,
                            DsDesenho.argb(0.95f, DsDesenho.mix(cor, 0xFFFFFF, 0.35f)), 0.004f, 0.1f);
            }
            case "falha" -> {
                for (int i = 0; i < 24; i++)
                    DsParticulas.soltar(DONO_DESTROCO, 60, (byte) 0, ponto,
                            esfera(0.2 + r().m_188500_() * 0.2), 12f, 0.35f,
                            DsDesenho.argb(1f, i % 2 == 0 ? 0xFFF4D6 : 0x6FA8FF), 0f, 0.1f);
                // The streak count is clamped to at least 1, so 0 or a negative value shows as 1.
                DsAnunciadorCliente.palavra(DsPecas.t("dsc.palavra.rally", Math.max(1, golsSeguidos)), 0xFFFFF4D6);
            }
        }
    }

    /**
     * Static-only holder; it cannot be instantiated.
     */
    private RiftClienteFx() {
    }
}
