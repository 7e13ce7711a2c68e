/*
 * Metadata callback for one owner and AudioItem: a successful load is passed to the owner's
 * showTrackInfo for that item, while errors only record text.
 */
package com.mivorio.dev137436.app217465;

final class Radio25444LoadListener implements MetadataTask.TrackCallback
{
    final Radio25444 owner;
    final AudioItem item;

    Radio25444LoadListener(Radio25444 renamed, AudioItem audioitem)
    {
        owner = renamed;
        item = audioitem;
    }

    @Override
    public final void onLoaded(StreamStats loadresult)
    {
        owner.showTrackInfo(item, loadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch (i)
        {
        // Only codes -3 and -1 keep the error string in owner.lastBadHtml; any other code is
        // ignored.
        case -3:
        case -1:
            owner.lastBadHtml = s;
            break;

        default:
            break;
        }
    }
}
