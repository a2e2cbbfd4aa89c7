/*
 * Shows one image full screen with pinch zoom, loaded from the URL passed in the "image" extra. A
 * progress bar stays up until the loader hands the decoded bitmap to the post-processor or reports
 * a failure. Tapping the image closes the screen.
 */
package com.briveto.jiankang2.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.briveto.jiankang.ui.CustomTitleBar;
import com.briveto.jiankang2.BaseActivity;
import com.briveto.jiankang2.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 
 *         显示原始大图的Activity
 *         
 */

public class LargeImageActivity extends BaseActivity{
	String imageUrl;
	ProgressBar pb;
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		// Read before super.onCreate; initView uses it as the URL to load.
		this.imageUrl=getIntent().getStringExtra("image");
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void initTitle(CustomTitleBar titleBar) {
	}
	
	@Override
	protected void initView(RelativeLayout mContentView) {
		setContentView(R.layout.activity_large_image);
		pb=(ProgressBar) findViewById(R.id.load_image_progressBar);
		PhotoView pv=(PhotoView) findViewById(R.id.zoom_view);
		// Lets a parent view take over the drag once the zoomed image reaches its edge.
		pv.setAllowParentInterceptOnEdge(true);
          PhotoViewAttacher mAttacher = new PhotoViewAttacher(pv);
          mAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
			
			@Override
			public void onViewTap(View view, float x, float y) {
				finish();
			}
		});
		// RGB_565 stores two bytes per pixel instead of four, which halves the memory a large
		// image needs; EXACTLY scales the decoded image to the view's size.
		app.IMAGE_LOADER.displayImage(imageUrl,pv,new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.resetViewBeforeLoading(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY)
				.postProcessor(new BitmapProcessor() {
					
					// The loader calls this off the main thread, so the view change is posted to
					// the UI thread; the bitmap is returned unchanged.
					@Override
					public Bitmap process(Bitmap bitmap) {
						// 图片加载完成后隐藏进度条
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								pb.setVisibility(View.GONE);
							}
						});
						return bitmap;
					}
				})
				.build(), new SimpleImageLoadingListener() {

					// A failed load never reaches the post-processor, so the bar is hidden here.
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						pb.setVisibility(View.GONE);
					}
				});
	}
}
