package com.briveto.jiankang2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.briveto.jiankang.net.NetInterface;
import com.briveto.jiankang2.activity.LoginActivity;
import com.briveto.jiankang2.activity.MainActivity;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The app reaches the backend stand-in over real HTTP through NetInterface. */
public class BackendTest extends JobTest {
	@Test
	public void refusalShowsServersDescAndSuccessFillsUser() {
		host = Host.launch();
		host.type(R.id.login_user, "13800000001").type(R.id.login_pwd, "wrong1").click(R.id.login_login_btn);
		host.top(LoginActivity.class);
		assertEquals("密码错误", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

		host.type(R.id.login_pwd, "abc123").click(R.id.login_login_btn);
		JKSH2Application app = (JKSH2Application) host.app;
		host.top(MainActivity.class);
		assertEquals("1001", app.user.getId());
		assertEquals("陈明", app.user.getName());
		assertEquals(2, app.user.getDoctorType());
	}

	@Test
	public void serverThatNeverAnswersEndsInTimeoutToast() throws Exception {
		ServerSocket silent = new ServerSocket(0);
		Socket[] held = new Socket[1];
		Thread t = new Thread(() -> {
			try {
				held[0] = silent.accept();
			} catch (Exception e) {
				// closed
			}
		});
		t.start();
		try {
			NetInterface.host = "http://127.0.0.1:" + silent.getLocalPort() + "/doctor/";
			host = Host.launch();
			host.type(R.id.login_user, "13800000001").type(R.id.login_pwd, "abc123").click(R.id.login_login_btn);
			host.top(LoginActivity.class);
			assertEquals("网络不给力", host.toast());
		} finally {
			silent.close();
			if (held[0] != null) {
				held[0].close();
			}
		}
	}
}
