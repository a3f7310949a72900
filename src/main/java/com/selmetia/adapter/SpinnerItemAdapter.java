/*
 * Shows ContactData names in a spinner, using one dropdown layout for both the closed view and the
 * list entries. getView and getDropDownView follow the same inflate-or-reuse pattern with a
 * SpinnerViewHolder tag. Only getView sets the text color to white.
 */
package com.selmetia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selmetia.R;
import com.selmetia.model.ContactData;

import java.util.ArrayList;

public class SpinnerItemAdapter extends ArrayAdapter<ContactData> {

	/**
	 * The same list is passed to the ArrayAdapter, so the base's count and this field describe the
	 * same items.
	 */
	ArrayList<ContactData> items = null;
	Context context;

	public SpinnerItemAdapter(Context context, ArrayList<ContactData> items) {
		super(context, R.layout.view_spinner_dropdown,
				R.id.idtvSpinnerText1, items);

		this.context = context;
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The new holder is discarded when a recycled view supplies its own tag.
		SpinnerViewHolder holder = new SpinnerViewHolder();
		
		if (convertView == null) {
	        LayoutInflater inflater = LayoutInflater.from(context);
	        convertView = inflater.inflate(R.layout.view_spinner_dropdown, null);
			holder.label = (TextView) convertView.findViewById(R.id.idtvSpinnerText1);
			convertView.setTag(holder);
		} else {
			holder = (SpinnerViewHolder) convertView.getTag();
		}
		
		holder.label.setText(items.get(position).name);
		// Only the closed spinner view is forced to white; dropdown entries keep the layout's
		// color.
		holder.label.setTextColor(context.getResources().getColor(R.color.hf_white));
		
		return convertView;
	}

	@Override
	public View getDropDownView(final int position, View convertView,
			ViewGroup parent) {
		
		// No color is set here, so entries use whatever the layout defines.
		SpinnerViewHolder holder = new SpinnerViewHolder();
		
		if (convertView == null) {
	        LayoutInflater inflater = LayoutInflater.from(context);
	        convertView = inflater.inflate(R.layout.view_spinner_dropdown, null);
			holder.label = (TextView) convertView.findViewById(R.id.idtvSpinnerText1);
			convertView.setTag(holder);
		} else {
			holder = (SpinnerViewHolder) convertView.getTag();
		}
		
		holder.label.setText(items.get(position).name);
		
		return convertView;
	}
}
