package com.briveto.jiankang2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README): the backend stand-in, then the launcher activity under Robolectric.
 * Prints each screen it reaches. -Dsteps="type login_user 13800000001; click login_login_btn; ..."
 * walks on: "type ID TEXT", "click ID", "item LIST_ID POSITION", "back".
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		Backend.start();
		try {
			Host host = Host.launch();
			System.out.println(host.screen());
			for (String step : System.getProperty("steps", "").split(";")) {
				String[] w = step.trim().split(" ", 3);
				if (w[0].isEmpty()) {
					continue;
				}
				int id = w.length > 1 ? host.app.getResources().getIdentifier(w[1], "id", host.app.getPackageName()) : 0;
				if (w[0].equals("type")) {
					host.type(id, w[2]);
					continue;
				} else if (w[0].equals("click")) {
					host.click(id);
				} else if (w[0].equals("item")) {
					host.clickItem(id, Integer.parseInt(w[2]));
				} else if (w[0].equals("back")) {
					host.back();
				}
				System.out.println("> " + step.trim() + "\n" + host.screen());
			}
		} finally {
			Backend.stop();
		}
	}
}
