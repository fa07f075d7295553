// Stand-in for the IndicatorSeekBar library's com.warkiz.widget.SeekParams: what OnSeekChangeListener.onSeeking
// reports, the seek bar, its progress and whether the user moved it.
package com.warkiz.widget;

public class SeekParams {
    public final IndicatorSeekBar seekBar;
    public final int progress;
    public final boolean fromUser;

    SeekParams(IndicatorSeekBar seekBar, int progress, boolean fromUser) {
        this.seekBar = seekBar;
        this.progress = progress;
        this.fromUser = fromUser;
    }
}
