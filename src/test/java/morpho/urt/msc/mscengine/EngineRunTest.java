/*
 * Drives MSCEngine through a shown MorphoSurfaceView on the shadow back camera: the torch request,
 * and the analysis of the last preview frame run in an AsyncTask behind a ProgressDialog.
 */
package morpho.urt.msc.mscengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.hardware.Camera;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

// The engine run behind a wait dialog, and the torch
// *****************************************************************************
public class EngineRunTest extends ViewTestBase
{
	/**
	 * Writes a flash mode to the engine's camera; only with supported set are off and torch listed
	 * as its flash modes first.
	 */
	private static void setTorch(boolean supported, String mode)
	{
		Camera.Parameters parameters = parameters();
		if (supported)
		{
			shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
		}
		parameters.setFlashMode(mode);
		MSCEngine.getEngine().getCamera().setParameters(parameters);
	}

	@Test
	public void theTorchFollowsTheRequestWhenTheCameraHasOne()
	{
		show(new MorphoSurfaceView(activity));
		setTorch(false, Camera.Parameters.FLASH_MODE_OFF);
		assertFalse(MSCEngine.requestFlash(true));
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, parameters().getFlashMode());

		setTorch(true, Camera.Parameters.FLASH_MODE_OFF);
		assertTrue(MSCEngine.requestFlash(true));
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, parameters().getFlashMode());
		assertTrue(MSCEngine.requestFlash(false));
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, parameters().getFlashMode());
	}

	@Test
	public void theEngineRunsOnTheLastFrameBehindAWaitDialog()
	{
		// AsyncTask background work waits in this executor until runAll, so the dialog can be
		// checked while the analysis is pending.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		show(new MorphoSurfaceView(activity));
		setTorch(true, Camera.Parameters.FLASH_MODE_OFF);
		MSCEngine.requestFlash(true);
		camera().invokePreviewCallback(FrameAnalysisTest.frame(500, 300, 20, 20));
		NativeEngine engine = MSCEngine.getInstance();
		// Cleared after the preview callback analysed the frame, so the later 509.5 can only come
		// from processLastFrame.
		engine.SetDoubleParameter("EYE_X", 0);
		// The preview stopped for a capture, and the torch with it
		MSCEngine.getEngine().stopPreview();
		setTorch(true, Camera.Parameters.FLASH_MODE_OFF);

		MSCEngine.processLastFrame();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ProgressDialog);
		assertTrue(dialog.isShowing());
		assertEquals(0, engine.GetInt32Parameter("EYE_X"));

		// Runs the queued analysis, then the main-thread work it posted; the block's x 500..519
		// centre on 509.5, past the middle 320, hence RIGHT.
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(509.5, engine.GetDoubleParameter("EYE_X"), 0.01);
		assertEquals("RIGHT", engine.GetStringParameter("EYE"));
		assertFalse(dialog.isShowing());
		assertTrue(camera().isPreviewing());
		assertEquals(MSCEngine.State.IS_START, MSCEngine.getState());
		// The torch requested before the capture is back, though the capture turned it off.
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, parameters().getFlashMode());
	}
}
