/*
 * Mutable X and Y scale pair, defaulting to 1 by 1. set updates it in place, isEqualTo compares
 * exactly, and toString prints, for example, "2.0x3.0".
 */
package com.coloros.anim.value;

public class ScaleXY {
	private float scaleX;
	private float scaleY;

	public ScaleXY(float sx, float sy) {
		scaleX = sx;
		scaleY = sy;
	}

	public ScaleXY() {
		this(1.0F, 1.0F);
	}

	public float getScaleX() {
		return scaleX;
	}

	public float getScaleY() {
		return scaleY;
	}

	public void set(float sx, float sy) {
		scaleX = sx;
		scaleY = sy;
	}

	public boolean isEqualTo(float sx, float sy) {
		return scaleX == sx && scaleY == sy;
	}

	@Override
	public String toString() {
		return (new StringBuilder()).append(getScaleX()).append("x").append(getScaleY()).toString();
	}
}
