package com.dragonminez.champions.desafios.visual.fx;

import com.dragonminez.champions.desafios.cliente.DsCliente;
import com.dragonminez.champions.desafios.cliente.DsEstado;
import com.dragonminez.champions.desafios.comum.DsCores;
import com.dragonminez.champions.desafios.comum.DsFase;
import com.dragonminez.champions.desafios.comum.DsTipo;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * AMBIENTE DA DESAFIOS (CLIENTE): NÉVOA TINGIDA PELO TIER AUMENTANDO
 * AO LONGO DAS ONDAS (névoa máxima na entrada final), PARTÍCULAS
 * ESCASSAS DE PODER SOBE, E — NOS RIFTS — AURORAS TRANSLÚCIDAS FIXAS NO
 * CÉU (longe, COM PROFUNDIDADE, semeadas pelo estado).
 * FADE SUAVE NAS TRANSIÇÕES (força anima toda névoa/cor/partícula).
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class DsAmbiente {

    // força atual do ambiente (0..1) — persegue o alvo a cada tick, infla/esvai suave
    private static float forca = 0f;
    // último estado ativo — sustenta a cor da névoa e as auroras no esvair após o fim
    private static DsEstado ultimo = DsEstado.VAZIO;
    private static final int DONO = -500; // dono fixo das partículas ambiente

    private DsAmbiente() {}

    private static float alvo(DsEstado e) {
        if (!e.ativa()) return 0f;
        if (e.rift()) return 0.35F; // névoa branda FIXA em todo rift
        // A negative index counts as the first wave.
        int n = Math.max(0, e.indice());
        if (e.fase() == DsFase.ULTIMA_ENTRADA || e.tipoAtual() == DsTipo.ONDA_ULTIMO) return 0.42F;
        // Index 0 gives 0.06, 3 gives about 0.123, and 9 or more caps at 0.25.
        return 0.06F + 0.19F * Math.min(1f, n / 9f);           // 0.06 → 0.25 ao longo das 9
    }

    private static int corNeblina(DsEstado e) {
        if (e.rift()) return e.corTema() != 0 ? DsDesenho.mix(DsCores.neblina(e.tier()), e.corTema(), 0.25F)
                : DsCores.neblina(e.tier());
        return DsDesenho.mix(DsCores.neblina(e.tier()), 0x05060A, 0.35F); // tende ao escuro
    }

    // ---------------- tick: persegue força + sopra partículas ----------------

    public static void tick() {
        DsEstado e = DsCliente.estado();
        float a = alvo(e);
        // Eases 5% of the gap per tick, e.g. 0 toward 0.35 gives 0.0175 after one tick. It runs
        // before the early return below, so the strength keeps fading to 0 after the state ends.
        forca += (a - forca) * 0.05F;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || !e.ativa() || DsCliente.cinematica()) return;
        RandomSource r = DsParticulas.aleatorio();
        int cor = e.rift()
                ? DsDesenho.mix(e.corTema() != 0 ? e.corTema() : DsCores.tema(e.tier()), 0xFFFFFF, 0.30F)
                : 0x5FE3F0;
        for (int k = 0; k < 3; k++) {
            // Spawns in a 28-block square around the player, from 1 below to 6 above.
            var p = mc.f_91074_.m_20182_().m_82520_((r.m_188500_() - 0.5) * 28, r.m_188500_() * 7 - 1, (r.m_188500_() - 0.5) * 28);
            var vel = new net.minecraft.world.phys.Vec3((r.m_188500_() - 0.5) * 0.01, 0.006 + r.m_188500_() * 0.01, (r.m_188500_() - 0.5) * 0.01);
            DsParticulas.soltar(DONO, 120, (byte) 2, p, vel, 80 + r.m_188503_(80),
                    0.05F + r.m_188501_() * 0.05F, DsDesenho.argb(0.55F, cor), 0, 0);
        }
    }

    // ---------------- névoa do ambiente: liga a força e o tier ----------------

    /** Tinge o céu/neblina para a cor do tier, misturando conforme a força. */
    @SubscribeEvent
    public static void corDaNeblina(ViewportEvent.ComputeFogColor ev) {
        DsEstado e = DsCliente.estado();
        if (e.ativa()) ultimo = e;
        if (forca < 0.01f) return;
        int c = corNeblina(ultimo);
        float k = forca;
        // Linear blend per channel; at strength 0.35 the vanilla color keeps 65%.
        ev.setRed(ev.getRed() * (1 - k) + ((c >> 16) & 0xFF) / 255f * k);
        ev.setGreen(ev.getGreen() * (1 - k) + ((c >> 8) & 0xFF) / 255f * k);
        ev.setBlue(ev.getBlue() * (1 - k) + (c & 0xFF) / 255f * k);
    }

    /** Encurta a visão conforme a força — a névoa engrossa devagar. */
    @SubscribeEvent
    public static void distanciaDaNeblina(ViewportEvent.RenderFog ev) {
        if (forca < 0.01f) return;
        float k = forca;
        // At full strength the far plane drops to 65% and the near plane to 40%.
        ev.setFarPlaneDistance(ev.getFarPlaneDistance() * (1f - 0.35F * k));
        ev.setNearPlaneDistance(ev.getNearPlaneDistance() * (1f - 0.6F * k));
        ev.setCanceled(true); // garante a aplicação (cancelable)
    }

    // ---------------- auroras no céu (só rifts) ----------------

    /** Auroras fixas e deterministas (semente do estado), com
     *  profundidade — somem suave conforme a força. */
    public static void desenharCeu(PoseStack ps, Camera cam, float agora) {
        DsEstado e = DsCliente.estado();
        if (e.ativa()) ultimo = e;
        e = ultimo;
        if (!e.rift() || forca < 0.02f) return;
        DsDesenho.Pincel luz = new DsDesenho.Pincel(ps, cam, DsDesenho.luz());
        // Reseeded from the state every frame, so the curtains come out identical each frame; any
        // change to the number or order of random draws below reshapes them.
        RandomSource r = RandomSource.m_216335_(e.semente());
        // Always 2 or 3; for Long.MIN_VALUE the abs stays negative, but the remainder is 0, giving
        // 2.
        int n = 2 + (int) (Math.abs(e.semente()) % 2L); // 2–3 cortinas
        int cor = e.corTema() != 0 ? e.corTema() : DsCores.tema(e.tier());
        Vec3 olho = cam.m_90583_();
        for (int i = 0; i < n; i++) {
            double az = r.m_188500_() * Math.PI * 2;
            // Elevation between 25 and 60 degrees above the horizon.
            double el = Math.toRadians(25 + r.m_188500_() * 35);
            double dist = 140;
            Vec3 dirC = new Vec3(Math.cos(az) * Math.cos(el), Math.sin(el), Math.sin(az) * Math.cos(el));
            // Offset from the eye at a fixed distance, so the curtain follows the camera and never
            // gets closer.
            Vec3 c = olho.m_82549_(dirC.m_82490_(dist)); // âncora fixa no céu
            Vec3 lado = new Vec3(-Math.sin(az), 0, Math.cos(az)); // atravessa a cortina
            Vec3 cima = dirC.m_82537_(lado).m_82541_();             // transborde para o alto
            double comp = 18 + r.m_188500_() * 16;
            // eixo do corpo inclinado um pouco, pra não ficar um risco seco
            double gira = r.m_188500_() * 0.8 - 0.4;
            Vec3 eixo = cima.m_82490_(Math.cos(gira)).m_82549_(lado.m_82490_(Math.sin(gira)));
            int pts = 9;
            Vec3[] p = new Vec3[pts];
            float[] lg = new float[pts];
            float[] lgF = new float[pts];
            int[] cn = new int[pts];
            int[] cf = new int[pts];
            // Pulse swings 0.5 to 1.0, phase-shifted per curtain.
            float pulso = 0.75F + 0.25F * (float) Math.sin(agora * 0.04 + i * 2);
            for (int k = 0; k < pts; k++) {
                double s = (double) k / (pts - 1) - 0.5;                 // -0.5..0.5
                // The sine factor is 0 at both ends and 1 in the middle, so the wobble leaves the
                // tips on the axis.
                double j = (r.m_188500_() - 0.5) * 2.2 * Math.sin(Math.PI * (s + 0.5));
                p[k] = c.m_82549_(eixo.m_82490_(s * comp)).m_82549_(lado.m_82490_(j));
                double ponta = 1.0 - Math.abs(s) * 2;                    // 1 no meio, 0 nas pontas
                lg[k] = (float) (0.5 + ponta * 1.1);
                lgF[k] = lg[k] * 7;                                      // camada de brilho suave
                cn[k] = DsDesenho.argb((float) (0.75 * ponta) * forca * 2.2F * pulso, DsDesenho.mix(cor, 0xFFFFFF, 0.6F));
                cf[k] = DsDesenho.argb((float) (0.3 * ponta) * forca * 2.2F * pulso, cor);
            }
            // The glow must be drawn first so the core lands on top.
            luz.fita(p, lgF, cf, true);  // brilho difuso por baixo
            luz.fita(p, lg, cn, true);   // núcleo nítido por cima
        }
    }
}
