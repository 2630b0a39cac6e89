// Example, not app code: how a caller of the Flurry parser library subclasses BaseParser. It reads
// a list of values along a grammar and reports each terminal, in reading order, as the kind its
// read method reads (the method BaseParser called) and the value read; an array or map reads its
// item count, then expands its repeater once per item. Run after `mvn compile`:
//   java -cp target/classes com.flurry.android.monolithic.sdk.impl.ParserExample
package com.flurry.android.monolithic.sdk.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ParserExample extends BaseParser {
	private final Iterator<Object> input;
	private final List<String> read = new ArrayList<String>();

	private ParserExample(mq root, Object... values) throws IOException {
		super(root);
		input = Arrays.asList(values).iterator();
	}

	/** Walks the grammar from root over the values; returns "kind value" per terminal read. */
	public static List<String> parse(mq root, Object... values) throws IOException {
		ParserExample parser = new ParserExample(root, values);
		parser.stack.processUntil(0);
		return parser.read;
	}

	/** Pops the terminal on top and reads its value. */
	private Object read(String kind) throws IOException {
		stack.c();
		Object value = input.next();
		read.add(kind + " " + value);
		return value;
	}

	/** Reads the item count, expands the repeater below once per item, then pops it. */
	private void items(String kind) throws IOException {
		for (int n = (Integer) read(kind); n > 0; n--)
			stack.processRepeater();
		stack.c();
	}

	protected void b() throws IOException { read("null"); }
	protected void c() throws IOException { read("boolean"); }
	protected void d() throws IOException { read("int"); }
	protected void e() throws IOException { read("long"); }
	protected void f() throws IOException { read("float"); }
	protected void g() throws IOException { read("double"); }
	protected void i() throws IOException { read("string"); }
	protected void j() throws IOException { read("bytes"); }
	protected void a() throws IOException { read("fixed"); }
	protected void k() throws IOException { read("enum"); }
	protected void s() throws IOException { read("union"); }
	protected void o() throws IOException { items("array"); }
	protected void r() throws IOException { items("map"); }

	/** A player record: name, age, then an array of scores. */
	public static void main(String[] args) throws IOException {
		mq scores = new mq(na.REPEATER, "scores", mq.f);
		mq player = new mq(na.SEQUENCE, "player", mq.i, mq.e, mq.n, scores);
		for (String line : parse(player, "Ann", 34, 3, 12L, 0L, 7L))
			System.out.println(line);
	}
}
