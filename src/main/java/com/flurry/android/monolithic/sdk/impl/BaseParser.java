/*
 * Bridges a parse stack to typed callbacks. The stack reports each terminal or action back to this
 * object, and onTerminal dispatches the symbol from stack.d() to handler methods by comparing it
 * by identity against fixed mq instances.
 */
package com.flurry.android.monolithic.sdk.impl;

import java.io.IOException;

public abstract class BaseParser extends lx 
		implements mk, ParseListener {

	protected final ParseStack stack;
	
	protected BaseParser(mq root) 
			throws IOException {
		// Passes itself as both handlers, so the stack's callbacks land in onAction and onTerminal
		// below.
		stack = new ParseStack(root, this, this);
	}

	@Override
	public void onAction() throws IOException {
		stack.c();
	}
	
	protected abstract void a()throws IOException;
	
	@Override
	public void onTerminal() throws IOException {
		mq terminal = stack.d();
		
		if (terminal == mq.c)
			b();
		if (terminal == mq.d)
			c();
		else if (terminal == mq.e)
			d();
		else if (terminal == mq.f)
			e();
		else if (terminal == mq.g)
			f();
		else if (terminal == mq.h)
			g();
		else if (terminal == mq.i)
			i();
		else if (terminal == mq.j)
			j();
		else if (terminal == mq.l)
			k();
		else if (terminal == mq.k)
			a();
		else if (terminal == mq.m)
			s();
		else if (terminal == mq.n)
			o();
		else if (terminal == mq.p)
			r();
	}	
	
}
