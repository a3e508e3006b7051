// Stand-in for the game (Minecraft): the settings a client tells the server when it joins and when they change.
package net.minecraft.network.protocol.game;

public record ServerboundClientInformationPacket(String language, int viewDistance) {
}
