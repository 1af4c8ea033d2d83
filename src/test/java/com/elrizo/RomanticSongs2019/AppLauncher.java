/*
 * Startup order matters: Host.install comes before the activity is built, setup takes it through
 * create, start and resume, and Host.pump follows, so views are read only after it returns.
 */
package com.elrizo.RomanticSongs2019;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: launches Audio577076 under Robolectric as Android does, with Host doing the host's
 * part, prints what the screen shows and saves a screenshot to target/screen.png. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
	@Test
	public void start() throws Exception {
		Host.install();
		Audio577076 activity = Robolectric.buildActivity(Audio577076.class).setup().get();
		Host.pump();

		System.out.println("Title: " + activity.getSupportActionBar().getTitle());
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Prints only the rows the RecyclerView has laid out as children, not every track of the
		// playlist.
		for (int i = 0; i < list.getChildCount(); i++)
			System.out.println("Row: " + ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText());
		System.out.println("Track: " + text(activity, R.id.track_title) + "  "
				+ text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));

		View root = activity.getWindow().getDecorView();
		// The bitmap takes the laid-out window's size; under NATIVE graphics mode drawing the
		// decor view renders real pixels into it.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target folder must already exist, as FileOutputStream does not create it.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screen.png");
	}

	/**
	 * Casts to TextView, so every id passed in must name a text view.
	 */
	private static CharSequence text(Audio577076 activity, int id) {
		return ((TextView) activity.findViewById(id)).getText();
	}
}
