package com.obleno.aghani;

/**
 * Runs when tag info could not be read: the dialog still opens, showing only the item's title and
 * details.
 */
final class ErrorInfoRunnable
        implements Runnable {

    ErrorInfoRunnable(Audio63144 paramAudio63144, AudioItem paramAudioItem) {
        audioActivity = paramAudio63144;
        audioItem = paramAudioItem;
    }

    @Override
    public final void run() {
        audioActivity.removeDialog(3);
        Audio63144.access$4400(audioActivity);
        // Here this is called before the fields are filled; the metadata callbacks call it after.
        Audio63144.access$5100(audioActivity);
        audioActivity.trackInfoTitle = audioItem.getTitle();
        audioActivity.trackInfoArtist = "";
        audioActivity.trackInfoAlbum = "";
        audioActivity.trackInfoYear = "";
        audioActivity.trackInfoShoutcast = "";
        audioActivity.trackInfoDetails = audioItem.getDetails();
        Audio63144.access$4800(audioActivity);
        audioActivity.showingTrackInfo = true;
        audioActivity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final AudioItem audioItem;
    final Audio63144 audioActivity;
}
