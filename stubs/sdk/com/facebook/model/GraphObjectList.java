// Stand-in for the Facebook SDK 3 GraphObjectList: a list of graph objects that can be read as a
// list of a narrower kind.
package com.facebook.model;

import java.util.ArrayList;

public class GraphObjectList<T> extends ArrayList<T> {
	public <U extends GraphObject> GraphObjectList<U> castToListOf(Class<U> graphObjectClass) {
		GraphObjectList<U> list = new GraphObjectList<U>();
		for (T item : this)
			list.add(graphObjectClass.cast(item));
		return list;
	}
}
