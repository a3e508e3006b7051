// Stand-in for the game (Minecraft): one resource file of a pack, opened on demand.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class Resource {
	private final String packId;
	private final IoSupplier<InputStream> streamSupplier;

	public Resource(String packId, IoSupplier<InputStream> streamSupplier) {
		this.packId = packId;
		this.streamSupplier = streamSupplier;
	}

	/** Which pack the resource comes from. */
	public String m_247173_() {
		return packId;
	}

	public InputStream m_215507_() throws IOException {
		return streamSupplier.m_247737_();
	}

	public BufferedReader m_215508_() throws IOException {
		return new BufferedReader(new InputStreamReader(m_215507_(), StandardCharsets.UTF_8));
	}
}
