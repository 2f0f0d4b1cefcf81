package com.galrivio.abdurahmansudys;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class Audio151769$19 implements Runnable 
{
    final Audio151769 audio;

    Audio151769$19(Audio151769 audio1)
    {
        audio = audio1;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
