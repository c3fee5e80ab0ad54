package com.qq.jutil.util;

/**
 * Stand-in for the utility library's pair: equal and hashing by both values, so it serves as a
 * map key.
 */
public class Pair<A, B> {
	public final A first;
	public final B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public static <A, B> Pair<A, B> makePair(A first, B second) {
		return new Pair<A, B>(first, second);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Pair))
			return false;
		Pair<?, ?> p = (Pair<?, ?>) o;
		return (first == null ? p.first == null : first.equals(p.first))
				&& (second == null ? p.second == null : second.equals(p.second));
	}

	@Override
	public int hashCode() {
		return (first == null ? 0 : first.hashCode()) * 31 + (second == null ? 0 : second.hashCode());
	}

	@Override
	public String toString() {
		return "(" + first + "," + second + ")";
	}
}
