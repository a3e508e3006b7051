// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.core;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
	T m_203334_();

	default T value() {
		return m_203334_();
	}

	boolean m_203633_();

	boolean m_203373_(ResourceLocation id);

	boolean m_203565_(ResourceKey<T> key);

	boolean m_203656_(TagKey<T> tag);

	default boolean is(TagKey<T> tag) {
		return m_203656_(tag);
	}

	Stream<TagKey<T>> m_203616_();

	Optional<ResourceKey<T>> m_203543_();

	static <T> Holder<T> m_205709_(T value) {
		return new Direct<>(value);
	}

	record Direct<T>(T value) implements Holder<T> {
		@Override
		public T m_203334_() {
			return value;
		}

		@Override
		public boolean m_203633_() {
			return true;
		}

		@Override
		public boolean m_203373_(ResourceLocation id) {
			return false;
		}

		@Override
		public boolean m_203565_(ResourceKey<T> key) {
			return false;
		}

		@Override
		public boolean m_203656_(TagKey<T> tag) {
			return false;
		}

		@Override
		public Stream<TagKey<T>> m_203616_() {
			return Stream.empty();
		}

		@Override
		public Optional<ResourceKey<T>> m_203543_() {
			return Optional.empty();
		}
	}

	class Reference<T> implements Holder<T> {
		private final ResourceKey<T> key;
		private T value;
		private final Set<TagKey<T>> tags = new HashSet<>();

		public Reference(ResourceKey<T> key, T value) {
			this.key = key;
			this.value = value;
		}

		public ResourceKey<T> m_205785_() {
			return key;
		}

		public ResourceKey<T> key() {
			return m_205785_();
		}

		@Override
		public T m_203334_() {
			if (value == null) throw new IllegalStateException("Trying to access unbound value '" + key + "' from registry");
			return value;
		}

		/**
		 * Unlike the game, where a holder made for intrusive binding throws if bound to a
		 * different value, this accepts any value; binding null makes m_203633_ false and
		 * m_203334_ throw again.
		 */
		public void bindValue(T value) {
			this.value = value;
		}

		public void bindTags(Set<TagKey<T>> tags) {
			this.tags.clear();
			this.tags.addAll(tags);
		}

		@Override
		public boolean m_203633_() {
			return value != null;
		}

		@Override
		public boolean m_203373_(ResourceLocation id) {
			return key.m_135782_().equals(id);
		}

		@Override
		public boolean m_203565_(ResourceKey<T> key) {
			return this.key == key;
		}

		@Override
		public boolean m_203656_(TagKey<T> tag) {
			return tags.contains(tag);
		}

		@Override
		public Stream<TagKey<T>> m_203616_() {
			return tags.stream();
		}

		@Override
		public Optional<ResourceKey<T>> m_203543_() {
			return Optional.of(key);
		}

		@Override
		public String toString() {
			return "Reference{" + key + "=" + value + "}";
		}
	}
}
