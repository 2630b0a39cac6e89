// Stand-in for the Flurry library's grammar symbol (obfuscated mq): a = its kind, b = its
// production, kept last-first so that pushing it in order leaves the first symbol on top. A
// repeater's production starts with the repeater itself, so each expansion leaves it below its
// items, to be repeated or popped. The static symbols are the terminals BaseParser reads.
package com.flurry.android.monolithic.sdk.impl;

public class mq {
	public static final mq c = new mq(na.TERMINAL, "null");
	public static final mq d = new mq(na.TERMINAL, "boolean");
	public static final mq e = new mq(na.TERMINAL, "int");
	public static final mq f = new mq(na.TERMINAL, "long");
	public static final mq g = new mq(na.TERMINAL, "float");
	public static final mq h = new mq(na.TERMINAL, "double");
	public static final mq i = new mq(na.TERMINAL, "string");
	public static final mq j = new mq(na.TERMINAL, "bytes");
	public static final mq k = new mq(na.TERMINAL, "fixed");
	public static final mq l = new mq(na.TERMINAL, "enum");
	public static final mq m = new mq(na.TERMINAL, "union");
	public static final mq n = new mq(na.TERMINAL, "array-start");
	public static final mq p = new mq(na.TERMINAL, "map-start");

	public final na a;
	public final mq[] b;
	private final String name;

	/** A symbol of the given kind whose production is symbols, in reading order. */
	public mq(na kind, String name, mq... symbols) {
		a = kind;
		this.name = name;
		int self = kind == na.REPEATER ? 1 : 0;
		b = new mq[symbols.length + self];
		if (self == 1)
			b[0] = this;
		for (int s = 0; s < symbols.length; s++)
			b[b.length - 1 - s] = symbols[s];
	}

	@Override
	public String toString() {
		return name;
	}
}
