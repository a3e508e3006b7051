/*
 * Draws aurora curtains and a matching sky dome on the client, right after the sky stage. estagio
 * passes a chain of switches, then takes domain, strength and surge from one of two sources. One
 * is a per-block table cached in pct under a block@time key. The other is named curves plus recent
 * aurora_avanca events. desenhar builds the two static meshes through montar on first use, sets
 * camera-relative uniforms on the CORTINA and DOMO shaders, and renders both additively,
 * optionally inside an HDR pass. limpar frees the meshes and the cache so the next draw rebuilds
 * them.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.colheita.amanhecer.AmArenaCalc;
import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.dragonminez.client.render.util.IrisCompat;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class AmArenaCeu {

    private AmArenaCeu() {
    }

    /**
     * On unless the system property is set to false, in any letter case.
     */
    static final boolean HDR = !"false".equalsIgnoreCase(
            System.getProperty("dragonminez.champions.amanhecer.arena.hdr", "true"));

    /**
     * GPU meshes built on first use by montar and released by limpar.
     */
    static VertexBuffer folhas, domo;
    /**
     * Parsed per-block sky table, plus the key it was built for.
     */
    static AmArenaCalc.CeuPorPct pct;
    static String pctChave = "";

    /**
     * Closes both GPU buffers, then nulls them and the table cache so the next draw rebuilds
     * everything.
     */
    static void limpar() {
        if (folhas != null) folhas.close();
        if (domo != null) domo.close();
        folhas = null;
        domo = null;
        pct = null;
        pctChave = "";
    }

    /// Desenha as cortinas da aurora logo após o céu; erros são registrados e ignorados
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void estagio(RenderLevelStageEvent e) {
        // Runs only at the after-sky stage, and skips when the arena or world is off or audit bit
        // 0x200 is set.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
        if (!(AmArena.LIGADO && AmMundo.LIGADO)) return;
        if ((AmMundo.auditDesligar & 0x200) != 0) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || AmArenaGl.CORTINA == null || AmArenaGl.DOMO == null) return;
        // The shadow-pass check may throw when the shader mod is absent. Such errors are ignored
        // and drawing continues.
        try {
            if (IrisCompat.isRenderingShadowPass()) return;
        } catch (RuntimeException | LinkageError ignorado) {
        }
        try {
            if (!AmMundo.assume()) return;
            if (AmArena.shaderPack()) return;
            if (AmCliente.palco() != null) return;
            if (!AmCliente.temCurva("ceu.aurora.dominio")) return;

            AmMotor.Estado est = AmCliente.estado();
            AmShow S = AmShow.get();
            if (est == null || S == null) return;
            AmArenaCalc.Dados D = AmArena.dados();

            double dom, fo, surto = 0.0;
            double agora = AmCliente.agoraMsD() / 1000.0;
            JsonObject cp = D == null ? null : D.ceuPorPct(est.bloco);
            if (cp != null) {
                // The key joins the block and its start time, so the table is reparsed only when
                // either one changes.
                String ch = est.bloco + "@" + AmCliente.blocoMs();
                if (pct == null || !ch.equals(pctChave)) {
                    pct = new AmArenaCalc.CeuPorPct(cp);
                    pctChave = ch;
                }
                // The table returns domain, strength and surge for the current aurora value and
                // the time in seconds.
                double[] r = pct.em(AmCliente.aurora(), agora);
                dom = r[0];
                fo = r[1];
                surto = r[2];
            } else {
                dom = AmCliente.curva("ceu.aurora.dominio", 0);
                fo = AmCliente.temCurva("ceu.aurora.forca") ? AmCliente.curva("ceu.aurora.forca", 1) : 1;

                // cada evento aurora_avanca recente dá um pulso de surto na cortina
                S.bloco(est.bloco);
                for (AmCliente.EvAtivo a : AmCliente.eventos("aurora_avanca", 0.0)) {
                    AmShow.Bloco Bf = a.fonte().bloco();
                    // Age is taken in block time through tau when the event source has a block,
                    // otherwise it is the plain event age.
                    double idade = Bf == null ? a.idade() :
                            AmMotor.tau(Bf, a.fonte().t()) - AmMotor.tau(Bf, a.e().t);
                    // Each pulse rises linearly for 0.125 and then decays; at idade 0.125 it is
                    // exp(−0.2)≈0.82. The strongest pulse wins.
                    surto = Math.max(surto, Math.exp(-idade * 1.6) * Math.min(1.0, idade * 8.0));
                }
            }
            // Near-zero strength draws nothing.
            if (fo <= 0.004) return;
            desenhar(e, AmMundo.clamp(dom, 0.0, 1.05), AmMundo.clamp(fo, 0.0, 1.6),
                    surto, est.tau);
        } catch (RuntimeException | LinkageError err) {
            // The counter rises on every failure, but only the first failure and every 200th after
            // it are logged.
            if (AmArena.avisos++ % 200 == 0)
                AmCliente.LOG.warn("[Amanhecer] arena: as cortinas falharam: {}", err.toString());
        } finally {
            // Runs on every exit from the try, including the early returns.
            ChampionsBlend.restoreVanillaCache();
        }
    }

    /// Malhas estáticas: as folhas da cortina (x guarda o índice da folha, uv a posição nela)
    /// e uma cúpula de raio 880.
    static void montar() {
        // Nine sheets, each a strip of 240 quads. Every position is (sheet index, 0, 0), u runs
        // 0→1 along the strip and v is 0 or 1 across it.
        if (folhas == null) {
            int N = 240, Fn = 9;
            BufferBuilder b = new BufferBuilder(Fn * N * 4 * 20);
            b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
            for (int f = 0; f < Fn; f++)
                for (int i = 0; i < N; i++) {
                    float u0 = (float) i / N, u1 = (float) (i + 1) / N;
                    b.m_5483_(f, 0, 0).m_7421_(u0, 0).m_5752_();
                    b.m_5483_(f, 0, 0).m_7421_(u0, 1).m_5752_();
                    b.m_5483_(f, 0, 0).m_7421_(u1, 1).m_5752_();
                    b.m_5483_(f, 0, 0).m_7421_(u1, 0).m_5752_();
                }
            folhas = new VertexBuffer(VertexBuffer.Usage.STATIC);
            folhas.m_85921_();
            folhas.m_231221_(b.m_231175_());
            VertexBuffer.m_85931_();
        }
        // Dome grid of 48 by 24 quads. ph runs from 0 to π, so y goes from +880 on the first row
        // to −880 on the last.
        if (domo == null) {
            int W = 48, H = 24;
            BufferBuilder b = new BufferBuilder(W * H * 4 * 12);
            b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
            for (int j = 0; j < H; j++)
                for (int i = 0; i < W; i++) {
                    double[][] q = {{i, j}, {i + 1, j}, {i + 1, j + 1}, {i, j + 1}};
                    for (double[] c : q) {
                        double th = c[0] / W * Math.PI * 2, ph = c[1] / H * Math.PI;
                        b.m_5483_((float) (880 * Math.sin(ph) * Math.cos(th)),
                                (float) (880 * Math.cos(ph)),
                                (float) (880 * Math.sin(ph) * Math.sin(th))).m_5752_();
                    }
                }
            domo = new VertexBuffer(VertexBuffer.Usage.STATIC);
            domo.m_85921_();
            domo.m_231221_(b.m_231175_());
            VertexBuffer.m_85931_();
        }
    }

    static void desenhar(RenderLevelStageEvent e, double dom, double fo, double surto, double tau) {
        montar();
        Vec3 cam = e.getCamera().m_90583_();
        // Inverting the inverse view rotation recovers the rotation alone, with no translation, so
        // everything drawn is positioned relative to the camera.
        Matrix4f vista = new Matrix4f().set(
                new Matrix3f(RenderSystem.getInverseViewRotationMatrix()).invert());
        Matrix4f proj = new Matrix4f(RenderSystem.getProjectionMatrix());

        /// Base do show a partir da âncora da praça e da direção fx/fz
        double[] praca = AmCliente.ancora("praca");
        Vec3 pw = AmCliente.mundo(praca[0], praca[1], praca[2]);
        double fx = AmCliente.fx(), fz = AmCliente.fz();
        // Show frame, rotated about y by the plaza direction (fx, fz).
        Matrix3f q = new Matrix3f(
                (float) -fz, 0, (float) fx,
                0, 1, 0,
                (float) -fx, 0, (float) -fz);

        /// a frente da aurora avança com dom
        double frente = -660.0 + 1320.0 * dom;
        // The curtain front is frente = −660 + 1320·dom: −660 (level with Norte) at dom 0, 0 at
        // 0.5, 660 at 1 and 726 at the 1.05 cap.
        ShaderInstance c = AmArenaGl.CORTINA;
        AmArenaGl.u(c, "Frente", (float) frente);
        AmArenaGl.u(c, "Norte", -660f);
        // Time wraps every 3600 so the float value keeps its precision.
        AmArenaGl.u(c, "Tempo", (float) (tau % 3600.0));
        AmArenaGl.u(c, "Base", 150f);
        AmArenaGl.u(c, "Altura", 230f);
        // The centre is the plaza position minus the camera, matching the camera-relative view
        // matrix.
        AmArenaGl.u(c, "Centro", (float) (pw.f_82479_ - cam.f_82479_),
                (float) (pw.f_82480_ - cam.f_82480_), (float) (pw.f_82481_ - cam.f_82481_));
        AmArenaGl.u(c, "K", (float) fo);
        AmArenaGl.u(c, "Surto", (float) surto);
        c.m_173356_("Quadro").m_200759_(q);

        ShaderInstance d = AmArenaGl.DOMO;
        double[] cs = AmCliente.show(cam.f_82479_, cam.f_82480_, cam.f_82481_);
        Matrix3f para = new Matrix3f(q).invert();
        // The dome front is shifted by the plaza's show-space z.
        AmArenaGl.u(d, "Frente", (float) (-praca[2] + frente));
        // Dome strength ramps in through ss as dom goes from 0 to 1/6, so the dome reaches full
        // strength early in the advance.
        AmArenaGl.u(d, "K", (float) (fo * AmMundo.ss(0, 1, dom * 6.0)));
        AmArenaGl.u(d, "CamY", (float) cs[1]);
        AmArenaGl.u(d, "CamZ", (float) -cs[2]);
        AmArenaGl.u(d, "Surto", (float) surto);
        d.m_173356_("ParaTres").m_200759_(para);

        // HDR is used only when the flag is set and AmCorridaHdr.abrir succeeds. fechar runs in
        // the finally block only in that case.
        boolean hdr = HDR && AmCorridaHdr.abrir();
        AmArenaGl.u(c, "Hdr", hdr ? 1f : 0f);
        AmArenaGl.u(d, "Hdr", hdr ? 1f : 0f);
        try {
            // Both meshes draw without culling, depth test or depth writes, using ONE,ONE additive
            // blending. That state is reset after the try block.
            RenderSystem.disableCull();
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.setShader(() -> c);
            ChampionsBlend.prime(() -> c);
            RenderSystem.enableBlend();
            RenderSystem.blendFunc(1, 1);
            folhas.m_85921_();
            folhas.m_253207_(vista, proj, c);
            VertexBuffer.m_85931_();

            RenderSystem.setShader(() -> d);
            ChampionsBlend.prime(() -> d);
            RenderSystem.enableBlend();
            RenderSystem.blendFunc(1, 1);
            domo.m_85921_();
            domo.m_253207_(vista, proj, d);
            VertexBuffer.m_85931_();
        } finally {
            if (hdr) AmCorridaHdr.fechar(1.45);
        }
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
    }
}
