// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.chunk.storage;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.annotation.Nullable;

import net.minecraft.world.level.ChunkPos;

/**
 * A region file (32x32 chunks): a table of 1024 entries (sector offset in 3 bytes, sector count in 1) in the first
 * 4 KiB sector, then each chunk's data as a length, a compression type (1 gzip, 2 zlib, 3 none) and the bytes.
 */
public class RegionFile implements AutoCloseable {
	private static final int SECTOR = 4096;
	private final FileChannel file;

	public RegionFile(Path path, Path folder, boolean sync) throws IOException {
		this.file = FileChannel.open(path, StandardOpenOption.READ);
	}

	/** The chunk's data, uncompressed; null if the file holds none for it. */
	@Nullable
	public synchronized DataInputStream m_63645_(ChunkPos pos) throws IOException {
		ByteBuffer entry = ByteBuffer.allocate(4);
		int index = (pos.f_45578_ & 31) + (pos.f_45579_ & 31) * 32;
		if (file.read(entry, index * 4L) < 4) return null;
		int packed = entry.getInt(0);
		int sector = packed >>> 8;
		int count = packed & 0xFF;
		if (sector < 2 || count == 0) return null;
		ByteBuffer data = ByteBuffer.allocate(count * SECTOR);
		file.read(data, (long) sector * SECTOR);
		data.flip();
		if (data.remaining() < 5) return null;
		int length = data.getInt();
		byte type = data.get();
		if (length <= 1 || length - 1 > data.remaining()) return null;
		byte[] bytes = new byte[length - 1];
		data.get(bytes);
		InputStream raw = new ByteArrayInputStream(bytes);
		return switch (type & 0x7F) {
			case 1 -> new DataInputStream(new GZIPInputStream(raw));
			case 2 -> new DataInputStream(new InflaterInputStream(raw));
			case 3 -> new DataInputStream(raw);
			default -> null;
		};
	}

	@Override
	public void close() throws IOException {
		file.close();
	}
}
