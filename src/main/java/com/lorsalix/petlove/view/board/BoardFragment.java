/*
 * Base for board pages, which load their content in load(), hand out resource caches by name, and
 * use ten-entry pages.
 */
package com.lorsalix.petlove.view.board;

import com.lorsalix.petlove.post.ResourceCache;
import com.lorsalix.petlove.view.BaseFragment;

public abstract class BoardFragment extends BaseFragment {

    protected final int pageSize = 10;

    public boolean canPreload(){return true;}

    public abstract void load();
    public abstract ResourceCache findProvider(String name);
}
