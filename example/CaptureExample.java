/*
 * Registers a back camera, puts a MorphoSurfaceView in an activity, and then, in this order,
 * creates its two surfaces, sets overlay parameters and the app callback, feeds two frames and one
 * camera-reported face, turns the torch on, runs the engine on the last frame and destroys the
 * view. After each step it prints the camera, the view, the engine state and the results read back
 * from the native engine. sendFrame and printResults share the camera field, which run sets from
 * the engine before the first frame. The final wait loop pumps the main looper so that the
 * background engine run can finish on the UI thread.
 */
package morpho.urt.msc.mscengine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

// Example: an app's screen with a MorphoSurfaceView, run under Robolectric, which plays the
//  device here: a back camera mounted at 90, its frames and a face, and the view's surfaces
// *****************************************************************************
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDisplaySurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureExample
{
	/**
	 * Set from the engine in run, and sendFrame needs it, so no frame can be sent before the view
	 * has been set up.
	 */
	private Camera camera;

	//**************************************************************************************
	// The device's part
	//**************************************************************************************
	// A dark 640x480 NV21 frame with a bright diagonal band of 60 pixels from x, y
	private void sendFrame(int left, int top)
	{
		// NV21 is a full-size luma plane of 640*480 = 307200 bytes followed by interleaved chroma
		// half that size, 460800 bytes in all; only luma bytes are written here and the rest stay
		// 0.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		for (int i = 0; i < 60; i++)
		{
			// Row top+i gets 20 pixels from column left+i, so each row shifts one pixel right;
			// sendFrame(450, 300) reaches row 359 and column 528, index 230288, still inside the
			// luma plane.
			for (int x = left + i; x < left + i + 20; x++)
			{
				frame[(top + i) * 640 + x] = (byte) 200;
			}
		}
		// Robolectric's camera shadow hands the frame straight to the preview callback the camera
		// holds, so the results are ready when this returns.
		shadowOf(camera).invokePreviewCallback(frame);
	}

	private static void printResults(String what)
	{
		NativeEngine engine = MSCEngine.getInstance();
		System.out.println(what + ": EYE " + engine.GetStringParameter("EYE") + " at " + engine.GetDoubleParameter("EYE_X") + "," + engine.GetDoubleParameter("EYE_Y")
			+ ", FACE_CROP " + engine.GetDoubleParameter("FACE_CROP_X") + "," + engine.GetDoubleParameter("FACE_CROP_Y") + " " + engine.GetDoubleParameter("FACE_CROP_WIDTH") + "x" + engine.GetDoubleParameter("FACE_CROP_HEIGHT")
			+ ", FP_ORIENTATION " + engine.GetInt32Parameter("FP_ORIENTATION")
			+ ", FACE_ROI " + engine.GetDoubleParameter("FACE_ROI_X") + "," + engine.GetDoubleParameter("FACE_ROI_Y") + " " + engine.GetDoubleParameter("FACE_ROI_WIDTH") + "x" + engine.GetDoubleParameter("FACE_ROI_HEIGHT"));
	}

	@Test
	public void run() throws InterruptedException
	{
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = 90;
		// Id 0 matches MSCEngine's default cameraId, so Camera.getCameraInfo in openCamera sees a
		// back camera mounted at 90.
		ShadowCamera.addCameraInfo(0, info);

		//**************************************************************************************
		// The app's screen holds the view
		//**************************************************************************************
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MorphoSurfaceView view = new MorphoSurfaceView(activity);
		activity.setContentView(view);
		// Runs the main-thread work queued by setup and setContentView before the engine and its
		// camera are read.
		ShadowLooper.idleMainLooper();
		camera = MSCEngine.getEngine().getCamera();
		Camera.Parameters parameters = camera.getParameters();
		// Advertising a torch mode lets setFlash change the flash mode; without it setFlash
		// returns false and leaves the mode alone.
		shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
		camera.setParameters(parameters);
		// The device creates both surfaces
		ViewTestBase.createSurface(view.cameraPreview);
		ViewTestBase.createSurface(view.overlayView);
		System.out.println("camera open: " + (camera != null) + ", preview " + parameters.getPreviewSize().width + "x" + parameters.getPreviewSize().height);
		System.out.println("view " + view.getWidth() + "x" + view.getHeight() + ", preview shown at " + view.getChildAt(0).getWidth() + "x" + view.getChildAt(0).getHeight());
		System.out.println("engine state: " + MSCEngine.getState());

		//**************************************************************************************
		// The app's settings and callback, then two frames and one face
		//**************************************************************************************
		MSCEngine.getInstance().SetDoubleParameter("OVERLAY_FACE", 1);
		MSCEngine.getInstance().SetDoubleParameter("OVERLAY_FP", 1);
		// drawFaces publishes FACE_ROI_* and runs the callback only when visionMode is exactly
		// SPEED and a callback is set, so both lines are needed.
		MSCEngine.visionMode = "SPEED";
		MSCEngine.callback = new MSCEngine.MSCCallback()
		{
			@Override
			public void Callback()
			{
				System.out.println("callback: face on screen at " + MSCEngine.getInstance().GetDoubleParameter("FACE_ROI_X") + "," + MSCEngine.getInstance().GetDoubleParameter("FACE_ROI_Y"));
			}
		};
		sendFrame(100, 100);
		printResults("frame 1");
		sendFrame(450, 300);
		printResults("frame 2");
		Camera.Face face = new Camera.Face();
		// Camera face coordinates run -1000..1000; rotated by a display orientation of 90, this
		// box becomes x -300..300, y -400..200 before it is scaled to the overlay.
		face.rect = new Rect(-400, -300, 200, 300);
		face.leftEye = new Point(-250, -100);
		face.rightEye = new Point(-250, 100);
		// The listener that configureCamera registered is read from the camera's private field and
		// called directly, as the camera would call it on a detected face.
		Camera.FaceDetectionListener listener = ReflectionHelpers.getField(camera, "mFaceListener");
		listener.onFaceDetection(new Camera.Face[] {face}, camera);
		printResults("camera face");

		//**************************************************************************************
		// The torch, then the engine run on the last frame behind the wait dialog
		//**************************************************************************************
		System.out.println("torch on: " + MSCEngine.requestFlash(true) + ", flash mode " + camera.getParameters().getFlashMode());
		MSCEngine.processLastFrame();
		// execute runs onPreExecute at once on this thread, so the wait dialog already exists
		// here.
		Dialog dialog = ShadowDialog.getLatestDialog();
		System.out.println("wait dialog showing: " + dialog.isShowing());
		// Sleeping gives the background processImage time, and idling the main looper delivers
		// onPostExecute, which dismisses the dialog; without the idle call the loop would not end.
		while (dialog.isShowing())
		{
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		printResults("engine run");
		System.out.println("wait dialog showing: " + dialog.isShowing() + ", engine state " + MSCEngine.getState() + ", flash mode " + camera.getParameters().getFlashMode());

		view.onDestroy();
		// releaseCamera sets the engine's camera field to null, and this line reports that.
		System.out.println("camera released: " + (MSCEngine.getEngine().getCamera() == null));
	}
}
