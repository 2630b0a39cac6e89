/*
 * Extends mj with loops that expand symbols from the top of array b down to a saved value of c,
 * routing terminals and actions to a listener.
 */
package com.flurry.android.monolithic.sdk.impl;

import java.io.IOException;

public class ParseStack extends mj {
	
	private final ParseListener listener;

	public ParseStack(mq root, mk actionHandler,
			ParseListener listener) 
					throws IOException {
		super(root, actionHandler);
		this.listener = listener;
	}
	
	// Expands symbols above pos, handing terminals and actions to the listener.
	public final void processUntil(int pos) throws IOException {
		// The loop stops only once c is no longer above pos, so each listener callback must lower
		// c or change the top symbol, or the same symbol is handled again forever.
		while (pos < c) {
			mq sym = b[c-1];

			if (sym.a == na.TERMINAL) {
				// call listener
				listener.onTerminal();
			} else if (
					sym.a == na.IMPLICIT_ACTION
					|| sym.a == na.EXPLICIT_ACTION) {
				// call listener
				listener.onAction();
			} else {
				c--;
				b(sym);
			}
		}
	}
	
	public final void processRepeater() 
			throws IOException {
		int pos = c;
		mq sym = b[--c];
		assert (sym.a==na.REPEATER);
		b(sym);
		processUntil(pos);
	}
	
	public final void pushSymbol(mq sym) 
			throws IOException {
		int pos = c;
		c(sym);
		processUntil(pos);
	}
}
