/*
 * Shows the owner's track-info dialog for one AudioItem using only that item's title and
 * description. It closes dialog 3, clears the owner's track-info task and pending item, and blanks
 * the artist, album, year and shoutcast fields before showing dialog 2.
 */
package com.mivorio.dev137436.app217465;

final class Radio25444ShowInfoTask implements Runnable
{
    final Radio25444 owner;
    final AudioItem item;

    Radio25444ShowInfoTask(Radio25444 renamed, AudioItem audioitem)
    {
        owner = renamed;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Radio25444.clearTrackInfoTask(owner);
        Radio25444.clearPendingTrackInfoItem(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio25444.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
