/*
 * Holds one four-corner quad of face points with a countdown that drawFacePointsOverlay uses for
 * fading and removal, and that addFacePoints lowers faster when the list grows.
 */
package morpho.urt.msc.mscengine;

// Face points box kept on screen for a few frames
class FPPoints {
    final MorphoSurfaceView view;
    float[] points;
    int counter;
    int maxCounter;

    /**
     * Leaves points null and counter at 0, so an entry built this way counts as expired.
     */
    public FPPoints(MorphoSurfaceView surfaceView) {
        this.view = surfaceView;
        this.maxCounter = 4;
    }

    /**
     * Copies the first 8 values, four x,y pairs; a shorter array throws. The counter starts at
     * maxCounter, so the entry is drawn about four times.
     */
    public FPPoints(MorphoSurfaceView surfaceView, float[] faces) {
        this.view = surfaceView;
        this.maxCounter = 4;
        this.points = new float[8];
        this.counter = this.maxCounter;

        for (int i = 0; i < 8; i++) {
            points[i] = faces[i];
        }
    }

    public void SetCounter(int i) {
        this.counter = i;
    }

    /**
     * The counter can pass below zero when addFacePoints ages an entry twice;
     * drawFacePointsOverlay removes any entry at 0 or less.
     */
    public void Decrease() {
        this.counter--;
    }

    public int Cpt() {
        return this.counter;
    }

    public int MAXCpt() {
        return this.maxCounter;
    }

    public float[] Pts() {
        return this.points;
    }
}
