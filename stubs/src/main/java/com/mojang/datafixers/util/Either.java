// Stand-in for Mojang's data-fixing library (DataFixerUpper): one of two values, a left or a right.
package com.mojang.datafixers.util;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

public final class Either<L, R> {
	private final L left;
	private final R right;
	private final boolean isLeft;

	private Either(L left, R right, boolean isLeft) {
		this.left = left;
		this.right = right;
		this.isLeft = isLeft;
	}

	public static <L, R> Either<L, R> left(L value) {
		return new Either<>(value, null, true);
	}

	public static <L, R> Either<L, R> right(R value) {
		return new Either<>(null, value, false);
	}

	/**
	 * A null left gives an empty Optional in this stub, while the library's Either uses
	 * Optional.of, which throws.
	 */
	public Optional<L> left() {
		return isLeft ? Optional.ofNullable(left) : Optional.empty();
	}

	public <T> T map(Function<? super L, ? extends T> l, Function<? super R, ? extends T> r) {
		return isLeft ? l.apply(left) : r.apply(right);
	}

	@Override
	public String toString() {
		return isLeft ? "Left[" + left + "]" : "Right[" + right + "]";
	}
}
