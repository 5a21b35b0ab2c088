package com.taldelor.example;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.taldelor.qihoo.PopupRegistry;

/**
 * The host's part of the example: a game's Activity starts the chat overlay with one call. Its
 * access token comes from the game's own sign-in; here it is the Intent's "token" extra.
 */
public class GameActivity extends Activity {
	public static final String APP_KEY = "example-game";
	public static final String EXTRA_TOKEN = "token";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView game = new TextView(this);
		game.setText("the game");
		game.setTextColor(Color.WHITE);
		game.setGravity(Gravity.CENTER);
		game.setBackgroundColor(0xFF263238);
		setContentView(game);

		String token = getIntent().getStringExtra(EXTRA_TOKEN);
		PopupRegistry.init(this, APP_KEY, token != null ? token : "player1");
	}
}
