/*
 * Shows a single TextView holding the board_title_foundpet string as its whole view. load does
 * nothing and findProvider returns null for every name, so this board fetches no data and offers
 * no resource caches.
 */
package com.lorsalix.petlove.view.board;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorsalix.petlove.R;
import com.lorsalix.petlove.post.ResourceCache;

public class FoundPetFragment extends BoardFragment {
    /**
     * The public no-arg constructor lets Android recreate this fragment.
     */
    public FoundPetFragment(){}
    
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        view.setText(R.string.board_title_foundpet);
        return view;
    }
    
    @Override
    public void load() {}
    
    @Override
    public ResourceCache findProvider(String className) {
        return null;
    }
}
