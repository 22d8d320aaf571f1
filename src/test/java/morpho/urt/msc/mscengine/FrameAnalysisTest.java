/*
 * Feeds synthetic NV21 frames to the shadow camera's preview callback and calls its face listener
 * directly, then checks the engine's named values, the view's face points, the camera's focus and
 * metering areas and the overlay's bitmap; @Before switches the overlays and focus on.
 */
package morpho.urt.msc.mscengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

// Each preview frame analysed and drawn, and the faces that the camera reports
// *****************************************************************************
public class FrameAnalysisTest extends ViewTestBase
{
	NativeEngine engine;

	@Before
	public void showView()
	{
		show(new MorphoSurfaceView(activity));
		engine = MSCEngine.getInstance();
		engine.SetDoubleParameter("OVERLAY_FACE", 1);
		engine.SetDoubleParameter("OVERLAY_FP", 1);
		engine.SetDoubleParameter("DISABLE_FOCUS", 0);
		Camera camera = MSCEngine.getEngine().getCamera();
		Camera.Parameters parameters = camera.getParameters();
		// The camera offers one focus and one metering area, so the focus checks can expect
		// exactly one of each.
		shadowOf(parameters).setMaxNumFocusAreas(1);
		shadowOf(parameters).setMaxNumMeteringAreas(1);
		camera.setParameters(parameters);
	}

	// A dark 640x480 NV21 frame with a bright block
	static byte[] frame(int left, int top, int width, int height)
	{
		// 460800 bytes: 307200 of luminance, then the chroma, left at 0. The block must fit inside
		// 640x480; a column past 639 would land on the next row.
		byte[] data = new byte[640 * 480 * 3 / 2];
		for (int y = top; y < top + height; y++)
		{
			for (int x = left; x < left + width; x++)
			{
				// 200 is stored as the byte -56; read back with & 0xFF it is 200 again, above the
				// threshold of 128.
				data[y * 640 + x] = (byte) 200;
			}
		}
		return data;
	}

	@Test
	public void aFrameIsAnalysedAndItsResultsDrawn()
	{
		camera().invokePreviewCallback(frame(100, 60, 40, 20));

		// The block spans x 100..139 and y 60..79: centre 119.5, 69.5, left of the middle 320;
		// FP_CENTER_X is the whole-number (100 + 139) / 2 = 119.
		assertEquals("LEFT", engine.GetStringParameter("EYE"));
		assertEquals(119.5, engine.GetDoubleParameter("EYE_X"), 0.01);
		assertEquals(69.5, engine.GetDoubleParameter("EYE_Y"), 0.01);
		assertEquals(100, engine.GetInt32Parameter("FACE_CROP_X"));
		assertEquals(60, engine.GetInt32Parameter("FACE_CROP_Y"));
		assertEquals(40, engine.GetInt32Parameter("FACE_CROP_WIDTH"));
		assertEquals(20, engine.GetInt32Parameter("FACE_CROP_HEIGHT"));
		assertEquals(119, engine.GetInt32Parameter("FP_CENTER_X"));
		assertEquals(40, engine.GetInt32Parameter("FP_WIDTH"));
		assertEquals(0, engine.GetInt32Parameter("FP_ORIENTATION"));
		// The crop on the overlay: a 640x480 preview turned by 90 fills it
		float scale = view.overlayView.getWidth() / 480f;
		assertEquals(100 * scale, engine.GetDoubleParameter("FACE_ROI_X"), 0.01);
		assertEquals(40 * scale, engine.GetDoubleParameter("FACE_ROI_WIDTH"), 0.01);
		assertEquals(1, view.facePoints.size());
		assertEquals(1, parameters().getFocusAreas().size());
		assertEquals(1, parameters().getMeteringAreas().size());
		assertFalse(isBlank(view.overlayView));
	}

	@Test
	public void theSettingsTurnOffTheFacePointsAndTheFocus()
	{
		engine.SetDoubleParameter("OVERLAY_FP", 0);
		engine.SetDoubleParameter("DISABLE_FOCUS", 1);
		camera().invokePreviewCallback(frame(100, 60, 40, 20));

		assertEquals(0, view.facePoints.size());
		assertNull(parameters().getFocusAreas());
		assertNull(parameters().getMeteringAreas());
	}

	// A frame drawn while the overlay surface is away leaves the face points open to other threads
	@Test
	public void aFrameWithoutTheOverlayLeavesTheFacePointsOpen() throws InterruptedException
	{
		destroySurface(view.overlayView);
		camera().invokePreviewCallback(frame(100, 60, 40, 20));
		createSurface(view.overlayView);
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				view.drawFacePoints();
			}
		});
		thread.start();
		// join makes the other thread's drawing finish before the list is counted.
		thread.join();

		assertEquals(2, view.facePoints.size());
	}

	@Test
	public void aCameraFaceIsCroppedForTheEngineAndCallsTheAppBackInSpeedMode()
	{
		final int[] calls = {0};
		MSCEngine.callback = new MSCEngine.MSCCallback()
		{
			@Override
			public void Callback()
			{
				calls[0]++;
			}
		};
		MSCEngine.visionMode = "SPEED";
		Camera.Face face = new Camera.Face();
		face.rect = new Rect(-1000, -250, 0, 250);
		face.leftEye = new Point(-300, 0);
		face.rightEye = new Point(-300, 100);
		Camera camera = MSCEngine.getEngine().getCamera();
		// Camera has no getter for its face listener, so the one set on it is read from its field
		// and called as the driver would.
		Camera.FaceDetectionListener listener = ReflectionHelpers.getField(camera, "mFaceListener");
		listener.onFaceDetection(new Camera.Face[] {face}, camera);

		// Turned by 90 in a 480x640 image, the face is 180..300 by 0..320; each side moves out by
		// 20% of the box, clamped to the image
		assertEquals(156, engine.GetDoubleParameter("FACE_CROP_X"), 0.01);
		// The box is 320 high, so y moves out by 64 to -64..384; clamped at 0 the height is 384.
		assertEquals(0, engine.GetDoubleParameter("FACE_CROP_Y"), 0.01);
		// It is 120 wide, so x moves out by 24 each side, to 156..324, width 168.
		assertEquals(168, engine.GetDoubleParameter("FACE_CROP_WIDTH"), 0.01);
		assertEquals(384, engine.GetDoubleParameter("FACE_CROP_HEIGHT"), 0.01);
		assertEquals(1, calls[0]);
		int width = view.overlayView.getWidth();
		int height = view.overlayView.getHeight();
		// 2000 driver units span the overlay's width, and the face's edge sits 250 of them left of
		// the middle.
		assertEquals(width / 2 - 250 * width / 2000f, engine.GetDoubleParameter("FACE_ROI_X"), 0.01);
		// The left eye on the overlay, in the face box
		int eyeX = width / 2;
		// leftEye at driver x -300, y 0 lands on the overlay's middle column, 300 units above its
		// middle row.
		int eyeY = (int) (height / 2 - 300 * height / 2000f);
		assertEquals(Color.RED, display(view.overlayView).getBitmap().getPixel(eyeX, eyeY));

		MSCEngine.visionMode = "";
		listener.onFaceDetection(new Camera.Face[] {face}, camera);
		assertEquals(1, calls[0]);
		// callback is static, so it is cleared to keep it from counting in later tests.
		MSCEngine.callback = null;
	}
}
