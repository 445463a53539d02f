package ai.talnezo.orb;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/** The orb on the conversation screen: a disc in a halo, coloured and sized by the call state. */
final class OrbView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    String state = "Ready";

    OrbView(Context context) {
        super(context);
    }

    void state(String value) {
        state = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // One colour and core size a state; any other state looks like Ready.
        int color;
        float core;
        switch (state) {
            case "Preparing speech": color = Ui.MUTED; core = 0.50f; break;
            case "Listening": color = Ui.GREEN; core = 0.62f; break;
            case "Speaking": color = Ui.ACCENT; core = 0.80f; break;
            case "Thinking": color = Ui.AMBER; core = 0.56f; break;
            case "Muted": color = Ui.LINE; core = 0.46f; break;
            default: color = Ui.ACCENT; core = 0.60f; break;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        paint.setColor((color & 0x00FFFFFF) | 0x33000000);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setColor(color);
        canvas.drawCircle(cx, cy, radius * core, paint);
    }
}
