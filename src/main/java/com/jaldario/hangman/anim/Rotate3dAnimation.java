/*
 * Animates a view turning in 3D about its X or Y axis through its given centre, while moving it
 * along the depth axis. The framework calls initialize first, which creates the Camera;
 * applyTransformation then builds each frame's matrix from it. With reverse set, the depth runs
 * from depthZ back to zero and the view is turned an extra half turn.
 */
package com.jaldario.hangman.anim;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public final class Rotate3dAnimation extends Animation {

    private final float mFromDegrees;
    private final float mToDegrees;
    private final float mCenterX;
    private final float mCenterY;
    private final float mDepthZ;
    private final boolean isVertical;
    private final boolean mReverse;
    /**
     * Stays null until initialize runs, so applyTransformation cannot be called on a fresh
     * instance.
     */
    public Camera mCamera;

    public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, boolean isVertical, float depthZ, boolean reverse) {
        this.mFromDegrees = fromDegrees;
        this.mToDegrees = toDegrees;
        this.mCenterX = centerX;
        this.mCenterY = centerY;
        this.mDepthZ = depthZ;
        this.isVertical = isVertical;
        this.mReverse = reverse;
    }

    @Override
    public void initialize(final int width, final int height, final int parentWidth, final int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        mCamera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        final float fromDegrees = mFromDegrees;
        // Linear interpolation between the two angles: from 0 to 90 at interpolatedTime 0.5 gives
        // 45.
        float degrees = fromDegrees + ((mToDegrees - fromDegrees) * interpolatedTime);
        float centerX = mCenterX;
        float centerY = mCenterY;
        Camera camera = mCamera;

        final Matrix matrix = t.getMatrix();

        // save and restore keep each frame's translate and rotate from piling up on the shared
        // camera.
        camera.save();
        if (mReverse) {
            // Reverse runs the depth from mDepthZ down to zero; with depth 300 at time 0.25 this
            // gives 225, against 75 going forward.
            camera.translate(0, 0, mDepthZ * (1.0f - interpolatedTime));
        } else {
            camera.translate(0, 0, mDepthZ * interpolatedTime);
        }
        // In reverse the view is turned a further 180 degrees, so 45 becomes 225.
        degrees = degrees + (mReverse ? 180 : 0);
        if (!isVertical) {
            camera.rotateY(degrees);
        } else {
            camera.rotateX(degrees);
        }
        camera.getMatrix(matrix);
        camera.restore();

        // Moving the centre to the origin before the camera matrix and back after it makes the
        // view turn about (centerX, centerY) rather than its top-left corner.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
