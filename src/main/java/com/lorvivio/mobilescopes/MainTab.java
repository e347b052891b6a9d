/*
 * Hosts the captured-files screen as two tabs in a FragmentTabHost: Images shows
 * CapturedFilesFragment and Videos shows GalleryFragment. Tab colors mark the selection. onCreate
 * paints tab 0 as selected, and onTabChanged repaints every tab grey before highlighting the
 * current one.
 */
package com.lorvivio.mobilescopes;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.widget.TabHost;

public class MainTab extends FragmentActivity implements TabHost.OnTabChangeListener
{

	private FragmentTabHost tabHost;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_tab);
		setTitle("Captured Files");


		//Initialize the TabHost
		tabHost = findViewById(android.R.id.tabhost);
		// setup must run before addTab, since the host needs the fragment manager and content
		// container to create each tab's fragment.
		tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

		//Create Tab for CapturedFilesFragment
		tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator("Images",null), CapturedFilesFragment.class,null);

		//Create Tab for GalleryFragment
		tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator("Videos",null), GalleryFragment.class, null);

		//Set TabChangeListener called when tab changed
		tabHost.setOnTabChangedListener(this);

		// The colors below are set directly so that tab 0 starts out looking selected.
		tabHost.getTabWidget().setCurrentTab(0);

		//set background colors
		tabHost.getTabWidget().getChildAt(0).setBackgroundColor(Color.parseColor("#D1DFA4"));
		tabHost.getTabWidget().getChildAt(1).setBackgroundColor(Color.parseColor("#888888"));
	}

	// TabHost.OnTabChangeListener
	@Override
	public void onTabChanged(String tabId) {
		// Resetting all tabs first means only the current tab keeps the highlight, whichever tab
		// had it before.
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); ++i)
		{
			tabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#888888"));
		}

		tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackgroundColor(Color.parseColor("#D1DFA4"));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

}
