package de.evlalia.ostarena;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start of the app here, where Robolectric is its host: launches MainActivity (PreviewActivity
 * with -Dapp.preview=true; with -Dapp.offline=true the device has no network), then plays the
 * typed steps of -Dapp.steps (separated by newlines, see AppHost.step). After each step it prints
 * what the screen shows and writes a PNG under target/run-app/. Not a test: the normal test run leaves it out; stubs/run-app starts it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

	@Test
	public void run() throws Exception {
		File shots = new File("target/run-app");
		boolean preview = Boolean.getBoolean("app.preview");
		AppHost host = new AppHost();
		host.setOnline(!Boolean.getBoolean("app.offline"), false);
		Class<? extends android.app.Activity> start = preview ? PreviewActivity.class : MainActivity.class;
		host.start(start, new Intent(host.app, start));
		report(host, 0, "start", shots);
		String steps = System.getProperty("app.steps", "").trim();
		int n = 0;
		for (String step : steps.isEmpty() ? new String[0] : steps.split("\n")) {
			n++;
			System.out.println("> " + step);
			try {
				host.step(step, shots);
			} catch (Throwable e) {
				System.out.println("step failed: " + e);
				throw e;
			}
			report(host, n, step, shots);
		}
	}

	private void report(AppHost host, int n, String step, File shots) throws Exception {
		System.out.println(host.screen(true));
		host.shot(new File(shots, n + "-" + step.replaceAll("[^A-Za-z0-9]+", "_") + ".png"));
	}
}
