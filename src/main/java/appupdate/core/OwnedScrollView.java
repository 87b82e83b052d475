/*
 * A ScrollView that caps its measured height at the maxHeight of the ConfigListener it was built
 * with, passing the width spec through unchanged.
 */
package appupdate.core;

import android.content.Context;
import android.widget.ScrollView;

public final class OwnedScrollView extends ScrollView {
    public final ConfigListener owner;

    public OwnedScrollView(ConfigListener owner, Context context) {
        super(context);
        this.owner = owner;
    }

    /**
     * AT_MOST lets shorter content keep its own height.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Never grow taller than the height the owner allows
        super.onMeasure(
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(owner.maxHeight, MeasureSpec.AT_MOST));
    }
}
