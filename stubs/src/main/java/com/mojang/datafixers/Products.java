// Stand-in for Mojang's data-fixing library (DataFixerUpper): the fields of a record codec being built.
package com.mojang.datafixers;

import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.K1;
import java.util.function.Function;

public interface Products {
	final class P1<F extends K1, T1> {
		public P1(App<F, T1> t1) {
		}

		/** The record built from the one field by {@code function}. */
		public <R> App<F, R> apply(Object instance, Function<T1, R> function) {
			return new Built<>(function);
		}
	}

	final class Built<F extends K1, R> implements App<F, R> {
		Built(Object constructor) {
		}
	}
}
