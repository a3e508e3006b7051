package com.dragonminez.champions.cosmos.fasttravel.client;

import com.dragonminez.champions.cosmos.fasttravel.FastTravelTimeline;
import com.dragonminez.champions.galactic.cinematic.client.GalacticDraw;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Renderizador novo do portal da viagem rápida. Nesta versão ele assume só o aro: dois anéis
 * (brilho largo e núcleo fino) que acompanham a forma do portal e giram com o tempo, no lugar do
 * aro, dos arcos e das partículas antigos. O disco e o túnel seguem com o desenho antigo
 * ({@link #disco} e {@link #tubo} devolvem false).
 */
final class FastTravelTunelV2 {

    /** O aro novo: sempre ligado. */
    private static final boolean LIGADO = true;

    /** Pontos de cada anel. */
    static final int SEG = 64;

    private static final GalacticDraw.Fitas ARO = new GalacticDraw.Fitas();

    private FastTravelTunelV2() {}

    /** O aro novo substitui o antigo. */
    static boolean aroNovo() {
        return LIGADO;
    }

    /** O disco fica com o desenho antigo. */
    static boolean disco(FastTravelPortal.Portal p, Vec3 cam, Matrix4f mat) {
        return false;
    }

    /** O túnel fica com o desenho antigo. */
    static boolean tubo(Minecraft mc, FastTravelClient.Sessao s, Vec3 cam, Matrix4f mat, float pt) {
        return false;
    }

    /** Os aros de todos os portais, num lote aditivo. */
    static void aros(List<FastTravelPortal.Portal> portais, Vec3 cam, Matrix4f mat) {
        if (!LIGADO || portais == null || portais.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        int alt = mc.getWindow().getHeight();
        double porPx = 2.0 * Math.tan(Math.toRadians(mc.options.fov().get() / 2.0)) / Math.max(1, alt);
        ARO.comecar(mat, new double[]{0, 0, 0}, porPx);
        for (FastTravelPortal.Portal p : portais) aro(p, cam);
        ARO.desenhar(true);
    }

    private static void aro(FastTravelPortal.Portal p, Vec3 cam) {
        double[] dim = FastTravelPortal.forma(p);
        // Too small or too faint to show.
        if (dim[0] < 0.03 || dim[1] < 0.03 || dim[2] < 0.02) return;
        Vec3 n = p.z().normalize();
        Vec3 ref = Math.abs(n.y) > 0.92 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 lado = ref.cross(n).normalize();
        Vec3 cima = n.cross(lado).normalize();
        // The ring turns slowly with tau; each portal starts at its own angle.
        double giro = p.tau() * 0.8 + (p.semente() & 1023) / 1023.0 * Math.PI * 2;
        double[][] pts = new double[SEG][];
        for (int i = 0; i < SEG; i++) {
            double a = giro + 2 * Math.PI * i / SEG;
            Vec3 q = p.c().add(lado.scale(Math.cos(a) * dim[0] * 1.04)).add(cima.scale(Math.sin(a) * dim[1] * 1.04));
            // Pulled a little toward the camera, so the opaque disc does not hide the ring.
            double dx = q.x - cam.x, dy = q.y - cam.y, dz = q.z - cam.z;
            double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
            double k = len < 1.0e-6 ? 1 : Math.max(0, 1 - 0.12 / len);
            pts[i] = new double[]{dx * k, dy * k, dz * k};
        }
        int cor = p.aura();
        float r = (cor >> 16 & 255) / 255f, g = (cor >> 8 & 255) / 255f, b = (cor & 255) / 255f;
        // The flash of the portal (dim[3]) widens and brightens the glow; a punch at the close adds
        // a last flare.
        double flash = Math.min(1.0, dim[3] + FastTravelTimeline.soco(p.tau(), 1.86, 0.03, 0.20));
        double largura = p.raio() * (0.10 + 0.10 * flash);
        double alfa = Math.min(1.0, dim[2]) * (0.55 + 0.45 * flash);
        ARO.fita(pts, i -> largura, i -> alfa, r, g, b, true, false);
        ARO.fita(pts, i -> largura * 0.25, i -> Math.min(1.0, alfa * 1.4),
                Math.min(1f, r * 0.4f + 0.6f), Math.min(1f, g * 0.4f + 0.6f), Math.min(1f, b * 0.4f + 0.6f), true, true);
    }
}
