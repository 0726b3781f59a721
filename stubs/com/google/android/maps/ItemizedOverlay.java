// Stand-in for the device's maps library (com.google.android.maps), for running under
// Robolectric. It draws nothing; it only keeps the state the app sets and reads.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private ArrayList<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
	}

	protected static Drawable boundCenterBottom(Drawable balloon) {
		return balloon;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** As the library does: re-reads size() and createItem(i) after the subclass changed its items. */
	protected final void populate() {
		ArrayList<Item> read = new ArrayList<Item>();
		for (int i = 0; i < size(); i++)
			read.add(createItem(i));
		items = read;
	}

	public final Item getItem(int position) {
		return items.get(position);
	}

	protected boolean onTap(int index) {
		return false;
	}

	/** A tap at p reaches onTap(index) of the first item whose point is p. */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).getPoint().equals(p))
				return onTap(i);
		return false;
	}
}
