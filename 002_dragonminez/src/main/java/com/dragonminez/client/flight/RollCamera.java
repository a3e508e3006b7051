package com.dragonminez.client.flight;

/** A camera that carries a roll angle, in degrees: Camera gains it through CameraMixin. */
public interface RollCamera {
    float dragonminez$getRoll();
}
