// Stand-in for Forge's network: which way a message travels.
package net.minecraftforge.network;

import net.minecraftforge.fml.LogicalSide;

public enum NetworkDirection {
	PLAY_TO_SERVER(LogicalSide.SERVER),
	PLAY_TO_CLIENT(LogicalSide.CLIENT),
	LOGIN_TO_SERVER(LogicalSide.SERVER),
	LOGIN_TO_CLIENT(LogicalSide.CLIENT);

	NetworkDirection(LogicalSide receptionSide) {
	}

}
