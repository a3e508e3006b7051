// Stand-in for the command library (Brigadier): a kind of command error.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
