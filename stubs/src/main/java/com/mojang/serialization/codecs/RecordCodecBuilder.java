// Stand-in for Mojang's serialization library (DFU codecs): builds a codec for a record from codecs of its fields.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.Products;
import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.K1;
import com.mojang.serialization.Codec;
import java.util.function.Function;

public final class RecordCodecBuilder<O, F> implements App<RecordCodecBuilder.Mu<O>, F> {
	private final String name;

	public RecordCodecBuilder(String name, Function<O, F> getter) {
		this.name = name;
	}

	public String name() {
		return name;
	}

	/**
	 * Unlike DFU's, this codec can neither encode nor decode; it only prints the built record.
	 */
	public static <O> Codec<O> create(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) {
		App<Mu<O>, O> built = builder.apply(new Instance<>());
		return new Codec<>() {
			@Override
			public String toString() {
				return "RecordCodec[" + built + "]";
			}
		};
	}

	public static final class Mu<O> implements K1 {
	}

	public static final class Instance<O> {
		public <T1> Products.P1<Mu<O>, T1> group(App<Mu<O>, T1> t1) {
			return new Products.P1<>(t1);
		}
	}
}
