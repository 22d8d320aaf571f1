/*
 * Builds MorphoSurfaceView as an app would on the base's back camera mounted at 90, then checks
 * the preview's turn and layout, with no camera, after the display turns, and as the surfaces go
 * and onDestroy runs.
 */
package morpho.urt.msc.mscengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

// The view as an app builds it, the display turning, the surfaces going
// *****************************************************************************
public class MorphoSurfaceViewTest extends ViewTestBase
{
	// Both children have the preview's aspect, turned as the display shows it, and are centred
	private void assertPreviewShown(boolean portrait)
	{
		View preview = view.cameraPreview;
		assertEquals(preview.getWidth(), view.overlayView.getWidth());
		assertEquals(preview.getHeight(), view.overlayView.getHeight());
		float aspect = portrait ? 480f / 640 : 640f / 480;
		assertEquals(aspect, (float) preview.getWidth() / preview.getHeight(), 0.01);
		assertTrue(preview.getWidth() == view.getWidth() || preview.getHeight() == view.getHeight());
		// For example, in a 1080x1920 view a portrait preview fills the width at 1080x1440, and
		// its top is (1920 - 1440) / 2 = 240.
		assertEquals((view.getWidth() - preview.getWidth()) / 2, preview.getLeft());
		assertEquals((view.getHeight() - preview.getHeight()) / 2, preview.getTop());
		assertEquals(preview.getLeft(), view.overlayView.getLeft());
	}

	@Test
	public void bothConstructorsOpenTheCameraAndStartThePreview()
	{
		show(new MorphoSurfaceView(activity));
		// Mounted at 90 with the display unturned, the preview is turned by 90 and shown portrait.
		assertEquals(90, MSCEngine.getEngine().cameraOrientation);
		assertEquals(90, camera().getDisplayOrientation());
		assertPreviewShown(true);
		assertTrue(camera().isPreviewing());
		assertEquals(view.cameraPreview.getHolder(), camera().getPreviewDisplay());
		assertEquals(MSCEngine.State.IS_START, MSCEngine.getState());
		// The first view's camera is released before the second constructor opens it again.
		view.onDestroy();

		show(new MorphoSurfaceView(activity, Robolectric.buildAttributeSet().build()));
		assertPreviewShown(true);
		assertTrue(camera().isPreviewing());
	}

	@Test
	public void withoutACameraTheViewBuildsAndNothingIsResized()
	{
		// Removes the back camera added in @Before, so no camera opens.
		ShadowCamera.clearCameraInfo();
		show(new MorphoSurfaceView(activity));
		assertNull(MSCEngine.getEngine().getCamera());
		assertEquals(2, view.getChildCount());
		// WRAP_CONTENT is still there, so without a camera the children are never given the
		// preview's size.
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, view.cameraPreview.getLayoutParams().width);
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, view.overlayView.getLayoutParams().width);
	}

	@Test
	public void turningTheDisplayGivesThePreviewALandscapeShape()
	{
		SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The accelerometer is added before the view is shown; the event below reaches the
		// listeners registered on it.
		shadowOf(sensorManager).addSensor(accelerometer);
		show(new MorphoSurfaceView(activity));

		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {9.8f, 0, 0}).build());
		// Runs main-thread work the event left queued.
		shadowOf(Looper.getMainLooper()).idle();

		// The display's 90 cancels the camera's 90: (90 - 90) = 0, so the preview shows landscape.
		assertEquals(0, MSCEngine.getEngine().displayOrientation);
		assertEquals(0, camera().getDisplayOrientation());
		assertPreviewShown(false);
	}

	@Test
	public void theSurfacesGoingStopThePreviewAndDrawingAndOnDestroyReleasesTheCamera()
	{
		show(new MorphoSurfaceView(activity));
		Camera camera = MSCEngine.getEngine().getCamera();
		MSCEngine.getInstance().SetDoubleParameter("EYE_X", 100);
		view.drawEyeLabel();
		assertFalse(isBlank(view.overlayView));

		destroySurface(view.cameraPreview);
		assertFalse(shadowOf(camera).isPreviewing());
		assertEquals(MSCEngine.State.IS_STOP, MSCEngine.getState());
		assertTrue(isBlank(view.overlayView));

		destroySurface(view.overlayView);
		view.drawEyeLabel();
		// The display shadow hands out a canvas even now, so a blank bitmap shows the view itself
		// drew nothing.
		assertTrue(isBlank(view.overlayView));

		view.onDestroy();
		assertTrue(shadowOf(camera).isReleased());
		assertNull(MSCEngine.getEngine().getCamera());
		// A second onDestroy with the camera already gone does not throw and leaves it null.
		view.onDestroy();
		assertNull(MSCEngine.getEngine().getCamera());
	}
}
