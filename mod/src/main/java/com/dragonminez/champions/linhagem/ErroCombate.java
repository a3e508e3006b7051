/*
 * Lists three combat error kinds: FORTE, SUPER_DASH and ZANZOKEN.
 */
package com.dragonminez.champions.linhagem;

public enum ErroCombate {
    FORTE,
    SUPER_DASH,
    ZANZOKEN
}
