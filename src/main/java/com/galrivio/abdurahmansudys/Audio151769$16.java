package com.galrivio.abdurahmansudys;

/**
 * Bound to one activity and item. It forwards track info and keeps the status message only for
 * codes -3 and -1.
 */
final class Audio151769$16 implements TrackInfoLoader.TrackListener 
{
    final Audio151769 audio;
    final AudioItem item;

    Audio151769$16(Audio151769 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        Audio151769.access$3300(audio, item, info);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        if(code == -3 || code == -1)
            audio.trackStatusMessage = message;
    }
}
