// Stand-in for the Facebook SDK's CallbackManager. This stand-in's login needs no login screen, so no
// activity result belongs to it: onActivityResult handles none (false).
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
