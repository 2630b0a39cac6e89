// Stand-in for the Flurry library's action handler (obfuscated mk): the role BaseParser takes for
// the stack; ParseStack hands it actions through ParseListener, so it declares nothing.
package com.flurry.android.monolithic.sdk.impl;

public interface mk {
}
