/*
 * Shows a wait dialog on the UI thread, runs the native engine once on a background thread on the
 * frame held in MorphoSurfaceView's static image fields, then dismisses the dialog and restarts
 * the preview with the torch restored. Each instance runs once, and surfaceView must be set before
 * execute.
 */
package morpho.urt.msc.mscengine;

import android.app.ProgressDialog;
import android.os.AsyncTask;

// This class is used to display asynchronously an wait dialog while
//  biometric engine is running
class AsyncWait extends AsyncTask<Integer, Integer, Integer> {
    ProgressDialog progressDialog;
    MorphoSurfaceView surfaceView;

    /**
     * Runs on the background thread and reads the static image fields of MorphoSurfaceView at that
     * moment.
     */
    protected Integer runEngine(Integer... params) {
        // The last argument is true here and false for live preview frames.
        MSCEngine.getInstance().processImage(MorphoSurfaceView.imageBuffer, MorphoSurfaceView.imageFormat,
                MorphoSurfaceView.imageWidth, MorphoSurfaceView.imageHeight, true);
        return 0;
    }

    /**
     * Runs on the UI thread. The preview is restarted on the preview surface, and flash is
     * switched back on afterwards when flashRequested is set.
     */
    protected void onEngineDone(Integer integer) {
        progressDialog.dismiss();
        // Restart preview
        MSCEngine.getEngine().stopPreview();
        MSCEngine.getEngine().startPreview(surfaceView.cameraPreview.getHolder());
        if(surfaceView.flashRequested) {
            MSCEngine.getEngine().setFlash(true);
        }

        super.onPostExecute(integer);
    }

    @Override
    protected void onPreExecute() {
        // surfaceView must be assigned before execute(), because the dialog needs its context.
        this.progressDialog = ProgressDialog.show(surfaceView.getContext(), "", "");
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Integer integer) {
        onEngineDone(integer);
    }

    @Override
    protected Integer doInBackground(Integer... params) {
        return runEngine(params);
    }
}
