// Stand-in for erikw's PullToRefreshListView: a ListView that starts a refresh when pulled down
// from its top by more than a third of its height, tells its listener, and is refreshing until
// onRefreshComplete. Like the library, it holds a header row (shown while refreshing), so list
// positions count one row before the adapter's first item; item clicks reach the listener with
// the position less the header rows, as the app's callers expect.
package eu.erikw;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh(PullToRefreshListView listView);
	}

	private OnRefreshListener onRefreshListener;
	private boolean refreshing;
	private float pullStartY = -1;
	private TextView header;

	public PullToRefreshListView(Context context) {
		super(context);
		addHeader(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		addHeader(context);
	}

	private void addHeader(Context context) {
		header = new TextView(context);
		header.setText("Refreshing...");
		header.setVisibility(View.GONE);
		addHeaderView(header, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	public boolean isRefreshing() {
		return refreshing;
	}

	public void onRefreshComplete() {
		refreshing = false;
		header.setVisibility(View.GONE);
	}

	@Override
	public boolean performItemClick(View view, int position, long id) {
		return super.performItemClick(view, position - getHeaderViewsCount(), id);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			boolean atTop = getChildCount() == 0 || (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= 0);
			pullStartY = atTop ? event.getY() : -1;
			break;
		case MotionEvent.ACTION_UP:
			if (pullStartY >= 0 && !refreshing && event.getY() - pullStartY > getHeight() / 3f) {
				refreshing = true;
				header.setVisibility(View.VISIBLE);
				if (onRefreshListener != null)
					onRefreshListener.onRefresh(this);
			}
			pullStartY = -1;
			break;
		}
		return super.onTouchEvent(event);
	}
}
