package morpho.urt.msc.mscengine;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

// Screen class
// *****************************************************************************
public class MorphoSurfaceView extends RelativeLayout
{
    final int initialValue = 0;
    int counter = initialValue;
    
    // Parameters for overlay view
    private boolean overlayEyes = true;
    private boolean showEyeLabel = true;
    private int eyeLabelSize = 20;
	private int overlayColor = Color.RED;
	private int rectWidth = 200;
	private int rectStrokeWidth = 5;

    //**************************************************************************************
    // Child views of MorphoSurfaceView
    //**************************************************************************************
    /** Summary : MorphoCameraPreview
     * Surface that displays the camera preview.
     */
    protected MorphoCameraPreview cameraPreview = null;
    protected MorphoCameraPreview getCameraPreview(){ return cameraPreview; }
	
    /** Summary : MorphoOverlayView
     * This class handles overlay of information on the screen (like frame rectangle or detected
     *   face).
     */
	protected MorphoOverlayView overlayView = null;

	
    //**************************************************************************************
    // Variables for MorphoSurfaceView
    //**************************************************************************************

	private boolean paused = false;
	private boolean started = false;
	byte[] buffer = new byte[256];
	/**
	 * Static, so AsyncWait reads the frame without needing this view; these fields must be filled
	 * before that task is executed.
	 */
	static byte[] imageBuffer;
	static int imageWidth;
	static int imageHeight;
	static int imageFormat;
	boolean flashRequested;

	/**
	 * Holds FPPoints entries. It is created lazily in drawFacePoints, and the
	 * overlay adds to and prunes it only while holding its lock.
	 */
	List<FPPoints> facePoints = null;


	//**************************************************************************************
    // Constructor of MorphoSurfaceView
	//**************************************************************************************
	public MorphoSurfaceView(Context context)
	{
        super(context);
        setup();
    }

	public void MorphoSurfaceViewInitDone()
	{
		
	}

	//**************************************************************************************
	// Last created view
	//**************************************************************************************
	static MorphoSurfaceView instance = null;
	
	/**
	 * Returns the view that most recently ran setup(), or null before any view was built; each new
	 * view replaces the previous one here.
	 */
	static MorphoSurfaceView getInstance()
	{
		return instance;
	}

    //**************************************************************************************
    // Constructor of MorphoSurfaceView with xml instanciation
	//**************************************************************************************
    public MorphoSurfaceView(Context context, AttributeSet attrs)
    {
        // The overlay defaults match the field initializers. Any exception from the setters is
        // ignored so that setup() still runs.
        super(context, attrs);
        // Default overlay settings
        try
        {
				setOverlayEyes(true);
	        	setShowEyeLabel(true);
	        	setEyeLabelSize(20);
	        	setOverlayColor(Color.RED);
	        	setRectWidth(200);
	        	setRectStrokeWidth(5);	        	
        }
        catch(Exception e)
        {
        	
        }
        setup();
    }

	//**************************************************************************************
	// setup code when creating our surface view
	//**************************************************************************************
	private void setup()
    {
		// Set before the child views exist, because MorphoCameraPreview.updateLayout sizes the
		// preview from this instance.
		instance = this;
    	
		// first engine initialization
		MSCEngine.initialize(getContext());
		
		//**************************************************************************************
		// Create our preview and overlay views on this layout
		//**************************************************************************************
    	
		cameraPreview = new MorphoCameraPreview(this, getContext(), MSCEngine.getEngine().previewCallback);
		overlayView = new MorphoOverlayView(this, getContext());
		// The preview is added first; the overlay also calls setZOrderMediaOverlay, so its
		// transparent surface sits above the camera surface.
		addView(cameraPreview);
		addView(overlayView);
		
		// The camera is opened at construction time; findPreviewSize returns null, and no resize
		// happens, while the engine has no camera.
		MSCEngine.getEngine().openCamera();
		MSCEngine.getEngine().configureCamera();
	}
	
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
	}
	
	 //**************************************************************************************
    // Specify how to place the surface
	//**************************************************************************************
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		final int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		final int viewHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		// A size of 0 means the parent gave no usable bound, so no preview size is computed for
		// it.
		if (viewWidth > 0 && viewHeight > 0)
		{
			android.hardware.Camera.Size optimalSize = findPreviewSize(viewWidth, viewHeight);
			if (optimalSize != null)
			{
				// Re-Create with optimal size
				RelativeLayout.LayoutParams params = new LayoutParams(optimalSize.width, optimalSize.height);
				// Both children share the same params, so overlay coordinates line up with the
				// preview pixels.
				params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				cameraPreview.setLayoutParams(params);
				overlayView.setLayoutParams(params);
				// Update MSC with the new layout
				MSCEngine.getEngine().updateOrientation();
				MSCEngine.getEngine().updateCameraParameters();
			}
		}
		// Called last so the children are measured with the layout params set above.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	// Special algorithm to force best adaptation of preview size according to the MSC Engine
	//  requirement and the overall surface
	final Camera.Size findPreviewSize(int viewWidth, int viewHeight)
	{
		// Retrieve preview size optimal for Engine
		if (MSCEngine.getEngine().getCamera() != null)
		{
			// For example, a 640x480 preview gives a ratio of 1.333, which becomes 0.75 while the
			// display shows the camera turned by 90 or 270. In a 1080x1920 view, the width is
			// 1920*0.75=1440, which is more than 1080. So the size becomes 1080x1440, the largest
			// size with the preview's aspect that fits.
			float ratio = (float)MSCEngine.getEngine().previewWidth / MSCEngine.getEngine().previewHeight;
			int rotation = MSCEngine.getEngine().displayOrientation;
			
			if (rotation == 90 || rotation == 270)
				ratio = 1/ratio; 
			
			int testWidth = (int)(viewHeight*ratio);
			int testHeight = viewHeight;

			if (testWidth > viewWidth)
			{
				testWidth = viewWidth;
				testHeight = (int)(testWidth/ratio);
			}

			// The Camera.Size is only used here as a width/height pair for layout params.
			return MSCEngine.getEngine().getCamera().new Size(testWidth, testHeight);
		} else {
			return null;
		}
	}
	
	/**
	 * The host must call this; it ends with the camera released and the engine's camera field set
	 * to null.
	 */
	public void onDestroy()
	{
      	// Release the camera
		cameraPreview.releaseCamera();
	}
	
	//**************************************************************************************
    // flash
    //**************************************************************************************
	boolean applyFlash(boolean val)
	{
		flashRequested = val;
		return MSCEngine.getEngine().setFlash(val);
	}
	
	//**************************************************************************************
    // overlayView
    //**************************************************************************************
	void clearOverlay()
	{
		overlayView.clearCanvas();
	}
	
    //**************************************************************************************
    // Overlay parameters
	//**************************************************************************************
	void setOverlayEyes(boolean enable)
    {
    	overlayEyes = enable;
    }
	void setShowEyeLabel(boolean enable)
	{
		showEyeLabel = enable;
	}
	int getEyeLabelSize()
	{
		return eyeLabelSize;
	}
	void setEyeLabelSize(int value)
	{
		eyeLabelSize = value;
	}
    int getOverlayColor()
    {
    	return overlayColor;
    }
    void setOverlayColor(int color)
    {
    	overlayColor = color;
    }
    int getRectWidth()
    {
    	return rectWidth;
    }
	void setRectWidth(int value)
	{
		rectWidth = value;
	}
	int getRectStrokeWidth()
	{
		return rectStrokeWidth;
	}
	void setRectStrokeWidth(int value)
	{
		rectStrokeWidth = value;
	}


	@Override
	protected Parcelable onSaveInstanceState()
	{
		return super.onSaveInstanceState();
	}

	/**
	 * EYE_X and EYE_Y are in engine preview pixels; drawEyeMarker scales them to the canvas. Any
	 * drawing exception is ignored.
	 */
	void drawEyeLabel()
	{			
		int x, y;				
		String letters;
		
		// Follow eye position if any
		x = MSCEngine.getInstance().GetInt32Parameter("EYE_X");
		y = MSCEngine.getInstance().GetInt32Parameter("EYE_Y");
		letters = MSCEngine.getInstance().GetStringParameter("EYE");
		try
		{
			overlayView.drawEyeMarker(MSCEngine.getEngine().getCamera(), MSCEngine.getEngine().getCameraId(), x, y, letters);
		}
		catch (Exception e){}		
	}

	// Draw the face crop rectangle reported by the engine
	void drawFaceCrop()
	{
		try
		{
			// Overlay face cropping rectangle
			Rect facecrop = new Rect();

			double cropX = MSCEngine.getInstance().GetDoubleParameter("FACE_CROP_X");
			double cropY = MSCEngine.getInstance().GetDoubleParameter("FACE_CROP_Y");
			double cropWidth = MSCEngine.getInstance().GetDoubleParameter("FACE_CROP_WIDTH");
			double cropHeight = MSCEngine.getInstance().GetDoubleParameter("FACE_CROP_HEIGHT");

			// The sums are taken in double before truncation, so right and bottom are not rounded
			// twice.
			facecrop.left = (int) cropX;
			facecrop.top = (int) cropY;
			facecrop.right = (int) (cropX + cropWidth);
			facecrop.bottom = (int) (cropY + cropHeight);

			// The engine parameters are read in every state, but the rectangle is drawn only while
			// the engine is in IS_START.
			if (MSCEngine.getState() == MSCEngine.State.IS_START)
			{
				overlayView.drawRoi(MSCEngine.getEngine().getCamera(), MSCEngine.getEngine().getCameraId(), facecrop );
			}
		}
		catch (Exception e)
		{
			Log.e("ERROR", e.toString());
		}
	}
            
	/**
	 * Builds the four corners of the FP_* box, rotates them by FP_ORIENTATION degrees about the
	 * box centre, and hands them to the overlay in preview coordinates.
	 */
	void drawFacePoints()
	{
		int centerX, centerY, width, height, orientation;
		float[] srcpts;
		float[] dstpts;
		Matrix m;
                  
		try
		{
			if (MSCEngine.getState() == MSCEngine.State.IS_START)
			{
				// addFacePoints appends to this list without a null check, so it has to exist
				// before that call.
				if (facePoints == null)
					facePoints = new ArrayList<>();

				// Corners of the face points box
				srcpts = new float[8];
				dstpts = new float[8];

				centerX = MSCEngine.getInstance().GetInt32Parameter("FP_CENTER_X");
				centerY = MSCEngine.getInstance().GetInt32Parameter("FP_CENTER_Y");
				width = MSCEngine.getInstance().GetInt32Parameter("FP_WIDTH");
				height = MSCEngine.getInstance().GetInt32Parameter("FP_HEIGHT");
				orientation = MSCEngine.getInstance().GetInt32Parameter("FP_ORIENTATION");

				// The corners go top-left, top-right, bottom-right, bottom-left; the overlay joins
				// them in this order. With integer halving, a width of 101 gives a box 100 wide.
				srcpts[0] = centerX - width / 2;
				srcpts[1] = centerY - height / 2;

				srcpts[2] = centerX + width / 2;
				srcpts[3] = centerY - height / 2;

				srcpts[4] = centerX + width / 2;
				srcpts[5] = centerY + height / 2;

				srcpts[6] = centerX - width / 2;
				srcpts[7] = centerY + height / 2;

				m = new Matrix();
				m.setRotate(orientation, centerX, centerY);

				m.mapPoints(dstpts, srcpts);

				// Points are queued for display only when OVERLAY_FP is 1.
				if (MSCEngine.getInstance() != null && MSCEngine.getInstance().GetInt32Parameter("OVERLAY_FP") == 1)
				{
					overlayView.addFacePoints(MSCEngine.getEngine().getCamera(), MSCEngine.getEngine().getCameraId(), dstpts, MSCEngine.getEngine().previewWidth, MSCEngine.getEngine().previewHeight);
				} 
             }
        }
        catch (Exception e)
        {
        	Log.e("ERROR", e.toString());
        }
	}
}
