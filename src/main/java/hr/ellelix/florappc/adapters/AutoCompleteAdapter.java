package hr.ellelix.florappc.adapters;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows only the items of mData that match the typed text. fData holds the current matches and
 * stays null until the first filter run.
 */
public class AutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {
	private ArrayList<String> mData;
	private ArrayList<String> fData;

	public AutoCompleteAdapter(Context context, int textViewResourceId, ArrayList<String> data) {
		super(context,textViewResourceId);
		mData = data;
	}

	@Override
	public int getCount() {
		// Before any filtering has run, the list is empty.
		return fData != null ? fData.size() : 0;
	}
	@Override
	public String getItem(int position) {
		// A position past the current matches returns a fixed placeholder string instead of
		// throwing.
		return fData.size() > position ? fData.get(position) : "Pogreška";
	}

	@Override
	public Filter getFilter() {
		Filter myFilter = new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {  
				FilterResults filterResults = new FilterResults();
				if (constraint != null) {  
					try {
						// '*' acts as a wildcard; matching is case-insensitive and anchored at the start
						String ulaz = "^" + constraint.toString().replace("*", ".*");
						// Both the pattern and each item are upper-cased, so "ab*c" becomes
						// "^AB.*C" and matches "Abxc".
						Pattern pattern = Pattern.compile(ulaz.toUpperCase());  
						fData = new ArrayList<String>();  
						for(String item : mData){  
							String s = item.toUpperCase();
							Matcher matcher = pattern.matcher(s);
							if(matcher.find())  
								fData.add(item);  
						}  
						filterResults.values = fData;  
						filterResults.count = fData.size();  
					} catch (Exception e) {
						if (e.getMessage() != null) {
							Log.w("Exception", e.getMessage());
						}
						else {
							e.printStackTrace();
						}
					}
				}  
				return filterResults;  
			}  

			@Override  
			protected void publishResults(CharSequence contraint, FilterResults results) {  
				// An empty result invalidates the list instead of only refreshing it.
				if(results != null && results.count > 0){  
					notifyDataSetChanged();  
				}  
				else{  
					notifyDataSetInvalidated();  
				}  
			}
		};  
		return myFilter;
	} 
}
