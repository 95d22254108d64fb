// Stand-in for the QQ SDK's Tencent entry class, which no registry serves: only the member this
// app calls. QQ sign-in and sharing are not rebuilt, so there is no QQ answer to hand on.
package com.tencent.tauth;

import android.content.Intent;

public class Tencent {

    /**
     * Takes a screen's activity result meant for QQ; with no QQ SDK there is nothing to deliver.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
