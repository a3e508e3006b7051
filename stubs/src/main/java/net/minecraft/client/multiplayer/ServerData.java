// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.multiplayer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.status.ServerStatus;

public class ServerData {
	public String f_105363_;
	public Component f_105364_;
	public Component f_105365_;
	public long f_105366_;
	public ServerStatus.Players f_263840_;

	public ServerData(String name, String ip, boolean lan) {
		this.f_105363_ = ip;
	}
}
