package com.dragonminez.client.flight;

/** Uma câmera com ângulo de giro, em graus: a Camera o ganha pelo CameraMixin. */
public interface RollCamera {
    float dragonminez$getRoll();
}
