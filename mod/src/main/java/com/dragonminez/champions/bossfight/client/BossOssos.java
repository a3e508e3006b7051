/*
 * Resets each bone to its initial snapshot when its rotation or position is exactly what the
 * previous frame left behind. Call comecar at the start of a frame, before animation, to record
 * the starting values, and terminar after it to keep the end values only if the frame changed
 * them. The per-bone arrays in guarda are the only shared state, and esquecer drops them all.
 */
package com.dragonminez.champions.bossfight.client;

import java.util.Collection;
import java.util.IdentityHashMap;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.state.BoneSnapshot;

/**
 * Devolve ao snapshot inicial os ossos cuja rotacao ou posicao ficou igual ao que restou do
 * quadro anterior, para que um valor deixado por outra animacao nao persista.
 */
public final class BossOssos {
    // 0..5: rotX rotY rotZ posX posY posZ no comeco do quadro; 6..11: os valores deixados no fim
    // do quadro anterior, ou NaN quando nada mudou.
    private final IdentityHashMap<CoreGeoBone, float[]> guarda = new IdentityHashMap<>();

    public void comecar(Collection<CoreGeoBone> ossos) {
        // Bones are keyed by identity, so entries for bones no longer passed in pile up. Past four
        // times the current count plus 16 (56 entries for 10 bones), the whole map is dropped and
        // rebuilt.
        if (guarda.size() > ossos.size() * 4 + 16) guarda.clear();
        for (CoreGeoBone osso : ossos) {
            float[] dados = guarda.get(osso);
            if (dados == null) {
                dados = new float[12];
                // NaN in the leftover slots means the first frame never resets, since a real angle
                // never compares equal to NaN.
                for (int i = 6; i < 12; i++) dados[i] = Float.NaN;
                guarda.put(osso, dados);
            }
            float rotX = osso.getRotX(), rotY = osso.getRotY(), rotZ = osso.getRotZ();
            float px = osso.getPosX(), py = osso.getPosY(), pz = osso.getPosZ();
            // An exact match means nothing wrote this bone since the last frame, so the leftover
            // is replaced by the rest pose.
            if (igual(rotX, dados[6]) && igual(rotY, dados[7]) && igual(rotZ, dados[8])) {
                BoneSnapshot inicial = osso.getInitialSnapshot();
                rotX = inicial.getRotX(); rotY = inicial.getRotY(); rotZ = inicial.getRotZ();
                osso.setRotX(rotX); osso.setRotY(rotY); osso.setRotZ(rotZ);
            }
            if (igual(px, dados[9]) && igual(py, dados[10]) && igual(pz, dados[11])) {
                BoneSnapshot inicial = osso.getInitialSnapshot();
                px = inicial.getOffsetX(); py = inicial.getOffsetY(); pz = inicial.getOffsetZ();
                osso.setPosX(px); osso.setPosY(py); osso.setPosZ(pz);
            }
            // These are the values after any reset, so terminar can tell whether this frame's
            // animation moved the bone.
            dados[0] = rotX; dados[1] = rotY; dados[2] = rotZ;
            dados[3] = px; dados[4] = py; dados[5] = pz;
        }
    }

    public void terminar(Collection<CoreGeoBone> ossos) {
        for (CoreGeoBone osso : ossos) {
            float[] dados = guarda.get(osso);
            if (dados == null) continue;
            float rotX = osso.getRotX(), rotY = osso.getRotY(), rotZ = osso.getRotZ();
            float px = osso.getPosX(), py = osso.getPosY(), pz = osso.getPosZ();
            // The bone did not change during the frame, so there is nothing to undo next time and
            // the slots go back to NaN.
            if (rotX == dados[0] && rotY == dados[1] && rotZ == dados[2]) {
                dados[6] = dados[7] = dados[8] = Float.NaN;
            } else { dados[6] = rotX; dados[7] = rotY; dados[8] = rotZ; }
            if (px == dados[3] && py == dados[4] && pz == dados[5]) {
                dados[9] = dados[10] = dados[11] = Float.NaN;
            } else { dados[9] = px; dados[10] = py; dados[11] = pz; }
        }
    }

    public void esquecer() {
        guarda.clear();
    }

    private static boolean igual(float a, float b) {
        return Float.compare(a, b) == 0;
    }
}
