package tech.cytetro.kit.ui.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import tech.cytetro.kit.R;

/**
 * A column of action buttons above a main button that expands and collapses them. The buttons
 * given in the layout are moved into a column that is shown only while the menu is expanded, so
 * each button keeps its own visibility. The whole menu can be shown or hidden (as when the page
 * scrolls).
 */
public class FloatingActionsMenu extends LinearLayout {

	public interface OnFloatingActionsMenuUpdateListener {
		void onMenuExpanded();

		void onMenuCollapsed();
	}

	private LinearLayout actions;

	private boolean expanded;

	@Nullable
	private OnFloatingActionsMenuUpdateListener listener;

	public FloatingActionsMenu(Context context) {
		this(context, null);
	}

	public FloatingActionsMenu(Context context, AttributeSet attrs) {
		super(context, attrs);

		setOrientation(VERTICAL);
		setGravity(Gravity.END | Gravity.BOTTOM);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		actions = new LinearLayout(getContext());
		actions.setOrientation(VERTICAL);
		actions.setGravity(Gravity.END);
		actions.setVisibility(GONE);

		while (getChildCount() > 0) {
			View child = getChildAt(0);
			removeViewAt(0);
			actions.addView(child);
		}

		addView(actions, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		FloatingActionButton mainButton = new FloatingActionButton(getContext());
		mainButton.setIcon(R.drawable.ic_fab_menu);
		mainButton.setTitle(R.string.search_result_menu);
		mainButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (expanded) {
					collapse();
				}
				else {
					expand();
				}
			}
		});
		addView(mainButton);
	}

	public void setOnFloatingActionsMenuUpdateListener(@Nullable OnFloatingActionsMenuUpdateListener listener) {
		this.listener = listener;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void expand() {
		if (!expanded) {
			expanded = true;
			actions.setVisibility(VISIBLE);

			if (listener != null) {
				listener.onMenuExpanded();
			}
		}
	}

	public void collapse() {
		if (expanded) {
			expanded = false;
			actions.setVisibility(GONE);

			if (listener != null) {
				listener.onMenuCollapsed();
			}
		}
	}

	public void show() {
		setVisibility(VISIBLE);
	}

	public void hide() {
		setVisibility(GONE);
	}
}
