/*
 * A list row that shows one index letter between groups of friends. It inflates rg_index_line_view
 * into itself, and setIndexLetter writes the letter into the child TextView.
 */
package com.melvodor.reengo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melvodor.reengo.R;

/**
 * リストインデックス線クラス.
 */
public class RGIndexLineView extends FrameLayout {
	/** レイアウト */
	private FrameLayout _layout;
	
	/**
	 * コンストラクタ
	 */
	public RGIndexLineView(Context context) {
		super(context);
		__initLayout();
	}
	
	/**
	 * コンストラクタ
	 */
	public RGIndexLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		__initLayout();
	}

	/**
	 * インデックス文字をセットする
	 */
	public void setIndexLetter(String letter) {
		// The TextView is found by its tag, not its id, so the inflated layout must tag it
		// "index_letter"; RGFriendListView calls this on every bind.
		TextView indexLetterText = (TextView)_layout.findViewWithTag("index_letter");
		indexLetterText.setText(letter);
	}
	
	/**
	 * レイアウトする
	 */
	private void __initLayout(){
		this.removeAllViewsInLayout();
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_layout = (FrameLayout) inflater.inflate(
				R.layout.rg_index_line_view, (ViewGroup)this.findViewById(R.id.rg_index_line_view_root));
		this.addView(_layout);
	}
	
}
