/*
 * A ListView that receives its own scroll events and passes the scroll state to its adapter, which
 * has to implement KBLazyListAdapter. Subclasses pass that state to their row images while
 * binding. When scrolling comes to rest, the base class asks the adapter to rebind only the rows
 * currently on screen.
 */
package com.melvodor.reengo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListView;

/**
 * 遅延ロードする列項目を持つリストクラス.
 */
public abstract class RGLazyListView extends ListView implements AbsListView.OnScrollListener {

	/************************************************************
	 * インターフェース
	 ************************************************************/
	
	/**
	 * 遅延ロード用リストアダプタ.
	 */
	public static interface KBLazyListAdapter extends Adapter {

		/**
		 * スクロール状態を設定する
		 */
		public void setScrollState(int scrollState);

		/**
		 * セルの表示を更新する
		 */
		public void updateCells(AbsListView absListView, int first, int count);
	}

	/************************************************************
	 * コンストラクタ.
	 ************************************************************/

	/**
	 * コンストラクタ.
	 */
	public RGLazyListView(Context context) {
		super(context);
		// Every constructor registers this view as its own scroll listener, so any other listener
		// set later would replace this one.
		this.setOnScrollListener(this);
	}

	/**
	 * コンストラクタ.
	 */
	public RGLazyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOnScrollListener(this);
	}

	/**
	 * コンストラクタ.
	 */
	public RGLazyListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setOnScrollListener(this);
	}

	/************************************************************
	 * スクロールイベント.
	 ************************************************************/

	/**
	 * スクロール中のイベントハンドラ.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	/**
	 * スクロール状態が変わった時のイベントハンドラ.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 表示中のセルのみ更新する
		KBLazyListAdapter adapter = (KBLazyListAdapter)(this.getAdapter());
		adapter.setScrollState(scrollState);
	    // The adapter always stores the new state, but only SCROLL_STATE_IDLE triggers rebinding;
	    // the touch-scroll and fling states just update what later binds will see.
	    switch(scrollState) {
	    case SCROLL_STATE_IDLE:
	    	int first = view.getFirstVisiblePosition();
	        // first and count describe the children on screen; for example, if rows 20 to 27 are
	        // shown, first is 20 and count is 8.
	        int count = view.getChildCount();
	        adapter.updateCells(view, first, count);
	    }
	}

}
