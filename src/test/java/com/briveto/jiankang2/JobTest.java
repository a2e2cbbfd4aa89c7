package com.briveto.jiankang2;

import com.briveto.jiankang.entity.MyConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each test is a fresh start of the app's process against a fresh backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
	protected Host host;

	@Before
	public void startBackend() throws Exception {
		MyConfig.isFirst = true;
		MyConfig.AutoLogin = true;
		MyConfig.RemeberMe = true;
		MyConfig.isRegUserJpush = false;
		MyConfig.isAllowSysPush = false;
		Backend.start();
	}

	@After
	public void stopBackend() {
		Backend.stop();
	}

	/** Starts the app and logs in on the login screen as a seeded doctor. */
	protected Host login(String phone) {
		host = Host.launch();
		return host.type(R.id.login_user, phone).type(R.id.login_pwd, "abc123").click(R.id.login_login_btn);
	}
}
