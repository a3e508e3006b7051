package com.dragonminez.champions.armas.cliente;

import com.dragonminez.champions.armas.logica.ArmasLogica;
import com.dragonminez.champions.armas.logica.Lutador;
import com.dragonminez.champions.armas.logica.Passo;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Rastro da lâmina, desenhado via {@link RenderLevelStageEvent} (estágio {@code AFTER_PARTICLES}).
 *
 * A cada quadro a ponta da lâmina é amostrada numa fita circular; as amostras vivem por {@code vida}
 * (no relógio da luta) e são desenhadas como faixas suavizadas por Catmull-Rom.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ArmasRastro {

    private ArmasRastro() {}

    private static final int MAXA = 48;
    private static final int K_SUB = 4;
    private static final long SEM_QUADRO_NS = 250_000_000L;
    private static final long RELOGIO_PARADO_NS = 1_500_000_000L;
    private static final double SALTO2 = 6.0 * 6.0;

    /** Rastro de uma entidade. */
    static final class Fita {
        /**
         * Ring of MAXA samples with 7 doubles each. ini is the oldest slot and n is the count.
         */
        final double[] pontos = new double[MAXA * 7]; // [x,y,z da base, x,y,z da ponta, relógio]
        int n;
        int ini;
        double vida = 95.0;
        double grosso;
        int borda = 0xFFA860, nucleo = 0xF2F6FF;
        double relogio;
        // brilho de ponta de carga/aviso
        boolean brilha;
        double brilhoX, brilhoY, brilhoZ, brilhoK, brilhoT;
        int brilhoCor = 0xFFFFFF;
        // ponta: velocidade (blocos/s) + posição anterior.
        double vPonta, pxAnt, pyAnt, pzAnt;
        ArmasCorpo dono;
        long vistoNs;
        long avancoNs;
    }

    private static void zerar(Fita fita) {
        fita.n = 0;
        fita.ini = 0;
    }

    /** Fitas por id de entidade. */
    private static final Map<Integer, Fita> FITAS = new HashMap<>();

    /** Descarta todas as fitas. */
    static void reiniciar() {
        FITAS.clear();
    }

    /**
     * Um quadro de uma luta: atualiza cores, brilho e amostras da fita do corpo {@code dono}.
     * A fita é zerada quando o corpo muda ou o relógio da luta volta.
     */
    static void quadro(ArmasCorpo dono, float dtMs) {
        final Fita fita = FITAS.computeIfAbsent(dono.entidade, unused -> new Fita());
        final long nanoTime = System.nanoTime();

        // A different body object for the entity, or a fight clock that went backwards, means the
        // old samples no longer belong to this fight.
        if (fita.dono != dono || dono.relogioMs < fita.relogio) {
            // Corpo novo ou relógio da luta voltou: zera a fita e a religa ao corpo atual.
            zerar(fita);
            fita.dono = dono;
            fita.avancoNs = nanoTime;
            if (dono.laminaValida) {
                fita.pxAnt = dono.lamina[3];
                fita.pyAnt = dono.lamina[4];
                fita.pzAnt = dono.lamina[5];
            }
        }
        // avancoNs only moves when the fight clock changes. aoDesenhar clears the trail once the
        // clock has been still for 1.5 s.
        if (dono.relogioMs != fita.relogio) {
            fita.avancoNs = nanoTime;
        }
        fita.vistoNs = nanoTime;
        fita.relogio = dono.relogioMs;
        fita.borda = dono.local ? 0xFFA860 : 0xFF9A5A;
        fita.nucleo = dono.local ? 0xF2F6FF : 0xFFF0E0;

        final Lutador lutador = dono.L;
        fita.brilha = false;
        if (lutador == null || !dono.laminaValida) return;

        // █ RASTRO: só dentro da janela do golpe (ou em cena com a ponta rápida), e não parado.
        final double dx = dono.lamina[3] - fita.pxAnt, dy = dono.lamina[4] - fita.pyAnt, dz = dono.lamina[5] - fita.pzAnt;
        // Speed of the tip in blocks per second. A dtMs of 0 gives 0 instead of dividing by zero.
        fita.vPonta = dtMs > 0 ? Math.sqrt(dx * dx + dy * dy + dz * dz) / (dtMs / 1000.0) : 0;
        // The previous tip is updated even when no sample is taken, so the next speed spans a
        // single frame.
        fita.pxAnt = dono.lamina[3];
        fita.pyAnt = dono.lamina[4];
        fita.pzAnt = dono.lamina[5];
        final Passo passo = lutador.passo;
        final boolean emGolpe = lutador.estado == 1 || lutador.estado == 11;
        final int janela = passo != null && emGolpe
                ? ArmasLogica.janelaEm(passo, dono.tVis, 15.0, 35.0)
                : (lutador.cena != null && lutador.estado == 11 && fita.vPonta > 16) ? 0 : -1;
        final boolean especial = lutador.arma == 4;
        if (janela >= 0 && (!especial || ArmasCtx.get().padrao.rastroKi) && !dono.parado()
                && !ArmasEventos.passoDivino(passo)) {
            // O passo dá a vida e a grossura do rastro.
            fita.vida = (passo != null && passo.arcoVida > 0 && dono.tVis >= passo.arcoDe && dono.tVis <= passo.arcoAte + 40)
                    ? passo.arcoVida
                    : (passo != null && passo.parada < 2) ? 95 : 120;
            // grosso 0 gives tom 0.08 and tomN 0.12, while grosso 1 gives 0.14 and 0.06.
            fita.grosso = (passo != null && passo.parada < 2 && passo.tipo != 3) ? 0.0 : 1.0;
            fita.borda = (lutador.inaparavelAgora || (passo != null && passo.inaparavel)) ? 0xFF3A2A
                    : especial ? 0x7FD4FF : fita.borda;
            amostrar(fita, dono.lamina);
        }
        final boolean postura = lutador.estado == 14;
        if (lutador.vis.aviso > 0 || lutador.estado == 2
                || (lutador.estado == 1 && lutador.vis.brilho > 0)
                || (postura && lutador.gpAtivo) || lutador.cargaGuardada > 0) {
            fita.brilha = true;
            fita.brilhoT += dtMs;
            final boolean ki = !postura;
            // Offset 3 reads the tip and offset 0 reads the base of the lamina array.
            final int obase = ki ? 3 : 0;
            fita.brilhoX = dono.lamina[obase];
            fita.brilhoY = dono.lamina[obase + 1];
            fita.brilhoZ = dono.lamina[obase + 2];
            final double forca = lutador.estado == 2 ? 0.35 + lutador.vis.brilho * 0.65
                    : lutador.vis.aviso == 2 ? 1.7
                    : lutador.carregando ? 0.6 + 0.35 * lutador.cargaNivel
                    : !ki ? 0.9
                    : lutador.cargaGuardada > 0 && lutador.estado == 0 ? 0.5 : 1.2;
            // The pulse swings between 0.2 and 0.9 times forca, with a period of about 283 ms
            // (2π·45).
            fita.brilhoK = (0.55 + 0.35 * Math.sin(fita.brilhoT / 45.0)) * forca * (lutador.cargaCheia ? 1.5 : 1.0);
            fita.brilhoCor = lutador.vis.aviso == 2 || lutador.inaparavelAgora ? 0xFF2A1A
                    : lutador.estado == 2 ? (lutador.cargaCheia ? 0xFFFFFF : 0xFFD27A)
                    : !ki ? 0xD8F2FF
                    : lutador.carregando ? 0xFFD27A : 0xFFFFFF;
        } else {
            // Restarts the pulse and rotation phase the next time the glow turns on.
            fita.brilhoT = 0;
        }

        // █ ATRITO: durante o arrasto do passo a ponta solta faíscas junto ao chão.
        if (ArmasCtx.get().padrao.arrasto && passo != null && passo.arrasto0 >= 0 && lutador.estado == 1
                && dono.tVis >= passo.arrasto0 && dono.tVis <= passo.arrasto1 && !dono.parado()) {
            ArmasFaiscas.INSTANCIA.faiscas(
                    dono.lamina[3], Math.max(dono.y + 0.04, dono.lamina[4]), dono.lamina[5], 3, 5.0,
                    dono.lamina[3] - dono.lamina[0], 0.6, dono.lamina[5] - dono.lamina[2], 0.85, 0);
        }
    }

    /** Acrescenta a amostra atual à fita; um salto grande demais desde a última amostra reinicia a fita. */
    private static void amostrar(Fita fita, double[] amostra) {
        if (fita.n > 0) {
            // Offset of the newest sample. For example, ini=46 and n=4 give slot (49 % 48) = 1,
            // which is offset 7.
            final int ultimo = ((fita.ini + fita.n - 1) % MAXA) * 7;
            final double dvx = amostra[0] - fita.pontos[ultimo];
            final double dvy = amostra[1] - fita.pontos[ultimo + 1];
            final double dvz = amostra[2] - fita.pontos[ultimo + 2];
            final double dpx = amostra[3] - fita.pontos[ultimo + 3];
            final double dpy = amostra[4] - fita.pontos[ultimo + 4];
            final double dpz = amostra[5] - fita.pontos[ultimo + 5];
            // Compares squared distances to avoid a square root. SALTO2 is 6 blocks squared, so if
            // either the base or the tip moved more than 6 blocks since the newest sample, the
            // ring restarts instead of drawing a streak across the gap.
            if (dvx * dvx + dvy * dvy + dvz * dvz > SALTO2 || dpx * dpx + dpy * dpy + dpz * dpz > SALTO2) {
                zerar(fita);
            }
        }
        // The write slot must be computed before ini or n change. When the ring is full this slot
        // equals ini, the oldest sample, which is then overwritten.
        final int i = ((fita.ini + fita.n) % MAXA) * 7;
        if (fita.n == MAXA) fita.ini = (fita.ini + 1) % MAXA; else fita.n++;
        System.arraycopy(amostra, 0, fita.pontos, i, 6);
        // Samples are stamped with the fight clock, not wall time, so pruning and fading in
        // desenhar follow the fight clock.
        fita.pontos[i + 6] = fita.relogio;
    }

    /** Catmull-Rom de uma coordenada entre os controles {@code p0..p3}. */
    private static double cr(double p0, double p1, double p2, double p3, double t) {
        final double t2 = t * t;
        return 0.5 * ((2 * p1) + (-p0 + p2) * t + (2 * p0 - 5 * p1 + 4 * p2 - p3) * t2
                + (-p0 + 3 * p1 - 3 * p2 + p3) * (t2 * t));
    }

    @SubscribeEvent
    public static void aoDesenhar(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (Minecraft.m_91087_().f_91073_ == null) return;
        try {
            ArmasDesenho.comecar(event);
            final long nanoTime = System.nanoTime();
            final var itr = FITAS.entrySet().iterator();
            while (itr.hasNext()) {
                final var entrada = itr.next();
                final Fita fita = entrada.getValue();
                // Fita cujo corpo não é mais o da entidade é descartada na hora.
                if (ArmasCliente.corpo(entrada.getKey()) != fita.dono) { itr.remove(); continue; }
                // Sem quadros recentes ou relógio travado: a fita é zerada.
                if (nanoTime - fita.vistoNs > SEM_QUADRO_NS || nanoTime - fita.avancoNs > RELOGIO_PARADO_NS) {
                    zerar(fita);
                    fita.brilha = false;
                }
                desenhar(fita);
                if (fita.brilha) {
                    estrela(fita.brilhoX, fita.brilhoY, fita.brilhoZ,
                            0.25 * fita.brilhoK, fita.brilhoCor, fita.brilhoT / 300.0);
                }
            }
            ArmasFaiscas.INSTANCIA.desenhar();
            ArmasDesenho.terminar();
        } catch (RuntimeException e) {
            // Não derruba o event bus, mas registra o erro.
            ArmasCliente.LOG.error("[armas] erro no desenho do rastro", e);
        }
        // This runs outside the try, so it still runs when trail drawing throws, but its own
        // exceptions are not caught here.
        ArmasExtras.desenhar(ArmasCtx.get(), event);
    }

    private static final double[] P1 = new double[13];
    private static final double[] P2 = new double[13];

    private static void desenhar(Fita fita) {
        final double[] p = fita.pontos;
        // descarta as amostras mais velhas que a vida da fita
        while (fita.n > 0 && fita.relogio - p[fita.ini * 7 + 6] > fita.vida) {
            fita.ini = (fita.ini + 1) % MAXA;
            fita.n--;
        }
        // At least two samples are needed to form one segment.
        if (fita.n < 2) return;
        final double tom = 0.08 + fita.grosso * 0.06;
        final double tomN = Math.max(0.0, 0.12 - fita.grosso * 0.06);
        final float bRr = ArmasDesenho.r(fita.borda), bRg = ArmasDesenho.g(fita.borda), bRb = ArmasDesenho.b(fita.borda);
        final float bNr = ArmasDesenho.r(fita.nucleo), bNg = ArmasDesenho.g(fita.nucleo), bNb = ArmasDesenho.b(fita.nucleo);
        double[] previo = null, atual = P1;
        for (int j = 0; j + 1 < fita.n; j++) {
            // Indices a and d clamp to the first and last sample, so the end segments repeat their
            // own endpoint as the outer control point.
            final int a = ((fita.ini + Math.max(0, j - 1)) % MAXA) * 7;
            final int b = ((fita.ini + j) % MAXA) * 7;
            final int c = ((fita.ini + j + 1) % MAXA) * 7;
            final int d = ((fita.ini + Math.min(fita.n - 1, j + 2)) % MAXA) * 7;
            // Parameter u divides by K_SUB, so the extra step on the last segment reaches u=1
            // exactly. With n=3, segment 0 draws u=0..0.75 and segment 1 draws u=0..1.0.
            final int subs = K_SUB + (j + 2 == fita.n ? 1 : 0); // o último trecho inclui a amostra final
            for (int s = 0; s < subs; s++) {
                final double u = s / (double) K_SUB;
                final double vx = cr(p[a], p[b], p[c], p[d], u), vy = cr(p[a + 1], p[b + 1], p[c + 1], p[d + 1], u), vz = cr(p[a + 2], p[b + 2], p[c + 2], p[d + 2], u);
                final double px = cr(p[a + 3], p[b + 3], p[c + 3], p[d + 3], u), py = cr(p[a + 4], p[b + 4], p[c + 4], p[d + 4], u), pz = cr(p[a + 5], p[b + 5], p[c + 5], p[d + 5], u);
                final double tFreq = p[b + 6] + (p[c + 6] - p[b + 6]) * u;
                // frescor do trecho pela idade no relógio da luta
                final double dit = Math.max(0.0, 1.0 - (fita.relogio - tFreq) / fita.vida);
                final float alfa = (float) (dit * dit);
                final double vxN = px - vx, vyN = py - vy, vzN = pz - vz;
                // Scale goes from 1 when fresh down to 0.45 at the end of life.
                final double black = 1.0 - (1.0 - dit) * 0.55; // trechos velhos encolhem em direção à ponta
                final double ex = px - vxN * black, ey = py - vyN * black, ez = pz - vzN * black;
                atual[0] = ex + vxN * tomN;          atual[1] = ey + vyN * tomN;          atual[2] = ez + vzN * tomN;
                atual[3] = px + vxN * tom;           atual[4] = py + vyN * tom;           atual[5] = pz + vzN * tom;
                // núcleo: metade do comprimento da borda, junto à ponta
                atual[6] = px - 0.5 * vxN * black;   atual[7] = py - 0.5 * vyN * black;   atual[8] = pz - 0.5 * vzN * black;
                atual[9] = px + 0.02 * vxN;          atual[10] = py + 0.02 * vyN;         atual[11] = pz + 0.02 * vzN;
                atual[12] = alfa;
                // The first section is only stored, because a strip needs two sections.
                if (previo != null) {
                    faixa(previo, atual, 0, 3, bRr, bRg, bRb, 0.80f); // borda
                    faixa(previo, atual, 6, 9, bNr, bNg, bNb, 1.05f); // núcleo
                }
                previo = atual;
                // P1 and P2 are shared statics, so desenhar must not run re-entrantly or from two
                // threads at once.
                atual = atual == P1 ? P2 : P1; // alterna: zero alocação por quadro
            }
        }
    }

    /**
     * Desenha a faixa entre duas seções: cada seção vai do vértice {@code a} ao {@code b}, dividida no
     * meio; a metade de {@code a} sai mais transparente e a de {@code b} um pouco menos.
     */
    private static void faixa(double[] p, double[] atual, int a, int b,
                              float r, float g, float bl, float peso) {
        // The weight can push alpha above 1, so it is capped.
        final float av1 = Math.min(1f, (float) p[12] * peso), av2 = Math.min(1f, (float) atual[12] * peso);
        final double cx = (p[a] + p[b]) * 0.5, cy = (p[a + 1] + p[b + 1]) * 0.5, cz = (p[a + 2] + p[b + 2]) * 0.5;
        final double gx = (atual[a] + atual[b]) * 0.5, gy = (atual[a + 1] + atual[b + 1]) * 0.5, gz = (atual[a + 2] + atual[b + 2]) * 0.5;
        ArmasDesenho.quad(p[a], p[a + 1], p[a + 2], av1 * 0.25f, atual[a], atual[a + 1], atual[a + 2], av2 * 0.25f,
                gx, gy, gz, av2, cx, cy, cz, av1, r, g, bl);
        ArmasDesenho.quad(cx, cy, cz, av1, gx, gy, gz, av2, atual[b], atual[b + 1], atual[b + 2], av2 * 0.6f,
                p[b], p[b + 1], p[b + 2], av1 * 0.6f, r, g, bl);
    }

    /**
     * Estrela de quatro pontas no plano da câmera, girada por {@code giro}, com um leque de brilho
     * no centro.
     */
    private static void estrela(double cx, double cy, double cz, double tom,
                                int cor, double giro) {
        final float ar = ArmasDesenho.r(cor), ag = ArmasDesenho.g(cor), ab = ArmasDesenho.b(cor);
        final float dirX = ArmasDesenho.DIREITA.x(), dirY = ArmasDesenho.DIREITA.y(), dirZ = ArmasDesenho.DIREITA.z();
        final float cimaX = ArmasDesenho.CIMA.x(), cimaY = ArmasDesenho.CIMA.y(), cimaZ = ArmasDesenho.CIMA.z();
        for (int k = 0; k < 4; k++) {
            final double ang = giro + k * Math.PI / 2.0;
            final double angA = ang - 0.18;
            final double angB = ang + 0.18;
            // ponta e os dois lados da base de cada pétala
            final double pu = Math.cos(ang) * tom, pv = Math.sin(ang) * tom;
            // Base corners sit at 22% of the radius, 0.18 rad to each side of the petal axis.
            final double au = Math.cos(angA) * tom * 0.22, av = Math.sin(angA) * tom * 0.22;
            final double bu = Math.cos(angB) * tom * 0.22, bv = Math.sin(angB) * tom * 0.22;
            ArmasDesenho.tri(cx, cy, cz, 1.0F,
                    cx + dirX * au + cimaX * av, cy + dirY * au + cimaY * av, cz + dirZ * au + cimaZ * av, 0.8F,
                    cx + dirX * pu + cimaX * pv, cy + dirY * pu + cimaY * pv, cz + dirZ * pu + cimaZ * pv, 0.0F,
                    ar, ag, ab);
            ArmasDesenho.tri(cx, cy, cz, 1.0F,
                    cx + dirX * pu + cimaX * pv, cy + dirY * pu + cimaY * pv, cz + dirZ * pu + cimaZ * pv, 0.0F,
                    cx + dirX * bu + cimaX * bv, cy + dirY * bu + cimaY * bv, cz + dirZ * bu + cimaZ * bv, 0.8F,
                    ar, ag, ab);
        }
        ArmasFaiscas.leque(cx, cy, cz, tom * 0.6, ar, ag, ab, 0.6F, dirX, dirY, dirZ, cimaX, cimaY, cimaZ);
    }

}
