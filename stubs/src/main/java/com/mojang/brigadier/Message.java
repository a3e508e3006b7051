// Stand-in for the command library (Brigadier): a message shown to a command's user.
package com.mojang.brigadier;

public interface Message {
	String getString();
}
