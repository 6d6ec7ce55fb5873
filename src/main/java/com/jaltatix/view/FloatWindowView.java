package com.jaltatix.view;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.jaltatix.PocService;
import com.jaltatix.R;

// the PTT button on the desktop: held to talk, dragged to move
public class FloatWindowView extends WordImageView {

    private PocService service;
    private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;
    private float downRawX, downRawY;
    private int downX, downY;

    /**
     * layoutParams must be the object the window was added with, because moves change its x and y
     * and hand it back to the WindowManager.
     */
    public FloatWindowView(PocService service, WindowManager.LayoutParams layoutParams) {
        super(service);
        this.service = service;
        this.layoutParams = layoutParams;
        windowManager = (WindowManager) service.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        setImageResource(R.drawable.selector_ptt_desktop);
        setContentDescription("PTT");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because the view itself moves, so view-relative
                // coordinates would shift with every update.
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                downX = layoutParams.x;
                downY = layoutParams.y;
                setPressed(true);
                // Talk starts on finger down, so a drag keeps PTT held until the finger lifts.
                service.OnStartPtt();
                break;
            case MotionEvent.ACTION_MOVE:
                layoutParams.x = downX + (int) (event.getRawX() - downRawX);
                layoutParams.y = downY + (int) (event.getRawY() - downRawY);
                try {
                    // A failed move is logged and dropped; the gesture goes on.
                    windowManager.updateViewLayout(this, layoutParams);
                } catch (Exception e) {
                    Log.e("FloatWindowView", String.valueOf(e.getMessage()));
                }
                break;
            case MotionEvent.ACTION_UP:
            // CANCEL ends talk too, otherwise an interrupted gesture would leave talking on.
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                service.OnEndPtt();
                break;
            default:
                break;
        }
        // Always consumes the event so that MOVE and UP of the same gesture reach this view.
        return true;
    }
}
