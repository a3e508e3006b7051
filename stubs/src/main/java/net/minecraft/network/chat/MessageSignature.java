// Stand-in for the game (Minecraft): the signature of a player's chat message. Messages are not signed here.
package net.minecraft.network.chat;

public class MessageSignature {
}
