/*
 * Renders text tags as a cloud in one of three layouts: wrapped and centered lines (flat), a
 * spiral on a sphere, or a ring (barrel). The 3D layouts rotate when dragged and keep turning with
 * inertia. Each onDraw calls visit with a canvas to project, depth-sort and draw the tags, then
 * steps the scale, morph and inertia animations and requests another frame while any of them runs.
 * visit without a canvas does hit testing, so a selection matches what is drawn. Flat pixel
 * positions are cached in m_coords and cleared whenever tags, typeface, text size or view size
 * change.
 */
package com.solvarex.appyglam.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.ext.math.Matrix;
import android.ext.widget.CustomView;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;

import com.solvarex.appyglam.R;

import java.util.Arrays;

public class Cloud3dView extends CustomView
{
	/**
	 * Shape ids used by setShape and computeCoords.
	 */
	public static final int FLAT = 0;
	public static final int SPHERE = 1;
	public static final int BARREL = 2;

	private static final float ZOOM = 2.5f;
	private static final float TENSION = 2.0f;
	/**
	 * Multiplier applied to the drag speed on each inertia frame.
	 */
	private static final float FRICTION = 0.8f;

	private static final float MIN_SPEED = 0.1f; // minimal speed

	private Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	// states
	private static final int[] STATE_PRESSED = { android.R.attr.state_selected, android.R.attr.state_pressed };
	private static final int[] STATE_SELECTED = { android.R.attr.state_selected };
	private static final int[] STATE_UNSELECTED = {};

	// data
	private CharSequence[] m_tags;
	/**
	 * Parallel to m_tags. A weight of 0 gives the small flat size and a weight of 1 the full size.
	 */
	private float[] m_weights;
	/**
	 * Tag centers as x, y pixel pairs for the flat layout, length 2 * tag count; null until visit
	 * needs it.
	 */
	private int m_coords[];
	/**
	 * Packed per-tag sort keys, reused across frames.
	 */
	private long[] m_stack;
	/**
	 * When set, visit selects the nearest tag after sorting. A drag without press sets it; pointer
	 * down or the end of inertia clears it.
	 */
	private boolean m_autoSelect = false;
	private int m_selected = -1;

	// layout animation
	private int m_scaleDuration = 0;
	/**
	 * -1 means no layout animation is running.
	 */
	private long m_start = -1;
	private boolean m_in = false;
	private boolean m_reverse = false;
	/**
	 * Multiplies positions and text size. At 0, visit returns without drawing or hit testing.
	 */
	private float m_scale = 1.0f;

	/**
	 * Maps progress x from 0 to 1 through four cases. In only gives overshoot(x), rising from 0 to
	 * 1 and peaking near 1.13. In and reverse gives 1 - x, falling from 1 to 0. Out only gives
	 * 1.5x + 1, growing from 1 to 2.5. Out and reverse gives 1.5(1 - overshoot(x)) + 1, shrinking
	 * from 2.5 back to 1.
	 */
	private float getInterpolation(float x)
	{
		if (m_in != m_reverse)
			x = overshoot(x);

		if (m_reverse)
			x = 1.0f - x;

		if (!m_in)
			x = 1.5f * x + 1.0f;

		return x;
	}

	/**
	 * Sets the scale to the curve's start value at once, so the next frame already uses it; onDraw
	 * then advances it through scale().
	 */
	public void startLayoutAnimation(boolean in, boolean reverse, int duration)
	{
		m_scaleDuration = duration;
		m_start = System.currentTimeMillis();
		m_in = in;
		m_reverse = reverse;

		m_scale = getInterpolation(0.0f);
		invalidate();
	}

	private boolean isScaling()
	{
		return m_start != -1;
	}

	/**
	 * Progress is elapsed time over duration, capped at 1; for example, 150 ms into a 300 ms
	 * animation gives x = 0.5. Reaching 1 applies the end value and clears m_start, which ends
	 * isScaling.
	 */
	private void scale()
	{
		final long now = System.currentTimeMillis();
		final int delta = (int)(now - m_start);

		final float x = Math.min((float)delta / m_scaleDuration, 1.0f);
		m_scale = getInterpolation(x);

		if (x == 1.0f)
			m_start = -1;
	}

	// current shape
	private int m_shape;
	private int m_previous;
	private int m_morphDuration = 0;

	// morphing
	private float m_cursor = 1.0f; // 1.0 is complete morph, 0.0 is start position
	private long m_time = -1;

	/**
	 * Inverting the cursor keeps a reversal seamless. If a morph from A to B is at 0.3 and
	 * setShape(A) is called, previous becomes B and the cursor 0.7, which gives the same blend of
	 * 0.7A + 0.3B. After a finished morph the cursor becomes 0 and the morph starts from the old
	 * shape.
	 */
	public void setShape(int shape, int duration)
	{
		m_morphDuration = duration;
		m_time = System.currentTimeMillis();

		m_cursor = 1.0f - m_cursor; // invert
		m_previous = m_shape;
		m_shape = shape;

		invalidate();
	}

	private boolean isMorphing()
	{
		return m_cursor < 1.0f;
	}

	/**
	 * Advances by the time since the last frame, not since the start, and resets m_time on each
	 * call; for example, 16 ms of a 400 ms morph adds 0.04. Clamping at 1 ends isMorphing.
	 */
	private void morph()
	{
		final long now = System.currentTimeMillis();
		final int delta = (int)(now - m_time);
		m_time = now;

		m_cursor += (float)delta / m_morphDuration; // 0.00 to 1.00
		if (m_cursor >= 1.0f)
		{
			m_cursor = 1.0f;
		}
	}

	private float m_radius;
	/**
	 * Scratch points reused for every tag in visit.
	 */
	private float[] m_currentPoint = new float[3];
	private float[] m_targetPoint = new float[3];
	private Matrix m_sphereMatrix = new Matrix();
	private Matrix m_barrelMatrix = new Matrix();

	// text properties
	private float m_textSize;
	/**
	 * Ratio of the smallest to the full text size.
	 */
	private float m_textScale;
	private ColorStateList m_textColor;

	// shadow properties
	private float m_shadowRadius;
	private float m_shadowDx, m_shadowDy;
	private int m_shadowColor;

	// animation
	private float m_dx = 0;
	private float m_dy = 0;
	private boolean m_animate = false;

	/**
	 * DRAG turns a pixel delta into radians, so a drag across the shorter side rotates by pi. The
	 * sphere turns about X and Y, while the barrel turns only about X, so horizontal drags leave
	 * the barrel still. The deltas are kept as the speed for inertia.
	 */
	private void animate(float dx, float dy)
	{
		final float DRAG = (float)Math.PI / Math.min(getWidth(), getHeight());

		m_sphereMatrix.rotateX(-dy * DRAG);
		m_sphereMatrix.rotateY(-dx * DRAG);
		m_barrelMatrix.rotateX(-dy * DRAG);

		m_dx = dx;
		m_dy = dy;
	}

	private boolean isAnimating()
	{
		return m_animate;
	}

	/**
	 * Each frame scales the speed by FRICTION and zeroes any component below MIN_SPEED. A 10 px
	 * step falls below 0.1 after 21 frames (10 * 0.8^21 ≈ 0.09). When both components reach 0,
	 * inertia and auto-selection end.
	 */
	private void animateInertia()
	{
		m_dx *= FRICTION;
		if (Math.abs(m_dx) < MIN_SPEED)
			m_dx = 0;

		m_dy *= FRICTION;
		if (Math.abs(m_dy) < MIN_SPEED)
			m_dy = 0;

		animate(m_dx, m_dy);

		if (m_dx == 0 && m_dy == 0)
		{
			m_animate = false;
			m_autoSelect = false;
		}
	}

	/**
	 * Coordinates of -1 mean no pointer. Otherwise the selection is cleared and recomputed by a
	 * visit without drawing, so it stays -1 when no tag is hit.
	 */
	private void select(float px, float py)
	{
		if (px != -1 && py != -1)
		{
			m_selected = -1;
			visit(null, px, py);
		}
	}

	public Cloud3dView(Context context)
	{
		this(context, null);
	}

	public Cloud3dView(Context context, AttributeSet attrs)
	{
		this(context, attrs, R.attr.cloud3dViewStyle);
	}

	public Cloud3dView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs);

		CharSequence[] tags = null;
		float[] weights = null;
		int shape = 0;
		float radius = 0.8f;

		int typefaceIndex = -1;
		int styleIndex = -1;
		int textSize = 15;
		float textScale = 0.5f;
		ColorStateList color = null;

		int shadowColor = 0;
		float dx = 0;
		float dy = 0;
		float r = 0;

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Cloud3dView, defStyle, 0);
		final int count = a.getIndexCount();

		for (int i = 0; i < count; i++)
		{
			final int attr = a.getIndex(i);

			switch (attr)
			{
				case R.styleable.Cloud3dView_android_shadowRadius:
					r = a.getFloat(attr, r);
					break;
				case R.styleable.Cloud3dView_android_shadowDx:
					dx = a.getFloat(attr, dx);
					break;
				case R.styleable.Cloud3dView_android_shadowDy:
					dy = a.getFloat(attr, dy);
					break;
				case R.styleable.Cloud3dView_android_shadowColor:
					shadowColor = a.getInt(attr, shadowColor);
					break;

				case R.styleable.Cloud3dView_tags:
					tags = a.getTextArray(attr);
					break;
				case R.styleable.Cloud3dView_radius:
					radius = a.getFloat(attr, radius);
					break;
				case R.styleable.Cloud3dView_shape:
					shape = a.getInt(attr, shape);
					break;

				case R.styleable.Cloud3dView_android_textSize:
					textSize = a.getDimensionPixelSize(attr, textSize);
					break;
				case R.styleable.Cloud3dView_textScaleZ:
					textScale = a.getFloat(attr, textScale);
					break;
				case R.styleable.Cloud3dView_android_textColor:
					color = a.getColorStateList(attr);
					break;
				case R.styleable.Cloud3dView_android_typeface:
					typefaceIndex = a.getInt(attr, typefaceIndex);
					break;
				case R.styleable.Cloud3dView_android_textStyle:
					styleIndex = a.getInt(attr, styleIndex);
					break;
			}
		}
		a.recycle();

		// Attributes never supply weights, so every tag starts with weight 1.
		setTags(tags, weights);
		setShape(shape);
		setRadius(radius);
		setTypefaceByIndex(typefaceIndex, styleIndex);
		setRawTextSize(textSize, textScale);
		// Text defaults to black when no color attribute is given.
		if (color == null)
			color = ColorStateList.valueOf(Color.BLACK);
		setTextColor(color);
		setShadowLayer(r, dx, dy, shadowColor);
	}

	public void setTags(CharSequence[] tags)
	{
		setTags(tags, null);
	}

	/**
	 * Without weights, every tag gets 1.0. Given weights must match the tag count, or
	 * IllegalArgumentException is thrown. Both arrays are held as passed. Selection and flat
	 * layout are reset, since indices and sizes may change.
	 */
	public void setTags(CharSequence[] tags, float[] weights)
	{
		if (tags == null)
		{
			m_tags = null;
			m_weights = null;
		}
		else
		{
			if (weights == null)
			{
				weights = new float[tags.length];
				for (int i = 0; i < weights.length; i++)
					weights[i] = 1.0f;
			}
			else
			{
				if (tags.length != weights.length)
					throw new IllegalArgumentException();
			}

			m_tags = tags;
			m_weights = weights;
		}

		m_selected = -1;
		m_coords = null;
	}

	public CharSequence[] getTags()
	{
		return m_tags;
	}

	public float[] getWeights()
	{
		return m_weights;
	}

	public void setCurrentTagIndex(int index)
	{
		m_selected = index;
	}

	public int getCurrentTagIndex()
	{
		return m_selected;
	}

	public CharSequence getCurrentTag()
	{
		return m_selected != -1 ? m_tags[m_selected] : null;
	}

	public void setRadius(float radius)
	{
		m_radius = radius;
	}

	public float getRadius()
	{
		return m_radius;
	}

	/**
	 * Switches at once with no morph by marking the cursor complete. m_previous is left unchanged,
	 * which has no effect because at cursor 1 only the current shape counts.
	 */
	public void setShape(int shape)
	{
		m_shape = shape;
		m_cursor = 1.0f;
	}

	public int getShape()
	{
		return m_shape;
	}

	/**
	 * Indices 1, 2 and 3 select sans serif, serif and monospace; any other index leaves the
	 * typeface null for the style step.
	 */
	private void setTypefaceByIndex(int typefaceIndex, int style)
	{
		Typeface typeface;

		switch (typefaceIndex)
		{
			case 1:
				typeface = Typeface.SANS_SERIF;
				break;

			case 2:
				typeface = Typeface.SERIF;
				break;

			case 3:
				typeface = Typeface.MONOSPACE;
				break;

			default:
				typeface = null;
				break;
		}

		setTypeface(typeface, style);
	}

	/**
	 * A style of -1 means none and keeps the typeface as given. Otherwise a null typeface becomes
	 * the platform default for that style.
	 */
	public void setTypeface(Typeface typeface, int style)
	{
		if (style != -1)
		{
			if (typeface == null)
				typeface = Typeface.defaultFromStyle(style);
			else
				typeface = Typeface.create(typeface, style);
		}

		setTypeface(typeface);
	}

	public void setTypeface(Typeface typeface)
	{
		m_paint.setTypeface(typeface);
		m_coords = null;
	}

	public void setTextSize(float minSize, float maxSize)
	{
		setTextSize(TypedValue.COMPLEX_UNIT_SP, minSize, maxSize);
	}

	/**
	 * The larger size, converted to pixels, becomes the full text size, and min / max becomes the
	 * scale; for example, 10 to 20 sp gives a textScale of 0.5.
	 */
	public void setTextSize(int unit, float minSize, float maxSize)
	{
		final DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		final float size = TypedValue.applyDimension(unit, maxSize, metrics);
		setRawTextSize(size, minSize / maxSize);
	}

	private void setRawTextSize(float textSize, float textScale)
	{
		m_textSize = textSize;
		m_textScale = textScale;
		m_coords = null;
	}

	public void setTextColor(int color)
	{
		setTextColor(ColorStateList.valueOf(color));
	}

	public void setTextColor(ColorStateList color)
	{
		m_textColor = color;
	}

	public void setShadowLayer(float radius, float dx, float dy, int color)
	{
		m_shadowRadius = radius;
		m_shadowDx = dx;
		m_shadowDy = dy;
		m_shadowColor = color;
	}

	/**
	 * Equals (3x - 1)(x - 1)^2 + 1: it is 0 at x = 0, 1 at x = 1, and rises above 1 in between.
	 */
	private static float overshoot(float x)
	{
		return (2.0f + 3.0f * (x - 1.0f)) * (x - 1.0f) * (x - 1.0f) + 1.0f; // cubic ease out
	}

	private void prepareFlatCoords(int[] coords, int width, int height)
	{
		// use the average text size to have a similar word spacing
		float textSize = m_textSize;
		float smallTextSize = m_textSize * m_textScale;
		// Spacing uses a size three quarters of the way from small to full; for example, 15 and 30
		// give 26.25, which round turns into 26.
		float mediumTextSize = smallTextSize + 0.75f * (textSize - smallTextSize);
		m_paint.setTextSize(round(mediumTextSize));

		final int wordSpacing = (int)m_paint.measureText(" ");
		final int lineSpacing = (int)(-m_paint.ascent() + m_paint.descent());

		// tags are drawn from left to right and line wrapping occurs at view bounds,
		// each finished line is centered horizontally
		int x = 0, y = 0;
		int j0 = 0, j = 0;
		for (int i = 0; i < m_tags.length; i++)
		{
			float textSize0 = computeFlatSize(i);
			m_paint.setTextSize(round(textSize0));

			final CharSequence tag = m_tags[i];
			final int tagLen = (int)m_paint.measureText(tag, 0, tag.length());

			// The x != 0 test puts a tag wider than the view on a line of its own instead of
			// leaving an empty line.
			if (x != 0 && x + tagLen > width) // make sure that tags are never wrapped
			{
				final int w0 = Math.max(x - wordSpacing, 0);
				// dx is the free width left after dropping the trailing word space; half of it
				// centers the line.
				final int dx = width - w0;

				// The body and the loop header each increment j0, so the loop steps by two and
				// shifts only x entries.
				for (; j0 < j; j0++)
					coords[j0++] += dx / 2;

				x = 0;
				y += lineSpacing;
			}

			coords[j++] = x + tagLen / 2;
			coords[j++] = y + lineSpacing / 2;

			x += tagLen + wordSpacing;
		}

		// center the last line horizontally
		final int w0 = Math.max(x - wordSpacing, 0);
		final int dx = width - w0;

		for (; j0 < coords.length; j0++)
			coords[j0++] += dx / 2;

		// center all lines vertically
		final int h0 = y + lineSpacing;
		final int dy = height - h0;

		// Starting at 1 and stepping by two shifts only y entries. h0 is the height of all lines,
		// the last included.
		for (int k = 1; k < coords.length; k++)
			coords[k++] += dy / 2;
	}

	private void computeCoords(float[] p, int shape, int i, float R, int width, int height)
	{
		switch (shape)
		{
			case FLAT:
				computeFlatCoords(p, i, width, height);
				break;

			case SPHERE:
				computeSphereCoords(p, i, R);
				break;

			case BARREL:
				computeBarrelCoords(p, i, R);
				break;
		}
	}

	/**
	 * Maps pixel centers into a unit space at z = 0, where plus or minus 1 spans half the shorter
	 * side and y points up. visit's projection maps z = 0 points straight back to the same pixels.
	 */
	private void computeFlatCoords(float[] p, int i, float w, float h)
	{
		final float S = Math.min(w, h) / 2.0f;

		p[0] = (m_coords[i * 2] - w / 2.0f) / S;
		p[1] = -(m_coords[i * 2 + 1] - h / 2.0f) / S;
		p[2] = 0;
	}

	/**
	 * Tag i sits at polar angle asin(2i/STEPS - 1) + pi/2, from the top pole for i = 0 to the
	 * bottom for the last tag, while theta makes sqrt(STEPS) turns over the run. For example, 5
	 * tags give STEPS = 4 and theta = i * pi. A lone tag gets radius 0 and sits at the center.
	 */
	private void computeSphereCoords(float[] p, int i, float R)
	{
		// distribute the points along a spiral on the sphere
		int STEPS = m_tags.length - 1;
		if (STEPS == 0)
		{
			R = 0;
			STEPS++;
		}

		double N = Math.sqrt(STEPS);
		double theta = 2.0 * i * Math.PI * N / STEPS;
		double phi = Math.asin(2.0 * i / STEPS - 1.0) + Math.PI / 2.0;

		p[0] = (float)(R * Math.sin(phi) * Math.cos(theta));
		p[1] = (float)(R * Math.cos(phi));
		p[2] = (float)(R * Math.sin(phi) * Math.sin(theta));

		m_sphereMatrix.apply(p);
	}

	/**
	 * Tags are spaced 2pi/n apart on a circle in the y-z plane, with x at 0 before rotation; a
	 * lone tag collapses to the center.
	 */
	private void computeBarrelCoords(float[] p, int i, float R)
	{
		final int STEPS = m_tags.length;
		if (STEPS == 1)
			R = 0.0f;

		final double theta = 2.0 * i * Math.PI / STEPS;

		p[0] = 0;
		p[1] = (float)(R * Math.cos(theta));
		p[2] = (float)(R * Math.sin(theta));

		m_barrelMatrix.apply(p);
	}

	private float computeSize(int shape, int i, float Z, float R, float Zc)
	{
		if (m_tags.length <= 1) // avoid division by zero
			shape = FLAT;

		switch (shape)
		{
			case FLAT:
				return computeFlatSize(i);

			default:
			case SPHERE:
			case BARREL:
				return compute3dSize(Z, R, Zc);
		}
	}

	/**
	 * Weight blends from the small size to the full size; for example, size 30, scale 0.5 and
	 * weight 0.5 give 15 + 0.5 * 15 = 22.5.
	 */
	private float computeFlatSize(int i)
	{
		float textSize = m_textSize;
		float smallTextSize = m_textSize * m_textScale;
		return smallTextSize + m_weights[i] * (textSize - smallTextSize);
	}

	/**
	 * Perspective size. With visit's Zc it is the full size at z = R and textScale times the full
	 * size at z = -R.
	 */
	private float compute3dSize(float Z, float R, float Zc)
	{
		return m_textSize * (R + Zc) / (Z + Zc);
	}

	private int computeAlpha(int shape, int i, float Z, float R, float Zc)
	{
		if (m_tags.length <= 1) // avoid division by zero
			shape = FLAT;

		switch (shape)
		{
			case FLAT:
				// Weight 0 gives alpha 127 and weight 1 gives 255.
				return (int)(255 * (0.5f + 0.5f * m_weights[i]));

			default:
			case SPHERE:
			case BARREL:
				// z = R gives 255, z = 0 gives 127 and z = -R gives 85.
				return (int)(255 / (2.0f - Z / R));
		}
	}

	/**
	 * Truncates, then rounds to an even value with odd values going up: 15.3 becomes 16 and 14.7
	 * becomes 14.
	 */
	private static int round(float value)
	{
		return ((int)value + 1) / 2 * 2;
	}

	/**
	 * Rectangle test with the box grown by r on each side, so a pointer on a tag's shadow margin
	 * still counts as a hit.
	 */
	private static boolean contains(float px, float py, float x, float y, float w, float h, float r)
	{
		return px + r >= x && px - r < x + w && py + r >= y && py - r < y + h;
	}

	/**
	 * Shared by drawing and hit testing. With a canvas it draws every tag; with null it only picks
	 * the nearest tag under px, py. Both paths compute the same positions and sizes.
	 */
	private void visit(Canvas canvas, float px, float py)
	{
		if (m_tags == null || m_scale == 0.0f)
			return;

		final int w = getWidth();
		final int h = getHeight();
		// Zc is the observer depth at which a tag at z = R gets the full size and one at z = -R
		// gets textScale times it; for example, R = 0.8 and textScale = 0.5 give Zc = -2.4.
		// textScale must differ from 1, since this divides by textScale - 1.
		final float R = m_radius;

		// compute zoom factor
		final float Zc = R * (m_textScale + 1.0f) / (m_textScale - 1.0f); // the observer Z position

		// compute canvas scale factor
		final float S = Math.min(w, h) * Zc / 2.0f;

		// The flat layout is computed lazily and dropped whenever tags, typeface, text size or
		// view size change. A morph away from flat needs it too.
		if (m_coords == null && (m_shape == FLAT || isMorphing() && m_previous == FLAT))
		{
			m_coords = new int[2 * m_tags.length];
			prepareFlatCoords(m_coords, w, h);
		}

		// Grown only when too small; only the first m_tags.length entries are used.
		if (m_stack == null || m_stack.length < m_tags.length)
			m_stack = new long[m_tags.length];

		final float[] p0 = m_currentPoint;
		final float[] p1 = m_targetPoint;

		// transform, project and pack
		for (int i = 0; i < m_tags.length; i++)
		{
			// compute point 3D position
			if (m_cursor < 1.0f)
			{
				// interpolate between two shapes

				computeCoords(p0, m_previous, i, R, w, h);
				computeCoords(p1, m_shape, i, R, w, h);

				// Linear blend by the cursor, from the previous shape's point to the target
				// shape's point.
				p0[0] += m_cursor * (p1[0] - p0[0]);
				p0[1] += m_cursor * (p1[1] - p0[1]);
				p0[2] += m_cursor * (p1[2] - p0[2]);
			}
			else
			{
				// use current shape
				computeCoords(p0, m_shape, i, R, w, h);
			}

			// apply layout animation
			final float x = p0[0] * m_scale;
			final float y = p0[1] * m_scale;
			final float z = p0[2] * m_scale;

			// project
			final int X = (int)(w / 2 + S * x / (z + Zc));
			// Perspective projection around the view center, with y flipped for screen rows. With
			// Zc negative, S / (z + Zc) is positive and grows with z, so z = R is nearest.
			final int Y = (int)(h / 2 - S * y / (z + Zc));

			// pack depth, position and index; X and Y take 16 bits each, masked so that a tag off
			// the view keeps the depth bits above them
			m_stack[i] = ((long)(1024.0f * z) << 48) | ((long)Y & 0xffff) << 32 | ((long)X & 0xffff) << 16 | i;
		}

		// sort by depth
		Arrays.sort(m_stack, 0, m_tags.length);

		// autoselect correct tag
		if (m_autoSelect)
		{
			// Depth sorts highest, so after the ascending sort the last entry is the nearest tag,
			// which is also drawn last, on top.
			final long stack = m_stack[m_tags.length - 1];
			m_selected = (int)(0xffff & stack);
		}

		// unpack, draw and visit
		float Zm = Float.NEGATIVE_INFINITY;

		for (int i = 0; i < m_tags.length; i++)
		{
			final long stack = m_stack[i];
			final int index = (int)(0xffff & stack);
			// The arithmetic shift recovers the signed depth. The short casts sign-extend X and Y,
			// so positions left of or above the view come back negative.
			final float z = (float)(stack >> 48) / 1024.0f;
			final int X = (short)(stack >> 16);
			final int Y = (short)(stack >> 32);
			final CharSequence tag = m_tags[index];

			// Size is blended between both shapes by the cursor, as positions are; at cursor 1
			// only the current shape's size counts.
			final float textSize0 = computeSize(m_previous, index, z, R, Zc);
			final float textSize1 = computeSize(m_shape, index, z, R, Zc);
			final float textSize = textSize0 + m_cursor * (textSize1 - textSize0);

			// set real text size
			m_paint.setTextSize(round(textSize * m_scale));

			// get dimensions
			final float ascent = -m_paint.ascent();
			final float descent = m_paint.descent();
			final float width = m_paint.measureText(tag, 0, tag.length());
			final float height = ascent + descent;
			final int x = (int)(X - width / 2);
			// x centers the text on X. y is the top of the text box, placed so that Y lies two
			// thirds of the ascent below it; the baseline is drawn at y + ascent.
			final int y = (int)(Y - 2.0f * ascent / 3.0f);

			if (canvas != null)
			{
				// interpolate alpha
				final int alpha0 = computeAlpha(m_previous, index, z, R, Zc);
				final int alpha1 = computeAlpha(m_shape, index, z, R, Zc);
				// The selected tag is opaque before the layout fade is applied.
				final int alpha = (index != m_selected) ? (int)(alpha0 + m_cursor * (alpha1 - alpha0)) : 0xff;
				// Fades by layout scale: 1.25 - |1.25 - s| is 0 at s = 0 and s = 2.5, 1 at s = 1,
				// and peaks at 1.25, where the min caps alpha at 255.
				final float scale = 1.25f - Math.abs(1.25f - m_scale);
				final int a = Math.min((int)(alpha * scale), 255);

				final int[] states;
				if (index == m_selected)
					states = isPointerPressed() ? STATE_PRESSED : STATE_SELECTED;
				else
					states = STATE_UNSELECTED;

				final int color = m_textColor.getColorForState(states, 0);
				// Replaces the color's alpha with a and keeps its RGB; the shadow gets the same
				// alpha.
				m_paint.setColor(a << 24 | color & 0xffffff);

				m_paint.setShadowLayer(m_shadowRadius, m_shadowDx, m_shadowDy, a << 24 | m_shadowColor & 0xffffff);

				// draw item
				canvas.drawText(tag, 0, tag.length(), x, y + ascent, m_paint);
			}
			else
			{
				// hit testing
				if (z > Zm && contains(px, py, x, y, width, height, m_shadowRadius))
				{
					// Zm holds the depth of the best hit so far, so overlapping tags resolve to
					// the nearest one.
					m_selected = index;
					Zm = z;
				}
			}
		}
	}

	private void update(Canvas canvas)
	{
		visit(canvas, -1, -1);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// The flat layout depends on view size, so it is rebuilt on the next visit.
		m_coords = null;
	}

	// events

	@Override
	protected void onPointerDown(float x, float y)
	{
		// Touching stops inertia and auto-selection before selecting under the finger.
		if (m_animate)
		{
			m_animate = false;
			m_autoSelect = false;
		}

		select(x, y);
		invalidate();
	}

	@Override
	protected void onPointerDrag(float x, float y, float dx, float dy)
	{
		// In flat mode, dragging moves the selection. In 3D it rotates the cloud, clearing the
		// selection while pressed or else letting the nearest tag be auto-selected.
		if (m_shape == FLAT)
		{
			select(x, y);
			invalidate();
		}
		else
		{
			if (isPointerPressed())
				m_selected = -1;
			else
				m_autoSelect = true;

			animate(dx, dy);
			invalidate();
		}
	}

	@Override
	protected void onPointerUp(float x, float y)
	{
		if (m_shape != Cloud3dView.FLAT)
		{
			// Releasing in 3D starts inertia with the last drag deltas.
			m_animate = true;
		}

		invalidate();
	}

	@Override
	protected void onPointerClick(float x, float y)
	{
		// Reports the tag chosen on pointer down or by auto-selection; nothing fires without a
		// selection.
		if (m_click != null && m_selected != -1)
			m_click.onTagClick(this, m_tags[m_selected], m_selected);
	}

	@Override
	protected boolean onPointerLongClick(float x, float y)
	{
		if (m_longClick != null && m_selected != -1)
			return m_longClick.onTagLongClick(this, m_tags[m_selected], m_selected);

		return super.onPointerLongClick(x, y);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (m_shape == FLAT)
		{
			// The d-pad moves the selection through tag order, clamped at the ends. From no
			// selection, left and up pick the last tag and right and down pick the first.
			switch (keyCode)
			{
				case KeyEvent.KEYCODE_DPAD_LEFT:
				case KeyEvent.KEYCODE_DPAD_UP:
					if (m_selected == -1)
						m_selected = m_tags.length - 1;
					else if (m_selected > 0)
						m_selected--;
					invalidate();
					return true;

				case KeyEvent.KEYCODE_DPAD_RIGHT:
				case KeyEvent.KEYCODE_DPAD_DOWN:
					if (m_selected == -1)
						m_selected = 0;
					else if (m_selected < m_tags.length - 1)
						m_selected++;
					invalidate();
					return true;
			}

			return super.onKeyDown(keyCode, event);
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (m_shape == FLAT)
		{
			// Key up for the same keys is consumed, matching the handled key down.
			switch (keyCode)
			{
				case KeyEvent.KEYCODE_DPAD_LEFT:
				case KeyEvent.KEYCODE_DPAD_UP:
				case KeyEvent.KEYCODE_DPAD_RIGHT:
				case KeyEvent.KEYCODE_DPAD_DOWN:
					return true;
			}

			return super.onKeyUp(keyCode, event);
		}
		else
		{
			return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	public void onDraw(Canvas c)
	{
		// Draws with the current state first, then steps each running animation and requests
		// another frame. Rescheduling stops once scaling, morphing and inertia have all ended.
		update(c);

		boolean invalidate = false;

		if (isScaling())
		{
			scale();
			invalidate = true;
		}

		if (isMorphing())
		{
			morph();
			invalidate = true;
		}

		if (isAnimating())
		{
			animateInertia();
			invalidate = true;
		}

		if (invalidate)
			postInvalidate();
	}

	// listeners

	public static interface OnTagClickListener
	{
		public void onTagClick(Cloud3dView view, CharSequence text, int index);
	}

	public static interface OnTagLongClickListener
	{
		public boolean onTagLongClick(Cloud3dView view, CharSequence text, int index);
	}

	private OnTagClickListener m_click = null;
	private OnTagLongClickListener m_longClick = null;

	public void setOnTagClickListener(OnTagClickListener listener)
	{
		m_click = listener;
	}

	public void setOnTagLongClickListener(OnTagLongClickListener listener)
	{
		m_longClick = listener;
	}
}
