/*
 * Enumerates three environment values: CLIENT, SERVER and COMMON.
 */
package com.dragonminez;

public enum Env {
	CLIENT,
	SERVER,
	COMMON
}
