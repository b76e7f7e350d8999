/*
 * Abstract activity base that adds list item-click callbacks to MivorioActivity.
 */
package com.mivorio.dev658380.app648075;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends MivorioActivity
	implements AdapterView.OnItemClickListener
{
}
