/*
 * Holds the name of the app's C2D_MESSAGE permission as a constant.
 */
package com.talrivel.pointless;

public final class Manifest {
		public static final class permission {
				public static final java.lang.String C2D_MESSAGE = "com.talrivel.pointless.permission.C2D_MESSAGE";
		}
}
