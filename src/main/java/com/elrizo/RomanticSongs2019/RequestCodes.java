package com.elrizo.RomanticSongs2019;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes for PendingIntents.
 */
final class RequestCodes {
	private static final AtomicInteger next = new AtomicInteger(1000);

	static int nextCode() {
		return next.getAndIncrement();
	}
}
