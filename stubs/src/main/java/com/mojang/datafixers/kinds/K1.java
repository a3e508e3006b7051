// Stand-in for Mojang's data-fixing library (DataFixerUpper): marks a type constructor.
package com.mojang.datafixers.kinds;

public interface K1 {
}
