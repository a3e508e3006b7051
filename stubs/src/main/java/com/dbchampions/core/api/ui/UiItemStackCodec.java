// Replacement for the core mod's API: item stacks sent to screens as bytes (compressed NBT of the saved stack).
package com.dbchampions.core.api.ui;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import net.minecraft.nbt.NbtIo;
import net.minecraft.world.item.ItemStack;

public final class UiItemStackCodec {
	private UiItemStackCodec() {
	}

	/** The stack the bytes hold; unreadable bytes throw an unchecked exception. */
	public static ItemStack decode(byte[] bytes) {
		try {
			return ItemStack.m_41712_(NbtIo.m_128939_(new ByteArrayInputStream(bytes)));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
