/*
 * Runs one NetworkTask POST under Robolectric and checks that its executor gets the server's 200
 * answer and that the server stored the submission. HttpClientRunner changes only the class loader
 * configuration; the test waits on the main looper for the finished callback and removes the
 * stored submission afterwards.
 */
package de.priratra.network;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** A POST through NetworkTask reaches the server and its answer the executor. */
@RunWith(NetworkTaskTest.HttpClientRunner.class)
public class NetworkTaskTest {

	/**
	 * android-all holds a few of Android's own older org.apache.http classes; the host leaves that
	 * package to the class path, where HttpClient 4.5 comes first, so NetworkTask gets one version.
	 */
	public static class HttpClientRunner extends RobolectricTestRunner {
		public HttpClientRunner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			// The default configuration is kept and only this one package is excluded from
			// Robolectric's own loading.
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.doNotAcquirePackage("org.apache.http").build();
		}
	}

	@Test
	public void postReachesTheServerAndTheAnswerTheExecutor() throws Exception {
		// The anonymous executor records into these; the one-element array lets it set a flag it
		// could not reassign as a captured local.
		final StringBuilder got = new StringBuilder();
		final boolean[] finished = {false};
		// Directory under the stub.data property where the server keeps submissions for form
		// nettask.
		Path stored = Paths.get(System.getProperty("stub.data"), "demo/server/submissions/form/nettask");
		try {
			new NetworkTask(new NetworkTaskExcecutor() {
				public void doInBackground(HttpResponse response) {
					try {
						got.append(response.getStatusLine().getStatusCode()).append(' ').append(EntityUtils.toString(response.getEntity()));
					} catch (Exception e) {
						got.append(e);
					}
				}

				public void handleException(Exception e) {
					got.append(e);
				}

				public void onNetworkTaskFinished() {
					finished[0] = true;
				}
			}).execute("https://api.appservice.example:8080/api/form/nettask?api_key=demo");
			// At most 400 rounds of 50 ms, about 20 seconds; idling the main looper each round
			// lets work posted to it run until onNetworkTaskFinished sets the flag.
			for (int i = 0; i < 400 && !finished[0]; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}
			assertTrue(got.toString(), got.toString().startsWith("200 {\"title\":\"Danke\""));
			assertTrue(Files.exists(stored.resolve("1.json")));
		} finally {
			// listFiles gives null when the directory was never made, hence the empty array; files
			// go before the directory, which delete only removes once empty.
			for (File f : stored.toFile().listFiles() == null ? new File[0] : stored.toFile().listFiles()) {
				f.delete();
			}
			stored.toFile().delete();
		}
	}
}
