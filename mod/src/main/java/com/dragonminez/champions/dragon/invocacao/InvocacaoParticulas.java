/*
 * Runs a fixed-capacity particle system for the summoning effect: emission, per-type motion and
 * death in `passo`, then drawing as camera-facing quads in `desenhar`. Every particle lives in one
 * slot shared across parallel arrays, with indices 0 to `vivas`-1 always live and packed, and
 * positions stored relative to the summoning centre. `passo` reads the effect state each tick to
 * pick emission rates, integrates velocities, and swaps dead slots out. `desenhar` makes two
 * passes over the same arrays: dust and smoke with alpha blending, everything else additively.
 * Both rely on the body link positions and validity flags in `InvocacaoCorpo`.
 */
package com.dragonminez.champions.dragon.invocacao;

import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.colheita.cliente.AmPalcoGl;
import com.dragonminez.champions.dragon.ShenlongRenderer;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Arrays;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class InvocacaoParticulas {
    private InvocacaoParticulas(){}

    // ===== tipos =====
    static final int POEIRA = 0;   // poeira do chão (alfa)
    static final int FAISCA = 1;
    static final int BOKEH = 2;    // orbes perto da lente e acima do centro
    static final int BRASA = 3;
    static final int FLOCO = 4;    // sai radial em volta dos elos do corpo
    static final int ESCORRE = 5;  // desce pelos elos do corpo até o chão na despedida
    static final int FUMACA = 6;
    static final int LASCA = 7;
    static final int PONTO = 8;    // pontos dourados perto da câmera e do corpo
    static final int TIPOS = 9;

    /**
     * Per-type live caps, indexed by the type constants above, so the order must match them;
     * `nova` multiplies each by `reducao`, so reduced mode allows a quarter (420 becomes 105). The
     * caps add up to 2200.
     */
    static final int[] TETO = {420, 360, 90, 260, 220, 260, 110, 60, 420};
    /**
     * Shared capacity of every parallel array below.
     */
    private static final int MAX = 2700;

    // estado em arrays paralelos
    private static final float[] PX = new float[MAX], PY = new float[MAX], PZ = new float[MAX];
    /**
     * Slot i across all these arrays is one particle; `nova` writes every field and the death loop
     * copies every field, so a new array must be added in both places.
     */
    private static final float[] VX = new float[MAX], VY = new float[MAX], VZ = new float[MAX];
    private static final float[] IDADE = new float[MAX], VIDA = new float[MAX], TAM = new float[MAX];
    private static final float[] GIRO = new float[MAX], SEMENTE = new float[MAX];
    private static final int[] TIPO = new int[MAX];
    private static final int[] CONTA = new int[TIPOS];
    /**
     * Number of live slots; the live ones are always the contiguous prefix 0 to `vivas`-1.
     */
    private static int vivas;

    /**
     * Xorshift state; it must never become zero, or `rnd` would return zero forever.
     */
    private static long sorteio = 0x9E3779B97F4A7C15L;

    /**
     * Quad count from the last `desenhar` call, reset at its start.
     */
    static int desenhadas;

    // fator de redução: escala as taxas de emissão e os tetos por tipo
    private static float reducao = 1f;

    // xorshift: valor em [0, 1)
    private static float rnd(){
        // Shifts 13, 7 and 17 advance the 64-bit state in one step.
        sorteio ^= sorteio << 13; sorteio ^= sorteio >>> 7; sorteio ^= sorteio << 17;
        // Keeps the top 24 bits and divides by 2^24, so the result lies in [0, 1) and never
        // reaches 1.
        return (sorteio >>> 40) / (float)(1 << 24);
    }

    /**
     * Drops every particle at once by zeroing the live count and the per-type counts; the array
     * contents are left stale but unreachable.
     */
    static void limpar(){
        vivas = 0;
        Arrays.fill(CONTA, 0);
    }

    static int vivas(){ return vivas; }
    static int conta(int t){ return CONTA[t]; }

    // ===== emissão =====
    private static int nova(int tipo, float x, float y, float z, float vx, float vy, float vz,
                            float vida, float tam){
        // Refuses the spawn and returns -1 when the pool or the type's scaled cap is full. Callers
        // that need the slot afterwards must check for -1.
        if(vivas >= MAX || CONTA[tipo] >= TETO[tipo] * reducao) return -1;
        // Appends at the end of the live prefix, so a particle spawned during the physics loop is
        // still visited in that same loop.
        int i = vivas++;
        PX[i] = x; PY[i] = y; PZ[i] = z;
        VX[i] = vx; VY[i] = vy; VZ[i] = vz;
        IDADE[i] = 0; VIDA[i] = vida; TAM[i] = tam;
        GIRO[i] = rnd() * 6.283f; SEMENTE[i] = rnd(); TIPO[i] = tipo;
        CONTA[tipo]++;
        return i;
    }

    /**
     * Spawns one ember that flies along a normal, after rotating the normal by `inv`, at 1.5 to 4
     * units/s with random sideways spread and an upward bias.
     */
    static void brasa(float x, float y, float z, float nx, float ny, float nz,
                      Matrix3f inv, int q){
        // A copy, so the caller's normal components are not changed by the transform.
        Vector3f n = new Vector3f(nx, ny, nz);
        inv.transform(n);
        float v = 1.5f + 2.5f * rnd();
        nova(BRASA, x, y, z,
                n.x * v + (rnd() - .5f) * 1.6f, n.y * v + rnd() * 1.2f, n.z * v + (rnd() - .5f) * 1.6f,
                1.2f + 1.4f * rnd(), .18f + .22f * rnd());
    }

    /**
     * Spawns one chip 0.3 units out along the normal, thrown at 3.2 to 5.8 units/s plus extra
     * lift, and bigger when `cabeca` is set.
     */
    static void lasca(float x, float y, float z, float nx, float ny, float nz, boolean cabeca){
        float v = 3.2f + 2.6f * rnd();
        int i = nova(LASCA, x + nx * .3f, y + ny * .3f, z + nz * .3f,
                nx * v + (rnd() - .5f) * 1.8f, ny * v + 1.4f + rnd() * 1.2f, nz * v + (rnd() - .5f) * 1.8f,
                .5f + .18f * rnd(), (cabeca ? 2.4f : 1.7f) + 1.1f * rnd());
        // The follow-up embers are skipped when the chip itself was refused, so a full chip cap
        // also stops its embers.
        if(i < 0) return;
        // Five embers for the head and three otherwise, each at 60% of the chip's speed; each one
        // can still be refused by the ember cap.
        for(int k = 0; k < (cabeca ? 5 : 3); k++)
            nova(BRASA, x, y, z,
                    nx * v * .6f + (rnd() - .5f) * 2.4f, ny * v * .6f + rnd() * 2f,
                    nz * v * .6f + (rnd() - .5f) * 2.4f, .7f + .6f * rnd(), .14f + .12f * rnd());
    }

    // ===== tick =====
    static void passo(float dt, InvocacaoV2.Estado e, boolean reduzido, Vec3 cam, Vec3 centro){
        // Set before the dt check so that a zero-length step still updates the reduction used by
        // `nova` and `rate`.
        reducao = reduzido ? .25f : 1f;
        // With a zero or negative step, nothing spawns, moves or dies.
        if(dt <= 0) return;
        dt = Math.min(dt, .1f);    // limita o passo: evita rajada de partículas após pausas
        float t = e.t();

        // poeira girando pelo chão; a componente radial puxa para dentro ao condensar
        float nPoeira = 95f * e.poeira();
        // The sqrt on the random radius spreads dust more evenly over the ring area instead of
        // crowding it near the 3.5 inner edge.
        for(int i = 0, n = Math.round(rate(nPoeira, dt)); i < n; i++){
            float ang = rnd() * 6.283f, dist = 3.5f + 26f * (float)Math.sqrt(rnd());
            float g = 2.2f + 3.5f * e.poeira();
            // Radial speed: inward while condensing (condensa .5 gives -1.5), a strong outward
            // burst of 9 between t 8.231 and 9.631, and a slight outward drift of .8 otherwise.
            float raio = e.condensa() > .05f ? -3.0f * e.condensa() : (t > 8.231f && t < 9.631f) ? 9f : .8f;
            float cx = (float)Math.cos(ang), cz = (float)Math.sin(ang);
            // The velocity sums a tangential term (-cz, cx)·g, which swirls around the centre, and
            // a radial term (cx, cz)·raio.
            nova(POEIRA, cx * dist, .1f + rnd() * .5f, cz * dist,
                    -cz * g + cx * raio, .15f + rnd() * .35f, cx * g + cz * raio,
                    2f + 2f * rnd(), .7f + 1.3f * rnd());
        }

        // faíscas subindo numa coluna em volta do centro
        if(t > 8.231f){
            // Before t 20.863 the rate is 52 per second, then 40, scaled between 40% and 100% by
            // `escuro`; at escuro 0 that gives 20.8 per second.
            float nB = (t < 20.863f ? 52f : 40f) * (.4f + .6f * e.escuro());
            for(int i = 0, n = Math.round(rate(nB, dt)); i < n; i++){
                float ang = rnd() * 6.283f, r = 1f + 14f * rnd(), y = rnd() * 60f;
                nova(FAISCA, (float)Math.cos(ang) * r, y, (float)Math.sin(ang) * r,
                        (rnd() - .5f) * .6f, .6f + rnd() * 1.6f, (rnd() - .5f) * .6f,
                        2.5f + 2.5f * rnd(), .08f + .12f * rnd());
            }
        }

        // poeira dourada: em volta de um elo do corpo ou em volta da câmera
        float bokeh = Math.max(e.corpoLuz() * (e.adeus() ? .3f : 1f), .6f * e.bokeh())
                * (t < 42.547f ? 1f : .4f);
        if(bokeh > .02f && t > 20.863f){
            // Gold points are emitted at (150 + 110·calor)·bokeh per second, so at calor 1 and
            // bokeh .5 that is 130 per second.
            float nP = (150f + 110f * e.calor()) * bokeh;
            for(int i = 0, n = Math.round(rate(nP, dt)); i < n; i++){
                float px, py, pz;
                int b = (int)(rnd() * ShenlongRenderer.LINKS);
                // Only about 40% of picks aim at a link, and only when that link is valid; every
                // other pick falls back to the camera neighbourhood.
                boolean naLinha = !(rnd() < .6f) && InvocacaoCorpo.ELO_OK[b];
                if(naLinha){
                    float[] m = InvocacaoCorpo.ELO[b];
                    px = m[0] + (rnd() - .5f) * 16f; py = m[1] + (rnd() - .5f) * 12f; pz = m[2] + (rnd() - .5f) * 16f;
                } else {
                    // em volta da câmera, relativo ao centro
                    px = (float)(cam.f_82479_ - centro.f_82479_) + (rnd() - .5f) * 30f;
                    // Camera minus centre puts the spawn point in the same centre-relative space
                    // as every stored position.
                    py = (float)(cam.f_82480_ - centro.f_82480_) + (rnd() - .5f) * 18f;
                    pz = (float)(cam.f_82481_ - centro.f_82481_) + (rnd() - .5f) * 30f;
                }
                nova(PONTO, px, py, pz, (rnd() - .5f) * .35f, .08f + rnd() * .25f, (rnd() - .5f) * .35f,
                        2.5f + 2f * rnd(), .07f + .1f * rnd());
            }
        }

        // faíscas sugadas para o centro enquanto o poder condensa
        if(e.condensa() > .02f){
            // Condensing sparks spawn 6 to 16 units out and are pulled straight back toward the
            // axis.
            for(int i = 0, n = Math.round(rate(80f * e.condensa(), dt)); i < n; i++){
                float ang = rnd() * 6.283f, raio = 6f + 10f * rnd(), y = .3f + rnd() * 5f;
                // The speed is radius/1.2, so the spark would reach the axis in 1.2 s; its 1.15 s
                // life ends it just short of that point. For radius 10, it travels about 9.58
                // units and dies about .42 units from the axis.
                float vx = -(float)Math.cos(ang) * raio / 1.2f, vz = -(float)Math.sin(ang) * raio / 1.2f;
                // The vertical speed (1.2 - y)/1.2 brings every spark to a height of 1.2 on the
                // same 1.2 s schedule.
                nova(FAISCA, (float)Math.cos(ang) * raio, y, (float)Math.sin(ang) * raio,
                        vx, (1.2f - y) / 1.2f, vz, 1.15f, .1f + .1f * rnd());
            }
        }

        // bokeh: orbes perto da lente ou em volta do elo final do corpo
        if(e.bokeh() > .02f){
            float nBk = 12f * e.bokeh();
            float cx = 0, cy = 40f, cz = 0;
            // Index LINKS is the final link; when it is invalid, the orbs gather around the
            // fallback point (0, 40, 0).
            if(InvocacaoCorpo.ELO_OK[ShenlongRenderer.LINKS]){ float[] h = InvocacaoCorpo.ELO[ShenlongRenderer.LINKS]; cx = h[0]; cy = h[1]; cz = h[2]; }
            for(int i = 0, n = Math.round(rate(nBk, dt)); i < n; i++){
                // ~45%: perto da câmera
                float px, py, pz;
                if(rnd() < .45f){
                    px = (float)(cam.f_82479_ - centro.f_82479_) + (rnd() - .5f) * 14f;
                    py = (float)(cam.f_82480_ - centro.f_82480_) + (rnd() - .5f) * 9f;
                    pz = (float)(cam.f_82481_ - centro.f_82481_) + (rnd() - .5f) * 14f;
                } else {
                    px = cx + (rnd() - .5f) * 30f; py = cy + (rnd() - .5f) * 22f; pz = cz + (rnd() - .5f) * 30f;
                }
                nova(BOKEH, px, py, pz, (rnd() - .5f) * .4f, .15f + rnd() * .3f, (rnd() - .5f) * .4f,
                        2.4f + 2f * rnd(), 1.2f + 2.8f * rnd());
            }
        }

        // flocos de luz saindo radialmente dos elos do corpo
        if(!e.adeus() && t > 23.689f && t < 33.0f){
            // Skipped picks below still use up the emission budget, so invalid links lower the
            // real flake rate.
            float quer = 42f * e.corpoLuz();
            for(int i = 0, n = Math.round(rate(quer, dt)); i < n; i++){
                int b = (int)(rnd() * ShenlongRenderer.LINKS);
                if(!InvocacaoCorpo.ELO_OK[b]) continue;
                float[] m = InvocacaoCorpo.ELO[b];
                // The shell radius grows with the link index, from .4 at link 0 to nearly 2.6 at
                // the last link.
                float r = .4f + 2.2f * b / ShenlongRenderer.LINKS, dx = rnd() - .5f, dy = rnd() - .5f, dz = rnd() - .5f;
                // The 1e-3 keeps the normalisation finite when all three random offsets are near
                // zero.
                float k = (float)Math.sqrt(dx * dx + dy * dy + dz * dz) + 1e-3f;
                nova(FLOCO, m[0] + dx / k * r, m[1] + dy / k * r, m[2] + dz / k * r,
                        dx / k * 1.6f, dy / k * 1.6f + .6f, dz / k * 1.6f,
                        .8f + .9f * rnd(), .14f + .18f * rnd());
            }
        }
        // na despedida, partículas escorrem pelo corpo até o chão
        if(e.adeus() && e.tAdeus() > .6f && e.tAdeus() < 3.2f){
            for(int i = 0, n = Math.round(rate(90f, dt)); i < n; i++){
                int b = (int)(rnd() * ShenlongRenderer.LINKS);
                if(!InvocacaoCorpo.ELO_OK[b]) continue;
                float[] m = InvocacaoCorpo.ELO[b];
                // These particles start at rest on their link; the physics step drives them from
                // then on.
                int id = nova(ESCORRE, m[0], m[1], m[2], 0, 0, 0, 1.3f + rnd(), .18f + .15f * rnd());
                // `GIRO` holds the source link index here instead of a spin angle; the physics
                // step counts it down, and the render ignores it for this type.
                if(id >= 0) GIRO[id] = b; // o elo de origem
            }
        }

        // ===== física =====
        for(int i = 0; i < vivas; i++){
            IDADE[i] += dt;
            switch(TIPO[i]){
                // Dust loses half its horizontal speed per second and gains a little lift.
                case POEIRA -> { VX[i] *= (1f - .5f * dt); VZ[i] *= (1f - .5f * dt); VY[i] += .08f * dt; }
                // Sparks wobble sideways with a sine and cosine, each phase-shifted by the
                // particle's seed, so they don't sway in step.
                case FAISCA -> { VX[i] += (float)Math.sin(IDADE[i] * 2.3f + SEMENTE[i] * 9f) * .6f * dt;
                    VZ[i] += (float)Math.cos(IDADE[i] * 2.1f + SEMENTE[i] * 7f) * .6f * dt; }
                case BRASA -> { VY[i] -= 5.5f * dt; VX[i] *= (1f - .8f * dt); VZ[i] *= (1f - .8f * dt);
                    // Around 30% of embers, those with a seed below .3, emit one smoke puff once
                    // they pass 70% of their life; setting the seed to 1 stops the puff from
                    // repeating.
                    if(IDADE[i] > VIDA[i] * .7f && TIPO[i] == BRASA && SEMENTE[i] < .3f){
                        nova(FUMACA, PX[i], PY[i], PZ[i], 0, .6f, 0, .9f, .5f); SEMENTE[i] = 1f; } }
                case FLOCO -> { VX[i] *= (1f - 1.2f * dt); VY[i] *= (1f - 1.2f * dt); VZ[i] *= (1f - 1.2f * dt); }
                // The link index drops by 52 per second (GIRO 30 reaches link 0 in about .58 s),
                // and the truncated value picks the link to chase.
                case ESCORRE -> { float k = Math.max(0, GIRO[i] - 52f * dt); GIRO[i] = k; int b = (int)k;
                    if(InvocacaoCorpo.ELO_OK[b]){ float[] m = InvocacaoCorpo.ELO[b];
                        // persegue o elo anterior até chegar ao primeiro
                        VX[i] = (m[0] - PX[i]) / dt * .5f; VY[i] = (m[1] - PY[i]) / dt * .5f; VZ[i] = (m[2] - PZ[i]) / dt * .5f; }
                    // Once at link 0, the velocity pulls toward the point (0, 1.2, 0) on the axis
                    // at a rate of 2 per second; this overrides the chase set just above.
                    if(b == 0){ VX[i] = -PX[i] * 2f; VY[i] = (1.2f - PY[i]) * 2f; VZ[i] = -PZ[i] * 2f; }
                }
                // Chips get heavy drag plus a small gravity term.
                case LASCA -> { VX[i] *= (1f - 2.2f * dt); VY[i] = VY[i] * (1f - 2.2f * dt) - 1.6f * dt;
                    VZ[i] *= (1f - 2.2f * dt); }
                default -> { }
            }
            // Explicit Euler step with dt capped at .1.
            PX[i] += VX[i] * dt; PY[i] += VY[i] * dt; PZ[i] += VZ[i] * dt;
        }

        // morte: a última viva ocupa o lugar da que morreu
        int j = 0;
        // After a swap, `j` stays where it is, so the particle moved into slot `j` is also tested
        // in this pass.
        while(j < vivas){
            if(IDADE[j] >= VIDA[j]){
                CONTA[TIPO[j]]--;
                // Copying the last slot over the dead one keeps the live prefix packed but does
                // not keep the order.
                int last = --vivas;
                PX[j]=PX[last]; PY[j]=PY[last]; PZ[j]=PZ[last]; VX[j]=VX[last]; VY[j]=VY[last]; VZ[j]=VZ[last];
                IDADE[j]=IDADE[last]; VIDA[j]=VIDA[last]; TAM[j]=TAM[last]; GIRO[j]=GIRO[last];
                SEMENTE[j]=SEMENTE[last]; TIPO[j]=TIPO[last];
            } else j++;
        }
    }

    /**
     * A single accumulator shared by every emitter in `passo`, so the fraction left over from one
     * call carries into the next call, even one for another emitter.
     */
    private static float acumulado;
    // quantas partículas emitir neste passo; a fração sobra para o próximo
    private static float rate(float porSeg, float dt){
        // Example: 95 per second at dt .016 with no reduction adds 1.52; one particle is emitted
        // and .52 is kept.
        acumulado += porSeg * dt * reducao;
        float k = (float)Math.floor(acumulado); acumulado -= k; return k;
    }

    // ===== render =====
    static void desenhar(Matrix4f vista, Vec3 cam, Vec3 centro, InvocacaoV2.Estado e){
        // Reset first, so an early return still reports zero quads.
        desenhadas = 0;
        if(vivas == 0) return;
        ShaderInstance s = InvocacaoShaders.SPRITE;
        // Without the sprite shader nothing is drawn and no GL state is touched.
        if(s == null) return;

        // The 3x3 part of the view matrix rotates camera-relative positions into view space, where
        // the camera looks down -z.
        Matrix3f inv = new Matrix3f(vista);
        Vector3f p = new Vector3f(), vv = new Vector3f();
        // posições relativas ao centro; o deslocamento leva para coordenadas de câmera
        float ox = (float)(centro.f_82479_ - cam.f_82479_), oy = (float)(centro.f_82480_ - cam.f_82480_),
              oz = (float)(centro.f_82481_ - cam.f_82481_);
        // Vertices are built directly in view space, so the model-view matrix is changed here; the
        // finally block reverts it.
        PoseStack mv = RenderSystem.getModelViewStack();
        mv.m_85836_(); mv.m_166856_(); RenderSystem.applyModelViewMatrix();
        try {
            RenderSystem.setShaderTexture(0, InvocacaoTexturas.atlas().id());
            RenderSystem.enableDepthTest();
            // Depth is tested but not written, so translucent sprites are hidden by world geometry
            // but not by each other.
            RenderSystem.depthMask(false);
            // Culling is disabled because the quad winding depends on spin and streak direction.
            RenderSystem.disableCull();

            // duas malhas no mesmo shader: poeira/fumaça por alfa, o resto por aditivo
            for(int pass = 0; pass < 2; pass++){
                // Pass 0 is the alpha pass and pass 1 the additive pass.
                boolean aditivo = pass == 1;
                BufferBuilder bb = Tesselator.m_85913_().m_85915_();
                bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
                int n = 0;
                for(int i = 0; i < vivas; i++){
                    int t = TIPO[i];
                    boolean escuroAM = (t == POEIRA || t == FUMACA);
                    // Dust and smoke go only to pass 0, and every other type only to pass 1.
                    if(escuroAM != (pass == 0)) continue;
                    // Life fraction, from 0 at birth up to about 1 at death; the colour, fade and
                    // size terms below use it.
                    float u = IDADE[i] / VIDA[i];

                    // cor e célula do atlas por tipo
                    float r, g, b, al;
                    int cel; float tam = TAM[i];
                    switch(t){
                        case POEIRA -> { // mais clara perto do pilar
                            cel = 0;
                            float dd = (float)Math.sqrt(PX[i] * PX[i] + PZ[i] * PZ[i]);
                            // Dust warms toward the pillar: at 8 units out with pilar 1, quente is
                            // .5, so r becomes .75.
                            float quente = Math.max(0f, 1f - dd / 16f) * e.pilar();
                            r = .5f + .5f * quente; g = .42f + .38f * quente; b = .31f + .12f * quente;
                            // `escuro` dims dust by up to 35%, while `quente` brightens it.
                            al = .42f * env(u, .15f, .6f) * (1f - .35f * e.escuro() + .6f * quente);
                            // Dust grows by 60% over its life; smoke doubles its size, and embers
                            // and chips shrink.
                            tam *= 1f + .6f * u; }
                        case FAISCA -> { cel = 1; r=1f; g=.72f+.25f*SEMENTE[i]; b=.28f;
                            al = env(u, .1f, .4f) * (.65f + .35f * (float)Math.sin(IDADE[i] * 13f + SEMENTE[i] * 20f)); }
                        case BOKEH -> { cel = 2; r=1f; g=.78f; b=.36f;
                            al = .22f * env(u, .3f, .4f) * e.bokeh(); }
                        case BRASA -> { cel = 1; r=1f; g=.5f+.32f*(1f-u); b=.12f+.1f*(1f-u);
                            // Brasa shares cell 1 with the sparks and fades from orange toward red
                            // as g and b drop.
                            al = env(u, .02f, .45f) * .95f; tam *= 1f - .5f * u; }
                        case FLOCO -> { cel = 5; r=1f; g=.82f; b=.34f; al = env(u, .05f, .5f) * .8f * e.corpoLuz(); }
                        case ESCORRE -> { cel = 5; r=1f; g=.88f; b=.45f; al = env(u, .1f, .3f) * .8f; }
                        case FUMACA -> { cel = 6; r=.55f; g=.42f; b=.3f; al = .3f * env(u, .1f, .5f); tam *= 1f + u; }
                        case LASCA -> { cel = 4; r=1f; g=.86f-.34f*u; b=.36f-.28f*u; al = env(u, .04f, .35f) * .95f;
                            tam *= 1f - .6f * u; }
                        case PONTO -> { cel = 5; r=1f; g=.84f; b=.42f;
                            al = env(u, .2f, .6f) * (.55f + .45f * (float)Math.sin(IDADE[i] * 9f + SEMENTE[i] * 30f)); }
                        default -> { continue; }
                    }
                    // Almost invisible particles are dropped before any transform work is done.
                    if(al <= .004f) continue;

                    // Adding the centre-to-camera offset turns a centre-relative position into a
                    // camera-relative one.
                    p.set(PX[i] + ox, PY[i] + oy, PZ[i] + oz);
                    inv.transform(p);
                    // Anything not at least .3 units in front of the camera is skipped, which also
                    // avoids huge quads near the eye.
                    if(p.z > -.3f) continue; // atrás da câmera
                    // The fades below ramp from 0 at 1.5 to full at 7 units for dust, and from .8
                    // to 3.8 units for the rest.
                    float dist = -p.z;
                    // esmaece o que está muito perto da câmera
                    al *= t == POEIRA ? Math.min(1f, Math.max(0f, (dist - 1.5f) / 5.5f))
                            : Math.min(1f, Math.max(0f, (dist - .8f) / 3f));
                    // Recheck after the near fade, since it can bring alpha to zero.
                    if(al <= .004f) continue;

                    // Texture coordinates for this type's atlas cell; every quad below pairs
                    // c[0]/c[2] with c[3]/c[1] at the corners.
                    float[] c = InvocacaoTexturas.celula(cel);

                    // poeira: quad esticado na direção da velocidade na tela
                    if(t == POEIRA){
                        // Only the screen-plane (x, y) part of the view-space velocity sets the
                        // streak direction.
                        vv.set(VX[i], VY[i], VZ[i]); inv.transform(vv);
                        // Below a screen speed of .001 the streak falls back to horizontal.
                        float v2 = (float)Math.sqrt(vv.x * vv.x + vv.y * vv.y);
                        float dx = v2 > .001f ? vv.x / v2 : 1f, dy = v2 > .001f ? vv.y / v2 : 0f;
                        // Streak length is 1.2 to 3.4 times the size; a screen speed of 2 gives
                        // 2.1.
                        float comp = 1.2f + Math.min(2.2f, v2 * .45f);
                        float hx = dx * tam * .5f * comp, hy = dy * tam * .5f * comp;
                        // Half-width is a quarter of the size, taken perpendicular to the streak.
                        float nx = -dy * tam * .25f, ny = dx * tam * .25f;
                        bb.m_5483_(p.x - hx - nx, p.y - hy - ny, p.z).m_85950_(r, g, b, al).m_7421_(c[0], c[3]).m_5752_();
                        bb.m_5483_(p.x + hx - nx, p.y + hy - ny, p.z).m_85950_(r, g, b, al).m_7421_(c[2], c[3]).m_5752_();
                        bb.m_5483_(p.x + hx + nx, p.y + hy + ny, p.z).m_85950_(r, g, b, al).m_7421_(c[2], c[1]).m_5752_();
                        bb.m_5483_(p.x - hx + nx, p.y - hy + ny, p.z).m_85950_(r, g, b, al).m_7421_(c[0], c[1]).m_5752_();
                        n++; continue;
                    }
                    // Sparks and embers spin at 3 rad/s and chips at 4 to 8 rad/s, depending on
                    // the seed; the other types keep their spawn angle.
                    float giro = GIRO[i] + ((t == FAISCA || t == BRASA) ? IDADE[i] * 3f : t == LASCA ? IDADE[i] * (4f + 4f * SEMENTE[i]) : 0f);
                    // (co, si) is the half-size vector rotated by the angle, and the four corners
                    // combine it with its perpendicular.
                    float co = (float)Math.cos(giro) * tam * .5f, si = (float)Math.sin(giro) * tam * .5f;
                    // escorre: quad sem rotação
                    if(t == ESCORRE){ co = tam * .5f; si = 0f; }
                    // Corners go around the square in order, matching the QUADS mode set above.
                    bb.m_5483_(p.x - co + si, p.y - si - co, p.z).m_85950_(r, g, b, al).m_7421_(c[0], c[3]).m_5752_();
                    bb.m_5483_(p.x + co + si, p.y + si - co, p.z).m_85950_(r, g, b, al).m_7421_(c[2], c[3]).m_5752_();
                    bb.m_5483_(p.x + co - si, p.y + si + co, p.z).m_85950_(r, g, b, al).m_7421_(c[2], c[1]).m_5752_();
                    bb.m_5483_(p.x - co - si, p.y - si + co, p.z).m_85950_(r, g, b, al).m_7421_(c[0], c[1]).m_5752_();
                    n++;
                }
                // The buffer is always finished, even when empty, so the builder can be reused in
                // the next pass.
                BufferBuilder.RenderedBuffer buf = bb.m_231175_();
                // An empty pass releases its buffer and skips the blend, shader and draw calls.
                if(n == 0){ buf.m_231200_(); continue; }
                desenhadas += n;
                // The blend mode is chosen per pass on the same shader, and `Modo` is set to 0 for
                // both passes.
                if(aditivo) AmPalcoGl.aditivo(s); else AmPalcoGl.alfa(s);
                RenderSystem.setShader(() -> s);
                AmPalcoGl.u(s, "Modo", new float[]{0f});
                BufferUploader.m_231202_(buf);
            }
        } finally {
            // Runs even if drawing throws, restoring the model-view matrix, depth writes and
            // culling.
            mv.m_85849_(); RenderSystem.applyModelViewMatrix();
            RenderSystem.depthMask(true); RenderSystem.enableCull();
            RenderSystem.defaultBlendFunc();
            // devolve o blend padrão (SRC_ALPHA, ONE_MINUS_SRC_ALPHA) e o cache do vanilla
            RenderSystem.blendFunc(770, 771);
            ChampionsBlend.restoreVanillaCache();
            RenderSystem.enableDepthTest();
        }
    }

    // entra rápido, sustenta, sai — toda partícula nasce e morre sem pop
    private static float env(float u, float entra, float fadeDepois){
        // The fade-in reaches 1 at u = entra; the floor of .001 avoids dividing by zero when entra
        // is 0.
        float ain = Math.min(1f, u / Math.max(.001f, entra));
        // The fade-out falls linearly from 1 at fadeDepois to 0 at u = 1. With env(u, .1, .4), u =
        // .05 gives .5 and u = .7 gives .5.
        float aout = u > fadeDepois ? Math.max(0f, 1f - (u - fadeDepois) / (1f - fadeDepois)) : 1f;
        return ain * aout;
    }
}
