/*
 * Checks the two ways the launcher can start. With nothing stored, it ends on the login screen
 * with a single activity. With is_first stored as true, it shows a three-page welcome pager;
 * clicking the last page leads to login and clears is_first.
 */
package com.briveto.jiankang2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.briveto.jiankang2.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends JobTest {
	@Test
	public void launcherWithNothingStoredEndsOnLogin() {
		host = Host.launch();
		host.top(LoginActivity.class);
		assertEquals("", host.text(R.id.login_user));
		assertEquals("登录", host.text(R.id.login_login_btn));
		assertEquals(1, host.stack.size());
		host.view(R.id.login_pwd);
		host.view(R.id.login_forgot_pwd);
		host.view(R.id.login_registration);
	}

	@Test
	public void firstRunShowsTheWelcomePagesAndTheLastOneLeadsOn() {
		// commit() writes synchronously, so the value is in place before the app reads it at
		// launch.
		RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit().putBoolean("is_first", true).commit();
		host = Host.launch();
		ViewPager pager = (ViewPager) host.view(R.id.welcome_pager);
		assertEquals(View.VISIBLE, pager.getVisibility());
		assertEquals(3, pager.getAdapter().getCount());
		// Jumps straight to the last page; settle() lets the pager lay out the pages around it.
		pager.setCurrentItem(2, false);
		host.settle();
		// Child order need not follow page order, so every laid-out page is checked and only those
		// with a click listener are clicked.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i).findViewById(R.id.welcome_pager_iv);
			if (page.hasOnClickListeners()) {
				page.performClick();
			}
		}
		host.settle().top(LoginActivity.class);
		assertFalse(host.app.getSharedPreferences("config", 0).getBoolean("is_first", true));
	}
}
