/*
 * Property that animates the image matrix of an ImageView, so matrix evaluators can drive it.
 */
package app.animation;

import android.graphics.Matrix;
import android.util.Property;
import android.widget.ImageView;

public class ImageMatrixProperty extends Property<ImageView, Matrix> {
    /**
     * The same Matrix is returned by every get call and overwritten by the next one, so a caller
     * that keeps a value must copy it.
     */
    public final Matrix matrix = new Matrix();

    public ImageMatrixProperty() {
        super(Matrix.class, "imageMatrixProperty");
    }

    public Matrix getImageMatrix(ImageView imageView) {
        // This copies the view's matrix, so changing the returned object does not affect the view
        // until set is called.
        this.matrix.set(imageView.getImageMatrix());
        return this.matrix;
    }

    public void setImageMatrix(ImageView imageView, Matrix imageMatrix) {
        imageView.setImageMatrix(imageMatrix);
    }

    @Override
    public Matrix get(ImageView imageView) {
        return getImageMatrix(imageView);
    }

    @Override
    public void set(ImageView imageView, Matrix imageMatrix) {
        setImageMatrix(imageView, imageMatrix);
    }
}
