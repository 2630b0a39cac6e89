// Stand-in for the Flurry library's parser stack (obfuscated mj), which ParseStack extends: b
// holds the symbols, c is the depth; b(sym) pushes sym's production, c(sym) pushes sym, c()
// pops, d() is the top. It starts with the root alone on the stack.
package com.flurry.android.monolithic.sdk.impl;

import java.util.Arrays;

public class mj {
	protected mq[] b = new mq[8];
	protected int c;

	public mj(mq root, mk actionHandler) {
		b[c++] = root;
	}

	public final void b(mq sym) {
		for (mq s : sym.b)
			c(s);
	}

	public final void c(mq sym) {
		if (c == b.length)
			b = Arrays.copyOf(b, c * 2);
		b[c++] = sym;
	}

	public final mq c() {
		return b[--c];
	}

	public final mq d() {
		return b[c - 1];
	}
}
