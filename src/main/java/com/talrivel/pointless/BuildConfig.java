package com.talrivel.pointless;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
