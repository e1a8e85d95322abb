/*
 * LinearLayout for a tab indicator that inflates its layout into itself and fills the icon and
 * label from the constructor arguments. Nothing changes after construction.
 */
package com.melvodor.reengo.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvodor.reengo.R;

/**
 * タブのインジケータ. An icon above the tab's label, from rg_custom_tab_indicator.
 */
public class RGCustomTabIndicator extends LinearLayout {

	public RGCustomTabIndicator(Context context, String label, int iconResId) {
		super(context);
		// The layout is inflated with this view as root and attached to it, so the findViewById
		// calls below find the icon and text inside this indicator.
		LayoutInflater.from(context).inflate(R.layout.rg_custom_tab_indicator, this);

		ImageView icon = (ImageView) findViewById(R.id.icon);
		icon.setImageResource(iconResId);

		TextView text = (TextView) findViewById(R.id.text);
		text.setText(label);
	}
}
