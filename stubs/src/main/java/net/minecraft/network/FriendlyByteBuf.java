// Stand-in for the game (Minecraft): a byte buffer that also writes and reads back the game's values (var-ints, strings,
// UUIDs, NBT, enums, positions, text); it wraps a netty ByteBuf and hands every plain ByteBuf call to it.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import org.jetbrains.annotations.Nullable;

public class FriendlyByteBuf extends ByteBuf {
	private static final int MAX_STRING_LENGTH = 32767;

	private final ByteBuf source;

	public FriendlyByteBuf(ByteBuf source) {
		this.source = source;
	}

	public FriendlyByteBuf m_130130_(int value) {
		while ((value & -128) != 0) {
			writeByte(value & 127 | 128);
			value >>>= 7;
		}
		writeByte(value);
		return this;
	}

	public int m_130242_() {
		int value = 0;
		int size = 0;
		byte b;
		do {
			b = readByte();
			value |= (b & 127) << size++ * 7;
			if (size > 5) throw new RuntimeException("VarInt too big");
		} while ((b & 128) == 128);
		return value;
	}

	public FriendlyByteBuf m_130103_(long value) {
		while ((value & -128L) != 0L) {
			writeByte((int) (value & 127L) | 128);
			value >>>= 7;
		}
		writeByte((int) value);
		return this;
	}

	public long m_130258_() {
		long value = 0L;
		int size = 0;
		byte b;
		do {
			b = readByte();
			value |= (long) (b & 127) << size++ * 7;
			if (size > 10) throw new RuntimeException("VarLong too big");
		} while ((b & 128) == 128);
		return value;
	}

	public FriendlyByteBuf m_130070_(String value) {
		return m_130072_(value, MAX_STRING_LENGTH);
	}

	public FriendlyByteBuf m_130072_(String value, int maxLength) {
		if (value.length() > maxLength) throw new EncoderException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		if (bytes.length > maxLength * 3) throw new EncoderException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
		m_130130_(bytes.length);
		writeBytes(bytes);
		return this;
	}

	public String m_130277_() {
		return m_130136_(MAX_STRING_LENGTH);
	}

	public String m_130136_(int maxLength) {
		int length = m_130242_();
		if (length > maxLength * 3) throw new DecoderException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxLength * 3 + ")");
		if (length < 0) throw new DecoderException("The received encoded string buffer length is less than zero! Weird string!");
		if (length > readableBytes()) throw new DecoderException("Not enough bytes in buffer, expected " + length + ", but got " + readableBytes());
		String value = toString(readerIndex(), length, StandardCharsets.UTF_8);
		readerIndex(readerIndex() + length);
		if (value.length() > maxLength) throw new DecoderException("The received string length is longer than maximum allowed (" + value.length() + " > " + maxLength + ")");
		return value;
	}

	public FriendlyByteBuf m_130077_(UUID uuid) {
		writeLong(uuid.getMostSignificantBits());
		writeLong(uuid.getLeastSignificantBits());
		return this;
	}

	public UUID m_130259_() {
		return new UUID(readLong(), readLong());
	}

	public FriendlyByteBuf m_130068_(Enum<?> value) {
		return m_130130_(value.ordinal());
	}

	public <T extends Enum<T>> T m_130066_(Class<T> type) {
		return type.getEnumConstants()[m_130242_()];
	}

	public FriendlyByteBuf m_130064_(BlockPos pos) {
		writeLong(pos.m_121878_());
		return this;
	}

	public BlockPos m_130135_() {
		return BlockPos.m_122022_(readLong());
	}

	public FriendlyByteBuf m_130087_(byte[] bytes) {
		m_130130_(bytes.length);
		writeBytes(bytes);
		return this;
	}

	public byte[] m_130052_() {
		return m_130101_(readableBytes());
	}

	public byte[] m_130101_(int maxLength) {
		int length = m_130242_();
		if (length > maxLength) throw new DecoderException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
		byte[] bytes = new byte[length];
		readBytes(bytes);
		return bytes;
	}

	public FriendlyByteBuf m_130089_(int[] values) {
		m_130130_(values.length);
		for (int v : values) m_130130_(v);
		return this;
	}

	public int[] m_130116_(int maxLength) {
		int length = m_130242_();
		if (length > maxLength) throw new DecoderException("VarIntArray with size " + length + " is bigger than allowed " + maxLength);
		int[] values = new int[length];
		for (int i = 0; i < length; i++) values[i] = m_130242_();
		return values;
	}

	/** Writes the compound (a lone 0 byte for null). */
	public FriendlyByteBuf m_130079_(@Nullable CompoundTag tag) {
		if (tag == null) {
			writeByte(Tag.TAG_END);
			return this;
		}
		try {
			NbtIo.m_128941_(tag, new ByteBufOutputStream(this));
		} catch (IOException e) {
			throw new EncoderException(e);
		}
		return this;
	}

	@Nullable
	public CompoundTag m_130260_() {
		return m_130081_(new NbtAccounter(2097152L));
	}

	@Nullable
	public CompoundTag m_130081_(NbtAccounter accounter) {
		int start = readerIndex();
		if (readByte() == Tag.TAG_END) return null;
		readerIndex(start);
		try {
			return NbtIo.m_128934_(new ByteBufInputStream(this), accounter);
		} catch (IOException e) {
			throw new EncoderException(e);
		}
	}

	/** Writes the stack as its saved compound; an empty stack as a lone false. */
	public FriendlyByteBuf m_130055_(ItemStack stack) {
		if (stack.m_41619_()) {
			writeBoolean(false);
		} else {
			writeBoolean(true);
			// The game writes a non-empty stack as its item's registry id (a var-int), a count
			// byte and the item's tag; here the whole saved compound goes out, so the bytes differ
			// from the game's.
			m_130079_(stack.m_41739_(new CompoundTag()));
		}
		return this;
	}

	/**
	 * Reads only the form written above, a flag and then the saved compound; the game reads an
	 * item id, a count byte and a tag instead.
	 */
	public ItemStack m_130267_() {
		if (!readBoolean()) return ItemStack.f_41583_;
		CompoundTag tag = m_130260_();
		return tag == null ? ItemStack.f_41583_ : ItemStack.m_41712_(tag);
	}

	public FriendlyByteBuf m_130083_(Component component) {
		return m_130072_(Component.Serializer.m_130703_(component), 262144);
	}

	public Component m_130238_() {
		Component c = Component.Serializer.m_130701_(m_130136_(262144));
		return c == null ? Component.m_237119_() : c;
	}

	@Override
	public io.netty.buffer.ByteBufAllocator alloc() {
		return source.alloc();
	}

	@Override
	public byte[] array() {
		return source.array();
	}

	@Override
	public int arrayOffset() {
		return source.arrayOffset();
	}

	@Override
	public io.netty.buffer.ByteBuf asReadOnly() {
		return source.asReadOnly();
	}

	@Override
	public int bytesBefore(byte value) {
		return source.bytesBefore(value);
	}

	@Override
	public int bytesBefore(int length, byte value) {
		return source.bytesBefore(length, value);
	}

	@Override
	public int bytesBefore(int index, int length, byte value) {
		return source.bytesBefore(index, length, value);
	}

	@Override
	public int capacity() {
		return source.capacity();
	}

	@Override
	public io.netty.buffer.ByteBuf capacity(int newCapacity) {
		return source.capacity(newCapacity);
	}

	@Override
	public io.netty.buffer.ByteBuf clear() {
		return source.clear();
	}

	@Override
	public int compareTo(io.netty.buffer.ByteBuf buffer) {
		return source.compareTo(buffer);
	}

	@Override
	public io.netty.buffer.ByteBuf copy() {
		return source.copy();
	}

	@Override
	public io.netty.buffer.ByteBuf copy(int index, int length) {
		return source.copy(index, length);
	}

	@Override
	public io.netty.buffer.ByteBuf discardReadBytes() {
		return source.discardReadBytes();
	}

	@Override
	public io.netty.buffer.ByteBuf discardSomeReadBytes() {
		return source.discardSomeReadBytes();
	}

	@Override
	public io.netty.buffer.ByteBuf duplicate() {
		return source.duplicate();
	}

	@Override
	public int ensureWritable(int minWritableBytes, boolean force) {
		return source.ensureWritable(minWritableBytes, force);
	}

	@Override
	public io.netty.buffer.ByteBuf ensureWritable(int minWritableBytes) {
		return source.ensureWritable(minWritableBytes);
	}

	@Override
	public boolean equals(java.lang.Object obj) {
		return source.equals(obj);
	}

	@Override
	public int forEachByte(int index, int length, io.netty.util.ByteProcessor processor) {
		return source.forEachByte(index, length, processor);
	}

	@Override
	public int forEachByte(io.netty.util.ByteProcessor processor) {
		return source.forEachByte(processor);
	}

	@Override
	public int forEachByteDesc(int index, int length, io.netty.util.ByteProcessor processor) {
		return source.forEachByteDesc(index, length, processor);
	}

	@Override
	public int forEachByteDesc(io.netty.util.ByteProcessor processor) {
		return source.forEachByteDesc(processor);
	}

	@Override
	public boolean getBoolean(int index) {
		return source.getBoolean(index);
	}

	@Override
	public byte getByte(int index) {
		return source.getByte(index);
	}

	@Override
	public io.netty.buffer.ByteBuf getBytes(int index, byte[] dst, int dstIndex, int length) {
		return source.getBytes(index, dst, dstIndex, length);
	}

	@Override
	public io.netty.buffer.ByteBuf getBytes(int index, byte[] dst) {
		return source.getBytes(index, dst);
	}

	@Override
	public io.netty.buffer.ByteBuf getBytes(int index, io.netty.buffer.ByteBuf dst, int dstIndex, int length) {
		return source.getBytes(index, dst, dstIndex, length);
	}

	@Override
	public io.netty.buffer.ByteBuf getBytes(int index, io.netty.buffer.ByteBuf dst, int length) {
		return source.getBytes(index, dst, length);
	}

	@Override
	public io.netty.buffer.ByteBuf getBytes(int index, io.netty.buffer.ByteBuf dst) {
		return source.getBytes(index, dst);
	}

	@Override
	public io.netty.buffer.ByteBuf getBytes(int index, java.io.OutputStream out, int length) throws java.io.IOException {
		return source.getBytes(index, out, length);
	}

	@Override
	public io.netty.buffer.ByteBuf getBytes(int index, java.nio.ByteBuffer dst) {
		return source.getBytes(index, dst);
	}

	@Override
	public int getBytes(int index, java.nio.channels.FileChannel out, long position, int length) throws java.io.IOException {
		return source.getBytes(index, out, position, length);
	}

	@Override
	public int getBytes(int index, java.nio.channels.GatheringByteChannel out, int length) throws java.io.IOException {
		return source.getBytes(index, out, length);
	}

	@Override
	public char getChar(int index) {
		return source.getChar(index);
	}

	@Override
	public java.lang.CharSequence getCharSequence(int index, int length, java.nio.charset.Charset charset) {
		return source.getCharSequence(index, length, charset);
	}

	@Override
	public double getDouble(int index) {
		return source.getDouble(index);
	}

	@Override
	public float getFloat(int index) {
		return source.getFloat(index);
	}

	@Override
	public int getInt(int index) {
		return source.getInt(index);
	}

	@Override
	public int getIntLE(int index) {
		return source.getIntLE(index);
	}

	@Override
	public long getLong(int index) {
		return source.getLong(index);
	}

	@Override
	public long getLongLE(int index) {
		return source.getLongLE(index);
	}

	@Override
	public int getMedium(int index) {
		return source.getMedium(index);
	}

	@Override
	public int getMediumLE(int index) {
		return source.getMediumLE(index);
	}

	@Override
	public short getShort(int index) {
		return source.getShort(index);
	}

	@Override
	public short getShortLE(int index) {
		return source.getShortLE(index);
	}

	@Override
	public short getUnsignedByte(int index) {
		return source.getUnsignedByte(index);
	}

	@Override
	public long getUnsignedInt(int index) {
		return source.getUnsignedInt(index);
	}

	@Override
	public long getUnsignedIntLE(int index) {
		return source.getUnsignedIntLE(index);
	}

	@Override
	public int getUnsignedMedium(int index) {
		return source.getUnsignedMedium(index);
	}

	@Override
	public int getUnsignedMediumLE(int index) {
		return source.getUnsignedMediumLE(index);
	}

	@Override
	public int getUnsignedShort(int index) {
		return source.getUnsignedShort(index);
	}

	@Override
	public int getUnsignedShortLE(int index) {
		return source.getUnsignedShortLE(index);
	}

	@Override
	public boolean hasArray() {
		return source.hasArray();
	}

	@Override
	public boolean hasMemoryAddress() {
		return source.hasMemoryAddress();
	}

	@Override
	public int hashCode() {
		return source.hashCode();
	}

	@Override
	public int indexOf(int fromIndex, int toIndex, byte value) {
		return source.indexOf(fromIndex, toIndex, value);
	}

	@Override
	public java.nio.ByteBuffer internalNioBuffer(int index, int length) {
		return source.internalNioBuffer(index, length);
	}

	@Override
	public boolean isDirect() {
		return source.isDirect();
	}

	@Override
	public boolean isReadOnly() {
		return source.isReadOnly();
	}

	@Override
	public boolean isReadable() {
		return source.isReadable();
	}

	@Override
	public boolean isReadable(int size) {
		return source.isReadable(size);
	}

	@Override
	public boolean isWritable() {
		return source.isWritable();
	}

	@Override
	public boolean isWritable(int size) {
		return source.isWritable(size);
	}

	@Override
	public io.netty.buffer.ByteBuf markReaderIndex() {
		return source.markReaderIndex();
	}

	@Override
	public io.netty.buffer.ByteBuf markWriterIndex() {
		return source.markWriterIndex();
	}

	@Override
	public int maxCapacity() {
		return source.maxCapacity();
	}

	@Override
	public int maxWritableBytes() {
		return source.maxWritableBytes();
	}

	@Override
	public long memoryAddress() {
		return source.memoryAddress();
	}

	@Override
	public java.nio.ByteBuffer nioBuffer() {
		return source.nioBuffer();
	}

	@Override
	public java.nio.ByteBuffer nioBuffer(int index, int length) {
		return source.nioBuffer(index, length);
	}

	@Override
	public int nioBufferCount() {
		return source.nioBufferCount();
	}

	@Override
	public java.nio.ByteBuffer[] nioBuffers() {
		return source.nioBuffers();
	}

	@Override
	public java.nio.ByteBuffer[] nioBuffers(int index, int length) {
		return source.nioBuffers(index, length);
	}

	@Override
	public java.nio.ByteOrder order() {
		return source.order();
	}

	@Override
	public io.netty.buffer.ByteBuf order(java.nio.ByteOrder endianness) {
		return source.order(endianness);
	}

	@Override
	public boolean readBoolean() {
		return source.readBoolean();
	}

	@Override
	public byte readByte() {
		return source.readByte();
	}

	@Override
	public io.netty.buffer.ByteBuf readBytes(byte[] dst, int dstIndex, int length) {
		return source.readBytes(dst, dstIndex, length);
	}

	@Override
	public io.netty.buffer.ByteBuf readBytes(byte[] dst) {
		return source.readBytes(dst);
	}

	@Override
	public io.netty.buffer.ByteBuf readBytes(io.netty.buffer.ByteBuf dst, int dstIndex, int length) {
		return source.readBytes(dst, dstIndex, length);
	}

	@Override
	public io.netty.buffer.ByteBuf readBytes(io.netty.buffer.ByteBuf dst, int length) {
		return source.readBytes(dst, length);
	}

	@Override
	public io.netty.buffer.ByteBuf readBytes(io.netty.buffer.ByteBuf dst) {
		return source.readBytes(dst);
	}

	@Override
	public io.netty.buffer.ByteBuf readBytes(java.io.OutputStream out, int length) throws java.io.IOException {
		return source.readBytes(out, length);
	}

	@Override
	public io.netty.buffer.ByteBuf readBytes(java.nio.ByteBuffer dst) {
		return source.readBytes(dst);
	}

	@Override
	public int readBytes(java.nio.channels.FileChannel out, long position, int length) throws java.io.IOException {
		return source.readBytes(out, position, length);
	}

	@Override
	public io.netty.buffer.ByteBuf readBytes(int length) {
		return source.readBytes(length);
	}

	@Override
	public int readBytes(java.nio.channels.GatheringByteChannel out, int length) throws java.io.IOException {
		return source.readBytes(out, length);
	}

	@Override
	public char readChar() {
		return source.readChar();
	}

	@Override
	public java.lang.CharSequence readCharSequence(int length, java.nio.charset.Charset charset) {
		return source.readCharSequence(length, charset);
	}

	@Override
	public double readDouble() {
		return source.readDouble();
	}

	@Override
	public float readFloat() {
		return source.readFloat();
	}

	@Override
	public int readInt() {
		return source.readInt();
	}

	@Override
	public int readIntLE() {
		return source.readIntLE();
	}

	@Override
	public long readLong() {
		return source.readLong();
	}

	@Override
	public long readLongLE() {
		return source.readLongLE();
	}

	@Override
	public int readMedium() {
		return source.readMedium();
	}

	@Override
	public int readMediumLE() {
		return source.readMediumLE();
	}

	@Override
	public io.netty.buffer.ByteBuf readRetainedSlice(int length) {
		return source.readRetainedSlice(length);
	}

	@Override
	public short readShort() {
		return source.readShort();
	}

	@Override
	public short readShortLE() {
		return source.readShortLE();
	}

	@Override
	public io.netty.buffer.ByteBuf readSlice(int length) {
		return source.readSlice(length);
	}

	@Override
	public short readUnsignedByte() {
		return source.readUnsignedByte();
	}

	@Override
	public long readUnsignedInt() {
		return source.readUnsignedInt();
	}

	@Override
	public long readUnsignedIntLE() {
		return source.readUnsignedIntLE();
	}

	@Override
	public int readUnsignedMedium() {
		return source.readUnsignedMedium();
	}

	@Override
	public int readUnsignedMediumLE() {
		return source.readUnsignedMediumLE();
	}

	@Override
	public int readUnsignedShort() {
		return source.readUnsignedShort();
	}

	@Override
	public int readUnsignedShortLE() {
		return source.readUnsignedShortLE();
	}

	@Override
	public int readableBytes() {
		return source.readableBytes();
	}

	@Override
	public int readerIndex() {
		return source.readerIndex();
	}

	@Override
	public io.netty.buffer.ByteBuf readerIndex(int readerIndex) {
		return source.readerIndex(readerIndex);
	}

	@Override
	public io.netty.buffer.ByteBuf resetReaderIndex() {
		return source.resetReaderIndex();
	}

	@Override
	public io.netty.buffer.ByteBuf resetWriterIndex() {
		return source.resetWriterIndex();
	}

	@Override
	public io.netty.buffer.ByteBuf retain() {
		return source.retain();
	}

	@Override
	public io.netty.buffer.ByteBuf retain(int increment) {
		return source.retain(increment);
	}

	@Override
	public io.netty.buffer.ByteBuf retainedDuplicate() {
		return source.retainedDuplicate();
	}

	@Override
	public io.netty.buffer.ByteBuf retainedSlice() {
		return source.retainedSlice();
	}

	@Override
	public io.netty.buffer.ByteBuf retainedSlice(int index, int length) {
		return source.retainedSlice(index, length);
	}

	@Override
	public io.netty.buffer.ByteBuf setBoolean(int index, boolean value) {
		return source.setBoolean(index, value);
	}

	@Override
	public io.netty.buffer.ByteBuf setByte(int index, int value) {
		return source.setByte(index, value);
	}

	@Override
	public io.netty.buffer.ByteBuf setBytes(int index, byte[] src, int srcIndex, int length) {
		return source.setBytes(index, src, srcIndex, length);
	}

	@Override
	public io.netty.buffer.ByteBuf setBytes(int index, byte[] src) {
		return source.setBytes(index, src);
	}

	@Override
	public io.netty.buffer.ByteBuf setBytes(int index, io.netty.buffer.ByteBuf src, int srcIndex, int length) {
		return source.setBytes(index, src, srcIndex, length);
	}

	@Override
	public io.netty.buffer.ByteBuf setBytes(int index, io.netty.buffer.ByteBuf src, int length) {
		return source.setBytes(index, src, length);
	}

	@Override
	public io.netty.buffer.ByteBuf setBytes(int index, io.netty.buffer.ByteBuf src) {
		return source.setBytes(index, src);
	}

	@Override
	public int setBytes(int index, java.io.InputStream in, int length) throws java.io.IOException {
		return source.setBytes(index, in, length);
	}

	@Override
	public io.netty.buffer.ByteBuf setBytes(int index, java.nio.ByteBuffer src) {
		return source.setBytes(index, src);
	}

	@Override
	public int setBytes(int index, java.nio.channels.FileChannel in, long position, int length) throws java.io.IOException {
		return source.setBytes(index, in, position, length);
	}

	@Override
	public int setBytes(int index, java.nio.channels.ScatteringByteChannel in, int length) throws java.io.IOException {
		return source.setBytes(index, in, length);
	}

	@Override
	public io.netty.buffer.ByteBuf setChar(int index, int value) {
		return source.setChar(index, value);
	}

	@Override
	public int setCharSequence(int index, java.lang.CharSequence sequence, java.nio.charset.Charset charset) {
		return source.setCharSequence(index, sequence, charset);
	}

	@Override
	public io.netty.buffer.ByteBuf setDouble(int index, double value) {
		return source.setDouble(index, value);
	}

	@Override
	public io.netty.buffer.ByteBuf setFloat(int index, float value) {
		return source.setFloat(index, value);
	}

	@Override
	public io.netty.buffer.ByteBuf setIndex(int readerIndex, int writerIndex) {
		return source.setIndex(readerIndex, writerIndex);
	}

	@Override
	public io.netty.buffer.ByteBuf setInt(int index, int value) {
		return source.setInt(index, value);
	}

	@Override
	public io.netty.buffer.ByteBuf setIntLE(int index, int value) {
		return source.setIntLE(index, value);
	}

	@Override
	public io.netty.buffer.ByteBuf setLong(int index, long value) {
		return source.setLong(index, value);
	}

	@Override
	public io.netty.buffer.ByteBuf setLongLE(int index, long value) {
		return source.setLongLE(index, value);
	}

	@Override
	public io.netty.buffer.ByteBuf setMedium(int index, int value) {
		return source.setMedium(index, value);
	}

	@Override
	public io.netty.buffer.ByteBuf setMediumLE(int index, int value) {
		return source.setMediumLE(index, value);
	}

	@Override
	public io.netty.buffer.ByteBuf setShort(int index, int value) {
		return source.setShort(index, value);
	}

	@Override
	public io.netty.buffer.ByteBuf setShortLE(int index, int value) {
		return source.setShortLE(index, value);
	}

	@Override
	public io.netty.buffer.ByteBuf setZero(int index, int length) {
		return source.setZero(index, length);
	}

	@Override
	public io.netty.buffer.ByteBuf skipBytes(int length) {
		return source.skipBytes(length);
	}

	@Override
	public io.netty.buffer.ByteBuf slice() {
		return source.slice();
	}

	@Override
	public io.netty.buffer.ByteBuf slice(int index, int length) {
		return source.slice(index, length);
	}

	@Override
	public java.lang.String toString() {
		return source.toString();
	}

	@Override
	public java.lang.String toString(java.nio.charset.Charset charset) {
		return source.toString(charset);
	}

	@Override
	public java.lang.String toString(int index, int length, java.nio.charset.Charset charset) {
		return source.toString(index, length, charset);
	}

	@Override
	public io.netty.buffer.ByteBuf touch() {
		return source.touch();
	}

	@Override
	public io.netty.buffer.ByteBuf touch(java.lang.Object hint) {
		return source.touch(hint);
	}

	@Override
	public io.netty.buffer.ByteBuf unwrap() {
		return source.unwrap();
	}

	@Override
	public int writableBytes() {
		return source.writableBytes();
	}

	@Override
	public io.netty.buffer.ByteBuf writeBoolean(boolean value) {
		return source.writeBoolean(value);
	}

	@Override
	public io.netty.buffer.ByteBuf writeByte(int value) {
		return source.writeByte(value);
	}

	@Override
	public io.netty.buffer.ByteBuf writeBytes(byte[] src, int srcIndex, int length) {
		return source.writeBytes(src, srcIndex, length);
	}

	@Override
	public io.netty.buffer.ByteBuf writeBytes(byte[] src) {
		return source.writeBytes(src);
	}

	@Override
	public io.netty.buffer.ByteBuf writeBytes(io.netty.buffer.ByteBuf src, int srcIndex, int length) {
		return source.writeBytes(src, srcIndex, length);
	}

	@Override
	public io.netty.buffer.ByteBuf writeBytes(io.netty.buffer.ByteBuf src, int length) {
		return source.writeBytes(src, length);
	}

	@Override
	public io.netty.buffer.ByteBuf writeBytes(io.netty.buffer.ByteBuf src) {
		return source.writeBytes(src);
	}

	@Override
	public int writeBytes(java.io.InputStream in, int length) throws java.io.IOException {
		return source.writeBytes(in, length);
	}

	@Override
	public io.netty.buffer.ByteBuf writeBytes(java.nio.ByteBuffer src) {
		return source.writeBytes(src);
	}

	@Override
	public int writeBytes(java.nio.channels.FileChannel in, long position, int length) throws java.io.IOException {
		return source.writeBytes(in, position, length);
	}

	@Override
	public int writeBytes(java.nio.channels.ScatteringByteChannel in, int length) throws java.io.IOException {
		return source.writeBytes(in, length);
	}

	@Override
	public io.netty.buffer.ByteBuf writeChar(int value) {
		return source.writeChar(value);
	}

	@Override
	public int writeCharSequence(java.lang.CharSequence sequence, java.nio.charset.Charset charset) {
		return source.writeCharSequence(sequence, charset);
	}

	@Override
	public io.netty.buffer.ByteBuf writeDouble(double value) {
		return source.writeDouble(value);
	}

	@Override
	public io.netty.buffer.ByteBuf writeFloat(float value) {
		return source.writeFloat(value);
	}

	@Override
	public io.netty.buffer.ByteBuf writeInt(int value) {
		return source.writeInt(value);
	}

	@Override
	public io.netty.buffer.ByteBuf writeIntLE(int value) {
		return source.writeIntLE(value);
	}

	@Override
	public io.netty.buffer.ByteBuf writeLong(long value) {
		return source.writeLong(value);
	}

	@Override
	public io.netty.buffer.ByteBuf writeLongLE(long value) {
		return source.writeLongLE(value);
	}

	@Override
	public io.netty.buffer.ByteBuf writeMedium(int value) {
		return source.writeMedium(value);
	}

	@Override
	public io.netty.buffer.ByteBuf writeMediumLE(int value) {
		return source.writeMediumLE(value);
	}

	@Override
	public io.netty.buffer.ByteBuf writeShort(int value) {
		return source.writeShort(value);
	}

	@Override
	public io.netty.buffer.ByteBuf writeShortLE(int value) {
		return source.writeShortLE(value);
	}

	@Override
	public io.netty.buffer.ByteBuf writeZero(int length) {
		return source.writeZero(length);
	}

	@Override
	public int writerIndex() {
		return source.writerIndex();
	}

	@Override
	public io.netty.buffer.ByteBuf writerIndex(int writerIndex) {
		return source.writerIndex(writerIndex);
	}

	@Override
	public int refCnt() {
		return source.refCnt();
	}

	@Override
	public boolean release() {
		return source.release();
	}

	@Override
	public boolean release(int decrement) {
		return source.release(decrement);
	}
}
