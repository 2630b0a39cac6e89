// Stand-in for OpenIAB's Inventory: the stand-in store owns nothing, so it holds no purchases.
package org.onepf.oms.appstore.googleUtils;

public class Inventory {
}
