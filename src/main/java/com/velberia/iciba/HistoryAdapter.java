package com.velberia.iciba;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/** One row per visited page: its title above its URL. */
public class HistoryAdapter extends ArrayAdapter<HistoryBean> {
	public HistoryAdapter(Context context, ArrayList<HistoryBean> list) {
		super(context, android.R.layout.simple_list_item_2, android.R.id.text1, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		HistoryBean bean = getItem(position);
		((TextView) view.findViewById(android.R.id.text1)).setText(bean.Title);
		((TextView) view.findViewById(android.R.id.text2)).setText(bean.Url);
		return view;
	}
}
