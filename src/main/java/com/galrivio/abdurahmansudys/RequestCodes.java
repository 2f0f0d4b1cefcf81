/*
 * Hands out increasing request codes from one shared atomic counter starting at 1, so concurrent
 * callers never get the same code.
 */
package com.galrivio.abdurahmansudys;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, new each time, so that no two requests share one.
 */
public final class RequestCodes {
	private static final AtomicInteger nextCode = new AtomicInteger(1);

	private RequestCodes() {
	}

	public static int next() {
		return nextCode.getAndIncrement();
	}
}
