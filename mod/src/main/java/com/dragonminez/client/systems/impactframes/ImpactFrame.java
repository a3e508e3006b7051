package com.dragonminez.client.systems.impactframes;

/**
 * One impact frame: the screen turns to flat black-and-white, pixels brighter than the threshold
 * one colour and the rest the other, at an intensity and for a number of frames of a given length;
 * inverted swaps the two colours.
 */
public record ImpactFrame(float intensity, float frameSeconds, int frames, boolean inverted) {
}
