package unnamed;

/**
 * Maps a point of a registered light to the output grid of an integration.
 */
class CoordinateMapper
{
	/**
	 * The steps run in this order, each skipped when its table is null:
	 * distortion {cx, cy, k1, k2} takes the lens distortion out of the light's point, radially
	 * about (cx, cy) with r squared relative to cx*cx + cy*cy;
	 * transform, the registration's row-major 3x3 projective matrix, maps it to the reference
	 * frame; lookupX and lookupY [y][x] add the residual shift of the reference frame there,
	 * interpolated between the four nearest entries; mapParams {scale, offsetX, offsetY} places
	 * the reference point on the output grid.
	 */
	static void transform(final double[] transform, final double[] in, final double[] out,
			final double[] mapParams, final double[] distortion,
			final float[][] lookupX, final float[][] lookupY)
	{
		double x = in[0];
		double y = in[1];
		if (distortion != null)
		{
			double dx = x - distortion[0];
			double dy = y - distortion[1];
			double r2 = (dx * dx + dy * dy) / (distortion[0] * distortion[0] + distortion[1] * distortion[1]);
			double f = 1.0 + distortion[2] * r2 + distortion[3] * r2 * r2;
			x = distortion[0] + dx * f;
			y = distortion[1] + dy * f;
		}
		double w = transform[6] * x + transform[7] * y + transform[8];
		double rx = (transform[0] * x + transform[1] * y + transform[2]) / w;
		double ry = (transform[3] * x + transform[4] * y + transform[5]) / w;
		if (lookupX != null && lookupY != null)
		{
			// the entries at the edge hold for points beyond it
			int h = lookupX.length, wd = lookupX[0].length;
			double cx = Math.max(0, Math.min(wd - 1, rx));
			double cy = Math.max(0, Math.min(h - 1, ry));
			int x0 = Math.max(0, Math.min((int) cx, wd - 2)), y0 = Math.max(0, Math.min((int) cy, h - 2));
			int x1 = Math.min(x0 + 1, wd - 1), y1 = Math.min(y0 + 1, h - 1);
			double fx = cx - x0, fy = cy - y0;
			double sx = (1 - fy) * ((1 - fx) * lookupX[y0][x0] + fx * lookupX[y0][x1]) + fy * ((1 - fx) * lookupX[y1][x0] + fx * lookupX[y1][x1]);
			double sy = (1 - fy) * ((1 - fx) * lookupY[y0][x0] + fx * lookupY[y0][x1]) + fy * ((1 - fx) * lookupY[y1][x0] + fx * lookupY[y1][x1]);
			rx += sx;
			ry += sy;
		}
		out[0] = mapParams[0] * rx + mapParams[1];
		out[1] = mapParams[0] * ry + mapParams[2];
	}
}
