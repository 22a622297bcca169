/*
 * Changes only how the title is bound; the four constructors pass their arguments through to
 * CheckBoxPreference unchanged.
 */
package com.alvilia.djtemollaekstrabassofflineterpopulerbonus;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * {@link CheckBoxPreference} whose title {@link android.widget.TextView} is allowed
 * to span multiple lines.
 */
public class CustomCheckboxPreference extends CheckBoxPreference
{

    public CustomCheckboxPreference(final Context context)
    {
        super(context);
    }

    public CustomCheckboxPreference(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomCheckboxPreference(final Context context, final AttributeSet attrs,
                                    final int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(final Context context, final AttributeSet attrs,
                                    final int defStyle, final int defStyleRes)
    {
        super(context, attrs, defStyle, defStyleRes);
    }

    /**
     * The superclass binds the views first; the title is then found by the standard
     * android.R.id.title and set to multi-line on every bind, skipped if the layout has no such
     * view.
     */
    @Override
    public final void onBindViewHolder(final PreferenceViewHolder holder)
    {
        super.onBindViewHolder(holder);
        final View view = holder.findViewById(android.R.id.title);
        if (null != view)
        {
            ((TextView) view).setSingleLine(false);
        }
    }
}
