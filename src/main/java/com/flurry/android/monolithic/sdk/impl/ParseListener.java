/*
 * Callbacks a parse stack makes when it meets a terminal or an action symbol.
 */
package com.flurry.android.monolithic.sdk.impl;

import java.io.IOException;

public interface ParseListener {
	public void onAction() throws IOException;
	public void onTerminal() throws IOException;
}
