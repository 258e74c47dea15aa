package com.coloros.anim;

/**
 * The frames an animation runs through, from its start frame to its end frame; keyframes turn
 * their frames into progress (0 to 1) with them.
 */
public class AnimComposition {
    private final float startFrame;
    private final float endFrame;

    public AnimComposition(float startFrame, float endFrame) {
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }

    public float getStartFrame() {
        return startFrame;
    }

    public float getDurationFrames() {
        return endFrame - startFrame;
    }
}
