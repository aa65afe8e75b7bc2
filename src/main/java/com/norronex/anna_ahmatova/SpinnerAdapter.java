package com.norronex.anna_ahmatova;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Interface languages for Config's spinner: each row shows the language's flag and name, in the
 * day or night colours of the settings screen.
 */
public class SpinnerAdapter extends ArrayAdapter<String> {

	// 0 day, any other value night; Config sets it before notifyDataSetChanged.
	public static int DayNight = 0;

	private int resource;
	private Integer[] images;

	public SpinnerAdapter(Context context, int resource, String[] names, Integer[] images) {
		super(context, resource, names);
		this.resource = resource;
		this.images = images;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, convertView, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, convertView, parent);
	}

	private View getCustomView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) row = LayoutInflater.from(getContext()).inflate(resource, parent, false);
		ImageView ivFlag = (ImageView) row.findViewById(R.id.iivSpinnerFlag);
		TextView tvLang = (TextView) row.findViewById(R.id.itvSpinnerLang);
		ivFlag.setImageResource(images[position]);
		tvLang.setText(getItem(position));
		if (DayNight == 0) {
			row.setBackgroundColor(Color.parseColor("#eeeeee"));
			tvLang.setTextColor(Color.parseColor("#605a5d"));
		} else {
			row.setBackgroundColor(Color.parseColor("#2c2c2c"));
			tvLang.setTextColor(Color.parseColor("#dcebcd"));
		}
		return row;
	}
}
