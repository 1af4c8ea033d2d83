/*
 * Null-safe equality: both null are equal; one null is not.
 */
package com.elrizo.RomanticSongs2019;

final class EqualityUtils {
	static boolean equal(Object a, Object b) {
		return (a == b) || ((a != null) && a.equals(b));
	}
}
