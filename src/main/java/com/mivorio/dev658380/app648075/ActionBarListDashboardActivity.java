/*
 * Abstract dashboard activity base that adds list item-click callbacks to DashboardActivity.
 */
package com.mivorio.dev658380.app648075;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity
	implements AdapterView.OnItemClickListener
{
}
