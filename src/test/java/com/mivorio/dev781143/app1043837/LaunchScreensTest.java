/*
 * Launch checks for the three launcher screens, each run through launch with the stub host
 * listening on port 8000 for as long as the screen runs. NATIVE graphics mode and the fixed size
 * and density qualifiers make the decor view draw real pixels at a known size, so the saved PNG
 * shows the screen as it was laid out.
 */
package com.mivorio.dev781143.app1043837;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command of the README: launches each launcher screen with the real services and the
 * remote host served on localhost:8000, checks its title, controls and list, and writes a
 * screenshot to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class LaunchScreensTest
{
	@Test
	public void audio602605() throws Exception
	{
		launch(Audio602605.class, R.string.Audio602605_activity_title);
	}

	@Test
	public void audio604458() throws Exception
	{
		launch(Audio604458.class, R.string.Audio604458_activity_title);
	}

	@Test
	public void audio604461() throws Exception
	{
		launch(Audio604461.class, R.string.Audio604461_activity_title);
	}

	/**
	 * The server opens before the harness and the activity, so anything the screen fetches during
	 * setup or drain finds the host; it closes only after the screenshot is written.
	 */
	private void launch(Class<? extends Activity> type, int titleId) throws Exception
	{
		try (LocalHttpServer server = new LocalHttpServer(8000))
		{
			AppHarness harness = new AppHarness();
			Activity activity = Robolectric.buildActivity(type).setup().get();
			// Lets the harness finish the work that setup started before the list's item count is
			// read.
			harness.drain();

			Toolbar toolbar = (Toolbar)activity.findViewById(R.id.toolbar);
			assertEquals(activity.getString(titleId), toolbar.getTitle());
			assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
			RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
			assertEquals(4, list.getAdapter().getItemCount());

			View root = activity.getWindow().getDecorView();
			// A fresh layout pass, run by idle, makes the RecyclerView create row views; a child
			// count of zero would mean no row was bound.
			root.requestLayout();
			harness.idle();
			assertTrue(list.getChildCount() > 0);
			// The decor view's size comes from the qualifiers; Bitmap.createBitmap rejects a zero
			// width or height.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File file = new File("target/screens/" + type.getSimpleName() + ".png");
			// Creates target/screens relative to the working directory on first use.
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file))
			{
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
	}
}
