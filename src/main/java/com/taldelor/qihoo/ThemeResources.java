package com.taldelor.qihoo;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Drawables from the overlay's assets. A "*.9.png" is a nine-patch in its plain form: a one-pixel
 * border whose black pixels mark the stretchable columns and rows (top and left) and the content
 * padding (bottom and right); it is turned into a NinePatchDrawable here.
 */
public class ThemeResources {

	private final AssetImageLoader loader = new AssetImageLoader();

	public Drawable getDrawable(Context context, String name) {
		if (!name.endsWith(".9.png")) {
			return getDefaultDrawable(context, name);
		}
		return createNinePatch(context.getResources(), loader.loadBitmap(context, name), name);
	}

	/** A plain bitmap drawable, never a nine-patch. */
	public Drawable getDefaultDrawable(Context context, String name) {
		return new BitmapDrawable(context.getResources(), loader.loadBitmap(context, name));
	}

	/** The selected image while pressed or selected, the normal one otherwise. */
	public StateListDrawable createSelector(Context context, String selected, String normal) {
		StateListDrawable selector = new StateListDrawable();
		Drawable selectedDrawable = getDrawable(context, selected);
		selector.addState(new int[] { android.R.attr.state_pressed }, selectedDrawable);
		selector.addState(new int[] { android.R.attr.state_selected }, selectedDrawable);
		selector.addState(new int[0], getDrawable(context, normal));
		return selector;
	}

	private static NinePatchDrawable createNinePatch(Resources res, Bitmap source, String name) {
		int width = source.getWidth() - 2;
		int height = source.getHeight() - 2;
		int[] xDivs = marks(source, 1, 0, 1, 0, width);
		int[] yDivs = marks(source, 0, 1, 0, 1, height);
		int[] xPadding = marks(source, 1, height + 1, 1, 0, width);
		int[] yPadding = marks(source, width + 1, 1, 0, 1, height);
		Rect padding = new Rect(
				xPadding.length > 0 ? xPadding[0] : 0, yPadding.length > 0 ? yPadding[0] : 0,
				xPadding.length > 0 ? width - xPadding[xPadding.length - 1] : 0,
				yPadding.length > 0 ? height - yPadding[yPadding.length - 1] : 0);
		Bitmap bitmap = Bitmap.createBitmap(source, 1, 1, width, height);
		return new NinePatchDrawable(res, bitmap, chunk(xDivs, yDivs, padding), padding, name);
	}

	/** Start and end (exclusive) of each run of black border pixels, inside the border. */
	private static int[] marks(Bitmap source, int x, int y, int dx, int dy, int length) {
		int[] runs = new int[length + 1];
		int count = 0;
		boolean inside = false;
		for (int i = 0; i <= length; i++) {
			boolean black = i < length && source.getPixel(x + dx * i, y + dy * i) == Color.BLACK;
			if (black != inside) {
				runs[count++] = i;
				inside = black;
			}
		}
		int[] result = new int[count];
		System.arraycopy(runs, 0, result, 0, count);
		return result;
	}

	/** The serialized nine-patch chunk the platform reads: divs, padding, one colour per cell. */
	private static byte[] chunk(int[] xDivs, int[] yDivs, Rect padding) {
		int colors = (xDivs.length + 1) * (yDivs.length + 1);
		ByteBuffer buffer = ByteBuffer.allocate(32 + 4 * (xDivs.length + yDivs.length + colors))
				.order(ByteOrder.nativeOrder());
		buffer.put((byte) 1).put((byte) xDivs.length).put((byte) yDivs.length).put((byte) colors);
		buffer.putInt(0).putInt(0);
		buffer.putInt(padding.left).putInt(padding.right).putInt(padding.top).putInt(padding.bottom);
		buffer.putInt(0);
		for (int div : xDivs) {
			buffer.putInt(div);
		}
		for (int div : yDivs) {
			buffer.putInt(div);
		}
		for (int i = 0; i < colors; i++) {
			buffer.putInt(1);
		}
		return buffer.array();
	}
}
