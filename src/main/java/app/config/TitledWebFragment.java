/*
 * WebFragment subclass that, after each page load, sets the toolbar header of a MenuTabActivity
 * host. It uses a fixed title given at creation if there is one, and the page's own title
 * otherwise. The fixed title travels in the argument bundle and is carried through saved state, so
 * it survives recreation.
 */
package app.config;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.dordavia.MenuTabActivity;
import com.dordavia.MenuTabControl;

import java.util.HashMap;

public class TitledWebFragment extends WebFragment {

    private String title;

    /**
     * Passes a null title, so the header follows the page title, and sends no post data.
     */
    public static TitledWebFragment newInstanceWithPageTitle(String url) {
        return newInstanceWithData(url, null, null);
    }

    public static TitledWebFragment newInstanceWithData(String url, HashMap postData, String title) {
        TitledWebFragment fragment = new TitledWebFragment();
        Bundle args = new Bundle();
        args.putString("com.dordavia.url", url);
        // null post data is stored as well; WebFragment.onCreate reads this key back and then
        // loads with a plain GET.
        args.putSerializable("com.dordavia.postData", postData);
        args.putString("com.dordavia.title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onPageLoaded(WebView view, String url) {
        // Hosts other than MenuTabActivity get no header update.
        FragmentActivity activity = getActivity();
        if (activity instanceof MenuTabActivity) {
            MenuTabControl tabControl = ((MenuTabActivity) activity).getToolbarController();
            String titleByServer = webView.getTitle();
            if (titleByServer != null && titleByServer.startsWith("http")) {
                titleByServer = null;
            }
            // A fixed title always wins over whatever the page reports.
            if (title != null) {
                titleByServer = title;
            }
            tabControl.setHeaderTitle(titleByServer);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation, the title comes from the arguments; after recreation, it comes from
        // the saved state.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("com.dordavia.title");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written so that onCreate can read the title back when the fragment is recreated.
        outState.putString("com.dordavia.title", title);
    }
}
