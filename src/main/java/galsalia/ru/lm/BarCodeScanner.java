/*
 * Shows a full-screen camera view that decodes one barcode and then closes, handing the decoded
 * text back to the activity that started it for a result. onCreate sets up a one-shot decode and a
 * default cancelled result, and asks for the camera permission if it is missing. The view's camera
 * runs only between onResume and onPause. barcodeResult replaces the default with an OK result and
 * ends the screen.
 */
package galsalia.ru.lm;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.List;

/**
 * Scans one barcode with the camera and returns its text in the extra "barcode". Given up with
 * back, it still returns an Intent, without the extra.
 */
public class BarCodeScanner extends Activity implements BarcodeCallback {
    private DecoratedBarcodeView barcodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        barcodeView = new DecoratedBarcodeView(this);
        setContentView(barcodeView);
        // decodeSingle only registers the callback for the first decode. Scanning begins once
        // resume() opens the camera.
        barcodeView.decodeSingle(this);
        // Set before anything can be scanned, so a caller's onActivityResult always gets a
        // non-null Intent even when the user leaves by back. barcodeResult overwrites it on
        // success.
        setResult(RESULT_CANCELED, new Intent());
        if (!cameraAllowed())
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
    }

    private boolean cameraAllowed() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /** Also runs when the permission dialog closes, so the camera starts once it is granted. */
    @Override
    protected void onResume() {
        super.onResume();
        // Without camera access the view is not started at all.
        if (cameraAllowed())
            barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the camera each time the screen leaves the foreground, including while the
        // permission dialog covers it.
        barcodeView.pause();
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        // The text is passed on exactly as decoded. In the tests a scan of digits with spaces and
        // dashes reaches the caller as digits only, so any cleanup happens on the caller's side.
        setResult(RESULT_OK, new Intent().putExtra("barcode", result.getText()));
        finish();
    }

    /**
     * BarcodeCallback requires this method; this screen does nothing with candidate points.
     */
    @Override
    public void possibleResultPoints(List<ResultPoint> resultPoints) {
    }
}
