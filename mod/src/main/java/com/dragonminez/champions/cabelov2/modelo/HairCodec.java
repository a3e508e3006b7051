package com.dragonminez.champions.cabelov2.modelo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.EnumMap;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

/**
 * The DMZ v2 hair codes: "DMZ22:" for one style and "DMZF22:" for a set, each followed by the
 * style tag(s) as NBT, raw-deflated and written in URL-safe base64 without padding. A set's tag
 * holds each style under its slot's code key.
 */
public final class HairCodec {
	private HairCodec() {
	}

	public static final String PREFIX = "DMZ22:";
	public static final String FULL_SET_PREFIX = "DMZF22:";
	private static final int MAX_INFLATED = 2 * 1024 * 1024;

	/** The style of a "DMZ22:" code, or null. */
	public static CustomHair fromCode(String code) {
		if (code == null || !code.trim().startsWith(PREFIX)) return null;
		try {
			return CustomHair.fromTag(decode(code.trim().substring(PREFIX.length())));
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	public static String toFullSetCode(EnumMap<HairStyleSlot, CustomHair> styles) {
		CompoundTag tag = new CompoundTag();
		if (styles != null)
			for (Map.Entry<HairStyleSlot, CustomHair> e : styles.entrySet())
				if (e.getValue() != null) tag.m_128365_(e.getKey().getCodeKey(), e.getValue().save());
		if (!tag.m_128441_(HairStyleSlot.BASE.getCodeKey()))
			tag.m_128365_(HairStyleSlot.BASE.getCodeKey(), new CustomHair().save());
		try {
			return FULL_SET_PREFIX + encode(tag);
		} catch (IOException e) {
			return "";
		}
	}

	/** The styles of a "DMZF22:" code, or null when it is unreadable or has no base style. */
	public static EnumMap<HairStyleSlot, CustomHair> fromFullSetCode(String code) {
		if (code == null || !code.trim().startsWith(FULL_SET_PREFIX)) return null;
		try {
			CompoundTag tag = decode(code.trim().substring(FULL_SET_PREFIX.length()));
			EnumMap<HairStyleSlot, CustomHair> m = new EnumMap<>(HairStyleSlot.class);
			for (HairStyleSlot s : HairStyleSlot.values())
				if (tag.m_128425_(s.getCodeKey(), 10)) m.put(s, CustomHair.fromTag(tag.m_128469_(s.getCodeKey())));
			return m.containsKey(HairStyleSlot.BASE) ? m : null;
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	/** The tag as NBT, raw-deflated, in URL-safe base64 without padding. */
	public static String encode(CompoundTag tag) throws IOException {
		ByteArrayOutputStream nbt = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(nbt)) {
			NbtIo.m_128941_(tag, out);
		}
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
		try (DeflaterOutputStream out = new DeflaterOutputStream(packed, deflater)) {
			out.write(nbt.toByteArray());
		} finally {
			deflater.end();
		}
		return Base64.getUrlEncoder().withoutPadding().encodeToString(packed.toByteArray());
	}

	/** The tag of a text {@link #encode} wrote; over 2 MiB inflated is refused. */
	public static CompoundTag decode(String text) throws IOException {
		byte[] packed = Base64.getUrlDecoder().decode(text);
		Inflater inflater = new Inflater(true);
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(packed), inflater)) {
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				raw.write(buffer, 0, read);
				if (raw.size() > MAX_INFLATED) throw new IOException("code too large");
			}
		} finally {
			inflater.end();
		}
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(raw.toByteArray()))) {
			return NbtIo.m_128934_(in, new NbtAccounter(MAX_INFLATED));
		}
	}
}
