package morpho.urt.msc.mscengine;

import java.util.HashMap;
import java.util.Map;

// Stand-in for the native biometric engine, whose library can't be had here: a store of named
//  values and a plain analysis of each frame
// *****************************************************************************
public class NativeEngine
{
	private final Map<String, Object> parameters = new HashMap<String, Object>();

	//**************************************************************************************
	// Named values, set by the application and by processImage
	//**************************************************************************************
	public void SetDoubleParameter(String name, double value)
	{
		parameters.put(name, value);
	}

	// 0 for a name never set
	public int GetInt32Parameter(String name)
	{
		return (int) GetDoubleParameter(name);
	}

	public double GetDoubleParameter(String name)
	{
		Object value = parameters.get(name);
		return value instanceof Number ? ((Number) value).doubleValue() : 0.0;
	}

	public String GetStringParameter(String name)
	{
		Object value = parameters.get(name);
		return value == null ? "" : value.toString();
	}

	//**************************************************************************************
	// Frame analysis
	//**************************************************************************************
	/**
	 * The pixels brighter than 128 in the luminance plane (the first width*height bytes of NV21)
	 * are the subject: their bounding box is the face crop and the face points box, turned by the
	 * angle of the region's main axis, and their centroid is the eye, in the half of the frame that
	 * names it.
	 */
	public void processImage(byte[] image, int format, int width, int height, boolean full)
	{
		// Sums in whole numbers, so the moments below are exact
		long count = 0, sumX = 0, sumY = 0, sumXX = 0, sumYY = 0, sumXY = 0;
		int minX = width, minY = height, maxX = -1, maxY = -1;
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				if ((image[y * width + x] & 0xFF) > 128)
				{
					count++;
					sumX += x;
					sumY += y;
					sumXX += x * x;
					sumYY += y * y;
					sumXY += x * y;
					minX = Math.min(minX, x);
					minY = Math.min(minY, y);
					maxX = Math.max(maxX, x);
					maxY = Math.max(maxY, y);
				}
			}
		}
		// With no such pixel the box is empty: maxX - minX + 1 and maxY - minY + 1 become 0
		if (count == 0)
		{
			minX = maxX + 1;
			minY = maxY + 1;
		}
		SetDoubleParameter("FACE_CROP_X", minX);
		SetDoubleParameter("FACE_CROP_Y", minY);
		SetDoubleParameter("FACE_CROP_WIDTH", maxX - minX + 1);
		SetDoubleParameter("FACE_CROP_HEIGHT", maxY - minY + 1);
		SetDoubleParameter("FP_CENTER_X", (minX + maxX) / 2);
		SetDoubleParameter("FP_CENTER_Y", (minY + maxY) / 2);
		SetDoubleParameter("FP_WIDTH", maxX - minX + 1);
		SetDoubleParameter("FP_HEIGHT", maxY - minY + 1);
		if (count == 0)
		{
			parameters.put("EYE", "");
			return;
		}
		double centerX = (double) sumX / count;
		double centerY = (double) sumY / count;
		// Second moments about the centroid, times count squared
		long xx = count * sumXX - sumX * sumX;
		long yy = count * sumYY - sumY * sumY;
		long xy = count * sumXY - sumX * sumY;
		SetDoubleParameter("FP_ORIENTATION", Math.round(Math.toDegrees(0.5 * Math.atan2(2.0 * xy, xx - yy))));
		SetDoubleParameter("EYE_X", centerX);
		SetDoubleParameter("EYE_Y", centerY);
		parameters.put("EYE", centerX < width / 2.0 ? "LEFT" : "RIGHT");
	}
}
