/*
 * Gives each test a started Activity and a back camera, id 0, mounted at 90, shows a
 * MorphoSurfaceView with both surfaces created and destroys it after. Each SurfaceView draws on
 * its display shadow's bitmap, which native graphics mode fills with real pixels for the helpers
 * to read.
 */
package morpho.urt.msc.mscengine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

// An app's screen holding the view, and the device: a back camera mounted at 90 and the surfaces
// *****************************************************************************
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDisplaySurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class ViewTestBase
{
	Activity activity;
	MorphoSurfaceView view;

	@Before
	public void addCamera()
	{
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = 90;
		// Registered before the Activity and any view are built, so the camera is there to open.
		ShadowCamera.addCameraInfo(0, info);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void destroy()
	{
		// view stays null in a test that never called show.
		if (view != null)
		{
			view.onDestroy();
		}
	}

	// Puts the view on the screen, lays it out and creates both surfaces
	MorphoSurfaceView show(MorphoSurfaceView surfaceView)
	{
		view = surfaceView;
		activity.setContentView(view);
		// Runs the pending layout, so both views have their size before the surfaces are created
		// and drawn on.
		shadowOf(Looper.getMainLooper()).idle();
		createSurface(view.cameraPreview);
		createSurface(view.overlayView);
		return view;
	}

	// The device creates or destroys a surface: each callback of its holder hears of it
	static void createSurface(SurfaceView surfaceView)
	{
		for (SurfaceHolder.Callback callback : display(surfaceView).getFakeSurfaceHolder().getCallbacks())
		{
			// The view's holder is the shadow's own, so the callbacks get the holder they
			// registered on.
			callback.surfaceCreated(surfaceView.getHolder());
		}
	}

	static void destroySurface(SurfaceView surfaceView)
	{
		for (SurfaceHolder.Callback callback : display(surfaceView).getFakeSurfaceHolder().getCallbacks())
		{
			callback.surfaceDestroyed(surfaceView.getHolder());
		}
	}

	static ShadowDisplaySurfaceView display(SurfaceView surfaceView)
	{
		return Shadow.extract(surfaceView);
	}

	static boolean isBlank(SurfaceView surfaceView)
	{
		Bitmap bitmap = display(surfaceView).getBitmap();
		for (int y = 0; y < bitmap.getHeight(); y++)
		{
			for (int x = 0; x < bitmap.getWidth(); x++)
			{
				// 0 is a fully transparent pixel in ARGB_8888; any drawing that sets some alpha or
				// colour counts.
				if (bitmap.getPixel(x, y) != 0)
				{
					return false;
				}
			}
		}
		return true;
	}

	static ShadowCamera camera()
	{
		return shadowOf(MSCEngine.getEngine().getCamera());
	}

	static Camera.Parameters parameters()
	{
		return MSCEngine.getEngine().getCamera().getParameters();
	}
}
