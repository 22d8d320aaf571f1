package morpho.urt.msc.mscengine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

// Stand-in for the device display: Robolectric's SurfaceView hands out no canvas and no surface
//  frame, so this shadow gives each SurfaceView one bitmap to draw on, sized to the view once it
//  has a size. Name it in @Config(shadows = ...).
// *****************************************************************************
@Implements(SurfaceView.class)
public class ShadowDisplaySurfaceView extends ShadowSurfaceView
{
	private final DisplayHolder holder = new DisplayHolder();
	private Bitmap bitmap = null;

	@Override
	@Implementation
	protected SurfaceHolder getHolder()
	{
		return holder;
	}

	@Override
	public FakeSurfaceHolder getFakeSurfaceHolder()
	{
		return holder;
	}

	// What was last drawn on the view's surface
	public Bitmap getBitmap()
	{
		int width = Math.max(realView.getWidth(), 1);
		int height = Math.max(realView.getHeight(), 1);
		if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height)
		{
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
		return bitmap;
	}

	// Keeps the callbacks as Robolectric's holder does, and locks a canvas on the view's bitmap
	class DisplayHolder extends FakeSurfaceHolder
	{
		@Override
		public Canvas lockCanvas()
		{
			// Here a canvas on the bitmap is always handed out, even after surfaceDestroyed,
			// unlike Android, whose lockCanvas returns null while no surface exists.
			return new Canvas(getBitmap());
		}

		@Override
		public Canvas lockCanvas(Rect dirty)
		{
			return lockCanvas();
		}

		@Override
		public Rect getSurfaceFrame()
		{
			return new Rect(0, 0, getBitmap().getWidth(), getBitmap().getHeight());
		}
	}
}
