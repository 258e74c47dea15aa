package com.coloros.anim.animation.content;

import com.coloros.anim.animation.keyframe.BaseKeyframeAnimation;

/**
 * Trims the paths of a shape: start and end in percent of the length, offset in degrees (360 is
 * one whole length). A hidden trim leaves the paths whole.
 */
public class TrimPathContent {
    private final boolean hidden;
    private final BaseKeyframeAnimation<?, Float> start;
    private final BaseKeyframeAnimation<?, Float> end;
    private final BaseKeyframeAnimation<?, Float> offset;

    public TrimPathContent(BaseKeyframeAnimation<?, Float> start,
            BaseKeyframeAnimation<?, Float> end, BaseKeyframeAnimation<?, Float> offset,
            boolean hidden) {
        this.start = start;
        this.end = end;
        this.offset = offset;
        this.hidden = hidden;
    }

    public boolean isHidden() {
        return hidden;
    }

    public BaseKeyframeAnimation<?, Float> getStart() {
        return start;
    }

    public BaseKeyframeAnimation<?, Float> getEnd() {
        return end;
    }

    public BaseKeyframeAnimation<?, Float> getOffset() {
        return offset;
    }
}
