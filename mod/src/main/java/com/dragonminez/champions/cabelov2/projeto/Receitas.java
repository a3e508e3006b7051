package com.dragonminez.champions.cabelov2.projeto;

import com.dragonminez.champions.cabelov2.modelo.CustomHair;
import com.dragonminez.champions.cabelov2.modelo.HairJointStyle;
import com.dragonminez.champions.cabelov2.modelo.HairSegmentOverride;
import com.dragonminez.champions.cabelov2.modelo.HairStrand;

import java.util.ArrayList;
import java.util.List;

/**
 * Receitas prontas de fios.
 *
 * Cada uma devolve o fio ja CONSTRUIDO a partir de poucos parametros.
 */
public final class Receitas {

    /**
     * MAX_SEG and MAX_COMP equal segFio 12 and comprimento 20 in Validador.Limites.PADRAO, so
     * recipes stay within the default limits.
     */
    static final int MAX_SEG = 12;
    static final float MAX_COMP = 20f;

    private Receitas() {
    }

    // =====================================================================
    // ASSINATURAS
    // =====================================================================

    /**
     * Aponta um fio no espaco: "elevacao" vira rotacao em Z e "azimute" vira yaw.
     *
     * @param elevacao graus
     * @param azimute  graus no plano da cabeca
     */
    public static void apontar(HairStrand s, float azimute, float elevacao) {
        // Elevation 0 gives a Z rotation of -90, and 90 gives 0. For example, elevation 30 gives
        // -60.
        s.setRotation(0f, azimute, -(90f - elevacao));
    }

    static Fio novo(int id, CustomHair.HairFace face, float x, float y, float z) {
        Fio f = new Fio(id);
        f.face = face;
        f.raiz(x, y, z);
        return f;
    }

    static int segmentos(float comp, float porSeg) {
        // The result is clamped to 2..12. For example, comp 20 with porSeg 1.8 rounds 11.1 to 11,
        // and comp 2 rounds to 1, which is raised to 2.
        return Math.max(2, Math.min(MAX_SEG, Math.round(comp / porSeg)));
    }

    // =====================================================================
    // CATALOGO
    // =====================================================================

    /**
     * Espeto: fio afunilado apontado pra fora.
     *
     * @param curva curvatura aplicada no eixo Z
     */
    public static Fio espeto(int id, CustomHair.HairFace face, float x, float y, float z,
                             float azim, float elev, float comp, float larg, float curva) {
        Fio f = novo(id, face, x, y, z);
        HairStrand s = f.geo;
        // Length is clamped before the segment count is derived, so the count follows the clamped
        // length.
        comp = Math.min(MAX_COMP, comp);
        s.setSegments(segmentos(comp, 1.8f));
        s.setLength(comp);
        s.setLengthRatio(0.85f);
        s.setWidth(larg);
        s.setDepth(larg * 0.8f);
        s.setTaper(0.12f);
        s.setTaperCurve(1.3f);
        apontar(s, azim, elev);
        s.setBend(0, 0, curva);
        s.setJointStyle(HairJointStyle.CONNECTED);
        return f;
    }

    /**
     * Mecha: fio largo e achatado que cai pela curva "queda".
     */
    public static Fio mecha(int id, CustomHair.HairFace face, float x, float y, float z,
                            float azim, float elev, float comp, float larg, float queda) {
        Fio f = novo(id, face, x, y, z);
        HairStrand s = f.geo;
        comp = Math.min(MAX_COMP, comp);
        s.setSegments(segmentos(comp, 1.6f));
        s.setLength(comp);
        s.setLengthRatio(1.0f);
        s.setWidth(larg);
        // Depth never goes below 0.6. Width 1 gives 0.6 instead of 0.45.
        s.setDepth(Math.max(0.6f, larg * 0.45f));
        s.setTaper(0.3f);
        s.setTaperCurve(1.6f);
        apontar(s, azim, elev);
        s.setBend(0, 0, -queda);
        s.setJointStyle(HairJointStyle.CONNECTED);
        return f;
    }

    /**
     * Cacho: helice feita de curva em X e torcao proporcionais as voltas.
     */
    public static Fio cacho(int id, CustomHair.HairFace face, float x, float y, float z,
                            float azim, float elev, float comp, float larg, float voltas) {
        Fio f = novo(id, face, x, y, z);
        HairStrand s = f.geo;
        comp = Math.min(MAX_COMP, comp);
        s.setSegments(12);
        s.setLength(comp);
        s.setLengthRatio(0.9f);
        s.setWidth(larg);
        // espessura constante
        s.setDepth(larg);
        s.setTaper(0.35f);
        apontar(s, azim, elev);
        // Both scale linearly with the number of turns. For example, 1.5 turns gives bend 450 and
        // twist 540.
        s.setBend(voltas * 300f, 0, 0);
        s.setTwist(voltas * 360f);
        s.setJointStyle(HairJointStyle.CONNECTED);
        return f;
    }

    /**
     * Tranca/dread: corpo de 12 segmentos com zigue-zague.
     *
     * @param aperto angulo alternado de cada articulacao
     * @param pa     paleta da parada da raiz do gradiente; negativo = sem gradiente
     * @param pb     paleta da parada da ponta; negativo = igual a pa
     */
    public static Fio tranca(int id, CustomHair.HairFace face, float x, float y, float z,
                             float azim, float elev, float comp, float larg,
                             float queda, float aperto, int pa, int pb) {
        Fio f = novo(id, face, x, y, z);
        HairStrand s = f.geo;
        comp = Math.min(MAX_COMP, comp);
        s.setSegments(12);
        s.setLength(comp);
        s.setLengthRatio(1.0f);
        s.setWidth(larg);
        s.setDepth(larg * 0.85f);
        s.setTaper(0.55f);
        s.setTaperCurve(2.0f);
        apontar(s, azim, elev);
        s.setBend(0, 0, -queda);
        // zigue-zague: cada articulacao alterna de lado e de largura
        int n = 12;
        // The loop starts at 1, so the root segment gets no override. Odd joints get -aperto and
        // even joints +aperto.
        for (int k = 1; k < n; k++) {
            HairSegmentOverride o = s.getOrCreateOverride(k);
            boolean par = (k % 2 == 0);
            o.setRotation(0, 0, par ? aperto : -aperto);
            // 0.84745765 is 1/1.18, so each pair of joints multiplies the width back to 1.
            o.setWidthScale(par ? 1.18f : 0.84745765f);
        }
        // gradiente linear no fio: parada na raiz + parada na ponta
        if (pa >= 0) {
            f.gradiente.add(new Fio.Parada(0f, -1, pa));
            // A negative pb repeats pa, giving one solid colour.
            f.gradiente.add(new Fio.Parada(1f, -1, pb >= 0 ? pb : pa));
        }
        return f;
    }

    /** Coque: fio curto e grosso dobrado sobre si mesmo. */
    public static Fio coque(int id, CustomHair.HairFace face, float x, float y, float z,
                            float azim, float elev, float tamanho) {
        Fio f = novo(id, face, x, y, z);
        HairStrand s = f.geo;
        s.setSegments(4);
        // For example, tamanho 10 gives length 16 but width and depth capped at 8.
        s.setLength(Math.min(MAX_COMP, tamanho * 1.6f));
        s.setLengthRatio(1.0f);
        s.setWidth(Math.min(8f, tamanho));
        s.setDepth(Math.min(8f, tamanho));
        s.setTaper(0.55f);
        s.setTaperCurve(0.6f);
        apontar(s, azim, elev);
        // dobrado em U: a ponta volta para dentro
        s.setBend(150f, 0, 0);
        s.setJointStyle(HairJointStyle.CONNECTED);
        return f;
    }

    /**
     * Rabo: fio nas costas com curva que o faz cair, com perfil de fisica LONGO.
     */
    public static Fio rabo(int id, float x, float y, float z, float comp, float larg,
                           float subida) {
        Fio f = novo(id, CustomHair.HairFace.BACK, x, y, z);
        HairStrand s = f.geo;
        comp = Math.min(MAX_COMP, comp);
        s.setSegments(12);
        s.setLength(comp);
        s.setLengthRatio(1.1f);
        s.setWidth(larg);
        s.setDepth(larg * 0.9f);
        s.setTaper(0.25f);
        s.setTaperCurve(1.4f);
        apontar(s, -90f, subida);
        // The bend grows with subida to bring the tail down. For example, subida 30 gives Z
        // rotation -60 and bend -125.
        s.setBend(0, 0, -(subida + 95f));
        s.setJointStyle(HairJointStyle.CONNECTED);
        f.fisica.perfil = Fio.Fisica.Perfil.LONGO;
        return f;
    }

    /**
     * Franja: leque de espetos saindo da raiz, com azimute e elevacao interpolados
     * e os do meio mais compridos.
     */
    public static List<Fio> leque(CabeloProjeto p, CustomHair.HairFace face, float x, float y, float z,
                                  int n, float azimA, float azimB, float elevA, float elevB,
                                  float comp, float larg, float curva, float abertura) {
        List<Fio> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // A single strand sits at u=0.5: midway between A and B, no offset, full middle
            // length. n <= 0 returns an empty list.
            float u = n > 1 ? (float) i / (n - 1) : 0.5f;
            float az = azimA + (azimB - azimA) * u;
            float el = elevA + (elevB - elevA) * u;
            float dx = abertura * (u - 0.5f);
            // The length factor runs from 0.85 at the ends to 1.15 in the middle. For example,
            // comp 10 gives 8.5 at the ends and 11.5 in the middle before espeto clamps it.
            float c = comp * (0.85f + 0.3f * (float) Math.sin(u * Math.PI));
            out.add(espeto(p.novoIdFio() + i, face, x + dx, y, z, az, el, c, larg, curva));
        }
        return out;
    }

}
