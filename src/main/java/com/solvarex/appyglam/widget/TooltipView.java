/*
 * Draws a tutorial overlay from state kept by the setters, each of which calls invalidate. onDraw
 * paints in a fixed order (dim layer with hole, arrow, buttons, hint, message), moving a bottom
 * edge upward so lower items push the text up. onTouchEvent hit-tests the same button centers and
 * radii that onDraw uses.
 */
package com.solvarex.appyglam.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

/**
 * The tutorial overlay: dims the screen except for a round hole on the target, draws an arrow
 * towards it, the message and either a hint or two round buttons.
 */
public class TooltipView extends View
{
	public interface OnClickListener
	{
		/** which is 0 for the positive button and 1 for the negative one. */
		void onClick(View v, int which);
	}

	private static final int DIM_COLOR = 0xC0000000;
	private static final int TEXT_COLOR = 0xFFFFFFFF;
	private static final int BUTTON_COLOR = 0xFF3366CC;

	private Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private TextPaint m_textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

	private PointF m_hole;
	private float m_holeRadius;
	private PointF m_start, m_end;
	private float m_arrowWidth, m_arrowLength;
	private CharSequence m_text;
	private CharSequence m_hint;
	private int m_padding;
	private int m_gravity = Gravity.CENTER;
	/**
	 * Slot 0 is positive and slot 1 negative; a slot is set when its center is non-null, and its
	 * text and listener are then used unchecked, so both must be given.
	 */
	private String[] m_buttonTexts = new String[2];
	private PointF[] m_buttonCenters = new PointF[2];
	private float[] m_buttonRadius = new float[2];
	private OnClickListener[] m_buttonListeners = new OnClickListener[2];

	public TooltipView(Context context)
	{
		super(context);
		m_textPaint.setColor(TEXT_COLOR);
		// The size is 18 scaled pixels, so a scaledDensity of 2 gives 36 px.
		m_textPaint.setTextSize(18 * context.getResources().getDisplayMetrics().scaledDensity);
	}

	/** A null center means no hole. */
	public void setHole(PointF center, float radius)
	{
		m_hole = center;
		m_holeRadius = radius;
		invalidate();
	}

	/** The arrow goes from start to end; a null target means no arrow. */
	public void setArrow(PointF target, PointF start, PointF end, float width, float headLength)
	{
		m_start = (target != null) ? start : null;
		m_end = (target != null) ? end : null;
		m_arrowWidth = width;
		m_arrowLength = headLength;
		invalidate();
	}

	public void setText(CharSequence text)
	{
		m_text = text;
		invalidate();
	}

	public void setHint(CharSequence hint)
	{
		m_hint = hint;
		invalidate();
	}

	public void setPadding(int padding)
	{
		m_padding = padding;
		invalidate();
	}

	/** Places the text: CENTER_VERTICAL or BOTTOM, with CENTER_HORIZONTAL. */
	public void setGravity(int gravity)
	{
		m_gravity = gravity;
		invalidate();
	}

	public void setPositiveButton(String text, PointF center, float radius, OnClickListener listener)
	{
		setButton(0, text, center, radius, listener);
	}

	public void setNegativeButton(String text, PointF center, float radius, OnClickListener listener)
	{
		setButton(1, text, center, radius, listener);
	}

	private void setButton(int which, String text, PointF center, float radius, OnClickListener listener)
	{
		m_buttonTexts[which] = text;
		m_buttonCenters[which] = center;
		m_buttonRadius[which] = radius;
		m_buttonListeners[which] = listener;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		int w = getWidth(), h = getHeight();

		// the dimmed screen, with the hole left clear
		Path dim = new Path();
		// With EVEN_ODD the circle lies inside the rectangle and is covered twice, so it stays
		// unfilled and the content shows through the hole.
		dim.setFillType(Path.FillType.EVEN_ODD);
		dim.addRect(0, 0, w, h, Path.Direction.CW);
		if (m_hole != null)
			dim.addCircle(m_hole.x, m_hole.y, m_holeRadius, Path.Direction.CW);
		m_paint.setStyle(Paint.Style.FILL);
		m_paint.setColor(DIM_COLOR);
		canvas.drawPath(dim, m_paint);

		m_paint.setColor(TEXT_COLOR);
		if (m_start != null && m_end != null)
			drawArrow(canvas);

		int bottom = h - m_padding;
		for (int i = 0; i < 2; i++) {
			if (m_buttonCenters[i] != null) {
				// Moves the text's bottom edge above the highest button: center y 1000, radius 60
				// and padding 20 give 920, and min keeps the smaller of two buttons' values.
				bottom = Math.min(bottom, (int)(m_buttonCenters[i].y - m_buttonRadius[i]) - m_padding);
				m_paint.setStyle(Paint.Style.FILL);
				m_paint.setColor(BUTTON_COLOR);
				canvas.drawCircle(m_buttonCenters[i].x, m_buttonCenters[i].y, m_buttonRadius[i], m_paint);
				float tw = m_textPaint.measureText(m_buttonTexts[i]);
				// ascent is negative and descent positive, so subtracting half their sum centers
				// the glyphs on the button: ascent -17 and descent 5 put the baseline 6 px below
				// the center.
				canvas.drawText(m_buttonTexts[i], m_buttonCenters[i].x - tw / 2, m_buttonCenters[i].y - (m_textPaint.ascent() + m_textPaint.descent()) / 2, m_textPaint);
			}
		}
		if (m_hint != null) {
			StaticLayout hint = layout(m_hint, w);
			bottom -= hint.getHeight();
			draw(canvas, hint, bottom);
			bottom -= m_padding;
		}
		if (m_text != null) {
			StaticLayout text = layout(m_text, w);
			// BOTTOM stacks the message above the hint and buttons; other gravities center it in
			// the whole view, and horizontal centering comes from ALIGN_CENTER in layout.
			int top = ((m_gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) ? bottom - text.getHeight() : (h - text.getHeight()) / 2;
			draw(canvas, text, top);
		}
	}

	private void drawArrow(Canvas canvas)
	{
		m_paint.setStyle(Paint.Style.STROKE);
		m_paint.setStrokeWidth(m_arrowWidth);
		canvas.drawLine(m_start.x, m_start.y, m_end.x, m_end.y, m_paint);
		double angle = Math.atan2(m_end.y - m_start.y, m_end.x - m_start.x);
		for (int side = -1; side <= 1; side += 2) {
			// angle + PI points back along the shaft, and ±PI/6 spreads the two head strokes 30
			// degrees either side: a shaft pointing right gives strokes at 150 and 210 degrees.
			double a = angle + Math.PI + side * Math.PI / 6;
			canvas.drawLine(m_end.x, m_end.y, m_end.x + (float)(m_arrowLength * Math.cos(a)), m_end.y + (float)(m_arrowLength * Math.sin(a)), m_paint);
		}
	}

	private StaticLayout layout(CharSequence text, int width)
	{
		// The wrap width is the view width less padding on both sides, kept at least 1 so a view
		// narrower than twice the padding still lays out.
		return new StaticLayout(text, m_textPaint, Math.max(1, width - 2 * m_padding), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
	}

	private void draw(Canvas canvas, StaticLayout layout, int top)
	{
		canvas.save();
		canvas.translate(m_padding, top);
		layout.draw(canvas);
		canvas.restore();
	}

	/** A tap on a button reports it; any other tap is a plain click. */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_UP) {
			for (int i = 0; i < 2; i++) {
				PointF c = m_buttonCenters[i];
				// Slot 0 is tested first, so it wins where the two buttons overlap.
				if (c != null && Math.hypot(event.getX() - c.x, event.getY() - c.y) <= m_buttonRadius[i]) {
					m_buttonListeners[i].onClick(this, i);
					return true;
				}
			}
			performClick();
		}
		// true is returned for every action, including ACTION_DOWN, so the view keeps receiving
		// the gesture and gets its ACTION_UP.
		return true;
	}
}
