/*
 * Image view that rounds the corners of each bitmap it shows and loads images by URI. It tries the
 * datastore cache first and otherwise downloads on a three-thread pool shared by all instances. A
 * download saves its bytes to the datastore, then posts the decoded bitmap to the UI thread. There
 * it is shown only if the view's last requested URI still matches. The list's scroll state decides
 * whether to download, show a placeholder or cancel queued downloads.
 */
package com.melvodor.reengo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.melvodor.reengo.R;
import com.melvodor.reengo.datastore.RGDatastoreManager;
import com.melvodor.reengo.exception.RGHttpClientException;
import com.melvodor.reengo.network.api.http.RGHttpClient;
import com.melvodor.reengo.value.RGImageValue;

import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

public class RGAsyncImageView extends ImageView {

	public RGAsyncImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public RGAsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RGAsyncImageView(Context context) {
		super(context);
	}
	
	/**
	 * Because the pool is static, at most three downloads run at once across all views.
	 */
	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);
	/**
	 * Holds the futures of submitted downloads; a touch scroll drains the queue and cancels each
	 * one.
	 */
	private static final Queue<Future<?>> TASK_QUEUE = new LinkedBlockingQueue<Future<?>>();
	
	// the URI this view shows last; a download for an earlier one is not shown
	private volatile String _shownUri;
	
	// 角を丸くする処理
	public void setImageBitmap(Bitmap bm) {
	    // This first bitmap is only a mask: an opaque rounded rectangle with corner radii of 10
	    // pixels.
	    Bitmap clipArea = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
	    // ペイントを作成
	    Canvas tmpCanvas = new Canvas(clipArea);
	    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    tmpCanvas.drawRoundRect(new RectF(0, 0, bm.getWidth(), bm.getHeight()), 10, 10, paint);				
	    
	    Bitmap newImage = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);		
	    Canvas canvas = new Canvas(newImage);
	    Paint rPaint = new Paint();
	    canvas.drawBitmap(clipArea, 0, 0, rPaint);
	    // SRC_IN keeps source pixels only where the mask has already drawn, so the photo is
	    // clipped to the rounded shape.
	    rPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

	    Rect src = new Rect(0, 0, bm.getWidth(), bm.getHeight());
	    Rect dst = new Rect(0, 0, bm.getWidth(), bm.getHeight());
	    canvas.drawBitmap(bm, src, dst, rPaint);

	    super.setImageBitmap(newImage);
	    // The incoming bitmap is recycled after it is copied, so callers must not use bm again.
	    bm.recycle();		
	}	
	
	public void setImageFromURI(final String uri) {
		boolean cacheExist = __setImageFromCache(uri);
		if (cacheExist == false) {
			RGGetImageTask task = new RGGetImageTask();
			task.setUri(uri);
			Future<?> future = EXECUTOR.submit(task);
			TASK_QUEUE.add(future);		
			task.setFuture(future);
		}
	}
	
	public void setImageFromURI(final String uri, int scrollState) {

		switch (scrollState) {
		// Cancels every queued download, then falls through to the fling case to show a cached
		// image or the placeholder.
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL :
			
			// cancel pending downloads
			for (;;) {
				Future<?> future = TASK_QUEUE.poll();
				if (future != null) {
					future.cancel(true);				
				} else {
					break;
				}
			}
		// No download starts while flinging; a cache miss shows the placeholder drawable.
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING :
			
			// use cache
			boolean cacheExist = __setImageFromCache(uri);
			if (cacheExist == false) {
				// set default image
				this.setImageResource(R.drawable.facebook_dummy_pesonal_image);
			}			
			break;
			
		// Once scrolling stops, a full load runs and downloads on a cache miss. Any other scroll
		// state does nothing.
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE :
			setImageFromURI(uri);
			break;
		}
	}

	// キャッシュから取得を試みる
	private boolean __setImageFromCache(String uri) {
		boolean bSuccess = false;
		// Recorded before the lookup, so even a miss marks this URI as the one a later download
		// may show.
		_shownUri = uri;
		RGImageValue image = RGDatastoreManager.getInstance().getImage(uri);
		// A missing entry, missing data or data that is no image counts as a cache miss.
		if (image == null || image.getImageData() == null) {
		} else {
			final Bitmap bitmap = BitmapFactory.decodeByteArray(image.getImageData(), 0, image.getImageData().length);
			if (bitmap != null) {
				this.setImageBitmap(bitmap);
				bSuccess = true;
			}
		}
		return bSuccess;
	}
	
	
	private class RGGetImageTask implements Runnable {
		private Future<?> _future = null;
		private String _uri = null;
		public void setFuture(Future<?> future) {
			_future = future;
		}
		public void setUri(String uri) {
			_uri = uri;
		}
		public void run() {
			try {
				// 通信して画像を取得
				byte[] data = RGHttpClient.getInstance().getByteArray(_uri);
				if (data != null) {

					// データストアに保存
					final byte[] __data = data;
					// Each download gets its own single-thread executor, which saves the bytes off
					// the pool thread and shuts itself down in finally after that one save.
					final ExecutorService saveExecutor = Executors.newSingleThreadExecutor();
					saveExecutor.execute(new Runnable() {
						public void run() {
							try {
								RGImageValue image = new RGImageValue(_uri, __data); 
								RGDatastoreManager.getInstance().setImage(image);
							} finally {
								if (saveExecutor != null) {
									saveExecutor.shutdown();
									saveExecutor.shutdownNow();
								}
							}
						}
					});

					// キャンセルチェック
					if (_future == null || _future.isCancelled() == true) {
						return;
					}

					// UIスレッドに設定要求
					post(new Runnable() {
						public void run() {
							// 画像を設定
							final Bitmap bitmap = BitmapFactory.decodeByteArray(__data, 0, __data.length);
							if (bitmap != null && _uri.equals(_shownUri)) {
								setImageBitmap(bitmap);
							}
						}
					});
				}
			} catch (RGHttpClientException e) {
			}
		}

	};
}
