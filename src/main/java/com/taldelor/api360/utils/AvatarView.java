/*
 * Shows a cached picture file when it decodes. Otherwise it shows the default drawable and, when
 * there is an http URL and a local path, downloads the file on a background thread. The result is
 * shown on the main thread only if the view still points at that path. The setters only store
 * values, so load must be called after them.
 */
package com.taldelor.api360.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * A user's picture: the file at the local path when there is one, else the default image while the
 * URL is fetched into that path.
 */
public class AvatarView extends ImageView {

	private Drawable defaultImage;
	private String url;
	private String localPath;

	public AvatarView(Context context) {
		super(context);
		setScaleType(ScaleType.CENTER_CROP);
	}

	public void setDefaultImage(Drawable image) {
		defaultImage = image;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public void load() {
		// These copies keep a later setLocalPath or setUrl from changing what this load fetches.
		// The main-thread callback compares the copy with the current field.
		final String path = localPath;
		final String from = url;
		Bitmap bitmap = path == null || path.length() == 0 ? null : BitmapFactory.decodeFile(path);
		if (bitmap != null) {
			setImageBitmap(bitmap);
			return;
		}
		setImageDrawable(defaultImage);
		if (from == null || !from.startsWith("http") || path == null || path.length() == 0) {
			return;
		}
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				File file = new File(path);
				try {
					// Any failure while creating the folder, opening the URL or copying deletes
					// the partial file, so a later load does not decode half an image.
					file.getParentFile().mkdirs();
					InputStream in = new URL(from).openStream();
					OutputStream out = new FileOutputStream(file);
					byte[] buffer = new byte[4096];
					for (int n; (n = in.read(buffer)) > 0;) {
						out.write(buffer, 0, n);
					}
					out.close();
					in.close();
				} catch (Exception e) {
					file.delete();
					return;
				}
				final Bitmap fetched = BitmapFactory.decodeFile(path);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// the row may have been bound to another sender meanwhile
						if (fetched != null && path.equals(localPath)) {
							setImageBitmap(fetched);
						}
					}
				});
			}
		}).start();
	}
}
