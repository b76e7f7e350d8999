/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev658380.app648075;

import android.widget.Toast;

final class Radio183430$18 implements Runnable {
   
   final Radio183430 radio;
   
   Radio183430$18(Radio183430 radio)
   {
      this.radio = radio;
   }

   @Override
   public final void run()
   {
      radio.removeDialog(3);
      Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
