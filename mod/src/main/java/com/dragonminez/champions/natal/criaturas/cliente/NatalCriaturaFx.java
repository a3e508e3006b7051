/*
 * Draws short-lived, asset-free danger effects for creatures on the client: ground warnings,
 * ice-spike impacts, flying shards, runes and per-frame auras. Public calls such as aviso,
 * impacto, runa, estilhacos and aura store each effect in parallel static arrays indexed by slot,
 * or in separate aura arrays. The estagio handler runs at the AFTER_PARTICLES render stage. It
 * expires old slots, then draws everything in a translucent pass and an additive pass into one
 * triangle buffer, with vertices made relative to the camera. The geometry helpers share mutable
 * static state: eixos or auraDesenho must set the origin and the forward/side axes before mundoX,
 * mundoZ, setor, faixa or anel are used.
 */
package com.dragonminez.champions.natal.criaturas.cliente;

import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.colheita.cliente.ColheitaCriaturaFx;
import com.dragonminez.champions.natal.criaturas.NatalAssinaturaCalc;
import com.dragonminez.champions.natal.criaturas.NatalBestiario;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.client.render.util.ScopedModelView;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Motor de efeitos de perigo das criaturas (sem assets: tudo desenhado na mao).
 *
 * <ul>
 * <li><b>AVISO</b> — geometria na propria forma do ataque, no chao, com o preenchimento
 *     seguindo a assinatura do ataque. Borda pulsante por cima.</li>
 * <li><b>IMPACTO</b> — estacas de gelo brotando do chao conforme a forma; leque solta
 *     estilhacos ao longo dos raios; cone vira fitas de aurora; as demais formas ganham
 *     ondas de brilho.</li>
 * <li><b>ESTILHACOS</b> — fragmentos de gelo voando para fora e caindo.</li>
 * <li><b>RUNA</b> — aneis de gelo com raios girando.</li>
 * <li><b>AURA</b> — anel no chao com raios girando; vale por um quadro a cada chamada.</li>
 * </ul>
 *
 * <p>Puramente cosmetico; tudo expira sozinho; {@link #limpar()} zera os slots.
 * {@link #desligado} desliga os efeitos.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class NatalCriaturaFx {

    /** Rede de seguranca: true desliga efeitos de criatura inteiros. */
    public static volatile boolean desligado = false;

    // ---- Slots ----
    static final int AVISO = 0, IMPACTO = 1, RUNA = 2, ESTILHACOS = 3;
    /**
     * Capacity of the slot pool; once all 48 are in use, novo reuses the oldest slot that is not a
     * warning.
     */
    static final int MAX = 48;
    /**
     * Parallel per-slot arrays; slot k is live only while k < total. TIPO holds AVISO, IMPACTO,
     * RUNA or ESTILHACOS, ID is the handle returned to callers, and SEM seeds ruido so each slot
     * keeps the same random layout on every frame.
     */
    static final int[] TIPO = new int[MAX], ID = new int[MAX], SEM = new int[MAX];
    /**
     * FORMA stores the ordinal of the ficha's Forma and is read back through FORMAS; NF is the ray
     * count used only by the LEQUE shape.
     */
    static final int[] FORMA = new int[MAX], NF = new int[MAX];
    /**
     * inicio is the agora() time at creation in seconds, and an effect's age is agora() minus
     * inicio.
     */
    static final double[] posX = new double[MAX], posY = new double[MAX], posZ = new double[MAX], inicio = new double[MAX];
    /**
     * YAW is in degrees and converted in eixos; ESC multiplies every size taken from the ficha.
     */
    static final float[] YAW = new float[MAX], ESC = new float[MAX];
    /**
     * eixoA/eixoB are the ficha's two size parameters (for RUNA, eixoA is the radius instead), ANG
     * is an opening angle in degrees, and DUR is the lifetime in seconds that estagio checks.
     */
    static final float[] eixoA = new float[MAX], eixoB = new float[MAX], ANG = new float[MAX], DUR = new float[MAX];
    /** Aviso: tempo ate o impacto (o preenchimento e normalizado por ele). */
    static final float[] avisoS = new float[MAX];
    /**
     * ALT is written only for IMPACTO (the LEQUE shard start height) and LARG only for ESTILHACOS
     * (the spread width).
     */
    static final float[] ALT = new float[MAX], LARG = new float[MAX];
    /**
     * Number of live slots; expiry moves the last slot down, so live slots always fill indices
     * 0..total-1.
     */
    static int total;
    /**
     * Incremented for every slot created, so an id held by a caller stops matching once its slot
     * is reused.
     */
    static int proximoId = 1;

    // ---- Auras (slots separados, esvaziados a cada quadro) ----
    static final int MAX_AURA = 16;
    /**
     * Aura data for the current frame only; totalAuras is reset in estagio's finally block after
     * drawing.
     */
    static final double[] AX = new double[MAX_AURA], AY = new double[MAX_AURA], AZ = new double[MAX_AURA];
    static final float[] AR = new float[MAX_AURA];
    static int totalAuras;

    /**
     * Time in seconds from a monotonic nanosecond clock; only differences between two readings are
     * used.
     */
    static double agora() { return System.nanoTime() / 1.0e9; }

    /**
     * Claims a slot and fills its common fields. Returns -1 when effects are off, or when the pool
     * is full and every slot holds an AVISO.
     */
    static int novo(int tipo, double x, double y, double z, float duracao) {
        if (desligado) return -1;
        int slot;
        if (total < MAX) slot = total++;
        else {
            slot = -1;
            double menor = Double.MAX_VALUE;
            for (int k = 0; k < total; k++) {
                // AVISO is 0, so TIPO[k] != 0 skips warnings and the oldest non-warning slot is
                // the one evicted; warnings are never overwritten.
                if (TIPO[k] != 0 && inicio[k] < menor) { menor = inicio[k]; slot = k; }
            }
            if (slot < 0) return -1;
        }
        TIPO[slot] = tipo;
        posX[slot] = x; posY[slot] = y; posZ[slot] = z;
        inicio[slot] = agora();
        DUR[slot] = duracao;
        // A fresh id per allocation keeps acertarAviso from moving an unrelated effect that took
        // over a recycled slot.
        ID[slot] = proximoId++;
        // Masking with 0x7FFFFFFF keeps the seed non-negative.
        SEM[slot] = (int) (System.nanoTime() & 0x7FFFFFFFL);
        return slot;
    }

    /**
     * Copies the ficha's shape parameters into the slot's arrays; a, b and ang are narrowed from
     * double to float.
     */
    static void forma(int idx, NatalBestiario.Ficha ficha, float yaw, float esc) {
        FORMA[idx] = ficha.forma().ordinal();
        YAW[idx] = yaw; ESC[idx] = esc;
        eixoA[idx] = (float) ficha.a(); eixoB[idx] = (float) ficha.b();
        ANG[idx] = (float) ficha.ang(); NF[idx] = ficha.n();
    }

    /** Liga o aviso; devolve o id (-1 se desligado/lotado). */
    public static int aviso(NatalBestiario.Ficha ficha, double x, double y, double z, float yaw, float esc) {
        // The lifetime is the warning time plus 0.12 s, the fade-out window that avisoChao and
        // avisoBorda apply after the trigger moment.
        int s = novo(AVISO, x, y, z, (float) ficha.avisoS() + 0.12f);
        if (s < 0) return -1;
        forma(s, ficha, yaw, esc);
        // Kept apart from DUR because the fill and pulse are timed against the trigger moment, not
        // the end of the lifetime.
        avisoS[s] = (float) ficha.avisoS();
        return ID[s];
    }

    /** Reposiciona e reorienta o aviso. */
    public static void acertarAviso(int id, double x, double y, double z, float yaw) {
        // Linear search by id; if the warning has already expired, nothing happens.
        for (int k = 0; k < total; k++) {
            if (ID[k] == id && TIPO[k] == AVISO) {
                posX[k] = x; posY[k] = y; posZ[k] = z; YAW[k] = yaw;
                return;
            }
        }
    }

    /**
     * The 0.85 s lifetime matches impactoSolido's fade, which holds full alpha until 0.6 s and
     * reaches zero 0.25 s later.
     */
    public static void impacto(NatalBestiario.Ficha ficha, double x, double y, double z, float yaw, float esc, float alt) {
        int s = novo(IMPACTO, x, y, z, 0.85f);
        if (s < 0) return;
        forma(s, ficha, yaw, esc);
        ALT[s] = alt;
    }

    /** Runa: aneis de gelo com raios girando. */
    public static void runa(double x, double y, double z, float raio) {
        // The 1.25 s lifetime equals runaDesenho's 0.15 s fade-in plus its 1.1 s fade-out.
        int s = novo(RUNA, x, y, z, 1.25f);
        if (s >= 0) eixoA[s] = raio;
    }

    /** Estilhacos voando para fora do ponto. */
    public static void estilhacos(double x, double y, double z, float largura) {
        // The lifetime is slightly longer than estilhacosVoo's 0.90 s fade, so shards are fully
        // transparent before the slot is freed.
        int s = novo(ESTILHACOS, x, y, z, 0.95f);
        if (s >= 0) LARG[s] = largura;
    }

    /** Aura de um quadro; precisa ser chamada de novo para continuar visivel. */
    public static void aura(double x, double y, double z, float raio) {
        // Extra auras beyond 16 in a single frame are silently dropped.
        if (desligado || totalAuras >= MAX_AURA) return;
        AX[totalAuras] = x; AY[totalAuras] = y; AZ[totalAuras] = z; AR[totalAuras] = raio;
        totalAuras++;
    }

    /**
     * Resets only the counters; the old slot data stays in the arrays but is no longer read.
     */
    public static void limpar() { total = 0; totalAuras = 0; }

    // ---- Render ----
    static final Matrix4f VISTA = new Matrix4f();
    /**
     * Identity model-view passed to ScopedModelView, because vertice already applies the view
     * rotation through VISTA.
     */
    static final Matrix4f IDENT = new Matrix4f();
    /**
     * Scratch matrices: INV receives the inverse view rotation and INV2 is inverted in its place,
     * so INV itself stays unchanged.
     */
    static final Matrix3f INV = new Matrix3f(), INV2 = new Matrix3f();
    /** Cache de values(), que copia o array a cada chamada. */
    static final NatalBestiario.Forma[] FORMAS = NatalBestiario.Forma.values();
    /**
     * Non-null only between comecar and terminar; the catch in estagio uses it to discard a
     * half-filled buffer.
     */
    static BufferBuilder bufferBuilder;
    static double camX, camY, camZ;
    /**
     * Triangles written in the current pass, so that terminar can skip uploading an empty pass.
     */
    static int triangulos;

    /**
     * Handles one render-stage event per frame, with LOW priority on the event bus.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void estagio(RenderLevelStageEvent event) {
        // Every other stage is ignored, so drawing happens once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        // Nothing is done when effects are off or nothing is queued, so expiry also waits until
        // there is something to draw.
        if (desligado || (total == 0 && totalAuras == 0)) return;
        // When this field is null, every slot and aura is dropped instead of being drawn.
        if (Minecraft.m_91087_().f_91073_ == null) { limpar(); return; }
        try {
            // Skips the shadow pass; any error from the compatibility check is ignored and drawing
            // continues.
            if (IrisCompat.isRenderingShadowPass()) return;
        } catch (RuntimeException | LinkageError ignored) { }

        double agora = agora();
        // Expirar (realocacao por troca com o ultimo).
        for (int k = 0; k < total; ) {
            // Swap-with-last removal: k does not advance after a swap so that the moved slot is
            // also checked. Example: with total 3 and slot 0 expired, slot 2 is copied into 0,
            // total becomes 2, and slot 0 is tested again. Slot indices therefore change over
            // time, while IDs stay stable.
            if (agora - inicio[k] > DUR[k]) { copiar(total - 1, k); total--; } else k++;
        }
        // The camera vector is copied into camX..camZ, which vertice subtracts from every
        // position.
        Vec3 vec = event.getCamera().m_90583_();
        camX = vec.f_82479_; camY = vec.f_82480_; camZ = vec.f_82481_;
        INV.set(RenderSystem.getInverseViewRotationMatrix());
        // Inverting a copy of the inverse view rotation gives back the view rotation that vertice
        // applies to camera-relative points.
        VISTA.identity().set(INV2.set(INV).invert());

        // Depth is tested but not written, so the effects are hidden by terrain without hiding one
        // another. Culling is off so both sides of each triangle show.
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        // Vertices em relativo a camera na matriz identidade.
        try (ScopedModelView view = new ScopedModelView(IDENT.identity())) {
            // Passe 1 (normal): aviso no chao, gelo solido e estilhacos.
            comecar(false);
            // Pass 1 uses translucent blending for the warning fill, solid ice and shards; RUNA
            // has no entry here.
            for (int k = 0; k < total; k++) {
                float idade = (float) (agora - inicio[k]);
                switch (TIPO[k]) {
                    case AVISO -> avisoChao(k, idade);
                    case IMPACTO -> impactoSolido(k, idade);
                    case ESTILHACOS -> estilhacosVoo(k, idade);
                    default -> { }
                }
            }
            // terminar must close pass 1 before comecar starts the next builder.
            terminar();
            // Passe 2 (aditivo): bordas e brilhos por cima.
            comecar(true);
            // Pass 2 uses additive blending for borders, glows, runes and then auras, drawn over
            // the pass 1 geometry.
            for (int k = 0; k < total; k++) {
                float idade = (float) (agora - inicio[k]);
                switch (TIPO[k]) {
                    case AVISO -> avisoBorda(k, idade);
                    case IMPACTO -> impactoBrilho(k, idade);
                    case RUNA -> runaDesenho(k, idade);
                    default -> { /* sem camada aditiva */ }
                }
            }
            for (int k = 0; k < totalAuras; k++) auraDesenho(k, agora);
            terminar();
        } catch (RuntimeException | LinkageError e) {
            // Falha de render: descarta o buffer deste quadro.
            if (bufferBuilder != null) {
                // On failure, the partly filled builder is finished and discarded so the next
                // frame starts clean.
                try { bufferBuilder.m_231175_().m_231200_(); } catch (RuntimeException ignored) { }
            }
            bufferBuilder = null;
        } finally {
            // Runs on every path after the early returns above, which is why aura must be called
            // again each frame.
            totalAuras = 0;
            RenderSystem.enableCull();
            RenderSystem.depthMask(true);
            // Restores the blend state changed by comecar together with the cull and depth-mask
            // state.
            ChampionsBlend.restoreVanillaCache();
        }
    }

    /**
     * Moves every per-slot array from src to dst; any new per-slot array must also be added here,
     * or it keeps stale data after expiry.
     */
    static void copiar(int src, int dst) {
        TIPO[dst] = TIPO[src]; ID[dst] = ID[src]; SEM[dst] = SEM[src];
        FORMA[dst] = FORMA[src]; NF[dst] = NF[src];
        posX[dst] = posX[src]; posY[dst] = posY[src]; posZ[dst] = posZ[src]; inicio[dst] = inicio[src];
        YAW[dst] = YAW[src]; ESC[dst] = ESC[src];
        eixoA[dst] = eixoA[src]; eixoB[dst] = eixoB[src]; ANG[dst] = ANG[src]; DUR[dst] = DUR[src];
        avisoS[dst] = avisoS[src]; ALT[dst] = ALT[src]; LARG[dst] = LARG[src];
    }

    /**
     * Sets the blend mode, then begins a TRIANGLES builder, so every three vertice calls form one
     * triangle.
     */
    static void comecar(boolean aditivo) {
        if (aditivo) ChampionsBlend.additive(GameRenderer::m_172811_);
        else ChampionsBlend.translucent(GameRenderer::m_172811_);
        bufferBuilder = Tesselator.m_85913_().m_85915_();
        bufferBuilder.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        triangulos = 0;
    }

    static void terminar() {
        // Guards against a second call, or a call after the failure path has already cleared the
        // builder.
        if (bufferBuilder == null) return;
        var build = bufferBuilder.m_231175_();
        // Only a builder with at least one triangle is uploaded; an empty one goes to the other
        // call on the built result instead.
        if (triangulos > 0) BufferUploader.m_231202_(build); else build.m_231200_();
        bufferBuilder = null;
    }

    /**
     * Positions are sent relative to the camera and transformed by VISTA; alpha is clamped to
     * 0..1, so callers may pass fades slightly out of range.
     */
    static void vertice(double x, double y, double z, float r, float g, float b, float a) {
        bufferBuilder.m_252986_(VISTA, (float) (x - camX), (float) (y - camY), (float) (z - camZ))
                .m_85950_(r, g, b, Math.max(0f, Math.min(1f, a))).m_5752_();
    }

    static void tri(double x1, double y1, double z1, double x2, double y2, double z2,
                    double x3, double y3, double z3, int cor, float a1, float a2, float a3) {
        // Colors are packed as 0xRRGGBB, and each channel is scaled to 0..1.
        float r = ((cor >> 16) & 0xFF) / 255f, g = ((cor >> 8) & 0xFF) / 255f, b = (cor & 0xFF) / 255f;
        vertice(x1, y1, z1, r, g, b, a1);
        vertice(x2, y2, z2, r, g, b, a2);
        vertice(x3, y3, z3, r, g, b, a3);
        triangulos++;
    }

    /**
     * vs holds four corners (12 doubles) in winding order; the quad is split into triangles 0-1-2
     * and 0-2-3.
     */
    static void quadM(double[] vs, int cor, float alpha) {
        tri(vs[0], vs[1], vs[2], vs[3], vs[4], vs[5], vs[6], vs[7], vs[8], cor, alpha, alpha, alpha);
        tri(vs[0], vs[1], vs[2], vs[6], vs[7], vs[8], vs[9], vs[10], vs[11], cor, alpha, alpha, alpha);
    }

    // ---- Mundo local (raiz: (x,0,z) na origem, frente em (-sen,cos)) ----
    static final double[] verts = new double[12];
    /**
     * Shared local frame for the ground helpers; origemY is the single height used for every flat
     * vertex.
     */
    static double origemX, origemZ, frenteX, frenteZ, ladoX, ladoZ, origemY;

    /**
     * Converts YAW in degrees into a forward (-sin, cos) and a side (cos, sin) vector, and raises
     * the origin by dy. Example: yaw 0 gives forward +Z and side +X; yaw 90 gives forward -X and
     * side +Z.
     */
    static void eixos(int idx, double dy) {
        double rad = Math.toRadians(YAW[idx]);
        frenteX = -Math.sin(rad); frenteZ = Math.cos(rad);
        ladoX = Math.cos(rad); ladoZ = Math.sin(rad);
        origemX = posX[idx]; origemZ = posZ[idx]; origemY = posY[idx] + dy;
    }

    /**
     * Maps local (forward, side) distances to world X and Z using the frame set by eixos.
     */
    static double mundoX(double frente, double lado) { return origemX + frenteX * frente + ladoX * lado; }
    static double mundoZ(double frente, double lado) { return origemZ + frenteZ * frente + ladoZ * lado; }

    static final int FUNDO = 0x1E5AA8, ENCHE = 0x7FD4FF, BORDA = 0x9FE8FF, BRANCO = 0xEAFBFF;
    static final int OURO = 0xFFD27A, AURORA_A = 0x46D09A, AURORA_B = 0x9A62E6;

    // ============ Geometria do aviso (chao) ============

    /** Setor de anel entre os raios r0..r1 e os angulos a0..a1, em {@code seg} segmentos. */
    static void setor(double ox, double oz, double r0, double r1, double a0, double a1, int cor, float alpha, int seg) {
        // Skips empty bands (r1 <= r0) and nearly invisible fills.
        if (r1 <= r0 || alpha <= 0.003f) return;
        for (int k = 0; k < seg; k++) {
            // Angles are in radians. The local point (cos·r, sin·r) is passed as (forward, side),
            // so angle 0 points straight ahead and positive angles turn toward the side axis.
            double t0 = a0 + (a1 - a0) * k / seg, t1 = a0 + (a1 - a0) * (k + 1) / seg;
            double c0 = Math.cos(t0), s0 = Math.sin(t0), c1 = Math.cos(t1), s1 = Math.sin(t1);
            double x0i = ox + c0 * r0, z0i = oz + s0 * r0, x0o = ox + c0 * r1, z0o = oz + s0 * r1;
            double x1i = ox + c1 * r0, z1i = oz + s1 * r0, x1o = ox + c1 * r1, z1o = oz + s1 * r1;
            // Corners in the order inner-start, outer-start, outer-end, inner-end, so that quadM's
            // split covers the segment.
            verts[0] = mundoX(x0i, z0i); verts[1] = origemY; verts[2] = mundoZ(x0i, z0i);
            verts[3] = mundoX(x0o, z0o); verts[4] = origemY; verts[5] = mundoZ(x0o, z0o);
            verts[6] = mundoX(x1o, z1o); verts[7] = origemY; verts[8] = mundoZ(x1o, z1o);
            verts[9] = mundoX(x1i, z1i); verts[10] = origemY; verts[11] = mundoZ(x1i, z1i);
            quadM(verts, cor, alpha);
        }
    }

    static void anel(double ox, double oz, double r0, double r1, int cor, float alpha) {
        // A full circle in 48 segments; with r0 = 0 this gives a filled disc.
        setor(ox, oz, r0, r1, 0, Math.PI * 2, cor, alpha, 48);
    }

    /** Faixa de r0 a r1 na direcao {@code ang}, largura total {@code larg}. */
    static void faixa(double ang, double r0, double r1, double larg, int cor, float alpha) {
        // Centers the band on the direction line, from -larg/2 to +larg/2.
        faixaL(ang, r0, r1, -larg / 2, larg / 2, cor, alpha);
    }

    /** Faixa entre duas laterais (frente x lado). */
    static void faixaL(double ang, double r0, double r1, double l0, double l1, int cor, float alpha) {
        // The band is skipped when it has no length or no width, or is nearly invisible.
        if (r1 <= r0 || l1 <= l0 || alpha <= 0.003f) return;
        double c = Math.cos(ang), s = Math.sin(ang);
        // (frente, lado) -> mundo: frente dir (c,s); lado dir (-s,c).
        canto(0, r0, l0, c, s); canto(1, r1, l0, c, s); canto(2, r1, l1, c, s); canto(3, r0, l1, c, s);
        quadM(verts, cor, alpha);
    }

    static void canto(int i, double f, double l, double c, double s) {
        // Rotates the local point (f, l) by ang inside the forward/side plane before mapping it to
        // world space.
        double mx = f * c - l * s, mz = f * s + l * c;
        verts[i * 3] = mundoX(mx, mz); verts[i * 3 + 1] = origemY; verts[i * 3 + 2] = mundoZ(mx, mz);
    }

    /** Borda grossa (4 barras) em volta de uma faixa. */
    static void bordaFaixa(double ang, double comp, double larg, double esp, int cor, float alpha) {
        // The end bars span the full width, and the side bars fill only between them, so corners
        // are not drawn twice. The side bars vanish when comp <= 2·esp.
        faixa(ang, comp - esp, comp, larg, cor, alpha);          // ponta
        faixa(ang, 0, esp, larg, cor, alpha);                    // base
        faixaL(ang, esp, comp - esp, -larg / 2, -larg / 2 + esp, cor, alpha); // lado -
        faixaL(ang, esp, comp - esp, larg / 2 - esp, larg / 2, cor, alpha);   // lado +
    }

    static void avisoChao(int idx, float t) {
        // The fill sits 0.06·esc above the origin; avisoBorda uses 0.07·esc so the border stays on
        // top of it.
        eixos(idx, 0.06 * ESC[idx]);
        float esc = ESC[idx];
        // The floor of 0.05 s keeps the fill and fade math from working on a zero or negative
        // warning time.
        float aviso = Math.max(0.05f, avisoS[idx]);
        // Some pouco depois do disparo.
        if (t > aviso + 0.12f) return;
        float p = (float) NatalAssinaturaCalc.preenchimento(t, aviso);
        // The linear fade after the trigger. Example: aviso 1.0 and t 1.06 give descarga 0.5.
        float descarga = t > aviso ? 1f - (t - aviso) / 0.12f : 1f;
        float fundo = 0.28f * descarga, enche = 0.35f * descarga;
        double a = eixoA[idx] * esc, b = eixoB[idx] * esc;
        // The ANEL, ALVO and ROSCA cases draw a dark full shape plus a fill whose radius is scaled
        // by p. CONE and LINHA scale their reach by p. LEQUE scales the length of every strip by
        // p.
        switch (FORMAS[FORMA[idx]]) {
            case ANEL -> {
                anel(0, 0, 0, a, FUNDO, fundo);
                anel(0, 0, 0, a * p, ENCHE, enche);
            }
            case ALVO -> {
                // ALVO is a circle of radius b whose center lies a units ahead of the origin.
                anel(a, 0, 0, b, FUNDO, fundo);
                anel(a, 0, 0, b * p, ENCHE, enche);
            }
            case ROSCA -> {
                anel(0, 0, a, b, FUNDO, fundo);
                // ROSCA fills outward from the inner radius a toward b.
                anel(0, 0, a, a + (b - a) * p, ENCHE, enche);
            }
            case CONE -> {
                double ang = Math.toRadians(ANG[idx]) / 2;
                setor(0, 0, 0, a, -ang, ang, FUNDO, fundo, 24);
                setor(0, 0, 0, a * p, -ang, ang, ENCHE, enche, 24);
            }
            case LINHA -> {
                faixa(0, 0, a, b, FUNDO, fundo);
                faixa(0, 0, a * p, b, ENCHE, enche);
            }
            case LEQUE -> {
                int n = Math.max(1, NF[idx]);
                for (int j = 0; j < n; j++) {
                    // Spreads n strips evenly across ANG. Example: n = 3 and ANG = 60 give -30°,
                    // 0° and +30°; a single strip points straight ahead.
                    double ang = n == 1 ? 0 : Math.toRadians(-ANG[idx] / 2 + ANG[idx] * j / (n - 1));
                    faixa(ang, 0, a, b, FUNDO, fundo);
                    faixa(ang, 0, a * p, b, ENCHE, enche);
                }
            }
        }
    }

    static void avisoBorda(int idx, float t) {
        eixos(idx, 0.07 * ESC[idx]);
        float esc = ESC[idx];
        float aviso = Math.max(0.05f, avisoS[idx]);
        if (t > aviso + 0.12f) return;
        // In the last 0.25 s before the trigger, the border pulses at 8 Hz between 0.6 and 1.0;
        // before that it stays at 0.9.
        float pulso = t > aviso - 0.25f
                ? 0.8f + 0.2f * (float) Math.cos((t - (aviso - 0.25f)) * Math.PI * 2 * 8) : 0.9f;
        // Fades in over the first 0.08 s and fades out over the 0.12 s after the trigger.
        float alpha = pulso * (t > aviso ? 1f - (t - aviso) / 0.12f : 1f) * Math.min(1f, t / 0.08f);
        double a = eixoA[idx] * esc, b = eixoB[idx] * esc;
        double w = 0.12 * esc;
        switch (FORMAS[FORMA[idx]]) {
            case ANEL -> anel(0, 0, a - w, a, BORDA, alpha);
            case ALVO -> anel(a, 0, b - w, b, BORDA, alpha);
            case ROSCA -> {
                anel(0, 0, a, a + w, BORDA, alpha);
                anel(0, 0, b - w, b, BORDA, alpha);
            }
            case CONE -> {
                double ang = Math.toRadians(ANG[idx]) / 2;
                setor(0, 0, a - w, a, -ang, ang, BORDA, alpha, 24);
                // The two straight edges of the cone are strips of width w along its boundary
                // angles.
                faixa(-ang, 0, a, w, BORDA, alpha);
                faixa(ang, 0, a, w, BORDA, alpha);
            }
            case LINHA -> bordaFaixa(0, a, b, w, BORDA, alpha);
            case LEQUE -> {
                int n = Math.max(1, NF[idx]);
                for (int j = 0; j < n; j++)
                    bordaFaixa(n == 1 ? 0 : Math.toRadians(-ANG[idx] / 2 + ANG[idx] * j / (n - 1)), a, b, w, BORDA, alpha);
            }
        }
    }

    // ============ Impacto: gelo brotando do chao ============

    /** Estaca de gelo em coordenadas do MUNDO. */
    static void estaca(double px, double py, double pz, double raio, double alt, double ix, double iz, float alpha) {
        // A hexagonal pyramid with no base cap; its tip is shifted sideways by (ix, iz) times the
        // height, which makes it lean.
        if (alt <= 0.01 || alpha <= 0.01f) return;
        double pontaX = px + ix * alt, pontaY = py + alt, pontaZ = pz + iz * alt;
        int lados = 6;
        for (int j = 0; j < lados; j++) {
            double a0 = Math.PI * 2 * j / lados, a1 = Math.PI * 2 * (j + 1) / lados;
            double x0 = px + Math.cos(a0) * raio, z0 = pz + Math.sin(a0) * raio;
            double x1 = px + Math.cos(a1) * raio, z1 = pz + Math.sin(a1) * raio;
            // Sombreamento frio: faces voltadas a "luz" (ciano claro) e opostas (azul fundo).
            float luz = 0.72f + 0.28f * (float) Math.cos((a0 + a1) * 0.5 - 0.9);
            float r = 0.42f * luz, g = 0.78f * luz, b = 0.98f * luz;
            vertice(x0, py, z0, r, g, b, alpha * 0.85f);
            vertice(x1, py, z1, r, g, b, alpha * 0.85f);
            vertice(pontaX, pontaY, pontaZ, 0.92f, 0.98f, 1.0f, alpha);
            triangulos++;
        }
    }

    /** Fragmento de gelo (bipiramide) em coordenadas do MUNDO, alinhado ao eixo (ax, ay, az). */
    static void estilhaco(double px, double py, double pz, double ax, double ay, double az,
                          double tam, double espessura, float alpha) {
        // The axis is normalized first; a zero-length axis or near-zero alpha draws nothing.
        double n = Math.sqrt(ax * ax + ay * ay + az * az);
        if (n < 1.0e-6 || alpha <= 0.01f) return;
        ax /= n; ay /= n; az /= n;
        // Base: dois eixos perpendiculares.
        double ux = -az, uy = 0, uz = ax;
        double un = Math.sqrt(ux * ux + uz * uz);
        if (un < 1.0e-4) { ux = 1; uz = 0; un = 1; }
        ux /= un; uz /= un;
        double vx = ay * uz - az * uy, vy = az * ux - ax * uz, vz = ax * uy - ay * ux;
        // The two tips sit ±tam/2 along the axis, around a four-point ring of radius espessura,
        // giving 8 triangles.
        double hx = ax * tam / 2, hy = ay * tam / 2, hz = az * tam / 2;
        for (int j = 0; j < 4; j++) {
            double a0 = Math.PI / 2 * j, a1 = Math.PI / 2 * (j + 1);
            double x0 = (ux * Math.cos(a0) + vx * Math.sin(a0)) * espessura;
            double y0 = (uy * Math.cos(a0) + vy * Math.sin(a0)) * espessura;
            double z0 = (uz * Math.cos(a0) + vz * Math.sin(a0)) * espessura;
            double x1 = (ux * Math.cos(a1) + vx * Math.sin(a1)) * espessura;
            double y1 = (uy * Math.cos(a1) + vy * Math.sin(a1)) * espessura;
            double z1 = (uz * Math.cos(a1) + vz * Math.sin(a1)) * espessura;
            float luz = 0.7f + 0.3f * (j % 2);
            vertice(px + hx, py + hy, pz + hz, 0.95f, 1.0f, 1.0f, alpha);
            vertice(px + x0, py + y0, pz + z0, 0.45f * luz, 0.82f * luz, 1.0f * luz, alpha * 0.9f);
            vertice(px + x1, py + y1, pz + z1, 0.45f * luz, 0.82f * luz, 1.0f * luz, alpha * 0.9f);
            vertice(px - hx, py - hy, pz - hz, 0.55f, 0.85f, 1.0f, alpha * 0.9f);
            vertice(px + x1, py + y1, pz + z1, 0.45f * luz, 0.82f * luz, 1.0f * luz, alpha * 0.9f);
            vertice(px + x0, py + y0, pz + z0, 0.45f * luz, 0.82f * luz, 1.0f * luz, alpha * 0.9f);
            triangulos += 2;
        }
    }

    /** Pseudo-ruido deterministico 0..1 por seed+indice (gelo "irregular"). */
    static double ruido(int seed, int k) {
        // Mixes seed and index into 64 bits; the top 53 bits scaled by 2^-53 give a value in [0,
        // 1). Different index offsets with the same seed yield independent-looking values.
        long h = (seed * 0x9E3779B97F4A7C15L) + k * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 31)) * 0x94D049BB133111EBL;
        h = (h ^ (h >>> 29));
        return (h >>> 11) * (1.0 / (1L << 53));
    }

    /** Curva de aparicao das estacas: apressa no inicio, sustenta, cai no fim. */
    static double cresce(float t) {
        // 0 before the start; eases out to 1 by 0.10 s; holds until 0.40 s; then falls linearly to
        // 0 at 0.80 s. Examples: t = 0.05 gives 0.75, and t = 0.6 gives 0.5.
        if (t < 0.0f) return 0.0;
        if (t < 0.10f) { double k = t / 0.10; return 1 - (1 - k) * (1 - k); }
        if (t < 0.40f) return 1.0;
        return Math.max(0, 1 - (t - 0.40) / 0.40);
    }

    /** Orcamento baixo: as formas pulam estacas alternadas. */
    static boolean poucos() {
        // Budgets below 0.45 halve the spike count; an error while reading the budget counts as
        // full budget.
        try { return ColheitaCriaturaFx.orcamento() < 0.45f; }
        catch (RuntimeException | LinkageError ignored) { return false; }
    }

    static void impactoSolido(int idx, float t) {
        eixos(idx, 0.0);
        float esc = ESC[idx];
        double a = eixoA[idx] * esc, b = eixoB[idx] * esc;
        // Full alpha until 0.6 s, then zero at 0.85 s, the slot's lifetime.
        float alpha = t < 0.6f ? 1f : Math.max(0f, 1f - (t - 0.6f) / 0.25f);
        // With passo 2, only even j are drawn, halving the spikes of every shape except LEQUE.
        int passo = poucos() ? 2 : 1;
        switch (FORMAS[FORMA[idx]]) {
            case ANEL -> { // Estacas espalhadas na borda do anel
                int n = 10;
                for (int j = 0; j < n; j += passo) {
                    // ANEL: 10 spikes around the circle with up to half a step of angular jitter,
                    // at 70–100% of radius a, with starts staggered by 0, 0.03 or 0.06 s.
                    double ang = Math.PI * 2 * (j + ruido(SEM[idx], j) * 0.5) / n;
                    double raio = a * (0.7 + 0.3 * ruido(SEM[idx], j + 20));
                    double alt = (0.8 + 0.6 * ruido(SEM[idx], j + 40)) * esc * cresce(t - 0.03f * (j % 3));
                    estaca(mundoX(Math.cos(ang) * raio, Math.sin(ang) * raio), origemY,
                            mundoZ(Math.cos(ang) * raio, Math.sin(ang) * raio), 0.16 * esc, alt,
                            (ruido(SEM[idx], j + 60) - 0.5) * 0.3, (ruido(SEM[idx], j + 80) - 0.5) * 0.3, alpha);
                }
            }
            case ALVO -> { // Pontas altas no miolo + estacas ao redor do pouso
                int n = 10;
                for (int j = 0; j < n; j += passo) {
                    // The first three indices are tall, thick spikes near the center; with passo
                    // 2, only j = 0 and j = 2 of them remain.
                    boolean ponta = j < 3;
                    double ang = Math.PI * 2 * ruido(SEM[idx], j);
                    double raio = b * (ponta ? 0.25 * ruido(SEM[idx], j + 5) : 0.35 + 0.6 * ruido(SEM[idx], j + 5));
                    double alt = (ponta ? 1.6 + 0.6 * ruido(SEM[idx], j + 7) : 0.8 + 0.4 * ruido(SEM[idx], j + 7))
                            * esc * cresce(t - 0.02f * j);
                    // Offset a units forward, matching the ALVO warning circle.
                    double rx = a + Math.cos(ang) * raio, rz = Math.sin(ang) * raio;
                    estaca(mundoX(rx, rz), origemY, mundoZ(rx, rz), (ponta ? 0.24 : 0.16) * esc, alt,
                            (ruido(SEM[idx], j + 9) - 0.5) * 0.35, (ruido(SEM[idx], j + 11) - 0.5) * 0.35, alpha);
                }
            }
            case ROSCA -> { // Estacas intercaladas em dois raios
                int n = 18;
                for (int j = 0; j < n; j += passo) {
                    double ang = Math.PI * 2 * (j + 0.5 * ruido(SEM[idx], j)) / n;
                    // Even and odd indices alternate between 30% and 75% of the way from a to b.
                    double raio = (j % 2 == 0) ? a + 0.3 * (b - a) : a + 0.75 * (b - a);
                    double alt = (0.8 + 0.6 * ruido(SEM[idx], j + 30)) * esc * cresce(t - 0.04f * (j % 4));
                    estaca(mundoX(Math.cos(ang) * raio, Math.sin(ang) * raio), origemY,
                            mundoZ(Math.cos(ang) * raio, Math.sin(ang) * raio), 0.15 * esc, alt, 0, 0, alpha);
                }
            }
            case LINHA -> { // Muralha que sobe em fases ao longo do eixo
                int n = 7;
                for (int j = 0; j < n; j += passo) {
                    // Spikes run from 12% to 92% of the length, alternating sides at ±0.55·b.
                    // Example: j = 3 gives 52% of a.
                    double frac = 0.12 + 0.8 * j / (n - 1);
                    double lado = (j % 2 == 0 ? -1 : 1) * b * 0.55;
                    double alt = (0.5 + 0.3 * ruido(SEM[idx], j)) * esc * cresce(t - 0.03f * j);
                    estaca(mundoX(a * frac, lado), origemY, mundoZ(a * frac, lado), 0.12 * esc, alt, 0, 0, alpha);
                }
            }
            case LEQUE -> { // Estilhacos correm ao longo dos raios
                int n = Math.max(1, NF[idx]);
                for (int j = 0; j < n; j++) {
                    double ang = n == 1 ? 0 : Math.toRadians(-ANG[idx] / 2 + ANG[idx] * j / (n - 1));
                    double c = Math.cos(ang), s = Math.sin(ang);
                    // Two waves per ray, the second 0.06 s later; each reaches distance a at 0.25
                    // s and disappears after 0.32 s, while its height eases from ALT·esc to
                    // 0.35·esc.
                    for (int r = 0; r < 2; r++) { // duas ondas escalonadas
                        float tr = t - r * 0.06f;
                        if (tr < 0 || tr > 0.32f) continue;
                        double k = Math.min(1.0, tr / 0.25);
                        double dist = a * k, alt = origemY + ALT[idx] * esc * (1 - k) + 0.35 * esc * k;
                        double px = mundoX(dist * c, dist * s), pz = mundoZ(dist * c, dist * s);
                        // Estilhaco alinhado a direcao do raio, inclinado para baixo.
                        double dx = mundoX(c, s) - mundoX(0, 0), dz = mundoZ(c, s) - mundoZ(0, 0);
                        // The downward tilt is ALT·esc over the reach a; a is floored at 0.1 so a
                        // tiny reach cannot produce a huge slope.
                        estilhaco(px, alt, pz, dx, -ALT[idx] * esc / Math.max(0.1, a), dz,
                                0.7 * esc, 0.12 * esc, 1f);
                    }
                }
            }
            // CONE has no solid layer; its impact is drawn only in impactoBrilho.
            default -> { }
        }
    }

    /** Camada aditiva do impacto, conforme a forma. */
    static void impactoBrilho(int idx, float t) {
        eixos(idx, 0.08 * ESC[idx]);
        float esc = ESC[idx];
        double a = eixoA[idx] * esc, b = eixoB[idx] * esc;
        switch (FORMAS[FORMA[idx]]) {
            case ANEL -> onda(0, 0, 0.5 * esc, a, t, 0.6 * esc);
            case ALVO -> onda(a, 0, b * 0.8, b, t, 0.5 * esc);
            case ROSCA -> {
                onda(0, 0, a, b, t, 0.6 * esc);
                // The ROSCA extras fade out over 0.5 s, and the rays between the two rings turn at
                // 1 radian per second.
                float fade = Math.max(0f, 1f - t / 0.5f);
                anel(0, 0, 0.4 * esc, 0.55 * esc, OURO, 0.8f * fade);
                anel(0, 0, 0.9 * esc, 1.0 * esc, BORDA, 0.8f * fade);
                // Raios de luz girando entre os dois aneis.
                for (int j = 0; j < 6; j++)
                    faixa(Math.PI * 2 * j / 6 + t, 0.55 * esc, 0.9 * esc, 0.08 * esc, OURO, 0.8f * fade);
            }
            case CONE -> {
                double ang = Math.toRadians(ANG[idx]) / 2;
                // The ribbons reach a at 0.3 s; the fade starts at 0.4 s and reaches zero at 0.7
                // s.
                double dist = a * Math.min(1.0, t / 0.30);
                float fade = t < 0.40f ? 1f : Math.max(0f, 1f - (t - 0.40f) / 0.30f);
                // 4 fitas onduladas da boca ate o alcance, com cor em degrade.
                for (int r = 0; r < 4; r++) {
                    // Each ribbon runs along the center of one of four equal sub-angles. Example:
                    // ANG 90 gives -33.75°, -11.25°, 11.25° and 33.75°.
                    double dir = -ang + 2 * ang * (r + 0.5) / 4;
                    int seg = 10;
                    for (int j = 0; j < seg; j++) {
                        double k0 = (double) j / seg, k1 = (double) (j + 1) / seg;
                        double d0 = dist * k0, d1 = dist * k1;
                        // Ribbon height grows from 0.25·esc at the mouth to 0.8·esc at the tip,
                        // while the center line rises and falls with a sine wave.
                        double h0 = (0.25 + 0.55 * k0) * esc, h1 = (0.25 + 0.55 * k1) * esc;
                        double y0 = origemY + 0.5 * esc + Math.sin(k0 * 6 + t * 9f + r) * 0.3 * esc;
                        double y1 = origemY + 0.5 * esc + Math.sin(k1 * 6 + t * 9f + r) * 0.3 * esc;
                        double c = Math.cos(dir + Math.sin(k0 * 3 + r) * 0.08);
                        double s = Math.sin(dir + Math.sin(k0 * 3 + r) * 0.08);
                        // Color shifts from AURORA_A toward AURORA_B along the ribbon; it is
                        // sampled at each segment's start, so the last segment uses 0.9.
                        int cor = mistura(AURORA_A, AURORA_B, (float) k0);
                        double x0 = mundoX(d0 * c, d0 * s), z0 = mundoZ(d0 * c, d0 * s);
                        double x1 = mundoX(d1 * c, d1 * s), z1 = mundoZ(d1 * c, d1 * s);
                        // Two triangles form the vertical quad between the lower and upper edges
                        // of the segment.
                        tri(x0, y0 - h0 / 2, z0, x1, y1 - h1 / 2, z1, x1, y1 + h1 / 2, z1, cor,
                                fade * 0.7f, fade * 0.7f, fade * 0.7f);
                        tri(x0, y0 - h0 / 2, z0, x1, y1 + h1 / 2, z1, x0, y0 + h0 / 2, z0, cor,
                                fade * 0.7f, fade * 0.7f, fade * 0.7f);
                    }
                }
                // Leque de luz no chao por baixo das fitas.
                setor(0, 0, 0, dist, -ang, ang, AURORA_A, 0.18f * fade, 16);
            }
            case LINHA -> {
                float fade = Math.max(0f, 1f - t / 0.8f);
                faixa(0, 0, a, b * 0.7, BRANCO, 0.45f * fade);
                faixa(0, 0, a, b * 0.3, BORDA, 0.6f * fade);
            }
            case LEQUE -> {
                int n = Math.max(1, NF[idx]);
                for (int j = 0; j < n; j++) {
                    double ang = n == 1 ? 0 : Math.toRadians(-ANG[idx] / 2 + ANG[idx] * j / (n - 1));
                    // Each ray grows to a over 0.25 s, then fades from 0.35 s to zero at 0.65 s;
                    // after 0.25 s a ring expands at its tip and fades by 0.55 s.
                    float ondaAlpha = t < 0.35f ? 0.7f : Math.max(0f, 0.7f * (1f - (t - 0.35f) / 0.30f));
                    faixa(ang, 0, a * Math.min(1.0, t / 0.25), 0.12 * esc, BORDA, ondaAlpha);
                    if (t > 0.25f) {
                        float k = Math.min(1f, (t - 0.25f) / 0.30f);
                        anel(a * Math.cos(ang), a * Math.sin(ang), 0.2 * esc + 0.4 * esc * k,
                                0.3 * esc + 0.4 * esc * k, BORDA, 0.7f * (1f - k));
                    }
                }
            }
        }
    }

    /** Onda plana que varre do raio r0 ate o raio r1. */
    static void onda(double ox, double oz, double r0, double r1, float t, double esp) {
        // The ring eases out from r0 to r1 over 0.35 s and fades to zero at 0.6 s. Example: t =
        // 0.175 gives k = 0.5, or 75% of the way.
        if (t > 0.6f) return;
        double k = Math.min(1.0, t / 0.35);
        double raio = r0 + (r1 - r0) * (1 - (1 - k) * (1 - k));
        float alpha = t < 0.35f ? 0.9f : Math.max(0f, 0.9f * (1f - (t - 0.35f) / 0.25f));
        // The inner radius is clamped at 0 so a thick wave near the center becomes a disc.
        anel(ox, oz, Math.max(0, raio - esp), raio, BRANCO, alpha * 0.55f);
        anel(ox, oz, Math.max(0, raio - esp * 0.35), raio, BORDA, alpha);
    }

    // ============ Outras formas ============

    static int mistura(int corA, int corB, float f) {
        // Linear blend per channel, rounded: f = 0 gives corA and f = 1 gives corB.
        int ra = (corA >> 16) & 0xFF, ga = (corA >> 8) & 0xFF, ba = corA & 0xFF;
        int rb = (corB >> 16) & 0xFF, gb = (corB >> 8) & 0xFF, bb = corB & 0xFF;
        return (Math.round(ra + (rb - ra) * f) << 16) | (Math.round(ga + (gb - ga) * f) << 8)
                | Math.round(ba + (bb - ba) * f);
    }

    static void runaDesenho(int idx, float t) {
        // Overwrites the slot's yaw with 0, so the rune is fixed in world space. Sizes here are
        // absolute and not scaled by ESC.
        YAW[idx] = 0;
        eixos(idx, 0.06);
        double raio = eixoA[idx];
        // Fades in over 0.15 s and out over 1.1 s, reaching zero at the 1.25 s lifetime.
        float alpha = t < 0.15f ? t / 0.15f : Math.max(0f, 1f - (t - 0.15f) / 1.1f);
        double giro = t * 1.5;
        anel(0, 0, raio - 0.1, raio, BORDA, 0.9f * alpha);
        anel(0, 0, raio * 0.62, raio * 0.68, BORDA, 0.7f * alpha);
        for (int j = 0; j < 6; j++)
            faixa(giro + Math.PI * 2 * j / 6, raio * 0.68, raio - 0.1, 0.07, BORDA, 0.8f * alpha);
    }

    static void estilhacosVoo(int idx, float t) {
        // Fully transparent at 0.9 s.
        float alpha = Math.max(0f, 1f - t / 0.90f);
        for (int j = 0; j < 8; j++) {
            // Eight shards at jittered angles start half of LARG from the center, move outward at
            // 2–4 units per second, and follow vel·t − 4.9·t². Example: vel 2 at t = 0.5 gives 1 −
            // 1.225 = −0.225, below the start.
            double a = Math.PI * 2 * (j + ruido(SEM[idx], j) * 0.6) / 8;
            double dist = 2.0 + 2.0 * ruido(SEM[idx], j + 10);
            double vel = 2.0 + 1.2 * ruido(SEM[idx], j + 20);
            double rx = posX[idx] + Math.cos(a) * (LARG[idx] * 0.5 + dist * t);
            double rz = posZ[idx] + Math.sin(a) * (LARG[idx] * 0.5 + dist * t);
            double ry = posY[idx] + vel * t - 4.9 * t * t;
            // The shard's axis changes with t, so each shard tumbles as it flies.
            estilhaco(rx, ry, rz, Math.cos(a + t * 7), 0.6 + Math.sin(t * 9 + j), Math.sin(a + t * 7), 0.34, 0.08, alpha);
        }
    }

    /** Aura: aneis no chao com raios girando. */
    static void auraDesenho(int idx, double agora) {
        // Sets the frame directly with no yaw (forward +Z, side +X) and reads the aura arrays, not
        // the slot arrays.
        origemX = AX[idx]; origemZ = AZ[idx]; origemY = AY[idx] + 0.05;
        frenteX = 0; frenteZ = 1; ladoX = 1; ladoZ = 0;
        double raio = AR[idx];
        anel(0, 0, raio - 0.12, raio, OURO, 0.35f);
        anel(0, 0, raio * 0.82, raio * 0.86, BORDA, 0.3f);
        // Raios girando entre os aneis.
        for (int j = 0; j < 6; j++)
            faixa(agora * 0.6 + Math.PI * 2 * j / 6, raio * 0.86, raio - 0.12, 0.09, OURO, 0.35f);
    }

    /**
     * Private constructor; only the static members are used.
     */
    private NatalCriaturaFx() { }
}
