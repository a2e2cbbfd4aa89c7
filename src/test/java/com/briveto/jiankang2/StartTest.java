package com.briveto.jiankang2;

import static org.junit.Assert.assertEquals;

import com.briveto.jiankang2.activity.LoginActivity;

import org.junit.Test;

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
}
