/*
 * Draws and drives a round of the game on an Android view. onDraw paints the ColorBox grid held by
 * MainActivity, the colour name and a round counter, and onTouchEvent scores each tap and moves
 * the shared game state on. Several main-thread Handler loops repost themselves while their
 * condition holds: the countdown redraw loop in timed mode, the step loop that shows the answer
 * before the game ends, and the lock-out flash after a miss. In tap mode, a hint timer deals a
 * fresh board after a long idle spell. Game state, mode and timing live in static MainActivity
 * fields that these loops read and write, and the context is always cast to MainActivity.
 */
package com.dorroren.colorsensemaster;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

public class GameView extends View {
	Context context;
	Paint hintPaint, labelPaint;
	
	/**
	 * Set by onSizeKnown and zero until then. Text is centred on viewWidth.
	 */
	int viewWidth, viewHeight;
	/**
	 * Set by pause and cleared by resume. While set, the hint timer does not replace the board.
	 */
	boolean paused = false;

	private Handler loopHandler = new Handler();
	private Runnable loopRun = new Runnable() {
		@Override
		public void run() {
			// This loop reposts itself every 50 ms only in timed mode while the game is starting or
			// playing. Once that stops being true it ends, and scheduleRedraw must start it again.
			if (!MainActivity.tapMode && (MainActivity.gameState == MainActivity.GAME_STATE_STARTING || MainActivity.gameState == MainActivity.GAME_STATE_PLAYING)) {
				redraw();
				loopHandler.postDelayed(loopRun, 50);
			}
		}
	};

	public GameView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public GameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public GameView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * hintPaint draws the counter circle and digits. labelPaint, bold italic, draws the lock-out
	 * frame and both status messages.
	 */
	private void init(Context context) {
		this.context = context;

		hintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		hintPaint.setTextAlign(Paint.Align.CENTER);

		labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		labelPaint.setTextAlign(Paint.Align.CENTER);
		labelPaint.setTextSize(getResources().getDimension(R.dimen.play_text_colorname_size));
		labelPaint.setStrokeWidth(8);
		labelPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC));
	}
	void updateSecondTick() {
		// Turns the remaining milliseconds into whole seconds, shifted by 100 ms. For example,
		// 3050 ms gives 2. Sound 161, the beep, plays once each time the value changes to 3, 2, 1
		// or 0.
		if (MainActivity.sessionTotal != (MainActivity.sessionElapsed - 100L) / 1000L) {
			MainActivity.sessionTotal = (MainActivity.sessionElapsed - 100L) / 1000L;
			if (MainActivity.sessionTotal < 4 && MainActivity.sessionTotal >= 0) {
				playSound(161);
			}
		}
	}
	/**
	 * In tap mode the circle shows getLevelIndexBase. In timed mode it shows whole seconds left,
	 * truncated, so 3999 ms shows 3. The digits turn light red from 3998 ms down, and the text
	 * baseline is moved by half the text size so it sits on the circle's centre.
	 */
	private void drawTimer(Canvas canvas, Paint paint) {
		if (paint != null) {
			float toTop = getResources().getDimension(R.dimen.topmenu_height);
			float yTime = getResources().getDimension(R.dimen.play_time_top_posy) + toTop;
			float textTop = getResources().getDimension(R.dimen.play_text_top_offset);
			float circleRadius = getResources().getDimension(R.dimen.play_text_top_size);
			String strTime;
			if (MainActivity.tapMode) {
				strTime = String.valueOf(((MainActivity) context).getLevelIndexBase());
			} else {
				// Seconds remaining:
				strTime = String.format(Locale.US, "%d", (int) ((float)MainActivity.sessionElapsed / 1000));
				updateSecondTick();
			}
			
			paint.setTextSize(circleRadius);
			paint.setColor(Color.GRAY);
			canvas.drawCircle(viewWidth / 2, yTime, circleRadius, paint);
			
			if ((!MainActivity.tapMode) && MainActivity.sessionElapsed <= 3998) {
				paint.setColor(Color.rgb(240, 128, 128));
			}
			else {
				paint.setColor(Color.WHITE);
			}
			canvas.drawText(strTime, viewWidth / 2, (float) (yTime + paint.getTextSize() / 2.0 - textTop), paint);
		}
	}
	/**
	 * Change to the current colour's score for one tap. The reward grows with the level and the
	 * penalty shrinks. For example, level 35 gives +0.8 or -1.0, and any level above 90 gives +4.0
	 * or -0.5.
	 */
	public static double scoreFor(int level, boolean correct) {
		double rval = 0.0;
		if (level <= 10) {
			rval = correct ? 0.1 : -1.5;
		}
		else if (level <= 20) {
			rval = correct ? 0.2 : -1.5;
		}
		else if (level <= 30) {
			rval = correct ? 0.4 : -1.0;
		}
		else if (level <= 40) {
			rval = correct ? 0.8 : -1.0;
		}
		else if (level <= 50) {
			rval = correct ? 0.8 : -1.0;
		}
		else if (level <= 60) {
			rval = correct ? 1.0 : -1.0;
		}
		else if (level <= 70) {
			rval = correct ? 1.5 : -0.5;
		}
		else if (level <= 80) {
			rval = correct ? 2.0 : -0.5;
		}
		else if (level <= 90) {
			rval = correct ? 3.0 : -0.5;
		}
		else {
			rval = correct ? 4.0 : -0.5;
		}
		return rval;
	}
	/**
	 * Shows either the relocation message or the boxes with the colour name. The countdown is
	 * updated before the timer so the digits use the fresh value, and the lock-out frame is drawn
	 * last, on top.
	 */
	private void drawBoard(Canvas canvas) {
		DebugLog.debug("GameView", "GameView::drawBoard(Canvas canvas) called...");
		if (relocating) {
			drawRelocationMessage(canvas);
		} else {
			int i;
			for (i = 0; i < ((MainActivity) context).pendingGames.size(); i++) {
				if (((MainActivity) context).pendingGames != null) {
					((MainActivity) context).pendingGames.get(i).draw(canvas, stepping);
				}
			}
			drawColorName(canvas);
		}
		// The countdown only moves when a frame is drawn, so in timed mode it depends on the
		// redraw loop running.
		updateCountdown();
		drawTimer(canvas, hintPaint);
		if (flashing) {
			drawLockedOutline(canvas);
		}
		DebugLog.debug("GameView", "GameView::drawBoard(Canvas canvas) end...");
	}
	/**
	 * Frames the whole grid, from the first box's top-left to the last box's bottom-right. The
	 * locked message goes below the grid at boardBottom plus 0.8 of the name offset, tinted for
	 * night or day mode with alpha 204.
	 */
	private void drawLockedOutline(Canvas canvas) {
		if (((MainActivity) context).pendingGames != null) {
			int nightColor = Color.argb(204, 255, 204, 102);
			int dayColor = Color.argb(204, 74, 134, 174);
			if (((MainActivity) context).nightMode)
				labelPaint.setColor(nightColor);
			else
				labelPaint.setColor(dayColor);
			int left = ColorBox.getEdgeX(((MainActivity) context).pendingGames, true);
			int top = ColorBox.getEdgeY(((MainActivity) context).pendingGames, true);
			int right = ColorBox.getEdgeX(((MainActivity) context).pendingGames, false);
			int bottom = ColorBox.getEdgeY(((MainActivity) context).pendingGames, false);

			labelPaint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(left, top, right, bottom, labelPaint);
			labelPaint.setStyle(Paint.Style.FILL);
			float labelTop = getResources().getDimension(R.dimen.play_text_colorname_pos_offset) * 0.8F;
			String msgLocked = getResources().getString(R.string.cap_play_msg_locked);
			canvas.drawText(msgLocked, viewWidth / 2, labelTop + ColorBox.boardBottom, labelPaint);
		}
	}
	/**
	 * Posts the timed-mode redraw loop, which then keeps itself alive while its condition holds.
	 */
	private void postRedrawDelayed(int time) {
		if (loopHandler != null) {
			if (loopRun != null) {
				loopHandler.postDelayed(loopRun, time);
			}
		}
	}
	private void drawRelocationMessage(Canvas canvas) {
		int nightColor = Color.argb(204, 255, 204, 102);
		int dayColor = Color.argb(204, 74, 134, 174);
		if (((MainActivity) context).nightMode)
			labelPaint.setColor(nightColor);
		else
			labelPaint.setColor(dayColor);
		labelPaint.setStyle(Paint.Style.FILL);
		canvas.drawText(getResources().getString(R.string.cap_play_msg_relocation), viewWidth / 2, viewHeight / 2, labelPaint);
	}
	
	/**
	 * One-shot redraw, used to repaint soon after a new tap-mode board is dealt.
	 */
	private Handler lockHandler = new Handler();
	private Runnable lockRun = new Runnable() {
		@Override
		public void run() {
			redraw();
		}
	};
	/**
	 * While the answer is shown, the first tick starts the step clock. After 3300 ms the game ends
	 * as over in tap mode or timed out in timed mode. stepPending is reset so the next step starts
	 * a fresh clock.
	 */
	private void updateStep() {
		if (MainActivity.gameState == MainActivity.GAME_STATE_SHOWING_ANSWER) {
			if (stepPending) {
				stepPending = false;
				stepStartTime = System.currentTimeMillis();
				stepping = true;
			}
			if (stepStartTime + 10L <= System.currentTimeMillis()) {
				stepping = true;
			}
			if (stepStartTime + 3300L <= System.currentTimeMillis()) {
				stepping = false;
				stepPending = true;
				if (MainActivity.tapMode) {
					MainActivity.gameState = MainActivity.GAME_STATE_OVER;
					((MainActivity) context).endGame();
				} else {
					MainActivity.gameState = MainActivity.GAME_STATE_TIMEOUT;
					((MainActivity) context).endGame();
				}
			}
		}
	}

	/**
	 * sessionElapsed holds the time left: 7450 ms minus the time since sessionStart. For example,
	 * 2000 ms in leaves 5450. From 2000 ms left the highlight is marked busy.
	 */
	private void updateCountdown() {
		if ((!MainActivity.tapMode) && MainActivity.gameState == MainActivity.GAME_STATE_PLAYING)
		{
			MainActivity.sessionElapsed = 7450 - (System.currentTimeMillis() - MainActivity.sessionStart);
			if (MainActivity.sessionElapsed <= 2000) {
				((MainActivity) context).setHighlightBusy(true);
			}
			// startStep moves the state on to showing the answer, so this block runs at most once
			// per countdown.
			if (MainActivity.sessionElapsed < 10) {
				MainActivity.sessionElapsed = 0;
				startStep();
				playSound(5);
				((MainActivity) context).clearHighlight();
			}
		}
	}
	/**
	 * Also drops any pending hint or relocation, so no board is dealt while paused.
	 */
	public void pause() {
		paused = true;
		cancelHints();
	}
	/**
	 * Tap mode has no countdown, so no redraw loop is started there.
	 */
	public void scheduleRedraw(int time) {
		if (!MainActivity.tapMode) {
			postRedrawDelayed(time);
		}
	}
	/**
	 * Colours the name label outside the canvas, which goes unused. The label's background must be
	 * a GradientDrawable, or the cast throws.
	 */
	public void drawColorName(Canvas c) {
		TextView colorName = (TextView)((MainActivity) context).findViewById(R.id.tvColorName);
		GradientDrawable divDrawable = (GradientDrawable)colorName.getBackground();
		divDrawable.setColor(ColorPalette.colors.get(ColorBox.selectedIndex).getArgb());
		colorName.setTextColor(MainActivity.colorStore.getInverseRgb(ColorBox.selectedIndex));
		colorName.setText(ColorPalette.colors.get(ColorBox.selectedIndex).label);
	}
	public void resume() {
		paused = false;
	}
	public void postLock(int time) {
		lockHandler.postDelayed(lockRun, time);
	}
	/**
	 * Removes every pending post of the redraw loop, ending it until scheduleRedraw is called
	 * again.
	 */
	public void stopLoop() {
		if (loopHandler != null)
			loopHandler.removeCallbacks(loopRun);
	}
	public void playSound(int soundId) {
		((MainActivity) context).playSound(soundId);
	}

	/**
	 * While true, the board is replaced by the relocation message and taps are ignored.
	 * cancelHints clears it.
	 */
	private boolean relocating = false;
	private Handler relocationHandler = new Handler();
	/**
	 * Deals a new board for tap mode. On success it returns to playing and re-arms the hint timer.
	 * If no board can be built, the app exits.
	 */
	private Runnable relocationRun = new Runnable() {
		@Override
		public void run() {
			if (((MainActivity) context).startGame(false, true)) {
				MainActivity.gameState = MainActivity.GAME_STATE_PLAYING;
				postLock(50);
				scheduleHint();
			} else {
				((MainActivity) context).exitApp();
			}
		}
	};
	public void cancelRelocation() {
		if (relocationHandler != null) {
			relocationHandler.removeCallbacks(relocationRun);
		}
	}
	private Handler hintHandler = new Handler();
	/**
	 * Fires only in tap mode while playing and not paused. It shows the relocation message, then
	 * deals a new board 1500 ms later.
	 */
	private Runnable hintRun = new Runnable() {
		@Override
		public void run() {
			if (MainActivity.tapMode && MainActivity.gameState == MainActivity.GAME_STATE_PLAYING && (!paused)) {
				relocating = true;
				redraw();
				relocationHandler.postDelayed(relocationRun, 1500);
			}
		}
	};
	/**
	 * Cancels first so only one hint is pending. Each new board restarts the 38011 ms wait.
	 */
	public void scheduleHint() {
		cancelHints();
		hintHandler.postDelayed(hintRun, 38011);
	}
	/**
	 * Also cancels a relocation already under way and clears relocating, so the board is drawn
	 * again.
	 */
	public void cancelHints() {
		cancelRelocation();
		if (hintHandler != null) {
			hintHandler.removeCallbacks(hintRun);
		}
		relocating = false;
	}
	private Handler stepHandler = new Handler();
	/**
	 * Keeps ticking every 50 ms while stepping is set. updateStep clears stepping when the answer
	 * time runs out, which ends the loop.
	 */
	private Runnable stepRun = new Runnable() {
		@Override
		public void run() {
			updateStep();
			if (stepping) {
				redraw();
				stepHandler.postDelayed(stepRun, 50);
			}
		}
	};
	private boolean stepping = false;
	/**
	 * The state is set before the first tick so updateStep acts on it.
	 */
	public void startStep() {
		MainActivity.gameState = MainActivity.GAME_STATE_SHOWING_ANSWER;
		stepHandler.postDelayed(stepRun, 50);
	}
	public void cancelStep() {
		if (stepHandler != null) {
			stepHandler.removeCallbacks(stepRun);
		}
	}

	/**
	 * Lock-out after a miss in timed mode. While flashing, taps are ignored and drawBoard adds the
	 * frame. flashRun only polls until 1243 ms pass and clears the flag; repainting is left to the
	 * redraw loop.
	 */
	private long flashStartTime = 0;
	private boolean flashing = false;
	private Handler flashHandler = new Handler();
	private Runnable flashRun = new Runnable() {
		@Override
		public void run() {
			if (!MainActivity.tapMode && flashing) {
				if (System.currentTimeMillis() >= flashStartTime + 1243) {
					flashing = false;
				}
				else {
					flashHandler.postDelayed(flashRun, 50);
				}
			}
		}
	};
	public void startFlash() {
		flashing = true;
		flashStartTime = System.currentTimeMillis();
		flashHandler.postDelayed(flashRun, 0);
	}
	public void cancelFlash() {
		flashing = false;
		if (flashHandler != null) {
			flashHandler.removeCallbacks(flashRun);
		}
	}
	static Rect tmpRect = new Rect(0, 0, 0, 0);
	/**
	 * Must run after layout. Before then the sizes are zero, setBoardSize ignores them, and
	 * fillBoard cannot build a board.
	 */
	public void onSizeKnown() {
		viewWidth = getWidth();
		viewHeight = getHeight();
		// Size of the whole board area.
		ColorBox.setBoardSize(viewWidth, viewHeight);
	}
	public void redraw() {
		invalidate();
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		DebugLog.debug("GameView", "onDraw(Canvas canvas) called...");

		// Only states numbered at or above playing draw the board.
		if (MainActivity.gameState >= MainActivity.GAME_STATE_PLAYING) {
			drawBoard(canvas);
		}
		DebugLog.debug("GameView", "onDraw(Canvas canvas) end...");
	}
	/**
	 * True means the next showing-answer tick starts a fresh step clock.
	 */
	private boolean stepPending = true;
	private long stepStartTime = 0L;
	public void resetStepTimer() {
		stepStartTime = 0;
	}
	/**
	 * Handles only a press while playing. Moves, releases and presses in other states go to the
	 * default handler, as do presses during a flash or relocation.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int X = (int) event.getX();
		final int Y = (int) event.getY();
		switch (MainActivity.gameState) {
		case MainActivity.GAME_STATE_PLAYING:
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				if (flashing) {
					return super.onTouchEvent(event);
				}
				if (relocating) {
					return super.onTouchEvent(event);
				} else {
					int col = ColorBox.findBoxAt(((MainActivity) context).pendingGames, X, Y);
					if (col == -1) {
						//nothing hit
					} else {
						// findBoxAt returns -7769 for the odd box.
						if (col == -7769) {
							//clicked marked color
							ColorPalette.values[ColorBox.selectedIndex] += scoreFor(((MainActivity) context).getCurrentLevel(), true);
							// Rounds the score to one decimal, so 2.34 becomes 2.3.
							ColorPalette.values[ColorBox.selectedIndex] = Math.round(ColorPalette.values[ColorBox.selectedIndex] * 10.0) / 10.0F;
							// The level must match its stored checksum before the game goes on;
							// any mismatch restarts the game.
							if (((MainActivity) context).playLog.matchesChecksum(((MainActivity) context).getCurrentLevel())) {
								((MainActivity) context).checkScore();
								// Past level B the game restarts. Inside the range A to B the game
								// ends as cleared. Below A play moves on to the next level.
								if (MainActivity.getLevelOffsetValue() > MainActivity.getUpperLevelLimit()) {
									((MainActivity) context).restartGame();
									return true;
								} else {
									if (MainActivity.getLevelOffsetValue() >= MainActivity.getLowerLevelBoundary() && MainActivity.getLevelOffsetValue() <= MainActivity.getUpperLevelLimit()) {
										playSound(4);
										MainActivity.gameState = MainActivity.GAME_STATE_CLEARED;
										((MainActivity) context).endGame();
									} else {
										playSound(3);
										((MainActivity) context).advanceIfValid();
										((MainActivity) context).playLog.checkAndRepair();
										// After advancing, the level must equal the log's value
										// times its divisor, rounded, or the game restarts.
										if (((MainActivity) context).getCurrentLevel() != (int)Math.round(((MainActivity) context).playLog.getValue() * ((MainActivity) context).playLog.getDivisor())) {
											//Level out of sync
											((MainActivity) context).restartGame();
											return true;
										} else {
											((MainActivity) context).playLog.storeChecksum(((MainActivity) context).getCurrentLevel());
											// A new board is dealt. Tap mode re-arms the lock
											// redraw and the hint timer, and timed mode restarts
											// the countdown.
											if (((MainActivity) context).startGame(false, false))
											{
												MainActivity.gameState = MainActivity.GAME_STATE_PLAYING;
												if (MainActivity.tapMode) {
													postLock(0);
													scheduleHint();
												} else {
													MainActivity.resetSession();
													((MainActivity) context).setHighlightBusy(false);
												}
												((MainActivity) context).updateGameTexts();
												((MainActivity) context).setGameFlag(false);
												// Levels of 80 and up clear the highlight.
												if (((MainActivity) context).getCurrentLevel() > 79.1409)
												{
													((MainActivity) context).clearHighlight();
												}
											}
										}
									}
								}
							} else {
								((MainActivity) context).restartGame();
								return true;
							}
						} else {
							// A wrong box costs score in the same way, using the penalty side of
							// scoreFor.
							ColorPalette.values[ColorBox.selectedIndex] += scoreFor(((MainActivity) context).getCurrentLevel(), false);
							ColorPalette.values[ColorBox.selectedIndex] = Math.round(ColorPalette.values[ColorBox.selectedIndex] * 10.0) / 10.0F;

							if (MainActivity.tapMode) {
								// In tap mode each miss advances a counter guarded by its own
								// checksum log. A mismatch before or after restarts the game.
								if (((MainActivity) context).tapCountLog.matchesChecksum(((MainActivity) context).getLevelIndexBase())) {
									((MainActivity) context).advanceLevelBaseStep();
									((MainActivity) context).tapCountLog.checkAndRepair();
									if (((MainActivity) context).getLevelIndexAlt() != (int)Math.round(((MainActivity) context).tapCountLog.getValue() * ((MainActivity) context).tapCountLog.getDivisor())) {
										((MainActivity) context).restartGame();
										return true;
									} else {
										((MainActivity) context).tapCountLog.storeChecksum(((MainActivity) context).getLevelIndexBase());
										// Once the base value passes the lower bound, the miss
										// ends play: hints stop and the answer is shown.
										if (MainActivity.getLevelBaseValue() > MainActivity.getLowerLevelBound()) {
											cancelHints();
											startStep();
											((MainActivity) context).clearHighlight();
											playSound(5);
										} else {
											playSound(2);
										}
									}
								} else {
									((MainActivity) context).restartGame();
									return true;
								}
							} else {
								// In timed mode, a miss with at least 3521 ms left starts the
								// lock-out; later misses only sound.
								if (MainActivity.sessionElapsed >= 3521) {
									startFlash();
								}
								playSound(2);
							}
						}
					}
					// Repaints after any press that reached the grid, hit or miss.
					redraw();
				}
				break;
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
			default:
				return super.onTouchEvent(event);
			}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}
}
