/*
 * Points the client camera at a boss fall scene and draws its location title. Each client tick
 * checks for an unskipped audited scene ending in "_queda" with a staged event that has a fall
 * session and a stage, and checks that the camera option is on. When all hold, it claims
 * FightCamera with plano as the per-frame callback; when any check fails, it releases the claim.
 * plano writes the shared PLANO, whose cut and roll rolo reads afterwards.
 */
package com.dragonminez.champions.bosses.cliente.fx.mundo;

import com.dragonminez.champions.bosses.comum.BossFxVisao;
import com.dragonminez.champions.bossfight.client.BossCena;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;
import com.dragonminez.common.config.ConfigManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class CenaCliente {

    private CenaCliente() {}

    private static final Object DONO = new Object();
    private static final int PRIORIDADE = 59;

    /**
     * True while this class holds the camera, so direct runs once per claim rather than every
     * tick, and release runs only when something was claimed.
     */
    private static boolean dirigindo;
    private static final PlanosQueda.Plano PLANO = new PlanosQueda.Plano();
    private static final double[] PE = new double[3];

    /**
     * A config read that throws counts as enabled.
     */
    private static boolean cameraLigada() {
        try {
            return ConfigManager.getUserConfig().getTransformationCameraEnabled();
        } catch (RuntimeException e) {
            return true;
        }
    }

    /**
     * Returns the first event with both a fall session and a stage; outside an unskipped "_queda"
     * scene it returns null, which callers read as nothing to do.
     */
    private static MundoFxCena.Evento eventoNaQueda() {
        String id = BossCena.auditCena();
        if (id == null || !id.endsWith("_queda") || BossCena.auditPulada()) return null;
        for (MundoFxCena.Evento e : MundoFxCliente.CENA.eventos()) {
            if (e.queda != null && e.palco != null) return e;
        }
        return null;
    }

    @SubscribeEvent
    public static void tique(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        if (MundoFxCliente.CENA.vazia()) { soltar(); return; }

        // An error in these checks leaves quer false, so the camera is released below.
        boolean quer = false;
        try {
            replayTardio();
            quer = eventoNaQueda() != null && cameraLigada();
        } catch (RuntimeException | LinkageError ignored) {
        }

        if (quer && !dirigindo) {
            dirigindo = true;
            FightCamera.direct(DONO, PRIORIDADE, CenaCliente::plano);
        } else if (!quer) {
            soltar();
        }
    }

    /**
     * Runs only within 2 s of scene start (audit ticks divided by 20). The first staged event with
     * a crater and either no fall session or one past 20 s gets a rebuilt "queda" view, with its
     * start backdated by the elapsed time so it plays in step. An event whose fall is still under
     * 20 s ends the search without a replay.
     */
    private static void replayTardio() {
        String id = BossCena.auditCena();
        if (id == null || !id.endsWith("_queda") || BossCena.auditPulada()) return;
        double decorrido = BossCena.auditTempo() / 20.0;
        if (decorrido > 2.0) return;

        long agora = MundoFxCliente.agoraMs();
        for (MundoFxCena.Evento e : MundoFxCliente.CENA.eventos()) {
            if (e.palco == null || e.cratera == null) continue;
            if (e.queda != null && e.queda.t(agora) < 20.0) return;
            BossFxVisao v = new BossFxVisao();
            v.eventoId = e.id;
            v.fx = "queda";
            v.dim = e.dim;
            v.x = e.palco.I[0];
            v.y = e.palco.I[1];
            v.z = e.palco.I[2];
            v.raio = e.raioZona;
            v.inicioMs = agora - (long) (decorrido * 1000.0);
            v.duracaoMs = 40_000;
            MundoFxCliente.CENA.receber(v, e.cratera.extra);
            SonsFx.novaQueda(e.id);
            return;
        }
    }

    private static void soltar() {
        if (dirigindo) {
            dirigindo = false;
            FightCamera.release(DONO);
        }
    }

    private static FightCamera.Plan plano(float agora, float parcial) {
        MundoFxCena.Evento e = eventoNaQueda();
        Minecraft mc = Minecraft.m_91087_();
        if (e == null || mc.f_91074_ == null) return null;
        MundoFxCena.Sessao s = e.queda;
        double t = s.t(MundoFxCliente.agoraMs());
        double imp = s.num("imp", 2250.0) / 1000.0;
        double crat = s.num("crat", 5050.0) / 1000.0;

        // PE is reused every frame for the player position at the partial tick; PlanosQueda.plano
        // fills PLANO, and when it returns false no plan is produced.
        Vec3 p = mc.f_91074_.m_20318_(parcial);
        PE[0] = p.f_82479_; PE[1] = p.f_82480_; PE[2] = p.f_82481_;
        if (!PlanosQueda.plano(t, imp, crat, PE, e.palco.I, e.palco.curva,
                MundoFxCliente.TERRENO, PLANO)) return null;

        // The plan carries its FOV as a factor of the client's FOV option, or of 70 if that read
        // throws; a wanted 35 against 70 gives 0.5.
        float base = 70.0F;
        try {
            base = mc.f_91066_.m_231837_().m_231551_().intValue();
        } catch (RuntimeException ignored) {
        }
        float fator = (float) (PLANO.fov / base);
        return new FightCamera.Plan(
                new Vec3(PLANO.olho[0], PLANO.olho[1], PLANO.olho[2]),
                new Vec3(PLANO.foco[0], PLANO.foco[1], PLANO.foco[2]),
                fator, 7000 + PLANO.corte, 1.0F,
                (float) (PLANO.tremor * 0.4) * FightCamera.cameraScale());
    }

    /**
     * Adds to the roll left by earlier handlers. In a fall before crater time, it uses the last
     * plan's roll only if that plan had a cut, and roloCratera after crater time. "_golpe" scenes
     * use roloGolpe over seconds since scene start, and any other id adds nothing.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void rolo(ViewportEvent.ComputeCameraAngles e) {
        if (MundoFxCliente.CENA.vazia()) return;
        try {
            String id = BossCena.auditCena();
            if (id == null || id.isEmpty() || BossCena.auditPulada() || !cameraLigada()) return;
            double r = 0;
            if (id.endsWith("_queda")) {
                MundoFxCena.Evento ev = eventoNaQueda();
                if (ev == null) return;
                double t = ev.queda.t(MundoFxCliente.agoraMs());
                double crat = ev.queda.num("crat", 5050.0) / 1000.0;
                r = (t < crat)
                        ? (PLANO.corte > 0 ? PLANO.rolo : 0)
                        : PlanosQueda.roloCratera(t, crat, 10);
            } else if (id.endsWith("_golpe")) {
                r = PlanosQueda.roloGolpe(BossCena.auditTempo() / 20.0);
            } else {
                return;
            }
            e.setRoll(e.getRoll() + (float) (r * FightCamera.rollScale() * FightCamera.weight()));
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    @SubscribeEvent
    public static void titulo(RenderGuiEvent.Post e) {
        if (MundoFxCliente.CENA.vazia()) return;
        try {
            MundoFxCena.Evento ev = eventoNaQueda();
            if (ev == null) return;
            MundoFxCena.Sessao s = ev.queda;
            double t = s.t(MundoFxCliente.agoraMs());
            // Alpha is an ss ramp over 6.75–6.89 s times one minus an ss ramp over 9.55–9.85 s of
            // the fall; at 0.003 or less nothing is drawn.
            double tit = 6.75;
            double fim = 10.0;
            double al = FxMat.ss(tit, tit + 0.14, t) * (1.0 - FxMat.ss(fim - 0.45, fim - 0.15, t));
            if (al <= 0.003) return;

            String nome = s.txt("nomeKey", "");
            String lugar = s.txt("lugarKey", "");
            if (nome.isEmpty()) return;

            GuiGraphics g = e.getGuiGraphics();
            int w = g.m_280182_(), h = g.m_280206_();
            // The anchor scales with the GUI size; a 960×540 GUI puts it at (666, 214).
            float x = w * 666.0F / 960.0F;
            float y = h * 214.0F / 540.0F;

            float bate = (float) FxMat.soco(t, tit, 0.020, 0.40);

            Component txt = Component.m_237115_(nome);
            Font font = Minecraft.m_91087_().f_91062_;
            // Fits the title into 56% of the width, capped at 5, then floored and kept at least
            // 1.5: width 480 with text 60 wide gives 4.48, drawn at 4. Math.max(1, …) avoids
            // dividing by a zero text width.
            float esc = Math.min(5.0F, w * 0.56F / Math.max(1, font.m_92852_(txt)));
            esc = Math.max(1.5F, (float) Math.floor(esc));

            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(x, y - bate * 3.0F, 0.0F);
            ChampionsTitleText.titleCentered(g, txt, 0.0F, -4.0F * esc, 0xFFD2B8, (float) al, esc, 0xFF7A4D);
            g.m_280168_().m_85849_();

            if (!lugar.isEmpty()) {
                Component sub = FightScreen.text(
                        s.txt("planeta", "").endsWith("namek")
                                ? "bosses.queda.sub.namek" : "bosses.queda.sub.terra",
                        Component.m_237115_(lugar));
                FightScreen.label(g, sub, x, y + 5.5F * esc + 8.0F, 1.0F,
                        0xF4E3C8, -1, (float) al * 0.92F);
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
    }
}
