// Stand-in for the Flurry library's decoder base (obfuscated lx), which BaseParser extends: one
// read method per terminal BaseParser dispatches (null, boolean, int, long, float, double,
// string, bytes, enum, union, array, map). A subclass reads the value and pops the terminal.
package com.flurry.android.monolithic.sdk.impl;

import java.io.IOException;

public abstract class lx {
	protected abstract void b() throws IOException;

	protected abstract void c() throws IOException;

	protected abstract void d() throws IOException;

	protected abstract void e() throws IOException;

	protected abstract void f() throws IOException;

	protected abstract void g() throws IOException;

	protected abstract void i() throws IOException;

	protected abstract void j() throws IOException;

	protected abstract void k() throws IOException;

	protected abstract void s() throws IOException;

	protected abstract void o() throws IOException;

	protected abstract void r() throws IOException;
}
