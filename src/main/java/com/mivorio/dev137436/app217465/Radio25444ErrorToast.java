/*
 * Runnable that closes the owner's dialog 3 and shows a long toast saying that track information
 * could not be obtained.
 */
package com.mivorio.dev137436.app217465;

import android.widget.Toast;

final class Radio25444ErrorToast implements Runnable
{
    final Radio25444 owner;

    Radio25444ErrorToast(Radio25444 renamed)
    {
        owner = renamed;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
