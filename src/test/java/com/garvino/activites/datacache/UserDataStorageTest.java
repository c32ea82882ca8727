/*
 * Loads user 42 through the app's user data storage against a local HTTP server, then reads the
 * cached document back as a UserModel. The server answers only one path. The load reports through
 * an AsyncHandler. The test polls while draining the Robolectric main looper, so a callback posted
 * to the main thread can run.
 */
package com.garvino.activites.datacache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garvino.activites.models.UserModel;
import com.garvino.activites.service.UserDataHandle;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class UserDataStorageTest {

	@Test
	public void userDocumentIsCachedAndReadBackAsUserModel() throws Exception {
		// The server of the app's URL (http://127.0.0.1:18080/), answering user/42 only.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException {
				byte[] body = ("{\"user_id\":42,\"display_name\":\"Ann\",\"sex\":\"female\",\"sincerity\":3,"
						+ "\"details\":{\"have_followed\":true,\"follower_list\":[1,2]}}").getBytes("UTF-8");
				// Any other path gets 404 with length -1, which sends no body.
				boolean found = exchange.getRequestURI().getPath().equals("/user/42");
				exchange.getResponseHeaders().add("Content-Type", "application/json");
				exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
				OutputStream out = exchange.getResponseBody();
				if (found) {
					out.write(body);
				}
				out.close();
			}
		});
		server.start();
		try {
			final UserDataStorage storage = DataManager.sharedInstance(RuntimeEnvironment.getApplication()).getUserDataStorage();
			// A one-slot array, so the anonymous handler can set the result while the local
			// variable stays final.
			final String[] result = new String[1];
			storage.load("42", new DataStorage.AsyncHandler() {
				@Override
				public void onLoadingComplete(String id) {
					result[0] = "loaded";
				}

				@Override
				public void onFailure(String id) {
					result[0] = "failed";
				}
			});
			// Up to 500 rounds of 10 ms, about 5 s in all; idling the main looper each round lets
			// the handler's callback run.
			for (int i = 0; i < 500 && result[0] == null; i++) {
				Thread.sleep(10);
				ShadowLooper.idleMainLooper();
			}
			assertEquals("loaded", result[0]);
		} finally {
			server.stop(0);
		}
		// Read after the server stopped, so this comes from the local cache. The asserts check how
		// JSON fields map to getters: display_name gives the nickname, and the two-entry
		// follower_list gives two followers.
		UserModel user = UserDataHandle.getUser(DataManager.sharedInstance().getUserDataStorage().getCache("42"));
		assertEquals(Long.valueOf(42), user.getUserId());
		assertEquals("Ann", user.getNickName());
		assertEquals(Integer.valueOf(3), user.getSincerityNo());
		assertTrue(user.getHaveFollowed());
		assertEquals(2, user.getFollowers().size());
	}
}
