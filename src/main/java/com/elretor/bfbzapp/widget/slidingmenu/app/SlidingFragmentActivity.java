/*
 * Makes one SlidingMenu the activity's whole window content and reroutes every setContentView into
 * the menu's content holder, while setBehindContentView fills the menu holder. getSlidingMenu
 * creates the menu lazily, so these calls and onCreate's own call work whichever runs first.
 */
package com.elretor.bfbzapp.widget.slidingmenu.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.elretor.bfbzapp.widget.slidingmenu.SlidingMenu;

/**
 * FragmentActivity whose window holds a SlidingMenu: setBehindContentView fills the menu and
 * setContentView fills the content, in either order.
 */
public class SlidingFragmentActivity extends FragmentActivity {

	private SlidingMenu slidingMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Ensures the window holds the SlidingMenu even if the subclass never sets a content or
		// menu view.
		getSlidingMenu();
	}

	/** The activity's SlidingMenu; created and put in the window on first use. */
	public SlidingMenu getSlidingMenu() {
		// super.setContentView bypasses this class's override, which would otherwise try to put
		// the SlidingMenu into its own content holder.
		if (slidingMenu == null) {
			slidingMenu = new SlidingMenu(this);
			// 整个窗口只放一次 SlidingMenu，菜单和内容都放进它的容器里
			super.setContentView(slidingMenu);
		}
		return slidingMenu;
	}

	/** Inflates the layout into the SlidingMenu's content holder. */
	@Override
	public void setContentView(int layoutResID) {
		// Inflating against the SlidingMenu without attaching lets the layout root keep its
		// layout_ attributes as FrameLayout params before it moves into the holder.
		setContentView(getLayoutInflater().inflate(layoutResID, getSlidingMenu(), false));
	}

	/** Puts the view into the SlidingMenu's content holder. */
	@Override
	public void setContentView(View view) {
		getSlidingMenu().setContent(view);
	}

	/** Puts the view, with these layout params, into the SlidingMenu's content holder. */
	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		// The params travel on the view itself, so the holder's addView applies them.
		view.setLayoutParams(params);
		getSlidingMenu().setContent(view);
	}

	/** Inflates the layout into the SlidingMenu's menu holder. */
	public void setBehindContentView(int layoutResID) {
		setBehindContentView(getLayoutInflater().inflate(layoutResID, getSlidingMenu(), false));
	}

	/** Puts the view into the SlidingMenu's menu holder. */
	public void setBehindContentView(View view) {
		getSlidingMenu().setMenu(view);
	}
}
