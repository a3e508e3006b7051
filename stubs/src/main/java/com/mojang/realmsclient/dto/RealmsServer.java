// Stand-in for the game client (Minecraft, its Realms part): plain state, no network.
package com.mojang.realmsclient.dto;

/** A Realms server the client could join; there are none to join here. */
public class RealmsServer {
}
