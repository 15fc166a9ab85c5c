// Stand-in for recruit-mp's HeaderFooterGridView, handed on to the served
// in.srain.cube.views.GridViewWithHeaderAndFooter.
package jp.co.recruit_mp.android.headerfootergridview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

public class HeaderFooterGridView extends GridViewWithHeaderAndFooter {

    public HeaderFooterGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Hands the listener the adapter position with the header cells counted, as the callers expect. */
    @Override
    public void setOnItemClickListener(final OnItemClickListener listener) {
        super.setOnItemClickListener(null == listener ? null : new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemClick(parent, view, position + getHeaderViewCount() * getNumColumns(), id);
            }
        });
    }
}
