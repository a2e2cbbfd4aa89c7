/*
 * Title bar built from an inflated layout that holds three LinearLayout slots. Callers drop one
 * view into each slot, replacing what was there. They can also cover all three with a single
 * full-size view, which hides the slots until removeContentView() shows them again. Clicks on the
 * left and right slots go to whichever listener is set when the click happens.
 */
package com.briveto.jiankang.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.briveto.jiankang2.R;

/**
 * 标题栏：左、中、右三个区域，各放一个由界面提供的视图；也可以整体换成一个自定义标题视图。
 * 点击左、右区域回调 TitleClickListener。
 */
public class CustomTitleBar extends RelativeLayout {
	private LinearLayout leftArea;
	private LinearLayout centerArea;
	private LinearLayout rightArea;
	/** setContentView 放入的整体标题视图，没有时为 null */
	private View contentView;
	private TitleClickListener titleListener;

	public interface TitleClickListener {
		void onLeftClick(View v);

		void onRightClick(View v);
	}

	public CustomTitleBar(Context context) {
		super(context);
		init(context);
	}

	public CustomTitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// Inflates straight into this layout, so the slots found next are children of this bar;
		// the casts need those ids to be LinearLayouts.
		LayoutInflater.from(context).inflate(R.layout.custom_title_bar, this);
		leftArea = (LinearLayout) findViewById(R.id.left_area);
		centerArea = (LinearLayout) findViewById(R.id.center_area);
		rightArea = (LinearLayout) findViewById(R.id.right_area);
		leftArea.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The listener is read at click time, so it may be set before or after the slot
				// views.
				if (titleListener != null) {
					titleListener.onLeftClick(v);
				}
			}
		});
		rightArea.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (titleListener != null) {
					titleListener.onRightClick(v);
				}
			}
		});
	}

	public void setLeftView(View v) {
		setAreaView(leftArea, v);
	}

	public void setCenterView(View v) {
		setAreaView(centerArea, v);
	}

	public void setRightView(View v) {
		setAreaView(rightArea, v);
	}

	/** 替换区域里原有的内容 */
	private void setAreaView(LinearLayout area, View v) {
		area.removeAllViews();
		if (v != null) {
			area.addView(v);
		}
	}

	/**
	 * 返回右区域本身（没有设置右视图时也不为 null），隐藏它即隐藏右边的按钮。
	 */
	public View getRightView() {
		return rightArea;
	}

	/**
	 * 用一个铺满标题栏的视图代替左中右三个区域，三个区域在此期间隐藏。
	 */
	public void setContentView(View v) {
		// Clearing any earlier content view first keeps at most one on the bar; this briefly shows
		// the slots, which the next lines hide again.
		removeContentView();
		contentView = v;
		leftArea.setVisibility(View.GONE);
		centerArea.setVisibility(View.GONE);
		rightArea.setVisibility(View.GONE);
		addView(v, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	/** 移除 setContentView 放入的视图，重新显示三个区域 */
	public void removeContentView() {
		if (contentView != null) {
			removeView(contentView);
			contentView = null;
		}
		// The slots become visible even if no content view was set.
		leftArea.setVisibility(View.VISIBLE);
		centerArea.setVisibility(View.VISIBLE);
		rightArea.setVisibility(View.VISIBLE);
	}

	public void setOnTitleListener(TitleClickListener listener) {
		titleListener = listener;
	}
}
