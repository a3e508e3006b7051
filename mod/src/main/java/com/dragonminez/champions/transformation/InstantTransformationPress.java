package com.dragonminez.champions.transformation;

/** Bloqueia a carga enquanto a tecla do comando instantâneo segue presa depois de consumida. */
public final class InstantTransformationPress {

    private boolean consumed;
    private boolean physicalDown;

    public void samplePhysicalKey(boolean down) {
        // Releasing the key, or pressing it fresh, clears consumption; only an unbroken hold keeps
        // it.
        if (!down || !physicalDown) {
            consumed = false;
        }
        physicalDown = down;
    }

    public void consume() {
        consumed = true;
    }

    public boolean blocksCharge() {
        return consumed;
    }
}
