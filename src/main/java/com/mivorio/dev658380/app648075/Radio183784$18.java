/*
 * Ends a failed track-info fetch: the fetch's dialog (3) is removed and a toast reports that the
 * track info could not be got.
 */
package com.mivorio.dev658380.app648075;

import android.widget.Toast;

final class Radio183784$18
    implements Runnable
{

    final Radio183784 this$0;

    Radio183784$18(Radio183784 radio183784)
    {
        this$0 = radio183784;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Shown after dialog 3 is removed; 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
