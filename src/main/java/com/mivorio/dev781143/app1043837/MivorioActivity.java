/*
 * Gives each screen the same start-up: onCreate sets the subclass's layout, installs its toolbar
 * and shows Up when a parent is reachable; onPostCreate reports the toolbar's colours to the
 * subclass; onStart posts onDelayedAdLoad once per instance. Up finishes the screen instead of
 * starting the parent. The abstract methods are the hooks each screen fills in.
 */
package com.mivorio.dev781143.app1043837;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

// Base of the app's screens: content, toolbar with Up, and the delayed ad load
public abstract class MivorioActivity extends AppCompatActivity
{
	/**
	 * Set on the first onStart so later starts of the same screen do not post the ad load again.
	 */
	private boolean		adLoadPosted;

	/**
	 * Sets the screen's layout, which holds the Toolbar @id/toolbar.
	 */
	protected abstract void setContentView();

	protected abstract boolean isDetailActivity();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	/**
	 * Class names of the screens that Up leads back to.
	 */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * Called once the toolbar is set up, with its background colour and its theme's text colour
	 * (-1 where unknown).
	 */
	protected abstract void onToolbarSwatchReady(int toolbarColor, int textColor);

	/**
	 * Posted once after the first start.
	 */
	public void onDelayedAdLoad()
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The layout must exist before findViewById can find the toolbar below.
		setContentView();

		if (isToolbarEnabled())
		{
			Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
			if (toolbar != null)
			{
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null)
				{
					// Up appears only when the toolbar is found and a parent is reachable; a
					// layout without @id/toolbar gets no support action bar here.
					actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
				}
			}
		}
	}

	/**
	 * The swatch is reported here, after the screen's onCreate has inflated its views.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		Toolbar toolbar = isToolbarEnabled() ? (Toolbar)findViewById(R.id.toolbar) : null;
		if (toolbar != null)
		{
			Drawable background = toolbar.getBackground();
			// Only a plain colour background yields a colour; a gradient or image reports -1.
			int toolbarColor = (background instanceof ColorDrawable) ? ((ColorDrawable)background).getColor() : -1;

			int textColor = -1;
			int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			// 0 means no toolbar theme was found, and the text colour stays -1.
			if (themeId != 0)
			{
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}

			onToolbarSwatchReady(toolbarColor, textColor);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		if (!this.adLoadPosted)
		{
			this.adLoadPosted = true;
			// A Handler made here uses the main thread's looper, so onDelayedAdLoad runs after the
			// current start-up work finishes.
			new Handler().post(new Runnable()
			{
				@Override
				public void run()
				{
					onDelayedAdLoad();
				}
			});
		}
	}

	protected void setToolbarTitle(int resId)
	{
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setTitle(resId);
		}
		else
		{
			// Without a support action bar the window title is set instead.
			setTitle(resId);
		}
	}

	/**
	 * The screens call this after inflating their own items and pass false; the base adds none.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems)
	{
		// The result is whatever the platform's onCreateOptionsMenu returns for the menu.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Up goes back to the screen below, the parent.
		if (item.getItemId() == android.R.id.home)
		{
			// finish() returns to whatever screen lies below in the back stack, which need not be
			// a listed parent.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public static class ParentChecker
	{
		/**
		 * True when a class in the activity's parent list loads and is an Activity. The name tags
		 * the caller's parent set ("material" in the screens) and does not change the lookup.
		 */
		public boolean isReachable(Activity activity, String name)
		{
			// The activity must be a MivorioActivity, or the cast throws. The first listed name
			// that loads as an Activity subclass gives true; names that don't load or aren't
			// activities are skipped.
			String[] classNames = ((MivorioActivity)activity).getParentClassNamesArray();
			if (classNames == null)
			{
				return false;
			}
			for (String className : classNames)
			{
				try
				{
					if (Activity.class.isAssignableFrom(Class.forName(className)))
					{
						return true;
					}
				}
				catch (ClassNotFoundException e)
				{
					// Not in this app
				}
			}
			return false;
		}
	}
}
