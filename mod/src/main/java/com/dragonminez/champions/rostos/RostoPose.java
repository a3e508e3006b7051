package com.dragonminez.champions.rostos;

/**
 * Pose dos controles do rosto, por olho (índice 0 = esquerdo, 1 = direito):
 * <ul>
 *     <li>{@code abre[i]} 0 = olho fechado, 1 = padrão, acima de 1 = mais aberto.</li>
 *     <li>{@code inclina[i]} inclinação da sobrancelha.</li>
 *     <li>{@code olhoX/olhoY} direção do olhar (-1..1).</li>
 *     <li>{@code sob[i]} pálpebra inferior sobe.</li>
 *     <li>{@code baixa[i]} pálpebra superior desce.</li>
 *     <li>{@code pupila} 1 = padrão, menor = contraída, maior = dilatada.</li>
 *     <li>{@code brilho} aura extra da pupila.</li>
 *     <li>{@code semPupila} pupila some (olhar vago/chocado).</li>
 *     <li>{@code boca} índice do fantasma a mostrar no rosto base, ou -1 para manter.</li>
 * </ul>
 * Mutável e reutilizável pra não alocar por frame. Sem nada do Minecraft: testável headless.
 */
public final class RostoPose {

    /**
     * Always two entries: index 0 is the left eye and 1 is the right. copiar copies element by
     * element, so poses never share arrays.
     */
    public final float[] abre = {1f, 1f};
    public final float[] inclina = {0f, 0f};
    public final float[] baixa = {0f, 0f};
    public final float[] sob = {0f, 0f};
    public final float[] sobInc = {0f, 0f};

    public float olhoX;
    public float olhoY;
    /** 1 = pupila/estilo padrão. */
    public float pupila = 1f;
    /** Aura extra da pupila. */
    public float brilho;
    /** 0 = pupila visível, 1 = pupila some (olhar vago/chocado). */
    public float semPupila;
    /** Fechamento da piscada (0 aberto .. 1 fechado), já combinado em {@link #baixa} e {@link #sob}. */
    public float piscada;
    /** Índice do fantasma de boca no rosto base (-1 = mantém o atual). */
    public int boca = -1;
    /** Boca de ORIGEM no fade de troca ({@code bocaMistura} 0→1); {@code -1} = sem fade. */
    public int bocaDe = -1;
    /** Progresso da troca de boca no rosto base (0 = tudo de {@link #bocaDe}, 1 = só {@link #boca}). */
    public float bocaMistura = 1f;

    /** Reseta tudo para o rosto neutro. */
    public RostoPose neutra() {
        abre[0] = abre[1] = 1f;
        inclina[0] = inclina[1] = 0f;
        baixa[0] = baixa[1] = 0f;
        sob[0] = sob[1] = 0f;
        sobInc[0] = sobInc[1] = 0f;
        olhoX = olhoY = 0f;
        pupila = 1f;
        brilho = semPupila = 0f;
        piscada = 0f;
        boca = bocaDe = -1;
        bocaMistura = 1f;
        return this;
    }

    /** Copia {@code outro} para dentro deste (zero alocação). */
    public RostoPose copiar(RostoPose outro) {
        for (int i = 0; i < 2; i++) {
            abre[i] = outro.abre[i];
            inclina[i] = outro.inclina[i];
            baixa[i] = outro.baixa[i];
            sob[i] = outro.sob[i];
            sobInc[i] = outro.sobInc[i];
        }
        olhoX = outro.olhoX;
        olhoY = outro.olhoY;
        pupila = outro.pupila;
        // Blink and mouth-fade fields are copied too, so the copy is complete.
        piscada = outro.piscada;
        brilho = outro.brilho;
        semPupila = outro.semPupila;
        boca = outro.boca;
        bocaDe = outro.bocaDe;
        bocaMistura = outro.bocaMistura;
        return this;
    }

    /** Interpola para dentro deste: {@code a + (b-a)*t}; a boca troca quando {@code t >= trocaBoca}. */
    public RostoPose misturar(RostoPose a, RostoPose b, float t, float trocaBoca) {
        for (int i = 0; i < 2; i++) {
            abre[i] = l(a.abre[i], b.abre[i], t);
            inclina[i] = l(a.inclina[i], b.inclina[i], t);
            baixa[i] = l(a.baixa[i], b.baixa[i], t);
            sob[i] = l(a.sob[i], b.sob[i], t);
            sobInc[i] = l(a.sobInc[i], b.sobInc[i], t);
        }
        olhoX = l(a.olhoX, b.olhoX, t);
        olhoY = l(a.olhoY, b.olhoY, t);
        pupila = l(a.pupila, b.pupila, t);
        brilho = l(a.brilho, b.brilho, t);
        semPupila = l(a.semPupila, b.semPupila, t);
        piscada = l(a.piscada, b.piscada, t);
        // The mouth does not interpolate; it switches in a single step. For example, with t = 0.4
        // and trocaBoca = 0.3, the result is b.boca. bocaDe and bocaMistura are left unchanged.
        boca = t >= trocaBoca ? b.boca : a.boca;
        return this;
    }

    /** True se a pose é exatamente o neutro (pra renderer pular o cálculo). */
    public boolean neutraExata() {
        // Uses exact float comparisons, so any tiny blend residue counts as not neutral.
        for (int i = 0; i < 2; i++) {
            if (abre[i] != 1f || inclina[i] != 0f
                    || baixa[i] != 0f || sob[i] != 0f || sobInc[i] != 0f) return false;
        }
        return olhoX == 0f && olhoY == 0f && piscada == 0f
                && pupila == 1f && brilho == 0f && semPupila == 0f && boca < 0 && bocaDe < 0;
    }

    /**
     * t = 0 gives a and t = 1 gives b. Values outside 0..1 extrapolate.
     */
    static float l(float a, float b, float t) {
        return a + (b - a) * t;
    }
}
