/*
 * Builds a dark-themed set of Android views from code: fixed colour constants, rounded and oval
 * drawables with ripples, styled text, chip and input views, a round captioned button, and an icon
 * view that draws glyphs chosen by name. A Ui instance holds a Context, which it uses for every
 * view it creates and for converting dp to pixels. The static helpers need no instance.
 * RoundButton is an inner class, so it reuses the enclosing instance's context and helpers. It
 * places an IconView inside a clickable disc. IconView scales its unit-square drawing to the
 * padded area it is given.
 */
package ai.talnezo.orb;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The design system: colours, drawable factories, and self-drawn vector icons.
 */
final class Ui {
    /**
     * Colours are ARGB ints with a fully opaque alpha byte. BG through LINE are the surface tones,
     * TEXT and MUTED are the two text tones, and the rest are highlight colours.
     */
    static final int BG = 0xFF0B1020;
    static final int SURFACE = 0xFF151C33;
    static final int SURFACE2 = 0xFF1F2744;
    static final int LINE = 0xFF2A3454;
    static final int TEXT = 0xFFF3F5FB;
    static final int MUTED = 0xFF8A94B3;
    static final int ACCENT = 0xFF4F7CFF;
    static final int GREEN = 0xFF22C55E;
    static final int AMBER = 0xFFF59E0B;
    static final int RED = 0xFFEF4444;

    /**
     * Supplies the display density for dp and is the context passed to every view built here,
     * including RoundButton's.
     */
    private final Context context;

    Ui(Context context) {
        this.context = context;
    }

    /**
     * Multiplies by the screen density and rounds to whole pixels. For example, at density 2.75,
     * dp(54) is 148.5, which rounds to 149.
     */
    int dp(float value) {
        return Math.round(context.getResources().getDisplayMetrics().density * value);
    }

    /**
     * The radius is in pixels, so callers pass dp values. A radius of half the view height gives a
     * pill shape, as pill does with 27 dp on a 54 dp minimum height.
     */
    static GradientDrawable shape(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    static GradientDrawable circle(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    /**
     * The base serves as both content and mask, so the translucent white ripple is clipped to the
     * same rounded or oval outline.
     */
    static RippleDrawable ripple(GradientDrawable base) {
        return new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), base, base);
    }

    /**
     * The size uses setTextSize's default unit, scaled pixels. Bold picks the medium sans-serif
     * family instead of setting a bold style flag.
     */
    TextView text(String value, float sp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        if (bold) {
            view.setTypeface(Typeface.create("sans-serif-medium",
                Typeface.NORMAL));
        }
        return view;
    }

    TextView label(String value) {
        TextView view = text(value, 11, MUTED, true);
        view.setLetterSpacing(0.12f);
        view.setAllCaps(true);
        return view;
    }

    /**
     * The lambda calls action only on click, so a null action would throw only when the button is
     * tapped.
     */
    TextView pill(String value, int bg, int fg, Runnable action) {
        TextView view = text(value, 16, fg, true);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(dp(54));
        view.setPadding(dp(22), 0, dp(22), 0);
        view.setBackground(ripple(shape(bg, dp(27))));
        view.setOnClickListener(x -> action.run());
        view.setClickable(true);
        view.setFocusable(true);
        return view;
    }

    /**
     * A selected chip gets an ACCENT fill and TEXT colour. An unselected one gets SURFACE2 with a
     * 1 dp LINE border. No click listener is attached here.
     */
    TextView chip(String value, boolean on) {
        TextView view = text(value, 13, on ? TEXT : MUTED, true);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(14), dp(8), dp(14), dp(8));
        GradientDrawable drawable = shape(on ? ACCENT : SURFACE2, dp(18));
        if (!on) {
            drawable.setStroke(dp(1), LINE);
        }
        view.setBackground(ripple(drawable));
        view.setClickable(true);
        return view;
    }

    /**
     * Limiting to four lines caps how tall the field grows for multi-line input. The background
     * has no ripple.
     */
    EditText field(String hint) {
        EditText editText = new EditText(context);
        editText.setHint(hint);
        editText.setHintTextColor(MUTED);
        editText.setTextColor(TEXT);
        editText.setTextSize(16);
        editText.setPadding(dp(18), dp(14), dp(18), dp(14));
        editText.setBackground(shape(SURFACE2, dp(24)));
        editText.setMaxLines(4);
        return editText;
    }

    /**
     * Delegates to the inner class constructor, which needs this Ui instance for its context and
     * helpers.
     */
    RoundButton round(String kind, String name, int bg, int fg, int sizeDp, Runnable action) {
        return new RoundButton(kind, name, bg, fg, sizeDp, action);
    }

    /** A circular button: a vector icon in a tonal disc, plus a caption below. */
    final class RoundButton extends LinearLayout {
        /**
         * Only the disc receives clicks and carries the content description; the caption is plain
         * text.
         */
        final FrameLayout disc;
        final IconView icon;
        final TextView caption;

        RoundButton(String kind, String name, int bg, int fg, int sizeDp, Runnable action) {
            super(context);
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER_HORIZONTAL);
            disc = new FrameLayout(context);
            disc.setBackground(ripple(circle(bg)));
            disc.setClickable(true);
            disc.setFocusable(true);
            disc.setOnClickListener(v -> action.run());
            disc.setContentDescription(name);
            icon = new IconView(context, kind, fg);
            // The icon is padded by 28% of the disc size on each side, which leaves 44% for the
            // glyph. For example, a 64 dp disc gets about 18 dp of padding (17.92 rounded) and a
            // glyph of roughly 28 dp.
            int pad = dp(sizeDp * 0.28f);
            icon.setPadding(pad, pad, pad, pad);
            // -1 is MATCH_PARENT, so the icon fills the disc, and its onDraw centres the glyph
            // inside the padding.
            disc.addView(icon, new FrameLayout.LayoutParams(-1, -1));
            addView(disc, new LayoutParams(dp(sizeDp), dp(sizeDp)));
            caption = text(name, 12, MUTED, false);
            caption.setGravity(Gravity.CENTER);
            caption.setPadding(0, dp(8), 0, 0);
            addView(caption);
        }

        /**
         * Swaps the icon, colours and label in place, for example from mic to mic_off, without
         * rebuilding the layout. Each call installs a new ripple drawable.
         */
        void set(String kind, String name, int bg, int fg) {
            icon.set(kind, fg);
            disc.setBackground(ripple(circle(bg)));
            disc.setContentDescription(name);
            caption.setText(name);
        }
    }

    /** Draws one of a fixed set of glyphs on a 0..1 canvas, scaled to the view. */
    static final class IconView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Selects the glyph in onDraw. An unknown name draws nothing, and a null name would throw
         * at the switch.
         */
        private String kind;
        private int color;

        IconView(Context context, String kind, int color) {
            super(context);
            this.kind = kind;
            this.color = color;
        }

        void set(String kind, int color) {
            this.kind = kind;
            this.color = color;
            // Redraws because onDraw reads both fields.
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Draws into the largest square that fits inside the padding, centred along the longer
            // axis. For example, a 100x60 content area gives s = 60, and the square starts 20
            // pixels right of the left padding.
            float w = getWidth() - getPaddingLeft() - getPaddingRight();
            float h = getHeight() - getPaddingTop() - getPaddingBottom();
            float s = Math.min(w, h);
            float ox = getPaddingLeft() + (w - s) / 2f;
            float oy = getPaddingTop() + (h - s) / 2f;
            canvas.save();
            canvas.translate(ox, oy);
            // After this scale, glyph coordinates run from 0 to 1, and stroke widths are fractions
            // of the square's side.
            canvas.scale(s, s);
            paint.setColor(color);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // Each case sets its own style and width, because the paint keeps whatever settings
            // the previous glyph left.
            switch (kind) {
                case "mic":
                case "mic_off":
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRoundRect(0.38f, 0.10f, 0.62f, 0.56f, 0.12f, 0.12f, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(0.08f);
                    canvas.drawArc(0.24f, 0.28f, 0.76f, 0.74f, 20f, 140f, false, paint);
                    canvas.drawLine(0.5f, 0.74f, 0.5f, 0.90f, paint);
                    canvas.drawLine(0.36f, 0.90f, 0.64f, 0.90f, paint);
                    // Draws the slash over the microphone with a slightly thicker stroke.
                    if (kind.equals("mic_off")) {
                        paint.setStrokeWidth(0.09f);
                        canvas.drawLine(0.20f, 0.18f, 0.80f, 0.84f, paint);
                    }
                    break;
                case "end":
                    // This case has no break. It rotates the canvas 135 degrees about the centre,
                    // then falls through and draws the same handset shape as call.
                    canvas.rotate(135, 0.5f, 0.5f);
                case "call":
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(0.16f);
                    Path curve = new Path();
                    curve.moveTo(0.22f, 0.26f);
                    curve.quadTo(0.26f, 0.78f, 0.76f, 0.80f);
                    canvas.drawPath(curve, paint);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRoundRect(0.12f, 0.12f, 0.34f, 0.40f, 0.08f, 0.08f, paint);
                    canvas.drawRoundRect(0.60f, 0.66f, 0.88f, 0.90f, 0.08f, 0.08f, paint);
                    break;
                case "keyboard":
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(0.07f);
                    canvas.drawRoundRect(0.08f, 0.24f, 0.92f, 0.76f, 0.10f, 0.10f, paint);
                    paint.setStyle(Paint.Style.FILL);
                    // Draws two rows of five dots, centred from 0.22 to 0.78 across and at 0.40
                    // and 0.52 down. The bar drawn after them forms the bottom row.
                    for (int r = 0; r < 2; r++) {
                        for (int i = 0; i < 5; i++) {
                            canvas.drawCircle(0.22f + i * 0.14f, 0.40f + r * 0.12f, 0.035f, paint);
                        }
                    }
                    canvas.drawRoundRect(0.30f, 0.60f, 0.70f, 0.66f, 0.03f, 0.03f, paint);
                    break;
                case "bolt":
                    paint.setStyle(Paint.Style.FILL);
                    Path bolt = new Path();
                    // The six vertices form a closed zig-zag that is filled as a single polygon.
                    bolt.moveTo(0.58f, 0.06f);
                    bolt.lineTo(0.24f, 0.56f);
                    bolt.lineTo(0.48f, 0.56f);
                    bolt.lineTo(0.40f, 0.94f);
                    bolt.lineTo(0.76f, 0.42f);
                    bolt.lineTo(0.52f, 0.42f);
                    bolt.close();
                    canvas.drawPath(bolt, paint);
                    break;
                case "scan":
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(0.09f);
                    // k is the arm length of each bracket. The negative signs turn the arms inward
                    // from the right and bottom corners.
                    float k = 0.26f;
                    canvas.drawPath(corner(0.08f, 0.08f, k, k), paint);
                    canvas.drawPath(corner(0.92f, 0.08f, -k, k), paint);
                    canvas.drawPath(corner(0.08f, 0.92f, k, -k), paint);
                    canvas.drawPath(corner(0.92f, 0.92f, -k, -k), paint);
                    canvas.drawLine(0.22f, 0.5f, 0.78f, 0.5f, paint);
                    break;
                case "send":
                    paint.setStyle(Paint.Style.FILL);
                    Path arrow = new Path();
                    arrow.moveTo(0.10f, 0.12f);
                    arrow.lineTo(0.92f, 0.50f);
                    arrow.lineTo(0.10f, 0.88f);
                    // The fourth point pulls the back edge inward, making a notch at x = 0.26.
                    arrow.lineTo(0.26f, 0.50f);
                    arrow.close();
                    canvas.drawPath(arrow, paint);
                    break;
                case "gear":
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(0.10f);
                    canvas.drawCircle(0.5f, 0.5f, 0.22f, paint);
                    paint.setStrokeWidth(0.12f);
                    // Draws eight teeth at 45 degree steps. Each is a thick stroke from radius
                    // 0.32 to 0.44, outside the ring of radius 0.22.
                    for (int i = 0; i < 8; i++) {
                        double angle = i * Math.PI / 4;
                        canvas.drawLine(
                            0.5f + (float) Math.cos(angle) * 0.32f, 0.5f + (float) Math.sin(angle) * 0.32f,
                            0.5f + (float) Math.cos(angle) * 0.44f, 0.5f + (float) Math.sin(angle) * 0.44f, paint);
                    }
                    break;
                case "close":
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(0.11f);
                    canvas.drawLine(0.24f, 0.24f, 0.76f, 0.76f, paint);
                    canvas.drawLine(0.76f, 0.24f, 0.24f, 0.76f, paint);
                    break;
                default:
                    break;
            }
            // Pairs with save so that the translation, scale and any rotation do not carry over to
            // later drawing on this canvas.
            canvas.restore();
        }

        /**
         * Builds an open L shape with its bend at (x, y): one arm of length dx along x and one of
         * length dy along y.
         */
        private static Path corner(float x, float y, float dx, float dy) {
            Path path = new Path();
            path.moveTo(x + dx, y);
            path.lineTo(x, y);
            path.lineTo(x, y + dy);
            return path;
        }
    }
}
