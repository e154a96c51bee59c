package stubs.server;

/*
 * Plain PNG pictures for the stand-in backend (stubs.server.StubBackend): a placeholder for an
 * image the data folder does not hold (the real renderer is not rebuilt) and a static map
 * picture with a dot for each marker. Drawn pixel by pixel, so no fonts or display are needed.
 */

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

final class Images {

	private static final Map<String, byte[]> CACHE = new ConcurrentHashMap<String, byte[]>();

	private Images() {
	}

	/** A w x h placeholder: one plain colour taken from the name. */
	static byte[] placeholder(int w, int h, String name) {
		String key = "p" + w + "x" + h + "/" + name;
		byte[] png = CACHE.get(key);
		if (png != null)
			return png;
		int[] px = new int[w * h];
		Arrays.fill(px, Color.HSBtoRGB((name.hashCode() * 0x9E3779B9 >>> 16) / 65536f, 0.5f, 0.6f));
		png = encode(w, h, px);
		CACHE.put(key, png);
		return png;
	}

	/** A w x h map picture: light ground, a street grid and a red dot per point (lat, lng). */
	static byte[] map(int w, int h, List<double[]> points) {
		int ground = mix(0xEE, 0xEA, 0xE0), street = 0xFFFFFF, block = mix(0xD8, 0xE8, 0xC8), red = mix(0xE0, 0x20, 0x20);
		int[] px = new int[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				px[y * w + x] = x % 40 < 4 || y % 40 < 4 ? street : ((x / 40 + y / 40) % 3 == 0 ? block : ground);
		double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE, minLng = Double.MAX_VALUE, maxLng = -Double.MAX_VALUE;
		for (double[] p : points) {
			minLat = Math.min(minLat, p[0]);
			maxLat = Math.max(maxLat, p[0]);
			minLng = Math.min(minLng, p[1]);
			maxLng = Math.max(maxLng, p[1]);
		}
		int r = Math.max(3, Math.min(w, h) / 20);
		for (double[] p : points) {
			// one point sits in the middle; several spread over the picture, north up
			double fx = maxLng > minLng ? (p[1] - minLng) / (maxLng - minLng) : 0.5;
			double fy = maxLat > minLat ? (maxLat - p[0]) / (maxLat - minLat) : 0.5;
			int mx = Math.max(r, w / 8), my = Math.max(r, h / 8);
			int cx = mx + (int) (fx * (w - 2 * mx - 1)), cy = my + (int) (fy * (h - 2 * my - 1));
			for (int y = Math.max(0, cy - r); y <= Math.min(h - 1, cy + r); y++)
				for (int x = Math.max(0, cx - r); x <= Math.min(w - 1, cx + r); x++)
					if ((x - cx) * (x - cx) + (y - cy) * (y - cy) <= r * r)
						px[y * w + x] = red;
		}
		return encode(w, h, px);
	}

	private static int mix(int r, int g, int b) {
		return (r << 16) | (g << 8) | b;
	}

	private static byte[] encode(int w, int h, int[] px) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		img.setRGB(0, 0, w, h, px, 0, w);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}
}
