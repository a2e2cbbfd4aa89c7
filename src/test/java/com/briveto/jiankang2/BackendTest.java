package com.briveto.jiankang2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.briveto.jiankang.net.NetInterface;
import com.briveto.jiankang2.activity.LoginActivity;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** A backend that never answers ends in the time-out toast, or in null for a call without a context (AccountJobsTest reaches the stand-in). */
public class BackendTest extends JobTest {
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
			assertNull(NetInterface.getProtocol(null)); // a call without a context times out quietly
		} finally {
			silent.close();
			if (held[0] != null) {
				held[0].close();
			}
		}
	}
}
