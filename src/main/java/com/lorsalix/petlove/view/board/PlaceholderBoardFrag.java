/*
 * Stub board fragment: load does nothing and no resource provider is offered for any name.
 */
package com.lorsalix.petlove.view.board;

import com.lorsalix.petlove.post.ResourceCache;

public class PlaceholderBoardFrag extends BoardFragment {
    @Override
    public void load() {

    }

    @Override
    public ResourceCache findProvider(String name) {
        return null;
    }
}
