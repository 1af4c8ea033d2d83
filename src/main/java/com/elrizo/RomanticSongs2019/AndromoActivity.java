/*
 * Sets up each screen. onCreate has the subclass set its content view, then makes R.id.toolbar the
 * action bar when the layout has that toolbar and the subclass enables it, showing Up if the
 * parent is reachable. onPostCreate passes the theme's primary colour to onToolbarSwatchReady.
 * Home opens the parent class that ParentNavHelper.parentOf returns and closes this screen.
 */
package com.elrizo.RomanticSongs2019;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the content view, the toolbar as action bar with Up to the parent
 * screen, and the toolbar's colours handed to the subclass.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	protected abstract void setContentView();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before findViewById, because the toolbar is looked up in the view the
		// subclass sets here.
		setContentView();

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

		// Without a toolbar there is no support action bar, so setToolbarTitle then does nothing.
		if ((toolbar != null) && isToolbarEnabled()) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// After the subclass's onCreate, so the views it inflates get the colours.
		onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String parent = ParentNavHelper.parentOf(this);

		// Home is taken here only when a parent class name is known; otherwise the superclass
		// handles it.
		if ((item.getItemId() == android.R.id.home) && (parent != null)) {
			// CLEAR_TOP clears the screens above a parent instance already in the task; finish
			// then drops this screen.
			startActivity(new Intent().setClassName(this, parent)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	protected void setToolbarTitle(int resId) {
		if (getSupportActionBar() != null)
			getSupportActionBar().setTitle(resId);
	}

	public void onDelayedAdLoad() {}

	/**
	 * onPostCreate passes -1 as toolbarTextColor; the base ignores both colours.
	 */
	protected void onToolbarSwatchReady(int themeColor, int toolbarTextColor) {}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) {
		return true;
	}

	protected abstract String getActivityTitleForAnalytics();
	protected abstract String getActivityTypeForAnalytics();
	protected abstract boolean getHandleCustomWindowColor();
	public abstract String[] getParentClassNamesArray();
	protected abstract boolean isDetailActivity();
	protected abstract boolean isParentReachable();
	protected abstract boolean isToolbarEnabled();
}
