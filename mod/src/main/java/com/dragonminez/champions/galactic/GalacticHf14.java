/*
 * Feature switches read from system properties: a part is on unless the global or per-part
 * property is "false", in any case.
 */
package com.dragonminez.champions.galactic;

public final class GalacticHf14 {
    public static final String PROPRIEDADE = "dragonminez.champions.galacticHf14";

    private GalacticHf14() {}

    public static boolean ligado(String parte) {
        if ("false".equalsIgnoreCase(System.getProperty(PROPRIEDADE))) return false;
        return !"false".equalsIgnoreCase(System.getProperty(PROPRIEDADE + "." + parte));
    }
}
