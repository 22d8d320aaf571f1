/*
 * Keeps one engine and one native engine for the process, both built by initialize, and holds the
 * open camera with its facing, mounting angle, preview size and display orientation in fields that
 * the views read directly. configureCamera, startPreview and setFlash do nothing until openCamera
 * has set camera; configureCamera then marks previewState STARTED so the preview surface starts
 * the preview when it appears. Each preview frame goes through previewCallback to processImage and
 * the view's drawing methods, and each camera-reported face goes through faceDetectionListener to
 * the overlay. state, previewState, visionMode and callback are static and shared with the views
 * and the app.
 */
package morpho.urt.msc.mscengine;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

// Engine class: owns the camera and hands each preview frame to the biometric engine
// *****************************************************************************
public class MSCEngine
{
	//**************************************************************************************
	// States and callback for the application
	//**************************************************************************************
	public enum State { IS_STOP, IS_START }

	public enum StatePreview { STOPPED, STARTED }

	public interface MSCCallback
	{
		void Callback();
	}

	/**
	 * Runs when the camera reports a face, only while visionMode is "SPEED"; FACE_ROI_* holds the
	 * face on the overlay by then.
	 */
	public static MSCCallback callback = null;
	/**
	 * Compared exactly against SPEED in drawFaces; the empty default leaves the callback off.
	 */
	public static String visionMode = "";

	// STARTED once configureCamera has readied a camera, so surfaceCreated starts the preview
	static StatePreview previewState = StatePreview.STOPPED;
	// IS_START while the preview runs
	private static State state = State.IS_STOP;

	/**
	 * Null until initialize runs, so getEngine and getInstance return null before that.
	 */
	private static MSCEngine engine = null;
	private static NativeEngine nativeEngine = null;

	//**************************************************************************************
	// Camera of the engine
	//**************************************************************************************
	private Context context;
	/**
	 * Null until openCamera succeeds, and null again after MorphoCameraPreview.releaseCamera.
	 */
	Camera camera = null;
	int cameraId = 0;
	boolean frontFacing = false;
	int cameraOrientation = 0;
	int displayOrientation = 0;
	/**
	 * Taken from the camera's current preview size in configureCamera and used to size frames and
	 * to map overlay coordinates; both stay 0 before that.
	 */
	int previewWidth = 0;
	int previewHeight = 0;

	/**
	 * Each preview frame is kept in MorphoSurfaceView's static image fields for AsyncWait, handed
	 * to the native engine, and its results are drawn on the last created view.
	 */
	Camera.PreviewCallback previewCallback = new Camera.PreviewCallback()
	{
		@Override
		public void onPreviewFrame(byte[] data, Camera camera)
		{
			// Storing the frame first lets processLastFrame run the engine on it again later.
			MorphoSurfaceView.imageBuffer = data;
			MorphoSurfaceView.imageWidth = previewWidth;
			MorphoSurfaceView.imageHeight = previewHeight;
			MorphoSurfaceView.imageFormat = ImageFormat.NV21;
			// The false flag marks a live frame; the drawing below runs after it on the same
			// thread.
			getInstance().processImage(data, ImageFormat.NV21, previewWidth, previewHeight, false);

			MorphoSurfaceView view = MorphoSurfaceView.getInstance();
			view.drawFaceCrop();
			view.drawFacePoints();
			view.overlayView.drawFacePointsOverlay();
			view.drawEyeLabel();
		}
	};

	// Each face that the camera reports goes to the overlay of the last created view
	Camera.FaceDetectionListener faceDetectionListener = new Camera.FaceDetectionListener()
	{
		@Override
		public void onFaceDetection(Camera.Face[] faces, Camera camera)
		{
			for (Camera.Face face : faces)
			{
				// drawFaces clears the overlay before drawing when OVERLAY_FACE is 1, so with
				// several faces only the last box stays on screen.
				MorphoSurfaceView.getInstance().overlayView.drawFaces(camera, cameraId, face);
			}
		}
	};

	//**************************************************************************************
	// Engine instances
	//**************************************************************************************
	/**
	 * The first call builds the engine and the native engine; later calls keep them and only
	 * replace the context, which gives the display rotation.
	 */
	static void initialize(Context context)
	{
		if (engine == null)
		{
			engine = new MSCEngine();
			nativeEngine = new NativeEngine();
		}
		engine.context = context;
	}

	static MSCEngine getEngine()
	{
		return engine;
	}

	public static NativeEngine getInstance()
	{
		return nativeEngine;
	}

	public static State getState()
	{
		return state;
	}

	//**************************************************************************************
	// Application requests
	//**************************************************************************************
	// The request is remembered, so the torch comes back on after an engine run
	public static boolean requestFlash(boolean on)
	{
		return MorphoSurfaceView.getInstance().applyFlash(on);
	}

	// Runs the engine on the last preview frame behind a wait dialog
	public static void processLastFrame()
	{
		// A new task on each call, because an AsyncTask can execute only once.
		AsyncWait task = new AsyncWait();
		task.surfaceView = MorphoSurfaceView.getInstance();
		task.execute();
	}

	//**************************************************************************************
	// Camera setup
	//**************************************************************************************
	/**
	 * Leaves camera null when camera cameraId doesn't exist or can't be opened.
	 */
	void openCamera()
	{
		try
		{
			Camera.CameraInfo info = new Camera.CameraInfo();
			// getCameraInfo and open throw RuntimeException for a missing or busy camera; camera
			// then becomes null while frontFacing and cameraOrientation keep their earlier values.
			Camera.getCameraInfo(cameraId, info);
			camera = Camera.open(cameraId);
			frontFacing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
			cameraOrientation = info.orientation;
		}
		catch (RuntimeException e)
		{
			camera = null;
		}
	}

	void configureCamera()
	{
		if (camera != null)
		{
			// The camera's own default preview size is kept rather than chosen, and NV21 is
			// requested because previewCallback and AsyncWait both tag frames as NV21.
			Camera.Parameters parameters = camera.getParameters();
			Camera.Size size = parameters.getPreviewSize();
			previewWidth = size.width;
			previewHeight = size.height;
			parameters.setPreviewFormat(ImageFormat.NV21);
			camera.setParameters(parameters);
			camera.setFaceDetectionListener(faceDetectionListener);
			// displayOrientation is ready before previewState changes, so any surface that starts
			// the preview afterwards uses it.
			updateOrientation();
			previewState = StatePreview.STARTED;
		}
	}

	/**
	 * The angle for Camera.setDisplayOrientation: a back camera turns against the display, a
	 * front camera with it, then mirrored.
	 */
	int computeDisplayOrientation()
	{
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// Surface.ROTATION_0 to ROTATION_270 are 0 to 3
		int degrees = windowManager.getDefaultDisplay().getRotation() * 90;
		// For example, a front camera at 270 with the display at 90 gives (270+90)%360 = 0 and
		// then 0; a back camera at 90 gives 90 at rotation 0 and (90-270+360)%360 = 180 at
		// rotation 270.
		if (frontFacing)
		{
			return (360 - (cameraOrientation + degrees) % 360) % 360;
		}
		return (cameraOrientation - degrees + 360) % 360;
	}

	void updateOrientation()
	{
		displayOrientation = computeDisplayOrientation();
		if (camera != null)
		{
			camera.setDisplayOrientation(displayOrientation);
		}
	}

	void updateCameraParameters()
	{
		if (camera != null)
		{
			Camera.Parameters parameters = camera.getParameters();
			// Writes back the stored preview size, so a relayout keeps the size configureCamera
			// read.
			parameters.setPreviewSize(previewWidth, previewHeight);
			parameters.setPreviewFormat(ImageFormat.NV21);
			camera.setParameters(parameters);
		}
	}

	Camera getCamera()
	{
		return camera;
	}

	int getCameraId()
	{
		return cameraId;
	}

	/**
	 * Reads the camera info again for the given id instead of using frontFacing.
	 */
	boolean isFrontCamera(int id)
	{
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(id, info);
		return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
	}

	//**************************************************************************************
	// Preview
	//**************************************************************************************
	void startPreview(SurfaceHolder holder)
	{
		if (camera != null)
		{
			try
			{
				// An IOException here is ignored, and the callback, the preview and the state
				// change still go ahead.
				camera.setPreviewDisplay(holder);
			}
			catch (IOException e)
			{
			}
			// Set on each start, as the preview surface going clears it
			camera.setPreviewCallback(previewCallback);
			camera.startPreview();
			// A maximum of 0 detected faces means the camera can't detect faces, and
			// startFaceDetection would fail there.
			if (camera.getParameters().getMaxNumDetectedFaces() > 0)
			{
				camera.startFaceDetection();
			}
			state = State.IS_START;
		}
	}

	void stopPreview()
	{
		if (camera != null)
		{
			camera.stopPreview();
		}
		// state becomes IS_STOP even when there is no camera.
		state = State.IS_STOP;
	}

	//**************************************************************************************
	// Flash, focus and metering
	//**************************************************************************************
	// False, with nothing changed, without a camera or a torch mode
	boolean setFlash(boolean on)
	{
		if (camera == null)
		{
			return false;
		}
		Camera.Parameters parameters = camera.getParameters();
		List<String> modes = parameters.getSupportedFlashModes();
		if (modes == null || !modes.contains(Camera.Parameters.FLASH_MODE_TORCH))
		{
			return false;
		}
		// false selects the off mode, which also ends the torch.
		parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
		camera.setParameters(parameters);
		return true;
	}

	// rect is in the camera's -1000..1000 coordinates
	void setFocusArea(Rect rect)
	{
		Camera.Parameters parameters = camera.getParameters();
		if (parameters.getMaxNumFocusAreas() > 0)
		{
			// One area at the top weight of 1000 replaces any earlier focus areas; a camera that
			// supports none is left unchanged.
			parameters.setFocusAreas(Collections.singletonList(new Camera.Area(rect, 1000)));
			camera.setParameters(parameters);
		}
	}

	void setMeteringArea(Rect rect)
	{
		Camera.Parameters parameters = camera.getParameters();
		if (parameters.getMaxNumMeteringAreas() > 0)
		{
			parameters.setMeteringAreas(Collections.singletonList(new Camera.Area(rect, 1000)));
			camera.setParameters(parameters);
		}
	}
}
