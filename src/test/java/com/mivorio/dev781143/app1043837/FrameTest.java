/*
 * Robolectric checks of the frame the audio screens share, plus two of its helpers. The screen
 * tests first construct an AppHarness, then build Audio604458 or the ChildScreen subclass, whose
 * parent list decides whether the toolbar shows Up. They then read the toolbar, its menu and the
 * list through view ids. The other tests need no harness: AspectRatioImageView is measured
 * directly against specs and a drawable of known intrinsic size, and the Glide module is found by
 * parsing the manifest and applied to a fresh GlideBuilder.
 */
package com.mivorio.dev781143.app1043837;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FrameTest
{
	/** A screen whose parent list names another screen of the app. */
	public static class ChildScreen extends Audio604458
	{
		@Override
		public String[] getParentClassNamesArray()
		{
			// Three candidates in order: a name outside the app's package, a class that is not an
			// Activity, and another screen of the app; Up must still appear, so the first two are
			// passed over rather than failing the screen.
			return new String[] { "com.example.Missing", String.class.getName(), Audio604461.class.getName() };
		}

		/**
		 * Holds the toolbar and text colours from the last onToolbarSwatchReady call; it stays
		 * null until the screen delivers them.
		 */
		int[] swatch;

		@Override
		protected void onToolbarSwatchReady(int toolbarColor, int textColor)
		{
			// Recorded before the super call, so the test sees exactly the values the screen was
			// handed.
			swatch = new int[] { toolbarColor, textColor };
			super.onToolbarSwatchReady(toolbarColor, textColor);
		}
	}

	/**
	 * True when the DISPLAY_HOME_AS_UP bit is set in the support action bar's display options;
	 * other bits are ignored. The activity must have a support action bar, since a null one fails
	 * here.
	 */
	private static boolean showsUp(Audio604458 activity)
	{
		ActionBar actionBar = activity.getSupportActionBar();
		return (actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
	}

	@Test
	public void screenShowsToolbarTitleAndUpOnlyWithReachableParent()
	{
		// Only the constructor's effect is used; the instance is not kept.
		new AppHarness();
		// activity_000_classes is empty: no parent, no Up
		Audio604458 screen = Robolectric.buildActivity(Audio604458.class).setup().get();
		Toolbar toolbar = (Toolbar)screen.findViewById(R.id.toolbar);
		assertEquals(screen.getString(R.string.Audio604458_activity_title), toolbar.getTitle().toString());
		assertFalse(showsUp(screen));

		// Only the last name loads as an Activity
		ChildScreen child = Robolectric.buildActivity(ChildScreen.class).setup().get();
		assertTrue(showsUp(child));
		// The swatch: the toolbar's colour and the dark toolbar theme's white text
		int toolbarColor = ((ColorDrawable)child.findViewById(R.id.toolbar).getBackground()).getColor();
		assertEquals(toolbarColor, child.swatch[0]);
		assertEquals(Color.WHITE, child.swatch[1]);
		// Up on a screen with a reachable parent ends in this screen finishing.
		shadowOf(child).clickMenuItem(android.R.id.home);
		assertTrue(child.isFinishing());
	}

	@Test
	public void refreshSpinnerExpandsAndCollapses()
	{
		new AppHarness();
		// A restored refresh action keeps the refresh item in the menu
		Bundle state = new Bundle();
		state.putBoolean("NeedRefreshAction", true);
		// The lifecycle is driven step by step so the same bundle reaches create,
		// restoreInstanceState and postCreate, whereas setup() would run them without saved state.
		ActivityController<Audio604458> controller = Robolectric.buildActivity(Audio604458.class);
		Audio604458 screen = controller.create(state).start().restoreInstanceState(state).postCreate(state)
				.resume().visible().get();
		// Runs whatever the screen posted to the main thread during start-up before the toolbar
		// menu is searched.
		shadowOf(Looper.getMainLooper()).idle();
		MenuItem refresh = ((Toolbar)screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		assertNotNull(refresh);

		// The spinner is shown by expanding the refresh item's action view; stopping collapses it
		// again.
		screen.startRefreshAnimation();
		assertTrue(refresh.isActionViewExpanded());
		screen.stopRefreshAnimation();
		assertFalse(refresh.isActionViewExpanded());
	}

	@Test
	public void listDropsItsAdapterOnDetach()
	{
		new AppHarness();
		Audio604458 screen = Robolectric.buildActivity(Audio604458.class).setup().get();
		RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
		// The adapter-dropping behaviour checked below belongs to this subclass, so the layout
		// must inflate it.
		assertTrue(list instanceof DetachingRecyclerView);
		assertNotNull(list.getAdapter());

		((ViewGroup)list.getParent()).removeView(list);
		assertNull(list.getAdapter());
	}

	/**
	 * Builds the view from an attribute set as inflation would. aspectScale picks which sides
	 * follow the ratio, widthRatio caps the width as a share of the ancestor named by parentId,
	 * and the ShapeDrawable's w by h intrinsic size supplies the aspect ratio.
	 */
	private static AspectRatioImageView imageView(Context context, String scale, String widthRatio, int w, int h)
	{
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectScale, scale)
				.addAttribute(R.attr.widthRatio, widthRatio)
				.addAttribute(R.attr.parentId, "@id/contentAdLayout")
				.build();
		AspectRatioImageView view = new AspectRatioImageView(context, attrs);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(w);
		drawable.setIntrinsicHeight(h);
		view.setImageDrawable(drawable);
		return view;
	}

	/**
	 * Measures with one spec per side and returns the measured width and height.
	 */
	private static int[] measure(AspectRatioImageView view, int w, int wMode, int h, int hMode)
	{
		view.measure(MeasureSpec.makeMeasureSpec(w, wMode), MeasureSpec.makeMeasureSpec(h, hMode));
		return new int[] { view.getMeasuredWidth(), view.getMeasuredHeight() };
	}

	@Test
	public void aspectRatioImageViewScalesByItsRules()
	{
		Context context = RuntimeEnvironment.getApplication();

		// Width: the height follows the drawable's ratio, the width keeps the spec
		AspectRatioImageView byWidth = imageView(context, "width", "1.0", 200, 100);
		// A 200 by 100 drawable is 2:1, so an exact 300 px width gives 300 / 2 = 150 px height;
		// the AT_MOST 1000 height is only a bound.
		assertEquals(150, measure(byWidth, 300, MeasureSpec.EXACTLY, 1000, MeasureSpec.AT_MOST)[1]);
		assertEquals(300, byWidth.getMeasuredWidth());

		// Height: the width follows
		AspectRatioImageView byHeight = imageView(context, "height", "1.0", 200, 100);
		// An exact 50 px height on the same 2:1 drawable gives 50 × 2 = 100 px width.
		assertEquals(100, measure(byHeight, 1000, MeasureSpec.AT_MOST, 50, MeasureSpec.EXACTLY)[0]);

		// Both: fitted into the spec with the smaller scale
		AspectRatioImageView both = imageView(context, "width|height", "1.0", 300, 200);
		// Fitting 300 by 200 into 150 by 150 scales by min(150/300, 150/200) = 0.5, giving 150 by
		// 100.
		int[] size = measure(both, 150, MeasureSpec.AT_MOST, 150, MeasureSpec.AT_MOST);
		assertEquals(150, size[0]);
		assertEquals(100, size[1]);

		// Parent ratio: half of a 400px wide parent found by id bounds the width
		AspectRatioImageView inParent = imageView(context, "width|height", "0.5", 200, 100);
		// The ancestor is never measured or laid out here, so its 400 px exists only in its layout
		// params. The extra FrameLayout puts it two levels up, so the id lookup has to climb past
		// the direct parent.
		FrameLayout parent = new FrameLayout(context);
		parent.setId(R.id.contentAdLayout);
		parent.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		FrameLayout inner = new FrameLayout(context);
		parent.addView(inner);
		inner.addView(inParent);
		// 0.5 × 400 = 200 px caps the width below the 1000 px spec, and the 2:1 drawable then
		// gives a 100 px height.
		size = measure(inParent, 1000, MeasureSpec.AT_MOST, 1000, MeasureSpec.AT_MOST);
		assertEquals(200, size[0]);
		assertEquals(100, size[1]);
	}

	@Test
	public void glideModuleFromManifestPrefersArgb8888() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		// ManifestParser collects the GlideModule entries declared in the app's manifest metadata;
		// exactly one must be found.
		List<GlideModule> modules = new ManifestParser(context).parse();
		assertEquals(1, modules.size());
		assertTrue(modules.get(0) instanceof GlideConfiguration);

		GlideBuilder builder = new GlideBuilder(context);
		modules.get(0).applyOptions(context, builder);
		// The chosen format is read from the builder's private decodeFormat field by reflection,
		// so the test depends on that field's name.
		Field decodeFormat = GlideBuilder.class.getDeclaredField("decodeFormat");
		decodeFormat.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(builder));
	}
}
