// Stand-in for the game (Minecraft): reads and writes NBT in its binary form, plain or gzipped.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class NbtIo {
	private NbtIo() {
	}

	public static CompoundTag m_128937_(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			return m_128939_(in);
		}
	}

	/**
	 * Leaves the given stream open; the game closes it once the tag is read.
	 */
	public static CompoundTag m_128939_(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)));
		return m_128934_(data, NbtAccounter.f_128917_);
	}

	/**
	 * Finishes the gzip data but leaves the given stream open; the game closes it after writing.
	 */
	public static void m_128947_(CompoundTag tag, OutputStream out) throws IOException {
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		DataOutputStream data = new DataOutputStream(new BufferedOutputStream(gzip));
		m_128941_(tag, data);
		data.flush();
		gzip.finish();
	}

	public static void m_128941_(CompoundTag tag, DataOutput out) throws IOException {
		out.writeByte(Tag.TAG_COMPOUND);
		out.writeUTF("");
		tag.m_6434_(out);
	}

	public static CompoundTag m_128928_(DataInput in) throws IOException {
		return m_128934_(in, NbtAccounter.f_128917_);
	}

	public static CompoundTag m_128934_(DataInput in, NbtAccounter accounter) throws IOException {
		byte type = in.readByte();
		if (type != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
		in.readUTF();
		return (CompoundTag) readPayload(in, type, 0, accounter);
	}

	/** Reads a payload of the given type (as written by {@link Tag#m_6434_}). */
	static Tag readPayload(DataInput in, byte type, int depth, NbtAccounter accounter) throws IOException {
		// Checked for every tag type here; the game checks depth only when loading lists and
		// compounds.
		if (depth > 512) throw new RuntimeException("Tried to read NBT tag with too high complexity, depth > 512");
		switch (type) {
			case Tag.TAG_END:
				return EndTag.f_128534_;
			case Tag.TAG_BYTE:
				accounter.m_6800_(9);
				return ByteTag.m_128266_(in.readByte());
			case Tag.TAG_SHORT:
				accounter.m_6800_(10);
				return ShortTag.m_129258_(in.readShort());
			case Tag.TAG_INT:
				accounter.m_6800_(12);
				return IntTag.m_128679_(in.readInt());
			case Tag.TAG_LONG:
				accounter.m_6800_(16);
				return LongTag.m_128882_(in.readLong());
			case Tag.TAG_FLOAT:
				accounter.m_6800_(12);
				return FloatTag.m_128566_(in.readFloat());
			case Tag.TAG_DOUBLE:
				accounter.m_6800_(16);
				return DoubleTag.m_128500_(in.readDouble());
			case Tag.TAG_BYTE_ARRAY: {
				int n = in.readInt();
				accounter.m_6800_(24L + n);
				byte[] b = new byte[n];
				in.readFully(b);
				return new ByteArrayTag(b);
			}
			case Tag.TAG_STRING: {
				String s = in.readUTF();
				accounter.m_6800_(36L + 2L * s.length());
				return StringTag.m_129297_(s);
			}
			case Tag.TAG_LIST: {
				byte elementType = in.readByte();
				// An element type of 0 with a length above zero gives that many end tags here; the
				// game fails with "Missing type on ListTag".
				int n = in.readInt();
				accounter.m_6800_(37L + 4L * n);
				List<Tag> list = new ArrayList<>(n);
				for (int i = 0; i < n; i++) list.add(readPayload(in, elementType, depth + 1, accounter));
				return new ListTag(list, n == 0 ? Tag.TAG_END : elementType);
			}
			case Tag.TAG_COMPOUND: {
				accounter.m_6800_(48);
				Map<String, Tag> map = new LinkedHashMap<>();
				byte t;
				while ((t = in.readByte()) != Tag.TAG_END) {
					String key = in.readUTF();
					accounter.m_6800_(28L + 2L * key.length());
					map.put(key, readPayload(in, t, depth + 1, accounter));
				}
				return new CompoundTag(map);
			}
			case Tag.TAG_INT_ARRAY: {
				int n = in.readInt();
				accounter.m_6800_(24L + 4L * n);
				int[] v = new int[n];
				for (int i = 0; i < n; i++) v[i] = in.readInt();
				return new IntArrayTag(v);
			}
			case Tag.TAG_LONG_ARRAY: {
				int n = in.readInt();
				accounter.m_6800_(24L + 8L * n);
				long[] v = new long[n];
				for (int i = 0; i < n; i++) v[i] = in.readLong();
				return new LongArrayTag(v);
			}
			default:
				throw new IOException("Invalid tag id: " + type);
		}
	}
}
