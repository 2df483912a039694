/*
 * Draws a decorative hero image whose brightness, blue glow, rotating orbit arcs and twinkling
 * sparkles follow two levels, active and advanced, each running from 0 to 1. setMode sets new
 * targets and starts a 320 ms ease-out transition, which updateTransition advances on each onDraw;
 * the levels jump straight to their targets when the screen is hidden or system animations are
 * off. onSizeChanged must run before anything is drawn: it lays out a square artwork area, bakes
 * the artwork with faded edges into a view-sized bitmap and builds the shaders. While active or
 * mid-transition, onDraw schedules its next redraw 50 ms later instead of animating continuously.
 */
package app.eltabex.seekerquiet;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public final class QuietHeroView extends View {
  private static final long TRANSITION_MS = 320L;
  private static final long FRAME_MS = 50L;
  /**
   * Fraction of the artwork square's side used as the outer orbit's diameter, so a 400 px square
   * gives an orbit radius of 400 × 0.755 × 0.5 = 151 px.
   */
  private static final float ART_RING_DIAMETER = 0.755f;
  /**
   * Star positions are fractions of the artwork square's side, sizes are in dp and phases are
   * radians offsetting each star's sine pulse; all four arrays must have the same length, because
   * the path and glow arrays are sized from STAR_X.
   */
  private static final float[] STAR_X = {0.2551834f, 0.84689f, 0.13476874f, 0.8213716f};
  private static final float[] STAR_Y = {0.26953748f, 0.19138756f, 0.6937799f, 0.7751196f};
  private static final float[] STAR_SIZE = {4.5f, 3.2f, 2.5f, 3.6f};
  private static final float[] STAR_PHASE = {0.2f, 1.6f, 3.1f, 4.4f};

  private final Bitmap artwork;
  private Bitmap blendedArtwork;
  private final RectF artworkBounds = new RectF();
  private final RectF orbitBounds = new RectF();
  private final Paint artworkPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  private final Paint orbitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint starPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Path[] starPaths = new Path[STAR_X.length];
  private final Shader[] starGlows = new Shader[STAR_X.length];
  /**
   * Clears framePosted before invalidating, so the onDraw that follows may schedule another frame.
   */
  private final Runnable frame =
      () -> {
        framePosted = false;
        invalidate();
      };

  private float centerX;
  private float centerY;
  private float orbitRadius;
  private Shader advancedGlow;

  /**
   * The current drawn levels; the start values are captured when a transition begins, and the
   * targets are always 0 or 1.
   */
  private float activeLevel;
  private float advancedLevel;
  private float startActive;
  private float startAdvanced;
  private float targetActive;
  private float targetAdvanced;
  private long transitionStart;
  /**
   * Stays false until the first setMode, so both levels remain 0 until then.
   */
  private boolean initialized;
  private boolean screenVisible;
  private boolean framePosted;

  public QuietHeroView(Context context, AttributeSet attrs) {
    super(context, attrs);
    artwork = BitmapFactory.decodeResource(getResources(), R.drawable.quiet_hero_art);
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    orbitPaint.setStyle(Paint.Style.STROKE);
    orbitPaint.setStrokeCap(Paint.Cap.ROUND);
    starPaint.setStyle(Paint.Style.FILL);
  }

  void setMode(boolean active, boolean advanced) {
    final float nextActive = active ? 1f : 0f;
    // Advanced counts only while active, so setMode(false, true) targets 0 for both levels.
    final float nextAdvanced = active && advanced ? 1f : 0f;
    // Repeating the current targets returns early, so a running transition is not restarted.
    if (initialized && targetActive == nextActive && targetAdvanced == nextAdvanced) return;

    final long now = SystemClock.uptimeMillis();
    // Brings the levels to their present in-between values first, so the new transition starts
    // from what is on screen rather than jumping.
    updateTransition(now);
    initialized = true;
    startActive = activeLevel;
    startAdvanced = advancedLevel;
    targetActive = nextActive;
    targetAdvanced = nextAdvanced;
    transitionStart = now;
    if (!screenVisible || !ValueAnimator.areAnimatorsEnabled()) {
      activeLevel = targetActive;
      advancedLevel = targetAdvanced;
    }
    invalidate();
  }

  void setScreenVisible(boolean visible) {
    screenVisible = visible;
    if (!visible) {
      // Drops any pending frame and snaps to the targets, so a hidden view holds its final state
      // with no redraw loop running.
      removeCallbacks(frame);
      framePosted = false;
      activeLevel = targetActive;
      advancedLevel = targetAdvanced;
    }
    invalidate();
  }

  @Override
  protected void onDetachedFromWindow() {
    // Clearing screenVisible makes later draws snap the levels to their targets until
    // setScreenVisible(true) is called again.
    removeCallbacks(frame);
    framePosted = false;
    screenVisible = false;
    super.onDetachedFromWindow();
  }

  @Override
  protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    super.onSizeChanged(width, height, oldWidth, oldHeight);
    if (width <= 0 || height <= 0) return;

    centerX = width * 0.5f;
    centerY = height * 0.5f;
    // The square's side is the smaller of 1.2 × width and 1.18 × height, so the art can overflow
    // the view: a 1000×800 view gives min(1200, 944) = 944, with its left edge at 28 and its top
    // edge at −72.
    final float size = Math.min(width * 1.2f, height * 1.18f);
    artworkBounds.set(
        centerX - size * 0.5f,
        centerY - size * 0.5f,
        centerX + size * 0.5f,
        centerY + size * 0.5f);
    // This must come after artworkBounds is set, because baking draws the artwork into those
    // bounds.
    prepareBlendedArtwork(width, height);
    orbitRadius = size * ART_RING_DIAMETER * 0.5f;
    advancedGlow =
        new RadialGradient(
            centerX,
            centerY,
            orbitRadius * 1.08f,
            new int[] {0x24508EED, 0x1450BFE6, 0},
            null,
            Shader.TileMode.CLAMP);

    // Paths and glows use absolute view coordinates, so they are rebuilt on every size change.
    for (int i = 0; i < starPaths.length; ++i) {
      final float x = artworkBounds.left + size * STAR_X[i];
      final float y = artworkBounds.top + size * STAR_Y[i];
      final float radius = dp(STAR_SIZE[i]);
      starPaths[i] = makeSparkle(x, y, radius);
      starGlows[i] =
          new RadialGradient(
              x,
              y,
              radius * 3.5f,
              new int[] {0xAAE6FFFF, 0x445CF8E7, 0},
              null,
              Shader.TileMode.CLAMP);
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // advancedGlow is set only once a positive size is known, so this also keeps onDraw from using
    // blendedArtwork before it exists.
    if (advancedGlow == null) return;

    final long now = SystemClock.uptimeMillis();
    final boolean transitioning = updateTransition(now);
    final boolean canAnimate = screenVisible && isAttachedToWindow() && ValueAnimator.areAnimatorsEnabled();
    final float time = now / 1_000f;
    // Breathing scales alpha between 0.95 and 1.0, with a period of about 5.8 s (2π / 1.08); it
    // stays at 1 when nothing can animate.
    final float breathe = canAnimate ? 0.975f + 0.025f * (float) Math.sin(time * 1.08f) : 1f;

    // Alpha runs from 55 when inactive to 255 when fully active; for example, activeLevel 0.5 with
    // breathe 1 gives 155.
    artworkPaint.setAlpha((int) ((55f + 200f * activeLevel) * breathe));
    canvas.drawBitmap(blendedArtwork, 0, 0, artworkPaint);

    if (advancedLevel > 0f) {
      glowPaint.setShader(advancedGlow);
      glowPaint.setAlpha((int) (145f * advancedLevel));
      canvas.drawCircle(centerX, centerY, orbitRadius * 1.08f, glowPaint);
      // The shader is removed because drawTwinkles reuses glowPaint with each star's own shader.
      glowPaint.setShader(null);
      drawAdvancedOrbits(canvas, time);
    }

    if (activeLevel > 0f) drawTwinkles(canvas, time);
    // Frames keep coming while the target is active, which drives the breathing, orbits and
    // twinkles, or while a transition, including a fade to zero, is still running.
    if (canAnimate && (targetActive > 0f || transitioning)) scheduleFrame();
  }

  private void drawAdvancedOrbits(Canvas canvas, float time) {
    // Angles are in degrees, so the outer arcs turn 21° per second (one revolution in about 17 s),
    // and the inner arc turns the other way at three quarters of that speed.
    final float turn = time * 21f;

    orbitPaint.setColor(0xFF80D8FF);
    orbitPaint.setStrokeWidth(dp(1.2f));
    orbitPaint.setAlpha((int) (165f * advancedLevel));
    orbitBounds.set(
        centerX - orbitRadius,
        centerY - orbitRadius,
        centerX + orbitRadius,
        centerY + orbitRadius);
    canvas.drawArc(orbitBounds, turn, 82f, false, orbitPaint);
    canvas.drawArc(orbitBounds, turn + 190f, 44f, false, orbitPaint);

    // The inner ring sits 23 dp inside the outer ring.
    final float inner = orbitRadius - dp(23f);
    orbitPaint.setColor(0xFF64E7EB);
    orbitPaint.setStrokeWidth(dp(0.75f));
    orbitPaint.setAlpha((int) (103f * advancedLevel));
    orbitBounds.set(
        centerX - inner,
        centerY - inner,
        centerX + inner,
        centerY + inner);
    canvas.drawArc(orbitBounds, -turn * 0.75f, 65f, false, orbitPaint);
  }

  private void drawTwinkles(Canvas canvas, float time) {
    for (int i = 0; i < starPaths.length; ++i) {
      // Each star's wave runs from 0 to 1 with its own phase, so the stars pulse out of step; the
      // glow alpha peaks at 65 and the star alpha at 83, both scaled by activeLevel.
      final float wave = 0.5f + 0.5f * (float) Math.sin(time * 1.35f + STAR_PHASE[i]);
      // Because the bounds are square, these positions match the path centres built from the side
      // length in onSizeChanged.
      final float x = artworkBounds.left + artworkBounds.width() * STAR_X[i];
      final float y = artworkBounds.top + artworkBounds.height() * STAR_Y[i];

      glowPaint.setShader(starGlows[i]);
      glowPaint.setAlpha((int) (activeLevel * wave * 65f));
      // The drawn radius, STAR_SIZE × 3.5 dp, matches the radius of the star's glow gradient.
      canvas.drawCircle(x, y, dp(STAR_SIZE[i] * 3.5f), glowPaint);
      glowPaint.setShader(null);

      starPaint.setColor(0xFFE8FFFD);
      starPaint.setAlpha((int) (activeLevel * wave * 83f));
      canvas.drawPath(starPaths[i], starPaint);
    }
  }

  private static Path makeSparkle(float x, float y, float radius) {
    // Four quadratic curves join the tips at distance radius from the centre, with control points
    // pulled in to 0.17 of the radius, which gives a pinched four-pointed sparkle.
    final float inner = radius * 0.17f;
    final Path path = new Path();
    path.moveTo(x, y - radius);
    path.quadTo(x + inner, y - inner, x + radius, y);
    path.quadTo(x + inner, y + inner, x, y + radius);
    path.quadTo(x - inner, y + inner, x - radius, y);
    path.quadTo(x - inner, y - inner, x, y - radius);
    path.close();
    return path;
  }

  private boolean updateTransition(long now) {
    if (!initialized) return false;
    if (!screenVisible || !ValueAnimator.areAnimatorsEnabled()) {
      activeLevel = targetActive;
      advancedLevel = targetAdvanced;
      return false;
    }

    // Ease-out: 160 ms into the 320 ms transition, raw is 0.5 and eased is 1 − 0.25 = 0.75, so a
    // level moving from 0 to 1 reads 0.75; true is returned until raw reaches 1.
    final float raw = Math.min(1f, (now - transitionStart) / (float) TRANSITION_MS);
    final float eased = 1f - (1f - raw) * (1f - raw);
    activeLevel = startActive + (targetActive - startActive) * eased;
    advancedLevel = startAdvanced + (targetAdvanced - startAdvanced) * eased;
    return raw < 1f;
  }

  private void scheduleFrame() {
    // Prevents stacking several pending frames when other invalidations cause extra draws.
    if (framePosted) return;
    // Redraw at a low frame rate rather than continuously.
    framePosted = true;
    postDelayed(frame, FRAME_MS);
  }

  private void prepareBlendedArtwork(int width, int height) {
    if (blendedArtwork != null) blendedArtwork.recycle();
    blendedArtwork = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    final Canvas canvas = new Canvas(blendedArtwork);
    canvas.drawBitmap(artwork, null, artworkBounds, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
    // DST_IN keeps the drawn art only where the mask is opaque, so each edge fades out over 22 dp;
    // with a width of 1000 px at density 2, the horizontal stops fall at 0.044 and 0.956.
    final float fade = dp(22f);
    final Paint mask = new Paint(Paint.ANTI_ALIAS_FLAG);
    mask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    mask.setShader(
        new LinearGradient(
            0,
            0,
            width,
            0,
            new int[] {0, 0xFFFFFFFF, 0xFFFFFFFF, 0},
            new float[] {0f, fade / width, 1f - fade / width, 1f},
            Shader.TileMode.CLAMP));
    canvas.drawRect(0, 0, width, height, mask);
    mask.setShader(
        new LinearGradient(
            0,
            0,
            0,
            height,
            new int[] {0, 0xFFFFFFFF, 0xFFFFFFFF, 0},
            new float[] {0f, fade / height, 1f - fade / height, 1f},
            Shader.TileMode.CLAMP));
    canvas.drawRect(0, 0, width, height, mask);
    mask.setShader(null);
    mask.setXfermode(null);
  }

  private float dp(float value) {
    return value * getResources().getDisplayMetrics().density;
  }
}
