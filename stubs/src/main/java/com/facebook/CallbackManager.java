// Stand-in for the Facebook SDK's com.facebook.CallbackManager: receives the activity results of Facebook
// dialogs. The stand-in's dialogs start no activity, so no result is ever its own.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    final class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
