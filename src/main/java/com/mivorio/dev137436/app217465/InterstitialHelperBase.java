/*
 * Base for interstitial helpers. Subclasses report state, availability and loading, while show,
 * onFinished and onClosed decide when the caller's pending action runs and notify AdManager. A
 * single static receiver, registered through registerReceiver, listens for playback state
 * broadcasts. When waitingForItem is set, it stores the item playing at the next pause in lastItem
 * and clears the flag.
 */
package com.mivorio.dev137436.app217465;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase
{
    boolean enabled = true;

    /**
     * Static so the whole process has one receiver; registerReceiver does nothing while it is set.
     */
    private static AudioServiceReceiver audioReceiver;
    static Context context;

    private Runnable pendingAction;
    static boolean started;
    static boolean waitingForItem;
    static AudioItem lastItem;

    static void registerReceiver(final Context context)
    {
        if (audioReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app217465.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioReceiver, filter);
        }
    }

    static void unregisterReceiver(final Context context)
    {
        if (audioReceiver != null)
        {
            try
            {
                context.unregisterReceiver(audioReceiver);
            }
            catch (final IllegalArgumentException e)
            {
                // Android throws this when the receiver is not registered with that context; it is
                // logged, and the field is cleared anyway so a later register starts fresh.
                e.printStackTrace();
            }
            audioReceiver = null;
        }
    }

    /**
     * Clearing after running means the action runs at most once per show, whichever callback
     * reaches it first.
     */
    private void runPendingAction()
    {
        if (this.pendingAction != null)
        {
            this.pendingAction.run();
            this.pendingAction = null;
        }
    }

    protected abstract boolean isAvailable(Activity activity);

    protected abstract int getState();

    public final boolean show(final Activity activity, final Runnable pendingAction)
    {
        // Overwrites any earlier action that has not run yet.
        this.pendingAction = pendingAction;
        if (this.getState() == InterstitialState.UNAVAILABLE)
        {
            this.runPendingAction();
            AdManager.onInterstitialDone();
            return false;
        }

        final boolean canShow = this.canShowIn(activity);

        // In the ITEM_LIMIT state the action runs and AdManager is notified at once, yet canShow
        // is still returned and may be true.
        if (!canShow || this.getState() == InterstitialState.ITEM_LIMIT)
        {
            this.runPendingAction();
            AdManager.onInterstitialDone();
        }

        return canShow;
    }

    protected abstract boolean isLoaded();

    protected abstract boolean canShowIn(Activity activity);

    protected abstract void load();

    protected void onHidden() {}

    protected final void onFinished()
    {
        // onFinished runs the action in the SHOWN or CLOSED state, while onClosed needs CLOSED.
        // Both notify AdManager in every case.
        if (this.getState() == InterstitialState.SHOWN || this.getState() == InterstitialState.CLOSED)
        {
            this.runPendingAction();
        }
        AdManager.onInterstitialDone();
    }

    protected final void onClosed()
    {
        if (this.getState() == InterstitialState.CLOSED)
        {
            this.runPendingAction();
        }
        AdManager.onInterstitialDone();
    }

    public static class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            if (intent != null && "com.mivorio.dev137436.app217465.broadcast.STATE_CHANGED".equals(intent.getAction()))
            {
                final String stateString = intent.getStringExtra("com.mivorio.dev137436.app217465.extra.STATE");
                // valueOf needs the extra to be the exact name of a PlaybackState constant.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    case Paused:
                        // Remember the current item once, on the first pause after being armed
                        if (waitingForItem)
                        {
                            lastItem = intent.getParcelableExtra("com.mivorio.dev137436.app217465.extra.CURRENT_ITEM");
                            waitingForItem = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
