/*
 * Pull-to-refresh works by moving a header's negative top margin. The intercept step notes where a
 * press starts and claims the gesture once a downward drag past the touch slop begins at the list
 * top. onTouchEvent then tracks the drag at half speed. On release it either locks the header open
 * with a spinning icon and calls the listener, or hides the header again. The refreshing flag
 * blocks new pulls until the caller invokes refreshFinish().
 */
package com.briveto.jiankang.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.briveto.jiankang2.R;

/**
 * 聊天记录列表：上面是下拉头（refresh_head），下面是自己创建的 ListView。
 * 列表在顶部时下拉超过下拉头的高度再松手，回调 OnRefreshListener.onRefresh() 加载更早的消息，
 * 加载完由 refreshFinish() 收起下拉头。
 */
public class ChatContentListview extends LinearLayout {
	private View headView;
	private View refreshingIcon;
	private ListView listView;
	/**
	 * Natural header height, measured once in the constructor; it is both the hidden offset and
	 * the pull needed to trigger a refresh.
	 */
	private int headHeight;
	private int touchSlop;
	/**
	 * Raw screen Y of the last press, kept across both handlers because once a move is intercepted
	 * the touch handler never sees the down event.
	 */
	private float downY;
	private boolean refreshing = false;
	private OnRefreshListener refreshListener;

	public interface OnRefreshListener {
		void onRefresh();
	}

	public ChatContentListview(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		headView = LayoutInflater.from(context).inflate(R.layout.refresh_head, this, false);
		refreshingIcon = headView.findViewById(R.id.refreshing_icon);
		// Measuring with UNSPECIFIED gives the header's natural height before any layout pass, so
		// it can be hidden at once.
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headHeight = headView.getMeasuredHeight();
		addView(headView);
		// 下拉头平时用负的上边距藏在顶部之外
		setHeadMargin(-headHeight);

		listView = new ListView(context);
		listView.setDivider(null);
		addView(listView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	public ListView getListView() {
		return listView;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	/** 加载结束，收起下拉头 */
	public void refreshFinish() {
		refreshing = false;
		refreshingIcon.clearAnimation();
		refreshingIcon.setVisibility(View.INVISIBLE);
		setHeadMargin(-headHeight);
	}

	private void setHeadMargin(int margin) {
		// The cast holds because the header was inflated with this LinearLayout as parent and then
		// added to it.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headView.getLayoutParams();
		lp.topMargin = margin;
		headView.setLayoutParams(lp);
	}

	/**
	 * 第一条在最上面且完全露出时才算到顶；列表为空时也算到顶。
	 */
	private boolean isListAtTop() {
		View first = listView.getChildAt(0);
		return first == null || listView.getFirstVisiblePosition() == 0
				&& first.getTop() >= listView.getPaddingTop();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Returning true takes the rest of the gesture away from the list. So this fires only
			// when no refresh is running, the finger has moved down more than the slop, and the
			// list cannot scroll further up.
			if (!refreshing && ev.getRawY() - downY > touchSlop && isListAtTop()) {
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (refreshing) {
			return false;
		}
		// 拉动距离减半，手感更“重”
		int pull = (int) ((ev.getRawY() - downY) / 2);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getRawY();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (isListAtTop()) {
				// Dragging back up gives a negative pull, which is clamped to 0 so the header
				// never goes above its hidden position.
				setHeadMargin(-headHeight + Math.max(0, pull));
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Only a release counts: a cancel, or a release short of the header height, snaps the
			// header back.
			if (ev.getAction() == MotionEvent.ACTION_UP && pull >= headHeight && isListAtTop()) {
				refreshing = true;
				setHeadMargin(0);
				refreshingIcon.setVisibility(View.VISIBLE);
				RotateAnimation rotate = new RotateAnimation(0, 360,
						Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				rotate.setDuration(800);
				rotate.setRepeatCount(Animation.INFINITE);
				rotate.setInterpolator(new LinearInterpolator());
				refreshingIcon.startAnimation(rotate);
				if (refreshListener != null) {
					refreshListener.onRefresh();
				}
			} else {
				setHeadMargin(-headHeight);
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
