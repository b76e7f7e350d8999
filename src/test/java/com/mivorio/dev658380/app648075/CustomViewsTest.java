/*
 * Checks the app's custom views, all inflated from one example layout in an AppTheme context,
 * under native graphics. Each view is measured, laid out and drawn into bitmaps, or fed touch
 * events, window insets and looper time. render is the shared drawing path: it paints a white
 * bitmap the size of the view and draws the view over it. Tests then compare its pixels against
 * white, a row colour or an earlier render. Views must be measured and laid out before render,
 * because the bitmap is sized from the laid-out width and height.
 */
package com.mivorio.dev658380.app648075;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomViewsTest {
	/**
	 * The theme wrapper lets the inflated views resolve the app theme's attributes.
	 */
	private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
	/**
	 * JUnit creates a new instance for each test, so every test gets a freshly inflated tree with
	 * no parent.
	 */
	private final View example = LayoutInflater.from(context).inflate(R.layout.custom_views_example, null);

	/**
	 * EXACTLY fixes a side at the given size, while AT_MOST, from atMost, only caps it and lets
	 * the view choose.
	 */
	private static int exactly(int size) {
		return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
	}

	private static int atMost(int size) {
		return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.AT_MOST);
	}

	private static Bitmap render(View view) {
		// createBitmap rejects a zero width or height, so render needs a view that has been laid
		// out.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		view.draw(canvas);
		return bitmap;
	}

	@Test
	public void aspectRatioViewSizesOneSideFromTheOther() {
		// The placeholder drawable is 20x10
		View heightFromWidth = example.findViewById(R.id.views_height_from_width);
		// For a 20x10 drawable a fixed width of 300 gives 300 * 10 / 20 = 150 for the height.
		heightFromWidth.measure(exactly(300), atMost(1000));
		assertEquals(150, heightFromWidth.getMeasuredHeight());

		View widthFromHeight = example.findViewById(R.id.views_width_from_height);
		// The same ratio run the other way: a fixed height of 150 gives 150 * 20 / 10 = 300 for
		// the width.
		widthFromHeight.measure(atMost(1000), exactly(150));
		assertEquals(300, widthFromHeight.getMeasuredWidth());
	}

	@Test
	public void tintableImageViewTintsByState() {
		ImageView tinted = example.findViewById(R.id.views_tinted);
		// PorterDuffColorFilter equality compares colour and mode, so this checks the exact
		// unselected tint before the selected state switches it.
		assertEquals(new PorterDuffColorFilter(0xff757575, PorterDuff.Mode.SRC_IN), tinted.getColorFilter());
		tinted.setSelected(true);
		assertEquals(new PorterDuffColorFilter(0xff1565c0, PorterDuff.Mode.SRC_IN), tinted.getColorFilter());
	}

	@Test
	public void scrimLayoutsDrawTheScrimOverTheInsetsTheyAreGiven() {
		for (int id : new int[] {R.id.views_scrim_frame, R.id.views_scrim_linear, R.id.views_scrim_relative}) {
			View layout = example.findViewById(id);
			layout.measure(exactly(100), exactly(60));
			layout.layout(0, 0, 100, 60);
			Bitmap plain = render(layout);
			// Insets of left 4, top 10, right 0 and bottom 5 on a 100x60 layout cover rows 0 to 9,
			// rows 55 to 59 and columns 0 to 3.
			layout.dispatchApplyWindowInsets(new WindowInsets.Builder()
					.setSystemWindowInsets(Insets.of(4, 10, 0, 5)).build());
			Bitmap scrimmed = render(layout);
			// Darker under the top, bottom and left insets; untouched elsewhere
			for (int[] p : new int[][] {{50, 0}, {50, 9}, {50, 55}, {50, 59}, {0, 30}, {3, 30}}) {
				// Over a white background, a lower red channel means the scrim darkened the pixel.
				assertTrue(Color.red(scrimmed.getPixel(p[0], p[1])) < Color.red(plain.getPixel(p[0], p[1])));
			}
			// The first pixels past each band (y 10, y 54, x 4), the middle, and x 99, since the
			// right inset is 0.
			for (int[] p : new int[][] {{50, 10}, {50, 30}, {50, 54}, {4, 30}, {99, 30}}) {
				assertEquals(plain.getPixel(p[0], p[1]), scrimmed.getPixel(p[0], p[1]));
			}
		}
	}

	@Test
	public void slidingPanelHidesWhenItsFadeEnds() {
		// An activity attaches the layout to a window so the animation can run on the looper.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setContentView(example);
		shadowOf(Looper.getMainLooper()).idle();
		SlidingPanel panel = example.findViewById(R.id.views_panel);
		Animation fade = AnimationUtils.loadAnimation(activity, R.anim.fade);
		// The panel's own listener is attached to the fade; its end callback is what sets the
		// panel to GONE.
		fade.setAnimationListener(panel.animationListener);
		panel.startAnimation(fade);
		assertEquals(View.VISIBLE, panel.getVisibility());
		// 400 ms of looper time lets the fade finish, which hasEnded confirms before the
		// visibility is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertTrue(fade.hasEnded());
		assertEquals(View.GONE, panel.getVisibility());
	}

	/**
	 * Holder that reports, through the divider callback, the visible flag bound for its position.
	 */
	static class Row extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerVisibilityCallback {
		boolean visible;

		Row(View view) {
			super(view);
		}

		@Override
		public boolean isVisible() {
			return visible;
		}
	}

	@Test
	public void dividerDecorationDrawsDividersInTheGapAboveRowsTheCallbackAllows() {
		// Twelve 60 px rows in a 400 px list: only the first seven are attached, the seventh
		// reaching past the bottom edge.
		final boolean[] visible = {true, true, false, true, false, false, true, true, false, true, false, true};
		RecyclerView list = new RecyclerView(context);
		list.setLayoutManager(new LinearLayoutManager(context));
		list.setAdapter(new RecyclerView.Adapter<Row>() {
			@Override
			public Row onCreateViewHolder(ViewGroup parent, int viewType) {
				View row = new View(parent.getContext());
				row.setBackgroundColor(Color.BLUE);
				row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 60));
				return new Row(row);
			}

			@Override
			public void onBindViewHolder(Row holder, int position) {
				holder.visible = visible[position];
			}

			@Override
			public int getItemCount() {
				return visible.length;
			}
		});
		// The decoration gets no drawable argument here; the check only needs the gap pixel to
		// differ from the white background and the blue rows.
		list.addItemDecoration(new SelectiveDividerItemDecoration(context, null, LinearLayoutManager.VERTICAL));
		list.measure(exactly(100), exactly(400));
		list.layout(0, 0, 100, 400);
		assertDividersAboveRows(list, visible);

		// After a scroll the first attached row answers true and still gets its divider
		((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(6, 0);
		// Measuring and laying out again applies the scroll, after which position 6 is the first
		// child and the same check runs on the new set of rows.
		list.measure(exactly(100), exactly(400));
		list.layout(0, 0, 100, 400);
		assertEquals(6, list.getChildLayoutPosition(list.getChildAt(0)));
		assertDividersAboveRows(list, visible);
	}

	/** Checks the pixel right above each row: a divider (neither background nor row) only where one is due. */
	private static void assertDividersAboveRows(RecyclerView list, boolean[] visible) {
		Bitmap drawn = render(list);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			int position = list.getChildLayoutPosition(row);
			// A row at top 0 has no pixel above it, and a row starting below the bitmap has none
			// inside it, so both are skipped.
			if (row.getTop() > 0 && row.getTop() <= drawn.getHeight()) {
				int above = drawn.getPixel(50, row.getTop() - 1);
				// Position 0 is the header and never gets one
				assertEquals("row " + position, position > 0 && visible[position], above != Color.WHITE && above != Color.BLUE);
			}
		}
	}

	@Test
	public void textureSizeViewsRecordTheHardwareCanvasMaximum() {
		// A canvas that claims hardware acceleration and reports maximum bitmap sizes of 4096 by
		// 2048, the values the probe view should record.
		Canvas hardware = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)) {
			@Override
			public boolean isHardwareAccelerated() {
				return true;
			}

			@Override
			public int getMaximumBitmapWidth() {
				return 4096;
			}

			@Override
			public int getMaximumBitmapHeight() {
				return 2048;
			}
		};
		ViewGroup layout = (ViewGroup) example;
		// The probe is expected as the last child of the example's root.
		View probe = layout.getChildAt(layout.getChildCount() - 1);
		assertTrue(probe instanceof MaxTextureSizeView);
		layout.measure(exactly(400), exactly(400));
		layout.layout(0, 0, 400, 400);
		layout.draw(hardware);
		// The limits are read from static fields, so they outlive the view that set them.
		assertEquals(4096, TextureLimits.maxWidth);
		assertEquals(2048, TextureLimits.maxHeight);
		// The probe view leaves its parent after its first draw; the layout stops drawing itself
		assertNull(probe.getParent());
		assertTrue(layout.willNotDraw());
	}

	/**
	 * A parent that accepts only vertical nested scrolls, records each value the child dispatches,
	 * and always claims -5 of the pre-scroll.
	 */
	static class ScrollParent extends FrameLayout {
		int preScrollDy, consumedDy, unconsumedDy;
		boolean stopped;

		ScrollParent(Context context) {
			super(context);
		}

		@Override
		public boolean onStartNestedScroll(View child, View target, int axes) {
			return axes == View.SCROLL_AXIS_VERTICAL;
		}

		@Override
		public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
			preScrollDy = dy;
			// Out of a dy of -20 the parent takes -5, which leaves -15 for the child.
			consumed[1] = -5;
		}

		@Override
		public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
			consumedDy = dyConsumed;
			unconsumedDy = dyUnconsumed;
		}

		@Override
		public void onStopNestedScroll(View child) {
			super.onStopNestedScroll(child);
			stopped = true;
		}
	}

	@Test
	public void nestedScrollWebViewDispatchesADragToItsParent() {
		ScrollParent parent = new ScrollParent(context);
		NestedScrollWebView web = example.findViewById(R.id.views_web);
		((ViewGroup) web.getParent()).removeView(web);
		parent.addView(web);
		web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 50, 0));
		assertTrue(web.hasNestedScrollingParent());
		// Dragging down 20 at the top: the parent takes 5 first, the view scrolls none of the rest
		web.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 70, 0));
		assertEquals(-20, parent.preScrollDy);
		assertEquals(0, parent.consumedDy);
		assertEquals(-15, parent.unconsumedDy);
		// The UP event ends the nested scroll, which calls onStopNestedScroll and detaches the
		// parent.
		web.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 70, 0));
		assertTrue(parent.stopped);
		assertFalse(web.hasNestedScrollingParent());
	}

	@Test
	public void scrollingTextViewKeepsItsMarqueeRunningWhenTheWindowLosesFocus() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setContentView(example);
		shadowOf(Looper.getMainLooper()).idle();
		View marquee = example.findViewById(R.id.views_marquee);
		// Only the focus-loss event is dispatched; the marquee view should keep its own focus
		// despite it.
		example.dispatchWindowFocusChanged(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(marquee.isFocused());
		// The marquee controller is a private TextView field, so reflection reads it and its
		// isRunning state.
		Object scroller = ReflectionHelpers.getField(marquee, "mMarquee");
		assertTrue(ReflectionHelpers.<Boolean>callInstanceMethod(scroller, "isRunning"));
	}
}
