/*
 * A view animation that rotates about the X, Y or Z axis through an android.graphics.Camera to
 * give a 3D flip. Each frame interpolates the angle between the two degree values and pushes the
 * view along the camera's Z axis. That depth falls from depth to zero, or rises from zero when
 * reverse is set. The rotation is centred on the pivot and the result is shifted by the offset.
 * initialize must run first because it creates the Camera that applyTransformation uses.
 */
package com.calvidor.adsdk;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

final class CameraFlipAnimation extends Animation {
    private final float fromDegrees;

    private final float toDegrees;

    private final float pivotX;

    private final float pivotY;

    private final float offsetX;

    private final float offsetY;

    private final float depth;

    private final RotationAxis axis;

    private Camera camera;
    private final boolean reverse;

    CameraFlipAnimation(float fromDegrees, float toDegrees, float pivotX, float pivotY, float offsetX, float offsetY, float depth, boolean reverse, RotationAxis axis) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.depth = depth;
        this.reverse = reverse;
        this.axis = axis;
    }

    @Override
    public final void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        camera = new Camera();
    }

    @Override
    protected final void applyTransformation(float interpolatedTime, Transformation t) {
        final float fromDegrees = this.fromDegrees;
        // E.g. from 0 to 90 degrees at interpolatedTime 0.5 gives 45.
        final float rotate = fromDegrees + ((toDegrees - fromDegrees) * interpolatedTime);

        final float pivotX = this.pivotX;
        final float pivotY = this.pivotY;

        final float offsetX = this.offsetX;
        final float offsetY = this.offsetY;

        final Camera camera = this.camera;

        final Matrix matrix = t.getMatrix();

        // save and restore keep each frame's translate and rotate from piling up on the shared
        // Camera.
        camera.save();

        if (reverse) {
            // In reverse the view starts flat and recedes to depth by the end.
            camera.translate(0.0f, 0.0f, depth * interpolatedTime);
        } else {
            // Otherwise the view starts at depth and comes forward to zero.
            camera.translate(0.0f, 0.0f, depth * (1.0f - interpolatedTime));
        }

        switch (axis) {
            case X:
                camera.rotateX(rotate);
                break;
            case Y:
                camera.rotateY(rotate);
                break;
            case Z:
                camera.rotateZ(rotate);
                break;
        }

        camera.getMatrix(matrix);
        camera.restore();

        // Moving the pivot to the origin first makes the rotation turn about the pivot; the post
        // step moves it back and shifts by the offset. E.g. pivot (50,20) and offset (10,0) rotate
        // about (50,20) and end 10 px left.
        matrix.preTranslate(-pivotX, -pivotY);
        matrix.postTranslate(pivotX - offsetX, pivotY - offsetY);
    }
}
