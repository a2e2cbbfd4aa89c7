package com.briveto.jiankang2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The Android host's part, played over Robolectric: starts the real CoreService as the system does
 * for startService, launches the manifest's launcher activity, runs the main looper and the
 * AsyncTask threads, starts the activities the app asks for and hands results back when they finish.
 * Intents no activity of the app answers (gallery, camera, crop) wait in {@link #external} for the
 * caller to play the other app's part with {@link #answer}.
 */
public class Host {
	public final Application app = RuntimeEnvironment.getApplication();
	public final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private final List<Integer> requestCodes = new ArrayList<Integer>();
	public final List<ShadowActivity.IntentForResult> external = new ArrayList<ShadowActivity.IntentForResult>();
	private final ThreadPoolExecutor tasks = new ThreadPoolExecutor(4, 4, 1, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());
	public CoreService coreService;

	public static Host launch() {
		Host h = new Host();
		ShadowPausedAsyncTask.overrideExecutor(h.tasks);
		h.coreService = Robolectric.buildService(CoreService.class).create().get();
		shadowOf(h.app).setComponentNameAndServiceForBindService(
				new ComponentName(h.app, CoreService.class), h.coreService.onBind(null));
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(h.app.getPackageName());
		ResolveInfo ri = h.app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
		h.open(launcher.setClassName(h.app, ri.activityInfo.name), -1);
		h.settle();
		return h;
	}

	public Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T top(Class<T> cls) {
		if (!cls.isInstance(top())) {
			throw new AssertionError("on " + top().getClass().getSimpleName() + ", not " + cls.getSimpleName()
					+ "\n" + screen());
		}
		return (T) top();
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent, int requestCode) {
		Class<? extends Activity> cls;
		try {
			cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		if (!stack.isEmpty()) {
			stack.get(stack.size() - 1).pause();
		}
		stack.add(Robolectric.buildActivity(cls, intent).setup());
		requestCodes.add(requestCode);
		if (stack.size() > 1) {
			stack.get(stack.size() - 2).stop();
		}
	}

	/** One round of the host's work; true when anything moved. */
	private boolean step() {
		boolean moved = false;
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult next;
		while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
			moved = true;
			ComponentName c = next.intent.getComponent();
			if (c == null || !c.getPackageName().equals(app.getPackageName())) {
				external.add(next);
			} else {
				open(next.intent, next.requestCode);
			}
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			Activity a = stack.get(i).get();
			if (a.isFinishing()) {
				moved = true;
				boolean wasTop = i == stack.size() - 1;
				ActivityController<? extends Activity> c = stack.remove(i);
				int code = requestCodes.remove(i);
				if (wasTop) {
					c.pause();
				}
				c.stop().destroy();
				if (wasTop && !stack.isEmpty()) {
					if (code >= 0) {
						ShadowActivity sa = shadowOf(a);
						shadowOf(top()).receiveResult(a.getIntent(), sa.getResultCode(), sa.getResultIntent());
					}
					stack.get(stack.size() - 1).start().resume();
				}
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		if (!stack.isEmpty()) {
			// Activity.getCurrentFocus() reports the window's focused view (the shadow keeps a field).
			shadowOf(top()).setCurrentFocus(top().getWindow().getDecorView().findFocus());
		}
		return moved;
	}

	/** Runs the looper, the tasks and the activity changes until all is quiet for 400 ms. */
	public Host settle() {
		long quietSince = System.currentTimeMillis();
		long end = quietSince + 20000;
		while (System.currentTimeMillis() < end) {
			boolean busy = step() || tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()
					|| !shadowOf(Looper.getMainLooper()).isIdle();
			if (busy) {
				quietSince = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - quietSince > 400) {
				break;
			}
			sleep(20);
		}
		return this;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public View view(int id) {
		Dialog d = ShadowDialog.getLatestDialog();
		View v = d != null && d.isShowing() ? d.findViewById(id) : null;
		if (v == null) {
			v = top().findViewById(id);
		}
		if (v == null) {
			throw new AssertionError("no view " + id + " on " + top().getClass().getSimpleName());
		}
		return v;
	}

	public String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	public Host click(int id) {
		view(id).performClick();
		return settle();
	}

	public Host type(int id, String text) {
		((EditText) view(id)).setText(text);
		return this;
	}

	public Host clickItem(int listId, int position) {
		AdapterView<?> list = (AdapterView<?>) view(listId);
		ListAdapter adapter = (ListAdapter) list.getAdapter();
		int p = position;
		if (list instanceof android.widget.ListView) {
			p += ((android.widget.ListView) list).getHeaderViewsCount();
		}
		list.performItemClick(adapter.getView(p, null, list), p, adapter.getItemId(p));
		return settle();
	}

	/** The texts shown by the row at position of a list. */
	public String item(int listId, int position) {
		AdapterView<?> list = (AdapterView<?>) view(listId);
		return texts(((ListAdapter) list.getAdapter()).getView(position, null, list));
	}

	public Host back() {
		top().onBackPressed();
		return settle();
	}

	/** Plays the part of another app: hands back the result of the oldest intent sent out. */
	public Host answer(int resultCode, Intent data) {
		ShadowActivity.IntentForResult req = external.remove(0);
		shadowOf(top()).receiveResult(req.intent, resultCode, data);
		return settle();
	}

	public String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString().trim();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof EditText) {
			EditText e = (EditText) v;
			sb.append(e.getText().length() > 0 ? e.getText() : "[" + e.getHint() + "]").append(" | ");
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append(" | ");
		} else if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
			AdapterView<?> list = (AdapterView<?>) v;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				sb.append("\n  - ").append(texts(((ListAdapter) list.getAdapter()).getView(i, null, list)));
			}
			sb.append("\n");
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	/** What the screen shows: the activity, its texts, an open dialog and the latest toast. */
	public String screen() {
		StringBuilder sb = new StringBuilder("[" + top().getClass().getSimpleName() + "]\n");
		sb.append(texts(top().getWindow().getDecorView())).append("\n");
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			sb.append("dialog: ").append(texts(d.getWindow().getDecorView())).append("\n");
		}
		if (toast() != null) {
			sb.append("toast: ").append(toast()).append("\n");
		}
		return sb.toString();
	}
}
