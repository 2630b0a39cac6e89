// Stand-in for the Flurry library's symbol kind (obfuscated na): what a grammar symbol is.
package com.flurry.android.monolithic.sdk.impl;

public enum na {
	TERMINAL, SEQUENCE, REPEATER, IMPLICIT_ACTION, EXPLICIT_ACTION
}
