/*
 * Maps a point in space to a radius, so it can be a lambda.
 */
package com.dragonminez.champions.fauna.espaco.movimento;

@FunctionalInterface
public interface Superficie {
    double raio(double x, double y, double z);
}
