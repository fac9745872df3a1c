package haus.nightmare.lib3270j.listener;

/** Hears changes to the screen. */
public interface ScreenUpdateListener {
    void onScreenUpdated();

    /**
     * Called when the host asks for the audible alarm.
     */
    void onSoundAlarm();

    void onScreenSizeChanged(int rows, int cols);
}
