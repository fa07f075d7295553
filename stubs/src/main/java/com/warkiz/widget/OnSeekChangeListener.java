// Stand-in for the IndicatorSeekBar library's com.warkiz.widget.OnSeekChangeListener: progress changes and the
// start and end of a drag of an IndicatorSeekBar.
package com.warkiz.widget;

public interface OnSeekChangeListener {
    void onSeeking(SeekParams seekParams);

    void onStartTrackingTouch(IndicatorSeekBar seekBar);

    void onStopTrackingTouch(IndicatorSeekBar seekBar);
}
