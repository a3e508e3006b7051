// Stand-in for the command library (Brigadier): a read-only view of a command line being parsed.
package com.mojang.brigadier;

public interface ImmutableStringReader {
	String getString();

	int getTotalLength();

	int getCursor();

	String getRemaining();

	boolean canRead(int length);

	boolean canRead();

	char peek();

	char peek(int offset);
}
