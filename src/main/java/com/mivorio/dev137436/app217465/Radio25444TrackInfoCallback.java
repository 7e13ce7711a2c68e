/*
 * Receives the looked-up TrackInfo for one AudioItem, closes the owner's dialog 3, fills the
 * owner's track-info fields and then shows dialog 2.
 */
package com.mivorio.dev137436.app217465;

final class Radio25444TrackInfoCallback implements TrackInfoCallback
{
    final Radio25444 owner;
    final AudioItem item;

    Radio25444TrackInfoCallback(Radio25444 renamed, AudioItem audioitem)
    {
        owner = renamed;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Radio25444.clearTrackInfoTask(owner);
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blanked, so only the
        // item's title and description are shown.
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio25444.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        // Here the pending item is cleared after the fields are filled, whereas
        // Radio25444ShowInfoTask clears it before setting them.
        Radio25444.clearPendingTrackInfoItem(owner);
        owner.showDialog(2);
    }
}
