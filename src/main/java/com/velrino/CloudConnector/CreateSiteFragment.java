/*
 * Shows a single create-site button and reports its clicks to the hosting activity. onAttach casts
 * the activity to SiteEventListener and keeps it in the package-visible listener field.
 * onCreateView inflates the layout and wires the button to a CreateSiteClickListener, which reads
 * that field when clicked.
 */
package com.velrino.CloudConnector;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public final class CreateSiteFragment extends Fragment {

    private View view;
    private Button createButton;
    SiteEventListener listener;


    @Override
    public final void onAttach(Activity activity) {

        super.onAttach(activity);
        // The cast fails for any host that does not implement SiteEventListener; the rethrown
        // exception includes the activity's toString so the crash shows which host it was.
        try {
            listener = (SiteEventListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnNewSiteListener");
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        Logger.debug( "onCreateView");
        View createSiteView = inflater.inflate(R.layout.fragment_createsite, container, false);
        view = createSiteView;
        
        createButton = (Button)createSiteView.findViewById(R.id.createNewSite);
        createButton.setOnClickListener(new CreateSiteClickListener(this));
                
        return createSiteView;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final  void onPause() {
        super.onPause();
    }

    @Override
    public final  void onResume() {
        super.onResume();
    }

}
