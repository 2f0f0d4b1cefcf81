package com.galrivio.abdurahmansudys;

/**
 * Fallback that shows dialog 2 with only the title and location; every other field is blank.
 */
final class Audio151769$18 implements Runnable 
{

    final Audio151769 audio;
    final AudioItem item;

    Audio151769$18(Audio151769 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio151769.access$5300(audio);
        Audio151769.access$5500(audio);
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackGenre = "";
        audio.trackComment = "";
        audio.trackLocation = item.url;
        Audio151769.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
