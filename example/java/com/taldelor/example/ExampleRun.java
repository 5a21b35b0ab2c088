package com.taldelor.example;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inspector.WindowInspector;
import android.widget.EditText;
import android.widget.TextView;

import com.taldelor.Await;
import com.taldelor.qihoo.layout.ChatRightLayout;
import com.taldelor.qihoo.layout.ChatRoomLayout;
import com.taldelor.qihoo.view.WaveButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.Stubs;

/**
 * Runs the example here, under Robolectric against the stubs: mvn -B test -Dtest=ExampleRun.
 * The game starts, the record button and the danmu overlay appear, a tap opens the chat window, a
 * text is sent, and what each window shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void run() {
		start("player1");
		print("after start-up");
		tap(find(WaveButton.class));
		Await.until("the chat window", () -> find(ChatRoomLayout.class) != null);
		print("after a tap on the record button");
		EditText input = find(EditText.class);
		input.setText("hello from player1");
		((ViewGroup) input.getParent()).getChildAt(1).performClick();
		Await.until("the sent text's row", () -> find(ChatRightLayout.class) != null);
		print("after sending a text");
	}

	/** Starts the stubs and the game; returns once the record button and the danmu overlay show. */
	public static GameActivity start(String token) {
		Stubs.startAll();
		installAssets();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
				.putExtra(GameActivity.EXTRA_TOKEN, token);
		GameActivity game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
		Await.until("the record button and the danmu overlay",
				() -> find(WaveButton.class) != null && danmuOverlay() != null, 30000);
		return game;
	}

	/**
	 * A game's build packs the overlay's assets (src/main/assets) into its APK. Robolectric runs
	 * with no APK, so they are packed into one here and added to the app's assets.
	 */
	private static void installAssets() {
		try {
			File apk = File.createTempFile("overlay-assets", ".apk");
			apk.deleteOnExit();
			ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
			for (File file : new File("src/main/assets").listFiles()) {
				zip.putNextEntry(new ZipEntry("assets/" + file.getName()));
				Files.copy(file.toPath(), zip);
				zip.closeEntry();
			}
			zip.close();
			RuntimeEnvironment.getApplication().getAssets().addAssetPath(apk.getPath());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The first view of this type in the overlay's windows, or null. */
	public static <T extends View> T find(Class<T> type) {
		for (View root : WindowInspector.getGlobalWindowViews()) {
			T found = find(root, type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view) && view.isShown()) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The danmu overlay is the window that lets touches through to the game. */
	public static View danmuOverlay() {
		for (View root : WindowInspector.getGlobalWindowViews()) {
			if (root.isShown() && (((WindowManager.LayoutParams) root.getLayoutParams()).flags
					& WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0) {
				return root;
			}
		}
		return null;
	}

	/** A press and a release with no move. */
	public static void tap(View view) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	private static void print(String when) {
		System.out.println("== " + when);
		for (View root : WindowInspector.getGlobalWindowViews()) {
			if (root.isShown()) {
				print(root, "  ");
			}
		}
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight() + text);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
