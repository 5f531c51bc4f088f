// Stand-in for ZXingScannerView (me.dm7.barcodescanner.zxing): no camera here; it keeps the result handler and the camera on/off state.
package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.zxing.Result;

public class ZXingScannerView extends FrameLayout {

    ResultHandler resultHandler;
    boolean cameraStarted;

    public ZXingScannerView(Context context) {
        super(context);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void startCamera() {
        cameraStarted = true;
    }

    public void stopCamera() {
        cameraStarted = false;
    }

    /** What the camera's decoder does with a code it read: hands it to the handler while the camera runs. */
    public void decode(Result result) {
        // This stub keeps the handler and passes on every decode while the camera is on.
        // ZXingScannerView instead drops the handler after one result until resumeCameraPreview is
        // called.
        if (cameraStarted && resultHandler != null) resultHandler.handleResult(result);
    }

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }
}
