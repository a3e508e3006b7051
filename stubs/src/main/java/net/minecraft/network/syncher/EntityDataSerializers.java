// Stand-in for the game (Minecraft): the kinds of synced entity values the files use.
package net.minecraft.network.syncher;

import java.util.Optional;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import org.joml.Vector3f;

public class EntityDataSerializers {
	public static final EntityDataSerializer<Byte> f_135027_ = of((buf, v) -> buf.writeByte(v), FriendlyByteBuf::readByte);
	public static final EntityDataSerializer<Integer> f_135028_ = of(FriendlyByteBuf::m_130130_, FriendlyByteBuf::m_130242_);
	public static final EntityDataSerializer<Long> f_244073_ = of(FriendlyByteBuf::m_130103_, FriendlyByteBuf::m_130258_);
	public static final EntityDataSerializer<Float> f_135029_ = of(FriendlyByteBuf::writeFloat, FriendlyByteBuf::readFloat);
	public static final EntityDataSerializer<String> f_135030_ = of(FriendlyByteBuf::m_130070_, FriendlyByteBuf::m_130277_);
	public static final EntityDataSerializer<Boolean> f_135035_ = of(FriendlyByteBuf::writeBoolean, FriendlyByteBuf::readBoolean);
	public static final EntityDataSerializer<Optional<UUID>> f_135041_ = of(
			(buf, v) -> {
				buf.writeBoolean(v.isPresent());
				v.ifPresent(buf::m_130077_);
			},
			buf -> buf.readBoolean() ? Optional.of(buf.m_130259_()) : Optional.empty());
	public static final EntityDataSerializer<CompoundTag> f_135042_ = new EntityDataSerializer<>() {
		@Override
		public void m_6856_(FriendlyByteBuf buf, CompoundTag value) {
			buf.m_130079_(value);
		}

		@Override
		public CompoundTag m_6709_(FriendlyByteBuf buf) {
			return buf.m_130260_();
		}

		@Override
		public CompoundTag m_7020_(CompoundTag value) {
			return value.m_6426_();
		}
	};
	public static final EntityDataSerializer<Vector3f> f_268676_ = new EntityDataSerializer<>() {
		@Override
		public void m_6856_(FriendlyByteBuf buf, Vector3f value) {
			buf.writeFloat(value.x());
			buf.writeFloat(value.y());
			buf.writeFloat(value.z());
		}

		@Override
		public Vector3f m_6709_(FriendlyByteBuf buf) {
			return new Vector3f(buf.readFloat(), buf.readFloat(), buf.readFloat());
		}

		@Override
		public Vector3f m_7020_(Vector3f value) {
			return new Vector3f(value);
		}
	};

	private EntityDataSerializers() {
	}

	private interface Writer<T> {
		void write(FriendlyByteBuf buf, T value);
	}

	private interface Reader<T> {
		T read(FriendlyByteBuf buf);
	}

	private static <T> EntityDataSerializer<T> of(Writer<T> writer, Reader<T> reader) {
		return new EntityDataSerializer<>() {
			@Override
			public void m_6856_(FriendlyByteBuf buf, T value) {
				writer.write(buf, value);
			}

			@Override
			public T m_6709_(FriendlyByteBuf buf) {
				return reader.read(buf);
			}
		};
	}
}
