// Stand-in for `SurvivalHorror.sh`, the base class of nu.ixvolin.mylibrary.adopen.MyApplication. Its origin is
// unknown outside the code (a packer's or base app's Application class, guessed); the app only uses it as an
// android.app.Application with an (int) constructor, so this plain Application takes the int and ignores it.
package SurvivalHorror;

import android.app.Application;

public class sh extends Application {
    public sh(int i) {
        super();
    }
}
