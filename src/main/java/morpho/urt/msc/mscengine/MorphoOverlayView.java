/*
 * Draws on a translucent surface stacked above the camera preview. Each drawing method locks the
 * whole canvas and maps its input, either camera -1000..1000 coordinates or preview pixels,
 * through a Matrix that mirrors for a front camera, rotates by the engine's displayOrientation and
 * scales to the canvas. It then clears and draws before posting the canvas. Face-point quads
 * travel through owner.facePoints: addFacePoints maps and appends them, drawFacePointsOverlay
 * draws, fades and removes them, and a ReentrantLock taken by tryLock keeps the two apart. The box
 * and marker methods are synchronized on the view and read OVERLAY_FACE and DISABLE_FOCUS from the
 * native engine, while the surface callbacks switch drawing on and off.
 */
package morpho.urt.msc.mscengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Transparent surface above the preview that draws face boxes, the region of interest and the eye
 * marker, and writes FACE_ROI_* and FACE_CROP_* back to the engine. Drawing is skipped while
 * enabled is false.
 */
class MorphoOverlayView extends SurfaceView implements SurfaceHolder.Callback {
    Bitmap bitmap = null;
    /**
     * True from construction; surfaceCreated and surfaceChanged set it, and surfaceDestroyed
     * clears it.
     */
    private boolean enabled = true;
    private SurfaceHolder holder;
    /**
     * Guards owner.facePoints between addFacePoints and drawFacePointsOverlay. tryLock is used, so
     * a busy lock drops that frame's update instead of blocking.
     */
    private final Lock lock = new ReentrantLock();
    /**
     * Its facePoints list is read and changed here under the lock.
     */
    final MorphoSurfaceView owner;
    private RectF rect = null;
    int unusedCount = 0;

    /**
     * Both constructors finish in initHolder, so the surface format and z-order are set before the
     * view is attached.
     */
    public MorphoOverlayView(MorphoSurfaceView surfaceView, Context context, AttributeSet attrs) {
        super(context, attrs);
        this.owner = surfaceView;
        initHolder();
    }

    public MorphoOverlayView(MorphoSurfaceView surfaceView, Context context) {
        super(context);
        this.owner = surfaceView;
        initHolder();
    }

    void initHolder() {
        this.holder = getHolder();
        this.holder.addCallback(this);
        // Translucent, so cleared pixels let the camera preview show through.
        this.holder.setFormat(PixelFormat.TRANSLUCENT);
        // Media-overlay z-order places this surface above the preview's SurfaceView but below the
        // window, and it must be set before the view is attached.
        setZOrderMediaOverlay(true);
    }

    void drawFacePointsOverlay() {
        // Skipped entirely when the lock is busy.
        boolean locked = this.lock.tryLock();
        // canvas stays null when drawing is skipped, so the finally block posts only a canvas that
        // was locked.
        Canvas canvas = null;
        try {
            if (locked && this.enabled) {
                // Passing the surface frame as the dirty rectangle locks the whole surface.
                canvas = this.holder.lockCanvas(this.holder.getSurfaceFrame());
                // The whole surface is cleared each frame so that expired boxes disappear.
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                Paint paint = new Paint();
                // With no quads the surface is still cleared, so an empty list leaves the overlay
                // blank.
                if (this.owner.facePoints != null && this.owner.facePoints.size() > 0) {
                    for (int i = 0; i < this.owner.facePoints.size(); i++) {
                        FPPoints points = this.owner.facePoints.get(i);
                        // Alpha is (255 / 4) * counter in integer arithmetic: 63 * 4 = 252 for a
                        // new quad, then 189, 126 and 63.
                        paint.setColor(Color.WHITE);
                        // Fade out as the counter decreases
                        paint.setAlpha((255 / points.MAXCpt()) * points.Cpt());
                        paint.setStrokeWidth(5.0f);
                        // Each call with count 4 draws one segment: offset 0 is corners 0-1, 2 is
                        // 1-2 and 4 is 2-3. The drawLine below closes corner 3 back to corner 0.
                        canvas.drawLines(points.Pts(), 0, 4, paint);
                        canvas.drawLines(points.Pts(), 2, 4, paint);
                        canvas.drawLines(points.Pts(), 4, 4, paint);
                        canvas.drawLine(points.Pts()[6], points.Pts()[7], points.Pts()[0], points.Pts()[1], paint);
                        // Each drawing ages the quad by one, so a new quad is drawn at counters 4,
                        // 3, 2 and 1 and is removed once it reaches 0.
                        points.Decrease();
                    }
                    // Iterates in reverse so removing an entry does not shift entries not yet
                    // checked.
                    for (int i = this.owner.facePoints.size() - 1; i >= 0; i--) {
                        if (this.owner.facePoints.get(i).Cpt() <= 0) {
                            this.owner.facePoints.remove(i);
                        }
                    }
                }
                paint.setColor(Color.RED);
                paint.setAlpha(50);
                paint.setStrokeWidth(5.0f);
            }
        } catch(Exception e) {
        } finally {
            // The canvas is posted and the lock released on every path, also when the overlay is
            // disabled or drawing fails, so later frames and addFacePoints can still take them.
            if (canvas != null) {
                try {
                    this.holder.unlockCanvasAndPost(canvas);
                } catch (Exception e) {
                }
            }
            if (locked) {
                this.lock.unlock();
            }
        }
    }

    // Map face points from the engine's image coordinates to the overlay surface
    void addFacePoints(Camera camera, int cameraId, float[] landmarks, int width, int height) {
        // When drawFacePointsOverlay holds the lock, the landmarks of this call are dropped.
        if (this.lock.tryLock()) {
            try {
                float[] points = new float[8];
                // The surface size, not the view size, sets the final scale.
                Rect surfaceFrame = this.holder.getSurfaceFrame();
                int surfaceWidth = surfaceFrame.right - surfaceFrame.left;
                int surfaceHeight = surfaceFrame.bottom - surfaceFrame.top;
                // displayOrientation is the angle that configureCamera or updateOrientation last
                // computed.
                int deviceOrientation = MSCEngine.getEngine().displayOrientation;
                Matrix bitmapMatrix = new Matrix();
                // Preview pixels go to -1000..1000, are mirrored for the front camera, rotated by
                // the display orientation, then scaled to the surface and moved to its centre. For
                // example, x=320 of width 640 becomes 0 and lands at the surface centre. y=0 of
                // height 480 becomes -1000, which at 0 degrees is the top edge.
                bitmapMatrix.setScale(2000.0f / width, 2000.0f / height);
                bitmapMatrix.postTranslate(-1000.0f, -1000.0f);
                // The mirror is applied before the rotation, so it flips the image x axis rather
                // than the screen axis.
                bitmapMatrix.postScale(MSCEngine.getEngine().frontFacing ? -1.0f : 1.0f, 1.0f);
                // For example, a back camera at 90 maps the point 640,0 of a 640x480 frame to
                // 1000,-1000; rotation turns it to 1000,1000, and a 1080x1440 surface puts it at
                // 1080,1440, the bottom right corner.
                bitmapMatrix.postRotate(deviceOrientation);
                bitmapMatrix.postScale(surfaceWidth / 2000.0f, surfaceHeight / 2000.0f);
                bitmapMatrix.postTranslate(surfaceWidth / 2.0f, surfaceHeight / 2.0f);
                // mapPoints maps four points, so landmarks needs at least eight values; a shorter
                // array throws, and the catch releases the lock.
                bitmapMatrix.mapPoints(points, landmarks);
                // FPPoints copies the mapped corners and starts its counter at 4.
                this.owner.facePoints.add(new FPPoints(this.owner, points));
                // Age older entries faster when the list grows
                if (this.owner.facePoints.size() > 8) {
                    // With nine quads, the first five lose two counts each and the newest four
                    // keep theirs; a quad already drawn once, at 3, drops to 1.
                    for (int i = 0; i < this.owner.facePoints.size() - 4; i++) {
                        FPPoints olderPoints = this.owner.facePoints.get(i);
                        olderPoints.Decrease();
                        olderPoints.Decrease();
                    }
                }
                this.lock.unlock();
            } catch(Exception e) {
                // Releases the lock on failure so later frames can still take it.
                this.lock.unlock();
            }
        }
    }

    /**
     * Maps the engine's crop rectangle from preview pixels to canvas pixels, publishes it as
     * FACE_ROI_*, and draws it when OVERLAY_FACE is 1.
     */
    synchronized void drawRoi(Camera camera, int cameraId, Rect faceRect) {
        if (this.enabled) {
            try {
                RectF viewRect = new RectF();
                RectF engineRect = new RectF();
                RectF sourceRect = new RectF();
                sourceRect.set(faceRect);
                // Passing null locks the whole surface; the canvas size, not the view size, sets
                // the scale.
                Canvas canvas = this.holder.lockCanvas(null);
                int width = canvas.getWidth();
                int height = canvas.getHeight();
                int deviceOrientation = MSCEngine.getEngine().displayOrientation;
                int cameraOrientation = MSCEngine.getEngine().cameraOrientation;
                Matrix bitmapMatrix = new Matrix();
                Matrix engineMatrix = new Matrix();
                boolean isFrontCamera = MSCEngine.getEngine().frontFacing;
                // The front camera is mirrored in x and later shifted by width so it lands back in
                // 0..width. For 90/270, the axes are swapped: a 640x480 preview on a 1080x1440
                // canvas scales by 1080/480=2.25 and 1440/640=2.25.
                bitmapMatrix.setScale(isFrontCamera ? -1.0f : 1.0f, 1.0f);
                if (deviceOrientation == 90 || deviceOrientation == 270) {
                    bitmapMatrix.postScale((float) width / MSCEngine.getEngine().previewHeight, (float) height / MSCEngine.getEngine().previewWidth);
                } else {
                    // At 0 or 180 degrees the preview keeps its axes, so 640x480 on a 1440x1080
                    // canvas scales by 2.25 both ways.
                    bitmapMatrix.postScale((float) width / MSCEngine.getEngine().previewWidth, (float) height / MSCEngine.getEngine().previewHeight);
                }
                if (isFrontCamera) {
                    // For a front camera on a 1080-wide canvas, x=100 of a 480-wide rotated
                    // preview scales to -225 and shifts to 855.
                    bitmapMatrix.postTranslate(width, 0.0f);
                }
                bitmapMatrix.mapRect(viewRect, sourceRect);
                // Same rectangle in the camera's -1000..1000 area coordinates
                if (cameraOrientation == 90 || cameraOrientation == 270) {
                    engineMatrix.setScale(2000.0f / MSCEngine.getEngine().previewHeight, 2000.0f / MSCEngine.getEngine().previewWidth);
                } else {
                    engineMatrix.setScale(2000.0f / MSCEngine.getEngine().previewWidth, 2000.0f / MSCEngine.getEngine().previewHeight);
                }
                // The rotation is about 1000,1000, the centre of the 0..2000 box, before the shift
                // puts that centre at 0,0.
                engineMatrix.postRotate(cameraOrientation, 1000.0f, 1000.0f);
                engineMatrix.postTranslate(-1000.0f, -1000.0f);
                engineMatrix.mapRect(engineRect, sourceRect);
                if (MSCEngine.getInstance() != null) {
                    // FACE_ROI_* is written in canvas pixels whether or not the rectangle is
                    // drawn.
                    MSCEngine.getInstance().SetDoubleParameter("FACE_ROI_X", viewRect.left);
                    MSCEngine.getInstance().SetDoubleParameter("FACE_ROI_Y", viewRect.top);
                    MSCEngine.getInstance().SetDoubleParameter("FACE_ROI_WIDTH", viewRect.right - viewRect.left);
                    MSCEngine.getInstance().SetDoubleParameter("FACE_ROI_HEIGHT", viewRect.bottom - viewRect.top);
                }
                int overlayFace = 0;
                if (MSCEngine.getInstance() != null) {
                    // Without a native engine, overlayFace stays 0 and nothing is drawn.
                    overlayFace = MSCEngine.getInstance().GetInt32Parameter("OVERLAY_FACE");
                }
                // The canvas is cleared and drawn only when OVERLAY_FACE is 1.
                if (overlayFace == 1) {
                    // Clearing first also removes the face-point quads that drawFacePointsOverlay
                    // drew.
                    canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                    try {
                        Paint paint = new Paint();
                        paint.setColor(Color.BLACK);
                        paint.setStrokeWidth(5.0f);
                        paint.setStyle(Paint.Style.STROKE);
                        canvas.drawRect(viewRect, paint);
                    } catch (Exception e) {
                    }
                }
                if (engineRect.left < -1000.0f) {
                    engineRect.left = -1000.0f;
                }
                if (engineRect.right > 1000.0f) {
                    engineRect.right = 1000.0f;
                }
                if (engineRect.top < -1000.0f) {
                    engineRect.top = -1000.0f;
                }
                if (engineRect.bottom > 1000.0f) {
                    engineRect.bottom = 1000;
                }
                // The canvas is also posted when OVERLAY_FACE is not 1, without being cleared or
                // drawn on.
                this.holder.unlockCanvasAndPost(canvas);
            } catch(Exception e) {}
        }
    }

    /**
     * faceRect is in the camera's -1000..1000 face coordinates: (0,0) maps to the canvas centre,
     * and (1000,1000) at 0 degrees maps to (width, height).
     */
    synchronized void drawFaceRect(Camera camera, int cameraId, Rect faceRect) {
        if (camera != null && this.enabled) {
            try {
                RectF viewRect = new RectF();
                RectF sourceRect = new RectF();
                sourceRect.set(faceRect);
                Canvas canvas = this.holder.lockCanvas(null);
                int width = canvas.getWidth();
                int height = canvas.getHeight();
                int deviceOrientation = MSCEngine.getEngine().displayOrientation;
                Matrix bitmapMatrix = new Matrix();
                // Unlike drawFaces, the mirror comes from the camera info of cameraId rather than
                // the stored frontFacing.
                bitmapMatrix.setScale(MSCEngine.getEngine().isFrontCamera(cameraId) ? -1.0f : 1.0f, 1.0f);
                // Mirroring before rotating flips the camera's own x axis; at 90 the point
                // 1000,-1000 turns to 1000,1000 and lands at the bottom right corner.
                bitmapMatrix.postRotate(deviceOrientation);
                bitmapMatrix.postScale(width / 2000.0f, height / 2000.0f);
                bitmapMatrix.postTranslate(width / 2.0f, height / 2.0f);
                bitmapMatrix.mapRect(viewRect, sourceRect);
                // This method clears the canvas and draws its green box without checking
                // OVERLAY_FACE.
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                try {
                    Paint paint = new Paint();
                    paint.setColor(Color.GREEN);
                    paint.setStrokeWidth(5.0f);
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawRect(viewRect, paint);
                } catch (Exception e) {
                }
                this.holder.unlockCanvasAndPost(canvas);
            } catch(Exception e) {}
        }
    }

    /**
     * face.rect is in -1000..1000 camera coordinates. viewRect is for the screen; faceCrop is in
     * preview pixels for the engine's FACE_CROP_*.
     */
    synchronized void drawFaces(Camera camera, int cameraId, Camera.Face face) {
        // A null camera or a destroyed surface skips the whole method, so no FACE_CROP_* is
        // published then.
        if (camera != null && this.enabled) {
            try {
                RectF viewRect = new RectF();
                RectF faceCrop = new RectF();
                RectF sourceRect = new RectF();
                sourceRect.set(face.rect);
                Canvas canvas = this.holder.lockCanvas(null);
                int overlayFace = 0;
                int width = canvas.getWidth();
                int height = canvas.getHeight();
                int deviceOrientation = MSCEngine.getEngine().displayOrientation;
                Matrix bitmapMatrix = new Matrix();
                boolean isFrontCamera = MSCEngine.getEngine().frontFacing;
                // Same mapping as drawFaceRect from -1000..1000 face coordinates to the canvas,
                // but it takes the mirror from the stored frontFacing.
                bitmapMatrix.setScale(isFrontCamera ? -1.0f : 1.0f, 1.0f);
                bitmapMatrix.postRotate(deviceOrientation);
                bitmapMatrix.postScale(width / 2000.0f, height / 2000.0f);
                bitmapMatrix.postTranslate(width / 2.0f, height / 2.0f);
                bitmapMatrix.mapRect(viewRect, sourceRect);
                if (MSCEngine.getInstance() != null) {
                    float captureHeight;
                    float captureWidth;
                    // At 90 or 270 degrees the preview width and height are swapped to match the
                    // rotated image.
                    if (deviceOrientation % 180 == 0) {
                        captureWidth = MSCEngine.getEngine().previewWidth;
                        captureHeight = MSCEngine.getEngine().previewHeight;
                    } else {
                        captureWidth = MSCEngine.getEngine().previewHeight;
                        captureHeight = MSCEngine.getEngine().previewWidth;
                    }
                    // Face rectangle in the engine's image coordinates
                    Matrix matrix = new Matrix();
                    if (isFrontCamera) {
                        // For the front camera the rotation is negated, and no mirror is applied
                        // to faceCrop.
                        matrix.setRotate(-deviceOrientation);
                    } else {
                        matrix.setRotate(deviceOrientation);
                    }
                    // For the face (-400,-300,200,300) on a back camera at 90 with a 640x480
                    // preview, the capture size is 480x640. Rotation gives x -300..300, y
                    // -400..200; scaling by 0.24 and 0.32 gives x -72..72, y -128..64; the centre
                    // shift gives x 168..312, y 192..384.
                    matrix.postScale(captureWidth / 2000.0f, captureHeight / 2000.0f);
                    matrix.postTranslate(captureWidth / 2.0f, captureHeight / 2.0f);
                    matrix.mapRect(faceCrop, sourceRect);
                    // Each margin is 20% of the box size. So left 100 and right 300 become 60
                    // and 340, wherever the box lies.
                    float margin = 0.2f * faceCrop.height();
                    faceCrop.top -= margin;
                    faceCrop.bottom += margin;
                    // The width margin uses the width, which the height margin leaves unchanged;
                    // that example box, 144 by 192, gets 28.8 at each side and 38.4 above and
                    // below, giving 139.2..340.8 by 153.6..422.4.
                    margin = 0.2f * faceCrop.width();
                    faceCrop.left -= margin;
                    faceCrop.right += margin;
                    // Keeps the crop inside the image: right and bottom stop at the last pixel,
                    // captureWidth-1 and captureHeight-1.
                    if (faceCrop.top < 0.0f) {
                        faceCrop.top = 0.0f;
                    }
                    if (faceCrop.left < 0.0f) {
                        faceCrop.left = 0.0f;
                    }
                    if (faceCrop.right >= captureWidth) {
                        faceCrop.right = captureWidth - 1.0f;
                    }
                    if (faceCrop.bottom >= captureHeight) {
                        faceCrop.bottom = captureHeight - 1.0f;
                    }
                    // Width and height are taken after clamping, so a crop cut off at an edge
                    // reports its reduced size.
                    MSCEngine.getInstance().SetDoubleParameter("FACE_CROP_X", faceCrop.left);
                    MSCEngine.getInstance().SetDoubleParameter("FACE_CROP_Y", faceCrop.top);
                    MSCEngine.getInstance().SetDoubleParameter("FACE_CROP_WIDTH", faceCrop.right - faceCrop.left);
                    MSCEngine.getInstance().SetDoubleParameter("FACE_CROP_HEIGHT", faceCrop.bottom - faceCrop.top);
                    // Only when a callback is set and visionMode is "SPEED". Then FACE_ROI_* is
                    // published and the callback runs here, while the canvas is still locked.
                    if (!(MSCEngine.callback == null || MSCEngine.visionMode.compareTo("SPEED") != 0)) {
                        MSCEngine.getInstance().SetDoubleParameter("FACE_ROI_X", viewRect.left);
                        MSCEngine.getInstance().SetDoubleParameter("FACE_ROI_Y", viewRect.top);
                        MSCEngine.getInstance().SetDoubleParameter("FACE_ROI_WIDTH", viewRect.right - viewRect.left);
                        MSCEngine.getInstance().SetDoubleParameter("FACE_ROI_HEIGHT", viewRect.bottom - viewRect.top);
                        MSCEngine.callback.Callback();
                    }
                }
                // OVERLAY_FACE is read after the crop and callback steps, so those run whether or
                // not anything is drawn.
                if (MSCEngine.getInstance() != null) {
                    overlayFace = MSCEngine.getInstance().GetInt32Parameter("OVERLAY_FACE");
                }
                if (overlayFace == 1) {
                    canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                    try {
                        Paint paint = new Paint();
                        paint.setColor(Color.BLACK);
                        paint.setStrokeWidth(5.0f);
                        paint.setStyle(Paint.Style.STROKE);
                        canvas.drawRect(viewRect, paint);
                        // Eye points are drawn only when both are reported.
                        if (!(face.leftEye == null || face.rightEye == null)) {
                            paint.setColor(Color.RED);
                            paint.setStrokeWidth(15.0f);
                            // Mapped like the face box, from -1000..1000 to the canvas
                            float[] eyes = {face.leftEye.x, face.leftEye.y, face.rightEye.x, face.rightEye.y};
                            // mapPoints with a single array maps the eye coordinates in place.
                            bitmapMatrix.mapPoints(eyes);
                            canvas.drawPoint(eyes[0], eyes[1], paint);
                            canvas.drawPoint(eyes[2], eyes[3], paint);
                        }
                    } catch (Exception e) {
                    }
                }
                // Posted on every path that doesn't throw, including when OVERLAY_FACE is not 1.
                this.holder.unlockCanvasAndPost(canvas);
            } catch(Exception e) {}
        }
    }

    /**
     * x and y are preview pixels. For the front camera, x is mirrored against the preview width
     * before any scaling.
     */
    synchronized void drawEyeMarker(Camera camera, int cameraId, int x, int y, String label) {
        // The preview size is read first; engineWidth and engineHeight may then be swapped for
        // drawing, and the focus area below uses the swapped values.
        int engineWidth = MSCEngine.getEngine().previewWidth;
        int engineHeight = MSCEngine.getEngine().previewHeight;
        if (camera != null) {
            // Mirrored image: invert x coordinate
            if (MSCEngine.getEngine().frontFacing) {
                // For example, x=100 on a 640-wide preview becomes 540.
                x = engineWidth - x;
            }
            if (this.enabled) {
                try {
                    // The whole surface is cleared, so only one marker shows at a time.
                    Canvas canvas = this.holder.lockCanvas(null);
                    canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                    int width = canvas.getWidth();
                    int height = canvas.getHeight();
                    int deviceOrientation = MSCEngine.getEngine().displayOrientation;
                    // At 90 or 270 degrees the preview dimensions are swapped to match the
                    // on-screen orientation.
                    if (deviceOrientation == 90 || deviceOrientation == 270) {
                        int swap = engineWidth;
                        engineWidth = engineHeight;
                        engineHeight = swap;
                    }
                    int posX = x;
                    int posY = y;
                    // For example, a 480x640 rotated preview on a 1080x1440 canvas maps x=240 to
                    // 540.
                    if (width != engineWidth) {
                        posX = (x * width) / engineWidth;
                    }
                    if (height != engineHeight) {
                        // Integer division truncates, so y=100 of 640 rows on a 1000-high canvas
                        // gives 156, with the fraction dropped.
                        posY = (y * height) / engineHeight;
                    }
                    try {
                        Paint paint = new Paint();
                        paint.setColor(Color.RED);
                        paint.setStrokeWidth(5.0f);
                        paint.setTextSize(20.0f);
                        // A square 200 pixels wide is centred on the marker, with the label drawn
                        // at its centre.
                        canvas.drawLine(posX - 100, posY - 100, posX + 100, posY - 100, paint);
                        canvas.drawLine(posX - 100, posY + 100, posX + 100, posY + 100, paint);
                        canvas.drawLine(posX - 100, posY - 100, posX - 100, posY + 100, paint);
                        canvas.drawLine(posX + 100, posY - 100, posX + 100, posY + 100, paint);
                        // With the default left alignment, the label's text starts at posX on the
                        // baseline posY.
                        canvas.drawText(label, posX, posY, paint);
                    } catch (Exception e) {
                    } finally {
                        // The canvas is always posted, even after a drawing error, so the surface
                        // is not left locked.
                        this.holder.unlockCanvasAndPost(canvas);
                    }
                    // Any DISABLE_FOCUS value other than 1 sets focus and metering; this step uses
                    // the unscaled, possibly mirrored x and y, not posX and posY.
                    if (MSCEngine.getInstance().GetInt32Parameter("DISABLE_FOCUS") != 1) {
                        // Focus area in the camera's -1000..1000 coordinates
                        int focusX = (x * 2000) / engineWidth;
                        int focusY = (y * 2000) / engineHeight;
                        focusX = focusX - 1000;
                        focusY = focusY - 1000;
                        // halfSize 50 gives a 100-unit square; x=240, y=320 on a 480x640 image
                        // maps to 0,0 and gives the rect -50,-50,50,50.
                        int halfSize = 50;
                        Rect rect = new Rect((focusX - halfSize), (focusY - halfSize), (focusX + halfSize), (focusY + halfSize));
                        // Each setter reads and writes the camera parameters on its own, and any
                        // exception they raise is caught below.
                        MSCEngine.getEngine().setFocusArea(rect);
                        MSCEngine.getEngine().setMeteringArea(rect);
                    }
                } catch(Exception e) {}
            }
        }
    }

    /**
     * If lockCanvas fails or returns null, the resulting exceptions are swallowed and unlocking is
     * still attempted.
     */
    void clearCanvas() {
        Canvas canvas = null;
        try {
            // lockCanvas without a rectangle locks the whole surface.
            canvas = this.holder.lockCanvas();
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        } catch(Exception e) {
        } finally {
            try {
                this.holder.unlockCanvasAndPost(canvas);
            } catch (Exception e) {
            }
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A size or format change turns drawing back on.
        if (holder != null) {
            this.enabled = true;
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // A new surface turns drawing on again after surfaceDestroyed turned it off.
        this.enabled = true;
    }

    /**
     * Draw methods check enabled, so clearing it here stops them from locking the canvas.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        this.enabled = false;
    }
}
