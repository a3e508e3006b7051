package com.dragonminez.champions.multidao.client;

import java.util.Collection;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;

/**
 * Cache da pose dos ossos, reaplicada enquanto o passo de animação não venceu.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class MultidaoPose {

    /** Contador de quadros renderizados, pra medir a idade da pose. */
    private static long quadro;

    @SubscribeEvent
    public static void quadro(TickEvent.RenderTickEvent e) {
        // Counts only the START phase, so each frame adds exactly 1.
        if (e.phase == TickEvent.Phase.START) quadro++;
    }

    private CoreGeoBone[] ossos = new CoreGeoBone[0];
    private float[] v = new float[0];
    private byte[] oculto = new byte[0];
    /** Quadro do último salvamento. Longe de qualquer contador real. */
    private long feitoEm = Long.MIN_VALUE / 2;

    /** Reaplica a pose guardada. Devolve false se não houver pose válida. */
    public boolean restaurar(int passo, Collection<CoreGeoBone> registrados) {
        // A passo of 1 or less means every frame animates. A bone-count mismatch means the saved
        // pose belongs to another model.
        if (passo <= 1 || ossos.length == 0 || ossos.length != registrados.size()) return false;
        // Example: saved at frame 10 with passo 3, it restores at frames 10, 11 and 12 but not at
        // 13.
        if (quadro - feitoEm >= passo) return false;
        // O primeiro osso é um teste barato de que a lista ainda é a mesma.
        if (registrados.iterator().next() != ossos[0]) return false;
        // v holds 9 floats per bone: rotation xyz, position xyz, scale xyz.
        int k = 0;
        for (int j = 0; j < ossos.length; j++) {
            CoreGeoBone b = ossos[j];
            b.setRotX(v[k]);
            b.setRotY(v[k + 1]);
            b.setRotZ(v[k + 2]);
            b.setPosX(v[k + 3]);
            b.setPosY(v[k + 4]);
            b.setPosZ(v[k + 5]);
            b.setScaleX(v[k + 6]);
            b.setScaleY(v[k + 7]);
            b.setScaleZ(v[k + 8]);
            // Bit 1 is hidden and bit 2 is children hidden, as written by guardar.
            b.setHidden((oculto[j] & 1) != 0);
            b.setChildrenHidden((oculto[j] & 2) != 0);
            k += 9;
        }
        return true;
    }

    /** Guarda a pose recém-escrita. */
    public void guardar(Collection<CoreGeoBone> registrados) {
        int n = registrados.size();
        // The arrays are reallocated only when the bone count changes.
        if (ossos.length != n) {
            ossos = new CoreGeoBone[n];
            v = new float[n * 9];
            oculto = new byte[n];
        }
        int j = 0;
        int k = 0;
        for (CoreGeoBone b : registrados) {
            // Stops if the collection yields more bones than it reported in size().
            if (j >= n) break;
            ossos[j] = b;
            v[k] = b.getRotX();
            v[k + 1] = b.getRotY();
            v[k + 2] = b.getRotZ();
            v[k + 3] = b.getPosX();
            v[k + 4] = b.getPosY();
            v[k + 5] = b.getPosZ();
            v[k + 6] = b.getScaleX();
            v[k + 7] = b.getScaleY();
            v[k + 8] = b.getScaleZ();
            oculto[j] = (byte) ((b.isHidden() ? 1 : 0) | (b.isHidingChildren() ? 2 : 0));
            j++;
            k += 9;
        }
        feitoEm = quadro;
    }

    /** Quadro atual, pro cache saber a idade da pose. */
    public static long quadroAtual() { return quadro; }

    /** Dono novo: a pose do anterior não vale. */
    public void esquecer() { feitoEm = Long.MIN_VALUE / 2; }
}
