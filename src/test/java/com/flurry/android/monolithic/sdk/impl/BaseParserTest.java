package com.flurry.android.monolithic.sdk.impl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** BaseParser through a caller's subclass (ParserExample): each terminal to its read method, actions popped, repeaters expanded per item. */
public class BaseParserTest {

	@Test
	public void eachTerminalGoesToItsMethodAndRepeatersExpandPerItem() throws Exception {
		mq action = new mq(na.IMPLICIT_ACTION, "action");
		// The action adds no entry to the output. Each repeater runs once per count read before
		// it.
		mq root = new mq(na.SEQUENCE, "all", mq.c, mq.d, mq.e, mq.f, mq.g, action, mq.h, mq.i, mq.j, mq.k, mq.l, mq.m,
				mq.n, new mq(na.REPEATER, "items", mq.e), mq.p, new mq(na.REPEATER, "entries", mq.i, mq.f));
		// "array 2" makes the first repeater run twice (int 6, int 7). "map 1" makes the second
		// run once (string k, long 8).
		assertEquals("[null -, boolean true, int 1, long 2, float 3.0, double 4.0, string s, bytes b, fixed x, enum 5, union 0, "
				+ "array 2, int 6, int 7, map 1, string k, long 8]",
				ParserExample.parse(root, "-", true, 1, 2L, 3f, 4d, "s", "b", "x", 5, 0, 2, 6, 7, 1, "k", 8L).toString());
	}
}
