// Stand-in for Forge: a function over a value that is never null.
package net.minecraftforge.common.util;

@FunctionalInterface
public interface NonNullFunction<T, R> {

	R apply(T t);
}
