package app.config;

import android.os.Bundle;

/**
 * The how-to tab shown first on restricted devices: the how-to page in a WebFragment.
 */
public class HowToFragment extends WebFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Points this WebFragment at ServerUrls.processesUrl, the how-to page.
        url = ServerUrls.processesUrl;
    }
}
