/*
 * A MediaController whose hide does nothing, so once shown it stays on screen instead of timing
 * out.
 */
package com.DorriDex.PlaymyTrack.tabFs;

import android.content.Context;
import android.widget.MediaController;

public class TrackMediaController extends MediaController {

    public TrackMediaController(Context context) {
        super(context);
    }

    @Override
    public void hide() {}

}
