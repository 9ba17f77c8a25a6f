/*
 * Base for interstitial ad helpers: subclasses load and show the ad, while this class runs a
 * caller's action at a chosen moment and pauses, then resumes, background audio around the ad.
 * show() stores the action, then runs it before showing, right after showing, or when the subclass
 * reports dismissal or completion. Which of these happens depends on getActionTiming(), and each
 * path also notifies AdHelper.onInterstitialFinished. For audio, pauseAudio asks AudioService to
 * pause and registers a receiver that captures the paused item from a state broadcast; resumeAudio
 * sends that item back to be played. The audio fields are static and shared by all helpers, so
 * pauseAudio must come before resumeAudio.
 */
package com.mivorio.dev27966.app206338;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    private static Context appContext;
    boolean active = true;
    static boolean resumePending = false;
    static AudioItem pendingItem;
    private static boolean serviceRunning;
    private static AudioServiceReceiver stateReceiver;

    // Pauses any playing audio while an interstitial is shown; the paused item is remembered by the receiver.
    protected static void pauseAudio(Context context) {
        // The context is kept so resumeAudio can reach the service without an argument; it is
        // cleared again if the service could not be started.
        appContext = context;
        // The receiver is registered before the pause request, so the Paused broadcast sent in
        // reply is not missed.
        registerStateReceiver(context);
        resumePending = true;
        // startService returns null when no matching service exists; in that case the setup above
        // is rolled back.
        serviceRunning = null != context.startService(new Intent("com.mivorio.dev27966.app206338.audio.action.PAUSE_IF_PLAYING", null, context, AudioService.class));
        if (!serviceRunning) {
            appContext = null;
            resumePending = false;
            unregisterStateReceiver(context);
        }
    }

    static void registerStateReceiver(Context context) {
        // This guard means repeated pause calls register only one receiver.
        if (null == stateReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app206338.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, filter);
        }
    }

    static void unregisterStateReceiver(Context context) {
        if (null != stateReceiver) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
            stateReceiver = null;
        }
    }

    protected static void resumeAudio() {
        Context context = appContext;
        // This acts only after a pauseAudio that started the service; otherwise it just clears the
        // stored context.
        if (null != context && serviceRunning) {
            unregisterStateReceiver(context);
            // pendingItem is set only if a Paused broadcast arrived while resumePending was true;
            // without it nothing was paused, so no play request is sent.
            if (null != pendingItem) {
                Intent intent = new Intent("com.mivorio.dev27966.app206338.audio.action.PLAY_IF_PAUSED", null, context, AudioService.class);
                intent.putExtra("com.mivorio.dev27966.app206338.extra.AUDIO_ITEM", pendingItem);
                context.startService(intent);
                pendingItem = null;
            } else {
                resumePending = false;
            }
        }
        appContext = null;
    }

    /**
     * The caller's action for the current show(), cleared once it has run so it runs at most once
     * per show.
     */
    private Runnable pendingAction;

    private void runPendingAction() {
        if (null != pendingAction) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected abstract int getActionTiming();

    protected abstract boolean isLoaded(Activity activity);

    protected abstract boolean isEnabled(Context context);

    /**
     * Subclasses call this when the ad closes; if the action already ran at an earlier point, it
     * is null here and nothing runs.
     */
    protected final void onAdDismissed() {
        if (getActionTiming() == ActionTiming.ON_DISMISS || getActionTiming() == ActionTiming.ON_DISMISS_OR_COMPLETE) {
            runPendingAction();
        }
        AdHelper.onInterstitialFinished();
    }

    protected void onAdStarted(final Activity activity) {

    }

    protected final void onAdCompleted() {
        if (getActionTiming() == ActionTiming.ON_DISMISS_OR_COMPLETE) {
            runPendingAction();
        }
        AdHelper.onInterstitialFinished();
    }

    protected abstract void onAdShown();

    // The pending action runs at the point chosen by getActionTiming().
    public final boolean show(Activity activity, Runnable action) {
        // The action is stored first so the timing branches below and the later dismiss or
        // complete callbacks can all reach it.
        pendingAction = action;
        if (getActionTiming() == ActionTiming.BEFORE_SHOW) {
            runPendingAction();
            AdHelper.onInterstitialFinished();
        }
        boolean shown = showInterstitial(activity);
        // If the ad fails to show, the action runs at once, whatever the timing, so the caller's
        // flow continues; with AFTER_SHOW it runs right after a successful show.
        if (!shown || getActionTiming() == ActionTiming.AFTER_SHOW) {
            runPendingAction();
            AdHelper.onInterstitialFinished();
        }
        return shown;
    }

    protected abstract boolean showInterstitial(Activity activity);

    /**
     * Registered at runtime by registerStateReceiver; it listens for AudioService state
     * broadcasts.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                final String action = intent.getAction();
                if ("com.mivorio.dev27966.app206338.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra("com.mivorio.dev27966.app206338.extra.STATE");
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Paused:
                            // Only the first Paused broadcast after pauseAudio is captured,
                            // because clearing resumePending ignores any later ones.
                            if (resumePending) {
                                pendingItem = intent.getParcelableExtra("com.mivorio.dev27966.app206338.extra.CURRENT_ITEM");
                                resumePending = false;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
