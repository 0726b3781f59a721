/*
 * Supplies a Gallery-style AdapterView from a list of bitmaps. The count, item and id of each
 * position come straight from that list, and each view is a new ImageView that shows the bitmap at
 * that position.
 */
package hr.ellelix.florappc.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Gallery adapter: one ImageView per bitmap, positions index the list.
 */
public class ImageAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<Bitmap> mPictures;

	/**
	 * The list is stored as given, not copied, and getCount, getItem and getView read it on every
	 * call, so changes to it show once the view asks again.
	 */
	public ImageAdapter(Context c, ArrayList<Bitmap> pictures) {
		mContext = c;
		mPictures = pictures;
	}

	@Override
	public int getCount() {
		return mPictures.size();
	}

	@Override
	public Object getItem(int position) {
		return mPictures.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new ImageView is built on every call, and convertView is ignored.
		ImageView i = new ImageView(mContext);
		i.setImageBitmap(mPictures.get(position));
		return i;
	}
}
