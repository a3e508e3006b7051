/*
 * Draws a world-space countdown once per frame at the AFTER_PARTICLES stage, using the counter
 * state and position held by AmbienteCliente. estagio runs a chain of early exits, then picks a
 * facing angle and smooths it across frames through the static angulo and ultimoNs. It builds a
 * camera-relative Quadro basis, sets depth and cull state, and calls desenhar inside a model-view
 * scope, restoring state in a finally block. Aurora counters go to ContadorAurora. Every other
 * counter gets the plate, layered digits, a glow pass, orbiting sparkles, a burst at zero and text
 * labels, each batch opened by AmbienteDraw.comecarTex or comecarCor and closed by
 * AmbienteDraw.fim.
 */
package com.dragonminez.champions.ambiente.cliente;

import com.dragonminez.champions.ambiente.comum.ContadorCalc;
import com.dragonminez.champions.ambiente.comum.NatalEstado;
import com.dragonminez.champions.ambiente.rede.ContadorS2C;
import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.client.render.util.ScopedModelView;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Renderiza o contador no estágio {@code AFTER_PARTICLES}: placa chanfrada, dígitos em camadas,
 * brilhos orbitando, estouro ao zerar e os textos (título, legendas). Usa o adaptador
 * {@link AmbienteDraw}; ao fim restaura os estados de render e o cache do {@link ChampionsBlend}.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ContadorRender {
    /**
     * Base digit height in world units; it is multiplied by the counter's escala, so escala 2
     * gives H = 6.
     */
    static final float ALTURA = 3.0f;
    /**
     * Advances are fractions of the digit height: with h = 3 a digit advances 1.86 and a colon
     * advances 1.08.
     */
    static final float AVANCO = 0.62f;
    static final float AVANCO_DOIS_PONTOS = 0.36f;
    static final float CAMADAS = 6.0f;
    static final int LUZ_CHEIA = 15728880;

    private ContadorRender() {}

    /** Ângulo azimutal suavizado (rad). */
    private static float angulo = Float.NaN;
    /** Tempo do último frame, para o delta. */
    private static long ultimoNs;
    /** Se falsa, o contador não desenha. */
    public static volatile boolean auditMostrar = true;

    /**
     * Exits early, in order: wrong stage, display switched off, missing counter data, shadow pass,
     * FIM phase, camera too far, art unavailable.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void estagio(RenderLevelStageEvent e) {
        // The event fires for several stages, and filtering to one stage keeps the counter from
        // being drawn more than once per frame.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (!auditMostrar) return;
        ContadorS2C c = AmbienteCliente.contador();
        Vec3 origem = AmbienteCliente.posContador();
        Minecraft mc = Minecraft.m_91087_();
        // All four must be present, and the counter must be switched on in AmbienteCliente.
        if (c == null || origem == null || mc.f_91073_ == null || !AmbienteCliente.contadorLigado()) return;
        // Não desenha no passe de sombra do Iris.
        try { if (IrisCompat.isRenderingShadowPass()) return; }
        catch (RuntimeException | LinkageError ignorado) { }

        // Remaining milliseconds; desenhar turns the negative values after zero into seconds since
        // zero.
        long rest = AmbienteCliente.restanteMs();
        // The phase depends on both the remaining time and the server's posZeroS; FIM skips
        // everything, the burst included.
        ContadorCalc.Fase fase = ContadorCalc.fase(rest, c.posZeroS());
        if (fase == ContadorCalc.Fase.FIM) {
            return;
        }

        // Camera position in world coordinates, used for distance, facing and to make the origin
        // camera-relative.
        Vec3 cam = e.getCamera().m_90583_();
        // Além de 240 blocos o contador não é desenhado.
        if (cam.m_82557_(origem) > 240.0 * 240.0) return;

        if (!AmbienteArte.garantir()) return; // arte indisponível: pula o frame

        // dt is in seconds and capped at 0.1, so a long stall cannot snap the smoothing; the first
        // frame (ultimoNs still 0) gives 0.
        long agora = System.nanoTime();
        float dt = ultimoNs == 0 ? 0f : Math.min(0.1f, (agora - ultimoNs) / 1_000_000_000f);
        ultimoNs = agora;

        // Called once for each drawn frame, before any batch is opened.
        AmbienteDraw.quadro();
        double tc = AmbienteCliente.tempoCeu();
        float esc = c.escala();
        // Every size below scales with H, so a counter with escala 2 is twice as large in every
        // part.
        float H = ALTURA * esc;
        // Balanço vertical lento.
        Vec3 o = origem.m_82520_(0.0, 0.18 * esc * Math.sin(tc * 0.8), 0.0);

        // Target facing angle of the plate normal in the XZ plane, measured as atan2(z, x).
        float alvo;
        if (ContadorAurora.dele(c)) {
            // Aurora: segue a câmera, limitada a GIRO_MAX em torno da frente dada pelo yaw.
            double y = Math.toRadians(c.yaw());
            // Front direction from the yaw: the normal is (-sin y, cos y), so yaw 0 gives normal
            // (0, 1) and centro = pi/2.
            float centro = (float) Math.atan2(Math.cos(y), -Math.sin(y));
            // Angle from the counter origin toward the camera.
            float v = (float) Math.atan2(cam.f_82481_ - o.f_82481_, cam.f_82479_ - o.f_82479_);
            // Wraps v - centro into (-pi, pi] so that crossing the ±pi seam gives no 2·pi jump: v
            // = 3.1, centro = -3.1 gives 6.2 raw, about -0.083 wrapped.
            float dif = (float) Math.atan2(Math.sin(v - centro), Math.cos(v - centro));
            // The plate turns toward the camera by at most GIRO_MAX on either side of its front.
            alvo = centro + Math.max(-ContadorAurora.GIRO_MAX, Math.min(ContadorAurora.GIRO_MAX, dif));
        } else if (Float.isNaN(c.yaw())) {
            // Sem yaw: encara a câmera.
            alvo = (float) Math.atan2(cam.f_82481_ - o.f_82481_, cam.f_82479_ - o.f_82479_);
        } else {
            // Yaw fixo: usa a face voltada para o lado da câmera.
            double y = Math.toRadians(c.yaw());
            // Same yaw normal as the aurora case.
            float nx = (float) -Math.sin(y);
            float nz = (float) Math.cos(y);
            // A negative dot product means the camera is behind this normal, so the normal is
            // flipped; only two facings are possible.
            if ((cam.f_82479_ - o.f_82479_) * nx + (cam.f_82481_ - o.f_82481_) * nz < 0) {
                nx = -nx; nz = -nz;
            }
            // This case can only produce the yaw angle or that angle plus pi.
            alvo = (float) Math.atan2(nz, nx);
        }
        // Suaviza só quando a orientação segue a câmera; com yaw fixo trava direto.
        if (Float.isNaN(angulo) || (!Float.isNaN(c.yaw()) && !ContadorAurora.dele(c))) {
            angulo = alvo;
        } else {
            // Shortest signed angular difference, wrapped the same way as dif.
            float d = (float) Math.atan2(Math.sin(alvo - angulo), Math.cos(alvo - angulo));
            // Moves a fraction min(1, 2.4·dt) of the gap: at 60 fps about 4% per frame, at the 0.1
            // s cap 24%, so it never overshoots.
            angulo += d * Math.min(1f, dt * 2.4f);
        }
        // Unit normal of the plate in the horizontal plane.
        float ax = (float) Math.cos(angulo), az = (float) Math.sin(angulo);
        // Slow roll of at most ±0.02 rad around the normal.
        float rol = 0.02f * (float) Math.sin(tc * 0.6);
        // Base ortonormal: direita e cima giradas pelo rolamento, normal no plano horizontal.
        float rl = (float) Math.cos(rol); float sn = (float) Math.sin(rol);
        // Unrolled, right is (az, 0, -ax) and up is (0, 1, 0), both perpendicular to the normal
        // (ax, 0, az); rolling mixes them by cos/sin of rol, which keeps both unit length and
        // orthogonal.
        float rxx = az * rl, rxy = sn, rxz = -ax * rl;
        float uxx = -sn * az, uxy = rl, uxz = sn * ax;
        // The origin is made relative to the camera, so every vertex produced through Quadro is
        // camera-relative.
        Quadro q = new Quadro(o.m_82546_(cam), rxx, rxy, rxz, uxx, uxy, uxz, ax, 0f, az);

        // Depth test stays on so terrain can hide the counter; depth writes go off so translucent
        // layers do not clip one another; culling goes off so quads show whatever their winding.
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();

        // The model-view scope is held only while drawing and is closed by try-with-resources,
        // failures included.
        try (ScopedModelView sv = new ScopedModelView(new Matrix4f())) {
            desenhar(mc, c, q, H, rest, fase, tc);
        } catch (RuntimeException | LinkageError falha) {
            // A failure is reported under the "contador" tag and swallowed, so the frame goes on.
            AmbienteArte.falhou("contador", falha);
        } finally {
            // Runs even after a failure: closes any batch left open, returns cull and depth mask
            // to their defaults and restores the blend cache; the depth test is left enabled.
            AmbienteDraw.fim();
            RenderSystem.enableCull();
            RenderSystem.depthMask(true);
            ChampionsBlend.restoreVanillaCache();
        }
    }

    /** Base ortonormal do contador para o desenho: origem + (direita, cima, normal). */
    record Quadro(Vec3 o, float rx, float ry, float rz,
                  float ux, float uy, float uz,
                  float nx, float ny, float nz) {
        /**
         * Maps plate coordinates (right r, up u, normal n) to camera-relative space as o + r·right
         * + u·up + n·normal. With angulo 0 and no roll, right is (0, 0, -1), so r = 1 lands at o +
         * (0, 0, -1).
         */
        float px(float r, float u, float n) { return (float) o.f_82479_ + rx * r + ux * u + nx * n; }
        float py(float r, float u, float n) { return (float) o.f_82480_ + ry * r + uy * u + ny * n; }
        float pz(float r, float u, float n) { return (float) o.f_82481_ + rz * r + uz * u + nz * n; }
    }

    /**
     * Uses the Quadro basis and the values computed in estagio; callers must have set render state
     * and opened no batch.
     */
    static void desenhar(Minecraft mc, ContadorS2C c, Quadro q, float H, long rest,
                         ContadorCalc.Fase fase, double tc) {
        // Aurora tem desenho próprio.
        if (ContadorAurora.dele(c)) {
            ContadorAurora.desenhar(mc, c, q, H, rest, tc);
            return;
        }
        Matrix4f m = AmbienteDraw.vista;
        // ZERO is the burst window after reaching zero; FINAL is the last stretch with doubled,
        // shaking digits.
        boolean fim = fase == ContadorCalc.Fase.ZERO; // janela de estouro
        boolean finalDez = fase == ContadorCalc.Fase.FINAL;
        // Pulse, drama and the sky flame modulate brightness, shake and digit size below.
        float pz = ContadorCalc.pulso(rest);
        float drama = ContadorCalc.drama(rest, c.posZeroS());
        float chama = AmbienteCeu.chama(tc);
        // Seconds since zero: rest = -1500 gives p = 1.5.
        float p = fim ? -rest / 1000f : 0f; // segundos após o zero

        String texto = fim ? "0" : ContadorCalc.texto(rest);
        // In FINAL the digits are twice the base height.
        float h = finalDez ? H * 2.0f : H;
        float advTexto = 0f;
        // Total text width: "12:34" at h = 3 is 4·1.86 + 1.08 = 8.52.
        for (int i = 0; i < texto.length(); i++) advTexto += avanco(texto.charAt(i)) * h;
        // placaL and placaA are half-extents. For H = 3 and that text: max(8.52, 9.6)·0.5 + 1.65 =
        // 6.45.
        float placaL = Math.max(advTexto, H * 3.2f) * 0.5f + H * 0.55f;
        float placaA = H * 0.95f + (finalDez ? H * 0.55f : 0f);
        // Ao zerar, a placa se ajusta ao tamanho do título.
        AmbienteArte.Texto comecou = fim ? AmbienteArte.texto(tituloDe(c, true).getString(), 0) : null;
        if (comecou != null) {
            // Target half-width fits the title at the same 0.62H size textos uses for it in the
            // burst.
            float alvoL = comecou.aspecto() * H * 0.62f * 0.5f + H * 0.6f;
            float alvoA = H * 0.62f;
            // Smoothstep of p over 0.2 to 0.7 s: p = 0.45 gives u = 0.5.
            float u = Math.min(1f, Math.max(0f, (p - 0.2f) / 0.5f)); u = u * u * (3f - 2f * u);
            placaL = AmbienteDraw.lerp(placaL, alvoL, u);
            placaA = AmbienteDraw.lerp(placaA, alvoA, u);
        }
        // A placa fica atrás da camada mais funda dos dígitos.
        float zFundo = -0.315f * h - 0.06f;
        // Após o zero os dígitos somem em 0.6 s.
        boolean mostraDigitos = !fim || p < 0.6f;
        float placaAlfa = 1.0f;
        // The plate goes first; with depth writes off, later batches paint over it.
        placa(m, q, placaL, placaA, zFundo, placaAlfa, drama, pz, natal(c));

        if (mostraDigitos) {
            // Tremor nos segundos finais.
            float tremor = finalDez ? 0.035f * h * (0.4f + drama) * (0.5f + pz) : 0f;
            // The hash key changes 30 times a second, and salts 71 and 72 give independent x and y
            // offsets.
            float sx = (float) (AmbienteDraw.hash((long) (tc * 30), 71) * tremor);
            float sy = (float) (AmbienteDraw.hash((long) (tc * 30), 72) * tremor);
            // During the burst the digits grow as 1 + 4p and fade linearly over 0.6 s.
            float explode = fim ? 1.0f + p * 4.0f : 1.0f;
            float alfaZero = fim ? Math.max(0f, 1f - p / 0.6f) : 1f;

            // Camadas de profundidade dos dígitos, escurecendo para trás.
            AmbienteDraw.comecarTex(natal(c) ? AmbienteArte.DIGITOS_GELO : AmbienteArte.DIGITOS, false);
            // Layers go from deepest (6) to front, so nearer layers paint over farther ones; the
            // brightness factor runs from 0.42 at the back to about 0.63 at layer 1.
            for (int camada = 6; camada >= 1; camada--) {
                float z = -camada * 0.045f * h;
                float esc = 0.42f + 0.25f * (1f - camada / 6f);
                // Each layer is tinted icy blue for the Christmas theme, or orange otherwise,
                // scaled by its brightness.
                if (natal(c)) {
                    glifos(m, q, texto, h, sx, sy, z, explode, finalDez || fim, pz,
                            esc * 0.3f, esc * 0.55f, esc * 0.95f, alfaZero, 1.0f);
                } else {
                    glifos(m, q, texto, h, sx, sy, z, explode, finalDez || fim, pz,
                            esc * 1.0f, esc * 0.42f, esc * 0.16f, alfaZero, 1.0f);
                }
            }
            // Face frontal dos dígitos.
            glifos(m, q, texto, h, sx, sy, 0.002f, explode, finalDez || fim, pz,
                    1f, 1f, 1f, alfaZero, 1f);
            // Closes the digit batch before the additive glow batch opens.
            AmbienteDraw.fim();

            // Camada de luz aditiva, acesa pela chama do céu, pelo pulso e pelo drama.
            AmbienteDraw.comecarTex(natal(c) ? AmbienteArte.DIGITOS_GELO_LUZ : AmbienteArte.DIGITOS_LUZ, true);
            // Glow strength: with flame, pulse and drama all at 0 it is 0.42; it is clamped to 1
            // when used as alpha.
            float g = 0.42f + 0.18f * chama + 0.45f * pz * (finalDez ? 1.0f : 0.5f) + 0.3f * drama;
            // Glow sits just in front of the face layer at 0.002.
            float gz = 0.03f;
            if (natal(c)) {
                // Glow glyphs are 12% larger and wider; largura above 1 also adds the 1.06 height
                // factor in glifos.
                glifos(m, q, texto, h, sx, sy, gz,
                        explode * 1.12f, finalDez || fim, pz, 0.62f, 0.85f, 1.0f,
                        Math.min(1f, g) * alfaZero, 1.12f);
            } else {
                glifos(m, q, texto, h, sx, sy, gz,
                        explode * 1.12f, finalDez || fim, pz, 1.0f, 0.5f + 0.15f * (1f - drama), 0.14f,
                        Math.min(1f, g) * alfaZero, 1.12f);
            }
            AmbienteDraw.fim();
        }

        // Seis brilhos orbitando a placa.
        AmbienteDraw.comecarTex(AmbienteArte.BRILHO, true);
        // Six sparkles pi/3 apart circle at 0.45 rad/s on an ellipse just outside the plate,
        // moving in and out of its plane at twice that rate.
        for (int i = 0; i < 6; i++) {
            double a = tc * 0.45 + i * Math.PI / 3.0;
            float lx = (float) Math.cos(a) * (placaL + H * 0.25f);
            float ly = (float) Math.sin(a) * (placaA + H * 0.2f) * 0.85f;
            float lz = (float) Math.sin(a * 2) * 0.4f;
            // Sparkle size breathes between 0.07H and 0.13H.
            float s = H * (0.1f + 0.03f * (float) Math.sin(tc * 3 + i));
            // Even-indexed sparkles use the first color of the theme's pair.
            boolean laranja = (i % 2 == 0);
            if (natal(c)) {
                AmbienteDraw.sprite(m, q.px(lx, ly, lz), q.py(lx, ly, lz), q.pz(lx, ly, lz),
                        s, s, 0, 0, 0, 1, 1,
                        laranja ? 0.9f : 1.0f,
                        laranja ? 0.96f : 0.84f,
                        laranja ? 1.0f : 0.5f, 0.75f);
            } else {
            AmbienteDraw.sprite(m, q.px(lx, ly, lz), q.py(lx, ly, lz), q.pz(lx, ly, lz),
                    s, s, 0, 0, 0, 1, 1,
                    laranja ? 1.0f : 0.62f,
                    laranja ? 0.55f : 0.36f,
                    laranja ? 0.2f : 1.0f, 0.75f);
            }
            // A smaller near-white core is drawn over each sparkle.
            AmbienteDraw.sprite(m, q.px(lx, ly, lz), q.py(lx, ly, lz), q.pz(lx, ly, lz),
                    s * 0.35f, s * 0.35f, 0, 0, 0, 1, 1, 1f, 0.95f, 0.85f, 0.9f);
        }
        AmbienteDraw.fim();

        // The burst is drawn only in the ZERO phase, after the sparkles and before the text.
        if (fim) {
            if (natal(c)) estouroNeve(m, q, H, p, tc);
            else estouro(m, q, H, p, tc);
        }

        // Textos por último.
        textos(mc, c, q, H, h, texto, rest, finalDez, fim, p, placaA);
    }

    /** Avanço horizontal de um caractere, em unidades da altura dos dígitos. */
    static float avanco(char ch) { return ch == ':' ? AVANCO_DOIS_PONTOS : AVANCO; }

    /**
     * Desenha o texto como quads de glifos de uma folha "0123456789:", centrado na origem;
     * os dois últimos dígitos (ou todos, se {@code tudoPulsa}) pulsam.
     */
    static void glifos(Matrix4f m, Quadro q, String texto, float h,
                               float sx, float sy, float z, float escala, boolean tudoPulsa,
                               float pulso, float r, float g, float b, float a, float largura) {
        // An almost invisible pass is skipped entirely.
        if (a <= 0.01f) return;
        // Centrado no meio; sx/sy deslocam o texto (tremor).
        float total = 0f;
        // Same width sum as in desenhar, so the text is centered on the plate origin.
        for (int i = 0; i < texto.length(); i++) total += avanco(texto.charAt(i)) * h;
        float x = -total / 2.0f;
        int n = texto.length();
        for (int i = 0; i < n; i++) {
            char ch = texto.charAt(i);
            float av = avanco(ch) * h;
            // Index into the 11-cell sheet; a character not found still advances but draws
            // nothing.
            int idx = "0123456789:".indexOf(ch);
            if (idx >= 0) {
                // Without tudoPulsa only the last two characters pulse: in "12:34" that is "3" and
                // "4".
                boolean pulsa = tudoPulsa || i >= n - 2;
                // Pulsing glyphs grow by up to 11%, or 18% when all pulse, times the pulse value.
                float pop = escala * (pulsa ? 1.0f + (tudoPulsa ? 0.18f : 0.11f) * pulso : 1f);
                float cx = x + av / 2.0f + sx;
                float cy = sy;
                // Half-width is two-thirds of the half-height, a 2:3 glyph, widened by largura.
                float hw = h * 0.5f * 0.6666667f * pop * largura;
                float hh = h * 0.5f * pop * (largura > 1f ? 1.06f : 1f);
                // U spans idx/11 to (idx+1)/11: ':' (idx 10) uses 10/11 to 1.
                float u0 = (float) (idx * 128) / (128 * "0123456789:".length());
                float u1 = (idx + 1.0f) / "0123456789:".length();
                // Quad centered at (cx, cy, z) spanned by the plate's right and up vectors.
                AmbienteDraw.quad(m, q.px(cx, cy, z), q.py(cx, cy, z), q.pz(cx, cy, z),
                        q.rx, q.ry, q.rz, q.ux, q.uy, q.uz,
                        hw, hh, u0, 0f, u1, 1f, r, g, b, a);
            }
            x += av;
        }
    }

    /** Placa de fundo: miolo escuro em leque de triângulos + borda colorida em degradê. */
    static void placa(Matrix4f m, Quadro q, float hl, float ha, float z, float alfa,
                              float drama, float pulso, boolean natal) {
        // c0 colors the fill center and c1 its rim; t0 and t1 are the two sides of the border
        // gradient.
        float[] c0 = natal ? new float[]{0.04f, 0.09f, 0.19f} : new float[]{0.10f, 0.04f, 0.16f};
        float[] c1 = natal ? new float[]{0.015f, 0.035f, 0.08f} : new float[]{0.035f, 0.015f, 0.06f};
        float[] t0 = natal ? new float[]{0.95f, 0.76f, 0.40f} : new float[]{1.00f, 0.50f, 0.15f};
        float[] t1 = natal ? new float[]{0.60f, 0.82f, 1.00f} : new float[]{0.70f, 0.30f, 1.00f};
        // Hexágono com duas quinas chanfradas.
        float corte = Math.min(hl, ha) * 0.32f;
        float[][] pts = { {-hl + corte, ha}, {hl, ha}, {hl, -ha + corte}, {hl - corte, -ha},
                {-hl, -ha}, {-hl, ha - corte} };
        AmbienteDraw.comecarCor(false, VertexFormat.Mode.TRIANGLES);
        // Six fan triangles from the center to each outline edge; the darker rim color and higher
        // alpha go on the outer vertices.
        for (int i = 0; i < pts.length; i++) {
            float[] a0 = pts[i], a1 = pts[(i + 1) % pts.length];
            AmbienteDraw.vc(m, q.px(0, 0, z), q.py(0, 0, z), q.pz(0, 0, z), c0[0], c0[1], c0[2], 0.80f * alfa);
            AmbienteDraw.vc(m, q.px(a0[0], a0[1], z), q.py(a0[0], a0[1], z), q.pz(a0[0], a0[1], z), c1[0], c1[1], c1[2], 0.86f * alfa);
            AmbienteDraw.vc(m, q.px(a1[0], a1[1], z), q.py(a1[0], a1[1], z), q.pz(a1[0], a1[1], z), c1[0], c1[1], c1[2], 0.86f * alfa);
        }
        AmbienteDraw.fim();
        // Border width is at least 0.05 world units.
        float lw = Math.max(0.05f, ha * 0.035f);
        // Border brightness rises with drama, and with pulse only when drama is non-zero.
        float br = (0.55f + 0.25f * pulso * drama + 0.2f * drama) * alfa;
        AmbienteDraw.comecarCor(true, VertexFormat.Mode.QUADS);
        float in = 0.93f; // borda um pouco para dentro do contorno
        for (int i = 0; i < pts.length; i++) {
            float[] a0 = pts[i], a1 = pts[(i + 1) % pts.length];
            // The border is pulled in to 93% of the outline.
            float x0 = a0[0] * in, y0 = a0[1] * in, x1 = a1[0] * in, y1 = a1[1] * in;
            float dx = x1 - x0, dy = y1 - y0;
            float l = (float) Math.sqrt(dx * dx + dy * dy);
            // Degenerate edges would divide by zero when normalized.
            if (l < 1e-4f) continue;
            // The outline runs clockwise in plate space, so (-dy, dx) points outward; the t1 side
            // at 0.6 brightness lies outside and t0 lies inside.
            float ox = -dy / l * lw, oy = dx / l * lw; // normal (espessura) da aresta
            float zt = z + 0.01f; // à frente da placa
            AmbienteDraw.vc(m, q.px(x0 - ox, y0 - oy, zt), q.py(x0 - ox, y0 - oy, zt), q.pz(x0 - ox, y0 - oy, zt), t0[0], t0[1], t0[2], br);
            AmbienteDraw.vc(m, q.px(x1 - ox, y1 - oy, zt), q.py(x1 - ox, y1 - oy, zt), q.pz(x1 - ox, y1 - oy, zt), t0[0], t0[1], t0[2], br);
            AmbienteDraw.vc(m, q.px(x1 + ox, y1 + oy, zt), q.py(x1 + ox, y1 + oy, zt), q.pz(x1 + ox, y1 + oy, zt), t1[0], t1[1], t1[2], br * 0.6f);
            AmbienteDraw.vc(m, q.px(x0 + ox, y0 + oy, zt), q.py(x0 + ox, y0 + oy, zt), q.pz(x0 + ox, y0 + oy, zt), t1[0], t1[1], t1[2], br * 0.6f);
        }
        AmbienteDraw.fim();
    }

    /** Estouro natalino: clarão + 160 partículas de luz que se espalham devagar. */
    static void estouroNeve(Matrix4f m, Quadro q, float H, float p, double tc) {
        // Nothing is drawn after 6 s.
        if (p > 6.0f) return;
        AmbienteDraw.comecarTex(AmbienteArte.BRILHO, true);
        // The flash fades out by 1.2 s, squared for a faster drop.
        float fl = Math.max(0f, 1f - p / 1.2f);
        // The flash grows with sqrt(p): H·0.8 at zero, H·9.8 at p = 1.
        float s = H * (0.8f + 9 * (float) Math.sqrt(p));
        AmbienteDraw.sprite(m, q.px(0, 0, 0.2f), q.py(0, 0, 0.2f), q.pz(0, 0, 0.2f), s, s, 0, 0, 0, 1, 1, 0.85f, 0.95f, 1f, fl * fl);
        AmbienteDraw.sprite(m, q.px(0, 0, 0.2f), q.py(0, 0, 0.2f), q.pz(0, 0, 0.2f), s * 1.8f, s * 1.8f, 0, 0, 0, 1, 1, 1f, 0.82f, 0.45f, fl * fl * 0.45f);
        // Each particle's direction, speed and size come from hashes of its index with fixed
        // salts, so the pattern is identical every frame and only p moves it.
        for (int i = 0; i < 160; i++) {
            double th = AmbienteDraw.h01(i, 81) * Math.PI * 2;
            // cos(ph) equals the hash value, which becomes the vertical component dy.
            double ph = Math.acos(AmbienteDraw.hash(i, 82)); // direção esférica
            float vel = H * (1.8f + 2.4f * (float) AmbienteDraw.h01(i, 83));
            float t = (float) AmbienteDraw.h01(i, 84);
            float dx = (float) (Math.sin(ph) * Math.cos(th));
            float dy = (float) Math.cos(ph);
            float dz = (float) (Math.sin(ph) * Math.sin(th));
            // Distância com desaceleração exponencial.
            float dist = vel * (1f - (float) Math.exp(-p * 1.4f)) / 1.4f;
            // Sideways sway grows with time.
            float lx = dx * dist + 0.25f * (float) Math.sin(tc * 1.3 + i) * p;
            // Slow sinking of 0.105·p².
            float ly = dy * dist - 0.35f * p * p * 0.3f;
            float lz = dz * dist;
            // Particles fade out linearly by 5.5 s.
            float c = Math.max(0f, 1f - p / 5.5f);
            float tam = H * (0.04f + 0.05f * t) * (1f + 0.4f * (float) Math.sin(tc * 9 + i));
            // Every seventh index is gold: 23 of the 160.
            boolean ouro = (i % 7 == 0); // algumas partículas douradas
            AmbienteDraw.sprite(m, q.px(lx, ly, lz), q.py(lx, ly, lz), q.pz(lx, ly, lz), tam, tam, 0, 0, 0, 1, 1,
                    ouro ? 1f : 0.9f, ouro ? 0.84f : 0.96f, ouro ? 0.5f : 1f, c);
        }
        AmbienteDraw.fim();
    }

    /** Estouro padrão: clarão, 120 centelhas com gravidade e morcegos voando. */
    static void estouro(Matrix4f m, Quadro q, float H, float p, double tc) {
        // Nothing is drawn after 4 s.
        if (p > 4.0f) return;
        AmbienteDraw.comecarTex(AmbienteArte.BRILHO, true);
        float fl = Math.max(0f, 1f - p / 1.1f);
        float s = H * (0.8f + 9 * (float) Math.sqrt(p));
        AmbienteDraw.sprite(m, q.px(0, 0, 0.2f), q.py(0, 0, 0.2f), q.pz(0, 0, 0.2f), s, s, 0, 0, 0, 1, 1, 1f, 0.7f, 0.35f, fl * fl);
        AmbienteDraw.sprite(m, q.px(0, 0, 0.2f), q.py(0, 0, 0.2f), q.pz(0, 0, 0.2f), s * 1.8f, s * 1.8f, 0, 0, 0, 1, 1, 0.6f, 0.3f, 1f, fl * fl * 0.5f);
        for (int i = 0; i < 120; i++) {
            double th = AmbienteDraw.h01(i, 81) * Math.PI * 2;
            double ph = Math.acos(AmbienteDraw.hash(i, 82));
            float vel = H * (2.2f + 2.6f * (float) AmbienteDraw.h01(i, 83));
            float dx = (float) (Math.sin(ph) * Math.cos(th));
            float dy = (float) Math.cos(ph);
            float dz = (float) (Math.sin(ph) * Math.sin(th));
            // Ballistic motion: constant velocity along the direction plus a -2.5·p² drop.
            float lx = dx * vel * p, ly = dy * vel * p - 2.5f * p * p, lz = dz * vel * p;
            // Sparks fade out by 3.2 s.
            float c = Math.max(0f, 1f - p / 3.2f);
            float t = (float) AmbienteDraw.h01(i, 84);
            float tam = H * (0.05f + 0.04f * t) * (1f + 0.5f * (float) Math.sin(tc * 20 + i));
            // t moves each spark's color from orange (t = 0) toward violet (t = 1).
            AmbienteDraw.sprite(m, q.px(lx, ly, lz), q.py(lx, ly, lz), q.pz(lx, ly, lz), tam, tam,
                    0, 0, 0, 1, 1, AmbienteDraw.lerp(1f, 0.65f, t), AmbienteDraw.lerp(0.6f, 0.3f, t),
                    AmbienteDraw.lerp(0.2f, 1f, t), c);
        }
        AmbienteDraw.fim();
        // Morcegos: folha com 4 quadros de animação na horizontal.
        AmbienteDraw.comecarTex(AmbienteArte.MORCEGO, false);
        // 28 bats fly outward and upward, drifting 0.5·p along the normal.
        for (int i = 0; i < 28; i++) {
            double th = AmbienteDraw.h01(i, 91) * Math.PI * 2;
            float vel = H * (1.4f + 1.2f * (float) AmbienteDraw.h01(i, 92));
            float lx = (float) Math.cos(th) * vel * p;
            float lz = (float) Math.sin(th) * vel * p * 0.8f + 0.5f * p;
            float ly = H * 0.7f * p + (float) Math.sin(p * 5 + i) * 0.3f;
            // Alpha fades in over the first 1/6 s and out between 2.8 and 3.6 s: p = 3.2 gives
            // 0.5.
            float a = Math.max(0f, Math.min(1f, (3.6f - p) / 0.8f)) * Math.min(1f, p * 6f);
            // Frame advances 14 times a second and wraps to 0..3 through the mask; adding i
            // staggers the bats.
            int quadro = (int) Math.floor(tc * 14 + i) & 3;
            float tam = H * (0.22f + 0.1f * (float) AmbienteDraw.h01(i, 93));
            // U picks one quarter of the sheet per frame, and V uses only the 0.2 to 0.8 band.
            AmbienteDraw.sprite(m, q.px(lx, ly, lz), q.py(lx, ly, lz), q.pz(lx, ly, lz),
                    tam, tam * 0.6f, 0.2f * (float) Math.sin(tc * 3 + i),
                    quadro / 4f, 0.2f, (quadro + 1) / 4f, 0.8f, 1f, 1f, 1f, a);
        }
        AmbienteDraw.fim();
    }

    // ===== TEXTOS: título, legenda, subtítulo =====

    /** Se o contador usa o tema natalino. */
    static boolean natal(ContadorS2C c) {
        // Null-safe; only the exact theme "natal" counts.
        return c != null && "natal".equals(c.tema());
    }

    /** Texto natalino do campo no idioma atual; "" se indisponível. */
    static String textoNatal(String campo) {
        try {
            // Looks up the Christmas text for the current language; a missing state or any failure
            // gives "", and callers then fall back to translation keys.
            NatalEstado e = NatalCliente.estado();
            return e == null ? "" : e.texto(Minecraft.m_91087_().m_91102_().m_264236_(), campo);
        } catch (RuntimeException | LinkageError ignorado) {
            return "";
        }
    }

    /** Título do contador (ou do zerado), com sufixo de teste no preview. */
    static Component tituloDe(ContadorS2C c, boolean fim) {
        // A missing or blank theme uses the "halloween" translation keys.
        String tema = (c.tema() == null || c.tema().isBlank()) ? "halloween" : c.tema();
        // Christmas text from the state wins; if it is empty, the translation keys below are used.
        if (natal(c)) {
            String o = textoNatal(fim ? "zerado" : "titulo");
            if (!o.isEmpty()) return Component.m_237113_(o);
        }
        Component t;
        // The zero title always comes from the theme's "comecou" key; a custom title applies only
        // while counting.
        if (fim) {
            t = Component.m_237115_("ambiente.dragonminez." + tema + ".comecou");
        } else {
            t = (c.titulo() != null && !c.titulo().isBlank())
                    ? Component.m_237113_(c.titulo())
                    : Component.m_237115_("ambiente.dragonminez." + tema + ".titulo");
        }
        // Preview counters get two spaces and the test marker appended to the title.
        if (c.preview()) t = t.m_6881_().m_7220_(Component.m_237113_("  "))
                .m_7220_(Component.m_237115_("ambiente.dragonminez.contador.teste"));
        return t;
    }

    /**
     * Título acima da placa (no centro ao zerar), subtítulo natalino ao zerar e as legendas
     * das unidades sob cada grupo de dígitos.
     */
    static void textos(Minecraft mc, ContadorS2C c, Quadro q, float H, float h, String texto,
                       long rest, boolean finalDez, boolean fim, float p, float placaA) {
        // Title fades in over p 0.35 to 0.85, after the digits are gone and while the plate is
        // resizing: p = 0.6 gives 0.5.
        float alfaTitulo = fim ? Math.min(1f, Math.max(0f, (p - 0.35f) / 0.5f)) : 1f;
        // During the burst the title sits at the plate center and is larger; otherwise it sits
        // above the plate.
        float tamTitulo = fim ? H * 0.62f : H * 0.4f;
        float yTitulo = fim ? 0f : placaA + H * 0.4f;
        if (alfaTitulo > 0.02f)
            rotulo(q, AmbienteArte.texto(tituloDe(c, fim).getString(), 0), 0f, yTitulo,
                    tamTitulo, alfaTitulo);
        // The Christmas subtitle sits below the centered title and shares its fade.
        if (fim && natal(c) && alfaTitulo > 0.02f) {
            String sub = textoNatal("zeradoSub");
            rotulo(q, AmbienteArte.texto(sub.isEmpty()
                    ? Component.m_237115_("ambiente.dragonminez.natal.comecou.sub").getString() : sub,
                    1), 0f, -H * 0.52f, H * 0.24f, alfaTitulo);
        }

        // Unit captions appear only in the normal phase, not in FINAL or the burst.
        if (!fim && !finalDez) {
            // One unit character per colon-separated group; the g < un.length check guards against
            // more groups than units.
            char[] un = ContadorCalc.unidades(rest);
            float total = 0f;
            for (int i = 0; i < texto.length(); i++) total += avanco(texto.charAt(i)) * h;
            float x = -total / 2.0f, ini = x;
            int g = 0;
            // The loop runs one step past the end so the last group is closed too.
            for (int i = 0; i <= texto.length(); i++) {
                if (i == texto.length() || texto.charAt(i) == ':') {
                    if (g < un.length) {
                        // Legenda centrada sob o grupo.
                        float cx = (ini + x) / 2.0f;
                        // Captions sit at -0.66h, just under the digits, whose half-height is
                        // 0.5h.
                        rotulo(q, AmbienteArte.texto(Component.m_237115_(
                                "ambiente.dragonminez.contador." + unidade(un[g])).getString(), 1),
                                cx, -h * 0.66f, H * 0.2f, 1f);
                    }
                    g++;
                    // The colon's advance is skipped so that the next group starts after it.
                    if (i < texto.length()) x += avanco(':') * h;
                    ini = x;
                } else {
                    x += avanco(texto.charAt(i)) * h;
                }
            }
        }
    }

    /** Uma linha de texto centrada no plano do contador. */
    static void rotulo(Quadro q, AmbienteArte.Texto t, float lx, float ly, float altura, float alfa) {
        // Missing text art is skipped.
        if (t == null) return;
        // z 0.08 puts labels in front of both the digit faces and the glow.
        float z = 0.08f; // à frente da placa
        float hh = altura * 0.5f;
        // Width follows the texture's aspect ratio, so text is not stretched.
        float hw = hh * t.aspecto();
        // Each label uses its own texture, so it gets a batch of its own.
        AmbienteDraw.comecarTex(t.id(), false);
        AmbienteDraw.quad(AmbienteDraw.vista,
                q.px(lx, ly, z), q.py(lx, ly, z), q.pz(lx, ly, z),
                q.rx, q.ry, q.rz, q.ux, q.uy, q.uz,
                hw, hh, 0f, 0f, 1f, 1f, 1f, 1f, 1f, alfa);
        AmbienteDraw.fim();
    }

    static String unidade(char u) {
        // Any character other than d, h or m maps to seconds.
        return switch (u) {
            case 'd' -> "dias";
            case 'h' -> "horas";
            case 'm' -> "minutos";
            default -> "segundos";
        };
    }

    static int cor(int rgb, float a) {
        // Alpha is clamped to [0.05, 1] and put in the top byte (0.5 gives 127); rgb must fit in
        // the low 24 bits or it mixes into the alpha.
        return ((int) (Math.max(0.05f, Math.min(1f, a)) * 255) << 24) | rgb;
    }

}
