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
						// '*' acts as a wildcard and every other character stands for itself; matching
						// is case-insensitive and anchored at the start
						String ulaz = "^" + Pattern.quote(constraint.toString().toUpperCase()).replace("*", "\\E.*\\Q");
						// Both the typed text and each item are upper-cased, so "ab*c" becomes
						// "^\QAB\E.*\QC\E" and matches "Abxc".
						Pattern pattern = Pattern.compile(ulaz);  
						// The matches are built apart; publishResults hands them to fData.
						ArrayList<String> matches = new ArrayList<String>();  
						for(String item : mData){  
							String s = item.toUpperCase();
							Matcher matcher = pattern.matcher(s);
							if(matcher.find())  
								matches.add(item);  
						}  
						filterResults.values = matches;  
						filterResults.count = matches.size();  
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
				// The new matches replace fData here, on the UI thread. An empty result invalidates
				// the list instead of only refreshing it.
				fData = (ArrayList<String>) results.values;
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
