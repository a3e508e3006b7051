// Stand-in for Mojang's DataFixerUpper: the fixer that brings saved data from an older format to a newer one.
package com.mojang.datafixers;

/** A fixer of saved data; the game stand-in knows no older formats, so there is nothing for it to change. */
public interface DataFixer {
}
