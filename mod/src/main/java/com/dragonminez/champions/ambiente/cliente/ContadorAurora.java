package com.dragonminez.champions.ambiente.cliente;

import com.dragonminez.champions.ambiente.comum.AmanhecerPlacaCalc;
import com.dragonminez.champions.ambiente.comum.ContadorCalc;
import com.dragonminez.champions.ambiente.rede.ContadorS2C;
import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.dragonminez.champions.colheita.cliente.AmCliente;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;

/**
 * Tema Aurora do contador: quadro de 6 pontas com ceu em gradiente, sol nascendo
 * no horizonte, estrelas, raios, moldura e digitos em camadas. Perto da entrega
 * o quadro vira um dial de 12 runas que se apagam. So cliente.
 */
final class ContadorAurora {

    private ContadorAurora() {}

    static final float CAMADAS = 6f;
    static final float FRACAO = 0.27f;
    static final float AV = 0.62f;
    static final float AV2 = 0.36f;

    static final float GIRO_MAX = (float) Math.toRadians(22);

    static boolean dele(ContadorS2C c) {
        return c != null && AmanhecerPlacaCalc.dele(c.tema());
    }

    /** t0 do bloco "abertura" do AmShow; 60s quando ausente ou invalido. */
    static double entregaS() {
        try {
            AmShow s = AmShow.get();
            AmShow.Bloco b = s == null ? null : s.bloco("abertura");
            // The negated comparison also sends NaN to the 60 s fallback, not only zero or
            // negative values.
            if (b == null || !(b.t0 > 0)) return 60d;
            return b.t0;
        } catch (RuntimeException | LinkageError e) {
            return 60d;
        }
    }

    /** Tempo dentro da abertura: do AmCliente quando esse bloco toca, senao derivado do rest. */
    static double tAbertura(long rest, double entrega) {
        try {
            if ("abertura".equals(AmCliente.bloco())) return AmCliente.tBloco();
        } catch (RuntimeException | LinkageError e) {
            // fallback abaixo.
        }
        // Worked case: entrega 60 and rest 45000 ms give tA = 15 s. tA goes negative while rest is
        // still longer than the delivery.
        return entrega - rest / 1000d;
    }

    /** Runas vivas (0..12): da curva "portal.runas" durante a abertura, senao pelo tempo. */
    static int vivas(double t) {
        try {
            if ("abertura".equals(AmCliente.bloco())) {
                return (int) Math.round(Math.max(0d, Math.min(12d,
                        AmCliente.curva("portal.runas", 12d))));
            }
        } catch (RuntimeException | LinkageError e) {
            // fallback abaixo.
        }
        return AmanhecerPlacaCalc.vivas(t);
    }

    static void desenhar(Minecraft mc, ContadorS2C c, ContadorRender.Quadro q0, float H,
                         long rest, double tc) {
        // If the art cannot be prepared, the whole counter is skipped for this frame.
        if (!ContadorAuroraArte.garantir()) return;
        Matrix4f m = AmbienteDraw.vista;

        // Modo 'adiado': placa tematizada sem digitos.
        if ("amanhecer_adiado".equals(c.tema())) {
            adiado(m, q0, H, tc);
            return;
        }

        double entrega = entregaS();
        double tA = tAbertura(rest, entrega);
        // Nothing is drawn in the last 2.8 s of the opening. With the default 60 s delivery, fim
        // is 57.2.
        double fim = entrega - 2.8;
        if (tA >= fim) return;
        // Counting is in milliseconds. With entrega 60, the delivery starts once rest is at or
        // below 60000.
        boolean emDial = rest <= entrega * 1000d;
        double tE = emDial ? tA : -1d;
        // The frame shrinks to dial size by tE = 1.35 (see mo). The switch to the real dial waits
        // until 1.45, so the swap happens after the frame already matches. Keep 1.45 above the
        // 1.35 end of that smoothstep.
        if (emDial && !(tE < 1.45)) dial(m, q0, H, tA, tc, fim);
        else quadroCheio(mc, c, m, q0, H, rest, tc, emDial, (float) tE, entrega);
    }

    static float ss(float a, float b, float x) {
        // b must differ from a or the division gives Infinity or NaN. Callers pass constants or a
        // width floored at 0.05.
        float u = Math.max(0f, Math.min(1f, (x - a) / (b - a)));
        return u * u * (3f - 2f * u);
    }

    static float mix(float a, float b, float u) { return a + (b - a) * u; }

    /** Hash -> [0,1) para layout pseudo-aleatorio estavel. */
    static float h01(int i, int s) {
        // The same (i, s) always gives the same value, so star, ray and spark layouts stay still
        // between frames. Subtracting the floor keeps the result in [0,1) even when the sine is
        // negative.
        double v = Math.sin(i * 127.1 + s * 311.7) * 43758.5453;
        return (float) (v - Math.floor(v));
    }

    /** Limites X do quadro numa altura y (cantos cortados). */
    static float[] bordaX(float y, float hl, float ha, float corte) {
        // Only the top-left and bottom-right corners are cut, at 45 degrees. For example, with ha
        // 1, corte 0.3 and y 0.9, the left edge moves in by 0.2.
        float l = y > ha - corte ? -hl + (y - (ha - corte)) : -hl;
        float r = y < -ha + corte ? hl - (-ha + corte - y) : hl;
        return new float[]{l, r};
    }

    /* ========== QUADRO FRONTAL ========== */

    /** Quadro completo com digitos; durante a entrega encolhe rumo ao dial. */
    static void quadroCheio(Minecraft mc, ContadorS2C c, Matrix4f m, ContadorRender.Quadro q0, float H,
                            long rest, double tc, boolean emDial, float tE, double entrega) {
        // Digits and unit letters never show less than 11000 ms, even when rest is lower during
        // the delivery morph.
        String texto = ContadorCalc.texto(Math.max(rest, 11000L));
        char[] un = ContadorCalc.unidades(Math.max(rest, 11000L));
        float nascer = AmanhecerPlacaCalc.nascer(rest);
        float h = H;
        boolean ultimos = AmanhecerPlacaCalc.ultimosDez(rest, entrega);
        boolean conv = !"amanhecer".equals(c.tema());
        // pulso decai a cada segundo inteiro do rest
        long dentro = Math.floorMod(rest, 1000L);
        // dentro falls from 999 to 0 as rest counts down. At 999, pulso is about 0.99; at 500 it
        // is about 0.03; at 0 it is about 0.0009. The effect is a sharp flash just after each
        // whole second.
        float pulso = (float) Math.exp(-((1000L - dentro) / 1000f) * 7d);
        // raios mais fortes nos ultimos 10s
        float kR = AmanhecerPlacaCalc.raios(rest) + (ultimos ? 0.18f * pulso : 0f);

        float larguraTexto = larg(texto, h);
        float hl = Math.max(larguraTexto, H * 3.2f) * 0.5f + H * 0.55f;
        float ha = H * 0.95f;
        // na entrega o quadro encolhe ate o tamanho do dial
        float mo = emDial ? ss(0.15f, 1.35f, tE) : 0f;
        hl = mix(hl, H * 1.12f, mo);
        ha = mix(ha, H * 1.12f, mo);

        // tremor so nos ultimos 10s
        ContadorRender.Quadro q = q0;
        if (ultimos) {
            // A new random offset is picked 30 times per second. Seeds 71 and 72 keep the x and y
            // shakes independent. dx moves along the frame's right axis (x and z only) and dy
            // moves along world Y.
            float dx = (h01((int) Math.floor(tc * 30d), 71) - 0.5f) * 0.06f * (H / 3f) * (0.4f + pulso);
            float dy = (h01((int) Math.floor(tc * 30d), 72) - 0.5f) * 0.06f * (H / 3f) * (0.4f + pulso);
            q = new ContadorRender.Quadro(q0.o().m_82520_(q0.rx() * dx, dy, q0.rz() * dx),
                    q0.rx(), q0.ry(), q0.rz(), q0.ux(), q0.uy(), q0.uz(),
                    q0.nx(), q0.ny(), q0.nz());
        }

        // Layer depths: digit layers go down to -6*0.045h = -0.27h, the shadow sits at -6.5*0.045h
        // = -0.2925h, and the sky at -0.315h-0.06. The sky therefore stays behind every digit
        // layer for any positive h.
        float zF = -0.315f * h - 0.06f;
        // The horizon sits at 27% of the height from the bottom. With ha 1, yH is -0.46. dial()
        // repeats the 0.27.
        float yH = -ha + 2f * ha * FRACAO;

        boolean simples = AmbienteCliente.reduzido();
        if (!simples) raios(m, q, H, zF - 0.1f, yH, kR, tc);
        ceu(m, q, hl, ha, zF, yH, nascer, 1f, 1f);
        estrelas(m, q, H, hl, ha, yH, zF + 0.005f, nascer, tc, 1f - mo);
        sol(m, q, H, ha, yH, zF + 0.008f, nascer, 1f - mo * 0.4f);
        ContadorAuroraFaixa.desenhar(m, q, H, hl, ha, zF + 0.012f, yH, 1f, tc, 1f, nascer);
        float trim = conv ? 0.35f * pulso + 0.15f : 0.22f * (float) Math.sin(tc * 1.2d);
        moldura(m, q, H, hl, ha, zF + 0.016f, trim, 1f);

        // digitos somem no inicio da entrega
        float aDig = emDial ? (1f - ss(0f, 0.32f, tE)) : 1f;
        if (aDig > 0.01f) {
            // sombra escura atras dos digitos
            AmbienteDraw.comecarTex(ContadorAuroraArte.DIGITOS_LUZ, false);
            ContadorRender.glifos(m, q, texto, h, 0f, 0f, -0.29250002f * h, 1f, false, pulso,
                    0.05f, 0.02f, 0.13f, 0.82f * aDig, 1.22f);
            AmbienteDraw.fim();
            // 6 camadas de profundidade, do fundo para a frente
            AmbienteDraw.comecarTex(ContadorAuroraArte.DIGITOS, false);
            for (int cam = 6; cam >= 1; cam--) {
                // k runs from 0 at the back layer to 5/6 at the front one, so red and green
                // brighten toward the face.
                float k = 1f - cam / 6f;
                ContadorRender.glifos(m, q, texto, h, 0f, 0f, -cam * 0.045f * h, 1f,
                        false, pulso,
                        mix(0.2f, 0.72f, k), // r
                        mix(0.1f, 0.3f, k), //  g
                        0.42f, aDig, 1f);
            }
            // face branca na frente
            ContadorRender.glifos(m, q, texto, h, 0f, 0f, 0.002f, 1f,
                    false, pulso, 1f, 1f, 1f, aDig, 1f);
            AmbienteDraw.fim();
            // brilho aditivo sobre os digitos, pulsando
            float gl = 0.16f + 0.06f * (float) Math.sin(tc * 1.6d)
                    + (conv ? 0.26f : 0.1f) * pulso
                    + (ultimos ? 0.3f * pulso : 0f);
            AmbienteDraw.comecarTex(ContadorAuroraArte.DIGITOS_LUZ, true);
            ContadorRender.glifos(m, q, texto, h, 0f, 0f, 0.03f, 1f, false,
                    pulso, 1f, 0.62f, 0.24f, Math.min(1f, gl) * aDig, 1.12f);
            AmbienteDraw.fim();
            // titulo acima, unidades sob cada grupo e subtitulo abaixo
            ContadorRender.rotulo(q, ContadorAuroraArte.texto(tituloDe(c).getString(), 0),
                    0f, ha + H * 0.46f, H * 0.56f, aDig);
            float x = -larguraTexto / 2f;
            // Each unit label is centered between its group's start and end. The colon counts as
            // 0.36h here, not its glyph advance.
            float ini = x;
            int g = 0;
            for (int i = 0; i <= texto.length(); i++) {
                if (i == texto.length() || texto.charAt(i) == ':') {
                    // Groups past the end of un get no unit label.
                    if (g < un.length) ContadorRender.rotulo(q,
                            ContadorAuroraArte.texto(Component.m_237115_(
                                    "ambiente.dragonminez.contador." + ContadorRender.unidade(un[g])).getString(), 1),
                            (ini + x) / 2f, -h * 0.72f, H * 0.25f, aDig);
                    g++;
                    if (i < texto.length()) x += 0.36f * h;
                    ini = x;
                } else x += ContadorRender.avanco(texto.charAt(i)) * h;
            }
            // chamado has no subtitle, other non-amanhecer themes show the go text, and amanhecer
            // shows the date.
            String sub = "amanhecer_chamado".equals(c.tema()) ? null
                    : conv ? Component.m_237115_("ambiente.dragonminez.amanhecer.ir").getString()
                    : dataDe(c);
            if (sub != null)
                ContadorRender.rotulo(q, ContadorAuroraArte.texto(sub, 2),
                        0f, -ha - H * 0.33f, H * 0.36f, aDig);
        }

        if (!simples) lumes(m, q, H, hl, ha, kR, tc, 1f - mo);
        if (emDial) entrega(m, q, H, texto, tE, H * 1.12f);
    }

    /** Titulo tematizado do contador. */
    static Component tituloDe(ContadorS2C c) {
        return Component.m_237115_("ambiente.dragonminez." + c.tema() + ".titulo");
    }

    private static String dataChave = "";
    private static String dataTexto;

    /** Data-alvo no idioma do jogador e fuso local, em maiusculas; cache por idioma+alvo, null em falha. */
    static String dataDe(ContadorS2C c) {
        try {
            String lang = Minecraft.m_91087_().m_91102_().m_264236_();
            String chave = lang + "|" + c.alvoMs();
            // A failed format leaves dataChave unchanged, so it is retried on the next frame.
            if (chave.equals(dataChave)) return dataTexto;
            String[] p = lang.split("_");
            // A code like pt_br becomes Locale("pt", "BR"). Any other shape falls back to
            // Locale.ROOT.
            Locale l = p.length == 2 ? new Locale(p[0], p[1].toUpperCase(Locale.ROOT)) : Locale.ROOT;
            String padrao = Component.m_237115_("ambiente.dragonminez.amanhecer.data").getString();
            // The pattern comes from the translation file. An invalid one throws, and the catch
            // returns null.
            dataTexto = DateTimeFormatter.ofPattern(padrao, l).withZone(ZoneId.systemDefault())
                    .format(Instant.ofEpochMilli(c.alvoMs())).toUpperCase(l);
            dataChave = chave;
            return dataTexto;
        } catch (RuntimeException e) {
            return null; // so o subtitulo some; o quadro segue
        }
    }

    /** Largura da string no espaco do mundo. */
    static float larg(String t, float h) {
        float w = 0f;
        for (int i = 0; i < t.length(); i++) w += ContadorRender.avanco(t.charAt(i)) * h;
        return w;
    }

    /** Paradas do gradiente do ceu: {posicao, r, g, b}. */
    static final float[][] CEU = {
            {0.00f, 1.00f, 0.72f, 0.34f},
            {0.10f, 0.98f, 0.50f, 0.36f},
            {0.26f, 0.72f, 0.26f, 0.48f},
            {0.50f, 0.36f, 0.14f, 0.52f},
            {0.78f, 0.15f, 0.07f, 0.34f},
            {1.00f, 0.06f, 0.03f, 0.16f}};

    /** Cor do ceu na altura u, misturada com a base escura conforme luz. */
    static float[] ceuCor(float u, float luz) {
        u = Math.max(0f, Math.min(1f, u));
        float[] c = {0.06f, 0.03f, 0.16f};
        for (int i = 1; i < CEU.length; i++) if (u <= CEU[i][0]) {
            // Worked case: u 0.18 lies between stops 0.10 and 0.26, so k is 0.5 and red is 0.85.
            // Values of u beyond the last stop keep the dark base color.
            float k = (u - CEU[i - 1][0]) / (CEU[i][0] - CEU[i - 1][0]);
            for (int j = 0; j < 3; j++) c[j] = mix(CEU[i - 1][j + 1], CEU[i][j + 1], k);
            break;
        }
        // With luz 0 every height collapses to the base color, which equals the last stop.
        c[0] = mix(0.06f, c[0], luz);
        c[1] = mix(0.03f, c[1], luz);
        c[2] = mix(0.16f, c[2], luz);
        return c;
    }

    static void ceu(Matrix4f m, ContadorRender.Quadro q, float hl, float ha, float z,
                    float yH, float nascer, float alfa, float luz) {
        float corte = Math.min(hl, ha) * 0.32f;
        // quanto maior o nascer, mais alto o gradiente se estende
        float abre = 0.42f + 0.58f * nascer;
        float al = 0.96f * alfa;
        int n = 26;
        AmbienteDraw.comecarCor(false, VertexFormat.Mode.QUADS);
        for (int i = 0; i < n; i++) {
            float y0 = yH + (ha - yH) * i / n;
            float y1 = yH + (ha - yH) * (i + 1) / n;
            float[] a = bordaX(y0, hl, ha, corte);
            float[] b = bordaX(y1, hl, ha, corte);
            float[] c0 = ceuCor((i / (float) n) / abre, luz);
            float[] c1 = ceuCor(((i + 1) / (float) n) / abre, luz);
            AmbienteDraw.vc(m, q.px(a[0], y0, z), q.py(a[0], y0, z), q.pz(a[0], y0, z), c0[0], c0[1], c0[2], al);
            AmbienteDraw.vc(m, q.px(a[1], y0, z), q.py(a[1], y0, z), q.pz(a[1], y0, z), c0[0], c0[1], c0[2], al);
            AmbienteDraw.vc(m, q.px(b[1], y1, z), q.py(b[1], y1, z), q.pz(b[1], y1, z), c1[0], c1[1], c1[2], al);
            AmbienteDraw.vc(m, q.px(b[0], y1, z), q.py(b[0], y1, z), q.pz(b[0], y1, z), c1[0], c1[1], c1[2], al);
        }
        AmbienteDraw.fim();
    }

    /** Moldura: contorno escuro externo + faixa em degrade vertical + dois losangos nos cantos. */
    static void moldura(Matrix4f m, ContadorRender.Quadro q, float H, float hl, float ha,
                        float z, float brilho, float alfa) {
        float corte = Math.min(hl, ha) * 0.32f;
        float lw = Math.max(0.09f, H * 0.042f);
        float rim = H * 0.022f; // quanto o contorno externo se afasta do quadro
        // The points run clockwise with y up, so the normal (dy, -dx) built below points into the
        // frame. That is why a negative offset (-rim) grows the outline outward and a positive one
        // (lw) shrinks it inward.
        float[][] p = {{-hl + corte, ha}, {hl, ha}, {hl, -ha + corte},
                {hl - corte, -ha}, {-hl, -ha}, {-hl, ha - corte}};
        int n = p.length;
        // normal de cada aresta
        float[][] nrm = new float[n][2];
        for (int i = 0; i < n; i++) {
            float[] a = p[i], b = p[(i + 1) % n];
            float dx = b[0] - a[0], dy = b[1] - a[1];
            float l = (float) Math.hypot(dx, dy);
            nrm[i][0] = dy / l;
            nrm[i][1] = -dx / l;
        }
        float[][] fora = desloca(p, nrm, -rim);
        float[][] dentro = desloca(p, nrm, lw);
        // 1) contorno escuro externo
        AmbienteDraw.comecarCor(false, VertexFormat.Mode.QUADS);
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            for (float[] v : new float[][]{fora[i], fora[j], p[j], p[i]})
                AmbienteDraw.vc(m, q.px(v[0], v[1], z), q.py(v[0], v[1], z), q.pz(v[0], v[1], z),
                        0.05f, 0.02f, 0.11f, 0.95f * alfa);
        }
        // 2) faixa interna com degrade vertical, escalada pelo brilho
        float br = Math.max(0f, Math.min(1.15f, 0.72f + 0.34f * brilho));
        float zz = z + 0.004f;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            for (float[] v : new float[][]{p[i], p[j], dentro[j], dentro[i]}) {
                float u = ss(-ha * 0.45f, ha * 0.55f, v[1]);            // 0 base --> 1 topo
                AmbienteDraw.vc(m, q.px(v[0], v[1], zz), q.py(v[0], v[1], zz), q.pz(v[0], v[1], zz),
                        Math.min(1f, mix(0.56f, 1.0f, u) * br),  // r
                        Math.min(1f, mix(0.38f, 0.80f, u) * br), // g
                        Math.min(1f, mix(0.92f, 0.46f, u) * br), // b
                        alfa);
            }
        }
        AmbienteDraw.fim();

        // 3) losangos nos cantos superior direito e inferior esquerdo
        AmbienteDraw.comecarTex(ContadorAuroraArte.LOSANGO, false);
        float s = H * 0.105f;
        float ze = z + 0.008f;
        AmbienteDraw.quad(m, q.px(hl - lw * 0.2f, ha - lw * 0.2f, ze), q.py(hl - lw * 0.2f, ha - lw * 0.2f, ze), q.pz(hl - lw * 0.2f, ha - lw * 0.2f, ze), q.rx(), q.ry(), q.rz(), q.ux(), q.uy(), q.uz(),
                s, s, 0f, 0f, 1f, 1f, 1f, 0.9f, 0.62f, alfa);
        AmbienteDraw.quad(m, q.px(-hl + lw * 0.2f, -ha + lw * 0.2f, ze), q.py(-hl + lw * 0.2f, -ha + lw * 0.2f, ze), q.pz(-hl + lw * 0.2f, -ha + lw * 0.2f, ze), q.rx(), q.ry(), q.rz(), q.ux(), q.uy(), q.uz(),
                s, s, 0f, 0f, 1f, 1f, 0.74f, 0.58f, 1f, alfa);
        AmbienteDraw.fim();
    }

    /** Desloca cada vertice do poligono ao longo da media das duas normais adjacentes. */
    private static float[][] desloca(float[][] p, float[][] nrm, float d) {
        int n = p.length;
        float[][] o = new float[n][2];
        for (int i = 0; i < n; i++) {
            float[] a = nrm[(i + n - 1) % n], b = nrm[i];
            // Miter offset: dividing by 1 plus the dot product of the two adjacent normals puts
            // the new vertex exactly d away from both edges. At a right-angle corner the dot is 0,
            // so the vertex moves (a+b)*d. At a 45-degree cut the dot is about 0.707, so k is
            // d/1.707. Adjacent normals must never be opposite, or this divides by zero; the
            // six-point outline never has such a pair.
            float k = d / (1f + a[0] * b[0] + a[1] * b[1]);
            o[i][0] = p[i][0] + (a[0] + b[0]) * k;
            o[i][1] = p[i][1] + (a[1] + b[1]) * k;
        }
        return o;
    }

    /** Estrelas cintilantes, que somem conforme o nascer avanca. */
    static void estrelas(Matrix4f m, ContadorRender.Quadro q, float H, float hl, float ha,
                         float yH, float z, float nascer, double tc, float alfa) {
        float k = (1f - ss(0.35f, 0.80f, nascer)) * alfa;
        if (k <= 0.01f) return;
        AmbienteDraw.comecarTex(ContadorAuroraArte.LOSANGO, true);
        for (int i = 0; i < 16; i++) {
            float x = (h01(i, 11) * 2f - 1f) * hl * 0.9f;
            float y = mix(yH + (ha - yH) * 0.25f, ha * 0.9f, h01(i, 12));
            float s = H * (0.012f + 0.028f * h01(i, 13));
            // Squaring the sine keeps the twinkle factor between 0.35 and 1 instead of going
            // negative.
            float w = (float) Math.sin(tc * (0.7d + h01(i, 14)) + i);
            AmbienteDraw.quad(m, q.px(x, y, z), q.py(x, y, z), q.pz(x, y, z), q.rx(), q.ry(), q.rz(),
                    q.ux(), q.uy(), q.uz(), s, s, 0f, 0f, 1f, 1f, 1f, 0.92f, 1f, k * (0.35f + 0.65f * w * w) * 0.9f);
        }
        AmbienteDraw.fim();
    }

    /** Sol subindo do horizonte conforme o nascer: halo + disco recortado em yH. */
    static void sol(Matrix4f m, ContadorRender.Quadro q, float H, float ha, float yH,
                    float z, float nascer, float alfa) {
        float R = H * 0.74f;
        // At nascer 0 the sun's center is 1.02R below the horizon, so its top is still 0.02R under
        // it and the disc returns early. At nascer 1 the center is 0.1R above.
        float y = yH - R * 1.02f + R * 1.12f * nascer;
        float g = R * 2.6f;
        // halo: nunca abaixo do horizonte
        AmbienteDraw.comecarTex(AmbienteArte.BRILHO, true);
        float yg = Math.max(y, yH);
        AmbienteDraw.quad(m, q.px(0f, yg, z), q.py(0f, yg, z), q.pz(0f, yg, z), q.rx(), q.ry(), q.rz(), q.ux(), q.uy(), q.uz(),
                g, g * 0.62f, 0f, 0f, 1f, 1f, 1f, 0.62f, 0.30f, 0.28f + 0.26f * nascer);
        AmbienteDraw.fim();
        // disco: so a parte visivel entre horizonte e topo, com UV recortado
        float topo = Math.min(y + R, ha * 0.98f), base = Math.max(y - R, yH);
        // The halo is already drawn at this point; only the disc is skipped.
        if (topo <= base) return;
        // The texture spans 2R, with v0 at the top edge. If the center sits on the horizon, v0 is
        // 0 and v1 is 0.5, so only the upper half is shown.
        float v0 = (y + R - topo) / (2f * R), v1 = (y + R - base) / (2f * R);
        float cy = (topo + base) / 2f;
        float zz = z + 0.002f;
        AmbienteDraw.comecarTex(ContadorAuroraArte.SOL, false);
        AmbienteDraw.quad(m, q.px(0f, cy, zz), q.py(0f, cy, zz), q.pz(0f, cy, zz), q.rx(), q.ry(), q.rz(), q.ux(), q.uy(), q.uz(),
                R, (topo - base) / 2f, 0f, v0, 1f, v1, 0.92f, 0.86f, 0.80f, 0.86f * alfa);
        AmbienteDraw.fim();
    }

    /** Leque de 14 raios saindo do horizonte, com leve deriva; um a cada tres violeta. */
    static void raios(Matrix4f m, ContadorRender.Quadro q, float H, float z, float yH, float k, double tc) {
        if (k <= 0.005f) return;
        AmbienteDraw.comecarTex(ContadorAuroraArte.RAIO, true);
        float y0 = yH - 0.2f;
        float alt = 8.2f * (H / 3f);
        int n = 14;
        for (int i = 0; i < n; i++) {
            // u spans plus or minus 0.464, so the fan opens about 66 degrees each side of
            // vertical, plus the small drift.
            float u = (i + 0.5f) / n - 0.5f;
            double ang = u * 2.5d + 0.05d * Math.sin(tc * 0.22d + i);
            float l = alt * (0.72f + 0.5f * h01(i, 4)) * (0.92f + 0.12f * (float) Math.sin(tc * 0.9d + i * 1.7d));
            float w = H * (0.18f + 0.20f * h01(i, 5));
            float sw = (float) Math.sin(tc * 0.7d + i * 2.1d);
            float a = k * (0.55f + 0.45f * sw * sw);
            boolean vio = (i % 3) == 2;
            // eixos do raio girados pelo angulo no plano do quadro; centro no meio do comprimento
            float s = (float) Math.sin(ang), c = (float) Math.cos(ang);
            // Shifting the center half a length along the rotated up axis (-s, c) keeps each ray's
            // base at (0, y0).
            float cx = -s * l / 2f, cy = y0 + c * l / 2f;
            float ax = q.rx() * c + q.ux() * s, ay = q.ry() * c + q.uy() * s, az = q.rz() * c + q.uz() * s; // eixo da largura
            float bx = -q.rx() * s + q.ux() * c, by = -q.ry() * s + q.uy() * c, bz = -q.rz() * s + q.uz() * c; // eixo do comprimento
            AmbienteDraw.quad(m, q.px(cx, cy, z), q.py(cx, cy, z), q.pz(cx, cy, z), ax, ay, az, bx, by, bz, w, l / 2f,
                    0f, 1f, 1f, 0f, vio ? 0.76f : 1f, vio ? 0.52f : 0.72f, vio ? 1f : 0.36f, a);
        }
        AmbienteDraw.fim();
    }

    /** Faiscas subindo pelo quadro; densidade cresce com kR. */
    static void lumes(Matrix4f m, ContadorRender.Quadro q, float H, float hl, float ha,
                      float kR, double tc, float alfa) {
        float qt = (0.18f + kR * 1.1f) * alfa;
        if (qt <= 0.01f) return;
        AmbienteDraw.comecarTex(AmbienteArte.BRILHO, true);
        int n = 18;
        for (int i = 0; i < n; i++) {
            float per = 6f + 5f * h01(i, 21); // segundos para atravessar o quadro
            float f = (float) (((tc / per) + h01(i, 22)) % 1d);
            float x = (h01(i, 23) * 2f - 1f) * (hl + H * 0.5f) + 0.35f * (float) Math.sin(tc * 0.8d + i);
            float y = -ha - H * 0.2f + f * (2f * ha + H * 1.6f);
            // invisivel nas pontas, cheia no meio do trajeto
            float s = H * (0.05f + 0.05f * h01(i, 24));
            // sin(pi f) is 0 at the start and end of each trip, so sparks appear and vanish
            // without popping.
            float a = Math.min(1f, qt * (float) Math.sin(Math.PI * f)
                    * (0.6f + 0.4f * (float) Math.sin(tc * 3d + i)));
            if (a <= 0.01f) continue;
            boolean v = (i % 3) == 2;
            AmbienteDraw.quad(m, q.px(x, y, 0.14f), q.py(x, y, 0.14f), q.pz(x, y, 0.14f), q.rx(), q.ry(), q.rz(), q.ux(), q.uy(), q.uz(),
                    s, s, 0f, 0f, 1f, 1f, v ? 0.72f : 1f, v ? 0.50f : 0.74f, v ? 1f : 0.36f, a);
        }

        AmbienteDraw.fim();
    }

    /** Entrega: 12 particulas saem do numero e vao para as posicoes do dial; onda de choque no primeiro segundo. t = segundos desde o inicio da entrega. */
    static void entrega(Matrix4f m, ContadorRender.Quadro q, float H, String texto, float t, float R) {
        // u reaches 1 at t 1.30. The arc lifts particles up to 0.7H mid-flight and is back to 0 on
        // landing.
        float u = ss(0f, 1.30f, t);
        float k = 1f - u;
        float largT = larg(texto, H);
        AmbienteDraw.comecarTex(AmbienteArte.BRILHO, true);
        int n = 12;
        for (int i = 0; i < n; i++) {
            float x0 = (i / (float) (n - 1) - 0.5f) * largT * 0.9f, y0 = (h01(i, 31) - 0.5f) * H * 0.6f;
            // Particle i lands on hour i+1 at radius R*0.76. dial() puts its 12 diamonds at the
            // same angles and radius, so the handoff lines up only while both keep i/12 and 0.76.
            // The angle is measured clockwise from the top, so hour 12 sits straight up.
            double a = (i + 1) / 12d * Math.PI * 2d;
            float x1 = (float) Math.sin(a) * R * 0.76f, y1 = (float) Math.cos(a) * R * 0.76f;
            float arco = (float) Math.sin(Math.PI * u) * H * 0.7f;
            float x = mix(x0, x1, u), y = mix(y0, y1, u) + arco;
            float s = H * (0.08f + 0.12f * k);
            AmbienteDraw.quad(m, q.px(x, y, 0.16f), q.py(x, y, 0.16f), q.pz(x, y, 0.16f), q.rx(), q.ry(), q.rz(), q.ux(), q.uy(), q.uz(),
                    s * 2.2f, s * 2.2f, 0f, 0f, 1f, 1f, 1f, 0.70f, 0.32f, 0.90f);
            AmbienteDraw.quad(m, q.px(x, y, 0.17f), q.py(x, y, 0.17f), q.pz(x, y, 0.17f), q.rx(), q.ry(), q.rz(), q.ux(), q.uy(), q.uz(),
                    s * 0.8f, s * 0.8f, 0f, 0f, 1f, 1f, 1f, 0.96f, 0.82f, 1f);
        }
        AmbienteDraw.fim();
        // onda de choque: anel que cresce com sqrt(t), afina e some ate t = 1
        if (t < 1.0f) {
            float a = 1f - t;
            // The ring radius goes from 1.4H at t 0 to 5.0H at t 1.
            float r = H * (1.4f + 3.6f * (float) Math.sqrt(Math.max(0f, t)));
            float w = Math.max(0.05f, 0.28f * a);
            float z = 0.20f;
            AmbienteDraw.comecarCor(true, VertexFormat.Mode.QUADS);
            int seg = 72;
            for (int i = 0; i < seg; i++) {
                double a0 = i / 72d * Math.PI * 2d, a1 = (i + 1) / 72d * Math.PI * 2d;
                float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
                float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
                float in = r - w, ou = r + w;
                // alfa cheio na borda interna, zero na externa
                AmbienteDraw.vc(m, q.px(c0 * in, s0 * in, z), q.py(c0 * in, s0 * in, z), q.pz(c0 * in, s0 * in, z), 1f, 0.74f, 0.36f, a * 0.8f);
                AmbienteDraw.vc(m, q.px(c1 * in, s1 * in, z), q.py(c1 * in, s1 * in, z), q.pz(c1 * in, s1 * in, z), 1f, 0.74f, 0.36f, a * 0.8f);
                AmbienteDraw.vc(m, q.px(c1 * ou, s1 * ou, z), q.py(c1 * ou, s1 * ou, z), q.pz(c1 * ou, s1 * ou, z), 1f, 0.74f, 0.36f, 0f);
                AmbienteDraw.vc(m, q.px(c0 * ou, s0 * ou, z), q.py(c0 * ou, s0 * ou, z), q.pz(c0 * ou, s0 * ou, z), 1f, 0.74f, 0.36f, 0f);
            }
            AmbienteDraw.fim();
        }
    }

    /* ========== DIAL ========== */

    // instante (tA) em que cada runa se apagou; -1000 = apagada ha muito
    private static final float[] APAGOU = new float[13];
    private static int vivasAntes = 12;

    /** Dial redondo de 12 runas: ceu, sol e moldura escurecem conforme as runas se apagam. */
    static void dial(Matrix4f m, ContadorRender.Quadro q, float H, double tA, double tc, double fim) {
        float R = H * 1.12f;
        float zF = -0.20f;
        int vivas = vivas(tA);
        // registra o instante das runas que acabaram de apagar; se voltaram a acender, zera tudo
        for (int i = vivas + 1; i <= vivasAntes && i <= 12; i++) APAGOU[i] = (float) tA;
        // A rising count clears every stamp, so relit runes never replay an old flash. The
        // stamping loop above does nothing in that case because its start index is already past
        // vivasAntes.
        if (vivas > vivasAntes) for (int i = 0; i <= 12; i++) APAGOU[i] = -1000f;
        vivasAntes = vivas;
        float fr = vivas / 12f; // fracao de runas vivas
        // sem runas, o dial inteiro some entre a ultima apagada e o fim
        float a = vivas > 0
                ? 1f
                : 1f - ss(0f, (float) Math.max(0.05d, fim - APAGOU[1]), (float) tA - APAGOU[1]);
        if (a <= 0.01f) return;
        float lu = 0.25f + 0.75f * fr;
        float nas = 0.2f + 0.6f * fr;
        float alfaP = a * mix(0.55f, 1.0f, fr);

        float yH = -R + 2f * R * 0.27f;
        ceu(m, q, R, R, zF, yH, nas, alfaP, lu);

        // sol encolhe e desce conforme as runas se apagam
        float Rs = H * 0.42f * (0.5f + 0.5f * fr);
        // With all runes lit, Rs is 0.42H and the center is 0.58Rs above the horizon. With none
        // lit, Rs is 0.21H and only 0.08Rs of the disc shows.
        float y = yH - Rs * 0.92f + Rs * 1.5f * fr;
        float topo = y + Rs, base = Math.max(y - Rs, yH);
        float yg = Math.max(y, yH);
        AmbienteDraw.comecarTex(AmbienteArte.BRILHO, true);
        AmbienteDraw.quad(m, q.px(0f, yg, zF + 0.005f), q.py(0f, yg, zF + 0.005f), q.pz(0f, yg, zF + 0.005f), q.rx(), q.ry(), q.rz(), q.ux(), q.uy(), q.uz(),
                Rs * 3.0f, Rs * 1.9f, 0f, 0f, 1f, 1f, 1f, 0.62f, 0.30f, 0.30f * fr * a);
        AmbienteDraw.fim();
        // disco do sol, so a parte acima do horizonte
        if (topo > base) {
            AmbienteDraw.comecarTex(ContadorAuroraArte.SOL, false);
            // Here topo is never clamped, so the crop always starts at v 0. Only the bottom is cut
            // by the horizon.
            float tD = (topo - base) / (2f * Rs);
            float cy = (topo + base) / 2f;
            float z = zF + 0.008f;
            AmbienteDraw.quad(m, q.px(0f, cy, z), q.py(0f, cy, z), q.pz(0f, cy, z), q.rx(), q.ry(), q.rz(), q.ux(), q.uy(), q.uz(),
                    Rs, (topo - base) / 2f, 0f, 0f, 1f, Math.max(0f, Math.min(1f, tD)), 1f, 1f, 1f, 0.92f * a);
            AmbienteDraw.fim();
        }
        ContadorAuroraFaixa.desenhar(m, q, H, R, R, zF + 0.012f, yH, lu, tc, alfaP, nas);
        // brilho runs from -0.25 with all runes lit (br about 0.635) down to -0.55 with none (br
        // about 0.533).
        moldura(m, q, H, R, R, zF + 0.016f, 0.30f * fr - 0.55f, a);

        // 12 losangos nas posicoes das horas
        float raio = R * 0.76f, s = H * 0.11f;
        AmbienteDraw.comecarTex(ContadorAuroraArte.LOSANGO, false);
        for (int i = 1; i <= 12; i++) {
            double an = i / 12d * Math.PI * 2d;
            float x = (float) Math.sin(an) * raio, yy = (float) Math.cos(an) * raio;
            boolean viva = i <= vivas;
            AmbienteDraw.quad(m, q.px(x, yy, 0.020f), q.py(x, yy, 0.020f), q.pz(x, yy, 0.020f), q.rx(), q.ry(), q.rz(), q.ux(), q.uy(), q.uz(),
                    s * 0.95f, s * 1.15f, 0f, 0f, 1f, 1f, viva ? 1f : 0.26f, viva ? 0.84f : 0.16f, viva ? 0.46f : 0.42f, a * (viva ? 1f : 0.9f));
        }
        AmbienteDraw.fim();
        // runa viva: brilho pulsante; recem-apagada: clarao que se expande e some
        AmbienteDraw.comecarTex(AmbienteArte.BRILHO, true);
        for (int i = 1; i <= 12; i++) {
            double an = i / 12d * Math.PI * 2d;
            float x = (float) Math.sin(an) * raio, yy = (float) Math.cos(an) * raio;
            if (i <= vivas) {
                float p = (0.55f + 0.25f * (float) Math.sin(tc * 2.6d + i)) * a;
                AmbienteDraw.quad(m, q.px(x, yy, 0.030f), q.py(x, yy, 0.030f), q.pz(x, yy, 0.030f), q.rx(), q.ry(), q.rz(), q.ux(), q.uy(), q.uz(),
                        s * 3f, s * 3f, 0f, 0f, 1f, 1f, 1f, 0.68f, 0.30f, p);
            } else {
                float dt = (float) tA - APAGOU[i];
                // A negative dt (tA moving backwards) shows no flash. Each flash lasts 0.9 s.
                if (dt >= 0f && dt < 0.9f) {
                    float k = 1f - dt / 0.9f;
                    float sz = s * (2.5f + 6f * (1f - k));
                    AmbienteDraw.quad(m, q.px(x, yy, 0.040f), q.py(x, yy, 0.040f), q.pz(x, yy, 0.040f), q.rx(), q.ry(), q.rz(), q.ux(), q.uy(), q.uz(),
                            sz, sz, 0f, 0f, 1f, 1f, 0.66f, 0.36f, 1f, k * k * a);
                }
            }
        }
        AmbienteDraw.fim();
        // faiscas que rareiam entre tA 40 e 56
        if (!AmbienteCliente.reduzido())
            lumes(m, q, H, H * 1.2f, H * 1.2f, 0.20f * (1f - ss(40f, 56f, (float) tA)), tc, 1f);
    }

    /** Placa do modo 'adiado': ceu escuro, estrelas, faixa e moldura fria, com titulo e subtitulo e sem digitos. */
    static void adiado(Matrix4f m, ContadorRender.Quadro q, float H, double tc) {
        AmbienteArte.Texto tit = ContadorAuroraArte.texto(Component.m_237115_("ambiente.dragonminez.amanhecer_adiado.titulo").getString(), 0);
        AmbienteArte.Texto sub = ContadorAuroraArte.texto(Component.m_237115_("ambiente.dragonminez.amanhecer_adiado.sub").getString(), 2);
        // The width falls back to an aspect of 9 when the title texture is missing.
        float asp = tit == null ? 9f : tit.aspecto(); // largura do quadro acompanha o titulo
        float ha = H * 0.72f;
        // asp*H*0.62 is the title width at the 0.62H label size used below.
        float hl = Math.max(H * 3.2f, (asp * H * 0.62f) * 0.5f + H * 0.6f);
        float z = -0.20f;
        float yA = -ha + 2f * ha * 0.36f;
        ceu(m, q, hl, ha, z, yA, 0.10f, 1f, 0.62f); // nascer baixo, ceu escuro
        estrelas(m, q, H, hl, ha, yA, z + 0.005f, 0f, tc, 1f);
        ContadorAuroraFaixa.desenhar(m, q, H, hl, ha, z + 0.012f, yA, 0.62f, tc, 1f, 0.10f);
        moldura(m, q, H, hl, ha, z + 0.016f, -0.45000002f, 1f); // moldura escurecida
        // titulo acima do centro, subtitulo abaixo
        ContadorRender.rotulo(q, tit, 0f, H * 0.14f, H * 0.62f, 1f);
        ContadorRender.rotulo(q, sub, 0f, -H * 0.42f, H * 0.40f, 1f);
    }
}
