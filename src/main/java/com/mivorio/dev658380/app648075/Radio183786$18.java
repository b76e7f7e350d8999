/*
 * A Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev658380.app648075;

import android.widget.Toast;

final class Radio183786$18 implements Runnable {
    final Radio183786 this$0;
    
    Radio183786$18(final Radio183786 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
