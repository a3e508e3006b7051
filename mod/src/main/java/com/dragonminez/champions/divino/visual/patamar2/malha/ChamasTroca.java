package com.dragonminez.champions.divino.visual.patamar2.malha;

import com.dragonminez.champions.divino.visual.logica.Cor;

/**
 * Chamas da troca: fios de fogo presos à pele do bulbo da casca, que nascem,
 * sobem e morrem em ciclo, rebrotando em outra âncora. Inclui aro de impacto e
 * lampejo.
 */
final class ChamasTroca {

    private ChamasTroca() {}

    /** pontos de cada fio de chama. */
    private static final int PONTOS = 7;

    /** Parâmetros das chamas. */
    static final class Leva {
        int cor = 0xFFFFFF;
        int nucleo = 0xFFFFFF;
        float alfa = 1f;
        // âncora: a pele do bulbo da casca, entre as alturas yMin e yMax.
        float cy = 1.18f, escala = 1f, infla = 1.1f;
        float yMin = 0.05f, yMax = 2.35f;
        // a chama: altura, largura, raio mínimo, quantidade, velocidade e subida.
        float alto = 0.4f;
        float largura = 0.045f;
        float raioMin = 0.10f;
        int n = 22;
        float vel = 2.2f;
        float sobe = 1f;
        /** restaura os padrões e devolve esta leva. */
        Leva padrao() {
            nucleo = cor = 0xFFFFFF;
            alfa = 1f; cy = 1.18f; escala = 1f; infla = 1.1f;
            yMin = 0.05f; yMax = 2.35f; alto = 0.4f;
            largura = 0.045f; raioMin = 0.10f; n = 22; vel = 2.2f; sobe = 1f;
            return this;
        }
    }

    /** leva reutilizável. */
    private static final Leva LEVA = new Leva();

    /** leva com os padrões. */
    static Leva leva() { return LEVA.padrao(); }

    // raio do perfil da casca com um mínimo, pra chama não encolher a nada nas
    // pontas (pé/cabeça).
    private static float rx(float y, float raioMin) {
        // altK can go above yMax and ALTURA, so y is clamped before reading the profile.
        return Math.max(raioMin, CascaII.rx(Math.max(0f, Math.min(CascaII.ALTURA, y))));
    }

    private static float rz(float y, float raioMin) {
        return Math.max(raioMin * 0.8f, CascaII.rz(Math.max(0f, Math.min(CascaII.ALTURA, y))));
    }

    /** Chamas: cada fio nasce agarrado à pele, lança só até o {@code alto}, morre e rebrota
     *  em outra âncora. */
    static void chamas(PincelII p, Leva b, double tempo, int semente) {
        if (b.alfa < 0.01f || b.yMax <= b.yMin || b.n <= 0) return;
        // At most 40 strands are drawn, whatever n is.
        int n = Math.min(40, b.n);
        for (int i = 0; i < n; i++) {
            // sementes fixas por fio; cada fio tem velocidade e fase próprias, e o
            // ciclo inteiro (parte inteira de t) escolhe uma nova âncora.
            float alea1 = PincelII.acaso2(i, semente + 211);
            float alea2 = PincelII.acaso2(i + 37, semente + 211);
            float alea3 = PincelII.acaso2(i + 74, semente + 211);
            double t = tempo * b.vel * (0.75 + 0.5 * alea2) + alea3;
            int ciclo = (int) Math.floor(t);
            float curso = (float) (t - ciclo);
            // âncora fixa na pele durante este ciclo
            float aleaAlt = PincelII.acaso2(i + 13 * ciclo, semente + 223);
            // The anchor stays between 8% and 92% of the range. With the defaults that is 0.234 to
            // 2.166.
            float alt = b.yMin + (b.yMax - b.yMin) * (0.08f + 0.84f * PincelII.sat(0.55f * alea1 + 0.45f * aleaAlt));
            double azi = 2.0 * Math.PI * (i + 0.6 * alea1 + 0.25 * aleaAlt) / n;
            // a chama acende e apaga ao longo do ciclo
            float chama = (float) Math.sin(Math.PI * curso);
            float forca = b.alfa * chama * (0.55f + 0.45f * alea2);
            if (forca < 0.01f) continue;
            float comp = b.alto * (0.65f + 0.55f * aleaAlt) * (0.55f + 0.45f * chama);
            float curvBase = (0.10f + 0.35f * curso) * b.alto;
            for (int camada = 0; camada < 2; camada++) {
                // Layer 0 uses luz and is wide; layer 1 uses soma and is narrower, at 32% width,
                // for the core.
                if (camada == 0) p.luz(); else p.soma();
                p.fita();
                for (int k = 0; k < PONTOS; k++) {
                    float u = k / (float) (PONTOS - 1);
                    float altK = alt + b.sobe * (curvBase + comp * u);
                    // oscilação do azimute, maior rumo à ponta
                    double azk = azi + (0.05 + 0.10 * u) * Math.sin(tempo * 5.3 + i * 1.9 + u * 2.2);
                    float esca = 1f + 0.06f * u; // ligeiro avanço pra fora
                    // altura escalada em torno de cy
                    float cyK = b.cy + (altK - b.cy) * b.escala;
                    float cx = (float) Math.cos(azk) * rx(altK, b.raioMin) * b.infla * esca * b.escala;
                    float cz = (float) Math.sin(azk) * rz(altK, b.raioMin) * b.infla * esca * b.escala;
                    float larg = (camada == 0 ? b.largura : b.largura * 0.32f) * (1f - 0.88f * u)
                            * (0.6f + 0.4f * b.escala);
                    // Alpha reaches 0 at the tip (u=1) and ramps up near the base.
                    float a = forca * (camada == 0 ? 0.80f : 0.95f) * (1f - u * u)
                            * PincelII.suave(0f, 0.15f, u + 0.12f);
                    p.ponto(cx, cyK, cz, larg,
                            camada == 0 ? Cor.mix(b.cor, b.nucleo, 0.20 * (1f - u)) : b.nucleo, a);
                }
                p.fim();
            }
        }
        // Leaves the painter in luz mode for whatever draws next.
        p.luz();
    }

    /** Aro de impacto. */
    static void aro(PincelII p, float alt, float esca, int cor, int nucleo, float forca) {
        if (forca < 0.01f) return;
        int seg = 32;
        for (int camada = 0; camada < 2; camada++) {
            if (camada == 0) p.luz(); else p.soma();
            p.fita();
            // The i <= seg bound repeats point 0 at the end, closing the ring.
            for (int i = 0; i <= seg; i++) {
                double azi = 2.0 * Math.PI * i / seg;
                float r = 0.12f;
                p.ponto((float) Math.cos(azi) * rx(alt, r) * esca,
                        alt,
                        (float) Math.sin(azi) * rz(alt, r) * esca,
                        camada == 0 ? 0.03f : 0.01f,
                        camada == 0 ? cor : nucleo,
                        forca * (camada == 0 ? 0.7f : 0.95f));
            }
            p.fim();
        }
        p.luz();
    }

    /** Lampejo: brilhos e estrela no ponto, mais um fio vertical ao longo do corpo. */
    static void lampejo(PincelII p, float cx, float cy, float cz, int cor, int nucleo, float forca) {
        if (forca < 0.01f) return;
        p.soma();
        p.brilho(cx, cy, cz, 0.85f, cor, forca * 0.38f, 24);
        p.brilho(cx, cy, cz, 0.32f, nucleo, forca * 0.55f, 18);
        p.estrela(cx, cy, cz, 0.95f * forca, cor, nucleo, forca * 0.7f, 0.4f);
        p.fio(0f, 0.02f, 0f, 0f, 2.8999999f, 0f, 0.02f, cor, nucleo, forca * 0.55f, 0f);
        p.luz();
    }
}
