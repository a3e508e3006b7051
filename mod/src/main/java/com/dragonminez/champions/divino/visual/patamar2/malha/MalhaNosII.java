/*
 * Turns one mutable Cena into PincelII draw calls for a single Patamar II effect. montar checks
 * strength, level and lifetime, then dispatches on Cena.tipo to one builder per type, except
 * BRACO, which goes to MalhaBracoII. Builders read the life progress u, the running clock t, up to
 * eight points, the colors, the size and the reduzido flag, and pick a brush layer with soma() or
 * luz() before each group of shapes. Shared helpers draw recurring pieces: leque for falling spark
 * fans, moeda for the coin, traco2d and ponto2d for glyphs facing the view, and hexagono, tim and
 * risco. eixos writes static direction fields, so agulha and rede read those fields only right
 * after calling it.
 */
package com.dragonminez.champions.divino.visual.patamar2.malha;

import com.dragonminez.champions.divino.visual.logica.Cor;
import com.dragonminez.champions.divino.visual.patamar2.logica.NosIIDef;

import java.util.Arrays;

// Monta a malha de cada tipo de efeito do Patamar II a partir de uma Cena
// (pontos, progresso, cores e intensidade).
public final class MalhaNosII {

    // Limite de triangulos de uma peca
    public static final int TRIS_MAX = 1800;

    private MalhaNosII() {}

    // Cada tipo, com sua duracao de vida; 0 = sem vida fixa (desenha com qualquer u)
    public enum Tipo {
        /**
         * montar only checks whether vida is above zero. agulha also multiplies u by AGULHA.vida
         * to get a frame count, so u = 0.5 gives frame 410. The four types with 0 (MEDALHA, FIO,
         * BRACO, KAME) are drawn for any u.
         */
        ANEL(720), AGULHA(820), FAGULHAS(480), LASCAS(760), PREMIO(1400), MEDALHA(0),
        MEDALHA_PARTE(1000), EXPLOSAO(820), RASPAO(520), FIO(0), TROCA_LUGAR(600),
        PINCA(680), INTERROGA(800), HIC(1150), PUF(480), ZIGZAG(1000), TIM(440),
        ALVO(420), REDE(900), BRACO(0), ENCAIXE(480), KAME(0);

        public final int vida;
        Tipo(int vida) { this.vida = vida; }
    }

    // Tudo que e preciso pra montar um efeito (mutavel, reaproveitado via limpar())
    public static final class Cena {
        /**
         * Builders read points by fixed slot. agulha and raspao use slots 0 and 1; fio,
         * trocaDeLugar and rede use slot 1 as a target relative to the local origin; pinca uses
         * slots 1 to 4; zigzag walks slots 0 to pontos-1.
         */
        public static final int MAX_PONTOS = 8;
        public Tipo tipo = Tipo.ANEL;
        public float u;             // progresso da vida 0->1
        public double t;            // tempo corrido (vibracoes/giros)
        /**
         * Only an exact 1 switches PUF, FIO and ENCAIXE to their variant, so the 0 left by limpar
         * gives the normal look. ANEL clamps 0 up to 1.
         */
        public int valor;           // multiplicador do ANEL (1..8); nos demais, 1 = variante alternativa
        public int semente;         // semente do acaso (posicoes de hastes/faiscas)
        public int cor = 0xFFFFFF;
        public int borda = 0xFFFFFF;
        public int nucleo = 0xFFFFFF;
        public int escura = 0x202020;
        /**
         * montar draws nothing when forca is at or below 0. Most builders scale their alpha by
         * forca, and several cap it first at 1, 1.2 or 1.3, so larger values stop brightening
         * them.
         */
        public float forca = 1F;
        public float tamanho = 1F;
        /**
         * montar skips any type with nivel under 0.01. medalha scales its radius and glow by
         * nivel, and KAME receives forca times nivel.
         */
        public float nivel = 1F;
        /**
         * Only the medal builders read luz, as the coin's light, floored at 0.75 for the whole
         * medal and 0.6 for the broken halves.
         */
        public float luz = 1F;
        /**
         * Used by ANEL for the ring height and by EXPLOSAO, TROCA_LUGAR, ALVO and REDE to size or
         * place parts relative to the owner.
         */
        public float altura = 1.8F; // altura do dono
        /**
         * Flat x, y, z triples: slot i occupies indices 3i to 3i+2.
         */
        public final float[] pts = new float[MAX_PONTOS * 3];
        /**
         * One past the highest slot written through ponto(). zigzag and rede check it; the other
         * builders read their slots directly.
         */
        public int pontos;
        public boolean reduzido;    // versao leve: menos hastes/faiscas
        /**
         * Trims three effects: ANEL moves to ground height without the wave, EXPLOSAO keeps only
         * its ground rings, and TROCA_LUGAR draws only a ring at the origin.
         */
        public boolean primeira;

        /**
         * Indices outside 0..MAX_PONTOS-1 are ignored. pontos only grows: writing slot 3 alone
         * makes pontos 4, and slots 0 to 2 keep their old values, which are zeros after limpar().
         * Returns this for chaining.
         */
        public Cena ponto(int i, double x, double y, double z) {
            if (i >= 0 && i < MAX_PONTOS) {
                pts[i * 3] = (float) x;
                pts[i * 3 + 1] = (float) y;
                pts[i * 3 + 2] = (float) z;
                pontos = Math.max(pontos, i + 1);
            }
            return this;
        }

        /**
         * These readers do no range check, so the index must be below MAX_PONTOS or the array
         * access throws. Slots at or beyond pontos hold stale values or zeros.
         */
        float x(int i) { return pts[i * 3]; }
        float y(int i) { return pts[i * 3 + 1]; }
        float z(int i) { return pts[i * 3 + 2]; }

        /**
         * Copies the four colors, forca and tamanho from the definition. nivel, luz, altura, the
         * points and the timing stay unchanged and must be set separately.
         */
        public Cena cores(NosIIDef d) {
            this.cor = d.cor;
            this.borda = d.borda;
            this.nucleo = d.nucleo;
            this.escura = d.escura;
            this.forca = d.forca;
            this.tamanho = d.tamanho;
            return this;
        }

        /**
         * Restores every field to its declared initial value and zeroes all point slots, so a
         * reused Cena carries nothing from the previous effect. Call it before filling the Cena
         * for a new effect.
         */
        public Cena limpar() {
            this.tipo = Tipo.ANEL;
            this.u = 0F;
            this.t = 0;
            this.pontos = 0;
            this.semente = 0;
            this.valor = 0;
            this.nucleo = this.borda = this.cor = 0xFFFFFF;
            this.escura = 0x202020;
            this.luz = this.nivel = this.tamanho = this.forca = 1F;
            this.altura = 1.8F;
            this.primeira = this.reduzido = false;
            java.util.Arrays.fill(this.pts, 0F);
            return this;
        }
    }

    /**
     * The caller fills the Cena first: type, u, t, points, colors and flags. All output goes
     * through b, and nothing is returned.
     */
    public static void montar(PincelII b, Cena c) {
        if (c.forca <= 0F || c.nivel < 0.01F) return;
        // Tipos com vida fixa so desenham com u dentro de 0..1
        if (c.tipo.vida > 0 && (c.u < 0F || c.u > 1F)) return;
        switch (c.tipo) {
            case ANEL: anelDoTom(b, c); break;
            case AGULHA: agulha(b, c); break;
            case FAGULHAS: fagulhas(b, c); break;
            case LASCAS: lascas(b, c); break;
            case PREMIO: premio(b, c); break;
            case MEDALHA: medalha(b, c); break;
            case MEDALHA_PARTE: medalhaParte(b, c); break;
            case EXPLOSAO: explosao(b, c); break;
            case RASPAO: raspao(b, c); break;
            case FIO: fio(b, c); break;
            case TROCA_LUGAR: trocaDeLugar(b, c); break;
            case PINCA: pinca(b, c); break;
            case INTERROGA: interroga(b, c); break;
            case HIC: hic(b, c); break;
            // PUF and KAME are drawn at the local origin through their general entry points. PUF
            // takes valor == 1 as its golden flag, and KAME receives forca multiplied by nivel.
            case PUF: puf(b, 0, 0, 0, c.u, c.valor == 1, c.forca, c.semente, c.reduzido); break;
            case ZIGZAG: zigzag(b, c); break;
            // TIM at the origin with an extra strength of 1. zigzag reuses tim at its vertices
            // with its own positions and progress.
            case TIM: tim(b, c, 0, 0, 0, c.u, 1F); break;
            case ALVO: alvo(b, c); break;
            case REDE: rede(b, c); break;
            case BRACO: MalhaBracoII.montar(b, c); break;
            case ENCAIXE: encaixe(b, c); break;
            case KAME: kame(b, 0, 0, 0, c.u, c.t, c.forca * c.nivel, c.reduzido); break;
        }
    }

    // ---------------- ANEL ----------------
    // Anel brilhante no chao; o multiplicador (1..8) define o raio, o numero de camadas
    // e o de estrelas no aro
    private static void anelDoTom(PincelII b, Cena c) {
        // valor is clamped to 1..8, so 0 or a negative value gives a one-star ring and anything
        // above 8 acts as 8. With mult 4 and tamanho 1, the final radius is 0.95 + 0.7 = 1.65,
        // drawn in two layers.
        int mult = Math.max(1, Math.min(8, c.valor));
        // The ring sits 0.08 above the ground when primeira is set. Otherwise it sits at 55% of
        // the owner's height, which is 0.99 for the default 1.8.
        float yAdj = c.primeira ? 0.08F : c.altura * 0.55F;
        float raioFinal = (0.95F + 0.175F * mult) * c.tamanho;
        // One layer for mult 1 or 2, two for 3 to 5, three for 6 to 8, and always one when
        // reduzido.
        int camadas = c.reduzido ? 1 : (mult >= 6 ? 3 : (mult >= 3 ? 2 : 1));
        for (int i = 0; i < camadas; i++) {
            // Each later layer starts 0.13 of life later and is rescaled so it still ends at c.u =
            // 1. Layer 1 at c.u = 0.5 gets (0.5 - 0.13) / 0.87 ≈ 0.425. Layers that have not
            // started yet (u <= 0) are skipped.
            float u = (c.u - i * 0.13F) / (1F - i * 0.13F);
            if (u <= 0F || u > 1F) continue;
            // An ease-out cubic from 0.28 to raioFinal. At u = 0.5 the factor is 1 - 0.125 =
            // 0.875, so with raioFinal 1.65 the radius is 0.28 + 1.37 × 0.875 ≈ 1.48.
            float raio = 0.28F + (raioFinal - 0.28F) * (1F - (1F - u) * (1F - u) * (1F - u));
            // Fades in over the first 6% of the layer's life and out from 40%. Each layer index
            // takes 0.28 off its strength, so layers 1 and 2 run at 0.72 and 0.44.
            float forca = PincelII.suave(0F, 0.06F, u) * (1F - PincelII.suave(0.4F, 1F, u)) * c.forca
                    * (1F - 0.28F * i);
            // The first layer gets 48 segments and later layers get 34.
            int anel = i == 0 ? 48 : 34;
            // Only the first layer gets the dark underlay. It is drawn before the bright rings so
            // they sit on top of it.
            if (i == 0) {
                b.luz();
                b.anelChao(0, yAdj, 0, raio, 0.11F, c.escura, c.escura, forca * 0.3F, anel);
            }
            b.soma();
            b.anelChao(0, yAdj, 0, raio, 0.16F, c.cor, c.cor, forca * 0.48F, anel);
            b.luz();
            b.anelChao(0, yAdj, 0, raio, 0.036F + 0.016F * (1F - u), c.nucleo, c.cor, forca, anel);
            // The stars and the inner wave belong to the first layer only.
            if (i > 0) continue;
            // estrelas no aro, uma por multiplicador
            b.soma();
            for (int k = 0; k < mult; k++) {
                // Stars are spaced 2π/mult apart, offset by 0.35 rad, and turn by up to 0.5 rad
                // over the layer's life unless reduzido.
                double ang = Math.PI * 2D * k / mult + 0.35D + (c.reduzido ? 0D : u * 0.5D);
                b.estrela((float) Math.cos(ang) * raio, yAdj, (float) Math.sin(ang) * raio,
                        0.16F * c.tamanho, c.cor, 0xFFFFFF, forca, (float) ang);
            }
            // fiozinho ondulado por dentro do aro (so na versao completa)
            if (!c.reduzido && !c.primeira) {
                b.fita();
                // The loop runs k up to seg inclusive, so the 37th point repeats the first and
                // closes the loop at 80% of the ring radius.
                int seg = 36;
                for (int k = 0; k <= seg; k++) {
                    double ang = Math.PI * 2D * k / seg;
                    // Twelve ripples around the circle. Their height shrinks from 0.055 to 0 as
                    // the layer ends, and their phase moves with c.u.
                    float ondula = 0.055F * (1F - u) * (float) Math.sin(ang * 12D + c.u * 60F);
                    b.ponto((float) Math.cos(ang) * raio * 0.8F, yAdj + ondula, (float) Math.sin(ang) * raio * 0.8F,
                            0.014F, c.nucleo, forca * 0.55F);
                }
                b.fim();
            }
        }
    }

    // Direcao normalizada de um eixo e dois vetores perpendiculares a ela
    private static float dirX, dirY, dirZ, ladoX, ladoY, ladoZ, topoX, topoY, topoZ;

    // Devolve o comprimento original do eixo
    private static float eixos(float dx, float dy, float dz) {
        // Returns the original length even when the fallback below replaces the direction, so a
        // caller still sees a near-zero length and can skip drawing.
        float comp = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        float div = comp;
        // An axis shorter than 1e-5 is treated as pointing along +Z, so the division below never
        // uses zero.
        if (comp < 0.00001F) {
            dx = 0;
            dy = 0;
            dz = 1;
            div = 1;
        }
        dirX = dx / div;
        dirY = dy / div;
        dirZ = dz / div;
        float upX = 0, upY = 1, upZ = 0;
        // The reference up vector is +Y, except when the axis is within about 16 degrees of
        // vertical (|dirY| > 0.96). There the cross product with +Y would be close to zero, so +Z
        // is used instead.
        if (Math.abs(dirY) > 0.96F) {
            upY = 0;
            upZ = 1;
        }
        // lado = dir × up, normalized just below. topo = lado × dir is already unit length,
        // because lado and dir are perpendicular unit vectors, so the three form a right-handed
        // frame around the axis.
        ladoX = dirY * upZ - dirZ * upY;
        ladoY = dirZ * upX - dirX * upZ;
        ladoZ = dirX * upY - dirY * upX;
        float ln = (float) Math.sqrt(ladoX * ladoX + ladoY * ladoY + ladoZ * ladoZ);
        ladoX /= ln;
        ladoY /= ln;
        ladoZ /= ln;
        topoX = ladoY * dirZ - ladoZ * dirY;
        topoY = ladoZ * dirX - ladoX * dirZ;
        topoZ = ladoX * dirY - ladoY * dirX;
        return comp;
    }

    // ---------------- AGULHA: risco que sai do ponto 0, passa pelo ponto 1 e some ----------------
    private static void agulha(PincelII b, Cena c) {
        // frame counts the needle's life in the units of AGULHA.vida (0 to 820). sai is the launch
        // of the tip over the first 60 frames, and voa is the fade from frame 250 to the end.
        float frame = c.u * Tipo.AGULHA.vida;
        float sai = PincelII.suave(0F, 60F, frame);
        float voa = PincelII.suave(250F, 820F, frame);
        float forca = (1F - voa) * c.forca;
        float ox = c.x(0), oy = c.y(0), oz = c.z(0);
        float ax = c.x(1), ay = c.y(1), az = c.z(1);
        // Sets the static dir, lado and topo fields. The ribbons and the impact ring below depend
        // on them, so this call must stay before any use of those fields.
        float comp = eixos(ax - ox, ay - oy, az - oz);
        // When voa reaches 1, the back end has moved 75% of the way from point 0 to point 1.
        float iniciou = voa * comp * 0.75F;                 // inicio avanca rumo ao alvo enquanto some
        // The expression reduces to (comp + 1.35·tamanho·(1 - 0.6·voa))·sai: the tip overshoots
        // point 1, then pulls back 60% of the overshoot as it fades. With comp 2, tamanho 1 and
        // sai 1, it is 3.35 at voa 0 and 2.54 at voa 1, while iniciou reaches 1.5.
        float acabou = (comp + c.tamanho * 1.35F
                - voa * (comp + c.tamanho * 1.35F - comp) * 0.6F) * sai; // ponta passa um pouco do alvo
        // Nothing is drawn while the visible span is under 0.02.
        if (acabou - iniciou < 0.02F) return;
        // A ±25% flicker that dies out as voa approaches 1.
        float piscar = c.reduzido ? 1F : (1F + 0.25F * (float) Math.sin(frame * 0.09F) * (1F - voa));
        float afinaNoFim = 1F - 0.6F * voa;                 // afina enquanto some
        // camada externa (soma) e nucleo (luz) ao longo do eixo
        float traseira = iniciou + (acabou - iniciou) * 0.25F;
        b.soma();
        b.fita()
         .ponto(ox + dirX * iniciou, oy + dirY * iniciou, oz + dirZ * iniciou, 0.020F, c.cor, 0F)
         .ponto(ox + dirX * traseira, oy + dirY * traseira, oz + dirZ * traseira,
                0.085F * (piscar * afinaNoFim), c.cor, forca * 0.55F)
         .ponto(ax, ay, az, 0.120F * (piscar * afinaNoFim), c.cor, forca * 0.75F)
         .ponto(ox + dirX * acabou, oy + dirY * acabou, oz + dirZ * acabou, 0.020F, c.cor, 0F)
         .fim();
        // The core ribbon uses the same four positions, thinner and mostly white.
        b.luz();
        b.fita()
         .ponto(ox + dirX * iniciou, oy + dirY * iniciou, oz + dirZ * iniciou, 0.004F, c.nucleo,
                forca * 0.5F)
         .ponto(ox + dirX * traseira, oy + dirY * traseira, oz + dirZ * traseira,
                0.020F * (piscar * afinaNoFim), 0xFFFFFF, forca)
         .ponto(ax, ay, az, 0.026F * (piscar * afinaNoFim), 0xFFFFFF, forca)
         .ponto(ox + dirX * acabou, oy + dirY * acabou, oz + dirZ * acabou, 0.002F, c.nucleo,
                forca * 0.9F)
         .fim();
        // The impact ring and stars appear only once sai reaches 0.9.
        if (sai < 0.9F) return;
        // anel em volta do ponto de impacto + estrelas no impacto e na ponta
        float raio = (0.30F + 0.16F * PincelII.suave(60F, 250F, frame) + 0.34F * voa) * c.tamanho;
        b.luz();
        // The ring lies in the lado/topo plane, perpendicular to the needle's axis and centred on
        // point 1.
        b.anelPlano(ax, ay, az, ladoX, ladoY, ladoZ, topoX, topoY, topoZ, raio, 0.022F, c.nucleo,
                c.cor, forca * 0.95F, 0, Math.PI * 2D, 30);
        b.soma();
        b.anelPlano(ax, ay, az, ladoX, ladoY, ladoZ, topoX, topoY, topoZ, raio, 0.085F, c.cor,
                c.cor, forca * 0.45F, 0, Math.PI * 2D, 30);
        b.estrela(ax, ay, az, 0.85F * c.tamanho, c.cor, 0xFFFFFF, forca, 0.78F);
        b.estrela(ox + dirX * acabou, oy + dirY * acabou, oz + dirZ * acabou,
                0.22F * c.tamanho, c.cor, 0xFFFFFF, forca * 0.8F, 0F);
    }

    // ---------------- LEQUE: hastes espalhadas a partir de um ponto, caindo com o tempo ----------------
    private static void leque(PincelII b, float ox, float oy, float oz, int hastes, float raio,
                              float alturaFinal, float u, int corCalda, int corBase,
                              float forca, float largura, int semente) {
        // Draws nothing at u of 0 or 1 or outside that range.
        if (u <= 0F || u >= 1F) return;
        // The tail lags the head by 0.16 of life, and both follow ease-out quadratics (saiu and
        // ficou). Each spike is therefore the segment between where it was 0.16 earlier and where
        // it is now.
        float tarde = Math.max(0F, u - 0.16F);
        float saiu = 1F - (1F - u) * (1F - u);
        float ficou = 1F - (1F - tarde) * (1F - tarde);
        for (int i = 0; i < hastes; i++) {
            // Three values per spike come from acaso2 with index offsets 0, 31 and 63 and the same
            // seed, so the same seed redraws the same fan every frame.
            float r1 = PincelII.acaso2(i, semente);
            float r2 = PincelII.acaso2(i + 31, semente);
            float r3 = PincelII.acaso2(i + 63, semente);
            float alcance = raio * (0.45F + 0.55F * r3);
            double az = Math.PI * 2D * r1;
            // asin(2r - 1) spreads the elevation like directions on a sphere; it is then squeezed
            // by 0.75 and raised by 0.35 rad. For r from 0 to 1 this spans about -0.83 to 1.53
            // rad, so more spikes point up.
            double el = Math.asin(2F * r2 - 1F) * 0.75D + 0.35D;
            float dx = (float) (Math.cos(az) * Math.cos(el)) * alcance;
            float dy = (float) Math.sin(el) * alcance;
            float dz = (float) (Math.sin(az) * Math.cos(el)) * alcance;
            // Fades out from u 0.45 to 1, scaled by the given forca.
            float vida = forca * (1F - PincelII.suave(0.45F, 1F, u));
            // Gravity drops the head by alturaFinal·u² and the tail by alturaFinal·tarde². With
            // alturaFinal 0.45 and u 0.5, the head falls 0.1125 and the tail, at tarde 0.34, falls
            // about 0.052.
            b.linha(ox + dx * ficou, oy + dy * ficou - alturaFinal * tarde * tarde,
                    oz + dz * ficou,
                    ox + dx * saiu, oy + dy * saiu - alturaFinal * u * u,
                    oz + dz * saiu,
                    largura, corBase, corCalda, 0F, vida);
            // Spikes 0, 3, 6 and so on carry a star at their head, sized 6.5 times the line width.
            if (i % 3 == 0)
                b.estrela(ox + dx * saiu, oy + dy * saiu - alturaFinal * u * u,
                        oz + dz * saiu, largura * 6.5F, corBase, corCalda, vida, (float) az);
        }
    }

    // ---------------- FAGULHAS ----------------
    private static void fagulhas(PincelII b, Cena c) {
        // The snap reaches full strength within the first 6% of life.
        float estalo = PincelII.suave(0F, 0.06F, c.u) * c.forca;
        b.soma();
        // The glow radius grows from 0.28 to 0.48 times tamanho (0.4 × 0.7 and 0.4 × 1.2) while
        // its alpha falls linearly with u.
        b.brilho(0, 0, 0, 0.40F * c.tamanho * (0.7F + 0.5F * c.u), c.cor, estalo * (1F - c.u) * 0.75F, 18);
        b.estrela(0, 0, 0, 0.48F * c.tamanho * (1F - 0.4F * c.u), c.cor, 0xFFFFFF,
                estalo * (1F - PincelII.suave(0.2F, 0.8F, c.u)), 0.35F);
        // 13 spikes (5 when reduzido) reaching tamanho and dropping 0.45.
        leque(b, 0, 0, 0, c.reduzido ? 5 : 13, 1F * c.tamanho, 0.45F, c.u,
               0xFFFFFF, c.cor, estalo, 0.016F, c.semente);
    }

    // ---------------- LASCAS: fragmentos girando que se espalham e caem ----------------
    private static void lascas(PincelII b, Cena c) {
        float p = c.u;
        // Ease-out quadratic growth, so grow is 0.75 at p 0.5.
        float grow = 1F - (1F - p) * (1F - p);
        // forca is capped at 1, and the shards fade from p 0.62.
        float forca = (1F - PincelII.suave(0.62F, 1F, p)) * Math.min(1F, c.forca);
        int clara = Cor.mix(c.cor, 0xFFFFFF, 0.55D);
        int corCalda = c.cor;
        int escura = Cor.mix(c.borda, c.escura, 0.3D);
        for (int i = 0; i < (c.reduzido ? 5 : 10); i++) {
            float r1 = PincelII.acaso2(i, c.semente);
            float r2 = PincelII.acaso2(i + 17, c.semente);
            float r3 = PincelII.acaso2(i + 40, c.semente);
            double az = Math.PI * 2D * r1;
            float len = (0.45F + 0.55F * r2) * c.tamanho;
            // Each shard starts 0.20 from the centre and travels a further len·grow along its
            // azimuth.
            float hx = (float) Math.cos(az) * (0.20F + len * grow);
            float hz = (float) Math.sin(az) * (0.20F + len * grow);
            // Height is the sum of three parts. A per-shard start offset runs from -0.225 to 0.275
            // for r3 from 0 to 1, a rise reaches 0.35 to 0.70, and gravity pulls down by 1.15·p²,
            // so at p 1 every shard sits 1.15 below its risen height.
            float hy = (r3 - 0.45F) * 0.5F + (0.35F + 0.35F * r3) * grow - 1.15F * p * p;
            // giro de cada lasca em dois eixos
            double roll = az + p * (5F + 6F * r2);
            double tomba = r3 * 3F + p * (4F + 5F * r1);
            float fx = (float) (Math.cos(roll) * Math.cos(tomba));
            float fy = (float) Math.sin(tomba);
            float fz = (float) (Math.sin(roll) * Math.cos(tomba));
            float tx = (float) -Math.sin(roll);
            float tz = (float) Math.cos(roll);
            // Shard length is 0.075 to 0.13 times tamanho, and its width is 46% of the length.
            float comp = (0.075F + 0.055F * r2) * c.tamanho;
            float larg = comp * 0.46F;
            // metade clara + metade escura de cada lasca
            b.luz();
            // Each shard is a diamond split across its width. The front triangle runs from a light
            // tip to the base color, and the back triangle is all dark, so turning shards flash
            // between the two.
            b.tri(hx + fx * comp, hy + fy * comp, hz + fz * comp, clara, forca,
                    hx + tx * larg, hy, hz + tz * larg, corCalda, forca,
                    hx - tx * larg, hy, hz - tz * larg, corCalda, forca);
            b.tri(hx - fx * comp, hy - fy * comp, hz - fz * comp, escura, forca,
                    hx - tx * larg, hy, hz - tz * larg, escura, forca,
                    hx + tx * larg, hy, hz + tz * larg, escura, forca);
            // Shards 0, 3, 6 and 9 carry a star whose brightness follows a sine of p.
            if (i % 3 == 0) {
                b.soma();
                b.estrela(hx, hy, hz, 0.13F * c.tamanho, c.cor, 0xFFFFFF,
                        forca * (0.5F + 0.5F * (float) Math.sin(p * 30F + i)), (float) roll);
            }
        }
        b.soma();
        // The central glow fades out over the first 40% of life.
        b.brilho(0, 0.05F, 0, 0.55F * c.tamanho, c.cor,
                0.6F * c.forca * (1F - PincelII.suave(0F, 0.4F, p)), 18);
    }

    // ---------------- MEDALHA ----------------
    // Moeda de duas faces com espessura: aro, faces e pontas em estrela. bandHalf -1/+1 desenha
    // so uma metade; 0 = moeda inteira, com brilho quando a face esta virada pra camera
    private static void moeda(PincelII b, float centroX, float centroY, float centroZ,
            float raio, double angEixo, double angInclina, int bandHalf,
            int glow, int plasma, int chapa, int serra, float alpha) {
        // Builds an orthonormal frame. ax and u span the coin face, with ax tilted by angInclina,
        // and v = (cos angEixo, 0, sin angEixo) is the horizontal face normal along which the
        // thickness is laid out.
        float axX = -(float) Math.sin(angEixo) * (float) Math.cos(angInclina);
        float axY = (float) Math.sin(angInclina);
        float axZ = (float) Math.cos(angEixo) * (float) Math.cos(angInclina);
        float uX = (float) Math.sin(angEixo) * (float) Math.sin(angInclina);
        float uY = (float) Math.cos(angInclina);
        float uZ = -(float) Math.cos(angEixo) * (float) Math.sin(angInclina);
        float vX = (float) Math.cos(angEixo), vZ = (float) Math.sin(angEixo);
        // The face sits 12% of the radius to each side of the centre along v.
        float esp = raio * 0.12F;
        final int SEG = 28;
        // The angle span is the whole circle for bandHalf 0, -π/2 to π/2 (the +ax side) when it is
        // positive, and π/2 to 3π/2 when it is negative. The same 28 segments cover either span,
        // so a half coin is drawn twice as finely.
        double start = bandHalf == 0 ? 0D : (bandHalf > 0 ? -Math.PI / 2 : Math.PI / 2);
        double stop = bandHalf == 0 ? Math.PI * 2D : start + Math.PI;
        // escurece todas as cores quando alpha (luz) e baixo
        float serraAmp = 0.35F + 0.65F * alpha;
        b.materia();
        for (int i = 0; i < SEG; i++) {
            double a1 = start + (stop - start) * i / SEG;
            double a2 = start + (stop - start) * (i + 1) / SEG;
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            float c2 = (float) Math.cos(a2), s2 = (float) Math.sin(a2);
            float x1 = centroX + (axX * c1 + uX * s1) * raio;
            float y1 = centroY + (axY * c1 + uY * s1) * raio;
            float z1 = centroZ + (axZ * c1 + uZ * s1) * raio;
            float x2 = centroX + (axX * c2 + uX * s2) * raio;
            float y2 = centroY + (axY * c2 + uY * s2) * raio;
            float z2 = centroZ + (axZ * c2 + uZ * s2) * raio;
            // aro: tom entre chapa e plasma conforme a altura do trecho
            int rimC = Cor.mix(0, Cor.mix(chapa, plasma, PincelII.sat(0.45F + 0.55F * (axY * (c1 + c2) * 0.5F + uY * (s1 + s2) * 0.5F))), serraAmp);
            // The rim is a quad offset by ±esp along v, which gives the coin its edge band.
            b.quad(x1 - vX * esp, y1, z1 - vZ * esp, rimC, 1F,
                   x2 - vX * esp, y2, z2 - vZ * esp, rimC, 1F,
                   x2 + vX * esp, y2, z2 + vZ * esp, rimC, 1F,
                   x1 + vX * esp, y1, z1 + vZ * esp, rimC, 1F);
            // Sides -1 and +1 build the two faces, each shifted esp along v from the centre.
            for (int side = -1; side <= 1; side += 2) {
                float ox = centroX + vX * esp * side;
                float oz = centroZ + vZ * esp * side;
                float rr = raio * 0.78F;
                float off = -0.25F * esp * side; // miolo da face levemente recuado
                // The face gradient gets brighter toward +u, where s is high, and slightly toward
                // -ax.
                int e1 = Cor.mix(0, Cor.mix(plasma, glow, PincelII.sat(0.45F + 0.6F * s1 - 0.2F * c1)), serraAmp);
                int e2 = Cor.mix(0, Cor.mix(plasma, glow, PincelII.sat(0.45F + 0.6F * s2 - 0.2F * c2)), serraAmp);
                int et = Cor.mix(0, plasma, serraAmp);
                int cs1 = Cor.mix(0, Cor.mix(chapa, glow, PincelII.sat(0.35F + 0.65F * s1)), serraAmp);
                int cs2 = Cor.mix(0, Cor.mix(chapa, glow, PincelII.sat(0.35F + 0.65F * s2)), serraAmp);
                // miolo da face: centro -> anel interno
                float tx0 = ox + vX * off, tz0 = oz + vZ * off;
                // A wedge of the inner disc, from the recessed face centre out to 78% of the
                // radius.
                b.tri(tx0, centroY, tz0, et, 1F,
                      tx0 + (axX * c1 + uX * s1) * rr, centroY + (axY * c1 + uY * s1) * rr,
                      tz0 + (axZ * c1 + uZ * s1) * rr, e1, 1F,
                      tx0 + (axX * c2 + uX * s2) * rr, centroY + (axY * c2 + uY * s2) * rr,
                      tz0 + (axZ * c2 + uZ * s2) * rr, e2, 1F);
                // faixa entre o anel interno e a borda
                b.quad(tx0 + (axX * c1 + uX * s1) * rr, centroY + (axY * c1 + uY * s1) * rr,
                       tz0 + (axZ * c1 + uZ * s1) * rr, Cor.mix(cs1, chapa, 0.45D), 1F,
                       ox + (axX * c1 + uX * s1) * raio, centroY + (axY * c1 + uY * s1) * raio,
                       oz + (axZ * c1 + uZ * s1) * raio, cs1, 1F,
                       ox + (axX * c2 + uX * s2) * raio, centroY + (axY * c2 + uY * s2) * raio,
                       oz + (axZ * c2 + uZ * s2) * raio, cs2, 1F,
                       tx0 + (axX * c2 + uX * s2) * rr, centroY + (axY * c2 + uY * s2) * rr,
                       tz0 + (axZ * c2 + uZ * s2) * rr, Cor.mix(cs2, chapa, 0.45D), 1F);
            }
        }
        // estrela de 4 pontas em relevo nas duas faces (cortada na metade quando bandHalf != 0)
        for (int side = -1; side <= 1; side += 2) {
            // The star sits 6% beyond the face offset, so it is drawn over the face.
            float ox = centroX + vX * (esp * 1.06F * side);
            float oz = centroZ + vZ * (esp * 1.06F * side);
            // Four points at 0, 90, 180 and 270 degrees in the face plane. Each point is two
            // triangles from the centre to a tip at 60% of the radius and to a base corner at 15%,
            // 45 degrees to either side.
            for (int i = 0; i < 4; i++) {
                double ang = Math.PI / 2D * i;
                float cU = (float) Math.cos(ang), cV = (float) Math.sin(ang);
                // For a half coin, points and base corners on the missing side are skipped. The
                // small tolerances keep the two points along u, where cU is near 0, in both
                // halves.
                if (bandHalf > 0 && cU < -0.1F) continue;
                if (bandHalf < 0 && cU > 0.1F) continue;
                for (int p = -1; p <= 1; p += 2) {
                    double a2 = ang + p * Math.PI / 4D;
                    float c2 = (float) Math.cos(a2), s2 = (float) Math.sin(a2);
                    float r1s = raio * 0.6F;
                    float r2s = raio * 0.15F;
                    if (bandHalf > 0 && c2 < -0.05F) continue;
                    if (bandHalf < 0 && c2 > 0.05F) continue;
                    // The +45 degree triangle uses serra and the -45 degree one a darker serra,
                    // which gives each point a bevelled look.
                    int ef3 = Cor.mix(0, p > 0 ? serra : Cor.mix(serra, 0, 0.35D), serraAmp);
                    b.tri(ox, centroY, oz, ef3, 1F,
                          ox + (axX * cU + uX * cV) * r1s, centroY + (axY * cU + uY * cV) * r1s,
                          oz + (axZ * cU + uZ * cV) * r1s, ef3, 1F,
                          ox + (axX * c2 + uX * s2) * r2s, centroY + (axY * c2 + uY * s2) * r2s,
                          oz + (axZ * c2 + uZ * s2) * r2s, ef3, 1F);
                }
            }
        }
        // Half coins end here, without the glint.
        if (bandHalf != 0) return;
        // reflexo quando uma das faces esta virada pra camera
        float dx = b.ox - centroX, dy = b.oy - centroY, dz = b.oz - centroZ;
        // corner is that vector's part along the horizontal face normal v. Dividing it by the
        // vector's length gives the cosine of the angle to the normal.
        float corner = vX * dx + vZ * dz;
        float faceCorner = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // The glint ramps in between cosines 0.88 and 1, which is within about 28 degrees of the
        // normal. A zero-length vector gives no glint.
        float facePeak = faceCorner < 0.0001F ? 0 : PincelII.suave(0.88F, 1F, Math.abs(corner) / faceCorner);
        // The glint goes on the face on the same side as that position.
        int face = corner >= 0 ? 1 : -1;
        if (facePeak > 0.02F) {
            b.soma();
            // The star is placed 1.3·esp out from that face, shifted toward -ax and +u within it.
            b.estrela(centroX + vX * esp * 1.3F * face + (axX * -0.35F + uX * 0.45F) * raio,
                    centroY + (axY * -0.35F + uY * 0.45F) * raio,
                    centroZ + vZ * esp * 1.3F * face + (axZ * -0.35F + uZ * 0.45F) * raio,
                    raio * 1.25F, glow, 0xFFFFFF, facePeak, 0.4F);
        }
    }

    // Medalha inteira girando acima do dono, com brilho e estrelinhas subindo
    private static void medalha(PincelII b, Cena c) {
        float nivel = c.nivel;
        // The radius is 0.25 times tamanho at nivel 1 and half that at nivel 0.
        float raio = 0.250F * c.tamanho * (0.5F + 0.5F * c.nivel);
        // Bobs 0.035 around height 0.5, and stays fixed when reduzido.
        float yc = 0.5F + (c.reduzido ? 0F : 0.035F * (float) Math.sin(c.t * 2.4D));
        // A full coin spinning about the vertical at 3.4 rad per unit of t, fixed at 0.5 rad when
        // reduzido, with no tilt and a light of at least 0.75.
        moeda(b, 0, yc, 0, raio, c.reduzido ? 0.5D : c.t * 3.4D, 0D, 0,
                0xFFF3C0, c.cor, Cor.mix(c.cor, 0x6A4200, 0.62D),
                c.borda, Math.max(0.75F, c.luz));
        b.soma();
        b.brilho(0, yc, 0, raio * 3F, c.cor, nivel * 0.34F * c.forca, 22);
        if (c.reduzido) return;
        // Three sparkles a third of a cycle apart. Each rises 0.3, from yc - 0.15 to yc + 0.15,
        // per cycle while orbiting at 1.5 radii, and fades in and out at the ends of the cycle so
        // the wrap is not seen.
        for (int i = 0; i < 3; i++) {
            double prog = c.t * 0.8D + i / 3D;
            double yaw = c.t * 1.6D + i * 2.1D;
            float fase = (float) (prog - Math.floor(prog));
            float bri = PincelII.suave(0F, 0.25F, fase) * (1F - PincelII.suave(0.6F, 1F, fase));
            b.estrela((float) Math.cos(yaw) * raio * 1.5F, yc + (fase - 0.5F) * 0.3F,
                    (float) Math.sin(yaw) * raio * 1.5F, 0.085F, c.cor, 0xFFFFFF, nivel * bri * c.forca,
                    (float) yaw);
        }
    }

    // MEDALHA_PARTE: a medalha partida em duas metades que se afastam, escurecem e caem
    private static void medalhaParte(PincelII b, Cena c) {
        float p = c.u;
        float pico = PincelII.suave(0.06F, 0.45F, p);          // abertura entre as metades
        float drift = p * p * 0.95F;                           // queda
        float somem = 0.25F * c.tamanho * (1F - PincelII.suave(0.72F, 1F, p)); // raio, encolhe no fim
        int aco = Cor.mix(c.cor, 0x5A5348, 0.45F * PincelII.suave(0.05F, 0.4F, p));
        // b.base sets the basis facing the view at the medal centre. r and n are copied here
        // because moeda and the later calls use b again.
        b.base(0, 0.5F, 0);
        // yaw comes from n's horizontal components and is passed to moeda as angEixo, which turns
        // the coin's face normal toward n's horizontal direction.
        double yaw = Math.atan2(b.nz, b.nx);
        float rx = b.rx, rz = b.rz;
        float fx = b.nx, fz = b.nz;
        // The halves are skipped once the shrinking radius is under 0.01.
        if (somem > 0.01F) {
            // as duas metades se afastam pra lados opostos, inclinando ao abrir
            for (int lado = -1; lado <= 1; lado += 2) {
                // Each half moves 0.21·pico along r to its own side and tilts by -lado·0.9·pico
                // rad. It is drawn with bandHalf -lado, so side -1 keeps the +ax half and side +1
                // keeps the -ax half.
                moeda(b, rx * lado * 0.21F * pico, 0.5F - drift, rz * lado * 0.21F * pico, somem, yaw,
                        -lado * 0.9D * pico, -lado, Cor.mix(0xFFF3C0, aco, 0.5F * pico), aco,
                        Cor.mix(c.cor, 0x3A2A08, 0.7D), Cor.mix(c.borda, 0x302040, 0.4D),
                        Math.max(0.6F, c.luz));
            }
        }
        // rachadura em zigue-zague no instante da quebra
        float racha = 1F - PincelII.suave(0F, 0.25F, p);
        if (racha > 0.02F) {
            b.luz();
            b.fita();
            for (int i = 0; i <= 6; i++) {
                // Seven points alternate ±0.03 along r, spread over 0.56 times tamanho vertically
                // around height 0.5 and pushed 0.06 along n.
                b.ponto(fx * 0.06F + rx * (i % 2 == 0 ? 0.03F : -0.03F),
                        0.5F + (i / 6F - 0.5F) * 0.56F * c.tamanho,
                        fz * 0.06F + rz * (i % 2 == 0 ? 0.03F : -0.03F), 0.018F, 0xFFFFFF, racha);
            }
            b.fim();
            b.soma();
            b.brilho(0, 0.5F, 0, 0.65F, c.cor, racha * 0.7F * c.forca, 18);
        }
        b.luz();
        // A debris fan from the break point: 9 spikes (4 when reduzido) falling 0.9, in steel
        // shades.
        leque(b, 0, 0.5F, 0, c.reduzido ? 4 : 9, 0.70F, 0.9F, p,
              aco, Cor.mix(aco, 0x2A2010, 0.5D), 0.9F, 0.014F, c.semente);
    }

    // ---------------- PREMIO: clarao, onda no chao e chuva de estrelas ----------------
    private static void premio(PincelII b, Cena c) {
        float p = c.u;
        // The flash lasts the first 30% of life.
        float esm = 1F - PincelII.suave(0F, 0.3F, p);
        float sino = 0.5F;                                     // altura do centro
        float fade = 1F - (1F - p) * (1F - p) * (1F - p);
        b.soma();
        if (esm > 0.02F) {
            b.brilho(0, sino, 0, 1.0F * c.tamanho, c.cor, esm * c.forca * 0.9F, 24);
            b.estrela(0, sino, 0, 1.05F * c.tamanho * (0.5F + p * 2F), c.cor, 0xFFFFFF, esm * c.forca, 0.2F);
        }
        // onda que se abre
        b.luz();
        // Only the growing part of the radius is scaled by tamanho. At p 0.5, fade is 0.875, so
        // with tamanho 1 the radius is 0.20 + 1.09 ≈ 1.29.
        b.anelChao(0, sino, 0, 0.20F + 1.25F * fade * c.tamanho, 0.04F, 0xFFF3C0, c.cor,
                (1F - PincelII.suave(0.25F, 0.8F, p)) * c.forca, 44);
        // estrelas com rastro, sobem e caem
        b.soma();
        int bugs = c.reduzido ? 10 : 30;
        for (int i = 0; i < bugs; i++) {
            float r1 = PincelII.acaso2(i, c.semente);
            float r2 = PincelII.acaso2(i + 50, c.semente);
            float r3 = PincelII.acaso2(i + 90, c.semente);
            // Each star starts up to 0.10 of life later and is rescaled so it still finishes at p
            // 1. Stars that have not started are skipped.
            float pp = PincelII.sat((p - r3 * 0.10F) / (1F - r3 * 0.10F)); // nascimento escalonado
            if (pp <= 0F) continue;
            // Each star swirls 0.6 rad around the centre over its life.
            double z = Math.PI * 2D * r1 + pp * 0.6D;
            float raio = (0.30F + 1.15F * r2) * c.tamanho * (1F - (1F - pp) * (1F - pp));
            // The arc rises up to 0.65 × (0.6 + 0.4·r3), peaks at pp 0.3125 and returns to zero at
            // pp 0.625. Gravity then pulls the star down by up to 2.05·pp².
            float peak = 0.65F * (float) Math.sin(Math.PI * Math.min(1F, pp * 1.6F)) * (0.6F + 0.4F * r3);
            float grav = 2.05F * pp * pp * (0.55F + 0.45F * r3);
            float sx = (float) Math.cos(z) * raio, sz = (float) Math.sin(z) * raio;
            float sy = sino + peak - grav;
            float alpha = PincelII.suave(0F, 0.08F, pp) * (1F - PincelII.suave(0.7F, 1F, pp)) * c.forca;
            float flicker = c.reduzido ? 1F : 0.65F + 0.35F * (float) Math.sin(p * 46F + i * 1.7D);
            // The trail is a vertical line above each star, 0.18 long and growing to 0.34.
            b.linha(sx, sy + 0.18F + 0.16F * pp, sz, sx, sy, sz, 0.018F, c.cor, 0xFFFFFF, 0F, alpha * 0.9F);
            // Even-numbered stars are drawn larger (0.19) than odd ones (0.11).
            b.estrela(sx, sy, sz, (i % 2 == 0 ? 0.19F : 0.11F) * c.tamanho, c.cor, 0xFFFFFF,
                    alpha * flicker, (float) z);
        }
    }

    // ---------------- EXPLOSAO ----------------
    // aneis no chao + bola de luz + onda de choque + estilhacos + poeira
    private static void explosao(PincelII b, Cena c) {
        float p = c.u;
        // Ease-out cubic growth, so the ground radius goes from 0.5 to 2.6 times tamanho.
        float expand = 1F - (1F - p) * (1F - p) * (1F - p);
        float fade = (1F - PincelII.suave(0.25F, 1F, p)) * c.forca;
        float altura = c.altura * 0.6F;
        float raioChao = (0.5F + expand * 2.1F) * c.tamanho;
        b.luz();
        b.anelChao(0, 0.05F, 0, raioChao, 0.10F, 0xFFF3C0, c.cor, fade * 0.9F, 56);
        b.soma();
        b.anelChao(0, 0.05F, 0, raioChao, 0.42F, c.cor, c.cor, fade * 0.4F, 56);
        b.discoChao(0, 0.04F, 0, 0, raioChao * 0.9F, c.cor, fade * 0.3F, c.cor, 0F, 40);
        // With primeira set, only the ground rings above are drawn.
        if (c.primeira) return;
        // 1) bola de luz, deslocada pra frente da camera
        float ballAlpha = (1F - PincelII.suave(0F, 0.45F, p)) * (c.reduzido ? 0.45F : 1F);
        b.soma();
        // The basis is set at the blast height, and the ball centre is then moved 0.55 along n.
        b.base(0, altura, 0);
        float ncx = b.nx * 0.55F, ncy = altura + b.ny * 0.55F, ncz = b.nz * 0.55F;
        b.brilho(ncx, ncy, ncz, (1.1F + expand * 1.1F) * c.tamanho, c.cor,
                ballAlpha * c.forca * 0.75F, 28);
        b.brilho(ncx, ncy, ncz, (0.55F + expand * 0.40F) * c.tamanho, 0xFFFFFF,
                ballAlpha * c.forca * 0.65F, 22);
        // 2) onda de choque
        b.luz();
        // The shock ring sits at 60% of the owner's height and grows from 0.35 to 1.8 times
        // tamanho.
        b.anel(0, altura, 0, (0.35F + expand * 1.45F) * c.tamanho, 0.045F, 0xFFF3C0,
                fade * 0.75F, 48);
        // 3) estilhacos em todas as direcoes
        b.soma();
        int shards = c.reduzido ? 8 : 18;
        for (int i = 0; i < shards; i++) {
            float r1 = PincelII.acaso2(i, c.semente);
            float r2 = PincelII.acaso2(i + 21, c.semente);
            // Azimuths get one evenly spaced slot per shard with up to 0.6 of a slot of jitter.
            // Elevation (r2 - 0.4)·1.7 spans about -0.68 to 1.02 rad for r2 from 0 to 1.
            double az = Math.PI * 2D * (i + 0.6D * r1) / shards;
            double el = (r2 - 0.4D) * 1.7D;
            float dx = (float) (Math.cos(az) * Math.cos(el));
            float dy = (float) Math.sin(el);
            float dz = (float) (Math.sin(az) * Math.cos(el));
            float reach = (1F + r1 * 0.9F) * c.tamanho;
            float rFim = reach * expand;
            // The shard's back end trails at 30% of the front's distance at p 0 and at 85% at p 1,
            // so shards shorten as they fly. The widest point sits 60% of the way along.
            float rIni = reach * expand * (0.3F + 0.55F * p);
            float rMeio = rIni + (rFim - rIni) * 0.6F;
            b.fita()
             .ponto(dx * rIni, altura + dy * rIni, dz * rIni, 0.004F, c.cor, 0F)
             .ponto(dx * rMeio, altura + dy * rMeio, dz * rMeio, 0.050F * c.tamanho * (1F - p),
                    c.cor, fade)
             .ponto(dx * rFim, altura + dy * rFim, dz * rFim, 0.004F, 0xFFFFFF, fade * 0.6F)
             .fim();
        }
        // 4) poeira fina
        leque(b, 0, altura, 0, c.reduzido ? 5 : 16, 1.7F * c.tamanho, 1.1F, p, 0xFFFFFF, c.cor,
              c.forca, 0.018F, c.semente + 3);
    }

    // ---------------- RASPAO ----------------
    // traco arqueado do ponto 0 ao ponto 1, com estrela e faiscas no meio
    private static void raspao(PincelII b, Cena c) {
        float p = c.u;
        // The head, descendo, ramps over p 0 to 0.35, and the tail, varrendo, over 0.10 to 0.75.
        // The head leads and the tail catches up, shrinking the stroke to nothing around p 0.75.
        float descendo = PincelII.suave(0F, 0.35F, p);
        float varrendo = PincelII.suave(0.10F, 0.75F, p);
        float forca = (1F - PincelII.suave(0.45F, 1F, p)) * c.forca;
        float ox = c.x(0), oy = c.y(0), oz = c.z(0);
        // ev runs from point 0 to point 1.
        float evx = c.x(1) - ox, evy = c.y(1) - oy, evz = c.z(1) - oz;
        int segmentos = 12;
        for (int camada = 0; camada < 2; camada++) {
            if (camada == 0) b.soma();
            else b.luz();
            b.fita();
            for (int i = 0; i <= segmentos; i++) {
                // t walks from the tail to the head along the path.
                float t = varrendo + (descendo - varrendo) * i / segmentos;
                // catena tapers both width and alpha to zero at the two ends; the added 0.002
                // keeps a minimum width.
                float catena = (float) Math.sin(Math.PI * i / segmentos);
                // Lifts the path by up to 0.10 halfway between the two points, which gives the
                // arch.
                float bob = (float) Math.sin(Math.PI * t) * 0.10F;
                b.ponto(ox + evx * t, oy + evy * t + bob, oz + evz * t,
                        (camada == 0 ? 0.13F : 0.030F) * catena + 0.002F,
                        camada == 0 ? c.cor : 0xFFFFFF, forca * catena * (camada == 0 ? 0.55F : 1F));
            }
            b.fim();
        }
        // The star flashes in between p 0.10 and 0.22 and has faded by p 0.9.
        float pin = PincelII.suave(0.10F, 0.22F, p) * (1F - PincelII.suave(0.30F, 0.9F, p)) * c.forca;
        b.soma();
        b.estrela(ox + evx * 0.5F, oy + evy * 0.5F + 0.10F, oz + evz * 0.5F,
                0.5F * c.tamanho, c.cor, 0xFFFFFF, pin, 0.5F);
        // The fan starts at p 0.12 and is rescaled to end at p 1; it is left out when reduzido.
        if (!c.reduzido)
            leque(b, ox + evx * 0.5F, oy + evy * 0.5F + 0.10F, oz + evz * 0.5F, 7, 0.6F,
                  0.5F, PincelII.sat((p - 0.12F) / 0.88F), 0xFFFFFF, c.cor, c.forca * 0.9F,
                  0.013F, c.semente);
    }

    // ---------------- FIO: fio caido entre a origem e o ponto 1, com faiscas correndo ----------------
    private static void fio(PincelII b, Cena c) {
        // The wire runs from the local origin to point 1; point 0 is not read.
        float tx = c.x(1), ty = c.y(1), tz = c.z(1);
        float comp = (float) Math.sqrt(tx * tx + ty * ty + tz * tz);
        // A forca above 1.2 does not brighten the wire further.
        float nivel = c.nivel * Math.min(1.2F, c.forca);
        // Wires shorter than 0.15 are not drawn, which also keeps comp away from zero in the
        // divisions below.
        if (comp < 0.15F) return;
        boolean orbe = c.valor == 1;    // variante: fio mais caido, mais faiscas, correndo de volta
        // The sag is 6% of the length, or 10% for the variant, capped at 0.55. comp 4 gives 0.24
        // or 0.40, and comp 10 hits the cap in both cases.
        float afunda = Math.min(0.55F, comp * (orbe ? 0.10F : 0.06F));
        // perpendicular horizontal pra ondulacao
        float px = tz / comp, pz = -tx / comp;
        int seg = 26;
        for (int pass = 0; pass < 2; pass++) {
            if (pass == 0) b.soma();
            else b.luz();
            b.fita();
            for (int i = 0; i <= seg; i++) {
                float t = (float) i / seg;
                float arco = (float) Math.sin(Math.PI * t);
                // A 0.03 side wave that travels along the wire with t, held at zero at both ends
                // by arco.
                float zig = c.reduzido ? 0F : 0.03F * arco * (float) Math.sin(t * 11F - c.t * 4.2D);
                // Each end fades over roughly its last 8% of the length.
                float borda = PincelII.suave(0F, 0.1F, Math.min(t, 1F - t) + 0.02F);
                b.ponto(tx * t + px * zig, ty * t - afunda * arco, tz * t + pz * zig,
                        (pass == 0 ? 0.06F : 0.013F) * c.tamanho, pass == 0 ? c.cor : c.nucleo,
                        nivel * borda * (pass == 0 ? 0.42F : 0.85F));
            }
            b.fim();
        }
        // faiscas correndo pelo fio
        b.soma();
        int faiscas = orbe ? 5 : 3;
        for (int j = 0; j < faiscas; j++) {
            // Sparks are phased 1/faiscas apart. When reduzido they are frozen at phase 0.35.
            double pt = (c.reduzido ? 0.35D : c.t * (orbe ? 0.75D : 0.55D)) + j / (double) faiscas;
            float tq = (float) (pt - Math.floor(pt));
            // In the variant, the sparks run from point 1 back to the origin.
            float ta = orbe ? 1F - tq : tq;
            float arco = (float) Math.sin(Math.PI * ta);
            // Alpha ramps in and out at the ends of each lap, which hides the jump back to the
            // start.
            float alpha = PincelII.suave(0F, 0.12F, tq) * (1F - PincelII.suave(0.88F, 1F, tq));
            b.estrela(tx * ta, ty * ta - afunda * arco, tz * ta,
                    0.13F * c.tamanho, c.cor, 0xFFFFFF, nivel * alpha, (float) (c.t + j));
            b.brilho(tx * ta, ty * ta - afunda * arco, tz * ta,
                    0.11F * c.tamanho, c.cor, nivel * alpha * 0.7F, 10);
        }
    }

    // ---------------- TROCA DE LUGAR ----------------
    // coluna de luz em cada posicao (origem e ponto 1) + dois arcos cruzados entre elas
    private static void trocaDeLugar(PincelII b, Cena c) {
        float p = c.u;
        // Fades from p 0.3.
        float forca = (1F - PincelII.suave(0.3F, 1F, p)) * c.forca;
        float expand = 1F - (1F - p) * (1F - p);
        float tx = c.x(1), ty = c.y(1), tz = c.z(1);
        // The flashes are centred at 55% of the owner's height.
        float hOmb = c.altura * 0.55F;
        for (int i = 0; i < 2; i++) {
            // Pass 0 is the origin and pass 1 is point 1.
            float bx = i == 0 ? 0F : tx, by = i == 0 ? 0F : ty, bz = i == 0 ? 0F : tz;
            // With primeira set, the origin gets only a ground ring growing from 0.35 to 1.25.
            if (i == 0 && c.primeira) {
                // na origem, so um anel no chao
                b.soma();
                b.anelChao(bx, by + 0.06F, bz, 0.35F + 0.9F * expand, 0.12F, c.cor, c.cor,
                        forca * 0.6F, 40);
                continue;
            }
            // The flash fades over the first 55% of life, and the column narrows to 25% of its
            // width by the end.
            float inocencia = 1F - PincelII.suave(0F, 0.55F, p);
            float largura = 1F - 0.75F * p;
            b.soma();
            b.brilho(bx, by + hOmb, bz, (0.95F + 0.50F * expand) * c.tamanho, c.cor,
                    inocencia * c.forca * 0.75F, 24);
            b.brilho(bx, by + hOmb, bz, 0.42F * c.tamanho, c.nucleo, inocencia * c.forca * 0.9F, 18);
            b.estrela(bx, by + hOmb, bz, 0.95F * c.tamanho * (0.7F + p * 0.5F), c.cor, 0xFFFFFF,
                    inocencia * c.forca, 0F);
            // coluna subindo
            b.fita()
             .ponto(bx, by + 0.02F, bz, 0.52F * largura, c.cor, 0F)
             .ponto(bx, by + 0.25F + p, bz, 0.46F * largura, c.cor, forca * 0.75F)
             .ponto(bx, by + 1.30F + p * 1.2F, bz, 0.24F * largura, c.nucleo, forca * 0.7F)
             .ponto(bx, by + 2.50F + p * 1.2F, bz, 0.020F, c.cor, 0F)
             .fim();
            // anel na base
            b.luz();
            b.anelChao(bx, by + 0.05F, bz, (0.25F + 0.75F * expand) * c.tamanho, 0.032F,
                    c.nucleo, c.cor, forca * 0.9F, 36);
        }
        // arcos entre as duas posicoes, um em cada sentido
        float dm = (float) Math.sqrt(tx * tx + ty * ty + tz * tz);
        if (dm < 0.3F) return;
        // The horizontal sideways direction for the arcs, normalized by the full 3D distance as in
        // fio.
        float ucx = tz / dm, ucz = -tx / dm;
        // arr drives the head of each arc and aba its tail.
        float arr = PincelII.suave(0F, 0.4F, p);
        float aba = PincelII.suave(0.12F, 0.7F, p);
        for (int side = -1; side <= 1; side += 2) {
            for (int pass = 0; pass < 2; pass++) {
                if (pass == 0) b.soma();
                else b.luz();
                b.fita();
                int seg = 18;
                for (int i = 0; i <= seg; i++) {
                    float t = aba + (arr - aba) * i / seg;
                    float arco = (float) Math.sin(Math.PI * i / seg);
                    float bob = (float) Math.sin(Math.PI * t);
                    // Side -1 runs from point 1 to the origin and side +1 the other way. The two
                    // arcs are pushed 0.16 to opposite sides and lifted 0.22 at the middle, so
                    // they cross.
                    float tt = side < 0 ? 1F - t : t;
                    b.ponto(tx * tt + ucx * 0.16F * side * bob,
                            ty * tt + hOmb + 0.22F * bob, tz * tt + ucz * 0.16F * side * bob,
                            (pass == 0 ? 0.12F : 0.028F) * arco * c.tamanho + 0.002F,
                            pass == 0 ? c.cor : (side > 0 ? c.nucleo : c.borda),
                            forca * arco * (pass == 0 ? 0.6F : 1F));
                }
                b.fim();
            }
        }
    }

    // ---------------- PINCA ----------------
    // dois arcos (pontos 1->2 e 3->4) que se fecham sobre a origem, com clarao e anel no centro
    private static void pinca(PincelII b, Cena c) {
        float p = c.u;
        // The head, fecha, closes over p 0 to 0.38, while the tail, segura, only reaches 0.6, so
        // part of each arm stays until the fade.
        float fecha = PincelII.suave(0F, 0.38F, p);
        float segura = PincelII.suave(0.34F, 1F, p) * 0.6F;
        float forca = (1F - PincelII.suave(0.55F, 1F, p)) * c.forca;
        for (int perna = 0; perna < 2; perna++) {
            // Leg 0 goes from point 1 to point 2 and leg 1 from point 3 to point 4, so slots 1 to
            // 4 must be set.
            float ax = c.x(1 + perna * 2), ay = c.y(1 + perna * 2), az = c.z(1 + perna * 2);
            float pointX = c.x(2 + perna * 2), pointY = c.y(2 + perna * 2), pointZ = c.z(2 + perna * 2);
            for (int camada = 0; camada < 3; camada++) {
                if (camada == 2) b.luz();
                else b.soma();
                b.fita();
                int seg = 20;
                for (int i = 0; i <= seg; i++) {
                    float t = segura + (fecha - segura) * i / seg;
                    // The width profile never reaches zero: about 0.18 at the start and 0.09 at
                    // the end.
                    float catena = (float) Math.sin(Math.PI * (0.06F + 0.94F * i / seg) * 0.97F);
                    float x = ax + (pointX - ax) * t, z = az + (pointZ - az) * t;
                    // Adds (0.5 - t)·1.45 to the height: +0.725 at t 0, 0 at t 0.5 and -0.725 at t
                    // 1, bending each arm down as it runs from its start point to its end point.
                    float y = ay + (pointY - ay) * t + (0.5F - t) * 1.45F;
                    // Three layers of width 0.42, 0.19 and 0.055 times the taper, in cor, borda
                    // and a warm white.
                    b.ponto(x, y, z,
                            (camada == 0 ? 0.42F : camada == 1 ? 0.19F : 0.055F) * catena * c.tamanho + 0.002F,
                            camada == 2 ? 0xFFF1DC : (camada == 1 ? c.borda : c.cor),
                            forca * catena * (camada == 0 ? 0.4F : camada == 1 ? 0.75F : 1F));
                }
                b.fim();
            }
        }
        // clarao no centro
        float bola = PincelII.suave(0.14F, 0.22F, p) * (1F - PincelII.suave(0.30F, 0.85F, p)) * c.forca;
        b.soma();
        b.brilho(0, 0, 0, 0.90F * c.tamanho, c.cor, bola * 0.6F, 22);
        b.estrela(0, 0, 0, 0.80F * c.tamanho, c.cor, 0xFFFFFF, bola * 0.8F, 0F);
        // anel que se abre em volta do centro
        b.luz();
        // The ring grows from 0.25 to 1.0 times tamanho between p 0.15 and 0.75.
        b.anel(0, 0, 0, (0.25F + 0.75F * PincelII.suave(0.15F, 0.75F, p)) * c.tamanho, 0.030F,
                c.borda, bola, 34);
        // The fan starts after p 0.16 and is rescaled to end at p 1.
        if (!c.reduzido && p > 0.16F) {
            b.soma();
            leque(b, 0, 0, 0, 12, 1.25F * c.tamanho, 0.8F, PincelII.sat((p - 0.16F) / 0.84F),
                  0xFFFFFF, c.cor, c.forca, 0.017F, c.semente);
        }
    }

    // ---------------- INTERROGA ----------------
    // contorno do "?" (pares x,y), o ponto e desenhado a parte
    private static final float[] INTERROGACAO = {
            -0.27F, 0.22F, -0.24F, 0.4F, -0.1F, 0.52F,
            0.1F, 0.52F, 0.25F, 0.4F,
            0.27F, 0.22F,
            0.17F, 0.07F, 0.04F, -0.04F, 0.0F, -0.16F, 0.0F, -0.26F
    };

    // Traco 2D (pares x,y) de frente pra camera, girado e escalado, com contorno escuro por tras
    private static void traco2d(PincelII b, float[] contorno, float cx, float cy, float cz, float escala,
                                float angulo, float largura, int cor, int corBorda, float alpha) {
        // b.base sets the r, u and n basis facing the view at the glyph centre; it is copied once
        // before the loop.
        b.base(cx, cy, cz);
        float rx = b.rx, ry = b.ry, rz = b.rz;
        float ux = b.ux, uy = b.uy, uz = b.uz;
        float nx = b.nx, ny = b.ny, nz = b.nz;
        float cos = (float) Math.cos(angulo), sin = (float) Math.sin(angulo);
        b.luz();
        for (int pass = 0; pass < 2; pass++) {
            b.fita();
            // Reads the array in pairs, so an unpaired last value is ignored.
            for (int k = 0; k + 1 < contorno.length; k += 2) {
                // Rotates each pair by angulo within the view plane and scales it, then maps x
                // onto r and y onto u.
                float px = (contorno[k] * cos - contorno[k + 1] * sin) * escala;
                float py = (contorno[k] * sin + contorno[k + 1] * cos) * escala;
                // Pass 0 draws the wide outline in corBorda. Pass 1 draws the main stroke 0.006
                // along n, so it sits in front of the outline.
                float frente = pass * 0.006F;
                b.ponto(cx + rx * px + ux * py + nx * frente, cy + ry * px + uy * py + ny * frente,
                        cz + rz * px + uz * py + nz * frente, pass == 0 ? largura * 2.1F : largura,
                        pass == 0 ? corBorda : cor, alpha);
            }
            b.fim(pass == 0);
        }
    }

    // Ponto 2D (disco com contorno) na mesma base de traco2d
    private static void ponto2d(PincelII b, float px, float py, float cx, float cy, float cz, float escala,
                                float angulo, float raio, int cor, int corBorda, float alpha) {
        // Uses the same rotation, scale and mapping as traco2d, so a dot lines up with its glyph
        // when both get the same centre, scale and angle.
        b.base(cx, cy, cz);
        float cos = (float) Math.cos(angulo), sin = (float) Math.sin(angulo);
        float lx = (px * cos - py * sin) * escala;
        float ly = (px * sin + py * cos) * escala;
        float x = cx + b.rx * lx + b.ux * ly;
        float y = cy + b.ry * lx + b.uy * ly;
        float z = cz + b.rz * lx + b.uz * ly;
        b.luz();
        // An outer disc of twice the radius in the outline color, then the inner disc on top.
        b.disco(x, y, z, raio * 2F, corBorda, alpha, corBorda, 0F, 14);
        b.disco(x, y, z, raio, cor, alpha, cor, alpha, 14);
    }

    // "?" que surge balancando e depois estoura em riscos
    private static void interroga(PincelII b, Cena c) {
        float p = c.u;
        float altura = 0.62F;
        // surge runs over p 0 to 0.14 and estoura over 0.34 to 0.44. The glyph is drawn until
        // estoura reaches 1.
        float surge = PincelII.suave(0F, 0.14F, p);
        float estoura = PincelII.suave(0.34F, 0.44F, p);
        if (estoura < 1F) {
            // A base scale of 0.62 with a 0.12 bump that peaks halfway through surge, times surge
            // itself, growing up to 25% during the burst. With surge 1 and estoura 0 the scale is
            // 0.62 times tamanho.
            float escala = (0.62F + 0.12F * (float) Math.sin(surge * Math.PI)) * c.tamanho
                    * (surge * (1F + 0.25F * estoura));
            // A 0.1 rad wobble that ramps in between p 0.14 and 0.3; there is none when reduzido.
            float giro = c.reduzido ? 0F : 0.1F * (float) Math.sin(p * 70F) * PincelII.suave(0.14F, 0.3F, p);
            float alpha = surge * (1F - estoura) * Math.min(1F, c.forca);
            traco2d(b, INTERROGACAO, 0, altura, 0, escala, giro, 0.04F * c.tamanho, 0xFFFFFF, c.escura, alpha);
            // The dot sits at (0, -0.44) in glyph coordinates, below the last contour point at (0,
            // -0.26).
            ponto2d(b, 0, -0.44F, 0, altura, 0, escala, giro, 0.04F * c.tamanho, 0xFFFFFF, c.escura, alpha);
        }
        // The burst starts at p 0.36 and is rescaled to end at p 1.
        float t = PincelII.sat((p - 0.36F) / 0.64F);
        if (t <= 0F) return;
        float flash = 1F - PincelII.suave(0F, 0.35F, t);
        b.soma();
        b.brilho(0, altura, 0, 0.65F * c.tamanho, c.borda, flash * 0.8F * c.forca, 20);
        b.estrela(0, altura, 0, 0.75F * c.tamanho * (0.6F + t), c.borda, 0xFFFFFF, flash * c.forca, 0.3F);
        // The basis is fetched again at the burst centre and cached for the streak loop.
        b.base(0, altura, 0);
        float rx = b.rx, ry = b.ry, rz = b.rz;
        float ux = b.ux, uy = b.uy, uz = b.uz;
        b.luz();
        // riscos que se espalham no plano da camera e caem
        for (int i = 0; i < (c.reduzido ? 7 : 14); i++) {
            float r1 = PincelII.acaso2(i, c.semente);
            float r2 = PincelII.acaso2(i + 30, c.semente);
            // Streaks move out to 0.3 to 1.0 times tamanho with an ease-out, and esc halves their
            // size by the end.
            float dist = (0.3F + 0.7F * r2) * c.tamanho * (1F - (1F - t) * (1F - t));
            float esc = (1.05F + 0.75F * r2) * (1F - 0.5F * t);
            // Streaks are spread evenly around with up to one slot of jitter.
            double ang = Math.PI * 2D * (i + r1) / (c.reduzido ? 7D : 14D);
            float ca = (float) Math.cos(ang), sa = (float) Math.sin(ang);
            float alpha = (1F - PincelII.suave(0.45F, 1F, t)) * Math.min(1F, c.forca);
            float cai = -0.45F * t * t;
            // Colors cycle through white, borda and escura. The escura streaks (i % 3 == 2) skip
            // the dark halo disc.
            int cor = i % 3 == 0 ? 0xFFFFFF : i % 3 == 1 ? c.borda : c.escura;
            float x = (rx * ca + ux * sa) * dist;
            float y = altura + (ry * ca + uy * sa) * dist + cai;
            float z = (rz * ca + uz * sa) * dist;
            if (i % 3 != 2) {
                b.disco(x, y, z, 0.052F * esc, c.escura, alpha, c.escura, 0F, 10);
            }
            // Each streak runs from 72% of its distance out to the tip, and its start falls 80% as
            // much as the tip.
            b.linha((rx * ca + ux * sa) * dist * 0.72F, altura + (ry * ca + uy * sa) * dist * 0.72F + cai * 0.8F,
                    (rz * ca + uz * sa) * dist * 0.72F, x, y, z, 0.02F * esc, cor, cor, 0F, alpha);
            b.disco(x, y, z, 0.03F * esc, cor, alpha, cor, alpha, 10);
        }
    }

    // ---------------- HIC ----------------
    // letras "hic!" (pares x,y) ao lado do dono + bolhas subindo
    private static final float[] LETRA_H1 = {-0.6F, 0.42F, -0.6F, -0.3F};
    /**
     * All letters share one layout, left to right: h as a stem and a shoulder, i, c, then ! near x
     * 0.6. The dots of i and ! are drawn with ponto2d.
     */
    private static final float[] LETRA_H2 = {-0.6F, -0.02F, -0.5F, 0.1F, -0.38F, 0.11F, -0.3F, 0.02F, -0.29F, -0.3F};
    private static final float[] LETRA_I = {-0.1F, 0.1F, -0.1F, -0.3F};
    private static final float[] LETRA_C = {0.36F, 0.04F, 0.26F, 0.11F, 0.14F, 0.08F, 0.08F, -0.08F, 0.12F, -0.24F,
            0.24F, -0.31F, 0.36F, -0.24F};
    private static final float[] LETRA_EX = {0.6F, 0.42F, 0.585F, 0.0F, 0.58F, -0.1F};

    private static void hic(PincelII b, Cena c) {
        float p = c.u;
        // Fades in over the first 12% and out between p 0.62 and 0.95.
        float surge = PincelII.suave(0F, 0.12F, p);
        float alpha = surge * (1F - PincelII.suave(0.62F, 0.95F, p)) * Math.min(1F, c.forca);
        // Rises 0.26 over the life, plus one hop of 0.1 over the first 22% unless reduzido.
        float yc = 0.48F + 0.26F * p
                + (c.reduzido ? 0F : 0.1F * (float) Math.sin(Math.PI * PincelII.sat(p / 0.22F)));
        float escala = 0.5F * c.tamanho * (0.75F + 0.25F * surge);
        float giro = c.reduzido ? 0.1F : 0.1F + 0.1F * (float) Math.sin(p * 11F);
        // r and n are copied now because traco2d and ponto2d call b.base again at the text centre.
        b.base(0, yc, 0);
        float rx = b.rx, rz = b.rz;
        float nx = b.nx, nz = b.nz;
        // The text is centred 0.34 along r, beside the owner.
        float ox = rx * 0.34F, oz = rz * 0.34F;
        float largura = 0.034F * c.tamanho;
        traco2d(b, LETRA_H1, ox, yc, oz, escala, giro, largura, 0xFFFFFF, c.escura, alpha);
        traco2d(b, LETRA_H2, ox, yc, oz, escala, giro, largura, 0xFFFFFF, c.escura, alpha);
        traco2d(b, LETRA_I, ox, yc, oz, escala, giro, largura, 0xFFFFFF, c.escura, alpha);
        ponto2d(b, -0.1F, 0.3F, ox, yc, oz, escala, giro, largura * 1.1F, 0xFFFFFF, c.escura, alpha);
        traco2d(b, LETRA_C, ox, yc, oz, escala, giro, largura, 0xFFFFFF, c.escura, alpha);
        // The ! uses borda and a slightly wider stroke than the other letters.
        traco2d(b, LETRA_EX, ox, yc, oz, escala, giro, largura * 1.15F, c.borda, c.escura, alpha);
        ponto2d(b, 0.575F, -0.28F, ox, yc, oz, escala, giro, largura * 1.2F, c.borda, c.escura, alpha);
        b.luz();
        for (int i = 0; i < (c.reduzido ? 3 : 6); i++) {
            float r1 = PincelII.acaso2(i, c.semente);
            float r2 = PincelII.acaso2(i + 12, c.semente);
            // Bubbles move at 1.25 times the life rate, each starting 0.08 of life after the
            // previous one. Bubbles before their start or past their end are skipped.
            float t = PincelII.sat(p * 1.25F - 0.1F * i);
            if (t <= 0F || t >= 1F) continue;
            float lado = (r1 - 0.5F) * 0.5F + (c.reduzido ? 0F : 0.06F * (float) Math.sin(t * 9F + i));
            float raio = (0.035F + 0.05F * r2) * c.tamanho;
            // Each bubble rises from -0.12 by 0.65 to 1.10.
            float y = -0.12F + t * (0.65F + 0.45F * r2);
            float a = PincelII.suave(0F, 0.15F, t) * (1F - PincelII.suave(0.75F, 1F, t))
                    * Math.min(1F, c.forca);
            // Offset sideways along r and pushed 0.02 against n.
            float x = rx * lado - nx * 0.02F;
            float z = rz * lado - nz * 0.02F;
            // bolha: miolo translucido, aro e reflexo
            b.disco(x, y, z, raio, 0xFFF6D8, a * 0.1F, 0xFFF6D8, a * 0.28F, 16);
            b.anel(x, y, z, raio, 0.01F, 0xFFFFFF, a * 0.95F, 18);
            b.disco(x - rx * raio * 0.35F, y + raio * 0.38F, z - rz * raio * 0.35F, raio * 0.22F, 0xFFFFFF, a,
                    0xFFFFFF, a * 0.6F, 8);
        }
    }

    // ---------------- KAME: esfera de energia crescendo, com riscos sendo sugados ----------------
    static void kame(PincelII b, float x, float y, float z, float p, double t, float forca, boolean leve) {
        // Growth is 85% eased and 15% linear, so the radius goes from 0.045 to 0.21.
        float cresce = PincelII.suave(0F, 1F, p) * 0.85F + 0.15F * p;
        float raio = 0.045F + 0.165F * cresce;
        float lim = Math.min(1.3F, forca);
        float surge = PincelII.suave(0F, 0.06F, p);
        // When not leve, the pulse dips by 10% to 40%, deeper near full charge. The dip is
        // modulated by a product of two sines, so pulso stays between 0.6 and 1.
        float pulso = leve ? 1F
                : 1F - (0.1F + 0.3F * PincelII.suave(0.65F, 1F, p))
                * (0.5F + 0.5F * (float) (Math.sin(t * 37D) * Math.sin(t * 23D + 1D)));
        b.soma();
        b.brilho(x, y, z, raio * 4.2F, 0x3F9CFF, 0.5F * lim * surge * pulso, 26);
        if (!leve) {
            // riscos vindo de fora em direcao ao centro
            for (int i = 0; i < 7; i++) {
                // fase advances 1.7 laps per unit of t, and streak i is offset by i/7 of a lap.
                double fase = t * 1.7D + i / 7D;
                // volta counts completed laps. Mixing it into the acaso2 index gives each lap a
                // new direction, and the fixed seeds 77 and 31 make the pattern independent of the
                // scene seed.
                int volta = (int) Math.floor(fase);
                float f = (float) (fase - volta);
                float r1 = PincelII.acaso2(volta * 3 + i, 77);
                float r2 = PincelII.acaso2(volta * 5 + i, 31);
                double az = Math.PI * 2D * r1;
                double el = Math.asin(2F * r2 - 1F);
                float dx = (float) (Math.cos(az) * Math.cos(el));
                float dy = (float) Math.sin(el);
                float dz = (float) (Math.sin(az) * Math.cos(el));
                // Each streak slides in from 4.4 radii to 1.0 radius over a lap and is 0.9 radii
                // long.
                float perto = raio * (4.4F - 3.4F * f);
                float longe = perto + raio * 0.9F;
                b.linha(x + dx * longe, y + dy * longe, z + dz * longe, x + dx * perto, y + dy * perto, z + dz * perto,
                        0.01F + 0.012F * cresce, 0x57B4FF, 0xFFFFFF, 0F,
                        0.75F * lim * PincelII.suave(0F, 0.3F, f) * (1F - PincelII.suave(0.85F, 1F, f)));
            }
        }
        b.luz();
        b.esfera(x, y, z, raio, 0xD8F1FF, 0x57B4FF, 0x1C62D0, 0xD8F1FF, surge * (0.8F + 0.2F * pulso), 22);
        b.soma();
        b.brilho(x, y, z, raio * 1.05F, 0xFFFFFF, 0.8F * lim * surge * pulso, 18);
        b.estrela(x, y, z, raio * 2.6F, 0x57B4FF, 0xFFFFFF, 0.65F * lim * surge * pulso, (float) (leve ? 0.4 : t * 1.3));
    }

    // ---------------- PUF: nuvenzinha de fumaca; dourado = variante com clarao e anel ----------------
    static void puf(PincelII b, float x, float y, float z, float p, boolean dourado, float forca, int semente,
                    boolean leve) {
        // The puff opens with an ease-out, its strength is capped at 1.2, and it fades between p
        // 0.35 and 1.
        float abre = 1F - (1F - p) * (1F - p);
        float lim = Math.min(1.2F, forca);
        float alpha = (1F - PincelII.suave(0.35F, 1F, p)) * lim;
        // The golden variant adds a flash, a star and a ring growing from 0.12 to 0.87.
        if (dourado) {
            float flash = 1F - PincelII.suave(0F, 0.5F, p);
            b.soma();
            b.brilho(x, y, z, 0.75F + 0.45F * abre, 0xFFD27A, flash * lim * 0.9F, 24);
            b.estrela(x, y, z, 1.0F * (0.6F + 0.6F * p), 0xE8C766, 0xFFFFFF, flash * lim, 0.4F);
            b.luz();
            b.anel(x, y, z, 0.12F + 0.75F * abre, 0.03F, 0xFFF2CC, alpha, 34);
        }
        // The basis for placing puffs in the view plane.
        b.base(x, y, z);
        float rx = b.rx, ry = b.ry, rz = b.rz;
        float ux = b.ux, uy = b.uy, uz = b.uz;
        b.luz();
        // tufos espalhados no plano da camera, subindo devagar
        for (int i = 0; i < (leve ? 5 : 10); i++) {
            float r1 = PincelII.acaso2(i, semente + 2);
            float r2 = PincelII.acaso2(i + 15, semente);
            // Puffs are evenly spaced with jitter; their distance grows with abre, and they rise
            // by 0.16·p².
            double ang = Math.PI * 2D * (i + 0.7D * r1) / (leve ? 5D : 10D);
            float dist = (0.12F + 0.26F * r2) * abre;
            float lx = (float) Math.cos(ang) * dist;
            float ly = (float) Math.sin(ang) * dist + 0.16F * p * p;
            b.brilho(x + rx * lx + ux * ly, y + ry * lx + uy * ly, z + rz * lx + uz * ly,
                    (0.05F + (0.1F + 0.09F * r2) * abre) * 1.5F, dourado ? 0xFFF0CC : i % 2 == 0 ? 0xE9F4FF : 0xBFD9F2,
                    alpha * 0.75F, 14);
        }
        // Only the plain puff gets a blue core that shrinks and fades by p 0.35.
        if (!dourado) {
            b.soma();
            b.brilho(x, y, z, 0.3F * (1F - p), 0x57B4FF, (1F - PincelII.suave(0F, 0.35F, p)) * lim, 14);
        }
    }

    // hexagono de frente pra camera
    private static void hexagono(PincelII b, float cx, float cy, float cz, float raio, double angulo, float largura, int cor, float alpha) {
        // A six-sided outline in the r/u plane, so it faces the view.
        b.base(cx, cy, cz);
        b.poligonoLinha(cx, cy, cz, b.rx, b.ry, b.rz, b.ux, b.uy, b.uz, raio, 6, angulo, largura, cor, alpha);
    }

    // ---------------- TIM: estalo com dois hexagonos e faiscas ----------------
    private static void tim(PincelII b, Cena c, float ox, float oy, float oz, float p, float forca1) {
        // Returns for progress outside (0, 1), so callers can pass negative or above-one progress
        // for pops not yet started or already finished.
        if (p <= 0F || p >= 1F) return;
        float expand = 1F - (1F - p) * (1F - p);
        // forca is capped at 1.3, and forca1 scales the result further (zigzag passes 0.80 for its
        // final pop).
        float alpha = (1F - PincelII.suave(0.25F, 1F, p)) * Math.min(1.3F, c.forca) * forca1;
        b.soma();
        b.brilho(ox, oy, oz, 0.42F * c.tamanho, c.cor, alpha * 0.8F, 18);
        b.estrela(ox, oy, oz, 0.55F * c.tamanho * (0.6F + 0.6F * p), c.borda, 0xFFFFFF, alpha, 0F);
        b.luz();
        // Two concentric hexagons: the outer grows from 0.10 to 0.44 and the inner from 0.06 to
        // 0.26, times tamanho.
        hexagono(b, ox, oy, oz, (0.10F + 0.34F * expand) * c.tamanho, 0.20D, 0.024F, c.nucleo, alpha);
        hexagono(b, ox, oy, oz, (0.06F + 0.20F * expand) * c.tamanho, 0.2D, 0.014F, c.borda, alpha * 0.8F);
        if (!c.reduzido) {
            b.soma();
            // The seed is shifted by 5 for this fan.
            leque(b, ox, oy, oz, 5, 0.5F * c.tamanho, 0.5F, p, 0xFFFFFF, c.borda, alpha, 0.012F, c.semente + 5);
        }
    }

    // ---------------- ZIGZAG ----------------
    // raio que avanca pelos pontos da cena; estalo (TIM) em cada vertice, esfera na ponta
    // enquanto avanca e estalo final no ultimo ponto
    private static void zigzag(PincelII b, Cena c) {
        int pontos = c.pontos;
        // Needs at least two points, and a total path length of at least 0.10.
        if (pontos < 2) return;
        float comp = 0F;
        for (int i = 0; i + 1 < pontos; i++) comp += trecho(c, i);
        if (comp < 0.10F) return;
        float t = c.u;
        float t1 = PincelII.sat(t / 0.42F);
        // The head blends 35% smoothstep with 65% linear and covers the whole path by t 0.42.
        float frente = 0.35F * t1 * t1 * (3F - 2F * t1) + 0.65F * t1; // avanco da ponta
        // The tail moves from the start to the end between t 0.30 and 0.90.
        float t2 = PincelII.sat((t - 0.30F) / 0.60F);                 // recuo da cauda
        float forca = (1F - PincelII.suave(0.62F, 1F, t)) * Math.min(1.3F, c.forca);
        // pad is the fade zone behind the tail: 60% of the visible length, clamped to 0.05..1.7,
        // and 0 before the tail moves. With comp 5 and t 0.45, frente is 1 and t2 is 0.25, so 3.75
        // × 0.6 = 2.25 is clamped to 1.7.
        float pad = t2 > 0F ? Math.max(0.05F, Math.min(1.7F, (frente * comp - t2 * comp) * 0.60F)) : 0F;
        float acum = 0F;
        for (int i = 0; i + 1 < pontos; i++) {
            float tr = trecho(c, i);
            // The visible window inside segment i, as distances along the whole path.
            float iniT = Math.max(t2 * comp, acum), fimT = Math.min(frente * comp, acum + tr);
            float padT = t2 * comp + pad;
            if (fimT > iniT) { // parte o trecho onde termina o esmaecimento da cauda
                // Splits the segment where the fade zone ends, so the alpha ramp reaches full
                // exactly there instead of being interpolated across the split point.
                if (iniT < padT && fimT > padT) {
                    risco(b, c, i, acum, tr, iniT, padT, comp, t2 * comp, pad, forca);
                    risco(b, c, i, acum, tr, padT, fimT, comp, t2 * comp, pad, forca);
                } else risco(b, c, i, acum, tr, iniT, fimT, comp, t2 * comp, pad, forca);
            }
            acum += tr;
            // A pop at each interior vertex, not at the last point. Its progress starts when t
            // reaches 0.42·acum/comp and lasts 0.42 of life, so a vertex halfway along pops from t
            // 0.21 to 0.63.
            if (i + 2 < pontos)
                tim(b, c, c.x(i + 1), c.y(i + 1), c.z(i + 1),
                        (t - 0.42F*acum/comp) / 0.42F, 1F);
        }
        // The sphere rides the head while t is under 0.46; after that a weaker final pop plays at
        // the last point, with progress starting from t 0.44.
        if (t < 0.46F) { // esfera na ponta que avanca
            float meio = frente * comp;
            for (int i = 0; i + 1 < pontos; i++) {
                float tr = trecho(c, i);
                // Walks the segments, subtracting their lengths. The last segment takes any
                // remainder, with tq clamped.
                if (meio > tr && i + 2 < pontos) meio -= tr;
                else {
                    float tq = PincelII.sat(meio / tr);
                    float px = c.x(i) + (c.x(i + 1) - c.x(i)) * tq;
                    float py = c.y(i) + (c.y(i + 1) - c.y(i)) * tq;
                    float pz = c.z(i) + (c.z(i + 1) - c.z(i)) * tq;
                    b.soma();
                    b.brilho(px, py, pz, 0.34F * c.tamanho, c.cor, forca * 0.9F, 18);
                    b.luz();
                    b.esfera(px, py, pz, 0.095F * c.tamanho, 0xFFFFFF, c.cor,
                            Cor.mix(c.cor, 0x2A4A6A, 0.5D), 0xFFFFFF, forca, 14);
                    break;
                }
            }
        } else // estalo final no ultimo ponto
            tim(b, c, c.x(pontos - 1), c.y(pontos - 1), c.z(pontos - 1),
                (t - 0.44F) / 0.42F, 0.80F);
    }

    /**
     * Draws the part of segment i between path distances iniT and fimT, where acum is the
     * segment's start distance and tr its length.
     */
    private static void risco(PincelII b, Cena c, int i, float acum, float tr, float iniT, float fimT,
                              float total, float padPos, float pad, float forca) {
        float ta = (iniT - acum) / tr, tb = (fimT - acum) / tr;
        float ax = c.x(i) + (c.x(i + 1) - c.x(i)) * ta, ay = c.y(i) + (c.y(i + 1) - c.y(i)) * ta, az = c.z(i) + (c.z(i + 1) - c.z(i)) * ta;
        float bx = c.x(i) + (c.x(i + 1) - c.x(i)) * tb, by = c.y(i) + (c.y(i + 1) - c.y(i)) * tb, bz = c.z(i) + (c.z(i + 1) - c.z(i)) * tb;
        // Alpha grows from 0.45 at the path start to 1 at its end.
        float aA = 0.45F + 0.55F * iniT / total, bA = 0.45F + 0.55F * fimT / total;
        // Scales alpha from 0 at the tail up to 1 at pad beyond it.
        if (pad > 0F) {
            aA *= PincelII.sat((iniT - padPos) / pad);
            bA *= PincelII.sat((fimT - padPos) / pad);
        }
        // Three strokes: a wide additive glow, a medium stroke in cor and a thin white core.
        b.soma();
        b.linha(ax, ay, az, bx, by, bz, 0.14F * c.tamanho, c.cor, c.cor, forca * 0.45F * aA, forca * 0.45F * bA);
        b.luz();
        b.linha(ax, ay, az, bx, by, bz, 0.050F * c.tamanho, c.cor, c.cor, forca * 0.9F * aA, forca * 0.9F * bA);
        b.linha(ax, ay, az, bx, by, bz, 0.022F * c.tamanho, 0xFFFFFF, 0xFFFFFF, forca * aA, forca * bA);
    }

    /**
     * Floored at 0.001, so risco and the sphere walk do not divide by zero when points coincide.
     */
    private static float trecho(Cena c, int i) {
        float sx = c.x(i + 1) - c.x(i), sy = c.y(i + 1) - c.y(i), sz = c.z(i + 1) - c.z(i);
        return Math.max(0.001F, (float) Math.sqrt(sx * sx + sy * sy + sz * sz));
    }

    // ---------------- ALVO ----------------
    // mira hexagonal de frente pra camera, com seis tracos pra fora
    private static void alvo(PincelII b, Cena c) {
        float p = c.u;
        float forca = (1F - PincelII.suave(0.45F, 1F, p)) * Math.min(1.3F, c.forca);
        // The radius comes from the owner's height and shrinks from 1.22 to 1 times its size over
        // the first 30% of life. With altura 1.8 and tamanho 1 it goes from about 0.92 to 0.756.
        float raio = c.altura * 0.42F * c.tamanho * (1.22F - 0.22F * PincelII.suave(0F, 0.3F, p));
        b.soma();
        // Three outlines: a wide glow, a white line and an inner ring at 80% of the radius.
        hexagono(b, 0, 0, 0, raio, Math.PI / 6D, 0.10F, c.cor, forca * 0.55F);
        b.luz();
        hexagono(b, 0, 0, 0, raio, Math.PI / 6D, 0.026F, 0xFFFFFF, forca);
        hexagono(b, 0, 0, 0, raio * 0.8F, Math.PI / 6D, 0.014F, c.borda, forca * 0.8F);

        b.base(0, 0, 0);
        float ax = b.rx, ay = b.ry, az = b.rz, upX = b.ux, upY = b.uy, upZ = b.uz;
        for (int i = 0; i < 6; i++) {
            // Six ticks at π/6 + k·π/3 in the view plane, running outward from 1.02 to 1.26 radii.
            double ang = Math.PI / 6D + Math.PI / 3D * i;
            float cx = (float) Math.cos(ang), sy = (float) Math.sin(ang);
            float dx = ax * cx + upX * sy, dy = ay * cx + upY * sy, dz = az * cx + upZ * sy;
            b.linha(dx * raio * 1.02F, dy * raio * 1.02F, dz * raio * 1.02F,
                    dx * raio * 1.26F, dy * raio * 1.26F, dz * raio * 1.26F, 0.018F, c.cor, forca);
        }
    }

    // ---------------- REDE ----------------
    // tres aros hexagonais ligados que se fecham sobre o dono; depois, setas rumo ao ponto 1
    private static final float[] REDE_ALT = {-0.36F, 0F, 0.36F};
    /**
     * Index-matched with REDE_ALT: the middle ring is widest, and the top and bottom rings are 74%
     * of its radius.
     */
    private static final float[] REDE_RAIO = {0.74F, 1.00F, 0.74F};

    private static void rede(PincelII b, Cena c) {
        float p = c.u;
        // aberto closes the net over p 0 to 0.34. vida fades in by 0.08 and out from 0.66.
        float aberto = PincelII.suave(0F, 0.34F, p);
        float vida = PincelII.suave(0F, 0.08F, p) * (1F - PincelII.suave(0.66F, 1F, p)) * Math.min(1.3F, c.forca);
        float altura = c.altura;
        // puxa is 1 at the start and 0 once closed, so the rings start wide, tall and twisted.
        float puxa = 1F - aberto;
        double gir = c.reduzido ? 0.2D : puxa*1.40D;
        // With altura 1.8 and tamanho 1, raioEst shrinks from about 2.08 to 0.93 and altEst from
        // 2.52 to 1.44.
        float raioEst = (0.10F + altura * 0.46F + puxa * 1.15F) * c.tamanho;
        float altEst = altura * (0.80F + 0.60F*puxa);
        for (int i = 0; i < 3; i++) {
            float alt = REDE_ALT[i] * altEst;
            float raio = raioEst * REDE_RAIO[i];
            // Each ring is twisted 0.2·puxa further than the one below it. When reduzido the base
            // angle stays at 0.2.
            double ang = gir + i * 0.20D*puxa;
            b.soma();
            // The axes (1,0,0) and (0,0,1) lay the hexagon flat in the horizontal plane.
            b.poligonoLinha(0, alt, 0, 1, 0, 0, 0, 0, 1, raio, 6, ang, 0.085F, c.cor, vida * 0.45F);
            b.luz();
            b.poligonoLinha(0, alt, 0, 1, 0, 0, 0, 0, 1, raio, 6, ang, 0.020F, c.nucleo, vida * 0.95F);
            // Joins each vertex of ring i to the matching vertex of ring i + 1.
            if (i < 2) {
                float alt2 = REDE_ALT[i + 1] * altEst;
                float raio2 = raioEst * REDE_RAIO[i + 1];
                double ang2 = gir + (i + 1) * 0.20D*puxa;
                for (int v = 0; v < 6; v++) {
                    double a1 = ang + Math.PI / 3D * v, a2 = ang2 + Math.PI / 3D * v;
                    float x1 = (float) Math.cos(a1) * raio, z1 = (float) Math.sin(a1) * raio;
                    float x2 = (float) Math.cos(a2) * raio2, z2 = (float) Math.sin(a2) * raio2;
                    b.linha(x1, alt, z1, x2, alt2, z2, 0.016F, c.cor, vida * 0.85F);
                }
            }
        }
        // clarao curto quando a rede se fecha
        float impacto = PincelII.suave(0.30F, 0.38F, p) * (1F - PincelII.suave(0.42F, 0.75F, p));
        // The flash rises between p 0.30 and 0.38 and fades between 0.42 and 0.75; it is skipped
        // below 0.02.
        if (impacto > 0.02F) {
            b.soma();
            b.brilho(0, 0, 0, altura * 0.75F * c.tamanho, c.cor, impacto * 0.6F * c.forca, 22);
            b.luz();
            hexagono(b, 0, 0, 0, raioEst * 1.05F, Math.PI / 6D, 0.030F, 0xFFFFFF, impacto);
        }
        // The arrows and the guide line need point 1.
        if (c.pontos < 2) return;
        float tx = c.x(1), ty = c.y(1), tz = c.z(1);
        // Sets dir and lado, which the arrowheads below read.
        float comp = eixos(tx, ty, tz);
        float t = PincelII.sat((p - 0.34F) / 0.66F);
        // Skipped when point 1 is closer than 0.6 or before p 0.34.
        if (comp < 0.60F || t <= 0F) return;
        for (int i = 0; i < 3; i++) { // setas avancando rumo ao ponto 1
            // Three arrows, 0.16 apart in rt, each travelling from 15% to 90% of the way to point
            // 1.
            float rt = t * 1.25F - i * 0.16F;
            if (rt <= 0F || rt >= 1F) continue;
            float d = (0.15F + 0.75F * rt) * comp;
            float vida2 = PincelII.suave(0F, 0.15F, rt) * (1F - PincelII.suave(0.7F, 1F, rt)) * Math.min(1.2F, c.forca);
            float largura = 0.24F * c.tamanho;
            float cx = dirX * d, cy = dirY * d, cz = dirZ * d;
            for (int s = -1; s <= 1; s += 2) { // as duas hastes de cada seta
                // Each stroke runs from the arrow tip back along -dir and sideways along ±lado by
                // the same amount, which gives a right-angled head.
                float px = cx - dirX * largura + ladoX * largura * s;
                float py = cy - dirY * largura + ladoY * largura * s;
                float pz = cz - dirZ * largura + ladoZ * largura * s;
                b.soma();
                b.linha(cx, cy, cz, px, py, pz, 0.075F, c.cor, c.cor, vida2 * 0.5F, 0F);
                b.luz();
                b.linha(cx, cy, cz, px, py, pz, 0.024F, c.nucleo, c.cor, vida2, 0F);
            }
        }
        b.luz(); // linha ligando a origem ao ponto 1
        b.linha(0, 0, 0, tx, ty, tz, 0.014F, c.cor, c.cor, vida * 0.55F, 0F);
    }

    // ---------------- ENCAIXE ----------------
    // hexagono que se abre; com valor 1, mais forte, com estrela e faiscas
    private static void encaixe(PincelII b, Cena c) {
        float p = c.u;
        // estende grows with an ease-out. forca is capped at 1.3 and fades from p 0.25.
        float estende = 1F - (1F - p) * (1F - p);
        float forca = (1F - PincelII.suave(0.25F, 1F, p)) * Math.min(1.3F, c.forca);
        boolean cravou = c.valor == 1;
        int cor = cravou ? c.borda : c.cor;
        b.soma();
        b.brilho(0, 0, 0, (cravou ? 0.7F : 0.45F) * c.tamanho, cor, forca * (cravou ? 0.8F : 0.5F), 20);
        b.luz();
        // The hexagon's radius grows from 0.12 to 0.37, or to 0.57 when cravou, times tamanho, and
        // it is drawn white when cravou.
        hexagono(b, 0, 0, 0, (0.12F + (cravou ? 0.45F : 0.25F) * estende) * c.tamanho, 0.30D,
                0.022F, cravou ? 0xFFFFFF : c.nucleo, forca);
        // The plain version stops here; only valor 1 adds the star and the fan.
        if (!cravou) return;
        b.soma();
        b.estrela(0, 0, 0, 0.85F * c.tamanho * (0.6F + 0.5F * p), cor, 0xFFFFFF, forca, 0.5F);
        if (!c.reduzido)
            leque(b, 0, 0, 0, 9, 0.75F * c.tamanho, 0.6F, p, 0xFFFFFF, c.borda, forca,
                  0.015F, c.semente);
    }
}
