package com.torrofen.printglass.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.glass.widget.CardScrollAdapter;
import com.google.android.glass.widget.CardScrollView;

/**
 * A tuggable UI component based on {@link CardScrollView}.
 */
public class TuggableView extends CardScrollView {

    private final View mContentView;

    /**
     * Convenience constructor that inflates the given layout resource and passes that
     * to {@link #TuggableView(Context, View)}.
     */
    public TuggableView(Context context, int layoutResId) {
        // A null root inflates the layout without attaching it to a parent; the adapter supplies
        // it as the card.
        this(context, LayoutInflater.from(context).inflate(layoutResId, null /* root */));
    }

    public TuggableView(Context context, View contentView) {
        super(context);
        mContentView = contentView;
        setAdapter(new SingleCardAdapter());
        // Activated at once so the scroller responds to input without further setup.
        activate();
    }

    @Override
    protected boolean dispatchGenericFocusedEvent(MotionEvent event) {
        // The scroller still handles generic motion events, but they are always reported as
        // unconsumed so other handlers receive them too.
        super.dispatchGenericFocusedEvent(event);
        return false;
    }

    /**
     * The card adapter that wraps the content view as a single card.
     */
    private class SingleCardAdapter extends CardScrollAdapter {

        @Override
        public int getPosition(Object item) {
            // There is only one card, so every item is at position 0.
            return 0;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return mContentView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return mContentView;
        }
    }

}
