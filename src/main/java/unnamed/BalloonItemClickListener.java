package unnamed;

import android.view.View;

import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.balloon.OnBalloonListener;

/**
 * One handler can serve several views, passing the same balloon plus the clicked view to that
 * view's listener.
 */
public class BalloonItemClickListener implements View.OnClickListener {
    /**
     * Fixed at construction, so every click reports this balloon.
     */
    final BalloonItem balloonItem;

    public BalloonItemClickListener(BalloonItem balloonItem) {
        this.balloonItem = balloonItem;
    }

    @Override
    public void onClick(View v) {
        // Forward the click to the listener registered for the clicked view, if any
        OnBalloonListener listener = (OnBalloonListener) balloonItem.q.get(v);
        if (listener != null) {
            listener.onBalloonViewClick(balloonItem, v);
        }
    }
};
