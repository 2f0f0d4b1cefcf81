package com.galrivio.abdurahmansudys;

final class Audio151769$17 implements TrackDetailsListener {

    final Audio151769 audio;
    final AudioItem item;

    Audio151769$17(Audio151769 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onTrackDetails(TrackDetails details)
    {
        // Dialog 3 is dismissed before the fields are filled and dialog 2 is shown.
        audio.removeDialog(3);
        Audio151769.access$5300(audio);
        audio.trackTitle = item.title;
        // Null details blank out artist, album and genre, so values from a previous track never
        // show.
        if(details != null)
        {
            audio.trackArtist = details.artist;
            audio.trackAlbum = details.album;
            audio.trackGenre = details.genre;
        } else
        {
            audio.trackGenre = "";
            audio.trackAlbum = "";
            audio.trackArtist = "";
        }
        audio.trackComment = "";
        audio.trackLocation = item.url;
        Audio151769.access$5100(audio);
        // The flag is set before showDialog(2) so the dialog is built in the track-info state.
        audio.showingTrackInfo = true;
        Audio151769.access$5500(audio);
        audio.showDialog(2);
    }
}
