package com.dragonminez.champions.desafios.visual.fx;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * As partículas próprias do modo visão, sem o motor de partículas do jogo: cada uma tem um dono
 * (um int de quem a soltou), um tipo (0 faísca esticada na velocidade, 1 brilho, 2 poeira no véu),
 * vida em ticks, tamanho, cor ARGB, gravidade e arrasto por tick. Cada dono tem um teto de
 * partículas vivas; passado o teto, a mais velha do dono sai. {@link DsMundoFx} avança e desenha.
 */
public final class DsParticulas {

    private DsParticulas() {}

    /** Teto geral, somando todos os donos. */
    static final int TETO_TOTAL = 2048;

    private static final RandomSource ALEATORIO = RandomSource.m_216327_();

    private static final class Particula {
        final int dono;
        final byte tipo;
        double x, y, z;
        double vx, vy, vz;
        final float vida;
        final float tamanho;
        final int argb;
        final float gravidade;
        final float arrasto;
        float idade;
        double px, py, pz;

        Particula(int dono, byte tipo, Vec3 p, Vec3 v, float vida, float tamanho, int argb,
                  float gravidade, float arrasto) {
            this.dono = dono;
            this.tipo = tipo;
            this.x = this.px = p.f_82479_;
            this.y = this.py = p.f_82480_;
            this.z = this.pz = p.f_82481_;
            this.vx = v.f_82479_;
            this.vy = v.f_82480_;
            this.vz = v.f_82481_;
            this.vida = Math.max(1f, vida);
            this.tamanho = tamanho;
            this.argb = argb;
            this.gravidade = gravidade;
            this.arrasto = Math.max(0f, Math.min(1f, arrasto));
        }
    }

    private static final List<Particula> VIVAS = new ArrayList<>();
    private static final Map<Integer, Integer> POR_DONO = new HashMap<>();

    /** O gerador compartilhado pelos efeitos do modo visão. */
    public static RandomSource aleatorio() {
        return ALEATORIO;
    }

    /**
     * Solta uma partícula do {@code dono}. Com {@code teto} partículas vivas do dono (ou o teto
     * geral cheio), a mais velha do dono sai antes.
     */
    public static synchronized void soltar(int dono, int teto, byte tipo, Vec3 pos, Vec3 vel, float vida,
                                           float tamanho, int argb, float gravidade, float arrasto) {
        if (pos == null || teto <= 0) return;
        if (vel == null) vel = Vec3.f_82478_;
        int doDono = POR_DONO.getOrDefault(dono, 0);
        if (doDono >= teto) {
            removerMaisVelha(dono);
        } else if (VIVAS.size() >= TETO_TOTAL) {
            return;
        }
        VIVAS.add(new Particula(dono, tipo, pos, vel, vida, tamanho, argb, gravidade, arrasto));
        POR_DONO.merge(dono, 1, Integer::sum);
    }

    private static void removerMaisVelha(int dono) {
        // VIVAS is in spawn order, so the first one of the owner is its oldest.
        for (Iterator<Particula> it = VIVAS.iterator(); it.hasNext(); ) {
            Particula p = it.next();
            if (p.dono == dono) {
                it.remove();
                baixar(dono);
                return;
            }
        }
    }

    private static void baixar(int dono) {
        POR_DONO.computeIfPresent(dono, (k, n) -> n <= 1 ? null : n - 1);
    }

    /** Some com todas as partículas do dono. */
    public static synchronized void limparDono(int dono) {
        VIVAS.removeIf(p -> p.dono == dono);
        POR_DONO.remove(dono);
    }

    /** Some com todas. */
    public static synchronized void limpar() {
        VIVAS.clear();
        POR_DONO.clear();
    }

    public static synchronized int vivas() {
        return VIVAS.size();
    }

    /** Puxa as partículas do dono para {@code centro}: soma {@code forca} × a distância à velocidade. */
    public static synchronized void atrair(int dono, Vec3 centro, double forca) {
        for (Particula p : VIVAS) {
            if (p.dono != dono) continue;
            p.vx += (centro.f_82479_ - p.x) * forca;
            p.vy += (centro.f_82480_ - p.y) * forca;
            p.vz += (centro.f_82481_ - p.z) * forca;
        }
    }

    /** Um tick: anda, cai pela gravidade, freia pelo arrasto e envelhece. */
    public static synchronized void tick() {
        for (Iterator<Particula> it = VIVAS.iterator(); it.hasNext(); ) {
            Particula p = it.next();
            p.px = p.x;
            p.py = p.y;
            p.pz = p.z;
            p.x += p.vx;
            p.y += p.vy;
            p.z += p.vz;
            p.vy -= p.gravidade;
            float f = 1f - p.arrasto;
            p.vx *= f;
            p.vy *= f;
            p.vz *= f;
            p.idade += 1f;
            if (p.idade >= p.vida) {
                it.remove();
                baixar(p.dono);
            }
        }
    }

    /** Desenha as vivas entre o tick anterior e o atual ({@code parcial} 0..1). */
    public static synchronized void desenhar(PoseStack ps, Camera cam, float parcial) {
        if (VIVAS.isEmpty()) return;
        DsDesenho.Pincel luz = new DsDesenho.Pincel(ps, cam, DsDesenho.luz());
        DsDesenho.Pincel veu = new DsDesenho.Pincel(ps, cam, DsDesenho.veu());
        for (Particula p : VIVAS) {
            float u = Math.min(1f, (p.idade + parcial) / p.vida);
            // Fades in over the first 10% of life and out over the last 40%.
            float a = Math.min(1f, u / 0.1f) * Math.min(1f, (1f - u) / 0.4f);
            int alfa = Math.round(((p.argb >>> 24) & 0xFF) * a);
            int cor = (alfa << 24) | (p.argb & 0xFFFFFF);
            Vec3 c = new Vec3(p.px + (p.x - p.px) * parcial, p.py + (p.y - p.py) * parcial,
                    p.pz + (p.z - p.pz) * parcial);
            switch (p.tipo) {
                case 0 -> {
                    Vec3 v = new Vec3(p.vx, p.vy, p.vz);
                    double comp = Math.max(p.tamanho, v.m_82553_() * 2.5);
                    if (v.m_82556_() < 1.0e-8) v = new Vec3(0, 1, 0);
                    luz.faisca(c, v.m_82541_(), comp, p.tamanho * 0.25, cor);
                }
                case 1 -> luz.brilho(c, p.tamanho, cor);
                default -> veu.brilho(c, p.tamanho, cor);
            }
        }
    }
}
