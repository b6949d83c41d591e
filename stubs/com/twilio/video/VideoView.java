/*
 * Stand-in for the Twilio Video Android SDK's VideoView: a plain view that video tracks render
 * into. There is no renderer here; it reports its first frame to its RendererEvents listener.
 */
package com.twilio.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import tvi.webrtc.RendererCommon;

public class VideoView extends View {
    private boolean mirror;
    private boolean firstFrameRendered;
    private RendererCommon.RendererEvents listener;

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean getMirror() {
        return mirror;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void setListener(RendererCommon.RendererEvents listener) {
        this.listener = listener;
    }

    void renderFrame() {
        if (!firstFrameRendered) {
            firstFrameRendered = true;
            if (listener != null) {
                listener.onFirstFrameRendered();
            }
        }
    }
}
